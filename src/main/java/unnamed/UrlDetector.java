package unnamed;

public final class UrlDetector extends AbstractFieldEncoder {
   private final String[] prefixes;
   /**
    * For each prefix: the index of the next character to match, -1 once ruled out, or the prefix
    * length once complete.
    */
   private int[] matchPositions;
   /**
    * Index of the last dot seen after the prefix; -1 means none has been seen yet.
    */
   private int dotIndex;

   public UrlDetector() {
      this.prefixes = new String[]{"http://", "https://", "www."};
      this.matchPositions = new int[this.prefixes.length];
      this.dotIndex = -1;
   }

   public UrlDetector(int value) {
      super(value);
      this.prefixes = new String[]{"http://", "https://", "www."};
      this.matchPositions = new int[this.prefixes.length];
      this.dotIndex = -1;
   }

   /**
    * Only a finished match (depth 2) yields an item; any other state gives null.
    */
   public final Paintable createSpan() {
      if(this.depth == 2) {
         BaseItem item;
         (item = new LabelledItem(this.buffer.toString(), this.start, this.end)).fontSize = this.style;
         item.color = this.color;
         return item;
      } else {
         return null;
      }
   }

   public final int resolve(String text, int index) {
      if(this.depth == 1) {
         int count = this.prefixes.length;
         String matchedPrefix = null;
         char ch = text.charAt(index);

         for(int p = 0; p < count; ++p) {
            if(this.matchPositions[p] >= this.prefixes[p].length()) {
               matchedPrefix = this.prefixes[p];
               break;
            }
         }

         int length = this.buffer.length();
         if(matchedPrefix != null) {
            // a prefix is complete: collect the rest of the URL up to a separator
            if(ch == '.') {
               if(length == matchedPrefix.length()) {
                  this.depth = 0;
               } else {
                  this.dotIndex = index;
               }
            }

            // CR, LF, space, tab, non-breaking space and comma end the URL. Without a dot after
            // the prefix the match is dropped.
            if(ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t' && ch != '\u00a0' && ch != ',') {
               if(index == text.length() - 1) {
                  if(this.dotIndex != -1) {
                     this.depth = 2;
                     this.end = index;
                  } else {
                     this.depth = 0;
                  }

                  this.buffer.append(ch);
               } else {
                  this.buffer.append(ch);
               }
            } else if(this.dotIndex != -1) {
               this.depth = 2;
               // The separator is not part of the URL, so end stops one position before it.
               this.end = index - 1;
            } else {
               this.depth = 0;
            }
         } else {
            // still matching one of the prefixes
            char lower = Character.toLowerCase(ch);
            boolean matched = false;

            for(int p = 0; p < count; ++p) {
               if(this.matchPositions[p] != -1) {
                  if(lower == this.prefixes[p].charAt(this.matchPositions[p])) {
                     matched = true;
                     ++this.matchPositions[p];
                     if(this.matchPositions[p] == this.prefixes[p].length()) {
                        this.start = index - this.prefixes[p].length() + 1;
                        this.depth = 1;
                        break;
                     }
                  } else {
                     this.matchPositions[p] = -1;
                  }
               }
            }

            if(matched) {
               this.buffer.append(ch);
            } else if(ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t' && ch != '\u00a0' && ch != ',') {
               // A non-separator that fits no prefix restarts matching, and each prefix that
               // begins with this character resumes at position 1.
               this.reset();

               for(int p = 0; p < count; ++p) {
                  if(lower == this.prefixes[p].charAt(0)) {
                     this.matchPositions[p] = 1;
                  }
               }
            } else {
               this.depth = 0;
            }
         }
      }

      return this.depth;
   }

   public final void reset() {
      super.reset();
      int count = this.prefixes.length;

      for(int p = 0; p < count; ++p) {
         this.matchPositions[p] = 0;
      }

      this.dotIndex = -1;
   }

   /**
    * Any two UrlDetector objects compare equal, whatever their state.
    */
   public final boolean equals(Object other) {
      return other instanceof UrlDetector;
   }
}
