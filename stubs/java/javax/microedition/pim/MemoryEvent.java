// Stand-in for a JSR 75 PIM calendar event held in memory (see MemoryPim).
package javax.microedition.pim;

class MemoryEvent extends MemoryItem implements Event {
}
