package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Downloads an attachment from the file server, into outputFile when one is given and otherwise
 * into the attachment itself. The client tracks the command while it is queued; it removes itself
 * when done. With delivery enabled the UI handler hears of success, failure or cancellation.
 */
public class DownloadFileCommand extends HttpCommand {
    /**
     * When this is null, the body is decoded as UTF-8 text and stored as the attachment's URL
     * instead of being written to a file.
     */
    private String outputFile;
    private MessageDetails details;
    private boolean deliver;

    public DownloadFileCommand(SsmImClient client, ImAttachment attachment, String outputFile,
            MessageDetails details, boolean deliver) {
        super(client, attachment);
        this.outputFile = outputFile;
        this.details = details;
        this.deliver = deliver;
    }

    public final int getId() {
        return attachment.attachmentId;
    }

    public final void enableDelivery() {
        deliver = true;
    }

    public String getName() {
        return "SsmDownloadFileCommand";
    }

    /** Adds query parameters such as a thumbnail size; a full download adds none. */
    public void appendSizeParam(StringBuffer sb) {
    }

    /**
     * This is final, so subclasses change the URL only through appendSizeParam, which appends to
     * the base URL.
     */
    public final String getRequestUrl() throws AppException {
        StringBuffer url = new StringBuffer(super.getRequestUrl());
        appendSizeParam(url);
        return url.toString();
    }

    public void onResponse(HttpConnection conn) throws AppException {
        InputStream in = null;
        FileConnection file = null;
        try {
            report(conn.getResponseCode(), conn.getResponseMessage(), conn.getType());
            in = conn.openInputStream();
            // The body is collected in memory only when no output file is given. With a file, this
            // buffer stays empty.
            ExposedByteArrayStream data = new ExposedByteArrayStream(1024);
            OutputStream out = data;
            if (outputFile != null) {
                file = (FileConnection)Connector.open(outputFile, Connector.READ_WRITE);
                // FileConnection.truncate needs an existing file and create fails on one, hence
                // the branch. Truncating first drops any longer old content.
                if (file.exists()) {
                    file.truncate(0);
                } else {
                    file.create();
                }
                out = file.openOutputStream();
            }
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) >= 0) {
                out.write(chunk, 0, count);
            }
            // The stream is closed before setUrl and the save, so the file is complete once the
            // attachment points at it.
            out.close();
            // A file download is kept as its URL; vCards and vCalendars are kept as the text itself.
            attachment.setUrl(outputFile != null ? outputFile : new String(data.getBuffer(), 0, data.getCount(), "UTF-8"));
            owner.attachmentStore.saveAttachment(attachment);
        } catch (Exception e) {
            // Any failure, including I/O, surfaces as AppException code 20. The finally still
            // closes both the stream and the file.
            throw new AppException(20, e);
        } finally {
            HttpJsonRequest.closeQuietly(in, true);
            HttpRequests.closeQuietly(file, true);
        }
        // This is reached only when no exception was thrown, so delivery happens only after the
        // attachment is saved.
        openItem();
    }

    /** Hands the downloaded item to the UI. */
    public void openItem() {
        if (deliver) {
            owner.uiHandler.handleEvent(attachment, outputFile, details);
        }
    }

    /** Runs when the command is cancelled before it started. */
    public final void onComplete() {
        if (deliver) {
            owner.uiHandler.handleEventEnd(attachment, outputFile, details);
        }
        owner.removeAttachmentOp(this);
    }

    public void waitUntilReady() throws InterruptedException {
        try {
            executeWithRetries(false);
            if (closed && deliver) {
                owner.uiHandler.handleEventEnd(attachment, outputFile, details);
            }
        } catch (AppException e) {
            Log.writeError("Failed to download attachment id: " + attachment.attachmentId, e);
            if (deliver) {
                owner.uiHandler.handleEventDetail(attachment, outputFile, details, e.errorCode, e.getMessage());
            }
        }
        // This runs after success and after an AppException alike, so the command leaves the
        // client's list in both cases.
        owner.removeAttachmentOp(this);
    }
}
