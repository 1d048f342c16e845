package unnamed;

/**
 * Reports whether something is ready and whether it is active.
 */
public interface Readiness {
   boolean isReady();

   boolean isActive();
}
