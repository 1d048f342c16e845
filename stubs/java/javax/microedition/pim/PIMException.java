// Stand-in for the JSR 75 PIM API (javax.microedition.pim.PIMException), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public class PIMException extends Exception {
    /**
     * This stub keeps only a message; the JSR 75 PIMException also carries a reason code.
     */
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
