/*
 * Shows the loading screen and decides where the app goes once the app logic has run. It registers
 * itself as FlowLogic's loading and list delegate. On resume, if Main reports the app logic
 * processed, resumeLogic either shows a stored welcome content that has not yet been displayed,
 * through ContentLogic, or calls go. go marks any welcome content as displayed and replaces the
 * main fragment with the welcome flow when no device ID is known, otherwise with the bottom bar.
 */
package com.jalmetix.jalmetix.fragments.main_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadingDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.mustafaferhan.debuglog.DebugLog;

public class LoadingFragment extends Fragment implements LoadingDelegate, ListDelegate {

    // ----------------------------------------------------------------------------------------------------
    // SECTION SETUP & LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    public static LoadingFragment newInstance() { return new LoadingFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both delegates are set in onCreate, before the view exists, so FlowLogic can call go,
        // showWelcomeContent or segueToContent on this fragment from then on.
        FlowLogic.shared().loadingDelegate = this;
        FlowLogic.shared().listDelegate = this;
        DebugLog.d("LF: onCreate");
    }

    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LOADING);
        super.onResume();

        DebugLog.d("LF: onResume");
        // Until the app logic has been processed, this resume does nothing more and the loading
        // view stays on screen.
        if (Main.shared().appLogicProcessed) {
            resumeLogic();
        } else {
            DebugLog.d("LF: apiLogicNOTProcessed");
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION INTERNAL
    // ----------------------------------------------------------------------------------------------------

    public void resumeLogic() {
        DebugLog.i("LF: resume logic");
        // Goes straight on when the welcome content was already shown or none exists. The next
        // check is reached only when a welcome content exists that has not been displayed.
        if (Main.shared().welcomeContentDisplayed || Main.shared().welcomeContent == null) {
            go();
            return;
        }
        if (Main.shared().welcomeContent != null) {
            DebugLog.i("LF: WelcomeContent from storage");
            showWelcomeContent ();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // SECTION DELEGATES
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void segueToContent() {
        // Does nothing when WLSConfig marks an SDK build. Otherwise, with no content delegate in
        // FlowLogic the main activity switches to WelcomeContentFragment; with one, that delegate
        // refreshes instead.
        if (!WLSConfig.BSKIS_SDK) {
            if (FlowLogic.shared().contentDelegate == null) {
                FlowLogic.shared().mainActivityDelegate.switchFragment(new WelcomeContentFragment());
            } else {
                FlowLogic.shared().contentDelegate.refreshContent();
            }
        }
    }

    @Override
    public void showWelcomeContent() {
        DebugLog.i("LF: Loading showWelcomeContent");
        // Repeats the guard from resumeLogic because this public delegate method can be called
        // directly; if the guard fails, it falls through to go.
        if (!Main.shared().welcomeContentDisplayed && Main.shared().welcomeContent != null) {
            DebugLog.i("LF: Loading showWelcomeContent => content");
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_WELCOME);
            // The welcome content is wrapped in a new process model and handed to ContentLogic
            // with high priority, after the current screen is set to welcome.
            CurrentProcessModel currentProcess = new CurrentProcessModel();
            currentProcess.content = Main.shared().welcomeContent;
            ContentLogic.shared().showUserContent (
                    currentProcess,
                    true,
                    ContentLogic.CONTENT_PRIORITY_HIGH,
                    true
            );
        } else {
            go();
        }
    }

    @Override
    public void go() {
        DebugLog.i("LF: Loading go");

        // With a welcome content, the flag is set and saved before switching, so later loads
        // never show it again. Without one yet, a welcome content that the settings bring later
        // is still shown at the next load.
        if (Main.shared().welcomeContent != null) {
            Main.shared().welcomeContentDisplayed = true;
            Main.saveOfflineWelcomeContentDisplayed();
        }

        // The null test must come first, since comparing a null boxed ID with 0L would throw on
        // unboxing. A null or 0 ID opens the welcome flow; any other ID opens the bottom bar.
        if (Main.shared().deviceID == null || Main.shared().deviceID == 0L) {
            FlowLogic.shared().mainActivityDelegate.switchFragment(new WelcomeFlowFragment());
        } else {
            FlowLogic.shared().mainActivityDelegate.switchFragment(new BottomBarFragment());
        }
    }

}
