package com.jalmetix.jalmetixSDK.sdk.core;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.BSKDelegate;
import com.jalmetix.jalmetixSDK.BSKProfile;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_0;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_0_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_0_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_10_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_4;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_5;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_4;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_4_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_5_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_6_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_7_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_8_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_8_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_9_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_profile;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDeserializerAsModel;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtDeserializerAsModel;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentSerializer;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Process-wide app state. The read/saveOffline* pairs keep it as Gson JSON in Base's local
 * settings, one key per field.
 */
public class Main {

    private static Main instance;
    private static Gson gsonForModelStruct;

    public static Typeface font_Regular;
    public static Typeface font_Semibold;
    public static Typeface font_Light;
    public static Typeface font_Black;

    private Main() {}

    public static synchronized Main shared() {
        if (instance == null) {
            instance = new Main();
        }
        return instance;
    }

    // Device, profile and settings
    public String wlsApiKey;
    public Long deviceID = 0L;
    public String pushToken;
    public ProfileModel currentProfile;
    public List<String> modules;
    public List<String> profileLabels;
    public List<String> engRules;
    public int NOTIFICATION_BLOCK_TIME = 3600;
    public ContentModel welcomeContent;
    public boolean welcomeContentDisplayed;
    public ContentModel[] labeledContents;
    public CategoryModel[] categories;
    public ArrayList<Integer> selectedCategories = new ArrayList<>();
    public boolean doNotDisturb;
    public SidebarItemModel[] sidebarItems;
    public WLSLayoutConfigModel[] layoutConfigs;
    public long currentLayoutConfigID;
    public SpotModel homeCampaignSpot;

    // Host app switches (JalmetixSDK setters)
    public Boolean debugMode = false;
    public boolean collectAnalytics = true;
    public boolean showNotifications = true;
    public boolean allowBackgroundMode = true;
    public boolean allowRemoteNotifications = true;
    public boolean rangePhysicalWebURLs = true;
    public boolean rangeWifis = true;
    public boolean showHeaderPinButton = true;
    public boolean showHeaderMenuButton = true;
    public boolean showHeaderShareButton = true;
    public boolean autoCommunicationStates;

    // Catalogs from the server
    public BeaconModel[] dbBeacons;
    public BeaconModel[] dbUserBeacons;
    public WifiModel[] dbWifis;
    public GeofenceModel[] dbGeofences;
    public BarcodeModel[] dbBarcodes;
    public UserModel[] dbUsers = new UserModel[0];
    public MapModel[] dbMaps = new MapModel[0];
    public EventModel[] dbEvents;
    public Long downloadingBeaconsUserID;

    // Lists
    public ArrayList<ContentsListItemModel> contentsList = new ArrayList<>();
    public ArrayList<ContentsListItemModel> myContentsList = new ArrayList<>();
    public ArrayList<ContentsListItemModel> myEventsList = new ArrayList<>();
    public ArrayList<ContentsListItemModel> urlContentsList = new ArrayList<>();
    public ArrayList<ProfileModel> profilesList = new ArrayList<>();
    public ArrayList<ProfileModel> pendingProfilesList;
    private ArrayList<LoyaltyModel> loyaltyPointsList = new ArrayList<>();
    public ArrayList<ContentModel> loadAssetsContentsQueue;

    // Statistics
    public ArrayList<StatsSessionModel> beaconStatsSessions;
    public ArrayList<StatsSessionModel> wifiStatsSessions;
    public ArrayList<StatsSessionModel> geofenceStatsSessions;
    public ArrayList<StatsSessionModel> barcodeStatsSessions;
    public ArrayList<StatsSessionModel> endedStatsSessions;
    public boolean isSavingStats;

    // Modes and flags
    public boolean isOfflineMode;
    public boolean isBackgroundMode;
    public boolean isBootstrapMode;
    public boolean appLogicProcessed;
    public boolean isContentProtected;
    public boolean isContentPending;
    public boolean isBasePending;
    public boolean blockUIThread;
    public boolean isSidebarOpen;
    public boolean isLaunchActionURL;
    public boolean firstView = true;
    public boolean locationServicesScreenShowed;

