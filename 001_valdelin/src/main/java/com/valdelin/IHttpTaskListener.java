package com.valdelin;

/**
 * Result of an HttpTask, delivered on the main thread.
 */
interface IHttpTaskListener {
    void onSuccess(int statusCode, String responseText);

    void onFailure(int statusCode, Exception e);
}
