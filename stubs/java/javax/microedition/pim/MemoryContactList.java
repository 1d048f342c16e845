// Stand-in for a JSR 75 PIM contact list: the in-memory phone book (see MemoryPim).
package javax.microedition.pim;

import java.util.Vector;

class MemoryContactList extends MemoryList implements ContactList {
    MemoryContactList(String name, Vector store) {
        super(PIM.CONTACT_LIST, name, store);
    }

    public Contact importContact(Contact contact) {
        return (Contact) bind(contact, new MemoryContact());
    }
}
