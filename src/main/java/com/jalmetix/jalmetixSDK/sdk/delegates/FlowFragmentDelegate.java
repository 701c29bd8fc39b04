/*
 * Navigation contract for a container that shows one flow item at a time. The item is set
 * directly, moved forward or moved back, either by fragment or by sidebar item. FlowBaseFragment
 * implements it.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

public interface FlowFragmentDelegate {
    void setFragment(FlowItemBaseFragment fragment);
    void setSidebarItem(SidebarItemModel sidebarItemModel);

    void forwardToFragment(FlowItemBaseFragment fragment);
    void forwardToSidebarItem(SidebarItemModel sidebarItemModel);

    void reverseToFragment(FlowItemBaseFragment fragment);
    void reverseToSidebarItem(SidebarItemModel sidebarItemModel);
}
