/*
 * Holds one member-change message (a status, a member string and a name string) that is decoded
 * one field at a time by parseField and encoded back with the same field numbers 1 to 3 by
 * writeTo; clear resets it for reuse.
 */
package unnamed;

import java.io.IOException;

public final class ChangeMemberList extends ViewHolder
{
	public ChangeStatus status = new ChangeStatus();
	public String member = null;
	public String name = null;

	public final void describe(StringBuffer sb)
	{
		sb.append("ChangeMemberList:{status:").append(status);
		sb.append(", member:").append(member);
		sb.append(", name:").append(name);
		sb.append('}');
	}

	/**
	 * Called once per field with reader.fieldNumber already set; returns false for any number
	 * other than 1, 2 or 3 so the caller can handle or skip that field.
	 */
	public final boolean parseField(WireReader reader) throws IOException, MessagingIOException
	{
		switch (reader.fieldNumber)
		{
		case 1:
			// The status is read into the existing ChangeStatus object rather than replacing it,
			// so clear() and writeTo keep working on the same instance.
			reader.readIntInto(status);
			return true;
		case 2:
			member = reader.readString();
			return true;
		case 3:
			name = reader.readString();
			return true;
		default:
			return false;
		}
	}

	public final void clear()
	{
		status.clear();
		member = null;
		name = null;
	}

	public final void writeTo(ProtoOutputStream out) throws IOException
	{
		out.writeEnum(1, status);
		out.writeString(2, member);
		out.writeString(3, name);
	}
}
