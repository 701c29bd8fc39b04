/*
 * Builds one stop in a session path from a spot, copying its ID, type code and owner and starting
 * it now; endDTM stays null until the session closes the point.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StatsSessionPathPointModel 
{
	@SerializedName("id")
	public long ID;
	@SerializedName("spot_id")
	public long spotID;
	@SerializedName("spot_type")
	public long spotType;
	@SerializedName("user_id")
	public long userID;
	/**
	 * Without SerializedName, Gson uses the key "proximity"; initWithSpot leaves it 0.
	 */
	public int proximity;
	@SerializedName("start_dtm")
	public Date startDTM;
	@SerializedName("end_dtm")
	public Date endDTM;
	
	public static StatsSessionPathPointModel initWithSpot(SpotModel spot)
	{
		StatsSessionPathPointModel pPoint = new StatsSessionPathPointModel();
		
		pPoint.ID = -1;
		pPoint.spotID = spot.ID;
		pPoint.spotType = spot.type;
		pPoint.userID = spot.userID;
		pPoint.startDTM = new Date();
		pPoint.endDTM = null;
		
		return pPoint;
	}
}
