// Stand-in for the unavailable servers: the state the local replacement server keeps (accounts,
// buddies, blocks, profiles, images, chat sessions, inboxes, files), in memory and optionally
// saved to a data folder.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String uid;
        String msisdn;
        String countryCode = "";
        String imei;
        String regId;
        String name = "";
        String status;
        String birthday;
        String email;
        String otherEmail;
        /** Off until the user ticks it, as the client's profile tab starts. */
        boolean showNumber;
        byte[] image;
        String imageType;
        /** Buddy msisdn to relation, in the order they were added. */
        final Map<String, Buddy> buddies = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** Every uploaded or added number (normalised) to {address-book name, number as written}. */
        final Map<String, String[]> addressBook = new LinkedHashMap<>();
        /** Undelivered messages, receipts and notices, as /inboxes returns them. */
        final List<Map<String, Object>> inbox = new ArrayList<>();
    }

    static final class Buddy implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        String orgName;
        String orgNum;
        boolean deleted;
        /** Change counter value of the last change, compared with the client's sync timestamp. */
        long seq;
    }

    static final class Session implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        int chatType;
        final Set<String> members = new LinkedHashSet<>();
    }

    static final class FileItem implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        String name;
        String type;
        byte[] data;
    }

    /** Message key: 16 key bytes then 16 IV bytes, handed out by /version. */
    final byte[] key = new byte[32];
    long seq;
    long nextId;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** msisdn to the country calling code it was provisioned with. */
    final Map<String, String> provisioned = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, FileItem> files = new LinkedHashMap<>();
    /** SMS auth token to the number it was issued for. */
    final Map<String, String> smsTokens = new LinkedHashMap<>();

    private transient File dataFile;

    static Store open(String dataDir) throws IOException {
        Store store = null;
        File file = null;
        if (dataDir != null) {
            File dir = new File(dataDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create data folder " + dir);
            }
            file = new File(dir, "state.ser");
            if (file.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    store = (Store) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        if (store == null) {
            store = new Store();
            new SecureRandom().nextBytes(store.key);
        }
        store.dataFile = file;
        return store;
    }

    /** Writes the whole state to the data folder, if one was given. */
    void save() {
        if (dataFile == null) {
            return;
        }
        File tmp = new File(dataFile.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        } catch (IOException e) {
            Main.log("could not save state: " + e);
            return;
        }
        if (!tmp.renameTo(dataFile)) {
            dataFile.delete();
            tmp.renameTo(dataFile);
        }
    }

    String newId(String prefix) {
        return prefix + (++nextId);
    }

    static String newUid() {
        // 36 characters, as the messaging frame header needs.
        return UUID.randomUUID().toString();
    }

    Account byUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The number forms a written number may stand for: "+" or "00" starts an international number,
     * a leading 0 a national one in the owner's country, and anything else may be either.
     */
    static List<String> numberForms(String number, String countryCode) {
        List<String> forms = new ArrayList<>();
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() < 6) {
            return forms;
        }
        if (number.trim().startsWith("+")) {
            forms.add(digits);
        } else if (digits.startsWith("00")) {
            forms.add(digits.substring(2));
        } else if (digits.startsWith("0")) {
            forms.add(countryCode + digits.substring(1));
        } else {
            forms.add(digits);
            if (!countryCode.isEmpty() && !digits.startsWith(countryCode)) {
                forms.add(countryCode + digits);
            }
        }
        return forms;
    }

    /** Remembers an address-book number and returns the registered account it belongs to, or null. */
    Account addNumber(Account owner, String name, String number) {
        Account found = null;
        for (String form : numberForms(number, owner.countryCode)) {
            owner.addressBook.put(form, new String[] {name, number});
            Account a = accounts.get(form);
            if (a != null && a != owner) {
                found = a;
            }
        }
        return found;
    }

    /** Makes buddy one of owner's buddies (again), as a change the next sync reports. */
    Buddy link(Account owner, Account buddy, String orgName, String orgNum) {
        Buddy b = owner.buddies.get(buddy.msisdn);
        if (b == null) {
            b = new Buddy();
            b.id = buddy.msisdn;
            owner.buddies.put(b.id, b);
        }
        b.deleted = false;
        if (orgName != null && !orgName.isEmpty()) {
            b.orgName = orgName;
        }
        b.orgNum = orgNum != null ? orgNum : "+" + buddy.msisdn;
        b.seq = ++seq;
        return b;
    }

    /** Marks every relation to a changed account as changed, so its buddies fetch it again. */
    void touch(Account changed) {
        for (Account a : accounts.values()) {
            Buddy b = a.buddies.get(changed.msisdn);
            if (b != null) {
                b.seq = ++seq;
            }
        }
    }

    /** The contact object the client's ContactUpdater reads. */
    Map<String, Object> contact(Buddy b) {
        Account buddy = accounts.get(b.id);
        if (b.deleted || buddy == null) {
            return Json.obj("id", b.id, "deleted", Boolean.TRUE);
        }
        return Json.obj("id", b.id, "name", buddy.name, "orgname", b.orgName, "orgnum", b.orgNum,
                "birthday", buddy.birthday, "status", buddy.status == null ? "" : buddy.status,
                "imgstatus", buddy.image != null ? 1 : 4, "showphonenumber", buddy.showNumber);
    }

    /** Registers or updates the account of a number, and links it into the address books that hold it. */
    Account register(String msisdn, String imei, String regId, String name) {
        Account a = accounts.get(msisdn);
        boolean created = a == null;
        if (created) {
            a = new Account();
            a.uid = newUid();
            a.msisdn = msisdn;
            accounts.put(msisdn, a);
        }
        String cc = provisioned.get(msisdn);
        if (cc != null) {
            a.countryCode = cc;
        }
        a.imei = imei;
        a.regId = regId;
        if (name != null && !name.isEmpty()) {
            a.name = name;
        }
        if (created) {
            for (Account other : accounts.values()) {
                String[] entry = other.addressBook.get(msisdn);
                if (other != a && entry != null) {
                    link(other, a, entry[0], entry[1]);
                }
            }
        } else {
            touch(a);
        }
        return a;
    }

    /** Removes an account: its buddies see it deleted, its sessions and inbox go. */
    void deactivate(Account a) {
        accounts.remove(a.msisdn);
        for (Account other : accounts.values()) {
            Buddy b = other.buddies.get(a.msisdn);
            if (b != null) {
                b.deleted = true;
                b.seq = ++seq;
            }
            other.blocked.remove(a.msisdn);
        }
        for (Session s : sessions.values()) {
            s.members.remove(a.msisdn);
        }
        sessions.values().removeIf(s -> s.members.isEmpty());
    }

    /** Queues an inbox entry for an account that could not be reached over the socket. */
    void addInbox(Account to, Map<String, Object> entry) {
        entry.put("tid", newId("t"));
        to.inbox.add(entry);
    }
}
