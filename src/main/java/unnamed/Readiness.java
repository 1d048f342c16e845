package unnamed;

/**
 * Reports whether something is ready and whether it is closed.
 */
public interface Readiness {
   boolean isReady();

   boolean isClosed();
}
