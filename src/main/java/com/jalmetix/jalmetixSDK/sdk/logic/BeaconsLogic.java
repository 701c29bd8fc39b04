/*
 * Drives Bluetooth beacon scanning for the SDK through the AltBeacon BeaconManager, matches what
 * it hears against the beacons in Main.shared().dbBeacons, and hands matches on to content, stats
 * and map logic. init registers the frame parsers and binds the manager. Once the service
 * connects, onBeaconServiceConnect registers this singleton as range and monitor notifier, builds
 * the catch-all region and starts ranging. Each ranging cycle fills _rangedAllRegionsBeacons until
 * every region has reported. didRangeBeaconsInAllRegions then processes the batch and records
 * inside/new state through setState, and didDetermineState reads that state to update counters and
 * switch scan-period modes. The class can also advertise the device's own profile as an iBeacon
 * frame that other devices recognise in scan-profiles mode.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.Manifest;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.AsyncTask;

import com.jalmetix.jalmetixSDK.BSKBeacon;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.RangedBeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

/**
 * The single instance is registered as both range and monitor notifier in onBeaconServiceConnect,
 * so every ranging and region-state callback from the library arrives at this object.
 */
public class BeaconsLogic implements RangeNotifier, MonitorNotifier{

    protected static final String TAG = "BeaconsLogic";

    /**
     * Created lazily by shared(), which is synchronized so that concurrent first calls still
     * produce one instance.
     */
    private static BeaconsLogic instance;

    public static final int REQUEST_ID_LOCATION_PERMISSIONS = 2;
    /**
     * Checked through Base.hasPermissions before regions are built or ranging starts; without it
     * the beacon, geofence and Wi-Fi ranging are all stopped.
     */
    public static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Scan periods are in milliseconds. Each mode pairs a listening window with a pause, so normal
     * mode gives roughly a 410 + 801 = 1211 ms cycle.
     */
    public static long NORMAL_MODE_SCAN_PERIOD = 410;
    public static long NORMAL_MODE_BETWEEN_SCAN_PERIOD = 801;
    /**
     * Used only while FlowLogic is on the nearby map screen (see adjustScanPeriod), giving a
     * faster cycle of about 310 + 301 = 611 ms.
     */
    public static long INDOOR_MAP_MODE_SCAN_PERIOD = 310;
    public static long INDOOR_MAP_MODE_BETWEEN_SCAN_PERIOD = 301;
    /**
     * Out mode stretches the cycle to about 510 + 33000 ms, roughly 33.5 s between scans while no
     * known beacon is around.
     */
    public static long OUT_MODE_SCAN_PERIOD =  510;
    public static long OUT_MODE_BETWEEN_SCAN_PERIOD =  33000;
    /**
     * Battery-safe mode listens longer but pauses for 330000 ms, so one cycle lasts about 5.6
     * minutes.
     */
    public static long BATTERY_SAFE_MODE_SCAN_PERIOD =  3333;
    public static long BATTERY_SAFE_MODE_BETWEEN_SCAN_PERIOD = 330000;

    /**
     * Limits on consecutive ranging cycles, counted in didDetermineState, before out mode is
     * requested.
     */
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;

    /**
     * The UUID and major are written into the advertised profile frame and then checked by
     * _isProfileDataBeacon on receiving devices, so both places must keep the same values.
     */
    private static UUID ADV_IBEACON_UUID = UUID.fromString("E36E1CE3-9E39-E77E-1BE5-FE76E39E3BE3");
    /**
     * Compared as its decimal string, so 0x65 is matched as "101" against the frame's second
     * identifier.
     */
    private static long BAP_ADV_PROFILE_DATA = 0x65;

    /**
     * Built by initRegionsForBeacons; its length tells didRangeBeaconsInRegion how many region
     * callbacks make up one full cycle.
     */
    private Region[] _regions;


    public BeaconManager beaconManager;
    /**
     * Set true by startRangingBeacons and cleared by stopRangingBeacons; the start and init
     * methods return early while it is true, so ranging is not started twice.
     */
    public Boolean isRangingBeacons = false;
    /**
     * Both flags record which slow scan mode is applied. The setters change scan periods only when
     * the requested value differs from the flag.
     */
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;

    /**
     * Counts consecutive cycles in which no known beacon was inside range; reset to zero by any
     * cycle with one.
     */
    private int __out_counter = 0; // out of beacon range counter
    /**
     * Counts consecutive cycles without a newly ranged beacon; reset to zero when a new one
     * appears.
     */
    private int __old_counter = 0; // last ranged beacons counter
    /**
     * Written only by setState and read by didDetermineState at the end of each cycle, where the
     * last value set during the cycle wins.
     */
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;
    /**
     * Makes sure the beacon stats session is closed only once for each stretch of time spent
     * outside range.
     */
    private Boolean __lastStatsSessionClosed = false;
    private long __addPointsLoyaltyID = -1;

    /**
     * Reused in startAdvProfileData, so advertised profile frames use the same byte layout this
     * parser decodes; the layout's matcher value 0215 is the type code 533 tested in
     * isIBeaconFrame.
     */
    private String iBeacon_Layout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private String Nearable_Layout = "m:1-2=0101,i:3-10,d:12-12,d:13-13,d:14-15,d:16-16,d:17-17,d:18-18,d:19-19,d:20-20,p:21-21";

    /**
     * Non-null only between startAdvProfileData and stopAdvProfileData.
     */
    private BeaconTransmitter profileDataAdvBeaconTransmitter = null;

    /**
     * Alternates on each matched beacon, so proximity actions are evaluated on every second match
     * rather than on every one.
     */
    private int _currentRangeStep = 0;
    /**
     * Per-beacon sample counters that build up across cycles until an action is processed, which
     * replaces the list with an empty one.
     */
    private List<RangedBeaconModel> _rangedBeacons = new ArrayList<RangedBeaconModel>();
    /**
     * Filled by each region callback and replaced with a new list by didDetermineState once the
     * cycle has been processed.
     */
    private ArrayList<Beacon> _rangedAllRegionsBeacons = new ArrayList<>();
    /**
     * Number of region callbacks received in the current cycle; reset together with the buffer
     * above.
     */
    private int _currentRangedRegion = 0;

    /**
     * Private so that all access goes through shared().
     */
    private BeaconsLogic() {}

