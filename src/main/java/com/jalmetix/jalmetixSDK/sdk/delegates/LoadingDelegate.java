/*
 * Loading callbacks: one shows welcome content, the other, go, continues.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface LoadingDelegate {
    void showWelcomeContent();
    void go();
}
