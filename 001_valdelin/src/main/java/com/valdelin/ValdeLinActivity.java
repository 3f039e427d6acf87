/*
 * Hosts either the EULA dialog or a scan ad, chosen by the launching Intent. An "eula" extra shows
 * the EULA dialog; otherwise an adType of "Dialog" or "Full Screen" picks a theme and layout for a
 * ScanAd built from the extras, and any other case finishes through done. The lifecycle callbacks
 * keep the static ad-showing or EULA-showing flag of ValdeLinSDK in step with visibility, chosen
 * by mIsAd, and flush Analytics. onDestroy records an "Ad Close" event for ads and tears down the
 * dialog and ad. It then either reports the ad close or, after a EULA, lets a queued ad be
 * processed.
 */
package com.valdelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeLinActivity extends Activity {
    private String mImpressionId;
    private String mAdType;
    private String mAdId;
    private ScanAd mScanAd;
    private Dialog mEulaDialog;
    /**
     * Decides which ValdeLinSDK flag the lifecycle callbacks toggle. It stays false for the EULA
     * path and for exits before the ad is built.
     */
    private boolean mIsAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();
        if(intent == null) {
            done();
            return;
        }

        // SDK settings are initialized before the EULA or ad code reads TapSettings.
        new ValdeLinSDK(getApplicationContext()).internalInitialize();

        if(intent.hasExtra("eula")) {
            mIsAd = false;

            // The dialog is skipped if the activity is already finishing; the method still returns
            // below.
            if(!isFinishing()) {
                mEulaDialog = (new EulaDialog(this)).getDialog();
                ValdeLinSDK.setEulaShowing(true);
                ValdeLinSDK.setEulaCheckComplete(true);

                final JSONObject properties = new JSONObject();
                try {
                    properties.put("Eula Version", TapSettings.getEulaVersion());
                } catch (final JSONException e) {
                    ValdeLinSDK.logE("Failed to write properties event", e);
                }

                Analytics.track("Eula Shown", properties);
                Analytics.report();

                mEulaDialog.show();
            }
            // The EULA path returns here, so mScanAd stays null and a back press falls through to
            // the default handling.
            return;
        }

        mImpressionId = intent.getStringExtra("impressionId");

        mAdType = null;
        if(intent.hasExtra("adType")) mAdType = intent.getStringExtra("adType");

        // A missing or empty adType ends the activity without showing anything.
        if(TextUtils.isEmpty(mAdType)) {
            done();
            return;
        }

        mAdId = intent.getStringExtra("adId");

        final JSONObject properties = new JSONObject();
        try {
            properties.put("Eula Accepted", TapSettings.isEulaComplete());
            properties.put("Ad Type", mAdType);
            properties.put("Ad Id", mAdId);
            properties.put("Source", intent.getStringExtra("source"));
            properties.put("Impression Id", mImpressionId);

            if(intent.hasExtra("eventName")) properties.put("Event Name", intent.getStringExtra("eventName"));
            if(intent.hasExtra("eventExtra")) properties.put("Event Extra", intent.getStringExtra("eventExtra"));
        } catch (final JSONException e) {
            ValdeLinSDK.logE("Failed to add properties to ad shown event", e);
        }

        mIsAd = true;

        mScanAd = new ScanAd(this, intent.getExtras());
        // Only the exact strings "Dialog" and "Full Screen" are accepted.
        if("Dialog".equals(mAdType)) {
            setTheme(android.R.style.Theme_Dialog);
            setContentView(mScanAd.getView());
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if("Full Screen".equals(mAdType)) {
            setTheme(android.R.style.Theme_Black_NoTitleBar);
            setContentView(mScanAd.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // An unrecognized type finishes the activity, and the properties built above are never
            // tracked.
            done();
            return;
        }


        // "Ad Shown" is tracked only after the ad view has been set as content.
        Analytics.track("Ad Shown", properties);
        Analytics.report();
        ValdeLinSDK.setAdShowing(true);
        ValdeLinSDK.reportAdShown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mIsAd)
            ValdeLinSDK.setAdShowing(true);
        else
            ValdeLinSDK.setEulaShowing(true);
    }

    @Override
    public void onBackPressed() {
        ValdeLinSDK.logD("Activity onBackPressed");
        
        if(mScanAd != null) {
            // The close source is recorded before the opt-out check, so cancelScanAd in onDestroy
            // reports "Back". done runs only when optOutCheck invokes its callback.
            mScanAd.setCloseSource("Back");
            mScanAd.optOutCheck(new Runnable() {
                @Override
                public void run() {
                    done();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The source argument is only a default: a close source already recorded on the ad wins. For
     * example, after a back press, onDestroy passes "Home" but "Back" is reported.
     */
    private void cancelScanAd(String source) {
        JSONObject properties = null;
        if(mScanAd != null) {
            String closeSource = mScanAd.getCloseSource();
            properties = mScanAd.getScanProperties();

            if(!TextUtils.isEmpty(closeSource)) {
                source = closeSource;
            }

            mScanAd.cancel();
        }

        // "Ad Close" is tracked only for ads; a EULA activity records nothing here.
        if(mIsAd) {
            if(properties == null) {
                properties = new JSONObject();
            }

            try {
                properties.put("Ad Type", mAdType);
                properties.put("Ad Id", mAdId);

                if(!TextUtils.isEmpty(source)) {
                    properties.put("Source", source);
                }

                properties.put("Impression Id", mImpressionId);
            } catch(final JSONException e) {
                ValdeLinSDK.logE("Failed to configure properties for success event", e);
            }

            Analytics.track("Ad Close", properties);
        }
    }

    @Override
    protected void onStop() {
        ValdeLinSDK.logD("Activity onStop");

        if(mIsAd)
            ValdeLinSDK.setAdShowing(false);
        else
            ValdeLinSDK.setEulaShowing(false);

        Analytics.report();

        super.onStop();
    }

    @Override
    protected void onPause() {
        ValdeLinSDK.logD("Activity onPause");

        if(mIsAd)
            ValdeLinSDK.setAdShowing(false);
        else
            ValdeLinSDK.setEulaShowing(false);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ValdeLinSDK.logD("Activity onDestroy");

        // Must run before mScanAd is stopped and nulled below, because it reads the ad's close
        // source and scan properties.
        cancelScanAd("Home");

        try {
            if (mEulaDialog != null && mEulaDialog.isShowing()) {
                mEulaDialog.dismiss();
            }
        } catch(final Exception e) {
            ValdeLinSDK.logE("Error removing eula dialog", e);
        }

        mEulaDialog = null;

        try {
            if(mScanAd != null)
                mScanAd.stop();
        } catch(final Exception e) {
            ValdeLinSDK.logE("Error stopping and removing scan ad", e);
        }

        mScanAd = null;


        if(mIsAd) {
            ValdeLinSDK.setAdShowing(false);
            ValdeLinSDK.reportAdClose();
        } else {
            ValdeLinSDK.setEulaShowing(false);

            // Once the EULA activity is gone, an ad queued while the EULA was showing can proceed.
            ValdeLinSDK.tryProcessQueuedAd();
        }

        Analytics.report();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        ValdeLinSDK.logD("User leaving ad");

        if(mScanAd != null) {
            // Pressing Home records "Home" as the close source for the "Ad Close" event.
            mScanAd.setCloseSource("Home");
        }

        super.onUserLeaveHint();
    }

    /**
     * Reports the ad close before finishing. It is used for early exits in onCreate and after the
     * back-press opt-out check.
     */
    void done() {
        ValdeLinSDK.logD("Activity done()");
        ValdeLinSDK.reportAdClose();
        finish();
    }
}
