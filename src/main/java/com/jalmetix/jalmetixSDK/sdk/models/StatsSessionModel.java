/*
 * Records a stats session. startWithSpots opens it with one path point per spot, each stamped with
 * the current time, and closeSession stamps every point and the session end before handing the
 * session to Main. The SerializedName annotations give Gson its snake_case keys.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class StatsSessionModel 
{
//	Model class for a stats session
	
	@SerializedName("id")
	public long ID;
	@SerializedName("device_id")
	public long deviceID;
	@SerializedName("spot_type")
	public long spotType;
	@SerializedName("user_id")
	public long userID;
	@SerializedName("start_dtm")
	public Date startDTM = null;
	@SerializedName("end_dtm")
	public Date endDTM = null;
	@SerializedName("path_points")
	public ArrayList<StatsSessionPathPointModel> sessionPath;
	
	public static StatsSessionModel startWithSpots(ArrayList<SpotModel> spots, int spotType)
	{
		StatsSessionModel output = new StatsSessionModel();
		
		// Null or empty input yields a blank session: spotType and IDs stay 0, and startDTM and
		// sessionPath stay null.
		if (spots == null || spots.isEmpty())
			return output;
		
		output.spotType = spotType;
		output.deviceID = Main.shared().deviceID;
		// The owner is taken from the first spot only; the userID values of later spots are not
		// checked.
		output.userID = spots.get(0).userID;
		
		output.startDTM = new Date();
		output.endDTM = null;
		
		output.sessionPath = new ArrayList<StatsSessionPathPointModel>();
		for (SpotModel spot : spots)
		{
			output.sessionPath.add(StatsSessionPathPointModel.initWithSpot(spot));
		}
		
		return output;
	}
	
	public void closeSession()
	{
		DebugLog.i("Closing session");
		
		if (sessionPath != null && sessionPath.size() > 0)
			this.closeAllPathPoints();
		
		this.endDTM = new Date();
		DebugLog.i("Closing date: " + this.endDTM);
		// Main receives the session only after every point and endDTM have been stamped.
		Main.addEndedStatsSession(this);
	}
	
	/**
	 * Each point gets its own new Date, so end times across points can differ by a few
	 * milliseconds.
	 */
	public void closeAllPathPoints()
	{
		if (sessionPath != null && sessionPath.size() > 0)
		{
			for (int i = 0; i < sessionPath.size(); i++)
			{
				this.closePathPoint(i);
			}
		}
	}
	
	public void closeLastPathPoint()
	{
		if (sessionPath != null && sessionPath.size() > 0)
		{
			StatsSessionPathPointModel pPoint = sessionPath.get(sessionPath.size() - 1);
			pPoint.endDTM = new Date();
			sessionPath.set(sessionPath.size() - 1, pPoint);
		}
	}
	
	/**
	 * index must lie in 0..size-1, otherwise ArrayList.get throws IndexOutOfBoundsException.
	 */
	public void closePathPoint(int index)
	{
		if (sessionPath != null && sessionPath.size() > 0)
		{
			StatsSessionPathPointModel pPoint = sessionPath.get(index);
			pPoint.endDTM = new Date();
			sessionPath.set(index, pPoint);
		}
	}
}
