/*
 * Broadcasts a profile while this screen is visible, when the events module is present. onResume
 * calls JalmetixSDK.profile_startBroadcasting and onPause calls profile_stopBroadcasting. The
 * title names FlowLogic's broadcastingProfile when one is set, and says your profile otherwise.
 * The stop button stops broadcasting and, outside SDK mode, reports a generated menu item tap to
 * the bottom bar delegate.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class BroadcastingProfileFragment extends FlowItemBaseFragment {

    // ----------------------------------------------------
    // Constants

    protected static final String TAG = "BroadcastingProfileFragment";

    // ----------------------------------------------------
    // Views

    public View _fragmentView;


    // -----------------------------------------------------------------------------------------------------
    // Class constructors

    public BroadcastingProfileFragment() {
    }

    /**
     * Takes no arguments; the fragment reads its data from FlowLogic when its view is built.
     */
    public static BroadcastingProfileFragment newInstance() {
        return new BroadcastingProfileFragment();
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

        // Without the events module no view exists, and onResume returns before any broadcast
        // starts.
        if (Main.hasModule("events") == false) {
            return null;
        }

        _fragmentView = inflater.inflate(R.layout.broadcasting_profile, container, false);


        // title
        TextView titleTV = (TextView) _fragmentView.findViewById(R.id.titleTV);
        titleTV.setTypeface(Main.font_Regular);

        // A null name or surname becomes an empty string, so a profile with a name but no surname
        // gives the label, the name, two spaces and the profile word. Without a broadcasting
        // profile, the your word is used instead.
        String title = (String) getResources().getText(R.string.profiles_broadcasting_label);
        if (FlowLogic.shared().broadcastingProfile != null) {
            title += " " + (FlowLogic.shared().broadcastingProfile.name != null ? FlowLogic.shared().broadcastingProfile.name : "") + " " + (FlowLogic.shared().broadcastingProfile.surname != null ? FlowLogic.shared().broadcastingProfile.surname : "") + " " + getResources().getText(R.string.profiles_broadcasting_label_profile);
        }
        else {
            title += " " + getResources().getText(R.string.profiles_broadcasting_label_your) + " " + getResources().getText(R.string.profiles_broadcasting_label_profile);
        }
        titleTV.setText(title);


        Button stopBtn = (Button) _fragmentView.findViewById(R.id.stopBtn);
        stopBtn.setTypeface(Main.font_Semibold);

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops first, then passes the bottom bar the item from
                // Main.otherMenuItemWithIconAndAction(0, -4) as if it were tapped.
                stopBroadcasting();

                // menu item tapped
                if (WLSConfig.BSKIS_SDK == false && FlowLogic.shared().bottomBarFragmentDelegate != null) {
                    FlowLogic.shared().bottomBarFragmentDelegate.menuItemTapped(Main.otherMenuItemWithIconAndAction(0, -4));
                }

            }
        });

        return _fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops whenever the screen leaves the foreground; after the stop button this is a second
        // stop call.
        stopBroadcasting();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Main.hasModule("events") == false) {
            return;
        }

        // Registered before broadcasting starts, and only when the module exists.
        FlowLogic.shared().flowItemFragmentDelegate = this;

        // start broadcasting

        JalmetixSDK.profile_startBroadcasting();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    /**
     * Shared by the stop button and onPause, so both stop through one call.
     */
    public void stopBroadcasting() {
        // stop broadcasting

        JalmetixSDK.profile_stopBroadcasting();
    }

}
