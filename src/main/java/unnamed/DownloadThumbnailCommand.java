/*
 * Downloads a preview image for one attachment over HTTP and saves it through the owner's
 * attachment store. waitUntilReady drives the work, onResponse streams the body into the store,
 * and appendSizeParam picks the size query parameter from the store's maximum dimensions.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class DownloadThumbnailCommand extends DownloadFileCommand {
    private ImAttachment request;

    public DownloadThumbnailCommand(SsmImClient client, ImAttachment request) {
        super(client, request, null, null, false);
        this.request = request;
    }

    public final String getName() {
        return "SsmDownloadFileThumbnailCommand";
    }

    public final void appendSizeParam(StringBuffer sb) {
        AttachmentStore store;
        // The smaller of the store's max width and height bounds the size; for instance a bound of
        // 100 against a table of 240, 120, 60 yields 60, and a bound of 40 matches no entry and
        // falls back to the last one, 60.
        int size = Math.min((store = this.owner.attachmentStore).maxWidth, store.maxHeight);
        // first supported size that fits, otherwise the last one
        int i;
        for (i = 0; i < HttpCommand.sizes.length; i++) {
            if (size >= HttpCommand.sizes[i]) {
                size = HttpCommand.sizes[i];
                break;
            }
        }
        if (i == HttpCommand.sizes.length) {
            size = HttpCommand.sizes[i - 1];
        }
        sb.append("&size=").append(size);
    }

    public final void onResponse(HttpConnection conn) throws AppException {
        InputStream in = null;
        try {
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            String type = conn.getType();
            report(responseCode, responseMessage, type);
            in = conn.openInputStream();
            this.owner.attachmentStore.savePreviewImage(this.request, in);
        } catch (Exception e2) {
            // Any failure, including one from report or from the store, is rethrown as
            // AppException code 20, and the stream is closed in finally either way.
            throw new AppException(20, e2);
        } finally {
            HttpJsonRequest.closeQuietly(in, true);
        }
    }

    public final void openItem() {
    }

    /**
     * Only images without a preview are fetched; a failed download is logged, and
     * the command is taken off the client's pending list either way.
     */
    public final void waitUntilReady() {
        if (MimeTypes.isImage(this.request.mimeType) && !this.request.hasPreview()) {
            try {
                executeWithRetries(false);
            } catch (AppException ex) {
                Log.writeError("Failed to download attachment thumbnail.", ex);
            }
        }
        this.owner.removeAttachmentOp(this);
    }
}
