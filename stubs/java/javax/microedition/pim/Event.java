// Stand-in for the JSR 75 PIM API (javax.microedition.pim.Event), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public interface Event extends PIMItem {
    int END = 102;
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;
    int SUMMARY = 107;
}
