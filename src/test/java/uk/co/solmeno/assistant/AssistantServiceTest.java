/*
 * Checks AssistantService with no network: the notification text, listening for and replacing
 * RFCOMM clients, adapter on and off, connectivity pushes, refusal after a version mismatch, and
 * the ping timeout. Each test starts from a Harness with Bluetooth on and the service created.
 * Harness.idle runs the main looper so broadcasts and posted work take effect before assertions.
 * Service state is read from private fields by reflection.
 */
package uk.co.solmeno.assistant;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {
	private Harness harness;
	private BluetoothDevice navi;

	@Before
	public void setUp() {
		harness = new Harness().bluetoothOn();
		navi = Harness.device("00:11:22:33:44:55", "Navi", BOND_BONDED);
		harness.startService();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.notification_assistant);
	}

	private String notificationText() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Sets the shadow's state as well as broadcasting it, so the adapter and the broadcast agree,
	 * then idles so receivers run.
	 */
	private void adapterState(int state) {
		harness.adapter.setState(state);
		harness.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		Harness.idle();
	}

	private Object field(String name) {
		// Reflective read of a private service field; the field names are part of what these tests
		// depend on.
		return ReflectionHelpers.getField(harness.service, name);
	}

	@Test
	public void notificationFollowsTheAdapterState() {
		assertEquals("No connection", notificationText());
		int[] states = { BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
				BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON };
		// Texts pair with states by index; turning back on returns to the idle text.
		String[] texts = { "Bluetooth : turning off", "Bluetooth : off", "Bluetooth : turning on", "No connection" };
		for (int i = 0; i < states.length; i++) {
			adapterState(states[i]);
			assertEquals(texts[i], notificationText());
		}
	}

	@Test
	public void notificationNamesTheConnectedDeviceAndOpensTheScreen() throws Exception {
		Harness.Client client = harness.session(navi);
		assertEquals("Navi", notificationText());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		client.close();
		assertEquals("No connection", notificationText());

		// With no name the notification shows the address; an unbonded device is served too.
		client = harness.session(Harness.device("00:11:22:33:44:66", null, BOND_NONE));
		assertEquals("00:11:22:33:44:66", notificationText());
		client.close();
	}

	@Test
	public void listensReplacesClientsAndFollowsBluetoothOnOff() throws Exception {
		List<String> events = new ArrayList<>();
		// Each event is recorded as the device name and the numeric state passed to the listener.
		harness.service.registerOnConnectionStateChanged(
				(device, state, e) -> events.add(device.getName() + " " + state));
		BluetoothDevice phone = Harness.device("00:11:22:33:44:66", "Phone", BOND_NONE);

		Harness.Client first = harness.session(navi);
		Harness.Client second = harness.session(phone);
		// A second client replaces the first as the served connection. Closing the first then
		// reports Navi 0, and the service has already closed its socket.
		assertSame(second.thread, field("mConnectedThread"));
		first.close();
		assertEquals(asList("Navi 2", "Phone 2", "Navi 0"), events);
		assertFalse(first.socket.isConnected());

		// Turning the adapter off drops both the listening and the connection threads; Phone 0 has
		// been recorded by the time listening restarts.
		adapterState(BluetoothAdapter.STATE_OFF);
		assertNull(field("mServerThread"));
		assertNull(field("mConnectedThread"));
		second.close();
		adapterState(BluetoothAdapter.STATE_ON);
		assertNotNull(field("mServerThread"));
		harness.session(navi).close();
		assertEquals(asList("Navi 2", "Phone 2", "Navi 0", "Phone 0", "Navi 2", "Navi 0"), events);
	}

	@Test
	public void afterAClientVersionMismatchTheNextClientIsRefused() throws Exception {
		Harness.Client old = harness.connect(navi);
		// This connection skips the version handshake and sends version 3 as an int, which the
		// service rejects.
		old.send(2, 3);
		old.thread.join(5000);
		Harness.idle();

		Thread server = (Thread) field("mServerThread");
		BluetoothServerSocket listening = ReflectionHelpers.getField(server, "mBtServerSocket");
		// The next device that connects is left unconnected, and the server thread ends within 5
		// seconds.
		BluetoothSocket next = shadowOf(listening).deviceConnected(navi);
		server.join(5000);
		assertFalse(next.isConnected());
	}

	/** Bluetooth whose listening fails, as a phone's can. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowFailingListen extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Every listen attempt in a test using this shadow fails.
			throw new IOException("listen failed");
		}
	}

	@Test
	@Config(shadows = ShadowFailingListen.class)
	public void failedListeningLeavesTheServiceRunning() throws Exception {
		((Thread) field("mServerThread")).join(5000);
		// The server thread has already ended on its failed listen, yet the adapter broadcast
		// still updates the notification.
		adapterState(BluetoothAdapter.STATE_OFF);
		assertEquals("Bluetooth : off", notificationText());
	}

	@Test
	public void realNetworkChangesAreSentToTheDevice() throws Exception {
		Harness.Client client = harness.session(navi);
		Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);

		harness.app.sendBroadcast(offline);
		Harness.idle();
		// The first offline broadcast pushes status 0.
		assertEquals(0, client.read(0x8003).readByte());
		harness.app.sendBroadcast(offline);
		harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.idle();
		// A repeated offline broadcast would have put a 0 frame before this one, so only changes
		// of state reach the device.
		assertEquals(1, client.read(0x8003).readByte());
		client.close();
	}

	@Test
	public void tenSecondsWithoutPingDropsTheConnectionAndListeningRestarts() throws Exception {
		Harness.Client client = harness.session(navi);
		Object server = field("mServerThread");
		// Each round pings, makes a version round trip and advances 9 seconds, so the connection
		// survives two 9-second gaps.
		for (int i = 0; i < 2; i++) {
			client.send(100);
			client.send(1);
			client.read(0x8001);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
			assertSame(client.thread, field("mConnectedThread"));
		}
		// Nine seconds after the last ping plus one more make 10 seconds without a ping, which
		// drops the connection and stops listening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(field("mConnectedThread"));
		assertNull(field("mServerThread"));
		assertFalse(client.socket.isConnected());

		// Half a second later a new server thread is listening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotSame(server, field("mServerThread"));
		assertNotNull(field("mServerThread"));
		client.close();
	}
}
