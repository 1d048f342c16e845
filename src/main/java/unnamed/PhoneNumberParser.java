/*
 * resolve is fed one character at a time and acts only in state 1, where it collects characters
 * that could belong to a number in buffer and the dialable ones in digits. State 2 means a number
 * was found, and createSpan then wraps the buffered text and its digits in a labeled span. State 0
 * means the run was rejected and its buffers cleared. reset clears both this parser's state and
 * the base state.
 */
package unnamed;

/**
 * Parses phone number strings (possibly in international format), buffering up
 * characters until a number is detected.
 */
public final class PhoneNumberParser extends AbstractFieldEncoder {
    /**
     * Set after a separator, so two separators in a row end the run; the next digit clears it.
     */
    private boolean separatorPending;
    /**
     * Set after ')' so that one space may follow it even though a separator is pending.
     */
    private boolean closeParenSeen;
    private StringBuffer digits;
    /**
     * Counts only 0-9, not * or #, because detection needs more than four real digits.
     */
    private int digitCount;

    /**
     * Creates a span from the buffered characters.
     */
    public final Paintable createSpan() {
        // Only a completed number (state 2) yields a span, styled with the base class style and
        // colour; in any other state null is returned.
        if (this.depth == 2) {
            BaseItem label = new LabeledSpan(this.buffer.toString(), this.digits.toString(), this.start, this.end);
            label.fontSize = super.style;
            label.color = super.color;
            return label;
        } else {
            return null;
        }
    }

    public PhoneNumberParser() {
        this.separatorPending = false;
        this.closeParenSeen = false;
        this.digits = new StringBuffer();
    }

    public PhoneNumberParser(int mode) {
        super(mode);
        this.separatorPending = false;
        this.closeParenSeen = false;
        this.digits = new StringBuffer();
    }

    public final int resolve(String s, int offset) {
        if (this.depth == 1) {
            char ch = s.charAt(offset);
            // Digits plus * and # extend the number; an empty buffer means this character would
            // start a new run.
            boolean isLegalChar = "1234567890*#".indexOf(ch) != -1;
            boolean isLegalStartChar = (this.buffer.length() == 0);
            if (isLegalChar) {
                this.buffer.append(ch);
                if (isLegalStartChar) {
                    this.start = offset;
                }

                this.end = offset;
                this.digits.append(ch);
                this.depth = 1;
                this.separatorPending = false;
                this.closeParenSeen = false;
                if (ch >= 48 && ch <= 57) {
                    ++this.digitCount;
                }

                // At the end of the string, a run with 5 to 31 dialable characters and at least 5
                // real digits is accepted at once, since no later character will end it.
                if ((offset == s.length() - 1) && (this.digits.length() > 4) && (this.digits.length() < 32) && (this.digitCount > 4)) {
                    this.depth = 2;


                }
            } else {

                // Inside a run, parentheses, dash, dot and space count as separators; at the start
                // only '(' and '+' may open a run.
                boolean isSep = "()-. ".indexOf(ch) != -1 && !isLegalStartChar;
                if (!isSep && "(+".indexOf(ch) != -1 && isLegalStartChar) {
                    isSep = true;
                }

                if (isSep && !this.separatorPending) {
                    this.buffer.append(ch);
                    // '+' is also kept in digits so that an international prefix is preserved.
                    if ("+".indexOf(ch) != -1) {
                        this.digits.append(ch);
                    }

                    if (isLegalStartChar) {
                        this.start = offset;
                    }

                    this.end = offset;
                    this.separatorPending = true;
                    if (ch == ')') {
                        this.closeParenSeen = true;
                    }
                } else if ((ch == ' ') && this.closeParenSeen) {
                    this.closeParenSeen = false;
                    this.separatorPending = true;
                    this.buffer.append(ch);
                    this.end = offset;
                } else if ((this.digits.length() > 4) && (this.digits.length() < 32) && (this.digitCount > 4)) {
                    this.depth = 2;


                    // drop a trailing separator from the detected number
                    if (this.separatorPending) {
                        // Example: "555-1234-" followed by a letter drops the last '-', so the
                        // span ends at '4'.
                        --this.end;
                        this.buffer.deleteCharAt(this.buffer.length() - 1);
                    }
                } else {

                    // Too short to count: everything is cleared, and state 0 reports that no
                    // number was found.
                    this.buffer.delete(0, this.buffer.length());
                    this.digits.delete(0, this.digits.length());
                    this.digitCount = 0;
                    this.depth = 0;
                }
            }
        }
        return this.depth;
    }

    @Override
    public final void reset() {
        super.reset();
        this.separatorPending = false;
        this.closeParenSeen = false;
        this.digits.delete(0, this.digits.length());
        this.digitCount = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        // Every instance of this parser compares equal to every other one.
        return obj instanceof PhoneNumberParser;
    }
}
