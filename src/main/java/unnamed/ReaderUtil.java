/*
 * Static helper that opens a character Reader over a byte stream; the UTF-8 name match ignores
 * case, and InputStreamReader throws UnsupportedEncodingException for unknown names.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class ReaderUtil
{
    private ReaderUtil()
    {
    }
    
    // UTF-8 gets its own reader, any other charset goes through InputStreamReader
    public static final Reader openReader(InputStream input, String charsetName) throws UnsupportedEncodingException
    {
        Reader reader = null;
        if ("UTF-8".equalsIgnoreCase(charsetName))
        {
            reader = new InputReader(input);
        }
        else
        {
            reader = new InputStreamReader(input, charsetName);
        }
        return reader;
    }

}
