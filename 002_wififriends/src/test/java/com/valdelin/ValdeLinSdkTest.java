package com.valdelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

public class ValdeLinSdkTest extends SdkTestBase {

	@Test
	public void initializeRegistersAndStoresServerSettings() throws Exception {
		initialize(null);
		JSONObject request = new JSONObject(server.posts("/register/5").get(0));
		assertEquals("YOUR_DEVELOPER_KEY", request.getString("developerKey"));
		assertEquals("com.zalrevia.wififriends", request.getString("packageName"));
		assertEquals("https://ads.adsdk.example/adcheck", TapSettings.getAdCheckUrl());
		assertEquals("1", TapSettings.getEulaVersion());
		assertEquals("stand-in", ExtrasManager.getExtrasJson().getString("campaign"));
		assertTrue(TapSettings.isSDKEnabled());
	}

	@Test
	public void acceptingTheEulaCompletesItAndReleasesTheQueuedAd() throws Exception {
		Callbacks callbacks = new Callbacks();
		ValdeLinSDK sdk = new ValdeLinSDK(app);
		sdk.showAd(callbacks);
		initializeAnd("Accept", callbacks);
		assertTrue(TapSettings.isEulaComplete());

		Intent ad = nextStartedActivity();
		assertEquals("Full Screen", ad.getStringExtra("adType"));
		assertEquals("EulaComplete ", callbacks.calls.toString());
	}

