/*
 * Base for the welcome-flow fragments; holds the public delegate they call to move forward or back
 * between screens, which may be null.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.interfaces.WelcomeFlowFragmentDelegate;

public class WelcomeFlowBaseFragment extends Fragment {
    public WelcomeFlowFragmentDelegate delegate;

    public static WelcomeFlowBaseFragment newInstance() {
        WelcomeFlowBaseFragment frag = new WelcomeFlowBaseFragment();
        return frag;
    }
}
