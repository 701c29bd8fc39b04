/*
 * A geofence read from JSON: a center point, a radius, an owner and a prime flag, with the
 * content, extra contents, loyalty spot and event attached to it. objBSKGeofence exports only the
 * identity, location, radius, owner and prime flag.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKGeofence;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeofenceModel {

    @SerializedName("id")
    public long ID;

    public String name;
    public double longitude;
    public double latitude;
    public float radius;

    @SerializedName("user_id")
    public long userID;

    /**
     * A boxed Boolean, so it stays null when the JSON lacks the key, and that null is passed on
     * unchanged to BSKGeofence.
     */
    public Boolean is_prime_campaign;

    // ==================================================================================

    public ContentModel content;

    public List<ContentExtModel> ext_contents;

    @SerializedName(value = "loyalty_spot")
    public LoyaltySpotModel loyaltySpot;

    public EventModel event;

    /**
     * Not filled from any renamed key, and not copied to BSKGeofence.
     */
    public float distance;

    // =================================================================================

    public BSKGeofence objBSKGeofence() {

        BSKGeofence geofence = new BSKGeofence();

        geofence.ID = this.ID;
        geofence.name = this.name;
        geofence.longitude = this.longitude;
        geofence.latitude = this.latitude;
        geofence.radius = this.radius;
        geofence.userID = this.userID;

        geofence.is_prime_campaign = this.is_prime_campaign;

        return geofence;
    }

    // ----------------------------------------------------------------------------
}
