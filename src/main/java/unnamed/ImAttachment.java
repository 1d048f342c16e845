package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ImAttachment
{
  public int attachmentId = 0;

  public String name = "";

  public String mimeType = "";

  public String description = "";

  public long timestamp = 0L;

  private String checksum = "";

  public String url = "";

  private int previewRecordId;

  public boolean encrypted = false;

  public boolean modified = true;

  private AttachmentStore store = null;

  public ImAttachment(AttachmentStore attachmentStore)
  {
    this.store = attachmentStore;
  }

  /**
   * Accepts any version up to 2; version 1 data has no encrypted flag, so that field keeps its
   * current value. attachmentId is not part of the stream and is left unchanged.
   */
  public final void readFrom(DataInputStream stream)
    throws IOException
  {
    int version = stream.readInt();
    if (version > 2) {
      throw new IOException("Incorrect version for ImMessageAttachment");
    }
    this.name = stream.readUTF();
    this.mimeType = stream.readUTF();
    this.description = stream.readUTF();
    this.checksum = stream.readUTF();
    this.url = stream.readUTF();
    this.timestamp = stream.readLong();
    this.previewRecordId = stream.readInt();

    if (version >= 2)
    {
      this.encrypted = stream.readBoolean();
    }

    this.modified = false;
  }

  /**
   * Always writes version 2, in exactly the field order readFrom expects, so a new field needs a
   * new version and a matching branch there.
   */
  public final void writeTo(DataOutputStream stream)
    throws IOException
  {
    stream.writeInt(2);
    stream.writeUTF(this.name);
    stream.writeUTF(this.mimeType);
    stream.writeUTF(this.description);
    stream.writeUTF(this.checksum);
    stream.writeUTF(this.url);
    stream.writeLong(this.timestamp);
    stream.writeInt(this.previewRecordId);
    stream.writeBoolean(this.encrypted);
  }

  private byte[] getBytes()
    throws IOException
  {
    Object object = null;
    try
    {
      return this.url.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
    }
    throw new IOException(new StringBuffer().append("Couldn't convert to UTF from ").append(this.url).toString());
  }

  /**
   * For a file URL the size is the file's length, or 0 if the file does not exist; the connection
   * is opened read-only and always closed, with close errors ignored. Otherwise the size is the
   * UTF-8 length of the url text, so "abc" gives 3.
   */
  public final long getSize()
    throws IOException
  {
    long dataSize = 0L;

    if (this.url.startsWith("file:///"))
    {
      FileConnection connection = null;
      try {
        connection = (FileConnection)Connector.open(this.url, 1);

        if (connection.exists())
        {
          dataSize = connection.fileSize();
        }
      }
      finally
      {
        if (connection != null)
          try {
            connection.close();
          }
          catch (Exception ignored)
          {
          }
      }
    }
    else
    {
      byte[] data = getBytes();
      dataSize = data.length;
    }

    return dataSize;
  }

  /**
   * The caller owns the returned stream and must close it.
   */
  public final InputStream openStream()
    throws IOException
  {
    if (this.url.startsWith("file:///"))
    {
      return Connector.openInputStream(this.url);
    }
    return new ByteArrayInputStream(getBytes());
  }

  public final void setName(String name)
  {
    if (name == null) name = "";
    if (!name.equals(this.name))
    {
      this.name = name;
      this.modified = true;
    }
  }

  public final void setTimestamp(long timestamp)
  {
    if (this.timestamp != timestamp)
    {
      this.timestamp = timestamp;
      this.modified = true;
    }
  }

  public final void setMimeType(String mimeType)
  {
    if (mimeType == null) mimeType = "";
    if (!mimeType.equals(this.mimeType))
    {
      this.mimeType = mimeType;
      this.modified = true;
    }
  }

  public final void setDescription(String description)
  {
    if (description == null) description = "";
    if (!description.equals(this.description))
    {
      this.description = description;
      this.modified = true;
    }
  }

  public final void setUrl(String url)
  {
    if (url == null) url = "";
    if (!url.equals(this.url))
    {
      this.url = url;
      this.modified = true;
    }
  }

  public final boolean hasUrl()
  {
    return StringUtil.isNotEmpty(this.url);
  }

  public final boolean hasPreview()
  {
    return this.previewRecordId != 0;
  }

  /**
   * Unlike the other setters, this marks the attachment modified even when the value is unchanged.
   */
  public final void setEncrypted(boolean encrypted)
  {
    this.encrypted = encrypted;
    this.modified = true;
  }

  /**
   * A null result from the store becomes an empty stream, so callers never get null.
   */
  public final InputStream openPreviewStream()
    throws IOException
  {
    byte[] data = this.store.readRecord(this.previewRecordId);

    if (data == null)
    {
      data = new byte[0];
    }

    return new ByteArrayInputStream(data);
  }

  /**
   * The store may return a different id from the one passed, for example a new id when none
   * existed; only then is the id replaced and the change flagged. Only the first getCount bytes of
   * the backing buffer are written.
   */
  private void savePreview(ExposedByteArrayStream output)
  {
    int recordId = this.store.writeRecord(this.previewRecordId, output.getBuffer(), 0, output.getCount());
    Log.write(new StringBuffer().append("Saved preview record: ").append(recordId).append(" for attachment: ").append(this.attachmentId).toString());

    if (recordId != this.previewRecordId)
    {
      this.previewRecordId = recordId;
      this.modified = true;
    }
  }

  /**
   * The preview is saved only when the stream is closed, and each close stores everything written
   * so far; bytes written to a stream that is never closed are lost.
   */
  public final OutputStream openOutputStream()
    throws IOException
  {
    return new ExposedByteArrayStream(1024) {
      public final void close()
        throws IOException
      {
        savePreview(this);

        super.close();
      }
    };
  }

  public final void deletePreview()
  {
    if (this.previewRecordId != 0)
    {
      this.store.deleteRecord(this.previewRecordId);
      this.previewRecordId = 0;
      this.modified = true;
    }
  }

  public final void clearModified()
  {
    this.modified = false;
  }

  public final boolean isImage()
  {
    return (MimeTypes.isImage(this.mimeType)) || (MimeTypes.isVCalendar(this.mimeType)) || (MimeTypes.isVCard(this.mimeType)) || (MimeTypes.isAudio(this.mimeType)) || (MimeTypes.isVideo(this.mimeType));
  }
}
