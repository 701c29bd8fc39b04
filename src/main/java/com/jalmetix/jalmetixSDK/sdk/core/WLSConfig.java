package com.jalmetix.jalmetixSDK.sdk.core;

/**
 * Build-time settings of the app. BSK_APP_NAME alone can change at run time (JalmetixSDK.setAppName).
 */
public class WLSConfig {
    // false: the app build, driven through mainActivityDelegate instead of BSKDelegate callbacks
    public static final boolean BSKIS_SDK = false;
    public static final boolean BSK_IS_WLS = true;
    public static final String BSK_SDK_NAME = "JalmetixSDK";
    public static String BSK_APP_NAME = "Jalmetix";
    public static final String BSK_APP_BUNDLE = "com.jalmetix.jalmetix";
    public static final String BSKBASE_COLOR = "#1565C0";

    // Asset base names: assets/fonts/<name>.ttf
    public static final String BSKFONT_REGULAR = "bsk_regular";
    public static final String BSKFONT_SEMIBOLD = "bsk_semibold";
    public static final String BSKFONT_LIGHT = "bsk_light";
    public static final String BSKFONT_BLACK = "bsk_black";

    public static final String BSKPRIVACY_POLICY_LINK = "https://jalmetix.example/privacy";
    public static final String BSKTERMS_LINK = "https://jalmetix.example/terms";
    // Share links are <domain>/c/<contentID>; "" turns them off
    public static final String BSKUNIVERSAL_LINK_SHARE_DOMAIN = "https://jalmetix.example";
    // Replaced by the profile name in personalized offers
    public static final String BSKPO_REGISTER_NAME_TAG = "{name}";

    // Ranging cycles: outside results before leaving a spot, results without a new spot before slower scans
    public static final int BSKOUT_COUNTER_MAX = 3;
    public static final int BSKOLD_COUNTER_MAX = 5;
    // Seconds a URL head is reused
    public static final int BSKPHYSICAL_WEB_BLOCK_TIME = 60;
    public static final int BSKPHYSICAL_WEB_OUT_COUNTER_MAX = 3;
    // Metres around the current location shown on the map; 0 = no limit
    public static final int G_MAP_NEARBY_RANGE = 0;

    public static final boolean BSKHAS_INDOOR_MAPS_MODULE = true;
    public static final boolean BSKHAS_NAVIGATE_TO_VENUE_MODULE = true;
    public static final boolean BSKHAS_PERSONALIZED_OFFERS_MODULE = true;
    public static final boolean BSKHAS_PHYSICAL_WEB_MODULE = true;
    public static final boolean BSKHAS_PROFILES_LIST_MODULE = true;
    public static final boolean BSKHAS_PROFILE_IMAGE_MODULE = true;
    public static final boolean BSKHAS_REGISTER_MODULE = true;
    public static final boolean BSKHAS_SHARE_MODULE = true;
    public static final boolean BSKHAS_SPOTS_DETECTED_SCREEN = true;
    public static final boolean BSKHAS_LAYOUTS_LIST_SCREEN = true;
    public static final boolean BSKREGISTER_MANDATORY = false;
    public static final boolean CATEGORIES_USE_LIST = true;

    // Lists drill down category -> town -> venue
    public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTCAT = true;
    public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTTOWN = true;
    public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTUSER = true;
    public static final boolean BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT = true;
    public static final boolean BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN = true;
    public static final boolean BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER = true;
    public static final boolean BSKUSE_LOYALTIES_LISTCURRENTCAT = true;
    public static final boolean BSKUSE_LOYALTIES_LISTCURRENTTOWN = true;
    public static final boolean BSKUSE_LOYALTIES_LISTCURRENTUSER = true;
    public static final boolean BSKUSE_MYOFFERS_LISTCURRENTCAT = true;
    public static final boolean BSKUSE_MYOFFERS_LISTCURRENTTOWN = true;
    public static final boolean BSKUSE_MYOFFERS_LISTCURRENTUSER = true;

    public static final boolean BSKALLOFFERS_LISTALLOW_SEARCH = true;
    public static final boolean BSKALLOFFERS_LISTSORT_BYDISTANCE = true;
    public static final boolean BSKCUSTOMOFFERS_LISTALLOW_SEARCH = true;
    public static final boolean BSKCUSTOMOFFERS_LISTSORT_BYDISTANCE = true;
    public static final boolean BSKMYOFFERS_LISTALLOW_SEARCH = true;
    public static final boolean BSKMYOFFERS_LISTSORT_BYDISTANCE = true;
    public static final boolean BSKLOYALTIES_LISTALLOW_SEARCH = true;
    public static final boolean BSKLOYALTIES_LISTSORT_BYDISTANCE = true;
    public static final boolean BSKEVENTS_LISTALLOW_SEARCH = true;
    public static final boolean BSKEVENTS_LISTSORT_BYSTARTDTM = true;
    public static final boolean BSKMAPSLIST_LISTALLOW_SEARCH = true;
    public static final boolean BSKMAPSLIST_LISTSORT_BYDISTANCE = true;
}
