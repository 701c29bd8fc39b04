/*
 * Links a spot to a loyalty, with the JSON key add_points read into addPoints.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

public class LoyaltySpotModel {

    @SerializedName(value = "add_points")
    public int addPoints;

    // ----------------------------------------------

    public LoyaltyModel loyalty;

    // ------------------------------------------------------------------

}
