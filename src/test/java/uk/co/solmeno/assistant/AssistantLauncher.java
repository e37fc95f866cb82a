/*
 * Runs the app as a manual preview rather than a check: it asserts nothing, printing what the
 * launched main screen shows and drawing the window into a PNG.
 */
package uk.co.solmeno.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android would: Bluetooth on with one paired device, the
 * service created and bound, MainActivity launched. Prints the screen and saves it as
 * target/main-screen.png. Run with: mvn -q test -Dtest=AssistantLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantLauncher {
	@Test
	public void start() throws Exception {
		// One bonded device is set up, so a paired section is printed among the rows.
		Harness harness = new Harness().bluetoothOn(
				Harness.device("00:11:22:33:44:55", "Car navigation", BluetoothDevice.BOND_BONDED));
		MainActivity activity = harness.launch();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		System.out.println("Bluetooth name: " + ((TextView) activity.findViewById(R.id.textView_bt_name)).getText());
		System.out.println("No-paired-devices message shown: "
				+ (activity.findViewById(R.id.textView_no_paired_devices).getVisibility() == View.VISIBLE));
		for (String row : Harness.rows(activity))
			System.out.println("Row: " + row);
		// Read from the service shadow's last foreground notification.
		Notification notification = shadowOf(harness.service).getLastForegroundNotification();
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view after setup has laid it out; NATIVE graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/main-screen.png");
	}
}
