/*
 * Sends log lines to text files in a mfl_logs directory on the first storage root that works.
 * While registered as a LogSink, the single instance opens a file lazily, encodes lines into an
 * in-memory buffer and copies that buffer to the file when asked or once it passes 1024 bytes. It
 * starts a new file once the current one reaches 512 KB. writeLines instead writes a whole Vector
 * of lines to a new file in one call. Failures close the file and are swallowed, except that
 * openLogFile and writeLines can report them into a StringBuffer.
 */
package unnamed;

import com.bridatix.publics.LogSink;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Writes log lines to a text file on the device. */
public final class FileLogger implements LogSink {
	
	/**
	 * The sink registered with Log; start creates it, and stop flushes it and drops it.
	 */
	private static FileLogger instance = null;
	private static final char[] lineBreak = { '\r', '\n' };
	
	private FileConnection logFile = null;
	private ExposedByteArrayStream buffer = null;
	private OutputStream fileOut = null;
	private OutputStreamWriter writer = null;
	/**
	 * Thread currently inside openLogFile, or null; write uses it to drop lines that thread logs
	 * while the file is opening, since they would re-enter openFile.
	 */
	private Thread writerThread = null;
	
	/** Writes all messages into one log file. */
	public static void writeLines(Vector/*<String>*/ v, StringBuffer errors) {
		FileConnection logFile;
		if ((logFile = openLogFile(errors)) != null) {
			OutputStreamWriter writer = null;
			ExposedByteArrayStream buffer = null;
			OutputStream fileOut = null;
			try {
				fileOut = logFile.openOutputStream();
				buffer = new ExposedByteArrayStream(1024);
				writer = new OutputStreamWriter(buffer);
				int total = v.size();
				for (int i = 0; i < total; i++) {
					String line = v.elementAt(i).toString();
					writer.write(line, 0, line.length());
					writer.write(lineBreak, 0, lineBreak.length);
					// Once more than 1024 bytes are buffered, they are copied to the file and the
					// buffer is emptied.
					if (buffer.getCount() > 1024) {
						fileOut.write(buffer.getBuffer(), 0, buffer.getCount());
						buffer.reset();
					}
				}
				// Write whatever is left in the buffer.
				writer.flush();
				if (buffer.getCount() > 0) {
					fileOut.write(buffer.getBuffer(), 0, buffer.getCount());
				}
			}
			catch (Exception ex) {
				if (errors != null) {
					errors.append("Failed to flush to file: ");
					errors.append(ex.getClass().getName());
					errors.append(": ");
					errors.append(ex.getMessage());
				}
			}
			finally {
				if (writer != null) {
					try {
						writer.close();
						buffer.close();
					}
					catch (Exception ex) { }
				}
				if (fileOut != null) {
					try {
						fileOut.close();
					}
					catch (Exception ex) { }
				}
				try {
					logFile.close();
				} catch (Exception ex) { }
			}
		}
	}
	
	/** Starts logging to a file. */
	public static synchronized void start() {
		if (instance == null) {
			instance = new FileLogger();
		}
		Log.addListener(instance);
	}
	
	/** Stops logging to a file. */
	public static synchronized void stop() {
		if (instance != null) {
			Log.removeListener(instance);
			// Flushing closes the current file, so buffered lines are written before the sink is
			// dropped.
			instance.flush();
			instance = null;
		}
	}
	
	private FileLogger() { }
	
	/* Interface LogSink */
	public void flush() {
		closeFile();
	}
	
	/* Interface LogSink */
	public boolean isEnabled() {
		return true;
	}
	
	/* Interface LogSink */
	public void write(String line, boolean flush) {
		// Ignore messages logged while this thread is opening the file.
		if (writerThread == Thread.currentThread()) {
			return;
		}
		// A file at or over 512 KB (524288 bytes) is closed here, and openFile then creates a new
		// one under a new name.
		rotateIfFull();
		openFile();
		if (writer != null) {
			try {
				writer.write(line);
				writer.write(lineBreak);
				if (flush || buffer.getCount() > 1024) {
					flushBuffer();
				}
			}
			catch (Exception ex) {
				// A failed write closes everything, so the next line opens a new file.
				closeFile();
			}
		}
	}
	
	private void flushBuffer()
	throws IOException {
		// Order matters: the writer's pending characters reach the buffer first, the bytes then go
		// to the file, and only after that is the buffer emptied.
		writer.flush();
		buffer.flush();
		fileOut.write(buffer.getBuffer(), 0, buffer.getCount());
		fileOut.flush();
		buffer.reset();
	}
	
