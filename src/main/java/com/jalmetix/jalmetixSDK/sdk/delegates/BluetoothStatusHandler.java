/*
 * Callback pair for Bluetooth becoming active or inactive.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface BluetoothStatusHandler {
    void bluetoothStatusActive();
    void bluetoothStatusInactive();
}
