/*
 * Ranges nearby Wi-Fi access points against the database list in Main and turns the best match
 * into content, delegate callbacks and analytics. A one-shot Timer chain drives the work: in
 * normal mode each timer task requests a scan, and the scan-results broadcast calls stepWifi. In
 * out mode and battery safe mode the task calls stepWifi directly on the cached results, at a
 * longer interval. stepWifi feeds didRangeWifis, which aggregates matches, maps signal level to a
 * proximity band and hands the winner to wifiRanged. After each pass, didDetermineState updates
 * inside/new counters that switch out mode on or off, which changes the next timer delay.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKWifi;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.RangedWifiModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton reached through shared(); the timer, receiver, mode flags and counters
 * live on that one instance.
 */
public class WifiLogic {

    protected static final String TAG = "WifiLogic";

    private WifiLogic() {
        _rangedWifis = new ArrayList<RangedWifiModel>();
    }

    private static WifiLogic instance = null;

    public static synchronized WifiLogic shared() {
        if (instance == null) {
            instance = new WifiLogic();
        }
        return instance;
    }

    /**
     * Public and non-final, so these thresholds can be changed at runtime; didDetermineState
     * compares its consecutive-pass counters against them.
     */
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;

    protected final long WIFI_NORMAL_RANGING_INTERVAL = 2 * 1000; //every 2 sec
    protected final long WIFI_OUT_RANGING_INTERVAL = 30 * 1000; //every 30 sec
    /**
     * 330000 ms, used in preference to the out-mode interval when both modes are on.
     */
    protected final long WIFI_SAFE_MODE_RANGING_INTERVAL = 55 * 1000 * 6; //every 6 * 55 sec

    public WifiManager wifiManager;

    /**
     * True from the moment a timer task calls startScan until the next scan-results broadcast, so
     * a second scan is not requested while one is pending.
     */
    private Boolean _isWifiManagerScanning = false;
    public Boolean isRangingWifis = false;
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;
    private Timer _wifiTimer = null;
    private BroadcastReceiver _wifiReceiver = null;

    /**
     * Count consecutive passes that were outside or brought no new wifi; didDetermineState resets
     * each one on the opposite outcome.
     */
    private int __out_counter = 0;
    private int __old_counter = 0;
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;
    private Boolean __lastStatsSessionClosed = false;