    public synchronized static BeaconsLogic shared() {
        if (instance == null) {
            instance = new BeaconsLogic();
        }
        return instance;
    }

    /**
     * Must run before any scanning call. locationPermissionsGranted and startRangingBeacons call
     * it when beaconManager is still null.
     */
    public void init() {
        // Application-scoped manager, so the same instance is returned however often init runs.
        this.beaconManager = BeaconManager.getInstanceForApplication(BSKAppLogic.getContext());
        // Parsers are appended in order: iBeacon, then the Eddystone layouts whose service UUID
        // feaa and type bytes 00 and 20 match the frame checks further down. The x-prefixed layout
        // holds extra data, which _getTLMFromBeacon reads.
        this.beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout(iBeacon_Layout));
        this.beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        this.beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));

        // The URL frame parser (type byte 10) is only added when Physical Web URLs are to be
        // ranged, so isEddystoneURLFrame can only match when this flag was set at init time.
        if (Main.shared().rangePhysicalWebURLs) {
            this.beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
        }

        LogManager.setVerboseLoggingEnabled(true);
        // Starts in normal foreground mode; the other modes later overwrite these periods.
        this.beaconManager.setForegroundScanPeriod(NORMAL_MODE_SCAN_PERIOD);
        this.beaconManager.setForegroundBetweenScanPeriod(NORMAL_MODE_BETWEEN_SCAN_PERIOD);
        this.beaconManager.setBackgroundMode(false);

        // Foreground-service scanning can only be enabled while nothing is bound to the manager,
        // so this is skipped when init runs again after a bind.
        if (!this.shared().beaconManager.isAnyConsumerBound()) {
            // The notification is created lazily because the service needs one to run in the
            // foreground.
            if (Base.shared().backgroundNotification == null) {
                Base.createBackgroundNotification();
            }

            this.shared().beaconManager.enableForegroundServiceScanning(
                    Base.shared().backgroundNotification,
                    Base.shared().notificationID
            );
        }

        // Scanning only begins once the service connects; ranging is then started from
        // onBeaconServiceConnect.
        this.beaconManager.bind(BSKAppLogic.shared());
    }

    /**
     * Passes the flag straight to the library, which then uses its background scan periods instead
     * of the foreground ones set in this class.
     */
    public void setBackgroundMode(Boolean isBackgroundMode) {
        this.beaconManager.setBackgroundMode(isBackgroundMode);
    }

    /**
     * Sets the foreground periods only and does not call updateScanPeriods, so callers running
     * while scanning must push the change themselves, as setOutMode and setBatterySafeMode do.
     */
    public void adjustScanPeriod() {
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            this.beaconManager.setForegroundBetweenScanPeriod(INDOOR_MAP_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(INDOOR_MAP_MODE_SCAN_PERIOD);
        } else {
            this.beaconManager.setForegroundBetweenScanPeriod(NORMAL_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(NORMAL_MODE_SCAN_PERIOD);
        }
    }

    /**
     * Called every cycle from didDetermineState. Because it only acts when the flag actually
     * changes, repeated requests for the same mode do not reset the scanner each time.
     */
    public void setOutMode(Boolean isOutMode) {
        // Leaving out mode while battery-safe mode is on only leaves battery-safe mode and
        // returns; isOutMode keeps its value.
        if (!isOutMode && this.isBatterySafeMode) {
            this.setBatterySafeMode(false);
            return;
        }

        // Slow modes are allowed only when Main reports full background mode; in the foreground a
        // request to enter them is ignored.
        if (isOutMode) {
            if (!Main.isBackgroundModeAll()) {
                return;
            }
        }

        DebugLog.i("Beacon setOutMode " + isOutMode);
        if (isOutMode && !this.isOutMode) {
            this.beaconManager.setForegroundBetweenScanPeriod(OUT_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(OUT_MODE_SCAN_PERIOD);

            // A failed update is ignored and the flag is still set, so the new periods take effect
            // with the next scan period change the library applies.
            try {
                this.beaconManager.updateScanPeriods();
            } catch (android.os.RemoteException e) {}

            this.isOutMode = true;
        } else if (!isOutMode && this.isOutMode) {
            // Restores the map or normal periods depending on the current screen before the flag
            // is cleared.
            this.adjustScanPeriod();
            this.isOutMode = false;

            try {
                this.beaconManager.updateScanPeriods();
            } catch (android.os.RemoteException e) {}
        }
    }

    public void setBatterySafeMode(Boolean isBatterySafeMode) {
        // Guarded because it can be reached from setOutMode before init has created the manager.
        if (this.beaconManager == null) return;
        // Same rules as setOutMode: entering needs full background mode, and the periods change
        // only on a real transition.
        if (isBatterySafeMode) {
            if (!Main.isBackgroundModeAll()) {
                return;
            }
        }
        if (isBatterySafeMode && !this.isBatterySafeMode) {
            this.beaconManager.setForegroundBetweenScanPeriod(BATTERY_SAFE_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(BATTERY_SAFE_MODE_SCAN_PERIOD);

            try {
                this.beaconManager.updateScanPeriods();
            } catch (android.os.RemoteException e) {}

            this.isBatterySafeMode = true;
        } else if (!isBatterySafeMode && this.isBatterySafeMode) {
            this.adjustScanPeriod();

            try {
                this.beaconManager.updateScanPeriods();
            } catch (android.os.RemoteException e) {}

            this.isBatterySafeMode = false;
        }
    }

    /**
     * Called once the scanning service is bound.
     */
    public void onBeaconServiceConnect() {
        DebugLog.i("Beacon Service connected");
        // Notifiers are registered before ranging starts so the first results are delivered here.
        this.beaconManager.addMonitorNotifier(this);
        this.beaconManager.addRangeNotifier(this);
        // Cleared so the start guards pass even if a previous connection left the flag set.
        this.isRangingBeacons = false;
        // Regions must exist first, because startRangingBeacons returns without doing anything
        // while _regions is null.
        this.initRegionsForBeacons();
        this.startRangingBeacons();
    }

    /**
     * Stops geofence, beacon and Wi-Fi ranging. Beacon ranging keeps running on the nearby map
     * screen because stopRangingBeacons returns early there.
     */
    public static void locationPermissionsDisabled() {
        GeofencesLogic.shared().stopRangingGeofences();
        BeaconsLogic.shared().stopRangingBeacons();
        WifiLogic.shared().stopRangingWifis();
    }

    /**
     * Creates the manager if permission arrived before any init, then restarts location, geofence,
     * beacon and Wi-Fi ranging. Beacon ranging goes through btActiveHandler so that the Bluetooth
     * and do-not-disturb rules still apply.
     */
    public static void locationPermissionsGranted() {
        DebugLog.d("Location Permissions Granted");
        if (BeaconsLogic.shared().beaconManager == null) {
            BeaconsLogic.shared().init();
        }

        GeofencesLogic.shared().startUpdatingLocation();
        GeofencesLogic.shared().determineRangedGeofences();
        GeofencesLogic.shared().startRangingGeofences();
        BeaconsLogic.btActiveHandler();
        WifiLogic.shared().startRangingWifis();
    }

    public static Boolean determineLocationServicesScreen() {
        return BeaconsLogic.determineLocationServicesScreen(false);
    }

    /**
     * Reports the permission state without changing any screen.
     */
    public static Boolean determineLocationPermissions_checkOnly() {
        return Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS);
    }

    /**
     * In the SDK build this only returns the permission state. In the app build it also moves
     * between the location services screen and the previous sidebar item.
     */
    public static Boolean determineLocationServicesScreen(Boolean forced) {
        Boolean locationPermissionsOn = determineLocationPermissions_checkOnly();
        if (WLSConfig.BSKIS_SDK) {
            return locationPermissionsOn;
        }

        // Granted while the location services screen is showing: navigate back to the same sidebar
        // item without that screen.
        if (locationPermissionsOn) {
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOCATION_SERVICES) {
                FlowLogic.shared().gotoSameSidebarItemWithoutLocationServices();
            }
        } else {
            // Equivalent to forced or not yet shown. For example, forced false with the screen
            // already shown once means no navigation.
            if ((!forced && !Main.shared().locationServicesScreenShowed) || forced) {
                // Assumes mainActivityDelegate is a BSKMainActivity; any other type would throw a
                // ClassCastException on this cast.
                if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_LOCATION_SERVICES) {
                    ((BSKMainActivity)(FlowLogic.shared().mainActivityDelegate)).gotoLocationServicesView();
                }
            }
        }

        return locationPermissionsOn;
    }

    /**
     * Starts or stops beacon ranging to match shouldStartBeacons, doing nothing when ranging
     * already matches the wanted state.
     */
    public static void btActiveHandler() {

        if (BeaconsLogic.shouldStartBeacons() && !BeaconsLogic.shared().isRangingBeacons) {
            // Even with Bluetooth usable, nothing starts without location permission.
            if (Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {
                BeaconsLogic.shared().initRegionsForBeacons();
                BeaconsLogic.shared().startRangingBeacons();

                // Profile advertising is restarted only when the broadcasting-profile screen is
                // showing.
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BROADCASTING_PROFILE) {
                    BeaconsLogic.shared().startAdvProfileData(Main.shared().deviceID);
                }
            }
        } else if (!BeaconsLogic.shouldStartBeacons() && BeaconsLogic.shared().isRangingBeacons) {
            // Advertising stops together with ranging when conditions no longer allow beacons.
            BeaconsLogic.shared().stopRangingBeacons();
            BeaconsLogic.shared().stopAdvProfileData();
        }
    }

    /**
     * Advertising is stopped even when ranging was already off, and the state is marked outside
     * and not new for the next didDetermineState.
     */
    public static void btInactiveHandler() {
        if (BeaconsLogic.shared().isRangingBeacons) {
            BeaconsLogic.shared().stopRangingBeacons();
        }
        BeaconsLogic.shared().stopAdvProfileData();

        BeaconsLogic.shared().setState(false, false);
    }

    /**
     * True when Bluetooth is on and either do-not-disturb is off, the nearby map is showing, or
     * scan-profiles mode is active. For example, with do-not-disturb on, only the map or profile
     * scanning keeps beacons running.
     */
    public static Boolean shouldStartBeacons() {
        if (Monitoring.isBluetoothActive() && (!Main.isDontDisturbMode() || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP || FlowLogic.shared().scanProfilesMode)) {
            return true;
        }
        return false;
    }

    /**
     * Any earlier transmitter is stopped first, so at most one profile advertisement runs at a
     * time.
     */
    public void startAdvProfileData(long deviceID) {

        this.stopAdvProfileData();

        // Returns with nothing advertised when the events module is missing, when deviceID is 0,
        // or when the device cannot transmit; checkTransmissionSupported returns 0 only when
        // transmission is supported.
        if (!Main.hasModule("events")) {
            return;
        }

        if (deviceID == 0) {
            return;
        }

        if(BeaconTransmitter.checkTransmissionSupported(BSKAppLogic.getContext())!=0){
            DebugLog.d("beacon transmission not supported");
            return;
        }

        // create beacon (iBeacon) (profile data)
        Beacon beacon = new Beacon.Builder()
                        .setId1(ADV_IBEACON_UUID.toString()) // static UUID
                        .setId2(String.valueOf(BAP_ADV_PROFILE_DATA)) // static spec
                        .setId3(String.valueOf(deviceID)) // device ID
                        .setManufacturer(76) // 0x004C Apple
                        .setTxPower(-4)
                        .setDataFields(Arrays.asList(new Long[]{0L}))
                        .build();

        // Encodes the frame with the same iBeacon layout that receiving devices parse, so they can
        // read id3 back as the device ID.
        BeaconParser beaconParser = new BeaconParser()
                    .setBeaconLayout(iBeacon_Layout);

        // Kept in a field so stopAdvProfileData can stop this advertisement later.
        profileDataAdvBeaconTransmitter = new BeaconTransmitter(BSKAppLogic.getContext(), beaconParser);

        // Both callbacks only log. A failed start leaves the transmitter in the field, so a later
        // stop still calls stopAdvertising on it.
        profileDataAdvBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                DebugLog.d("Profile Data Advertisement start failed with code: "+errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                DebugLog.d("Profile Data Advertisement start succeeded.");
            }
        });
    }

    public void stopAdvProfileData() {
        if (this.profileDataAdvBeaconTransmitter == null) {
            return;
        }
        DebugLog.d("Stopping profile data advertising");
        this.profileDataAdvBeaconTransmitter.stopAdvertising();
        // Clearing the field makes further stop calls return at once.
        this.profileDataAdvBeaconTransmitter = null;
    }

    /**
     * Builds _regions only when the beacon module, Bluetooth rules, BLE support and location
     * permission all allow it; otherwise the regions are left as they were.
     */
    public void initRegionsForBeacons() {

        // Without the beacon module any current ranging is stopped instead of starting.
        if (!Main.hasModule("beacon")) {
            this.stopRangingBeacons();
            return;
        }

        if (!BeaconsLogic.shouldStartBeacons()) return;
        // While ranging, the existing regions are kept so stopRangingBeacons stops the same
        // regions that were started.
        if (this.isRangingBeacons) return;

        DebugLog.i("Init regions for ranging beacons");

        if (!Main.shared().isBLESupported()) {
            // No BLE
            return;
        }

        // Missing permission stops beacons, geofences and Wi-Fi together rather than leaving some
        // running.
        if (!Base.hasPermissions(LOCATION_PERMISSIONS)) {
            DebugLog.d("Location Permissions Disabled - breaking");
            BeaconsLogic.locationPermissionsDisabled();
            return;
        }

        // a single region matching all beacons
        ArrayList<Region> regionsAll = new ArrayList<Region>();
        // Null identifiers match every beacon, and matching against known beacons happens later in
        // _getBeacon. With this single region, each didRangeBeaconsInRegion call completes a full
        // cycle.
        Region region = new Region(WLSConfig.BSK_APP_BUNDLE + "_Region_ALL", null, null, null);
        regionsAll.add(region);

        // Copied into an array whose length is the expected number of region callbacks per cycle.
        this._regions = new Region[regionsAll.size()];
        regionsAll.toArray(this._regions);
    }

    /**
     * Same guards as initRegionsForBeacons, plus a lazy init. It quietly returns when regions were
     * never built, for example when BLE is missing.
     */
    public void startRangingBeacons() {

        if (!Main.hasModule("beacon")) {
            this.stopRangingBeacons();
            return;
        }

        if (!BeaconsLogic.shouldStartBeacons()) return;
        if (this.isRangingBeacons) return;
        // Creating the manager here covers calls made before locationPermissionsGranted ran init.
        if (BeaconsLogic.shared().beaconManager == null) {
            BeaconsLogic.shared().init();
        }

        DebugLog.i("Start ranging beacons");

        if (!Main.shared().isBLESupported()) {
            // No BLE
            return;
        }

        if (this._regions == null) {
            return;
        }

        // Set before the loop, so a RemoteException on one region still leaves the flag true.
        this.isRangingBeacons = true;

        // Each region is both ranged, which delivers beacon lists, and monitored, which delivers
        // the inside/outside state.
        for(Region region : this._regions) {
            try {
                this.beaconManager.startRangingBeaconsInRegion(region);
                this.beaconManager.startMonitoringBeaconsInRegion(region);

            } catch (android.os.RemoteException e) {
                DebugLog.i("Failed to startRangingBeaconsInRegion: " + e.getMessage());
            }
        }
    }

    public void stopRangingBeacons() {

        // Ranging is kept on the nearby map screen, so stop requests from permission or Bluetooth
        // handlers have no effect there.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) return;
        if (!this.isRangingBeacons) return;
        DebugLog.i("Stop ranging beacons");

        if (this._regions == null || this._regions.length == 0) return;
        for(Region region : this._regions) {
            try {
                this.beaconManager.stopRangingBeaconsInRegion(region);
                this.beaconManager.stopMonitoringBeaconsInRegion(region);


            } catch (android.os.RemoteException e) {
                DebugLog.i("Failed to stopRangingBeaconsInRegion: " + e.getMessage());
            }
        }

        // Marks the state outside and not new, so the counters treat the stop as leaving range.
        this.setState(false, false);

        this.isRangingBeacons = false;
    }

    private UUID[] _getUUIDsForBeacons() {
        ArrayList<UUID> uuids = new ArrayList<UUID>();

        for (BeaconModel b : Main.shared().dbBeacons) {
            if (b.protocol != 1) {
                continue;
            }

            if (b.uuid != null && !uuids.contains(b.uuid)) {
                uuids.add(b.uuid);
            }
        }

        UUID[] uuidsArr = new UUID[uuids.size()];
        uuids.toArray(uuidsArr);

        return uuidsArr;
    }

    private String[] _getNamespacesForBeacons() {
        ArrayList<String> namespaces = new ArrayList<String>();

        for (BeaconModel b : Main.shared().dbBeacons) {
            if (b.protocol != 2) {
                continue;
            }
            if (b.namespaceID != null && !namespaces.contains(b.namespaceID)) {
                namespaces.add(b.namespaceID);
                DebugLog.i("beaconsNamespaces: " + b.namespaceID);
            }
        }

        String[] namespacesArr = new String[namespaces.size()];
        namespaces.toArray(namespacesArr);

        return namespacesArr;
    }

    @Override
    public void didEnterRegion(Region region) {
        DebugLog.i("Did Enter Region");
    }

    @Override
    public void didExitRegion(Region region) {
        DebugLog.i("Did Leave region");
    }

    /**
     * State 0 is the library's OUTSIDE value. Only leaving is recorded here; entering is detected
     * by the ranging results instead.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        DebugLog.i("Did Determine State");

        if (state == 0) {
            this.setState(false, false);
        }
    }

    /**
     * Only records the values. They take effect in didDetermineState at the end of the cycle, and
     * when called several times in one cycle the last call wins.
     */
    public void setState(Boolean inside, Boolean isNew) {
        __state_inside = inside;
        __state_is_new = isNew;
        // continues bellow at: didDetermineState
    }

    /**
     * Runs once per complete ranging cycle, right after didRangeBeaconsInAllRegions, and resets
     * the cycle buffer at the end.
     */
    public void didDetermineState() {

        // The SDK delegate hears about entering the beacon zone only on the switch from not in
        // range to inside, before inBeaconsRange is updated below.
        if (WLSConfig.BSKIS_SDK &&
                !Main.shared().inBeaconsRange &&
                __state_inside &&
                    Main.hasBSKDelegateMethod("BSK_WillEnterBeaconsZone")
        ) {
            JalmetixSDK.shared().delegate.BSK_WillEnterBeaconsZone();
        }

        Main.shared().newBeaconsRanged = __state_is_new;
        Boolean setToOutMode = false;
        Boolean setToBatterySafeMode = false;

        // Outside for more than OUT_COUNTER_MAX cycles switches to out mode and runs the outside
        // handler. With a maximum of 3, the fourth consecutive outside cycle is the first to do
        // this.
        if (!__state_inside) {
            __out_counter++;
            if (__out_counter > OUT_COUNTER_MAX) {
                setToOutMode = true;
                FlowLogic.shared().outsideHandler();
                Main.shared().inBeaconsRange = __state_inside;

                // The session is closed once per outside stretch. The flag is cleared again only
                // on an outside cycle still within the limit, which happens as the counter climbs
                // back up in the next stretch.
                if (__out_counter >= OUT_COUNTER_MAX + 1 && !__lastStatsSessionClosed) {
                    if (WLSConfig.BSKIS_SDK &&
                            Main.hasBSKDelegateMethod("BSK_WillLeaveBeaconsZone")
                    ) {
                        JalmetixSDK.shared().delegate.BSK_WillLeaveBeaconsZone();
                    }

                    StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_BEACON);
                    __lastStatsSessionClosed = true;
                }
            } else {
                __lastStatsSessionClosed = false;
            }
        } else {
            // Any cycle inside range resets the counter, so only consecutive outside cycles count.
            __out_counter = 0;
            setToOutMode = false;
            Main.shared().inBeaconsRange = __state_inside;
        }

        // Too many cycles without a new beacon also requests the slower out-mode periods, through
        // the same setOutMode call.
        if (!__state_is_new) {
            __old_counter++;
            if (__old_counter > OLD_COUNTER_MAX) {
                setToBatterySafeMode = true;
            }
        } else {
            __old_counter = 0;
            setToBatterySafeMode = false;
        }

        // Called every cycle; setOutMode(false) also leaves battery-safe mode when that mode is
        // on.
        if (setToOutMode || setToBatterySafeMode) {
            this.setOutMode(true);
        } else {
            this.setOutMode(false);
        }

        // With nothing heard this cycle, the map is also told on AsyncTask's executor, with null
        // as the list.
        if (_rangedAllRegionsBeacons == null || _rangedAllRegionsBeacons.isEmpty()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    MapsLogic.shared().rangedIndoorMapSpots(null);
                }
            });
        }

        // Reset after processing so the next cycle starts empty. didRangeBeaconsInAllRegions has
        // already sorted its own copy.
        _rangedAllRegionsBeacons = new ArrayList<>();
        _currentRangedRegion = 0;
    }

    /**
     * 257 is 0x0101, the matcher value in Nearable_Layout.
     */
    public static Boolean isESTNearableFrame(Beacon beacon) {
        return beacon.getBeaconTypeCode() == 257;
    }

    /**
     * 533 is 0x0215, the matcher value in iBeacon_Layout.
     */
    public static Boolean isIBeaconFrame(Beacon beacon) {
        return beacon.getBeaconTypeCode() == 533;
    }

    /**
     * Service UUID 0xfeaa with type code 0x00 matches the UID parser registered in init; 0x10
     * below matches the URL parser.
     */
    public static Boolean isEddystoneUIDFrame(Beacon beacon) {
        return beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00;
    }

    public static Boolean isEddystoneURLFrame(Beacon beacon) {
        return beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x10;
    }

    /**
     * Matches only when the stored protocol and the frame type agree (1 with iBeacon, 2 with
     * Eddystone UID); every other combination returns false.
     */
    private Boolean _isBeacon(BeaconModel b, Beacon beacon) {

        // Major and minor are compared as decimal strings against the frame's identifiers, so
        // stored 1 and 42 must read "1" and "42" in the frame.
        if (b.protocol == 1 && isIBeaconFrame(beacon)) {
            if (b.uuid == null) return false;

            // we have iBeacon
            if (    b.uuid.compareTo(UUID.fromString(beacon.getId1().toString())) == 0 &&
                    String.valueOf(b.major).compareTo(beacon.getId2().toString()) == 0 &&
                    String.valueOf(b.minor).compareTo(beacon.getId3().toString()) == 0
            ) {
                return true;
            }
        } else if (b.protocol == 2 && isEddystoneUIDFrame(beacon)) {
            // we have Eddystone
            if (b.namespaceID == null || b.instanceID == null) return false;
            // Stored IDs may or may not carry the 0x prefix while the parsed identifiers do.
            // Prefixing and ignoring case makes stored "A1B2" match "0xa1b2".
            String namespaceID = b.namespaceID;
            String instanceID = b.instanceID;

            if (!namespaceID.startsWith("0x")) {
                namespaceID = "0x" + b.namespaceID;
            }
            if (!instanceID.startsWith("0x")) {
                instanceID = "0x" + b.instanceID;
            }

            if (    namespaceID.equalsIgnoreCase(beacon.getId1().toString()) &&
                    instanceID.equalsIgnoreCase(beacon.getId2().toString())
            ) {
                return true;
            }
        } else if (isESTNearableFrame(beacon)) {
            // Nearable frames are logged but never match a stored beacon.
            DebugLog.d("ESTNearable frame: " + beacon.getDataFields());

            return false;
        }

        return false;
    }

    /**
     * Returns the first stored beacon that matches in list order, or null when none match or the
     * list is null.
     */
    private BeaconModel _getBeacon(Beacon beacon) {
        if (Main.shared().dbBeacons == null) return null;
        BeaconModel foundBeacon = null;

        for (BeaconModel b : Main.shared().dbBeacons) {

            if (_isBeacon(b, beacon)) {
                foundBeacon = b;
                break;
            }
        }

        return foundBeacon;
    }

    /**
     * Recognises frames sent by startAdvProfileData on other devices by the fixed UUID and major;
     * id3 carries the sender's device ID.
     */
    private Boolean _isProfileDataBeacon(Beacon beacon) {
        if (!isIBeaconFrame(beacon)) return false;

        if (    BeaconsLogic.ADV_IBEACON_UUID.compareTo(UUID.fromString(beacon.getId1().toString())) == 0 &&
                String.valueOf(BeaconsLogic.BAP_ADV_PROFILE_DATA).compareTo(beacon.getId2().toString()) == 0
        ) {
            return true;
        }

        return false;
    }

    /**
     * Maps a distance in metres to a proximity code plus tcppv, the position inside that band.
     * Codes by band: 1 up to 0.1, 4 up to 1, 2 up to 4, 3 beyond. For example, 2.5 m gives code 2
     * and tcppv (2.5 - 1) / 3 = 0.5.
     */
    private Map<String, Double> _getProximityFromDistance(double distance) {
        Double proximity = Double.valueOf(0);
        Double tcppv = Double.valueOf(0); // trigger calculated proximity progress value (0 to 1 - includes the margins)

        // A negative distance, like one beyond 10 m, ends up as code 3 with tcppv -1, so the
        // method never returns code 0.
        if (distance < 0) {
            // invalid
            proximity = Double.valueOf(0);
            tcppv = 0 - 1d;
        } else if (distance <= 0.1) {
            proximity = Double.valueOf(1);
            tcppv = distance / 0.1;
        } else if (distance <= 1) {
            proximity = Double.valueOf(4);
            tcppv = (distance - 0.1) / 0.9;
        } else if (distance <= 4) {
            proximity = Double.valueOf(2);
            tcppv = (distance - 1) / 3.0;
        } else if (distance <= 10) {
            proximity = Double.valueOf(3);
            tcppv = (distance - 4) / 6.0;
        } else {
            proximity = Double.valueOf(3);
            tcppv = 0 - 1d;
        }

        if (proximity.doubleValue() == 0) {
            proximity = 3d;
        }

        Map<String, Double> result = new HashMap<>();
        result.put("proximity", proximity);
        result.put("tcppv", tcppv);
        return result;
    }

    /**
     * Decides whether a stored action type fires at a proximity code. Type 0 never fires, 1 needs
     * code 1, 2 needs 1, 4 or 2 (within 4 m), 3 always fires, 4 needs 1 or 4 (within 1 m), and
     * unknown types never fire. For example, type 4 at 2.5 m (code 2) gives false.
     */
    private Boolean _checkActionForBeacon(int action_type, int proximity) {
        Boolean result = false;
        switch (action_type) {

            case 0:
                result = false;
                break;
            case 1:
                if (proximity == 1) {
                    result = true;
                }
                break;
            case 2:
                if (
                    proximity == 2 ||
                    proximity == 1 ||
                    proximity == 4
                ) {
                    result = true;
                }
                break;
            case 3:
                result = true;
                break;
            case 4:
                if (
                    proximity == 1 ||
                    proximity == 4
                ) {
                    result = true;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public Context getApplicationContext() {
        return BSKAppLogic.getContext();
    }

    /**
     * Returns a sorted copy, strongest RSSI first, and leaves the input list untouched. For
     * example, a beacon at -60 dBm comes before one at -75 dBm.
     */
    private ArrayList<Beacon> sortBeaconsByDistance(ArrayList<Beacon> foundBeacons) {

        ArrayList<Beacon> beaconsCopy = new ArrayList<>(foundBeacons);

        Collections.sort(beaconsCopy, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon x, Beacon y) {

                // Returning 1 when x is weaker puts x after y, which gives the descending order.
                if (x.getRssi() < y.getRssi()) {
                    return 1;
                } else if (x.getRssi() > y.getRssi()) {

                    return -1;
                }

                return 0;
            }
        });

        return beaconsCopy;
    }

    /**
     * Expects the caller to have checked that at least three extra data fields exist and that they
     * are Longs.
     */
    private HashMap<String, String> _getTLMFromBeacon(Beacon eddystoneTLM) {

        HashMap<String, String> tlm = new HashMap<>();
        long batt = (Long) eddystoneTLM.getExtraDataFields().get(1);
        tlm.put("battery", Long.toString(batt));
        // Temperature is signed 8.8 fixed point: the high byte is the signed whole part and the
        // low byte is 256ths. For example, raw 0x1880 gives 24 + 128/256 = 24.5, and raw 0xFF80
        // gives 255 - 256 + 0.5 = -0.5.
        long signedTemp = ((Long) eddystoneTLM.getExtraDataFields().get(2)) >> 8;
        double temp;
        if (signedTemp >= 128) {
            temp = (double)(signedTemp - 256) + (((Long) eddystoneTLM.getExtraDataFields().get(2)) & 0xff)/256d;
        } else {
            temp = (double)signedTemp + (((Long) eddystoneTLM.getExtraDataFields().get(2)) & 0xff)/256d;
        }
        DebugLog.d("TLM: b: " + Long.toString(batt) + " TEMP: " + temp);
        tlm.put("temp", Double.toString(temp));
        return tlm;
    }

    /**
     * Looks up the sample counter by the stored beacon's ID; the Beacon frame is not used for the
     * match.
     */
    private RangedBeaconModel _findRangedBeaconByBeaconID(BeaconModel beacon) {

        // A null list is replaced with an empty one, and null is returned because it cannot hold a
        // match.
        if (this._rangedBeacons == null) {
            this._rangedBeacons = new ArrayList<RangedBeaconModel>();
            return null;
        }

        for (RangedBeaconModel rb : this._rangedBeacons) {

            if (rb != null && rb.beaconModel != null && rb.beaconModel.ID == beacon.ID) return rb;
        }

        return null;
    }

    /**
     * Collects results until every region has reported, then runs the cycle processing and the
     * state update in that order. While _regions is null, results are only collected.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        _rangedAllRegionsBeacons.addAll(beacons);
        _currentRangedRegion++;

        if (_regions != null) {
            if (_currentRangedRegion == _regions.length) {
                didRangeBeaconsInAllRegions();
                didDetermineState();
            }
        }
    }

    /**
     * Processes one full cycle of ranged frames: profile frames, known beacons with content
     * triggering, Physical Web URLs, analytics, and a map refresh.
     */
    private void didRangeBeaconsInAllRegions() {
        DebugLog.d("didRangeBeaconsInAllRegions: " + _rangedAllRegionsBeacons.size());
        Boolean newBeaconsRanged = false;
        Boolean oneBeaconRanged = false;
        Boolean beaconOrURLRanged = false;
        Boolean urlDecoded = false;

        ArrayList<SpotModel> spots = new ArrayList<>();
        ArrayList<HashMap> tlmStats = new ArrayList<>();

        Boolean proximityActionFound = false;
        Boolean beaconDone = false; // once a ranged beacon has been handled, no more beacons are handled (see beaconRanged below in the code)

        // Strongest signal first, so in the foreground the nearest matching beacon with content is
        // handled before beaconDone blocks the rest.
        ArrayList<Beacon> foundBeaconsSorted = sortBeaconsByDistance(_rangedAllRegionsBeacons);

        if (foundBeaconsSorted != null && foundBeaconsSorted.size() > 0) {
            Main.shared().beaconSpotsDetected = true;
        } else {
            Main.shared().beaconSpotsDetected = false;
        }

        // In do-not-disturb mode no matching, content or analytics happens, but the map refresh at
        // the end still runs.
        if (!Main.isDontDisturbMode()) {
            if (foundBeaconsSorted != null) {

                for (Beacon beacon : foundBeaconsSorted) {

                    // Profile frames from other devices are used only to fetch unknown profiles
                    // and are never matched as stored beacons.
                    if (
                        Main.hasModule("events") &&
                        FlowLogic.shared().scanProfilesMode &&
                        this._isProfileDataBeacon(beacon)
                    ) {
                        long deviceID = Long.valueOf(beacon.getId3().toString());
                        // Asks the API only when the device is neither listed nor pending, so a
                        // frame heard every cycle causes one request.
                        if (
                                Main.getProfileListItemWithDeviceID(deviceID) == null &&
                                Main.getPendingProfileListItemWithDeviceID(deviceID) == null
                        ) {
                            APILogic.shared().profileForDevice(deviceID);
                        }
                        continue;
                    }

                    BeaconModel iBeacon = this._getBeacon(beacon);

                    if (iBeacon != null) {
                        DebugLog.i("foundBeacon");
                        oneBeaconRanged = true;

                        // Samples are counted per stored beacon; the frame is replaced so the
                        // distance uses the newest reading.
                        RangedBeaconModel rangedBeacon = this._findRangedBeaconByBeaconID(iBeacon);
                        if (rangedBeacon != null) {
                            rangedBeacon.count++;
                            rangedBeacon.beacon = beacon;
                        } else {
                            rangedBeacon = new RangedBeaconModel(beacon, iBeacon);
                            this._rangedBeacons.add(rangedBeacon);
                        }

                        // The step counter lives across beacons and cycles: a step going 0 to 1
                        // only collects a sample, and the next match takes it past 1, resets it to
                        // 0 and processes an action.
                        this._currentRangeStep++;
                        if (this._currentRangeStep > 1) { // the action is processed every second step
                            this._currentRangeStep = 0;
                        } else {
                            // waiting to collect enough samples
                            continue;
                        }
                        if (this._rangedBeacons == null) { // samples
                            this._rangedBeacons = new ArrayList<RangedBeaconModel>();
                            continue;
                        }
                        if (this._rangedBeacons.size() == 0) continue;

                        // The beacon with the most samples wins, and ties keep the earliest
                        // because the test is strict. The action may therefore be for a different
                        // beacon than the frame in this loop step.
                        Integer mostOccurencesIdx = 0;
                        Integer mostOccurencessValue = 0;
                        for (int i = 0; i < this._rangedBeacons.size(); i++) {
                            if (this._rangedBeacons.get(i).count > mostOccurencessValue) {
                                mostOccurencesIdx = i;
                                mostOccurencessValue = this._rangedBeacons.get(i).count;
                            }
                        }

                        // get most occurences beacon
                        RangedBeaconModel mostOccurencesBeaconModel = this._rangedBeacons.get(mostOccurencesIdx);

                        DebugLog.i("rangedBeacon");

                        // Setting the running average to the current RSSI makes the next
                        // getDistance use this single reading.
                        mostOccurencesBeaconModel.beacon.setRunningAverageRssi(mostOccurencesBeaconModel.beacon.getRssi());

                        // The proximity code is always 1 to 4 here, so the else branch with
                        // proximityActionFound set true is not reached by these values.
                        Map<String, Double> proximityTCPPVMap = this._getProximityFromDistance(mostOccurencesBeaconModel.beacon.getDistance());
                        int proximity = proximityTCPPVMap.get("proximity").intValue();
                        double tcppv = proximityTCPPVMap.get("tcppv").doubleValue();
                        if (proximity > -1) {
                            proximityActionFound = this._checkActionForBeacon(mostOccurencesBeaconModel.beaconModel.action_type, proximity);

                        } else {
                            // any beacon include in the trigger if we are close to one.
                            proximityActionFound = true;
                        }

                        if (proximityActionFound) {
                            DebugLog.i("ACTION FOR BEACON OK");
                            // In the foreground only the first beacon whose content was handled in
                            // this cycle triggers; later matches still add spots and TLM stats.
                            // When Main.addRangedBeacon returns true, the beacon counts as new for
                            // this cycle.
                            if (!beaconDone) {
                                // add to ranged beacons - for beacons recognition
                                if (Main.addRangedBeacon(iBeacon.ID)) {
                                    newBeaconsRanged = true;
                                    if (WLSConfig.BSKIS_SDK &&
                                            Main.hasBSKDelegateMethod("BSK_NewBeaconRanged", new Class[]{BSKBeacon.class})
                                    ) {
                                        JalmetixSDK.shared().delegate.BSK_NewBeaconRanged(iBeacon.objBSKBeacon());
                                    }
                                }

                                // The state is recorded before content runs; the final setState
                                // after the loop overrides it.
                                this.setState(oneBeaconRanged, newBeaconsRanged);
                                Boolean beaconIsDone = this.beaconRanged(mostOccurencesBeaconModel.beaconModel, proximity, tcppv);
                                // Samples are discarded after each processed action, so the next
                                // choice is made from fresh counts.
                                this._rangedBeacons = new ArrayList<RangedBeaconModel>();

                                // In full background mode beaconDone stays false, so every
                                // processed beacon can trigger content in the same cycle.
                                if (!Main.isBackgroundModeAll()) {
                                    if (beaconIsDone) {
                                        beaconDone = true;
                                    }
                                }
                            }

                            // A spot is recorded for each processed beacon whose action fired,
                            // including after beaconDone, so stats see all of them.
                            spots.add(new SpotModel(iBeacon));

                            // Telemetry is read only when the frame carries at least three extra
                            // data fields, because _getTLMFromBeacon reads index 2.
                            if (isEddystoneUIDFrame(beacon) && beacon.getExtraDataFields().size() > 2) {

                                HashMap<String, String> tlm = _getTLMFromBeacon(beacon);
                                tlm.put("beacon_id", Long.toString(iBeacon.ID));
                                tlmStats.add(tlm);
                            }
                        }
                    } else {
                        // Frames that match no stored beacon may still be Physical Web URLs, if
                        // both the build flag and the module allow it.
                        if (WLSConfig.BSKHAS_PHYSICAL_WEB_MODULE) {
                            if (Main.hasModule("physical_web") && isEddystoneURLFrame(beacon)) {
                                byte[] urlArr = beacon.getId1().toByteArray();

                                if (urlArr != null && urlArr.length > 0) {

                                    // Undecodable or empty URLs are skipped with no state change.
                                    String url = UrlBeaconUrlCompressor.uncompress(urlArr);

                                    if (url == null || url.isEmpty()) {
                                        continue;
                                    }

                                    DebugLog.d("Found URL Beacon: " + url);

                                    // A URL counts as new only when the list logic reports that it
                                    // was just added, which also triggers the SDK delegate call.
                                    Boolean needNotify = URLContentsListLogic.addItemWithURL(url);
                                    if (needNotify) {
                                        newBeaconsRanged = true;

                                        if (WLSConfig.BSKIS_SDK &&
                                                Main.hasBSKDelegateMethod("BSK_NewPhWURLRanged", new Class[]{String.class})
                                        ) {
                                            JalmetixSDK.shared().delegate.BSK_NewPhWURLRanged(url);
                                        }
                                    }
                                    // A decoded URL marks the cycle as inside range even when no
                                    // stored beacon matched.
                                    this.setState(true, newBeaconsRanged);
                                    urlDecoded = true;

                                    // A beacon that already triggered content in this cycle blocks
                                    // URL content as well.
                                    if (!beaconDone) {
                                        if (this.URLBeaconRanged(url)) {
                                            beaconOrURLRanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Final state for the cycle: inside when any stored beacon matched or any URL decoded,
            // whether or not an action fired.
            this.setState(oneBeaconRanged || urlDecoded, newBeaconsRanged);

            // TLM stats, path points and refresh stats are sent only when analytics collection is
            // on.
            if (Main.shared().collectAnalytics) {
                for (HashMap tlm : tlmStats) {
                    APILogic.shared().saveTLMStats(tlm);
                }

                StatsLogic.addPathPointWithSpots(spots);

                // Refresh stats are saved only for spots that resolve to a campaign with content;
                // -1 is sent when the process has no loyalty.
                if (Main.hasModule("ds") || Main.hasModule("retargeting")) {

                    for (SpotModel s : spots) {
                        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(s, false, false, false);
                        if (process != null && process.content != null) {
                            APILogic.shared().saveRefreshStats(s, process.content.ID, process.loyalty != null ? process.loyalty.ID : -1);
                        }
                    }
                }
            }
        }

        // refresh map
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs through AsyncTask's executor. The list is the sorted copy, so replacing
                // _rangedAllRegionsBeacons in didDetermineState does not change what the map
                // receives.
                MapsLogic.shared().rangedIndoorMapSpots(foundBeaconsSorted);
            }
        });
    }

    /**
     * Returns true only when the URL has list content that was passed to showURLContent; the
     * caller uses this to note that a URL was ranged.
     */
    public Boolean URLBeaconRanged(String url) {
        ContentsListItemModel contentsListItem = URLContentsListLogic.findItemWithURL(url);

        if (contentsListItem == null) return false;
        if (contentsListItem.urlContent == null) return false;

        // The SDK delegate is told before the content is shown.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedPhWURL", new Class[]{BSKURLContent.class})) {
            JalmetixSDK.shared().delegate.BSK_RangedPhWURL(contentsListItem.urlContent.objBSKURLContent());
        }

        ContentLogic.shared().showURLContent(contentsListItem.urlContent);

        return true;
    }

    /**
     * Returns true whenever content was found, even if it is then not shown because content is
     * protected or spots should not be ranged. The caller treats that as handled and blocks other
     * beacons in the same foreground cycle.
     */
    public Boolean beaconRanged(BeaconModel mostOccurencesBeaconModel, int proximity, double tcppv) {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedBeacon", new Class[]{BSKBeacon.class})) {
            JalmetixSDK.shared().delegate.BSK_RangedBeacon(mostOccurencesBeaconModel.objBSKBeacon());
        }

        // The campaign lookup is done on a spot built from the stored beacon, not from the raw
        // frame.
        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(mostOccurencesBeaconModel));

        if (process != null && process.content != null) {
            DebugLog.i("Determined content: " + process.content.contentLang().pushText);

            if (WLSConfig.BSKIS_SDK &&
                    Main.hasBSKDelegateMethod("BSK_RangedBeaconWithContent", new Class[]{BSKBeacon.class, BSKContent.class})
            ) {
                JalmetixSDK.shared().delegate.BSK_RangedBeaconWithContent(
                        mostOccurencesBeaconModel.objBSKBeacon(),
                        process.content.objBSKContent()
                );
            }

            // The trigger distance data is stored on the content before it is added to the list,
            // so the list entry carries it.
            process.content.triggerTCPPV = tcppv;
            process.content.triggerProximity = proximity;
            process.content.isBeaconTriggered = true;

            // Added to the contents list before the protection and range checks, so the content is
            // recorded even when it is not shown.
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);

            DebugLog.i("LOG: before is content protected");

            if (ContentLogic.shared().isContentProtected()) {
                return true;
            }

            DebugLog.i("LOG: before shouldrangespots");

            if (!FlowLogic.shouldRangeSpots()) {
                return true;
            }

            DebugLog.i("LOG: before show user content");

            FlowLogic.shared().showUserContent(process);

            return true;
        } else {
            DebugLog.i("NULL CONTENT");
        }

        // No content for this beacon: the caller may let the next beacon in the cycle trigger.
        return false;
    }
}
