/*
 * Callback contract for a bottom bar. It refreshes the bar, optionally in full, and hands out its
 * part-screen and full-screen video layouts. It also selects menu items by model, action id or
 * index, and hides them by action id.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import android.widget.LinearLayout;

import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

public interface BottomBarFragmentDelegate {
    void refreshBottomBar();
    void refreshBottomBar(Boolean fullRefresh);
    LinearLayout getPartScreenVideoLayout();
    LinearLayout getFullScreenVideoLayout();

    void menuItemTapped(SidebarItemModel item);


    void menuItemTappedByActionId(int actionId);

    void menuItemTappedByIdx(int idx);

    /**
     * hide menu item by action id
     */
    void hideMenuItemByActionId(int actionId, Boolean hide);
}
