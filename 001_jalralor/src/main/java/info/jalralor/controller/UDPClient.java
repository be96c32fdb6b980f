/*
 * Provides a blocking request-and-answer exchange over one shared UDP socket for reading and
 * writing board settings. initialize must run before getClient returns a usable instance. Both
 * public operations go through request, which stamps a fresh sequence number and sends the
 * serialized DeviceSettings. It then reads datagrams until one repeats that sequence and MAC, or
 * until the deadline passes. A matching answer is decoded as a full DeviceSettings; a non-OK
 * status, a timeout or an I/O error becomes OperationFailed.
 */
package info.jalralor.controller;

import info.jalralor.binaryserializer.BinarySerializer;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PacketType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Synchronous requests to currency rate boards (U430): each call sends one packet and waits for
 * the board's answer, with the same packet header and serializer as mega.net.
 */
public class UDPClient {
	public static final int TIMEOUT_MILLIS = 2000;
	/**
	 * The largest UDP payload over IPv4, so the receive buffer can hold any datagram.
	 */
	private static final int MAX_PACKET_SIZE = 65507;

	private static UDPClient client;

	private final DatagramSocket socket;
	/**
	 * Incremented only inside the synchronized request method, so concurrent calls never share a
	 * number.
	 */
	private int sequence;

	private UDPClient(DatagramSocket socket) {
		this.socket = socket;
	}

	/**
	 * Opens the socket; a second call closes the previous one.
	 */
	public static synchronized void initialize() throws Exceptions.OperationFailed {
		if (client != null) {
			client.socket.close();
		}
		try {
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			client = new UDPClient(socket);
		} catch (SocketException e) {
			throw new Exceptions.OperationFailed("Unable to open UDP socket: " + e.getMessage());
		}
	}

	public static UDPClient getClient() {
		return client;
	}

	/**
	 * Reads the board's settings.
	 */
	public DeviceSettings synchronizeDeviceSettings(DeviceType deviceType, IpAddress ipAddress, MacAddress macAddress,
			boolean broadcast) throws Exceptions.OperationFailed {
		DeviceSettings settings = request(new DeviceSettings(ipAddress, macAddress), ipAddress, broadcast);
		// Decoding leaves the transient ipAddress unset, so the address is copied back for a later
		// updateNVRAMData.
		settings.setIpAddress(ipAddress);
		return settings;
	}

	/**
	 * Writes the settings back to the board they were read from; the board refuses a wrong IR
	 * password.
	 */
	public void updateNVRAMData(DeviceSettings settings, int password, boolean broadcast) throws Exceptions.OperationFailed {
		// The same object is reused as the write request, so its name and user data go out as last
		// read or set.
		settings.setPacketType(PacketType.PUT_CONTROLLER_NVRAM);
		settings.setPassword(password);
		request(settings, settings.getIpAddress(), broadcast);
	}

	private synchronized DeviceSettings request(DeviceSettings packet, IpAddress ipAddress, boolean broadcast)
			throws Exceptions.OperationFailed {
		packet.setSequence(++sequence);
		try {
			byte[] data = BinarySerializer.serialize(packet);
			// Only the host part before any ':' port suffix is resolved. With broadcast on, the
			// port still comes from the device's own address.
			InetAddress address = InetAddress.getByName((broadcast ? IpAddress.broadcastAddress : ipAddress).toString().split(":")[0]);
			int port = ipAddress.getPort() > 0 ? ipAddress.getPort() : Client.DEFAULT_PORT;
			socket.send(new DatagramPacket(data, data.length, address, port));

			// One deadline covers all skipped datagrams, so stray answers cannot stretch the wait
			// beyond TIMEOUT_MILLIS.
			long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
			byte[] buffer = new byte[MAX_PACKET_SIZE];
			while (true) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new SocketTimeoutException();
				}
				// The receive timeout shrinks to the time left. For example, after 1500 ms have
				// passed, the next receive waits at most 500 ms.
				socket.setSoTimeout((int) left);
				DatagramPacket received = new DatagramPacket(buffer, buffer.length);
				socket.receive(received);
				byte[] answer = Arrays.copyOf(buffer, received.getLength());
				// Only the header is decoded first, so an unrelated answer is skipped before any
				// full decode is attempted.
				Packet header = BinarySerializer.deserialize(answer, Packet.class);
				// Answers to earlier, timed out requests and from other boards are skipped.
				if (header.getSequence() != packet.getSequence() || !packet.getMacAddress().equals(header.getMacAddress())) {
					continue;
				}
				if (header.getStatus() != Packet.STATUS_OK) {
					throw new Exceptions.OperationFailed("Request refused by the board " + packet.getMacAddress());
				}
				// The same bytes are decoded again as full settings. An answer too short for that
				// becomes an IOException and then OperationFailed.
				return BinarySerializer.deserialize(answer, DeviceSettings.class);
			}
		} catch (SocketTimeoutException e) {
			throw new Exceptions.OperationFailed("No answer from the board " + packet.getMacAddress());
		} catch (IOException e) {
			throw new Exceptions.OperationFailed(e.getMessage());
		}
	}
}
