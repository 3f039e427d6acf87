/*
 * Robolectric tests that drive the downloads, confirmation, queued-projects, friend-list and main
 * screens through their views. They check the results in SharedPreferences, in started intents and
 * in shown dialogs. Each test stores the "dled" or friends preferences before building its
 * activity, because the counts asserted right after setup already reflect them. The static row
 * helper lays a ListView out so that its rows exist as children, and WiFiDirectActivityTest reuses
 * it. After a dialog button click the main looper is idled, so posted work runs before the started
 * intent is read.
 */
package com.zalrevia.wififriends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Without a measure and layout pass, a ListView here has no child views and getChildAt returns
	 * null. The 480 by 800 bounds leave room for every row these tests use. The position is a
	 * child index, which equals the adapter position only while the list is at the top.
	 */
	static View row(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadsListsClearsSelectedAndOffersPreview() {
		// The order of a HashSet is unspecified, so the row for a.jpg is looked up below rather
		// than assumed to be first.
		app.getSharedPreferences("dled", 0).edit()
				.putStringSet("dled", new HashSet<String>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.txt"))).commit();
		Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
		ListView list = downloads.getListView();
		View clear = downloads.findViewById(R.id.clearSelected);
		assertEquals(2, list.getCount());
		// With no row checked, the clear button starts disabled.
		assertFalse(clear.isEnabled());

		// Downloads.item holds the listed files in adapter order, so a is the index of a.jpg,
		// either 0 or 1.
		int a = Downloads.item.get(0).getName().equals("a.jpg") ? 0 : 1;
		row(list, a).findViewById(R.id.check).performClick();
		assertTrue(clear.isEnabled());
		// Clearing drops only the checked path, both from the stored set and from the list, and
		// the button turns disabled again.
		clear.performClick();
		assertEquals(new HashSet<String>(Arrays.asList("/sdcard/b.txt")),
				app.getSharedPreferences("dled", 0).getStringSet("dled", null));
		assertEquals(1, list.getCount());
		assertFalse(clear.isEnabled());

		// Tapping the one remaining row opens a dialog that names the file. Its positive button
		// starts an ACTION_VIEW intent on the file URI.
		list.performItemClick(row(list, 0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("b.txt", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent preview = shadowOf(downloads).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, preview.getAction());
		assertEquals("file:///sdcard/b.txt", preview.getDataString());

		// a file whose extension has no known type keeps its data, typed */*
		app.getSharedPreferences("dled", 0).edit()
				.putStringSet("dled", new HashSet<String>(Arrays.asList("/sdcard/c.wff"))).commit();
		// populate reads the stored set again, so row 0 is now c.wff.
		downloads.populate();
		list.performItemClick(row(list, 0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		preview = shadowOf(downloads).getNextStartedActivity();
		assertEquals("file:///sdcard/c.wff", preview.getDataString());
		assertEquals("*/*", preview.getType());
	}

	@Test
	public void confirmationAndQueuedProjectsListTheQueue() {
		// Confirmation lists the queue extra one path per row in the given order, so row 1 shows
		// the second path.
		Intent intent = new Intent(app, Confirmation.class)
				.putStringArrayListExtra("queue", new ArrayList<String>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.txt")));
		Confirmation confirmation = Robolectric.buildActivity(Confirmation.class, intent).setup().get();
		ListView list = (ListView) confirmation.findViewById(R.id.confirmationList);
		assertEquals("/sdcard/b.txt", text(row(list, 1), R.id.rowtext));

		// Called directly as a click handler with a null view. The intent it starts builds
		// QueuedProjects, whose first row shows the first queued path.
		confirmation.queuedProjects(null);
		Intent queued = shadowOf(confirmation).getNextStartedActivity();
		QueuedProjects projects = Robolectric.buildActivity(QueuedProjects.class, queued).setup().get();
		assertEquals("/sdcard/a.jpg", text(row(projects.getListView(), 0), android.R.id.text1));
	}

	@Test
	public void friendListListsFriendsAndShowsEditDialog() {
		// Friends are stored as MAC address keys that map to display names, and the list shows the
		// name.
		app.getSharedPreferences(FriendList.PREFS_NAME, 0).edit().putString("02:00:00:00:00:01", "Alice").commit();
		FriendList friends = Robolectric.buildActivity(FriendList.class).setup().get();
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, friends.myList.getChoiceMode());
		View alice = row(friends.myList, 0);
		assertEquals("Alice", text(alice, android.R.id.text1));

		// After editFriend, an item click shows a dialog whose message names the tapped friend.
		friends.editFriend(null);
		friends.myList.performItemClick(alice, 0, 0);
		assertEquals("Selected Item is = Alice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Uses the WifiP2pManager shadow, so peer and connection requests are answered from its static
	 * fields.
	 */
	@Test
	@Config(shadows = ShadowPeersWifiP2pManager.class)
	public void rateMeAfterFourFilesUntilLater() {
		// At an fcount of 3 a launch shows no dialog, and at 4 it shows the rating dialog.
		SharedPreferences dled = app.getSharedPreferences("dled", 0);
		dled.edit().putInt("fcount", 3).commit();
		Robolectric.buildActivity(WiFiDirectActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		dled.edit().putInt("fcount", 4).commit();
		Robolectric.buildActivity(WiFiDirectActivity.class).setup();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		// The neutral button stores 5 in later, one above the current count of 4.
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, dled.getInt("later", 0));

		// Clears the recorded dialog, so a null below means this launch showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(WiFiDirectActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With later at 5, the launch shows no dialog and lowers later by one, to 4.
		assertEquals(4, dled.getInt("later", 0));
	}
}
