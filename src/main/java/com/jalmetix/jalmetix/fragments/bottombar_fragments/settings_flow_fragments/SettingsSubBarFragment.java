/*
 * Hosts the settings screen's sub bar of up to three tabs (profile, categories, layout) above a
 * child area that holds SettingsFlowFragment. On create it makes itself FlowLogic's sub bar
 * delegate, so other code can pick a tab through goSubItem, and puts the settings flow in place.
 * On resume it opens the tab asked for in FlowLogic.gotoSubBarItemIdx, or else profile. Each go
 * method bolds its own button, resets the other two, asks FlowLogic's subflow delegate to show
 * that tab's fragment and records the tab in _currentIdx, so asking again for the open tab does
 * nothing.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.SettingsFlowFragment;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.SubBarFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class SettingsSubBarFragment extends FlowItemBaseFragment implements SubBarFragmentDelegate {

    private View _view;
    private LinearLayout _subBarView;

    /**
     * Open tab: 0 none, 1 profile, 2 categories, 3 layout. Each go method returns at once when
     * asked for the tab already recorded here.
     */
    private int _currentIdx = 0;

    // ----------------------------------------------------------------------------------------------------
    // SECTION SETUP & LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    public static SettingsSubBarFragment newInstance() { return new SettingsSubBarFragment();}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.settings_subbar, container, false);
        // Reset for every new view, so the first go call after the view is rebuilt is not skipped
        // because an old index still matches.
        _currentIdx = 0;

        Button profileBtn = (Button) _view.findViewById(R.id.profileBtn);
        if (profileBtn != null)
            profileBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dims the button and switches tab on the press itself rather than on release;
                    // any other action, such as up or cancel, restores full opacity. Returning
                    // false leaves the event unconsumed, so the button's own touch handling still
                    // runs.
                    if (event.getAction() != MotionEvent.ACTION_DOWN) v.setAlpha(1);
                    else { v.setAlpha(0.5f); goProfile(true); }
                    return false;
                }
            });

        Button categoriesBtn = (Button) _view.findViewById(R.id.categoriesBtn);
        if (categoriesBtn != null)
            categoriesBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) v.setAlpha(1);
                    else { v.setAlpha(0.5f); goCategories(true); }
                    return false;
                }
            });

        Button layoutBtn = (Button) _view.findViewById(R.id.layoutBtn);
        if (layoutBtn != null) {
            layoutBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) v.setAlpha(1);
                    else { v.setAlpha(0.5f); goLayout(true); }
                    return false;
                }
            });
            // When WLSConfig turns the layouts list screen off, the button is hidden but keeps its
            // listener and stays in the view tree, so goProfile and goCategories can still set its
            // typeface.
            if (!WLSConfig.BSKHAS_LAYOUTS_LIST_SCREEN) layoutBtn.setVisibility(View.GONE);
        }

        setupUI();
        
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the settings screen as current and makes this fragment the target of FlowLogic's
        // sub bar requests, so goSubItem can be reached through FlowLogic.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
        FlowLogic.shared().subbarFragmentDelegate = this;
        // The flow is committed with commitAllowingStateLoss, which does not throw if the host
        // state was already saved but may lose the transaction on restore.
        startFlow();
    }

    @Override
    public void onDestroy() {
        // Clears the shared delegate only while it still points here, so a newer instance that has
        // already registered itself is not unset.
        if (FlowLogic.shared().subbarFragmentDelegate == this) FlowLogic.shared().subbarFragmentDelegate = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
        // A pending request wins over the default. For example, gotoSubBarItemIdx 2 calls
        // goCategories(false), which shows categories without animation. Values other than 1 to 3
        // match no case in goSubItem and leave the tab unchanged.
        if (FlowLogic.shared().gotoSubBarItemIdx != 0) {
            goSubItem(FlowLogic.shared().gotoSubBarItemIdx);
        } else {
            goProfile(false);
        }
        // The request is used once; clearing it makes the next resume fall back to profile.
        if (FlowLogic.shared().gotoSubBarItemIdx != 0) FlowLogic.shared().gotoSubBarItemIdx = 0;
    }

    private void startFlow() {
        // Settings flow
        getChildFragmentManager().beginTransaction().replace(R.id.flowFragment, new SettingsFlowFragment()).commitAllowingStateLoss();
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION UI
    // ----------------------------------------------------------------------------------------------------

    private void setupUI() {
        ((Button) _view.findViewById(R.id.categoriesBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.profileBtn)).setTypeface(Main.font_Regular);
    }

    /**
     * When animated, profile is shown with reverseToFragment, while categories and layout use
     * forwardToFragment. Without a subflow delegate no fragment changes, yet the fonts and
     * _currentIdx are still updated.
     */
    private void goProfile(Boolean animated) {
        if (_currentIdx == 1) return;

        ((Button) _view.findViewById(R.id.profileBtn)).setTypeface(Main.font_Semibold);
        if (FlowLogic.shared().subflowFragmentDelegate != null) {
           if (animated) FlowLogic.shared().subflowFragmentDelegate.reverseToFragment(new SettingsProfileFragment());
           else FlowLogic.shared().subflowFragmentDelegate.setFragment(new SettingsProfileFragment());
        }
        ((Button) _view.findViewById(R.id.categoriesBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.layoutBtn)).setTypeface(Main.font_Regular);

        _currentIdx = 1;
    }

    private void goCategories(Boolean animated) {
        // Same steps as goProfile for tab 2; the fragment goes forward when animated.
        if (_currentIdx == 2) return;

        ((Button) _view.findViewById(R.id.categoriesBtn)).setTypeface(Main.font_Semibold);
        if (FlowLogic.shared().subflowFragmentDelegate != null) {
            if (animated) FlowLogic.shared().subflowFragmentDelegate.forwardToFragment(new SettingsCategoriesFragment());
            else FlowLogic.shared().subflowFragmentDelegate.setFragment(new SettingsCategoriesFragment());
        }
        ((Button) _view.findViewById(R.id.profileBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.layoutBtn)).setTypeface(Main.font_Regular);

        _currentIdx = 2;
    }

    private void goLayout(Boolean animated) {
        // Same steps for tab 3; this runs even when the layout button is hidden, if called through
        // goSubItem.
        if (_currentIdx == 3) return;

        ((Button) _view.findViewById(R.id.layoutBtn)).setTypeface(Main.font_Semibold);
        if (FlowLogic.shared().subflowFragmentDelegate != null) {
            if (animated) FlowLogic.shared().subflowFragmentDelegate.forwardToFragment(new SettingsLayoutFragment());
            else FlowLogic.shared().subflowFragmentDelegate.setFragment(new SettingsLayoutFragment());
        }
        ((Button) _view.findViewById(R.id.categoriesBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.profileBtn)).setTypeface(Main.font_Regular);

        _currentIdx = 3;
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION DELEGATES
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void goSubItem(int itemIdx) {
        // Maps a tab number to its go method, always without animation; 0 or any number above 3 is
        // ignored.
        switch (itemIdx) {
            case 1: goProfile(false); break;
            case 2: goCategories(false); break;
            case 3: goLayout(false); break;
        }
    }
    
}
