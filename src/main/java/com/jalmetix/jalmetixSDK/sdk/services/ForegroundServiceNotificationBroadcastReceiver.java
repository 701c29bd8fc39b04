package com.jalmetix.jalmetixSDK.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

/**
 * Tap on the foreground-service notification: brings the app to the front.
 */
public class ForegroundServiceNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Class activityClass = FlowLogic.shared().BSK_mainActivity_Class;
        // Same fallback as Base.postNotification when no main activity class is registered
        if (activityClass == null) {
            try {
                activityClass = Class.forName("com.jalmetix.jalmetix.activities.MainActivity");
            } catch (ClassNotFoundException e) {
                DebugLog.e("Class Not Found: com.jalmetix.jalmetix.activities.MainActivity (" + e.getMessage() + ")");
                return;
            }
        }

        // A launcher intent resumes the existing task instead of stacking a new activity
        Intent launchIntent = new Intent(context, activityClass);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
