package com.valdelin;

/**
 * Tells the application whether the user accepted or cancelled the EULA.
 */
public interface EulaCallback {
    void onEulaComplete();

    void onEulaCancel();
}
