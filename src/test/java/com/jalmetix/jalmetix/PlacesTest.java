/*
 * Robolectric tests that drive the main activity through place features: scanned codes opening
 * content, the events list with calendar export, the nearby and indoor map screens, nearby
 * profiles found by beacon ranging, and broadcasting one's own profile. Each test first calls
 * signedIn, which saves an offline device and restarts the process so the next launch lands on the
 * bottom bar. Helpers then move through the UI with raw touch events and list clicks, while settle
 * and until advance the paused main looper's clock so delayed posts and animations run. The
 * activity field is replaced on each launch, and top and shown read the current fragment tree on
 * every call, so they only give the right fragment after the navigation step they depend on.
 * Server requests are read back from the test server by endpoint name, and FlowLogic's
 * current_screen is checked as the number of the screen the app believes it shows.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.MapsListFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.ProfilesListFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeFlowFragment;
import com.jalmetix.jalmetixSDK.sdk.components.TouchImageView;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.BroadcastingProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_0;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_1;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Events, barcode, nearby map, indoor maps list, nearby people, broadcast. */
public class PlacesTest extends AppTestBase {

    /**
     * The activity under test; signedIn reassigns it after the process restart, so helpers read
     * this field rather than keeping views from the first launch.
     */
    private MainActivity activity;

    /**
     * Proximity UUID of profile beacons: ranging a beacon with it makes the app ask the server for
     * the profile whose device ID is the minor, and broadcasting writes it into the advertised
     * frame, as the last two tests check.
     */
    private static final String PROFILE_UUID = "E36E1CE3-9E39-E77E-1BE5-FE76E39E3BE3";

    /** A device signed in earlier (data.json "devices") on a phone with BLE starts the app and reaches the bottom bar. */
    private void signedIn() throws Exception {
        // Set before launch so the app starts on a BLE-capable phone with Bluetooth on; the
        // broadcast test later takes its advertiser from this same default adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> top() instanceof WelcomeFlowFragment));
        // The first launch only runs until the welcome flow; giving the singleton a device ID and
        // saving it offline makes the next process start behave as a signed-in device.
        Main.shared().deviceID = 502L;
        Main.saveOfflineDevice();
        // restartProcess drops in-memory state, so the second launch must rebuild from the saved
        // device, and launchPastWelcomeContent skips the welcome content.
        restartProcess();
        activity = launchPastWelcomeContent();
        // Waits for barcodes, events and maps to be loaded as well as the bottom bar, because the
        // scan and map tests look these up straight afterwards.
        assertTrue(idleUntil(() -> top() instanceof BottomBarFragment && Main.shared().dbBarcodes != null
                && Main.shared().dbEvents != null && Main.shared().dbMaps.length > 0));
        // Lets the bar's views finish animating and laying out so the first tap hits real
        // positions.
        settle();
    }

    /**
     * The fragment in the activity's content frame; after sign-in this is the BottomBarFragment,
     * whose view holds the menu and the more list.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The fragment the bottom bar's flow shows. */
    private Fragment shown() {
        // Two levels down, through the bar's mainFlowFragment child to its leftFragment, which
        // holds each flow screen (scanner, lists, maps, content themes); called before the bar
        // exists, top() is null and this throws a NullPointerException.
        Fragment bar = top();
        return bar.getChildFragmentManager().findFragmentById(R.id.mainFlowFragment).getChildFragmentManager()
                .findFragmentById(R.id.leftFragment);
    }

    /** Runs the main looper with the clock moving, so animations end. */
    private static void settle() {
        // Five steps of 300 ms move the looper clock 1.5 s in all, and idleFor runs each task that
        // falls due on the way.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private ViewGroup menu() {
        return top().getView().findViewById(R.id.menuView);
    }

    /** A finger down on the view (the app acts on ACTION_DOWN). */
    private static void touch(View view) {
        // The event has down time and event time 0 and sits at 0,0 in the view; no ACTION_UP
        // follows, so a view that needs a full click will not respond to this helper.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle();
    }