    // Ranging
    public boolean inBeaconsRange;
    public boolean inWifisRange;
    public boolean inGeofencesRange;
    public boolean newBeaconsRanged;
    public boolean newWifisRanged;
    public boolean newGeofencesRanged;
    public boolean beaconSpotsDetected;
    public boolean wifiSpotsDetected;
    public ArrayList<Long> rangedBeacons = new ArrayList<>();
    public ArrayList<Long> rangedWifis = new ArrayList<>();
    public ArrayList<Long> rangedGeofences = new ArrayList<>();
    public boolean stateWifiOn;
    public boolean stateBTOn;
    public Boolean state3GOn;

    // Location and maps
    public Location currentLocation;
    public ArrayList<MapModel> availableIndoorMaps;
    public MapModel currentIndoorMap;
    public MapSpotModel currentMapSpot;

    // Screens
    public CurrentProcessModel currentProcess;
    public CurrentProcessModel parentProcess;
    public UserModel currentUser;
    public URLContentModel currentURLContent;
    public String urlToDisplay;
    public long contentFromID;
    public String contentFromURL = "";
    public long permissionsPendingEventID;
    public MapModel listCurrentIMap;
    public SidebarItemModel listCurrentSidebarItem;
    public String listCurrentContentsLabel = "";
    public UserModel listCurrentUser;
    public String listCurrentTown;
    public int listCurrentCat = -1;
    public Uri intentReferrer;
    public AppCompatActivity currentActivity;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isBLESupported() {
        return BSKAppLogic.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    //<editor-fold desc="Modes, modules, delegate">
    public static String getPackageName() { return BSKAppLogic.getContext().getPackageName(); }

    public static boolean hasModule(String module) {
        if (shared().modules == null) return false;
        for (String m : shared().modules) {
            if (m.trim().equalsIgnoreCase(module)) return true;
        }
        return false;
    }

    /**
     * False without a host delegate, so callers may call the delegate right after a true result.
     */
    public static boolean hasBSKDelegateMethod(String methodName, Class<?>... paramTypes) {
        BSKDelegate delegate = JalmetixSDK.shared().delegate;
        if (delegate == null) return false;
        try {
            delegate.getClass().getMethod(methodName, paramTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean isBackgroundModeAll() { return shared().isBackgroundMode || shared().isBootstrapMode; }

    public static boolean isDontDisturbMode() { return shared().doNotDisturb; }

    public static void setDoNotDisturbMode(Boolean enabled) {
        shared().doNotDisturb = Boolean.TRUE.equals(enabled);
        saveOfflineSelectedCategories();
        handleDoNotDisturbMode();
    }

    /**
     * The Wi-Fi and geofence steps skip their work in do-not-disturb mode on their own; beacon
     * ranging is stopped and restarted here.
     */
    public static void handleDoNotDisturbMode() {
        if (isDontDisturbMode()) {
            BeaconsLogic.shared().stopRangingBeacons();
        } else if (Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS) && shared().dbBeacons != null) {
            BeaconsLogic.shared().startRangingBeacons();
        }
    }

    // Category indexes are 1-based; content without a category (null or 0) always passes.
    public static boolean isSelectedCategory(Integer categoryIdx) {
        return categoryIdx == null || categoryIdx <= 0 || shared().selectedCategories.contains(categoryIdx);
    }

    // Callers use it as the number of available categories.
    public static int selectedCategoriesCount() { return shared().categories == null ? 0 : shared().categories.length; }

    public static void setSelectedCategories(ArrayList<Integer> categories) {
        shared().selectedCategories = categories == null ? new ArrayList<Integer>() : categories;
        saveOfflineSelectedCategories();
    }
    //</editor-fold>

    //<editor-fold desc="Contents, events, loyalties, users">
    public static Fragment getThemeContentFragment() {
        CurrentProcessModel process = shared().currentProcess;
        if (process == null || process.content == null || process.content.themeID == null) return null;
        switch (process.content.themeID) {
            case "0": return new ThemeFragment_0();
            case "0_2": return new ThemeFragment_0_2();
            case "0_3": return new ThemeFragment_0_3();
            case "1_1": return new ThemeFragment_1_1();
            case "1_2": return new ThemeFragment_1_2();
            case "1_3": return new ThemeFragment_1_3();
            case "1_4": return new ThemeFragment_1_4();
            case "1_5": return new ThemeFragment_1_5();
            case "2": return new ThemeFragment_2();
            case "2_2": return new ThemeFragment_2_2();
            case "2_3": return new ThemeFragment_2_3();
            case "3_1": return new ThemeFragment_3_1();
            case "3_2": return new ThemeFragment_3_2();
            case "3_3": return new ThemeFragment_3_3();
            case "3_4": return new ThemeFragment_3_4();
            case "4_1": return new ThemeFragment_4_1();
            case "5_1": return new ThemeFragment_5_1();
            case "6_1": return new ThemeFragment_6_1();
            case "7_1": return new ThemeFragment_7_1();
            case "8_1": return new ThemeFragment_8_1();
            case "8_2": return new ThemeFragment_8_2();
            case "9_1": return new ThemeFragment_9_1();
            case "10_1": return new ThemeFragment_10_1();
            case "profile": return new ThemeFragment_profile();
            default:
                // 0_4 (custom URL) is shown by the main activity; ThemeFragment_url is no theme
                DebugLog.e("No theme fragment for theme " + process.content.themeID);
                return null;
        }
    }

    // A file the list or theme can show: the loaded one, else the cached download of its path.
    private static File existingFile(File file, String path) {
        if (file != null && file.exists()) return file;
        if (path == null || path.isEmpty()) return null;
        // Same cache name as APILogic.staggedFile
        File cached = BSKAppLogic.getLocalStorageFile(Base.md5Hash(path));
        return cached != null && cached.exists() ? cached : null;
    }

    public static File getContentImgFile(ContentLangModel lang) {
        if (lang == null) return null;
        File file = existingFile(lang.imgFile, lang.imgPath);
        return file != null ? file : existingFile(lang.lqImgFile, lang.lqImgPath);
    }

    public static File getCurrentContentImgFile() {
        CurrentProcessModel process = shared().currentProcess;
        if (process == null || process.content == null) return null;
        return getContentImgFile(process.content.contentLang());
    }

    public static File getURLContentImgFile(URLContentModel urlContent) {
        if (urlContent == null) return null;
        File file = existingFile(urlContent.imgFile, urlContent.imgPath);
        return file != null ? file : existingFile(urlContent.faviconFile, urlContent.faviconPath);
    }

    public static EventModel getEventWithID(long eventID) {
        if (shared().dbEvents == null) return null;
        for (EventModel event : shared().dbEvents) {
            if (event.ID == eventID) return event;
        }
        return null;
    }

    public static void updateEvent(EventModel event) {
        EventModel[] events = shared().dbEvents;
        if (events == null) return;
        for (int i = 0; i < events.length; i++) {
            if (events[i].ID == event.ID) events[i] = event;
        }
        saveOfflineEvents();
    }

    public static UserModel userByID(long userID) {
        if (shared().dbUsers == null) return null;
        for (UserModel user : shared().dbUsers) {
            if (user.ID == userID) return user;
        }
        return null;
    }

    public static LoyaltyModel getLoyaltyPointsItemWithID(long loyaltyID) {
        for (LoyaltyModel loyalty : shared().loyaltyPointsList) {
            if (loyalty.ID == loyaltyID) return loyalty;
        }
        return null;
    }

    public static void addLoyaltyPointsItem(LoyaltyModel loyalty) {
        ArrayList<LoyaltyModel> list = shared().loyaltyPointsList;
        list.remove(getLoyaltyPointsItemWithID(loyalty.ID));
        list.add(loyalty);
        save("loyaltyPointsList", list);
    }

    // Same item: same URL for URL items, else same content ID.
    private static int indexOfItem(ArrayList<ContentsListItemModel> list, ContentsListItemModel item) {
        for (int i = 0; i < list.size(); i++) {
            ContentsListItemModel o = list.get(i);
            if (item.isURLContent() ? o.isURLContent() && o.urlContent.url.equalsIgnoreCase(item.urlContent.url)
                    : !o.isURLContent() && o.content != null && item.content != null && o.content.ID == item.content.ID) {
                return i;
            }
        }
        return -1;
    }

    // Replaces the same item, else puts the new one first.
    private static void putItem(ArrayList<ContentsListItemModel> list, ContentsListItemModel item) {
        int i = indexOfItem(list, item);
        if (i >= 0) list.set(i, item);
        else list.add(0, item);
    }

    private static boolean removeItem(ArrayList<ContentsListItemModel> list, ContentsListItemModel item) {
        int i = indexOfItem(list, item);
        if (i >= 0) list.remove(i);
        return i >= 0;
    }

    public static void addMyContentsItem(ContentsListItemModel item) {
        putItem(shared().myContentsList, item);
        save("myContentsList", shared().myContentsList);
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_PinnedContentsListItem_Added", BSKContentsListItem.class)) {
            JalmetixSDK.shared().delegate.BSK_PinnedContentsListItem_Added(item.objBSKContentsListItem());
        }
    }

    public static void removeMyContentsItem(ContentsListItemModel item) {
        if (!removeItem(shared().myContentsList, item)) return;
        save("myContentsList", shared().myContentsList);
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_PinnedContentsListItem_Removed", BSKContentsListItem.class)) {
            JalmetixSDK.shared().delegate.BSK_PinnedContentsListItem_Removed(item.objBSKContentsListItem());
        }
    }

    public static void addMyEventsItem(ContentsListItemModel item) {
        putItem(shared().myEventsList, item);
        save("myEventsList", shared().myEventsList);
    }

    public static void removeMyEventsItem(ContentsListItemModel item) {
        if (removeItem(shared().myEventsList, item)) save("myEventsList", shared().myEventsList);
    }

    public static ContentModel findLabeledContentWithLabel(String label) {
        if (shared().labeledContents == null || label == null) return null;
        for (ContentModel content : shared().labeledContents) {
            if (label.equalsIgnoreCase(content.label)) return content;
        }
        return null;
    }

    /**
     * Shows the labeled content on the screen its caller set (10 for the bar's labeled item);
     * FALSE when no content has the label.
     */
    public static Boolean previewLabeledContentWithLabel(String label) {
        ContentModel content = findLabeledContentWithLabel(label);
        if (content == null) return false;
        CurrentProcessModel process = new CurrentProcessModel();
        process.content = content;
        process.isLabeledContent = true;
        ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
        return true;
    }

    public static void addEndedStatsSession(StatsSessionModel session) {
        if (shared().endedStatsSessions == null) shared().endedStatsSessions = new ArrayList<>();
        shared().endedStatsSessions.add(session);
        saveOfflineEndedStatsSessions();
    }
    //</editor-fold>

    //<editor-fold desc="Public-API list views">
    // loyalty null: every item; else only content items with that isLoyalty.
    private static ArrayList<BSKContentsListItem> bskItems(ArrayList<ContentsListItemModel> items, Boolean loyalty) {
        ArrayList<BSKContentsListItem> result = new ArrayList<>();
        // a copy: the ranging threads change the lists meanwhile
        for (ContentsListItemModel item : new ArrayList<>(items)) {
            if (loyalty == null || (item.content != null && loyalty.equals(item.content.isLoyalty))) {
                result.add(item.objBSKContentsListItem());
            }
        }
        return result;
    }

    public static ArrayList<BSKContentsListItem> BSK_PinnedContentsListItems() { return bskItems(shared().myContentsList, null); }

    // Matches the BSK_AllContentsListItem_Added callback, which is sent for non-loyalty items
    public static ArrayList<BSKContentsListItem> BSK_AllContentsListItems() { return bskItems(shared().contentsList, false); }

    public static ArrayList<BSKContentsListItem> BSK_LoyaltyContentsListItems() { return bskItems(shared().contentsList, true); }

    public static ArrayList<BSKContentsListItem> BSK_URLContentsListItems() { return bskItems(shared().urlContentsList, null); }

    private static ArrayList<BSKProfile> bskProfiles(ArrayList<ProfileModel> profiles) {
        ArrayList<BSKProfile> result = new ArrayList<>();
        if (profiles != null) {
            for (ProfileModel profile : profiles) result.add(profile.objBSKProfile());
        }
        return result;
    }

    public static ArrayList<BSKProfile> BSK_AddedProfileListItems() { return bskProfiles(shared().profilesList); }

    public static ArrayList<BSKProfile> BSK_PendingProfileListItems() { return bskProfiles(shared().pendingProfilesList); }

    public static BSKProfile BSK_GetAddedProfileListItemWithDeviceID(long deviceID) {
        ProfileModel profile = getProfileListItemWithDeviceID(deviceID);
        return profile == null ? null : profile.objBSKProfile();
    }

    public static BSKProfile BSK_GetPendingProfileListItemWithDeviceID(long deviceID) {
        ProfileModel profile = getPendingProfileListItemWithDeviceID(deviceID);
        return profile == null ? null : profile.objBSKProfile();
    }
    //</editor-fold>

    //<editor-fold desc="Profiles">
    private static ProfileModel profileWithDeviceID(ArrayList<ProfileModel> profiles, long deviceID) {
        if (profiles == null) return null;
        for (ProfileModel profile : profiles) {
            if (profile != null && profile.deviceID == deviceID) return profile;
        }
        return null;
    }

    public static ProfileModel getProfileListItemWithDeviceID(long deviceID) {
        return profileWithDeviceID(shared().profilesList, deviceID);
    }

    public static ProfileModel getPendingProfileListItemWithDeviceID(long deviceID) {
        return profileWithDeviceID(shared().pendingProfilesList, deviceID);
    }

    private static void saveProfilesLists() {
        save("profilesList", shared().profilesList);
        save("pendingProfilesList", shared().pendingProfilesList);
    }

    public static void addPendingProfileListItem(ProfileModel profile) {
        Main main = shared();
        if (main.pendingProfilesList == null) main.pendingProfilesList = new ArrayList<>();
        main.pendingProfilesList.remove(getPendingProfileListItemWithDeviceID(profile.deviceID));
        profile.pending = true;
        main.pendingProfilesList.add(profile);
        saveProfilesLists();
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_PendingProfileListItem_Added", BSKProfile.class)) {
            JalmetixSDK.shared().delegate.BSK_PendingProfileListItem_Added(profile.objBSKProfile());
        }
    }

