/*
 * Exercises the SDK's public static calls the way a host app makes them, each test first starting
 * the app signed in through the base class. Local state such as selected categories, pin flags and
 * do-not-disturb is checked at once. Results that travel to the stub server arrive later, so those
 * checks go through idleUntil. The two helpers read back the last request logged for a server path
 * and look up a content's item in the list the SDK hands to hosts.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The SDK's public calls as a host app uses them, against the stub server. */
public class SdkApiTest extends AppTestBase {

    /**
     * Returns the fields of the most recent request to the path. The list must not be empty: with
     * no calls, get(-1) throws IndexOutOfBoundsException.
     */
    private static Map<String, String> lastSent(String path) {
        List<Map<String, String>> calls = server.requests(path);
        return calls.get(calls.size() - 1);
    }

    /** The listed item of a content, read as a host reads the list. */
    private static BSKContentsListItem listed(long contentID) {
        // Linear scan comparing content IDs. The first match is returned, so with duplicate IDs
        // the earliest item wins, and null comes back when no item has the ID.
        for (BSKContentsListItem item : JalmetixSDK.getAllContentsListItems()) {
            if (item.content.ID == contentID) {
                return item;
            }
        }
        return null;
    }

    /** The README's example. */
    @Test
    public void callerExample() throws Exception {
        signedInStart();

        JalmetixSDK.setCollectAnalytics(true);
        JalmetixSDK.registerUser("Ana", "Kovac", "ana@example.com");
        JalmetixSDK.triggerContentWithID(5);
        // The trigger fills the list asynchronously, so the item is read only once it has
        // appeared.
        idleUntil(() -> listed(5) != null);
        BSKContentsListItem item = listed(5);
        JalmetixSDK.contentListItem_prepareView(item);
        Fragment contentFragment = JalmetixSDK.getCurrentContentFragment();

        assertEquals(5, item.content.ID);
        assertNotNull(contentFragment);
        // Registration reaches the server's device record 501 later, so the e-mail is awaited
        // before the surname is read from the same record.
        assertTrue(idleUntil(() -> server.devices().get(501L).get("email").getAsString().equals("ana@example.com")));
        assertEquals("Kovac", server.devices().get(501L).get("surname").getAsString());
    }

    @Test
    public void configurationCalls() throws Exception {
        signedInStart();
        // With categories 2 and 3 selected, 2 reports true and 1, which is not in the list,
        // reports false.
        JalmetixSDK.setSelectedCategories(new ArrayList<>(Arrays.asList(2, 3)));
        assertTrue(JalmetixSDK.isSelectedCategory(2));
        assertFalse(JalmetixSDK.isSelectedCategory(1));

        JalmetixSDK.setDoNotDisturbMode(true);
        assertTrue(JalmetixSDK.isDoNotDisturbMode());
        // While do-not-disturb is on, beacons are reported as not to be started.
        assertFalse(JalmetixSDK.shouldStartBeacons());
        JalmetixSDK.setDoNotDisturbMode(false);
        assertFalse(JalmetixSDK.isDoNotDisturbMode());

        JalmetixSDK.setNearbyMode(false);
        // Nearby mode off leaves FlowLogic on screen 7, and on again returns it to screen 1.
        assertEquals(7, FlowLogic.shared().current_screen);
        JalmetixSDK.setNearbyMode(true);
        assertEquals(1, FlowLogic.shared().current_screen);
        assertFalse(JalmetixSDK.shouldBreakOnBackPressed());

        // Init with a null application must throw IllegalStateException. Reaching the next line
        // means it did not, and the test fails with its own error.
        try {
            JalmetixSDK.initWithAPIKey(null, "key");
            throw new AssertionError("init without an application");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void contentsListCalls() throws Exception {
        signedInStart();
        // Campaign 131 brings content 31 into the list, and the "campaign" request carries the ID
        // as the string "131".
        JalmetixSDK.triggerCampaignWithID(131);
        assertTrue(idleUntil(() -> listed(31) != null));
        assertEquals("131", lastSent("campaign").get("campaign_id"));
        BSKContentsListItem item = listed(31);
        assertNotNull(JalmetixSDK.contentsListItem_findForContent(item.content));

        // togglePinned returns the new state. The first call pins (true, one pinned item) and the
        // second unpins (false, none).
        assertTrue(JalmetixSDK.contentsListItem_togglePinned(item));
        assertEquals(1, JalmetixSDK.getPinnedContentsListItems().size());
        assertFalse(JalmetixSDK.contentsListItem_togglePinned(item));
        assertEquals(0, JalmetixSDK.getPinnedContentsListItems().size());

        // After removal the item is no longer found for its content.
        JalmetixSDK.contentsListItem_remove(item);
        assertNull(JalmetixSDK.contentsListItem_findForContent(item.content));
        assertNull(JalmetixSDK.getCurrentURLContentFragment());
    }

    @Test
    public void barcodeMapAndProfileCalls() throws Exception {
        signedInStart();
        // Scanning needs the barcode data loaded, so the test waits for dbBarcodes first. A known
        // code returns true and an unknown one false.
        assertTrue(idleUntil(() -> Main.shared().dbBarcodes != null));
        assertTrue(JalmetixSDK.handleScannedBarcodeWithCode("JLX-1_1"));
        assertFalse(JalmetixSDK.handleScannedBarcodeWithCode("NO-SUCH-CODE"));
        assertTrue(JalmetixSDK.getBarcodeScannerFragment() instanceof BarcodeScanFragment);
        assertTrue(JalmetixSDK.getNearbyMapFragment() instanceof NearbyMapFragment);

        // The category list [1, 4] reaches the server joined by ";" as "1;4", with the birth year
        // beside it.
        JalmetixSDK.setUserProfile(JalmetixSDK.BSKPROFILE_GENDER_FEMALE, 1990, new ArrayList<>(Arrays.asList(1, 4)));
        assertTrue(idleUntil(() -> "1;4".equals(server.devices().get(501L).get("categories").getAsString())));
        assertEquals(1990, server.devices().get(501L).get("birth_year").getAsInt());

        // Sign-out resets the device ID to 0 and clears the profile e-mail locally.
        JalmetixSDK.signOutUser();
        assertEquals(0L, (long) Main.shared().deviceID);
        assertNull(Main.shared().currentProfile.email);
    }
}
