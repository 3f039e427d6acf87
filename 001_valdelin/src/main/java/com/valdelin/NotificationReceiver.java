package com.valdelin;

import android.content.BroadcastReceiver;

/**
 * Base class of the application's receiver for notification ads with the "r" action. It gets the
 * ad's "info" bundle as an intent extra and is named in the manifest under
 * com.valdelin.NOTIFICATION_RECEIVER_CLASS.
 */
public abstract class NotificationReceiver extends BroadcastReceiver {
}
