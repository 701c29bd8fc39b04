/*
 * Single callback selecting a sub-bar item by its integer tag.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface SubBarFragmentDelegate {
    void goSubItem(int tag);
}
