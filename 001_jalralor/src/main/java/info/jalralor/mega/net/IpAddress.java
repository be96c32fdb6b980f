/*
 * Holds an IPv4 address as four bytes plus an optional port, where -1 means no port. parse and
 * isAddress accept dotted text with spaces allowed around each octet and an optional ":port"
 * suffix. Only the byte array carries the Serialize annotation. Equality and the hash code use the
 * bytes alone, so the same address with two different ports counts as equal. convertToInetAddress
 * passes the bytes to Inet4Address.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@BinarySerializable
public class IpAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int SIZE = 4;

	@Serialize(offset = 1, itemCount = SIZE)
	private final byte[] bytes;
	private int port = -1;
	
	/* x = \\s*([0-9]{1,3})\\s* */
	private static final Pattern IP_PATTERN = Pattern.compile(
			"^" + "\\s*([0-9]{1,3})\\s*" + "\\." + "\\s*([0-9]{1,3})\\s*" + "\\." + "\\s*([0-9]{1,3})\\s*" + "\\."
			+ "\\s*([0-9]{1,3})\\s*" + "$");

	/**
	 * This value is built by parse, so IP_PATTERN must be declared above it: static fields
	 * initialize in text order, and a pattern declared later would still be null here.
	 */
	public static final IpAddress broadcastAddress = parse("255.255.255.255");
	
	/**
	 * Copies the first four bytes, so later changes to the caller's array don't reach this
	 * address. An array shorter than four bytes throws.
	 */
	IpAddress(byte[] bytes, int port) {
		super();
		this.bytes = new byte[SIZE];
		System.arraycopy(bytes, 0, this.bytes, 0, SIZE);
		this.port = port;
	}
	
	private IpAddress() { bytes = null; }
		
	InetAddress convertToInetAddress() {
		try {
			return Inet4Address.getByAddress(bytes);
		} catch (UnknownHostException ignore) {
			throw new RuntimeException("No such host");
		}		
	}
		
	@Override
	public int hashCode() {
		final int prime = 41;
		int result = 7;
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		IpAddress other = (IpAddress) obj;
		
		if (!Arrays.equals(bytes, other.bytes))
			return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		return FormatHelper.formatAddress(bytes, "%d", ".") 
				+ (port == -1 ? "" : ":" + String.valueOf(port));
	}
		
	public static boolean isAddress(String s) {
		if (s.contains(":")) {
			String port = s.split(":")[1];
			int prt = Integer.parseInt(port);
			if ((prt <= 0) || (prt > 65535)) {
				return false;
			}
			
			s = s.split(":")[0];
		}	
		
		Matcher m = IP_PATTERN.matcher(s);
		if (!m.matches()) {
			return false;
		}
		
		for (int i = 0; i < SIZE; i++) {
			// The pattern allows three digits, so an octet such as 256 passes the regex and is
			// rejected here.
			if (Integer.parseInt(m.group(i+1)) > 255)
				return false;
		}
		
		return true;
	}

	public static IpAddress parse(String s) throws IllegalArgumentException {
		int portInt = -1;
		if (s.contains(":")) {
			String port = s.split(":")[1];
			int prt = Integer.parseInt(port);
			if ((prt <= 0) || (prt > 65535)) {
				throw new IllegalArgumentException("Номер порта должно быть в диапазоне от 1 до 65535");
			}
			
			portInt = prt;
			s = s.split(":")[0];
		}	
		
		Matcher m = IP_PATTERN.matcher(s);
		final IllegalArgumentException exc = new IllegalArgumentException("Строка не является IP-адресом");
		if (m.matches() && m.groupCount() == SIZE) {
			byte[] buf = new byte [SIZE];
			for (int i = 0; i < m.groupCount(); i++) {
				final int v = Integer.parseInt(m.group(i+1)) ;
				if (v > 255) {
					throw new IllegalArgumentException("Значения байтов IP-адреса не должны быть больше 255");
				}
				buf[i] = (byte)v;
			}
			
			return new IpAddress(buf, portInt);
		} else {
			throw exc;
		}
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
