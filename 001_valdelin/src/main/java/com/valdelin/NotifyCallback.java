package com.valdelin;

/**
 * Called when an asynchronous SDK step has finished, whatever its outcome.
 */
interface NotifyCallback {
    void onComplete();
}
