// Stand-in for the JSR 75 PIM API (javax.microedition.pim.PIMItem), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;

    int[] getFields();

    int countValues(int field);

    String getString(int field, int index);

    long getDate(int field, int index);

    int getInt(int field, int index);

    boolean getBoolean(int field, int index);

    byte[] getBinary(int field, int index);

    void commit() throws PIMException;
}
