/*
 * Maps entry indices to NinePatch objects, with subclasses supplying each entry's image index,
 * path and geometry through the abstract getters. getImage first tries a weak reference for the
 * entry, then buildEntry loads the image and applies a tile frame, insets, margins and flipping.
 * loadImage looks for an image in three places in turn: a per-image weak reference, then the
 * LruCache under imageLock, then the file itself. It stores a freshly loaded image in both the
 * weak references and the LRU. Per-image use counts in mruTimes are shared state that clearCounts
 * and resetCounter reset.
 */
package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

public abstract class ImageCache {

	/**
	 * Weak references to loaded images, indexed by image index rather than entry index; only the
	 * LruCache keeps images strongly reachable.
	 */
	private WeakReference[] refCache = null;
	/**
	 * Number of loadImage calls per image index since the last clearCounts; zero marks an image
	 * not yet used in the current count.
	 */
	private int[] mruTimes = (int[]) null;
	/**
	 * Stays -1 unless set otherwise, and while it is -1 loadImage does not count distinct images.
	 */
	private int mruCounter = -1;
	private WeakReference[] entryRefs = null;
	private LruCache lruCache = null;
	private Lock imageLock = new Lock("Icons.m_imageMruLock");
	private int entryCount;
	/**
	 * Runs before the constructor body, so getImageCount is called before any subclass field has
	 * been initialised.
	 */
	private int imageCount = getImageCount();

	public ImageCache(int capacity) {
		entryCount = getEntryCount();
		refCache = new WeakReference[imageCount];
		entryRefs = new WeakReference[entryCount];
		mruTimes = new int[imageCount];		
		lruCache = new LruCache(capacity);
	}

	public abstract int getImageCount();

	public abstract int getEntryCount();

	public abstract int getImageIndex(int entry);

	public abstract String getImagePath(int entry);
	
	public abstract boolean isTiled(int entry);

	public abstract boolean hasInsets(int entry);

	public abstract boolean hasPadding(int entry);

	public abstract boolean isFlipped(int entry);

	public abstract int getCellWidth(int entry);

	public abstract int getCellHeight(int entry);

	public abstract int getColumn(int entry);

	public abstract int getRow(int entry);

	public abstract int getInsetRight(int entry);

	public abstract int getInsetBottom(int entry);

	public abstract int getInsetLeft(int entry);

	public abstract int getInsetTop(int entry);

	public abstract int getOffsetLeft(int entry);

	public abstract int getOffsetTop(int entry);

	public abstract int getOffsetRight(int entry);

	public abstract int getOffsetBottom(int entry);

	/**
	 * Zeroes every per-image use count and switches off distinct-image counting.
	 */
	public final void clearCounts() {		
		mruCounter = -1;
		int index = 0;
		int len = mruTimes.length;
		while (index < len) {
			mruTimes[index] = 0;
			++index;
		}
	}

	public final void resetCounter() {
		mruCounter = -1;
	}

	public final int getWidth(int index) {
		NinePatch entry = getImage(index);
		if (entry != null)
			return entry.getWidth();
		return 0;
	}

	public final int getHeight(int index) {
		NinePatch entry = getImage(index);
		if (entry != null)
			return entry.getHeight();
		return 0;
	}

	/**
	 * Also called from loadImage while imageLock is already held, so it relies on the lock letting
	 * the same thread lock it again.
	 */
	private Image loadCachedImage(int index) {
		Image entry = null;
		imageLock.lock();
		try {
			entry = (Image) lruCache.get(index);
		} finally {
			imageLock.unlock();
		}
		return entry;
	}

	/**
	 * Returns null for an out-of-range index or when the image cannot be loaded, and in that case
	 * caches nothing, so a later call tries again.
	 */
	public final NinePatch getImage(int index) {
		if (index < 0 || index >= entryCount) {
			return null;
		}
		NinePatch entry = null;
		if (entryRefs[index] != null)
			entry = (NinePatch) entryRefs[index].get();
		if (entry == null) {
			entry = buildEntry(index);
			if (entry != null)
				entryRefs[index] = new WeakReference(entry);
		}
		return entry;
	}

	private NinePatch buildEntry(int entryIndex) {
		// isTiled, the cell size getters and isFlipped receive this image index, while the inset,
		// padding, column and row getters receive the entry index.
		int fileIndex = getImageIndex(entryIndex);
		boolean isTiled = isTiled(fileIndex);
		boolean hasInsets = hasInsets(entryIndex);
		int insetTop = 0;
		int insetRight = 0;
		int insetBottom = 0;
		int insetLeft = 0;
		Rect cutFrame = null;
		Image image = loadImage(fileIndex);
		NinePatch entry = null;
		if (image != null) {
			if (isTiled) {
				int cellWidth = getCellWidth(fileIndex);
				int cellHeight = getCellHeight(fileIndex);
				int column = getColumn(entryIndex);
				int row = getRow(entryIndex);
				// The frame is the cell at the given column and row; for example, with 16x16
				// cells, column 2 and row 1 give the frame (32, 16, 16, 16).
				cutFrame = new Rect(cellWidth * column, cellHeight * row,
						cellWidth, cellHeight);
			}
			if (hasInsets) {
				insetLeft = getInsetLeft(entryIndex);
				insetTop = getInsetTop(entryIndex);
				insetRight = getInsetRight(entryIndex);
				insetBottom = getInsetBottom(entryIndex);
			}
			entry = new NinePatch(image, cutFrame, insetLeft,
					insetTop, insetRight, insetBottom);
			if (hasPadding(entryIndex))
				entry.setMargins(getOffsetLeft(entryIndex),
						getOffsetTop(entryIndex), getOffsetRight(entryIndex),
						getOffsetBottom(entryIndex));
			if (isFlipped(fileIndex))
				entry.resetFrame();
		}
		return entry;
	}

	private Image loadImage(int index) {
		Image image = null;
		if (index < 0 || index >= imageCount) {
			return null;
		}
		// The counter rises only the first time an image is used since clearCounts, so it counts
		// distinct images, not calls.
		if (mruCounter != -1 && mruTimes[index] == 0) {
			mruCounter++;
		}
		mruTimes[index]++;
		// The weak reference is checked before taking the lock, so an image that is still
		// reachable is returned without locking.
		if (refCache[index] != null) {
			image = (Image) refCache[index].get();
		}
		if (image != null) {
			return image;
		}
		imageLock.lock();

		try {
			image = loadCachedImage(index);
			if (image != null) {
				return image;
			}
			String name = getImagePath(index);
			if (name == null) {
				return null;
			}
			image = loadImageFile(name);

			if (image != null) {
				refCache[index] = new WeakReference(image);
			}
			if (image != null) {
				// When more distinct images are in use than the LRU holds, it grows by the
				// difference; for example, a counter of 12 with maxSize 10 grows it by 2.
				int growCount = mruCounter - lruCache.maxSize;
				if (growCount > 0) {
					Log.write("grow mru to size = " + lruCache.maxSize + growCount);
					lruCache.growBy(growCount);
				}
				lruCache.put(index, image);
			}
		} finally {
			imageLock.unlock();
		}
		return image;
	}

	/**
	 * Returns null for a null or empty path, and also when Image.createImage throws, after logging
	 * the path and the exception.
	 */
	public static final Image loadImageFile(String path) {
		if (path == null || path.length() == 0)
			return null;
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			Log.write("Failed to load image: " + path);
			Log.writeException(e);
		}
		return null;
	}

}
