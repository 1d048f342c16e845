// Stand-in for the JSR 75 PIM API (javax.microedition.pim.EventList), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event importEvent(Event item);
}
