/*
 * Shows the current process's content in a theme layout that subclasses pick by ID and fill
 * through two hooks. onCreate replays an action left pending by an orientation change.
 * onCreateView inflates the layout, hides the action bar, styles the header, runs setupThemeUI and
 * binds content actions. onResume runs setupThemeLogic and clears the content-switch state kept on
 * the Main and FlowLogic singletons. The delegate methods (pin, add event, export, close, share,
 * back) all read Main.shared().currentProcess.content and do nothing when it is absent. onStop and
 * onDestroyView release the shared players and the hidden WebView.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.ActionsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragmentBase extends ContentFragment {
    protected static final String TAG = "ThemeFramentBase";

    /**
     * Root view from onCreateView. onResume passes it to setupThemeLogic and share() screenshots
     * it. It stays null if the first inflation threw InflateException.
     */
    private View __fragment;
    private Boolean _firstTimeView = true;
    /**
     * Kept only so onDestroyView can destroy the hidden WebView. Stays null unless the retargeting
     * module is present.
     */
    private WebView _initWv;

    public static ThemeFragmentBase newInstance() {
        return new ThemeFragmentBase();
    }

    /**
     * Replays the action that was pending when the orientation changed, using the current content.
     * With no current process or content the action is dropped.
     */
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FlowLogic.shared().orientationChangingActionToPlay != null) {
            if (Main.shared().currentProcess != null) {
                if (Main.shared().currentProcess.content != null) {
                    ActionsLogic.shared().playAction(getActivity(), FlowLogic.shared().orientationChangingActionToPlay, Main.shared().currentProcess.content);
                }
            }
            // Cleared outside the null checks, so a pending action is attempted at most once,
            // whether or not it played.
            FlowLogic.shared().orientationChangingActionToPlay = null;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The resource is found by name: the default layoutThemeID "1_1" gives layout
            // "theme_1_1", and a subclass returning "2_3" gets "theme_2_3".
            String layoutResName = "theme_" + layoutThemeID();
            int layoutResID = getResources().getIdentifier(layoutResName, "layout", getActivity().getPackageName());

            __fragment = inflater.inflate(layoutResID, container, false);


            // Profile preview takes a shorter path. It skips the retargeting WebView, header
            // styling and action binding, and only runs the subclass UI hook.
            if(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW){
                setupThemeUI(__fragment);
                setActionBarVisible(false);

                return __fragment;
            }

            // With no current process or content, the bare inflated layout is returned with no
            // hooks or actions applied.
            if (Main.shared().currentProcess == null) {
                return __fragment;
            }
            if (Main.shared().currentProcess.content == null) {
                return __fragment;
            }

            if (Main.hasModule("retargeting")) {
                // Load the content's share link in a hidden WebView
                WebView initWv = new WebView(getActivity());
                initWv.setVisibility(View.GONE);
                // The WebView is created and kept in a field but never added to the view tree; it
                // only loads the link in the background.
                initWv.getSettings().setJavaScriptEnabled(true);
                // With content ID 42 the URL becomes the share domain followed by "/c/42", the
                // same pattern share() uses for its deep link.
                String dl = WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN + "/c/" + Main.shared().currentProcess.content.ID;
                initWv.loadUrl(dl);
                _initWv = initWv;
            }

            setActionBarVisible(false);

            // The order matters: the header is styled first, then the subclass hook runs, and only
            // then are content actions bound to the same view tree.
            Styling.setupHeader(__fragment);

            setupThemeUI(__fragment);

            ActionsLogic.shared().setupActionsForContent(getActivity(), Main.shared().currentProcess.content, __fragment);
        } catch (InflateException e) {
            DebugLog.d("Error inflating fragment");
        }

        return __fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, not only the first, so a subclass's setupThemeLogic must
        // tolerate running again on an already set-up view.
        setupThemeLogic(__fragment);

        if (_firstTimeView == true) {
            _firstTimeView = false;
        }



        // Resuming here marks the content switch as finished and clears the URL content and the
        // source content ID left by the navigation that led here.
        FlowLogic.shared().isContentSwitching = false;
        Main.shared().currentURLContent = null;
        Main.shared().contentFromID = 0L;
    }

    /**
     * Hook for subclasses to fill the inflated theme layout; the base does nothing.
     */
    public void setupThemeUI(View fragment) {
    }

    /**
     * Hook run on each resume for behaviour that needs the fragment to be active; the base does
     * nothing.
     */
    public void setupThemeLogic(View fragment) {
    }

    /**
     * Subclasses override this to pick their layout. The value is appended to "theme_" in
     * onCreateView.
     */
    public String layoutThemeID() {
        return "1_1";
    }

    //<editor-fold desc="FlowFragmentDelegate implementation">
    @Override
    public void refreshContent() {
    }

    /**
     * In SDK builds, when the host implements BSK_ShouldCloseContentPreview, the method always
     * returns early. It calls the host only on the preview screens, and it neither toggles the
     * sidebar nor pauses YouTube.
     */
    public void goBack() {
        if (WLSConfig.BSKIS_SDK) {
            if (Main.hasBSKDelegateMethod("BSK_ShouldCloseContentPreview")) {
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW) {
                    JalmetixSDK.shared().delegate.BSK_ShouldCloseContentPreview();
                }
                // This return sits outside the screen check, so on non-preview screens the method
                // returns without doing anything in this SDK case.
                return;
            }
        }

        // In app builds, a preview of labeled content and any non-preview screen toggle the
        // sidebar. Other previews reselect the current menu item.
        if (FlowLogic.shared().mainActivityDelegate  != null && !WLSConfig.BSKIS_SDK) {
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW) {
                if (Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent) {
                    ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate ).sidebarToggle();
                } else {
                    ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate ).selectSameMenuItem();
                }
            } else {
                ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate ).sidebarToggle();
            }
        }

        // Reached only when the SDK early return above was not taken.
        if (FlowLogic.shared().youTubePlayer != null) {
            FlowLogic.shared().youTubePlayer.pause();
        }
    }

    public void refreshPage() {
        return;
    }

    public void forthPage() {
        return;
    }

    public void backPage() {
        return;
    }

    /**
     * Flips the pinned state of the current content by its ID. A second call flips it back.
     */
    public void pinToggle() {
        if (Main.shared().currentProcess != null) {
            if (Main.shared().currentProcess.content != null) {
                ContentsListLogic.toggleItemPinned(Main.shared().currentProcess.content.ID);
            }
        }
    }

    /**
     * Only event content can be added or removed. Other content is ignored.
     */
    @Override
    public void eventAddedToggle() {
        if (Main.shared().currentProcess != null) {
            if (Main.shared().currentProcess.content != null && Main.shared().currentProcess.content.isEvent) {
                ContentsListLogic.toggleItemEventAdded(Main.shared().currentProcess.content.ID);
            }
        }
    }

    @Override
    public void eventExport() {
        if (Main.shared().currentProcess != null) {
            if (Main.shared().currentProcess.content != null && Main.shared().currentProcess.content.isEvent) {
                // Export is keyed by the content's eventID, not by its content ID.
                FlowLogic.exportEventWithID(Main.shared().currentProcess.content.eventID);
            }
        }
    }

    /**
     * For event content, closing only asks the bottom bar to refresh with true; other content does
     * nothing.
     */
    @Override
    public void close() {
        if (Main.shared().currentProcess != null) {
            if (Main.shared().currentProcess.content != null && Main.shared().currentProcess.content.isEvent) {
                if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                    FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar(true);
                }
            }
        }
    }

    /**
     * Builds a share sheet from a screenshot of the root view plus a text message. Each matching
     * app gets its own LabeledIntent tuned to its kind, and all of them are put into a chooser.
     */
    public void share() {
        if(!WLSConfig.BSKHAS_SHARE_MODULE) {
            return;
        }
        if (Main.shared().currentProcess != null) {
            if (Main.shared().currentProcess.content != null) {
                String imagePath = Base.saveScreenshot(__fragment);
                File imageFile = new File(imagePath);

                // The screenshot file is exposed through FileProvider with the authority from
                // resources, so receiving apps get a content URI instead of a raw path.
                Uri screenshotUri = FileProvider.getUriForFile(BSKAppLogic.getContext(), getString(R.string.BSK_FILE_PROVIDER_AUTH), imageFile);

                String message = "";

                if (!WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN.isEmpty()) {
                    String deeplink = WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN + "/c/" + Main.shared().currentProcess.content.ID;
                    // With pushText "Hello", content ID 7 and share domain D, the message becomes
                    // "Hello (D/c/7)". A null pushText gives " (D/c/7)".
                    message = (Main.shared().currentProcess.content.contentLang().pushText == null ? "" : Main.shared().currentProcess.content.contentLang().pushText);
                    message += " (" + deeplink + ")";
                } else {
                    // Without a share domain the message is just the pushText, or "" when it is
                    // null.
                    message = (Main.shared().currentProcess.content.contentLang().pushText == null ? "" : Main.shared().currentProcess.content.contentLang().pushText);
                }

                // A host delegate that returns false cancels the share. The screenshot has already
                // been written to disk by then.
                if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldSocialShareContent", new Class[]{BSKContent.class, String.class, String.class})) {
                    if (!JalmetixSDK.shared().delegate.BSK_ShouldSocialShareContent(Main.shared().currentProcess.content.objBSKContent(), imagePath, message)) return;
                }

                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                // This generic ACTION_SEND with any MIME type is both the query used to find apps
                // and the chooser's base intent.
                whatsappIntent.setType("*/*");
                whatsappIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT,message);
                // Without the read grant, receiving apps could not open the FileProvider URI.
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(whatsappIntent, 0);

                List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                for(int i=0; i < resInfo.size(); i++) {
                    // Extract the label and repackage it in a LabeledIntent
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;

                    // Email apps are matched by a package-name substring. They get the pushText as
                    // the subject (which may be null) and an rfc822 type.
                    if (packageName.contains("android.email")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Main.shared().currentProcess.content.contentLang().pushText);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        intent.setType("message/rfc822");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setPackage(packageName);
                        // LabeledIntent carries the app's own label and icon, so the chooser entry
                        // looks like that app.
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    } else if (packageName.contains("facebook")) {
                        Intent intent = new Intent();

                        intent.setPackage(packageName);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/jpg");
                        intent.setData(screenshotUri);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        intent.setData(screenshotUri);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        intent.putExtra(Intent.EXTRA_TEXT,message);
                        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    }
                }
                String sharerName = getResources().getString(R.string.CONTENT_SHARE_WITH);
                LabeledIntent[] arr = new LabeledIntent[intentList.size()];
                arr = intentList.toArray(arr);


                Intent chooser = Intent.createChooser(whatsappIntent, sharerName);
                // Add the LabeledIntent array
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arr);
                startActivity(chooser);
            }
        }

        return;
    }
    //</editor-fold>

    public void setActionBarVisible(Boolean visible) {
        // Does nothing when the activity has no framework ActionBar. show() and hide() are only
        // called when the bar is not already in the requested state.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            if (visible) {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            } else {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.i("ThemeBaseFragment onStop");
        // The shared player is released and replaced with a fresh, unconfigured MediaPlayer, so
        // later code reading FlowLogic.mediaPlayer never gets a released instance.
        if (FlowLogic.shared().mediaPlayer != null) {
            FlowLogic.shared().mediaPlayer.release();
            FlowLogic.shared().mediaPlayer = new MediaPlayer();
        }
        // The YouTube player is only paused, not released, so it can continue later.
        if (FlowLogic.shared().youTubePlayer != null) {
            FlowLogic.shared().youTubePlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the hidden retargeting WebView with the view, and clears the field so a later
        // view starts fresh.
        if (_initWv != null) {
            _initWv.destroy();
            _initWv = null;
        }
        // Leaving a profile preview drops the current process, so the previewed content does not
        // remain the current one.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW) {
            Main.shared().currentProcess = null;
        }
    }
}
