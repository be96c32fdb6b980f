/*
 * Demonstrates parsing an address with a port and a MAC, and listing the formats allowed for one
 * datasource. It also round-trips two string packets through the serializer.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializer;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;

import java.util.Arrays;

/**
 * The library in a few lines: addresses, the format table, and packets to bytes and back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		IpAddress ip = IpAddress.parse("192.168.0.200:4000");
		MacAddress mac = MacAddress.parse("00-1A-2B-3C-4D-5E");
		System.out.println("IP " + ip + ", port " + ip.getPort() + "; MAC " + mac);

		System.out.println("Formats for " + Datasource.PERSISTENT_STRING_CASTRATED + ":");
		for (Format format : Format.getAvailableFormatsForDatasource(Datasource.PERSISTENT_STRING_CASTRATED)) {
			System.out.println("  " + format.getName() + " = " + format.getValue() + " (" + format + ")");
		}

		// Only the first two slots are filled. Printing three slots after the round trip shows
		// what an unfilled slot holds. The Cyrillic text exercises the single-byte charset.
		TransientShortStringPacket transientPacket = new TransientShortStringPacket(new byte[] {0, 7},
				new byte[] {(byte) Format.STR_LEFT.getValue(), (byte) Format.STR_HIGH_SPEED.getValue()},
				new String[] {"USD 92.50", "Курс ЦБ"});
		transientPacket.setMacAddress(mac);
		// bytes.length is the class's fixed size, whatever the lengths of the strings.
		byte[] bytes = BinarySerializer.serialize(transientPacket);
		TransientShortStringPacket t = BinarySerializer.deserialize(bytes, TransientShortStringPacket.class);
		System.out.println("Transient strings, " + bytes.length + " bytes: MAC " + t.getMacAddress() + ", idx "
				+ Arrays.toString(Arrays.copyOf(t.getIdx(), 3)) + ", profiles "
				+ Arrays.toString(Arrays.copyOf(t.getProfile(), 3)) + ", strings "
				+ Arrays.toString(Arrays.copyOf(t.getStrings(), 3)));

		PersistentShortStringPacket persistentPacket = new PersistentShortStringPacket(new byte[] {0},
				new byte[] {(byte) Format.STR_LSCROLL.getValue()}, new String[] {"Добро пожаловать"});
		bytes = BinarySerializer.serialize(persistentPacket);
		// The string comes back cut to maxLength bytes if its encoding was longer.
		PersistentShortStringPacket p = BinarySerializer.deserialize(bytes, PersistentShortStringPacket.class);
		System.out.println("Persistent strings, " + bytes.length + " bytes: type " + p.getPacketType() + ", idx "
				+ Arrays.toString(p.getIdx()) + ", first string \"" + p.getStrings()[0] + "\"");
	}
}
