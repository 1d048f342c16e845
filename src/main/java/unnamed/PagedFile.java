package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file accessed through a shared cache of fixed-size blocks.
 */
public final class PagedFile {
    /**
     * Upper bound on blocks held in the shared cache across all files, chosen once from the
     * runtime's total memory: 10 below 2 MB, 20 below 3 MB, otherwise 30.
     */
    private static int maxBlocks;
    private static PooledList cache;
    private static Lock cacheLock;

    static {
	long totalMemory = Runtime.getRuntime().totalMemory();
	if (totalMemory < 2 * 1024 * 1024) {
	    maxBlocks = 10; // below 2 MB
	} else if (totalMemory < 3 * 1024 * 1024) {
	    maxBlocks = 20; // below 3 MB
	} else {
	    maxBlocks = 30;
	}

	// allocate cache table
	PagedFile.cache = new PooledList();
	// Guards the cache list; per-file locks are always taken before this one, never the other way
	// round.
	PagedFile.cacheLock = new Lock("PagedFile.s_pagingLock");
    }

    private FileConnection m_connection;
    private InputStream m_inputStream;
    private int m_inputPos;
    private Lock m_lock;
    /**
     * Size on disk, -1 until the connection has been opened; flush raises it as dirty blocks are
     * written past the old end.
     */
    private int m_fileSize;
    /**
     * Logical length seen by readers and writers, which can run ahead of m_fileSize while written
     * blocks are still only in the cache.
     */
    private int m_length;
    private long m_lastModified;
    /**
     * Balances open() against closeIfIdle(); the connection is closed only when this falls back to
     * zero.
     */
    public int m_openCount;
    public String url;

    public PagedFile(final String fileUrl) {
	m_fileSize = m_length = -1;
	m_lastModified = -1;
	m_openCount = 0;
	m_lock = new Lock("PagedFile.m_lock");
	this.url = fileUrl;
    }

    /**
     * Constructor used when restoring from a stream
     */
    private PagedFile() {
	m_fileSize = m_length = -1;
	m_lastModified = -1;
	m_openCount = 0;
	m_lock = new Lock("PagedFile.m_lock");
    }

  
    /**
     * Create a PagedFile from a DataInput stream
     */
    public static final PagedFile fromStream(final DataInput dis) throws IOException {
	// format version, not used
	dis.readInt();
	final PagedFile pagedFile = new PagedFile();
	pagedFile.url = dis.readUTF();
	// Only the url and the logical length are restored; the file size and modification time stay
	// -1 until the next open().
	pagedFile.m_length = dis.readInt();
	return pagedFile;
    }

    /**
     * Write state of this PagedFile
     */
    public final void writeTo(final DataOutput dos) throws IOException {
	// Format version; fromStream reads this int and ignores it.
	dos.writeInt(2);
	dos.writeUTF(url);
	dos.writeInt(m_length);
    }

    /**
     * Flush data, close streams/connection
     */
    public final void close() throws IOException {

	this.m_lock.lock();
	try {
	    // The input stream is closed before flushing, since flushing writes through fresh output
	    // streams on the same connection.
	    this.closeInputStream();
	    this.flush();

	    if (this.m_connection != null) {
		this.m_connection.close();
		this.m_connection = null;
	    }

	    this.m_openCount = 0;
	    this.m_fileSize = -1;
	    this.m_lastModified = -1;

	    // Cached blocks are dropped only after they are flushed, so unwritten data is not lost.
	    PagedFile.discardBlocks(this);
	} finally {
	    this.m_lock.unlock();
	}
    }

