/*
 * Lists WiFi Direct peers in a ListFragment. The peer callback replaces the contents of a static
 * list, which backs a static adapter built in onActivityCreated. Each row shows the device name
 * and a status word, and tapping a row hands that device to the detail fragment found by
 * R.id.frag_detail. Because the list and adapter are static, they are shared by every instance of
 * the fragment.
 */
package com.zalrevia.wififriends;

import android.app.ListFragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListFragment that shows the available WiFi Direct peers; tapping one shows it in
 * DeviceDetailFragment.
 */
public class DeviceListFragment extends ListFragment implements PeerListListener {

	/**
	 * The adapter reads this list directly, and onPeersAvailable changes it in place, so it must
	 * stay the same list object.
	 */
	public static List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	/**
	 * Null until onActivityCreated runs, and onPeersAvailable calls notifyDataSetChanged on it.
	 */
	public static ArrayAdapter<WifiP2pDevice> adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ArrayAdapter<WifiP2pDevice>(getActivity(), R.layout.row_devices, peers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Reuses the row the ListView passes back and inflates a new one only when none is
				// given.
				if (v == null)
					v = getActivity().getLayoutInflater().inflate(R.layout.row_devices, parent, false);
				WifiP2pDevice device = getItem(position);
				((TextView) v.findViewById(R.id.device_name)).setText(device.deviceName);
				((TextView) v.findViewById(R.id.device_details)).setText(getDeviceStatus(device.status));
				return v;
			}
		};
		setListAdapter(adapter);
	}

	/**
	 * Maps WifiP2pDevice status constants to labels. Any other value, including UNAVAILABLE, shows
	 * as Unavailable.
	 */
	private static String getDeviceStatus(int deviceStatus) {
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return "Available";
		case WifiP2pDevice.INVITED:
			return "Invited";
		case WifiP2pDevice.CONNECTED:
			return "Connected";
		case WifiP2pDevice.FAILED:
			return "Failed";
		default:
			return "Unavailable";
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Returns the peer at that position in the shared peers list.
		WifiP2pDevice device = (WifiP2pDevice) getListAdapter().getItem(position);
		((DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail)).showDetails(device);
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		// Clear followed by addAll keeps the adapter's backing list. An empty peer list empties
		// the display.
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		adapter.notifyDataSetChanged();
	}

	/**
	 * The activity that hosts the fragments connects to and disconnects from peers.
	 */
	public interface DeviceActionListener {

		/**
		 * The config names the peer to connect to.
		 */
		void connect(WifiP2pConfig config);

		void disconnect();
	}
}
