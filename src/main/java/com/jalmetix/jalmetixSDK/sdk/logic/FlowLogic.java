/*
 * Central singleton that drives the app's screen flow and its background work. welcomeFlow loads
 * the cached data from Main, starts Wi-Fi, beacon and geofence ranging, then begins monitoring,
 * and the enter background and foreground handlers switch those services and the shared flags in
 * Main. Sidebar navigation records the chosen item and a screen code in current_screen, then asks
 * flowFragmentDelegate to move forward, move back or set the view. syncData fetches seven API
 * resources and re-arms a ten-minute one-shot timer, so each sync schedules the next one. The
 * prime campaign helpers turn spots into content and add it to the contents list without
 * notifying.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.components.EventQueryHandler;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.BottomBarFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.delegates.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.FlowFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.FlowItemFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadingDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.NearbyDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.NearbyMapDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.SubBarFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.WelcomeCodeDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mustafaferhan.debuglog.DebugLog;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class FlowLogic {

    private static FlowLogic instance = null;
    protected static final String TAG = "FlowLogic";

    public Application BSK_app;
    /**
     * Used by getDirectionsForCoords to start the maps intents, so it must be set before
     * directions are requested.
     */
    public AppCompatActivity BSK_mainActivity;
    public Class BSK_mainActivity_Class;

    /**
     * The delegates are public and may be null. The navigation helpers check flowFragmentDelegate
     * before using it. displayUrl calls mainActivityDelegate in non-SDK builds without a check, so
     * it must be set there.
     */
    public MainActivityDelegate mainActivityDelegate;
    public NearbyDelegate nearbyDelegate;
    public NearbyMapDelegate nearbyMapDelegate;
    public ContentDelegate contentDelegate;
    public ContentDelegate noContentDelegate;
    public ListDelegate listDelegate;
    public LoadingDelegate loadingDelegate;
    public WelcomeCodeDelegate welcomeCodeDelegate;
    public FlowFragmentDelegate flowFragmentDelegate;
    public FlowItemFragmentDelegate flowItemFragmentDelegate;
    public BottomBarFragmentDelegate bottomBarFragmentDelegate;
    public SubBarFragmentDelegate subbarFragmentDelegate;
    public FlowFragmentDelegate subflowFragmentDelegate;
    public Fragment currentFragmentDelegate;
    public YouTubePlayer youTubePlayer;

    private Timer _syncTimer;

    private Timer _statsTimer;

    /**
     * Starts at the loading screen (9). It is written by setCurrentScreen, by the sidebar
     * navigation and by displayUrl, which first copies it into prev_current_screen. The value 0 in
     * prev_current_screen matches none of the screen codes.
     */
    public int current_screen = CURRENT_SCREEN_LOADING;
    public int prev_current_screen = 0;

    /**
     * Screen codes held in current_screen. isContentScreen treats only NEARBY (1), CONTENT (3) and
     * NO_CONTENT (4) as content screens, and that choice decides shouldRangeSpots.
     */
    public final static int CURRENT_SCREEN_NEARBY = 1;
    public final static int CURRENT_SCREEN_USER = 2;
    public final static int CURRENT_SCREEN_CONTENT = 3;
    public final static int CURRENT_SCREEN_NO_CONTENT = 4;
    public final static int CURRENT_SCREEN_SETTINGS = 5;
    public final static int CURRENT_SCREEN_PREVIEW = 6;
    public final static int CURRENT_SCREEN_LIST = 7;
    public final static int CURRENT_SCREEN_WELCOME = 8;
    public final static int CURRENT_SCREEN_LOADING = 9;

    public final static int CURRENT_SCREEN_LABELED_CONTENT = 10;
    public final static int CURRENT_SCREEN_NEARBY_MAP = 11;
    public final static int CURRENT_SCREEN_LOCATION_SERVICES = 12;
    public final static int CURRENT_SCREEN_REGISTER = 13;
    public final static int CURRENT_SCREEN_PROFILESLIST = 14;
    public final static int CURRENT_SCREEN_PROFILE_PREVIEW = 15;
    public final static int CURRENT_SCREEN_BROADCASTING_PROFILE = 16;
    public final static int CURRENT_SCREEN_IMAP_PREVIEW = 17;
    public final static int CURRENT_SCREEN_HOME_CAMPAIGN = 18;

    // timers
    private Timer _outsideTimer = null;
    private Timer _outsideWifiTimer = null;

    public int startWithSidebarItemActionID = 0;
    public int gotoSubBarItemIdx = 0;

    public String profile_auth_code = null;
    /**
     * Holds one of the three PROFILE_AUTH_CODE_TYPE values below and defaults to email (1).
     */
    public int profile_auth_code_type = PROFILE_AUTH_CODE_TYPE_EMAIL;
    public final static int PROFILE_AUTH_CODE_TYPE_EMAIL = 1;
    public final static int PROFILE_AUTH_CODE_TYPE_FACEBOOK = 2;
    public final static int PROFILE_AUTH_CODE_TYPE_GOOGLE = 3;

    public Boolean isContentSwitching = false;
    /**
     * Field initializers run in the private constructor, so this player is created on the first
     * shared() call.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public CTAActionModel orientationChangingActionToPlay = null;
    public static int ORIENTATION_CHANGING_STATE_NONE = 0;
    public static int ORIENTATION_CHANGING_STATE_CONTENT = 1;
    public static int ORIENTATION_CHANGING_STATE_BASE = 2;
    public static int ORIENTATION_CHANGING_STATE_LIST = 3;
    public static int ORIENTATION_CHANGING_STATE_ACTION = 4;
    /**
     * Holds one of the ORIENTATION_CHANGING_STATE values 0–4 and starts at none.
     */
    public int orientationChangingFlag = ORIENTATION_CHANGING_STATE_NONE;
    public Boolean orientationChangingSetFullscreenVideo = false;
    public CTABackPressedListener ctaBackPressedListener = null;
    public CTABackPressedListener fsVideoBackPressedListener = null;
    private Boolean _register_started = false;

    /**
     * These three flags are computed once, when the class is initialized, from Main's list
     * selections at that moment. Later changes to listCurrentUser or listCurrentTown do not update
     * them. Example: with both config flags on and neither a user nor a town chosen, towns is
     * true, users is false and offers is false.
     */
    public static Boolean alloffers_listCurrentScreen_towns =
            (!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER || Main.shared().listCurrentUser == null) &&
            WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null;

    public static Boolean alloffers_listCurrentScreen_users =
            WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null &&
            (!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || Main.shared().listCurrentTown != null);

    public static Boolean alloffers_listCurrentScreen_offers =
            (!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER || Main.shared().listCurrentUser != null) &&
            (!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || Main.shared().listCurrentTown != null);


    public int sidebarCurrentItem = -1;
    public Fragment currentFragment = null;
    public Boolean scanProfilesMode = false;
    public ProfileModel broadcastingProfile = null;
    public Boolean backFromProfilePreview = false;


    private FlowLogic() {
    }

    /**
     * Lazily creates the one instance. The method is synchronized so that two threads calling it
     * first together still get the same object. Many methods call shared() instead of using this,
     * which reaches the same instance.
     */
    public static synchronized FlowLogic shared() {

        if (instance == null) {
            instance = new FlowLogic();
        } // if

        return instance;
    }

    /**
     * One-shot timer that fires after 600000 ms (10 minutes). syncData calls this again, so the
     * sync keeps repeating. Each call cancels any earlier timer and then makes a new Timer.
     */
    public void startAutoSync() {
        // java.util.Timer runs the task on its own background thread, so syncData and the API
        // calls it starts run off the main thread.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                FlowLogic.this.syncData();
            }
        };

        // Cancelling the earlier timer keeps only one pending sync. Without this, each foreground
        // entry that calls syncData would start another independent ten-minute chain.
        if (_syncTimer != null) {
            _syncTimer.cancel();
        }
        _syncTimer = new Timer();
        _syncTimer.schedule(tt, 600000L);
    }

    /**
     * Do-not-disturb mode skips only the seven fetches. The timer is re-armed in every case, so
     * the cycle keeps running and fetches again once the mode ends.
     */
    public void syncData() {

        if (!Main.isDontDisturbMode()) {
            APILogic.shared().users();
            APILogic.shared().events();
            APILogic.shared().beacons();
            APILogic.shared().wifis();
            APILogic.shared().geofences();
            APILogic.shared().barcodes();
            APILogic.shared().maps();
        } // if

        // set timer for next sync call
        this.startAutoSync();
    }

    public void registerDevice() {
        APILogic.shared().registerDevice();
    }

    /**
     * Runs only in WLS builds that have the primes module. It picks the cached array that matches
     * spotType and copies it into a list. It wraps each entry in a SpotModel and, for prime
     * campaigns only, resolves the campaign process and adds its content to the contents list with
     * NOTIFY_NEVER. An unknown spot type or a null array returns without doing anything.
     */
    public static void refreshPrimeCampaigns(int spotType) {
        if (!WLSConfig.BSK_IS_WLS) {return;}
        if (!Main.hasModule("primes")) {return;}

        ArrayList<?> spotList;
        if ((spotType == SpotModel.SPOT_TYPE_BEACON) && (Main.shared().dbBeacons != null)) {
            spotList = new ArrayList<>(Arrays.asList(Main.shared().dbBeacons));
        }
        else if ((spotType == SpotModel.SPOT_TYPE_WIFI) && (Main.shared().dbWifis != null)) {
            spotList = new ArrayList<>(Arrays.asList(Main.shared().dbWifis));
        }
        else if ((spotType == SpotModel.SPOT_TYPE_GEOFENCE) && (Main.shared().dbGeofences != null)) {
            spotList = new ArrayList<>(Arrays.asList(Main.shared().dbGeofences));
        }
        else if ((spotType == SpotModel.SPOT_TYPE_BARCODE) && (Main.shared().dbBarcodes != null)) {
            spotList = new ArrayList<>(Arrays.asList(Main.shared().dbBarcodes));
        }
        else {
            return;
        }

        // After the early return, spotType is one of the four handled types, so each pass replaces
        // spot with a new wrapper for the current entry. Example: three cached beacons with one
        // prime campaign lead to one process lookup.
        SpotModel spot = null;
        for(int bi=0;bi<spotList.size();bi++) {
            if (spotType == SpotModel.SPOT_TYPE_BEACON) {
                spot = new SpotModel((BeaconModel) spotList.get(bi));
            }
            else if (spotType == SpotModel.SPOT_TYPE_GEOFENCE) {
                spot = new SpotModel((GeofenceModel) spotList.get(bi));
            }
            else if (spotType == SpotModel.SPOT_TYPE_WIFI) {
                spot = new SpotModel((WifiModel) spotList.get(bi));
            }
            else if (spotType == SpotModel.SPOT_TYPE_BARCODE) {
                spot = new SpotModel((BarcodeModel) spotList.get(bi));
            }
            if (spot != null && spot.is_prime_campaign) {
                CurrentProcessModel currentProcess =
                        ContentLogic.shared().getProcessForCampaignWithSpot(spot, true, false, false);
                if (currentProcess != null && currentProcess.content != null) {
                    DebugLog.i("Determined PRIME content: "
                            + currentProcess.content.contentLang().pushText);
                    ContentsListLogic.addItemWithContent(currentProcess.content,
                            ContentsListLogic.NOTIFY_NEVER);
                }
            }
        }
    }

    /**
     * Unlike refreshPrimeCampaigns, this has no WLS-build check; it needs only the primes module.
     * A null array, null entries and entries without campaign_id are skipped.
     */
    public static void refreshOtherPrimeCampaigns(JsonArray api_primes_campaigns) {
        if (!Main.hasModule("primes")) {return;}
        if (api_primes_campaigns == null) {return;}

        JsonElement api_campaign;
        for(int ci=0;ci<api_primes_campaigns.size();ci++) {
            api_campaign = api_primes_campaigns.get(ci);
            // Null entries are skipped. Entries without campaign_id are skipped too.
            if (   api_campaign == null
                || api_campaign.getAsJsonObject() == null
                || api_campaign.getAsJsonObject().get("campaign_id") == null  ) {continue;}

            // Each kept entry must carry a "spot" object. That object is always parsed with the
            // shared Gson instance as a BeaconModel, and entries whose beacon has no content are
            // skipped.
            JsonObject api_campaign_spot = api_campaign.getAsJsonObject().get("spot").getAsJsonObject();
            BeaconModel beacon = APIClient.shared().gson().fromJson(api_campaign_spot, BeaconModel.class);

            if (beacon.content == null) {continue;}

            // The campaign ID comes from the API entry, not from the parsed spot.
            SpotModel spot = new SpotModel(beacon, api_campaign.getAsJsonObject().get("campaign_id").getAsLong());
            CurrentProcessModel currentProcess =
                    ContentLogic.shared().getProcessForCampaignWithSpot(spot, true, false, false);
            if (currentProcess != null && currentProcess.content != null) {
                DebugLog.i("Determined PRIME content: "
                        + currentProcess.content.contentLang().pushText);
                ContentsListLogic.addItemWithContent(currentProcess.content,
                        ContentsListLogic.NOTIFY_NEVER);
            }
        }
    }

    /**
     * The offline reads come before ranging starts because the ranging steps below check
     * dbBeacons, dbGeofences and dbWifis, which these reads fill. Wi-Fi and beacon init, and all
     * ranging, run only when the location permissions are granted. Stats are saved last.
     */
    public void welcomeFlow() {

        APILogic.shared().wlsSettings();

        Main.readOfflineSelectedCategories();
        Main.readOfflineMyEventsList();
        Main.readOfflineContentsList();
        Main.readOfflineMyContentsList();

        Main.readOfflineLoyaltyPointsList();
        Main.readOfflineProfilesList();
        Main.readOfflineURLContentsList();

        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineDevice();
        Main.readOfflineCurrentLayoutConfig();
        Main.readOfflineWLSSettings();

        Main.readOfflineLabeledContents();

        Main.readOfflineModules();
        Main.readOfflineEvents();
        Main.readOfflineBeacons();
        Main.readOfflineWifis();
        Main.readOfflineGeofences();
        Main.readOfflineBarcodes();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readOfflineEndedStatsSessions();
        Main.readOfflineStatsSessions();
        Main.readLocalProfile();

        if( Base.hasPermissions( BeaconsLogic.LOCATION_PERMISSIONS) ) {
            // start wifi activity
            WifiLogic.shared().init();
            // start beacons activity
            BeaconsLogic.shared().init();
        } // if

        // Beacon components
        if (Main.hasModule("beacon")) {
            try {
                // In AltBeacon, a Region whose three identifiers are null matches any beacon.
                // RegionBootstrap reports region events to BSKAppLogic.shared().
                Region r = new Region(WLSConfig.BSK_APP_BUNDLE + "_Region_Bootstrap", null, null, null);
                new RegionBootstrap(BSKAppLogic.shared(), r);
            }
            catch (IllegalStateException e) {
                // The IllegalStateException is caught and logged, so the rest of the startup still
                // runs when the bootstrap cannot start.
                DebugLog.d("Failed to start RegionBootstrap");
            }
        }

        Monitoring.shared().startMonitoring(true);

        // Permissions are checked again here because monitoring has already started. Each spot
        // type is ranged only if its cached array was loaded.
        if( Base.hasPermissions( BeaconsLogic.LOCATION_PERMISSIONS) ) {
            if(Main.shared().dbBeacons != null) {
                // start monitoring & ranging
                BeaconsLogic.shared().initRegionsForBeacons();
                BeaconsLogic.shared().startRangingBeacons();
            } // if

            if(Main.shared().dbGeofences != null) {
                GeofencesLogic.shared().resetRangesMonitoring();
            } // if

            if(Main.shared().dbWifis != null) {
                WifiLogic.shared().startRangingWifis();
            }
        }

        APILogic.shared().saveStats();
    } // welcomeFlow()

    /**
     * Case-insensitive match against a fixed set of eight theme IDs. A null content or theme gives
     * false. Example: "8_2" gives true and "8_3" gives false.
     */
    public static Boolean isLoyaltyContent(ContentModel content) {
        if (content == null || content.themeID == null) {return false;}

        return    content.themeID.equalsIgnoreCase("6_1")
                || content.themeID.equalsIgnoreCase("8_1")
                || content.themeID.equalsIgnoreCase("8_2")
                || content.themeID.equalsIgnoreCase("9_1")
                || content.themeID.equalsIgnoreCase("10_1")
                || content.themeID.equalsIgnoreCase("5_1")
                || content.themeID.equalsIgnoreCase("4_1")
                || content.themeID.equalsIgnoreCase("4_2");
    }


    public static Boolean shouldRangeSpots() {
        // True only while the app is not fully in background mode and the current screen is
        // nearby, content or no-content.
        return !Main.isBackgroundModeAll() && shared().isContentScreen();
    }
    public Boolean isContentScreen() {
        // Logs every call, including each call made through shouldRangeSpots.
        DebugLog.i("isContentScreen: "+FlowLogic.shared().current_screen);
        return (FlowLogic.shared().current_screen == CURRENT_SCREEN_CONTENT)
                || (FlowLogic.shared().current_screen == CURRENT_SCREEN_NO_CONTENT)
                || (FlowLogic.shared().current_screen == CURRENT_SCREEN_NEARBY);
    }
    public void setCurrentScreen(int cs) {
        current_screen = cs;
    }
    public void showBaseView() {
        ContentLogic.shared().showBaseView();
    }
    public void showUserContent(CurrentProcessModel currentProcess) {
        ContentLogic.shared().showUserContent(currentProcess);
    }
    public void showUserContent(CurrentProcessModel currentProcess, Boolean isImportant, int contentPriority) {
        ContentLogic.shared().showUserContent(currentProcess, isImportant, contentPriority);
    }
    /**
     * Saves the current screen and switches to preview, except on the home campaign screen, which
     * stays as it is. Example: from CONTENT (3), prev_current_screen becomes 3 and current_screen
     * becomes 6. From HOME_CAMPAIGN (18), both become 18. The URL is handed over through
     * Main.urlToDisplay before the main activity is told to show it.
     */
    public void displayUrl(String strUrl) {
        FlowLogic.shared().prev_current_screen = FlowLogic.shared().current_screen;
        if (FlowLogic.shared().current_screen != CURRENT_SCREEN_HOME_CAMPAIGN) {
            FlowLogic.shared().current_screen = CURRENT_SCREEN_PREVIEW;
        }
        Main.shared().urlToDisplay = strUrl;

        if (!WLSConfig.BSKIS_SDK) { FlowLogic.shared().mainActivityDelegate.displayUrl(); }
        else { BSKMainActivityLogic.displayUrl(); }
    }

    /**
     * Returns true unconditionally, as does checkProfile.
     */
    public Boolean checkRegister() {
        return true;
    }

    public Boolean checkProfile() {
        // SDK
        return true;
    }

    /**
     * In SDK builds this does nothing. Otherwise it previews the labeled content through Main, and
     * the Boolean result is not used.
     */
    public void gotoLabeledContent(String label) {
        if (!WLSConfig.BSKIS_SDK) {
            Main.previewLabeledContentWithLabel(label).booleanValue();
        }
    }


    /**
     * An action ID with no matching sidebar item falls back to the base item. A match navigates
     * forward with isSame false, so choosing the item that is already current is ignored.
     */
    public void gotoSidebarItemWithActionID(int actionID) {
        SidebarItemModel sidebarItem = Main.sidebarItemWithActionID(actionID);
        if (sidebarItem == null) { FlowLogic.shared().gotoBaseSidebarItem(); }
        else { FlowLogic.shared().gotoSidebarItem(sidebarItem, false, false, 1); }
    }

    /**
     * A home campaign spot takes precedence over the base sidebar item. Clearing
     * listCurrentSidebarItem means the next gotoSidebarItem call cannot be treated as a repeat of
     * the current item. The base item is opened with isSame true, so it navigates even when it is
     * already current.
     */
    public void gotoBaseSidebarItem() {
        if (Main.shared().homeCampaignSpot != null) {
            FlowLogic.shared().gotoHomeCampaign();
            Main.shared().listCurrentSidebarItem = null;
        }
        else {
            SidebarItemModel sidebarItem = Main.baseSidebarItem();
            FlowLogic.shared().gotoSidebarItem(sidebarItem, true, false, 1);
        }
    }

    /**
     * Returns without changing the screen when no process or content is resolved. The screen is
     * set to HOME_CAMPAIGN before the content is shown, and displayUrl relies on that value to
     * keep the screen unchanged.
     */
    public void gotoHomeCampaign() {
        if (Main.shared().homeCampaignSpot == null) {return;}

        CurrentProcessModel currentProcess =
                ContentLogic.shared().getProcessForCampaignWithSpot(Main.shared().homeCampaignSpot);
        if(currentProcess == null || currentProcess.content == null) {return;}
        DebugLog.i("LF: Determined HOME content: "
                + currentProcess.content.contentLang().pushText);
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN);
        ContentLogic.shared().showUserContent(currentProcess,
                true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
    }

    /**
     * Reopens the current item with isSame true and withoutLocServices true, which skips the
     * location-services check for actions 1, 2 and 12. With no current item it goes to the base
     * item.
     */
    public void gotoSameSidebarItemWithoutLocationServices() {
        if (Main.shared().listCurrentSidebarItem != null) {
            FlowLogic.shared().gotoSidebarItem(Main.shared().listCurrentSidebarItem, true, true, 1);
        }
        else { FlowLogic.shared().gotoBaseSidebarItem(); }
    }
    /**
     * Same as the variant above, except the location-services check still applies.
     */
    public void gotoSameSidebarItem() {
        if (Main.shared().listCurrentSidebarItem != null) {
            FlowLogic.shared().gotoSidebarItem(Main.shared().listCurrentSidebarItem, true, false, 1);
        }
        else { FlowLogic.shared().gotoBaseSidebarItem(); }
    }

    /**
     * Maps an action ID to a screen code; if the iMap preview is already showing, that screen is
     * kept. Example: action 2 gives NEARBY_MAP (11), action 13 gives NEARBY (1) through the
     * default case, and a null item gives NEARBY.
     */
    private int currentScreenForSidebarItem(SidebarItemModel sidebarItem) {
        if (sidebarItem == null) {return CURRENT_SCREEN_NEARBY;}
        if (FlowLogic.shared().current_screen == CURRENT_SCREEN_IMAP_PREVIEW) {return CURRENT_SCREEN_IMAP_PREVIEW;}

        switch (sidebarItem.actionID) {
            case 2: {return CURRENT_SCREEN_NEARBY_MAP;}
            case 7: {return CURRENT_SCREEN_PROFILESLIST;}
            case 9: {return CURRENT_SCREEN_SETTINGS;}
            case 10: {return CURRENT_SCREEN_LABELED_CONTENT;}
            case 3: case 4: case 5: case 6: case 8: case 11: case 12:
                return CURRENT_SCREEN_LIST;
            default: return CURRENT_SCREEN_NEARBY;
        }
    }
    public void gotoSidebarItem(SidebarItemModel sidebarItem) {
        FlowLogic.shared().gotoSidebarItem(sidebarItem, false, false, 1);
    }
    /**
     * Detects repeats before anything else. For actions other than 10 and 11, the label is cleared
     * first, then a call without isSame returns when the action ID matches the current item. For
     * 10 and 11, it returns only if the label also matches, ignoring case. Example: current item
     * 10 with label "news" and new param "NEWS" returns; param "events" stores "events" and goes
     * on.
     */
    public void gotoSidebarItem(SidebarItemModel sidebarItem, Boolean isSame, Boolean withoutLocServices, int goMode) {
        // goMode: 1 - forward, 2 - reverse, other - set item

        if (sidebarItem == null) {return;}

        if ((sidebarItem.actionID != 10) && (sidebarItem.actionID != 11)) {
            Main.shared().listCurrentContentsLabel = "";
            if (!isSame && Main.shared().listCurrentSidebarItem != null
                    && Main.shared().listCurrentSidebarItem.actionID == sidebarItem.actionID
            ) {
                return;
            }
        }
        else {
            if ((!isSame)
                    && Main.shared().listCurrentSidebarItem != null
                    && (Main.shared().listCurrentSidebarItem.actionID == sidebarItem.actionID)
                    && Main.shared().listCurrentContentsLabel != null
                    && (sidebarItem.actionParam != null)
                    && (Main.shared().listCurrentContentsLabel.equalsIgnoreCase(sidebarItem.actionParam))
            ) {
                return;
            }
            Main.shared().listCurrentContentsLabel = sidebarItem.actionParam;
        }

        // This check comes after the label update, so an item with an action ID of 0 or less can
        // still change listCurrentContentsLabel.
        if (sidebarItem.actionID <= 0) {return;}

        Main.shared().listCurrentSidebarItem = sidebarItem;
        // The item and screen are recorded before the switch. They change even when the case below
        // does not navigate, for example when the location-services check fails or actionParam is
        // empty.
        FlowLogic.shared().setCurrentScreen(
                currentScreenForSidebarItem(Main.shared().listCurrentSidebarItem)
        );

        switch (sidebarItem.actionID) {
            // Go to list screen
            case 3: case 4: case 5: case 6: case 8: case 13:
                gotoSidebarItemGo(sidebarItem, goMode);
                break;

            // Go to discover component – nearby offers (list, map)
            case 2: case 1:
                // Navigation happens only when the caller skips the check or
                // determineLocationServicesScreen(true) returns true.
                if (withoutLocServices || BeaconsLogic.determineLocationServicesScreen(true)) {
                    gotoSidebarItemGo(sidebarItem, goMode);
                }
                break;

            // Go to profiles_list screen
            case 7:
                gotoSidebarItemGo(sidebarItem, goMode);
                break;

            // Go to settings screen
            case 9:
                gotoSidebarItemGo(sidebarItem, goMode);
                break;

            // Go to LabeledContent component
            case 10:
                if ((sidebarItem.actionParam != null) && (!sidebarItem.actionParam.isEmpty())) {
                    FlowLogic.shared().gotoLabeledContent(sidebarItem.actionParam);
                }
                break;

            case 11:
                if ((sidebarItem.actionParam != null) && (!sidebarItem.actionParam.isEmpty())) {
                    gotoSidebarItemGo(sidebarItem, goMode);
                }
                break;


            // a single prime iMap opens its preview directly
            case 12:
                // With exactly one prime iMap, dbMaps[0] becomes the current iMap and the screen
                // is set to IMAP_PREVIEW after the mapping above. More or fewer maps go straight
                // to the list view.
                if( Main.getPrimeIMapsCount() == 1 ) {
                    MapModel map = Main.shared().dbMaps[0];

                    Main.shared().listCurrentIMap = map;
                    FlowLogic.shared().current_screen = CURRENT_SCREEN_IMAP_PREVIEW;

                    if (withoutLocServices || BeaconsLogic.determineLocationServicesScreen(true)) {
                        gotoSidebarItemGo(sidebarItem, goMode);
                    }
                }
                else {
                    gotoSidebarItemGo(sidebarItem, goMode);
                }
                break;

            // Any other positive action ID only updates the current item and the screen.
            default:
                break;
        } // switch

    }

    /**
     * goMode 1 goes forward, 2 goes back, and any other value sets the item directly. Nothing
     * happens while flowFragmentDelegate is null.
     */
    private void gotoSidebarItemGo(SidebarItemModel sidebarItem, int goMode) {
        if(FlowLogic.shared().flowFragmentDelegate != null) {
            if (goMode == 1) {FlowLogic.shared().flowFragmentDelegate.forwardToSidebarItem(sidebarItem);}
            else if (goMode == 2) {FlowLogic.shared().flowFragmentDelegate.reverseToSidebarItem(sidebarItem);}
            else {FlowLogic.shared().flowFragmentDelegate.setSidebarItem(sidebarItem);}
        }
    }

    /**
     * Uses the same goMode mapping as gotoSidebarItemGo, but for a fragment.
     */
    public void gotoView(FlowItemBaseFragment fragment, int goMode) {
        if(FlowLogic.shared().flowFragmentDelegate != null) {
            if (goMode == 1) {FlowLogic.shared().flowFragmentDelegate.forwardToFragment(fragment);}
            else if (goMode == 2) {FlowLogic.shared().flowFragmentDelegate.reverseToFragment(fragment);}
            else {FlowLogic.shared().flowFragmentDelegate.setFragment(fragment);}
        }
    }

    /**
     * Clears the ranged lists only when no Wi-Fi, geofence or beacon range is active. Beacon range
     * counts only on devices that support BLE. New lists are assigned, so code still holding a
     * reference to an old list keeps its old contents.
     */
    void outsideHandler() {
        DebugLog.i("OutsideHandler - triggered: wifi=" + Main.shared().inWifisRange + " beacons=" + Main.shared().inBeaconsRange + " geofences=" + Main.shared().inGeofencesRange);
        if( Main.shared().isBLESupported() ){
            if( Main.shared().inBeaconsRange ) {
                return;
            } // if
        } // if

        if( Main.shared().inGeofencesRange ) {
            return;
        } // if

        if( Main.shared().inWifisRange ) {
            return;
        } // if

        // empty beacons, wifi and geofences arrays
        Main.shared().rangedBeacons = new ArrayList<>();
        Main.shared().rangedWifis = new ArrayList<>();
        Main.shared().rangedGeofences = new ArrayList<>();
    } // outsideHandler()

    /**
     * Marks Main as being in the background. In non-SDK builds it sends a no-content screen back
     * to base. It then starts the bootstrap service or disables location handling, depending on
     * allowBackgroundMode.
     */
    public void enterBackgroundHandler() {
        DebugLog.d("Went Background");
        Main.shared().isBackgroundMode = true;

        if( FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT ) {
            if( !WLSConfig.BSKIS_SDK && FlowLogic.shared().noContentDelegate != null ) { FlowLogic.shared().noContentDelegate.backToBase(); }
        }


        if(Main.shared().allowBackgroundMode) {
            BSKAppLogic.startBootstrapService();
        }
        else {
            BeaconsLogic.locationPermissionsDisabled();
        } // if
    }

    /**
     * Reverses enterBackgroundHandler. In non-SDK builds it first records the Wi-Fi, Bluetooth and
     * mobile data states. It then clears the bootstrap and background flags and notifications, and
     * reloads a subset of the caches that welcomeFlow reads. The contents lists, profiles and open
     * stats sessions are not reloaded here.
     */
    public void enterForegroundHandler() {
        DebugLog.d("Went Foreground");

        if( !WLSConfig.BSKIS_SDK ) { FlowLogic.this.saveCommunicationStates(); }

        Main.shared().isBootstrapMode = false;

        Main.shared().isBackgroundMode = false;
        Base.clearAllNotifications();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineLabeledContents();
        Main.readOfflineCurrentLayoutConfig();
        Main.readOfflineWLSSettings();
        Main.readOfflineDevice();

        Main.readOfflineModules();
        Main.readOfflineEvents();
        Main.readOfflineBeacons();
        Main.readOfflineWifis();
        Main.readOfflineGeofences();
        Main.readOfflineBarcodes();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readOfflineEndedStatsSessions();

        if( !WLSConfig.BSKIS_SDK ) {
            if( FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY ) {
                if( FlowLogic.shared().nearbyDelegate != null) {
                    FlowLogic.shared().nearbyDelegate.noContentResetStep();
                }
            }
            else if( FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT ) {
                FlowLogic.shared().showBaseView();
            }
        }

        // Resets out mode for beacons and Wi-Fi, and stops the bootstrap service that the
        // background handler may have started.
        BeaconsLogic.shared().setOutMode(false);
        WifiLogic.shared().setOutMode(false);

        BSKAppLogic.stopBootstrapService();

        // Mirrors the locationPermissionsDisabled call made on entering the background when
        // background mode is not allowed.
        if(!Main.shared().allowBackgroundMode) {
            BeaconsLogic.locationPermissionsGranted();
        } // if

        // Sync runs only after a device ID above zero is known. syncData also re-arms the timer
        // and replaces any pending one.
        if (Main.shared().deviceID != null && Main.shared().deviceID.longValue() > 0) {
            FlowLogic.shared().syncData();
        }
    }

    /**
     * Clears any pending event ID first. If calendar permission is missing, the ID is kept in
     * permissionsPendingEventID while the permission is requested, instead of exporting.
     */
    public static void exportEventWithID(long eventID) {
        Main.shared().permissionsPendingEventID = 0L;
        EventModel event = Main.getEventWithID(eventID);

        if (Base.hasPermissions(BSKAppLogic.CALENDAR_PERMISSIONS)) {
            EventQueryHandler.shared().exportEvent(event);
        }
        else {
            Main.shared().permissionsPendingEventID = eventID;
            BSKAppLogic.requestCalendarPermissions();
        }
    }


    public static void getDirectionsForUser(UserModel cpdUser) {
        if(cpdUser == null || cpdUser.location == null || cpdUser.location.isEmpty()) {return;}

        // Expects "latitude;longitude". Example: "52.1;21.0" gives "52.1" and "21.0". Extra parts
        // are ignored, and fewer than two parts return.
        String[] dirLocation = cpdUser.location.split(";");
        if( dirLocation.length < 2 ) {return;}
        String latitude = dirLocation[0];
        String longitude = dirLocation[1];

        getDirectionsForCoords(latitude, longitude);
    }

    /**
     * If the Google Maps app is installed, it sends a navigation intent aimed at that package.
     * Otherwise it opens the web directions URL with whatever handles ACTION_VIEW. Both paths need
     * BSK_mainActivity to be set.
     */
    public static void getDirectionsForCoords(String latitude, String longitude) {
        if (Base.isPackageInstalled("com.google.android.apps.maps", BSKAppLogic.getContext().getPackageManager()))  {
            Uri gmmIntentUri = Uri.parse("google.navigation:q="+latitude+","+longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            FlowLogic.shared().BSK_mainActivity.startActivity(mapIntent);
        } else {
            Uri gmmWwwUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+latitude+","+longitude);
            Intent wwwIntent = new Intent(Intent.ACTION_VIEW, gmmWwwUri);
            FlowLogic.shared().BSK_mainActivity.startActivity(wwwIntent);
        }
    }

    // saving current communication states
    public void saveCommunicationStates() {
        // WifiLogic.init is called first so wifiManager exists before it is read. Together the
        // three reads record the Wi-Fi, Bluetooth and mobile data states into Main.
        if(WifiLogic.shared().wifiManager == null) {WifiLogic.shared().init();} // if
        Main.shared().stateWifiOn = WifiLogic.shared().wifiManager.isWifiEnabled();

        Main.shared().stateBTOn = Monitoring.isBluetoothActive();

        Main.shared().state3GOn = Base.getMobileDataEnabled();
    } // saveCommunicationStates()

    // restore saved communication states
    public void restoreCommunicationStates() {
        // restore Wifi
        if(!Main.shared().stateWifiOn) {
            // Only turns Wi-Fi off, and only when it was off when the states were saved; it never
            // turns Wi-Fi back on.
            if(WifiLogic.shared().wifiManager == null) {WifiLogic.shared().init();} // if
            WifiLogic.shared().wifiManager.setWifiEnabled(false);
        } // if

        // restore Bluetooth
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // check if device supports Bluetooth
        if( !Main.shared().stateBTOn ) {
            // getDefaultAdapter returns null on devices without Bluetooth. The adapter is disabled
            // only if Bluetooth was off when saved and is on now.
            if(defaultAdapter != null) {if(defaultAdapter.isEnabled()) {defaultAdapter.disable();}} // if
        } // if

        Main.shared().state3GOn.booleanValue();
    } // restoreCommunicationStates()

    public void checkVersions(String wl_version_name, String wl_build_number) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric build number.
        // Only build numbers above 760 post the update notification.
        int apk_build_number = Integer.parseInt(wl_build_number);
        if (apk_build_number > 760)
        {
            // Show notification
            String notificationString = Base.localizedString("APP_UPDATE_NOTIFICATION");
            Base.postAppUpdateNotification(notificationString, WLSConfig.BSK_APP_BUNDLE);
        }
    }



}
