/*
 * Handles incoming Firebase messages by first reloading the SDK's offline state through Main. For
 * data messages it then parses campaign_id and asks APILogic to fetch that campaign.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mustafaferhan.debuglog.DebugLog;

public class FirebasePushHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These reads run on every message, even one without data, so the state is loaded before
        // getCampaign runs in this process.
        Main.readOfflineSelectedCategories();
        Main.readOfflineMyEventsList();
        Main.readOfflineContentsList();
        Main.readOfflineMyContentsList();
        Main.readOfflineLoyaltyPointsList();
        Main.readOfflineProfilesList();
        Main.readOfflineURLContentsList();
        Main.readOfflineModules();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineLabeledContents();
        Main.readOfflineDevice();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readLocalProfile();

        if (remoteMessage.getData().size() > 0) {

            Long campaignID;
            try {
                // A missing key yields null, which parseLong also rejects with
                // NumberFormatException, so such pushes return here.
                campaignID = Long.parseLong(remoteMessage.getData().get("campaign_id"));
            } catch (NumberFormatException e) {
                DebugLog.i("BSK: Push notification without a valid campaign_id ignored");
                return;
            }
            DebugLog.i("BSK: Handling push notification - campaign_id: " + campaignID);

            // An ID of 0 parses but is skipped: campaign_id "0" is logged and nothing is fetched.
            if (campaignID != 0) {
                APILogic.shared().getCampaign(campaignID);
            }
        }
    }

}
