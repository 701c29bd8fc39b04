/*
 * Drives the offer lists under Robolectric and checks them: all offers, my offers, labeled deals,
 * the labeled About link, loyalty cards, and web links found by a URL beacon. signedIn starts a
 * signed-in device, waits for the prime contents, then meets each given campaign in turn so the
 * lists get a known order. tapMenu picks a bar item or a More row by title, and tapRows drills
 * down through the levels (category, town, venue, offer). The tests then check headers, row
 * titles, the flow's screen number and the fake server's requests. touch sends only a down event;
 * touch and the row helpers idle the main looper afterwards so each assertion reads the settled
 * screen.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.AllOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.CustomOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.LoyaltiesFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.MyOffersFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments.URLsFragment;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_3;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_3_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_5_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_6_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_9_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** The offer lists, the labeled content link, loyalty cards and nearby web links. */
public class OfferListsTest extends AppTestBase {

    /**
     * Set by signedIn; tapMenu and closeContent find the bar through it.
     */
    private MainActivity activity;

    /** A signed-in device at the bottom bar after the catalog sync, having met these campaigns in turn. */
    private void signedIn(long... campaigns) throws Exception {
        // the geocoder's answers for the venues (no geocoding service here)
        Main.saveOfflineUserLocalityForLocation("48.1486;17.1077", "Bratislava");
        // Keyed by "latitude;longitude"; the Cafe Luna key matches the directions coordinates
        // checked later.
        Main.saveOfflineUserLocalityForLocation("48.1440;17.1130", "Bratislava");
        Main.saveOfflineUserLocalityForLocation("48.7164;21.2611", "Kosice");
        activity = signedInStart();
        // the prime campaigns (contents 1, 7, 13, 16) are listed once the catalogs are synced
        assertTrue(idleUntil(() -> listed(1, 7, 13, 16)));
        // The list size is taken before each trigger and awaited to grow, so campaigns are met one
        // at a time in the given order; with no arguments the loop is skipped.
        for (long id : campaigns) {
            int size = Main.shared().contentsList.size();
            JalmetixSDK.triggerCampaignWithID(id);
            assertTrue(idleUntil(() -> Main.shared().contentsList.size() > size));
        }
    }

    private static boolean listed(long... contentIDs) {
        for (long id : contentIDs) {
            // Any content not found fails the check; with no IDs it is true.
            if (ContentsListLogic.findItemWithContentID(id) == null) return false;
        }
        return true;
    }

    private static Fragment shownItem() {
        // Requires the flow's delegate to be a Fragment; its left fragment is the shown item or
        // list.
        return ((Fragment) FlowLogic.shared().flowFragmentDelegate).getChildFragmentManager()
                .findFragmentById(com.jalmetix.jalmetixSDK.R.id.leftFragment);
    }

