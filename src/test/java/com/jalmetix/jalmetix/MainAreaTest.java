/*
 * Drives the app's main area under Robolectric and checks it: the bottom bar and its More list,
 * the home campaign, the nearby radar, the no-offers screen, the location prompt and URL content.
 * Every test first calls start, which brings a signed-in device with a chosen layout to the bar,
 * then taps items or feeds beacons through range and asserts which fragment the flow shows and
 * which requests the fake server got. screen walks from the shown bar fragment down to the flow's
 * left fragment. showing and until poll while pushing the main looper's clock in 50 ms steps. The
 * earlier map lets sent ignore requests recorded before this test's start.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.LocationServicesFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.NearbyFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.NoContentFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.AllOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.MyOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsSubBarFragment;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_0;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_4;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Bottom bar and more menu, home campaign, nearby radar, no offers, location prompt, URL display. */
public class MainAreaTest extends AppTestBase {

    /**
     * Set by start after its process restart; doNotDisturbTurnsTheRadarOff replaces it after a
     * second restart, and the view helpers read the shown bar fragment from it.
     */
    private MainActivity activity;
    /**
     * Request counts per server path, taken at the top of start; sent skips that many entries so
     * only requests from this test's launches are checked.
     */
    private final Map<String, Integer> earlier = new HashMap<>();

