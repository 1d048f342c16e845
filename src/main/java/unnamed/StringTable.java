package unnamed;

import java.io.InputStream;

public final class StringTable extends BaseTable{

	/** Commonly used strings for all models, not language-specific. */
	private static final String[] commonStrings={
		"--",
		"Common",
		"", 
		"Key Codes", 
		"Pause",
		"Not implemented!",
		"Bypass SMS",
		"Flush to File",
		"Info",
		"v. ",
		"Start File Logging",
		"End File Logging",
		"Scroll to top",
		"Scroll to bottom",
		"Scroll Lock",
		"AM",
		"PM",
		"Change language",
		"Dump Properties",
		"You"
	};
		
	private static String[] loadedStrings;
	
	/**
	 * The class from which the language resources are fetched,
	 * set on first use inside loadLanguage().
	 */
	public static Class ownerClass;

	static {
		// Runs once when the class loads, so ServiceLocator must already have a language by then.
		initLanguage();
	}

	/**
	 * Returns the string at given UID. UIDs below 1000 are the common strings,
	 * the others are taken from the loaded language file.
	 * 
	 * @param uid
	 * @return the string translation, or "" for negative uids.
	 */
	public static final String getString(int uid){
		if(uid < 0){
			return "";
		}
		if(uid < 1000){
			// Indices past the end of commonStrings throw ArrayIndexOutOfBoundsException; only 0
			// to 19 exist.
			return commonStrings[uid];
		}
		// language specific strings
		return loadedStrings[uid - 1000];
	}

	/**
	 * Loads the strings of the configured UI language.
	 */
	private static void initLanguage(){
		loadLanguage(ServiceLocator.getInstance().getLanguage());
	}

	private StringTable(){}

	/**
	 * Tries towards different file names, if Finnish is chosen:
	 * <ol>
	 * <li> res_fi-FI.lang </li>
	 * <li> res_fi.lang </li>
	 * <li> res_en.lang </li>
	 * </ol>
	 * 
	 * @param language
	 */
	public static final void loadLanguage(String language){
		try {
			InputStream stream = null;
			if(ownerClass == null){
				ownerClass = StringTable.class;
			}
			stream = ownerClass.getResourceAsStream("/res_" + language + ".lang");
			if(stream == null){
				// Precondition: language has at least two characters, or substring throws and no
				// table is loaded.
				stream = ownerClass.getResourceAsStream("/res_" + language.substring(0, 2) + ".lang");
			}
			if(stream == null){
				// English is the last fallback; if it is missing too, loadedStrings keeps its
				// previous value, which is null on the first load.
				stream = ownerClass.getResourceAsStream("/res_en.lang");
			}
			if(stream != null){
				// first load the string count and allocate
				int stringCount = (stream.read() << 8) | stream.read();
				loadedStrings = new String[stringCount];
				for (int i = 0; i < stringCount; i++) {
					loadedStrings[i] = readLocalizedString(stream);
				}
				stream.close();
			}
		} catch (Exception e) {
			Log.writeError("Exception in readResource: ", e);
		}
	}

	/**
	 * Read a UTF-16 string, ending with '\t'. A backslash followed by 'n'
	 * gives a line break, followed by 'b' a line break only when
	 * Config.featureOn is set.
	 */
	private static String readLocalizedString(InputStream inputStream){
		boolean specialState = false;
		StringBuffer strBuf = new StringBuffer("");
		try{
			char c = 0;
			for( ; c  != '\t'; ){
				
				int h = inputStream.read();
				int l = inputStream.read();
				// Each character is two bytes, high byte first; bytes 0x00 0x41 give 'A'.
				c = (char) ((h << 8) | l);
				// A negative byte means end of stream; the string read so far is returned without
				// a terminator.
				if(h < 0 || l < 0 || c == '\t'){
					break;
				}
				if(c == '\\' && specialState == false){
					specialState = true;
					continue;
				}
				if(specialState){
					if(c == 'n'){
						strBuf.append('\n');
					} else if(c == 'b') {
						if(Config.featureOn){
						strBuf.append('\n');
						}
					}
					else {
						// An unknown escape drops the backslash and keeps the following character,
						// so a backslash pair gives one backslash.
						strBuf.append(c);
					}
				} else {
					strBuf.append(c);
				}
				// Any character ends the escape, so only the one right after a backslash is
				// special.
				specialState = false;
			}
		} catch (Exception e) {
			// a read error ends the string
		}
		return strBuf.toString();
	}
}
