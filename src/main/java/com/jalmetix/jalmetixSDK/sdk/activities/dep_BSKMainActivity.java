/*
 * Main screen activity that registers itself as FlowLogic's delegate and builds the fragment for
 * each sidebar id itself. On creation outside SDK mode, it sets the loading screen and hands
 * content or URL intents to BSKMainActivityLogic, and it sends VIEW-intent paths to
 * Main.handleRoute when universal links are enabled. onResume restores the screen after an
 * orientation change, using FlowLogic.orientationChangingFlag, and then resets that flag.
 * selectMenuItem maps ids to fragments gated by Main modules and records the shown item in
 * FlowLogic, which back presses and orientation restores reuse through selectSameMenuItem.
 */
package com.jalmetix.jalmetixSDK.sdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalmetix.jalmetixSDK.BSKBaseActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

public class dep_BSKMainActivity extends BSKBaseActivity implements MainActivityDelegate {
    /**
     * Set by switchFragment and selectMenuItem, and used by onActivityResult to forward results.
     */
    private Fragment _currentFragment = null; // keeps track of current fragment
    private ThemeFragmentBase _currentContentFragment = null; // keeps track of current content fragment
    /**
     * Last id passed to selectMenuItem, stored under "menuItemIdx" when state is saved.
     */
    private int _menuItemIdx = -1;
    public Handler mainHandler = new Handler();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("menuItemIdx", _menuItemIdx);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (_currentFragment != null) {  // if current fragment is present, forward the results to current fragment where the startActivityForResult() originated
            _currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        DebugLog.d("MainActivity ON create");

        // The delegate stays registered here for the rest of this activity's life.
        FlowLogic.shared().mainActivityDelegate = this;

        /////////////////////////////////////////
        ////// BSK INTEGRATION INTERNAL LOGIC ////
        /////////////////////////////////////////
        if (! WLSConfig.BSKIS_SDK){
            // This runs only when WLSConfig.BSKIS_SDK is false. With no orientation change pending
            // it is a fresh start: the screen becomes LOADING and an intent with a contentID or
            // url extra goes to newIntent, whose returned menu id is not used here. During an
            // orientation change the screen state is left for onResume to restore.
            if (FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_NONE) {
                FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_LOADING;

                /// handle an intent carrying content or url extras
                Intent intent = getIntent();
                if ((intent != null) && (intent.hasExtra("contentID") || intent.hasExtra("url"))) {
                    BSKMainActivityLogic.newIntent(intent);
                }
            }

            // This runs on every creation, including orientation changes. It only acts when the
            // "universal_links" module is present and the intent is ACTION_VIEW with a non-null,
            // non-empty URI path.
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (Main.hasModule("universal_links")) {
                    if (null != action && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                        Uri data = intent.getData();
                        if ((null != data) && (data.getPath() != null) && !data.getPath().isEmpty()) {
                            Main.handleRoute(data.getPath());
                        }
                    }
                }
            }
        }