    /**
     * Signed in as device 501 with every category, on a phone with Bluetooth on; location allowed or
     * not asked yet; the layout given by its index in the server's list.
     */
    private void start(boolean location, int layout) throws Exception {
        // The beacon library's singleton would keep the notifiers of earlier tests' processes
        Field beaconManager = BeaconManager.class.getDeclaredField("sInstance");
        // The field is private and static, so it is opened by reflection and set with a null
        // receiver.
        beaconManager.setAccessible(true);
        // With the singleton cleared, the next getInstanceForApplication call builds a fresh
        // manager with no notifiers.
        beaconManager.set(null, null);
        // Counted before launch, so requests made by this test's own launches fall after the mark.
        earlier.put("save_stats_views", server.requests("save_stats_views").size());
        earlier.put("content", server.requests("content").size());
        launch();
        answerStoragePrompt(true);
        // layoutConfigs must be loaded before it can be indexed by layout below; tests pass 0 or
        // 1.
        assertTrue(idleUntil(() -> Main.shared().layoutConfigs != null));
        Main.shared().deviceID = 501L;
        // Stored before restartProcess so the relaunched app still finds device 501.
        Main.saveOfflineDevice();
        Main.setSelectedCategories(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)));
        Main.setCurrentLayoutConfig(Main.shared().layoutConfigs[layout]);
        Application app = RuntimeEnvironment.getApplication();
        // Only when asked: locationPromptSkipsOrAsks passes false so the Nearby tab shows the
        // location prompt (screen 12) instead of the radar.
        if (location) {
            shadowOf(app).grantPermissions(BeaconsLogic.LOCATION_PERMISSIONS);
        }
        // Bluetooth LE reported present and the adapter on, so the app can start beacon ranging;
        // range later needs a region the manager is ranging.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // the beacon library's scanning service answers the bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // The restart makes the app start over with the device, categories, layout and permissions
        // set above.
        restartProcess();
        activity = launchPastWelcomeContent();
        // The catalog sync and its background tasks, which add the prime offers to the list
        assertTrue(until(() -> Main.shared().dbUsers != null && Main.shared().dbBeacons != null && Main.shared().dbWifis != null
                && Main.shared().dbGeofences != null && Main.shared().dbBarcodes != null && Main.shared().dbMaps != null));
        // AsyncTask.execute(Runnable) queues on the serial executor, so this task runs only after
        // the tasks queued before it; done turning true means they have finished.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        assertTrue(until(done::get));
        downloaded();
    }

    /**
     * Fails the test unless imagesDownloaded reports the content images as fetched.
     */
    private static void downloaded() throws Exception {
        assertTrue(imagesDownloaded());
    }

    /** The radar's timer thread would reach into the next test's process: its next step ends it. */
    @After
    public void stopRadar() throws Exception {
        FlowLogic.shared().setCurrentScreen(0);
        // The short wait gives the timer thread a step to see screen 0 before the next test
        // begins.
        Thread.sleep(100);
    }

    /** Runs the main looper and its clock (the bar's fades) until the condition holds. */
    private static boolean until(BooleanSupplier condition) {
        return idleUntil(() -> {
            // The clock moves 50 ms before each check, so delayed posts such as fades run even
            // when nothing is queued for now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The fragment that the bar's flow shows. */
    private Fragment screen() {
        Fragment bar = shown(activity);
        // Returns null while the bar or its flow fragment is not attached yet, so polling through
        // a screen change does not throw.
        Fragment flow = bar == null ? null : bar.getChildFragmentManager().findFragmentById(R.id.mainFlowFragment);
        return flow == null ? null : flow.getChildFragmentManager().findFragmentById(R.id.leftFragment);
    }

    private boolean showing(Class<?> type, int currentScreen) {
        // All three must hold at once: the fragment's type, its resumed state and the flow's
        // screen number, e.g. NearbyFragment with screen 1.
        return until(() -> type.isInstance(screen()) && screen().isResumed() && FlowLogic.shared().current_screen == currentScreen);
    }

    private View view(int id) {
        // Assumes a screen is shown; callers first wait with showing.
        return screen().getView().findViewById(id);
    }

    private static void touch(View view) {
        // A down then an up at the view's origin; the looper is not idled here, so callers wait
        // with until or showing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private ViewGroup menu() {
        return shown(activity).getView().findViewById(R.id.menuView);
    }

    private List<String> barLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu().getChildCount(); i++) {
            // Each bar item's title in bar order; with layout 0 this gives four items followed by
            // "More".
            labels.add(((TextView) menu().getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return labels;
    }

    /** The bar's icons; 0 for a hidden one. */
    private List<Integer> barIcons() {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < menu().getChildCount(); i++) {
            ImageView icon = menu().getChildAt(i).findViewById(R.id.imageIV);
            // An item counts as hidden when either its icon or the whole item is not visible;
            // otherwise the resource the drawable was made from is read through its shadow.
            boolean visible = icon.getVisibility() == View.VISIBLE && menu().getChildAt(i).getVisibility() == View.VISIBLE;
            icons.add(visible ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0);
        }
        return icons;
    }

    private ListView moreList() {
        return shown(activity).getView().findViewById(R.id.moreMenuAll).findViewById(R.id.listView);
    }

    private List<String> moreLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < moreList().getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so labels are read even for
            // rows not laid out on screen.
            labels.add(((TextView) moreList().getAdapter().getView(i, null, moreList()).findViewById(R.id.titleTV)).getText().toString());
        }
        return labels;
    }

    private void tapBar(String label) {
        // indexOf gives -1 for an unknown label, so getChildAt returns null and the touch throws a
        // NullPointerException.
        touch(menu().getChildAt(barLabels().indexOf(label)));
    }

    /** Two scan cycles of the beacon library (the SDK acts on every second sample), handed to the notifiers the SDK registered. */
    private static void range(int minor) {
        // The minor value picks the spot: 1 is the door beacon, 3 the stairs beacon, 99 one that
        // no campaign uses.
        Beacon beacon = new Beacon.Builder().setId1("F7826DA6-4FA2-4E98-8024-BC5B71E0893E").setId2("1").setId3("" + minor)
                .setBeaconTypeCode(0x0215).setRssi(-60).setTxPower(-59).build();
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // The first region the app is ranging; if ranging never started the iterator throws
        // NoSuchElementException.
        Region region = manager.getRangedRegions().iterator().next();
        for (int cycle = 0; cycle < 2; cycle++) {
            // The same one-beacon list goes to every registered notifier, once per cycle.
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
            }
        }
    }

    /** Whether this test's calls to the path sent the value. */
    private boolean sent(String path, String field, String value) {
        List<Map<String, String>> calls = server.requests(path);
        // Starts after the entries counted in earlier (0 for a path never counted); e.g. three
        // earlier calls mean the search starts at index 3.
        for (Map<String, String> call : calls.subList(earlier.getOrDefault(path, 0), calls.size())) {
            // Compared from the expected value's side, so a call without the field just does not
            // match.
            if (value.equals(call.get(field))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void barShowsTheFirstFourItemsAndTheRestUnderMore() throws Exception {
        // Location allowed and layout 0, whose bar starts on the radar (screen 1).
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        assertEquals(Arrays.asList("Nearby", "Offers", "My offers", "Loyalty", "More"), barLabels());

        tapBar("Offers");
        // The offers list shows on screen 7.
        assertTrue(showing(AllOffersFragment.class, 7));

        tapBar("More");
        assertTrue(until(() -> shown(activity).getView().findViewById(R.id.moreMenuAll).getVisibility() == View.VISIBLE));
        assertEquals(Arrays.asList("Map", "Web links", "People", "Scan", "About", "Deals", "Indoor maps", "Events", "Settings"), moreLabels());
        // About: the server's content labeled "info"
        shadowOf(moreList()).performItemClick(4);
        // Row 4 is "About", which opens content 26 in theme 1_3.
        assertTrue(until(() -> screen() instanceof ThemeFragment_1_3 && Main.shared().currentProcess.content.ID == 26));
        assertTrue(until(() -> sent("save_stats_views", "content_id", "26")));
    }

    @Test
    public void moduleGatesHideTheirItems() throws Exception {
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        // Without the loyalty, map, web link, events and barcode modules
        Main.shared().modules = new ArrayList<>(Arrays.asList("beacon", "wifi"));
        // Pausing and resuming makes the bar read the changed modules again, as the new labels
        // show.
        controller.pause().resume();
        // With the gated items dropped, About moves up into the bar and the More list keeps only
        // the ungated entries.
        assertEquals(Arrays.asList("Nearby", "Offers", "My offers", "About", "More"), barLabels());
        assertEquals(Arrays.asList("Deals", "Events", "Settings"), moreLabels());
    }

    @Test
    public void homeCampaignOpensOnTheBaseItem() throws Exception {
        // Layout 1 opens the home campaign: content 27 in theme 1_4 on screen 18, with a different
        // bar.
        start(true, 1);
        assertTrue(showing(ThemeFragment_1_4.class, 18));
        assertEquals(27, Main.shared().currentProcess.content.ID);
        assertEquals(Arrays.asList("Nearby", "Offers", "Loyalty", "Scan", "More"), barLabels());
        assertTrue(until(() -> sent("save_stats_views", "content_id", "27")));
    }

    @Test
    public void nearbyRadarShowsTheContentOfAMetSpot() throws Exception {
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        // While searching, the label reads the searching text and the radar shows its on image.
        assertEquals(activity.getString(com.jalmetix.jalmetix.R.string.welcome_searching), ((TextView) view(R.id.searchLabel)).getText().toString());
        assertEquals(com.jalmetix.jalmetix.R.drawable.radar_on, shadowOf(((ImageView) view(R.id.radar)).getDrawable()).getCreatedFromResId());

        // The door beacon: campaign 101, content 1 in theme 0
        range(1);
        // Two samples of the door beacon open content 1 in theme 0 on screen 3.
        assertTrue(showing(ThemeFragment_0.class, 3));
        assertEquals(1, Main.shared().currentProcess.content.ID);
        assertTrue(until(() -> sent("save_stats_views", "content_id", "1")));
        // The content bar: share, pin, close
        List<Integer> icons = Arrays.asList(R.drawable.menu_empty, R.drawable.menu_empty, R.drawable.menu_empty,
                R.drawable.menu_share, R.drawable.menu_star, R.drawable.menu_remove);
        assertTrue(until(() -> barIcons().equals(icons)));
    }

    @Test
    public void doNotDisturbTurnsTheRadarOff() throws Exception {
        start(true, 0);
        // Saved, then the process restarts so the new launch reads the mode on start.
        Main.setDoNotDisturbMode(true);
        restartProcess();
        activity = launch();
        assertTrue(showing(NearbyFragment.class, 1));
        assertEquals(activity.getString(com.jalmetix.jalmetix.R.string.welcome_nearby_disabled), ((TextView) view(R.id.searchLabel)).getText().toString());
        assertEquals(com.jalmetix.jalmetix.R.drawable.radar_off, shadowOf(((ImageView) view(R.id.radar)).getDrawable()).getCreatedFromResId());

        // The enable button leads to the settings sub-bar on screen 5.
        view(R.id.enableBtn).performClick();
        assertTrue(showing(SettingsSubBarFragment.class, 5));
    }

    @Test
    public void noOffersThenTryAgain() throws Exception {
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        // Three radar turns without a spot
        assertTrue(showing(NoContentFragment.class, 4));
        assertEquals("No offers found nearby", ((TextView) view(R.id.titleTV)).getText().toString());

        view(R.id.tryAgainBtn).performClick();
        // Try again returns to the radar on screen 1.
        assertTrue(showing(NearbyFragment.class, 1));
        // A beacon that no campaign uses
        range(99);
        // A met beacon without content gives the same screen with a different title.
        assertTrue(showing(NoContentFragment.class, 4));
        assertEquals("Spots found nearby, but no offers for you yet", ((TextView) view(R.id.titleTV)).getText().toString());
    }

    @Test
    public void locationPromptSkipsOrAsks() throws Exception {
        // Location not granted, layout 1, so tapping Nearby reaches the prompt.
        start(false, 1);
        assertTrue(showing(ThemeFragment_1_4.class, 18));

        tapBar("Nearby");
        assertTrue(showing(LocationServicesFragment.class, 12));
        touch(view(R.id.skipBtn));
        // Skip goes back to the home campaign on screen 18.
        assertTrue(showing(ThemeFragment_1_4.class, 18));

        tapBar("Nearby");
        assertTrue(showing(LocationServicesFragment.class, 12));
        touch(view(R.id.enableBtn));
        // Enable asks the system for the location permissions, with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(BeaconsLogic.LOCATION_PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Refused once, with the system's rationale next time: asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(BeaconsLogic.LOCATION_PERMISSIONS[0], true);
        // Denying while the system would show its rationale leads the app to ask again, so the
        // last request is a new object.
        ShadowActivity.PermissionsRequest refused = answerLastPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());
        // The user allows it in the system's prompt
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BeaconsLogic.LOCATION_PERMISSIONS);
        answerLastPermissionRequest(PackageManager.PERMISSION_GRANTED);
        controller.resume();
        assertTrue(showing(NearbyFragment.class, 1));
    }

    @Test
    public void urlContentShowsInTheWebViewWithItsBar() throws Exception {
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        // The stairs beacon: content 4, theme 0_4 with a custom URL
        range(3);
        // Two samples of the stairs beacon open content 4 in the URL display on screen 6.
        assertTrue(showing(UrlDisplayFragment.class, 6));
        WebView web = (WebView) view(R.id.webView);
        assertEquals(server.url() + "/files/page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(until(() -> sent("save_stats_views", "content_id", "4")));
        // The web bar has five items, with refresh in the middle slot.
        assertTrue(until(() -> barIcons().size() == 5 && barIcons().get(2) == R.drawable.menu_refresh));
        // The web engine: the page loaded, then a link of it, then back
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(server.url() + "/files/page.html");
        client.onPageFinished(web, server.url() + "/files/page.html");
        // One history entry: no back or forward icon, then refresh, an empty slot and close.
        assertEquals(Arrays.asList(0, 0, R.drawable.menu_refresh, R.drawable.menu_empty, R.drawable.menu_remove), barIcons());
        shadowOf(web).pushEntryToHistory(server.url() + "/files/logo.png");
        client.onPageFinished(web, server.url() + "/files/logo.png");
        // A second history entry brings the back icon into the first slot.
        assertEquals(R.drawable.menu_back, (int) barIcons().get(0));
        touch(menu().getChildAt(0));
        // The back item calls goBack once; the shadow does not move the history, so the
        // page-finished call that follows stands for the return.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        client.onPageFinished(web, server.url() + "/files/page.html");
        // Back at the first page the back slot empties and forward shows in the second.
        assertEquals(Arrays.asList(0, R.drawable.menu_forth), barIcons().subList(0, 2));
        touch(menu().getChildAt(1));
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        touch(menu().getChildAt(2));
        // Forward and refresh reach the web view once each.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A file upload of the page: the camera is handed the app's own content URI for the photo
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null);
        Uri photo = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // Close leaves the page for the base item, and the radar does not open it again on its return
        touch(menu().getChildAt(4));
        assertTrue(showing(NearbyFragment.class, 1));
        // Four more seconds of clock give the radar time to turn; the closed page must not come
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(showing(NearbyFragment.class, 1));
    }

    @Test
    public void contentFetchedOnAListOpensItInAllOffers() throws Exception {
        start(true, 0);
        assertTrue(showing(NearbyFragment.class, 1));
        tapBar("My offers");
        // My offers shows on screen 7, the same number as the offers list.
        assertTrue(showing(MyOffersFragment.class, 7));

        // Content 5 is not in the lists yet: the server sends it, and All offers previews it
        JalmetixSDK.triggerContentWithID(5);
        // The content is fetched from the server and previewed in theme 1_1 on screen 6.
        assertTrue(showing(ThemeFragment_1_1.class, 6));
        assertEquals(5, Main.shared().currentProcess.content.ID);
        assertTrue(sent("content", "content_id", "5"));
    }
}
