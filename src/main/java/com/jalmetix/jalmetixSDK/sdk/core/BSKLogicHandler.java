/*
 * Tracks whether the SDK's main activity is in the foreground and reacts to connectivity and
 * Bluetooth status. Lifecycle callbacks from the Application are filtered to BSKMainActivity
 * subclasses. A resume marks the app foreground at once, while a pause schedules a check
 * CHECK_DELAY ms later that reports background only if no resume came in between. Registered
 * listeners receive these transitions, and the instance also drives BSKMainActivityLogic on create
 * and resume. init must run once with an Application before the no-argument shared() is used.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.delegates.BluetoothStatusHandler;
import com.jalmetix.jalmetixSDK.sdk.delegates.InternetStatusHandler;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BSKLogicHandler implements Application.ActivityLifecycleCallbacks, BluetoothStatusHandler, InternetStatusHandler {

    public interface Listener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    private static BSKLogicHandler instance;

    /**
     * foreground is the reported state; paused records the latest lifecycle event, and the delayed
     * check compares against it.
     */
    private boolean foreground = false, paused = true;

    /**
     * Bound to the looper of the thread that constructs the instance, which is where the delayed
     * background check runs.
     */
    private Handler handler = new Handler();

    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop is
     * iterating.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * The last scheduled background check, kept so that a later resume or pause can cancel it.
     */
    private Runnable check;


    /**
     * Only the first call creates the instance, registers it for lifecycle callbacks and runs
     * initLogic; later calls ignore their argument.
     */
    public static BSKLogicHandler init(Application application) {
        if (instance == null) {
            instance = new BSKLogicHandler();
            application.registerActivityLifecycleCallbacks(instance);
            instance.initLogic();
        }
        return instance;
    }

    public static BSKLogicHandler shared(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Falls back to the application context and throws if that is not an Application, since
     * lifecycle callbacks need one.
     */
    public static BSKLogicHandler shared(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                init((Application) appContext);
            } else {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
        }
        return instance;
    }

    public static BSKLogicHandler shared() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at " + "least once with parameterised init/get");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers for internet status through Monitoring and runs the Bluetooth check once at start,
     * which may enable the adapter.
     */
    private void initLogic() {

        Monitoring.shared().setInternetStatusHandler( BSKLogicHandler.this );
        bluetoothStatusInactive();

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Other activities are ignored, so foreground here means that a BSKMainActivity is
        // resumed.
        if( BSKMainActivity.class.isAssignableFrom( activity.getClass() ) == false ) {
            DebugLog.d("BSKLogicHandler: not from BSKMainActivity: " + activity.getClass().getName() );
            return;
        }

        foregroundResumed();
        BSKMainActivityLogic.onResumeLogic( (AppCompatActivity)activity );

    }

    @Override
    public void onActivityPaused(Activity activity) {

        if( BSKMainActivity.class.isAssignableFrom( activity.getClass() ) == false ) {
            DebugLog.d("BSKLogicHandler: not from BSKMainActivity: " + activity.getClass().getName() );
            return;
        }

        foregroundPaused();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if( BSKMainActivity.class.isAssignableFrom( activity.getClass() ) == false ) {
            DebugLog.d("BSKLogicHandler: not from BSKMainActivity: " + activity.getClass().getName() );
            return;
        }

        BSKMainActivityLogic.onCreateLogic( (AppCompatActivity)activity );
    }



    private void foregroundResumed() {
        paused = false;
        // Listeners hear onBecameForeground only on a change from background to foreground.
        // Example: a pause followed by a resume within 500 ms cancels the pending check, and
        // because foreground is still true, nothing fires.
        boolean wasBackground = !foreground;
        foreground = true;


        if (check != null)
            handler.removeCallbacks(check);

        if (wasBackground) {
            for (Listener l : listeners) {
                // A listener that throws is logged and skipped, so the remaining listeners are
                // still notified.
                try {
                    l.onBecameForeground();
                } catch (Exception exc) {
                    Log.e(TAG, "Listener threw exception!", exc);
                }
            }
        }
    }

    private void foregroundPaused() {
        paused = true;

        if (check != null)
            handler.removeCallbacks(check);

        // report background only if no activity resumed within the delay
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Both flags must still hold: a resume inside the delay window clears paused, and
                // a second pause replaces this check.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception exc) {
                            Log.e(TAG, "Listener threw exception!", exc);
                        }
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }


    public static final long CHECK_DELAY = 500;
    public static final String TAG = BSKLogicHandler.class.getName();



    /**
     * Set by offline reports so that the next online report can tell a reconnection from a
     * repeated online status.
     */
    private Boolean _offlineMode = false;

    @Override
    public void internetStatusOffline() {
        _offlineMode = true;
    }

    @Override
    public void internetStatusOnline() {

        // Data is synced only on a change from offline to online, not on every online report.
        if( _offlineMode == true ) {
            FlowLogic.shared().syncData();
        }
        _offlineMode = false;

    };

    @Override
    public void bluetoothStatusActive() {
    }

    @Override
    public void bluetoothStatusInactive() {
        //Handle Bluetooth off event

        if( Main.hasModule( "beacon" ) == false ) {
            return;
        }

        // Acts only when the beacon module is present, background mode is not all, BLE is
        // supported and an adapter exists but is disabled.
        if( Main.isBackgroundModeAll() == false && Main.shared().isBLESupported() == true ) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if( bluetoothAdapter != null && bluetoothAdapter.isEnabled() == false  ) {
                if( WLSConfig.BSKIS_SDK ) {
                    // In SDK mode the adapter is enabled unless the delegate implements
                    // BSK_ShouldActivateBT and it returns false; outside SDK mode the adapter is
                    // enabled without asking.
                    if (Main.hasBSKDelegateMethod("BSK_ShouldActivateBT") == false ||
                            (Main.hasBSKDelegateMethod("BSK_ShouldActivateBT") == true && JalmetixSDK.shared().delegate.BSK_ShouldActivateBT() == true) ) {
                        bluetoothAdapter.enable();
                    }
                }
                else {
                    bluetoothAdapter.enable();
                }
            }
        }
    }


}
