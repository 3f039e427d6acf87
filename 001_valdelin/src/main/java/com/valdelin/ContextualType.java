package com.valdelin;

/**
 * Device events that can trigger a contextual ad; the server enables them by name.
 */
enum ContextualType {
    ApplicationInstall,
    ApplicationUpdate,
    BatteryLow
}
