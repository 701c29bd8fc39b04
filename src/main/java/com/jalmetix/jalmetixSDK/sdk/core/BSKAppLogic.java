/*
 * Guards Android permission requests with pending flags, routes each permission result to a retry,
 * a settings dialog or a delegate callback, and runs SDK startup once storage access exists.
 * createLogic sets up the time library, fonts and foreground/background tracking. It then calls
 * createLogicAsync at once, or later through the IO grant path; that step fetches a push token,
 * registers the device and starts the welcome flow. The singleton is also the AltBeacon consumer
 * and bootstrap notifier. It sends service binding to the Application held by FlowLogic and region
 * events to BeaconsLogic. Many methods read FlowLogic.shared().BSK_app or BSK_mainActivity and
 * return early or throw when those are null.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.services.BSKBootstrapAllService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

import net.danlew.android.joda.JodaTimeAndroid;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * The single instance is reached through shared(); the private constructor blocks other instances,
 * so the pending flags below exist only once.
 */
public class BSKAppLogic implements BeaconConsumer, BootstrapNotifier {

    private static BSKAppLogic instance = null;

    private BSKAppLogic() {
        ;
    }

    /**
     * Creates the instance lazily; synchronized so that two threads calling at the same moment
     * cannot each create one.
     */
    public synchronized static BSKAppLogic shared() {
        if (instance == null) {
            instance = new BSKAppLogic();
        }

        return instance;
    }

    /**
     * Throws IllegalStateException until FlowLogic holds the Application, so callers never receive
     * null from it.
     */
    public  static Context getContext() {
        if( FlowLogic.shared().BSK_app == null ) {
            throw new IllegalStateException(WLSConfig.BSK_SDK_NAME + " should be initialized first!");
        }

        return FlowLogic.shared().BSK_app.getApplicationContext();
    }

    /**
     * Resolves filename inside the app's private files directory through getFileStreamPath; the
     * file need not exist. Throws through getContext when the SDK is not initialized.
     */
    public  static File getLocalStorageFile(String filename) {
        File retval = null;
        if( getContext() != null ) {
            retval = getContext().getFileStreamPath(filename);
        }
        return retval;
    }


    //PERMISSIONS

    public final static int REQUEST_ID_IO_PERMISSIONS = 9;
    /**
     * Both storage permissions are requested together under request code 9, and their results come
     * back in the REQUEST_ID_IO_PERMISSIONS case of onRequestPermissionsResult.
     */
    public static String[] IO_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Set when an IO request is issued and cleared while its result is handled, so repeated calls
     * do not stack system dialogs while one is open.
     */
    public Boolean ioPermissionsPending = false;

