/*
 * Base activity that makes itself the one delegate stored on the JalmetixSDK singleton from
 * onCreate until onDestroy, and passes permission results on to the SDK's static handler. Its
 * BSKDelegate methods are defaults. Event callbacks write only a debug log line. The four
 * notification hooks return null. The ShouldActivate and ShouldSocialShare questions return true,
 * and the three ShouldBreak permission questions return false. Rationale and granted callbacks do
 * nothing. Because the delegate is a single shared field, it holds whichever activity built on
 * this class was created most recently, and a subclass overrides only the callbacks it needs.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mustafaferhan.debuglog.DebugLog;

public class BSKBaseActivity extends AppCompatActivity implements BSKDelegate
{
    /**
     * super.onCreate runs first, so the activity is set up before it becomes the delegate. A
     * second activity created later overwrites the same field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // register this activity as the SDK delegate
        JalmetixSDK.shared().delegate = this;
    }

    /**
     * Example: activity A is created (delegate = A), then B is created (delegate = B). When A is
     * destroyed the identity check fails, so B stays registered. Destroying B afterwards sets the
     * field to null.
     */
    @Override
    protected void onDestroy()
    {
        // unregister only if no newer activity has taken over the delegate
        if (JalmetixSDK.shared().delegate == this)
            JalmetixSDK.shared().delegate = null;
        super.onDestroy();
    }

    /**
     * Super handles the result first. The same request code, permission names and grant results
     * then go unchanged to the SDK's static handler, so every subclass passes permission answers
     * on without extra code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JalmetixSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //region BSKDelegate implementation

    // MARK: - BSK Delegate
    @Override
    public Notification.Builder BSK_WillCreateBackgroundNotificationWithBuilder(Notification.Builder builder)
    {
        // Returns null whatever builder is passed in. The channel hook and the two
        // posted-notification hooks below likewise return null.
        return null;
    }
    @Override
    public NotificationChannel BSK_WillCreateBackgroundNotificationChannel(NotificationChannel channel)
    {
        return null;
    }
    @Override
    public Notification.Builder BSK_WillPostNotificationWithBuilder(Notification.Builder builder)
    {
        return null;
    }
    @Override
    public NotificationChannel BSK_WillCreateNotificationChannel(NotificationChannel channel)
    {
        return null;
    }

    /**
     * The offline flag is a boxed Boolean. String concatenation turns a null value into the text
     * "null" instead of throwing.
     */
    @Override
    public void BSK_OfflineStatusChanged(Boolean offline)
    { DebugLog.i("BSK_OfflineStatusChanged: " + offline); }

    /**
     * Only the callback name is logged; the URL argument is not written out.
     */
    @Override
    public void BSK_NewPhWURLRanged(String url)
    { DebugLog.i("BSK_NewPhWURLRanged"); }

    @Override
    public void BSK_RangedPhWURL(BSKURLContent urlContent)
    { DebugLog.i("BSK_RangedPhWURL"); }

    @Override
    public void BSK_WillDownloadURLAssets()
    { DebugLog.i("BSK_WillDownloadURLAssets"); }

    @Override
    public void BSK_DidDownloadURLAssets()
    { DebugLog.i("BSK_DidDownloadURLAssets"); }

    @Override
    public void BSK_ShouldDisplayURL()
    { DebugLog.i("BSK_ShouldDisplayURL"); }

    @Override
    public void BSK_ShouldDisplayURLFromNotification(BSKURLContent urlContent)
    { DebugLog.i("BSK_ShouldDisplayURLFromNotification"); }

    @Override
    public void BSK_URLContentsListItem_Added(BSKContentsListItem contentsListItem)
    { DebugLog.i("BSK_URLContentsListItem_Added"); }

    /**
     * The wifi, geofence and beacon callbacks below share one pattern: enter zone, leave zone, new
     * ranged, ranged, and ranged with content. Here each one only logs its own name and ignores
     * its arguments.
     */
    @Override
    public void BSK_WillEnterWifisZone()
    { DebugLog.i("BSK_WillEnterWifisZone"); }
    @Override
    public void BSK_WillLeaveWifisZone()
    { DebugLog.i("BSK_WillLeaveWifisZone"); }
    @Override
    public void BSK_NewWifiRanged(BSKWifi wifi)
    { DebugLog.i("BSK_NewWifiRanged"); }
    @Override
    public void BSK_RangedWifi(BSKWifi wifi)
    { DebugLog.i("BSK_RangedWifi"); }
    @Override
    public void BSK_RangedWifiWithContent(BSKWifi wifi, BSKContent content)
    {
        DebugLog.i("BSK_RangedWifiWithContent");
    }
    @Override
    public void BSK_WillEnterGeofencesZone()
    { DebugLog.i("BSK_WillEnterGeofencesZone"); }
    @Override
    public void BSK_WillLeaveGeofencesZone()
    { DebugLog.i("BSK_WillLeaveGeofencesZone"); }
    @Override
    public void BSK_NewGeofenceRanged(BSKGeofence geofence)
    { DebugLog.i("BSK_NewGeofenceRanged"); }
    @Override
    public void BSK_RangedGeofence(BSKGeofence geofence)
    { DebugLog.i("BSK_RangedGeofence"); }
    @Override
    public void BSK_RangedGeofenceWithContent(BSKGeofence geofence, BSKContent content)
    {
        DebugLog.i("BSK_RangedGeofenceWithContent");
    }
    @Override
    public void BSK_WillEnterBeaconsZone()
    { DebugLog.i("BSK_WillEnterBeaconsZone"); }
    @Override
    public void BSK_WillLeaveBeaconsZone()
    { DebugLog.i("BSK_WillLeaveBeaconsZone"); }
    @Override
    public void BSK_NewBeaconRanged(BSKBeacon beacon)
    { DebugLog.i("BSK_NewBeaconRanged"); }
    @Override
    public void BSK_RangedBeacon(BSKBeacon beacon)
    { DebugLog.i("BSK_RangedBeacon"); }
    @Override
    public void BSK_RangedBeaconWithContent(BSKBeacon beacon, BSKContent content)
    { DebugLog.i("BSK_RangedBeaconWithContent"); }

    /**
     * Barcodes have only this with-content callback, with no zone or plain ranged variant.
     */
    @Override
    public void BSK_RangedBarcodeWithContent(BSKBarcode barcode, BSKContent content)
    {
        DebugLog.i("BSK_RangedBarcodeWithContent");
    }

    @Override
    public void BSK_WillDownloadContentAssets()
    {
        DebugLog.i("BSK_WillDownloadContentAssets");
    }

    @Override
    public void BSK_DidDownloadContentAssets()
    {
        DebugLog.i("BSK_DidDownloadContentAssets");
    }

    @Override
    public void BSK_ShouldDisplayContent()
    { DebugLog.i("BSK_ShouldDisplayContent"); }
    @Override
    public void BSK_ShouldDisplayMenu()
    { DebugLog.i("BSK_ShouldDisplayMenu"); }
    @Override
    public void BSK_ShouldRefreshContent()
    { DebugLog.i("BSK_ShouldRefreshContent"); }
    @Override
    public void BSK_ShouldCloseContentPreview()
    { DebugLog.i("BSK_ShouldCloseContentPreview"); }
    @Override
    public void BSK_ShouldCloseBarcodeScannerView()
    { DebugLog.i("BSK_ShouldCloseBarcodeScannerView"); }
    @Override
    public void BSK_ShouldCloseInAppURLView()
    { DebugLog.i("BSK_ShouldCloseInAppURLView"); }
    /**
     * Its parameter is the platform android.app.Fragment, so this overloads the method and does
     * not implement the BSKDelegate one. The implementing method, which takes the androidx
     * Fragment, appears further down.
     */
    public void BSK_ShouldDisplayInAppURLView(String url, Fragment fragment)
    { DebugLog.i("BSK_ShouldDisplayInAppURLView"); }
    @Override
    public void BSK_ShouldDisplayContentFromNotification(BSKContent content)
    { DebugLog.i("BSK_ShouldDisplayContentFromNotification"); }
    @Override
    public void BSK_ShouldDisplayProfileSettings()
    { DebugLog.i("BSK_ShouldDisplayProfileSettings"); }
    @Override
    public void BSK_ShouldDisplayProfileRegister()
    { DebugLog.i("BSK_ShouldDisplayProfileRegister"); }

    @Override
    public void BSK_PinnedContentsListItem_Added(BSKContentsListItem contentsListItem)
    { DebugLog.i("BSK_PinnedContentsListItem_Added"); }
    @Override
    public void BSK_PinnedContentsListItem_Removed(BSKContentsListItem contentsListItem)
    { DebugLog.i("BSK_PinnedContentsListItem_Removed"); }

    @Override
    public void BSK_AllContentsListItem_Added(BSKContentsListItem contentsListItem)
    { DebugLog.i("BSK_AllContentsListItem_Added"); }

    @Override
    public void BSK_LoyaltyContentsListItem_Added(BSKContentsListItem contentsListItem)
    { DebugLog.i("BSK_LoyaltyContentsListItem_Added"); }

    /**
     * Answers true on every call, whatever the device state. The mobile-data question below does
     * the same.
     */
    @Override
    public Boolean BSK_ShouldActivateBT()
    {
        DebugLog.i("BSK_ShouldActivateBT?");
        return true;
    }
    @Override
    public Boolean BSK_ShouldActivateMobileData()
    {
        DebugLog.i("BSK_ShouldActivateMobileData?");
        return true;
    }
    /**
     * Allows every share; the content, text and link arguments are not inspected.
     */
    @Override
    public Boolean BSK_ShouldSocialShareContent(BSKContent content, String sharedText, String targetLink)
    {
        DebugLog.i("BSK_ShouldSocialShareContent?");
        return true;
    }
    /**
     * This version implements BSKDelegate, because its parameter type matches the interface's
     * androidx Fragment.
     */
    @Override
    public void BSK_ShouldDisplayInAppURLView(String url, androidx.fragment.app.Fragment fragment)
    { DebugLog.i("BSK_ShouldDisplayInAppURLView"); }

    /**
     * Each ShouldBreak question in this class (camera, IO and location) returns false. A subclass
     * can return true instead.
     */
    @Override
    public Boolean BSK_ShouldBreakCameraPermissionRequest()
    {
        return false;
    }

    /**
     * Empty by default, like the IO and location rationale prompts: no rationale is shown unless a
     * subclass adds one.
     */
    @Override
    public void BSK_ShouldPromptForCameraPermissionRationale() { }

    @Override
    public Boolean BSK_ShouldBreakIOPermissionsRequest()
    {
        return false;
    }

    /**
     * The IO and location granted callbacks are empty, so nothing runs after a grant by default.
     */
    @Override
    public void BSK_IOPermissionsGranted() { }

    @Override
    public void BSK_ShouldPromptForIOPermissionsRationale() { }

    @Override
    public Boolean BSK_ShouldBreakLocationPermissionsRequest()
    {
        return false;
    }

    @Override
    public void BSK_LocationPermissionsGranted() { }

    @Override
    public void BSK_ShouldPromptForLocationPermissionsRationale() { }

    /**
     * The profile preview and profile list callbacks only log; the profile argument is never read.
     */
    @Override
    public void BSK_ShouldDisplayProfilePreviewView()
    {
        DebugLog.i("BSK_ShouldDisplayProfilePreviewView");
    }

    @Override
    public void BSK_ProfileListItem_Added(BSKProfile profile)
    {
        DebugLog.i("BSK_ProfileListItem_Added");
    }

    @Override
    public void BSK_ProfileListItem_Removed(BSKProfile profile)
    {
        DebugLog.i("BSK_ProfileListItem_Removed");
    }

    @Override
    public void BSK_PendingProfileListItem_Added(BSKProfile profile)
    {
        DebugLog.i("BSK_PendingProfileListItem_Added");
    }

    @Override
    public void BSK_PendingProfileListItem_Removed(BSKProfile profile)
    {
        DebugLog.i("BSK_PendingProfileListItem_Removed");
    }
    @Override
    public void BSK_ShouldCloseNearbyMapView()
    {
        DebugLog.i("BSK_ShouldCloseNearbyMapView");
    }
    //endregion
}
