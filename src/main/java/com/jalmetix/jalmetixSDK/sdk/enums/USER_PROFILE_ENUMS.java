/*
 * Integer codes for profile gender, 1 and 2, and age bracket, 1 to 6. The sets overlap, so 1 means
 * male or children depending on the field read.
 */
package com.jalmetix.jalmetixSDK.sdk.enums;

public class USER_PROFILE_ENUMS {
    public static final int USER_PROFILE_GENDER_MALE = 1;
    public static final int USER_PROFILE_GENDER_FEMALE = 2;

    public static final int USER_PROFILE_AGE_CHILDREN = 1;
    public static final int USER_PROFILE_AGE_TEENAGERS = 2;
    public static final int USER_PROFILE_AGE_YOUNG = 3;
    public static final int USER_PROFILE_AGE_ADULTS = 4;
    public static final int USER_PROFILE_AGE_MATURE = 5;
    public static final int USER_PROFILE_AGE_PENSIONERS = 6;
}
