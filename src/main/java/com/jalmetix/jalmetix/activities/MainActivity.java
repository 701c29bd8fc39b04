/*
 * Hosts the app's screens on top of BSKMainActivity. It starts on a loading fragment, turns launch
 * intents into a starting sidebar action or a route, and implements the navigation callbacks that
 * FlowLogic and the sidebar call. Most callbacks check Main's shared state (current process,
 * background mode, current URL content) and then push a fragment through FlowLogic.gotoView. Back
 * presses and later intents are resolved from FlowLogic.current_screen, which the segue methods
 * also update. Location permission results for request code 2 either ask again, open app settings,
 * or reload the current sidebar item.
 */
package com.jalmetix.jalmetix.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.LocationServicesFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.NoContentFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.LoadingFragment;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.BroadcastingProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_profile;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.mustafaferhan.debuglog.DebugLog;
import com.nullwire.trace.ExceptionHandler;

/**
 * Ana Activity(View Controller) Sınıfı
 * <p/>
 * "Akış mantığı" burada konumlandırılır.
 */
public class MainActivity extends BSKMainActivity {

    /**
     * Installs a crash-report handler, then asks the loading fragment, if one is registered as
     * FlowLogic's loading delegate, to continue its startup.
     */
    private void appCreateLogic() {
        // register the stack trace helper
        ExceptionHandler.register(this, "http://crashlog.example/api/app/stack_trace_log");
        
        DebugLog.d("LF: appCreateLogic");

        // loading fragment'in resume logic'i tetikle
        if (FlowLogic.shared().loadingDelegate != null) {
            DebugLog.d("LF: ResumeLogic");
            ((LoadingFragment) FlowLogic.shared().loadingDelegate).resumeLogic();
        }
    }

