/*
 * Main activity navigation contract: switch content or fragment, show a URL, return to base, segue
 * to profile, content, URL or no-content screens, select a menu item.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import androidx.fragment.app.Fragment;

public interface MainActivityDelegate {
    void switchContent();
    void switchFragment(Fragment fragment);
    void displayUrl();
    void backToBase();

    void segueToProfileView();

    void segueToContent();

    void segueToURLContent();

    void segueToNoContent();

    void selectMenuItem(int action_id);
}