    /** Touches the bottom bar's slot idx. */
    private void tapBar(int idx) {
        // idx is the child position inside menuView; the last child is the more button, which
        // tapMore relies on.
        touch(menu().getChildAt(idx));
    }

    /** Opens "more" and taps the row with this label. */
    private void tapMore(String label) {
        // Rows are matched by their localized label, so a change in the app's strings breaks these
        // lookups.
        tapBar(menu().getChildCount() - 1);
        ListView list = top().getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SidebarItemModel) list.getAdapter().getItem(i)).langLabel().equals(label)) {
                // The row view is passed as null: the list's item-click listener gets only the
                // position and the id, both i here.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // A renamed or hidden row fails the test here instead of passing as a tap on nothing.
        throw new AssertionError("no row " + label);
    }

    /** The user allows the permission the app asked for last: the system's answer comes while the activity is paused. */
    private void grant(String permission) {
        // Checking the first requested permission catches a prompt for another permission
        // appearing in between.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Pausing first matches the platform, where the permission dialog covers the activity; the
        // grant is stored in the shadow application before the result is delivered, so a
        // permission check inside the result callback already passes, and the resume then runs
        // whatever the screen does on its return.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        answerLastPermissionRequest(PackageManager.PERMISSION_GRANTED);
        controller.resume();
        settle();
    }

    /** The phone's calendar provider: one calendar; keeps the events inserted. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Inserts are kept in call order; the export test reads the first element's title,
         * calendar ID and time zone.
         */
        final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row {3, Personal} is returned for any projection, so the app's projection must
            // name the ID column first and the name second; MatrixCursor.addRow throws an
            // IllegalArgumentException unless the projection has exactly two columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{3L, "Personal"});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // The new row's ID is its one-based position in events: the first insert returns the
            // given URI with /1 appended.
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing; the test only reads what was inserted.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The scanner's camera reads a code: the library hands it to the screen's ResultHandler. */
    private void scan(String code) {
        // a content shown less than 3 s ago keeps others out (ContentLogic.protectContent)
        assertTrue(idleUntil(() -> !Main.shared().isContentProtected));
        ((ZXingScannerView.ResultHandler) shown()).handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // Lets the app's response to the code, a toast and possibly a content load, run before the
        // caller checks it.
        settle();
    }

    private void openScanner() {
        // The scanner requests the camera when it opens; grant answers that request so the preview
        // can start.
        tapMore("Scan");
        grant(Manifest.permission.CAMERA);
    }

    /** Scans an event's code, taps "add to My events" on its content and closes it. */
    private void addEvent(String code) {
        scan(code);
        // Waiting for the content screen keeps the bar tap below from landing on the scanner
        // instead.
        assertTrue(idleUntil(() -> shown() instanceof ThemeFragmentBase));
        settle();
        tapBar(0);
    }

    private static String text(View parent, int id) {
        // Assumes id names a TextView under parent; a missing id gives a NullPointerException and
        // another view type a ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The titles of the events list's rows, once its refresh timer has shown n rows. */
    private List<String> eventRows(int n) throws InterruptedException {
        // The adapter count is polled rather than the rows, since the list refreshes on a timer;
        // with n of 0 this waits for the list to empty, which the removal step relies on.
        ListView list = shown().getView().findViewById(R.id.listView);
        assertTrue(until(() -> list.getAdapter().getCount() == n));
        settle();
        List<String> titles = new ArrayList<>();
        // Titles come from the list's laid-out children, not the adapter, so only rows that have
        // views are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.titleTV));
        }
        return titles;
    }

    /** Location services on: the user taps enable on the location screen and allows the prompt. */
    private void allowLocation() {
        // Touching enableBtn is what makes the app request fine location, which grant then checks
        // and answers.
        touch(shown().getView().findViewById(R.id.enableBtn));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Beacon beacon(String uuid, int major, int minor, int rssi) {
        // An iBeacon-style reading: id1 is the proximity UUID, id2 and id3 the major and minor as
        // decimal strings, with a fixed measured power of -59 and the signal strength from rssi.
        return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).setBeaconTypeCode(0x0215).setManufacturer(0x004c).build();
    }

    /** One ranging cycle of the beacon library, handed to the app's range notifier. */
    private static void range(Beacon... beacons) {
        // The notifier is called directly with a region whose identifiers are all null, so it
        // matches any beacon and no Bluetooth scan is involved; each call is one ranging cycle.
        BeaconsLogic.shared().didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("all", null, null, null));
        settle();
    }

    /** Like idleUntil, with the looper's clock moving (image loads, delayed posts). */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds of wall time and returns false, which callers turn into a
        // failed assertTrue.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Each round moves the looper clock 100 ms and then sleeps 20 ms of real time, so work
            // on other threads, such as image decoding, can post back before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    private static MotionEvent event(long time, int action, float x, float y) {
        // Single-pointer event with down time 0; callers pass increasing event times so gesture
        // detectors see real intervals.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /** A finger's tap (or two, 100 ms apart) on the view at x, y. */
    private static void tapAt(View view, float x, float y, int taps) {
        // Taps start at 0 ms and 100 ms, each released 10 ms after its down, so two taps fall
        // inside the platform's double-tap timeout and the map test reads them as a zoom.
        for (int i = 0; i < taps; i++) {
            view.dispatchTouchEvent(event(i * 100, MotionEvent.ACTION_DOWN, x, y));
            view.dispatchTouchEvent(event(i * 100 + 10, MotionEvent.ACTION_UP, x, y));
        }
        settle();
    }

    private List<String> floors() {
        // Labels come in the container's child order, the order on screen; the two map tests
        // expect opposite orders from it.
        ViewGroup floors = shown().getView().findViewById(R.id.floorsContainer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < floors.getChildCount(); i++) {
            labels.add(((TextView) floors.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private void openPeople() throws Exception {
        // Location is allowed before People is opened; 14 is the flow screen the profiles list
        // reports in these tests.
        signedIn();
        allowLocation();
        tapMore("People");
        assertTrue(shown() instanceof ProfilesListFragment);
        assertEquals(14, FlowLogic.shared().current_screen);
    }

    /** The finger drags the list's row left over its menu, then taps the menu's first button. */
    private static void swipeRemove(ListView list, View row) {
        // y is the row's vertical middle in list coordinates; x goes from 300 to 100, a 200-pixel
        // drag left over 100 ms, which uncovers the row's swipe menu.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(event(0, MotionEvent.ACTION_DOWN, 300, y));
        list.dispatchTouchEvent(event(50, MotionEvent.ACTION_MOVE, 200, y));
        list.dispatchTouchEvent(event(100, MotionEvent.ACTION_MOVE, 100, y));
        list.dispatchTouchEvent(event(110, MotionEvent.ACTION_UP, 100, y));
        settle();
        ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
        settle();
    }

    @Test
    public void eventIsAddedExportedToTheCalendarListedAndRemoved() throws Exception {
        // Registered before the app starts, so its calendar queries and inserts under
        // CalendarContract.AUTHORITY reach this provider.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        signedIn();
        openScanner();
        addEvent("JLX-3_1");
        assertEquals(1, Main.shared().myEventsList.size());

        // export: the calendar permission first
        tapBar(1);
        // The insert only happens after the grant, so the wait below covers both the permission
        // result and the provider call.
        grant(Manifest.permission.WRITE_CALENDAR);
        assertTrue(idleUntil(() -> calendar.events.size() == 1));
        assertEquals("Coffee tasting - Cafe Luna", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        // 3 is the ID of the fake provider's only calendar; the event keeps it afterwards as
        // exportedToCalendarId.
        assertEquals(3L, (long) calendar.events.get(0).getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(TimeZone.getDefault().getID(), calendar.events.get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE));
        assertTrue(idleUntil(() -> "Coffee tasting event successfully added to Personal calendar".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3L, Main.getEventWithID(1).exportedToCalendarId);

        tapBar(5);
        tapMore("Events");
        assertEquals(List.of("Coffee tasting"), eventRows(1));
        View row = ((ListView) shown().getView().findViewById(R.id.listView)).getChildAt(0);
        assertEquals("Cafe Luna", text(row, R.id.subtitleTV));
        // The start time is shown as day-month-year with a 24-hour clock.
        assertEquals("01-06-2030 17:00", text(row, R.id.timeTV));

        // The add button on an event already in My events removes it; the list then refreshes to
        // zero rows and the empty view appears.
        touch(row.findViewById(R.id.eventAddBtn));
        eventRows(0);
        assertTrue(Main.shared().myEventsList.isEmpty());
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.noitemsView).getVisibility());
    }

    @Test
    public void eventsListIsInStartOrderAndSearchesTitleAndSubtitle() throws Exception {
        signedIn();
        openScanner();
        addEvent("JLX-3_2");
        tapBar(5);
        addEvent("JLX-3_1");
        tapBar(5);
        tapMore("Events");
        // added later, starting earlier
        assertEquals(List.of("Coffee tasting", "Book reading"), eventRows(2));
        ListView list = shown().getView().findViewById(R.id.listView);
        // The second row starts later, so the list is sorted by start time and not by when events
        // were added.
        assertEquals("30-12-2030 18:00", text(list.getChildAt(1), R.id.timeTV));

        EditText search = shown().getView().findViewById(R.id.searchTF);
        // Search ignores case and matches the subtitle too: BOOK finds one event's title, luna the
        // other event's place.
        search.setText("BOOK");
        assertEquals(List.of("Book reading"), eventRows(1));
        search.setText("luna");
        assertEquals(List.of("Coffee tasting"), eventRows(1));
        // Touching the search button here empties the field, and the full list of two comes back.
        touch(shown().getView().findViewById(R.id.searchBtn));
        assertEquals("", search.getText().toString());
        assertEquals(2, eventRows(2).size());
    }

    @Test
    public void scannedCodeOpensItsContentIgnoringCaseAndAnUnknownOneIsNotFound() throws Exception {
        signedIn();
        openScanner();
        assertEquals(7, FlowLogic.shared().current_screen);

        // An unknown code shows the not-found toast and leaves the scanner on screen.
        scan("JLX-404");
        assertEquals(Base.localizedString("barcode_scan_notfound"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof BarcodeScanFragment);

        // eleven code sessions kept from before: the new scan's session is kept too
        Main.shared().barcodeStatsSessions = new ArrayList<>();
        // Old sessions have empty paths, so only the new scan's session, added at index 10 after
        // the eleven, can pass the spotID check at the end.
        for (int i = 0; i < 11; i++) {
            StatsSessionModel old = new StatsSessionModel();
            old.startDTM = old.endDTM = new Date();
            old.sessionPath = new ArrayList<>();
            Main.shared().barcodeStatsSessions.add(old);
        }
        // The code is in lower case, yet it still opens its content.
        scan("jlx-3_1");
        assertEquals(Base.localizedString("barcode_scan_loading"), ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> shown() instanceof ThemeFragment_3_1));
        assertEquals(6, FlowLogic.shared().current_screen);
        assertEquals("Tasting", text(shown().getView(), R.id.titleTV));
        assertTrue(ContentsListLogic.findItemWithContentID(13) != null);
        assertTrue(idleUntil(() -> server.requests("save_refresh_stats").size() == 1));
        // The content's ID, 13, is sent to the server as spot_id and is also the first step of the
        // new session's path.
        assertEquals("13", server.requests("save_refresh_stats").get(0).get("spot_id"));
        assertEquals(13L, Main.shared().barcodeStatsSessions.get(10).sessionPath.get(0).spotID);
    }

    @Test
    public void cameraRefusedForGoodExplainsRefusedOnceAsksAgainAndAllowedStartsTheCamera() throws Exception {
        signedIn();
        tapMore("Scan");
        // No grant helper here: each answer below exercises one branch of the scanner's permission
        // handling.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refused for good: the scanner's dialog; once it is gone, the scanner asks again on its return
        ShadowActivity.PermissionsRequest asked = answerLastPermissionRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.camera_permission_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        settle();
        controller.pause().resume();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Refused with a rationale: asked again at once
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        asked = answerLastPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Allowed: the answer starts the camera's preview
        ViewGroup scanner = (ViewGroup) ((ViewGroup) shown().getView().findViewById(R.id.scanner_frame)).getChildAt(0);
        assertEquals(0, scanner.getChildCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerLastPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(idleUntil(() -> scanner.getChildCount() > 0));
    }

    @Test
    public void nearbyMapShowsTheSpotOnItsFloorAndContentSpots() throws Exception {
        signedIn();
        allowLocation();
        tapMore("Map");
        assertTrue(shown() instanceof NearbyMapFragment);
        assertEquals(11, FlowLogic.shared().current_screen);
        View view = shown().getView();
        // no indoor map here yet: the Google map, whose view waits for Play services
        assertTrue(((RadioButton) view.findViewById(R.id.outdoorBtn)).isChecked());

        // A location fix passed straight to GeofencesLogic is what selects the indoor map; its
        // image loads asynchronously, hence until.
        Location here = new Location("fused");
        here.setLatitude(48.1486);
        here.setLongitude(17.1077);
        GeofencesLogic.shared().onLocationChanged(here);
        TouchImageView map = view.findViewById(R.id.indoorMap);
        assertTrue(until(() -> map.getDrawable() != null));
        assertTrue(((RadioButton) view.findViewById(R.id.indoorBtn)).isChecked());

        String uuid = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
        // The same beacon is ranged twice before the spot is expected to show.
        range(beacon(uuid, 1, 1, -60));
        range(beacon(uuid, 1, 1, -60));
        View spot = view.findViewById(R.id.imapSpot);
        assertTrue(until(() -> spot.getVisibility() == View.VISIBLE));
        assertEquals("1", server.requests("save_maps_stats").get(0).get("map_id"));
        // The beacon's place on the map reaches the server as x;y image coordinates, 16;24 here,
        // the same image point tapped further down.
        assertEquals("16.0;24.0", server.requests("save_maps_stats").get(0).get("map_coords"));
        // floors from the lowest up, the spot's floor checked
        assertEquals(List.of("B", "G", "1"), floors());
        RadioGroup floors = view.findViewById(R.id.floorsContainer);
        // The radio buttons carry small integer IDs, and ID 1 is the checked floor.
        assertEquals(1, floors.getCheckedRadioButtonId());

        // zoom with a double tap, then drag: the spot moves with the image
        float x = spot.getTranslationX();
        // A double tap zooms the image to exactly 3x, and the spot's translation must change with
        // it, beyond a one-pixel tolerance.
        tapAt(map, 100, 100, 2);
        assertEquals(3f, map.getCurrentZoom(), 0);
        assertNotEquals(x, spot.getTranslationX(), 1);
        x = spot.getTranslationX();
        // A 40-pixel drag left moves the image, and the spot must move by the same amount so it
        // keeps its place on the image.
        map.dispatchTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 100, 100));
        map.dispatchTouchEvent(event(1050, MotionEvent.ACTION_MOVE, 60, 100));
        map.dispatchTouchEvent(event(1060, MotionEvent.ACTION_UP, 60, 100));
        assertEquals(x - 40, spot.getTranslationX(), 1);

        // another floor, then back to the user's floor with the target button
        ViewGroup container = view.findViewById(R.id.containerView);
        // The other floor's image leaves four children in containerView; the target button then
        // brings back the user's floor.
        floors.findViewById(2).performClick();
        assertTrue(until(() -> container.getChildCount() == 4));
        touch(view.findViewById(R.id.targetBtn));
        // floor G with its two content spots, shown a second after the image
        assertTrue(until(() -> floors.getCheckedRadioButtonId() == 1 && container.getChildCount() == 5
                && container.getChildAt(4).getVisibility() == View.VISIBLE));

        // the content spot of beacon 1 (image point 16, 24): its info window opens the content
        float[] m = new float[9];
        // The image matrix maps image points to view pixels, with scale in m[0] and m[4] and
        // translation in m[2] and m[5]; at scale 3 and no translation, the point 16, 24 maps to
        // 48, 72 and the tap lands 20 pixels above it, at 48, 52.
        map.getImageMatrix().getValues(m);
        tapAt(map, 16 * m[0] + m[2], 24 * m[4] + m[5] - 20, 1);
        View info = view.findViewById(R.id.imapContentSpotInfoWindow);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Espresso 1+1", text(info, R.id.infoWindow_title));
        assertEquals(activity.getString(R.string.i_map_show_offer_btn), text(info, R.id.infoWindow_showBtn));
        // Clicking the info window opens the spot's content on flow screen 6.
        info.performClick();
        assertTrue(until(() -> shown() instanceof ThemeFragment_0));
        assertEquals(6, FlowLogic.shared().current_screen);

        // no beacon for 150 rangings (300 empty readings): the spot goes, then the indoor map too
        for (int i = 0; i < 150; i++) {
            BeaconsLogic.shared().didRangeBeaconsInRegion(new ArrayList<Beacon>(), new Region("all", null, null, null));
        }
        assertTrue(until(() -> Main.shared().currentMapSpot == null && Main.shared().currentIndoorMap == null));
    }

    @Test
    public void indoorMapsListOpensAPrimeMapWithItsFloorsTopDown() throws Exception {
        signedIn();
        allowLocation();
        tapMore("Indoor maps");
        ListView list = shown().getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Cafe Luna", text(row, R.id.titleTV));
        // The label is the string resource followed directly by the floor count, 3.
        assertEquals(activity.getString(R.string.mapslist_floors) + "3", text(row, R.id.floorsTV));

        list.performItemClick(row, 0, 0);
        settle();
        assertTrue(shown() instanceof NearbyMapFragment);
        // The same NearbyMapFragment reports screen 17 when opened from the list, and 11 when
        // reached through Map.
        assertEquals(17, FlowLogic.shared().current_screen);
        View view = shown().getView();
        assertEquals("Cafe Luna", text(view, R.id.headerTitle));
        assertTrue(until(() -> floors().size() == 3));
        // Here the floors run from the top down, the reverse of the nearby map's order.
        assertEquals(List.of("1", "G", "B"), floors());
        RadioGroup floors = view.findViewById(R.id.floorsContainer);
        assertEquals(1, floors.getCheckedRadioButtonId());
        floors.findViewById(3).performClick();
        assertEquals(3, floors.getCheckedRadioButtonId());
        // The indoor/outdoor switch is hidden for a map opened from the list.
        assertEquals(View.GONE, view.findViewById(R.id.inOutContainerInner).getVisibility());

        // close goes back to the list
        tapBar(4);
        assertTrue(shown() instanceof MapsListFragment);
        assertEquals(7, FlowLogic.shared().current_screen);
    }

    @Test
    public void nearbyPersonIsFoundPreviewedAddedAndRemoved() throws Exception {
        openPeople();
        // the other phone advertises its device ID as the minor; an ordinary beacon asks for nothing
        range(beacon(PROFILE_UUID, 101, 501, -60), beacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 1, -60));
        assertTrue(until(() -> Main.getPendingProfileListItemWithDeviceID(501) != null));
        // One profile_for_device request is sent per device ID: ranging 501 again while its
        // pending item exists sends nothing new.
        assertEquals(1, server.requests("profile_for_device").size());
        assertEquals("501", server.requests("profile_for_device").get(0).get("req_device_id"));
        range(beacon(PROFILE_UUID, 101, 501, -60));
        assertEquals(1, server.requests("profile_for_device").size());

        ListView list = shown().getView().findViewById(R.id.listView);
        assertTrue(until(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Eva Novak", text(row, R.id.nameTV));
        assertEquals("Studio E", text(row, R.id.companyTV));
        assertEquals(View.VISIBLE, row.findViewById(R.id.pendingTV).getVisibility());

        // a pending profile's card offers to add it
        list.performItemClick(row, 0, 0);
        settle();
        // A profile's card is flow screen 15, whether the profile is pending or saved.
        assertEquals(15, FlowLogic.shared().current_screen);
        View card = shown().getView();
        assertEquals(activity.getString(R.string.theme_profile_header_title_pending), text(card, R.id.headerTitle));
        assertEquals("Eva Novak", text(card, R.id.titleTV));
        // A pending profile's first call-to-action button is the add-to-contacts one.
        assertEquals(activity.getString(R.string.theme_profile_add_to_contacts_button), text(card, R.id.cta_0_btn));
        tapBar(4);
        assertTrue(shown() instanceof ProfilesListFragment);

        // added from its row: its card calls and mails
        ListView people = shown().getView().findViewById(R.id.listView);
        // The row's add button saves the profile in profilesList with device ID 501; the pending
        // label goes on the list's next refresh.
        touch(people.getChildAt(0).findViewById(R.id.addBtn));
        assertEquals(501, Main.shared().profilesList.get(0).deviceID);
        assertTrue(until(() -> people.getChildAt(0).findViewById(R.id.pendingTV).getVisibility() == View.GONE));
        people.performItemClick(people.getChildAt(0), 0, 0);
        settle();
        card = shown().getView();
        assertEquals(activity.getString(R.string.theme_profile_header_title), text(card, R.id.headerTitle));
        // The saved card's second and third buttons start dial and mailto intents with the
        // profile's number and address, read back in order from the shadow application's started
        // activities.
        card.findViewById(R.id.cta_1_btn).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+421900000501", call.getDataString());
        card.findViewById(R.id.cta_2_btn).performClick();
        assertEquals("mailto:eva@example.com", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        tapBar(4);

        ListView again = shown().getView().findViewById(R.id.listView);
        // Removing the only profile leaves profilesList empty and shows the empty view.
        swipeRemove(again, again.getChildAt(0));
        assertTrue(Main.shared().profilesList.isEmpty());
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.noitemsView).getVisibility());
    }

    @Test
    public void broadcastMyProfileStartsAndStopsTheTransmitter() throws Exception {
        openPeople();
        touch(shown().getView().findViewById(R.id.broadcastBtn));
        assertTrue(shown() instanceof BroadcastingProfileFragment);
        assertEquals(16, FlowLogic.shared().current_screen);
        assertEquals("Broadcasting your profile", text(shown().getView(), R.id.titleTV));
        // an iBeacon frame: the profile UUID, major 101, this device's ID (502) as the minor
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Opening the screen starts exactly one advertisement on the default adapter's advertiser.
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        byte[] frame = shadowOf(advertiser).getLastAdvertisingData().getManufacturerSpecificData().get(0x004c);
        // The frame is the manufacturer data under 0x004c in iBeacon layout: two prefix bytes, the
        // 16-byte UUID from offset 2, the major at 18 and the minor at 20, both read big-endian,
        // ByteBuffer's default; only the UUID's first four bytes are compared.
        assertEquals(0xe36e1ce3, ByteBuffer.wrap(frame, 2, 4).getInt());
        assertEquals(101, ByteBuffer.wrap(frame, 18, 2).getShort());
        assertEquals(502, ByteBuffer.wrap(frame, 20, 2).getShort());

        shown().getView().findViewById(R.id.stopBtn).performClick();
        settle();
        // Stopping leaves no advertisement request running and returns to the profiles list.
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
        assertTrue(shown() instanceof ProfilesListFragment);
    }
}
