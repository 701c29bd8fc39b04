/*
 * Single callback to move on to content; BarcodeScanFragment implements it.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface ListDelegate {
    void segueToContent();
}
