package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// contact Icon record for storage
public final class IconRecord {
	public String imageKey;
	public int imageId;
	public int recordId;
	public int extraId;
	public String description;
	
	public IconRecord(ContactIconCache context, DataInputStream in, int rid) throws IOException {
		// The version is read first; versions 1 to 4 are accepted, and any other value throws so
		// loadRecord treats the record as missing.
		int recordType = in.readInt();
		// only support up to version 4.
		if (recordType < 1 || recordType > 4) {
			throw new IOException();
		}
		this.recordId = rid;
		this.imageId = in.readInt();
		// Version 3 has no extraId field, so it stays 0.
		if (recordType != 3) {
			this.extraId = in.readInt();
		}
		this.imageKey = in.readUTF();
		// Versions 1 and 3 leave description null, while a new record starts with an empty string.
		if (recordType >= 2) {
			this.description = in.readUTF();
		}
	}
	
	public IconRecord(ContactIconCache context) {
		imageId = 0;
		recordId = 0;
		imageKey = "";
		description = "";
	}

	/**
	 * Write the ContactIconRecord.
	 * @param out output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		// The reader accepts versions 1 to 4, so the fields below must stay in the order the
		// reader uses for version 4.
		out.writeInt(4); // Version 4 is imageId, extraId, imageKey, description
		out.writeInt(imageId);
		out.writeInt(extraId);
		DataUtil.writeString(out, imageKey);
		DataUtil.writeString(out, description);
	}

}
