package unnamed;

import java.io.IOException;
import java.util.Vector;

/** An abstract class for codecs in messaging. */
public abstract class MessageCodec {
  /** Parses the protocol buffer from the input stream. */
  public final void readFrom(final ProtoBufInputStream input) throws IOException, MessagingIOException {
    // The reader holds the current tag between readTag and parseField or skipField, so one fresh
    // reader serves the whole message.
    final WireReader reader = new WireReader();
    // Fields absent from the input must not keep values from an earlier parse, so every field is
    // reset first.
    clear();
    while (!input.isLimitReached()) {
      reader.readTag(input);
      if (!parseField(reader)) {
        // Unknown field numbers are skipped rather than rejected, so newer senders with extra
        // fields still parse.
        reader.skipField();
      }
    }
    finishParse();
  }

  /** Copies the protocol buffer to the output stream. */
  public abstract void writeTo(final ProtoOutputStream output) throws IOException;

  /**
   * Reads a single field from the reader.
   * Returns whether the field was recognized or not.
   */
  public abstract boolean parseField(final WireReader reader) throws IOException, MessagingIOException;

  /** Called after message is parsed. */
  public abstract void finishParse() throws MessagingIOException;

  /** Clears all fields to their default value. */
  public abstract void clear();

  /** Returns text representation of this object. */
  public final String toString() {
    final StringBuffer sb = new StringBuffer();
    describe(sb);
    return sb.toString();
  }

  /** Describes this object. */
  public abstract void describe(final StringBuffer out);

  /** Appends prefix+list into out */
  public final void appendList(final StringBuffer out, final String prefix,
      final Vector list, boolean firstInList) {

    // firstInList lets callers continue an existing comma list; an empty Vector appends nothing.
    for (int i = 0, end = list.size(); i < end; i++) {
      if (firstInList)
        firstInList = false;
      else
        out.append(',');
      out.append(prefix).append(':').append(list.elementAt(i));
    }
  }
}
