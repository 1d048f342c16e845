package unnamed;

/**
 * App-specific exception type that adds no fields.
 */
public final class SsmException extends AppException2 {
   public SsmException() {
   }

   public SsmException(String message) {
      super(message);
   }
}
