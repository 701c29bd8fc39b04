/*
 * Shows a preview of the current process's content. It inflates a container layout and, when a
 * process with content exists, flags a content switch in the flow logic and places the theme
 * content fragment into the inner container. goBack decides how leaving the preview works. In SDK
 * builds it calls the SDK delegate's close method if that method exists; in app builds it toggles
 * the sidebar or reselects the current menu item, depending on the current screen and the process.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

public class NearbyPreviewFragment extends FlowItemBaseFragment {

    protected static final String TAG = "NearbyPreview";
    View __fragment = null;

    /**
     * These theme hooks give an empty layout theme id and do no theme setup or content refresh for
     * this container.
     */
    public String layoutThemeID() {
        return "";
    }

    public void setupThemeUI(View contentView) {
    }

    public void refreshContent() {
    }

    public static NearbyPreviewFragment newInstance() {
        NearbyPreviewFragment fragment = new NearbyPreviewFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only InflateException is caught; it is logged, and whatever __fragment holds at that
        // point, possibly null, is returned.
        try {
            __fragment = inflater
                    .inflate(R.layout.nearby_preview, container, false);

            // Without a current process or its content, the bare container is returned and no
            // switch flag is set.
            if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null)
                return __fragment;

            // The flag is raised even when no theme fragment is available.
            FlowLogic.shared().isContentSwitching = true;
            ThemeFragmentBase themeFragment = (ThemeFragmentBase) Main.getThemeContentFragment();

            if (themeFragment != null) {
                // replace swaps out any fragment already in the inner container.
                // commitAllowingStateLoss lets the commit go ahead after the state has been saved,
                // at the risk of losing it on restore.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.animator.fadein_fragment, R.animator.fadeout_fragment)
                        .replace(R.id.themeVCContainerInner, themeFragment)
                        .commitAllowingStateLoss();
            }

        } catch (InflateException e) {
            DebugLog.d("Error inflating fragment");
        }

        return __fragment;
    }

    public void goBack() {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldCloseContentPreview"))
            JalmetixSDK.shared().delegate.BSK_ShouldCloseContentPreview();
        else if (!WLSConfig.BSKIS_SDK && FlowLogic.shared().mainActivityDelegate != null) {

            // In the app build the sidebar is toggled on any screen other than the preview, or for
            // labeled content; otherwise the same menu item is selected again.
            if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW)
                ((MainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();
            else if (Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent)
                ((MainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();
            else
                ((MainActivity) FlowLogic.shared().mainActivityDelegate).selectSameMenuItem();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
