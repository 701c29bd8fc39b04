/*
 * Interface for moving a welcome flow forward or back to a given WelcomeFlowBaseFragment.
 */
package com.jalmetix.jalmetix.interfaces;

import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeFlowBaseFragment;

public interface WelcomeFlowFragmentDelegate {

    void forwardToFragment(WelcomeFlowBaseFragment fragment);
    void reverseToFragment(WelcomeFlowBaseFragment fragment);

}
