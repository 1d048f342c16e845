package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// ----------------------------------- PROPERTY -------------------------------------
/**
 * POJO representing a persistent application setting or flag. Used internally
 * by {@link GeneralProperties} to represent property values.
 * 
 * @see GeneralProperties
 */
public final class Property {
	// static constants
	static final byte TYPE_BYTE = 0;
	static final byte TYPE_SHORT = 1;
	static final byte TYPE_INT = 2;
	static final byte TYPE_LONG = 3;
	static final byte TYPE_STRING = 4;
	static final byte TYPE_MAP = 5;
	static final byte TYPE_BYTES = 6;

	// instance data
	public int groupId;
	public int id;
	public byte type;
	public Object value;
	/**
	 * Properties with this flag set are skipped by GeneralProperties.save().
	 */
	public boolean persisted = false;

	// ---------------------------------------------------------------------------
	private Property() {}

	public Property( Property unused ) {
		this();
	}

	// ---------------------------------------------------------------------------
	public static final Property read( DataInputStream inS ) throws IOException {
		final Property newProp = new Property();

		newProp.groupId = inS.readInt();
		newProp.id = inS.readInt();
		newProp.type = inS.readByte();

		// An unknown type code throws IOException, which ends the load of the whole record.
		switch( newProp.type ) {
			case TYPE_BYTE:
				newProp.value = new Byte( inS.readByte() );
				break;

			case TYPE_SHORT:
				newProp.value = new Short( inS.readShort() );
				break;

			case TYPE_INT:
				newProp.value = new Integer( inS.readInt() );
				break;

			case TYPE_LONG:
				newProp.value = new Long( inS.readLong() );
				break;

			case TYPE_STRING:
				newProp.value = inS.readUTF();
				break;

			case TYPE_MAP:
				newProp.value = readMap( inS );
				break;

			case TYPE_BYTES:
				newProp.value = readBytes( inS );
				break;
			default:
				throw new IOException();
		}

		return newProp;
	}

	/**
	 * Writes group int, id int, type byte, then the value; read() expects exactly this order.
	 */
	public final void write( DataOutputStream outS ) throws IOException {
		// first store the parent group
		outS.writeInt( groupId );

		// next store the property name id
		outS.writeInt( id );

		// then identify the value type
		outS.writeByte( type );

		// finally record the property value
		switch( type ) {
			case TYPE_BYTE:
				outS.writeByte( ((Byte) value).byteValue() );
				break;

			case TYPE_SHORT:
				outS.writeShort( ((Short) value).shortValue() );
				break;

			case TYPE_INT:
				outS.writeInt( ((Integer) value).intValue() );
				break;

			case TYPE_LONG:
				outS.writeLong( ((Long) value).longValue() );
				break;

			case TYPE_STRING:
				outS.writeUTF( (String) value );
				break;

			case TYPE_MAP:
				writeMap( (Hashtable) value, outS );
				break;
			case TYPE_BYTES:
				writeBytes( (byte[]) value, outS );
				break;
		}
	}

	private static Hashtable readMap( DataInputStream inS ) throws IOException {
		// prepare the map
		final Hashtable map = new Hashtable();

		// A count of zero or less gives an empty map.
		for( int pairs = inS.readInt(); pairs > 0; --pairs ) {
			map.put( inS.readUTF(), inS.readUTF() );
		}

		return map;
	}

	/**
	 * Every key and value must be a String, or the cast throws; a null value makes writeUTF fail.
	 */
	private void writeMap( Hashtable map, DataOutputStream outS ) throws IOException {
		// write the total pairs first
		outS.writeInt( map.size() );

		// then write each pair individually
		String k = null;
		String v = null;
		final Enumeration en = map.keys();
		while( en.hasMoreElements() ) {
			// extract a pair from the map
			k = (String) en.nextElement();
			v = (String) map.get( k );

			// write it to the stream
			outS.writeUTF( k );
			outS.writeUTF( v );
		}
	}

	/**
	 * A count of zero comes back as null, not as an empty array, so an empty array written does
	 * not read back as an empty array.
	 */
	private static byte[] readBytes( DataInputStream inS ) throws IOException {
		// first read the total count of bytes to extract from the stream
		final int total = inS.readInt();

		byte[] bytes = null;

		if( total > 0 ) {
			// prepare a buffer the correct size
			bytes = new byte[total];

			// slide-in the bytes
			inS.read( bytes, 0, total );
		}

		// return the bytes
		return bytes;
	}

	private void writeBytes( byte[] bytes, DataOutputStream outS ) throws IOException {
		// first dump the total number of bytes to be written to the stream
		int total = 0;
		// Null and empty arrays are both written as a length of 0.
		if( bytes != null )
			total = bytes.length;
		outS.writeInt( total );

		// then the bytes themselves
		if( bytes != null )
			outS.write( bytes );
	}
}
