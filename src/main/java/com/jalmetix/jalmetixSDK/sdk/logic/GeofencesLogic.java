/*
 * Tracks the device location through the Google Play services fused location provider, finds which
 * stored geofences contain it, and on a self-rescheduling timer turns that set into in/out state,
 * delegate callbacks, shown content and stats. init builds and connects the client, and
 * onConnected starts updates with the current LocationRequest. Each onLocationChanged calls
 * determineRangedGeofences, which rebuilds __rangedGeofences and retunes the request by distance
 * to the nearest outside fence. startRangingGeofences starts a Timer whose steps call
 * didRangeGeofences; that reads the list, calls geofenceRanged per fence and hands state to
 * didDetermineState through setState. One instance from shared() holds all of this state, and
 * stopRangingGeofences cancels the timer and clears the list unless the nearby map screen is
 * current.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKGeofence;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.messages.MessageListener;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself to the client as connection and failure callback and to the fused provider as
 * location listener, so one object receives all these events.
 */
public class GeofencesLogic implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    protected static final String TAG = "GeofencesLogic";

    private static GeofencesLogic instance = null;
    /**
     * Number of consecutive outside steps tolerated before leaving is acted on; being static and
     * non-final, other code can change it at runtime.
     */
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;

    // Location Provider
    private GoogleApiClient googleApiClient;
    private MessageListener googleNearbyMessageListener;
    private LocationRequest locationRequest;
    protected final long GEOFENCES_LOCATION_UPDATES_RANGE = 1; // meters
    /**
     * Delay before each timer step, used by geofencesTimerSchedule; 1 * 1000 = 1000 ms.
     */
    protected final long GEOFENCES_NORMAL_RANGING_INTERVAL = 1 * 1000; //seconds in milliseconds
    protected final long GEOFENCES_OUT_RANGING_INTERVAL = 30 * 1000; //seconds in milliseconds
    /**
     * 5 * 60 * 1000 + 30 * 1000 = 330000 ms, five and a half minutes.
     */
    protected final long GEOFENCES_SAFE_MODE_RANGING_INTERVAL = 5 * 60 * 1000 + 30 * 1000; //seconds in milliseconds
    /**
     * Meters from the current location to the edge of the nearest geofence that does not contain
     * it. It stays 0 when every fence contains the location or there are none, and 0 picks the
     * finest tier in adjustLocationsTickerSettings.
     */
    private float _nearest_distance_to_radius = 0;
    /**
     * Values of the last built LocationRequest, compared against new ones to decide whether to
     * rebuild; accuracy holds a LocationRequest priority constant.
     */
    private long _locations_ticker_interval = 2; // seconds
    private int _locations_ticker_accuracy = 100;
    private long _locations_ticker_range = 1;

    // Geofences Ranging Status
    public Boolean isRangingGeofences = false;
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;
    /**
     * Null means no ranging loop; guarded by this object's monitor in the synchronized timer
     * methods and in stopRangingGeofences.
     */
    private Timer _geofencesTimer = null;
    /**
     * Consecutive timer steps that found no geofence; reset by any step inside one.
     */
    private int __out_counter = 0;
    /**
     * Consecutive steps in which no geofence was newly ranged.
     */
    private int __old_counter = 0;
    /**
     * Set through setState by didRangeGeofences and stopRangingGeofences, read by
     * didDetermineState.
     */
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;
    /**
     * Makes the leave callback and the stats session close happen once per exit; it re-arms on an
     * outside step that has not yet passed OUT_COUNTER_MAX.
     */
    private Boolean __lastStatsSessionClosed = false;
    /**
     * Geofences containing the last location, sorted by sortRangesByDistance. It is replaced with
     * a new list rather than changed, and is read by the timer thread in didRangeGeofences.
     */
    private List<GeofenceModel> __rangedGeofences = new ArrayList<>();

    private GeofencesLogic() {
        // Exists only to defeat instantiation.
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static GeofencesLogic shared() {
        if (GeofencesLogic.instance == null) {
            GeofencesLogic.instance = new GeofencesLogic();
        }
        return GeofencesLogic.instance;
    }

    /**
     * Initialize Google API client
     */
    public void init() {
        // At this point the client is not connected, so the ticker setup below builds
        // locationRequest but its startUpdatingLocation call returns early; onConnected later
        // starts the updates with that request.
        googleApiClient = new GoogleApiClient.Builder(BSKAppLogic.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // set up location ticker
        adjustLocationsTickerSettings();

        // connect
        googleApiClient.connect();
    }

    /**
     * Adjust location ticker settings according to nearest distance
     * to geofences radiuses
     */
    public void adjustLocationsTickerSettings() {
        // While the nearby map screen is shown and a request exists, the fixed map settings from
        // startLocationsTicker are kept instead of the distance tiers.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP && locationRequest != null) {
            return; // skip change of settings for indoor maps
        }

        Boolean need_reset = false;
        long old_location_ticker_interval = _locations_ticker_interval;
        int old_location_ticker_accuracy = _locations_ticker_accuracy;
        long old_location_ticker_range = _locations_ticker_range;

        // Tiers by distance in meters: 200 or more, 100 to 199, 50 to 99, below 50. For example,
        // 150 gives balanced power accuracy, range 2 and interval 2. The interval is in seconds
        // and is converted to milliseconds for LocationRequest.setInterval.
        if (_nearest_distance_to_radius >= 200) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            _locations_ticker_range = 5;
            _locations_ticker_interval = 2;
        } else if (_nearest_distance_to_radius >= 100) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            _locations_ticker_range = 2;
            _locations_ticker_interval = 2;
        } else if (_nearest_distance_to_radius >= 50) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            _locations_ticker_range = 2;
            _locations_ticker_interval = 2;
        } else {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            _locations_ticker_range = 1;
            _locations_ticker_interval = 1;
        }

        // The request is rebuilt only when a setting changed or none exists yet, so repeated fixes
        // at a similar distance do not re-register updates.
        need_reset = (old_location_ticker_accuracy != _locations_ticker_accuracy)
                || (old_location_ticker_interval != _locations_ticker_interval)
                || (old_location_ticker_range != _locations_ticker_range);

        if (locationRequest == null) {
            need_reset = true;
        }

        if (need_reset) {
            resetLocationsTicker();
        }
    }

    /**
     * Reset/setup Location Tick settings
     */
    public void resetLocationsTicker() {
        // Same as startLocationsTicker: builds a fresh request from the current settings and
        // registers it.
        startLocationsTicker();
    }

    /**
     * Start service for Location Ticks
     */
    public void startLocationsTicker() {
        // The map screen overrides the distance tiers with high accuracy, 1 m displacement and a 2
        // s interval.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            _locations_ticker_range = 1;
            _locations_ticker_interval = 2;
        }

        // Interval is stored in seconds, so 2 becomes 2000 ms; smallest displacement is in meters.
        locationRequest = new LocationRequest()
                .setInterval(_locations_ticker_interval * 1000)
                .setSmallestDisplacement(_locations_ticker_range)
                .setPriority(_locations_ticker_accuracy);

        startUpdatingLocation();
    }

    /**
     * Called when the location changes.
     *
     * @param    location    The location that has changed.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Ignores null fixes so currentLocation keeps its last real value.
        if (location == null) {return;}

        // Update stored location
        Main.shared().currentLocation = location;

        // The map delegate hears about moves only while the nearby map screen is current.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            if (FlowLogic.shared().nearbyMapDelegate != null) {
                FlowLogic.shared().nearbyMapDelegate.currentLocationChanged();
            }
        }

        // Ranged Geofence
        determineRangedGeofences();
    }

    /**
     * Stop clears state, timer and list (unless the map screen is shown), the list is rebuilt from
     * the current location, then the timer restarts.
     */
    public void resetRangesMonitoring() {
        stopRangingGeofences();
        determineRangedGeofences();
        startRangingGeofences();
    }

    /*************************************************
     * REGION /Start RANGING GEOFENCES/
     *************************************************/

    // the callback method for GoogleApiClient, connection failure
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A connection to Google APIs could not be established; only logged
        DebugLog.i("GoogleAPI Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode()
                + " ("+ connectionResult.getErrorMessage() +")"
                + " "+ connectionResult.toString());
    }

    // the callback method for GoogleAPIClient, connection success
    @Override
    public void onConnected(Bundle connectionHint) {
        // Seeds currentLocation from the last known fix only when location permissions are
        // granted; the value can still be null until the first update arrives.
        DebugLog.i("GoogleAPI Connection success");
        if (Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {
            Main.shared().currentLocation =
                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            DebugLog.i("google api client => connected : location = " + Main.shared().currentLocation);
        }
        startUpdatingLocation();
    }

    // the callback method for GoogleAPIClient, connection suspended
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the existing client, or builds a new one through init when none exists.
        DebugLog.i("google api client suspended");

        // try to connect again
        if (googleApiClient != null) {
            googleApiClient.connect();
        } else {
            init();
        }
    }

    // below 2 methods are for location updates.
    public void startUpdatingLocation() {
        // Guards run in order: permissions, then modules (without "geofence" or "g_map" ranging is
        // stopped), then an existing connected client.
        if (!Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {return;}
        if (!Main.hasModule("geofence") && !Main.hasModule("g_map")) {
            stopRangingGeofences();
            return;
        }
        if (googleApiClient == null || !googleApiClient.isConnected()) {return;}

        DebugLog.i("start updating location");
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }
    public void stopUpdatingLocation() {
        // Without a connected client there are no registered updates to remove.
        if (googleApiClient == null || !googleApiClient.isConnected()) {return;}
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    /**
     * Recomputes which stored geofences contain the current location and how far the nearest
     * outside one is, then retunes the location request.
     */
    public void determineRangedGeofences() {
        // Here "indoor_maps" also keeps the method running, unlike startUpdatingLocation, which
        // checks only "geofence" and "g_map".
        if (!Main.hasModule("geofence") && !Main.hasModule("indoor_maps") && !Main.hasModule("g_map")) {
            stopRangingGeofences();
            return;
        }

        // Starts or restarts the client connection without waiting for it; the rest of the method
        // runs right away.
        if (googleApiClient == null ) { init();}
        else if (!googleApiClient.isConnected()) {googleApiClient.connect();}

        float nearestDistance = 0;
        ArrayList<GeofenceModel> geofencesInRange = new ArrayList<>();

        // Cleared before the permission and location checks, so an early return leaves no
        // geofences for the next timer step.
        __rangedGeofences = new ArrayList<>();

        // check permissions
        if (!Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {
            DebugLog.d("Location Permissions Disabled - breaking");
            BeaconsLogic.locationPermissionsDisabled();
            return;
        }

        if (Main.shared().currentLocation == null) {
            // Falls back to the provider's last known fix when no update has arrived yet.
            Main.shared().currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        if (Main.shared().currentLocation == null) {return;}

        // The map lookup runs on AsyncTask's background executor and does not delay the geofence
        // scan.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MapsLogic.determineMapsForCurrentLocation();
            }
        });

        if (Main.shared().dbGeofences != null) {
            for (GeofenceModel g : Main.shared().dbGeofences) {
                Location loc = new Location("");
                loc.setLongitude(g.longitude);
                loc.setLatitude(g.latitude);

                // Straight-line distance in meters from the current location to the fence center.
                float distance = Main.shared().currentLocation.distanceTo(loc);

                // The boundary counts as inside, and the distance is written onto the shared model
                // for sorting and later use.
                if (distance <= g.radius) { // inRadius
                    g.distance = distance;
                    geofencesInRange.add(g);
                }
                else {
                    // get distance of nearest geofence to radius
                    float distToRadius = distance - g.radius;
                    // 0 means no outside fence seen yet; real values here are above 0. Fences at
                    // 350 m with radius 100 and 180 m with radius 50 give 250 and 130, so 130 is
                    // kept.
                    if (nearestDistance == 0 || distToRadius < nearestDistance) {
                        nearestDistance = distToRadius;
                    }
                }
            }

            // Runs only when a geofence list exists; otherwise the list stays the empty one from
            // above.
            __rangedGeofences = sortRangesByDistance(geofencesInRange);
        }

        // For 130 m the tiers pick balanced power, 2 m displacement and 2 s interval.
        _nearest_distance_to_radius = nearestDistance;
        adjustLocationsTickerSettings();
    }

    /**
     * Returns a sorted copy and leaves the argument unchanged.
     */
    public ArrayList<GeofenceModel> sortRangesByDistance(List<GeofenceModel> list)
    {
        ArrayList<GeofenceModel> newList = new ArrayList<GeofenceModel>(list);
        Collections.sort(newList, new Comparator<GeofenceModel>()
        {
            @Override
            public int compare(GeofenceModel r0, GeofenceModel r1)
            {
                // Larger distance sorts first: fences at 10 m and 40 m come out as 40, then 10.
                // Equal distances keep their order because Collections.sort is stable.
                if (r0.distance < r1.distance)
                    return 1;
                if (r0.distance > r1.distance)
                    return -1;
                else
                    return 0;
            }
        });
        return newList;
    }

    /**
     * Register geofences ranging observer
     */
    public void startRangingGeofences() {
        // Needs "geofence" or "indoor_maps"; otherwise ranging is stopped.
        if (!Main.hasModule("geofence") && !Main.hasModule("indoor_maps")) {
            stopRangingGeofences();
            return;
        }
        // A second call while ranging does nothing, so only one timer loop runs.
        if (isRangingGeofences) {return;}
        DebugLog.i("Start ranging geofences");

        if (googleApiClient == null ) {init();}

        // begin location updates
        adjustLocationsTickerSettings();

        /* START ranging timer */
        startRangingTimer();
        // The flag is set only after the timer exists, and stopRangingGeofences checks it before
        // cancelling.
        isRangingGeofences = true;
    }

    /**
     * Stop ranging geofences
     */
    public void stopRangingGeofences() {
        // While the nearby map screen is shown, ranging and location updates continue and this
        // call does nothing.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            return;
        }

        if (!isRangingGeofences) {return;}
        DebugLog.i("Stop ranging geofences");

        // Location updates stop first, and the state is set to outside and not new.
        stopUpdatingLocation();

        setState(false, false);

        // Timer
        isRangingGeofences = false;
        // Same monitor as the synchronized timer methods, so a step cannot reschedule on a timer
        // being cancelled.
        synchronized (this) {
            if (_geofencesTimer != null) {
                _geofencesTimer.cancel();
            }
            _geofencesTimer = null;
        }

        // A fresh empty list, so a step still running sees no geofences.
        __rangedGeofences = new ArrayList<>();
    }

    /**
     * Setup geofences ranging timer
     */
    private synchronized void startRangingTimer() {
        // Keeps one timer; a repeated call leaves the running loop alone.
        if (_geofencesTimer != null) {return;}
        _geofencesTimer = new Timer();
        geofencesTimerSchedule();
    }

    private synchronized void geofencesTimerSchedule() {
        // stopRangingGeofences nulls the timer; a step still running must not start a new one
        if (_geofencesTimer == null) {return;}

        // A one-shot task after 1000 ms; each step schedules the next when it ends, so steps are
        // spaced from the end of the previous one and run on the Timer's thread.
        _geofencesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stepGeofences();
            }
        }, GEOFENCES_NORMAL_RANGING_INTERVAL);
    }

    /**
     * In do-not-disturb mode a step skips processing but still reschedules, so ranging resumes
     * when the mode ends.
     */
    private void stepGeofences() {
        DebugLog.i("Step geofences");
        if (!Main.isDontDisturbMode()) {
            // Fire didRangeGeofences
            didRangeGeofences();
        }

        geofencesTimerSchedule();
    }

    /*************************************************
     * REGION /END RANGING GEOFENCES/
     *************************************************/

    /*************************************************
     * REGION /Geofences Ranging Delegates/
     *************************************************/

    public void setState(Boolean state, Boolean isNew) {
        // Stores the values that didDetermineState reads next.
        __state_inside = state;
        __state_is_new = isNew;
    }

    /**
     * Determine state of geofences
     */
    public void didDetermineState() {
        DebugLog.d("DidDetermineState: "
                + "inside: " + __state_inside +
                " new: "    + __state_is_new);

        // The will-enter callback fires on an inside step while the shared flag still says out of
        // range.
        if (!Main.shared().inGeofencesRange && __state_inside) {
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillEnterGeofencesZone")) {
                JalmetixSDK.shared().delegate.BSK_WillEnterGeofencesZone();
            }
        }

        Main.shared().newGeofencesRanged = __state_is_new;

        Boolean trigger_unrange = false;
        Boolean trigger_old_ranging = false;

        // Any inside step resets the outside count and marks the shared range flag.
        if (__state_inside) {
            __out_counter = 0;
            trigger_unrange = false;
            Main.shared().inGeofencesRange = __state_inside;
        } else {

            // With OUT_COUNTER_MAX of 3, steps 1 to 3 outside are tolerated; step 4 and later call
            // outsideHandler and clear the range flag, and only the first of them sends the leave
            // callback and closes the stats session.
            __out_counter ++;
            DebugLog.i("geofences_out_counter " + __out_counter);
            if (__out_counter > OUT_COUNTER_MAX) {
                trigger_unrange = true;
                FlowLogic.shared().outsideHandler();
                Main.shared().inGeofencesRange = __state_inside;

                if (__out_counter >= OUT_COUNTER_MAX+1) {
                    if (!__lastStatsSessionClosed) {
                        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillLeaveGeofencesZone")) {
                            JalmetixSDK.shared().delegate.BSK_WillLeaveGeofencesZone();
                        }
                        // STATS
                        StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_GEOFENCE);
                        __lastStatsSessionClosed = true;
                    }
                }
            } else {
                // Re-arms the once-per-exit actions while outside but still under the limit.
                __lastStatsSessionClosed = false;
            }
        } // inside

        // Counts steps without a newly ranged geofence; a step with a new one resets it.
        if (__state_is_new) {
            __old_counter = 0;
            trigger_old_ranging = false;
        } else {

            __old_counter ++;
            if (__old_counter > OLD_COUNTER_MAX) {
                trigger_old_ranging = true;
            }
        } // new

    } // Did Determine State

    /**
     * Returns the first geofence in dbGeofences order whose radius contains the location, or null
     * when none does or there is no list.
     */
    private GeofenceModel _getGeofence(Location location) {
        if (Main.shared().dbGeofences == null) {return null;}

        GeofenceModel result = null;

        for (GeofenceModel g : Main.shared().dbGeofences) {
            Location loc = new Location("");
            loc.setLatitude(g.latitude);
            loc.setLongitude(g.longitude);

            if (loc.distanceTo(location) <= g.radius) {
                result = g;
                break; // for loop
            }
        }

        return result;
    }

    /**
     * Process the currently ranged geofences
     */
    public void didRangeGeofences() {

        // Do-not-disturb mode skips the step, leaving counters and state unchanged.
        if (Main.isDontDisturbMode()) {return;}

        DebugLog.i("didRangeGeofences");

        try {
            // When the provider reports location unavailable, ranging is stopped; a
            // NullPointerException from this check is ignored and the step goes on.
            if (googleApiClient != null) {
                if (!LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable()){
                    DebugLog.i("is NOT location available");
                    stopRangingGeofences();
                }
            }
        } catch (NullPointerException e) {
        }

        DebugLog.i("did range geofences: " + __rangedGeofences.size());

        Boolean trigger_old_ranging = false;
        Boolean trigger_unrange = false;

        // Turns false after a fence triggers content outside background-all mode; later fences in
        // the same step are only recorded as spots, so in that mode at most one fence triggers
        // content per step.
        Boolean is_not_reranged = true;
        Boolean contentTriggered = false;
        Boolean geofencesRanged = false;
        ArrayList<SpotModel> rangedSpots = new ArrayList<>();

        if (__rangedGeofences != null) {
            for (GeofenceModel geofenceModel : __rangedGeofences) {
                if (geofenceModel != null) {

                    geofencesRanged = true;

                    if (!is_not_reranged) {
                        rangedSpots.add(new SpotModel(geofenceModel));
                        continue;
                    }

                    // When Main.addRangedGeofence returns true, the step counts as having a new
                    // geofence and the new-geofence callback fires.
                    Boolean is_new_spot = Main.addRangedGeofence(geofenceModel.ID);
                    if (is_new_spot) {
                        trigger_old_ranging = true;

                        // fire didRange Geofence delegate method
                        if ( WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_NewGeofenceRanged", BSKGeofence.class) ) {
                            JalmetixSDK.shared().delegate.BSK_NewGeofenceRanged(geofenceModel.objBSKGeofence());
                        }
                    }

                    // Updated per fence, but the call after the loop sets the final state; an
                    // empty list gives outside and not new.
                    setState(geofencesRanged, trigger_old_ranging);
                    contentTriggered = geofenceRanged(geofenceModel);

                    if (!Main.isBackgroundModeAll() && contentTriggered) {
                        is_not_reranged = false;
                    }
                    rangedSpots.add(new SpotModel(geofenceModel));
                }
            }
        }

        setState(geofencesRanged, trigger_old_ranging);
        // Runs on every processed step, so the outside and old counters advance once per step.
        didDetermineState();

        // STATS
        if (Main.shared().collectAnalytics) {
            // Refresh stats are saved only for spots whose campaign lookup gives content, passing
            // the loyalty ID or -1 when there is none.
            StatsLogic.addPathPointWithSpots(rangedSpots);
            // save refresh stats
            if (Main.hasModule("ds") || Main.hasModule("retargeting")) {
                for (SpotModel spot : rangedSpots) {
                    CurrentProcessModel currentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
                    if (currentProcess != null && currentProcess.content != null) {
                        APILogic.shared().saveRefreshStats(spot, currentProcess.content.ID, currentProcess.loyalty != null ? currentProcess.loyalty.ID : -1);
                    }
                }
            }
        }
    }

    /**
     * Method to be called when we range a geofence
     *
     * @param geofenceModel the ranged geofence
     * @return true if content was determined for the geofence
     */
    public Boolean geofenceRanged(GeofenceModel geofenceModel){

        // fire didRange Geofence delegate method
        if ( WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedGeofence", BSKGeofence.class) ) {
            // The ranged callback fires for every fence passed in, whether or not content is
            // found.
            JalmetixSDK.shared().delegate.BSK_RangedGeofence(geofenceModel.objBSKGeofence());
        }

        CurrentProcessModel currentProcessModel = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(geofenceModel));
        if (currentProcessModel != null && currentProcessModel.content != null) {

            DebugLog.i("Determined content: " + currentProcessModel.content.user.infoContent);

            if ( WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedGeofenceWithContent", BSKGeofence.class, BSKContent.class) ) {
                JalmetixSDK.shared().delegate.BSK_RangedGeofenceWithContent(geofenceModel.objBSKGeofence(), currentProcessModel.content.objBSKContent());
            }

            // Marks the content as geofence-triggered and zeroes the beacon trigger values before
            // it is added to the contents list.
            currentProcessModel.content.triggerTCPPV = 0;
            currentProcessModel.content.triggerProximity = 0;
            currentProcessModel.content.isBeaconTriggered = false;
            currentProcessModel.content.isGeofenceTriggered = true;

            ContentsListLogic.addItemWithContent(currentProcessModel.content, ContentsListLogic.NOTIFY_NORMAL);

            // Protected content, or spot ranging being turned off, still returns true: it was
            // added to the list but is not shown, and the caller stops content processing for this
            // step.
            if (ContentLogic.shared().isContentProtected()) {
                return true;
            }

            if (!FlowLogic.shouldRangeSpots()) {
                return true;
            }

            // Shown with low priority, and the false argument is passed through to
            // showUserContent.
            FlowLogic.shared().showUserContent(currentProcessModel, false, ContentLogic.CONTENT_PRIORITY_LOW);

            return true;
        }
        else {
            DebugLog.i("NULL CONTENT");
        }
        return false;
    }

}
