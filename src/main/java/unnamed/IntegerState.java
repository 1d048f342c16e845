/*
 * A record holding one int, created empty or copied through FACTORY, ordered by its value and
 * serialized as a single int in readExtra and writeExtra.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IntegerState extends RecordBase {
   public static final ValueHolder FACTORY = new ValueHolder() {
      public final RecordBase getValue() {
         return new IntegerState();
      }

      public final RecordBase setValue(RecordBase source) {
         return new IntegerState((IntegerState)source);
      }
   };
   private int value;

   public IntegerState() {
      this.value = 0;
   }

   public IntegerState(IntegerState source) {
      super(source);
      this.value = source.value;
   }

   public final void copyFrom(RecordBase source) {
      if(source instanceof IntegerState) {
         // Copies through setKey, so the record becomes dirty only on a real change; sources of
         // any other type are ignored.
         this.setKey(((IntegerState)source).value);
      }

   }

   public final void setKey(int value) {
      if(this.value != value) {
         this.markDirty();
         this.value = value;
      }

   }

   public final int compareTo(RecordBase other) {
      // Returns 2 or -2 rather than 1 or -1, with 2 when the other value is smaller; comparing
      // with anything that is not an IntegerState throws IllegalArgumentException.
      if(other == this) {
         return 0;
      } else if(!(other instanceof IntegerState)) {
         throw new IllegalArgumentException();
      } else {
         IntegerState state;
         if((state = (IntegerState)other).value == this.value) {
            return 0;
         } else {
            return state.value < this.value?2:-2;
         }
      }
   }

   public final boolean isComplete() {
      return false;
   }

   public final Object getKey() {
      return new Integer(this.value);
   }

   public final void readExtra(DataInput input) throws IOException {
      this.value = input.readInt();
   }

   public final void writeExtra(DataOutput output) throws IOException {
      output.writeInt(this.value);
   }
}
