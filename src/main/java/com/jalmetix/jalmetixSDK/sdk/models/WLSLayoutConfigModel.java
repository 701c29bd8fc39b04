/*
 * Describes a layout configuration with a home campaign spot and sidebar items. loadAssets
 * downloads its single image through staggedFile with no low-quality path, and the high-quality
 * callback labelled "image" stores the file in imgFile.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class WLSLayoutConfigModel implements StaggedFileDelegate
{
//	Model class for the WLSLayoutConfig object
	
	@SerializedName("id")
	public long ID;
	public String name;
	public String title;
	public String subtitle;
	public String imgPath;
	public File imgFile;
	public Boolean is_current;
	@SerializedName("home_campaign_id")
	public long homeCampaignID;
	public SpotModel homeCampaignSpot;
	public SidebarItemModel[] sidebarItems;
	
	public void loadAssets()
	{
		if (imgPath != null && !imgPath.isEmpty())
		{
			APILogic.shared().staggedFile("image", imgPath, "", this);
		}
	}
	
	public void StaggedFile_hqSuccess(String label, File file) 
	{
		if (label != null && !label.isEmpty() && label.equalsIgnoreCase("image"))
		{
			imgFile = file;
		}
	}
	
	/**
	 * No low-quality image is requested, so nothing is stored here.
	 */
	public void StaggedFile_lqSuccess(String label, File file) 
	{
		//Do nothing
	}
}
