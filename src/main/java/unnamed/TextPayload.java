/*
 * Payload subclass with no behaviour of its own; each constructor calls the matching Payload
 * constructor.
 */
package unnamed;

public final class TextPayload extends Payload {
   public TextPayload() {
      super();
   }

   public TextPayload(final String init) {
      super(init);
   }
}
