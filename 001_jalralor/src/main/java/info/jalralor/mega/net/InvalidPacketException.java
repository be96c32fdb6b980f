/*
 * Checked exception for a received packet that fails a check, such as carrying the wrong type.
 */
package info.jalralor.mega.net;

public class InvalidPacketException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPacketException(String message) {
		super(message);
	}
}
