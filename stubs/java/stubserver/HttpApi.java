// Stand-in for the unavailable servers: every HTTP job the client calls, on one port. Provisioning
// (/prov3), the contact server (accounts, buddies, blocks, profiles, images, inboxes, SMS), the
// file server (/file) and the FAQ and disclaimer pages (/resws/...).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HttpApi implements HttpHandler {
    /** Paths whose body and reply are AES-encrypted (the client's encryptPayload commands). */
    private static final List<String> ENCRYPTED = Arrays.asList("/v2/buddies", "/address", "/v2/buddy",
            "/block", "/unblock", "/profile", "/privacy", "/inbox", "/inboxes", "/deactivate");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Store store;
    private final MessageServer messages;
    private final String host;
    private final int httpPort;
    private final int msgPort;
    private final File pages;

    HttpApi(Store store, MessageServer messages, String host, int httpPort, int msgPort, File pages) {
        this.store = store;
        this.messages = messages;
        this.host = host;
        this.httpPort = httpPort;
        this.msgPort = msgPort;
        this.pages = pages;
    }

    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its query, the decrypted "param" pairs, the body and the reply being built. */
    private final class Call {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query;
        final Map<String, String> param = new LinkedHashMap<>();
        final boolean encrypted;
        byte[] body;
        Store.Account account;
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply = new byte[0];
        String note = "";

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getRawPath();
            this.query = pairs(ex.getRequestURI().getRawQuery(), true);
            this.encrypted = ENCRYPTED.contains(path);
            this.body = Codec.readAll(ex.getRequestBody());
        }

        String get(String key) {
            String v = param.get(key);
            return v != null ? v : query.get(key);
        }

        Map<String, Object> json() throws Fail {
            try {
                return Json.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "bad JSON body: " + e.getMessage());
            }
        }

        void json(Map<String, Object> value) throws IOException {
            reply = Json.write(value).getBytes(StandardCharsets.UTF_8);
            note = Json.write(value);
            if (note.length() > 300) {
                note = note.substring(0, 300) + "...";
            }
            if (encrypted) {
                reply = Codec.aes(true, store.key, reply);
            }
        }

        void text(int status, String contentType, String text) {
            this.status = status;
            this.type = contentType;
            this.reply = text.getBytes(StandardCharsets.UTF_8);
            this.note = text.length() > 80 ? text.substring(0, 80) + "..." : text;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Call c = null;
        try {
            c = new Call(ex);
            synchronized (store) {
                route(c);
                store.save();
            }
        } catch (Fail e) {
            c.text(e.status, "text/plain; charset=utf-8", e.getMessage());
        } catch (Exception e) {
            if (c == null) {
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            c.text(500, "text/plain; charset=utf-8", e.toString());
        }
        Main.log("[http] " + ex.getRequestMethod() + " " + c.path
                + (c.account != null ? " (" + c.account.msisdn + ")" : "")
                + (c.param.isEmpty() ? "" : " " + c.param) + " -> " + c.status + " " + c.note);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", c.type);
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(c.status, c.reply.length == 0 ? -1 : c.reply.length);
            out.write(c.reply);
        }
    }

    private void route(Call c) throws Exception {
        String p = c.path;
        if (p.startsWith("/resws/")) {
            page(c);
            return;
        }
        if (p.equals("/file") || p.startsWith("/file/")) {
            file(c);
            return;
        }
        switch (p) {
            case "/prov3": provision(c); return;
            case "/reg": register(c); return;
            case "/version": version(c); return;
            case "/sms/authtoken": smsToken(c); return;
            case "/sms/send": smsSend(c); return;
            default:
        }
        signedIn(c);
        switch (p) {
            case "/v2/buddies": buddies(c); break;
            case "/address": addressBook(c); break;
            case "/v2/buddy": buddy(c); break;
            case "/block":
            case "/unblock": block(c); break;
            case "/buddy/image": buddyImage(c); break;
            case "/profileimage": profileImage(c); break;
            case "/profile": profile(c); break;
            case "/privacy": privacy(c); break;
            case "/inbox": inboxRead(c); break;
            case "/inboxes": inboxes(c); break;
            case "/deactivate": deactivate(c); break;
            default: throw new Fail(404, "no such path");
        }
    }

    /** Splits k=v pairs joined by '&'; percent-escapes are decoded only in URL queries. */
    static Map<String, String> pairs(String text, boolean urlDecode) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(urlDecode ? percentDecode(k) : k, urlDecode ? percentDecode(v) : v);
        }
        return map;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Finds the account by uid, then decrypts "param" and, for encrypted commands, the body. */
    private void signedIn(Call c) throws Fail, IOException {
        c.account = store.byUid(c.query.getOrDefault("uid", ""));
        if (c.account == null) {
            throw new Fail(401, "unknown uid '" + c.query.get("uid") + "': register first (/reg)");
        }
        decryptParam(c);
        if (c.encrypted && c.body.length > 0) {
            try {
                c.body = Codec.aes(false, store.key, c.body);
            } catch (IOException e) {
                throw new Fail(400, "body does not decrypt with the current /version key");
            }
        }
    }

    private void decryptParam(Call c) throws Fail {
        String param = c.query.get("param");
        if (param == null || param.isEmpty()) {
            return;
        }
        try {
            String plain = new String(Codec.aes(false, store.key, Codec.unhex(param)), StandardCharsets.UTF_8);
            c.param.putAll(pairs(plain, false));
            c.param.remove("contenttype");
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(400, "param does not decrypt with the current /version key");
        }
    }

    // ---- provisioning, registration, key ----

    private void provision(Call c) throws IOException {
        String cc = c.query.getOrDefault("countrycallingcode", "").replaceAll("[^0-9]", "");
        String number = c.query.getOrDefault("phonenumber", "");
        String digits = number.replaceAll("[^0-9]", "");
        // The number is national unless it starts with "+" or "00"; a trunk 0 is dropped.
        String msisdn = number.trim().startsWith("+") ? digits : digits.startsWith("00") ? digits.substring(2)
                : cc + (digits.startsWith("0") ? digits.substring(1) : digits);
        store.provisioned.put(msisdn, cc);
        // A client with a fixed port 80 for contact calls still reaches a server on another port:
        // the port then travels in the address, and the advertised port stays 80.
        String web = httpPort == 80 ? host : host + ":" + httpPort;
        List<Object> servers = new ArrayList<>();
        servers.add(Json.obj("name", "contact", "address", web, "port", 80, "region", "local"));
        servers.add(Json.obj("name", "message", "address", host, "port", msgPort, "region", "local"));
        servers.add(Json.obj("name", "file", "address", web, "port", 80, "region", "local"));
        servers.add(Json.obj("name", "sms", "address", web, "port", 80, "region", "local"));
        c.json(Json.obj("expdate", System.currentTimeMillis() + DAY, "msisdn", msisdn, "selfsmspn", msisdn,
                "primary", servers, "secondary", servers));
        c.note = "msisdn " + msisdn + ", servers at " + web + ", messages at " + host + ":" + msgPort;
    }

    private void register(Call c) throws Exception {
        Map<String, Object> body = c.json();
        String msisdn = Json.str(body, "msisdn");
        if (msisdn == null || msisdn.isEmpty()) {
            throw new Fail(400, "msisdn missing: provision (/prov3) first");
        }
        c.account = store.register(msisdn, Json.str(body, "imei"), Json.str(body, "regid"), Json.str(body, "name"));
        c.json(Json.obj("uid", c.account.uid));
    }

    private void version(Call c) throws IOException {
        c.account = store.byUid(c.query.getOrDefault("uid", ""));
        if (c.account != null && c.query.containsKey("regid")) {
            c.account.regId = c.query.get("regid");
        }
        c.json(Json.obj("key", Codec.hex(store.key), "keyexpdate", System.currentTimeMillis() + DAY));
    }

    // ---- buddies ----

    private void buddies(Call c) throws IOException {
        long since;
        try {
            since = Long.parseLong(c.get("timestamp"));
        } catch (NumberFormatException | NullPointerException e) {
            since = 0;
        }
        if (since > store.seq) {
            since = 0; // a timestamp this server never gave out: send everything again
        }
        List<Object> changed = new ArrayList<>();
        for (Store.Buddy b : c.account.buddies.values()) {
            if (b.seq > since && !(since == 0 && b.deleted)) {
                changed.add(store.contact(b));
            }
        }
        if (changed.isEmpty()) {
            c.status = 204;
            c.note = "no changes since " + since;
            return;
        }
        // The client streams this reply: the buddy array first, then exactly one key.
        Map<String, Object> reply = Json.obj("buddy", changed, "timestamp", String.valueOf(store.seq));
        c.json(reply);
        String accept = c.ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("deflate")) {
            // compressed first, encrypted second: the client decrypts, then inflates
            c.reply = Codec.aes(true, store.key, Codec.deflate(Json.write(reply).getBytes(StandardCharsets.UTF_8)));
            c.ex.getResponseHeaders().set("Content-Encoding", "deflate");
        }
    }

    /** The uploaded address book: every number in it that belongs to an account becomes a buddy. */
    private void addressBook(Call c) throws Exception {
        byte[] json = c.body;
        String enc = c.ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.contains("deflate")) {
            json = Codec.inflate(json);
        }
        Object tree;
        try {
            tree = Json.parse(new String(json, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "address book is not JSON: " + e.getMessage());
        }
        List<String[]> numbers = new ArrayList<>();
        collectNumbers(tree, null, numbers);
        int matched = 0;
        for (String[] n : numbers) {
            Store.Account buddy = store.addNumber(c.account, n[0], n[1]);
            if (buddy != null) {
                store.link(c.account, buddy, n[0], n[1]);
                matched++;
            }
        }
        c.json(Json.obj("count", numbers.size(), "matched", matched));
    }

    /**
     * Walks any JSON shape and collects {name, number} pairs: a string that looks like a phone
     * number, with the nearest enclosing value under a key containing "name".
     */
    private static void collectNumbers(Object node, String name, List<String[]> out) {
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (String.valueOf(e.getKey()).toLowerCase().contains("name") && e.getValue() instanceof String) {
                    name = (String) e.getValue();
                }
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!String.valueOf(e.getKey()).toLowerCase().contains("name")) {
                    collectNumbers(e.getValue(), name, out);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                collectNumbers(o, name, out);
            }
        } else if (node instanceof String && ((String) node).matches("\\+?[0-9 ()./-]{6,24}")) {
            out.add(new String[] {name, (String) node});
        }
    }

    private void buddy(Call c) throws Exception {
        if ("POST".equals(c.ex.getRequestMethod())) {
            // AddBuddy: {"address":[{"name":..,"value":"+<digits>"}]}
            List<Object> found = new ArrayList<>();
            Object list = c.json().get("address");
            for (Object o : list instanceof List ? (List<?>) list : new ArrayList<>()) {
                Map<?, ?> entry = o instanceof Map ? (Map<?, ?>) o : new LinkedHashMap<>();
                String value = entry.get("value") == null ? "" : entry.get("value").toString();
                String name = entry.get("name") == null ? null : entry.get("name").toString();
                Store.Account b = store.addNumber(c.account, name, value);
                if (b != null) {
                    found.add(store.contact(store.link(c.account, b, name, value)));
                }
            }
            if (found.isEmpty()) {
                c.status = 204;
                c.note = "no registered account has that number";
                return;
            }
            c.json(Json.obj("buddy", found));
            return;
        }
        // Buddy details
        String id = c.get("buddyid");
        Store.Buddy b = c.account.buddies.get(id);
        if (b == null) {
            Store.Account a = store.accounts.get(id);
            if (a == null) {
                throw new Fail(404, "no account " + id);
            }
            b = new Store.Buddy();
            b.id = id;
            b.orgNum = "+" + id;
        }
        c.json(Json.obj("buddy", store.contact(b)));
    }

    private void block(Call c) throws IOException {
        String id = c.get("buddyid");
        if (c.path.equals("/block")) {
            c.account.blocked.add(id);
        } else {
            c.account.blocked.remove(id);
        }
        c.json(Json.obj("buddyid", id));
    }

    // ---- profile and images ----

    private void buddyImage(Call c) throws Exception {
        String id = c.get("buddyid");
        Store.Account a = id == null || id.isEmpty() ? c.account : store.accounts.get(id);
        if (a == null || a.image == null) {
            throw new Fail(404, "no image for " + id);
        }
        sendImage(c, a.image, a.imageType, c.get("size"));
    }

    private static void sendImage(Call c, byte[] image, String type, String size) throws IOException {
        byte[] thumb = null;
        if (size != null) {
            try {
                thumb = Codec.thumbnail(image, Integer.parseInt(size));
            } catch (NumberFormatException e) {
                thumb = null;
            }
        }
        c.type = thumb != null ? "image/png" : type;
        c.reply = thumb != null ? thumb : image;
        c.note = c.reply.length + " bytes " + c.type;
    }

    private void profileImage(Call c) throws Fail {
        if (c.body.length == 0) {
            throw new Fail(400, "empty image");
        }
        String type = c.ex.getRequestHeaders().getFirst("Content-Type");
        c.account.image = c.body;
        c.account.imageType = type != null && type.startsWith("image/") ? type : "image/jpeg";
        store.touch(c.account);
        c.text(200, "text/plain; charset=utf-8", "stored " + c.body.length + " bytes");
    }

    private void profile(Call c) throws Exception {
        Map<String, Object> body = c.json();
        Store.Account a = c.account;
        if (body.containsKey("name")) {
            a.name = Json.str(body, "name");
        }
        a.status = body.containsKey("status") ? Json.str(body, "status") : a.status;
        a.birthday = body.containsKey("birthday") ? Json.str(body, "birthday") : a.birthday;
        a.email = body.containsKey("email") ? Json.str(body, "email") : a.email;
        for (String key : body.keySet()) {
            if (key.endsWith("email") && !key.equals("email")) {
                a.otherEmail = Json.str(body, key);
            }
        }
        store.touch(a);
        c.json(Json.obj("name", a.name, "status", a.status, "birthday", a.birthday));
    }

    private void privacy(Call c) throws Exception {
        Map<String, Object> body = c.json();
        if ("phonenumber".equals(Json.str(body, "privacy"))) {
            c.account.showNumber = Boolean.parseBoolean(Json.str(body, "value"));
            store.touch(c.account);
        }
        c.json(Json.obj("privacy", "phonenumber", "value", String.valueOf(c.account.showNumber)));
    }

    // ---- inbox ----

    private void inboxes(Call c) throws IOException {
        int start = intOr(c.get("startidx"), 0);
        int count = intOr(c.get("count"), 5);
        String session = c.get("sessionid");
        List<Object> page = new ArrayList<>();
        int index = 0;
        for (Map<String, Object> m : c.account.inbox) {
            if (session != null && !session.isEmpty() && !session.equals(m.get("sessionid"))) {
                continue;
            }
            if (index++ >= start && page.size() < count) {
                page.add(m);
            }
        }
        c.json(Json.obj("msg", page));
    }

    /** Marks inbox entries read: they go, and the senders of messages get a delivery receipt. */
    private void inboxRead(Call c) throws Exception {
        Object tids = c.json().get("msgtid");
        List<?> list = tids instanceof List ? (List<?>) tids : Arrays.asList(tids);
        int removed = 0;
        for (Iterator<Map<String, Object>> it = c.account.inbox.iterator(); it.hasNext();) {
            Map<String, Object> m = it.next();
            if (list.contains(m.get("tid"))) {
                it.remove();
                removed++;
                Object type = m.get("type");
                if ("text".equals(type) || "media".equals(type)) {
                    messages.receipt((String) m.get("sender"), c.account.msisdn, ((Number) m.get("id")).longValue());
                }
            }
        }
        c.json(Json.obj("removed", removed));
    }

    private static int intOr(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void deactivate(Call c) throws IOException {
        store.deactivate(c.account);
        c.json(Json.obj("uid", c.account.uid, "deactivated", Boolean.TRUE));
    }

    // ---- SMS ----

    private void smsToken(Call c) throws IOException {
        String token = UUID.randomUUID().toString();
        store.smsTokens.put(token, c.query.getOrDefault("countrycallingcode", "") + c.query.getOrDefault("phonenumber", ""));
        c.json(Json.obj("token", token));
    }

    private void smsSend(Call c) throws Exception {
        String token = c.ex.getRequestHeaders().getFirst("sms-token");
        String number = token == null ? null : store.smsTokens.remove(token);
        if (number == null) {
            throw new Fail(403, "unknown sms-token");
        }
        // No phone network here: the text an SMS would carry is printed for the user to enter.
        Main.log("[sms] to +" + number.replaceAll("[^0-9]", "") + ": code " + c.query.get("authnum"));
        c.json(Json.obj("result", "sent"));
    }

    // ---- file server ----

    /**
     * POST /file (body = the file, name in "filename") stores a file and answers its fileid and
     * checksum; GET /file/&lt;fileid&gt; returns it, .../size its length, and a "size" parameter a
     * thumbnail. The fileid may also come as a "fileid" parameter.
     */
    private void file(Call c) throws Exception {
        if (c.query.containsKey("param")) {
            decryptParam(c);
        }
        List<String> parts = new ArrayList<>(Arrays.asList(c.path.substring(1).split("/")));
        boolean sizeOnly = parts.size() > 1 && parts.get(parts.size() - 1).equals("size");
        if (sizeOnly) {
            parts.remove(parts.size() - 1);
        }
        if ("POST".equals(c.ex.getRequestMethod())) {
            Store.FileItem f = new Store.FileItem();
            f.id = store.newId("f");
            f.name = c.get("filename");
            String type = c.ex.getRequestHeaders().getFirst("Content-Type");
            f.type = type != null ? type : "application/octet-stream";
            f.data = c.body;
            store.files.put(f.id, f);
            String url = "http://" + (httpPort == 80 ? host : host + ":" + httpPort) + "/file";
            c.json(Json.obj("fileid", f.id, "checksum", Codec.hex(MessageDigest.getInstance("MD5").digest(f.data)),
                    "size", f.data.length, "url", url));
            return;
        }
        String id = c.get("fileid") != null ? c.get("fileid") : parts.size() > 1 ? parts.get(parts.size() - 1) : "";
        Store.FileItem f = store.files.get(id);
        if (f == null) {
            throw new Fail(404, "no file " + id);
        }
        if (sizeOnly) {
            c.text(200, "text/plain", String.valueOf(f.data.length));
        } else {
            sendImage(c, f.data, f.type, c.get("size"));
        }
    }

    // ---- FAQ and disclaimer pages ----

    /**
     * Serves files under the pages folder by the path after /resws/mwv/, falling back to the "en"
     * locale. Disclaimer texts are cut into pages of bytesPerPage bytes (pageNumber from 1), with
     * the page count in x-totalPage.
     */
    private void page(Call c) throws Exception {
        String rel = c.path.replaceFirst("^/resws/mwv/", "");
        if (rel.contains("..")) {
            throw new Fail(400, "bad path");
        }
        File f = new File(pages, rel);
        if (!f.isFile()) {
            String[] parts = rel.split("/");
            // faq/feature/<locale>/list.json, faq/<id>/<locale>.txt, disclaimer/<locale>/<name>
            if (rel.startsWith("faq/feature/") && parts.length == 4) {
                f = new File(pages, "faq/feature/en/" + parts[3]);
            } else if (rel.startsWith("faq/") && parts.length == 3) {
                f = new File(pages, "faq/" + parts[1] + "/en.txt");
            } else if (rel.startsWith("disclaimer/") && parts.length == 3) {
                f = new File(pages, "disclaimer/en/" + parts[2]);
            }
        }
        if (!f.isFile()) {
            throw new Fail(404, "no page " + rel);
        }
        byte[] data = Files.readAllBytes(f.toPath());
        int per = intOr(c.query.get("bytesPerPage"), 0);
        if (per > 0) {
            List<Integer> starts = new ArrayList<>();
            for (int at = 0; at < data.length || starts.isEmpty();) {
                starts.add(at);
                int end = Math.min(data.length, at + per);
                while (end < data.length && (data[end] & 0xc0) == 0x80) {
                    end--;
                }
                at = end > at ? end : data.length;
            }
            int n = Math.max(1, Math.min(starts.size(), intOr(c.query.get("pageNumber"), 1)));
            int end = n < starts.size() ? starts.get(n) : data.length;
            data = Arrays.copyOfRange(data, starts.get(n - 1), end);
            c.ex.getResponseHeaders().set("x-totalPage", String.valueOf(starts.size()));
        }
        c.type = rel.endsWith(".json") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        c.reply = data;
        c.note = data.length + " bytes";
    }
}
