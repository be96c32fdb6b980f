package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Triggers the siren with the signal code it plays (the service sends 7).
 */
@BinarySerializable
public class SirenPacket extends Packet {

	@Serialize(offset = 0)
	private final int signal;

	/**
	 * Package-private, so only this package builds siren requests.
	 */
	SirenPacket(int signal) {
		this.signal = signal;

		setPacketType(PacketType.TRIGGER_SIREN);
	}

	private SirenPacket() {
		signal = 0;
	}

	public int getSignal() {
		return signal;
	}
}
