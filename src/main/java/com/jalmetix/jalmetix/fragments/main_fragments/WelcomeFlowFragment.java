/*
 * Hosts the welcome flow as a series of child fragments swapped inside one container, starting
 * with the sign-in step. Each step gets this fragment as its delegate, so it can call
 * forwardToFragment or reverseToFragment to move on or back. The two methods differ only in slide
 * direction.
 */
package com.jalmetix.jalmetix.fragments.main_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeFlowBaseFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeSignInFragment;
import com.jalmetix.jalmetix.interfaces.WelcomeFlowFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class WelcomeFlowFragment extends Fragment implements WelcomeFlowFragmentDelegate {

    public static WelcomeFlowFragment newInstance() {
        return new WelcomeFlowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_flow, container, false);
        // This runs whenever the view is built, so a rebuilt view starts again at a new sign-in
        // step.
        forwardToFragment(new WelcomeSignInFragment());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Marks the register screen as current each time the flow comes back into view.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_REGISTER);
        super.onResume();
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION DELEGATES
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void forwardToFragment(WelcomeFlowBaseFragment fragment) {
        // The delegate is set before the transaction, so the new step can already ask this
        // container to switch steps. The commit tolerates an already saved state, at the risk of
        // losing the swap.
        fragment.delegate = this;
        getChildFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.slide_from_right,
                R.animator.slide_to_left)
                .replace(R.id.flowFragment, fragment).commitAllowingStateLoss();
    }

    @Override
    public void reverseToFragment(WelcomeFlowBaseFragment fragment) {
        // Same replacement as forwardToFragment, with the slide animations mirrored for going
        // back.
        fragment.delegate = this;
        getChildFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.slide_from_left,
                R.animator.slide_to_right)
                .replace(R.id.flowFragment, fragment).commitAllowingStateLoss();
    }
    
}
