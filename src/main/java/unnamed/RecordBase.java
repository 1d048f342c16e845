package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Base class from which app data records derive, maintaining a priority
* value and list of values.
*/
public abstract class RecordBase {
	/** This database record's unique identifier. */
	public int recordId;
	
   /** This node's priority in the tree. */
	public int priority;
   
   /** Left child record id. */
   public int left;
   
   /** Right child record id. */
   public int right;
   
   /** Whether or not the record is hidden. */
   public boolean hidden;
   
   /** Whether the record is dirty (needs to be saved). */
   public boolean dirty = false;

   /** The record's list of values. */
   private IntVector values;
   
   /** Whether the record is frozen against changes. */
   private boolean frozen;
   
	/** Creates a new record. */
	public RecordBase() {
		// Values start empty with duplicate checking off, so addValue's contains() test is the
		// only guard against repeats.
		values = new IntVector(1, 3, true);
		values.checkDuplicates = false;
	}
   
   /** Creates a mutable copy of the specified record. */
   public RecordBase(RecordBase rec) {
		// The copy starts unfrozen and is marked dirty so it gets saved; recordId is not copied,
		// so the copy keeps the default id until one is assigned.
		priority = rec.priority;
		values = new IntVector(rec.values);
		left = rec.left;
		right = rec.right;
		hidden = rec.hidden;
     	dirty = true;
   }
   
   /** Copies another records properties to this record. */
   public final void assign(RecordBase rec) {
   	// Subclass attributes are copied first; the value list is then rebuilt from the source, so a
   	// copyFrom that touches values is overwritten.
   	copyFrom(rec);
   	values = new IntVector(rec.values);
  		dirty = true;
   }
   
   /** 
   * Child classes override this method to implement copying of the record's 
   * attributes.
   */
   public abstract void copyFrom(RecordBase rec);

   /** Returns true if this record is complete. */
	public abstract boolean isComplete();
	
	/** Returns the unique key that identifies this record, if any. */
	public abstract Object getKey();

   /** Restores this values structure in memory from the input stream. */
   public final void readFrom(DataInput input) throws IOException {
      // Field order here must match writeTo exactly: priority, left, right, hidden, count, values,
      // then the subclass extras.
      priority = input.readInt();
	  left = input.readInt();
	  right = input.readInt();
	  hidden = input.readBoolean();
      int count = input.readInt();
      values.clear();
      for (int i = 0; i < count; i++) {
		 // Values are re-sorted on load, so a stream written in any order still reads back sorted.
		 values.insertSorted(input.readInt());
      }
      readExtra(input);

	   // Clear the dirty flag.
	   dirty = false;
   }

	/** Overridden by children to read additional attributes. */
	public abstract void readExtra(DataInput input) throws IOException;
	 
   /** Saves the values structure to the output stream. */
   public final void writeTo(DataOutput output) throws IOException {
      output.writeInt(priority);
      output.writeInt(left);
	  output.writeInt(right);
	  output.writeBoolean(hidden);
      // The record id is not written; the caller must restore recordId separately.
      int size = values.size;
      output.writeInt(size);
      for (int i = 0; i < size; i++) {
      	 output.writeInt(values.get(i));
      }
      writeExtra(output);
   }
   
   /** Overridden by children to write out additional attributes. */
   public abstract void writeExtra(DataOutput output) throws IOException;
   
   /** Compares values of this record with another. */
   public abstract int compareTo(RecordBase rec);

   	/** Sets whether this record is hidden. */
	public final boolean setHidden(boolean value) {
		boolean didChange = false;
		// A frozen record ignores the change and reports false, so callers can tell a refused
		// write from a no-op.
		if (hidden != value && !frozen) {
			dirty =
			didChange = true;
			hidden = value;
		}
		return didChange;
	}
	
	/** Sets the record's priority value. */
	public final boolean setPriority(int value) {
		boolean didChange = false;
		if (priority != value && !frozen) {
			priority = value;
			dirty =
			didChange = true;
		}
		return didChange;
	}
	
	/** Sets the left child record id. */
	public final boolean setLeft(int value) {
		boolean didChange = false;
		if (left != value && !frozen) {
			left = value;
			dirty =
			didChange = true;
		}
		return didChange;
	}
	
	/** Sets the right child record id. */
	public final boolean setRight(int value) {
		boolean didChange = false;
		if (right != value && !frozen) {
			right = value;
			dirty =
			didChange = true;
		}
		return didChange;
	}
	
	/** Sets the value as the latest entry in the values list. */
	public final void setValue(int value) {
		// Unlike the other setters this ignores the frozen flag. With a non-empty list it
		// overwrites the last slot in place, which can leave the list out of sorted order.
		int size = values.size;
      	if (size > 0) {
	  		if (values.last() != value) {
	      		values.setAt(value, size - 1);
	      		dirty = true;
      		}
      	} else {
      		values.insertSorted(value);
      		dirty = true;
      	}
	}
	
	/** Gets the most recent value from the values list. */
	public final int getLastValue() {
		// Integer.MIN_VALUE stands for "no values", so a stored MIN_VALUE cannot be told apart
		// from an empty list.
		return values.size > 0 ?
			values.last() :
			Integer.MIN_VALUE;
	}
	
	/** Adds a value to this record's list of values. */
	public final void addValue(int value) {
		if (!frozen) {
			// Duplicates are rejected here because the vector itself does not check them.
			if (!values.contains(value)) {
				values.insertSorted(value);
      			dirty = true;
			}
      	}
	}
	
	/** Removes a value from this record's list of values. */
	public final void includeValue(int value) {
		// Ignores the frozen flag; dirty is only set when something was actually removed, and is
		// never cleared here.
		dirty |= values.removeValue(value);
	}
	
	/** Returns the number of values for this record. */
	public final int getValueCount() {
		return values.size;
	}
	
	/** Gets the value at the specified index. */
	public final int getValueAt(int index) {
		return values.get(index);
	}
	
   	/** Marks this record as modified. */
	public final void markDirty() {
		dirty = true;
	}
	
	/** Clears this record's dirty flag. */
	public final void clearDirty() {
		dirty = false;
	}

	/** Freezes this record so its state cannot be changed. */
	public final void freeze() {
		frozen = true;
	}
	
	/**
	* Returns a detailed debug string of this record's values and children. 
  	*/
	public final String toString() {
		StringBuffer buf = new StringBuffer(64);
		buf.append("Rec:").append(recordId);
		buf.append(" P:").append(priority);
		buf.append(" L:").append(left);
		buf.append(" R:").append(right);
		// Prints the inverse of hidden, so "B:true" means the record is shown.
		buf.append(" B:").append(!hidden);
		buf.append(" K:").append(getKey());
		buf.append(" Values:");
		int count = getValueCount();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(getValueAt(i));
		}
		return buf.toString();
	}
	
}
