/*
 * Reads protocol-buffer fields. readTag decodes the next tag and points input at a stream bounded
 * to that field's size; then one read method or skipField consumes the value. Each read method
 * except readInt64's caller checks the stored wire type first. Static helpers convert signed
 * integers to and from ZigZag form.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class WireReader {
  public int fieldNumber = -1;
  public byte wireType   = -1;
  
  public ProtoBufInputStream input;
  
  public WireReader() {
  }
  
  /**
   * The tag packs field number above three wire-type bits: tag 18 gives field 2, type 2. Varints
   * are capped at 10 bytes, fixed types at 4 or 8, and other wire types read the parent stream
   * unbounded.
   */
  public final void readTag(ProtoBufInputStream input) throws IOException, MessagingIOException {
    final long tag     = input.readVarInt();
    this.fieldNumber   = (int)(tag >> 3);
    this.wireType      = (byte)(tag & 0x7L);
    int length         = -1;
    switch(this.wireType) {
      case 0: { length = 10; break; }
      case 5: { length = 4;  break; }
      case 1: { length = 8;  break; }
      // The length prefix is read from the parent stream before the bounded stream is created.
      case 2: { length = (int)input.readVarInt(); break; }
    }
    if(length == -1) {
      this.input = input;
    }
    else {
      this.input = new ProtoBufInputStream(input, length);
    }
  }
  
  public final boolean readBool() throws IOException, MessagingIOException {
    checkWireType(0);
    // A 0 or 1 varint fits in one byte.
    final ProtoBufInputStream baos = new ProtoBufInputStream(input, 1);
    if(baos.readVarInt() != 0L) {
      return true;
    }
    return false;
  }
  
  public final int readInt32() throws IOException, MessagingIOException {
    checkWireType(0);
    // Reads at most 5 varint bytes, enough for 32 bits, and keeps the low 32 bits.
    final ProtoBufInputStream baos = new ProtoBufInputStream(input, 5);
    return (int)(baos.readVarInt() & 0xFFFFFFFFL);
  }
  
  public final long readInt64() throws IOException, MessagingIOException {
    checkWireType(0);
    return input.readVarInt();
  }
  
  /**
   * Reads characters until the length-bounded stream ends.
   */
  public final String readString() throws IOException, MessagingIOException {
    checkWireType(2);
    Reader r = new InputReader(input);
    int ch        = 0;
    StringBuffer sb = new StringBuffer();
    while((ch = r.read()) != -1) {
      sb.append((char)ch);
    }
    return sb.toString();
  }
    
  public final MessageCodec readMessage(MessageCodec msg) throws IOException, MessagingIOException {
    checkWireType(2);
    // The nested message reads from the bounded stream, so it stops at its declared length.
    msg.readFrom(input);
    return msg;
  }
  
  /**
   * Fixed-width fields skip 4 or 8 bytes, length-delimited fields skip what remains of their
   * bounded stream, varints are consumed by reading one, and any other type throws.
   */
  public final void skipField() throws IOException, MessagingIOException {
    long     skip = 0L;
    switch(wireType) {
      case 5: {
        skip = 4;
        break;
      }
      case 1: {
        skip = 8;
        break;
      }
      case 2: {
        skip = input.remaining();
        break;
      }
      case 0: {
        input.readVarInt();
        return;
      }
      default: {
        throw new MessagingIOException("Cannot skip unknown field type.");
      }
    }
    long pos = 0;
    // skip may move fewer bytes than asked, so it loops; no progress is treated as premature end
    // of stream.
    while(pos < skip) {
      final long bytesSkipped = input.skip(skip);
      if(bytesSkipped <= 0) {
        throw new MessagingIOException("Error skipping field, reached premature EOF");
      }
      pos += bytesSkipped;
    }
  }
  
  /**
   * Stores the int32 in the field, then lets validate check it before returning the same object.
   */
  public final IntField readIntInto(IntField field) throws IOException, MessagingIOException {
    field.value  = readInt32();
    field.validate();
    return field;
  }
  
  private void checkWireType(int wireType) throws MessagingIOException {
    if(this.wireType != wireType) {
      throw new MessagingIOException(new StringBuffer("Current field type is: ")
        .append(this.wireType)
        .append(" expected: ")
        .append(wireType).toString());
    }
  }
  
  /**
   * Maps signed to unsigned so small magnitudes stay short: -1 gives 1, 1 gives 2, -2 gives 3.
   */
  public static final int encodeZigZag32(int n) {
    return (n << 1) ^ (n >> 31);
  }

  /**
   * Inverse mapping: 3 gives (1) ^ -1 = -2.
   */
  public static final int decodeZigZag32(int n) {
    return (n >>> 1) ^ -(n & 1);
  }

  public static final long encodeZigZag64(long n) {
    return (n << 1) ^ (n >> 63);
  }

  public static final long decodeZigZag64(long n) {
    return (n >>> 1) ^ -(n & 1);
  }
}
