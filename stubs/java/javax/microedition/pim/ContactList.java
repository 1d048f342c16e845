// Stand-in for the JSR 75 PIM API (javax.microedition.pim.ContactList), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact importContact(Contact contact);
}
