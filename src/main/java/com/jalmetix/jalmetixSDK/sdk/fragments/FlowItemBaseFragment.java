/*
 * Registers itself on the shared FlowLogic as the current fragment delegate as soon as it is
 * created. It gives empty bodies for every FlowItemFragmentDelegate action, so a subclass
 * overrides only the actions it handles and the rest stay no-ops.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.sdk.delegates.FlowFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.FlowItemFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class FlowItemBaseFragment extends Fragment implements FlowItemFragmentDelegate {
    public FlowFragmentDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Runs on every creation, so the most recently created fragment of this family replaces
        // any earlier one as FlowLogic's current delegate.
        FlowLogic.shared().currentFragmentDelegate = this;
    }

    //<editor-fold desc="FlowItemFragmentDelegate">
    public void refreshPage(){}
    public void forthPage(){}
    public void backPage(){}
    public void pinToggle(){}
    public void eventAddedToggle(){}
    public void share(){}
    public void close(){}
    public void eventExport(){}
    //</editor-fold>
}
