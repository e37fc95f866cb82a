/*
 * Runs a foreground Android service that listens for Bluetooth RFCOMM clients and gives each
 * accepted socket to a ConnectedThread, which runs an AssistantDevice session until it ends. A
 * broadcast receiver starts or tears down the listener as the adapter turns on or off, and passes
 * network connectivity changes to the live session. Session threads post state changes to
 * mHandler, which is created with the service on the main thread; the posted runnables refresh the
 * ongoing notification and call the OnConnectionStateChanged listeners that binder clients
 * register. A watchdog, pushed back on every received message, drops a connected session after ten
 * silent seconds and restarts listening. mConnectedThread and mServerThread are shared by the
 * receiver, the handler runnables and the server thread.
 */
package uk.co.solmeno.assistant;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class AssistantService extends Service {
	private static final boolean DEBUG = false;
	private static final String TAG = "AssistantService";

	// Client server UUID
	private static final String ASSISTANT_CLIENT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private static final String ASSISTANT_SERVER_UUID = ASSISTANT_CLIENT_UUID;
	/**
	 * Service record UUID the RFCOMM listener registers, so a client must connect with this same
	 * UUID.
	 */
	private static final UUID ASSISTANT_UUID = UUID.fromString("52613D7D-7700-43CC-936C-BE4CF2062656");

	// Watch dog timer
	private static final int WATCHDOG_CHECK_INTERVAL = 10000; // # of mSec

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * Evaluates to 3; it is only reported to listeners and is never stored as a thread's mState.
	 */
	public static final int STATE_NOT_EQUAL_CLIENT_VERSION = STATE_CONNECTED + 1;
	
	private BluetoothAdapter mBtAdapter;
	private Handler mHandler = new Handler();
	private NotificationManager mNotiManager;

	private final IBinder mBinder = new AssistantBinder();
	private ServerThread mServerThread = null;
	private ConnectedThread mConnectedThread = null;

	/**
	 * Plain list with no duplicate check, so a callback registered twice is called twice per
	 * report.
	 */
	ArrayList<OnConnectionStateChanged> mStateChangeCallbacks = new ArrayList<>();
	
	private String mWifiMacAddress;
	/**
	 * The receiver writes this under the service monitor and getNetworkStatus reads it under the
	 * same lock, because the session thread reads it when it builds an AssistantDevice.
	 */
	private boolean mIsNetworkConnected;
	
	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// An absent extra gives MIN_VALUE, which matches no case, but the notification
				// below is still refreshed.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					if (mServerThread == null) {
						mServerThread = new ServerThread();
						mServerThread.start();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					if (mConnectedThread != null) {
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					if (mServerThread != null) {
						mServerThread.cancel();
						mServerThread = null;
					}
					break;
				}
				notifyAssistantState();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A missing extra counts as connected: the default false is negated to true.
				boolean bConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				boolean isChanged = false;
				// Only a real change is forwarded, so repeated broadcasts with the same status
				// send nothing to the session.
				synchronized (AssistantService.this) {
					if (mIsNetworkConnected != bConnected) {
						mIsNetworkConnected = bConnected;
						isChanged = true;
					}
				}
				if (isChanged) {
					if (mConnectedThread != null) {
						try {
							mConnectedThread.changeNetworkStatus(bConnected);
						} catch (IOException e) {
							DebugLog.e(TAG, "BroadcastReceiver: changeNetworkStatus() failed", e);
							// Cancelling ends the session; its run() then closes the socket and
							// reports STATE_DISCONNECTED on the handler.
							mConnectedThread.cancel();
						}
					}
				}
			}
		}
	};
	
	private class WatchdogRunnable implements Runnable {
		@Override
		public void run() {
			// Clears any other pending copy so one silent period triggers only one restart.
			mHandler.removeCallbacks(mWatchdogRunnable);
			
			// Without a connected session there is nothing to recover, so the watchdog just stops
			// here.
			if (mConnectedThread == null || mConnectedThread.getConnectionState() != STATE_CONNECTED) {
				return;
			}
			
			// kill current connection
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			if (mServerThread != null) {
				mServerThread.cancel();
				mServerThread = null;
			}
			// launch connection again
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mBtAdapter.isEnabled()) {
						mServerThread = new ServerThread();
						mServerThread.start();
					}
				}
			}, 500);
		}
	}
	private WatchdogRunnable mWatchdogRunnable = new WatchdogRunnable();
	
	@Override
	public void onCreate() {
		super.onCreate();

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		// Read once here and handed to every AssistantDevice this service creates.
		mWifiMacAddress = wifiInfo.getMacAddress();
		
		// Register for broadcasts on BluetoothAdapter and connectivity change
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBtReceiver, filter);

		// Get current network status
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Seeds the flag so the first session gets the current status before any connectivity
		// broadcast arrives.
		if (networkInfo != null && networkInfo.isConnected())
			mIsNetworkConnected = true;
		else
			mIsNetworkConnected = false;
		
		// Uses the same id as notifyAssistantState, so later updates replace this foreground
		// notification.
		startForeground(R.id.notification_assistant, createNotification());

		// Launch connection job for Assistant
		if (mBtAdapter.isEnabled()) {
			mServerThread = new ServerThread();
			mServerThread.start();
		}
	}

	@Override
	public void onDestroy() {
		// Removed first so a pending watchdog cannot cancel or restart threads during teardown.
		mHandler.removeCallbacks(mWatchdogRunnable);
		
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mServerThread != null) {
			mServerThread.cancel();
			mServerThread = null;
		}

		if (mNotiManager != null)
			mNotiManager.cancel(R.id.notification_assistant);
		
		unregisterReceiver(mBtReceiver);
		
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed; the start intent is not used.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Builds the text from the adapter state. Example: adapter ON with a connected device whose
	 * name is null or empty gives its address as the text and turns on the default sound. Any
	 * other state plays no sound.
	 */
	private Notification createNotification() {
		boolean isNotiSound = false;
		String contentText = "";

		switch (mBtAdapter.getState()) {
		case BluetoothAdapter.STATE_OFF:
			contentText = "Bluetooth : off";
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			contentText = "Bluetooth : turning on";
			break;
		case BluetoothAdapter.STATE_ON:
			if (mConnectedThread == null || mConnectedThread.getConnectionState() != STATE_CONNECTED) {
				contentText = "No connection";
			} else {
				BluetoothDevice device;

				device = mConnectedThread.getRemoteDevice();
				contentText = device.getName();
				if (contentText == null || contentText.length() == 0)
					contentText = device.getAddress();

				isNotiSound = true;
			}
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			contentText = "Bluetooth : turning off";
			break;
		default:
			break;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(AssistantService.this);
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentTitle(AssistantService.this.getString(R.string.app_name));
		builder.setContentText(contentText);
		builder.setTicker(contentText);

		Intent intent = new Intent(AssistantService.this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(AssistantService.this, 0, intent, 0);
		builder.setContentIntent(pendingIntent);

		Notification noti = builder.build();
		
		if (isNotiSound)
			noti.defaults |= Notification.DEFAULT_SOUND;

		return noti;
	}
	
	private void notifyAssistantState() {
		mNotiManager.notify(R.id.notification_assistant, createNotification());
	}

	public void registerOnConnectionStateChanged(OnConnectionStateChanged callback) {
		// A new listener is first told the current state of any existing session, with a null
		// exception.
		if (mConnectedThread != null)
			callback.onConnectionStateChanged(
					mConnectedThread.getRemoteDevice(), mConnectedThread.getConnectionState(), null);
		mStateChangeCallbacks.add(callback);
	}

	public void unregisterOnConnectionStateChanged(OnConnectionStateChanged callback) {
		mStateChangeCallbacks.remove(callback);
	}

	private void reportConnectionStateChange(final BluetoothDevice device, final int newState, final IOException e) {
		for (OnConnectionStateChanged c : mStateChangeCallbacks) {
			c.onConnectionStateChanged(device, newState, e);
		}
	}

	/**
	 * Synchronized so the session thread sees the receiver's latest write.
	 */
	private synchronized boolean getNetworkStatus() {
		return mIsNetworkConnected;
	}

	private class ServerThread extends Thread {
		private final BluetoothServerSocket mBtServerSocket;

		public ServerThread() {
			BluetoothServerSocket tmp = null;

			// Constructing the thread opens the listening socket; run() then accepts on it until
			// it is closed.
			try {
				// On failure mBtServerSocket stays null; run() and cancel() then do nothing.
				tmp = mBtAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), ASSISTANT_UUID);
			} catch (IOException e) {
				DebugLog.e(TAG, "ServerThread: listen() failed", e);
			}
			mBtServerSocket = tmp;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;

			try {
				while (mBtServerSocket != null) {
					// Blocks until a client connects; cancel() closing the server socket makes
					// this throw, which ends the loop.
					socket = mBtServerSocket.accept();
					if (socket != null) {
						if (mConnectedThread != null) {
							// Do not overwrite connection: after a client version mismatch the new
							// client is refused and listening stops.
							if (mConnectedThread.isNotEqualClientVersion()) {
								socket.close();
								cancel();
								break;
							}

							// Otherwise a new client replaces the current session, which is
							// cancelled first.
							mConnectedThread.cancel();
							mConnectedThread = null;
						}

						mConnectedThread = new ConnectedThread(socket);
						mConnectedThread.start();
					}
				}
			} catch (IOException e) {
				DebugLog.e(TAG, "ServerThread: accept() failed", e);
			}
		}

		public void cancel() {
			try {
				if (mBtServerSocket != null)
					mBtServerSocket.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "ServerThread cancel(): close() failed", e);
			}
		}
	}

	/**
	 * run() works in a fixed order: mark connected and post it, build and run the AssistantDevice
	 * until the session ends, flag a version mismatch, clear the device, close the socket, then
	 * mark disconnected and post it.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private AssistantDevice mAssistantDevice;
		private int mState = STATE_DISCONNECTED;
		private boolean mIsNotEqualClientVersion = false;

		public ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			// mState is guarded by this thread object's monitor, the same lock getConnectionState
			// uses.
			synchronized (this) {
				mState = STATE_CONNECTED;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyAssistantState();
					reportConnectionStateChange(mSocket.getRemoteDevice(), STATE_CONNECTED, null);
				}
			});

			try {
				AssistantDevice device;
				// Built under the lock so changeNetworkStatus sees either null or the fully
				// assigned device. The network status passed in is only a snapshot; later changes
				// reach it through changeNetworkStatus.
				synchronized (this) {
					device = new AssistantDevice(
							mSocket, getNetworkStatus(),
							AssistantService.this.getFilesDir(),
							mWifiMacAddress,
							new AssistantDevice.Receive() {
						   		@Override
								public void onReceive() {
									mHandler.removeCallbacks(mWatchdogRunnable);
									mHandler.postDelayed(mWatchdogRunnable,	WATCHDOG_CHECK_INTERVAL);
								}
							});
					mAssistantDevice = device;
				}
				// Blocks on this thread for the whole session; an IOException ends it the same way
				// a normal return does.
				device.run();
			} catch (IOException e) {
				DebugLog.e(TAG, "ConnectedThread: AssistantDevice IOException", e);
			}
			if (mAssistantDevice != null && mAssistantDevice.isNotEqualClientVersion()) {
				// Set before the disconnect is posted, so the ServerThread refuses the next client
				// once it sees this flag.
				mIsNotEqualClientVersion = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						reportConnectionStateChange(mSocket.getRemoteDevice(), STATE_NOT_EQUAL_CLIENT_VERSION, null);
					}
				});
			}
			
			// Cleared before the socket closes, so later network changes are no longer forwarded
			// to the ended session.
			synchronized (this) {
				mAssistantDevice = null;
			}

			try {
				mSocket.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "ConnectedThread: socket close failed", e);
			}
			
			synchronized (this) {
				mState = STATE_DISCONNECTED;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyAssistantState();
					reportConnectionStateChange(mSocket.getRemoteDevice(), STATE_DISCONNECTED, null);
				}
			});
		}

		public boolean isNotEqualClientVersion() {
			return mIsNotEqualClientVersion;
		}
		
		/**
		 * Stops the session and closes its socket, so the blocked device.run() in run() returns.
		 */
		public void cancel() {
			if (mAssistantDevice != null)
				mAssistantDevice.cancel();
			
			try {
				mSocket.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "ConnectedThread cancel(): close() failed", e);
			}
		}

		public synchronized int getConnectionState() {
			return mState;
		}

		public void changeNetworkStatus(boolean bConnected) throws IOException {
			AssistantDevice assistantDevice;
			
			// The reference is copied under the lock and the call runs outside it, so
			// getConnectionState is not held up while the device handles the change.
			synchronized (this) {
				assistantDevice = mAssistantDevice;
			}
			if (assistantDevice != null) {
				assistantDevice.changeNetworkStatus(bConnected);
			}
		}
		
		public BluetoothDevice getRemoteDevice() {
			return mSocket.getRemoteDevice();
		}
	}

	public class AssistantBinder extends Binder {
		/**
		 * Package-private, so only same-package code bound to the service can reach it.
		 */
		AssistantService getService() {
			return AssistantService.this;
		}
	}

	public interface OnConnectionStateChanged {
		/**
		 * newState is one of the STATE_ values; every call made by this class passes a null
		 * exception.
		 */
		public void onConnectionStateChanged(BluetoothDevice device, int newState, IOException e);
	}
}
