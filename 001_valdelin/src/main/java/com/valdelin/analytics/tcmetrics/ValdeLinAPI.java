/*
 * Keeps one client per token in a static map. Each client merges its super properties into every
 * tracked event, stamps the event with token, identity and time, and appends it to an in-memory
 * queue. flush snapshots the queue under its lock and posts the snapshot from a new thread. On a
 * 2xx response it removes that many events from the front, so events tracked during the post stay
 * for the next flush. Queued events exist only in memory.
 */
package com.valdelin.analytics.tcmetrics;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics client, one per token. Tracked events are queued in memory and flush posts them as
 * a JSON array from a background thread, dropping them once the server accepts them.
 */
public class ValdeLinAPI {
    private static final String TRACK_URL = "https://metrics.adsdk.example/track";
    /**
     * Read and written only inside the static synchronized getInstance.
     */
    private static final Map<String, ValdeLinAPI> sInstances = new HashMap<String, ValdeLinAPI>();

    private final String mToken;
    private final List<JSONObject> mQueue = new ArrayList<JSONObject>();
    /**
     * Sent as id. It is null until identify is called, and in that case put leaves the key out.
     */
    private String mIdentity;
    /**
     * registerSuperProperties replaces this whole object rather than merging into it.
     */
    private JSONObject mSuperProperties = new JSONObject();
    /**
     * Read and written under mQueue's lock. It is true while a post is in flight.
     */
    private boolean mFlushing = false;

    private ValdeLinAPI(String token) {
        mToken = token;
    }

    /**
     * The context is not used; the token alone selects the instance.
     */
    public static synchronized ValdeLinAPI getInstance(Context context, String token) {
        ValdeLinAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new ValdeLinAPI(token);
            sInstances.put(token, instance);
        }
        return instance;
    }

    public void identify(String id) {
        mIdentity = id;
    }

    public void registerSuperProperties(JSONObject properties) {
        mSuperProperties = properties;
    }

    /**
     * Event properties override super properties of the same name.
     */
    public void track(String event, JSONObject properties) {
        try {
            // Parsing the string form gives a copy, so adding event properties never changes the
            // stored super properties.
            final JSONObject merged = new JSONObject(mSuperProperties.toString());
            if (properties != null) {
                final Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // Event values win. For example, super {a:1, b:2} and event {b:3} give {a:1,
                    // b:3}.
                    merged.put(key, properties.get(key));
                }
            }
            final JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("token", mToken);
            json.put("id", mIdentity);
            json.put("time", System.currentTimeMillis());
            json.put("properties", merged);
            synchronized (mQueue) {
                // The queue keeps tracking order, which flush relies on when it removes sent
                // events from the front.
                mQueue.add(json);
            }
        } catch (JSONException ignore) {
        }
    }

    public void flush() {
        final JSONArray events;
        synchronized (mQueue) {
            // One flush at a time, so the events it removes are the ones it sent.
            if (mFlushing || mQueue.isEmpty()) {
                return;
            }
            mFlushing = true;
            // A snapshot, so the post sends a fixed set while track keeps appending to the queue.
            events = new JSONArray(mQueue);
        }
        new Thread(new Runnable() {
            public void run() {
                boolean sent = false;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(TRACK_URL).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        final OutputStream out = connection.getOutputStream();
                        try {
                            out.write(events.toString().getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        final int status = connection.getResponseCode();
                        // Only 2xx counts as delivered. Any other status, or any exception, keeps
                        // the events queued.
                        sent = status >= 200 && status < 300;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignore) {
                    // Kept for the next flush.
                }
                synchronized (mQueue) {
                    if (sent) {
                        // Removes exactly the sent events. With 5 queued at the snapshot and 2
                        // tracked during the post, the first 5 go and the 2 remain.
                        mQueue.subList(0, events.length()).clear();
                    }
                    // Reset on every path, so a failed post does not block later flushes.
                    mFlushing = false;
                }
            }
        }).start();
    }
}
