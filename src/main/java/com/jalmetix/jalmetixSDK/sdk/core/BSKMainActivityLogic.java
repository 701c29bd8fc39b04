/*
 * Static helpers drive the SDK's main activity through state shared in FlowLogic and Main.
 * onCreateLogic records the first activity that implements MainActivityDelegate. In SDK builds it
 * also passes a launch intent that carries a content ID or a URL to newIntent. newIntent resets
 * Main's pending content fields, records the new target, may log a view stat and notify the host
 * delegate, then returns a screen code. onResumeLogic refreshes Main's activity flags and requests
 * permissions. switchFragment swaps the content frame and records the fragment that
 * onBackPressedLogic later inspects.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.delegates.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.mustafaferhan.debuglog.DebugLog;

public class BSKMainActivityLogic {

    public static void onCreateLogic(AppCompatActivity activity) {

        // Activities that don't implement MainActivityDelegate are ignored, so they never become
        // the stored main activity.
        if ((activity == null) || !(activity instanceof MainActivityDelegate)) {
            return;
        }

        // Only the first qualifying activity is kept; a later instance passed here does not
        // replace it.
        if (FlowLogic.shared().BSK_mainActivity == null) {
            FlowLogic.shared().BSK_mainActivity = activity;
        }

        // The referrer comes from the stored main activity, which can differ from the activity
        // passed in once one is already stored.
        Main.shared().intentReferrer = Base.getReferrer(FlowLogic.shared().BSK_mainActivity);
        if (WLSConfig.BSKIS_SDK) {
            Intent intent = FlowLogic.shared().BSK_mainActivity.getIntent();
            if ((intent != null) && (intent.hasExtra("contentID") || intent.hasExtra("url"))) {
                // The returned screen code is dropped here; only newIntent's effects on Main and
                // the delegate matter on this path.
                newIntent(FlowLogic.shared().BSK_mainActivity.getIntent());
            }
        }
    }


    // Returns the screen code to show for the given launch intent.
    public static int newIntent(Intent intent) {
        // Missing extras default to 0 and false, so a contentID of 0 means no content target.
        long contentID = intent.getLongExtra("contentID", 0);
        Boolean isLoyalty = intent.getBooleanExtra("isLoyalty", false);
        String url = intent.getStringExtra("url");

        // Both fields are cleared before branching so a previous notification's target does not
        // linger when the new intent carries neither.
        Main.shared().contentFromID = 0;
        Main.shared().contentFromURL = "";

        // A content ID wins over a URL: an intent with both returns 3 or 5 and leaves
        // contentFromURL empty.
        if (contentID != 0) {
            DebugLog.i("SHOWING CONTENT FROM NOTIFICATION: id= " + contentID);
            Main.shared().contentFromID = contentID;
            ContentsListItemModel item = ContentsListLogic.findItemWithContentID(contentID);
            // The view stat, tagged 4, is saved only for an item found locally while analytics
            // collection is on, in any build mode.
            if ((item != null) && (Main.shared().collectAnalytics)) {
                APILogic.shared().saveStatsViews(item.content, 4);
            }

            // The delegate is called only when hasBSKDelegateMethod reports that method with a
            // BSKContent parameter, and only with non-null content.
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayContentFromNotification", BSKContent.class)) {
                if (item != null) {
                    BSKContentsListItem cc = item.objBSKContentsListItem();
                    if ((cc != null) && (cc.content != null)) {
                        JalmetixSDK.shared().delegate.BSK_ShouldDisplayContentFromNotification(cc.content);
                    }
                }

            }
            // For example, contentID 42 with isLoyalty true returns 5, and without the flag
            // returns 3.
            if (isLoyalty) {
                return 5;
            } else {
                return 3;
            }
        } else if ((url != null) && (!url.isEmpty())) {
            DebugLog.i("SHOWING CONTENT FROM URL: " + url);
            Main.shared().contentFromURL = url;

            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayURLFromNotification", BSKURLContent.class)) {
                ContentsListItemModel cm = URLContentsListLogic.findItemWithURL(url);
                if (cm != null) {
                        BSKContentsListItem cc = cm.objBSKContentsListItem();
                        if ((cc != null) && (cc.urlContent != null)) {
                            JalmetixSDK.shared().delegate.BSK_ShouldDisplayURLFromNotification(cc.urlContent);
                        }
                }
            }
            // Returns 6 whether or not the URL matched a list item or the delegate was notified.
            return 6;
        } else {
            // With no target in the intent, the result is 0 when a base sidebar item exists and 1
            // otherwise.
            if (Main.baseSidebarItem() != null) {
                return 0;
            } else {
                return 1;
            }
        }
    }



    /**
     * Returns true when the back press was consumed here, so the caller should not handle it
     * further.
     */
    public static Boolean onBackPressedLogic() {
        Boolean bVal = false;
        // Acts only on the content or preview screen, and only once switchFragment has recorded a
        // current fragment.
        if (((FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT) || (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW)) && (FlowLogic.shared().currentFragment != null)) {
            // The match is by simple class name; the bottom-bar action -4 fires but bVal stays
            // false, so the caller still handles the back press.
            if (FlowLogic.shared().currentFragment.getClass().getSimpleName().equalsIgnoreCase( "urldisplayfragment" )) {
                if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                    FlowLogic.shared().bottomBarFragmentDelegate.menuItemTappedByActionId(-4);
                }
            } else if (Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent) {
                if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                    FlowLogic.shared().bottomBarFragmentDelegate.menuItemTappedByActionId(-4);
                }
                bVal = true;
            } else if (Main.shared().currentProcess != null && FlowLogic.shared().fsVideoBackPressedListener != null) {
                // dismiss the full screen video
                FlowLogic.shared().fsVideoBackPressedListener.onBackPressed();
                bVal = true;
            } else {
                // Without a registered call-to-action listener the press is left unconsumed and
                // false is returned.
                if (FlowLogic.shared().ctaBackPressedListener != null) {
                    FlowLogic.shared().ctaBackPressedListener.onBackPressed();
                    bVal = true;
                }
            }
        }
        return bVal;
    }

    public static void onResumeLogic(AppCompatActivity currentActivity) {
        // Resuming clears the background and bootstrap flags and makes this activity the current
        // one for other SDK code.
        Main.shared().isBackgroundMode = false;
        Main.shared().isBootstrapMode = false;
        Main.shared().currentActivity = currentActivity;

        // This covers activities resumed without onCreateLogic having stored a main activity
        // first.
        if ((FlowLogic.shared().BSK_mainActivity == null) && (currentActivity instanceof MainActivityDelegate)) {
            FlowLogic.shared().BSK_mainActivity = currentActivity;
        }

        // IO permissions are requested only when missing, but location permissions are requested
        // on every resume. Storage allowed outside the prompt (in the phone's settings) starts the
        // app logic as the prompt's grant does.
        if (!Base.hasPermissions(BSKAppLogic.IO_PERMISSIONS)) {
            BSKAppLogic.requestIOPermissions();
        } else if (!Main.shared().appLogicProcessed) {
            BSKAppLogic.IOPermissionsGranted();
        }

        BSKAppLogic.requestLocationPermissions();
    }


    public static void switchFragment(Fragment fragment) {

        // SDK builds replace the fragment through the stored main activity, and other builds go
        // through mainActivityDelegate.
        if (WLSConfig.BSKIS_SDK) {
            if (FlowLogic.shared().BSK_mainActivity == null) {
                return;
            }

            // commitAllowingStateLoss lets the replace run even after the activity saved its
            // state, at the risk of the change being lost on restore.
            FlowLogic.shared().BSK_mainActivity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.fadein_fragment, R.animator.fadeout_fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        } else {
            if (FlowLogic.shared().mainActivityDelegate == null) {
                return;
            }
            ((AppCompatActivity) FlowLogic.shared().mainActivityDelegate).getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fadein_fragment, R.animator.fadeout_fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }
        // The fragment is recorded only after a commit; the early returns leave the previous
        // fragment recorded.
        FlowLogic.shared().currentFragment = fragment;
    }

    public static void segueToContent() {
    }

    public static void segueToURLContent() {
    }

    public static void displayUrl() {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayInAppURLView", String.class, Fragment.class)) {
            // The URL is read from Main.urlToDisplay, which must be set before this call, and each
            // call builds a fresh UrlDisplayFragment.
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayInAppURLView(Main.shared().urlToDisplay, new UrlDisplayFragment());
        }
    }

    public static void backToBase() {
        // Only the screen state changes here; no fragment is swapped.
        FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_NEARBY;
    }

    public static void gotoRegisterView() {
        // This method and the two profile methods below do nothing outside SDK builds or when the
        // delegate lacks the named method.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayProfileRegister")) {
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayProfileRegister();
        }
    }

    public static void gotoProfileSettings() {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayProfileSettings")) {
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayProfileSettings();
        }
    }

    public static void gotoProfileView() {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayProfilePreviewView")) {
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayProfilePreviewView();
        }
    }

}
