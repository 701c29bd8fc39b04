/*
 * ContentLogic is a lazily created singleton that decides whether an incoming campaign content or
 * URL content may be shown. It routes that content to the screen delegates registered on
 * FlowLogic, or to the JalmetixSDK delegate when WLSConfig.BSKIS_SDK is set. State is shared
 * through Main.shared(), which holds currentProcess, currentURLContent, the pending flags and the
 * protection flag, and through FlowLogic.shared().current_screen. showUserContent and
 * showURLContent pass the item through a chain of gates, store it in Main, start a protection
 * window and ask the model to load its assets or head with this object as the delegate.
 * LoadAssets_end and LoadHead_success then display the item only if it is still the current one.
 * getProcessForCampaignWithSpot builds the CurrentProcessModel from a spot by applying loyalty
 * points, deal substitution, event data, targeted extended contents and the category filter, and
 * isLoyaltyDeal reuses it to look up deals.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyDealModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both loader callbacks so that it can pass itself to ContentModel.loadAssets and
 * URLContentModel.loadHead and finish the show sequence when those report back.
 */
public class ContentLogic implements LoadAssetsDelegate, LoadHeadDelegate {

    /**
     * Created on the first call to shared(); because shared() is synchronized, two threads calling
     * it at once still get the same object.
     */
    private static ContentLogic instance;
    private long __addPointsLoyaltyID = -1L;
    private Boolean _showingContent = false;

    /**
     * Holds the timer of the most recent protection window, so that a new call to protectContent
     * can cancel the pending unblock task of the previous one.
     */
    private Timer _protectTimer;

    /**
     * The priority values are compared in showUserContent, where a LOW content is dropped while a
     * content with a different priority is on the content screen. These fields are static but not
     * final, so assigning to them changes that comparison.
     */
    public static int CONTENT_PRIORITY_HIGH = 2;
    public static int CONTENT_PRIORITY_LOW = 1;

    private ContentLogic() {

    }

    /**
     * This method returns shared ContentLogic.
     *
     * @return
     */
    public static synchronized ContentLogic shared() {
        // There is no public constructor, so this method is the only way to obtain an instance.
        if (ContentLogic.instance == null) {
            ContentLogic.instance = new ContentLogic();
        }
        return ContentLogic.instance;
    }

    protected static final String TAG = "ContentLogic";

    public void protectContent() {
        // Uses the default window of 3 seconds, which gives a delay of 3000 ms.
        protectContent(3);
    }

