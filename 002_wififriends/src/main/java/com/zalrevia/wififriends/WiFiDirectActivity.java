package com.zalrevia.wififriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.valdelin.ValdeLinSDK;

/**
 * The main screen: the list of WiFi Direct peers and the details of the chosen one. It connects
 * to and disconnects from peers through WifiP2pManager and follows the WiFi P2P broadcasts.
 */
public class WiFiDirectActivity extends Activity implements DeviceListFragment.DeviceActionListener {
	public static final String TAG = "wifidirectdemo";

	private WifiP2pManager manager;
	private Channel channel;
	private final IntentFilter intentFilter = new IntentFilter();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				manager.requestPeers(channel, (DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list));
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null && networkInfo.isConnected()) {
					WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
					if (group != null)
						DeviceDetailFragment.conDevice = group.isGroupOwner() && !group.getClientList().isEmpty()
								? group.getClientList().iterator().next() : group.getOwner();
					manager.requestConnectionInfo(channel, getDetailFragment());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(this, getMainLooper(), null);
		Utils.RateMe(this);
		new ValdeLinSDK(this).initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private DeviceDetailFragment getDetailFragment() {
		return (DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
	}

	public void downloads(View view) {
		startActivity(new Intent(this, Downloads.class));
	}

	public void friendList(View view) {
		startActivity(new Intent(this, FriendList.class));
	}

	public void sendFile(View view) {
		getDetailFragment().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
				DeviceDetailFragment.CHOOSE_FILE_RESULT_CODE);
	}

	public void addToFriends(View view) {
		getSharedPreferences(FriendList.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(DeviceDetailFragment.device.deviceAddress, DeviceDetailFragment.device.deviceName).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.atn_direct_enable:
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			return true;
		case R.id.atn_direct_discover:
			manager.discoverPeers(channel, new ActionListener() {
				@Override
				public void onSuccess() {
					Toast.makeText(WiFiDirectActivity.this, "Discovery Initiated", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int reasonCode) {
					Toast.makeText(WiFiDirectActivity.this, "Discovery Failed : " + reasonCode, Toast.LENGTH_SHORT).show();
				}
			});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void connect(WifiP2pConfig config) {
		manager.connect(channel, config, new ActionListener() {
			@Override
			public void onSuccess() {
				// the connection changed broadcast tells when the peer is connected
			}

			@Override
			public void onFailure(int reason) {
				Toast.makeText(WiFiDirectActivity.this, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void disconnect() {
		manager.removeGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				getDetailFragment().resetViews();
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.d(TAG, "Disconnect failed. Reason :" + reasonCode);
			}
		});
	}
}
