/*
 * Holds rows of words in entries, optional alternates in altEntries and per-row case flags.
 * createMatcher returns a matcher fed text one character at a time through resolve; it reports 1
 * while scanning, 2 once a word is recognised and 0 once it gives up, and createSpan turns the
 * chosen word into a StyleRun. The same object also paints the image at startIndex from
 * ImageResources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class WordTrie
{

    public final ChoiceItem createMatcher()
    {

        // Matches the entries and alternate entries against text fed one character at a time
        class Matcher implements ChoiceItem
        {

            private WordTrie owner;
            private WordTrie trie;
            /**
             * Per row, column 0 for entries and 1 for altEntries: matched counts characters
             * matched so far and starts holds the text index where that run began, -1 when none.
             */
            private int matched[][];
            private int starts[][];
            private int matchEnd;
            private int state;
            private int matchRow;
            private int matchCol;
            private int totalSlots;
            private int completed;
            private int mismatches;
            private boolean matchedWhitespace;

            public final boolean equals(Object obj)
            {
                boolean flag = false;
                if(obj instanceof Matcher)
                {
                    Matcher matcher = (Matcher)obj;
                    flag = matcher.trie.equals(trie);
                }
                return flag;
            }

            public final Paintable createSpan()
            {
                if(state == 2)
                {
                    int i = starts[matchRow][matchCol];
                    char ac[][] = matchCol != 0 ? trie.altEntries : trie.entries;
                    return new StyleRun(trie, matchRow, i, ac[matchRow].length);
                } else
                {
                    return null;
                }
            }

            public final int resolve(String s, int i)
            {
                // Only state 1 does work, so after 2 or 0 reset must run before scanning again.
                if(state == 1)
                {
                    char c;
                    boolean flag = StringUtil.isWhitespace(c = s.charAt(i));
                    boolean flag1 = i == s.length() - 1;
                    mismatches = 0;
                    completed = 0;
                    matchEnd = -1;
                    matchedWhitespace = false;
                    advance(c, i, trie.entries, 0, flag);
                    advance(c, i, trie.altEntries, 1, flag);
                    // Stops once some word is complete and every slot has completed or missed on
                    // this character, or a word ended before i, or the character is whitespace no
                    // word consumed, or i is the last index. With one entry 'hi', a null alternate
                    // and text 'hi there', index 1 gives 1 + 0 = totalSlots, so state becomes 2.
                    if(completed > 0 && (mismatches + completed == totalSlots || matchEnd >= 0 && matchEnd < i || flag && !matchedWhitespace || flag1))
                    {
                        int j = 0;
                        int k = trie.size;
                        // Longest complete word wins; with >= a later row wins a tie and an
                        // alternate beats an entry of equal length.
                        for(int l = 0; l < k; l++)
                            if(matched[l][0] == trie.entries[l].length && trie.entries[l].length >= j)
                            {
                                matchRow = l;
                                matchCol = 0;
                                j = trie.entries[l].length;
                            }

                        if(trie.altEntries != null)
                        {
                            for(int j1 = 0; j1 < k; j1++)
                                if(trie.altEntries[j1] != null && matched[j1][1] == trie.altEntries[j1].length && trie.altEntries[j1].length >= j)
                                {
                                    matchRow = j1;
                                    matchCol = 1;
                                    j = trie.altEntries[j1].length;
                                }

                        }
                        state = 2;
                    }
                    // Unconsumed whitespace with no complete word ends the scan as state 0.
                    if(state == 1 && flag && !matchedWhitespace)
                        state = 0;
                }
                return state;
            }

            private void advance(char c, int i, char ac[][], int k, boolean flag)
            {
                int l = trie.size;
                boolean flag1 = trie.isCaseSensitive();
                char c1 = Character.toUpperCase(c);
                for(int i1 = 0; i1 < l; i1++)
                {
                    int j = matched[i1][k];
                    if(ac[i1] == null)
                        continue;
                    if(j < ac[i1].length)
                    {
                        char c2 = ac[i1][j];
                        char c3;
                        // Both sides are upper-cased when the table is not case sensitive or the
                        // row's caseSensitiveFlags entry is false.
                        if(!flag1 || owner.caseSensitiveFlags != null && !owner.caseSensitiveFlags[i1])
                        {
                            c3 = c1;
                            c2 = Character.toUpperCase(c2);
                        } else
                        {
                            c3 = c;
                        }
                        if(c3 == c2)
                        {
                            if(j == 0)
                                starts[i1][k] = i;
                            matched[i1][k]++;
                            if(flag)
                                matchedWhitespace = true;
                            if(matched[i1][k] == ac[i1].length)
                            {
                                completed++;
                                matchEnd = Math.max(matchEnd, starts[i1][k] + ac[i1].length - 1);
                            }
                        } else
                        if(c3 == ac[i1][0])
                        {
                            // On a miss the run restarts at 1 when the character equals the row's
                            // first character, so in a case-sensitive row 'aab' still finds 'ab'
                            // at index 1; otherwise it drops to 0.
                            matched[i1][k] = 1;
                            starts[i1][k] = i;
                            mismatches++;
                        } else
                        {
                            matched[i1][k] = 0;
                            mismatches++;
                        }
                    } else
                    {
                        // A complete row counts as completed again on every later character, which
                        // lets resolve see a word that ended before i.
                        completed++;
                        matchEnd = Math.max(matchEnd, starts[i1][k] + ac[i1].length - 1);
                    }
                }

            }

            public final int getDepth()
            {
                return state;
            }

            public final void reset()
            {
                int i = trie.size;
                for(int j = 0; j < i; j++)
                {
                    matched[j][0] = 0;
                    matched[j][1] = 0;
                    starts[j][0] = -1;
                    starts[j][1] = -1;
                }

                state = 1;
                matchRow = -1;
            }

            
            {
                owner = WordTrie.this;
                state = 1;
                matchRow = -1;
                matchCol = -1;
                totalSlots = 0;
                trie = WordTrie.this;
                // Arrays are sized and totalSlots counted here, so the table must be filled before
                // createMatcher; rows added later are not seen.
                int i = trie.size;
                matched = new int[i][2];
                starts = new int[i][2];
                for(int j = 0; j < i; j++)
                {
                    if(trie.entries[j] != null)
                        totalSlots++;
                    if(trie.altEntries != null && trie.altEntries[j] != null)
                        totalSlots++;
                }

                reset();
            }
        }

        return new Matcher();
    }

    public abstract boolean isCaseSensitive();

    /**
     * Returns a new String copied from row i, or null outside 0 to size-1.
     */
    public final String getWord(int i)
    {
        String s = null;
        if(i >= 0 && i < size)
            s = new String(entries[i]);
        return s;
    }

    public final int getWidth()
    {
        // Size and painting use the image at startIndex; drawing offsets are always zero.
        return ImageResources.getInstance().getWidth(startIndex);
    }

    public final int getHeight()
    {
        return ImageResources.getInstance().getHeight(startIndex);
    }

    public final int getOffsetX()
    {
        return 0;
    }

    public final int getOffsetY()
    {
        return 0;
    }

    public final void paint(Graphics g, int i, int j, int k)
    {
        NinePatch ninepatch = null;
        // Selects frame i, then draws at j, k; nothing is painted when no image exists.
        if((ninepatch = ImageResources.getInstance().getImage(startIndex)) != null)
        {
            ninepatch.setFrame(i);
            ninepatch.paint(g, j, k);
        }
    }

    public WordTrie()
    {
        startIndex = 0;
        size = 0;
        entries = null;
        altEntries = null;
        caseSensitiveFlags = null;
    }

    public int startIndex;
    /**
     * The matcher and getWord index rows below size, so entries, and altEntries and
     * caseSensitiveFlags when set, need at least size rows.
     */
    public int size;
    public char entries[][];
    public char altEntries[][];
    public boolean caseSensitiveFlags[];
}
