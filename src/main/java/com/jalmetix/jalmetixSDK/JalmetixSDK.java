/*
 * Exposes the SDK to the host app as one class of static methods that forward to shared logic
 * singletons (Main, FlowLogic, BSKAppLogic, BeaconsLogic, APILogic and the list logic classes) and
 * write settings straight into Main.shared() fields. initWithAPIKey stores the Application on
 * FlowLogic and the key on Main before BSKAppLogic.createLogic runs. Preview flows work in two
 * steps: a prepare call fills Main.shared().currentProcess or sets the FlowLogic screen, then a
 * get...Fragment call builds a new fragment. Profile edits are saved locally before the device is
 * registered.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Application;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.BroadcastingProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_profile;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BarcodesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Facade whose state lives in the logic singletons; only the delegate field is held on the
 * instance.
 */
public class JalmetixSDK
{
    /**
     * Created lazily by shared(); stays null until the first call.
     */
    private static JalmetixSDK instance = null;

    /**
     * Public and writable by the host; nothing in this class reads it.
     */
    public BSKDelegate delegate = null;

    /**
     * Private, so shared() is the only way to get an instance.
     */
    private JalmetixSDK() {}

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * an instance.
     */
    public static synchronized JalmetixSDK shared()
    {
        if (instance == null)
        {
            instance = new JalmetixSDK();
        }

        return instance;
    }

    //////////////////////////////// GETTERS ////////////////////////////////

    public static Boolean isDebugMode() {

        return Main.shared().debugMode;
    }

    /**
     * Returns Main's own list reference, not a copy, so changes the caller makes to it change the
     * SDK's selection.
     */
    public static ArrayList<Integer> getSelectedCategories() { return Main.shared().selectedCategories; }

    public static Boolean isSelectedCategory(Integer catID) { return Main.isSelectedCategory(catID); }

    public static Boolean isDoNotDisturbMode() { return Main.isDontDisturbMode(); }

    //////////////////////////// SETTERS ///////////////////////////////

    public static void setDebugMode(Boolean _debugMode) {

        Main.shared().debugMode = _debugMode;
    }

    /**
     * Writes a static config field, so the name applies process-wide from then on.
     */
    public static void setAppName(String _appName) { WLSConfig.BSK_APP_NAME = _appName; }

    public static void setShowNotifications(Boolean _showNotifications) { Main.shared().showNotifications = _showNotifications; }

    public static void setCollectAnalytics(Boolean _collectAnalytics) { Main.shared().collectAnalytics = _collectAnalytics; }

    public static void setRangeWifis(Boolean _rangeWifis) { Main.shared().rangeWifis = _rangeWifis; }

    public static void setRangePhysicalWebURLs(Boolean _rangePhysicalWebURLs) { Main.shared().rangePhysicalWebURLs = _rangePhysicalWebURLs; }

    /**
     * Goes through Main's static setter instead of writing a field directly, unlike the flag
     * setters around it.
     */
    public static void setDoNotDisturbMode(Boolean _doNotDisturbMode) { Main.setDoNotDisturbMode(_doNotDisturbMode); }

    public static void setSelectedCategories(ArrayList<Integer> _selectedCategories) { Main.setSelectedCategories(_selectedCategories); }

    public static void setShowHeaderPinBtn(Boolean _showHeaderPinBtn)
    {
        Main.shared().showHeaderPinButton = _showHeaderPinBtn;
    }

    public static void setShowHeaderMenuBtn(Boolean _showHeaderMenuBtn)
    {
        Main.shared().showHeaderMenuButton = _showHeaderMenuBtn;
    }

    public static void setShowHeadeShareBtn(Boolean _showHeaderShareBtn)
    {
        Main.shared().showHeaderShareButton = _showHeaderShareBtn;
    }

    public static void setAutoCommunicationStates(Boolean _autoCommunicationStates)
    {
        Main.shared().autoCommunicationStates = _autoCommunicationStates;
    }

    /////////////////////////////////// EVENTS / ACTIONS ///////////////////////////////////

