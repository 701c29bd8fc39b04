/*
 * Shows the screen reached when no nearby content was found, or a spots-detected variant when the
 * config enables it and spots were detected. Its try-again button returns to the current list
 * sidebar item in the app build, or goes back to base through the SDK logic in SDK builds. The
 * fragment registers as the flow logic's content delegate on creation and marks itself the current
 * screen on resume. switchContent and backToBase only change the shared switch flag and the
 * current process.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class NoContentFragment extends FlowItemBaseFragment implements ContentDelegate {

    protected static final String TAG = "NoContentFragment";
    public View _fragmentView;

    public static NoContentFragment newInstance() {
        NoContentFragment fragment = new NoContentFragment();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is chosen each time the view is created, so a later visit can show the other
        // variant. Both layouts need titleTV and tryAgainBtn, because the lookups below aren't
        // null-checked.
        if (WLSConfig.BSKHAS_SPOTS_DETECTED_SCREEN && Main.spotsDetected())
            _fragmentView = inflater.inflate(R.layout.spots_detected, container, false);
        else
            _fragmentView = inflater.inflate(R.layout.no_offers, container, false);


        ((TextView) _fragmentView.findViewById(R.id.titleTV)).setTypeface(Main.font_Regular);

        ((Button) _fragmentView.findViewById(R.id.tryAgainBtn)).setTypeface(Main.font_Regular);

        ((Button) _fragmentView.findViewById(R.id.tryAgainBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WLSConfig.BSKIS_SDK) {
                    FlowLogic.shared().gotoSidebarItem(Main.shared().listCurrentSidebarItem, true, false, 2);
                } else {
                    BSKMainActivityLogic.backToBase();
                }
            }
        });

        return _fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlowLogic.shared().noContentDelegate = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NO_CONTENT);
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Ignored in background mode. Otherwise it only raises the flag, and NearbyFragment.onResume
     * then moves on to content when it sees it.
     */
    public void switchContent() {
        if (Main.shared().isBackgroundMode) return;

        FlowLogic.shared().isContentSwitching = true;
    }

    /**
     * Clears the flag and drops the current process, so a preview built afterwards returns just
     * its bare container.
     */
    public void backToBase() {
        FlowLogic.shared().isContentSwitching = false;
        Main.shared().currentProcess = null;

    }

    /**
     * Does nothing; this screen has no content to refresh.
     */
    @Override
    public void refreshContent() {

    }
}