	private void rotateIfFull() {
		if (logFile != null) {
			boolean shouldCloseFile;
			try {
				shouldCloseFile = logFile.fileSize() >= 512 * 1024;
			}
			catch (Exception ex) {
				// A size that cannot be read counts as full, which forces the file to be reopened.
				shouldCloseFile = true;
			}
			if (shouldCloseFile) {
				closeFile();
			}
		}
	}
	
	private void openFile() {
		if (writer == null) {
			if (logFile == null) {
				writerThread = Thread.currentThread();
				logFile = openLogFile(null);
				writerThread = null;
			}
			if (logFile != null) {
				try {
					fileOut = logFile.openOutputStream();
					buffer = new ExposedByteArrayStream(1024);
					writer = new OutputStreamWriter(buffer);
				}
				catch (Exception ex) {
					try {
						logFile.close();
					}
					catch (Exception ex2) { }
					// Try to reopen the file next time.
					logFile = null;
				}
			}
		}
	}
	
	private void closeFile() {
		// Each resource is closed in its own try so that one failure does not stop the rest, and
		// every field is cleared so that openFile starts over.
		if (writer != null) {
			try {
				flushBuffer();
				writer.close();
			} catch (Exception ex) { }
			writer = null;
		}
		if (buffer != null) {
			try {
				buffer.close();
			} catch (Exception ex) { }
			buffer = null;
		}
		if (fileOut != null) {
			try {
				fileOut.close();
			} catch (Exception ex) { }
			fileOut = null;
		}
		if (logFile != null) {
			try {
				logFile.close();
			} catch (Exception ex) { }
			logFile = null;
		}
	}
	
	private static String newLogName() {
		StringBuffer name = new StringBuffer();
		name.append("Log");
		// Names use the time in whole seconds, so 12345 seconds gives "Log12345.txt".
		name.append(System.currentTimeMillis() / 1000);
		name.append(".txt");
		return name.toString();
	}
	
	private static FileConnection openLogFile(StringBuffer errors) {
		String fileName = newLogName();
		String dirPath = null;
		FileConnection dir = null;
		boolean dirOpen = false;
		String[] paths = { 
				ServiceLocator.getInstance().getExtMemoryRoot(),
				ServiceLocator.getInstance().getPrivateDir(), 
				ServiceLocator.getInstance().getPhotosDir() 
		};
		// Roots are tried in order (external memory, private dir, photos dir), skipping null ones
		// and stopping at the first where the directory opens. Each root is joined to "mfl_logs"
		// without a separator, so it must end in one.
		for (int i = 0; !dirOpen && i < paths.length; i++) {
			dirPath = paths[i];
			if (dirPath != null) {
				dirPath += "mfl_logs";
				try {
					dir = (FileConnection)Connector.open(dirPath);
					if (!dir.exists()) {
						dir.mkdir();
					}
					else if (!dir.isDirectory()) {
						// A plain file with the directory's name is deleted and replaced by a
						// directory.
						dir.delete();
						dir.mkdir();
					}
					dirOpen = true;
				}
				catch (Exception ex) {
					if (errors != null) {
						errors.append("Failed to create dir path: ");
						errors.append(dirPath);
						errors.append(": ");
						errors.append(ex.getClass().getName());
						errors.append(": ");
						errors.append(ex.getMessage());
					}
				}
				finally {
					if (dir != null) {
						try {
							dir.close();
						} catch (Exception ex) { }
						dir = null;
					}
				}
			}
		}
		FileConnection logFile = null;
		try {
			// dirPath still holds the chosen directory, because the loop stops as soon as dirOpen
			// is set.
			if (dirOpen) {
				logFile = (FileConnection)Connector.open(dirPath + "/" + fileName);
				if (!logFile.exists()) {
					logFile.create();
				}
			}
		}
		catch (Exception ex) {
			if (errors != null) {
				errors.append("Failed to open file: ");
				errors.append(dirPath);
				errors.append("/");
				errors.append(fileName);
				errors.append(": ");
				errors.append(ex.getClass().getName());
				errors.append(": ");
				errors.append(ex.getMessage());
			}
			if (logFile != null) {
				try {
					logFile.close();
				} catch (Exception ex2) { }
				logFile = null;
			}
		}
		return logFile;
	}
}