    public static void addPendingProfileToProfilesList(long deviceID) {
        ProfileModel profile = getPendingProfileListItemWithDeviceID(deviceID);
        if (profile == null) return;
        removePendingProfileListItemWithDeviceID(deviceID);
        shared().profilesList.remove(getProfileListItemWithDeviceID(deviceID));
        // The same object stays in the current process, so a shown profile updates too
        profile.pending = false;
        shared().profilesList.add(profile);
        saveProfilesLists();
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_ProfileListItem_Added", BSKProfile.class)) {
            JalmetixSDK.shared().delegate.BSK_ProfileListItem_Added(profile.objBSKProfile());
        }
    }

    public static void removeProfileListItemWithDeviceID(long deviceID) {
        ProfileModel profile = getProfileListItemWithDeviceID(deviceID);
        if (profile == null) return;
        shared().profilesList.remove(profile);
        saveProfilesLists();
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_ProfileListItem_Removed", BSKProfile.class)) {
            JalmetixSDK.shared().delegate.BSK_ProfileListItem_Removed(profile.objBSKProfile());
        }
    }

    public static void removePendingProfileListItemWithDeviceID(long deviceID) {
        ProfileModel profile = getPendingProfileListItemWithDeviceID(deviceID);
        if (profile == null) return;
        shared().pendingProfilesList.remove(profile);
        saveProfilesLists();
        if (WLSConfig.BSKIS_SDK && hasBSKDelegateMethod("BSK_PendingProfileListItem_Removed", BSKProfile.class)) {
            JalmetixSDK.shared().delegate.BSK_PendingProfileListItem_Removed(profile.objBSKProfile());
        }
    }

    public static void saveLocalProfile() { save("currentProfile", shared().currentProfile); }

    public static void readLocalProfile() {
        ProfileModel profile = read("currentProfile", ProfileModel.class);
        if (profile == null) return;
        // imgFile is transient: take the local photo again (or download imgPath)
        profile.getImageForLocalProfile();
        shared().currentProfile = profile;
    }
    //</editor-fold>

    //<editor-fold desc="Ranging, maps, navigation">
    // True only for an ID not ranged since the last reset of the list.
    private static boolean addRanged(ArrayList<Long> ranged, long id) {
        if (ranged.contains(id)) return false;
        ranged.add(id);
        return true;
    }

    public static boolean addRangedBeacon(long beaconID) { return addRanged(shared().rangedBeacons, beaconID); }

    public static boolean addRangedGeofence(long geofenceID) { return addRanged(shared().rangedGeofences, geofenceID); }

    public static boolean addRangedWifis(long wifiID) { return addRanged(shared().rangedWifis, wifiID); }

    public static boolean spotsDetected() { return shared().beaconSpotsDetected || shared().wifiSpotsDetected; }

    public static int getPrimeIMapsCount() {
        int count = 0;
        for (MapModel map : shared().dbMaps) {
            if (Boolean.TRUE.equals(map.isPrime)) count++;
        }
        return count;
    }

    public static SidebarItemModel baseSidebarItem() {
        if (shared().sidebarItems == null) return null;
        for (SidebarItemModel item : shared().sidebarItems) {
            if (Boolean.TRUE.equals(item.isBaseItem)) return item;
        }
        return null;
    }

    public static SidebarItemModel sidebarItemWithActionID(int actionID) {
        if (shared().sidebarItems == null) return null;
        for (SidebarItemModel item : shared().sidebarItems) {
            if (item.actionID == actionID) return item;
        }
        return null;
    }

    public static SidebarItemModel otherMenuItemWithIconAndAction(int iconID, int actionID) {
        SidebarItemModel item = new SidebarItemModel();
        item.iconID = iconID;
        item.actionID = actionID;
        item.isBaseItem = false;
        return item;
    }

    public static void setCurrentLayoutConfig(WLSLayoutConfigModel config) {
        Main main = shared();
        main.currentLayoutConfigID = config.ID;
        if (config.sidebarItems != null) main.sidebarItems = config.sidebarItems;
        main.homeCampaignSpot = config.homeCampaignSpot;
        saveOfflineCurrentLayoutConfig();
        saveOfflineWLSSettings();
    }

    /**
     * Universal links: "/c/<contentID>" (the share link of ThemeFragmentBase) opens that content
     * once the offers list shows, fetching it first when it is not in the contents list.
     */
    public static void handleRoute(String path) {
        String[] parts = path.split("/");
        if (parts.length < 3 || !parts[1].equalsIgnoreCase("c")) return;
        long contentID;
        try {
            contentID = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return;
        }
        shared().contentFromID = contentID;
        FlowLogic.shared().startWithSidebarItemActionID = SidebarItemModel.SIDEBAR_ACTION_ALL_OFFERS;
        if (ContentsListLogic.findItemWithContentID(contentID) == null) {
            APILogic.shared().getContent(contentID);
        }
    }

    // Metres from currentLocation; Float.MAX_VALUE when either end is unknown (sorts last).
    private static float distanceTo(String latitude, String longitude) {
        Location here = shared().currentLocation;
        if (here == null || latitude == null || longitude == null) return Float.MAX_VALUE;
        try {
            Location there = new Location("");
            there.setLatitude(Double.parseDouble(latitude));
            there.setLongitude(Double.parseDouble(longitude));
            return here.distanceTo(there);
        } catch (NumberFormatException e) {
            return Float.MAX_VALUE;
        }
    }

    private static float venueDistance(ContentsListItemModel item) {
        if (item.content == null || item.content.user == null || item.content.user.location == null) return Float.MAX_VALUE;
        String[] latLng = item.content.user.location.split(";");
        return latLng.length < 2 ? Float.MAX_VALUE : distanceTo(latLng[0], latLng[1]);
    }

    public static void sortContentsListItemsByDistanceToVenue(ArrayList<ContentsListItemModel> items) {
        Collections.sort(items, new Comparator<ContentsListItemModel>() {
            @Override
            public int compare(ContentsListItemModel a, ContentsListItemModel b) {
                return Float.compare(venueDistance(a), venueDistance(b));
            }
        });
    }

    private static Date eventStart(ContentsListItemModel item) {
        EventModel event = item.content == null ? null : getEventWithID(item.content.eventID);
        return event == null ? null : event.startDTM;
    }

    public static void sortContentsListItemsByEventStartDTM(ArrayList<ContentsListItemModel> items) {
        Collections.sort(items, new Comparator<ContentsListItemModel>() {
            @Override
            public int compare(ContentsListItemModel a, ContentsListItemModel b) {
                Date da = eventStart(a), db = eventStart(b);
                if (da == null || db == null) return da == db ? 0 : (da == null ? 1 : -1);
                return da.compareTo(db);
            }
        });
    }

    public static void sortMapsListItemsByDistanceToVenue(ArrayList<MapModel> maps) {
        Collections.sort(maps, new Comparator<MapModel>() {
            @Override
            public int compare(MapModel a, MapModel b) {
                return Float.compare(distanceTo(a.latitude, a.longitude), distanceTo(b.latitude, b.longitude));
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Offline persistence">
    /**
     * ContentModel/ContentExtModel as stored models, the other adapters as in APIClient.gson().
     */
    public static synchronized Gson getGsonForModelStruct() {
        if (gsonForModelStruct == null) {
            gsonForModelStruct = APIClient.shared().gson().newBuilder()
                    .registerTypeAdapter(ContentModel.class, new ContentDeserializerAsModel())
                    .registerTypeAdapter(ContentModel.class, new ContentSerializer())
                    .registerTypeAdapter(ContentExtModel.class, new ContentExtDeserializerAsModel())
                    .registerTypeAdapter(ContentExtModel.class, new ContentExtSerializer())
                    .create();
        }
        return gsonForModelStruct;
    }

    private static void save(String key, Object value) { save(key, value, APIClient.shared().gson()); }

    // A null value removes the key.
    private static void save(String key, Object value, Gson gson) {
        Base.shared().saveLocalSetting(key, value == null ? null : gson.toJson(value));
    }

    private static <T> T read(String key, Type type) { return read(key, type, APIClient.shared().gson()); }

    // Null when nothing is stored or the stored JSON no longer parses.
    private static <T> T read(String key, Type type, Gson gson) {
        String json = Base.shared().readLocalSetting(key);
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            DebugLog.e("Main: cannot read offline " + key + ": " + e);
            return null;
        }
    }

    private static Type listOf(Class<?> itemClass) { return TypeToken.getParameterized(ArrayList.class, itemClass).getType(); }

    // Never null: an empty list when nothing is stored.
    private static <T> ArrayList<T> readList(String key, Class<T> itemClass) {
        ArrayList<T> list = read(key, listOf(itemClass));
        return list == null ? new ArrayList<T>() : list;
    }

    public static void saveOfflineSelectedCategories() {
        save("selectedCategories", shared().selectedCategories);
        save("doNotDisturb", shared().doNotDisturb);
    }

    public static void readOfflineSelectedCategories() {
        shared().selectedCategories = readList("selectedCategories", Integer.class);
        shared().doNotDisturb = Boolean.TRUE.equals(read("doNotDisturb", Boolean.class));
    }

    public static void readOfflineMyEventsList() { shared().myEventsList = readList("myEventsList", ContentsListItemModel.class); }

    public static void saveOfflineContentsList() { save("contentsList", shared().contentsList); }

    public static void readOfflineContentsList() { shared().contentsList = readList("contentsList", ContentsListItemModel.class); }

    public static void readOfflineMyContentsList() { shared().myContentsList = readList("myContentsList", ContentsListItemModel.class); }

    public static void readOfflineLoyaltyPointsList() { shared().loyaltyPointsList = readList("loyaltyPointsList", LoyaltyModel.class); }

    public static void readOfflineProfilesList() {
        shared().profilesList = readList("profilesList", ProfileModel.class);
        shared().pendingProfilesList = read("pendingProfilesList", listOf(ProfileModel.class));
    }

    public static void saveOfflineURLContentsList() { save("urlContentsList", shared().urlContentsList); }

    public static void readOfflineURLContentsList() { shared().urlContentsList = readList("urlContentsList", ContentsListItemModel.class); }

    public static void saveOfflinePushToken() { save("pushToken", shared().pushToken); }

    public static void readOfflinePushToken() { shared().pushToken = read("pushToken", String.class); }

    public static void saveOfflineWelcomeContentDisplayed() { save("welcomeContentDisplayed", shared().welcomeContentDisplayed); }

    public static void readOfflineWelcomeContentDisplayed() {
        shared().welcomeContentDisplayed = Boolean.TRUE.equals(read("welcomeContentDisplayed", Boolean.class));
    }

    /**
     * engRules go under APILogic's own "engRules" setting, as a JSON string of the ';'-joined rules.
     */
    public static void saveOfflineDevice() {
        Main main = shared();
        save("deviceID", main.deviceID);
        save("profileLabels", main.profileLabels);
        save("engRules", main.engRules == null ? null : TextUtils.join(";", main.engRules));
    }

    public static void readOfflineDevice() {
        Main main = shared();
        Long id = read("deviceID", Long.class);
        main.deviceID = id == null ? 0L : id;
        main.profileLabels = read("profileLabels", listOf(String.class));
        String rules = read("engRules", String.class);
        main.engRules = rules == null ? null : Arrays.asList(rules.split(";"));
    }

    public static void saveOfflineCurrentLayoutConfig() { save("currentLayoutConfigID", shared().currentLayoutConfigID); }

    public static void readOfflineCurrentLayoutConfig() {
        Long id = read("currentLayoutConfigID", Long.class);
        shared().currentLayoutConfigID = id == null ? 0 : id;
    }

    public static void saveOfflineWLSSettings() {
        Main main = shared();
        save("NOTIFICATION_BLOCK_TIME", main.NOTIFICATION_BLOCK_TIME);
        save("welcomeContent", main.welcomeContent);
        save("categories", main.categories);
        save("sidebarItems", main.sidebarItems);
        save("homeCampaignSpot", main.homeCampaignSpot);
        save("layoutConfigs", main.layoutConfigs);
    }

    public static void readOfflineWLSSettings() {
        Main main = shared();
        Integer blockTime = read("NOTIFICATION_BLOCK_TIME", Integer.class);
        if (blockTime != null) main.NOTIFICATION_BLOCK_TIME = blockTime;
        main.welcomeContent = read("welcomeContent", ContentModel.class);
        main.categories = read("categories", CategoryModel[].class);
        main.sidebarItems = read("sidebarItems", SidebarItemModel[].class);
        main.homeCampaignSpot = read("homeCampaignSpot", SpotModel.class);
        main.layoutConfigs = read("layoutConfigs", WLSLayoutConfigModel[].class);
    }

    public static void saveOfflineLabeledContents() { save("labeledContents", shared().labeledContents); }

    public static void readOfflineLabeledContents() { shared().labeledContents = read("labeledContents", ContentModel[].class); }

    public static void saveOfflineModules() { save("modules", shared().modules); }

    public static void readOfflineModules() { shared().modules = read("modules", listOf(String.class)); }

    public static void saveOfflineEvents() { save("dbEvents", shared().dbEvents); }

    public static void readOfflineEvents() { shared().dbEvents = read("dbEvents", EventModel[].class); }

    public static void saveOfflineBeacons() { save("dbBeacons", shared().dbBeacons); }

    public static void readOfflineBeacons() { shared().dbBeacons = read("dbBeacons", BeaconModel[].class); }

    public static void saveOfflineWifis() { save("dbWifis", shared().dbWifis); }

    public static void readOfflineWifis() { shared().dbWifis = read("dbWifis", WifiModel[].class); }

    public static void saveOfflineGeofences() { save("dbGeofences", shared().dbGeofences); }

    public static void readOfflineGeofences() { shared().dbGeofences = read("dbGeofences", GeofenceModel[].class); }

    public static void saveOfflineBarcodes() { save("dbBarcodes", shared().dbBarcodes); }

    public static void readOfflineBarcodes() { shared().dbBarcodes = read("dbBarcodes", BarcodeModel[].class); }

    // Users keep their info content only through this Gson
    public static void saveOfflineUsers() { save("dbUsers", shared().dbUsers, APIClient.shared().getGsonWithInfoContent()); }

    public static void readOfflineUsers() {
        UserModel[] users = read("dbUsers", UserModel[].class, APIClient.shared().getGsonWithInfoContent());
        shared().dbUsers = users == null ? new UserModel[0] : users;
    }

    public static void saveOfflineMaps() { save("dbMaps", shared().dbMaps); }

    public static void readOfflineMaps() {
        MapModel[] maps = read("dbMaps", MapModel[].class);
        shared().dbMaps = maps == null ? new MapModel[0] : maps;
    }

    public static void saveOfflineEndedStatsSessions() { save("endedStatsSessions", shared().endedStatsSessions); }

    public static void readOfflineEndedStatsSessions() {
        shared().endedStatsSessions = read("endedStatsSessions", listOf(StatsSessionModel.class));
    }

    public static void saveOfflineStatsSessions() {
        Main main = shared();
        save("beaconStatsSessions", main.beaconStatsSessions);
        save("wifiStatsSessions", main.wifiStatsSessions);
        save("geofenceStatsSessions", main.geofenceStatsSessions);
        save("barcodeStatsSessions", main.barcodeStatsSessions);
    }

    public static void readOfflineStatsSessions() {
        Main main = shared();
        Type type = listOf(StatsSessionModel.class);
        main.beaconStatsSessions = read("beaconStatsSessions", type);
        main.wifiStatsSessions = read("wifiStatsSessions", type);
        main.geofenceStatsSessions = read("geofenceStatsSessions", type);
        main.barcodeStatsSessions = read("barcodeStatsSessions", type);
    }

    public static void saveOfflineUserLocalityForLocation(String location, String locality) {
        Base.shared().saveLocalSetting("locality_" + location, locality);
    }

    // nullIfMissing false gives "" instead of null for an uncached location.
    public static String readOfflineUserLocalityForLocation(String location, boolean nullIfMissing) {
        String locality = Base.shared().readLocalSetting("locality_" + location);
        return locality != null || nullIfMissing ? locality : "";
    }
    //</editor-fold>
}