    /**
     * Opens a period during which non-forced content requests are rejected, because
     * isContentProtected returns true until the timer task clears the flag.
     */
    public void protectContent(int seconds) {
        // The flag is set before the task is scheduled, so a request that arrives while the timer
        // is being replaced is already blocked.
        Main.shared().isContentProtected = true;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DebugLog.i("UNBLOCKING CONTENT");
                // This runs on the Timer's own background thread, not on the caller's thread, so
                // the flag in Main is written from two threads.
                Main.shared().isContentProtected = false;
            } // End of run method

        }; // End of task members

        // Cancelling the old Timer discards its pending task, so only the latest call decides when
        // protection ends. For example, protectContent(1) at 0 s followed by protectContent() at
        // 0.5 s unblocks at 3.5 s instead of 1 s.
        if (_protectTimer != null) {
            _protectTimer.cancel();
        }
        _protectTimer = new Timer();
        // Converts seconds to milliseconds: 1 becomes 1000 and 3 becomes 3000.
        _protectTimer.schedule(task, seconds * 1000);
    }

    /**
     * Reads the shared flag and logs when content is blocked. showUserContent, showURLContent and
     * needToRefreshCurrentContent use it as their protection gate.
     */
    public Boolean isContentProtected() {
        if (Main.shared().isContentProtected) {
            DebugLog.i("BLOCKING CONTENT - IT'S IN PROTECTED PERIOD");
        }
        return Main.shared().isContentProtected;
    }

    /**
     * Writes the screen id straight into FlowLogic. Every routing decision in this class is based
     * on that value, so screens must call this when they appear.
     */
    public void setCurrentScreen(int current_screen) {
        FlowLogic.shared().current_screen = current_screen;
    }

    /**
     * Returns the visible content or no-content screen to its base view. If the app is in
     * background mode, the request is deferred by setting isBasePending instead.
     */
    public void showBaseView() {
        DebugLog.i("start showUserContent");
        // skukame sa, ci thread je blocknuty
        if (Main.shared().blockUIThread) {
            return;
        }

        DebugLog.i("IS NOT blocked thread");

        // The nearby screen has no base view to return to, so the request is ignored there.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY) {
            return;
        }

        // Because && binds tighter than ||, this returns when the content screen has no
        // contentDelegate or when the no-content screen has no noContentDelegate. This prevents a
        // null dereference in the calls below.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT && FlowLogic.shared().contentDelegate == null
                || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT
                && FlowLogic.shared().noContentDelegate == null) {
            return;
        }

        // ak je v backgrounde, odlozim content
        if (Main.isBackgroundModeAll()) {
            // Only the flag is recorded here; the request is not repeated in this class, so
            // whatever reads isBasePending after the app returns to the foreground must call this
            // method again.
            Main.shared().isBasePending = true;
            return;
        }

        DebugLog.i("IS NOT background mode");

        // Clears both pending flags before navigating, so that a deferred content or base request
        // is not replayed on top of the base view.
        Main.shared().isContentPending = false;
        Main.shared().isBasePending = false;

        // On any screen other than the content and no-content screens, the flags are cleared but
        // no delegate is called.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT) {
            FlowLogic.shared().contentDelegate.backToBase();
        } else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT) {
            FlowLogic.shared().noContentDelegate.backToBase();
        }
    }

    /**
     * Testuje, ci je nutne refreshnut aktualny content. Vrati true, ak je.
     */
    public Boolean needToRefreshCurrentContent() {
        // Only a content or preview screen that already shows a content can refuse a refresh. In
        // every other case, including when no content is loaded, the method returns true.
        if (Main.shared().currentProcess.content != null
                && (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW)) {
            if (isContentProtected()) {
                return false;
            }

            // While on those screens, a refresh is needed only for a loyalty content whose loyalty
            // reports points_added, and only under the loyalty theme. For example, a non-loyalty
            // content shown on the content screen yields false.
            if (Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.points_added && Main.shared().currentProcess.content.isLoyalty && Styling.isLoyaltyTheme()) {
                return true;
            } else {
                return false;
            }
        }
        // Reached when nothing is shown yet or when the screen is neither content nor preview.
        return true;
    }

    public void showUserContent(CurrentProcessModel value) {
        showUserContent(value, false, CONTENT_PRIORITY_HIGH, false);
    }

    public void showUserContent(CurrentProcessModel value, Boolean force) {
        showUserContent(value, force, CONTENT_PRIORITY_HIGH, false);
    }

    public void showUserContent(CurrentProcessModel value, Boolean force, int priority) {
        showUserContent(value, force, priority, false);
    }

    /**
     * This is the entry point for campaign content. force skips the UI-block, protection,
     * same-content refresh, conflict and background gates, but not the null, priority or sidebar
     * gates. If every gate passes, the process is stored in Main and its assets are requested, and
     * display continues in LoadAssets_end.
     */
    public void showUserContent(CurrentProcessModel value, Boolean force, int priority, Boolean isDealFlow) {
        if (value == null || value.content == null || value.content.contentLang() == null) {
            DebugLog.i("Process is null - breaking");
            return;
        }

        DebugLog.i("LOG: IS NOT process null");

        // contenty s vyssou prioritou mozu prebit contenty s nizsou prioritou
        value.priority = priority;
        // The priority is written into the incoming process before the comparison. For example, if
        // the current process has priority 2 and the screen is CURRENT_SCREEN_CONTENT, an incoming
        // process with priority 1 is dropped; the same incoming process passes when no current
        // process exists.
        if (value.priority == CONTENT_PRIORITY_LOW && Main.shared().currentProcess != null && Main.shared().currentProcess.priority != value.priority && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT) {
            DebugLog.i("Priority LOW and current screen content - breaking");
            return;
        }

        // skukame sa, ci thread je blocknuty
        if (!force && Main.shared().blockUIThread) {
            // A non-forced request is dropped without being recorded while Main blocks the UI
            // thread.
            return;
        }

        DebugLog.i("LOG: IS NOT blocked thread");

        // skukame sa, ci neni content protected
        if (!force && isContentProtected()) {
            DebugLog.i("IT IS PROTECTED");
            return;
        }
        DebugLog.i("LOG: IS NOT content protected");

        // ak je otvoreny sidebar, tak nic...
        if (Main.shared().isSidebarOpen) {
            // The sidebar check ignores force, so even forced content is dropped while the sidebar
            // is open.
            DebugLog.i("Sidebar is open - breaking");
            return;
        }
        // skukame, ci je novy content
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null && value.content.ID == Main.shared().currentProcess.content.ID && value.content.updated.compareTo(Main.shared().currentProcess.content.updated) == 0) {
            // kontroluj, ci je nutny refresh obsahu
            if (!force && !needToRefreshCurrentContent()) {
                // Reached for the same content ID with an identical updated value. Without force,
                // this content is ignored unless needToRefreshCurrentContent asks for a loyalty
                // refresh.
                DebugLog.i("IS NOT new content");
                return;
            }

            // For the same content, the code first tries an in-place refresh. If the conditions
            // below do not hold, or if the SDK flag is set but the delegate method is missing, it
            // falls through to the full show path further down.
            DebugLog.i("LOG: NEED TO REFRESH CONTENT, isDealProcess: " + Main.shared().currentProcess.isDealProcess);
            // refreshuj work on content screen
            if ((FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || (!isDealFlow && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW)) && Styling.isLoyaltyTheme()) {
                DebugLog.i("LOG: BEFORE CONTENT");
                if (FlowLogic.shared().contentDelegate != null) {
                    // A short 1-second window is used here instead of the default 3 seconds, and
                    // the incoming process replaces the current one before the refresh is
                    // triggered.
                    protectContent(1);
                    Main.shared().currentProcess = value;


                    // In SDK mode, the host refreshes the content through the delegate. Otherwise,
                    // the content screen delegate reloads the content from Main.currentProcess.
                    if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldRefreshContent")) {
                        JalmetixSDK.shared().delegate.BSK_ShouldRefreshContent();
                        return;
                    } else if (!WLSConfig.BSKIS_SDK) {
                        DebugLog.i("L3: REFRESHING CONTENT: " + FlowLogic.shared().contentDelegate);
                        FlowLogic.shared().contentDelegate.refreshContent();
                        return;
                    }
                }
            }
        }

        DebugLog.i("is NEW or LOYALTY ADDED POINTS content");
        // A new content may replace the one on the content screen only if the beacon/wifi conflict
        // rule prefers it. Forced requests skip this rule.
        if (!force && !_resolveBeaconWifiContentConflicts(value.content)) {
            // ak je novy, tak vyries konflikty
            return;
        }


        DebugLog.i("conflicts resoslved");
        // ak je v backgrounde, odlozim content
        if (!force && FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME && Main.isBackgroundModeAll()) {
            // Only the pending flag is set; the incoming process is not stored, so
            // Main.currentProcess still refers to the previous content. The welcome screen is
            // exempt and continues even in background mode.
            Main.shared().isContentPending = true;
            return;
        }


        DebugLog.i("LOG: IS NOT background mode");

        // blokni content
        _showingContent = true;
        // Starts the default 3-second window, so repeated triggers cannot restart the show
        // sequence while the assets are loading.
        protectContent();

        // tu sa ulozi pending content do premennej
        Main.shared().currentProcess = value;
        Main.shared().isBasePending = false;
        Main.shared().isContentPending = false;
        // The user is looked up from the content's userID, so currentUser always matches the
        // content that was just stored.
        Main.shared().currentUser = Main.userByID(value.content.userID);

        // In SDK mode, the host is told about the download when it implements the method.
        // Otherwise, on the nearby screen, the info label shows the downloading text and the
        // stepping is held until loading ends.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillDownloadContentAssets")) {
            JalmetixSDK.shared().delegate.BSK_WillDownloadContentAssets();
        } else {
            // hlasku, ci sa nacitava content
            if (!WLSConfig.BSKIS_SDK && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY && FlowLogic.shared().nearbyDelegate != null) {
                FlowLogic.shared().nearbyDelegate.updateInfoLabel(Base.localizedString("welcome_downloading"));
                FlowLogic.shared().nearbyDelegate.noContentHoldStepping(true);
            }
        }

        // po nacitani assets sa content zobrazi v LoadAssets_end
        Main.shared().currentProcess.content.loadAssets(this);

        _showingContent = false;
    }

    /**
     * This is the entry point for URL content. It has no force parameter and no pending state;
     * requests that do not pass are dropped. Display continues in LoadHead_success after the head
     * is loaded.
     */
    public void showURLContent(URLContentModel value) {
        if (value == null || value.url == null) {
            DebugLog.i("URLContent is null - breaking");
            return;
        }

        DebugLog.i("LOG: IS NOT URLContent null");

        // A URL never replaces a campaign process that is visible on the content or preview
        // screen.
        if (Main.shared().currentProcess != null) {
            if ((FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW)) {
                DebugLog.i("Priority LOW and current screen content - breaking");
                return;
            }
        }

        // skukame sa, ci thread je blocknuty
        if (Main.shared().blockUIThread) {
            return;
        }

        DebugLog.i("LOG: IS NOT blocked thread");

        // skukame sa, ci neni content protected
        if (isContentProtected()) {
            DebugLog.i("IT IS PROTECTED");
            return;
        }

        DebugLog.i("LOG: IS NOT content protected");

        // ak je otvoreny sidebar, tak nic...
        if (Main.shared().isSidebarOpen) {
            DebugLog.i("Sidebar is open - breaking");
            return;
        }

        // skukame, ci je novy content
        if (Main.shared().currentURLContent != null && Main.shared().currentURLContent.url != null && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT && value.url.equalsIgnoreCase(Main.shared().currentURLContent.url)) {
            // The same URL is treated as a duplicate only while the content screen is shown. The
            // comparison ignores case, so URLs that differ only in letter case match.
            DebugLog.i("IS NOT new URLcontent");
            return;
        }


        DebugLog.i("is NEW URLcontent");
        // ak je v backgrounde, nic nezobrazim
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME && Main.isBackgroundModeAll()) {
            // Unlike showUserContent, a URL that arrives in background mode outside the welcome
            // screen is discarded and not marked pending.
            return;
        }

        // zablokuj content
        _showingContent = true;
        // Uses the same 3-second window as campaign content, so a campaign and a URL cannot start
        // within the same window.
        protectContent();

        Main.shared().currentURLContent = value;
        Main.shared().isBasePending = false;
        Main.shared().isContentPending = false;
        Main.shared().currentUser = null;
        // Clearing currentProcess makes any LoadAssets_end still running for an earlier content
        // return early, so a late asset load cannot take over the screen from this URL.
        Main.shared().currentProcess = null;
        // hlasku, ci sa nacitava content
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY && FlowLogic.shared().nearbyDelegate != null) {
            FlowLogic.shared().nearbyDelegate.updateInfoLabel(Base.localizedString("welcome_downloading"));
            // stopni stepping
            FlowLogic.shared().nearbyDelegate.noContentHoldStepping(true);
        }

        // The host is notified only when both the SDK flag and the delegate method are present;
        // nothing is sent in any other case.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillDownloadURLAssets")) {
            JalmetixSDK.shared().delegate.BSK_WillDownloadURLAssets();
        }

        // po nacitani sa URL content zobrazi v LoadHead_success
        Main.shared().currentURLContent.loadHead(this);

        _showingContent = false;
    }


    /**
     * Rozhodne, ktory content je vyhodnejsi (beacon alebo wifi)
     *
     * @param content
     */
    private Boolean _resolveBeaconWifiContentConflicts(ContentModel content) {
        // Returns true when the incoming content may replace the current one. It always allows
        // replacement off the content screen or when no current content exists, and rejects a null
        // incoming content.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_CONTENT) {
            // v pripade, ze nie je content screen zobraz
            return true;
        }

        if (Main.shared().currentProcess == null) {
            // ak je to novy obsah
            return true;
        }

        if (Main.shared().currentProcess.content == null) {
            // ak je to novy obsah
            return true;
        }

        if (content == null) {
            // ak je obsah null, tak ho nezobrazis
            return false;
        }

        // Both contents have the same beacon/wifi origin, so there is no conflict and the new one
        // is allowed.
        if (Main.shared().currentProcess.content.isBeaconTriggered == content.isBeaconTriggered) {
            // je to rovnaky
            return true;
        }

        // aktualny content ma vyssi triggerProximity
        if (Main.shared().currentProcess.content.triggerProximity > content.triggerProximity) {
            // The origins differ, so triggerProximity decides. For example, a current value of 3
            // against an incoming 2 returns true, while 2 against 3 returns false.
            return true;
        } else if (Main.shared().currentProcess.content.triggerProximity == content.triggerProximity) {
            // je rovnaky trigger proximity, takze rozhodni podla triggerTCPPV

            if (Main.shared().currentProcess.content.triggerTCPPV != -1.0 && content.triggerTCPPV == -1.0) {
                // () novy content ma triger NEVER
                return true;
            }

            // With equal proximity, an incoming triggerTCPPV of -1.0 loses nothing when the
            // current one is not -1.0. Otherwise, the current value must be larger; for example,
            // 5.0 against 2.0 returns true.
            if (Main.shared().currentProcess.content.triggerTCPPV > content.triggerTCPPV) {
                return true;
            } else if (Main.shared().currentProcess.content.triggerTCPPV == content.triggerTCPPV) {
                // ak je triggerTCPPV tiez rovnaky, daj prioritu beaconom
                if (content.isBeaconTriggered) {
                    // With proximity and triggerTCPPV both equal, the tie goes to the content
                    // whose isBeaconTriggered is true. Because the origins differ, the incoming
                    // one wins only if it is the beacon content.
                    return true;
                }
            }
        }

        // Any remaining case, such as a smaller current proximity, keeps the current content and
        // rejects the new one.
        return false;
    }

    /**
     * Public entry for displaying Main.currentProcess directly, without the gates or the asset
     * load of showUserContent.
     */
    public void showCurrentContent() {
        _showContent();
    }

    /**
     * Displays Main.currentProcess by choosing a navigation action based on the current screen. It
     * is called from LoadAssets_end and from showCurrentContent.
     */
    private void _showContent() {
        DebugLog.i("LOG: showContent");
        // ak je v backgrounde, odlozim content

        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN && Main.isBackgroundModeAll()) {
            // The home campaign screen is exempt from the background check; on any other screen,
            // nothing is shown or counted while in background mode.
            return;
        }

        // ulozim si zobrazenie - iba pre stats
        if (Main.shared().collectAnalytics && Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
            // A view is counted before display, whenever analytics are on and a content exists,
            // even if no delegate below handles it.
            APILogic.shared().saveStatsViews(Main.shared().currentProcess.content, 1);
        }

        // ak existuje delegat, pouzi ho a zobraz content cez neho
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayContent")) {
            // In SDK mode without the delegate method, neither branch acts, so the content is
            // loaded but not displayed.
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayContent();
        } else {
            if (!WLSConfig.BSKIS_SDK) {
                DebugLog.i("LOG: _showContent: current_screen: " + FlowLogic.shared().current_screen);
                // Nearby, preview, welcome and home campaign use a segue into a content screen.
                // The content and no-content screens swap the content in place through
                // switchContent.
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY) {
                    if (FlowLogic.shared().nearbyDelegate != null) {
                        FlowLogic.shared().nearbyDelegate.segueToContent();
                    }
                } else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT) {
                    if (FlowLogic.shared().contentDelegate != null) {
                        FlowLogic.shared().contentDelegate.switchContent();
                    }
                } else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT) {
                    if (FlowLogic.shared().noContentDelegate != null) {
                        FlowLogic.shared().noContentDelegate.switchContent();
                    }
                } else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) {
                    if (FlowLogic.shared().listDelegate != null) {
                        FlowLogic.shared().listDelegate.segueToContent();
                    }
                } else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN) {
                    if (FlowLogic.shared().mainActivityDelegate != null) {
                        FlowLogic.shared().mainActivityDelegate.segueToContent();
                    }
                } else {
                    // Any screen id not listed above falls back to the main activity delegate, in
                    // the same way as the home campaign screen.
                    if (FlowLogic.shared().mainActivityDelegate != null) {
                        FlowLogic.shared().mainActivityDelegate.segueToContent();
                    }
                }
            }
        }
    }

    /**
     * Displays Main.currentURLContent, but only from the nearby screen. On any other screen, a
     * loaded URL is not shown.
     */
    private void _showURLContent() {
        if (Main.isBackgroundModeAll()) {
            // ak je apka v backgrounde, tak nezobrazim
            return;
        }

        DebugLog.i("L2: _showURLContent: current_screen: " + FlowLogic.shared().current_screen);
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY) {
            // zobraz URL, len ak som na nearby screene
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayURL")) {
                JalmetixSDK.shared().delegate.BSK_ShouldDisplayURL();
            } else {
                if (!WLSConfig.BSKIS_SDK) {
                    // The screen is switched to content before the segue, so a repeated
                    // showURLContent with the same URL is then treated as a duplicate. It also
                    // stops other URLs from replacing this one while a process exists.
                    FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_CONTENT;
                    if (FlowLogic.shared().nearbyDelegate != null) {
                        FlowLogic.shared().nearbyDelegate.segueToURLContent();
                    }
                }
            }
        }
    }

    // PROTOCOL LoadAssets_delegate

    @Override
    public void LoadAssets_end(long contentID) {

        DebugLog.i("LOG: LoadAssets_end: " + contentID);

        // A URL request clears currentProcess, so a content load that finishes after one has
        // started stops here.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
            return;
        }

        // Only the content that is still current is displayed; a load for an older content ID ends
        // silently.
        if (Main.shared().currentProcess.content.ID == contentID) {
            // zobraz iba ak sa medzitym content nezmenil
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_DidDownloadContentAssets")) {
                JalmetixSDK.shared().delegate.BSK_DidDownloadContentAssets();
            }

            _showContent();
        }
    }

    // PROTOCOL LoadHead_delegate

    @Override
    public void LoadHead_success(URLContentModel value) {
        DebugLog.i("L3: LoadHead_success: ");
        // A null head result restores the searching label on the nearby screen and resumes the
        // stepping that showURLContent held.
        if (value == null || value.url == null) {
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY && FlowLogic.shared().nearbyDelegate != null) {
                FlowLogic.shared().nearbyDelegate.updateInfoLabel(Base.localizedString("welcome_searching"));
                // znova spusti stepping
                FlowLogic.shared().nearbyDelegate.noContentHoldStepping(false);
            }
            return;
        }
        DebugLog.i("L3: LoadHead_success: " + value.url);

        // If Main has no current URL content, the loaded head is discarded.
        if (Main.shared().currentURLContent == null || Main.shared().currentURLContent.url == null) {
            // :( ak sa zobrazil medzitym content, tak uz by sa nemal zobrazit
            return;
        }
        // The loaded URL must match the latest request, compared without regard to case, so a
        // slower earlier request cannot override a newer one.
        if (Main.shared().currentURLContent.url.equalsIgnoreCase(value.url)) {
            // :) ak je to najnovsi naloadovany, tak ho zobraz...
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_DidDownloadURLAssets")) {
                JalmetixSDK.shared().delegate.BSK_DidDownloadURLAssets();
            }

            _showURLContent();
        }
    }

    // PROTOCOL LoadHead_delegate END

    public CurrentProcessModel isLoyaltyDeal(LoyaltyModel loyalty, SpotModel spot) {
        // loyalty must be non-null because it is dereferenced here. spot must be non-null when a
        // deal matches, because its ID and type are copied.
        DebugLog.i("LOG: isLoyaltyDeal start : can_add_points " + loyalty.can_add_points);

        Boolean isDealCampaign = false;

        CurrentProcessModel process = null;

        // Deals are considered only when the loyalty cannot add points. The first non-null deal
        // whose points equal the loyalty's current points is used.
        if (loyalty.deals != null && !loyalty.can_add_points) {
            // ak sa nemaju pridavat body, ale maju s tymto beaconom priamo zobrazit content
            for (LoyaltyDealModel deal : loyalty.deals) {
                if (deal == null || deal.content == null) {
                    continue;
                }

                if (loyalty.points == deal.points) {
                    DebugLog.i("L2: isDealCampaign: " + deal.content.contentLang().pushText);
                    isDealCampaign = true;

                    SpotModel spotModel = new SpotModel(spot.ID, spot.type);
                    spotModel.content = deal.content;
                    spotModel.ext_contents = deal.ext_contents;
                    spotModel.loyaltySpot = deal.loyaltySpot;
                    // Building the deal process with addLoyalty false awards no points, and
                    // disableFirstDeal true lets a nested matching deal replace the result.
                    process = ContentLogic.shared().getProcessForCampaignWithSpot(spotModel, false, true, true);

                    if (process != null) {
                        process.isDealProcess = true;
                    }

                    break;
                }
            }
        }

        // A process is returned only for a matched deal with content, and that content is first
        // added to the contents list with NOTIFY_NORMAL. In every other case, null is returned.
        if (isDealCampaign && process != null && process.content != null) {
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);
            return process;
        }

        return null;
    }

    /**
     * The default call adds loyalty points, keeps the original process when a deal matches, and
     * sends loyalty notifications.
     */
    public CurrentProcessModel getProcessForCampaignWithSpot(SpotModel spot) {
        return getProcessForCampaignWithSpot(spot, true, false, true);
    }

    /**
     * Builds a process from spot, which must be non-null. It returns null when the resulting
     * content's category is not selected in Main, and otherwise returns the process, whose content
     * may be null.
     */
    public CurrentProcessModel getProcessForCampaignWithSpot(SpotModel spot, Boolean addLoyalty, Boolean disableFirstDeal, Boolean notifyLoyalty) {
        CurrentProcessModel result = new CurrentProcessModel();

        result.spot = spot;
        // The content object comes from the spot and is not copied, so the parent spot, loyalty
        // and event fields written below also change the spot's content.
        result.content = spot.content;
        result.event = spot.event;
        if (result.content != null) {
            result.content.parentSpotID = spot.ID;
            result.content.parentSpotType = spot.type;

            if (Main.hasModule("loyalty") && spot.loyaltySpot != null && spot.loyaltySpot.loyalty != null) {
                // Loyalty points stored in Main take precedence over the spot's loyalty. The
                // spot's loyalty is used only when no stored item has that ID.
                result.loyalty = Main.getLoyaltyPointsItemWithID(spot.loyaltySpot.loyalty.ID);
                if (result.loyalty == null) {
                    // ak loyalty nie je ulozene, pouzi loyalty zo spotu
                    result.loyalty = spot.loyaltySpot.loyalty;
                }
                // Deals always come from the spot's loyalty, even when the stored loyalty object
                // is used, so a stored item never keeps out-of-date deals.
                result.loyalty.deals = spot.loyaltySpot.loyalty.deals;

                result.content.loyaltyID = result.loyalty.ID;
                result.content.isLoyalty = true;

                result.loyalty.spotAddPoints = spot.loyaltySpot.addPoints;

                if (addLoyalty) {
                    // A coupon loyalty is still sent through addLoyaltyPoints, but with 0 points
                    // instead of the spot's addPoints.
                    if (result.loyalty.type != LoyaltyModel.LOYALTY_TYPE_COUPON) {
                        APILogic.shared().addLoyaltyPoints(result.loyalty, spot, spot.loyaltySpot.addPoints, false, notifyLoyalty);
                    } else {
                        // v pripade kuponu sa body nepridavaju
                        APILogic.shared().addLoyaltyPoints(result.loyalty, spot, 0, false, notifyLoyalty);
                    }
                }

                DebugLog.i("LOG: getProcessForCampaign - can_add_points: " + result.loyalty.can_add_points);
                // Checked after addLoyaltyPoints runs, so can_add_points reflects whatever that
                // call left on the shared loyalty object.
                if (result.loyalty.deals != null && !result.loyalty.can_add_points) {
                    // ak sa nemaju pridavat body, ale maju s tymto beaconom priamo zobrazit content
                    CurrentProcessModel dealProcess = result;
                    for (LoyaltyDealModel deal : result.loyalty.deals) {
                        if (result.loyalty.points == deal.points && deal.content != null) {

                            DebugLog.i("LOG: Deal: " + deal.content.contentLang().pushText);

                            SpotModel spotModel = new SpotModel(result.content.parentSpotID, result.content.parentSpotType);
                            spotModel.content = deal.content;
                            spotModel.ext_contents = deal.ext_contents;
                            spotModel.loyaltySpot = deal.loyaltySpot;
                            // The nested call follows the caller's addLoyalty and notifyLoyalty for
                            // the deal's own loyaltySpot, even when its result is discarded below.
                            dealProcess = ContentLogic.shared().getProcessForCampaignWithSpot(spotModel, addLoyalty, false, notifyLoyalty);

                            if (dealProcess != null) {
                                dealProcess.isDealProcess = true;
                            }

                            // deal process sa pouzije iba pri disableFirstDeal, inak ostava povodny process
                            if (!disableFirstDeal) {
                                // With disableFirstDeal false, the nested deal process is
                                // discarded and the original process is kept.
                                dealProcess = result;
                            }
                            break;
                        }
                    }
                    // With disableFirstDeal true, the deal process from the nested call replaces
                    // the original process.
                    result = dealProcess;
                }

            } else {
                // vycisti loyalty data
                result.loyalty = null;
                // Without the loyalty module, or without a loyalty on the spot, any loyalty marks
                // left on the shared content from an earlier call are reset.
                result.content.isLoyalty = false;
                result.content.loyaltyID = 0L;
            }

            // The event always comes from the original spot, so the event fields are written onto
            // whichever content the process holds at this point.
            if (Main.hasModule("events") && spot.event != null) {
                // ulozi ID eventu-spot do parametru
                result.content.isEvent = true;
                result.content.eventID = spot.event.ID;
            } else {
                // vypnutie modulu
                result.content.isEvent = false;
                result.content.eventID = 0L;
                result.event = null;
            }
        }
        DebugLog.i("LOG: process spot: " + (result != null ? result.spot : null));

        DebugLog.i("LOG: get process for campaign: Process => " + result);

        // Targeted extended contents are evaluated only for non-deal processes whose spot has at
        // least one extended content. A failed filter skips to the next candidate.
        if (result != null && !result.isDealProcess && spot.ext_contents != null && spot.ext_contents.size() > 0) {
            Date day = new Date();
            // ak ziadny ext content nevyhovuje, ostava povodny content
            ContentModel valid_content = result.content;

            // A value of 0 means unknown. It stays 0 when there is no profile, and then any
            // extended content that requires an age or gender is skipped.
            int gender = 0;
            int age = 0;

            if (Main.shared().currentProfile != null) {
                // gender definition
                gender = Main.shared().currentProfile.gender;

                // birthDate definition
                age = ProfileModel.ageGroupFromBirthDate(Main.shared().currentProfile.birthDate);
            }

            for (ContentExtModel ext_content : spot.ext_contents) {

                // The time window applies only when both fromTm and toTm are set. It skips the
                // entry when Base.onlyTimeBefore(day, fromTm) or Base.onlyTimeAfter(day, toTm)
                // returns true.
                if (ext_content.fromTm != null && ext_content.toTm != null && (Base.onlyTimeBefore(day, ext_content.fromTm) || Base.onlyTimeAfter(day, ext_content.toTm))) {
                    continue;
                }
                if (ext_content.days != null && ext_content.days.length > 0) {
                    List<String> strList = Arrays.asList(ext_content.days);
                    // The weekday number from Base.getWeekDay is compared as a string, so the
                    // entry passes only if its days array contains that number's text.
                    if (strList.size() > 0 && !strList.contains(Integer.toString(Base.getWeekDay(new Date())))) {
                        continue;
                    }
                }
                if (ext_content.profile_ages != null && ext_content.profile_ages.length > 0) {
                    // The age group is matched as text. For example, a group of 3 requires "3" in
                    // profile_ages.
                    if (age == 0) {
                        // content vyzaduje vek, ale profil ho nema, preskoc
                        continue;
                    }
                    List<String> strList = Arrays.asList(ext_content.profile_ages);
                    // ak vek nie je v zozname, tak preskoc...
                    if (age != 0 && !strList.contains(Integer.toString(age))) {
                        continue;
                    }
                }
                if (ext_content.profile_genders != null && ext_content.profile_genders.length > 0) {
                    // Gender is matched as text in the same way. For example, a gender of 2
                    // requires "2" in profile_genders.
                    if (gender == 0) {
                        // content vyzaduje pohlavie, ale profil ho nema, preskoc
                        continue;
                    } else {
                        List<String> strList = Arrays.asList(ext_content.profile_genders);
                        // ak pohlavie nie je v zozname, tak preskoc...
                        if (gender != 0 && !strList.contains(Integer.toString(gender))) {
                            continue;
                        }
                    }
                }
                if (ext_content.profile_labels != null && ext_content.profile_labels.length > 0) {

                    List<String> strList = Arrays.asList(ext_content.profile_labels);

                    Boolean atLeastOneMatches = false;
                    // A single shared label is enough to pass. When Main has no labels, an entry
                    // that lists labels cannot pass.
                    if (Main.shared().profileLabels == null || Main.shared().profileLabels.size() == 0) {
                        // v tomto pripade nie je mozne vyhodnotit zhodu labelov
                        continue;
                    } else {
                        for (String item2 : strList) {
                            if (Main.shared().profileLabels.contains(item2)) {
                                atLeastOneMatches = true;
                                break;
                            }
                        }
                        if (!atLeastOneMatches) {
                            // :( ak ani jedna zhoda nebola v zazname, tak preskoc
                            continue;
                        }
                    }
                }
                if (ext_content.eng_rules != null && ext_content.eng_rules.length > 0) {

                    List<String> strList = Arrays.asList(ext_content.eng_rules);

                    Boolean atLeastOneMatches = false;
                    // Engagement rules follow the same any-match rule as labels and are skipped
                    // when Main has no rules.
                    if (Main.shared().engRules == null || Main.shared().engRules.size() == 0) {
                        // v tomto pripade nie je mozne vyhodnotit zhodu pravidiel
                        continue;
                    } else {
                        for (String item2 : strList) {
                            if (Main.shared().engRules.contains(item2)) {
                                atLeastOneMatches = true;
                                break;
                            }
                        }
                        if (!atLeastOneMatches) {
                            // :( ak ani jedna zhoda nebola v zazname, tak preskoc
                            continue;
                        }
                    }
                }

                // The first entry that passes every filter wins, even if its content is null.
                // Later entries are not examined.
                valid_content = ext_content.content;
                // prvy vyhovujuci content vyhrava
                break;
            }
            // When no entry passes, valid_content still holds the spot's content, so the process
            // keeps it.
            result.content = valid_content;
        }

        // content category cutted out
        if (result != null && result.content != null && !Main.isSelectedCategory(result.content.categoryIdx)) {
            // A content whose categoryIdx is not selected in Main removes the whole process, and
            // the caller receives null.
            return null;
        }

        if (result != null && result.content != null && result.content.contentLang() != null && result.content.contentLang().pushText != null && !result.content.contentLang().pushText.isEmpty()) {
            return result;
        }

        return result;
    }

    /**
     * Returns an empty string for null input; otherwise, the text is changed only when the
     * personalized offers module is both compiled in and enabled.
     */
    public static String personalizePushText(String rawText) {
        if (rawText == null) {
            return "";
        }

        // personalizacia textu je dostupna iba s modulom PO
        if (WLSConfig.BSKHAS_PERSONALIZED_OFFERS_MODULE && Main.hasModule("personalized_offers")) {
            // String.replace substitutes every occurrence of the register name tag with the
            // profile name. When the profile or its name is missing or empty, the tag is removed.
            return (Main.shared().currentProfile != null && Main.shared().currentProfile.name != null && !Main.shared().currentProfile.name.isEmpty()) ? rawText.replace(WLSConfig.BSKPO_REGISTER_NAME_TAG, Main.shared().currentProfile.name) : rawText.replace(WLSConfig.BSKPO_REGISTER_NAME_TAG, "");
        }

        return rawText;
    }

}
