package com.valdelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrevia.adserver.AdServerStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app's process as Android starts it for each test: the SDK's static state fresh, the
 * manifest's permissions granted, the ad server stand-in running with its own settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected AdServerStandIn server;

	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { ValdeLinSDK.class, TapSettings.class, Analytics.class, ContextualManager.class,
				ExtrasManager.class, com.valdelin.analytics.tcmetrics.ValdeLinAPI.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				if (f.get(null) instanceof List)
					((List<?>) f.get(null)).clear();
				else if (f.get(null) instanceof Map)
					((Map<?, ?>) f.get(null)).clear();
				else if (!Modifier.isFinal(f.getModifiers()))
					f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == long.class ? (Object) 0L
							: f.getType() == int.class ? (Object) 0 : null);
			}
		}
		ValdeLinSDK.setEulaCheckComplete(true);
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		server = AdServerStandIn.start();
	}

	/** Runs the main looper until the condition holds, while the SDK's requests run in the background. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected Intent nextStartedActivity() throws Exception {
		final Intent[] next = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** Initializes the SDK as the app's main screen does and waits for its registration. */
	protected ValdeLinSDK initialize(EulaCallback callback) throws Exception {
		ValdeLinSDK sdk = new ValdeLinSDK(app);
		sdk.initialize(callback);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return TapSettings.isRegistered();
			}
		});
		return sdk;
	}

	/** Registers, then shows the EULA as the SDK starts it and taps one of its buttons. */
	protected ValdeLinSDK initializeAnd(String eulaButton, EulaCallback callback) throws Exception {
		ValdeLinSDK sdk = initialize(callback);
		Intent eula = nextStartedActivity();
		assertTrue(eula.getBooleanExtra("eula", false));
		ActivityController<ValdeLinActivity> controller = Robolectric.buildActivity(ValdeLinActivity.class, eula).setup();
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), eulaButton).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		return sdk;
	}

	protected static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Android delivers a broadcast to the receivers whose filters match it, then runs the service they start. */
	protected void deliver(Intent broadcast) throws Exception {
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast))
			receiver.onReceive(app, broadcast);
		runStartedService();
	}

	protected ValdeLinService runStartedService() throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ValdeLinService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(ValdeLinService.class, started).create().startCommand(0, 1).get();
	}

	/** Records the outcome of an ad as a string of callback names. */
	protected static class Callbacks implements AdCallback, InterstitialRequestCallback, EulaCallback {
		protected final StringBuilder calls = new StringBuilder();

		public void onAdNotShown() { calls.append("NotShown "); }
		public void onAdClicked() { calls.append("Clicked "); }
		public void onAdClose() { calls.append("Close "); }
		public void onAdShown() { calls.append("Shown "); }
		public void onAdRequestSuccess() { calls.append("RequestSuccess "); }
		public void onNoAd() { calls.append("NoAd "); }
		public void onAdRequestFailure() { calls.append("RequestFailure "); }
		public void onEulaComplete() { calls.append("EulaComplete "); }
		public void onEulaCancel() { calls.append("EulaCancel "); }
	}
}
