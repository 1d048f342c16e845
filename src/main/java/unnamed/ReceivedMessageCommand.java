/*
 * Handles a pushed batch of incoming messages: update accepts "msg" either as an array or as a
 * single object and passes each entry to handleMessage. A "noti" entry updates chat attendees, an
 * "ans" entry records who answered an earlier message, and any other type is stored as a chat
 * message and forwarded to the client. The tid of each entry that had both a tid and a type is
 * collected. Once all entries are done, a single SetMessagesReadCommand for those ids is queued.
 */
package unnamed;

import com.bridatix.common.im.MessageDAO;

import java.util.Vector;

public final class ReceivedMessageCommand extends AbstractKeyedTask {
   private Vector pendingIds;

   public ReceivedMessageCommand(SsmImClient client, JsonObject data) {
      super(client, data);
      this.pendingIds = new Vector();
   }

   public final void update() {
      JsonArray messages = this.json.getArray("msg");
      if (messages != null) {
         for(int i = 0; i < messages.size(); ++i) {
            this.handleMessage(messages.getObject(i));
         }
      } else {
         JsonObject message;
         if ((message = this.json.getObject("msg")) != null) {
            this.handleMessage(message);
         }
      }

      // No command is queued when no entry was acknowledged.
      if(this.pendingIds.size() > 0) {
         SetMessagesReadCommand command = new SetMessagesReadCommand(this.context, this.pendingIds);
         this.context.addCommand(command);
      }

   }

   private void handleMessage(JsonObject message) {
      ChatDatabase store = this.context.store;
      String sessionId = message.getString("sessionid");
      int chatType = message.optInt("chattype", -1);
      String tid = message.getString("tid");
      String type = message.getString("type");
      String sender = message.getString("sender");
      Vector receivers = StringUtil.split(message.getString("receiver"), ',');
      String value = message.getString("value");
      long id = message.getLong("id");
      long time = message.optLong("time", ServiceLocator.getInstance().currentTime());
      ImChatData chat;
      // A missing chattype is inferred from the receiver count: receiver "a,b" gives 1, a single
      // receiver gives 0.
      if(chatType == -1) {
         if(receivers.size() > 1) {
            chatType = 1;
         } else {
            chatType = 0;
         }
      }

      // Entries lacking a tid or a type are neither processed nor acknowledged.
      if(StringUtil.isNotEmpty(tid) && StringUtil.isNotEmpty(type)) {
         if(type.equals("noti")) {
            handleNotice(this.context, sessionId, value, time);
         } else if(type.equals("ans")) {
            int count = receivers.size();

            for(int i = 0; i < count; ++i) {
               handleAnswer(this.context, sessionId, chatType, (String)receivers.elementAt(i), id);
            }
         } else {
            AccountSettings contact = ChatUtil.getContact(this.context, sender, null);
            // If no chat is found or created, the message is dropped, but its tid is still
            // acknowledged below.
            if((chat = ChatUtil.getOrCreateChat(this.context, sessionId, contact, receivers, chatType, true)) != null) {
               String address = message.optString("address", null);
               int port = message.optInt("port", -1);
               // The chat's server changes only when both an address and a port are present.
               if(StringUtil.isNotEmpty(address) && port != -1) {
                  chat.setServer(address, port);
               }

               chat.timestamp = ServiceLocator.getInstance().currentTime();
               store.saveOrUpdate(chat);
               this.context.uiHandler.handleEntry(chat);
               // Media messages reach onIncomingMessage with 1, all other types with 0.
               boolean media = false;
               if(type.equals("media")) {
                  media = true;
               }

               this.context.onIncomingMessage(chat, media?1:0, value, contact, id, time);
            }
         }

         this.pendingIds.addElement(tid);
      }

   }

   /**
    * Ignored when no chat has this session id. Lines without exactly three comma-separated fields
    * are skipped, and an unknown buddy is looked up or created through ChatUtil from its id and
    * name. ENTER adds only an absent attendee and LEAVE removes only a present one, so repeats
    * change nothing and reach no UI call. The chat is saved with a fresh timestamp even when
    * nothing changed.
    */
   public static final void handleNotice(SsmImClient client, String sessionId, String value, long time) {
      ChatDatabase store = client.store;
      IndexedRecordTable settings = client.settings;
      ImChatData chat;
      if((chat = store.findByName(sessionId)) != null) {
         Vector lines;
         int count = (lines = StringUtil.split(value, '\n')).size();

         // each line is "ENTER|LEAVE,<buddy id>,<name>"
         for(int i = 0; i < count; ++i) {
            Vector fields;
            if((fields = StringUtil.split((String)lines.elementAt(i), ',')).size() == 3) {
               AccountSettings contact;
               if((contact = settings.findByName((String)fields.elementAt(1))) == null) {
                  contact = ChatUtil.getContact(client, (String)fields.elementAt(1), (String)fields.elementAt(2));
               }

               if(contact != null) {
                  if("ENTER".equals(fields.elementAt(0)) && !chat.containsAttendee(contact)) {
                     chat.addAttendee(contact);
                     client.uiHandler.handleProgress(chat, contact, time);
                  } else if("LEAVE".equals(fields.elementAt(0)) && chat.containsAttendee(contact)) {
                     chat.removeAttendee(contact);
                     client.uiHandler.handleComplete(chat, contact, time);
                  }
               }
            }
         }

         // A chat left with no attendees has its chat id cleared.
         if(chat.getAttendeeCount() == 0) {
            chat.clearChatId();
         }

         chat.timestamp = ServiceLocator.getInstance().currentTime();
         store.saveOrUpdate(chat);
      }

   }

   /**
    * Unknown receivers are ignored. The message is looked up by the decimal text of id in any
    * thread (-1) and gets the contact as its sender. It is then saved, and the UI handler is given
    * the chat found by its thread id.
    */
   public static final void handleAnswer(SsmImClient client, String sessionId, int chatType, String receiver, long id) {
      IndexedRecordTable settings = client.settings;
      MessageDAO messageDao = client.messageDao;
      ChatDatabase store = client.store;
      AccountSettings contact;
      if((contact = settings.findByName(receiver)) == null) {
         return;
      } else {
         MessageDetails message;
         if((message = messageDao.findByKey(String.valueOf(id), -1L)) != null) {
            message.setSenderFrom(contact);
            messageDao.save(message);
            ImChatData chat = store.getById(message.threadId);
            client.uiHandler.handleRequest(chat, message);
         }

      }
   }
}
