/*
 * Completion callback for an asset load, passing a long downloaded total.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface LoadAssetsDelegate {
    void LoadAssets_end(long totalDownloaded);
}
