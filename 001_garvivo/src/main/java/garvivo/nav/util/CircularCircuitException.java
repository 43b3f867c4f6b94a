/*
 * A checked exception whose only state is the message given to its constructor.
 */
package garvivo.nav.util;

public class CircularCircuitException extends Exception {
    private static final long serialVersionUID = 1L;

    public CircularCircuitException(String string) {
        super(string);
    }

}
