/*
 * Shows a full-screen splash dialog with the app icon (or an image set by the caller), the app
 * name and the version. One second after creation the dialog becomes cancelable and requests an
 * "Entry" interstitial. Each request result and each callback from a shown ad calls dismiss, and
 * show also schedules a dismiss after 8 seconds. dismiss waits 500 ms and closes the dialog only
 * if it is still showing, so later calls do nothing. setImageResource must be called before the
 * dialog is created, because setImage reads the id in onCreate.
 */
package com.valdelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashAd extends Dialog {

    private Activity mActivity;
    private LinearLayout mSplashLayout;
    private TextView mAppNameText;
    private TextView mVersionText;
    private ImageView mImageView;
    private int mImageResourceId = 0;
    private ValdeLinSDK mValdeLinSDK;

    public SplashAd(Activity activity) {
        // Picks the fullscreen theme by API level: Holo without action bar from Honeycomb on,
        // black without title bar below it.
        super(activity, (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ?
                android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        mActivity = activity;

        mSplashLayout = new LinearLayout(activity);
        mSplashLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT));
        mSplashLayout.setGravity(Gravity.CENTER);
        mSplashLayout.setOrientation(LinearLayout.VERTICAL);
        // The splash cannot be cancelled until the delayed message in onCreate arrives.
        setCancelable(false);

        // This instance both requests and shows the interstitial, so InterstitialRequestListener
        // checks its loaded state.
        mValdeLinSDK = new ValdeLinSDK(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        setContentView(mSplashLayout);
        setImage();
        setText();

        // Any message sent to this handler makes the dialog cancelable.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                setCancelable(true);
            }
        };

        // after a short delay make the splash cancelable and request the entry interstitial
        // The delayed runnable both sends the cancel-enabling message and starts the interstitial
        // request.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Set dialog cancellable
                    handler.sendEmptyMessage(0);

                    //Auto Request interstitial
                    mValdeLinSDK.requestInterstitial("Entry", new InterstitialRequestListener());
                }
            }, 1000);
        }

        /**
        * Override the show method
        */
    @Override
    public void show()
    {
        try{super.show();}
        catch(Exception e){}

        // close the dialog after 8 seconds at the latest
        Handler workAroundHandler = new Handler();
        // Each show call schedules its own timeout; together with dismiss's own delay, the splash
        // stays up for at most about 8.5 seconds (8000 + 500 ms).
        workAroundHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                dismiss();
            }
        }, 8000);
    }

    @Override
    public void dismiss()
    {
        //Add a little delay before dismissing the dialog
        Handler handle = new Handler();
        // The real close happens 500 ms later. The isShowing check makes repeated dismiss calls
        // from callbacks and timeouts no-ops once the dialog is closed.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isShowing())
                {
                    SplashAd.super.dismiss();
                }
            }
        }, 500);
    }

    public void setBackgroundColor(int color) {
        mSplashLayout.setBackgroundColor(color);
    }

    // set the app icon
    private void setImage() {
        final int dp = 250;
        // Converts 250 dp to pixels; at density 2.0 this gives a 500 × 500 px square image.
        final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mActivity.getResources().getDisplayMetrics());

        mImageView = new ImageView(mActivity);
        mImageView.setAdjustViewBounds(true);

        // Zero means no image was set, so the application icon is used.
        if(mImageResourceId == 0) {
            PackageManager pkgMgr = mActivity.getPackageManager();
            Drawable drawable = pkgMgr.getApplicationIcon(mActivity.getApplicationInfo());
            mImageView.setImageDrawable(drawable);
        } else {
            mImageView.setImageResource(mImageResourceId);
        }

        mSplashLayout.addView(mImageView, px, px);
    }

    public void setImageResource(int resourceId) {
        mImageResourceId = resourceId;
    }

    // set 2 rows of text - application name and version text
    private void setText() {
        // set the app name
        mAppNameText = new TextView(mActivity);
        mAppNameText.setGravity(Gravity.CENTER);
        mAppNameText.setTextColor(Color.WHITE);
        mAppNameText.setTextSize(42);

        final int dp = 24;
        // 24 dp of horizontal padding keeps a long app name off the screen edges.
        final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mActivity.getResources().getDisplayMetrics());
        mAppNameText.setPadding(px, 0, px, 0);
        mAppNameText.setTypeface(null, Typeface.BOLD);
        CharSequence txt = mActivity.getPackageManager().getApplicationLabel(mActivity.getApplicationInfo());
        mAppNameText.setText(txt);
        mSplashLayout.addView(mAppNameText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the app version
        mVersionText = new TextView(mActivity);
        mVersionText.setGravity(Gravity.CENTER);
        mVersionText.setTextColor(Color.WHITE);
        mVersionText.setTextSize(16);
        mVersionText.setTypeface(null, Typeface.BOLD);
        // The version row is added only when package info is found; otherwise only the app name
        // appears.
        try {
            txt = "version: " + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
            mVersionText.setText(txt);
            mSplashLayout.addView(mVersionText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch(PackageManager.NameNotFoundException ignore) {
        }
    }

    /**
     * Every ad outcome, including clicks, closes the splash.
     */
    class InterstitialAdListener implements AdCallback {

        @Override
        public void onAdClicked() {
            dismiss();
        }

        @Override
        public void onAdClose() {
            dismiss();
        }

        @Override
        public void onAdShown() {
            dismiss();
        }

        @Override
        public void onAdNotShown() {
            dismiss();
        }
    }

    class InterstitialRequestListener implements InterstitialRequestCallback {

        @Override
        public void onAdRequestSuccess()
        {
            // A successful request whose interstitial is not loaded closes the splash instead of
            // showing an ad.
            if(mValdeLinSDK != null && mValdeLinSDK.isInterstitialLoaded())
            {
                mValdeLinSDK.showAd(new InterstitialAdListener());
            }
            else{
                dismiss();
            }
        }

        @Override
        public void onNoAd()
        {
            dismiss();
        }

        @Override
        public void onAdRequestFailure()
        {
            dismiss();
        }
    }
}
