/*
 * Normalises the different spot kinds (beacon, wifi, geofence, barcode, and a beacon-backed push
 * spot) into one shape that carries a type code, IDs and the attached content. Each typed
 * constructor copies the shared fields by reference from its source model, so the SpotModel and
 * its source share the same content list, content, loyalty and event objects.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import java.util.List;

public class SpotModel 
{
//	Model class for Spots
	
	public int type;
	public long ID;
	public long userID;
	public List<ContentExtModel> ext_contents;
	public ContentModel content;
	public LoyaltySpotModel loyaltySpot;
	public Boolean is_prime_campaign;
	public EventModel event;
	
	/**
	 * These type codes are stored in type, and StatsSessionPathPointModel copies that value into
	 * its spotType.
	 */
	public static int SPOT_TYPE_BEACON = 1;
	public static int SPOT_TYPE_WIFI = 2;
	public static int SPOT_TYPE_GEOFENCE = 3;
	public static int SPOT_TYPE_PUSH = 4;
	public static int SPOT_TYPE_BARCODE = 7;
	
	/**
	 * Builds a bare spot with only ID and type; userID stays 0 and is_prime_campaign and event
	 * stay null.
	 */
	public SpotModel(long ID, int type)
	{
		this.type = type;
		this.ID = ID;
		
		ext_contents = null;
		content = null;
		loyaltySpot = null;
	}
	
	public SpotModel(BeaconModel beacon)
	{
		type = SPOT_TYPE_BEACON;
		ID = beacon.ID;
		ext_contents = beacon.ext_contents;
		content = beacon.content;
		userID = beacon.userID;
		loyaltySpot = beacon.loyaltySpot;
		is_prime_campaign = beacon.is_prime_campaign;
		event = beacon.event;
	}
	
	public SpotModel(WifiModel wifi)
	{
		type = SPOT_TYPE_WIFI;
		ID = wifi.ID;
		ext_contents = wifi.ext_contents;
		content = wifi.content;
		userID = wifi.userID;
		loyaltySpot = wifi.loyaltySpot;
		is_prime_campaign = wifi.is_prime_campaign;
		event = wifi.event;
	}
	
	public SpotModel(GeofenceModel geofence)
	{
		type = SPOT_TYPE_GEOFENCE;
		ID = geofence.ID;
		ext_contents = geofence.ext_contents;
		content = geofence.content;
		userID = geofence.userID;
		loyaltySpot = geofence.loyaltySpot;
		is_prime_campaign = geofence.is_prime_campaign;
		event = geofence.event;
	}

    public SpotModel(BarcodeModel barcode)
    {
        type = SPOT_TYPE_BARCODE;
        ID = barcode.ID;
        ext_contents = barcode.ext_contents;
        content = barcode.content;
        userID = barcode.userID;
        loyaltySpot = barcode.loyaltySpot;
        is_prime_campaign = barcode.is_prime_campaign;
        event = barcode.event;
    }

	/**
	 * Builds a push spot: the ID is the given pphySpotID rather than beacon.ID, and
	 * is_prime_campaign is not copied, so it stays null.
	 */
	public SpotModel(BeaconModel beacon, long pphySpotID)
	{
		type = SPOT_TYPE_PUSH;
		ID = pphySpotID;
		ext_contents = beacon.ext_contents;
		content = beacon.content;
		userID = beacon.userID;
		loyaltySpot = beacon.loyaltySpot;
		event = beacon.event;
	}
}
