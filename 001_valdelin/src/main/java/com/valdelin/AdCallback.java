package com.valdelin;

/**
 * Callbacks that gets called from the sdk to notify the application of an important event
 */
public interface AdCallback
{
    /**
     * Called when an ad was not shown.
     */
    void onAdNotShown();

    /**
     * Called when an advertisement was clicked.
     */
    void onAdClicked();

    /**
     * Called when an advertisement was closed.
     */
    void onAdClose();

    /**
     * Called when an advertisement was shown.
     */
    void onAdShown();
}
