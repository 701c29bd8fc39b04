/*
 * Broadcast receiver that starts BSKBootstrapAllService on any intent it receives, picking the
 * start call by Android version.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BSKAutostart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent bootstrapServiceIntent = new Intent(context, BSKBootstrapAllService.class);
        // From API 26, a background start must go through startForegroundService; the service then
        // calls startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(context,bootstrapServiceIntent);
        } else {
            context.startService(bootstrapServiceIntent);
        }
    }
}
