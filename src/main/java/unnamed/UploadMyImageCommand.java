/*
 * Uploads a local image as the user's profile image. getRequestUrl adds the uid and an encrypted
 * imei parameter to the profileimage URL. writeRequestBody streams the file, or a smaller scaled
 * copy when the optional device scaler produces one, optionally through a cipher, and reports
 * progress to the listener. waitUntilReady runs the request with retries and always posts a
 * MessageSendTask carrying any error or cancellation, and onResponse marks progress complete.
 */
package unnamed;

import com.samsung.chaton.Image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

public final class UploadMyImageCommand extends HttpJsonRequest
{
	private String[] params;
	private String fileUrl;
	private MessageDetails progressListener;
	
	public UploadMyImageCommand(SsmImClient loginTask, String fileUrl,
			MessageDetails progressListener)
	{
		super(loginTask);
		this.fileUrl = null;
		this.progressListener = null;
		// Name/value pairs; slots 1 and 3 are filled on each getRequestUrl call.
		this.params = new String[] { "uid", null, "param",
				null };
		if (!fileUrl.startsWith("file://"))
		{
			fileUrl = new StringBuffer().append("file:///").append(fileUrl)
					.toString();
		}
		this.fileUrl = fileUrl;
		this.progressListener = progressListener;
	}
	
	public final String getUrlPath()
	{
		return "SsmUploadMyImageCommand";
	}
	
	public final String getRequestUrl() throws AppException
	{
		UserProfile account = this.owner.account;
		this.params[1] = account.getUid();
		this.params[3] = encryptParamString(new StringBuffer().append("imei=")
				.append(account.getImei()).toString());
		return buildUrl("/profileimage", this.params, true);
	}
	
	public final OutputStream writeRequestBody(HttpConnection request)
			throws IOException
	{
		boolean imageDataOnly = true;
		FileConnection file = null;
		InputStream in = null;
		OutputStream out = null;
		Image img = null;
		String path = fileUrl;
		try
		{
			// Opened in mode 1, READ; a missing file skips writing the body and goes straight to
			// the call below.
			file = (FileConnection) Connector.open(path, 1);
			if (file != null && file.exists())
			{
				long size = file.fileSize();
				// Any failure here, including the scaler class being absent, is caught and logged,
				// and the raw file is sent instead.
				try
				{
					// The OEM scaler is only present on some handsets
					Class.forName("com.samsung.chaton.Image");
					Log.write(
							new StringBuffer().append(
									"Calling new com.samsung.chaton.Image(")
									.append(path).append(')').toString());
					img = new Image(path);
					Log.write("Calling resize(300,300)");
					long imageSize = img.resize(300, 300);
					Log.write(new StringBuffer().append("scaledSize = ")
							.append(imageSize).append(" orig size: ").append(
									size).toString());
					// The scaled copy is used only when its size is positive and below the file
					// size; otherwise it is released at once.
					if (imageSize > 0L && size > imageSize)
					{
						size = imageSize;
						imageDataOnly = false;
					} else
					{
						img.destroy();
						img = null;
					}
				} catch (Throwable e)
				{
					Log.writeError("Could not use OEM image scaler.", e);
				}
				if (this.progressListener != null)
				{
					this.progressListener.setSyncState(0L, size);
				}
				byte[] bytes = new byte[1024];
				long expectedBodySize = size;
				CbcBlockCipher cipher = null;
				// With a 16 from getOutputSize, a 1000-byte body grows to 1008, and one of 1024
				// gains a whole extra 16 to 1040.
				if (this.encryptPayload)
				{
					cipher = createEncryptor();
					// Round the body length up to the cipher's block size
					expectedBodySize += cipher.getOutputSize()
							- expectedBodySize % cipher.getOutputSize();
				}
				HttpRequests.setContentLength(request, expectedBodySize);
				HttpRequests.setContentType(request,
						getContentType(file.getName()));
				out = ((OutputConnection) request).openOutputStream();
				int bytesRead = 0;
				// Raw file bytes are read from the file stream; scaled bytes come from img.read in
				// the loop.
				if (imageDataOnly)
				{
					in = file.openInputStream();
				}
				if (this.encryptPayload)
				{
					Log.write(new StringBuffer().append(
							"Encrypting image payload: ").append(
							expectedBodySize).append(" bytes.").toString());
					out = new CipherOutputStream(out, cipher, true);
				}
				long totalBytesRead = 0L;
				long totalBytesBeforeFlush = 0L;
				// Reads stop once size bytes have been written; a negative read before then fails
				// the upload.
				while (totalBytesRead < size)
				{
					if (imageDataOnly)
					{
						bytesRead = in.read(bytes);
					} else
					{
						try
						{
							Log
									.write(new StringBuffer().append(
											"Calling Image.read(").append(
											bytes.length).append(')')
											.toString());
							bytesRead = img.read(bytes, 0, bytes.length);
						} catch (Throwable e)
						{
							Log.writeError(
									"Exception thrown during Image.readData", e);
							throw new IOException(new StringBuffer().append(
									e.getClass().getName()).append(':').append(
									e.getMessage()).toString());
						}
					}
					if (bytesRead > 0)
					{
						out.write(bytes, 0, bytesRead);
						totalBytesRead += bytesRead;
						totalBytesBeforeFlush += bytesRead;
						// With a 4000-byte image the total is 5000, so the upload ends at 80%
						// until onResponse sets 1000 of 1000.
						if (this.progressListener != null)
						{
							// Leave part of the progress for the server response
							this.progressListener.setSyncState(totalBytesRead,
									(size * 5L) / 4L);
						}
						// With 1024-byte reads this flushes about every eighth write.
						if (totalBytesBeforeFlush >= 8192L)
						{
							out.flush();
							totalBytesBeforeFlush = 0L;
						}
					} else if (bytesRead < 0)
					{
						throw new IOException(
								"Reached EOF prematurely while uploading file.");
					}
				}
				// finish runs only after the last payload bytes are written.
				if (this.encryptPayload)
				{
					((CipherOutputStream) out).finish();
				}
			}
			writeRequestBody(request, path);
		} catch (IOException e)
		{
			// On IOException the output stream is closed before rethrowing; on success it stays
			// open and is returned to the caller, while img, in and file are always released
			// below.
			closeQuietly(out, true);
			throw e;
		} finally
		{
			if (img != null)
			{
				img.destroy();
			}
			if (in != null)
			{
				try
				{
					in.close();
				} catch (Exception e)
				{
				}
			}
			if (file != null)
			{
				try
				{
					file.close();
				} catch (Exception e)
				{
				}
			}
		}
		return out;
	}
	
