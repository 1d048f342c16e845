// Stand-in for the unavailable servers: the message server. It speaks the client's socket protocol
// (frame header, protobuf bodies, optional AES) and relays chats between signed-in accounts; what
// cannot be delivered at once waits in the receiver's inbox for /inboxes, and is pushed to the
// receiver's SMS port (the JAD's umx-sms-port) through the SMS centre.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MessageServer {
    private static final String[] TYPES = {"InitChat", "InitChatReply", "AllowChat", "AllowChatReply",
        "Chat", "ChatReply", "DeliveryChat", "DeliveryReply", "EndChat", "EndChatReply", "AnswerBack",
        "AnswerBackReply", "InviteChat", "InviteChatReply", "Disconnect", "DisconnectReply",
        "AnnounceChange", "AnnounceChangeReply", "18", "19", "20", "21", "InvalidUser", "InvalidUserReply"};
    /** Types a client sends; used to tell a 4-byte header (crypto off) from a 40-byte one. */
    private static final Set<Integer> CLIENT_TYPES = new LinkedHashSet<>(Arrays.asList(0, 2, 4, 7, 8, 11, 12, 15, 17, 22));
    private static final int SUCCESS = 1000, PARTIAL = 1001, NOT_REGISTERED = 4005, KEY_WRONG = 4004,
            INVITEE_UNKNOWN = 5008, RECEIVER_BLOCKS = 5009, PUSH_PORT = 16000;

    private final Store store;
    private final String host;
    private final int port;
    /** msisdn to the account's open connection. */
    private final Map<String, Conn> online = new HashMap<>();
    final SmsCenter sms = new SmsCenter();
    private long lastId;

    MessageServer(Store store, String host, int port) {
        this.store = store;
        this.host = host;
        this.port = port;
    }

    void start(String bind) throws IOException {
        Main.listen(bind, port, "msg", s -> new Conn(s).run());
    }

    private static String typeName(int type) {
        return type >= 0 && type < TYPES.length ? TYPES[type] + "(" + type + ")" : "type " + type;
    }

    private long newMsgId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    /** A decoded protobuf message: field number to its values (Long or byte[]). */
    static final class Msg {
        final Map<Integer, List<Object>> fields = new HashMap<>();

        Msg(byte[] b) throws IOException {
            int[] pos = {0};
            while (pos[0] < b.length) {
                long tag = varint(b, pos);
                int wire = (int) (tag & 7);
                Object value;
                if (wire == 0) {
                    value = varint(b, pos);
                } else if (wire == 2) {
                    int n = (int) varint(b, pos);
                    if (n < 0 || pos[0] + n > b.length) {
                        throw new IOException("bad length");
                    }
                    value = Arrays.copyOfRange(b, pos[0], pos[0] + n);
                    pos[0] += n;
                } else if (wire == 1 || wire == 5) {
                    // Fixed 64- and 32-bit fields are skipped, not stored, unlike the protobuf
                    // library, which keeps them; num() on such a field gives 0.
                    pos[0] += wire == 1 ? 8 : 4;
                    continue;
                } else {
                    // Group wire types 3 and 4 are rejected here, while the protobuf library still
                    // reads or skips them.
                    throw new IOException("bad wire type " + wire);
                }
                fields.computeIfAbsent((int) (tag >>> 3), k -> new ArrayList<>()).add(value);
            }
        }

        private static long varint(byte[] b, int[] pos) throws IOException {
            long v = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos[0] >= b.length) {
                    throw new IOException("truncated varint");
                }
                int x = b[pos[0]++];
                v |= (long) (x & 0x7f) << shift;
                if ((x & 0x80) == 0) {
                    return v;
                }
            }
            throw new IOException("varint too long");
        }

        /** A number; an enum sent as a nested message is read from its field 1. */
        long num(int f) throws IOException {
            List<Object> l = fields.get(f);
            if (l == null) {
                return 0;
            }
            // The first occurrence wins here, whereas the protobuf library keeps the last value
            // when a singular field repeats.
            Object v = l.get(0);
            return v instanceof Long ? (Long) v : new Msg((byte[]) v).num(1);
        }

        String str(int f) {
            List<String> l = strs(f);
            // As in num(), the first value wins, unlike the protobuf library, where the last one
            // does.
            return l.isEmpty() ? "" : l.get(0);
        }

        List<String> strs(int f) {
            List<String> out = new ArrayList<>();
            for (Object v : fields.getOrDefault(f, new ArrayList<>())) {
                if (v instanceof byte[]) {
                    out.add(new String((byte[]) v, StandardCharsets.UTF_8));
                }
            }
            return out;
        }

        List<Msg> msgs(int f) throws IOException {
            List<Msg> out = new ArrayList<>();
            for (Object v : fields.getOrDefault(f, new ArrayList<>())) {
                if (v instanceof byte[]) {
                    out.add(new Msg((byte[]) v));
                }
            }
            return out;
        }
    }

    /** A protobuf writer: varints for numbers and enums, strings and nested messages length-prefixed. */
    static final class Out extends ByteArrayOutputStream {
        private void varint(long v) {
            do {
                int part = (int) (v & 0x7f);
                v >>>= 7;
                write(v != 0 ? part | 0x80 : part);
            } while (v != 0);
        }

        Out num(int field, long value) {
            // Zero is still written here, unlike proto3 generated code, which leaves a zero plain
            // scalar out; readers get 0 either way.
            varint(field << 3);
            varint(value);
            return this;
        }

        Out bytes(int field, byte[] b) {
            if (b.length > 0) {
                varint(field << 3 | 2);
                varint(b.length);
                write(b, 0, b.length);
            }
            return this;
        }

        Out str(int field, String s) {
            return s == null ? this : bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Out strs(int field, Iterable<String> list) {
            for (String s : list) {
                str(field, s);
            }
            return this;
        }

        Out msg(int field, Out nested) {
            return bytes(field, nested.toByteArray());
        }

        static Out result(int code, String text) {
            return new Out().num(1, code).str(2, text);
        }
    }

    final class Conn implements Runnable {
        private final Socket socket;
        private OutputStream out;
        /** Null until the first frame shows which header the client uses. */
        private Boolean crypto;
        private Store.Account account;
        private boolean closing;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            Main.log("[msg] connection from " + socket.getRemoteSocketAddress());
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closing) {
                    byte[] head = new byte[40];
                    in.readFully(head, 0, 4);
                    if (crypto == null) {
                        boolean zero = head[0] == 0 && head[1] == 0 && head[2] == 0 && head[3] == 0;
                        crypto = zero || head[0] < 0 || head[0] > 3 || !CLIENT_TYPES.contains((int) head[1]);
                    }
                    int at = 0;
                    if (crypto) {
                        in.readFully(head, 4, 36);
                        at = 36;
                    }
                    int flags = head[at], type = head[at + 1] & 0xff;
                    byte[] body = new byte[(head[at + 2] & 0xff) << 8 | head[at + 3] & 0xff];
                    in.readFully(body);
                    synchronized (store) {
                        if (crypto && account == null) {
                            bind(new String(head, 0, 36, StandardCharsets.UTF_8), null);
                        }
                        if (crypto && (flags & 1) == 0) {
                            try {
                                body = Codec.aes(false, store.key, body);
                            } catch (IOException e) {
                                Main.log("[msg] " + who() + " " + typeName(type) + ": cannot decrypt, old key?");
                                sendKeyError(type);
                                continue;
                            }
                        }
                        try {
                            handle(type, new Msg(body));
                        } catch (IOException e) {
                            Main.log("[msg] " + who() + " bad " + typeName(type) + ": " + e.getMessage());
                        }
                        store.save();
                    }
                }
            } catch (EOFException e) {
                // the client closed the socket
            } catch (IOException e) {
                Main.log("[msg] " + who() + " connection error: " + e);
            } finally {
                synchronized (store) {
                    if (account != null && online.get(account.msisdn) == this) {
                        online.remove(account.msisdn);
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
                Main.log("[msg] " + who() + " disconnected");
            }
        }

        String who() {
            return account != null ? account.msisdn : String.valueOf(socket.getRemoteSocketAddress());
        }

        /** Ties the connection to the account named by a UID or a number, if either is registered. */
        Store.Account bind(String uid, String number) {
            Store.Account a = uid != null && !uid.isEmpty() ? store.byUid(uid) : null;
            if (a == null && number != null) {
                a = store.accounts.get(number);
            }
            if (a != null && a != account) {
                account = a;
                online.put(a.msisdn, this);
                flushInbox();
            }
            return account;
        }

        /**
         * Hands what waits in the account's inbox to its new connection, one DeliveryChat per
         * session (messages, notices as type 2, receipts as type 3); what was sent leaves the inbox.
         */
        private void flushInbox() {
            Map<String, List<Map<String, Object>>> bySession = new LinkedHashMap<>();
            for (Map<String, Object> m : account.inbox) {
                bySession.computeIfAbsent(String.valueOf(m.getOrDefault("sessionid", "")), k -> new ArrayList<>()).add(m);
            }
            for (Map.Entry<String, List<Map<String, Object>>> e : bySession.entrySet()) {
                Map<String, Object> first = e.getValue().get(0);
                Out chat = new Out().str(1, e.getKey()).num(2, ((Number) first.getOrDefault("chattype", 0)).intValue());
                for (Map<String, Object> m : e.getValue()) {
                    Object type = m.get("type");
                    int msgType = "media".equals(type) ? 1 : "noti".equals(type) ? 2 : "ans".equals(type) ? 3 : 0;
                    chat.msg(3, new Out().str(1, (String) m.get("sender"))
                            .strs(2, Arrays.asList(String.valueOf(m.get("receiver")).split(",")))
                            .num(3, ((Number) m.get("id")).longValue()).str(4, (String) m.get("value"))
                            .num(5, ((Number) m.get("time")).longValue()).num(6, msgType));
                }
                if (send(6, chat)) {
                    account.inbox.removeAll(e.getValue());
                }
            }
        }

        boolean send(int type, Out body) {
            try {
                byte[] payload = body.toByteArray();
                if (crypto != null && crypto) {
                    payload = Codec.aes(true, store.key, payload);
                }
                return frame(type, 0, payload);
            } catch (IOException e) {
                Main.log("[msg] send to " + who() + " failed: " + e);
                return false;
            }
        }

        private boolean frame(int type, int flags, byte[] payload) throws IOException {
            if (payload.length > 0xffff) {
                Main.log("[msg] " + typeName(type) + " too long for one frame");
                return false;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (crypto != null && crypto) {
                byte[] uid = new byte[36];
                if (account != null) {
                    byte[] b = account.uid.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(b, 0, uid, 0, Math.min(36, b.length));
                }
                frame.write(uid);
            }
            frame.write(flags);
            frame.write(type);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
            frame.write(payload);
            synchronized (this) {
                out.write(frame.toByteArray());
                out.flush();
            }
            Main.log("[msg] -> " + who() + " " + typeName(type));
            return true;
        }

        /** Tells a client with a stale key to fetch a new one; the reply goes unencrypted (flag 1). */
        private void sendKeyError(int type) throws IOException {
            int reply = type == 0 ? 1 : type == 2 ? 3 : type == 4 ? 5 : type == 8 ? 9 : type == 12 ? 13 : type == 22 ? 23 : -1;
            if (reply >= 0) {
                int field = reply == 1 || reply == 5 ? 5 : reply == 23 ? 3 : 2;
                frame(reply, 1, new Out().msg(field, Out.result(KEY_WRONG, "cipher key is wrong")).toByteArray());
            }
        }

        private void handle(int type, Msg m) throws IOException {
            // field 1 is the msgID everywhere but in DeliveryReply and AnswerBackReply (the UID)
            long msgId = type == 7 || type == 11 ? 0 : m.num(1);
            switch (type) {
                case 0: { // InitChat: 1 msgID, 2 msgType, 3 chatType, 4 UID, 7 sender, 8 receivers, 9 chatMsg
                    Store.Account a = bind(m.str(4), m.str(7));
                    log(type, "to " + m.strs(8) + ": " + m.str(9));
                    if (a == null) {
                        send(1, new Out().num(1, msgId).msg(5, Out.result(NOT_REGISTERED, "not registered")));
                        return;
                    }
                    Store.Session s = new Store.Session();
                    s.id = Store.newUid();
                    s.chatType = (int) m.num(3);
                    s.members.add(a.msisdn);
                    for (String r : m.strs(8)) {
                        if (store.accounts.containsKey(r)) {
                            s.members.add(r);
                        }
                    }
                    store.sessions.put(s.id, s);
                    long now = System.currentTimeMillis();
                    int code = relay(a, s, msgId, (int) m.num(2), m.str(9), now);
                    send(1, new Out().num(1, msgId).str(2, s.id).num(3, now).msg(4, serverInfo()).msg(5, Out.result(code, null)));
                    return;
                }
                case 2: { // AllowChat: 1 msgID, 2 chatType, 3 sessionID, 4 sender (peer), 5 receiver (own), 6 UID
                    Store.Account a = bind(m.str(6), m.str(5));
                    log(type, "session " + m.str(3));
                    if (a != null && !"null".equals(m.str(3)) && !m.str(3).isEmpty()) {
                        Store.Session s = session(m.str(3), (int) m.num(2), a, m.strs(4));
                        s.members.add(a.msisdn);
                    }
                    send(3, new Out().num(1, msgId).msg(2, Out.result(a == null ? NOT_REGISTERED : SUCCESS, null)));
                    return;
                }
                case 4: { // Chat: 1 msgID, 2 msgType, 3 chatType, 4 sessionID, 5 sender, 6 receivers, 7 UID, 9 chatMsg
                    Store.Account a = bind(m.str(7), m.str(5));
                    log(type, "session " + m.str(4) + ": " + m.str(9));
                    if (a == null) {
                        send(5, new Out().num(1, msgId).msg(5, Out.result(NOT_REGISTERED, "not registered")));
                        return;
                    }
                    Store.Session s = session(m.str(4), (int) m.num(3), a, m.strs(6));
                    long now = System.currentTimeMillis();
                    int code = relay(a, s, msgId, (int) m.num(2), m.str(9), now);
                    send(5, new Out().num(1, msgId).str(2, s.id).msg(3, serverInfo()).num(4, now).msg(5, Out.result(code, null)));
                    return;
                }
                case 7: { // DeliveryReply: 1 UID, 2 items {1 sender, 2 receiver, 3 msgID, 4 msgType}
                    Store.Account a = bind(m.str(1), null);
                    log(type, m.msgs(2).size() + " item(s)");
                    for (Msg item : m.msgs(2)) {
                        String receiver = item.str(2).isEmpty() && a != null ? a.msisdn : item.str(2);
                        if (item.num(4) < 2) {
                            receipt(item.str(1), receiver, item.num(3));
                        }
                    }
                    return;
                }
                case 8: { // EndChat: 1 msgID, 2 chatType, 3 sessionID, 4 UID, 5 sender
                    Store.Account a = bind(m.str(4), m.str(5));
                    log(type, "session " + m.str(3));
                    Store.Session s = store.sessions.get(m.str(3));
                    if (a != null && s != null && s.members.remove(a.msisdn)) {
                        announce(s, a, 1);
                        if (s.chatType == 1 && s.members.size() < 2) {
                            for (String member : s.members) {
                                Conn c = online.get(member);
                                if (c != null) {
                                    c.send(14, new Out().num(1, newMsgId()).num(2, 1).str(3, s.id));
                                }
                            }
                            s.members.clear();
                        }
                        if (s.members.isEmpty()) {
                            store.sessions.remove(s.id);
                        }
                    }
                    send(9, new Out().num(1, msgId).msg(2, Out.result(SUCCESS, null)));
                    return;
                }
                case 12: { // InviteChat: 1 msgID, 3 sessionID, 4 sender, 5 receivers, 6 invited
                    Store.Account a = bind(null, m.str(4));
                    log(type, "session " + m.str(3) + " invites " + m.strs(6));
                    List<String> rejected = new ArrayList<>();
                    int added = 0;
                    if (a != null) {
                        Store.Session s = session(m.str(3), 1, a, m.strs(5));
                        for (String invitee : m.strs(6)) {
                            Store.Account b = store.accounts.get(invitee);
                            if (b == null || b.blocked.contains(a.msisdn)) {
                                rejected.add(invitee);
                            } else if (s.members.add(invitee)) {
                                added++;
                                s.chatType = 1;
                                announce(s, b, 0);
                            }
                        }
                    } else {
                        rejected.addAll(m.strs(6));
                    }
                    Out result = rejected.isEmpty() ? Out.result(SUCCESS, null)
                            : added > 0 ? Out.result(PARTIAL, rejected.toString()) : Out.result(INVITEE_UNKNOWN, rejected.toString());
                    send(13, new Out().num(1, msgId).msg(2, result));
                    return;
                }
                case 22: { // InvalidUser: 1 msgID, 2 userIDs
                    log(type, "checks " + m.strs(2));
                    Out reply = new Out().num(1, msgId);
                    for (String user : m.strs(2)) {
                        if (!store.accounts.containsKey(user)) {
                            reply.str(2, user);
                        }
                    }
                    send(23, reply.msg(3, Out.result(SUCCESS, null)));
                    return;
                }
                case 15: // DisconnectReply: the client leaves
                    log(type, "");
                    closing = true;
                    return;
                case 11: // AnswerBackReply
                case 17: // AnnounceChangeReply
                    log(type, "");
                    return;
                default:
                    log(type, "ignored");
            }
        }

        private void log(int type, String detail) {
            Main.log("[msg] <- " + who() + " " + typeName(type) + " " + detail);
        }
    }

    private Out serverInfo() {
        return new Out().str(1, host).num(2, port);
    }

    /** Finds a session, or sets it up again (e.g. after a restart) from the members a request names. */
    private Store.Session session(String id, int chatType, Store.Account sender, List<String> others) {
        Store.Session s = store.sessions.get(id);
        if (s == null) {
            s = new Store.Session();
            s.id = id.isEmpty() ? Store.newUid() : id;
            s.chatType = chatType;
            store.sessions.put(s.id, s);
        }
        s.members.add(sender.msisdn);
        for (String o : others) {
            if (store.accounts.containsKey(o)) {
                s.members.add(o);
            }
        }
        return s;
    }

    /**
     * Hands a chat message to every other member of the session: over its open connection as
     * DeliveryChat, or else into its inbox. Members who block the sender get nothing.
     */
    private int relay(Store.Account from, Store.Session s, long msgId, int msgType, String text, long time) {
        List<String> receivers = new ArrayList<>(s.members);
        receivers.remove(from.msisdn);
        int delivered = 0, blocked = 0;
        for (String member : receivers) {
            Store.Account to = store.accounts.get(member);
            if (to == null) {
                continue;
            }
            if (to.blocked.contains(from.msisdn)) {
                Main.log("[msg] " + member + " blocks " + from.msisdn + ", not delivered");
                blocked++;
                continue;
            }
            delivered++;
            // a broadcast reaches each receiver as a chat of its own with the sender
            List<String> shown = s.chatType == 2 ? Arrays.asList(member) : receivers;
            Out inbox = new Out().str(1, from.msisdn).strs(2, shown).num(3, msgId).str(4, text)
                    .num(5, time).num(6, msgType);
            Conn c = online.get(member);
            if (c == null || !c.send(6, new Out().str(1, s.id).num(2, s.chatType).msg(3, inbox))) {
                store.addInbox(to, Json.obj("type", msgType == 1 ? "media" : "text", "sessionid", s.id,
                        "chattype", s.chatType, "sender", from.msisdn, "receiver", String.join(",", shown),
                        "value", text, "id", msgId, "time", time, "address", host, "port", port));
                Main.log("[msg] " + member + " is offline, message kept in its inbox");
                sms.send(member, PUSH_PORT, Json.write(Json.obj("sessionID", s.id, "msgID", String.valueOf(msgId),
                        "message", text, "sentTime", time, "senderID", from.msisdn, "chatType", s.chatType,
                        "msgType", msgType, "IP", host, "PORT", port, "receiverCount", receivers.size())));
            }
        }
        return blocked > 0 && delivered == 0 ? RECEIVER_BLOCKS : SUCCESS;
    }

    /** Tells the sender of a message that a receiver got it: AnswerBack, or an "ans" inbox entry. */
    void receipt(String sender, String receiver, long msgId) {
        Store.Account to = store.accounts.get(sender);
        if (to == null) {
            return;
        }
        Conn c = online.get(sender);
        Out item = new Out().str(1, sender).str(2, receiver).num(3, msgId).num(4, 0);
        if (c == null || !c.send(10, new Out().msg(1, item))) {
            store.addInbox(to, Json.obj("type", "ans", "sender", receiver, "receiver", receiver, "value", "",
                    "id", msgId, "time", System.currentTimeMillis()));
        }
    }

    /** Tells the other members that someone entered (0) or left (1): AnnounceChange, or a "noti" entry. */
    private void announce(Store.Session s, Store.Account who, int status) {
        long now = System.currentTimeMillis();
        for (String member : s.members) {
            Store.Account to = store.accounts.get(member);
            if (to == null || member.equals(who.msisdn)) {
                continue;
            }
            Conn c = online.get(member);
            Out change = new Out().num(1, status).str(2, who.msisdn).str(3, who.name);
            if (c == null || !c.send(16, new Out().num(1, newMsgId()).str(2, s.id).msg(3, change).strs(4, s.members).num(5, now))) {
                store.addInbox(to, Json.obj("type", "noti", "sessionid", s.id, "chattype", s.chatType,
                        "sender", who.msisdn, "receiver", member,
                        "value", (status == 0 ? "ENTER," : "LEAVE,") + who.msisdn + "," + who.name, "id", 0L, "time", now));
            }
        }
    }
}
