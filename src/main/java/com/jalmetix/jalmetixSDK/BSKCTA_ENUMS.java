/*
 * Groups plain int constants for CTA triggers and CTA actions, used instead of Java enums.
 */
package com.jalmetix.jalmetixSDK;

/**
 * Both code sets start at 1, so values overlap. For example, 2 means full-screen tap as a trigger
 * but play sound as an action, so a value can only be read once it is known which set it belongs
 * to.
 */
public class BSKCTA_ENUMS
{
    // CTA trigger - when CTA needs to be activated
    public static final int BSK_CTATRIGGER_INIT = 1;
    public static final int BSK_CTATRIGGER_FULL_SCREEN_TAP = 2;
    public static final int BSK_CTATRIGGER_BUTTON_TAP = 3;

    // All possible CTA actions
    public static final int CTA_ACTION_BROWSER_URL = 1;
    public static final int CTA_ACTION_PLAY_SOUND = 2;
    public static final int CTA_ACTION_OPEN_MAPS = 3;
    public static final int CTA_ACTION_CALL = 4;
    public static final int CTA_ACTION_EMAIL = 5;
    public static final int CTA_ACTION_SWITCH_CONTENT = 6;
    public static final int CTA_ACTION_OPEN_STORE = 7;
    public static final int CTA_ACTION_OPEN_APP_WITH_URL_SCHEME = 8;
    public static final int CTA_ACTION_FULL_SCREEN_YOUTUBE_VIDEO = 9;
    public static final int CTA_ACTION_VIBRATE = 10;
    public static final int CTA_ACTION_OPEN_URL = 11;
}
