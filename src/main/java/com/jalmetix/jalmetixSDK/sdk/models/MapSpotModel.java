/*
 * A beacon placed on a map, identified either by iBeacon UUID, major and minor or by Eddystone
 * namespace and instance IDs, with base coordinates on that map. isSame decides whether two
 * records denote the same beacon.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class MapSpotModel {

    @SerializedName("id")
    public long ID;

    public int protocol;

    public UUID uuid;

    public long major;
    public long minor;

    @SerializedName("namespaceID")
    public String namespaceID;

    @SerializedName("instanceID")
    public String instanceID;

    public double baseX;
    public double baseY;

    /**
     * transient, so it is not read from JSON and must be set by other code.
     */
    public transient long mapID;

    // -------------------------------------------------------------------------------------------------------------------

    public MapSpotModel() {
    }

    // -------------------------------------------------------------------------------------------------------------------

    public Boolean isSame(MapSpotModel other) {

        if(other == null) {
            return false;
        }

        // Spots with different protocols are never the same.
        if(this.protocol != other.protocol) {
            return false;
        }

        // 1 = iBeacon, 2 = Eddystone
        if(this.protocol == 1) {

            // Requires this.uuid to be non-null; a null other.uuid simply makes equals return
            // false.
            if(this.uuid.equals(other.uuid) && this.minor == other.minor && this.major == other.major) {
                return true;
            } else {
                return false;
            }

        } else if(this.protocol == 2) {

            // Both spots' IDs get a "0x" prefix when it is missing and are then compared
            // ignoring case, so "ab12" matches "0xAB12".
            String l_namespaceID = this.namespaceID;
            String l_instanceID = this.instanceID;
            // This spot's IDs must be non-null. The other spot's IDs may be null: they stay null,
            // and equalsIgnoreCase(null) returns false.
            if(!l_namespaceID.startsWith("0x")) {
                l_namespaceID = "0x"+this.namespaceID;
            }
            if(!l_instanceID.startsWith("0x")) {
                l_instanceID = "0x"+this.instanceID;
            }
            String o_namespaceID = other.namespaceID;
            String o_instanceID = other.instanceID;
            if(o_namespaceID != null && !o_namespaceID.startsWith("0x")) {
                o_namespaceID = "0x"+other.namespaceID;
            }
            if(o_instanceID != null && !o_instanceID.startsWith("0x")) {
                o_instanceID = "0x"+other.instanceID;
            }

            if(l_namespaceID.equalsIgnoreCase(o_namespaceID) && l_instanceID.equalsIgnoreCase(o_instanceID)) {
                return true;
            } else {
                return false;
            }

        }

        // Any protocol other than 1 or 2 never matches.
        return false;
    }

    //-------------------------------------------------------------------------------------------------------------------

}
