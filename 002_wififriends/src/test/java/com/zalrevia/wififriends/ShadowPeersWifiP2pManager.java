/*
 * Robolectric shadow for WifiP2pManager that lets tests choose the peers and connection info
 * handed to listeners. It also records which config was last passed to connect. The fields are
 * static and shared by every manager instance, so a test sets them before building its activity.
 */
package com.zalrevia.wififriends;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** Robolectric's WifiP2pManager, which answers peer and connection requests from these fields. */
@Implements(WifiP2pManager.class)
public class ShadowPeersWifiP2pManager extends ShadowWifiP2pManager {
	static WifiP2pDeviceList peers = new WifiP2pDeviceList();
	static WifiP2pInfo info = new WifiP2pInfo();
	static WifiP2pConfig connected;

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
		// Answers synchronously, so the listener runs inside the requestPeers call.
		listener.onPeersAvailable(peers);
	}

	@Implementation
	protected void requestConnectionInfo(WifiP2pManager.Channel c, WifiP2pManager.ConnectionInfoListener listener) {
		listener.onConnectionInfoAvailable(info);
	}

	@Implementation
	protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		// Records the config before the superclass handles the connect and its listener.
		connected = config;
		super.connect(c, config, listener);
	}
}
