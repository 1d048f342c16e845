/*
 * Walks a snapshot of a record store's ids taken at construction. If the store is not open at that
 * point, source becomes null and hasNext is false from the start.
 */
package unnamed;

public final class RecordEnumeration {
  public int position = -1;
  public int[] data;
  public FileRecordStore source;

  public RecordEnumeration(FileRecordStore source) {
    this.source = source;
    try {
      this.data = this.source.getRecordIds();
    } catch (RecordStoreNotOpenException ex) {
      this.source = null;
    }
    this.position = -1;
  }

  public final void close() {
    this.data = null;
    this.source = null;
  }

  /**
   * position starts at -1 and is advanced before the read, so the first call returns data[0]. A
   * store closed after construction makes this throw RecordStoreNotOpenException.
   */
  public final int next() throws InvalidRecordIdException, RecordStoreNotOpenException {
    if ((this.source != null) && (!this.source.open)) {
      throw new RecordStoreNotOpenException(this.source.name);
    }
    if (!hasNext()) {
      throw new InvalidRecordIdException(this.source.name, -1);
    }
    this.position += 1;
    return this.data[this.position];
  }

  public final boolean hasNext() {
    boolean result = false;

    if ((this.source != null) && ((this.source.open) && (this.data != null))) {
      result = this.position < this.data.length - 1;
    }

    return result;
  }
}
