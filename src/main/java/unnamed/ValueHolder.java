/*
 * Interface for an object holding a RecordBase that can be read and replaced; setValue also
 * returns a RecordBase.
 */
package unnamed;

public interface ValueHolder {

	RecordBase getValue();
	
	RecordBase setValue(RecordBase value);
}
