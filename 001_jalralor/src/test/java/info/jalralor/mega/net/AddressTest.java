/*
 * Checks parsing, printing and equality of IP and MAC addresses, rejection of malformed addresses
 * and out-of-range ports, and that IP bytes above 127 survive serialization unchanged.
 */
package info.jalralor.mega.net;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.binaryserializer.BinarySerializer;
import org.junit.jupiter.api.Test;

class AddressTest {

	@Test
	void parsesAndPrintsAddresses() {
		IpAddress ip = IpAddress.parse("192.168.0.200:4000");
		assertEquals(4000, ip.getPort());
		assertEquals("192.168.0.200:4000", ip.toString());
		// An address parsed without a port must equal ip, which has port 4000.
		assertEquals(IpAddress.parse("192.168.0.200"), ip);

		MacAddress mac = MacAddress.parse("00-1A-2B-3C-4D-5E");
		assertEquals("00:1a:2b:3c:4d:5e", mac.toString());
		// Dash-separated uppercase and colon-separated lowercase forms must parse to equal values.
		assertEquals(MacAddress.parse("00:1a:2b:3c:4d:5e"), mac);
	}

	@Test
	void refusesBadAddressesAndPorts() {
		assertThrows(IllegalArgumentException.class, () -> IpAddress.parse("1.2.3.256"));
		assertThrows(IllegalArgumentException.class, () -> IpAddress.parse("1.2.3.4:65536"));
		// Port 0 and an address with three parts are both rejected.
		assertFalse(IpAddress.isAddress("1.2.3.4:0"));
		assertFalse(IpAddress.isAddress("1.2.3"));
		assertThrows(IllegalArgumentException.class, () -> MacAddress.parse("00:1a:2b:3c:4d"));
	}

	@Test
	void bytesOver127StayUnsignedThroughBytes() throws Exception {
		byte[] bytes = BinarySerializer.serialize(IpAddress.parse("200.1.0.255"));
		// 200 and 255 are stored as the signed bytes -56 and -1 and must read back as 200 and 255.
		assertArrayEquals(new byte[] {(byte) 200, 1, 0, (byte) 255}, bytes);
		assertEquals("200.1.0.255", BinarySerializer.deserialize(bytes, IpAddress.class).toString());
	}
}
