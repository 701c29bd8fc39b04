/*
 * Callback pair reporting the connection going online or offline.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface InternetStatusHandler {
    void internetStatusOnline();
    void internetStatusOffline();
}
