/*
 * Shows a screen asking the user to turn on location services, with buttons that request
 * permission, open the privacy policy in an external viewer, or skip to the base sidebar item.
 * Creating the fragment sets a shared flag recording that the screen was shown, and each resume
 * marks it as the flow logic's current screen. onCreateView inflates the layout and then applies
 * fonts and wires touch handlers, in that order, both reading the stored root view. Each button
 * acts on touch-down and dims to half alpha, then returns to full alpha on any other action.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class LocationServicesFragment extends FlowItemBaseFragment {

    /**
     * Root view from onCreateView; setupUI and setupUILogic look up their views in it, so they
     * must run after inflation.
     */
    private View _view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so the flag is already true before the view is built.
        Main.shared().locationServicesScreenShowed = true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        _view = inflater.inflate(R.layout.location_services, container, false);
        setupUI();
        setupUILogic();

        return _view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only the first, so returning to this fragment marks it as
        // current again.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LOCATION_SERVICES);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupUILogic() {
        // The activity is captured once when the view is built; the privacy handler uses it later,
        // when getActivity could return null after a detach.
        final Activity context = getActivity();

        final Button enableBtn = (Button) _view.findViewById(R.id.enableBtn);
        enableBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The action fires on touch-down, not release, so it runs even if the
                        // finger slides off; returning false lets the button's own handling see
                        // the event.
                        v.setAlpha(0.5f);
                        enableClicked();
                        break;
                    default:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        final Button privacyBtn = (Button) _view.findViewById(R.id.privacyBtn);
        privacyBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // ACTION_VIEW on the configured policy URI lets the system choose an app
                        // that can open it.
                        Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                        break;
                    default:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        final Button skipBtn = (Button) _view.findViewById(R.id.skipBtn);
        skipBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // Skipping goes straight to the base sidebar item without requesting any
                        // permission.
                        FlowLogic.shared().gotoBaseSidebarItem();
                        break;
                    default:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Only fonts are set here; the privacy button keeps the typeface from its layout.
     */
    private void setupUI() {
        ((TextView) _view.findViewById(R.id.titleTF)).setTypeface(Main.font_Semibold);
        ((TextView) _view.findViewById(R.id.subtitleTF)).setTypeface(Main.font_Regular);
        ((TextView) _view.findViewById(R.id.descTF)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.enableBtn)).setTypeface(Main.font_Semibold);
        ((Button) _view.findViewById(R.id.skipBtn)).setTypeface(Main.font_Regular);
    }

    private void enableClicked() {
        JalmetixSDK.requestLocationPermissions();
    }
}
