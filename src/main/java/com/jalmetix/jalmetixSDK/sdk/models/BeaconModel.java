/*
 * Holds a beacon spot deserialized by Gson and converts it to the public BSKBeacon type. A beacon
 * is described by a uuid/major/minor triple and a namespaceID/instanceID pair, together with a
 * protocol code, coordinates and range and action settings. The JSON keys "id", "user_id" and
 * "loyalty_spot" are mapped onto camel-case fields.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKBeacon;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class BeaconModel {

    /**
     * Known values of the protocol field.
     */
    public static final int BEACON_PROTOCOL_IBEACON = 1;
    public static final int BEACON_PROTOCOL_EDDYSTONE = 2;

    @SerializedName("id")
    public long ID;
    @SerializedName("user_id")
    public long userID;
    public String name;
    public UUID uuid;
    public long minor;
    public long major;
    public int protocol;
    @SerializedName("namespaceID")
    public String namespaceID;
    @SerializedName("instanceID")
    public String instanceID;
    public double latitude;
    public double longitude;
    public int notif_range;
    public int action_type;
    public int stats_range;
    public ContentModel content;
    @SerializedName("loyalty_spot")
    public LoyaltySpotModel loyaltySpot;
    public EventModel event;
    public Boolean is_prime_campaign;
    public List<ContentExtModel> ext_contents;

    /**
     * Copies identifiers, protocol, coordinates and the prime flag. Notification and stats ranges,
     * action type, content, loyalty spot, event and extended contents are not carried over.
     */
    public BSKBeacon objBSKBeacon() {
        BSKBeacon _tmp = new BSKBeacon();

        _tmp.ID = this.ID;
        _tmp.name = this.name;
        _tmp.uuid = this.uuid;
        _tmp.minor = this.minor;
        _tmp.major = this.major;
        _tmp.userID = this.userID;
        _tmp.protocol = this.protocol;
        _tmp.namespaceID = this.namespaceID;
        _tmp.instanceID = this.instanceID;
        _tmp.latitude = this.latitude;
        _tmp.longitude = this.longitude;
        _tmp.is_prime_campaign = this.is_prime_campaign;

        return _tmp;
    }
}
