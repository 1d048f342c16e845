// Stand-in for the JSR 75 PIM API (javax.microedition.pim.PIMList), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    String getName();

    void close() throws PIMException;

    Enumeration items() throws PIMException;

    int getFieldDataType(int field);
}
