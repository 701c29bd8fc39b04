/*
 * Foreground service that turns on bootstrap mode and starts the welcome flow once, when it is
 * created, after promoting itself to the foreground with the shared background notification. Each
 * later start command either stops the service, when the service_stop extra is true, or posts the
 * notification again, if location permissions are granted and do-not-disturb mode is off. Clients
 * can bind and get the instance through LocalBinder.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

public class BSKBootstrapAllService extends Service {
    private LocalBinder _binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.d("BSKBootstrapAllService onCreate");
        Base.createBackgroundNotification();
        // Calling startForeground right after creation meets the contract of the
        // startForegroundService call made by BSKAutostart.
        startForeground(Base.shared().notificationID, Base.shared().backgroundNotification);
        Main.shared().isBootstrapMode = true;
        FlowLogic.shared().welcomeFlow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("service_stop")) {
            if (intent.getBooleanExtra("service_stop", false)) {
                // DETACH leaves the notification shown after leaving the foreground, so it is left
                // to clearAllNotifications below.
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
                Base.clearAllNotifications();
                return START_NOT_STICKY;
            }
        } else {
            if (Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS) && !Main.isDontDisturbMode()) {
                Base.createBackgroundNotification();
                startForeground(Base.shared().notificationID, Base.shared().backgroundNotification);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public class LocalBinder extends Binder {
        BSKBootstrapAllService getService() {
            return BSKBootstrapAllService.this;
        }
    }
}
