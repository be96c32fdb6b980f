package info.jalralor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.stubs.PanelStub;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UDPClientTest {
	private static final MacAddress MAC = MacAddress.parse("00:1a:2b:3c:4d:60");
	private static DatagramSocket panelSocket;
	private static IpAddress ip;

	@BeforeAll
	static void startPanel() throws Exception {
		panelSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread panel = new Thread(new PanelStub(panelSocket, List.of(), List.of(MAC))::run);
		panel.setDaemon(true);
		panel.start();
		ip = IpAddress.parse("127.0.0.1:" + panelSocket.getLocalPort());
		UDPClient.initialize();
	}

	@AfterAll
	static void stopPanel() {
		panelSocket.close();
	}

	@Test
	void settingsWrittenWithThePasswordAreReadBack() throws Exception {
		DeviceSettings settings = UDPClient.getClient().synchronizeDeviceSettings(DeviceType.CURRENCY_RATE_BOARD, ip, MAC, false);
		assertEquals(MAC, settings.getMACAddress());
		int[] rates = new int[UserData.SIZE];
		rates[0] = 9250;
		rates[1] = 9410;
		settings.setUserData(new UserData(rates));
		settings.setName(new DeviceName("Bank 1"));
		// the admin password 1111 as PanelU430 converts it
		UDPClient.getClient().updateNVRAMData(settings, 0x1111, false);

		DeviceSettings read = UDPClient.getClient().synchronizeDeviceSettings(DeviceType.CURRENCY_RATE_BOARD, ip, MAC, false);
		assertEquals(new UserData(rates), read.getUserData());
		assertEquals("Bank 1", read.getName().toString());
	}

	@Test
	void silentBoardFails() {
		MacAddress unserved = MacAddress.parse("02:00:00:00:00:99");
		assertThrows(Exceptions.OperationFailed.class,
				() -> UDPClient.getClient().synchronizeDeviceSettings(DeviceType.CURRENCY_RATE_BOARD, ip, unserved, false));
	}
}
