/*
 * Keeps one fixed-size window of a PagedFile in memory, with offset as the absolute file position
 * of data[0]. bind moves the window to a new file or offset. It first flushes the old file if
 * there are pending writes, then loads bytes from disk unless the caller will overwrite the whole
 * block. write, copyTo and copyOut take absolute positions and turn them into block-relative ones.
 * Written bytes are tracked as one dirty range [dirtyStart, dirtyEnd) in relative positions, and
 * validLength counts the leading bytes that hold real content. writeDirty sends that range out and
 * clears it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class CacheBlock {
    public int offset;
    private int blockSize;
    public PagedFile file;
    public boolean dirty;
    private byte[] data;
    private int lockCount = 0;
    /**
     * dirtyStart and dirtyEnd start at MAX_VALUE and MIN_VALUE so that the first write's Math.min
     * and Math.max take that write's own bounds. Every place that clears dirty also puts these
     * sentinels back.
     */
    private int dirtyStart = Integer.MAX_VALUE;
    private int dirtyEnd = Integer.MIN_VALUE;
    /**
     * Number of bytes from data[0] that hold file content or written data; copyOut never reads
     * past it.
     */
    private int validLength;

    public CacheBlock(int blockSize) {
        this.blockSize = blockSize;
        this.dirty = false;
        this.offset = -1;
        this.data = new byte[blockSize];
        this.validLength = 0;
    }

    public final boolean isLocked() {
        if (this.lockCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void lock() {
        ++this.lockCount;
    }

    public final void unlock() {
        // Unlocking an unlocked block does nothing, so the count never goes below zero.
        if (this.lockCount > 0) {
            --this.lockCount;
        }

    }

    public final int getDirtyStart() {
        // Turns the relative start into a file position, for example offset 4096 and dirtyStart 10
        // give 4106; the result is -1 when nothing is dirty.
        return !this.dirty ? -1 : this.dirtyStart + this.offset;
    }

    public final int getDirtyEnd() {
        return !this.dirty ? -1 : this.dirtyEnd + this.offset;
    }

    /**
     * Drops content at and after absPos. A dirty range that starts at or after that point is
     * discarded, and one that crosses it is cut short: dirtyStart 5, dirtyEnd 20 and relPos 12
     * leave 5 to 12. Positions outside the block are ignored.
     */
    public final void invalidateFrom(int absPos) {
        int relPos = absPos - this.offset;
        if (relPos >= 0 && relPos < this.blockSize) {
            if (this.dirty) {
                if (this.dirtyStart >= relPos) {
                    this.dirty = false;
                    this.dirtyStart = Integer.MAX_VALUE;
                    this.dirtyEnd = Integer.MIN_VALUE;
                } else if (this.dirtyEnd > relPos) {
                    this.dirtyEnd = relPos;
                }
            }

            if (this.validLength > relPos) {
                this.validLength = relPos;
            }
        }

    }

    public final void reset() {
        this.dirty = false;
        this.dirtyStart = Integer.MAX_VALUE;
        this.dirtyEnd = Integer.MIN_VALUE;
        this.offset = -1;
        this.lockCount = 0;
        this.validLength = 0;
    }

    public final void writeDirty(OutputStream stream) throws IOException {
        if (this.dirty && this.offset >= 0) {
            // Only bytes dirtyStart..dirtyEnd-1 are written, at the stream's current position; the
            // block itself does no seeking.
            stream.write(this.data, this.dirtyStart, this.dirtyEnd - this.dirtyStart);
            this.dirty = false;
            this.dirtyStart = Integer.MAX_VALUE;
            this.dirtyEnd = Integer.MIN_VALUE;
        }

    }

    public final void bind(PagedFile newFile, int newOffset, int start, int length) throws IOException {
        // Binding again to the same file and offset keeps the cached bytes and the dirty range as
        // they are.
        if (this.file != newFile || newOffset != this.offset) {
            if (this.dirty && this.file != null) {
                // The pending range belongs to the old file, so that file is flushed before reset
                // discards the range.
                this.file.flush();
            }

            this.reset();
            this.offset = newOffset;
            this.file = newFile;
            // The block is read from disk only when part of it will not be overwritten. A start
            // past the offset, or a length below blockSize, leaves bytes that must come from the
            // file. For example, with blockSize 512, start equal to offset and length 512 skip the
            // read.
            if (start > newOffset || length < this.blockSize) {
                this.file.open();
                this.validLength = 0;
                // Reads at most one block and never past end of file. A block at or beyond the end
                // gets readLength <= 0 and stays empty.
                int readLength = Math.min(this.file.getFileSize() - this.offset, this.blockSize);
                if (readLength > 0) {
                    this.validLength = this.file.readStream(this.data, 0, this.offset, readLength);
                }

                this.file.closeIfIdle();
            }

            this.dirty = false;
            this.dirtyStart = Integer.MAX_VALUE;
            this.dirtyEnd = Integer.MIN_VALUE;
        }

    }

    public final int copyOut(byte[] dest, int destPos, int absPos, int length) {
        int relPos = absPos - this.offset;
        int copied = 0;
        // Returns 0 when absPos is outside the valid bytes. Otherwise length is clamped at
        // validLength: validLength 100, relPos 90 and length 30 copy 10 bytes.
        if (relPos >= 0 && relPos < this.validLength) {
            if (relPos + length > this.validLength) {
                length = this.validLength - relPos;
            }

            System.arraycopy(this.data, relPos, dest, destPos, length);
            copied = length;
        }

        return copied;
    }

    public final int hashCode() {
        return ArrayUtil.hashBytes(this.data, 0, this.validLength);
    }

    /**
     * Takes as much as fits and returns the count, so the caller can continue in the next block.
     * For example, blockSize 512, relPos 500 and length 30 store 12 bytes. A position outside the
     * block returns 0.
     */
    public final int write(byte[] src, int srcPos, int absPos, int length) {
        int relPos = absPos - this.offset;
        if (relPos >= 0 && relPos < this.blockSize) {
            if (relPos + length > this.blockSize) {
                length = this.blockSize - relPos;
            }

            System.arraycopy(src, srcPos, this.data, relPos, length);
            this.dirty = true;
            this.dirtyStart = Math.min(relPos, this.dirtyStart);
            this.dirtyEnd = Math.max(relPos + length, this.dirtyEnd);
            if (relPos + length > this.validLength) {
                this.validLength = relPos + length;
            }

            return length;
        } else {
            return 0;
        }
    }

    /**
     * In forward mode srcPos and destPos mark the first bytes; in backward mode they mark the last
     * bytes, and the start of each range is clipped at 0. Forward example: srcFirst 10,
     * validLength 50 and length 100 give srcLast 49; destFirst 0 and blockSize 512 give destLast
     * 99; count = min(99, 39) + 1 = 40.
     */
    public final int copyTo(CacheBlock target, int srcPos, int destPos, int length, boolean backward) {
        int srcLast;
        int destLast;
        int srcFirst;
        int destFirst;
        if (backward) {
            srcLast = srcPos - this.offset;
            destLast = destPos - target.offset;
            srcFirst = Math.max(0, srcLast - length + 1);
            destFirst = Math.max(0, destLast - length + 1);
        } else {
            srcFirst = srcPos - this.offset;
            destFirst = destPos - target.offset;
            srcLast = Math.min(this.validLength, srcFirst + length) - 1;
            destLast = Math.min(target.blockSize, destFirst + length) - 1;
        }

        int count = Math.min(destLast - destFirst, srcLast - srcFirst) + 1;
        System.arraycopy(this.data, srcFirst, target.data, destFirst, count);
        target.dirty = true;
        target.dirtyStart = Math.min(target.dirtyStart, destFirst);
        target.dirtyEnd = Math.max(target.dirtyEnd, destFirst + count);
        if (destFirst + count > target.validLength) {
            target.validLength = destFirst + count;
        }

        return count;
    }
}
