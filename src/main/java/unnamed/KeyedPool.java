package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Pool of UI {@link Section}s.
 */
public final class KeyedPool {
	// instance data
	private Hashtable entries = new Hashtable( 5 );

	/**
	 * Returns the first pooled section under the specified title without
	 * removing it from the pool.
	 * 
	 * @param title Section title or identifier.
	 * 
	 * @return The first pooled {@link Section}, or <code>null</code> if none.
	 * 
	 * @see KeyedPool#remove(Section)
	 */
	public final Section peek( String title ) {
		// A title with no list, or with an empty list, gives null.
		Section sect = null;

		final Vector list = (Vector) entries.get( title );
		if( list != null && list.size() > 0 ) {
			sect = (Section) list.elementAt( 0 );
		}

		return sect;
	}

	/**
	 * Works like {@link #peek(String)}; Additionally removes the returned
	 * section from its pool.
	 * 
	 * @param title Section title or identifier.
	 * 
	 * @return The first pooled {@link Section}, or <code>null</code> if none.
	 */
	public final Section poll( String title ) {
		Section sect = null;

		final Vector list = (Vector) entries.get( title );
		if( list != null && list.size() > 0 ) {
			sect = (Section) list.elementAt( 0 );
			// Entries are taken from the front, so sections leave in the order they were added.
			list.removeElementAt( 0 );
		}

		return sect;
	}

	/**
	 * Removes the argument section from the pool under its title. This method
	 * returns the argument section to make it easier for users to chain
	 * invocations inline of previous <code>peek</code> calls.
	 * 
	 * @param sect Section to remove from the pool.
	 * @return Limited convenience return value.
	 */
	public final Section remove( Section sect ) {
		Vector list = null;
		String title = null;

		if( sect != null ) {
			title = sect.title;
			// Sections with an empty title are never pooled, so there is nothing to look up for
			// them.
			if( !StringUtil.isEmpty( title ) ) {
				list = (Vector) entries.get( title );
			}

			if( list != null )
				list.removeElement( sect );
		}

		return sect;
	}

	/**
	 * Adds the argument section to the pool if it is non-null, has a non-empty
	 * section title, the same section instance is not already in the pool, and
	 * fewer than 40 sections are pooled under its title.
	 * 
	 * @param sect Section being added.
	 * @return <code>true</code> if the section was added succesfully.
	 */
	public final boolean add( Section sect ) {
		boolean pooled = false;

		String title = null;
		Vector list = null;

		if( sect != null ) {
			title = sect.title;
			if( !StringUtil.isEmpty( title ) ) {

				list = (Vector) entries.get( title );

				// An empty list is swapped for a new one so that empty lists do not linger.
				if( list == null || list.size() < 1 ) {
					list = new Vector( 5, 5 );
					entries.put( title, list );
				}
				// Each title holds at most 40 sections; beyond that, add returns false and the
				// pool stays unchanged.
				if( !list.contains( sect ) && list.size() < 40 ) {
					list.addElement( sect );
					pooled = true;
				}
			}
		}

		return pooled;
	}

	/**
	 * Removes all section entries from the pool and resets the same.
	 */
	public final void clear() {
		entries.clear();
	}

	public KeyedPool() {}
}
