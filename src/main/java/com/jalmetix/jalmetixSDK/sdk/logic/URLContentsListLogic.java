/*
 * Manages Main.urlContentsList, matching items by URL without regard to case. addItemWithURL
 * inserts new items at the front and reloads their head data. refreshOutList ages every item and
 * drops unpinned ones whose counter addItemWithURL did not reset in time. updateItemWithURLContent
 * stores fetched content and may post a throttled notification, and the pin methods mark items to
 * keep. Most methods replace a null list with an empty one and return, and changes persist through
 * Main.saveOfflineURLContentsList.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class URLContentsListLogic {
    
    private static final String TAG = "URLContentsListLogic";
    
    private static URLContentsListLogic instance = null;
    
    /**
     * updateItemWithURLContent compares its mode against NOTIFY_ALWAYS to decide whether to bypass
     * the notification throttle.
     */
    public static int NOTIFY_NEVER = 1;
    public static int NOTIFY_NORMAL = 2;
    public static int NOTIFY_ALWAYS = 3;
    
    private URLContentsListLogic() { }
    
    public static synchronized URLContentsListLogic shared() {
        if (instance == null)
            instance = new URLContentsListLogic();
        return instance;
    }
    
    /**
     * Returns true only when a new item is created. New items go to index 0, so the list is newest
     * first, and the delegate callback fires only if the host implements it. An existing match is
     * not moved: its out_counter is reset, its head is reloaded, and false is returned.
     */
    public static Boolean addItemWithURL(String url) {
    
        ContentsListItemModel tObj = findItemWithURL(url);
        if (tObj == null) {
        
            ContentsListItemModel urlContentsListItemBase = new ContentsListItemModel();
            urlContentsListItemBase.urlContent = new URLContentModel();
            urlContentsListItemBase.urlContent.url = url;
        
            if (Main.shared().urlContentsList == null) {
                Main.shared().urlContentsList = new ArrayList<>();
            }
        
            // An empty URL returns false here; the list may already have been created, but nothing
            // is inserted.
            if (urlContentsListItemBase.urlContent == null || urlContentsListItemBase.urlContent.url.isEmpty())
                return false;
        
            Main.shared().urlContentsList.add(0, urlContentsListItemBase);
        
            if (Main.hasBSKDelegateMethod("BSK_URLContentsListItem_Added", new Class[]{BSKContentsListItem.class})) {
                JalmetixSDK.shared().delegate.BSK_URLContentsListItem_Added(urlContentsListItemBase.objBSKContentsListItem());
            }
            
            urlContentsListItemBase.out_counter = 0;
            urlContentsListItemBase.urlContent.loadHead();
            
            return true;
        
        }
        
        //refresh out_counter
        tObj.out_counter = 0;
        tObj.urlContent.loadHead();
        
        return false;
    }
    
    /**
     * Each item's out_counter rises by one, and unpinned items past
     * BSKPHYSICAL_WEB_OUT_COUNTER_MAX are removed. With a maximum of 3, an item not re-added is
     * dropped on the fourth refresh. Saves offline only when something was removed.
     */
    public static void refreshOutList(){
        if(Main.shared().urlContentsList==null){
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return ;
        }
        
        DebugLog.i("RefreshOutList");
        
        ArrayList<Integer> eraseRows = new ArrayList<Integer>();
        int row = 0;
        for (ContentsListItemModel url_item: Main.shared().urlContentsList)
        {
            url_item.out_counter++;
            DebugLog.i("url_item out_counter: "+url_item.out_counter);
            if (url_item.out_counter > WLSConfig.BSKPHYSICAL_WEB_OUT_COUNTER_MAX && !url_item.isPinned)
                eraseRows.add(row);
            row++;
        }
        
        if (eraseRows.size() > 0) {
            
            //remove from the end so earlier removals don't shift the remaining indexes
            for(int k = eraseRows.size() - 1; k >= 0; k--){
                // intValue() selects ArrayList.remove(int), removing by position; passing the
                // Integer would call remove(Object) and search for an equal element instead.
                Main.shared().urlContentsList.remove(eraseRows.get(k).intValue());
            }
            
            Main.saveOfflineURLContentsList();
        }
    }
    
    /**
     * Posts at most once per item per NOTIFICATION_BLOCK_TIME, which is multiplied by 1000 and so
     * counts seconds; forceNotify ignores the stored date. Items without a title are skipped.
     */
    public static void sendNotification(ContentsListItemModel urlItem, Boolean forceNotify)
    {
        if (urlItem.urlContent == null || urlItem.urlContent.title == null)
            return;
        
        Date notificationDate = urlItem.notifDate;
        if (forceNotify)
            notificationDate = null;
        
        Date currentDate = new Date();
        long maxTime = Main.shared().NOTIFICATION_BLOCK_TIME;
        
        if (notificationDate == null || ((currentDate.getTime() - notificationDate.getTime()) > 1000*maxTime)) {
            DebugLog.i("Should send notification");

            // The text is the title followed by the URL in parentheses, or just the URL when the
            // title is empty.
            String bigText = (urlItem.urlContent.title.isEmpty() ? "" : urlItem.urlContent.title+" (") + urlItem.urlContent.url + (urlItem.urlContent.title.isEmpty() ? "" : ")");
    
            if (Main.isBackgroundModeAll()) {
                Base.postNotification(bigText, null, false, 0L, true, false, urlItem.urlContent.url);
            }

            // The date is recorded and saved even when background mode prevents posting, so the
            // block window restarts either way.
            setItemNotifDate(currentDate, urlItem.urlContent.url);
        }
    }
    
    /**
     * Removes the first item whose URL matches ignoring case, then saves; items without urlContent
     * are skipped.
     */
    public static void removeItemWithURL(String url)
    {
        if (url == null || url.isEmpty())
            return;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return;
        }
        
        ContentsListItemModel tObj = null;

        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
    
            if (urlContentsListItem.urlContent == null)
                continue;
            
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(url)) {
                tObj = urlContentsListItem;
                break;
            }
        }
        
        if (tObj != null) {
            Main.shared().urlContentsList.remove(tObj);
            Main.saveOfflineURLContentsList();
        }
    }

    /**
     * itemIndex also counts skipped items, so it equals the match's list position for the set call
     * below.
     */
    public static void setItemNotifDate(Date notificationDate, String url)
    {
        if (url == null || url.isEmpty())
            return;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return;
        }
    
        ContentsListItemModel tObj = null;
    
        int itemIndex = 0;
        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
    
            if (urlContentsListItem.urlContent == null) {
                itemIndex++;
                continue;
            }
            
            if (urlContentsListItem.urlContent.url == null) {
                itemIndex++;
                continue;
            }
        
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(url)) {
                tObj = urlContentsListItem;
                break;
            }
            itemIndex++;
        }
    
        if (tObj != null) {
            tObj.notifDate = notificationDate;
            Main.shared().urlContentsList.set(itemIndex, tObj);
            Main.saveOfflineURLContentsList();
        }
    }
    
    /**
     * Returns the first item whose URL matches ignoring case, or null.
     */
    public static ContentsListItemModel findItemWithURL(String url)
    {
        if (url == null || url.isEmpty())
            return null;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return null;
        }
        
        ContentsListItemModel tObj = null;
        
        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
            
            if (urlContentsListItem.urlContent == null)
                continue;
            
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(url)) {
                tObj = urlContentsListItem;
                break;
            }
        }
        
        return tObj;
    }
    
    /**
     * Replaces the matching item's urlContent and then runs sendNotification. The mode is fixed at
     * NOTIFY_NORMAL, so shouldNotify is false and the per-item throttle applies. Returns the
     * updated item, or null when nothing matches.
     */
    public static ContentsListItemModel updateItemWithURLContent(URLContentModel tUrlContent)
    {
        if (tUrlContent == null || tUrlContent.url == null || tUrlContent.url.isEmpty())
            return null;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return null;
        }
    
        ContentsListItemModel tObj = null;
    
        int itemIndex = 0;
        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
    
            if (urlContentsListItem.urlContent == null) {
                itemIndex++;
                continue;
            }
        
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(tUrlContent.url)) {
                tObj = urlContentsListItem;
                break;
            }
            
            itemIndex++;
        }
        
        if (tObj != null) {

            int notificationModeTemp = NOTIFY_NORMAL;
            Boolean shouldNotify = notificationModeTemp == NOTIFY_ALWAYS;

            //update data
            tObj.urlContent = tUrlContent;
            
            //set new object to list
            Main.shared().urlContentsList.set(itemIndex, tObj);
    
            sendNotification(tObj, shouldNotify);
        }
        return tObj;
    }
    
    /**
     * Flips the pin flag, resets out_counter, saves, and adds the item to or removes it from
     * Main's my-contents items. Returns the new pin state, or false when nothing matches.
     */
    public static Boolean toggleItemPinned(String url)
    {
        if (url == null || url.isEmpty())
            return false;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return false;
        }
    
        ContentsListItemModel tObj = null;
    
        int itemIndex = 0;
        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
    
            if (urlContentsListItem.urlContent == null) {
                itemIndex++;
                continue;
            }
        
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(url)) {
                tObj = urlContentsListItem;
                break;
            }
            itemIndex++;
        }
        
        Boolean pinState = false;
        
        if (tObj != null) {
            //update data
            tObj.isPinned = !tObj.isPinned;
            tObj.out_counter = 0;
            
            //set new object to list
            Main.shared().urlContentsList.set(itemIndex, tObj);
    
            Main.saveOfflineURLContentsList();
            
            if (tObj.isPinned) {
    
                Main.addMyContentsItem(tObj);
    
            } else {
    
                Main.removeMyContentsItem(tObj);
                
            }
            
            pinState = tObj.isPinned;
        }
        return pinState;
    }
    
    /**
     * Unlike toggleItemPinned, this only sets the flag and saves; out_counter and Main's
     * my-contents items are left unchanged.
     */
    public static void setItemPinned(Boolean isPinned, String url)
    {
        if (url == null || url.isEmpty())
            return;
        
        if (Main.shared().urlContentsList == null) {
            Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
            return;
        }
    
        ContentsListItemModel tObj = null;
    
        int itemIndex = 0;
        for (ContentsListItemModel urlContentsListItem : Main.shared().urlContentsList) {
    
            if (urlContentsListItem.urlContent == null) {
                itemIndex++;
                continue;
            }
        
            if (urlContentsListItem.urlContent.url.equalsIgnoreCase(url)) {
                tObj = urlContentsListItem;
                break;
            }
            
            itemIndex++;
        }
        
        if (tObj != null) {
            //update data
            tObj.isPinned = isPinned;
            
            //set new object to list
            Main.shared().urlContentsList.set(itemIndex, tObj);
            
            Main.saveOfflineURLContentsList();
        }
    }
    
    /**
     * Makes the matching item's content current and sets the preview screen state. Navigation
     * happens only outside SDK builds, where mainActivityDelegate is cast to BSKMainActivity.
     */
    public static void previewURLContentsListItem(String url)
    {
        ContentsListItemModel urlContentsListItem = findItemWithURL(url);
        
        if (urlContentsListItem == null || urlContentsListItem.urlContent == null)
            return;
        
        Main.shared().currentURLContent = urlContentsListItem.urlContent;
        FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_PREVIEW;
        
        if (!WLSConfig.BSKIS_SDK) {
            ((BSKMainActivity) FlowLogic.shared().mainActivityDelegate).segueToURLContent();
        }
    }
}
