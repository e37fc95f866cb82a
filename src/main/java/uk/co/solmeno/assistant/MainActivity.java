/*
 * Shows the local Bluetooth devices in one sectioned list and starts and binds the background
 * AssistantService that makes the connections. Three lists hold the devices: connected, paired and
 * discovered. Two sources move devices between the lists: system Bluetooth broadcasts go to
 * mBtReceiver, and connection state callbacks from the bound service go to
 * mConnectionStateChanged. After each change the adapter is notified so that the list redraws. The
 * adapter must exist before the receiver is registered and before buildUI runs, because both use
 * it, and onCreate sets it up in that order.
 */
package uk.co.solmeno.assistant;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class MainActivity extends ActionBarActivity
{
	private static final String TAG = "AssistantMain";
	static final boolean DEBUG_MODE = false;
	
	/**
	 * A partial wake lock is acquired in onCreate and released in onDestroy, so the CPU stays
	 * awake for as long as this activity exists.
	 */
	private PowerManager.WakeLock mWakeLock;
	BluetoothAdapter mBtAdapter = null;
	
	/**
	 * Compared against connect and disconnect callbacks; it is cleared once the matching device
	 * reaches either state, and only then is a connection failure shown to the user.
	 */
	BluetoothDevice mProgressDevice = null;
	/**
	 * Each list is one section of the adapter, in this order: connected, then paired, then
	 * discovered. Callbacks and broadcasts move a device from one list to another.
	 */
	ArrayList<BluetoothDevice> mConnectedDevices = new ArrayList<BluetoothDevice>();
	ArrayList<BluetoothDevice> mBondedDevices = new ArrayList<BluetoothDevice>();
	ArrayList<BluetoothDevice> mScannedDevices = new ArrayList<BluetoothDevice>();
	
	/**
	 * Null until the binding completes, and null again after the service disconnects, so every use
	 * must check it.
	 */
	private AssistantService mBoundService;
	/**
	 * Set right after bindService, so onDestroy unbinds only when a bind was requested.
	 */
	private boolean mIsBound = false;
	
	private TextView mTvNoPairedDevices;
	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The cast works only because the service runs in this process and hands back its
			// local binder.
			mBoundService = ((AssistantService.AssistantBinder)service).getService();
			
			// From here on, connection state changes for devices reach this activity through
			// mConnectionStateChanged.
			mBoundService.registerOnConnectionStateChanged( mConnectionStateChanged );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Called when the connection to the service is lost unexpectedly, not on a normal
			// unbind, so the listener is removed here before the reference is dropped.
			mBoundService.unregisterOnConnectionStateChanged( mConnectionStateChanged );
			mBoundService = null;
		}
	};
	
	/**
	 * Keeps the three device lists in step with the service's connection state and shows dialogs
	 * for failures and client version mismatches.
	 */
	private AssistantService.OnConnectionStateChanged mConnectionStateChanged = 
		new AssistantService.OnConnectionStateChanged() {

		@Override
		public void onConnectionStateChanged( BluetoothDevice device, int newState,
			IOException e )
		{
			switch ( newState )
			{
				case AssistantService.STATE_DISCONNECTED:
					// An error dialog appears only for the device whose connection this activity
					// is tracking; other devices only move between lists.
					if ( mProgressDevice != null && mProgressDevice.equals( device ) )
					{
						mProgressDevice = null;
						// A null exception means a normal disconnect, so no dialog is shown.
						if ( e != null )
						{
							AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this, CommonTheme.AlertDialogTheme );
							builder.setMessage( "Failed" );
							builder.setPositiveButton( android.R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									public void onClick( DialogInterface dialog, int which )
									{
										dialog.dismiss();
									}
								} );
							builder.create().show();
						}
					}
					
					// A disconnected device goes back to the paired section if it is still bonded,
					// or to the discovered section if not. The contains checks stop it from being
					// listed twice.
					mConnectedDevices.remove( device );
					if ( device.getBondState() == BluetoothDevice.BOND_BONDED )
					{
						if ( !mBondedDevices.contains( device ) )
							mBondedDevices.add( device );
					}
					else
					{
						if ( !mScannedDevices.contains( device ) )
							mScannedDevices.add( device );
					}
					mBtDeviceListAdapter.notifyDataSetChanged();
					break;
					
				case AssistantService.STATE_CONNECTED:
					if ( mProgressDevice != null && mProgressDevice.equals( device ) )
						mProgressDevice = null;
					
					// A device that connects leaves both other sections, so each device shows up
					// in only one place.
					mBondedDevices.remove( device );
					mScannedDevices.remove( device );
					if ( !mConnectedDevices.contains( device ) )
						mConnectedDevices.add( device );
					mBtDeviceListAdapter.notifyDataSetChanged();
					break;
					
				// A version mismatch is fatal here: confirming the dialog stops the service and
				// closes the activity.
				case AssistantService.STATE_NOT_EQUAL_CLIENT_VERSION:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this, CommonTheme.AlertDialogTheme );
					builder.setMessage( "Please update Aguri Navi App" );
					builder.setPositiveButton( android.R.string.ok, 
						new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								dialog.dismiss();
								
								MainActivity.this.stopService( new Intent( MainActivity.this, AssistantService.class ) );
								MainActivity.this.finish();
							}
						} );
					builder.create().show();
					break;
				}
			}
		}
	};
	
	/**
	 * Created in onCreate only when Bluetooth exists; the receiver and buildUI both dereference
	 * it.
	 */
	BaseAdapter mBtDeviceListAdapter = null;
	ListView mBtDeviceListView = null;
	/**
	 * Translates adapter and device broadcasts into changes to the three lists. It is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver()
	{
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) )
			{
				// The default ERROR matches none of the cases, so an intent without the extra
				// changes nothing.
				int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
				switch ( state )
				{
					case BluetoothAdapter.STATE_ON:
						DebugLog.d( TAG, "BT STATE_ON" );
						
						//Bonded
						Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
						if ( bondedDevices != null )
						{
							Iterator<BluetoothDevice> bondedIter = bondedDevices.iterator();
							while ( bondedIter.hasNext() )
							{
								BluetoothDevice device = bondedIter.next();
								// Devices that are already connected stay only in the connected
								// section.
								if ( mConnectedDevices.contains( device ) )
									continue;
								
								mBondedDevices.add( device );
							}
						}
						mBtDeviceListAdapter.notifyDataSetChanged();
						
						//Show empty message text view
						if ( mConnectedDevices.size() == 0 && mBondedDevices.size() == 0 )
							mTvNoPairedDevices.setVisibility( View.VISIBLE );
						break;
						
					case BluetoothAdapter.STATE_TURNING_ON:
						DebugLog.d( TAG, "BT STATE_TURNING_ON" );
						break;
						
					case BluetoothAdapter.STATE_TURNING_OFF:
						DebugLog.d( TAG, "BT STATE_TURNING_OFF" );
						break;
						
					// With Bluetooth off, nothing can be connected, paired or found, so all
					// sections are emptied and the empty message is hidden too.
					case BluetoothAdapter.STATE_OFF:
						DebugLog.d( TAG, "BT STATE_OFF" );
						
						mConnectedDevices.clear();
						mBondedDevices.clear();
						mScannedDevices.clear();
						mBtDeviceListAdapter.notifyDataSetChanged();
						
						//Hide empty message text view
						mTvNoPairedDevices.setVisibility( View.GONE );
						break;
				}
			}
			else if ( action.equals( BluetoothAdapter.ACTION_DISCOVERY_STARTED ) )
			{
				// Each new discovery starts with an empty discovered section; paired and connected
				// devices are left as they are.
				mScannedDevices.clear();
				mBtDeviceListAdapter.notifyDataSetChanged();
			}
			else if ( action.equals( BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) )
			{
			}
			else if ( action.equals( BluetoothDevice.ACTION_FOUND ) )
			{
				// The three contains checks make repeated found broadcasts for the same device
				// harmless.
				BluetoothDevice device = intent.getParcelableExtra(
					BluetoothDevice.EXTRA_DEVICE );
				
				// A found device is added only if it is not already listed.
				if ( !mConnectedDevices.contains( device ) &&
					!mBondedDevices.contains( device ) && !mScannedDevices.contains( device ) )
				{
					mScannedDevices.add( device );
					mBtDeviceListAdapter.notifyDataSetChanged();
				}
			}
			else if ( action.equals( BluetoothDevice.ACTION_NAME_CHANGED ) )
			{
				// Names are read from the device objects each time a row is drawn, so a redraw
				// alone picks up the new name.
				mBtDeviceListAdapter.notifyDataSetChanged();
			}
			else if ( action.equals( BluetoothDevice.ACTION_BOND_STATE_CHANGED ) )
			{
				BluetoothDevice device = intent.getParcelableExtra(
					BluetoothDevice.EXTRA_DEVICE );
				
				// The bond state of a connected device is ignored, so it keeps its place in the
				// connected section.
				if ( !mConnectedDevices.contains( device ) )
				{
					switch ( intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.BOND_NONE ) )
					{
						case BluetoothDevice.BOND_NONE:
							mBondedDevices.remove( device );
							
							if ( !mScannedDevices.contains( device ) )
								mScannedDevices.add( device );
							break;

						case BluetoothDevice.BOND_BONDED:
							mScannedDevices.remove( device );
							
							if ( !mBondedDevices.contains( device ) )
								mBondedDevices.add( device );
							break;
					}
					mBtDeviceListAdapter.notifyDataSetChanged();
				}
				
				//Show or hide empty message text view
				if ( mConnectedDevices.size() <= 0 && mBondedDevices.size() <= 0 )
					mTvNoPairedDevices.setVisibility( View.VISIBLE );
				else
					mTvNoPairedDevices.setVisibility( View.GONE );
			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired only if it is not already held, which keeps the hold count at one for the
		// single release in onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Aguri Live");
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
		
		// Get local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// If the adapter is null, then Bluetooth is not supported
		if ( mBtAdapter == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this, CommonTheme.AlertDialogTheme );
			builder.setMessage( "Device does not support Bluetooth" );
			builder.setCancelable( false );
			builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finish();
				}
			} );
			builder.create().show();
		}
		else
		{
			// Starting the service as well as binding to it keeps it running after unbind; only
			// the exit or version-mismatch dialogs stop it.
			startService( new Intent( this, AssistantService.class ) );
			bindService( new Intent( this, AssistantService.class ), 
				mConnection, Context.BIND_AUTO_CREATE );
			mIsBound = true;
			
			//Bonded
			Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
			if ( bondedDevices != null )
			{
				Iterator<BluetoothDevice> bondedIter = bondedDevices.iterator();
				while ( bondedIter.hasNext() )
				{
					BluetoothDevice device = bondedIter.next();
					if ( mConnectedDevices.contains( device ) )
						continue;
					
					mBondedDevices.add( device );
				}
			}
			
			// Flattens the three lists into one list with a title row before each section that is
			// not empty. Title rows come back from getItem as null.
			mBtDeviceListAdapter = new BaseAdapter() {

				@Override
				public int getCount()
				{
					// Example: 2 connected, 3 paired and 1 discovered gives (2+1)+(3+1)+(1+1) = 9
					// rows.
					int count = 0;
					if ( mConnectedDevices.size() > 0 )
					{
						count += mConnectedDevices.size();
						count += 1;	//Title
					}
					if ( mBondedDevices.size() > 0 )
					{
						count += mBondedDevices.size();
						count += 1;	//Title
					}
					if ( mScannedDevices.size() > 0 )
					{
						count += mScannedDevices.size();
						count += 1;	//Title
					}
					
					return count;
				}

				@Override
				public Object getItem( int position )
				{
					//Position 0 is title
					if ( position == 0 )
						return null;
					
					// Walks the sections in order, subtracting each one's devices plus the next
					// title row. Example with 2, 3, 1: position 4 gives index 3, which is past the
					// 2 connected devices, so index becomes 3-3 = 0 and the result is the first
					// paired device. Position 7 gives index 6, then 3, which equals the paired
					// count, so the result is the discovered title (null).
					int index = position - 1;
					if ( mConnectedDevices.size() > 0 )
					{
						if ( index < mConnectedDevices.size() )
							return mConnectedDevices.get( index );
						else if ( index == mConnectedDevices.size() )
							return null;
						else
							index -= ( mConnectedDevices.size() + 1 );
					}
					if ( mBondedDevices.size() > 0 )
					{
						if ( index < mBondedDevices.size() )
							return mBondedDevices.get( index );
						else if ( index == mBondedDevices.size() )
							return null;
						else
							index -= ( mBondedDevices.size() + 1 );
					}
					// Reached only once the earlier sections are passed, so index is counted
					// within the discovered list.
					return mScannedDevices.get( index );
				}

				@Override
				public long getItemId( int position )
				{
					return 0;
				}
				
				@Override
				public boolean isEnabled( int position )
				{
					// Title rows cannot be clicked because getItem returns null for them.
					return getItem( position ) != null;
				}

				@Override
				public View getView( int position, View convertView, ViewGroup parent )
				{
					// A null item means a title row. Its label is worked out from the position and
					// the section sizes, not from the item.
					BluetoothDevice device = (BluetoothDevice)getItem( position );
					if ( device == null )
					{
						TextView tv = new TextView( MainActivity.this );
						tv.setTextAppearance( MainActivity.this, 
							android.R.style.TextAppearance_Small );
						tv.setTextColor( 0xffffffff );
						tv.setBackgroundColor( 0xff000000 );
						
						// With connected devices listed, the connected title is at position 0 and
						// this comparison picks it up.
						if ( position < mConnectedDevices.size() )
							tv.setText( "Connected device" );
						else
						{
							// Takes off the connected block. Example with 2 connected: position 3
							// gives index 0, which is below the paired count, so the label is the
							// paired title. If the paired list is empty, index 0 is not below 0
							// and the label is the discovered title.
							int index = position;
							if ( mConnectedDevices.size() > 0 )
								index -= ( mConnectedDevices.size() + 1 );
							
							if ( index < mBondedDevices.size() )
								tv.setText( "Paired devices" );
							else
								tv.setText( "Available devices" );
						}
						return tv;
					}
					else
					{
						TextView tv = (TextView)getLayoutInflater().inflate( 
							R.layout.simple_list_item_1, parent, false );
						
						// Devices with no name or an empty name are shown by hardware address
						// instead.
						String name = device.getName();
						if ( name == null || name.length() == 0 )
							name = device.getAddress();
						tv.setText( name );
						
						return tv;
					}
				}
			};
			
			// Register for Bluetooth adapter and device broadcasts
			IntentFilter filter = new IntentFilter();
			filter.addAction( BluetoothAdapter.ACTION_STATE_CHANGED );
			filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_STARTED );
			filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
			filter.addAction( BluetoothDevice.ACTION_FOUND );
			filter.addAction( BluetoothDevice.ACTION_NAME_CHANGED );
			filter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
			// Registered only in this branch, which is why onDestroy unregisters only when the
			// adapter is not null.
			registerReceiver( mBtReceiver, filter );
			
			buildUI();
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		
		// The layout is rebuilt on configuration changes that this activity handles itself. The
		// device lists are fields, so they carry over to the new views. Without Bluetooth there is
		// no layout, only the dialog.
		if ( mBtAdapter != null )
			buildUI();
	}

	private void buildUI()
	{
		// Builds a fresh view hierarchy each time; the field for the empty message and the list
		// view are looked up again and point to the new views.
		setContentView( R.layout.activity_main );

		getSupportActionBar().setLogo( R.drawable.ic_home );
		getSupportActionBar().setDisplayUseLogoEnabled( true );
		
		getSupportActionBar().setDisplayShowHomeEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );
		getSupportActionBar().setTitle( " Live" );
		
		TextView textView = (TextView)findViewById( R.id.textView_bt_name );
		// Shows the local adapter's Bluetooth name.
		textView.setText( mBtAdapter.getName() );
		
		
		ImageButton buttonBtSetting = (ImageButton)findViewById( R.id.iv_bt_setting );
		buttonBtSetting.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Opens the system Bluetooth settings; the request code 0 gets no result handling
            	// in this class.
            	Intent settings_intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                MainActivity.this.startActivityForResult(settings_intent,0);
            }
        });
		
		mTvNoPairedDevices = (TextView)findViewById( R.id.textView_no_paired_devices );
		// The empty message is about connected and paired devices only; discovered devices do not
		// count.
		if ( mConnectedDevices.size() <= 0 && mBondedDevices.size() <= 0 )
			mTvNoPairedDevices.setVisibility( View.VISIBLE );
		else
			mTvNoPairedDevices.setVisibility( View.GONE );
		
		mBtDeviceListView = (ListView)findViewById( R.id.listView_bt_devices );
		mBtDeviceListView.setAdapter( mBtDeviceListAdapter );
	}
	
	@Override
	public void onDestroy()
	{
		// The receiver is only registered when Bluetooth is supported
		if ( mBtAdapter != null )
			this.unregisterReceiver( mBtReceiver );
		
		// Unbinds only if bindService was called, since unbinding a connection that was never
		// bound throws.
		if ( mIsBound )
		{
			// Unbinding alone leaves the listener in the still running service.
			if ( mBoundService != null )
				mBoundService.unregisterOnConnectionStateChanged( mConnectionStateChanged );
			this.unbindService( mConnection );
			mIsBound = false;
		}
			
		// Released only while still held, so nothing is released that is no longer held.
		if( mWakeLock != null )
		{
			if( mWakeLock.isHeld() )
				mWakeLock.release();            
			mWakeLock = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		
		if( id == R.id.action_about )
		{
			final AlertDialog.Builder dialog = new AlertDialog.Builder( this, CommonTheme.AlertDialogTheme );
			// The dialog shows the version; OK opens the store page for this package, and Cancel
			// only closes it.
			dialog.setTitle( R.string.MSG_CHECKFORSWUPDATES );
			dialog.setMessage( getVersionName( this ) );
			dialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
					final Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData( Uri.parse( "market://details?id="
							+ getPackageName() ) );
					startActivity( intent );
				}
			} );
			dialog.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
				}
			} );
			dialog.create().show();
			return true;
		}
		else if( id == R.id.action_exit )
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this, CommonTheme.AlertDialogTheme );
	        alertDialogBuilder.setTitle( "Confirm" );
	        alertDialogBuilder.setMessage( "Are you sure want to exit?" );
	        alertDialogBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
	        {
	            public void onClick( DialogInterface dialog, int id )
	            {
	            	dialog.dismiss();
	            	
	                // Stopping the service here as well as finishing means that exiting ends the
	                // background work, not just the screen.
	                MainActivity.this.stopService( new Intent( MainActivity.this, AssistantService.class ) );
	                MainActivity.this.finish();
	            }
	        });
	        alertDialogBuilder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
	        {
	            public void onClick( DialogInterface dialog, int id )
	            {
	                dialog.cancel();
	            }
	        });
	        
	        alertDialogBuilder.create().show();
	        return true;
		}
		
		return super.onOptionsItemSelected( item );
	}
	
	private String getVersionName( Context context )
	{
		// If the package lookup fails, the result is just the version label from resources, with
		// no number after it.
		String name = getString( R.string.version );
		try
		{
			final PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0 );
			name += " : " + pi.versionName;
		}
		catch( final PackageManager.NameNotFoundException e )
		{
		}
		
		return name;
	}
}
