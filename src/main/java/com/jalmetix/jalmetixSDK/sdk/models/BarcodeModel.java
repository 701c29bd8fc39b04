/*
 * Holds a barcode spot deserialized by Gson, with the "id" and "user_id" JSON keys mapped onto ID
 * and userID, and converts it to the public BSKBarcode type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKBarcode;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BarcodeModel {

    @SerializedName("id")
    public long ID;
    @SerializedName("user_id")
    public long userID;
    public String name;
    public String code;
    public int type;
    public ContentModel content;
    @SerializedName("loyalty_spot")
    public LoyaltySpotModel loyaltySpot;
    public EventModel event;
    public Boolean is_prime_campaign;
    public List<ContentExtModel> ext_contents;

    /**
     * Copies only identity, name, code, type, owner and the prime flag. Content, loyalty spot,
     * event and extended contents are not carried into the result.
     */
    public BSKBarcode objBSKBarcode() {
        BSKBarcode _tmp = new BSKBarcode();

        _tmp.ID = this.ID;
        _tmp.name = this.name;
        _tmp.code = this.code;
        _tmp.type = this.type;
        _tmp.userID = this.userID;
        _tmp.is_prime_campaign = this.is_prime_campaign;

        return _tmp;
    }
}
