package com.valdelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalrevia.wififriends.R;
import com.zalrevia.wififriends.WiFiDirectActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class ValdeLinAdsTest extends SdkTestBase {

	private Notification awaitNotification(final int id) throws Exception {
		final NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getNotification(id) != null;
			}
		});
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void heartbeatRunsScheduledAdContextualCollectionAndNotificationCheck() throws Exception {
		initializeAnd("Accept", null);
		TapSettings.setLastNotificationCheck(app, 1);
		deliver(new Intent("com.valdelin.intent.action.SDK_HEARTBEAT"));

		assertEquals("https://ads.adsdk.example/ad.html?ad=scheduled-1", nextStartedActivity().getDataString());
		Notification notification = awaitNotification(44957);
		assertEquals(R.layout.valdelin_notification_layout, notification.contentView.getLayoutId());
		JSONObject scan = new JSONObject(server.posts("/scan").get(0));
		assertTrue(scan.getJSONArray("installedApplications").toString().contains("com.zalrevia.wififriends"));
	}

	@Test
	public void browserAdOpensTheBrowser() throws Exception {
		server.settings().getJSONObject("ads").put("i",
				new JSONObject().put("d", "browser-1").put("t", "b").put("u", "https://ads.adsdk.example/ad.html?ad={ad_id}"));
		ValdeLinSDK sdk = initializeAnd("Accept", null);
		sdk.showAd();
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://ads.adsdk.example/ad.html?ad=browser-1", browser.getDataString());
	}

	@Test
	public void packageAddedTriggersContextualAdUntilItsBlackout() throws Exception {
		// an app without an icon: the notification takes the SDK's own small icon
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.icon = 0;
		initializeAnd("Accept", null);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		deliver(added);
		Notification notification = awaitNotification(44957);
		assertEquals("com.example.game is installed", shadowOf(notification).getContentTitle().toString());
		assertEquals(android.R.drawable.btn_star_big_on, notification.getSmallIcon().getResId());
		assertEquals("ApplicationInstall", new JSONObject(server.posts("/adcheck").get(0)).getString("eventName"));

		deliver(added);
		settle();
		assertEquals(1, server.posts("/adcheck").size());
	}

	@Test
	public void bootRearmsTheHeartbeat() throws Exception {
		initialize(null);
		AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals("com.valdelin.intent.action.SDK_HEARTBEAT",
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void applicationAndDialogOpensTheAppThenItsDialogAd() throws Exception {
		JSONObject ad = server.settings().getJSONObject("ads").getJSONObject("n");
		ad.put("t", "a");
		initializeAnd("Accept", null);
		new ValdeLinSDK(app).trigger("Level Up");
		Notification notification = awaitNotification(44957);

		notification.contentIntent.send();
		settle();
		ValdeLinService service = runStartedService();
		assertEquals(WiFiDirectActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent dialog = nextStartedActivity();
		assertEquals("Dialog", dialog.getStringExtra("adType"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("Level Up", new JSONObject(server.posts("/notificationcheck").get(0)).getString("eventName"));
	}
}