    /**
     * Flush pending changes to the connection
     */
    public final void flush() throws IOException {
	
	this.m_lock.lock();
	try {

	    // The blocks come back acquired and sorted by start offset, and each one is released in
	    // the loop below.
	    final Vector dirtyBlocks = PagedFile.collectDirty(this);
	    final int blockCount = dirtyBlocks.size();

	    if (blockCount > 0) {
		int i = 0;
		try {
		final FileConnection fc = this.open();
		this.closeInputStream();

		CacheBlock next;
		int nextStart;
		int nextEnd;
		// MicroEmulator's openOutputStream(offset) cuts the file at the offset, so one stream
		// writes from the first dirty byte on, with the file's own bytes in the gaps and after.
		final int first = ((CacheBlock) dirtyBlocks.elementAt(0)).getDirtyStart();
		final byte[] kept = new byte[Math.max(0, (int) fc.fileSize() - first)];
		if (kept.length > 0) {
		    final DataInputStream in = fc.openDataInputStream();
		    in.skipBytes(first);
		    in.readFully(kept);
		    in.close();
		}
		int lastEnd = first;
		final OutputStream os = fc.openOutputStream(first);
		try {
		for (; i < blockCount; i++) {
		    next = (CacheBlock) dirtyBlocks.elementAt(i);
		    nextStart = next.getDirtyStart();
		    nextEnd = next.getDirtyEnd();

		    final int keptEnd = Math.min(nextStart, first + kept.length);
		    if (keptEnd > lastEnd) {
			os.write(kept, lastEnd - first, keptEnd - lastEnd);
		    }
		    for (int pos = Math.max(lastEnd, keptEnd); pos < nextStart; pos++) {
			os.write(0);
		    }

		    next.writeDirty(os);

		    lastEnd = nextEnd;

		    // Writing past the old end grows the file, so the recorded size follows the highest
		    // end written.
		    this.m_fileSize = Math.max(lastEnd, this.m_fileSize);

		    next.unlock();
		}

		os.write(kept, Math.min(lastEnd - first, kept.length), Math.max(0, kept.length - (lastEnd - first)));
		} finally {
		os.close();
		}

		// read the modification time of the file
		this.m_lastModified = m_connection.lastModified();
		} finally {
		for (; i < blockCount; i++) {
		    ((CacheBlock) dirtyBlocks.elementAt(i)).unlock();
		}

		// decrement open count
		this.closeIfIdle();
		synchronized (PagedFile.cache) {
		    // Wakes one thread that may be waiting in acquireBlock for a block to be released.
		    PagedFile.cache.notify();
		}
		}
	    }
	} finally {
	    this.m_lock.unlock();
	}
    }

   

    /**
     * Get the length of this PagedFile
     */
    public final int getLength() throws IOException {
	if (this.m_length < 0) {
	    // If we don't know the length yet,
	    // we need to open the connection in order to retrieve the size.
	    // This will in turn give us the length.
	    this.open();
	    this.closeIfIdle();
	}

	return this.m_length;
    }

    /**
     * Get the modification time for this PagedFile
     */
    public final long getLastModified() throws IOException {
	if (this.m_lastModified < 0) {
	    // If we don't know the modification time yet,
	    // we need to open the connection in order to retrieve it first
	    this.open();
	    this.closeIfIdle();
	}

	return this.m_lastModified;
    }

    /**
     * Collect all dirty entries assigned to a specific PagedFile instance,
     * ordered by offset
     * 
     * This function locks down instances in the vector.
     * 
     * The caller must release these instances through unlock()
     */
    private static Vector collectDirty(final PagedFile inst) {
	// caller must lock PagedFile instance first

	final Vector ret = new Vector(PagedFile.maxBlocks);
	CacheBlock next = null;
	CacheBlock inserter;
	int count;
	int j;
	LinkedListEnumerator ele;

	PagedFile.cacheLock.lock();
	try {

	    // collect all blocks owned by this object
	    for (ele = PagedFile.cache.enumerator(); ele
	    .hasCurrent(); ele.nextElement()) {
		next = (CacheBlock) ele.currentValue();
		if (next.file == inst) {
		    if (next.dirty) {
			// lock the block
			next.lock();

			count = ret.size();
			// order by offset
			for (j = 0; j < count; j++) {
			    inserter = (CacheBlock) ret.elementAt(j);
			    // Insertion sort on offset; blocks with equal offsets keep the order in which they
			    // were found.
			    if (inserter.offset > next.offset) {
				break;
			    }
			}
			ret.insertElementAt(next, j);
		    }
		}
	    }

	} finally {
	    PagedFile.cacheLock.unlock();
	}
	return ret;
    }

    /**
     * Removes all cache blocks owned by a PagedFile from the cache
     */
    public static final void discardBlocks(final PagedFile inst) {
	PagedFile.cacheLock.lock();
	try {

	    CacheBlock block;
	    for (LinkedListEnumerator enu = PagedFile.cache.enumerator(); enu
	    .hasCurrent();) {
		block = (CacheBlock) enu.currentValue();
		// The enumerator is advanced before remove() so that removing the current block does not
		// break the walk.
		enu.nextElement();
		if (block.file == inst) {
		    PagedFile.cache.remove(block);
		    block.reset();
		}
	    }
	} finally {
	    PagedFile.cacheLock.unlock();
	}

    }

