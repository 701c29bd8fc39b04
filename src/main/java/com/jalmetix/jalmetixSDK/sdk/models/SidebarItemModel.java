/*
 * A sidebar menu entry read from JSON. action_id and icon_id select from the action and icon
 * constant sets, actionParam carries an argument, and labels hold per-language texts. langLabel
 * picks the label matching the device language and falls back to defaultLabel when no entry
 * matches.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SidebarItemModel {

    /**
     * Action codes: 0 is an empty separator, 1 to 13 are screens, and negative values are
     * separators and controls such as share, pin, refresh and navigation.
     */
    public static final int SIDEBAR_ACTION_EMPTY_SEPARATOR = 0;

    public static final int SIDEBAR_ACTION_NEARBY = 1;
    public static final int SIDEBAR_ACTION_NEARBY_MAP = 2;
    public static final int SIDEBAR_ACTION_ALL_OFFERS = 3;
    public static final int SIDEBAR_ACTION_MY_OFFERS = 4;
    public static final int SIDEBAR_ACTION_LOYALTIES = 5;
    public static final int SIDEBAR_ACTION_URLS = 6;
    public static final int SIDEBAR_ACTION_PROFILES = 7;
    public static final int SIDEBAR_ACTION_BARCODE_SCANNER = 8;
    public static final int SIDEBAR_ACTION_SETTINGS = 9;
    public static final int SIDEBAR_ACTION_LABELED_CONTENT = 10;
    public static final int SIDEBAR_ACTION_LABELED_LIST = 11;
    public static final int SIDEBAR_ACTION_MAPS_LIST = 12;
    public static final int SIDEBAR_ACTION_EVENTS = 13;

    /**
     * Negative action and icon codes are numbered separately. For example, share is -3 as an
     * action but -2 as an icon, and a pin action (-5) has two icons, -4 and -5.
     */
    public static final int SIDEBAR_ACTION_LINE_SEPARATOR = -1;
    public static final int SIDEBAR_ACTION_MORE = -2;
    public static final int SIDEBAR_ACTION_SHARE = -3;
    public static final int SIDEBAR_ACTION_CLOSE = -4;
    public static final int SIDEBAR_ACTION_TOGGLE_PIN = -5;
    public static final int SIDEBAR_ACTION_REFRESH = -6;
    public static final int SIDEBAR_ACTION_BACK = -7;
    public static final int SIDEBAR_ACTION_FORWARD = -8;
    public static final int SIDEBAR_ACTION_TOGGLE_EVENT_ADDED = -9;
    public static final int SIDEBAR_ACTION_EVENT_EXPORT = -10;

    // =================================================================================================================================================

    public static final int SIDEBAR_ICON_EMPTY = 0;

    /**
     * Icon codes run from 0 for empty up to 26, then -1 to -11 for control icons; they are
     * compared against iconID.
     */
    public static final int SIDEBAR_ICON_NEARBY = 1;
    public static final int SIDEBAR_ICON_NEARBY_MAP = 2;
    public static final int SIDEBAR_ICON_ALL_OFFERS = 3;
    public static final int SIDEBAR_ICON_MY_OFFERS = 4;
    public static final int SIDEBAR_ICON_LOYALTIES = 5;
    public static final int SIDEBAR_ICON_URLS = 6;
    public static final int SIDEBAR_ICON_PROFILES = 7;
    public static final int SIDEBAR_ICON_BARCODE_SCANNER = 8;
    public static final int SIDEBAR_ICON_SETTINGS = 9;
    public static final int SIDEBAR_ICON_CALL = 10;
    public static final int SIDEBAR_ICON_DOTS = 11;
    public static final int SIDEBAR_ICON_EMAIL = 12;
    public static final int SIDEBAR_ICON_FACEBOOK = 13;
    public static final int SIDEBAR_ICON_GIFT = 14;
    public static final int SIDEBAR_ICON_HOUSE = 15;
    public static final int SIDEBAR_ICON_QUESTION = 16;
    public static final int SIDEBAR_ICON_SHIELD = 17;
    public static final int SIDEBAR_ICON_SHOP = 18;
    public static final int SIDEBAR_ICON_TALK = 19;
    public static final int SIDEBAR_ICON_VIDEO = 20;
    public static final int SIDEBAR_ICON_CONTENT = 21;
    public static final int SIDEBAR_ICON_PAGE = 22;
    public static final int SIDEBAR_ICON_PAGE2 = 23;
    public static final int SIDEBAR_ICON_ACCOUNT = 24;
    public static final int SIDEBAR_ICON_STAR = 25;
    public static final int SIDEBAR_ICON_EVENTS = 26;

    public static final int SIDEBAR_ICON_MORE = -1;
    public static final int SIDEBAR_ICON_SHARE = -2;
    public static final int SIDEBAR_ICON_REMOVE = -3;
    public static final int SIDEBAR_ICON_PIN = -4;
    public static final int SIDEBAR_ICON_PINNED = -5;
    public static final int SIDEBAR_ICON_REFRESH = -6;
    public static final int SIDEBAR_ICON_BACK = -7;
    public static final int SIDEBAR_ICON_FORWARD = -8;
    public static final int SIDEBAR_ICON_EVENT_ADD = -9;
    public static final int SIDEBAR_ICON_EVENT_ADDED = -10;
    public static final int SIDEBAR_ICON_EVENT_EXPORT = -11;

    // =================================================================================================================================================

    @SerializedName("action_id")
    public int actionID;

    public String actionParam;
    public String defaultLabel;
    /**
     * Each map is looked up by the keys "lang" and "label".
     */
    public List<HashMap<String, String>> labels;

    @SerializedName("icon_id")
    public int iconID;

    /**
     * A boxed Boolean that stays null when the JSON has no such key.
     */
    public Boolean isBaseItem;

    // ----------------------------------------------------------------------------------------------------------------------

    public String langLabel() {

        String result = null;

        // The two-letter language of the default locale, for example "de"; the match below ignores
        // case anyway.
        String localeLang = Locale.getDefault().getLanguage().toLowerCase();
        if (this.labels != null && this.labels.size() > 0) {

            // The first entry with a matching "lang" wins, and entries without "lang" are skipped.
            for (HashMap<String, String> labelItem : this.labels) {
                if (labelItem.get("lang") != null && labelItem.get("lang").equalsIgnoreCase(localeLang)) {
                    result = labelItem.get("label");
                    break;
                }
            }
        }
        // Also falls back when the matching entry has no "label" key. For example, on a "fr"
        // device with only "en" and "de" entries the result is defaultLabel, and it is null if
        // that is unset too.
        if (result == null) {
            result = this.defaultLabel;
        }

        return result;
    }

    // --------------------------------------------------------------------------------------------------------------------

}
