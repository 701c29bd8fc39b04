/*
 * A fragment that adds nothing to its flow base class except one step: on creation it registers
 * itself as the shared flow logic's subflow fragment delegate. View creation and resume pass
 * straight through to the base class.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetixSDK.sdk.fragments.FlowBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class SettingsFlowFragment extends FlowBaseFragment
{
    public static SettingsFlowFragment newInstance() {
        return new SettingsFlowFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so each newly created instance replaces whatever
        // delegate the shared flow logic held before.
        FlowLogic.shared().subflowFragmentDelegate = this;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume();
    }
}
