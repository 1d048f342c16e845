package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Text key that is compared by matching it against another key's text,
 * in which '\ue400' works as a wildcard.
 */
public final class CollationKey extends RecordBase {

	public static final ValueHolder factory = new ValueHolder() {
		
		public final RecordBase getValue() {
			// The shared factory makes case-insensitive keys.
			return new CollationKey(true);
		}
		
		public final RecordBase setValue(RecordBase record) {
			return new CollationKey((CollationKey) record);
		}
	};
	
	public String text="";
	private boolean ignoreCase=false;

	static {
		// a case-sensitive factory, created but not kept
		new ValueHolder() {
			
			public final RecordBase getValue() {
				return new CollationKey(false);
			}
			
			public final RecordBase setValue(RecordBase record) {
				return new CollationKey((CollationKey) record);
			}
		};
	}
	
	public CollationKey(boolean ignoreCase) {
		this.ignoreCase=ignoreCase;
	}
	
	public CollationKey(CollationKey collationKey) {
		super(collationKey);
		this.ignoreCase = collationKey.ignoreCase;
		text=collationKey.text;
	}

	public final int compareTo(RecordBase o) {
		if(o==this) {
			return 0;
		}
		if(!(o instanceof CollationKey)) {
			throw new IllegalArgumentException();
		}
		CollationKey key=(CollationKey)o;
		
		// this text is matched against the other key's text as pattern
		String txt=text;
		String txt2=key.text;

		int idx=0; // position in the pattern
		int ptx=0; // position in this text
		int ptxr=-1; // position of the last wildcard in the pattern
		
		char ctx=charAtFolded(txt2,idx);
		char ctx2=charAtFolded(txt,ptx);
		while(true) {
			// Pattern used up; a leftover text is less than the pattern only if a wildcard was
			// seen.
			if(ctx == 0) {
				if(ctx2 == 0) {
					return 0;
				} else {
					if(ptxr>-1) {
						return -1;
					} else {
						// ctx is 0 here, so this branch always returns 2.
						if(ctx>ctx2) {
							return -2;
						} else {
							return 2;
						}
					}
				}
			} else if(ctx==0xe400) {
				// skip the wildcards, remembering the last one
				while(ctx==0xe400) {
					ptxr=idx++;
					ctx=charAtFolded(txt2,idx);
				}
				
				if(ctx==ctx2) {
					if(ctx2 == 0) {
						return 0;
					} 
					idx++;
				} else {
					if(ctx2 == 0) {
						return 1;
					}
					// A pattern ending in a wildcard matches any remaining text.
					if(ctx == 0) {
						return 0;
					}
				}
			} else {
				if((ctx)==ctx2)  {
					idx++;
				} else {
					if(ptxr>-1) {
						if(ctx2 == 0) {
							return 1;
						}
						// retry the pattern from the last wildcard
						idx=ptxr;
					} else {
						// Without a wildcard the result is plus or minus 2 by the first differing
						// character.
						if(ctx<ctx2) {
							return 2;
						} else {
							return -2;
						}
					}
				}
			}
			
			ptx++;
			ctx2=charAtFolded(txt,ptx);
			ctx=charAtFolded(txt2,idx);
		}
	}

	private char charAtFolded(String key, int i){ // an 0-index i
		// Index equal to the length yields '\0' as end marker; a larger index throws.
		char ctx  =(i==key.length())?'\0':key.charAt(i);
			// The wildcard is never folded, so it stays recognisable when ignoring case.
			if(ignoreCase && ctx!=0xe400) ctx=Character.toLowerCase(ctx);
			return ctx;
	}

	/** Tests whether the text contains the wildcard character. */
	public final boolean isComplete() {
		boolean isComplete;
		int at = text.indexOf('\ue400');
		if(at >= 0){
			isComplete = true;
		} else {
			isComplete = false;
		}
		
		return isComplete;
	}

	public final void copyFrom(RecordBase o) {
		if(o instanceof CollationKey == false) {
			throw new IllegalArgumentException();
		}
		CollationKey key=(CollationKey)o;
		// ignoreCase is not copied; the key keeps its own case mode.
		this.text=key.text;
	}

	public final Object getKey() {
		return text;
	}

	public final void readExtra(DataInput in) throws IOException {
		text=in.readUTF();
	}

	public final void writeExtra(DataOutput out) throws IOException {
		out.writeUTF(text);
	}
}