    /*
     * Call on new intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.d("LF: onNewIntent => " + FlowLogic.shared()
                .current_screen);

        // Intents that arrive during registration are ignored, so the registration screen is not
        // replaced.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_REGISTER) {
            return;
        }

        // BSKMainActivityLogic turns the intent into a sidebar action ID, and 0 means no route was
        // found.
        int action = BSKMainActivityLogic.newIntent(intent);
        
        // rotadan oluşmadıysa base'e dön
        if (action == 0) {
            FlowLogic.shared().gotoBaseSidebarItem();
        }
        else {
            FlowLogic.shared().gotoSidebarItemWithActionID(action);
        }
    }

    /*
     * On create override
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Splash Screen Theme
        setTheme(R.style.WelcomeTheme);

        // Super call
        super.onCreate(savedInstanceState);

        // Log
        DebugLog.d("MainActivity ON create");

        // ilk açılacak view
        switchFragment(new LoadingFragment());

        // Eğer gerekli izinler verilmiş ise
        if (Base.hasPermissions(BSKAppLogic.IO_PERMISSIONS)) {
            // Without the IO permissions, the create logic is skipped here.
            appCreateLogic();
        }
        
        // handle launch with an url
        if(!WLSConfig.BSKIS_SDK) {
            // Eğer varsa intent ile başla
            Intent intent = getIntent();

            // A launch carrying contentID or url extras is stored on FlowLogic as the starting
            // sidebar action rather than navigated to here.
            if (intent != null &&  (intent.hasExtra("contentID") || intent.hasExtra("url"))) {
                FlowLogic.shared().startWithSidebarItemActionID = BSKMainActivityLogic.newIntent(intent);
            }

            // universal links
            if (intent != null) {
                String action = intent.getAction();

                // A VIEW intent is routed by its URI path only when the universal_links module is
                // present; a missing or empty path is ignored.
                if(Main.hasModule("universal_links") && action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                    Uri data = intent.getData();
                    
                    if(data != null && data.getPath() != null && !data.getPath().isEmpty()) {
                        Main.handleRoute(data.getPath());
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        
        // When the SDK asks to break, the press is consumed and nothing happens;
        // super.onBackPressed is never called, so Back does not finish the activity from here.
        if (JalmetixSDK.shouldBreakOnBackPressed()) {
            
        } else if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_NEARBY &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LIST &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_SETTINGS &&
                !(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST &&
                        (Main.shared().currentProcess == null || Main.shared().currentProcess.profile == null))) {
            // The nearby, list and settings screens, and a profiles list with no current profile,
            // do nothing on Back. A preview, or a profiles list whose process has a profile,
            // reselects the current menu item. The loading and welcome screens let the loading
            // delegate go on, and every other screen returns to the base sidebar item.
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW ||
                    (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILESLIST && Main.shared().currentProcess != null)){
                selectSameMenuItem();
            }
            else {
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOADING ||
                        FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) {
                    if (FlowLogic.shared().loadingDelegate != null) {
                        FlowLogic.shared().loadingDelegate.go();
                    }
                }
                else {
                    backToBase();
                }
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 2 is the location request, and only the first result is examined.
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A denial with no rationale to show means the system will not ask again, so
                    // app settings are opened. Otherwise the pending flag is cleared and the
                    // request is made again.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        JalmetixSDK.openAppSettingsForLocationPermissions();
                    }
                    else {
                        BSKAppLogic.shared().locationPermissionsPending = false;
                        JalmetixSDK.requestLocationPermissions();
                    }
                }
                else if (grantResults.length == 0) {
                    // A cancelled request returns empty results: nothing was granted, and a later
                    // request may ask again.
                    BSKAppLogic.shared().locationPermissionsPending = false;
                }
                else {
                    // After the grant, the current sidebar item is shown again.
                    JalmetixSDK.locationPermissionsGranted();
                    FlowLogic.shared().gotoSameSidebarItem();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    /**
     * Loading Fragment'a geçmek için kullanılır.
     */
    public void forwardToLoading() {
        // The slide animations make the loading fragment enter from the right.
        // commitAllowingStateLoss lets the replacement run even after the activity's state was
        // saved, at the cost of it not being restored.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_from_right, 
                R.animator.slide_to_left)
                .replace(R.id.content_frame, new LoadingFragment())
                .commitAllowingStateLoss();
    }
    
    @Override
    public void gotoLocationServicesView() {
        super.gotoLocationServicesView();
        // The superclass handling runs first, and then the location services screen is pushed.
        FlowLogic.shared().gotoView(new LocationServicesFragment(), 1);
    }

    @Override
    public void segueToNoContent() {
        FlowLogic.shared().gotoView(new NoContentFragment(), 1);
    }

    @Override
    public void segueToContent() {
        // Background mode blocks content unless the home campaign screen is current.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN) {
            if (Main.isBackgroundModeAll()) {
                return;
            }
        }

        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
            return;
        }

        // Screens outside these six become the generic content screen. The listed ones keep their
        // value, which onBackPressed reads for the preview and profiles list screens.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PROFILESLIST &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LABELED_CONTENT &&
                FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN) {

            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_CONTENT);
        }

        FlowLogic.shared().isContentSwitching = true;

        /// Custom URL Tema
        if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("0_4")) {
            if (Main.shared().currentProcess.content.contentLang().customURL != null &&
                    !Main.shared().currentProcess.content.contentLang().customURL.isEmpty()) {
                String customURL = Main.shared().currentProcess.content.contentLang().customURL;

                if (!customURL.startsWith("http://") && !customURL.startsWith("https://")) {
                    customURL = "http://" + customURL;
                }

                FlowLogic.shared().displayUrl(customURL);
            }
        }
        else {
            // Any other theme is shown through the fragment that Main builds for it, and a null
            // fragment leaves the screen unchanged.
            ThemeFragmentBase themeContentFragment = (ThemeFragmentBase) Main.getThemeContentFragment();
    
            if (themeContentFragment != null) {
                FlowLogic.shared().gotoView(themeContentFragment, 1);
            }
        }
    }

    @Override
    public void segueToURLContent() {
        if (Main.isBackgroundModeAll()) {
            return;
        }

        // Requires a current URL content with a non-empty url.
        if (Main.shared().currentURLContent == null || Main.shared().currentURLContent.url == null ||
                Main.shared().currentURLContent.url.isEmpty()) {
            return;
        }

        FlowLogic.shared().gotoView(new ThemeFragment_url(), 1);
    }

    @Override
    public void displayUrl() {
        // The shared URL logic runs before the display fragment is pushed.
        BSKMainActivityLogic.displayUrl();
        FlowLogic.shared().gotoView(new UrlDisplayFragment(), 1);
    }

    @Override
    public void selectMenuItem(int menuItemId) {
        // The item is shown again even when it is the current one, so that a list opens
        // Main.contentFromID.
        SidebarItemModel item = Main.sidebarItemWithActionID(menuItemId);
        // An action ID with no matching item falls back to the base sidebar item.
        if (item == null) { FlowLogic.shared().gotoBaseSidebarItem(); }
        else { FlowLogic.shared().gotoSidebarItem(item, true, false, 1); }
    }

    @Override
    public void gotoProfileSettings() {
        BSKMainActivityLogic.gotoProfileSettings();
        
        // The settings item is looked up by icon 9 and action 9. The sidebar's icon table also
        // maps 9 to the settings drawable, and its settings button also sends 9.
        SidebarItemModel item = Main.otherMenuItemWithIconAndAction(9, 9);
        
        FlowLogic.shared().gotoSidebarItem(item);
    }

    @Override
    public void backToBase() {
        BSKMainActivityLogic.backToBase();
        FlowLogic.shared().gotoBaseSidebarItem();
    }

    @Override
    public void segueToProfileView() {
        if (Main.isBackgroundModeAll()) {
            return;
        }

        if (Main.shared().currentProcess == null) {
            return;
        }

        if (Main.shared().currentProcess.profile == null) {
            return;
        }

        // Set directly before the profile fragment is pushed; with this screen current,
        // onBackPressed falls through to backToBase.
        FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW;

        FlowLogic.shared().gotoView(new ThemeFragment_profile(), 1);
    }

    /**
     * Static, so it can be called without an activity instance, and only background mode blocks
     * it.
     */
    public static void segueToBroadcastProfileView() {
        if (Main.isBackgroundModeAll()) {
            return;
        }

        FlowLogic.shared().gotoView(new BroadcastingProfileFragment(), 1);
    }
}
