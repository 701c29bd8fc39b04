/*
 * Broadcast receivers for connectivity and Bluetooth adapter changes feed two update methods. Each
 * compares the new state with the last stored one and returns early when nothing changed, unless
 * forced. startMonitoring registers the receivers only on its first call, using the context from
 * BSKAppLogic, then pushes the current states through the same update path. The single shared
 * instance holds the handler and the last states, so a handler set after startMonitoring hears
 * only later changes or a later forced report.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.delegates.BluetoothStatusHandler;
import com.jalmetix.jalmetixSDK.sdk.delegates.InternetStatusHandler;
import com.mustafaferhan.debuglog.DebugLog;

/**
 * Watches internet and Bluetooth state, keeps Main.shared().isOfflineMode and tells the handler
 * (also as a BluetoothStatusHandler when it is one) about every change.
 */
public class Monitoring {

    /**
     * Created lazily by shared(), which is synchronized so that concurrent first calls build one
     * instance.
     */
    private static Monitoring instance = null;

    private InternetStatusHandler internetStatusHandler = null;
    /**
     * Keeps repeated startMonitoring calls from registering the same receivers twice; nothing here
     * resets it.
     */
    private boolean receiversRegistered = false;
    // Last reported states, null before the first report
    private Boolean online = null;
    private Boolean bluetoothActive = null;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast triggers a fresh check, and the unforced call drops
            // broadcasts that leave the online state as it was, such as a switch between two
            // connected networks.
            updateInternetStatus(false);
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Transitional states (turning on/off) are not reported
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // A missing extra yields BluetoothAdapter.ERROR, which matches neither state and is
            // ignored.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                updateBluetoothStatus(state == BluetoothAdapter.STATE_ON, false);
            }
        }
    };

    private Monitoring() {
    }

    public static synchronized Monitoring shared() {
        if (instance == null) {
            instance = new Monitoring();
        }
        return instance;
    }

    /**
     * Reads the adapter directly, without the stored state; a device with no adapter counts as
     * inactive.
     */
    public static boolean isBluetoothActive() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setInternetStatusHandler(InternetStatusHandler handler) {
        internetStatusHandler = handler;
    }

    /**
     * Registers the receivers once; with reportNow the current states are reported at once too.
     */
    public void startMonitoring(boolean reportNow) {
        if (!receiversRegistered) {
            Context context = BSKAppLogic.getContext();
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiversRegistered = true;
        }
        // On the very first call both stored states are null, so both are reported even when
        // reportNow is false.
        updateInternetStatus(reportNow);
        updateBluetoothStatus(isBluetoothActive(), reportNow);
    }

    private void updateInternetStatus(boolean force) {
        ConnectivityManager cm = (ConnectivityManager) BSKAppLogic.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // A missing connectivity service or no active network counts as offline.
        boolean isOnline = networkInfo != null && networkInfo.isConnected();
        if (!force && online != null && online == isOnline) {
            return;
        }
        online = isOnline;
        // isOfflineMode is set before any callback runs, so handlers and the delegate already see
        // the new value.
        Main.shared().isOfflineMode = !isOnline;
        DebugLog.i("Monitoring: internet " + (isOnline ? "online" : "offline"));

        if (internetStatusHandler != null) {
            if (isOnline) {
                internetStatusHandler.internetStatusOnline();
            } else {
                internetStatusHandler.internetStatusOffline();
            }
        }
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_OfflineStatusChanged", Boolean.class)) {
            // The delegate receives the offline flag, the inverse of isOnline.
            JalmetixSDK.shared().delegate.BSK_OfflineStatusChanged(!isOnline);
        }
    }

    private void updateBluetoothStatus(boolean isActive, boolean force) {
        if (!force && bluetoothActive != null && bluetoothActive == isActive) {
            return;
        }
        bluetoothActive = isActive;
        DebugLog.i("Monitoring: bluetooth " + (isActive ? "active" : "inactive"));

        // Bluetooth changes reach the handler only when it also implements BluetoothStatusHandler;
        // otherwise the state is still recorded for later comparisons.
        if (internetStatusHandler instanceof BluetoothStatusHandler) {
            BluetoothStatusHandler handler = (BluetoothStatusHandler) internetStatusHandler;
            if (isActive) {
                handler.bluetoothStatusActive();
            } else {
                handler.bluetoothStatusInactive();
            }
        }
    }
}
