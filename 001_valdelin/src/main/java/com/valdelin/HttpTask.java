/*
 * The background step saves the status code, the response text and any exception in fields.
 * onPostExecute then reads them on the main thread to pick the listener call. The fallback URL is
 * tried only after an IOException from the main URL, and only when it is set and differs from it.
 * As with any AsyncTask, a task instance is executed once.
 */
package com.valdelin;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs JSON to a URL off the main thread, retrying once on the fallback URL after an I/O
 * failure, and reports the result to the listener on the main thread: 2xx to onSuccess,
 * anything else to onFailure.
 */
class HttpTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final String mUrl;
    private final String mFallbackUrl;
    private final JSONObject mData;
    private final IHttpTaskListener mListener;
    /**
     * Set by post. It stays 0 when no response arrived, and onPostExecute reports 0 as a failure.
     */
    private int mStatusCode;
    private String mResponseText;
    /**
     * Null when the last attempt finished. It is set when there is no connection, when the main
     * post fails and no fallback is tried, or when the fallback fails.
     */
    private Exception mException;

    /**
     * Every caller passes postJson true; the data is always sent as the JSON request body.
     */
    HttpTask(Context context, String url, String fallbackUrl, JSONObject data, IHttpTaskListener listener, boolean postJson) {
        mContext = context;
        mUrl = url;
        mFallbackUrl = fallbackUrl;
        mData = data;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!Util.isConnectedToInternet(mContext)) {
            // Nothing is posted, so the listener gets onFailure with status 0 and this exception.
            mException = new IOException("No internet connection");
            return null;
        }
        try {
            post(mUrl);
        } catch (IOException e) {
            mException = e;
            // The fallback is skipped when it is missing or equals the main URL, so the same URL
            // is never posted twice.
            if (mFallbackUrl != null && !mFallbackUrl.equals(mUrl)) {
                try {
                    // Cleared so that a fallback that succeeds is reported as a success. The main
                    // URL's error is dropped.
                    mException = null;
                    post(mFallbackUrl);
                } catch (Exception e2) {
                    mException = e2;
                }
            }
        } catch (Exception e) {
            // Non-I/O exceptions from the main post are stored as the result, with no fallback
            // attempt.
            mException = e;
        }
        return null;
    }

    private void post(String url) throws IOException {
        // Reset so that a failed main attempt's status or body cannot carry over into the
        // fallback's result.
        mStatusCode = 0;
        mResponseText = null;
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            final OutputStream out = connection.getOutputStream();
            try {
                // String.valueOf turns null data into the text "null" instead of throwing.
                out.write(String.valueOf(mData).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            mStatusCode = connection.getResponseCode();
            // Error responses come from the error stream, which can be null.
            final InputStream in = mStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                    mResponseText = body.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only 2xx with no exception counts as success. For example, 204 succeeds with an empty
        // text, while 404 goes to onFailure with status 404 and a null exception, and its body is
        // dropped.
        if (mException == null && mStatusCode >= 200 && mStatusCode < 300) {
            mListener.onSuccess(mStatusCode, mResponseText);
        } else {
            mListener.onFailure(mStatusCode, mException);
        }
    }
}
