/*
 * Holds page metadata for a URL and keeps it fresh. loadHead either reuses the current data when
 * the last sync is recent or asks APILogic for the head. LoadHead_success then merges the result,
 * fetches the image and then the favicon, updates the URL contents list, saves it offline and
 * notifies the caller's delegate. The delegate from the latest loadHead call is kept in a
 * transient field, so Gson skips it.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

public class URLContentModel implements StaggedFileDelegate, LoadHeadDelegate
{
//	Model class for an URLContent object
	
	public String url;
	public String title;
	public String description;
	public String keywords;
	@SerializedName("favicon_path")
	public String faviconPath;
	public File faviconFile;
	@SerializedName("img_path")
	public String imgPath;
	public File imgFile;
	public Date lastHeadSync = null; //first sync ever
	
	private transient LoadHeadDelegate __ext_delegate;
	
	public void loadHead()
	{
		this.loadHead(null);
	}
	
	public void loadHead(LoadHeadDelegate delegate_head)
	{
		if (url == null || url.isEmpty())
			return;
		
		__ext_delegate = delegate_head;
		
		Date now = new Date();
		// BSKPHYSICAL_WEB_BLOCK_TIME is multiplied by 1000 against millisecond timestamps, so it
		// counts seconds. Inside that window this object is passed to its own success handler
		// instead of going to the network.
		if (lastHeadSync != null && (now.getTime() - lastHeadSync.getTime() <= WLSConfig.BSKPHYSICAL_WEB_BLOCK_TIME * 1000))
			LoadHead_success(this);
		else
			APILogic.shared().head_for_url(url, this);
	}
	
	/**
	 * LoadHeadDelegate reception. Remember to call this method in extended classes!
	 */
	@Override
	public void LoadHead_success(URLContentModel urlContent) 
	{
		if (urlContent == null 
			|| urlContent.url == null 
			|| urlContent.url.isEmpty())
			return;
		
		// This compares Date references. When loadHead passes this object, both sides are the same
		// instance, so the flag is false and assets reload only if the favicon file is still
		// missing.
		Boolean newHeadData = (lastHeadSync != urlContent.lastHeadSync);
		
		url = urlContent.url;
		title = urlContent.title;
		description = urlContent.description;
		keywords = urlContent.keywords;
		faviconPath = urlContent.faviconPath;
		imgPath = urlContent.imgPath;
		lastHeadSync = urlContent.lastHeadSync;
		
		if (newHeadData 
			|| (faviconFile == null 
				&& faviconPath != null
				&& !faviconPath.isEmpty()))
		{
			loadAssets();
		}
		
		URLContentsListLogic.updateItemWithURLContent(this);
		Main.saveOfflineURLContentsList();
		
		if (__ext_delegate != null)
			__ext_delegate.LoadHead_success(this);
	}
	
	/**
	 * The downloads run in sequence: the image callback starts the favicon request, so the favicon
	 * is fetched only after the image returns.
	 */
	public void loadAssets()
	{
		if (imgPath != null && !imgPath.isEmpty())
		{
			APILogic.shared().getFile("image", imgPath, this);
		} 
		else //force callback
			StaggedFile_hqSuccess("image", null);
	}
	
	/**
	 * StaggedFileDelegate reception. Remember to call this method in extended classes!
	 */
	@Override
	public void StaggedFile_hqSuccess(String label, File file) 
	{
		if (label != null && !label.isEmpty() && label.equalsIgnoreCase("image"))
		{
			imgFile = file;
			
			if (faviconPath != null && !faviconPath.isEmpty())
			{
				APILogic.shared().getFile("favicon", faviconPath, this);
			}
			else
				StaggedFile_hqSuccess("favicon", null);
			
		} else if (label != null && !label.isEmpty() && label.equalsIgnoreCase("favicon"))
		{
			faviconFile = file;
		}
	}

	@Override
	public void StaggedFile_lqSuccess(String label, File file) 
	{
		//Do nothing
	}
	
	public BSKURLContent objBSKURLContent()
	{
		BSKURLContent output = new BSKURLContent();
		
		output.url = this.url;
		output.title = this.title;
		output.description = this.description;
		output.keywords = this.keywords;
		output.faviconPath = this.faviconPath;
		output.faviconFile = this.faviconFile;
		output.imgFile = this.imgFile;
		output.imgPath = this.imgPath;
		
		return output;
	}
}
