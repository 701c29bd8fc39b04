/*
 * Displays the welcome content inside a child fragment supplied by the theme, with a next button.
 * onCreate puts the theme content fragment in place when Main holds a current process with
 * content. Pressing next marks the welcome content as displayed, saves that flag and sends the
 * main activity forward to loading; with the flag set, LoadingFragment.resumeLogic goes straight
 * to go.
 */
package com.jalmetix.jalmetix.fragments.main_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class WelcomeContentFragment extends Fragment {

    private View _view;
    private Button _nextBtn;

    // ----------------------------------------------------------------------------------------------------
    // SECTION SETUP & LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    public static WelcomeContentFragment newInstance() { return new WelcomeContentFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.welcome_content, container, false);
        // setupUI and setupUILogic both read _view, so they run only after the inflate has
        // assigned it.
        setupUI();
        setupUILogic();
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startFlow();
    }

    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_WELCOME);
        super.onResume();
    }

    private void setupUILogic() {
        _nextBtn = (Button) _view.findViewById(R.id.nextBtn);
        _nextBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The next step fires on the press itself, and the button stays dimmed until any
                // later action. Returning false leaves the event to the button.
                if (event.getAction() != MotionEvent.ACTION_DOWN) v.setAlpha(1);
                else { v.setAlpha(0.5f); goNext(); }
                return false;
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION INTERNAL
    // ----------------------------------------------------------------------------------------------------

    private void setupUI() {
        ((Button)_view.findViewById(R.id.nextBtn)).setTypeface(Main.font_Semibold);
    }

    private void startFlow() {
        // Without a current process or its content there is nothing to show, and the child area
        // stays empty.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) return;

        // The cast expects Main's theme content fragment to be a ThemeFragmentBase. A null result
        // also leaves the area empty.
        ThemeFragmentBase contentFragment = (ThemeFragmentBase) Main.getThemeContentFragment();
        if (contentFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations (
                            R.animator.slide_from_right,
                            R.animator.slide_to_left
                    )
                    .replace
                            (
                                    R.id.flowFragment,
                                    contentFragment
                            )
                    .commitAllowingStateLoss();
        }
    }

    private void goNext() {
        // The flag is set and saved before leaving, so later loads skip the welcome content. The
        // next line casts the main activity delegate to MainActivity, which must be its actual
        // type.
        Main.shared().welcomeContentDisplayed = true;
        Main.saveOfflineWelcomeContentDisplayed();

        ((MainActivity) FlowLogic.shared().mainActivityDelegate).forwardToLoading();
    }

}
