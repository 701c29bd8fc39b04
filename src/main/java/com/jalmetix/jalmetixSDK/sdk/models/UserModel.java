/*
 * Venue model whose location string "lat;lng" is parsed into an Android Location and
 * reverse-geocoded to a locality name. getLocality serves the locality from Main's offline cache.
 * On a miss it starts getAddress through AsyncTask.execute and returns "" at once, and the
 * background lookup writes its result back to the cache for the next call. clLocation and locality
 * are volatile because that background thread writes them while callers may read them. loadAssets
 * fetches the splash image in high and low quality through staggedFile, whose callbacks fill the
 * two file fields.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.jalmetix.jalmetixSDK.BSKVenue;
import com.jalmetix.jalmetixSDK.sdk.components.CustomGeocoder;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserModel implements StaggedFileDelegate
{
//	Model class for a User
	
	@SerializedName("id")
	public long ID;
	public String name;
	public String splashImgPath;
	public File splashImgFile;
	public String splashLQImgPath;
	public File splashLQImgFile;
	public ContentModel infoContent;
	public volatile String locality = null;
	public String location;
	public Boolean is_prime_venue;
	public String pinCode;
	public Boolean use_map_img;
	public int active_campaigns;
	public transient volatile Location clLocation = null;
	/**
	 * This flag is set while a background lookup runs, so repeated getLocality misses start at
	 * most one geocoding task at a time.
	 */
	private final transient AtomicBoolean addressLookupRunning = new AtomicBoolean(false);
	
	public void loadAssets()
	{
		if (splashImgPath != null && !splashImgPath.isEmpty())
		{
			APILogic.shared().staggedFile("splash_image", splashImgPath, splashLQImgPath, this);
		}
	}
	
	public void StaggedFile_hqSuccess(String label, File file) 
	{
		if (label != null && !label.isEmpty() && label.equalsIgnoreCase("splash_image"))
		{
			splashImgFile = file;
		} 
	}
	
	public void StaggedFile_lqSuccess(String label, File file) 
	{
		if (label != null && !label.isEmpty() && label.equalsIgnoreCase("splash_image"))
		{
			splashLQImgFile = file;
		} 
	}
	
	public void getAddress()
	{
		if (location == null || location.isEmpty())
		{
			locality = "";
			return;
		}
		
		// getCLLocation sets clLocation to null when location cannot be parsed, so the null check
		// below also covers bad input.
		getCLLocation();
		
		if (clLocation == null)
			locality = "";
		else
		{
			List<Address> address = CustomGeocoder.getFromLocation(
					clLocation.getLatitude(), 
					clLocation.getLongitude(), 
					1
				); 
			
			DebugLog.i("L5: getAddress: " + address);

			if (address != null && address.size() > 0)
			{
				Address adr = address.get(0);
				if (adr == null)
					locality = "";
				else
				{
					// Falls back to the sub-locality when the locality is null; the result is
					// cached even if both are null.
					if ((locality = adr.getLocality()) == null)
						locality = adr.getSubLocality();
					Main.saveOfflineUserLocalityForLocation(location, locality);
				}
			}
		}
	}
	
	public void getCLLocation()
	{
		// Expects "latitude;longitude": "45.46;9.19" gives lat 45.46 and lng 9.19, while "45.46"
		// alone splits into one part and clears locality and clLocation.
		String[] splitLocation = location.split(";");
		if (splitLocation.length < 2)
		{
			locality = "";
			clLocation = null;
			return;
		}
		
		double lat=0, lng=0;
		try
		{
			lat = Double.valueOf(splitLocation[0]);
			lng = Double.valueOf(splitLocation[1]);
		} catch (NumberFormatException nfe)
		{
			locality = "";
			clLocation = null;
			return;
		}
		
		// The Location is fully built before it is published to the volatile field.
		Location built = new Location("");
	    built.setLongitude(lng);
	    built.setLatitude(lat);
	    clLocation = built;
	}
	
	public String getLocality()
	{
		if (location == null || location.isEmpty())
			return "";
		
		String cached = Main.readOfflineUserLocalityForLocation(location, true);
		if (cached == null)
		{
			// Resolve the locality in the background; it is cached for later calls
			if (addressLookupRunning.compareAndSet(false, true))
			AsyncTask.execute(new Runnable() { 
				
				@Override 
				public void run() 
				{
					// finally clears the flag even if the lookup throws, so a later miss can
					// retry.
					try { getAddress(); } finally { addressLookupRunning.set(false); }
				} });
			
			return "";
		}
		locality = cached;
		
		if (clLocation == null)
		{
			getCLLocation();
		}
		
		return locality;
	}
	
	public static UserModel getPhysicalWebFakeUser()
	{
		UserModel output = new UserModel();
		output.ID = -1L;
		output.name = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
		
		return output;
	}
	
	public Boolean isPhysicalWebFakeUser()
	{
		// name is read only when ID is -1, so a normal user with a null name never reaches
		// equalsIgnoreCase.
		return (ID == -1L 
			&& name.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID"));
	}
	
	public BSKVenue objBSKVenue()
	{
		BSKVenue output = new BSKVenue();
		
		output.ID = this.ID;
		output.name = this.name;
		output.splashImgPath = this.splashImgPath;
		output.splashLQImgPath = this.splashLQImgPath;
		output.splashImgFile = this.splashImgFile;
		output.splashLQImgFile = this.splashLQImgFile;
		output.locality = this.locality;
		output.location = this.location;
		output.is_prime_venue = this.is_prime_venue;
		output.pinCode = this.pinCode;
		
		return output;
	}
}