    /** Taps the bar item titled so, or opens "More" and taps its row. */
    private Fragment tapMenu(String title) {
        ViewGroup bar = activity.findViewById(R.id.menuView);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // contentEquals compares the title's CharSequence without converting it first.
            if (title.contentEquals(((TextView) bar.getChildAt(i).findViewById(R.id.titleTV)).getText())) {
                touch(bar.getChildAt(i));
                return shownAfterIdle();
            }
        }
        // No bar item matched, so the last item, More, is tapped and the title is looked up in its
        // list; tapRow throws if that list lacks it too.
        touch(bar.getChildAt(bar.getChildCount() - 1));
        tapRow(activity.findViewById(R.id.moreMenuView).findViewById(R.id.listView), title);
        return shownAfterIdle();
    }

    private static Fragment shownAfterIdle() {
        // Idling first lets pending fragment transactions commit before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shownItem();
    }

    private static void touch(View v) {
        // Only a down event is sent; the looper is idled right after so the handlers' posted work
        // runs before the next step.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Fragment f, int id) {
        touch(f.getView().findViewById(id));
    }

    private static String header(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.headerTitle)).getText().toString();
    }

    /** The rows' titles as the list shows them. */
    private static String rows(Fragment f) {
        ListView list = f.getView().findViewById(R.id.listView);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles joined with ", "; an empty list gives "", which the search and unpin checks
            // rely on.
            titles.append(i == 0 ? "" : ", ").append(text(list.getAdapter().getView(i, null, list), R.id.titleTV));
        }
        return titles.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the rows titled so in turn. */
    private static void tapRows(Fragment f, String... titles) {
        // Each title is looked up after the previous tap has idled, so each one is found on the
        // next drill-down level.
        for (String title : titles) tapRow(f.getView().findViewById(R.id.listView), title);
    }

    private static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter without a recycled view, so rows off screen can be
            // matched too.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.titleTV))) {
                // Clicks the first match, with its position as both position and id.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The list's row on screen at this position. */
    private static View shownRow(Fragment f, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts laid-out rows, not adapter positions; idling first makes the layout
        // current.
        return ((ListView) f.getView().findViewById(R.id.listView)).getChildAt(position);
    }

    /** Swipes the row left to uncover its delete button, then taps that. */
    private static void swipeRemove(Fragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listView);
        ViewGroup row = (ViewGroup) shownRow(f, position);
        // The swipe starts 10 px from the list's right edge at the row's middle height and moves
        // 300 px left over 20 ms.
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 300, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // the row's second child holds the menu buttons
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the shown content with the bar's close button, the bar's last item. */
    private void closeContent() {
        ViewGroup bar = activity.findViewById(R.id.menuView);
        touch(bar.getChildAt(bar.getChildCount() - 1));
    }

    private static Map<String, String> lastRequest(String path) {
        // The last recorded call to that path; throws if there were none.
        return server.requests(path).get(server.requests(path).size() - 1);
    }

    @Test
    public void allOffersDrillDownToAVenueAndItsOffers() throws Exception {
        // Campaigns 103, 109 and 110 are met, in that order, on top of the prime ones.
        signedIn(103, 109, 110);
        Fragment offers = tapMenu("Offers");
        assertTrue(offers instanceof AllOffersFragment);
        assertEquals(7, FlowLogic.shared().current_screen);
        assertEquals("Offers", header(offers));
        // Top level lists the categories.
        assertEquals("Food, Sport, Books, Events", rows(offers));
        tapRows(offers, "Food", "Bratislava", "Cafe Luna");
        assertEquals("Cafe Luna", header(offers));
        // the newest first; the two prime offers come in the order the catalogs were synced
        assertTrue(rows(offers).matches("Today's menu, (Breakfast until 11|Espresso 1\\+1), (Breakfast until 11|Espresso 1\\+1)"));

        String last = text(shownRow(offers, 2), R.id.titleTV);
        swipeRemove(offers, 2);
        // The remaining prime offer is whichever was not on row 2.
        assertEquals("Today's menu, " + (last.startsWith("Espresso") ? "Breakfast until 11" : "Espresso 1+1"), rows(offers));
        // Removal drops the content from the contents list: 1 for the espresso offer, else 7.
        assertFalse(listed(last.startsWith("Espresso") ? 1 : 7));

        touch(offers, R.id.directionsBtn);
        // The directions intent opens a maps URL with the venue's coordinates.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=48.1486,17.1077",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // the venue's info content, closed back to the venue's offers
        touch(offers, R.id.infoBtn);
        // The venue's info content opens in theme 3_1.
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_3_1));
        assertEquals("Open 8-20", text(shownItem().getView(), R.id.textTV));
        closeContent();
        Fragment again = shownItem();
        // Closing returns to the same venue level.
        assertEquals("Cafe Luna", header(again));

        tapRows(again, "Today's menu");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_2));
        assertEquals(6, FlowLogic.shared().current_screen);
        // Opening the offer logs a view of content 10 with type "1".
        assertEquals("10", lastRequest("save_stats_views").get("content_id"));
        assertEquals("1", lastRequest("save_stats_views").get("type"));
    }

    @Test
    public void drillDownLevelsGoBackAndSearchFiltersOffers() throws Exception {
        signedIn(110);
        Fragment offers = tapMenu("Offers");
        View back = offers.getView().findViewById(R.id.backBtn);
        View search = offers.getView().findViewById(R.id.searchView);
        // At the top level back is hidden and the search field is gone; it shows once a venue's
        // offers are listed.
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.GONE, search.getVisibility());
        tapRows(offers, "Food", "Bratislava", "Cafe Luna");
        assertEquals(View.VISIBLE, search.getVisibility());

        EditText searchTF = offers.getView().findViewById(R.id.searchTF);
        searchTF.setText("ESPRESSO");
        // The filter ignores case: "ESPRESSO" matches "Espresso 1+1", while "tea" matches nothing.
        assertEquals("Espresso 1+1", rows(offers));
        searchTF.setText("tea");
        assertEquals("", rows(offers));
        touch(offers, R.id.searchBtn);
        // The search button clears the text and all three offers come back.
        assertEquals("", searchTF.getText().toString());
        assertEquals(3, rows(offers).split(", ").length);

        touch(back);
        // Each back press goes up one level: venue list, then town list, then categories.
        assertEquals("Bratislava: Cafe Luna", header(offers) + ": " + rows(offers));
        touch(back);
        assertEquals("Food: Bratislava", header(offers) + ": " + rows(offers));
        touch(back);
        // the categories again, the newest offer's first
        assertTrue((header(offers) + ": " + rows(offers)).startsWith("Offers: Food, "));
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void townsSortByDistanceFromTheLocationFix() throws Exception {
        signedIn(120);
        Fragment offers = tapMenu("Offers");
        tapRows(offers, "Events");
        // fixes from the location service, near one venue then the other; the list refreshes each second
        GeofencesLogic.shared().onLocationChanged(fix(48.1486, 17.1077));
        // Nearest town first: the Bratislava fix lists it first, the Kosice fix swaps them.
        assertTrue(idleUntil(() -> rows(offers).equals("Bratislava, Kosice")));
        GeofencesLogic.shared().onLocationChanged(fix(48.7164, 21.2611));
        assertTrue(idleUntil(() -> rows(offers).equals("Kosice, Bratislava")));
    }

    private static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set; "fused" is the provider name.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void myOffersListPinnedOffers() throws Exception {
        signedIn(110);
        Fragment offers = tapMenu("Offers");
        tapRows(offers, "Food", "Bratislava", "Cafe Luna");
        touch(shownRow(offers, 0).findViewById(R.id.pinBtn));
        // Pinning row 0 marks content 10 pinned.
        assertTrue(ContentsListLogic.findItemWithContentID(10).isPinned);

        Fragment mine = tapMenu("My offers");
        assertTrue(mine instanceof MyOffersFragment);
        // My offers opens at the pinned offer's venue; three back presses reach its categories.
        assertEquals("Cafe Luna: Today's menu", header(mine) + ": " + rows(mine));
        touch(mine, R.id.backBtn);
        touch(mine, R.id.backBtn);
        touch(mine, R.id.backBtn);
        assertEquals("My offers: Food", header(mine) + ": " + rows(mine));
        tapRows(mine, "Food", "Bratislava", "Cafe Luna", "Today's menu");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_2));

        // unpinned, it leaves the list
        closeContent();
        // Closing returns to the list; unpinning row 0 empties the list and myContentsList.
        touch(shownRow(shownItem(), 0).findViewById(R.id.pinBtn));
        assertTrue(idleUntil(() -> rows(shownItem()).isEmpty()));
        assertTrue(Main.shared().myContentsList.isEmpty());
    }

    @Test
    public void labeledOffersListOnlyTheirLabel() throws Exception {
        signedIn(103, 125);
        Fragment deals = tapMenu("Deals");
        assertTrue(deals instanceof CustomOffersFragment);
        // Deals lists only the labeled offer's category.
        assertEquals("Deals: Books", header(deals) + ": " + rows(deals));
        tapRows(deals, "Books", "Bratislava", "Book Corner");
        assertEquals("Book deal", rows(deals));
        tapRows(deals, "Book deal");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_1_2));

        // the labeled offer is not among all offers
        closeContent();
        // The labeled offer is kept out of the Offers list, which shows just the unlabeled one.
        assertEquals("New book trailer", rows(tapMenu("Offers")));
    }

    @Test
    public void labeledContentLinkOpensItsContent() throws Exception {
        signedIn();
        tapMenu("About");
        // About is a labeled content link: theme 1_3 on screen 10, flagged as labeled.
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_1_3));
        assertEquals(10, FlowLogic.shared().current_screen);
        assertTrue(Main.shared().currentProcess.isLabeledContent);
        assertEquals("About us", text(shownItem().getView(), R.id.titleTV));
    }

    @Test
    public void loyaltyCardsShowPointsAndCanBeRemoved() throws Exception {
        signedIn(117, 118, 119);
        // Campaign 119 gives loyalty item 2 one point before the cards are opened.
        assertTrue(idleUntil(() -> Main.getLoyaltyPointsItemWithID(2) != null && Main.getLoyaltyPointsItemWithID(2).points == 1));
        Fragment cards = tapMenu("Loyalty");
        assertTrue(cards instanceof LoyaltiesFragment);
        assertEquals("Loyalty: Books, Food", header(cards) + ": " + rows(cards));
        tapRows(cards, "Food", "Bratislava", "Cafe Luna");
        assertEquals("Collect stamps, Collect coffee points", rows(cards));
        // Each card shows points as "earned / target".
        assertEquals("1 / 5", text(shownRow(cards, 0), R.id.urlTV));
        assertEquals("0 / 10", text(shownRow(cards, 1), R.id.urlTV));

        shownRow(cards, 1).findViewById(R.id.removeBtn).performClick();
        assertEquals("Collect stamps", rows(cards));
        // The remove button drops the card's content 17 from the contents list.
        assertFalse(listed(17));

        tapRows(cards, "Collect stamps");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_5_1));
        // Tapping a card opens it in theme 5_1 with loyalty 2 as the current process's loyalty.
        assertEquals(2, Main.shared().currentProcess.loyalty.ID);
    }

    @Test
    public void redeemedCouponsGoLastAndAnsweredSurveysShowTheAnswer() throws Exception {
        signedIn(122, 119, 123);
        Fragment cards = tapMenu("Loyalty");
        tapRows(cards, "Books", "Bratislava", "Book Corner");
        assertEquals("Coupon -5 EUR, How was it?", rows(cards));
        tapRows(cards, "Coupon -5 EUR");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_6_1));
        // redeemed with the venue's PIN
        touch(shownItem(), R.id.redeem_btn);
        EditText pin = shownItem().getView().findViewById(R.id.pinConfirmTF);
        pin.setText("2222");
        // The PIN is entered with the keyboard's done action; the redeem then gives item 3 one
        // point locally and on the server for device 501.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(idleUntil(() -> Main.getLoyaltyPointsItemWithID(3).points == 1));
        assertEquals(1, server.points(501, 3));
        closeContent();
        cards = shownItem();
        // Once redeemed the coupon moves below the survey and reads "Redeemed".
        assertEquals("How was it?, Coupon -5 EUR", rows(cards));
        assertEquals("Redeemed", text(shownRow(cards, 1), R.id.urlTV));

        for (int i = 0; i < 3; i++) touch(cards, R.id.backBtn);
        tapRows(cards, "Sport", "Kosice", "Sport Hall", "Quick question");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_9_1));
        touch(shownItem(), R.id.yesBtn);
        // Answering yes gives survey item 6 one point, and its row then shows the answer.
        assertTrue(idleUntil(() -> Main.getLoyaltyPointsItemWithID(6).points == 1));
        closeContent();
        assertEquals("Answer: Yes", text(shownRow(shownItem(), 0), R.id.urlTV));
    }

    @Test
    public void nearbyWebLinkFromAUrlBeacon() throws Exception {
        // a phone with Bluetooth LE on and location allowed; the beacon library's scanning service answers the bind
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        signedIn();
        assertEquals(1, FlowLogic.shared().current_screen);

        // an Eddystone-URL frame: scheme code 2 ("http://"), then the rest as is (the compressor takes no port)
        String url = server.url() + "/files/page.html";
        byte[] bytes = ("\2" + url.substring(7)).getBytes(StandardCharsets.US_ASCII);
        // The encoded bytes become the frame's single identifier, built without reversing their
        // order.
        Beacon frame = new Beacon.Builder().setServiceUuid(0xfeaa).setBeaconTypeCode(0x10).setRssi(-60).setTxPower(-59)
                .setIdentifiers(Collections.singletonList(Identifier.fromBytes(bytes, 0, bytes.length, false))).build();
        // into the app's range notifier (the library's manager outlives the test and keeps earlier tests' notifiers)
        BeaconsLogic.shared().didRangeBeaconsInRegion(Collections.singletonList(frame), new Region("all", null, null, null));
        // The frame leads to a head request for the decoded URL and then to the URL theme loading
        // it.
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_url));
        assertEquals(url, lastRequest("head_for_url").get("url"));
        assertEquals(url, shadowOf((WebView) shownItem().getView().findViewById(R.id.webView)).getLastLoadedUrl());

        closeContent();
        Fragment links = tapMenu("Web links");
        assertTrue(links instanceof URLsFragment);
        // The met link is listed under its venue's name, with its URL under the title.
        assertEquals("Cafe Luna", rows(links));
        assertEquals(url, text(shownRow(links, 0), R.id.urlTV));
        tapRows(links, "Cafe Luna");
        assertTrue(idleUntil(() -> shownItem() instanceof ThemeFragment_url));
        // Opened from the list it is previewed on screen 6.
        assertEquals(6, FlowLogic.shared().current_screen);
        // the preview's bar has no close button: the back key returns to the list
        activity.onBackPressed();
        // Back on the list, the link is pinned from its row.
        touch(shownRow(shownAfterIdle(), 0).findViewById(R.id.pinBtn));

        // pinned, it is among my offers
        Fragment mine = tapMenu("My offers");
        tapRows(mine, "Other");
        // In My offers the pinned link sits under the "Other" category, in a "Web links" group.
        assertEquals("Web links: Cafe Luna", header(mine) + ": " + rows(mine));

        links = tapMenu("Web links");
        swipeRemove(links, 0);
        // Swiping the row away empties urlContentsList and shows the no-items view.
        assertTrue(Main.shared().urlContentsList.isEmpty());
        assertEquals(View.VISIBLE, links.getView().findViewById(R.id.noitemsView).getVisibility());
    }
}
