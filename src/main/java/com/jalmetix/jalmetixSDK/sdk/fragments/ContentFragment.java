/*
 * Viewless flow item that clears the pending and switching flags on each resume, and marks the
 * content screen current unless a screen that keeps itself is showing. As the ContentDelegate
 * registered with FlowLogic, switchContent sets FlowLogic.isContentSwitching unless the app is in
 * background or SDK mode. backToBase clears that flag and Main's currentProcess, then sends
 * FlowLogic back to the base sidebar item.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class ContentFragment extends FlowItemBaseFragment implements ContentDelegate {

    // ----------------------------------------------------
    // Constants

    protected static final String TAG = "ContentFragment";


    // -----------------------------------------------------------------------------------------------------
    // Class constructors

    public ContentFragment() {
    }

    public static ContentFragment newInstance() {
        return new ContentFragment();
    }

    // -----------------------------------------------------------------------------------------------------
    // Lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returns no view, so this fragment draws nothing and acts only through its delegate
        // methods.
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        FlowLogic.shared().flowItemFragmentDelegate = this;
        FlowLogic.shared().contentDelegate = this; // for switch content

        // these screen types keep their current screen
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PROFILESLIST
                && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME
                && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LABELED_CONTENT && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN) {
            // A resume while the welcome screen is current leaves it as welcome; a resume from the
            // list screen switches it to content.
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_CONTENT);
        }

        // Both flags are cleared on every resume, so a switch flagged by switchContent counts as
        // finished once this fragment resumes.
        Main.shared().isContentPending = false;
        FlowLogic.shared().isContentSwitching = false;

    }

    @Override
    public void switchContent() {
        // Background mode and SDK builds both leave the switching flag untouched.
        if (Main.shared().isBackgroundMode == true) {
            return;
        }

        if (WLSConfig.BSKIS_SDK == true) {
            return;
        }

        FlowLogic.shared().isContentSwitching = true;
    }


    /**
     * Does nothing, so a refresh request through ContentDelegate has no effect on this fragment.
     */
    @Override
    public void refreshContent() {
    }

    @Override
    public void backToBase() {
        if (WLSConfig.BSKIS_SDK == true) {
            // ignored in SDK mode
            return;
        }

        FlowLogic.shared().isContentSwitching = false;
        // State is reset before gotoBaseSidebarItem runs, so the base item starts with no switch
        // flagged and no current process.
        Main.shared().currentProcess = null;

        FlowLogic.shared().gotoBaseSidebarItem();
    }

}
