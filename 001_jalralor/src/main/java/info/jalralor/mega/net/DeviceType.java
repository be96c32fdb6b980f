/*
 * Two device kinds. DeviceId and UDPClient accept a DeviceType but do not read it.
 */
package info.jalralor.mega.net;

public enum DeviceType {
	MEGA_BOARD,
	CURRENCY_RATE_BOARD
}