    public static void initWithAPIKey(Application application, String apiKey)
    {
        // Either argument being null stops initialisation with an IllegalStateException whose
        // message uses the SDK name.
        if(application == null || apiKey == null)
        {
            throw new IllegalStateException("Error initializing " + WLSConfig.BSK_SDK_NAME);
        }

        // Application and key are stored before createLogic runs, so they are already set when the
        // logic is created.
        FlowLogic.shared().BSK_app = application;
        Main.shared().wlsApiKey = apiKey;
        Main.shared().isBootstrapMode = true;

        BSKAppLogic.createLogic();
    }

    public static void setNearbyMode(Boolean active)
    {
        // A null argument throws NullPointerException when it is unboxed; true selects the nearby
        // screen, false the list screen.
        if (active)
        {
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY);
        }
        else
        {
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        }
    }

    /////////////////////////////////// CONTENT & URL ///////////////////////////////////

    public static void showCurrentContentView() {

        BSKMainActivityLogic.segueToContent();
    }

    public static Fragment getCurrentContentFragment() {

        ThemeFragmentBase fragment = null;

        // Returns null when there is no current process or it has no content, so callers must
        // check for null.
        if( Main.shared().currentProcess == null || Main.shared().currentProcess.content == null )
        {
            return fragment;
        }

        // The switching flag is raised only when a fragment is actually going to be built.
        FlowLogic.shared().isContentSwitching = true;

        // The cast throws ClassCastException if Main returns a Fragment that does not extend
        // ThemeFragmentBase.
        fragment = (ThemeFragmentBase) Main.getThemeContentFragment();

        return fragment;
    }

    public static void showCurrentURLContentView() {
        BSKMainActivityLogic.segueToURLContent();
    }

    public static Fragment getCurrentURLContentFragment() {
        Fragment fragment = null;
        // A null URL content, a null URL or an empty URL all give a null result.
        if( Main.shared().currentURLContent == null || Main.shared().currentURLContent.url == null || Main.shared().currentURLContent.url.isEmpty() )
        {
            return fragment;
        }

        // A new fragment is created on every call and gets no arguments here.
        fragment = new ThemeFragment_url();

        return fragment;
    }

    /**
     * @brief handle manually scanned barcode
     * */
    public static Boolean handleScannedBarcodeWithCode(String code)
    {
        // Returns the Boolean result of BarcodesLogic for the given code.
        return BarcodesLogic.shared().didDetermineBarcode(code);
    }

    public static void showBarcodeScannerView()
    {
    }

    public static Fragment getBarcodeScannerFragment()
    {
        // Each call returns a new scanner fragment that the host must attach itself.
        Fragment fragment = new BarcodeScanFragment();

        return fragment;
    }

    /////////////////////////////////// CONTENTS LIST ///////////////////////////////////

    public static void contentListItem_prepareView(BSKContentsListItem item)
    {
        // A null item is ignored and nothing changes.
        if (item == null) return;

        // Only the content branch fills this model; the URL branch never uses it.
        CurrentProcessModel processModel = new CurrentProcessModel();

        if (item.isURLContent())
        {
            // The URL item must already be in the URL list with a non-null URL, or the method
            // returns without previewing.
            ContentsListItemModel processItemModel =
                    URLContentsListLogic.findItemWithURL(item.urlContent.url);
            if (processItemModel == null || processItemModel.urlContent == null ||
                    processItemModel.urlContent.url == null) return;

            // This branch sets no screen and no process; the preview is left to
            // URLContentsListLogic.
            URLContentsListLogic.previewURLContentsListItem(item.urlContent.url);
        }
        else
        {
            // Content items are found by content ID; if none is stored, or it has no content,
            // nothing is shown.
            ContentsListItemModel processItemModel =
                    ContentsListLogic.findItemWithContentID(item.content.ID);
            if (processItemModel == null || processItemModel.content == null) return;

            // Uses the stored list item's content, not the caller's object, and attaches the
            // loyalty entry found by its loyaltyID.
            processModel.content = processItemModel.content;
            processModel.loyalty = Main.getLoyaltyPointsItemWithID(processItemModel.content.loyaltyID);

            // The preview screen is set before showUserContent runs, so that call runs with the
            // preview screen already current.
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
            ContentLogic.shared().showUserContent(processModel,
            true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
        }
    }

    public static BSKContentsListItem contentsListItem_findForContent(BSKContent content)
    {
        // content is dereferenced without a null check, so a null argument throws
        // NullPointerException.
        ContentsListItemModel processItemModel =
                ContentsListLogic.findItemWithContentID(content.ID);
        if (processItemModel == null || processItemModel.content == null) return null;

        // Converts the stored model into the public list item type.
        return processItemModel.objBSKContentsListItem();
    }

    public static BSKContentsListItem contentsListItem_findForURL(String url)
    {
        ContentsListItemModel processItemModel =
                URLContentsListLogic.findItemWithURL(url);
        // Only stored items that carry URL content count as a match.
        if (processItemModel == null || processItemModel.urlContent == null) return null;

        return processItemModel.objBSKContentsListItem();
    }

    public static BSKVenue contentsListItem_getVenue(BSKContent content)
    {
        if (content == null) return null;

        ContentsListItemModel processItemModel =
                ContentsListLogic.findItemWithContentID(content.ID);
        if (processItemModel == null) return null;

        // A venue comes only from the content's user; an item without content or user gives null.
        if (processItemModel.content != null && processItemModel.content.user != null)
        {
            return processItemModel.content.user.objBSKVenue();
        }

        return null;
    }

    public static Boolean contentsListItem_togglePinned(BSKContentsListItem item)
    {
        // Returns false for a null item or one missing its URL content or content; otherwise it
        // returns the toggle result from the list logic.
        if (item == null) return false;

        if (item.isURLContent())
        {
            if (item.urlContent == null) return false;
            return URLContentsListLogic.toggleItemPinned(item.urlContent.url);
        }
        else
        {
            if (item.content == null) return false;
            return ContentsListLogic.toggleItemPinned(item.content.ID);
        }
    }

    public static void contentsListItem_remove(BSKContentsListItem item)
    {
        if (item == null) return;

        // URL items are removed by URL and content items by content ID; a missing part makes the
        // call do nothing.
        if (item.isURLContent())
        {
            if (item.urlContent == null) return;
            URLContentsListLogic.removeItemWithURL(item.urlContent.url);
        }
        else
        {
            if (item.content == null) return;
            ContentsListLogic.removeItemWithContentID(item.content.ID);
        }
    }

    public static ArrayList<BSKContentsListItem> getPinnedContentsListItems()
    {
        // Each list getter returns whatever Main's matching BSK_ builder produces.
        ArrayList<BSKContentsListItem> items = Main.BSK_PinnedContentsListItems();
        return items;
    }

    public static ArrayList<BSKContentsListItem> getAllContentsListItems()
    {
        ArrayList<BSKContentsListItem> items = Main.BSK_AllContentsListItems();
        return items;
    }

    public static ArrayList<BSKContentsListItem> getLoyaltyContentsListItems()
    {
        ArrayList<BSKContentsListItem> items = Main.BSK_LoyaltyContentsListItems();
        return items;
    }

    public static ArrayList<BSKContentsListItem> getURLContentsListItems()
    {
        ArrayList<BSKContentsListItem> items = Main.BSK_URLContentsListItems();
        return items;
    }

    public static BSKLoyalty getLoyaltyForContent(BSKContent content)
    {
        // A loyaltyID of zero or less counts as none, so null is returned without a lookup.
        if (content == null || content.loyaltyID <= 0) return null;

        LoyaltyModel model = Main.getLoyaltyPointsItemWithID(content.loyaltyID);
        if (model == null) return null;

        return model.objBSKLoyalty();
    }

    /**
     * @brief VALID VALUES:
     * - birthyear: 0 for skipped value
     * - gender: JalmetixSDK.BSKPROFILE_GENDER_MALE or JalmetixSDK.BSKPROFILE_GENDER_FEMALE
     * - interests: array with all categories
     */
    public static void setUserProfile(int gender, int birthYear, ArrayList<Integer> interests)
    {
        // check year
        if(birthYear < 1900 || birthYear > Calendar.getInstance().get(Calendar.YEAR)) birthYear = 0;

        // set year (or null)
        if(birthYear > 0)
        {
            // The year is kept as a Date parsed from its digits, e.g. 1985 becomes "1985", which
            // parses to 1 January 1985 at midnight in the default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);

            try
            {
                // The profile is created before parsing, so it exists even if parsing fails.
                if(Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();

                // A ParseException is swallowed and leaves the previous birthDate in place.
                Main.shared().currentProfile.birthDate = formatter.parse(String.valueOf(birthYear));
            }
            catch(ParseException e) { }
        }
        else
        {
            // A year outside 1900 to the current year was reset to 0 above, so it ends up here and
            // clears the birth date.
            if(Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();

            Main.shared().currentProfile.birthDate = null;
        }

        // Gender must lie between the two constants. Otherwise the method returns after birthDate
        // has changed in memory but before anything is saved; e.g. gender 0 with year 1990 sets
        // the date but skips saving, categories and registration.
        if(gender < BSKPROFILE_GENDER_MALE) return;
        if(gender > BSKPROFILE_GENDER_FEMALE) return;

        // currentProfile cannot be null here, because both year branches create it when missing.
        Main.shared().currentProfile.gender = gender;

        // The profile is saved before the categories are set and before FlowLogic registers the
        // device.
        Main.saveLocalProfile();

        Main.setSelectedCategories(interests);

        FlowLogic.shared().registerDevice();
    }

    public static void registerUser(String name, String surname, String email)
    {
        // Null names or email are stored as given; registration goes through APILogic, not
        // FlowLogic.
        if(Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();

        Main.shared().currentProfile.name = name;
        Main.shared().currentProfile.surname = surname;
        Main.shared().currentProfile.email = email;

        Main.saveLocalProfile();

        APILogic.shared().registerDevice();
    }

    public static void signOutUser()
    {
        // The old profile object is cleared field by field before it is replaced, so anything
        // still holding it, such as a process from profile_prepareForPreview(), sees empty fields.
        if(Main.shared().currentProfile != null)
        {
            Main.shared().currentProfile.name = null;
            Main.shared().currentProfile.surname = null;
            Main.shared().currentProfile.email = null;
            Main.shared().currentProfile.company = null;
            Main.shared().currentProfile.phone = null;
            Main.shared().currentProfile.www = null;
            Main.shared().currentProfile.imgFile = null;
            Main.shared().currentProfile.setProfileImage(null);
        }

        // A fresh profile replaces the cleared one and is saved, so gender, birth date and image
        // path also return to ProfileModel's defaults.
        Main.shared().currentProfile = new ProfileModel();

        Main.saveLocalProfile();

        // The device ID is reset to 0L before saveOfflineDevice stores the device state.
        Main.shared().deviceID = 0L;

        Main.saveOfflineDevice();
    }

    //////////////////////////////////////////////////////////////////////


    public static void triggerCampaignWithID(long ID)
    {
        // The campaign is requested through the API.
        APILogic.shared().getCampaign(ID);
    }

    public static void triggerContentWithID(long ID)
    {
        // Content already in the contents list is previewed locally; otherwise it is fetched
        // through APILogic.
        ContentsListItemModel contentM = ContentsListLogic.findItemWithContentID(ID);
        if(contentM == null || contentM.content == null)
        {
            APILogic.shared().getContent(ID);
        }
        else
        {
            // contentFromID is recorded only in the local branch, not when the content has to be
            // fetched.
            Main.shared().contentFromID = contentM.content.ID;

            BSKContentsListItem contentItem = contentM.objBSKContentsListItem();
            // Round-trips through contentListItem_prepareView, which looks the same content ID up
            // again before previewing.
            contentListItem_prepareView(contentItem);
        }
    }

    /////////////////////////////////// PERMISSIONS ///////////////////////////////////

    public static void locationPermissionsGranted() {

        BSKAppLogic.locationPermissionsGranted();
    }

    public static void IOPermissionsGranted() {

        BSKAppLogic.IOPermissionsGranted();
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Permission results are forwarded unchanged to BSKAppLogic.
        BSKAppLogic.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static Boolean shouldBreakOnBackPressed() {
        // Returns BSKMainActivityLogic's decision on whether the host should stop handling the
        // back press.
        return BSKMainActivityLogic.onBackPressedLogic();
    }

    public static void openAppSettingsForLocationPermissions()
    {
        // Clearing the pending flag lets requestLocationPermissions ask again after the user comes
        // back from settings.
        BSKAppLogic.shared().locationPermissionsPending = false;
        Base.openPhoneAppSettings(FlowLogic.shared().BSK_mainActivity);
    }

    public static void requestLocationPermissions()
    {
        // Nothing is requested without a main activity, when the permissions are already held, or
        // while an earlier request is pending.
        if(FlowLogic.shared().BSK_mainActivity == null) return;

        if(Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) return;

        if(BSKAppLogic.shared().locationPermissionsPending) return;

        // Uses request code 2 with the location permission set from BeaconsLogic.
        ActivityCompat.requestPermissions(
                FlowLogic.shared().BSK_mainActivity,
                BeaconsLogic.LOCATION_PERMISSIONS,
                2);

        // Marked pending after the request so that repeated calls do not stack dialogs.
        BSKAppLogic.shared().locationPermissionsPending = true;
    }

    public static void requestIOPermissions() { BSKAppLogic.requestIOPermissions(); }

    /**
     * The overload with editedLS passes the flag through; the other calls BeaconsLogic's
     * no-argument version.
     */
    public static Boolean determineLocationServicesScreen(Boolean editedLS) { return BeaconsLogic.determineLocationServicesScreen(editedLS); }

    public static Boolean determineLocationServicesScreen() { return BeaconsLogic.determineLocationServicesScreen(); }

    public static void showBroadcastingProfileView()
    {
    }

    public static Fragment getBroadcastingProfileFragment()
    {
        // A new fragment is returned on each call.
        Fragment fragment = new BroadcastingProfileFragment();
        return fragment;
    }

    /**
     * These bounds are public and not final, so reassigning them changes the range that
     * setUserProfile accepts.
     */
    public static int BSKPROFILE_GENDER_MALE = 1;
    public static int BSKPROFILE_GENDER_FEMALE = 2;

    public static void setUserProfile(BSKProfile profile, ArrayList<Integer> interests)
    {
        // A null profile is ignored. Unlike the int overload, fields are copied with no year or
        // gender check, and deviceID is not copied.
        if(profile == null) return;

        if(Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();

        Main.shared().currentProfile.birthDate = profile.birthDate;
        Main.shared().currentProfile.gender = profile.gender;
        Main.shared().currentProfile.name = profile.name;
        Main.shared().currentProfile.surname = profile.surname;
        Main.shared().currentProfile.email = profile.email;
        Main.shared().currentProfile.company = profile.company;
        Main.shared().currentProfile.phone = profile.phone;
        Main.shared().currentProfile.www = profile.www;
        Main.shared().currentProfile.imgFile = profile.imgFile;
        Main.shared().currentProfile.imgPath = profile.imgPath;

        // Same order as the other overload: save, set categories, then register the device through
        // FlowLogic.
        Main.saveLocalProfile();

        Main.setSelectedCategories(interests);

        FlowLogic.shared().registerDevice();
    }

    public static void showProfilePreviewView()
    {
    }

    public static Fragment getProfilePreviewFragment()
    {
        Fragment fragment = new ThemeFragment_profile();

        return fragment;
    }

    public static void profile_prepareForPreview()
    {
        // Does nothing without a profile. The process points at the live profile object, not a
        // copy, so later edits to it show in the preview.
        if(Main.shared().currentProfile == null) return;

        CurrentProcessModel process = new CurrentProcessModel();

        process.profile = Main.shared().currentProfile;

        Main.shared().currentProcess = process;

        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW);
    }

    public static void profile_prepareForPreview(BSKProfile profile)
    {
        // Allocated before the null check; a null profile returns before the copy is used.
        ProfileModel profileM = new ProfileModel();

        if(profile == null) return;

        // Unlike setUserProfile, this copy keeps the deviceID, so the preview can belong to
        // another device.
        profileM.deviceID = profile.deviceID;
        profileM.gender = profile.gender;
        profileM.birthDate = profile.birthDate;
        profileM.name = profile.name;
        profileM.surname = profile.surname;
        profileM.email = profile.email;
        profileM.phone = profile.phone;
        profileM.company = profile.company;
        profileM.www = profile.www;
        profileM.imgPath = profile.imgPath;
        profileM.imgFile = profile.imgFile;

        CurrentProcessModel process = new CurrentProcessModel();

        process.profile = profileM;

        Main.shared().currentProcess = process;

        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW);
    }

    public static void profile_startBroadcasting()
    {
        // to screen...
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_BROADCASTING_PROFILE);

        // Advertises the broadcasting profile's device ID when one is set, or else this device's
        // own ID.
        long deviceID = (FlowLogic.shared().broadcastingProfile == null) ? Main.shared().deviceID :
                FlowLogic.shared().broadcastingProfile.deviceID;

        BeaconsLogic.shared().startAdvProfileData(deviceID);
    }

    public static void profile_stopBroadcasting()
    {
        // Clearing the profile makes the next profile_startBroadcasting fall back to this device's
        // ID.
        FlowLogic.shared().broadcastingProfile = null;

        BeaconsLogic.shared().stopAdvProfileData();
    }

    public static void setScanForProfilesMode(Boolean active)
    {
        // Only sets the flag; no scan is started or stopped here.
        FlowLogic.shared().scanProfilesMode = active;
    }

    public static ArrayList<BSKProfile> getAddedProfileListItems()
    {
        ArrayList<BSKProfile> items = Main.BSK_AddedProfileListItems();
        return items;
    }

    public static ArrayList<BSKProfile> getPendingProfileListItems()
    {
        ArrayList<BSKProfile> items = Main.BSK_PendingProfileListItems();
        return items;
    }

    public static void removeAddedProfileListItemWithDeviceID(long deviceID)
    {
        // Added and pending profiles are separate lists in Main, each addressed by device ID.
        Main.removeProfileListItemWithDeviceID(deviceID);
    }

    public static void removePendingProfileListItemWithDeviceID(long deviceID)
    {
        Main.removePendingProfileListItemWithDeviceID(deviceID);
    }

    public static BSKProfile getPendingProfileListItemWithDeviceID(long deviceID)
    {
        BSKProfile profile = Main.BSK_GetPendingProfileListItemWithDeviceID(deviceID);
        return profile;
    }

    public static BSKProfile getAddedProfileListItemWithDeviceID(long deviceID)
    {
        BSKProfile profile = Main.BSK_GetAddedProfileListItemWithDeviceID(deviceID);
        return profile;
    }

    public static void addPendingProfileToAddedProfilesList(long deviceID)
    {
        // Passes the device ID to Main.addPendingProfileToProfilesList, which handles the pending
        // and added lists.
        Main.addPendingProfileToProfilesList(deviceID);
    }

    public static Fragment getNearbyMapFragment()
    {
        // A new map fragment is returned on each call.
        Fragment mapFragment = new NearbyMapFragment();

        return mapFragment;
    }

    public static void setAllowBackgroundMode(Boolean allowBackgroundMode)
    {
        Main.shared().allowBackgroundMode = allowBackgroundMode;
    }

    public static void setAllowRemoteNotifications(Boolean allow)
    {
        // getDeviceToken is called whether allow is true or false.
        Main.shared().allowRemoteNotifications = allow;

        BSKAppLogic.getDeviceToken();
    }

    public static void initRegionsForBeacons()
    {
        // Beacon region setup and ranging are forwarded unchanged to BeaconsLogic.
        BeaconsLogic.shared().initRegionsForBeacons();
    }

    public static void stopRangingBeacons()
    {
        BeaconsLogic.shared().stopRangingBeacons();
    }

    public static void startRangingBeacons()
    {
        BeaconsLogic.shared().startRangingBeacons();
    }

    public static Context getContext()
    {
        // The context comes from BSKAppLogic.
        return BSKAppLogic.getContext();
    }

    public static Boolean shouldStartBeacons()
    {
        // Returns BeaconsLogic's decision on whether beacons should start.
        return BeaconsLogic.shouldStartBeacons();
    }
}