    /**
     * wifiManager is assigned only here, so init must run before enableWifi, a timer step or a
     * broadcast dereferences it.
     */
    public void init() {
        wifiManager = (WifiManager) BSKAppLogic.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Main.isBackgroundModeAll()) {
        }
    }

    /**
     * Without the "wifi" module this stops ranging instead; the result of setWifiEnabled is not
     * checked.
     */
    public void enableWifi() {
        if (!Main.hasModule("wifi")) {
            stopRangingWifis();
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Entering safe mode needs Main.isBackgroundModeAll(), but leaving it is allowed in any mode.
     */
    public synchronized void setBatterySafeMode(Boolean isBatterySafeMode) {
        if (isBatterySafeMode) {
            if (!Main.isBackgroundModeAll()) {
                return;
            }
        }

        DebugLog.d("DidDetermine SetBatterySafeMode: " + isBatterySafeMode + " after");
        // On leaving safe mode while ranging, a new Timer gets one step at the shorter interval, so
        // the next step does not wait out the pending 330 s delay.
        if (this.isBatterySafeMode && !isBatterySafeMode) {
            this.isBatterySafeMode = isBatterySafeMode;
            if (_wifiTimer != null) {
                _wifiTimer.cancel();
                _wifiTimer = new Timer();
                wifiTimerSchedule();
            }
        } else {
            this.isBatterySafeMode = isBatterySafeMode;
        }
    }

    /**
     * Checks run in order: module, location permissions, then the already-ranging guard, so a
     * missing module also tears down a running session.
     */
    public void startRangingWifis() {
        if (!Main.hasModule("wifi")) {
            stopRangingWifis();
            return;
        }

        if (!Base.hasPermissions(BeaconsLogic.LOCATION_PERMISSIONS)) {
            DebugLog.d("Location Permissions Disabled - breaking");
            BeaconsLogic.locationPermissionsDisabled();
            return;
        }

        if (isRangingWifis) {
            return;
        }
        DebugLog.i("Start ranging wifis");

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Scan broadcasts do not step in out and safe mode because those modes call stepWifi
        // straight from the timer with the last cached results; a scan still pending from normal
        // mode only schedules the next timer step.
        BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is cleared before branching, so any later timer task may request a new
                // scan.
                Boolean wasScanning = _isWifiManagerScanning;
                _isWifiManagerScanning = false;
                if (isOutMode || isBatterySafeMode) {
                    // Without this check, a broadcast not caused by our own scan would start a
                    // second scheduling chain beside the one stepWifi already keeps alive.
                    if (wasScanning) wifiTimerSchedule();
                } else
                    stepWifi();
            }
        };

        // Receives every SCAN_RESULTS_AVAILABLE_ACTION broadcast, including results of scans this
        // class did not request.
        BSKAppLogic.getContext().registerReceiver(wifiReceiver, filter);
        _wifiReceiver = wifiReceiver;
        // A scan still pending at stopRangingWifis went unheard once its receiver was removed.
        _isWifiManagerScanning = false;

        startRangingTimer();
        isRangingWifis = true;
    }

    /**
     * setOutMode(false) while safe mode is on only leaves safe mode and returns, so isOutMode
     * keeps its old value until a later call.
     */
    public synchronized void setOutMode(Boolean isOutMode) {
        if (!isOutMode) {
            if (isBatterySafeMode) {
                setBatterySafeMode(false);
                return;
            }
        }
        if (isOutMode) {
            if (!Main.isBackgroundModeAll()) {
                return;
            }
        }

        DebugLog.d("DidDetermine SetOutMode: " + isOutMode + " after");
        // Same reason as in setBatterySafeMode: the timer is replaced so the next step runs at the
        // shorter interval instead of after the delay already pending.
        if (this.isOutMode && !isOutMode) {
            this.isOutMode = isOutMode;
            if (_wifiTimer != null) {
                _wifiTimer.cancel();
                _wifiTimer = new Timer();
                wifiTimerSchedule();
            }
        } else {
            this.isOutMode = isOutMode;
        }
    }

    /**
     * Does nothing while a timer exists; stopRangingWifis nulls it so a later start builds a new
     * chain.
     */
    private void startRangingTimer() {
        if (_wifiTimer != null) return;

        _wifiTimer = new Timer();

        wifiTimerSchedule();

    }

    /**
     * Each call schedules exactly one task, and every step schedules the next, so a chain keeps
     * one pending task. Priority is safe, then out, then normal: with both modes on the delay is
     * 330000 ms. Once stopRangingWifis has nulled the timer, this returns and the chain ends.
     */
    private synchronized void wifiTimerSchedule() {
        if (_wifiTimer == null) return;

        long waitForNextRange = 0;
        if (isBatterySafeMode) {
            waitForNextRange = WIFI_SAFE_MODE_RANGING_INTERVAL;
        } else if (isOutMode) {
            waitForNextRange = WIFI_OUT_RANGING_INTERVAL;
        } else {
            waitForNextRange = WIFI_NORMAL_RANGING_INTERVAL;
        }

        _wifiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The mode is read when the task runs, not when it was scheduled.
                if (isOutMode || isBatterySafeMode) {
                    stepWifi();
                } else {
                    // When a scan is still pending nothing is rescheduled here; that scan's
                    // broadcast continues the chain through stepWifi or wifiTimerSchedule.
                    if (!_isWifiManagerScanning) {
                        _isWifiManagerScanning = true;
                        wifiManager.startScan();
                    }
                }
            }
        }, waitForNextRange);
    }

    private synchronized void stepWifi() {
        DebugLog.i("Step wifi");
        // getScanResults returns the last cached scan. With Wi-Fi off the pass is skipped but the
        // next step is still scheduled, so ranging resumes once Wi-Fi is back.
        if (wifiManager.isWifiEnabled()) {
            didRangeWifis(wifiManager.getScanResults());
        }
        wifiTimerSchedule();
    }


    /**
     * Records outside/old state without calling didDetermineState, so counters and inWifisRange
     * keep their values. Timer.cancel does not stop a task already running; that task's reschedule
     * returns because the timer is null.
     */
    public synchronized void stopRangingWifis() {
        if (!isRangingWifis) return;

        DebugLog.i("Stop ranging wifis");
        setState(false, false);
        isRangingWifis = false;
        if (_wifiTimer != null)
            _wifiTimer.cancel();
        _wifiTimer = null;
        if (_wifiReceiver != null) {
            BSKAppLogic.getContext().unregisterReceiver(_wifiReceiver);
            _wifiReceiver = null;
        }
    }



    /**
     * Only records the result of a pass; didDetermineState reads it.
     */
    public void setState(Boolean inside, Boolean isNew) {
        __state_inside = inside;
        __state_is_new = isNew;
    }

    /**
     * Debounces leaving the zone. With OUT_COUNTER_MAX = 3, outside passes one to three only
     * count; the fourth (4 > 3) calls outsideHandler, clears inWifisRange, and fires the leave
     * callback and closes the stats session once, guarded by __lastStatsSessionClosed.
     */
    public void didDetermineState() {
        DebugLog.d("DidDetermineState: inside: " + __state_inside + " new: " + __state_is_new);
        if (WLSConfig.BSKIS_SDK) {
            // inWifisRange becomes true only in the inside branch below, so the enter callback
            // fires on the first inside pass after being out of range.
            if (!Main.shared().inWifisRange && __state_inside) {
                if (Main.hasBSKDelegateMethod("BSK_WillEnterWifisZone")) {
                    JalmetixSDK.shared().delegate.BSK_WillEnterWifisZone();
                }
            }
        }
        Main.shared().newWifisRanged = this.__state_is_new;
        boolean triggerOutside = false;
        boolean triggerOld = false;
        if (!__state_inside) {
            __out_counter++;
            DebugLog.i("wifi_out_counter" + " " + __out_counter);
            if (__out_counter > OUT_COUNTER_MAX) {
                triggerOutside = true;

                FlowLogic.shared().outsideHandler();
                Main.shared().inWifisRange = __state_inside;

                if (__out_counter >= OUT_COUNTER_MAX + 1) {
                    if (!__lastStatsSessionClosed){
                        if (WLSConfig.BSKIS_SDK) {
                            if (Main.hasBSKDelegateMethod("BSK_WillLeaveWifisZone")) {
                                JalmetixSDK.shared().delegate.BSK_WillLeaveWifisZone();
                            }
                        }
                        StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_WIFI);
                        __lastStatsSessionClosed = true;
                    }
                }
            } else {
                // An outside pass that has not yet exceeded the limit re-arms the one-time leave
                // handling.
                __lastStatsSessionClosed = false;
            }
        } else {
            __out_counter = 0;
            triggerOutside = false;
            Main.shared().inWifisRange = __state_inside;
        }

        // Counts passes in which Main.addRangedWifis reported no newly added wifi; exceeding
        // OLD_COUNTER_MAX also switches to out mode.
        if (!__state_is_new) {
            __old_counter++;
            if (__old_counter > OLD_COUNTER_MAX) {
                triggerOld = true;
            }
        } else {
            __old_counter = 0;
            triggerOld = false;
        }

        // Example: inside but old for more than OLD_COUNTER_MAX passes gives setOutMode(true); the
        // first pass that is inside and new gives setOutMode(false), which also ends safe mode if
        // it is on.
        if (!triggerOutside && !triggerOld) {
            setOutMode(false);
        } else {
            setOutMode(true);
        }

    }


    /**
     * Both BSSID and SSID must be equal, so a known access point that was renamed no longer
     * matches.
     */
    private Boolean _isWifi(WifiModel wifi, ScanResult ssid) {
        if (wifi.bssid.equals(ssid.BSSID) && wifi.ssid.equals(ssid.SSID)) {
            return true;
        }

        return false;
    }

    /**
     * Linear search over Main.shared().dbWifis; returns the first match, or null when the list is
     * missing or nothing matches.
     */
    private WifiModel _getWifi(ScanResult ssid) {
        WifiModel rangedWifi = null;
        if (Main.shared().dbWifis == null) return rangedWifi;
        for (WifiModel wifi : Main.shared().dbWifis) {
            if (_isWifi(wifi, ssid)) {
                rangedWifi = wifi;
                break;
            }
        }

        return rangedWifi;
    }

    /**
     * Bands: -1 to -30 dBm give 1, -31 to -60 give 2, -61 to -90 give 3. tcppv is the position
     * within the band, from near 0 at its top to 1.0 at its bottom: -45 gives (-45 + 30) / 30 * -1
     * = 0.5 in band 2. Zero, positive or below -90 gives band 3 with tcppv -1.
     */
    private Map<String, Double> _getProximityFromRssi(int strength) {
        Double prox = 0.0;
        Double tcppv = 0.0;

            if (strength < 0 && strength >= -90) {
                if (strength >= -30) {
                    prox = 1.0;
                    tcppv = (double) strength / 30 * -1;
                } else if (strength >= -60) {
                    prox = 2.0;
                    tcppv = (double) (strength + 30) / 30 * -1;
                } else if (strength >= -90) {
                    prox = 3.0;
                    tcppv = (double) (strength + 60) / 30 * -1;
                } else {
                    prox = 3.0;
                    tcppv = -1.0;
                }
            } else {
                prox = 0.0;
                tcppv = -1.0;
            }


        // After this, the returned proximity is 1, 2 or 3, never 0.
        if (prox == 0.0) {
            prox = 3.0;
        }

        Map<String, Double> map = new HashMap<String, Double>();
        map.put("proximity", prox);
        map.put("tcppv", tcppv);

        return map;
    }


    /**
     * Only the range case runs, which accepts any non-zero proximity; with proximities from
     * _getProximityFromRssi every call returns true and action goes unused.
     */
    private Boolean _checkActionForWifi(int action, int proximity) {
        Boolean valid = false;
        // wifis are always checked with the range action, whatever their action type
        switch (3) {
            case 0: {
                valid = false;
                break;
            }
            case 1: {
                if (proximity == 1) {
                    valid = true;
                }
                break;
            }
            case 2: {
                if (proximity == 1 || proximity == 2) {
                    valid = true;
                }
                break;
            }
            case 3: {
                if (proximity != 0) {
                    valid = true;
                }
                break;
            }
            default: {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Per-window tallies of matched wifis; _currentRangeStep counts matched scan results, not
     * scans, and a window closes when it reaches _currentRangeSteps.
     */
    private List<RangedWifiModel> _rangedWifis = null;
    private int _currentRangeStep = 0;
    private int _currentRangeSteps = 1; // default ranging length

    /**
     * Copies before sorting, so the caller's list is untouched; the order is strongest first, e.g.
     * -70, -40, -55 becomes -40, -55, -70.
     */
    public ArrayList<ScanResult> sortWifisByLevel(List<ScanResult> wifis) {
        ArrayList<ScanResult> filteredWifis = new ArrayList<ScanResult>(wifis);

        Collections.sort(filteredWifis, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult p1, ScanResult p2) {
                if (p1.level < p2.level) {
                    return 1;
                } else if (p1.level > p2.level) {
                    return -1;
                }
                return 0;
            }
        });

        return filteredWifis;
    }

    /**
     * Recreates the list when it is null and reports no match; otherwise returns the first entry
     * with the same ID, skipping null entries.
     */
    private RangedWifiModel _findRangedWifiByWifiID(WifiModel wifi) {
        if (_rangedWifis == null) {
            _rangedWifis = new ArrayList<RangedWifiModel>();
            return null;
        }

        RangedWifiModel tmpRangedWifi = null;
        for (RangedWifiModel rangedWifi : _rangedWifis) {
            if (rangedWifi == null) continue;
            if (rangedWifi.wifiModel == null) continue;
            if (rangedWifi.wifiModel.ID == wifi.ID) {
                tmpRangedWifi = rangedWifi;
                break;
            }
        }
        return tmpRangedWifi;
    }

    /**
     * Returns in do-not-disturb mode before any state or counter changes. Otherwise each known
     * wifi, strongest first, adds to its tally; when a window closes the most-counted entry (first
     * one on ties) is turned into proximity and content.
     */
    public void didRangeWifis(List<ScanResult> wifis) {
        if (Main.isDontDisturbMode()){
            return;
        }
        DebugLog.i("did range wifis: " + wifis.size());
        Boolean isNew = false;
        Boolean finded = false;
        Boolean wifiNotificationSent = false;
        ArrayList<SpotModel> spots = new ArrayList<SpotModel>();

        Boolean forceStopRace = false;
        ArrayList<ScanResult> sortedWifis = sortWifisByLevel(wifis);
        if (sortedWifis != null && sortedWifis.size() > 0) {
            Main.shared().wifiSpotsDetected = true;
        } else {
            Main.shared().wifiSpotsDetected = false;
        }
        for (ScanResult wifiBle : sortedWifis) {
            DebugLog.i("Wifi BSSID: " + wifiBle.BSSID + " " + "SSID: " + wifiBle.SSID + " " + "Level: " + wifiBle.level);
            WifiModel foundedWifi = _getWifi(wifiBle);
            if (foundedWifi == null) {
                continue;
            }
            finded = true;
            RangedWifiModel rangedWifi = _findRangedWifiByWifiID(foundedWifi);

            if (rangedWifi == null) {
                rangedWifi = new RangedWifiModel(wifiBle, foundedWifi);
                _rangedWifis.add(rangedWifi);
            }
            rangedWifi.count++;
            rangedWifi.meanLevel += wifiBle.level;

            _currentRangeStep++;
            if (_currentRangeStep >= _currentRangeSteps) {
                _currentRangeStep = 0;
                if (_rangedWifis != null && _rangedWifis.size() > 0) {
                    int maxCount = 0;
                    int maxCountIndex = 0;
                    for (int i = 0; i < _rangedWifis.size(); i++) {
                        if (_rangedWifis.get(i).count > maxCount) {
                            maxCount = _rangedWifis.get(i).count;
                            maxCountIndex = i;
                        }
                    }
                    RangedWifiModel maxCountRangedWifis = _rangedWifis.get(maxCountIndex);
                    // Integer division of the level sum by the window length: with one step and a
                    // sum of -45 the mean is -45, giving proximity 2 and tcppv 0.5.
                    Map<String, Double> proxDoubles = _getProximityFromRssi(maxCountRangedWifis.meanLevel / _currentRangeSteps);
                    int proximity = proxDoubles.get("proximity").intValue();
                    double tcppv = proxDoubles.get("tcppv").doubleValue();
                    DebugLog.i("PROXIMITY FROM DOUBLE: " + proximity + " " + "TCPPV: " + tcppv + " " + "map: " +
                            proxDoubles);
                    if (proximity > -1) {
                        if (!_checkActionForWifi(foundedWifi.action_type, proximity)) {
                            continue; // skip wifis whose action does not allow this proximity
                        }
                    }
                    DebugLog.i("ACTION FOR WIFI OK");
                    if (!forceStopRace) {
                        // addRangedWifis returning true marks this pass as new, which resets the
                        // old counter in didDetermineState.
                        if (Main.addRangedWifis(maxCountRangedWifis.wifiModel.ID)) {
                            isNew = true;
                            if (WLSConfig.BSKIS_SDK) {
                                if (Main.hasBSKDelegateMethod("BSK_NewWifiRanged", BSKWifi.class)) {
                                    JalmetixSDK.shared().delegate.BSK_NewWifiRanged(foundedWifi.objBSKWifi());
                                }
                            }
                        }
                        setState(finded, isNew);
                        Boolean newContentSent = wifiRanged(maxCountRangedWifis.wifiModel, proximity, tcppv);
                        // A fresh list, so the next window starts with no counts.
                        _rangedWifis = new ArrayList<RangedWifiModel>();//clean ranged list
                        // Outside background-all mode the first content found ends the loop, so at
                        // most one content is shown per pass; in background-all mode every match
                        // is processed.
                        if (!Main.isBackgroundModeAll() && newContentSent) {
                            forceStopRace = true;
                            break;
                        }
                    }
                        spots.add(new SpotModel(foundedWifi));
                }else{
                    _rangedWifis = new ArrayList<RangedWifiModel>();//clean ranged list
                }
            }
        }
        // finded is true when any scan result matched a database wifi, even if no window produced
        // content.
        setState(finded, isNew);
        didDetermineState();

        // Analytics use the spots collected above; the loyalty ID is sent as -1 when the process
        // has none.
        if (Main.shared().collectAnalytics) {
            StatsLogic.addPathPointWithSpots(spots);

            if (Main.hasModule("ds") || Main.hasModule("retargeting")) {
                for (SpotModel spot : spots) {
                    CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
                    if (process != null && process.content != null) {
                        APILogic.shared().saveRefreshStats(spot, process.content.ID, process.loyalty != null ? process.loyalty.ID : -1);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when ContentLogic yields no content. Otherwise it tags the content, adds
     * it to the contents list and returns true, whether the content is protected, blocked by
     * FlowLogic or shown.
     */
    public Boolean wifiRanged(WifiModel wifi, final int proximity, final double tcppv) {
        if (WLSConfig.BSKIS_SDK) {
            if (Main.hasBSKDelegateMethod("BSK_RangedWifi", BSKWifi.class)) {
                JalmetixSDK.shared().delegate.BSK_RangedWifi(wifi.objBSKWifi());
            }
        }
        final CurrentProcessModel lastProcess = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(wifi));
        if (lastProcess == null || lastProcess.content == null) {
            DebugLog.i("NULL CONTENT");
            return false;
        }
        DebugLog.i("Determined content: " + lastProcess.content.contentLang().pushText);

        if (WLSConfig.BSKIS_SDK) {
            if (Main.hasBSKDelegateMethod("BSK_RangedWifiWithContent", BSKWifi.class, BSKContent.class)) {
                JalmetixSDK.shared().delegate.BSK_RangedWifiWithContent(wifi.objBSKWifi(), lastProcess.content.objBSKContent());
            }
        }

        // Marks the content as Wi-Fi triggered, with this pass's proximity and tcppv, before it
        // enters the contents list.
        lastProcess.content.triggerTCPPV = tcppv;
        lastProcess.content.triggerProximity = proximity;
        lastProcess.content.isBeaconTriggered = false;
        ContentsListLogic.addItemWithContent(lastProcess.content, ContentsListLogic.NOTIFY_NORMAL);

        if (ContentLogic.shared().isContentProtected()) {
            return true;
        }

        if (!FlowLogic.shouldRangeSpots()) {
            return true;
        }
        FlowLogic.shared().showUserContent(lastProcess);
        return true;
    }

}