        // Without the IO permissions, BSK_IOPermissionsGranted runs the same logic once they are
        // granted.
        if (Base.hasPermissions(BSKAppLogic.IO_PERMISSIONS)) {
            appCreateLogic();
        }
    }
    private void appCreateLogic() {
        Main.shared().appLogicProcessed = true;
    }

    @Override
    public void BSK_IOPermissionsGranted() {
        appCreateLogic();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.d("BSK onNewIntent");
        // An id that has no case in selectMenuItem, or whose module is missing, leaves the shown
        // screen unchanged.
        selectMenuItem(BSKMainActivityLogic.newIntent(intent));
    }

    @Override
    public void onBackPressed() {
        if (JalmetixSDK.shouldBreakOnBackPressed()){
            return;
        }

        // Back is ignored on the nearby, list and settings screens, and on the profiles list while
        // there is no current process or it has no profile.
        if (
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_NEARBY) &&
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LIST) &&
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_SETTINGS) &&
            !(
                (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST) &&
                    ((null == Main.shared().currentProcess) || (null == Main.shared().currentProcess.profile))
            )
        ) {
            if (
                    (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) ||
                    (
                        (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST) &&
                        (null != Main.shared().currentProcess)
                    )
            ) {
                // On preview, or on the profiles list with a process, the last shown sidebar item
                // is reselected.
                selectSameMenuItem();
            } else if (
                    (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LOADING) &&
                    (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME)
            ){
                // Any other screen except loading and welcome returns to the base screen.
                backToBase();
            }else {
                if (FlowLogic.shared().loadingDelegate != null){
                    // On loading or welcome, the loading flow is advanced, but only if a loading
                    // delegate is set.
                    FlowLogic.shared().loadingDelegate.go();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // LIST reselects the current sidebar item, BASE returns to the base screen, and any other
        // non-NONE value only clears the flag. Resetting the flag to NONE stops later resumes from
        // repeating the restore, and lets the next onCreate treat itself as a fresh start.
        if (FlowLogic.shared().orientationChangingFlag != FlowLogic.ORIENTATION_CHANGING_STATE_NONE) {
            int orientationChangingFlag = FlowLogic.shared().orientationChangingFlag;
            if (orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_LIST) {
                selectSameMenuItem();
            } else if (orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_BASE) {
                backToBase();
            }
            FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_NONE;
        }
    }

    @Override
    public void switchFragment(Fragment f) {
        BSKMainActivityLogic.switchFragment(f);
        _currentFragment = f;

    }
    public void selectSameMenuItem(){
        // sidebarCurrentItem changes only when selectMenuItem actually shows a fragment, so this
        // reshows the last screen that was displayed.
        selectMenuItem(FlowLogic.shared().sidebarCurrentItem);
    }
    @Override
    public void selectMenuItem(int menuItemId){
        // The id is recorded even when no fragment ends up being built.
        _menuItemIdx = menuItemId;
        FlowItemBaseFragment frag = null;
        // -2 needs "physical_web" and gives UrlDisplayFragment, 2 needs "g_map" or "indoor_maps"
        // and gives NearbyMapFragment, and 8 needs "barcode" and gives BarcodeScanFragment. Any
        // other id leaves frag null.
        switch (menuItemId){
            case -2:
                if (Main.hasModule("physical_web")) {
                   frag = new UrlDisplayFragment();
                }
            break;
            case 2:
                if (Main.hasModule("g_map") || Main.hasModule("indoor_maps")) {
                    frag = new NearbyMapFragment();
                }
            break;
            case 8:
                if (Main.hasModule("barcode")) {
                    frag = new BarcodeScanFragment();
                }
            break;
        }
        // Nothing is committed on a destroyed activity. For example, id 8 without the barcode
        // module changes neither the screen nor FlowLogic.
        if ((null != frag) && !isDestroyed()) {
            FlowLogic.shared().sidebarCurrentItem = menuItemId;

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, frag)
                    .commitAllowingStateLoss();

            _currentFragment = frag;
            // The fragment is shared through FlowLogic so other code can reach the fragment now
            // showing.
            FlowLogic.shared().currentFragment = _currentFragment;
        }
    }
    @Override
    public void switchContent() {
        BSKMainActivityLogic.segueToContent();
    }
    @Override
    public void displayUrl() {
        BSKMainActivityLogic.displayUrl();
    }
    public void displaySidebarUrl() {
        // This goes through switchFragment so that _currentFragment also tracks the URL fragment.
        switchFragment(new UrlDisplayFragment());
    }
    @Override
    public void backToBase() {
        BSKMainActivityLogic.backToBase();
    }
    public void refreshContent() {
        // Nothing happens when no content fragment is set.
        if (_currentContentFragment != null) {
            _currentContentFragment.refreshContent();
        }
    }
    public void gotoRegisterView(){
        // Registration is offered only when the "register" module is present.
        if (Main.hasModule("register")) {
            BSKMainActivityLogic.gotoRegisterView();
        }
    }
    public void gotoProfileSettings(){
        BSKMainActivityLogic.gotoProfileSettings();
    }
    public void gotoLocationServicesView(){ }

    public void registerSidebarBtn(View drawerView){
    }

    @Override
    public void segueToContent(){
        BSKMainActivityLogic.segueToContent();
    }

    @Override
    public void segueToURLContent(){
        BSKMainActivityLogic.segueToURLContent();
    }

    public void segueToBroadcastProfileView(){
        if (Main.hasModule("events")) {
        }
    }

    @Override
    public void segueToNoContent(){
    }
    @Override
    public void segueToProfileView(){
    }

    public void sidebarToggle(){

    }
}