    /**
     * Opens the internal connection if necessary and increments the open count
     * 
     * The caller must lock the PagedFile object before calling open and must
     * balance each call with closeIfIdle().
     * 
     * @throws IOException
     */
    public final FileConnection open() throws IOException {
	// Counted before connecting, so a failed open still needs a matching closeIfIdle().
	this.m_openCount++;

	FileConnection fc=this.m_connection;

	if (fc == null || !fc.isOpen()) {
	    fc = (FileConnection) Connector.open(url,Connector.READ_WRITE);
	    this.m_connection = fc;

	    if (this.m_fileSize < 0) {
		// A missing file is created empty, which is why a length of 0 is never an error.
		if (!fc.exists()) {
		    fc.create();
		    this.m_fileSize = 0;
		} else {
		    this.m_fileSize = (int) fc.fileSize();
		}
	    }

	    if (this.m_length < 0) {
		// The logical length is taken from disk only when it is unknown; a length restored by
		// fromStream is kept.
		this.m_length = this.m_fileSize;
	    }

	    if (this.m_lastModified < 0) {
		this.m_lastModified = fc.lastModified();
	    }
	}

	return fc;
    }

    /**
     * Decrements the open count and closes the internal connection once it
     * reaches zero
     * 
     * The caller must lock the PagedFile object before calling
     * 
     * @throws IOException
     */
    public final void closeIfIdle() throws IOException {
	if (this.m_openCount > 0) {
	    this.m_openCount--;
	}

	// The modification time is read just before closing so that later getLastModified() calls need
	// no reopen.
	if (this.m_openCount == 0 && this.m_connection != null) {
	    this.closeInputStream();

	    try {
		this.m_lastModified = this.m_connection.lastModified();

		m_connection.close();
	    } finally {
		// The connection is cleared even if close throws, so the next open() reconnects.
		this.m_connection = null;
	    }
	}
    }

    /**
     * Reads directly from the input stream of the open connection
     * 
     * @exception java.io.IOException
     */
    public final int readStream(final byte[] buf, final int off, final int pos, final int len)
    throws IOException {
	int readLength = 0;
	int next = -1;
	if (len > 0) {
	    // find out if we can use the inputstream for this read operation
	    if (this.m_inputStream == null || this.m_inputPos > pos) {
		this.closeInputStream();

		this.m_inputStream = m_connection.openInputStream();
		this.m_inputPos = 0;
	    }

	    this.skipTo(pos);
	    while (readLength < len) {
		next = this.m_inputStream.read(buf, off + readLength, len - readLength);
		if (next < 0) {
		    break;
		}
		readLength += next;
		
	    }
	    this.m_inputPos += readLength;

	}

	return readLength;
    }

    /**
     * Seeks the input stream to the specified position
     * 
     * @throws IOException
     */
    private void skipTo(final long offset) throws IOException {
	long skipCount = 0;

	// Never skips past the known file size, so a position beyond the end stops at the end rather
	// than looping.
	while (this.m_inputPos < offset && this.m_inputPos < this.m_fileSize) {
            skipCount = this.m_inputStream.skip(offset - this.m_inputPos);
            // A zero-byte skip leaves the position unchanged and the loop tries again.
            if (skipCount < 0) {
                break;
	    }

	    this.m_inputPos += skipCount;
	}
    }

    /**
     * Close the input stream that was opened by readStream()
     * 
     * The caller must lock the PagedFile object before calling
     * 
     * @exception java.io.IOException
     */
    private void closeInputStream() throws IOException {
	// Must be called within locked area
	if (this.m_inputStream != null) {
	    this.m_inputStream.close();
	    this.m_inputStream = null;
	    this.m_inputPos = 0;
	}
    }

    /**
     * Obtain a cache block for the specified position
     * 
     * The caller must lock the PagedFile object before calling
     * 
     * @exception java.io.IOException
     */
    private CacheBlock getBlock(final int pos) throws IOException {
	return this.acquireBlock(pos, 0);
    }

    /**
     * Blocks until a cache block can be had. While waiting it gives up this file's lock, so other
     * threads can finish and release blocks.
     */
    private CacheBlock acquireBlock(final int pos, final int length)
    throws IOException {
	CacheBlock ret = null;

	while (ret == null) {
	    // find block
	    ret = PagedFile.findBlock(this, pos, length);

	    if (ret == null) {
		// wait until another block is released, looking again after 2 s in case the notify
		// came before the wait
		synchronized (PagedFile.cache) {
		    try {
			this.m_lock.unlock();
			PagedFile.cache.wait(2000);
		    } catch (final InterruptedException e) {
		    } finally {
			this.m_lock.lock();
		    }
		}
	    }
	}

	return ret;
    }

