/*
 * Sends requests to devices over one shared datagram socket and matches answers asynchronously
 * through a map keyed by sequence number. send registers a Request, schedules its timeout on the
 * timer thread and sends the serialized packet. The receiver thread decodes each datagram's
 * header, removes the matching Request and decodes the full answer as the expected type. Whichever
 * thread removes the Request first handles it, so each request gets at most one callback. A second
 * initialize closes the previous socket and timer, and the closed socket ends that instance's
 * receiver loop.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asynchronous UDP client of the MEGA boards (U653). Every request gets a new sequence number; the
 * answer that repeats it from the device's MAC goes to OnReceive, a request without one within
 * TIMEOUT_MILLIS goes to OnError. Handlers run through the executor given to initialize, after
 * useInternalWorkerThread() on the Client's own thread. A null handler is allowed.
 */
public class Client {

	/**
	 * The device port when the device's IpAddress names none.
	 */
	public static final int DEFAULT_PORT = 4000;
	public static final long TIMEOUT_MILLIS = 3000;
	/**
	 * Datagrams longer than this are truncated by receive, and the bytes beyond it are lost.
	 */
	private static final int MAX_PACKET_SIZE = 4096;

	public interface OnReceive<T extends Packet> {
		void handle(T packet);
	}

	public interface OnError {
		void handle(ErrorCode error, String message);
	}

	public enum ErrorCode {
		/** No answer came in time. */
		TIMEOUT,
		/** The device answered with a non-zero status. */
		REFUSED,
		/** The answer could not be read as the expected packet. */
		INVALID_PACKET,
		/** The request could not be sent. */
		SEND_FAILED
	}

	/**
	 * Records what the answer to one sequence number must satisfy: the MAC it must come from, and
	 * the class to decode it as.
	 */
	private record Request(MacAddress macAddress, Class<? extends Packet> answerType, OnReceive<Packet> onReceive,
			OnError onError) {
	}

	/**
	 * volatile so that getInstance, which takes no lock, sees the client that initialize set under
	 * the class lock.
	 */
	private static volatile Client instance;

