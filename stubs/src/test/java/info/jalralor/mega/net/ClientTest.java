package info.jalralor.mega.net;

import info.jalralor.stubs.PanelStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

class ClientTest {
	private static final MacAddress MAC = MacAddress.parse("00:1a:2b:3c:4d:5e");
	private static DatagramSocket panelSocket;
	private static DeviceId device;

	@BeforeAll
	static void startPanel() throws Exception {
		panelSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread panel = new Thread(new PanelStub(panelSocket, List.of(MAC))::run);
		panel.setDaemon(true);
		panel.start();
		device = deviceWith(MAC);
		Client.initialize(Runnable::run);
	}

	@AfterAll
	static void stopPanel() {
		panelSocket.close();
	}

	private static DeviceId deviceWith(MacAddress mac) {
		return new DeviceId(DeviceType.MEGA_BOARD, IpAddress.parse("127.0.0.1:" + panelSocket.getLocalPort()), mac, "");
	}

	private static <T> T await(CompletableFuture<T> future) throws Exception {
		return future.get(2 * Client.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
	}

	private static Client.OnError fail(CompletableFuture<?> future) {
		return (error, message) -> future.completeExceptionally(new AssertionError(error + ": " + message));
	}

	@Test
	void answerGoesThroughTheGivenExecutorUntilTheInternalWorker() throws Exception {
		AtomicInteger posted = new AtomicInteger();
		Client.initialize(runnable -> {
			posted.incrementAndGet();
			runnable.run();
		});
		CompletableFuture<Packet> answer = new CompletableFuture<>();
		Client.getInstance().searchDevice(device, answer::complete, fail(answer));
		assertEquals(DeviceInfoPacket.class, await(answer).getClass());
		assertEquals(MAC, answer.get().getMacAddress());
		assertEquals(1, posted.get());

		Client.getInstance().useInternalWorkerThread();
		CompletableFuture<String> thread = new CompletableFuture<>();
		Client.getInstance().getMode(device, packet -> thread.complete(Thread.currentThread().getName()), fail(thread));
		assertEquals("Client worker", await(thread));
		assertEquals(1, posted.get());
	}

	@Test
	void setThenGetPersistentNumbersAndString() throws Exception {
		Client client = Client.getInstance();
		CompletableFuture<Packet> set = new CompletableFuture<>();
		client.setPersistentNumber(device, new short[] {3, 200}, new int[] {9250, -7}, set::complete, fail(set));
		await(set);
		CompletableFuture<Packet> numbers = new CompletableFuture<>();
		client.getPersistentNumber(device, new short[] {200, 3}, numbers::complete, fail(numbers));
		int[] values = ((PersistentNumberPacket) await(numbers)).getValues();
		assertArrayEquals(new int[] {9250, -7}, new int[] {values[3], values[200]});

		CompletableFuture<Packet> setString = new CompletableFuture<>();
		client.setPersistentString(device, (byte) 1, (byte) 4, "Курс ЦБ", setString::complete, fail(setString));
		await(setString);
		CompletableFuture<Packet> string = new CompletableFuture<>();
		client.getPersistentString(device, (byte) 1, string::complete, fail(string));
		PersistentStringPacket p = (PersistentStringPacket) await(string);
		assertEquals("Курс ЦБ", p.getString());
		assertEquals(4, p.getProfile());
	}

	@Test
	void searchOfAnotherMacEndsInTimeout() throws Exception {
		// The panel answers the search with its own MAC only, which is not the one asked for.
		CompletableFuture<Client.ErrorCode> error = new CompletableFuture<>();
		Client.getInstance().searchDevice(deviceWith(MacAddress.parse("02:00:00:00:00:01")),
				packet -> error.completeExceptionally(new AssertionError("answered")),
				(code, message) -> error.complete(code));
		assertEquals(Client.ErrorCode.TIMEOUT, await(error));
	}

	@Test
	void secondInitializeMakesAWorkingInstance() throws Exception {
		Client first = Client.getInstance();
		Client.initialize(Runnable::run);
		assertNotSame(first, Client.getInstance());
		CompletableFuture<Packet> answer = new CompletableFuture<>();
		Client.getInstance().getNvramSettings(device, answer::complete, fail(answer));
		assertEquals(NvramSettingsPacket.class, await(answer).getClass());
	}
}
