package com.valdelin;

/**
 * Outcome of an interstitial request.
 */
public interface InterstitialRequestCallback {
    void onAdRequestSuccess();

    void onNoAd();

    void onAdRequestFailure();
}
