package com.valdelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view of a Dialog or Full Screen ad: the ad's page in a WebView. Once the page has loaded, a
 * tap on a link counts as the click, opens the link in the browser and finishes the activity.
 */
class ScanAd {
    private final Activity mActivity;
    private final WebView mWebView;
    private String mUrl;
    private boolean mPageLoaded = false;
    private String mCloseSource;

    ScanAd(Activity activity, Bundle extras) {
        mActivity = activity;
        mUrl = extras == null ? null : extras.getString("adUrl");
        mWebView = new WebView(activity);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mPageLoaded = true;
                mUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Redirects before the page has loaded stay in the WebView.
                if (!mPageLoaded) {
                    return false;
                }
                ValdeLinSDK.reportAdClicked();
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    ValdeLinSDK.logE(String.format("Failed to open %s", url), e);
                }
                mActivity.finish();
                return true;
            }
        });
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    View getView() {
        return mWebView;
    }

    void setCloseSource(String closeSource) {
        mCloseSource = closeSource;
    }

    String getCloseSource() {
        return mCloseSource;
    }

    /**
     * Whether the page loaded and its URL, or null when the ad had no URL.
     */
    JSONObject getScanProperties() {
        if (mUrl == null) {
            return null;
        }
        final JSONObject properties = new JSONObject();
        try {
            properties.put("Page Loaded", mPageLoaded);
            properties.put("Url", mUrl);
        } catch (JSONException e) {
            ValdeLinSDK.logE("Failed to add scan properties", e);
        }
        return properties;
    }

    void optOutCheck(Runnable done) {
        done.run();
    }

    void cancel() {
        mWebView.stopLoading();
    }

    void stop() {
        final ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
    }
}
