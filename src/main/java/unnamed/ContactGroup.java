package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A contact group record of ContactStore. Type 0 is a user group, 1 the root group of all
 * contacts, 2 an index letter group, 3 the group of contacts in no user group. memberIds holds
 * the sorted record ids of the member contacts.
 */
public final class ContactGroup extends Record {
   public String name = "";
   public String uid = "";
   /**
    * Kept sorted by insertSorted, so the ids stay in id order, not display order.
    */
   public IntVector memberIds = new IntVector(10, 10, true);
   public byte type = 0;
   private String title = null;
   private ContactStore store;

   public ContactGroup(ContactStore store) {
      this.store = store;
   }

   public final void readFrom(DataInput input) throws IOException {
      // Any version up to 1 is read with this layout; a higher one fails rather than being
      // misread.
      if(input.readInt() > 1) {
         throw new IOException("Invalid stream version");
      } else {
         this.type = input.readByte();
         this.name = input.readUTF();
         this.uid = input.readUTF();
         this.memberIds.readFrom(input);
      }
   }

   public final void writeTo(DataOutput output) throws IOException {
      // The field order must match readFrom.
      output.writeInt(1);
      output.writeByte(this.type);
      output.writeUTF(this.name);
      output.writeUTF(this.uid);
      this.memberIds.writeTo(output);
   }

   public final boolean isUserGroup() {
      return this.type == 0;
   }

   public final boolean isRootGroup() {
      return this.type == 1;
   }

   public final boolean isIndexGroup() {
      return this.type == 2;
   }

   public final boolean isDefaultGroup() {
      return this.type == 3;
   }

   /**
    * Only user groups can have their members edited.
    */
   public final boolean isLocked() {
      // Index groups (2) are locked too, although isSpecial is false for them.
      return this.type != 0;
   }

   public final boolean isSpecial() {
      // Only the root (1) and default (3) groups count as special.
      return this.type == 1 || this.type == 3;
   }

   public final void setType(byte type) {
      if(this.type != type) {
         this.type = type;
         this.markDirty();
      }
   }

   /**
    * The title is shown in place of the name and is not stored.
    */
   public final void setTitle(String title) {
      this.title = title;
   }

   public final void setName(String name) {
      if(name == null) {
         // A null name is stored as empty, so name is never null.
         name = "";
      }

      // The group is marked dirty only on a real change.
      if(!name.equals(this.name)) {
         this.name = name;
         this.markDirty();
      }
   }

   public final String getName() {
      return this.title != null ? this.title : this.name;
   }

   public final void addMember(int contactId) {
      // Only a non-negative index from insertSorted marks the group dirty.
      if(this.memberIds.insertSorted(contactId) >= 0) {
         this.markDirty();
      }
   }

   public final void removeMember(int contactId) {
      if(this.memberIds.removeValue(contactId)) {
         this.markDirty();
      }
   }

   public final int getMemberCount() {
      return this.memberIds.size;
   }

   /**
    * A copy of the member ids; sorted gives them in the contact list's display order.
    */
   public final IntVector getMemberIds(boolean sorted) {
      if(sorted) {
         // memberIds itself stays in id order; the display order comes from the record store.
         return this.store.getRecordStore().filterRecords(this.memberIds);
      }
      return new IntVector(this.memberIds);
   }

   public final int getMemberId(int row, boolean sorted) {
      // Each call builds a new copy of the list.
      return this.getMemberIds(sorted).get(row);
   }

   public final boolean contains(AccountSettings contact) {
      return this.memberIds.contains(contact.recordId);
   }

   public final void addContact(AccountSettings contact) {
      this.addMember(contact.recordId);
   }
}
