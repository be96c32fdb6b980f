/*
 * Receives each datagram into a 4096-byte buffer, reads its header as a Packet to route it to a
 * Board by MAC, and answer() then decodes the same bytes again as the packet class of that type.
 * Reads are answered from the board's fields and arrays and writes replace them; writes such as
 * SET_PERSISTENT_NUMBER are acknowledged with a plain Packet. Every reply carries the request's
 * type and sequence and the board's own MAC, and types without a case get STATUS_REFUSED. Errors
 * while receiving or decoding are printed and the loop goes on; closing the socket ends run().
 */
package info.jalralor.stubs;

import info.jalralor.binaryserializer.BinarySerializer;
import info.jalralor.controller.DeviceName;
import info.jalralor.controller.DeviceSettings;
import info.jalralor.controller.UserData;
import info.jalralor.mega.net.DatetimeSettingsPacket;
import info.jalralor.mega.net.DeviceInfoPacket;
import info.jalralor.mega.net.EEConstantsPacket;
import info.jalralor.mega.net.GetPersistentNumberPacket;
import info.jalralor.mega.net.InvalidItemIndex;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.ModePacket;
import info.jalralor.mega.net.NetworkSettingsPacket;
import info.jalralor.mega.net.NvramConfigPacket;
import info.jalralor.mega.net.NvramSettingsPacket;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PacketType;
import info.jalralor.mega.net.PersistentNumberPacket;
import info.jalralor.mega.net.PersistentShortStringPacket;
import info.jalralor.mega.net.PersistentStringPacket;
import info.jalralor.mega.net.SirenPacket;
import info.jalralor.mega.net.TransientShortStringPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a panel device: answers the mega.net requests as a MEGA board (U653) over UDP on
 * 127.0.0.1 for each MAC it is given. It keeps what it is sent, answers reads from that, prints one
 * line per request and does not answer requests for other MACs. A search without a MAC (all zeros)
 * is answered once for every MAC served. A MAC given as u430=MAC is served as a currency rate board
 * (U430) instead: it answers the controller's settings requests and nothing else, and keeps an NVRAM
 * update only when it comes with its user or admin IR password.
 * Usage: PanelStub port [u430=]mac [[u430=]mac ...]
 */
public class PanelStub {

	private static final MacAddress ANY = MacAddress.parse("00:00:00:00:00:00");

	/**
	 * What one served board holds; the packets it was sent are kept as they came.
	 */
	private static class Board {
		final MacAddress mac;
		final boolean currencyBoard;
		DeviceName name = new DeviceName("U430");
		UserData userData = new UserData(new int[UserData.SIZE]);
		/** The defaults of Device (user 2222, admin 1111), as PanelU430 sends them. */
		int userPassword = 0x2222;
		int adminPassword = 0x1111;
		int mode;
		final int[] numbers = new int[PersistentNumberPacket.SLOT_COUNT];
		final String[] strings = new String[PersistentNumberPacket.SLOT_COUNT];
		final byte[] profiles = new byte[PersistentNumberPacket.SLOT_COUNT];
		final String[] transientStrings = new String[PersistentNumberPacket.SLOT_COUNT];
		final byte[] transientProfiles = new byte[PersistentNumberPacket.SLOT_COUNT];
		NetworkSettingsPacket network = new NetworkSettingsPacket(IpAddress.parse("127.0.0.1"),
				IpAddress.parse("255.0.0.0"), IpAddress.parse("127.0.0.1"), "U653");
		EEConstantsPacket constants = new EEConstantsPacket((short) 0, (short) 0);
		NvramSettingsPacket settings = new NvramSettingsPacket(100);
		NvramConfigPacket config = new NvramConfigPacket(50, 10, 255, 60, false);

		Board(MacAddress mac, boolean currencyBoard) {
			this.mac = mac;
			this.currencyBoard = currencyBoard;
			Arrays.fill(strings, "");
		}
	}

	private final DatagramSocket socket;
	private final Map<MacAddress, Board> boards = new LinkedHashMap<>();

	public PanelStub(DatagramSocket socket, List<MacAddress> macs) {
		this(socket, macs, List.of());
	}