    /**
     * Read data from the connection
     * 
     * The caller is not required to lock the PagedFile object before calling
     * read().
     * 
     * The caller must verify the return value in order to determine
     * how much data was retrieved.
     * 
     * @return the number of bytes written in b
     */
    public final int read(final byte[] b, int off, int pos, int len)
    throws IOException {
	this.m_lock.lock();
	try {

	    CacheBlock next = null;
	   
	    int read = 0;
	    int total = 0;

	    // limit to length of PagedFile
	    this.m_openCount++;
	    // Example: with length 100, pos 90 and len 20, only 10 bytes are read. A pos past the end
	    // makes len negative, and 0 is returned.
	    if (pos + len > this.getLength()) {
		len = this.m_length - pos;
	    }

	    while (len > 0) {
		next = this.getBlock(pos);
		try {
		    read = next.copyOut(b, off, pos, len);

		    // A block that yields nothing ends the read early and the partial total is returned.
		    if (read == 0) {
			break;
		    }

		    len -= read;
		    pos += read;
		    total += read;
		    off += read;
		} finally {
		    // release block
		    next.unlock();

		    // Each released block wakes one waiting thread, even if this call failed.
		    synchronized (PagedFile.cache) {
			PagedFile.cache.notify();
		    }
		}
	    }

	    this.closeInputStream();

	    this.closeIfIdle();
	    return total;
	} finally {
	    this.m_lock.unlock();
	}
    }

    /**
     * Write data
     * 
     * @exception java.io.IOException
     */
    public final int write(final byte[] b, int off, int pos, int len)
    throws IOException {
	this.m_lock.lock();
	try {

	    final int origLen = len;
	    CacheBlock next;

	    // writing may not start beyond the end of the file
	    int w;

	    // Writes may start at the end to append, but never past it; otherwise 0 is returned and
	    // nothing is written.
	    if (pos <= this.getLength()) {
		this.m_openCount++;
		while (len > 0) {
		    next = this.acquireBlock(pos, len);
		    try {
			w = next.write(b, off, pos, len);
			len -= w;
			pos += w;
			off += w;
		    } finally {
			next.unlock();

			synchronized (PagedFile.cache) {
			    PagedFile.cache.notify();
			}
		    }
		}

		// Only the logical length grows here; the on-disk size catches up when flush runs.
		if (pos > this.m_length) {
		    this.m_length = pos;
		}

		this.closeIfIdle();

		return origLen - len;
	    }

	    return 0;

	} finally {
	    this.m_lock.unlock();
	}
    }

    /**
     * Change the length of the PagedFile
     * 
     * @exception java.io.IOException
     */
    public final void setLength(int n) throws IOException {

	this.m_lock.lock();
	try {
	    // open the connection for our use
	    open();

	    if (m_connection != null) {
		this.closeInputStream();

		// The file is truncated on disk first, then cached blocks are trimmed to match.
		m_connection.truncate(n);

		// set new size
		this.m_fileSize = n;
		this.m_length = n;

		CacheBlock next;
		CacheBlock lastBlock = null;

		PagedFile.cacheLock.lock();
		try {
		    for (LinkedListEnumerator ele = PagedFile.cache.enumerator(); ele
		    .hasCurrent();) {
			next = (CacheBlock) ele.currentValue();
			ele.nextElement();
			if (next.file == this) {
			    // Blocks that start at or after the new end are dropped, unflushed data included.
			    if (next.offset >= this.m_length) {
				PagedFile.cache.remove(next);
			    } else if (next.offset + 2048 >= this.m_length) {
				lastBlock = next;
			    }
			}
		    }

		    if (lastBlock != null) {
			lastBlock.invalidateFrom(n);
		    }

		} finally {
		    PagedFile.cacheLock.unlock();
		}

		// When the new end falls inside a page that is not cached, that page is loaded so it
		// can be trimmed. Example: n = 5000 loads the page that starts at 4096.
		if (lastBlock == null && this.m_length % 2048 != 0) {
		    lastBlock = this.getBlock(this.m_length);
		    try {
			lastBlock.invalidateFrom(n);
		    } finally {
			lastBlock.unlock();

			synchronized (PagedFile.cache) {
			    PagedFile.cache.notify();
			}
		    }
		}

		// read the modification time of the file
		this.m_lastModified = this.m_connection.lastModified();
	    }

	    this.closeIfIdle();

	} finally {
	    this.m_lock.unlock();
	}
    }

