/*
 * waitUntilReady reloads the chat and stored message by id, loads the message's first attachment,
 * uploads it when needed, and then runs SendMessageCommand on the same thread unless the operation
 * was closed. The upload runs getRequestUrl, writeRequestBody and onResponse through
 * executeWithRetries, and all three use the attachment loaded beforehand.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * Sends a chat message that carries an attachment. The file goes to the file server first (POST
 * /file, its name in the encrypted param); the file info built from the reply becomes the
 * attachment description, which the message then carries as a MEDIA chat message. An attachment
 * that already has a file id is not uploaded again.
 */
public final class SendOperation extends UrlRequest {
   /**
    * Ids rather than objects are kept, so each run reads the current chat and message; if either
    * was deleted in the meantime, waitUntilReady does nothing.
    */
   private long threadId;
   private long messageId;
   private MessageDetails message;
   private ImAttachment attachment;
   /**
    * Slots 1 and 3 hold the uid and encrypted param values, filled in each time the URL is built.
    */
   private String[] params = { "uid", null, "param", null };

   public SendOperation(SsmImClient owner, ImChatData chat, MessageDetails stored, MessageDetails flattened) {
      super(owner);
      threadId = chat.threadId;
      messageId = stored.getMessageId();
      message = flattened;
   }

   public final String getUrlPath() {
      return "SsmSendOperation";
   }

   public final String getRequestUrl() throws AppException {
      params[1] = owner.account.getUid();
      params[3] = encryptParamString(new StringBuffer("imei=").append(owner.account.getImei())
            .append("&filename=").append(attachment.name).toString());
      return buildUrl(ProvisioningManager.getFileHost(), ProvisioningManager.getFilePort(), "/file", params);
   }

   public final OutputStream writeRequestBody(HttpConnection connection) throws IOException {
      InputStream in = null;
      OutputStream out = null;
      try {
         HttpRequests.setContentLength(connection, attachment.getSize());
         HttpRequests.setContentType(connection, attachment.mimeType);
         out = ((OutputConnection) connection).openOutputStream();
         in = attachment.openStream();
         byte[] chunk = new byte[1024];
         int count;
         // read returns -1 only at end of stream; each chunk of up to 1024 bytes is copied as it
         // is read.
         while ((count = in.read(chunk)) >= 0) {
            out.write(chunk, 0, count);
         }
      } catch (IOException e) {
         // On failure the output is closed here before rethrowing; on success it is returned still
         // open.
         closeQuietly(out, true);
         throw e;
      } finally {
         closeQuietly(in, true);
      }
      return out;
   }

   public final void onResponse(HttpConnection connection) throws AppException {
      JsonObject reply = parseJsonResponse(connection, true);
      attachment.setDescription(FileShareUtil.buildFileMessage(attachment.mimeType, attachment.name,
            reply.getString("checksum"), ProvisioningManager.getFileHost(), ProvisioningManager.getFilePort(),
            reply.getString("fileid")));
      owner.attachmentStore.saveAttachment(attachment);
   }

   /**
    * Cancelled before it started: the message counts as not sent.
    */
   public final void onComplete() {
      owner.uiHandler.handleTransferEnd(owner.store.getById(threadId), owner.messageDao.findById(messageId), message);
   }

   public final void waitUntilReady() throws InterruptedException {
      ImChatData chat = owner.store.getById(threadId);
      MessageDetails stored = owner.messageDao.findById(messageId);
      if (chat == null || stored == null) {
         return;
      }
      attachment = owner.attachmentStore.loadAttachment(stored.getAttachmentAt(0));
      try {
         // Field 5 of the split description is tested: an empty one uploads before sending, and a
         // filled one sends at once.
         if (StringUtil.isEmpty((String) FileShareUtil.splitFields(attachment.description).elementAt(5))) {
            executeWithRetries(true);
         }
      } catch (AppException e) {
         Log.writeError("Failed to upload attachment id: " + attachment.attachmentId, e);
         // An upload failure is reported with its error code, and the message is not sent.
         owner.uiHandler.handleTransferError(chat, stored, message, e.errorCode, e.getMessage());
         return;
      }
      // closed is checked after the upload, so closing during the upload stops the message from
      // being sent.
      if (!closed) {
         new SendMessageCommand(owner, chat, stored, message).waitUntilReady();
      }
   }
}