	public PanelStub(DatagramSocket socket, List<MacAddress> macs, List<MacAddress> currencyBoardMacs) {
		this.socket = socket;
		for (MacAddress mac : macs) {
			boards.put(mac, new Board(mac, false));
		}
		for (MacAddress mac : currencyBoardMacs) {
			boards.put(mac, new Board(mac, true));
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage: PanelStub port mac [mac ...]");
			return;
		}
		int port = Integer.parseInt(args[0]);
		List<MacAddress> macs = new ArrayList<>();
		List<MacAddress> currencyBoardMacs = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("u430=")) {
				currencyBoardMacs.add(MacAddress.parse(args[i].substring("u430=".length())));
			} else {
				macs.add(MacAddress.parse(args[i]));
			}
		}
		System.out.println("Panel stand-in on 127.0.0.1:" + port + " for U653 " + macs + ", U430 " + currencyBoardMacs);
		new PanelStub(new DatagramSocket(port, InetAddress.getLoopbackAddress()), macs, currencyBoardMacs).run();
	}

	/**
	 * Serves until the socket is closed.
	 */
	public void run() {
		byte[] buffer = new byte[4096];
		while (!socket.isClosed()) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(datagram);
				byte[] data = Arrays.copyOf(buffer, datagram.getLength());
				Packet request = BinarySerializer.deserialize(data, Packet.class);
				if (request.getPacketType() == PacketType.SEARCH && request.getMacAddress().equals(ANY)) {
					for (Board board : boards.values()) {
						if (!board.currencyBoard) {
							answer(board, request, data, datagram.getSocketAddress());
						}
					}
				} else if (boards.containsKey(request.getMacAddress())) {
					Board board = boards.get(request.getMacAddress());
					boolean controllerRequest = request.getPacketType() == PacketType.GET_CONTROLLER_SETTINGS
							|| request.getPacketType() == PacketType.PUT_CONTROLLER_NVRAM;
					// Each kind of board answers its own protocol only.
					if (board.currencyBoard == controllerRequest) {
						answer(board, request, data, datagram.getSocketAddress());
					}
				}
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					System.out.println("Bad request: " + e);
				}
			}
		}
	}

	private void answer(Board board, Packet request, byte[] data, SocketAddress client) throws IOException {
		Packet answer = new Packet();
		String values = "";
		switch (request.getPacketType()) {
			case SEARCH:
			case GET_DEVICE_INFO:
				answer = new DeviceInfoPacket();
				break;
			case GET_MODE:
				answer = new ModePacket(board.mode, board.mode);
				values = "mode " + board.mode;
				break;
			case SET_MODE: {
				int mode = BinarySerializer.deserialize(data, ModePacket.class).getMode();
				answer = new ModePacket(mode, board.mode);
				values = "mode " + board.mode + " -> " + mode;
				board.mode = mode;
				break;
			}
			case GET_PERSISTENT_NUMBER: {
				short[] idx = slots(BinarySerializer.deserialize(data, GetPersistentNumberPacket.class).getIdx());
				int[] numbers = new int[idx.length];
				for (int i = 0; i < idx.length; i++) {
					numbers[i] = board.numbers[idx[i]];
				}
				answer = new PersistentNumberPacket(idx, numbers);
				values = numbers(idx, board.numbers);
				break;
			}
			case SET_PERSISTENT_NUMBER: {
				PersistentNumberPacket p = BinarySerializer.deserialize(data, PersistentNumberPacket.class);
				short[] idx = slots(p.getIdx());
				for (short i : idx) {
					board.numbers[i] = p.getValues()[i];
				}
				values = numbers(idx, board.numbers);
				break;
			}
			case GET_PERSISTENT_STRING: {
				int idx = BinarySerializer.deserialize(data, PersistentStringPacket.class).getIdx() & 0xFF;
				answer = new PersistentStringPacket((byte) idx, board.profiles[idx], board.strings[idx]);
				values = idx + ": \"" + board.strings[idx] + "\" profile " + board.profiles[idx];
				break;
			}
			case PERSISTENT_SHORT_STRING: {
				PersistentShortStringPacket p = BinarySerializer.deserialize(data, PersistentShortStringPacket.class);
				values = keep(p.getIdx(), p.getProfile(), p.getStrings(), board.strings, board.profiles);
				break;
			}
			case TRANSIENT_SHORT_STRING: {
				TransientShortStringPacket p = BinarySerializer.deserialize(data, TransientShortStringPacket.class);
				values = keep(p.getIdx(), p.getProfile(), p.getStrings(), board.transientStrings,
						board.transientProfiles);
				break;
			}
			case GET_NETWORK_SETTINGS:
				answer = board.network;
				values = network(board.network);
				break;
			case SET_NETWORK_SETTINGS:
				board.network = BinarySerializer.deserialize(data, NetworkSettingsPacket.class);
				values = network(board.network);
				break;
			case GET_EECONST:
				answer = board.constants;
				values = constants(board.constants);
				break;
			case SET_EECONST:
				board.constants = BinarySerializer.deserialize(data, EEConstantsPacket.class);
				values = constants(board.constants);
				break;
			case GET_NVRAM_SETIINGS:
				answer = board.settings;
				values = "brightness " + board.settings.getBrightness();
				break;
			case PUT_NVRAM_SETTINGS:
				// PutNvramSettingsPacket has the layout of NvramSettingsPacket
				board.settings = BinarySerializer.deserialize(data, NvramSettingsPacket.class);
				values = "brightness " + board.settings.getBrightness();
				break;
			case GET_NVRAM_CONFIG:
				answer = board.config;
				values = config(board.config);
				break;
			case PUT_NVRAM_CONFIG:
				board.config = BinarySerializer.deserialize(data, NvramConfigPacket.class);
				values = config(board.config);
				break;
			case SET_DATETIME_SETTINGS:
				values = "clock " + BinarySerializer.deserialize(data, DatetimeSettingsPacket.class).getDateTime();
				break;
			case TRIGGER_SIREN:
				values = "signal " + BinarySerializer.deserialize(data, SirenPacket.class).getSignal();
				break;
			case GET_CONTROLLER_SETTINGS: {
				DeviceSettings settings = BinarySerializer.deserialize(data, DeviceSettings.class);
				settings.setName(board.name);
				settings.setUserData(board.userData);
				answer = settings;
				values = "name \"" + board.name + "\", user data " + board.userData;
				break;
			}
			case PUT_CONTROLLER_NVRAM: {
				DeviceSettings settings = BinarySerializer.deserialize(data, DeviceSettings.class);
				if (settings.getPassword() == board.userPassword || settings.getPassword() == board.adminPassword) {
					board.name = settings.getName();
					board.userData = settings.getUserData();
					answer = settings;
					values = "name \"" + board.name + "\", user data " + board.userData;
				} else {
					answer.setStatus(Packet.STATUS_REFUSED);
					values = "refused: wrong password " + Integer.toHexString(settings.getPassword());
				}
				break;
			}
			default:
				answer.setStatus(Packet.STATUS_REFUSED);
				values = "not served";
		}
		System.out.println(board.mac + " " + request.getPacketType() + (values.isEmpty() ? "" : " " + values));
		answer.setPacketType(request.getPacketType());
		answer.setMacAddress(board.mac);
		answer.setSequence(request.getSequence());
		byte[] bytes = BinarySerializer.serialize(answer);
		socket.send(new DatagramPacket(bytes, bytes.length, client));
	}

	private static short[] slots(short[] idx) {
		int count = 0;
		while (count < idx.length && idx[count] != InvalidItemIndex.SHORT_VALUE) {
			count++;
		}
		return Arrays.copyOf(idx, count);
	}

	private static String numbers(short[] idx, int[] numbers) {
		StringBuilder result = new StringBuilder();
		for (short i : idx) {
			result.append(result.length() == 0 ? "" : ", ").append(i).append('=').append(numbers[i]);
		}
		return result.toString();
	}

	private static String keep(byte[] idx, byte[] profile, String[] strings, String[] intoStrings,
			byte[] intoProfiles) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < idx.length; i++) {
			if (idx[i] == InvalidItemIndex.BYTE_VALUE) continue;
			intoStrings[idx[i] & 0xFF] = strings[i];
			intoProfiles[idx[i] & 0xFF] = profile[i];
			result.append(result.length() == 0 ? "" : ", ").append(idx[i] & 0xFF).append(": \"").append(strings[i])
					.append("\" profile ").append(profile[i]);
		}
		return result.toString();
	}

	private static String network(NetworkSettingsPacket p) {
		return "ip " + p.getIpAddress() + ", netmask " + p.getNetmask() + ", gateway " + p.getGateway() + ", name \""
				+ p.getName() + "\"";
	}

	private static String constants(EEConstantsPacket p) {
		return "user password " + p.getUserPassword() + ", admin password " + p.getAdminPassword();
	}

	private static String config(NvramConfigPacket p) {
		return "safe " + p.getSafe() + ", min " + p.getMin() + ", max " + p.getMax() + ", watchdog "
				+ p.getWatchdogPeriod() + ", auto-brightness " + p.getAutoBrightness();
	}
}
