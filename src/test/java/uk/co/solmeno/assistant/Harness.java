package uk.co.solmeno.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android would, and plays the navigation device on the service's socket. */
class Harness {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
	AssistantService service;
	ActivityController<MainActivity> controller;

	static BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	static void idle() {
		// Broadcasts and posted main-thread work run only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Harness bluetoothOn(BluetoothDevice... bonded) {
		adapter.setEnabled(true);
		// Replaces the paired set; with no arguments, none are paired.
		adapter.setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
		return this;
	}

	AssistantService startService() {
		// Created but not started. Binds from the app are routed to this instance's binder.
		service = Robolectric.buildService(AssistantService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AssistantService.class), service.onBind(null));
		return service;
	}

	MainActivity launch() {
		// The service comes first so the activity's bind reaches it.
		startService();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The rows the device list shows, as many as the ListView was told of. */
	static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView_bt_devices);
		List<String> rows = new ArrayList<>();
		// Row views are built fresh from the adapter, section titles included, and each must be a
		// TextView.
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	/** Connects and waits until the service serves the connection. */
	Client connect(BluetoothDevice device) throws IOException {
		Object serverThread = ReflectionHelpers.getField(service, "mServerThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(serverThread, "mBtServerSocket");
		// Queues an incoming connection on the service's listening socket.
		Client client = new Client(shadowOf(server).deviceConnected(device));
		// The version reply shows the service now serves this socket, so mConnectedThread is this
		// connection's thread.
		client.send(1);
		assertEquals(4, client.read(0x8001).readInt());
		client.thread = ReflectionHelpers.getField(service, "mConnectedThread");
		// Runs the main-thread updates the connection caused.
		idle();
		return client;
	}

	/** Connects and sends client version 4. */
	Client session(BluetoothDevice device) throws IOException {
		Client client = connect(device);
		client.send(2, 4);
		return client;
	}

	/** The navigation device's end of one RFCOMM connection. */
	class Client {
		final DataOutputStream out;
		final DataInputStream in;
		final BluetoothSocket socket;
		Thread thread;

		Client(BluetoothSocket socket) {
			this.socket = socket;
			// Named from the service's side: the feeder is what the service reads, and the sink is
			// what it writes.
			out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
			in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		}

		/** One frame; Integer fields go as int, Double as double, Byte as byte. */
		void send(int command, Object... fields) throws IOException {
			// A frame is an unsigned short command, an int payload length, then the payload, all
			// big-endian. Any field not Double or Byte must be an Integer. send(4, 7, LAT, LON,
			// 3000) gives a 24-byte payload in a 30-byte frame.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream payload = new DataOutputStream(bytes);
			for (Object field : fields) {
				if (field instanceof Double)
					payload.writeDouble((Double) field);
				else if (field instanceof Byte)
					payload.writeByte((Byte) field);
				else
					payload.writeInt((Integer) field);
			}
			out.writeShort(command);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}

		/** Reads the next frame, checks its command and returns its payload. */
		DataInputStream read(int command) throws IOException {
			// A pipe read fails once the pipe's last writer has ended, as a reply's worker thread
			// does, so the read starts only when the next reply has begun.
			for (int i = 0; i < 2000 && in.available() == 0; i++)
				LockSupport.parkNanos(10_000_000);
			assertTrue("no reply", in.available() > 0);
			// Read unsigned so reply commands such as 0x8001 compare equal.
			assertEquals(command, in.readUnsignedShort());
			byte[] payload = new byte[in.readInt()];
			in.readFully(payload);
			return new DataInputStream(new ByteArrayInputStream(payload));
		}

		/** Hangs up and waits until the service has seen it. */
		void close() throws Exception {
			// Closing the feeder ends the service's input.
			out.close();
			// thread must be set, which connect does.
			thread.join(5000);
			idle();
		}
	}
}
