/*
 * Callback contract between the SDK and its host app. The notification hooks receive a builder or
 * channel and return one of the same type. Void callbacks report offline status, URL and spot
 * ranging, asset downloads, requests to show or close views, and changes to contents and profile
 * lists. Boolean methods ask the host to approve actions such as enabling Bluetooth or mobile
 * data, sharing, or breaking off a permission request.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Notification;
import android.app.NotificationChannel;

import androidx.fragment.app.Fragment;

public interface BSKDelegate
{
    /**
     * Background notifications and posted notifications each have their own builder and channel
     * hook.
     */
    public Notification.Builder BSK_WillCreateBackgroundNotificationWithBuilder(Notification.Builder notificationBuilder);
    public NotificationChannel BSK_WillCreateBackgroundNotificationChannel(NotificationChannel notificationChannel);
    public Notification.Builder BSK_WillPostNotificationWithBuilder(Notification.Builder notificationBuilder);
    public NotificationChannel BSK_WillCreateNotificationChannel(NotificationChannel notificationChannel);

    /**
     * The argument is a boxed Boolean, so an implementation that unboxes it throws on null.
     */
    public void BSK_OfflineStatusChanged(Boolean offline);
    
    /**
     * PhW URL callbacks come in two forms: a newly ranged URL as a plain string, and a ranged URL
     * as a full BSKURLContent.
     */
    public void BSK_NewPhWURLRanged(String targetURL);
    public void BSK_RangedPhWURL(BSKURLContent urlContent);

    public void BSK_WillDownloadURLAssets();
    public void BSK_DidDownloadURLAssets();
    public void BSK_ShouldDisplayURL();
    public void BSK_ShouldDisplayURLFromNotification(BSKURLContent urlContent);

    public void BSK_URLContentsListItem_Added(BSKContentsListItem contentsListItem);

    /**
     * Wifi, geofence and beacon each get the same five callbacks: enter zone, leave zone, new
     * ranged, ranged, and ranged with content.
     */
    public void BSK_WillEnterWifisZone();
    public void BSK_WillLeaveWifisZone();
    public void BSK_NewWifiRanged(BSKWifi wifi);
    public void BSK_RangedWifi(BSKWifi wifi);
    public void BSK_RangedWifiWithContent(BSKWifi wifi, BSKContent content);

    public void BSK_WillEnterGeofencesZone();
    public void BSK_WillLeaveGeofencesZone();
    public void BSK_NewGeofenceRanged(BSKGeofence geofence);
    public void BSK_RangedGeofence(BSKGeofence geofence);
    public void BSK_RangedGeofenceWithContent(BSKGeofence geofence, BSKContent content);

    public void BSK_WillEnterBeaconsZone();
    public void BSK_WillLeaveBeaconsZone();
    public void BSK_NewBeaconRanged(BSKBeacon beacon);
    public void BSK_RangedBeacon(BSKBeacon beacon);
    public void BSK_RangedBeaconWithContent(BSKBeacon beacon, BSKContent content);

    /**
     * Barcode has only the with-content form.
     */
    public void BSK_RangedBarcodeWithContent(BSKBarcode barcode, BSKContent content);

    public void BSK_WillDownloadContentAssets();
    public void BSK_DidDownloadContentAssets();
    public void BSK_ShouldDisplayContent();
    public void BSK_ShouldDisplayMenu();
    public void BSK_ShouldRefreshContent();
    public void BSK_ShouldCloseContentPreview();
    public void BSK_ShouldCloseBarcodeScannerView();
    public void BSK_ShouldCloseInAppURLView();

    /**
     * The parameter is the androidx Fragment. An overload taking another Fragment type does not
     * implement this method.
     */
    public void BSK_ShouldDisplayInAppURLView(String urlString, Fragment fragment);

    public void BSK_ShouldDisplayContentFromNotification(BSKContent content);

    public void BSK_ShouldDisplayProfileSettings();
    public void BSK_ShouldDisplayProfileRegister();

    public void BSK_ShouldCloseNearbyMapView();

    public void BSK_PinnedContentsListItem_Added(BSKContentsListItem contentsListItem);
    public void BSK_PinnedContentsListItem_Removed(BSKContentsListItem contentsListItem);
    public void BSK_AllContentsListItem_Added(BSKContentsListItem contentsListItem);
    public void BSK_LoyaltyContentsListItem_Added(BSKContentsListItem contentsListItem);

    public Boolean BSK_ShouldActivateBT();
    public Boolean BSK_ShouldActivateMobileData();
    public Boolean BSK_ShouldSocialShareContent(BSKContent content, String sharedText, String targetLink);

    /**
     * Each permission group pairs a ShouldBreak question with a rationale prompt. IO and location
     * also have a granted callback; camera does not.
     */
    public Boolean BSK_ShouldBreakCameraPermissionRequest();
    public void BSK_ShouldPromptForCameraPermissionRationale();

    public Boolean BSK_ShouldBreakIOPermissionsRequest();
    public void BSK_IOPermissionsGranted();
    public void BSK_ShouldPromptForIOPermissionsRationale();

    public Boolean BSK_ShouldBreakLocationPermissionsRequest();
    public void BSK_LocationPermissionsGranted();
    public void BSK_ShouldPromptForLocationPermissionsRationale();

    /**
     * Profile changes are reported as separate added and removed events for the profile list and
     * for the pending profile list.
     */
    public void BSK_ShouldDisplayProfilePreviewView();
    public void BSK_ProfileListItem_Added(BSKProfile profile);
    public void BSK_ProfileListItem_Removed(BSKProfile profile);
    public void BSK_PendingProfileListItem_Added(BSKProfile profile);
    public void BSK_PendingProfileListItem_Removed(BSKProfile profile);
}
