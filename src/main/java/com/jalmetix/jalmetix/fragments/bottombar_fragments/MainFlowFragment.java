/*
 * Hosts the main navigation flow. It maps a sidebar item's action id to a new content fragment,
 * shows it by pushing, popping or setting it through the base flow fragment, and then asks the
 * bottom bar delegate to refresh. On creation it registers itself as the flow logic's flow
 * fragment delegate. On view creation it navigates to the start item the flow logic asks for, or
 * to the base item when none is set.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.AllOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.CustomOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.EventsListFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.LoyaltiesFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.MapsListFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.MyOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.ProfilesListFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.URLsFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsSubBarFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

public class MainFlowFragment extends FlowBaseFragment {

    /**
     * Returns a plain instance with no arguments bundle.
     */
    public static MainFlowFragment newInstance() {
        MainFlowFragment fragment = new MainFlowFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, so the flow logic already holds this fragment as its delegate
        // when onCreateView starts navigation.
        FlowLogic.shared().flowFragmentDelegate = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class builds the view first; the navigation below runs after it exists.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Zero means no start item was requested; any other value selects the sidebar item with
        // that action id.
        if (FlowLogic.shared().startWithSidebarItemActionID != 0)
            FlowLogic.shared().gotoSidebarItemWithActionID(FlowLogic.shared().startWithSidebarItemActionID);
        else FlowLogic.shared().gotoBaseSidebarItem();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a new fragment on each call, so no instance is reused between visits. Example: action
     * id 3 gives a new AllOffersFragment. Id 10 and any unlisted id give null, which the callers
     * pass to the base class unchanged.
     */
    private FlowItemBaseFragment fragmentForSidebarItem(int actionID) {

        FlowItemBaseFragment fragment = null;
        switch (actionID) {
            case 1:
                fragment = new NearbyFragment();
                break;
            case 2:
                fragment = new NearbyMapFragment();
                break;
            case 3:
                fragment = new AllOffersFragment();
                break;
            case 4:
                fragment = new MyOffersFragment();
                break;
            case 5:
                fragment = new LoyaltiesFragment();
                break;
            case 6:
                fragment = new URLsFragment();
                break;
            case 7:
                fragment = new ProfilesListFragment();
                break;
            case 8:
                fragment = new BarcodeScanFragment();
                break;
            case 9:
                fragment = new SettingsSubBarFragment();
                break;
            case 11:
                fragment = new CustomOffersFragment();
                break;
            case 12:
                fragment = new MapsListFragment();
                break;
            case 13:
                fragment = new EventsListFragment();
                break;
            default:
                break;
        }

        return fragment;
    }

    /**
     * Each of the three transition overrides refreshes the bottom bar after the base transition,
     * and only when a bottom bar delegate is registered. The bar is therefore rebuilt after every
     * change of the shown fragment, whether forward, backward or direct.
     */
    @Override
    public void forwardToFragment(FlowItemBaseFragment fragment) {
        super.forwardToFragment(fragment);
        if (FlowLogic.shared().bottomBarFragmentDelegate != null)
            FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar();
    }

    @Override
    public void reverseToFragment(FlowItemBaseFragment fragment) {
        super.reverseToFragment(fragment);
        if (FlowLogic.shared().bottomBarFragmentDelegate != null)
            FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar();
    }

    @Override
    public void setFragment(FlowItemBaseFragment fragment) {
        super.setFragment(fragment);
        if (FlowLogic.shared().bottomBarFragmentDelegate != null)
            FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar();
    }

    /**
     * The three sidebar item methods differ only in the transition used. The item must not be
     * null, because its actionID is read directly.
     */
    @Override
    public void forwardToSidebarItem(SidebarItemModel item) {

        FlowItemBaseFragment fragment = fragmentForSidebarItem(item.actionID);

        forwardToFragment(fragment);
    }

    @Override
    public void reverseToSidebarItem(SidebarItemModel item) {

        FlowItemBaseFragment fragment = fragmentForSidebarItem(item.actionID);

        reverseToFragment(fragment);
    }

    @Override
    public void setSidebarItem(SidebarItemModel item) {

        FlowItemBaseFragment fragment = fragmentForSidebarItem(item.actionID);

        setFragment(fragment);
    }
}
