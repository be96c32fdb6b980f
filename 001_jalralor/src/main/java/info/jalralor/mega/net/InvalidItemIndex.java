/*
 * Holds the byte and short values that mark an unused index slot; the private constructor prevents
 * instances.
 */
package info.jalralor.mega.net;

public class InvalidItemIndex {
		
	public static final Byte BYTE_VALUE = (byte)0xFF;
	public static final Short SHORT_VALUE = (short)0xFFFF;
	
	private InvalidItemIndex() {
		
	}

}
