/*
 * Single no-argument callback named for welcome code handling.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface WelcomeCodeDelegate {
    void welcomeCodeCallback();
}
