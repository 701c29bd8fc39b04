/*
 * Wifi spot as received from JSON, with its content, loyalty and event data. objBSKWifi passes a
 * subset of it to the public BSKWifi type, copying ID, name, SSID, BSSID, owner and prime flag but
 * not the ranges, action type or content.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKWifi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WifiModel
{
//	Model class for a Wifi object
	
	@SerializedName("id")
	public long ID;
	@SerializedName("user_id")
	public long userID;
	public String name;
	public String ssid;
	public String bssid;
	public int notif_range;
	public int stats_range;
	public int action_type;
	public ContentModel content;
	@SerializedName("loyalty_spot")
	public LoyaltySpotModel loyaltySpot;
	public List<ContentExtModel> ext_contents;
	public Boolean is_prime_campaign;
	public EventModel event;
	
	public BSKWifi objBSKWifi()
	{
		BSKWifi output = new BSKWifi();
		
		output.ID = this.ID;
		output.name = this.name;
		output.ssid = this.ssid;
		output.bssid = this.bssid;
		output.userID = this.userID;
		output.is_prime_campaign = this.is_prime_campaign;
		
		return output;
	}
}
