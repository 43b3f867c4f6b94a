package garvivo.connect;

/**Thrown when a connection breaks the wiring rules
 * (input to output, even or contiguous bundles).
 */
public class BadConnectionException extends Exception {
   private static final long serialVersionUID = 1L;

   public BadConnectionException(String msg) {
      super(msg);
   }
}
