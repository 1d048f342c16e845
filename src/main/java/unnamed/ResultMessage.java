/*
 * Result part of a reply: field 1 is an integer code and field 2 a message, read by parseField and
 * written by writeTo under the same numbers. finishParse runs the code's validation once parsing
 * ends, which may throw MessagingIOException.
 */
package unnamed;

import java.io.IOException;

public final class ResultMessage extends ViewHolder
{
	private ResultCode resultCode;
	public String resultMsg;

	public ResultMessage()
	{
		// Created once and changed in place by parsing, clear and setResultCode; nothing here
		// replaces it.
		this.resultCode = new ResultCode();
		this.resultMsg = null;
	}

	public final void describe(StringBuffer sb)
	{
		sb.append("Result:{resultCode:").append(this.resultCode);
		sb.append(", resultMsg:").append(this.resultMsg);
		sb.append('}');
	}

	public final boolean parseField(WireReader reader) throws IOException, MessagingIOException
	{
		boolean b = false;
		switch(reader.fieldNumber)
		{
		case 1:
			this.resultCode.value = reader.readInt32();
			b = true;
			break;
		case 2:
			this.resultMsg = reader.readString();
			b = true;
			break;
		}
		return b;
	}

	public final void writeTo(ProtoOutputStream out) throws IOException
	{
		out.writeInt32(1, this.resultCode.value);
		out.writeString(2, this.resultMsg);
	}

	public final void clear()
	{
		this.resultCode.clear();
		this.resultMsg = null;
	}

	public final void setResultCode(int value)
	{
		this.resultCode.value = value;
	}

	public final int getResultCode()
	{
		return this.resultCode.value;
	}

	public final void finishParse() throws MessagingIOException
	{
		this.resultCode.validate();
	}
}
