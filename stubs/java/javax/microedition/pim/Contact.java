// Stand-in for the JSR 75 PIM API (javax.microedition.pim.Contact), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;
    int ATTR_PREFERRED = 128;

    int getPreferredIndex(int field);
}