    public final static int REQUEST_ID_CALENDAR_PERMISSIONS = 8;
    public static String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR
    };
    /**
     * Same role for calendar requests; it is cleared by the result, by the retry path or by the
     * settings dialog.
     */
    public Boolean calendarPermissionsPending = false;

    /**
     * Same role for location requests, which use request code 2.
     */
    public Boolean locationPermissionsPending = false;



    //CALENDAR PERMISSIONS
    public static void requestCalendarPermissions() {

        // Permission dialogs need an Activity, so nothing is requested, and nothing is remembered,
        // until the main activity is known.
        if( FlowLogic.shared().BSK_mainActivity == null ) {
            return;
        }

        if ( !Base.hasPermissions( CALENDAR_PERMISSIONS ) ) {

            if( shared().calendarPermissionsPending == true ) {
                return;
            }

            // Calendar requests are not limited to SDK mode and have no delegate veto, unlike
            // location and IO requests.
            ActivityCompat.requestPermissions( FlowLogic.shared().BSK_mainActivity,
                    CALENDAR_PERMISSIONS,
                    REQUEST_ID_CALENDAR_PERMISSIONS);
            shared().calendarPermissionsPending = true;
        }

    }

    //LOCATION PERMISSIONS
    public static void requestLocationPermissions() {

        // Location permissions are requested only in SDK mode (BSKIS_SDK true).
        if (WLSConfig.BSKIS_SDK == false) {
            return;
        }

        if( FlowLogic.shared().BSK_mainActivity == null ) {
            return;
        }

        if (!Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {

            if( shared().locationPermissionsPending == true ) {
                return;
            }

            // The host app may veto the request through its delegate; if the delegate lacks this
            // method, the request goes ahead.
            if( Main.hasBSKDelegateMethod( "BSK_ShouldBreakLocationPermissionsRequest" ) ) {
                if (JalmetixSDK.shared().delegate.BSK_ShouldBreakLocationPermissionsRequest() == true) {
                    return;
                }
            }

            // Request code 2 is a literal and must match case 2 in onRequestPermissionsResult.
            ActivityCompat.requestPermissions( FlowLogic.shared().BSK_mainActivity,
                    BeaconsLogic.LOCATION_PERMISSIONS,
                    2);
            shared().locationPermissionsPending = true;

        }
    }

    /**
     * Unlike the calendar and location variants, this checks only the pending flag, not whether
     * the permissions are already held, and it does not require SDK mode.
     */
    public static void requestIOPermissions() {

        DebugLog.d("LF: requestIOPermissions" );

        if( FlowLogic.shared().BSK_mainActivity == null ) {
            return;
        }

        if (shared().ioPermissionsPending == true) {
            return;
        }

        if ( Main.hasBSKDelegateMethod("BSK_ShouldBreakIOPermissionsRequest") ) {
            if ( JalmetixSDK.shared().delegate.BSK_ShouldBreakIOPermissionsRequest() == true) {
                return;
            }
        }


        ActivityCompat.requestPermissions( FlowLogic.shared().BSK_mainActivity,
                IO_PERMISSIONS,
                REQUEST_ID_IO_PERMISSIONS);
        shared().ioPermissionsPending = true;
    }

    /**
     * Dispatches on the request codes used by the three request methods and ignores any other
     * code. The pending flags are cleared only here or in dialogs opened from here, so a result
     * that never reaches this method leaves its request blocked.
     */
    public static void onRequestPermissionsResult( int requestCode, final String [] permissions, int [] grantResults ) {

        if( FlowLogic.shared().BSK_mainActivity == null ) {
            return;
        }

        switch (requestCode) {
            // location permissions request
            case 2: {

                DebugLog.d( "LF: on request " + "callback Location permissions" );

                // Outside SDK mode the location result is ignored, and locationPermissionsPending
                // stays set.
                if( WLSConfig.BSKIS_SDK == false) {
                    break;
                }


                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) {
                    // Empty arrays mean the dialog was cancelled; only the flag is cleared, and
                    // there is no retry.
                    shared().locationPermissionsPending = false;
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission was denied

                    if( FlowLogic.shared().BSK_mainActivity.shouldShowRequestPermissionRationale( permissions[0] ) ) {
                        DebugLog.d("Location permissions denied - Rationale");

                        // Only permissions[0] and grantResults[0] are inspected. The flag is
                        // cleared first so that neither the delegate nor the immediate re-request
                        // through requestLocationPermissions is blocked by it.
                        shared().locationPermissionsPending = false;

                        if( Main.hasBSKDelegateMethod("BSK_ShouldPromptForLocationPermissionsRationale") ) {
                            JalmetixSDK.shared().delegate.BSK_ShouldPromptForLocationPermissionsRationale();
                        }
                        else {
                            requestLocationPermissions();
                        }
                    }
                    else {

                        DebugLog.d("Location permissions denied - NOT Rationale");

                        // The user chose not to be asked again, so the app's system settings page
                        // is opened instead of a new request.
                        shared().locationPermissionsPending = false;

                        Base.openPhoneAppSettings( FlowLogic.shared().BSK_mainActivity );


                    }

                } else {
                    DebugLog.d( "LF: " + "Location permissions granted" );

                    shared().locationPermissionsPending = false;

                    // The delegate is told before the beacon side is started through
                    // locationPermissionsGranted.
                    if( Main.hasBSKDelegateMethod( "BSK_LocationPermissionsGranted" ) ) {
                        JalmetixSDK.shared().delegate.BSK_LocationPermissionsGranted();
                    }

                    locationPermissionsGranted();
                }

                break;
            }
            case REQUEST_ID_IO_PERMISSIONS: {

                DebugLog.d( "LF: on request " + "callback IO permissions");

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    boolean BSK_permissionsDenied = false;


                    // Walks the results in order and stops at the first denied permission, so each
                    // callback raises at most one retry or dialog. Example: results {DENIED,
                    // GRANTED} set the flag at index 0, handle that denial, break, and skip the
                    // success block.
                    for( int t = 0; t < permissions.length; t++ ) {


                        if( grantResults[t] == PackageManager.PERMISSION_DENIED ) {
                            BSK_permissionsDenied = true;

                            if (FlowLogic.shared().BSK_mainActivity.shouldShowRequestPermissionRationale(permissions[t]) ) {
                                DebugLog.d("LF: IO permissions denied - Rationale");

                                // The flag must be cleared before calling requestIOPermissions,
                                // because that method returns early while the flag is set.
                                shared().ioPermissionsPending = false;
                                requestIOPermissions();

                            } else {
                                DebugLog.d("LF: IO permissions denied - NOT Rationale");



                                // The delegate's rationale hook is used only in SDK mode;
                                // otherwise a built-in dialog explains why storage access is
                                // needed.
                                if( WLSConfig.BSKIS_SDK &&
                                        Main.hasBSKDelegateMethod( "BSK_ShouldPromptForIOPermissionsRationale" ) ) {
                                    JalmetixSDK.shared().delegate.BSK_ShouldPromptForIOPermissionsRationale();
                                }
                                else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(FlowLogic.shared().BSK_mainActivity);

                                    alert.setTitle(FlowLogic.shared().BSK_mainActivity.getResources().getText(R.string.storage_permission_title));
                                    alert.setMessage(FlowLogic.shared().BSK_mainActivity.getResources().getText(R.string.storage_permission_subtitle));


                                    // OK only clears the flag, but tapping it also dismisses the
                                    // dialog, so the dismiss listener below then opens app
                                    // settings.
                                    alert.setPositiveButton(R.string.PROMPT_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            shared().ioPermissionsPending = false;
                                        }
                                    });

                                    // Fires on any dismissal, including the back button; it clears
                                    // the flag and sends the user to the app's settings page.
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            shared().ioPermissionsPending = false;
                                            Base.openPhoneAppSettings(FlowLogic.shared().BSK_mainActivity);
                                        }
                                    });


                                    alert.show();
                                }

                            }
                        }

                        if( BSK_permissionsDenied == true ) {
                            break;
                        }

                    }



                    // Reached only when every result was granted. The delegate is then notified,
                    // and startup continues through IOPermissionsGranted.
                    if( BSK_permissionsDenied == false ) {
                        //success
                        DebugLog.d("LF: IO permissions granted");

                        shared().ioPermissionsPending = false;

                        if (Main.hasBSKDelegateMethod("BSK_IOPermissionsGranted")) {
                            JalmetixSDK.shared().delegate.BSK_IOPermissionsGranted();
                        }

                        IOPermissionsGranted();
                    }

                }

                break;
            }

            // Mirrors the IO case but has no delegate hooks: a denial without rationale always
            // shows the built-in calendar dialog, and success goes straight to
            // CalendarPermissionsGranted.
            case REQUEST_ID_CALENDAR_PERMISSIONS: {

                DebugLog.d( "LF: on request " + "callback CALENDAR permissions");

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    boolean BSK_permissionsDenied = false;

                    for( int t = 0; t < permissions.length; t++ ) {



                        if( grantResults[t] == PackageManager.PERMISSION_DENIED ) {
                            BSK_permissionsDenied = true;

                            if (FlowLogic.shared().BSK_mainActivity.shouldShowRequestPermissionRationale(permissions[t]) ) {
                                DebugLog.d("LF: CALENDAR permissions denied - Rationale");

                                // The flag is cleared first so that requestCalendarPermissions can
                                // issue the retry.
                                shared().calendarPermissionsPending = false;
                                requestCalendarPermissions();


                            } else {
                                DebugLog.d("LF: Calendar permissions denied - NOT Rationale");


                                AlertDialog.Builder alert = new AlertDialog.Builder(FlowLogic.shared().BSK_mainActivity);

                                alert.setTitle(FlowLogic.shared().BSK_mainActivity.getResources().getText(R.string.calendar_permission_title));
                                alert.setMessage(FlowLogic.shared().BSK_mainActivity.getResources().getText(R.string.calendar_permission_subtitle));


                                alert.setPositiveButton(R.string.PROMPT_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        shared().calendarPermissionsPending = false;
                                    }
                                });


                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        shared().calendarPermissionsPending = false;
                                        Base.openPhoneAppSettings(FlowLogic.shared().BSK_mainActivity);
                                    }
                                });


                                alert.show();

                            }
                        }

                        if( BSK_permissionsDenied == true ) {
                            break;
                        }
                    }



                    if( BSK_permissionsDenied == false ) {
                        //success
                        DebugLog.d("LF: CALENDAR permissions granted");

                        shared().calendarPermissionsPending = false;

                        CalendarPermissionsGranted();
                    }

                }

                break;
            }

            default:
                break;
        }

    }

    /**
     * Forwards to BeaconsLogic's static grant handler; the location result branch above calls it
     * after notifying the delegate.
     */
    public static void locationPermissionsGranted() {

        BeaconsLogic.locationPermissionsGranted();

    }




    /**
     * Completes the startup that createLogic skipped because storage permissions were missing.
     */
    public static void IOPermissionsGranted() {

        DebugLog.d( "LF: IOPermissionsGranted");
        createLogicAsync();

    }

    public static void CalendarPermissionsGranted() {

        DebugLog.d( "LF: CalendarPermissionsGranted");


        // Zero means no event is waiting; otherwise that event is exported now that calendar
        // access is granted.
        if( Main.shared().permissionsPendingEventID != 0 ) {
            FlowLogic.exportEventWithID( Main.shared().permissionsPendingEventID );
        }

    }


    /**
     * Startup entry point; it throws until FlowLogic holds the Application. Each call repeats Joda
     * init and font loading and adds another foreground/background listener, while
     * BSKLogicHandler.init itself registers with the Application only once.
     */
    public static void createLogic() {


        if( FlowLogic.shared().BSK_app == null ) {
            throw new IllegalStateException(WLSConfig.BSK_SDK_NAME + " should be initialized first!");
        }



        JodaTimeAndroid.init(FlowLogic.shared().BSK_app);

        // Fonts load from assets/fonts/<name>.ttf, with names taken from WLSConfig;
        // createFromAsset throws if a file is missing.
        Main.font_Regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_REGULAR + ".ttf");
        Main.font_Semibold = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_SEMIBOLD + ".ttf");
        Main.font_Light = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_LIGHT + ".ttf");
        Main.font_Black = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_BLACK + ".ttf");




        // Starts lifecycle tracking, then maps its foreground and background transitions to
        // FlowLogic's handlers.
        BSKLogicHandler.init(FlowLogic.shared().BSK_app);
        BSKLogicHandler.shared().addListener(new BSKLogicHandler.Listener() {
            @Override
            public void onBecameForeground() {
                FlowLogic.shared().enterForegroundHandler();
            }

            @Override
            public void onBecameBackground() {
                FlowLogic.shared().enterBackgroundHandler();
            }
        });



        // Without storage permissions, the rest of startup waits until IOPermissionsGranted is
        // reached from a permission result.
        if( Base.hasPermissions( IO_PERMISSIONS ) ) {
            createLogicAsync();
        }

    }

    /**
     * Runs on the caller's thread, and only the token fetch inside it is asynchronous.
     * appLogicProcessed is set before the token request and the welcome flow, and the current
     * screen is set to nearby last.
     */
    private static void createLogicAsync() {

        DebugLog.d("LF: createLogicAsync");

        Main.shared().appLogicProcessed = true;


        getDeviceToken();


        Base.createBackgroundNotification();


        FlowLogic.shared().welcomeFlow();
        FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_NEARBY;
    }

    /**
     * Does the token work in an AsyncTask. With remote notifications allowed, Firebase is
     * initialized and the token arrives in a completion listener, which stores it, persists it and
     * registers the device. On failure only a log line is written and registerDevice is not
     * called. Without remote notifications, an empty token is stored and the device is registered
     * at once.
     */
    public static void getDeviceToken() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {


                if( Main.shared().allowRemoteNotifications == true ) {
                    FirebaseApp.initializeApp(FlowLogic.shared().BSK_app);
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    if (!task.isSuccessful()) {
                                        DebugLog.i("Error getting FirebaseCM device token: " + task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    if (task.getResult() != null) {
                                        Main.shared().pushToken = task.getResult().getToken();
                                        DebugLog.i("Registered with FirebaseCM device token : " + Main.shared().pushToken);
                                        Main.saveOfflinePushToken();
                                        APILogic.shared().registerDevice();
                                    }
                                }
                            });
                }
                else {
                    Main.shared().pushToken = "";
                    Main.saveOfflinePushToken();
                    APILogic.shared().registerDevice();
                }

                return null;
            }

        }.execute("");
    }




    //BOOTSTRAP

    public static void startBootstrapService() {

        // The bootstrap service starts only when location permissions are held and do-not-disturb
        // mode is off.
        if( Base.hasPermissions( BeaconsLogic.LOCATION_PERMISSIONS ) == false ) {
            return;
        }

        if( Main.isDontDisturbMode() == true ) {
            return;
        }


        Intent callUru = new Intent(FlowLogic.shared().BSK_app, BSKBootstrapAllService.class);

        // From Android O, background apps cannot freely call startService, so a foreground-service
        // start is used, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(FlowLogic.shared().BSK_app, callUru);
        } else {
            FlowLogic.shared().BSK_app.startService(callUru);
        }

    }


    public static void stopBootstrapService() {

        // the service itself handles the "service_stop" extra
        Intent callUru = new Intent(FlowLogic.shared().BSK_app, BSKBootstrapAllService.class);
        // Stopping reuses the start path with a flag, so the same foreground-service start rules
        // apply.
        callUru.putExtra("service_stop", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(FlowLogic.shared().BSK_app, callUru);
        } else {
            FlowLogic.shared().BSK_app.startService(callUru);
        }

    }






    /**
     * AltBeacon calls this once its service is bound; the actual work happens in BeaconsLogic.
     */
    @Override
    public void onBeaconServiceConnect() {

        BeaconsLogic.shared().onBeaconServiceConnect();

    }

    @Override
    public Context getApplicationContext() {

        return FlowLogic.shared().BSK_app.getApplicationContext();

    }

    /**
     * Binding and unbinding go through the Application held by FlowLogic; before it is set, unbind
     * does nothing and bind returns false.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {

        if( FlowLogic.shared().BSK_app != null ) {
            FlowLogic.shared().BSK_app.unbindService( serviceConnection );
        }

    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {

        if( FlowLogic.shared().BSK_app == null ) {
            return false;
        }
        return FlowLogic.shared().BSK_app.bindService( intent, serviceConnection, i );
    }







    //BEACON




    @Override
    public void didEnterRegion(Region region) {
        // Region callbacks from the AltBeacon bootstrap are passed unchanged to BeaconsLogic.
        BeaconsLogic.shared().didEnterRegion(region);
    }

    @Override
    public void didExitRegion(Region region) {
        BeaconsLogic.shared().didExitRegion(region);
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        BeaconsLogic.shared().didDetermineStateForRegion( i, region );
    }

}
