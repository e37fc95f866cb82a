/*
 * Checks MainActivity's screen against Bluetooth, bond and connection events: the sectioned device
 * list, the empty-list message, the dialogs, and what destroy releases. Broadcasts go through the
 * application and the main looper is idled so receivers run before assertions. Rows are read with
 * Harness.rows, which renders each row the adapter reports. setUp does not switch Bluetooth on, so
 * each test chooses its bonded devices through bluetoothOn before launch; navi starts bonded and
 * phone does not.
 */
package uk.co.solmeno.assistant;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Harness harness;
	private BluetoothDevice navi;
	private BluetoothDevice phone;

	@Before
	public void setUp() {
		harness = new Harness();
		navi = Harness.device("00:11:22:33:44:55", "Navi", BOND_BONDED);
		phone = Harness.device("00:11:22:33:44:66", "Phone", BOND_NONE);
	}

	private void broadcast(Intent intent) {
		harness.app.sendBroadcast(intent);
		// Idles after sending so receivers and any posted work run before the test looks.
		Harness.idle();
	}

	private void adapterState(int state) {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}

	private void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private void bond(BluetoothDevice device, int state) {
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	private static boolean emptyMessageShown(MainActivity activity) {
		return activity.findViewById(R.id.textView_no_paired_devices).getVisibility() == View.VISIBLE;
	}

	private static AlertDialog clickDialog(int button) {
		// Clicks a button of the newest dialog and idles so its handler's work completes; the
		// dialog is returned for isShowing checks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Harness.idle();
		return dialog;
	}

	private void assertServiceStoppedAndScreenClosed(MainActivity activity) {
		// Both the stop request for AssistantService and finishing the activity must have
		// happened.
		assertEquals(AssistantService.class.getName(),
				shadowOf(harness.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchShowsTheScreenAndStartsTheService() {
		// Set before launch; the screen shows this adapter name.
		BluetoothAdapter.getDefaultAdapter().setName("My phone");
		MainActivity activity = harness.bluetoothOn(navi).launch();

		assertEquals(" Live", activity.getSupportActionBar().getTitle());
		assertEquals("My phone", ((TextView) activity.findViewById(R.id.textView_bt_name)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_bt_setting).getVisibility());
		// Section headings are rows too, so one bonded device gives two rows.
		assertEquals(asList("Paired devices", "Navi"), Harness.rows(activity));
		assertFalse(emptyMessageShown(activity));
		assertEquals(AssistantService.class.getName(),
				shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(harness.app).getBoundServiceConnections().size());
		// The launched screen holds a wake lock, which a later test sees released on destroy.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void emptyMessageCountsOnlyConnectedAndPairedDevices() {
		MainActivity activity = harness.bluetoothOn().launch();
		// With no bonded device the message shows. A found unbonded device is listed but does not
		// hide it, as the message counts only connected and paired devices.
		assertTrue(emptyMessageShown(activity));

		found(phone);
		assertEquals(asList("Available devices", "Phone"), Harness.rows(activity));
		assertTrue(emptyMessageShown(activity));
	}

	@Test
	public void noBluetoothShowsDialogWhoseOkClosesTheScreen() {
		// Unsupported Bluetooth is set on the shadow before building, without the Harness, so no
		// service is started.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Device does not support Bluetooth",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsButtonOpensBluetoothSettings() {
		MainActivity activity = harness.bluetoothOn().launch();

		activity.findViewById(R.id.iv_bt_setting).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void adapterOffClearsTheListAndOnRebuildsThePairedDevices() {
		MainActivity activity = harness.bluetoothOn(navi).launch();
		found(phone);

		adapterState(BluetoothAdapter.STATE_OFF);
		// Turning off empties the list, headings included, and hides the message even though no
		// device is listed.
		assertEquals(Collections.emptyList(), Harness.rows(activity));
		assertFalse(emptyMessageShown(activity));

		adapterState(BluetoothAdapter.STATE_ON);
		assertEquals(asList("Paired devices", "Navi"), Harness.rows(activity));

		// With no bonded devices left, turning off and on rebuilds an empty paired section, and
		// the message returns.
		harness.adapter.setBondedDevices(Collections.<BluetoothDevice>emptySet());
		adapterState(BluetoothAdapter.STATE_OFF);
		adapterState(BluetoothAdapter.STATE_ON);
		assertTrue(emptyMessageShown(activity));
	}

	@Test
	public void discoveryStartClearsAndFoundDevicesAreListedOnce() {
		MainActivity activity = harness.bluetoothOn(navi).launch();

		found(phone);
		found(navi);
		// Navi found during discovery stays only under paired, and Phone is listed once.
		assertEquals(asList("Paired devices", "Navi", "Available devices", "Phone"), Harness.rows(activity));

		// A new discovery drops the available section and keeps the paired one.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertEquals(asList("Paired devices", "Navi"), Harness.rows(activity));
	}

	@Test
	public void bondChangesMoveDevicesBetweenPairedAndAvailable() {
		MainActivity activity = harness.bluetoothOn(navi).launch();
		found(phone);

		bond(phone, BOND_BONDED);
		// Bonding moves Phone from available to paired; unbonding Navi then moves it to available.
		assertEquals(asList("Paired devices", "Navi", "Phone"), Harness.rows(activity));
		bond(navi, BOND_NONE);
		assertEquals(asList("Paired devices", "Phone", "Available devices", "Navi"), Harness.rows(activity));
		assertFalse(emptyMessageShown(activity));

		bond(phone, BOND_NONE);
		// With no paired device left the paired heading disappears and the message shows again.
		assertEquals(asList("Available devices", "Navi", "Phone"), Harness.rows(activity));
		assertTrue(emptyMessageShown(activity));
	}

	@Test
	public void connectedDeviceMovesToConnectedAndBackOnDisconnect() throws Exception {
		MainActivity activity = harness.bluetoothOn(navi).launch();

		Harness.Client client = harness.session(navi);
		// The served device leaves its paired row for the connected section.
		assertEquals(asList("Connected device", "Navi"), Harness.rows(activity));
		client.close();
		assertEquals(asList("Paired devices", "Navi"), Harness.rows(activity));

		client = harness.session(phone);
		assertEquals(asList("Connected device", "Phone", "Paired devices", "Navi"), Harness.rows(activity));
		client.close();
		// After disconnecting, the unbonded Phone is listed as available even though discovery
		// never found it.
		assertEquals(asList("Paired devices", "Navi", "Available devices", "Phone"), Harness.rows(activity));
	}

	@Test
	public void clientVersionMismatchAsksForUpdateThenStopsTheServiceAndCloses() throws Exception {
		MainActivity activity = harness.bluetoothOn(navi).launch();

		// connect skips the version handshake; version 3 then makes the service end the
		// connection.
		Harness.Client client = harness.connect(navi);
		client.send(2, 3);
		client.thread.join(5000);
		Harness.idle();

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message text is passed as the assertion's label, so a failure shows it.
		assertTrue(message, message.startsWith("Please update"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertServiceStoppedAndScreenClosed(activity);
	}

	@Test
	public void aboutShowsVersionAndOkOpensTheStorePage() {
		MainActivity activity = harness.bluetoothOn().launch();

		shadowOf(activity).clickMenuItem(R.id.action_about);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.MSG_CHECKFORSWUPDATES), about.getTitle().toString());
		assertEquals(activity.getString(R.string.version) + " : 1.0", about.getMessage().toString());
		// The negative button dismisses the about dialog without starting any activity.
		assertFalse(clickDialog(DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.action_about);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The positive button opens the store page for the app's package.
		assertEquals("market://details?id=uk.co.solmeno.assistant", market.getDataString());
	}

	@Test
	public void exitAsksFirstThenStopsTheServiceAndCloses() {
		MainActivity activity = harness.bluetoothOn().launch();

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		// Declining exit leaves the screen open and stops nothing.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(harness.app).getNextStoppedService());

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertServiceStoppedAndScreenClosed(activity);
	}

	@Test
	public void configurationChangeKeepsTheListsAndClosingReleasesEverything() {
		MainActivity activity = harness.bluetoothOn(navi).launch();
		found(phone);
		View oldList = activity.findViewById(R.id.listView_bt_devices);

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		// A landscape copy of the current configuration; after the change the activity has a new
		// list view with the same rows.
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		harness.controller.configurationChange(landscape);
		assertNotSame(oldList, activity.findViewById(R.id.listView_bt_devices));
		assertEquals(asList("Paired devices", "Navi", "Available devices", "Phone"), Harness.rows(activity));

		// Destroy releases the wake lock, unbinds the service once and removes the activity's
		// callbacks from the service.
		harness.controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(harness.app).getUnboundServiceConnections().size());
		assertTrue(harness.service.mStateChangeCallbacks.isEmpty());
		found(Harness.device("00:11:22:33:44:77", "Tablet", BOND_NONE));
		// A device found after destroy is not added, so only Phone remains in the scanned list.
		assertEquals(1, activity.mScannedDevices.size());
	}

	@Test
	public void listSectionsFollowTheMixOfDevices() {
		MainActivity activity = harness.bluetoothOn().launch();
		// Six unbonded devices, D0 to D5, are handed out in order across the sections of each mix.
		BluetoothDevice[] devices = new BluetoothDevice[6];
		for (int i = 0; i < devices.length; i++)
			devices[i] = Harness.device("00:11:22:33:44:0" + i, "D" + i, BOND_NONE);
		// Each mix gives the connected, paired and available counts. For example, 0, 2, 1 expects
		// Paired devices, D0, D1, Available devices, D2.
		int[][] mixes = { { 1, 0, 1 }, { 0, 2, 1 }, { 2, 3, 1 }, { 2, 1, 0 } };
		String[] titles = { "Connected device", "Paired devices", "Available devices" };

		for (int[] mix : mixes) {
			// The lists are filled directly, bypassing broadcasts, and the adapter is then told of
			// the change.
			List<List<BluetoothDevice>> sections = asList(
					activity.mConnectedDevices, activity.mBondedDevices, activity.mScannedDevices);
			List<String> expected = new ArrayList<>();
			int next = 0;
			for (int s = 0; s < 3; s++) {
				sections.get(s).clear();
				if (mix[s] > 0)
					expected.add(titles[s]);
				for (int i = 0; i < mix[s]; i++, next++) {
					sections.get(s).add(devices[next]);
					expected.add("D" + next);
				}
			}
			activity.mBtDeviceListAdapter.notifyDataSetChanged();
			assertEquals(expected, Harness.rows(activity));
			// Heading rows must be disabled and device rows enabled.
			for (int i = 0; i < expected.size(); i++)
				assertEquals(!asList(titles).contains(expected.get(i)), activity.mBtDeviceListAdapter.isEnabled(i));
		}
	}
}
