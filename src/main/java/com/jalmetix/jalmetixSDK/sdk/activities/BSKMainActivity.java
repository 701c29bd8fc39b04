/*
 * Main screen activity that registers itself in onCreate as the shared FlowLogic's main-activity
 * delegate, and clears that registration in onDestroy only while it still points at this instance.
 * Navigation calls such as switching fragments, showing a URL, going back to base and opening
 * profile settings are passed to static BSKMainActivityLogic methods. Back presses and new intents
 * are routed by reading FlowLogic's current screen and Main's sidebar and process state.
 * appCreateLogic runs straight from onCreate when the IO permissions are already held, and
 * otherwise later through BSK_IOPermissionsGranted.
 */
package com.jalmetix.jalmetixSDK.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.BSKBaseActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.delegates.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.mustafaferhan.debuglog.DebugLog;

public class BSKMainActivity extends BSKBaseActivity implements MainActivityDelegate {
    /**
     * Set only by switchFragment, and used by onActivityResult to forward results.
     */
    private Fragment _currentFragment = null; // keeps track of current fragment
    private ThemeFragmentBase _currentContentFragment = null; // keeps track of current content fragment
    private int _menuItemIdx = -1;
    public Handler mainHandler = new Handler();
    @Override
    public void selectMenuItem(int menuItemId){

    }
    @Override
    public void segueToProfileView(){

    }
    @Override
    public void switchContent(){

    }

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

        DebugLog.d("BSKMainActivity ON create");

        // The screen starts as LOADING, so a back press during start-up takes the loading branch
        // of onBackPressed and calls loadingDelegate.go().
        FlowLogic.shared().mainActivityDelegate = this;
        FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_LOADING;

        // Without the permissions, the same logic runs once BSK_IOPermissionsGranted is called
        // back.
        if (Base.hasPermissions(BSKAppLogic.IO_PERMISSIONS)) {
            appCreateLogic();
        }
    }
    private void appCreateLogic() {
        // Both onCreate and BSK_IOPermissionsGranted can reach this, and setting the flag twice
        // has no further effect.
        Main.shared().appLogicProcessed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BSKBaseActivity hands the result to the fragment manager (which passes a fragment's own
        // request back to that fragment) and then to BSKAppLogic.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void BSK_IOPermissionsGranted() {
        appCreateLogic();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.d("BSK onNewIntent");
        // newIntent returns a menu item id, and 0 means the intent selected none.
        int menuItem = BSKMainActivityLogic.newIntent(intent);
        if (menuItem == 0 ){
            // fall back to the base sidebar item when the intent selects none
            SidebarItemModel baseItm = Main.baseSidebarItem();
            // For example, a base item with actionID 2 gives 2, and no base item gives 1.
            if (null != baseItm) {
                menuItem = baseItm.actionID;
            }else{
                menuItem = 1;
            }
        }
        selectMenuItem(menuItem);
    }

    @Override
    public void onBackPressed() {
        // The SDK host can take the back press over entirely, in which case nothing below runs.
        if (JalmetixSDK.shouldBreakOnBackPressed()){
            return;
        }

        // Back is ignored on the nearby, list and settings screens, and on the profiles list while
        // there is no current process or it has no profile. For example, PROFILESLIST with a
        // process whose profile is null makes this condition false.
        if (
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_NEARBY) &&
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LIST) &&
            (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_SETTINGS) &&
            !(
                (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST) &&
                    ((null == Main.shared().currentProcess) || (null == Main.shared().currentProcess.profile))
            )
        ) {
            // Reaching this point on the profiles list means a process with a profile exists, so
            // the same sidebar item is shown again.
            if (
                    (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) ||
                    (
                        (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST) &&
                        (null != Main.shared().currentProcess)
                    )
            ) {
                FlowLogic.shared().gotoSameSidebarItem();
            } else if (
                    (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LOADING) &&
                    (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME)
            ){
                // Every other screen except loading and welcome returns to the base screen.
                backToBase();
            }else {
                // On loading or welcome, the loading flow is advanced, but only if a loading
                // delegate is set.
                if (FlowLogic.shared().loadingDelegate != null){
                    FlowLogic.shared().loadingDelegate.go();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have registered itself, so the field is cleared only if it
        // still refers to this one.
        if (FlowLogic.shared().mainActivityDelegate == this) {
            FlowLogic.shared().mainActivityDelegate = null;
        }
        super.onDestroy();
    }

    @Override
    public void switchFragment(Fragment f) {
        BSKMainActivityLogic.switchFragment(f);
        // Remembered after the switch so that later activity results reach this fragment.
        _currentFragment = f;

    }
    public void selectSameMenuItem(){
        FlowLogic.shared().gotoSameSidebarItem();
    }
    @Override
    public void displayUrl() {
        BSKMainActivityLogic.displayUrl();
    }
    @Override
    public void backToBase() {
        BSKMainActivityLogic.backToBase();
    }
    public void sidebarToggle(){

    }
    public void registerSidebarBtn(View drawerView){
    }
    public void gotoProfileSettings(){
        BSKMainActivityLogic.gotoProfileSettings();
    }
    public void gotoLocationServicesView(){ }

    @Override
    public void segueToContent(){

    }

    @Override
    public void segueToURLContent(){

    }

    @Override
    public void segueToNoContent(){

    }
}
