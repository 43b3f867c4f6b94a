/*
 * Checked exception that carries only a message string.
 */
package garvivo.util;

public class IncompatableException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatableException( String string ) {
	super(string);
    }

}
