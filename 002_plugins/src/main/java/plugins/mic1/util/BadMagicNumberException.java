package plugins.mic1.util;

/**
 * Thrown when an IJVM file does not start with the IJVM magic number.
 */
public class BadMagicNumberException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * readMacStream puts the magic number it read into msg.
	 */
	public BadMagicNumberException(String msg) {
		super(msg);
	}
}
