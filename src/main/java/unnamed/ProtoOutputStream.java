/*
 * Writes the Protocol Buffers wire format into a byte buffer. Each field is a varint tag, made of
 * the field number and wire type, followed by either a varint or a length-prefixed byte run.
 * Nested messages are first written to a temporary stream so that their length can precede them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class ProtoOutputStream extends ExposedByteArrayStream {
   public ProtoOutputStream() {
   }

   public ProtoOutputStream(int size) {
      super(size);
   }

   /**
    * Writes only as many 7-bit groups as needed, up to the highest non-zero group within bits, and
    * sets bit 7 on every group but the last. 300 becomes 0xAC 0x02, and 0 becomes a single 0.
    */
   public final void writeVarint(long value, int bits) throws IOException {
      // number of 7-bit groups up to the highest non-zero one
      int byteCount = 1;
      int test = 0;

      int group;
      for(group = 0; test < bits; ++group) {
         if((value & 127L << test) != 0L) {
            byteCount = group + 1;
         }

         test += 7;
      }

      int shift = 0;

      for(int i = 0; i < byteCount; ++i) {
         int part = (int)(value >> shift & 127L);
         if(i != byteCount - 1) {
            part |= 128;
         }

         this.write(part);
         shift += 7;
      }

   }

   private void writeBytesWithLength(byte[] bytes, int offset, int length) throws IOException {
      this.writeVarint((long)length, 32);
      this.write(bytes, offset, length);
   }

   private void writeTag(int field, byte wireType) throws IOException {
      // Field 2 with wire type 2 gives tag 18.
      this.writeVarint((long)(field << 3 | wireType & 7), 32);
   }

   public final void writeInt64(int field, long value) throws IOException {
      this.writeTag(field, (byte)0);
      this.writeVarint(value, 64);
   }

   public final void writeInt32(int field, int value) throws IOException {
      this.writeTag(field, (byte)0);
      this.writeVarint((long)value, 32);
   }

   public final void writeBytes(int field, byte[] bytes, int offset, int length) throws IOException {
      // A zero or negative length writes nothing, so empty strings, byte runs and nested messages
      // are left out entirely.
      if(length > 0) {
         this.writeTag(field, (byte)2);
         this.writeBytesWithLength(bytes, offset, length);
      }

   }

   public final void writeString(int field, String value) throws IOException {
      if(StringUtil.isNotEmpty(value)) {
         // Strings are written as UTF-8 bytes, so the length prefix counts bytes, not characters.
         byte[] bytes = value.getBytes("UTF-8");
         this.writeBytes(field, bytes, 0, bytes.length);
      }

   }

   public final void writeStrings(int field, Vector values) throws IOException {
      int size = values.size();

      for(int i = 0; i < size; ++i) {
         this.writeString(field, (String)values.elementAt(i));
      }

   }

   public final void writeMessage(int field, MessageCodec message) throws IOException {
      ProtoOutputStream output = new ProtoOutputStream();
      message.writeTo(output);
      this.writeBytes(field, output.getBuffer(), 0, output.getCount());
   }

   public final void writeMessages(int field, Vector messages) throws IOException {
      int size = messages.size();

      for(int i = 0; i < size; ++i) {
         this.writeMessage(field, (MessageCodec)messages.elementAt(i));
      }

   }

   public final void writeEnum(int field, IntField value) throws IOException {
      this.writeInt32(field, value.value);
   }
}
