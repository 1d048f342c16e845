/*
 * Keeps a persistent ordered index from keys to int values: each tree node is a RecordBase stored
 * as its own record, and record 1 holds a header with the root id, free record ids, entry count
 * and last-modified time. Callers pair open with release; open reads or creates the store, and
 * release closes it once the open count is back to zero. put and remove walk and rebalance the
 * tree through loadNode, which serves nodes from an LRU cache or reads their records, and each
 * link or color change puts the changed node back in that cache. flush writes the header if it
 * changed and then every dirty cached node; outside a beginBatch/endBatch pair, each put and
 * remove flushes at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStoreException;

// Red-black tree index whose nodes are kept as records of a record store; record 1 holds the header.
public final class RBTreeIndex implements NodeSaver {
	/**
	 * Record store name; it is also part of the lock name and of log messages.
	 */
	private String name;
	/**
	 * Ids of node records blanked on removal and waiting for reuse; saved in the header and capped
	 * at 30 by deleteRecord.
	 */
	private IntVector freeRecords = new IntVector(10, 10, false);
	/**
	 * Number of open calls not yet matched by release; the store is closed when it drops to zero.
	 */
	private int openCount = 0;
	/**
	 * Chooses how insertNode and remove treat a key that is already in the tree.
	 */
	private boolean allowDuplicates;

	/**
	 * Cache of loaded nodes keyed by record id, sized by updateCapacity; it gets this index as
	 * listener so it can call save to write a node.
	 */
	private LruCache nodeCache;
	/**
	 * Set when a header field (root, free list, entry count, timestamp) changes; cleared only
	 * after the header record is written.
	 */
	private boolean dirty = false;
	private Lock lock;
	private FileRecordStore recordStore;
	/**
	 * Supplies RecordBase instances: getValue for an empty one, setValue for one built from a key.
	 */
	private ValueHolder nodeFactory;
	/**
	 * Frozen sentinel returned for id 0 and for unreadable records; compared by identity to mean
	 * no node.
	 */
	private RecordBase nilNode;

	private int entryCount;
	/**
	 * Not saved in the header; ensureOpen derives it from the record count.
	 */
	private int nodeCount;
	private long lastModified;

	/**
	 * Record id of the root node; 0 means the tree is empty.
	 */
	private int rootId = 0;
	/**
	 * Nesting depth of beginBatch; while above zero, put and remove skip their flush.
	 */
	private int batchDepth = 0;

	/**
	 * Sets up only in-memory state; the record store is first touched by open.
	 */
	public RBTreeIndex(String name, ValueHolder nodeFactory, boolean allowDuplicates) {
		this.name = name;
		this.lock = new Lock("RBTree-" + this.name);
		this.nodeFactory = nodeFactory;
		this.allowDuplicates = allowDuplicates;
		this.nilNode = this.nodeFactory.getValue();
		this.nodeCache = new LruCache(10);
		this.nodeCache.listener = this;
		this.nilNode.freeze();
	}

	/**
	 * Reads fields in the order writeHeader writes them; versions 1 and 2 are accepted, and only
	 * version 2 carries lastModified, so a version-1 header leaves that field as it was.
	 */
	private void readHeader(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version < 1 || version > 2)
			throw new IOException("Invalid version.");
		this.rootId = in.readInt();
		IntVector freeRecordsRead = IntVector.read(in);
		if (freeRecordsRead == null)
			throw new IOException("Error reading free nodes.");
		this.freeRecords = freeRecordsRead;
		this.entryCount = in.readInt();
		if (version >= 2)
			this.lastModified = in.readLong();
	}

	/**
	 * Always writes version 2: version, root id, free list, entry count, lastModified.
	 */
	private void writeHeader(DataOutputStream out) throws IOException {
		out.writeInt(2);
		out.writeInt(this.rootId);
		this.freeRecords.writeTo(out);
		out.writeInt(this.entryCount);
		out.writeLong(this.lastModified);
	}

	/**
	 * Reference-counted open. If ensureOpen logged an error and left no store, the named store is
	 * deleted and opened again, so a store that cannot be read is replaced by an empty one when
	 * the reopen works.
	 */
	public final void open() throws SsmException {
		this.lock.acquire();
		try {
			ensureOpen();
			if (this.recordStore == null) {
				delete();
				ensureOpen();
			}
			this.openCount++;
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Batches nest; each call needs a matching endBatch before the deferred flush happens.
	 */
	public final void beginBatch() {
		this.lock.acquire();
		try {
			this.batchDepth++;
		} finally {
			this.lock.release();
		}
	}

	/**
	 * A call at depth 0 does nothing; only the end of the outermost batch flushes.
	 */
	public final void endBatch() {
		this.lock.acquire();
		try {
			if (this.batchDepth > 0) {
				this.batchDepth--;
				if (this.batchDepth == 0)
					flush();
			}
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Does anything only when no store is open. An existing store has its header read from record
	 * 1; an empty store gets a new header written as its first record.
	 */
	private void ensureOpen() throws SsmException {
		if (this.recordStore == null)
			try {
				this.recordStore = FileRecordStore.openStore(this.name, true);
				int recordCount = this.recordStore.getNumRecords();
				if (recordCount > 0) {
					DataInputStream in = null;
					byte[] data = this.recordStore.readRecord(1);
					try {
						in = new DataInputStream(new ByteArrayInputStream(data));
						readHeader(in);
						// Every record but the header and the blank free ones is a node: 12
						// records with 3 free ids give 12 - 1 - 3 = 8 nodes.
						this.nodeCount = Math.max(0, recordCount - 1 - this.freeRecords.size);
						updateCapacity();
					} finally {
						closeQuietly(in);
					}
					return;
				}
				// The header must land in record 1, so an empty store whose next id is not 1 is
				// rejected.
				if (this.recordStore.getNextRecordId() != 1) {
					throw new SsmException("Invalid first record.");
				}
				// Marking the header dirty makes the flush below add it as the first record.
				this.dirty = true;
				flush();
			} catch (Exception exception) {
				Log.writeError("Exception opening RecordStore for " + this.name, exception);
				if (exception instanceof SsmException)
					throw (SsmException) exception;
				closeStore(false);
			}
	}

	/**
	 * Writes the header into record 1 when it changed, adding the record if the store is empty,
	 * then writes each dirty cached node. Returns false when the header write failed; dirty stays
	 * set so a later flush retries. Node write errors are only logged.
	 */
	public final boolean flush() {
		this.lock.acquire();
		try {
			if (this.dirty) {
				ExposedByteArrayStream exposedByteArrayStream = null;
				DataOutputStream dataOutputStream = null;
				try {
					exposedByteArrayStream = new ExposedByteArrayStream(250);
					dataOutputStream = new DataOutputStream(exposedByteArrayStream);
					writeHeader(dataOutputStream);
					if (this.recordStore.getNumRecords() > 0) {
						this.recordStore.setRecord(1, exposedByteArrayStream.getBuffer(), 0, exposedByteArrayStream.getCount());
					} else {
						this.recordStore.addRecord(exposedByteArrayStream.getBuffer(), 0, exposedByteArrayStream.getCount());
					}
					this.dirty = false;
				} catch (Exception exception) {
					Log.writeError("Failed to save info record for index: " + this.name, exception);
				} finally {
					closeQuietly(dataOutputStream);
					closeQuietly(exposedByteArrayStream);
				}
			}
			// Nodes are saved even when the header was clean, because link and color changes mark
			// only the node itself.
			int count = this.nodeCache.size;
			for (int index = 0; index < count; index++)
				saveNode((RecordBase) this.nodeCache.valueAt(index));
			return (!this.dirty);
		} finally {
			this.lock.release();
		}
	}

	/**
	 * recordStore is cleared even if flushing or committing fails, so the next ensureOpen opens
	 * the store again.
	 */
	private void closeStore(boolean flushFirst) {
		if (this.recordStore != null) {
			try {
				if (flushFirst)
					flush();
				this.recordStore.commitStore();
			} catch (Exception exception) {
				Log.writeError("Exception closing RecordStore for " + this.name, exception);
			}
			this.recordStore = null;
		}
	}

	/**
	 * Resets the index to empty. With a store open, its records are truncated and a fresh header
	 * is written as record 1; otherwise the named store is deleted and reopened only if open calls
	 * were outstanding.
	 */
	public final void delete() {
		this.lock.acquire();
		try {
			boolean calledTruncate = false;
			this.freeRecords.clear();
			this.rootId = this.entryCount = this.nodeCount = 0;
			this.lastModified = 0L;
			this.dirty = true;
			// Cached nodes are dropped without being saved.
			this.nodeCache.clear();
			if (this.recordStore != null) {
				this.recordStore.truncateStore();
				calledTruncate = true;
				flush();
			}
			if (!calledTruncate) {
				int previousOpenCount = this.openCount;
				if (this.recordStore != null)
					closeStore(false);
				FileRecordStore.deleteStore(this.name);
				if (previousOpenCount > 0)
					ensureOpen();
			}
		} catch (RecordStoreException exception) {
			Log.writeError("Failed to delete RecordStore: " + this.name, exception);
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Matches open; the count never goes below zero, and at zero the store is closed, flushed
	 * first if asked.
	 */
	public final void release(boolean flushFirst) {
		this.lock.acquire();
		try {
			if (this.openCount > 0)
				this.openCount--;
			if (this.openCount == 0)
				closeStore(flushFirst);
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Adds the key's value to the tree, stamps lastModified and flushes unless a batch is running.
	 */
	public final void put(RecordBase key) {
		this.lock.acquire();
		try {
			insertNode(key);
			this.lastModified = System.currentTimeMillis();
			this.dirty = true;
			if (this.batchDepth == 0)
				flush();
		} finally {
			this.lock.release();
		}
	}

	// Sizes the node cache to a few tree heights.
	private void updateCapacity() {
		int limit;
		int bits;
		// bits ends as the number of binary digits of nodeCount: for 100 nodes limit doubles 1, 2,
		// ..., 128, giving bits 7 and capacity max(10, 42) = 42; for 0 nodes bits is 0 and
		// capacity 10.
		for (limit = 1, bits = 0; this.nodeCount >= limit; limit <<= 1, bits++)
			;
		int capacity = Math.max(10, 6 * bits);
		if (this.nodeCache.maxSize != capacity)
			this.nodeCache.trimToSize(capacity);
	}

	/**
	 * Builds a red node from the key with no parent or children, taking a free record id when
	 * there is one and otherwise appending an empty record to get a new id; if appending fails the
	 * id stays 0.
	 */
	private RecordBase createNode(RecordBase key) {
		RecordBase recordBase = this.nodeFactory.setValue(key);
		recordBase.setHidden(true);
		recordBase.setPriority(0);
		recordBase.setLeft(0);
		recordBase.setRight(0);
		recordBase.recordId = allocateNodeId();
		try {
			if (recordBase.recordId == 0)
				recordBase.recordId = this.recordStore.addRecord(null, 0, 0);
		} catch (RecordStoreException exception) {
			Log.write("Error creating insertion node record: " + recordBase.recordId);
		}
		return recordBase;
	}

	/**
	 * Searches from the root; a node comparing equal to the key takes the key's last value and no
	 * node is made. Otherwise a new red node is hung under the last node visited and the red-black
	 * insert fixup restores the colors, red being kept in the hidden flag.
	 */
	private void insertNode(RecordBase key) {
		RecordBase node = loadNode(this.rootId);
		int cmp = 0;
		while (node != this.nilNode) {
			// With duplicates allowed and a different last value in the node, includeValue gets
			// that previous value and entryCount is lowered before the increment below, so the
			// count ends unchanged; otherwise it grows by one.
			if ((cmp = node.compareTo(key)) == 0) {
				int value = key.getLastValue();
				if (this.allowDuplicates) {
					int previous;
					if ((previous = node.getLastValue()) != value) {
						node.includeValue(previous);
						this.entryCount--;
					}
				}
				node.addValue(value);
				this.entryCount++;
				return;
			}
			// The node sorts after the key, so the search goes left; stopping at a missing child
			// leaves node as the new parent and cmp telling the side.
			if (cmp > 0) {
				if (node.left != 0) {
					node = leftChild(node);
					continue;
				}
				break;
			}
			if (node.right != 0) {
				node = rightChild(node);
				continue;
			}
			break;
		}
		RecordBase current = createNode(key);
		RecordBase grandparent;
		this.entryCount++;
		this.nodeCount++;
		updateCapacity();
		this.nodeCache.put(current.recordId, current);
		// Empty tree: the new node becomes the black root.
		if (node == this.nilNode) {
			setRoot(current.recordId);
			current.setHidden(false);
			current.setPriority(0);
			current.setLeft(0);
			current.setRight(0);
			return;
		}
		// Makes node the new node's parent, then puts the new node in node's left slot when node
		// sorted after the key, else in its right slot.
		linkLeft(current, node);
		if (cmp > 0) {
			linkRight(node, current);
		} else {
			linkParent(node, current);
		}
		// Runs while the current node's parent is red. With the parent on the grandparent's left,
		// a red uncle is turned black with the parent and the grandparent turns red, moving two
		// levels up; a black uncle needs at most one rotation at the parent and one at the
		// grandparent. The second half mirrors this for a right parent.
		while (current.recordId != this.rootId && parentOf(current).hidden) {
			RecordBase parent = parentOf(current);
			grandparent = parentOf(parent);
			RecordBase uncle;
			if (parent.recordId == grandparent.left) {
				if ((uncle = rightChild(grandparent)).hidden) {
					setColor(parent, false);
					setColor(uncle, false);
					setColor(grandparent, true);
					current = grandparent;
					continue;
				}
				if (current.recordId == parent.right) {
					rotateLeft(current = parent);
					parent = parentOf(current);
					grandparent = parentOf(parent);
				}
				setColor(parent, false);
				setColor(grandparent, true);
				rotateRight(grandparent);
				continue;
			}
			if ((uncle = leftChild(grandparent)).hidden) {
				setColor(parent, false);
				setColor(uncle, false);
				setColor(grandparent, true);
				current = grandparent;
				continue;
			}
			if (current.recordId == parent.left) {
				rotateRight(current = parent);
				parent = parentOf(current);
				grandparent = parentOf(parent);
			}
			setColor(parent, false);
			setColor(grandparent, true);
			rotateLeft(grandparent);
		}
		// The root is always left black.
		current = loadNode(this.rootId);
		current.setHidden(false);
	}

	/**
	 * RecordBase setters report whether the field changed; only then is the node put back in the
	 * cache, where flush finds it. The link setters below follow the same rule.
	 */
	private void setColor(RecordBase node, boolean red) {
		if (node.setHidden(red))
			this.nodeCache.put(node.recordId, node);
	}

	/**
	 * Stores id as the node's parent link, kept in the priority field that parentOf reads.
	 */
	private void setLeftLink(RecordBase node, int id) {
		if (node.setPriority(id))
			this.nodeCache.put(node.recordId, node);
	}

	/**
	 * Makes target the parent of node.
	 */
	private void linkLeft(RecordBase node, RecordBase target) {
		setLeftLink(node, target.recordId);
	}

	/**
	 * Stores id as the node's left child, kept in the left field.
	 */
	private void setRightLink(RecordBase node, int id) {
		if (node.setLeft(id))
			this.nodeCache.put(node.recordId, node);
	}

	/**
	 * Makes target the left child of node.
	 */
	private void linkRight(RecordBase node, RecordBase target) {
		setRightLink(node, target.recordId);
	}

	/**
	 * Stores id as the node's right child, kept in the right field.
	 */
	private void setParentLink(RecordBase node, int id) {
		if (node.setRight(id))
			this.nodeCache.put(node.recordId, node);
	}

	/**
	 * Makes target the right child of node.
	 */
	private void linkParent(RecordBase node, RecordBase target) {
		setParentLink(node, target.recordId);
	}

	/**
	 * Left rotation: node's right child pivot takes node's place under node's parent or as root,
	 * pivot's left subtree becomes node's right subtree, and node becomes pivot's left child.
	 * pivot copies node's parent id before node's parent is overwritten; swapping those two steps
	 * would lose it.
	 */
	private void rotateLeft(RecordBase node) {
		RecordBase pivot = rightChild(node);
		RecordBase other = null;
		if (node == this.nilNode)
			return;
		setParentLink(node, pivot.left);
		if ((other = leftChild(pivot)) != this.nilNode)
			linkLeft(other, node);
		if ((other = parentOf(node)) == this.nilNode) {
			setRoot(pivot.recordId);
		} else if (node.recordId == other.left) {
			linkRight(other, pivot);
		} else {
			linkParent(other, pivot);
		}
		linkRight(pivot, node);
		setLeftLink(pivot, node.priority);
		linkLeft(node, pivot);
	}

	/**
	 * Right rotation, the mirror of rotateLeft: node's left child pivot takes node's place and
	 * node becomes pivot's right child, with pivot's right subtree moved under node's left.
	 */
	private void rotateRight(RecordBase node) {
		RecordBase pivot = leftChild(node);
		RecordBase other = null;
		if (node == this.nilNode)
			return;
		setRightLink(node, pivot.right);
		if ((other = rightChild(pivot)) != this.nilNode)
			linkLeft(other, node);
		if ((other = parentOf(node)) == this.nilNode) {
			setRoot(pivot.recordId);
		} else if (node.recordId == other.right) {
			linkParent(other, pivot);
		} else {
			setRightLink(other, pivot.recordId);
		}
		linkParent(pivot, node);
		setLeftLink(pivot, node.priority);
		linkLeft(node, pivot);
	}

	/**
	 * Returns false only when no node compares equal. Without duplicates the key's last value goes
	 * to includeValue, entryCount drops by one and the node stays while getValueCount is above
	 * zero; with duplicates allowed, or once no values remain, the node is unlinked and its record
	 * freed.
	 */
	public final boolean remove(RecordBase key) {
		this.lock.acquire();
		try {
			RecordBase node;
			if ((node = findNode(key)) == this.nilNode)
				return false;
			if (!this.allowDuplicates) {
				node.includeValue(key.getLastValue());
				this.entryCount--;
				this.dirty = true;
				if (node.getValueCount() > 0)
					node = null;
			}
			if (node != null)
				deleteRecord(unlinkNode(node).recordId);
			this.lastModified = System.currentTimeMillis();
			this.dirty = true;
			if (this.batchDepth == 0)
				flush();
		} finally {
			this.lock.release();
		}
		return true;
	}

	/**
	 * A node with at most one child is spliced out itself; otherwise its in-order successor, the
	 * minimum of its right subtree, is spliced out and copied into node with assign. The returned
	 * node is the one whose record the caller frees. Fixup runs only when a black node left and a
	 * real child took its place.
	 */
	private RecordBase unlinkNode(RecordBase node) {
		RecordBase removed = node;
		if (node.left == 0 || node.right == 0)
			removed = node;
		else
			removed = successor(node);
		RecordBase child = null;
		if (removed.left != 0) {
			child = leftChild(removed);
		} else {
			child = rightChild(removed);
		}
		setLeftLink(child, removed.priority);
		// A parent id of 0 means the removed node was the root.
		if (removed.priority == 0) {
			setRoot(child.recordId);
		} else {
			RecordBase parent;
			if ((parent = parentOf(removed)).left == removed.recordId) {
				linkRight(parent, child);
			} else {
				linkParent(parent, child);
			}
		}
		if (removed != node)
			node.assign(removed);
		if (!removed.hidden && child != this.nilNode)
			fixupAfterRemove(child);
		return removed;
	}

	/**
	 * Delete fixup upward from the child: while the node is black and not the root, a red sibling
	 * is rotated into the parent's place, a sibling with two black children turns red and the loop
	 * climbs, and otherwise up to two rotations finish by jumping to the root. The second half
	 * mirrors this for a right child; the final node is colored black.
	 */
	private void fixupAfterRemove(RecordBase node) {
		RecordBase sibling = null;
		while (this.rootId != node.recordId && !node.hidden) {
			RecordBase parent = parentOf(node);
			if (node.recordId == parent.left) {
				if ((sibling = rightChild(parent)).hidden) {
					setColor(sibling, false);
					setColor(parent, true);
					rotateLeft(parent);
					parent = parentOf(node);
					sibling = rightChild(parent);
				}
				if (!leftChild(sibling).hidden && !rightChild(sibling).hidden) {
					setColor(sibling, true);
					node = parent;
					continue;
				}
				if (!rightChild(sibling).hidden) {
					setColor(leftChild(sibling), false);
					setColor(sibling, true);
					rotateRight(sibling);
					parent = parentOf(node);
					sibling = rightChild(parent);
				}
				setColor(sibling, parent.hidden);
				setColor(parent, false);
				setColor(rightChild(sibling), false);
				rotateLeft(parent);
				node = loadNode(this.rootId);
				continue;
			}
			if ((sibling = leftChild(parent)).hidden) {
				setColor(sibling, false);
				setColor(parent, true);
				rotateRight(parent);
				parent = parentOf(node);
				sibling = leftChild(parent);
			}
			if (!rightChild(sibling).hidden && !leftChild(sibling).hidden) {
				setColor(sibling, true);
				node = parent;
				continue;
			}
			if (!leftChild(sibling).hidden) {
				setColor(rightChild(sibling), false);
				setColor(sibling, true);
				rotateLeft(sibling);
				parent = parentOf(node);
				sibling = leftChild(parent);
			}
			setColor(sibling, parent.hidden);
			setColor(parent, false);
			setColor(leftChild(sibling), false);
			rotateRight(parent);
			node = loadNode(this.rootId);
		}
		setColor(node, false);
	}

	/**
	 * Minimum of the right subtree, or else the first ancestor reached from a left child; nilNode
	 * when there is none.
	 */
	private RecordBase successor(RecordBase node) {
		if (node == this.nilNode)
			return node;
		if (node.right != 0)
			return minimum(rightChild(node));
		RecordBase parent = parentOf(node);
		while (parent != this.nilNode && node.recordId == parent.right) {
			node = parent;
			parent = parentOf(node);
		}
		return parent;
	}

	private RecordBase minimum(RecordBase node) {
		while (node.left != 0)
			node = leftChild(node);
		return node;
	}

	private RecordBase rightChild(RecordBase node) {
		return loadNode(node.right);
	}

	private RecordBase leftChild(RecordBase node) {
		return loadNode(node.left);
	}

	/**
	 * The root's parent id is 0, so its parent is nilNode.
	 */
	private RecordBase parentOf(RecordBase node) {
		return loadNode(node.priority);
	}

	/**
	 * Collects the values of the one node comparing equal to the key, each passed through filter
	 * when given; empty when nothing matches.
	 */
	public final IntVector exactQuery(RecordBase key, boolean sorted, boolean checkDuplicates, ChatFilter filter) {
		this.lock.acquire();
		try {
			IntVector intVector = new IntVector(10, 10, sorted);
			intVector.checkDuplicates = checkDuplicates;
			RecordBase recordBase;
			if ((recordBase = findNode(key)) != this.nilNode) {
				int count = recordBase.getValueCount();
				for (int index = 0; index < count; index++) {
					boolean accepted = true;
					if (filter != null)
						accepted = filter.accepts(recordBase, recordBase.getValueAt(index));
					if (accepted)
						intVector.insertSorted(recordBase.getValueAt(index));
				}
			}
			return intVector;
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Keys whose isComplete is false go to exactQuery. Otherwise an in-order walk without
	 * recursion visits the nodes: a comparison of -2 skips the node's left subtree, 2 skips its
	 * right subtree, and only nodes comparing 0 add values.
	 */
	public final IntVector rangeQuery(RecordBase key, boolean sorted, boolean checkDuplicates, ChatFilter filter) {
		if (!key.isComplete())
			return exactQuery(key, sorted, checkDuplicates, filter);
		this.lock.acquire();
		try {
			IntVector intVector = new IntVector(10, 10, sorted);
			intVector.checkDuplicates = checkDuplicates;
			// directions holds, per level descended, the state to resume at the parent: 1 after
			// its left subtree, 2 after its right; comparisons holds the parent's compare result
			// so it is not computed again.
			IntVector directions = new IntVector(10, 10, false);
			IntVector comparisons = new IntVector(10, 10, false);
			// 0: descend left, 1: visit node and descend right, 2: return to parent
			int state = 0;
			int nodeId = this.rootId;
			// Id whose compare result cmp holds; -1 forces the first compare.
			int comparedId = -1;
			int cmp = Integer.MAX_VALUE;
			RecordBase recordBase = null;
			while (nodeId != 0) {
				recordBase = loadNode(nodeId);
				if (comparedId != nodeId) {
					cmp = recordBase.compareTo(key);
					comparedId = nodeId;
				}
				int count;
				if (state == 0) {
					if (recordBase.left == 0 || cmp == -2) {
						state = 1;
						continue;
					}
					directions.append(1);
					comparisons.append(cmp);
					nodeId = recordBase.left;
					state = 0;
					continue;
				}
				if (state == 1) {
					if (cmp == 0 && (count = recordBase.getValueCount()) > 0)
						for (int index = 0; index < count; index++) {
							boolean accepted = true;
							if (filter != null)
								accepted = filter.accepts(recordBase, recordBase.getValueAt(index));
							if (accepted)
								intVector.insertSorted(recordBase.getValueAt(index));
						}
					if (recordBase.right == 0 || cmp == 2) {
						state = 2;
						continue;
					}
					directions.append(2);
					comparisons.append(cmp);
					nodeId = recordBase.right;
					state = 0;
					continue;
				}
				// Climbing follows the parent id; at the root the stack is empty and the root's
				// parent id 0 ends the loop.
				nodeId = recordBase.priority;
				if (directions.size > 0) {
					state = directions.last();
					directions.removeLast();
					cmp = comparisons.last();
					comparisons.removeLast();
					// cmp now belongs to the parent just returned to.
					comparedId = nodeId;
					continue;
				}
			}
			return intVector;
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Binary search; nilNode when no node compares equal.
	 */
	private RecordBase findNode(RecordBase key) {
		RecordBase recordBase = loadNode(this.rootId);
		while (recordBase != this.nilNode) {
			int cmp;
			if ((cmp = key.compareTo(recordBase)) == 0)
				return recordBase;
			if (cmp < 0) {
				recordBase = loadNode(recordBase.left);
				continue;
			}
			recordBase = loadNode(recordBase.right);
		}
		return this.nilNode;
	}

	/**
	 * Pops the last free id and marks the header dirty because the free list lives there; 0 means
	 * none is free.
	 */
	private int allocateNodeId() {
		int id = 0;
		if (this.freeRecords.size > 0) {
			id = this.freeRecords.last();
			this.freeRecords.removeLast();
			this.dirty = true;
		}
		return id;
	}

	/**
	 * Up to 30 freed ids are kept as blank records for createNode to reuse; past that the record
	 * is deleted. Both paths lower nodeCount and mark the header dirty.
	 */
	private void deleteRecord(int id) {
		try {
			this.nodeCount--;
			this.dirty = true;
			if (this.freeRecords.size >= 30) {
				this.recordStore.deleteRecord(id);
			} else {
				this.freeRecords.append(id);
				this.recordStore.setRecord(id, null, 0, 0);
			}
		} catch (RecordStoreException exception) {
			Log.writeError("Failed to delete/zero record: " + id + " from " + this.name, exception);
		}
	}

	/**
	 * The header is marked dirty only when the root actually changes.
	 */
	private void setRoot(int id) {
		if (this.rootId != id) {
			Log.write(this.name + " New Root: " + id);
			this.rootId = id;
			this.dirty = true;
		}
	}

	/**
	 * Overwrites the node's record and clears its flag only if the write succeeded, so a failed
	 * node is retried at the next flush.
	 */
	private void saveNode(RecordBase node) {
		if (node.dirty) {
			DataOutputBuffer dataOutputBuffer = null;
			try {
				dataOutputBuffer = new DataOutputBuffer(50);
				node.writeTo(dataOutputBuffer);
				this.recordStore.setRecord(node.recordId, dataOutputBuffer.getBuffer(), 0, dataOutputBuffer.getLength());
				node.clearDirty();
			} catch (Exception exception) {
				Log.writeError("Error saving node.", exception);
			} finally {
				closeQuietly(dataOutputBuffer);
			}
		}
	}

	/**
	 * Same stack-based in-order walk as rangeQuery with no comparisons or pruning, so every node's
	 * values go through filter.
	 */
	public final IntVector scan(boolean sorted, boolean checkDuplicates, ChatFilter filter) {
		this.lock.acquire();
		try {
			IntVector result = new IntVector(10, 10, sorted);
			result.checkDuplicates = checkDuplicates;
			IntVector directions = new IntVector(10, 10, false);
			// 0: descend left, 1: visit node and descend right, 2: return to parent
			int state = 0;
			int nodeId = this.rootId;
			RecordBase recordBase = null;
			while (nodeId != 0) {
				recordBase = loadNode(nodeId);
				if (state == 0) {
					if (recordBase.left == 0) {
						state = 1;
						continue;
					}
					directions.append(1);
					nodeId = recordBase.left;
					state = 0;
					continue;
				}
				if (state == 1) {
					int count = recordBase.getValueCount();
					for (int index = 0; index < count; index++) {
						boolean accepted = true;
						if (filter != null)
							accepted = filter.accepts(recordBase, recordBase.getValueAt(index));
						if (accepted)
							result.insertSorted(recordBase.getValueAt(index));
					}
					if (recordBase.right == 0) {
						state = 2;
						continue;
					}
					directions.append(2);
					nodeId = recordBase.right;
					state = 0;
					continue;
				}
				nodeId = recordBase.priority;
				if (directions.size > 0) {
					state = directions.last();
					directions.removeLast();
				}
			}
			return result;
		} finally {
			this.lock.release();
		}
	}

	/**
	 * Ids of 0 or below give nilNode. Otherwise the cache is tried, then the record is read and
	 * parsed into a fresh node; a read or parse error is logged and yields nilNode, which callers
	 * treat as no child. Each real node is put back in the cache.
	 */
	private RecordBase loadNode(int id) {
		RecordBase node = this.nilNode;
		if (id > 0)
			if ((node = (RecordBase) this.nodeCache.get(id)) == null) {
				ProtoDataInputStream input = null;
				try {
					byte[] data = this.recordStore.readRecord(id);
					input = new ProtoDataInputStream(new ByteArrayInputStream(data), data.length);
					node = this.nodeFactory.getValue();
					node.readFrom(input);
					node.recordId = id;
				} catch (Exception exception) {
					node = this.nilNode;
					Log.writeError("Error reading node record " + id, exception);
				} finally {
					closeQuietly(input);
				}
			}
		if (node != this.nilNode)
			this.nodeCache.put(id, node);
		return node;
	}

	private static void closeQuietly(InputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (Exception exception) {
			}
	}

	private static void closeQuietly(OutputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (Exception exception) {
			}
	}

	/**
	 * Cache callback; id is ignored and the node's own recordId picks the record.
	 */
	public final void save(int id, Object node) {
		saveNode((RecordBase) node);
	}

	/**
	 * Taken under the lock so a put or remove in progress is not read halfway.
	 */
	public final long getLastModified() {
		this.lock.acquire();
		try {
			return this.lastModified;
		} finally {
			this.lock.release();
		}
	}
}
