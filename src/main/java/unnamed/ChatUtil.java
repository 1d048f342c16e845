/*
 * Finds or creates chat records and contact records for an IM client. getOrCreateChat looks a chat
 * up by protocol id and, except for group chats, by contact. It creates the chat if allowed, then
 * sets its id and kind and adds the members and the contact as attendees. Unknown member names
 * become new contacts through findOrCreateContact, which also queues a buddy-details command for
 * some contacts.
 */
package unnamed;

import java.util.Vector;

public final class ChatUtil {
    private ChatUtil() {
    }

    public static final ImChatData getOrCreateChat(SsmImClient client, String protoId, AccountSettings contact, Vector members, int chatType, boolean create) {
        ChatDatabase chatDb = client.store;
        IndexedRecordTable contacts = client.settings;

        String ownName = client.account.getCarrier();

        ImChatData chat = null;
        // Type 1 (group) chats are matched by protocol id only; other types fall back to a lookup
        // by contact.
        if ((chat = chatDb.findByName(protoId)) == null && chatType != 1) {
            chat = chatDb.findByContact(contact);
        }
        if (chat == null) {
            // With create false, a miss returns null and nothing is changed.
            if (!create) {
                return null;
            }
            Log.write(new StringBuffer("Creating new chat: protoId = ").append(protoId).append(", chatType = ").append(chatType).toString());
            chat = chatDb.newRecord();
        }
        // Type 2 chats keep their existing chat id.
        if (chatType != 2) {
            chat.setChatId(protoId);
        }
        if (chatType == 1) {
            chat.setGroupChat();
        } else {
            chat.setNormal();
        }
        if (members != null) {
            AccountSettings attendee = null;
            int index = 0;
            while (index < members.size()) {
                String memberName;
                // The client's own name is skipped, compared without case, and containsAttendee
                // keeps duplicate members from being added twice.
                if (!(memberName = (String) members.elementAt(index)).equalsIgnoreCase(ownName) && !chat.containsAttendee(attendee = findOrCreateContact(client, memberName, null, contacts))) {
                    chat.addAttendee(attendee);
                }
                index++;
            }
            members.size();
        }
        if (!chat.containsAttendee(contact)) {
            chat.addAttendee(contact);
        }
        // Reset on every call, whether the chat was found or newly created.
        chat.lastMessageId = -1;
        return chat;
    }

    public static final AccountSettings getContact(SsmImClient client, String name, String host) {
        return findOrCreateContact(client, name, host, client.settings);
    }

    private static AccountSettings findOrCreateContact(SsmImClient client, String name, String host, IndexedRecordTable contacts) {
        AccountSettings contact;
        // An unknown name creates a contact whose fallback name and title are both that name; a
        // host is set only when it is non-empty, and notifications start off.
        if ((contact = contacts.findByName(name)) == null) {
            contact = contacts.createAccount();
            contact.setFallbackName(name);
            if (!StringUtil.isNotEmpty(host)) {
            } else {
                contact.setHost(host);
            }
            contact.setNotifyEnabled(false);
            contact.setTitle(name);
            contacts.discardRecord(contact);
        }
        // Contacts with notifications off and zone "0", including ones just created here, get a
        // GetBuddyDetailsCommand queued on the client.
        if (contact != null && !contact.isNotifyEnabled() && "0".equals(contact.zone)) {
            GetBuddyDetailsCommand command;
            (command = new GetBuddyDetailsCommand(client, contact, "1")).setNotify();
            client.addCommand(command, 2, true);
        }
        return contact;
    }
}
