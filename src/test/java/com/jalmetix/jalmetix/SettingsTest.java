/*
 * Drives the settings screens through real touches and list clicks under Robolectric, then checks
 * what reaches the stub server's device record and what survives a process restart. Each test
 * first calls signIn, which creates a fresh account through the app's own sign-in calls and
 * relaunches past the welcome content to the bottom bar. The navigation helpers find fragments by
 * walking nested containers: the bar's main flow, its left fragment (the bar item's screen), and
 * for settings a second flow whose left fragment is the open tab. Profile edits are checked on the
 * server after switching tabs, and persistence is checked after restartProcess.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.NearbyFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsCategoriesFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsLayoutFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsProfileFragment;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments.SettingsSubBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeContentFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeFlowFragment;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_profile;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings: tabs, profile, sign out, remove account, categories and do-not-disturb, layout, privacy. */
public class SettingsTest extends AppTestBase {

    private static int users;
    // a new account for each test
    private final String EMAIL = "ana" + ++users + "@example.com";
    /**
     * Set by signIn. The activity is the relaunched one, and deviceID keys the server's record for
     * this account.
     */
    private MainActivity activity;
    private long deviceID;

    /** A first start to the welcome flow, a sign-in with the mailed code through the app's own calls, the next start. */
    private void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BeaconsLogic.LOCATION_PERMISSIONS);
        MainActivity first = launch();
        // The first launch shows the storage prompt, and accepting it lets the start go on.
        answerStoragePrompt(true);
        // Waits for the categories and either welcome screen. The welcome content counts only once
        // its view exists, because tapping its next button needs that view.
        assertTrue(idleUntil(() -> Main.shared().categories != null && (shown(first) instanceof WelcomeFlowFragment
                || shown(first) instanceof WelcomeContentFragment && shown(first).getView() != null)));
        // the welcome content, when the settings came in time for it
        if (shown(first) instanceof WelcomeContentFragment) tapWelcomeContentNext(first);
        assertTrue(idleUntil(() -> shown(first) instanceof WelcomeFlowFragment));
        // The profile holds the account e-mail, and the server later mails the sign-in code to
        // that address, as server.lastCode(EMAIL) reads it back.
        Main.shared().currentProfile = new ProfileModel();
        Main.shared().currentProfile.email = EMAIL;
        // The mail count is taken before the request, so the wait below sees the new mail rather
        // than an older one.
        int mails = server.mails().size();
        APILogic.shared().signInForCode();
        assertTrue(idleUntil(() -> server.mails().size() > mails));
        APILogic.shared().loadDeviceWithCode(server.lastCode(EMAIL));
        // A positive device ID marks a finished sign-in. It is kept to read the server record
        // later.
        assertTrue(idleUntil(() -> Main.shared().deviceID > 0));
        deviceID = Main.shared().deviceID;
        // Restarting and launching again gives the state of a returning, signed-in user. The wait
        // also needs a bar item, so the helpers below have a tree to walk.
        restartProcess();
        activity = launchPastWelcomeContent();
        assertTrue(idleUntil(() -> shown(activity) instanceof BottomBarFragment && item() != null));
    }

    /**
     * Returns null instead of throwing while the parent has no view yet or the container is not
     * inflated. This lets idleUntil conditions poll it before the screens exist.
     */
    private static Fragment child(Fragment parent, int id) {
        return parent.getView() == null || parent.getView().findViewById(id) == null ? null
                : parent.getChildFragmentManager().findFragmentById(id);
    }

    private BottomBarFragment bar() {
        return (BottomBarFragment) shown(activity);
    }

    /** The fragment of the main flow (a bar item's screen or a view opened over it). */
    private Fragment item() {
        // Two levels: the bar's main flow container, then the SDK's left fragment inside it.
        Fragment flow = child(bar(), R.id.mainFlowFragment);
        return flow == null ? null : child(flow, com.jalmetix.jalmetixSDK.R.id.leftFragment);
    }

    /** The open settings tab. */
    private Fragment tab() {
        // Only the settings sub-bar has tabs, so any other item yields null.
        if (!(item() instanceof SettingsSubBarFragment)) return null;
        Fragment flow = child(item(), R.id.flowFragment);
        return flow == null ? null : child(flow, com.jalmetix.jalmetixSDK.R.id.leftFragment);
    }

    /**
     * Needs an open tab. Otherwise tab() is null and this throws NullPointerException.
     */
    private <T extends View> T view(int id) {
        return tab().getView().findViewById(id);
    }

    /** A tap in the view's middle; the app's buttons act on the finger going down. */
    private static void touch(View v) {
        // Event times and meta state are 0, and the point is the view's centre so the hit lands
        // inside it. The UP event completes the gesture started by DOWN.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private void openTab(int buttonID, Class<?> tabClass) {
        touch(item().getView().findViewById(buttonID));
        assertTrue(idleUntil(() -> tabClass.isInstance(tab())));
    }

    private void tapBarItem(int index) {
        LinearLayout menu = bar().getView().findViewById(R.id.menuView);
        // A negative index counts from the end. On a five-item bar, -1 gives 5 + (-1) = 4, the
        // last item.
        touch(menu.getChildAt(index < 0 ? menu.getChildCount() + index : index));
    }

    /** Taps the bar's last item, "More", and waits for its menu. */
    private void openMore() {
        tapBarItem(-1);
        // The More menu counts as open once its container is visible.
        assertTrue(idleUntil(() -> bar().getView().findViewById(R.id.moreMenuAll).getVisibility() == View.VISIBLE));
    }

    private void openSettings() {
        openMore();
        ListView more = bar().getView().findViewById(R.id.listView);
        for (int i = 0; i < more.getCount(); i++) {
            // Clicks every entry whose action ID is 9, with no early exit. The wait below then
            // expects the profile tab.
            if (((SidebarItemModel) more.getItemAtPosition(i)).actionID == 9) more.performItemClick(null, i, i);
        }
        assertTrue(idleUntil(() -> tab() instanceof SettingsProfileFragment));
    }

    private List<String> barLabels() {
        LinearLayout menu = bar().getView().findViewById(R.id.menuView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Reads each bar item's title in bar order, so the list can be compared with an
            // expected order.
            labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return labels;
    }

    private JsonObject device() {
        // The server's record for this test's device.
        return server.devices().get(deviceID);
    }

    @Test
    public void settingsOpenFromTheMoreMenuProfileTheBarItemAndNearby() throws Exception {
        signIn();
        openMore();
        // The profile view in the More menu opens settings on the profile tab, with FlowLogic on
        // screen 5.
        touch(bar().getView().findViewById(R.id.profileView));
        assertTrue(idleUntil(() -> tab() instanceof SettingsProfileFragment));
        assertEquals(5, FlowLogic.shared().current_screen);
        // The sign-out label ends with the signed-in account's e-mail.
        assertEquals("Sign out " + EMAIL, ((TextView) view(R.id.signOutBtn)).getText().toString());

        // in do-not-disturb Nearby offers to turn it off in the categories tab
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        // Turns do-not-disturb on. Bar item 0 is then Nearby, which shows an enable button that
        // leads back to the categories tab.
        view(R.id.dontDisturbSwitch).performClick();
        tapBarItem(0);
        assertTrue(idleUntil(() -> item() instanceof NearbyFragment));
        View enable = item().getView().findViewById(R.id.enableBtn);
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        assertTrue(idleUntil(() -> tab() instanceof SettingsCategoriesFragment));

        // Nearby is opened again while do-not-disturb is still on, and the More menu must still
        // reach settings from there.
        tapBarItem(0);
        assertTrue(idleUntil(() -> item() instanceof NearbyFragment));
        openSettings();
    }

    @Test
    public void editedProfileIsSentOnLeavingAndPreviewShowsIt() throws Exception {
        signIn();
        openSettings();
        ((EditText) view(R.id.nameTF)).setText("Ana");
        ((EditText) view(R.id.surnameTF)).setText("Horak");
        ((EditText) view(R.id.ageTF)).setText("30");
        ((EditText) view(R.id.phoneTF)).setText("+421900111222");
        ((EditText) view(R.id.companyTF)).setText("Horak a.s.");
        ((EditText) view(R.id.wwwTF)).setText("ana.example.com");
        // The woman gender button, which the server later records as gender 2.
        touch(view(R.id.genderWomanBtn));
        // the user takes a photo with the camera, which hands back a thumbnail
        touch(view(R.id.photoBtn));
        // Runs the main looper so the picker dialog is shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picker item 0 starts a camera capture for a result, which the next lines check and
        // answer.
        shadowOf(picker).clickOnItem(0);
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera's answer carries an 8 by 8 bitmap in the "data" extra. Once it is received,
        // the remove-photo button becomes visible.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(View.VISIBLE, view(R.id.photoRemoveBtn).getVisibility());

        // Moving to the categories tab sends the edits. The image upload is awaited before the
        // other fields are read from the same record.
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        assertTrue(idleUntil(() -> server.image(deviceID) != null));
        assertEquals("Ana", device().get("name").getAsString());
        assertEquals("Horak", device().get("surname").getAsString());
        assertEquals("+421900111222", device().get("phone").getAsString());
        assertEquals("Horak a.s.", device().get("company").getAsString());
        assertEquals("ana.example.com", device().get("www").getAsString());
        assertEquals(2, device().get("gender").getAsInt());
        // The birth year is derived from the age: the current year minus the entered 30.
        assertEquals(new org.joda.time.DateTime().getYear() - 30, device().get("birth_year").getAsInt());

        openTab(R.id.profileBtn, SettingsProfileFragment.class);
        // The preview joins name and surname with a space, shows the company as subtitle and shows
        // the account e-mail.
        touch(view(R.id.previewBtn));
        assertTrue(idleUntil(() -> item() instanceof ThemeFragment_profile));
        View preview = item().getView();
        assertEquals("Ana Horak", ((TextView) preview.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("Horak a.s.", ((TextView) preview.findViewById(R.id.subtitleTV)).getText().toString());
        assertEquals(EMAIL, ((TextView) preview.findViewById(R.id.emailTV)).getText().toString());
    }

    @Test
    public void signOutClearsTheProfileAndDeviceAndOpensTheWelcomeFlow() throws Exception {
        signIn();
        openSettings();
        ((EditText) view(R.id.nameTF)).setText("Ana");
        // The save_device count is taken before sign-out. Finding it unchanged after the restart
        // shows the unsaved name edit was not sent.
        int saves = server.requests("save_device").size();
        touch(view(R.id.signOutBtn));
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeFlowFragment));
        // Locally the device ID returns to 0 and the profile fields are null. The lines after the
        // restart show this state persists.
        assertEquals(0L, (long) Main.shared().deviceID);
        assertNull(Main.shared().currentProfile.email);
        assertNull(Main.shared().currentProfile.name);

        restartProcess();
        assertEquals(0L, (long) Main.shared().deviceID);
        assertNull(Main.shared().currentProfile.name);
        assertEquals(saves, server.requests("save_device").size());
        // The server still holds the device record with its e-mail.
        assertEquals(EMAIL, device().get("email").getAsString());
    }

    @Test
    public void removeAccountRemovesTheLocalAccountAndItsData() throws Exception {
        signIn();
        openSettings();
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        ((ListView) view(R.id.listView)).performItemClick(null, 1, 1);
        openTab(R.id.profileBtn, SettingsProfileFragment.class);
        assertTrue(idleUntil(() -> "2".equals(device().get("categories").getAsString())));
        // Counted after that save, so an unchanged count after removal shows no further
        // save_device call was made.
        int calls = server.requests("save_device").size();
        touch(view(R.id.removeAccountBtn));
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeFlowFragment));

        restartProcess();
        assertEquals(0L, (long) Main.shared().deviceID);
        assertNull(Main.shared().currentProfile.email);
        // Removal also empties the locally stored selected categories.
        assertTrue(Main.shared().selectedCategories.isEmpty());
        assertEquals(calls, server.requests("save_device").size());
    }

    @Test
    public void pickedCategoriesAreSavedAndSent() throws Exception {
        signIn();
        openSettings();
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        ListView list = view(R.id.listView);
        // One row for each category the server serves.
        assertEquals(server.data("categories").size(), list.getCount());
        // Rows 0 and 2 are picked. They are sent as "1;3" and come back after a restart as [1, 3].
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        // Lays out the list's child views so the checkmarks can be read.
        shadowOf(list).populateItems();
        // Row 2 was clicked, so its checkmark shows. Row 3 was not clicked and stays invisible
        // rather than gone.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.checkmark).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.checkmark).getVisibility());

        openTab(R.id.profileBtn, SettingsProfileFragment.class);
        assertTrue(idleUntil(() -> "1;3".equals(device().get("categories").getAsString())));
        restartProcess();
        assertEquals(Arrays.asList(1, 3), Main.shared().selectedCategories);
    }

    @Test
    public void choosingALayoutChangesTheBottomBar() throws Exception {
        signIn();
        // The bar labels of the layout used before any choice.
        assertEquals(Arrays.asList("Nearby", "Offers", "My offers", "Loyalty", "More"), barLabels());
        openSettings();
        openTab(R.id.layoutBtn, SettingsLayoutFragment.class);
        ListView list = view(R.id.listView);
        assertEquals(server.data("layouts").size(), list.getCount());
        // Layout row 1 swaps "My offers" for "Scan" after "Loyalty" and sets layout config ID 2.
        list.performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> barLabels().equals(Arrays.asList("Nearby", "Offers", "Loyalty", "Scan", "More"))));
        assertEquals(2, Main.shared().currentLayoutConfigID);
    }

    @Test
    public void privacyButtonOpensThePolicyPage() throws Exception {
        signIn();
        openSettings();
        touch(view(R.id.privacyBtn));
        // The privacy button starts an ACTION_VIEW intent for the configured policy link.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(WLSConfig.BSKPRIVACY_POLICY_LINK, page.getDataString());
    }

    @Test
    public void anAgeOutsideFiveTo110DropsTheEdits() throws Exception {
        signIn();
        openSettings();
        ((EditText) view(R.id.nameTF)).setText("Ana");
        ((EditText) view(R.id.ageTF)).setText("111");
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        openTab(R.id.profileBtn, SettingsProfileFragment.class);
        assertEquals("", ((EditText) view(R.id.nameTF)).getText().toString());
        assertEquals("", ((EditText) view(R.id.ageTF)).getText().toString());
        // an age too long for a number is dropped the same way
        ((EditText) view(R.id.nameTF)).setText("Ana");
        ((EditText) view(R.id.ageTF)).setText("99999999999");
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        openTab(R.id.profileBtn, SettingsProfileFragment.class);
        assertEquals("", ((EditText) view(R.id.nameTF)).getText().toString());

        ((EditText) view(R.id.nameTF)).setText("Ana");
        ((EditText) view(R.id.ageTF)).setText("5");
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        assertTrue(idleUntil(() -> "Ana".equals(device().get("name").getAsString())));
        assertEquals(new org.joda.time.DateTime().getYear() - 5, device().get("birth_year").getAsInt());
    }

    @Test
    public void doNotDisturbStopsRangingAndTurnsOffAgain() throws Exception {
        // a phone with Bluetooth on, whose beacon scanning service the library binds
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Enabling the adapter and binding a real BeaconService lets ranging start inside the
        // test.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BeaconService.class),
                Robolectric.buildService(BeaconService.class).create().get().onBind(new Intent()));
        signIn();
        // Ranging runs after sign-in. Turning do-not-disturb on stops it and checks the switch,
        // and turning it off restarts ranging and unchecks the switch.
        assertTrue(idleUntil(() -> BeaconsLogic.shared().isRangingBeacons));
        openSettings();
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        View dnd = view(R.id.dontDisturbSwitch);
        dnd.performClick();
        assertTrue(Main.isDontDisturbMode());
        assertFalse(BeaconsLogic.shared().isRangingBeacons);
        assertTrue(((com.kyleduo.switchbutton.SwitchButton) dnd).isChecked());

        dnd.performClick();
        assertFalse(Main.isDontDisturbMode());
        assertTrue(BeaconsLogic.shared().isRangingBeacons);
        assertFalse(((com.kyleduo.switchbutton.SwitchButton) dnd).isChecked());
    }

    @Test
    public void selectNoneTurnsOnDoNotDisturbAndSelectAllPicksEveryCategory() throws Exception {
        signIn();
        openSettings();
        openTab(R.id.categoriesBtn, SettingsCategoriesFragment.class);
        TextView none = view(R.id.selectNoneBtn);
        // Select none turns do-not-disturb on and gives the button the base colour.
        none.performClick();
        assertTrue(Main.isDontDisturbMode());
        assertEquals(Color.parseColor(WLSConfig.BSKBASE_COLOR), none.getCurrentTextColor());

        // Select all checks every row. After a restart the selection is categories 1 to 5, and
        // do-not-disturb stays on because selecting all does not turn it off.
        view(R.id.selectAllBtn).performClick();
        ListView list = view(R.id.listView);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.checkmark).getVisibility());
        }
        restartProcess();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), Main.shared().selectedCategories);
        assertTrue(Main.isDontDisturbMode());
    }
}