	@Test
	public void preloadedInterstitialQueuedBehindTheEulaClosesOnlyWhenItCloses() throws Exception {
		final ValdeLinSDK sdk = initialize(null);
		ActivityController<ValdeLinActivity> eula = Robolectric.buildActivity(ValdeLinActivity.class, nextStartedActivity()).setup();
		Callbacks callbacks = new Callbacks();
		sdk.requestInterstitial(callbacks);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sdk.isInterstitialLoaded();
			}
		});
		sdk.showAd(callbacks);
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Accept").performClick();
		eula.pause().stop().destroy();
		ActivityController<ValdeLinActivity> ad = Robolectric.buildActivity(ValdeLinActivity.class, nextStartedActivity()).setup();
		assertEquals("RequestSuccess Shown ", callbacks.calls.toString());
		ad.pause().stop().destroy();
		assertEquals("RequestSuccess Shown Close ", callbacks.calls.toString());
	}

	@Test
	public void cancellingTheEulaOptsOutAndReportsIt() throws Exception {
		Callbacks callbacks = new Callbacks();
		initializeAnd("Decline", callbacks);
		assertEquals("EulaCancel ", callbacks.calls.toString());
		assertTrue(TapSettings.isOptedOut());
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server.posts("/register/5").size() == 2;
			}
		});
		assertTrue(new JSONObject(server.posts("/register/5").get(1)).getBoolean("optedOut"));
		assertFalse(TapSettings.isEulaComplete());
	}

	@Test
	public void interstitialShowsFullScreenAdWithEveryCallback() throws Exception {
		final ValdeLinSDK sdk = initializeAnd("Accept", null);
		final Callbacks callbacks = new Callbacks();
		sdk.requestInterstitial(callbacks);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sdk.isInterstitialLoaded();
			}
		});
		sdk.showAd(callbacks);
		Intent ad = nextStartedActivity();
		assertTrue(ad.getStringExtra("adUrl").startsWith("https://ads.adsdk.example/ad.html?ad=interstitial-1&impression="));
		ActivityController<ValdeLinActivity> controller = Robolectric.buildActivity(ValdeLinActivity.class, ad).setup();
		assertTrue(ValdeLinSDK.isAdShowing());
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		assertEquals("RequestSuccess Shown Close ", callbacks.calls.toString());
	}

	@Test
	public void linkTapInAdReportsClickAndOpensBrowser() throws Exception {
		ValdeLinSDK sdk = initializeAnd("Accept", null);
		Callbacks callbacks = new Callbacks();
		sdk.showAd(callbacks);
		ValdeLinActivity activity = Robolectric.buildActivity(ValdeLinActivity.class, nextStartedActivity()).setup().get();
		WebView ad = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebViewClient client = shadowOf(ad).getWebViewClient();
		client.onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(ad, "https://ads.adsdk.example/click"));
		assertEquals("Shown Clicked ", callbacks.calls.toString());
		assertEquals("https://ads.adsdk.example/click", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void splashAdShowsNameAndVersionAndClosesOnNoAd() throws Exception {
		server.settings().getJSONObject("ads").remove("i");
		initializeAnd("Accept", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SplashAd splash = new SplashAd(activity);
		splash.show();
		View content = splash.getWindow().getDecorView();
		assertTrue(text(content).contains("WiFi Friends version: 1.0"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.posts("/adcheck").size() == 1;
			}
		});
		assertEquals("entry", new JSONObject(server.posts("/adcheck").get(0)).getString("placement"));
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(splash.isShowing());
	}

	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		String text = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text += text(((ViewGroup) view).getChildAt(i));
		return text.trim();
	}

	@Test
	public void tapAlertDialogShowsTitleBodyAndButtonThatClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog dialog = new TapAlertDialog(activity, "Update", "<b>New levels</b>", "OK").getDialog();
		dialog.show();
		View content = dialog.getWindow().getDecorView();
		assertEquals("Update OK", text(content));
		assertEquals("<b>New levels</b>", shadowOf((WebView) content.findViewById(3)).getLastLoadDataWithBaseURL().data);
		button(content, "OK").performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void disableAndEnableSdk() throws Exception {
		ValdeLinSDK sdk = new ValdeLinSDK(app);
		assertFalse(sdk.isSdkEnabled());
		sdk = initializeAnd("Accept", null);
		assertTrue(sdk.isSdkEnabled());
		sdk.disableSdk(app);
		assertFalse(sdk.isSdkEnabled());
		Callbacks callbacks = new Callbacks();
		sdk.showAd(callbacks);
		assertEquals("NotShown ", callbacks.calls.toString());
		sdk.enableSdk(app);
		assertTrue(sdk.isSdkEnabled());
	}

	@Test
	public void forbiddenAdCheckOptsOut() throws Exception {
		server.settings().getJSONObject("status").put("i", 403);
		ValdeLinSDK sdk = initializeAnd("Accept", null);
		Callbacks callbacks = awaitRequest(sdk);
		assertEquals("NoAd ", callbacks.calls.toString());
		assertTrue(TapSettings.isOptedOut());
	}

	@Test
	public void analyticsEventsReachTheServer() throws Exception {
		initializeAnd("Accept", null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.posts("/track").toString().contains("Eula Shown");
			}
		});
		JSONObject install = new JSONArray(server.posts("/track").get(0)).getJSONObject(0);
		assertEquals("Install", install.getString("event"));
		assertEquals(TapSettings.getDeviceId(), install.getString("id"));
		assertEquals("YOUR_DEVELOPER_KEY", install.getJSONObject("properties").getString("Developer Key"));
	}

	private static Callbacks awaitRequest(ValdeLinSDK sdk) throws Exception {
		final Callbacks callbacks = new Callbacks();
		sdk.requestInterstitial(callbacks);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return callbacks.calls.length() > 0;
			}
		});
		return callbacks;
	}

	@Test
	public void badRegistrationsLeaveTheAppUnregistered() throws Exception {
		server.settings().getJSONObject("registration").remove("ad_check_url");
		awaitRegistration(1);
		assertFalse(TapSettings.isRegistered());

		server.settings().put("registration", "{not json");
		awaitRegistration(2);
		assertFalse(TapSettings.isRegistered());
	}

	private void awaitRegistration(final int count) throws Exception {
		new ValdeLinSDK(app).initialize();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.posts("/register/5").size() == count;
			}
		});
		settle();
	}

	@Test
	public void unknownAdTypeIsNoAd() throws Exception {
		server.settings().getJSONObject("ads").getJSONObject("i").put("t", "z");
		assertEquals("NoAd ", awaitRequest(initializeAnd("Accept", null)).calls.toString());
	}

	@Test
	public void failingAdCheckFallsBack() throws Exception {
		server.settings().getJSONObject("registration").put("ad_check_url", "https://down.adsdk.example/adcheck");
		ValdeLinSDK sdk = initializeAnd("Accept", null);
		assertEquals("RequestSuccess ", awaitRequest(sdk).calls.toString());
		assertEquals(1, server.posts("/adcheck").size());
	}
}
