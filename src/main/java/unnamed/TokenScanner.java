/*
 * Splits a range of a string into tokens by running a set of ChoiceItem matchers over it one
 * position at a time. At each position, matchers at depth 1 try to resolve. The first matcher at
 * depth 2 yields a token, unless an earlier matcher is still at depth 1 and the position is not
 * the last. After a token, or when no matcher is pending, all matchers are reset.
 */
package unnamed;

import java.util.Vector;

public final class TokenScanner {
   private TokenScanner() {
   }

   public static final Paintable[] tokenize(String input, ChoiceItem[] matchers, int from, int count) {
      Vector vector = new Vector();
      if(input != null && matchers != null && matchers.length > 0 && from <= input.length()) {
         // count is clipped to the end of the input; for example from 8 with count 5 on a
         // 10-character string scans positions 8 and 9.
         if(from + count > input.length()) {
            count = input.length() - from;
         }

         int x = from;
         int toIndex = from + count;
         resetAll(matchers);

         while(x < toIndex) {
            int index;
            for(index = 0; index < matchers.length; ++index) {
               int mode;
               if((mode = matchers[index].getDepth()) == 1) {
                  mode = matchers[index].resolve(input, x);
               }

               if(mode == 2) {
                  break;
               }
            }

            int pending = 0;
            int matched = 0;

            for(index = 0; index < matchers.length; ++index) {
               int mode = matchers[index].getDepth();


               if(mode == 1){
                  ++pending;
               }
               else if (mode == 2) {
                  if (pending != 0 && x != toIndex - 1) {
                     break;
                  }
                  Paintable token = matchers[index].createSpan();
                  resetAll(matchers);
                  // Scanning resumes one past the value the token's getHeight returns.
                  x = token.getHeight() + 1;
                  matched = 1;
                  vector.addElement(token);
                  break;
               }
            }

            if(matched == 0) {
               if(pending == 0) {
                  resetAll(matchers);
               }

               ++x;
            }
         }
      }

      int len = vector.size();
      Paintable[] tokens = new Paintable[len];

      for(int i = 0; i < len; ++i) {
         tokens[i] = (Paintable)vector.elementAt(i);
      }

      return tokens;
   }

   private static void resetAll(ChoiceItem[] matchers) {
      for(ChoiceItem matcher : matchers) {
         matcher.reset();
      }
   }
}
