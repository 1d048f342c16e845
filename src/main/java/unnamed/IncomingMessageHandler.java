/*
 * Turns one pushed JSON message into stored chat state and a notification. handle parses the
 * payload, finds or creates the sender's contact and the conversation, and saves the conversation.
 * It then stores the message unless a record with the same sender-and-id key already exists in
 * that thread. For a push wake it records the thread in the pending-chat gate instead of
 * notifying; otherwise it notifies the chat app and adds an alert. Results are 0 for handled, 2
 * for interrupted while waiting, and 3 for rejected; the gate's waiting flag is cleared before the
 * final return.
 */
package unnamed;

import com.bridatix.common.CommonAppMidlet;
import com.bridatix.common.im.MessageDAO;

public final class IncomingMessageHandler {
    public final int handle(String payload, int timestamp, boolean isPushWake) {
        MessageDetails msgDetails = null;
        SsmIm im;
        try {
            // Blocks until the IM instance exists. An interrupt returns 2 before the gate is
            // touched, so there is nothing to reset.
            im = SsmIm.waitForInstance();
        } catch (InterruptedException e) {
            return 2;
        }

        ChatDatabase chatDb = im.getMessageTable();
        MessageDAO dao = im.getMessageDb();
        IndexedRecordTable contacts = im.getContactStore();
        // Stays 3 unless the payload and this client's id are both non-empty and the JSON parses
        // with a usable sender.
        int result = 3;
        ConnectionCommand connection = (ConnectionCommand)ObjectFactory.getBase(10012);
        PendingChatGate h = (PendingChatGate)connection.store;
        String fallbackName = null;
        String message = null;
        String convId = null;
        String chatId = null;
        long sentTime = 0L;
        int msgType = 0;
        String pushServerIp = null;
        int port = 0;
        int chatType = 0;
        int createdNew = 0;
        int inserted = 0;
        boolean truncated = false;
        int receiverCount = 1;
        if(isPushWake) {
            h.setWaiting(true);
        }

        if(StringUtil.isNotEmpty(payload) && StringUtil.isNotEmpty(connection.getClient().getClientId())) {
            result = 0;
            try {
                JsonObject pushConfig;
                convId = (pushConfig = new JsonObject(payload)).getString("sessionID");
                chatId = pushConfig.getString("msgID");
                message = pushConfig.optString("message");
                // Missing optional fields fall back to defaults: sentTime to the current time,
                // chatType and msgType to 0, truncated to false and receiverCount to -1.
                sentTime = pushConfig.getLong("sentTime", ServiceLocator.getInstance().currentTime());
                fallbackName = pushConfig.getString("senderID");
                chatType = pushConfig.getInt("chatType", 0);
                msgType = pushConfig.getInt("msgType", 0);
                pushServerIp = pushConfig.optString("IP");
                port = pushConfig.optInt("PORT");
                truncated = pushConfig.getBoolean("truncated", false);
                receiverCount = pushConfig.getInt("receiverCount", -1);
            } catch (JsonException e) {
                result = 3;
            }
            // An empty sender, or a message sent by this client itself, is rejected.
            if(StringUtil.isEmpty(fallbackName) || fallbackName.equals(connection.getClient().getClientId())) {
                result = 3;
            }
        }

        if(result == 0) {
            AccountSettings account = findOrCreateContact(fallbackName, contacts);
            ImChatData chat;
            // Looks up the chat by session id first. For chat types other than 1 it falls back to
            // the chat with this contact, and if both fail it creates a new record.
            if((chat = chatDb.findByName(convId)) == null && chatType != 1) {
                chat = chatDb.findByContact(account);
            }

            if(chat == null) {
                chat = chatDb.newRecord();
            }

            // Type 2 chats keep their existing chat id rather than taking the session id.
            if(chatType != 2) {
                chat.setChatId(convId);
            }

            if(chatType == 1) {
                chat.setGroupChat();
            } else {
                chat.setNormal();
            }

            if(!chat.containsAttendee(account)) {
                chat.addAttendee(account);
            }

            // For a group with fewer than two known members, the pushed receiverCount is stored in
            // lastMessageId.
            if(chat.isGroupChat() && chat.getAttendeeCount() < 2) {
                chat.lastMessageId = receiverCount;
            }

            chat.muted = true;
            // Server details are applied only when both an IP and a non-zero port arrived. Type 2
            // stores them as the proxy and other types as the server.
            if(StringUtil.isNotEmpty(pushServerIp) && port != 0) {
                if(chatType == 2) {
                    chat.setProxy(pushServerIp, port);
                } else {
                    chat.setServer(pushServerIp, port);
                }
            }

            chat.timestamp = ServiceLocator.getInstance().currentTime();
            chatDb.saveOrUpdate(chat);
            if(StringUtil.isNotEmpty(chatId) && StringUtil.isNotEmpty(message)) {
                // The key joins sender and message id, so sender u1 with msgID 42 gives u1-42.
                // Finding that key in the same thread means a repeated push, which is not stored
                // again.
                String key = new StringBuffer(String.valueOf(fallbackName)).append('-').append(chatId).toString();
                if((msgDetails = dao.findByKey(key, chat.threadId)) == null) {
                    msgDetails = dao.findLast();
                    msgDetails.setSubject(key);
                    msgDetails.setThreadId(chat.threadId);
                    // A text message keeps the pushed text as its body. A media message uses the
                    // text as file info for a new attachment, and its body becomes the attachment
                    // name, or string 1179 when truncated.
                    if(msgType == MsgType.MSG_TEXT) {
                        msgDetails.setBody(message);
                    }

                    msgDetails.setSender(fallbackName);
                    msgDetails.setTimestamp(sentTime);
                    msgDetails.setTruncated(truncated);
                    if(msgType == MsgType.MSG_MEDIA) {
                        String body;
                        AttachmentStore attachmentStore;
                        ImAttachment attachment;
                        FileShareUtil.setMimeFromFileInfo(attachment = (attachmentStore = im.getGroupStore()).createAttachment(), message);
                        attachmentStore.saveAttachment(attachment);
                        msgDetails.setLegacyId(attachment.attachmentId);
                        if(truncated) {
                            body = StringTable.getString(1179);
                        } else {
                            body = attachment.name;
                        }

                        msgDetails.setBody(body);
                    }

                    dao.save(msgDetails);
                    inserted = 1;
                }

                // Set for any message that has both an id and text, repeated or not; inserted
                // tells the two cases apart below.
                createdNew = 1;
            }

            // A push wake whose gate accepts the waiting flag stores the thread in the gate and,
            // if no start target is set yet, selects 10012. No notification is raised in this
            // case.
            if(isPushWake && h.setWaiting(isPushWake)) {
                h.active = true;
                h.timestamp = chat.threadId;
                if(((CommonAppMidlet)Config.midlet).storeIndex == -1) {
                    Log.write("setting pushWakeSubAppId = 10012");
                    ((CommonAppMidlet)Config.midlet).storeIndex = 10012;
                }
            } else {
                if(createdNew != 0) {
                    ChatApp notifChat = SsmIm.peekInstance();
                    // A new message is delivered through handleMessage, and a repeated one goes to
                    // handleRequest with the stored record. Only new messages add an alert.
                    if(inserted != 0) {
                        notifChat.handleMessage(chat, account, msgDetails, true);
                    } else {
                        notifChat.handleRequest(chat, msgDetails);
                    }
                }

                if(inserted != 0) {
                    ObjectFactory.getGroup(10012).addAlert(chat.threadId, account.fallbackName, account.host);
                }
            }
        }

        h.setWaiting(false);
        return result;
    }

    /**
     * Returns the contact with this name if one exists. Otherwise it returns a new account named
     * and titled with the name, marked not private and passed to discardRecord.
     */
    private static AccountSettings findOrCreateContact(String fallbackName, IndexedRecordTable contacts) {
        AccountSettings account;
        if((account = contacts.findByName(fallbackName)) == null) {
            (account = contacts.createAccount()).setFallbackName(fallbackName);
            account.setPrivate(false);
            account.setTitle(fallbackName);
            contacts.discardRecord(account);
        }

        return account;
    }
}