	private final DatagramSocket socket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
			r -> daemon(r, "Client timer"));
	/**
	 * Keyed by sequence number. An entry leaves the map only when it is removed on an answer, a
	 * timeout or a send failure.
	 */
	private final Map<Integer, Request> requests = new ConcurrentHashMap<>();
	/**
	 * Starts at 0, so the first request gets number 1. incrementAndGet wraps around on int
	 * overflow.
	 */
	private final AtomicInteger sequence = new AtomicInteger();
	/**
	 * volatile because the receiver and timer threads read it while useInternalWorkerThread may
	 * replace it.
	 */
	private volatile Executor executor;
	private ExecutorService worker;
	private volatile boolean sendBroadcastPackets;

	private Client(Executor executor) throws IOException {
		this.executor = executor;
		socket = new DatagramSocket();
		socket.setBroadcast(true);
		// The receiver starts inside the constructor and loops until the socket closes. As a
		// daemon thread it does not keep the JVM alive.
		daemon(this::receive, "Client receiver").start();
	}

	/**
	 * Makes a new instance; a former one is closed first.
	 */
	public static synchronized void initialize(Executor executor) throws IOException {
		if (instance != null) {
			instance.close();
		}
		instance = new Client(executor);
	}

	/**
	 * @return null before the first initialize
	 */
	public static Client getInstance() {
		return instance;
	}

	public void setSendBroadcastPackets(boolean sendBroadcastPackets) {
		this.sendBroadcastPackets = sendBroadcastPackets;
	}

	public synchronized void useInternalWorkerThread() {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor(r -> daemon(r, "Client worker"));
		}
		// Repeated calls reuse the same worker thread. Handlers already queued on the old executor
		// still run there.
		executor = worker;
	}

	private synchronized void close() {
		socket.close();
		// shutdownNow drops pending timeouts, so requests still open on this instance never get a
		// TIMEOUT callback.
		timer.shutdownNow();
		if (worker != null) {
			worker.shutdown();
		}
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	public void searchDevice(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new SearchRequestPacket(), DeviceInfoPacket.class, onReceive, onError);
	}

	public void getPersistentNumber(DeviceId deviceId, short[] idx, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new GetPersistentNumberPacket(idx), PersistentNumberPacket.class, onReceive, onError);
	}

	public void setPersistentNumber(DeviceId deviceId, short[] idx, int[] values, OnReceive<Packet> onReceive,
			OnError onError) {
		send(deviceId, new PersistentNumberPacket(idx, values), Packet.class, onReceive, onError);
	}

	public void getPersistentString(DeviceId deviceId, byte idx, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new PersistentStringPacket(idx, (byte) 0, null), PersistentStringPacket.class, onReceive,
				onError);
	}

	public void setPersistentString(DeviceId deviceId, byte idx, byte profile, String string,
			OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new PersistentShortStringPacket(new byte[] {idx}, new byte[] {profile}, new String[] {string}),
				Packet.class, onReceive, onError);
	}

	public void setTransientString(DeviceId deviceId, byte[] idx, byte[] profile, String[] strings,
			OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new TransientShortStringPacket(idx, profile, strings), Packet.class, onReceive, onError);
	}

	public void getMode(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new GetModePacket(), ModePacket.class, onReceive, onError);
	}

	public void setMode(DeviceId deviceId, int mode, OnReceive<Packet> onReceive, OnError onError) {
		// The answer to this set request is decoded as ModePacket, while the other setters accept
		// a bare Packet.
		send(deviceId, new ModePacket(mode, 0), ModePacket.class, onReceive, onError);
	}

	public void getNetworkSettings(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new GetNetworkSettingsPacket(), NetworkSettingsPacket.class, onReceive, onError);
	}

	public void setNetworkSettings(DeviceId deviceId, IpAddress ipAddress, IpAddress netmask, IpAddress gateway,
			String name, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new NetworkSettingsPacket(ipAddress, netmask, gateway, name), Packet.class, onReceive,
				onError);
	}

	public void getEEConstants(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		// The request is the header alone.
		Packet request = new Packet();
		request.setPacketType(PacketType.GET_EECONST);
		send(deviceId, request, EEConstantsPacket.class, onReceive, onError);
	}

	/**
	 * The constants may be an answer to getEEConstants: they are sent as a set request.
	 */
	public void setEEConstants(DeviceId deviceId, EEConstantsPacket constants, OnReceive<Packet> onReceive,
			OnError onError) {
		// send also overwrites the sequence and MAC on this caller-owned object.
		constants.setPacketType(PacketType.SET_EECONST);
		send(deviceId, constants, Packet.class, onReceive, onError);
	}

	public void getNvramSettings(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new GetNvramSettingsPacket(), NvramSettingsPacket.class, onReceive, onError);
	}

	public void setNvramSettings(DeviceId deviceId, int brightness, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new PutNvramSettingsPacket(brightness), Packet.class, onReceive, onError);
	}

	public void getNvramConfig(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new GetNvramConfigPacket(), NvramConfigPacket.class, onReceive, onError);
	}

	public void setNvramConfig(DeviceId deviceId, int safe, int min, int max, int watchdogPeriod,
			boolean autoBrightness, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new NvramConfigPacket(safe, min, max, watchdogPeriod, autoBrightness), Packet.class,
				onReceive, onError);
	}

	/**
	 * Sets the device clock to this machine's local time.
	 */
	public void synchronizeDateTime(DeviceId deviceId, OnReceive<Packet> onReceive, OnError onError) {
		send(deviceId, new DatetimeSettingsPacket(LocalDateTime.now()), Packet.class, onReceive, onError);
	}

	public void triggerSiren(DeviceId deviceId, int signal) {
		// No handlers are given, so an answer or a timeout is still matched and then dropped.
		send(deviceId, new SirenPacket(signal), Packet.class, null, null);
	}

	private void send(DeviceId deviceId, Packet packet, Class<? extends Packet> answerType,
			OnReceive<Packet> onReceive, OnError onError) {
		// The number is assigned before registration so that the answer can be looked up by it.
		final int number = sequence.incrementAndGet();
		packet.setSequence(number);
		// A search names no MAC: every device that hears it answers, and only the answer from
		// the asked device is handed on.
		if (!(packet instanceof SearchRequestPacket)) {
			packet.setMacAddress(deviceId.getMacAddress());
		}
		// Registered before sending, so even a very fast answer finds its Request in the map.
		requests.put(number, new Request(deviceId.getMacAddress(), answerType, onReceive, onError));
		// The timeout acts only if the Request is still in the map; if the receiver removed it
		// first, the timeout does nothing.
		timer.schedule(() -> {
			Request request = requests.remove(number);
			if (request != null) {
				error(request, ErrorCode.TIMEOUT, "No answer from " + deviceId + " to " + packet.getPacketType());
			}
		}, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

		IpAddress ipAddress = deviceId.getIpAddress();
		// -1 is taken as no port given. Any other value, including 0, is used as it is.
		int port = ipAddress.getPort() == -1 ? DEFAULT_PORT : ipAddress.getPort();
		// Serialized after the sequence and MAC are set, so both go into the bytes.
		byte[] data = BinarySerializer.serialize(packet);
		try {
			// With broadcast on, the packet goes to the broadcast address but to the device's
			// port. Matching then relies on the MAC in the answer.
			socket.send(new DatagramPacket(data, data.length,
					(sendBroadcastPackets ? IpAddress.broadcastAddress : ipAddress).convertToInetAddress(), port));
		} catch (IOException e) {
			// Removing the Request first keeps the later timeout from also reporting this request.
			Request request = requests.remove(number);
			if (request != null) {
				error(request, ErrorCode.SEND_FAILED, e.toString());
			}
		}
	}

	private void receive() {
		byte[] buffer = new byte[MAX_PACKET_SIZE];
		// The loop ends once close() shuts the socket. The buffer is reused, so each datagram is
		// copied out before it is decoded.
		while (!socket.isClosed()) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			Packet header;
			byte[] data;
			try {
				socket.receive(datagram);
				data = Arrays.copyOf(buffer, datagram.getLength());
				header = BinarySerializer.deserialize(data, Packet.class);
			} catch (IOException e) {
				// closed by a second initialize, or a datagram too short for a header
				continue;
			}
			// An answer must repeat the sequence number and come from the expected MAC.
			// remove(key, value) then claims it atomically against the timer, so an answer racing
			// the timeout yields only one callback.
			Request request = requests.get(header.getSequence());
			if (request == null || !header.getMacAddress().equals(request.macAddress())
					|| !requests.remove(header.getSequence(), request)) {
				continue;
			}
			// A refused answer is reported without decoding its body.
			if (header.getStatus() != Packet.STATUS_OK) {
				error(request, ErrorCode.REFUSED, header.getPacketType() + " answered with status " + header.getStatus());
				continue;
			}
			try {
				// Decoding happens on the receiver thread; only the handler call moves to the
				// executor.
				Packet answer = BinarySerializer.deserialize(data, request.answerType());
				if (request.onReceive() != null) {
					executor.execute(() -> request.onReceive().handle(answer));
				}
			} catch (IOException e) {
				error(request, ErrorCode.INVALID_PACKET, e.getMessage());
			}
		}
	}

	/**
	 * Errors from the timer, the sending thread and the receiver all run through the executor
	 * current at that moment.
	 */
	private void error(Request request, ErrorCode error, String message) {
		if (request.onError() != null) {
			executor.execute(() -> request.onError().handle(error, message));
		}
	}
}