    /**
     * Move a given range to another location
     * 
     * @param sourceOffset
     *        the offset of data to be moved
     * @param destOffset
     *        the offset to which data should be moved
     * @param length
     *        the length of the data to move
     * 
     * @exception java.io.IOException
     */
    public final int moveRange(int sourceOffset, int destOffset, final int length)
    throws IOException {
	this.m_lock.lock();
	try {

	    int len = length;

	    int n = 0;
	    // Moving data toward higher offsets copies from the end backwards, so overlapping source
	    // bytes are not overwritten before they are read.
	    final boolean reverse = destOffset > sourceOffset;

	    // copy backwards from the end when moving towards higher offsets
	    if (reverse) {
		// Example: moving 10 bytes from 0 to 4 starts with source 9 and destination 13.
		sourceOffset += length - 1;
		destOffset += length - 1;
	    }

	    // open the connection for our use and lock it down
	    open();

	    CacheBlock curblk;
	    CacheBlock destblk;
	    int moved;

	    while (n < length) {
		curblk = this.getBlock(sourceOffset);
		destblk = this.getBlock(destOffset);

		try {

		    // Each step copies only as much as fits in both the current source and destination
		    // blocks, and reports that count.
		    moved = curblk.copyTo(destblk, sourceOffset, destOffset,
			    len, reverse);
		    n += moved;
		    len -= moved;
		    if (reverse) {
			sourceOffset -= moved;
			destOffset -= moved;
		    } else {
			sourceOffset += moved;
			destOffset += moved;
		    }
		} finally {
		    curblk.unlock();
		    destblk.unlock();

		    synchronized (PagedFile.cache) {
			PagedFile.cache.notify();
		    }
		}
	    }

	    this.closeInputStream();
	    this.closeIfIdle();

	    return n;
	} finally {
	    this.m_lock.unlock();
	}
    }

    /**
     * Find the cache block holding the given position, or take a new or an
     * unlocked one for it. The returned block is locked and initialized for
     * the file; null is returned when no block is available.
     */
    private static CacheBlock findBlock(final PagedFile inst, final int pos, final int length)
    throws IOException {
	CacheBlock ret = null;
	CacheBlock unlocked = null;
	// Rounds down to a 2048-byte page. Example: pos 5000 gives 4096.
	final int blockStart = pos / 2048 * 2048;

	PagedFile.cacheLock.lock();
	try {
	    CacheBlock next;
	    LinkedListEnumerator ele = PagedFile.cache.enumerator();
	    while (ele.hasCurrent()) {
		next = (CacheBlock) ele.currentValue();
		if (next.file == inst && next.offset == blockStart) {
		    ret = next;
		    break;
		}
		// The last unlocked block seen in the walk becomes the eviction candidate.
		if (!next.isLocked()) {
		    unlocked = next;
		}
		ele.nextElement();
	    }

	    if (ret != null) {
		// The block is removed and added back at the end of the list, which moves a hit to the
		// tail.
		PagedFile.cache.remove(ret);
	    } else if (PagedFile.cache.size() < PagedFile.maxBlocks) {
		// A new block is made only while the cache holds fewer than maxBlocks.
		ret = new CacheBlock(2048);
	    } else if (unlocked != null) {
		ret = unlocked;
		PagedFile.cache.remove(ret);
	    }

	    if (ret != null) {
		PagedFile.cache.add(ret);
		ret.lock();
	    }
	} finally {
	    PagedFile.cacheLock.unlock();
	}

	if (ret != null) {
	    // Done outside cacheLock, since bind may do I/O; the block is already acquired, so no
	    // other thread can take it meanwhile.
	    ret.bind(inst, blockStart, pos, length);
	}
	return ret;
    }

    /**
     * Get the size of this PagedFile
     * 
     * Caution: if the PagedFile is open, this number may not mean much.
     * 
     * @return the number of bytes in this connection
     * @exception java.io.IOException
     */
    public final int getFileSize() throws IOException {
	if (this.m_fileSize < 0) {
	    this.open();
	    this.closeIfIdle();
	}

	return this.m_fileSize;
    }
}
