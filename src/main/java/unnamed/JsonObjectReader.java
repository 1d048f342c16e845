package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Streams the elements of a top-level JSON array one object at a time. Text before the '[' is
 * collected in pending for build.
 */
public final class JsonObjectReader {

	private static final char SQUARE_BRACKET_OPEN = '[';
	private static final char SQUARE_BRACKET_CLOSE = ']';
	private static final char CURLY_BRACKET_OPEN = '{';
	private static final char CURLY_BRACKET_CLOSE = '}';
	private static final char BACK_SLASH = '\\';
	private static final char DOUBLE_QUOTE ='"';
	private static final char COMMA = ',';
	private static final char WHITESPACE = ' ';

    private final Reader reader;
    private StringBuffer pending = new StringBuffer(); 

	public boolean bracketFound = false;
	public boolean ended = false;
	public boolean finished = false;
	
    public JsonObjectReader(Reader reader) {
    	
        if (reader == null) {
            throw new NullPointerException("InputStream cannot be null here.");
        }
        this.reader = reader;
    }

    /**
     * Read the next enclosed JSON object from the reader and return it as a
     * String. Includes the opening and closing curly braces. This method removes
     * the object from the reader.
     *
     * @return the object as a String including opening and closing curly braces.
     *         If no data is available to parse a String, null is returned.
     * @throws java.io.IOException propagates exceptions from the underlying Reader
     */
    public final String readNext() throws IOException, JsonException {
    	
    	if (ended || finished) {
    		return null;
    	}
    	if (!bracketFound) {
    		readPrefix();
    		if (ended) {
    			return null;
    		}
    		if (!bracketFound) {
    			return null;
    		}else if(finished) {
    			return null;
    		}
    	}
        return readObject();
    }
    
    private void readPrefix() throws IOException {
    	    	
    	int i;
    	
        while ((i = reader.read()) != -1) {
        	
        	 char ch = (char)i;
        	 if (ch == SQUARE_BRACKET_OPEN) {
        		 bracketFound = true;
        		 // An invalid string placeholder followed by a comma is added to pending, so the
        		 // prefix text and the rest of the input are kept apart when build parses pending.
        		 pending.append("\"INVALID\"").append(COMMA).append(WHITESPACE);
                return;   
        	 }
        	 pending.append((char)i);
        }
        ended=true;
    }
    
    private String readObject() throws IOException {

        // Active object being read
    	StringBuffer sb = new StringBuffer();
    	
        int braceCount=0;
        // to look for opening and closing curly braces "{}"
        int closeCount=0;

        // to look for start quote and then ignore everything until trailing quote (")
        boolean inString = false;
        int i;
        while ((i = reader.read()) != -1) {

            char ch = (char)i;

            // Commas at depth zero with only ']' or whitespace before them are skipped so each result
            // starts at its '{'; commas between the members after the array are kept.
            if ((braceCount == 0) && (ch == COMMA)
            		&& sb.toString().replace(SQUARE_BRACKET_CLOSE, WHITESPACE).trim().length() == 0) {
				continue;
			// Process start quote
            } else if (inString == false && ch == DOUBLE_QUOTE) {
                // Need to make sure the quote isn't escaped using backslash.
            	if (!isEscaped(sb)) {
                	inString = true;
                }
            	// While in the middle of parsing a string, keep adding all characters
            	// even curly braces = no special handling for quoted string values.
            	sb.append(ch);
                // Process closing quote
            } else if (inString == true && ch == DOUBLE_QUOTE) {
            	if (!isEscaped(sb)) {
                	inString = false;
            	}
            	// While in the middle of parsing a string, keep adding all characters
            	// even curly braces = no special handling for quoted string values.
            	sb.append(ch);
                // While parsing a string, process all characters
            } else if (inString == true && ch!=DOUBLE_QUOTE) {
            	// While in the middle of parsing a string, keep adding all characters
            	// even curly braces = no special handling for quoted string values.
            	sb.append(ch);
            } else if (ch == CURLY_BRACKET_OPEN) {
            	braceCount++;
            	sb.append(ch);
            } else if (ch == CURLY_BRACKET_CLOSE) {
            	closeCount++;
            	sb.append(ch);
            } else {
                sb.append(ch);
            }            
            // Opening and closing braces are counted without nesting order; the object ends when
            // the counts match.
            if(braceCount>0 && braceCount==closeCount) {
            	return sb.toString();
            }
            
        }
        // On end of input, the leftover text loses its leading ']' and whitespace and is added to
        // pending for build.
        while(sb.length()>0 && 
        		(sb.charAt(0)==SQUARE_BRACKET_CLOSE || 
        		sb.charAt(0) <= WHITESPACE)) {
        	
        	sb.deleteCharAt(0);
        }
    	pending.append(sb);
        return null;
    }
    
    /**
     * Check the current contents of the character stream for a trailing
     * backslash indicating the last character is escaped. Note that if this
     * reader encounters invalid json strings like "\", the reader checks if the
     * string is "\" or if the first character is the backslash.
     *
     */
    
    private boolean isEscaped(StringBuffer characters) {
        
    	int len;
        
    	if (((len = characters.length()) == 0) || (characters.charAt(len-1) != BACK_SLASH)) {
        	return false;
        }else if (len == 1 && characters.charAt(0) == BACK_SLASH) {
    		// Unusual case: current character is backslash, but there aren't any
    		// previous characters so we don't know if it's escaped. Handle special case
    		// of just "\" or a String like "\a" which would be invalid json anyway.
    		return true;
    	} 
    	int count = 0;
    	// Counts the run of backslashes before the quote; an odd count means the quote is escaped.
    	// A run that reaches index 0 returns false.
    	for (int i = len-1; ; i--) {
    		// Reaching the start of the buffer counts as not escaped
    		if (i <= 0) {
    			return false;
    		}
    		if (characters.charAt(i) == BACK_SLASH) {
    			++count;
    		}else {
    			break;
    		}
    	}
    	if (count > 0) {
    		return((count % 2) != 0);
    	}
    	return false;      	
	}
    
    /**
     * Returns null when nothing was collected.
     */
    public final JsonObject build() throws JsonException {
    	
    	if (StringUtil.isEmpty(pending.toString())) {
    		return null;
    	}
    	return new JsonObject(pending.toString());
    }
    
}
