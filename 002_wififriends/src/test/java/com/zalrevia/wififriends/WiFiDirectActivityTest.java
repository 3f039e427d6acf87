/*
 * Robolectric tests of the main Wi-Fi Direct screen. Wi-Fi P2P broadcasts are sent to the activity
 * to drive its list and detail fragments, while ShadowPeersWifiP2pManager's static fields supply
 * the peers and record connects. launch stores one available peer, Alice, before each test builds
 * the activity. Helpers pick the first peer, tap buttons by their text and poll for services
 * started from a background thread. Checks read the fragment views, the recorded connect config
 * and the intents the activity or application started.
 */
package com.zalrevia.wififriends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeersWifiP2pManager.class)
public class WiFiDirectActivityTest {
	private WiFiDirectActivity activity;
	/**
	 * The only peer every test sees; the detail, connect and group-owner checks compare against
	 * its address.
	 */
	private WifiP2pDevice peer;

	@Before
	public void launch() {
		peer = new WifiP2pDevice();
		peer.deviceName = "Alice";
		peer.deviceAddress = "02:00:00:00:00:01";
		peer.status = WifiP2pDevice.AVAILABLE;
		// Set before the activity is built, so any peer request returns only Alice.
		ShadowPeersWifiP2pManager.peers = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(peer)));
		activity = Robolectric.buildActivity(WiFiDirectActivity.class).setup().get();
	}

	private View detail() {
		// The root view of the detail fragment; its visibility shows whether a device has been
		// chosen.
		return activity.getFragmentManager().findFragmentById(R.id.frag_detail).getView();
	}

	private void idle() {
		// Runs pending main-looper work, such as broadcast delivery and the callbacks it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsBothPanes() {
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.frag_list) instanceof DeviceListFragment);
		assertNotNull(activity.findViewById(android.R.id.list));
		// The detail pane stays hidden until a peer is chosen.
		assertEquals(View.GONE, detail().getVisibility());
	}

	@Test
	public void peersChangedFillsListAndTapShowsDetails() {
		// The broadcast makes the activity request peers, and the shadow answers with Alice, so
		// the list fills once the looper is idled.
		activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Same layout pass as ScreensTest.row, so that child 0 exists.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		// A status of AVAILABLE is shown as the text Available.
		assertEquals("Available", ((TextView) row.findViewById(R.id.device_details)).getText().toString());

		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, detail().getVisibility());
		assertEquals("02:00:00:00:00:01", ((TextView) detail().findViewById(R.id.device_address)).getText().toString());
	}

	@Test
	public void connectAndDisconnectReachWifiP2pManager() {
		choosePeer();
		detail().findViewById(R.id.btn_connect).performClick();
		// The recorded config carries the chosen peer's address.
		assertEquals("02:00:00:00:00:01", ShadowPeersWifiP2pManager.connected.deviceAddress);

		detail().findViewById(R.id.btn_disconnect).performClick();
		idle();
		assertEquals(View.GONE, detail().getVisibility());
		// Disconnecting hides the details and empties the fragment's static peer list.
		assertTrue(DeviceListFragment.peers.isEmpty());
	}

	@Test
	public void connectionStartsReceiveServerAndRestartsItWhenDone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A connected network info together with a group owned by Alice makes the activity record
		// Alice as conDevice. It then starts the receive service from a background thread, which
		// is why nextStartedService polls for it.
		WifiP2pGroup group = new WifiP2pGroup();
		group.setOwner(peer);
		Intent changed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						0, 0, true, NetworkInfo.State.CONNECTED))
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
		activity.sendBroadcast(changed);
		idle();
		assertEquals(peer.deviceAddress, DeviceDetailFragment.conDevice.deviceAddress);
		assertEquals(FileTransferService.ACTION_REC_FILES, nextStartedService(app).getAction());

		// A REC_DONE broadcast leads to FileRecieveService being started again.
		activity.sendBroadcast(new Intent("REC_DONE"));
		assertEquals(FileRecieveService.class.getName(), nextStartedService(app).getComponent().getClassName());
	}

	/**
	 * Fills the list with Alice, then clicks position 0 with a null view to choose her.
	 */
	private void choosePeer() {
		activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		idle();
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
	}

	/** Taps the shown button whose text contains the given text, as a user would. */
	private static void tap(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches visible views whose text contains the given text, ignoring case. If nothing
		// matches, get(0) throws IndexOutOfBoundsException.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void addToFriendsThenFriendListListsThePeer() {
		choosePeer();
		tap(activity, "Add to friends");
		// The FriendList intent builds the next screen, where the peer's name is the first adapter
		// entry.
		tap(activity, "Friend list");
		FriendList friends = Robolectric.buildActivity(FriendList.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Alice", friends.adapter.getItem(0));
	}

	@Test
	public void downloadsSendOpensConfirmationWithTheSelectedFiles() {
		RuntimeEnvironment.getApplication().getSharedPreferences("dled", 0).edit()
				.putStringSet("dled", new HashSet<String>(Arrays.asList("/sdcard/a.jpg"))).commit();
		tap(activity, "Downloads");
		Downloads downloads = Robolectric.buildActivity(Downloads.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Checks the only download so that Send has a selection, and the queue extra then carries
		// exactly that path.
		ScreensTest.row(downloads.getListView(), 0).findViewById(R.id.check).performClick();
		tap(downloads, "Send");
		Intent confirmation = shadowOf(downloads).getNextStartedActivity();
		assertEquals(Confirmation.class.getName(), confirmation.getComponent().getClassName());
		assertEquals(Arrays.asList("/sdcard/a.jpg"), confirmation.getStringArrayListExtra("queue"));
	}

	@Test
	public void sendFileStartsThePickerForAResult() {
		choosePeer();
		tap(activity, "Send file");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("*/*", picker.intent.getType());
		// The picker asks for any content type and uses the fragment's request code, so its result
		// comes back to that fragment.
		assertEquals(DeviceDetailFragment.CHOOSE_FILE_RESULT_CODE, picker.requestCode);
	}

	/** The receive server is started from an AsyncTask's background thread. */
	private Intent nextStartedService(Application app) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, for about 2 seconds in all. Each round idles the
		// looper so that work posted by the background task can run, and the method fails if no
		// service start is seen.
		for (int i = 0; i < 100; i++) {
			idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null)
				return started;
			Thread.sleep(20);
		}
		throw new AssertionError("no service started");
	}
}
