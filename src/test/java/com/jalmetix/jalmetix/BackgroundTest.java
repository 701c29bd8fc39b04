package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.services.BSKBootstrapAllService;
import com.jalmetix.jalmetixSDK.sdk.services.FirebasePushHandler;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The SDK in the background — sync, proximity, notifications, stats, loyalty, push, services, connectivity. */
public class BackgroundTest extends AppTestBase {

    private static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * A signed-in device (501, all categories) on a phone with BLE, Bluetooth on and location allowed,
     * started again to the bottom bar with the catalogs synced and beacon ranging running.
     */
    private void start() throws Exception {
        launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> Main.shared().sidebarItems != null));
        Main.shared().deviceID = 501L;
        Main.saveOfflineDevice();
        Main.setSelectedCategories(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the beacon library's scanning service answers the bind and sets its distance model
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        resetBeaconLibrary();
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // a phone's scan list is empty, never null
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
        restartProcess();
        activity = launchPastWelcomeContent();
        assertTrue(idleUntil(() -> BeaconsLogic.shared().isRangingBeacons && Main.shared().dbWifis != null
                && Main.shared().dbGeofences != null && Main.shared().dbUsers.length > 0));
    }

    /** The SDK's timers (geofences, Wi-Fi, the radar) outlive a test: stopped before the singletons go. */
    @After
    public void stopTimers() throws Exception {
        BeaconsLogic.locationPermissionsDisabled();
        FlowLogic.shared().setCurrentScreen(0);
        Thread.sleep(200);
        resetBeaconLibrary();
    }

    /** The beacon library's singletons outlive a test. */
    private static void resetBeaconLibrary() throws Exception {
        Field manager = BeaconManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Beacon.setDistanceCalculator(null);
    }

    private static Beacon iBeacon(int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3("" + minor)
                .setBeaconTypeCode(0x0215).setRssi(rssi).setTxPower(-59).build();
    }

    /** One scan cycle of the beacon library, handed to the notifiers that the SDK registered. */
    private static void range(Beacon... beacons) {
        BeaconManager bm = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        Region region = bm.getRangedRegions().iterator().next();
        for (RangeNotifier n : bm.getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
    }

    /** The SDK decides every second cycle. */
    private static void seen(Beacon beacon) {
        range(beacon);
        range(beacon);
    }

    private static boolean listed(long contentID) {
        return ContentsListLogic.findItemWithContentID(contentID) != null;
    }

    private void toBackground() {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The last start of that service since the previous call. */
    private Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        return found;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Fragment shownItem() {
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Fragment flow = bar.getChildFragmentManager().findFragmentById(com.jalmetix.jalmetix.R.id.mainFlowFragment);
        return flow.getChildFragmentManager().findFragmentById(R.id.leftFragment);
    }

    @Test
    public void catalogsAreSyncedAndKeptOffline() throws Exception {
        String[] kinds = {"users", "events", "beacons", "wifis", "geofences", "barcodes", "maps"};
        int[] before = new int[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            before[i] = server.requests(kinds[i]).size();
        }
        start();
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(kinds[i], server.requests(kinds[i]).size() > before[i]);
        }
        assertEquals(server.data("beacons").size(), Main.shared().dbBeacons.length);
        assertTrue(idleUntil(() -> Main.shared().dbMaps.length == server.data("maps").size() && Main.shared().dbEvents != null));

        // next start without the server
        String url = System.getProperty("bsk.api.url");
        System.setProperty("bsk.api.url", "http://127.0.0.1:9");
        try {
            stopTimers();
            restartProcess();
            assertEquals(server.data("wifis").size(), Main.shared().dbWifis.length);
            assertEquals(server.data("geofences").size(), Main.shared().dbGeofences.length);
            assertEquals(server.data("barcodes").size(), Main.shared().dbBarcodes.length);
            assertEquals(server.data("users").size(), Main.shared().dbUsers.length);
            assertEquals(server.data("events").size(), Main.shared().dbEvents.length);
        } finally {
            System.setProperty("bsk.api.url", url);
        }
    }

    @Test
    public void aBeaconInRangeShowsItsContent() throws Exception {
        start();
        seen(iBeacon(2, -70));
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragmentBase));
        assertEquals(2, Main.shared().currentProcess.content.ID);
        assertTrue(ContentsListLogic.findItemWithContentID(2).content.isBeaconTriggered);

        // an Eddystone-URL frame: a web link nearby, its page head asked for
        String page = server.url() + "/files/page.html";
        // scheme code 2 is "http://", the rest as is
        byte[] url = ("\u0002" + page.substring(7)).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        range(new Beacon.Builder().setIdentifiers(Collections.singletonList(Identifier.fromBytes(url, 0, url.length, false)))
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0x10).setRssi(-70).setTxPower(-59).build());
        assertEquals(page, Main.shared().urlContentsList.get(0).urlContent.url);
        assertTrue(idleUntil(() -> !server.requests("head_for_url").isEmpty()));
    }

    @Test
    public void beaconProximityClassesAndActionTypes() throws Exception {
        start();
        // met far away first, then near: the near reading acts
        Main.shared().dbBeacons[1].action_type = 1;
        seen(iBeacon(2, -90));
        assertFalse(Main.shared().rangedBeacons.contains(2L));
        seen(iBeacon(2, -40));
        assertTrue(Main.shared().rangedBeacons.contains(2L));
        // action type, RSSI (at -59 dBm a metre: -40 → 2 cm, -59 → 1 m, -70 → 2 m, -90 → 8 m), acts
        int[][] cases = {{1, -40, 1}, {1, -59, 0}, {4, -59, 1}, {4, -70, 0}, {2, -70, 1}, {2, -90, 0}, {3, -90, 1}, {0, -40, 0}};
        for (int[] c : cases) {
            Main.shared().dbBeacons[1].action_type = c[0];
            Main.shared().rangedBeacons.clear();
            seen(iBeacon(2, c[1]));
            assertEquals(Arrays.toString(c), c[2] == 1, Main.shared().rangedBeacons.contains(2L));
        }
    }

    @Test
    public void wifiScanResultsListTheirContent() throws Exception {
        start();
        ScanResult luna = new ScanResult();
        luna.BSSID = "02:00:00:00:01:01";
        luna.SSID = "LunaGuest";
        luna.level = -50;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(luna));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(idleUntil(() -> listed(5) && Main.shared().inWifisRange));
        assertFalse(Main.shared().contentsList.get(0).content.isBeaconTriggered);
    }

    @Test
    public void aLocationInsideAGeofenceListsItsContent() throws Exception {
        start();
        Location market = new Location("fused");
        market.setLatitude(48.1455);
        market.setLongitude(17.1095);
        GeofencesLogic.shared().onLocationChanged(market);
        assertTrue(idleUntil(() -> listed(25) && Main.shared().inGeofencesRange));
        assertTrue(ContentsListLogic.findItemWithContentID(25).content.isGeofenceTriggered);
    }

    @Test
    public void inTheBackgroundAContentIsNotifiedAndTheTapOpensIt() throws Exception {
        start();
        toBackground();
        seen(iBeacon(2, -70));
        assertTrue(idleUntil(() -> notifications().size() == 1));
        Notification n = notifications().get(0);
        assertEquals("Latte art video", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Jalmetix", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getChannelId());
        assertEquals(R.drawable.ic_stat_notificationicon, n.getSmallIcon().getResId());

        // the user taps it
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        controller.resume();
        controller.newIntent(tap);
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragmentBase));
        assertEquals(2, Main.shared().currentProcess.content.ID);
        assertTrue(server.requests("save_stats_views").stream().anyMatch(r -> "4".equals(r.get("type"))));
    }

    @Test
    public void aNotificationWaitsForItsBlockTime() throws Exception {
        start();
        toBackground();
        seen(iBeacon(2, -70));
        assertTrue(idleUntil(() -> notifications().size() == 1));
        seen(iBeacon(2, -70));
        assertEquals(1, notifications().size());
        // the settings' block time (60 s) has passed
        ContentsListLogic.findItemWithContentID(2).notifDate = new Date(System.currentTimeMillis() - 61000);
        seen(iBeacon(2, -70));
        assertEquals(2, notifications().size());
    }

    @Test
    public void statisticsOfASpotAreSentAndItsSessionClosesOnLeaving() throws Exception {
        start();
        // Eddystone UID with its telemetry frame: battery 3000 mV, 24.5 °C
        Beacon shelf = new Beacon.Builder().setId1("0xedd1ebeac04e5defa017").setId2("0x0bdb87539b67")
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0x00).setRssi(-70).setTxPower(-59)
                .setExtraDataFields(Arrays.asList(0L, 3000L, 0x1880L, 10L, 100L)).build();
        seen(shelf);
        assertTrue(idleUntil(() -> !server.requests("save_tlm_stats").isEmpty() && !server.requests("save_stats").isEmpty()));
        Map<String, String> tlm = server.requests("save_tlm_stats").get(0);
        assertEquals("3", tlm.get("beacon_id"));
        assertEquals("24.5", tlm.get("tlm_temp"));
        assertEquals("3000", tlm.get("tlm_battery"));
        assertTrue(server.requests("save_stats").stream().anyMatch(r -> r.get("sessions_json").contains("\"spot_id\":3")));
        assertTrue(server.requests("save_refresh_stats").stream().anyMatch(r -> "3".equals(r.get("spot_id"))));
        assertTrue(server.requests("save_stats_views").stream().anyMatch(r -> "3".equals(r.get("content_id")) && "2".equals(r.get("type"))));

        // four cycles without it (seconds later): the zone is left and the session closed
        assertTrue(idleUntil(() -> !Main.shared().isSavingStats));
        for (int i = 0; i < 4; i++) {
            range();
        }
        assertTrue(idleUntil(() -> server.requests("save_stats").stream().anyMatch(r -> r.get("sessions_json").matches(".*\"end_dtm\".*\"spot_id\":3.*"))));
        assertFalse(Main.shared().inBeaconsRange);
        assertTrue(Main.shared().beaconStatsSessions.isEmpty());
    }

    @Test
    public void outModeCountsCyclesOutsideAndWithoutNewBeacons() throws Exception {
        start();
        toBackground();
        BeaconsLogic beacons = BeaconsLogic.shared();
        seen(iBeacon(2, -70));
        for (int i = 0; i < 3; i++) {
            range();
        }
        assertFalse(beacons.isOutMode);
        assertTrue(Main.shared().inBeaconsRange);
        // the fourth empty cycle leaves the zone: slow scanning
        range();
        assertTrue(beacons.isOutMode);
        assertFalse(Main.shared().inBeaconsRange);
        assertEquals(33000, beacons.beaconManager.getForegroundBetweenScanPeriod());
        // a beacon not met before: normal scanning
        seen(iBeacon(4, -70));
        assertFalse(beacons.isOutMode);
        assertEquals(801, beacons.beaconManager.getForegroundBetweenScanPeriod());
        // more than five cycles with nothing new slow it down too
        for (int i = 0; i < 3; i++) {
            seen(iBeacon(4, -70));
        }
        assertTrue(beacons.isOutMode);
        assertTrue(Main.shared().inBeaconsRange);
    }

    @Test
    public void extContentsTargetDaysHoursAgeGenderAndLabels() throws Exception {
        start();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        String otherHour = now.get(Calendar.HOUR_OF_DAY) < 12 ? "01:00PM" : "01:00AM";
        ProfileModel profile = new ProfileModel();
        profile.gender = 2;
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -25);
        profile.birthDate = born.getTime();
        Main.shared().currentProfile = profile;
        Main.shared().profileLabels = Arrays.asList("1", "2");

        // the Wi-Fi's content is 5; a matching ext content gives 6
        String[][] cases = {
                {"days", "" + today, "6"}, {"days", "" + (today % 7 + 1), "5"},
                {"hours", "12:00AM;11:59PM", "6"}, {"hours", otherHour + ";" + otherHour.replace("01:", "02:"), "5"},
                {"age", "3", "6"}, {"age", "4", "5"},
                {"gender", "2", "6"}, {"gender", "1", "5"},
                {"labels", "9;2", "6"}, {"labels", "9", "5"}};
        for (String[] c : cases) {
            ContentExtModel ext = new ContentExtModel();
            String[] values = c[1].split(";");
            switch (c[0]) {
                case "days": ext.days = values; break;
                case "hours":
                    SimpleDateFormat f = new SimpleDateFormat("hh:mma", Locale.US);
                    ext.fromTm = f.parse(values[0]);
                    ext.toTm = f.parse(values[1]);
                    break;
                case "age": ext.profile_ages = values; break;
                case "gender": ext.profile_genders = values; break;
                default: ext.profile_labels = values;
            }
            ext.content = Main.shared().dbWifis[1].content;
            SpotModel spot = new SpotModel(Main.shared().dbWifis[0]);
            spot.ext_contents = Collections.singletonList(ext);
            assertEquals(Arrays.toString(c), Long.parseLong(c[2]), ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false).content.ID);
        }
    }

    @Test
    public void aSpotAddsLoyaltyPointsByTheServersRules() throws Exception {
        start();
        // Window: stamps that a visit adds by itself, one a minute
        seen(iBeacon(5, -70));
        assertTrue(idleUntil(() -> server.points(501, 2) == 1 && Main.getLoyaltyPointsItemWithID(2) != null));
        assertEquals(1, Main.getLoyaltyPointsItemWithID(2).points);
        assertFalse(Main.getLoyaltyPointsItemWithID(2).can_add_points);
        int adds = server.requests("add_loyalty_points").size();
        seen(iBeacon(5, -70));
        assertTrue(idleUntil(() -> server.requests("add_loyalty_points").size() > adds));
        assertEquals(1, server.points(501, 2));
    }

    @Test
    public void aPushCampaignIsListedAndNotified() throws Exception {
        start();
        toBackground();
        FirebasePushHandler handler = Robolectric.setupService(FirebasePushHandler.class);
        // a data push without a campaign is let go
        handler.onMessageReceived(new RemoteMessage.Builder("jalmetix@fcm.googleapis.com").addData("title", "Hello").build());
        handler.onMessageReceived(new RemoteMessage.Builder("jalmetix@fcm.googleapis.com").addData("campaign_id", "131").build());
        assertTrue(idleUntil(() -> notifications().size() == 1));
        assertEquals("Flash sale today", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        List<Map<String, String>> campaigns = server.requests("campaign");
        assertEquals("131", campaigns.get(campaigns.size() - 1).get("campaign_id"));
        assertEquals("1", campaigns.get(campaigns.size() - 1).get("is_push_triggered"));
        assertTrue(listed(31));
    }

    @Test
    public void theBootstrapServiceRunsInTheBackgroundAndStartsAtBoot() throws Exception {
        start();
        shadowOf(app).clearStartedServices();
        toBackground();
        Intent started = startedService(BSKBootstrapAllService.class);
        assertFalse(started.hasExtra("service_stop"));
        BSKBootstrapAllService service = Robolectric.buildService(BSKBootstrapAllService.class, started).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertTrue(Main.shared().isBootstrapMode);

        // the foreground notification's tap brings the app up
        foreground.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // back in the foreground the service is told to stop
        controller.resume();
        Intent stop = startedService(BSKBootstrapAllService.class);
        assertTrue(stop.getBooleanExtra("service_stop", false));
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a reboot starts it again
        stopTimers();
        restartProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedService(BSKBootstrapAllService.class));
    }

    @Test
    public void offlineModeHoldsCallsUntilTheInternetIsBack() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Main.shared().isOfflineMode);
        // a spot met offline is listed from the cache; nothing goes to the server
        int syncs = server.requests("beacons").size();
        int stats = server.requests("save_stats").size();
        seen(iBeacon(2, -70));
        assertTrue(listed(2));

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(idleUntil(() -> server.requests("beacons").size() > syncs));
        assertEquals(stats, server.requests("save_stats").size());
        assertFalse(Main.shared().isOfflineMode);

        // Bluetooth switched off: the SDK turns it on again for beacons
        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
