/*
 * Wraps a 40-byte record: bytes 0 to 35 hold the UID as UTF-8, byte 36 flag bits, byte 37 a status
 * byte, bytes 38 to 39 a big-endian 16-bit count. With message crypto enabled the header size and
 * data offset are 40 and 0, otherwise 4 and 36.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UidRecord
{

    public byte data[];

    public UidRecord()
    {
        data = new byte[40];
    }

    public final int getHeaderSize()
    {
        if(ProvisioningManager.isMsgCryptoEnabled())
            return 40;
        return 4;
    }

    public final int getDataOffset()
    {
        if(ProvisioningManager.isMsgCryptoEnabled())
            return 0;
        return 36;
    }

    public final boolean isValid()
    {
        return !Bits.isSet(data[36], (byte)1);
    }

    public final boolean isLocked()
    {
        return Bits.isSet(data[36], (byte)2);
    }

    public final void setUid(String s)
        throws AppException
    {
        try
        {
            byte bytes[];
            // The UID must encode to exactly 36 UTF-8 bytes, so multibyte characters change the
            // count; otherwise AppException code 19.
            if((bytes = s.getBytes("UTF-8")).length != 36)
                throw new AppException(19, "Invalid UID length");
            System.arraycopy(bytes, 0, data, 0, 36);
            return;
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            throw new AppException(0x7fffffff, unsupportedencodingexception);
        }
    }

    public final void setFlags(int i)
    {
        data[36] = (byte)(i & 0xff);
    }

    public final void setStatusByte(int i)
    {
        data[37] = (byte)(i & 0xff);
    }

    public final int getStatusByte()
    {
        // Returned sign-extended: a stored 200 reads back as -56.
        return data[37];
    }

    public final void setCountValue(int i)
    {
        // Only the low 16 bits are kept: 70000 is stored as 0x1170 and reads back as 4464.
        data[38] = (byte)(i >> 8 & 0xff);
        data[39] = (byte)(i & 0xff);
    }

    public final int getCountValue()
    {
        int i = 0;
        i |= (data[38] & 0xff) << 8;
        i |= data[39] & 0xff;
        return i;
    }
}
