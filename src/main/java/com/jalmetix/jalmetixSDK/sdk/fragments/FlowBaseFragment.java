/*
 * Container fragment that shows one FlowItemBaseFragment at a time in its R.id.leftFragment slot,
 * using the child fragment manager. setFragment swaps without animation, forwardToFragment slides
 * the new item in from the right, and reverseToFragment slides it in from the left. Each first
 * makes this container the item's delegate. onCreate registers the container as FlowLogic's
 * currentFragmentDelegate, and the three sidebar item methods do nothing.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.delegates.FlowFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

public class FlowBaseFragment extends Fragment implements FlowFragmentDelegate {

    // -----------------------------------------------------------------------------------------------------
    // Class constructors

    public FlowBaseFragment() {
    }

    public static FlowBaseFragment newInstance() {
        return new FlowBaseFragment();
    }

    @Override
    public void setFragment(FlowItemBaseFragment fragment) {
        // A null fragment is ignored and the current child stays in place.
        if (fragment == null) {
            return;
        }

        // Set before the transaction, so the child already has its container when it attaches.
        fragment.delegate = this;
        // replace drops the current child; commitAllowingStateLoss lets the swap run even after
        // state was saved, though the swap is then lost if that state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.leftFragment, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Empty, as are forwardToSidebarItem and reverseToSidebarItem; sidebar items cause no
     * navigation in this container.
     */
    @Override
    public void setSidebarItem(SidebarItemModel sidebarItemModel) {
    }

    @Override
    public void forwardToFragment(FlowItemBaseFragment fragment) {
        if (fragment == null) {
            return;
        }

        fragment.delegate = this;
        // The forward transition pairs slide_from_right for the entering item with slide_to_left
        // for the leaving one.
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_from_right, R.animator.slide_to_left)
                .replace(R.id.leftFragment, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void forwardToSidebarItem(SidebarItemModel sidebarItemModel) {
    }

    @Override
    public void reverseToFragment(FlowItemBaseFragment fragment) {

        if (fragment == null) {
            return;
        }

        fragment.delegate = this;
        // The mirror of the forward transition: the entering item slides from the left and the
        // leaving one slides to the right.
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_from_left, R.animator.slide_to_right)
                .replace(R.id.leftFragment, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void reverseToSidebarItem(SidebarItemModel sidebarItemModel) {
    }

    // -----------------------------------------------------------------------------------------------------
    // Lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, so FlowLogic can route navigation here before the view exists;
        // the most recently created container replaces any earlier one.
        FlowLogic.shared().currentFragmentDelegate = this;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must contain R.id.leftFragment, the slot that every transaction above
        // replaces.
        View fragmentView = inflater.inflate(R.layout.flow_base, container, false);

        return fragmentView;
    }

}
