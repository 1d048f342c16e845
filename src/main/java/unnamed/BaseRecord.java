/*
 * Abstract base for records that hold a name, a numeric code and a timestamp. Subclasses supply
 * getKind and update. writeTo is final and writes nothing.
 */
package unnamed;

import java.io.IOException;

public abstract class BaseRecord extends ViewHolder implements TypedItem, Updatable {
   public BaseRecord() {
   }

   // Nothing is written for this record.
   @Override
   public final void writeTo(final ProtoOutputStream output) throws IOException {
   }

   public abstract int getKind();

   public abstract void update();

   /**
    * Assigns all three public fields in one call. The fields stay public, so they can also be set
    * one at a time.
    */
   public final void init(final String name, final int code, final long timestamp) {
      this.name = name;
      this.code = code;
      this.timestamp = timestamp;
   }

   public String name;

   public int code;

   public long timestamp;
}
