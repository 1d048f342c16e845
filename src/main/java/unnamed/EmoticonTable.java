/*
 * Builds a single, lazily created table of bracketed emoticon codes and fills it in once through
 * loadTable. getInstance creates and loads the table only after SsmIm reports that it has been
 * created, so the method returns null before then. Matching through the inherited trie is reported
 * as not case sensitive.
 */
package unnamed;

/**
 * Trie for parsing and rendering emoticon symbols into their corresponding
 * images and text.
 */
public final class EmoticonTable extends WordTrie {
   // Fields
   /** The singleton instance. */
   private static EmoticonTable instance;

   /**
    * Guards loadTable so that the arrays are built only once for this instance.
    */
   private boolean loaded = false;

   private void loadTable() {
      if (!loaded) {
         // Sets the inherited fields: a base index looked up from the image resources, and a count
         // of 57 that sizes both entry arrays.
         startIndex = ImageResources.getInstance().resolve(34, 10012);
         size = 57;
         entries = new char[size][];
         // altEntries is allocated with the same length, but its slots are left null here.
         altEntries = new char[size][];
         // Every slot from 0 to 56 receives one code, each wrapped in square brackets and stored
         // as a char array.
         entries[0] = "[(:]".toCharArray();
         entries[1] = "[x_x]".toCharArray();
         entries[2] = "[-_-]".toCharArray();
         entries[3] = "[):]".toCharArray();
         entries[4] = "[^^]".toCharArray();
         entries[5] = "[~_~]".toCharArray();
         entries[6] = "[*_*]".toCharArray();
         entries[7] = "[-_-*]".toCharArray();
         entries[8] = "[:>]".toCharArray();
         entries[9] = "[d:]".toCharArray();
         entries[10] = "[,_@]".toCharArray();
         entries[11] = "[T_T]".toCharArray();
         entries[12] = "[+-_-]".toCharArray();
         entries[13] = "[n@]".toCharArray();
         entries[14] = "[a*]".toCharArray();
         entries[15] = "[y8]".toCharArray();
         entries[16] = "[c~]".toCharArray();
         entries[17] = "[;;]".toCharArray();
         entries[18] = "[%]".toCharArray();
         entries[19] = "[m-\"-]".toCharArray();
         entries[20] = "[b-m-]".toCharArray();
         entries[21] = "[>:]".toCharArray();
         entries[22] = "[=:]".toCharArray();
         entries[23] = "[<((<]".toCharArray();
         entries[24] = "[{@}--]".toCharArray();
         entries[25] = "[9&7]".toCharArray();
         entries[26] = "[f&F]".toCharArray();
         entries[27] = "[g&S]".toCharArray();
         entries[28] = "[p_ _;]".toCharArray();
         entries[29] = "[r=3]".toCharArray();
         entries[30] = "[@]".toCharArray();
         entries[31] = "[8->]".toCharArray();
         entries[32] = "[\"o.o.]".toCharArray();
         entries[33] = "[k><]".toCharArray();
         entries[34] = "[s$]".toCharArray();
         entries[35] = "[z88]".toCharArray();
         entries[36] = "[5(ll)]".toCharArray();
         entries[37] = "[hm]".toCharArray();
         entries[38] = "[}}=]".toCharArray();
         entries[39] = "[o:]".toCharArray();
         entries[40] = "[$:]".toCharArray();
         entries[41] = "[u@--]".toCharArray();
         entries[42] = "[l3]".toCharArray();
         entries[43] = "[i*(((=]".toCharArray();
         entries[44] = "[7:]".toCharArray();
         entries[45] = "[6:]".toCharArray();
         entries[46] = "[4:]".toCharArray();
         entries[47] = "[w*]".toCharArray();
         entries[48] = "[1S2]".toCharArray();
         entries[49] = "[3S2]".toCharArray();
         entries[50] = "[2S2]".toCharArray();
         entries[51] = "[#]".toCharArray();
         entries[52] = "[..x]".toCharArray();
         entries[53] = "[eez]".toCharArray();
         entries[54] = "['-3-]".toCharArray();
         entries[55] = "[v]".toCharArray();
         entries[56] = "[j>_<]".toCharArray();
         // Set only after all 57 entries are in place, so a second call does not rebuild them.
         loaded = true;
      }
   }

   /** Returns the single instance of the table. */
   public static synchronized EmoticonTable getInstance() {
      // While SsmIm is not created, nothing is cached and null is returned, so a later call tries
      // again. The synchronized method keeps concurrent callers from building two instances.
      if (instance == null && SsmIm.isCreated()) {
         instance = new EmoticonTable();
         instance.loadTable();
      }
      return instance;
   }

   // Methods (WordTrie)
   public boolean isCaseSensitive() {
      // Always returns false, marking the codes as not case sensitive.
      return false;
   }
}
