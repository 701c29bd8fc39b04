/*
 * Holds a content together with the constraints attached to it in JSON: days, a from/to time pair,
 * profile ages, genders and label ids, and eng_rules. Snake-case keys are mapped via
 * SerializedName.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ContentExtModel {

    public String[] days;
    public Date fromTm;
    public Date toTm;
    @SerializedName("profile_age")
    public String[] profile_ages;
    @SerializedName("profile_gender")
    public String[] profile_genders;
    @SerializedName("profile_label_ids")
    public String[] profile_labels;
    @SerializedName("eng_rules")
    public String[] eng_rules;
    public ContentModel content;
}