	public final void onResponse(HttpConnection response)
			throws AppException
	{
		String contentType = ((ContentConnection) response).getType();
		long contentLength = ((ContentConnection) response).getLength();
		try
		{
			String msg = new StringBuffer().append("content-type: ").append(
					contentType).append(" content-length: ").append(
					contentLength).toString();
			// Status reporting failures are swallowed so progress is still marked complete.
			int status = response.getResponseCode();
			String statusText = response.getResponseMessage();
			report(status, statusText, msg);
		} catch (Exception e)
		{
		}
		if (this.progressListener != null)
		{
			this.progressListener.setSyncState(1000L, 1000L);
		}
	}
	
	public final void waitUntilReady() throws InterruptedException
	{
		// The reporter is created up front so it is posted whether the upload succeeds, fails with
		// an AppException, or was closed.
		ErrorReporter reporter = new MessageSendTask(this.owner, this.fileUrl,
				this.progressListener);
		try
		{
			executeWithRetries(true);
		} catch (AppException e)
		{
			Log.writeError("Exception uploading my image", e);
			reporter.setError(e.errorCode, e.getMessage());
		}
		if (this.closed)
		{
			reporter.cancel();
		}
		this.owner.addResponse(reporter);
	}
	
	public final void onComplete()
	{
		this.owner.uiHandler.onChatNotice(this.fileUrl, this.progressListener);
	}
	
	private static String getContentType(String path)
	{
		String contentType;
		// Suffix checks are case-sensitive, so photo.JPG is sent as application/octet-stream.
		if ((path.endsWith(".jpg")) || (path.endsWith(".jpeg")))
		{
			contentType = "image/jpeg";
		} else if (path.endsWith(".png"))
		{
			contentType = "image/png";
		} else if (path.endsWith(".gif"))
		{
			contentType = "image/gif";
		} else if (path.endsWith(".bmp"))
		{
			contentType = "image/bmp";
		} else
		{
			contentType = "application/octet-stream";
		}
		return contentType;
	}
}
