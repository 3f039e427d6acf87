package com.valdelin;

/**
 * Constants shared across the SDK.
 */
class Constants {
    static final String TAG = "ValdeLin";
}
