/*
 * Keeps the shared contents list in Main.shared().contentsList and is the path through which
 * incoming content becomes list items. New content goes through addItemWithContent, which
 * refreshes an existing item via updateItemWithContent or inserts a new one. It then fires
 * delegate and map callbacks, and either posts a notification or only logs a view. The other
 * methods find an item by content ID, skip entries whose content is null, change one flag and
 * mostly persist with Main.saveOfflineContentsList(). A null list is replaced by an empty one, and
 * the call then behaves as if nothing matched.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class ContentsListLogic {

	private static final String TAG = ContentsListLogic.class.getSimpleName();
	private static ContentsListLogic instance = null;
	/**
	 * Notification levels for addItemWithContent: NEVER sends nothing, NORMAL respects the block
	 * window, and ALWAYS passes ignoreBlock=true so the window is bypassed.
	 */
	public static int NOTIFY_NEVER = 1;
	public static int NOTIFY_NORMAL = 2;
	public static int NOTIFY_ALWAYS = 3;

	private ContentsListLogic() {}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized ContentsListLogic shared() {
		if (instance == null) instance = new ContentsListLogic();
		return instance;
	}

	public static void addItemWithContent(ContentModel content, int notifyLevel) {

		DebugLog.d("content add item with content " + content.user.infoContent);

		// Returns null when no item has this content's ID (or the ID is <= 0, or the list was
		// null), which leads to creating a new item below.
		ContentsListItemModel item = updateItemWithContent(content);
		// found and updated
		if (item == null) {
			// create new item
			item = new ContentsListItemModel();
			item.content = content;

			if (Main.shared().contentsList == null) Main.shared().contentsList = new ArrayList<>();
			if (item.content == null) return;
			// Index 0 keeps the newest content at the front of the list.
			Main.shared().contentsList.add(0, item);

			// Callbacks fire only in BSK mode and only if the delegate implements the method,
			// checked by name and parameter types; loyalty and other content use separate
			// callbacks.
			if (WLSConfig.BSKIS_SDK) {
				if (item.content.isLoyalty) {
					if (Main.hasBSKDelegateMethod("BSK_LoyaltyContentsListItem_Added", new Class[] {BSKContentsListItem.class})) JalmetixSDK.shared().delegate.BSK_LoyaltyContentsListItem_Added(item.objBSKContentsListItem());
				}
				else {
					if (Main.hasBSKDelegateMethod("BSK_AllContentsListItem_Added", new Class[] {BSKContentsListItem.class})) JalmetixSDK.shared().delegate.BSK_AllContentsListItem_Added(item.objBSKContentsListItem());
				}
			}

			// new content ranged delegate
			if (FlowLogic.shared().nearbyMapDelegate != null) FlowLogic.shared().nearbyMapDelegate.newContentRanged(item.content);
		}

		// Runs for both new and updated items, so the in-place update done by
		// updateItemWithContent is persisted here.
		Main.saveOfflineContentsList();

		// load all assets
		item.content.loadAssets(null);

		// With notifications on, sendNotification handles the block window; with them off, only a
		// type-2 view is logged, still at most once per window.
		if (Main.shared().showNotifications) {
			if (notifyLevel != NOTIFY_NEVER) {
				sendNotification(item, notifyLevel == NOTIFY_ALWAYS);
			}
		}
		// save notification view history
		else {
			if (!Main.shared().collectAnalytics) return;

			// Content-specific block time overrides the global one only when positive.
			long block_timeout = Main.shared().NOTIFICATION_BLOCK_TIME;
			// content specific
			if (content.notification_block_time > 0) block_timeout = content.notification_block_time;

			Date currentDate = new Date();

			// block_timeout is in seconds and the dates in milliseconds. Example: timeout 3600
			// with the last notification 30 minutes ago gives 1,800,000 ms, which is not greater
			// than 3,600,000 ms, so nothing is logged.
			if (item.notifDate == null || currentDate.getTime() - item.notifDate.getTime() > block_timeout * 1000) {
				APILogic.shared().saveStatsViews(content, 2);
				// Recording the date restarts the block window for this content ID.
				ContentsListLogic.setItemNotifDate(currentDate, content.ID);
			}

		}

	}

	public static void sendNotification (ContentsListItemModel item, Boolean ignoreBlock) {
		// Only an empty pushText stops here; a null pushText passes this check.
		if (item.content.contentLang().pushText != null && item.content.contentLang().pushText.isEmpty()) return;

		Date notifDate = item.notifDate;
		// Ignoring the block means treating the item as never notified, so the window test below
		// passes.
		if (ignoreBlock) notifDate = null;

		Date currentDate = new Date();

		long block_timeout = Main.shared().NOTIFICATION_BLOCK_TIME;
		if (item.content.notification_block_time > 0) block_timeout = item.content.notification_block_time;

		if (notifDate == null || currentDate.getTime() - notifDate.getTime() > block_timeout * 1000) {
			DebugLog.i("Should send notification");

			// The notification is posted, and a type-3 view logged, only when background mode
			// allows it. The type-2 view and the new notifDate are recorded either way, so the
			// window restarts even if nothing was shown.
			if (Main.isBackgroundModeAll()) {
				Base.postNotification(item.content.contentLang().pushText, item.content.contentLang().pushImg, item.content.isLoyalty, item.content.ID,item.content.isBeaconTriggered, item.content.isGeofenceTriggered,"");
				if (Main.shared().collectAnalytics) APILogic.shared().saveStatsViews(item.content, 3);
			}

			// save notification view history
			if (Main.shared().collectAnalytics) {
				APILogic.shared().saveStatsViews(item.content, 2);
			}

			setItemNotifDate(currentDate, item.content.ID);

		}
	}

	/**
	 * Removes only the first item with this content ID and persists only when one was found.
	 */
	public static void removeItemWithContentID(long contentID) {
		if (contentID <= 0) return;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) continue;
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
		}

		if (item != null) {
			Main.shared().contentsList.remove(item);
			Main.saveOfflineContentsList();
		}
	}

	/**
	 * Stores when this content last notified; the block-window checks in addItemWithContent and
	 * sendNotification read it back.
	 */
	public static void setItemNotifDate (Date date, long contentID) {
		if (contentID <= 0) return;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;
		// The index is incremented for skipped null-content entries too, so it stays equal to the
		// item's real list position for set().
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.notifDate = date;
			// The item was already mutated; set writes the same reference back at its position.
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
		}
	}

	public static void setItemViewed(Boolean isViewed, long contentID) {
		if (contentID <= 0) return;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.isViewed = isViewed;
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
		}
	}

	/**
	 * Flips the pin, persists it and mirrors the change into Main's my-contents collection.
	 * Returns the new state, or false when no item matches, which looks the same as "unpinned".
	 */
	public static Boolean toggleItemPinned (long contentID) {
		if (contentID <= 0) return false;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return false;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.isPinned = !item.isPinned;
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
			if (item.isPinned) Main.addMyContentsItem(item);
			else Main.removeMyContentsItem(item);

			return item.isPinned;
        }

		return false;
	}

	/**
	 * Unlike toggleItemPinned, this only stores the flag and does not touch the my-contents
	 * collection.
	 */
	public static void setItemPinned (Boolean isPinned, long contentID) {
		if (contentID <= 0) return;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.isPinned = isPinned;
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
		}
	}

	/**
	 * Same lookup as toggleItemPinned, but syncs Main's events collection and returns the new
	 * isEventAdded value.
	 */
	public static Boolean toggleItemEventAdded (long contentID) {
		if (contentID <= 0) return false;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return false;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.isEventAdded = !item.isEventAdded;
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
			if (item.isEventAdded) Main.addMyEventsItem(item);
			else Main.removeMyEventsItem(item);
			return item.isEventAdded;
		}
		return false;
	}

	public static void setItemEventAdded (long contentID, Boolean isAdded) {
		if (contentID <= 0) return;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.isEventAdded = isAdded;
			Main.shared().contentsList.set(itemIndex, item);
			Main.saveOfflineContentsList();
			// Calls add or remove based on the new value, even when it equals the old one.
			if (item.isEventAdded) Main.addMyEventsItem(item);
			else Main.removeMyEventsItem(item);
		}
	}

	/**
	 * Returns the first item whose content ID matches, or null for IDs <= 0, an empty list or no
	 * match.
	 */
	public static ContentsListItemModel findItemWithContentID(long contentID) {
		if (contentID <= 0) return null;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return null;
		}

		ContentsListItemModel item = null;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) continue;
			if (i.content.ID == contentID) {
				item = i;
				break;
			}
		}

		return item;
	}

	// doesn't modify model
	public static ArrayList<ContentsListItemModel> findItemsWithUserID(long userID) {
		// A fresh list holding references to the shared items, so changes to the returned items
		// still affect the shared list.
		ArrayList<ContentsListItemModel> items = new ArrayList<ContentsListItemModel>();
		if (userID <= 0) return items;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return items;
		}

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) continue;
			if (i.content.userID == userID) {
				items.add(i);
			}
		}

		return items;
	}

	// modifies model
	public static ContentsListItemModel updateItemWithContent(ContentModel content) {
		// Swaps in the new content on the first matching item without persisting;
		// addItemWithContent saves afterwards.
		if (content.ID <= 0) return null;
		if (Main.shared().contentsList == null) {
			Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
			return null;
		}

		ContentsListItemModel item = null;
		int itemIndex = 0;

		for (ContentsListItemModel i : Main.shared().contentsList) {
			if (i.content == null) { itemIndex++; continue; }
			if (i.content.ID == content.ID) {
				item = i;
				break;
			}
			itemIndex++;
		}

		if (item != null) {
			item.content = content;
			Main.shared().contentsList.set(itemIndex, item);
		}

		return item;
	}

	/**
	 * Builds a process for the stored item, with a spot made from the content's parent ID and
	 * type, and shows it as a preview. Returns silently when the item or its content is missing.
	 */
	public static void previewContentsListItem(long contentListItemID) {
		ContentsListItemModel contentListItem = ContentsListLogic.findItemWithContentID(contentListItemID);
		CurrentProcessModel process = new CurrentProcessModel();

		if (contentListItem == null || contentListItem.content == null) return;

		process.content = contentListItem.content;
		process.spot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);

		// Loyalty content also gets its loyalty record attached, both to the process and to a new
		// loyalty spot on the spot.
		if (contentListItem.content.isLoyalty) {
			process.loyalty = Main.getLoyaltyPointsItemWithID(contentListItem.content.loyaltyID);
			if (process.spot != null) {
				process.spot.loyaltySpot = new LoyaltySpotModel();
				process.spot.loyaltySpot.loyalty = process.loyalty;
			}
		}

		// The preview screen is set before the content is shown; the call uses high priority.
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
		ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
	}

}
