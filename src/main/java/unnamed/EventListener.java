/*
 * Callback that receives an event type, an integer value and a TextEditor.
 */
package unnamed;

public interface EventListener {
   void onEvent(int type, int value, TextEditor event);
}
