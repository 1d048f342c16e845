/*
 * Holds one account's text fields, counters, a flag word and a PresenceStatus, and calls the
 * inherited markDirty only when a setter or counter actually changes something. Setters turn null
 * into an empty string (zone into "0", options into a fresh PresenceStatus(-2)), so these fields
 * hold no null after a setter runs. writeTo and readFrom share one field order tagged with a
 * version number. Dirtiness covers both this record and its options object, and clearDirty resets
 * both.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class AccountSettings extends Record {
   /**
    * Passed to StringTable.getString by getDisplayName for a private entry that has neither alias
    * nor host.
    */
   public static int nextId = -1;
   public String title = "";
   public String fallbackName = "";
   public String host = "";
   public String alias = "";
   public String user = "";
   public String email = "";
   public String zone = "0";
   private String secret = "";
   /**
    * Read and changed only through the Bits helpers; it starts at the same value that isPrivate
    * passes.
    */
   private int flags = 16;
   public PresenceStatus options;
   public int receivedCount = 0;
   public int sentCount = 0;
   public int retries = 0;
   /**
    * Set only when reading a version 3 stream; older streams leave it at its current value.
    */
   private long lastSync;

   public AccountSettings() {
      this.options = new PresenceStatus(-2);
      this.lastSync = 0L;
   }

   public final void readFrom(DataInput input) throws IOException {
      // Versions above 3 are rejected and any lower value is read: version 1 or below has no
      // alias, anything below 3 has no lastSync, and the missing fields keep their current values.
      int version = input.readInt();
      if(version > 3) {
         throw new IOException("Invalid stream version");
      } else {
         this.title = input.readUTF();
         this.fallbackName = input.readUTF();
         this.host = input.readUTF();
         if(version >= 2) {
            this.alias = input.readUTF();
         }

         this.user = input.readUTF();
         this.email = input.readUTF();
         this.zone = input.readUTF();
         this.secret = input.readUTF();
         this.flags = input.readInt();
         this.receivedCount = input.readInt();
         this.sentCount = input.readInt();
         // Options sit in the middle of the stream, so what its read consumes must match what its
         // write emits at the same point in writeTo.
         this.options.read(input);
         this.retries = input.readInt();
         if(version >= 3) {
            this.lastSync = input.readLong();
         }

      }
   }

   public final void writeTo(DataOutput output) throws IOException {
      // Always writes version 3 with every field, in the order readFrom expects.
      output.writeInt(3);
      output.writeUTF(this.title);
      output.writeUTF(this.fallbackName);
      output.writeUTF(this.host);
      output.writeUTF(this.alias);
      output.writeUTF(this.user);
      output.writeUTF(this.email);
      output.writeUTF(this.zone);
      output.writeUTF(this.secret);
      output.writeInt(this.flags);
      output.writeInt(this.receivedCount);
      output.writeInt(this.sentCount);
      this.options.write(output);
      output.writeInt(this.retries);
      output.writeLong(this.lastSync);
   }

   public final boolean isDirty() {
      // True when either the base record or the options object is dirty; for example, a clean base
      // with dirty options still gives true.
      return !super.isDirty() && !this.options.dirty?false:true;
   }

   public final void clearDirty() {
      super.clearDirty();
      this.options.dirty = false;
   }

   public final String getDisplayName() {
      // Uses the alias when it is set, else the host when it is set; with neither, a private entry
      // shows the string-table text for nextId and any other entry shows fallbackName.
      if(StringUtil.isNotEmpty(this.alias)) {
         return this.alias;
      } else if(StringUtil.isEmpty(this.host)) {
         return this.isPrivate()?StringTable.getString(nextId):this.fallbackName;
      } else {
         return this.host;
      }
   }

   public final void setAlias(String alias) {
      if(alias == null) {
         alias = "";
      }

      // Comparing before assigning keeps an unchanged value from marking the record dirty; the
      // other string setters follow the same pattern.
      if(!this.alias.equals(alias)) {
         this.alias = alias;
         this.markDirty();
      }

   }

   public final boolean isBlocked() {
      return Bits.isSet(this.flags, 2);
   }

   public final boolean isFavorite() {
      return Bits.isSet(this.flags, 4);
   }

   public final boolean isAutoLogin() {
      return Bits.isSet(this.flags, 8);
   }

   public final boolean isNotifyEnabled() {
      return Bits.isSet(this.flags, 1);
   }

   public final boolean isPrivate() {
      return Bits.isSet(this.flags, 16);
   }

   public final void setUser(String user) {
      if(user == null) {
         user = "";
      }

      if(!user.equals(this.user)) {
         this.user = user;
         this.markDirty();
      }

   }

   /**
    * Builds the flag word with the bit set or cleared and marks dirty only when the word differs,
    * so repeating a setter call does not dirty the record.
    */
   private void setFlag(boolean on, int bit) {
      int updated;
      if(on) {
         updated = Bits.setBit(this.flags, bit);
      } else {
         updated = Bits.clearBit(this.flags, bit);
      }

      if(updated != this.flags) {
         this.flags = updated;
         this.markDirty();
      }

   }

   public final void setBlocked(boolean enabled) {
      this.setFlag(enabled, 2);
   }

   public final void setFavorite(boolean enabled) {
      this.setFlag(enabled, 4);
   }

   public final void setPrivate(boolean enabled) {
      this.setFlag(enabled, 16);
   }

   public final void setEmail(String email) {
      if(email == null) {
         email = "";
      }

      if(!email.equals(this.email)) {
         this.email = email;
         this.markDirty();
      }

   }

   public final void setTitle(String title) {
      if(title == null) {
         title = "";
      }

      if(!title.equals(this.title)) {
         this.title = title;
         this.markDirty();
      }

   }

   public final void setSecret(String secret) {
      if(secret == null) {
         secret = "";
      }

      if(!secret.equals(this.secret)) {
         this.secret = secret;
         this.markDirty();
      }

   }

   public final void setAutoLogin(boolean enabled) {
      this.setFlag(enabled, 8);
   }

   public final void setHost(String host) {
      if(host == null) {
         host = "";
      }

      if(!host.equals(this.host)) {
         this.host = host;
         this.markDirty();
      }

   }

   public final void setNotifyEnabled(boolean enabled) {
      this.setFlag(enabled, 1);
   }

   public final void setOptions(PresenceStatus options) {
      if(options == null) {
         // Null becomes the same default the constructor builds, and equals then decides whether
         // anything changed.
         options = new PresenceStatus(-2);
      }

      if(!options.equals(this.options)) {
         this.options = options;
         this.markDirty();
      }

   }

   public final void setZone(String zone) {
      // An empty zone maps to "0", the field's initial value, so clearing a default zone leaves
      // the record clean.
      if(StringUtil.isEmpty(zone)) {
         zone = "0";
      }

      if(!zone.equals(this.zone)) {
         this.zone = zone;
         this.markDirty();
      }

   }

   public final void setFallbackName(String fallbackName) {
      if(fallbackName == null) {
         fallbackName = "";
      }

      if(!fallbackName.equals(this.fallbackName)) {
         this.fallbackName = fallbackName;
         this.markDirty();
      }

   }

   public final int getTotalCount() {
      return this.receivedCount + this.sentCount;
   }

   /**
    * Counts a message sent to this contact; recordReceived counts one received from it.
    */
   public final void recordSent() {
      // Unlike the setters, each call marks dirty, because the count always changes.
      ++this.sentCount;
      this.markDirty();
   }

   public final void recordReceived() {
      ++this.receivedCount;
      this.markDirty();
   }

   public final void setRetries(int retries) {
      if(this.retries != retries) {
         this.retries = retries;
         this.markDirty();
      }

   }

   public final boolean isOffline() {
      return Bits.isSet(this.flags, 64);
   }

   public final boolean isMuted() {
      return Bits.isSet(this.flags, 32);
   }

   public final void setOffline(boolean offline) {
      this.setFlag(offline, 64);
      // Going offline also clears the muted bit, so these setters never leave offline and muted
      // both set.
      if(offline) {
         this.setFlag(false, 32);
      }

   }

   public final void setMuted(boolean muted) {
      // While offline, a request to mute becomes a request to unmute.
      if(this.isOffline()) {
         muted = false;
      }

      this.setFlag(muted, 32);
   }
}
