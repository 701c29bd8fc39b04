/*
 * Single back-press callback that returns a Boolean to its caller.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface CTABackPressedListener {
    public Boolean onBackPressed();
}
