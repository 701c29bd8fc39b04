/*
 * Robolectric tests that sign a device in, scan "JLX-<theme>" codes through the Scan sidebar item
 * and check which theme fragment shows, what its views display and what it sends to the test
 * server. The helpers find the fragment in the flow fragment's left slot and look up views inside
 * it. They compare drawables by the resource id each was created from, and they read the requests
 * the server has recorded. State lives in the Main.shared() and FlowLogic.shared() singletons.
 * server, signedInStart, idleUntil, imagesDownloaded and restartProcess come from AppTestBase.
 * Every test except themeIdPicksItsFragmentAndLayout calls signIn first, because the other helpers
 * need activity and a synced barcode list.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.components.ExtendedFileProvider;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ActionsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A content in its theme, loyalty, rating, survey, agenda, CTA actions, share, pin. */
public class ContentThemesTest extends AppTestBase {

    /**
     * Set only by signIn; drawable(String), barSlot and every check on started intents read it, so
     * they fail before a sign-in.
     */
    private MainActivity activity;

    /** A device the server knows starts at the bottom bar, with the barcodes synced. */
    private void signIn() throws Exception {
        // Device 501 is the default; loyaltyAnswersDecideStampsMaxPointsAndTheDeal uses 502
        // because it counts loyalty 1 up from 0 while
        // loyaltyPointsCardAddsAPointOnRedeemAndOpensItsTerms leaves 501 at 1 there.
        signIn(501L);
    }

    /** The server keeps loyalty points per device for the whole class: a test that counts from 0 again takes the other device. */
    private void signIn(long device) throws Exception {
        activity = signedInStart(device);
        // idleUntil reports whether the condition came true, so the assert fails the test if the
        // barcode list never arrives.
        assertTrue(idleUntil(() -> Main.shared().dbBarcodes != null));
    }

    private Fragment shown() {
        // Queried fresh on each call, so after any navigation it returns whatever fragment now
        // holds the leftFragment container, or null before one does.
        return ((Fragment) FlowLogic.shared().flowFragmentDelegate).getChildFragmentManager().findFragmentById(R.id.leftFragment);
    }

    /** Opens the Scan item and plays the scanner's result for the code; returns what shows next. */
    private Fragment scan(String code) throws Exception {
        // Goes to the sidebar item whose action ID is 8; the wait below also needs the previous
        // content's protection to end before the result is handed over.
        FlowLogic.shared().gotoSidebarItem(Main.sidebarItemWithActionID(8), true, false, 1);
        // a content shown less than 3 s ago keeps others out (ContentLogic.protectContent)
        assertTrue(idleUntil(() -> shown() instanceof BarcodeScanFragment && shown().isResumed() && !Main.shared().isContentProtected));
        assertTrue(imagesDownloaded());
        ((BarcodeScanFragment) shown()).handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // The code is the failure message, so a loop that scans many codes names the one that did
        // not lead anywhere.
        assertTrue(code, idleUntil(() -> !(shown() instanceof BarcodeScanFragment) && shown().isResumed()));
        return shown();
    }

    private View view(int id) {
        // Looks only inside the current fragment's view, so ids that also exist in the activity's
        // bars are not matched here.
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int drawable(View imageView) {
        // Robolectric's shadow remembers which resource id the drawable was inflated from, which
        // makes it comparable with drawable(String).
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        // Resolves a drawable name such as "star_off" to its resource id for comparison with
        // drawable(View).
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    private static void touch(View v) {
        // A DOWN followed by an UP at (0, 0) makes a full tap, so touch listeners and click
        // handling that wait for the release both fire.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The content bar's slot: 3 share, 4 pin, 5 close. */
    private View barSlot(int slot) {
        // The slot is the child index in menuView, e.g. barSlot(4) is the fifth child, the pin
        // button.
        return ((ViewGroup) activity.findViewById(R.id.menuView)).getChildAt(slot);
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> list = server.requests(path);
        // Returns the parameters of the newest request to that path; with no request recorded,
        // get(-1) throws.
        return list.get(list.size() - 1);
    }

    private List<String> ctaEvents() {
        List<String> names = new ArrayList<>();
        // Kept in request order as "content_id:event_name", e.g. "13:map".
        for (Map<String, String> r : server.requests("save_stats_cta_events")) names.add(r.get("content_id") + ":" + r.get("event_name"));
        return names;
    }

    @Test
    public void plainImageAndVideoThemesShowTheirContentAndTheUrlThemeItsPage() throws Exception {
        signIn();
        // Each scan waits for the previous content's protection to lapse, so the themes are opened
        // one after another.
        for (String theme : new String[]{"0", "0_2", "0_3", "1_1", "1_2", "1_3", "1_4", "1_5", "2", "2_2", "2_3", "3_1", "3_2", "3_3", "3_4"}) {
            assertEquals("ThemeFragment_" + theme, scan("JLX-" + theme).getClass().getSimpleName());
        }
        // These read the last fragment shown, the 3_4 content.
        assertEquals("Sport Hall", text(R.id.headerTitle));
        assertEquals("Season pass", text(R.id.titleTV));
        assertEquals("Pass", text(R.id.textTV));
        // Polls until any save_stats_views request carries content_id 16 and type 1.
        assertTrue(idleUntil(() -> server.requests("save_stats_views").stream().anyMatch(r -> "16".equals(r.get("content_id")) && "1".equals(r.get("type")))));

        // Theme 0_4 shows its URL in a UrlDisplayFragment instead of a theme fragment.
        assertTrue(scan("JLX-0_4") instanceof UrlDisplayFragment);
        assertEquals(server.url() + "/files/page.html", Main.shared().urlToDisplay);
    }

    @Test
    public void themeIdPicksItsFragmentAndLayout() {
        String[] ids = {"0", "0_2", "0_3", "1_1", "1_2", "1_3", "1_4", "1_5", "2", "2_2", "2_3", "3_1", "3_2", "3_3", "3_4",
                "4_1", "5_1", "6_1", "7_1", "8_1", "8_2", "9_1", "10_1", "profile"};
        // No sign-in: a bare process and content are built and only themeID changes between
        // lookups.
        Main.shared().currentProcess = new CurrentProcessModel();
        Main.shared().currentProcess.content = new ContentModel();
        for (String id : ids) {
            Main.shared().currentProcess.content.themeID = id;
            ThemeFragmentBase fragment = (ThemeFragmentBase) Main.getThemeContentFragment();
            assertEquals("ThemeFragment_" + id, fragment.getClass().getSimpleName());
            // The layout the fragment picks equals the theme id it was chosen for.
            assertEquals(id, fragment.layoutThemeID());
        }
        // 0_4 is a URL the main activity opens; an unknown theme shows nothing
        Main.shared().currentProcess.content.themeID = "0_4";
        assertNull(Main.getThemeContentFragment());
        Main.shared().currentProcess.content.themeID = "4_2";
        // 4_2 gets no fragment although 4_1 does, so the lookup needs the exact id and not its
        // leading number.
        assertNull(Main.getThemeContentFragment());
    }

    @Test
    public void loyaltyPointsCardAddsAPointOnRedeemAndOpensItsTerms() throws Exception {
        signIn();
        scan("JLX-4_1");
        // urlTV reads "points/max", here 0 of 10 right after opening.
        assertTrue(idleUntil(() -> "0/10".equals(text(R.id.urlTV))));
        // Opening the card posts force_add 0; the redeem button then posts force_add 1.
        assertEquals("0", last("add_loyalty_points").get("force_add"));
        touch(view(R.id.redeemBtn));
        assertTrue(idleUntil(() -> "1/10".equals(text(R.id.urlTV))));
        assertEquals("1", last("add_loyalty_points").get("force_add"));
        // server.points(501, 1) is the server's count for device 501 under key 1.
        assertEquals(1, server.points(501, 1));

        touch(view(R.id.termsBtn));
        assertTrue(idleUntil(() -> shown() instanceof UrlDisplayFragment));
        assertEquals(server.url() + "/files/page.html", Main.shared().urlToDisplay);
    }

    @Test
    public void loyaltyAnswersDecideStampsMaxPointsAndTheDeal() throws Exception {
        signIn(502L);
        // auto points: the scan itself adds a stamp, and the card offers no button
        scan("JLX-5_1");
        // The scan alone adds the stamp: the first cell shows stamp_7 and the next one stamp_off.
        assertTrue(idleUntil(() -> server.points(502, 2) == 1 && drawable(((GridLayout) view(R.id.stampsGrid)).getChildAt(0)) == drawable("stamp_7")));
        assertEquals(drawable("stamp_off"), drawable(((GridLayout) view(R.id.stampsGrid)).getChildAt(1)));
        assertEquals(5, ((GridLayout) view(R.id.stampsGrid)).getChildCount());
        assertEquals(View.GONE, view(R.id.redeemBtnView).getVisibility());

        // points up to max_points, where the loyalty's deal content shows
        scan("JLX-4_1");
        // Ten redeems, each waiting until the button is visible again so that no tap lands during
        // an update.
        for (int p = 1; p <= 10; p++) {
            assertTrue(idleUntil(() -> view(R.id.redeemBtn) != null && view(R.id.redeemBtn).getVisibility() == View.VISIBLE));
            touch(view(R.id.redeemBtn));
            // Copied into an effectively final local so the lambda below can use it.
            int points = p;
            assertTrue(idleUntil(() -> server.points(502, 1) == points));
        }
        // The tenth point reaches max_points and the deal shows as a 1_5 content.
        assertTrue(idleUntil(() -> "ThemeFragment_1_5".equals(shown().getClass().getSimpleName())));
        assertEquals("Free coffee", text(R.id.titleTV));
        // a full card that can take no more points opens its deal
        scan("JLX-4_1");
        assertTrue(idleUntil(() -> "ThemeFragment_1_5".equals(shown().getClass().getSimpleName())));
        // Scanning the full card again opens the deal without raising the count past 10.
        assertEquals(10, server.points(502, 1));
    }

    @Test
    public void couponIsRedeemedOnceWithTheVenuePin() throws Exception {
        signIn();
        scan("JLX-6_1");
        assertTrue(idleUntil(() -> view(R.id.redeem_btn).getVisibility() == View.VISIBLE));
        touch(view(R.id.redeem_btn));
        assertEquals(View.VISIBLE, view(R.id.pinConfirmView).getVisibility());
        EditText pin = (EditText) view(R.id.pinConfirmTF);
        // A wrong PIN keeps the confirm view open; "2222" is the one this venue accepts.
        pin.setText("0000");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, view(R.id.pinConfirmView).getVisibility());
        pin.setText("2222");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(idleUntil(() -> "Redeemed".equals(text(R.id.redeem_btn))));
        assertEquals(1, server.points(501, 3));

        // redeemed stays redeemed
        int calls = server.requests("add_loyalty_points").size();
        touch(view(R.id.redeem_btn));
        // Runs the tasks the tap posted, so the checks below see their effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.pinConfirmView).getVisibility());
        // No new add_loyalty_points request, and the server count stays at 1.
        assertEquals(calls, server.requests("add_loyalty_points").size());
        assertEquals(1, server.points(501, 3));
    }

    @Test
    public void ratingsAreSentAsPointsWithFeedback() throws Exception {
        signIn();
        scan("JLX-8_1");
        assertTrue(idleUntil(() -> view(R.id.starsCont).getVisibility() == View.VISIBLE));
        // Star 4 is sent as 4 points under key 4, together with the feedback text.
        view(R.id.star4Btn).performClick();
        ((EditText) view(R.id.feedbackTF)).setText("Nice");
        touch(view(R.id.submitBtn));
        assertTrue(idleUntil(() -> server.points(501, 4) == 4 && view(R.id.starsCont).getVisibility() == View.VISIBLE));
        assertEquals("Nice", last("add_loyalty_points").get("feedback_msg"));
        // Stars up to the chosen one show star_10 and the stars after it star_off.
        assertEquals(drawable("star_10"), drawable(view(R.id.star4Btn)));
        assertEquals(drawable("star_off"), drawable(view(R.id.star5Btn)));
        assertEquals("Nice", text(R.id.feedbackTF));

        scan("JLX-8_2");
        assertTrue(idleUntil(() -> view(R.id.starsCont).getVisibility() == View.VISIBLE));
        // The 8_2 rating keeps its bottom bar visible.
        assertEquals(View.VISIBLE, view(R.id.bottomBar).getVisibility());
        view(R.id.star2Btn).performClick();
        ((EditText) view(R.id.feedbackTF)).setText("Slow");
        touch(view(R.id.submitBtn));
        assertTrue(idleUntil(() -> server.points(501, 5) == 2 && view(R.id.starsCont).getVisibility() == View.VISIBLE));
        assertEquals("Slow", last("add_loyalty_points").get("feedback_msg"));
        // Here the chosen star is fully opaque and the others are faded to 0.25.
        assertEquals(1f, view(R.id.star2Btn).getAlpha(), 0);
        assertEquals(0.25f, view(R.id.star1Btn).getAlpha(), 0);
    }

    @Test
    public void surveysSendTheAnswerAsPoints() throws Exception {
        signIn();
        scan("JLX-9_1");
        assertTrue(idleUntil(() -> view(R.id.btnsView).getVisibility() == View.VISIBLE));
        assertEquals("Yes", text(R.id.yesBtn));
        assertEquals("No", text(R.id.noBtn));
        touch(view(R.id.noBtn));
        // "No" is sent as 2 points and the button is then disabled, with its alpha back at 1.
        assertTrue(idleUntil(() -> server.points(501, 6) == 2 && !view(R.id.noBtn).isEnabled()));
        assertEquals(1f, view(R.id.noBtn).getAlpha(), 0);

        scan("JLX-10_1");
        assertTrue(idleUntil(() -> view(R.id.listView).getVisibility() == View.VISIBLE));
        assertEquals("Blue", text(row(2), R.id.titleTV));
        ((ListView) view(R.id.listView)).performItemClick(null, 2, 2);
        touch(view(R.id.submitBtn));
        assertTrue(idleUntil(() -> server.points(501, 7) == 3 && view(R.id.listView).getVisibility() == View.VISIBLE));
        // The chosen row shows radio_2 and the others radio_off.
        assertEquals(drawable("radio_2"), drawable(row(2).findViewById(R.id.radioIV)));
        assertEquals(drawable("radio_off"), drawable(row(0).findViewById(R.id.radioIV)));
    }

    /** A row as the list's adapter draws it. */
    private View row(int position) {
        // Passing null as the convertView makes the adapter inflate a new row from its current
        // data, independent of what is on screen.
        ListView list = (ListView) view(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        // Reads a text inside a given view, such as a list row, instead of the shown fragment.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void agendaRowOpensItsEventsContentAndCloseReturns() throws Exception {
        signIn();
        scan("JLX-7_1");
        // The agenda lists two events; row 0 starts at 17:00.
        assertEquals(2, ((ListView) view(R.id.listView)).getAdapter().getCount());
        assertEquals("Coffee tasting", text(row(0), R.id.titleTV));
        assertEquals("Book reading", text(row(1), R.id.titleTV));
        assertEquals("17:00", text(row(0), R.id.timeTV));
        ((ListView) view(R.id.listView)).performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> "ThemeFragment_3_1".equals(shown().getClass().getSimpleName()) && shown().isResumed()));
        assertEquals("Tasting", text(R.id.titleTV));

        // The close slot returns from the event to the agenda fragment.
        touch(barSlot(5));
        assertTrue(idleUntil(() -> "ThemeFragment_7_1".equals(shown().getClass().getSimpleName()) && shown().isResumed()));
    }

    @Test
    public void ctaButtonsWholeViewAndLaunchActionPlayTheirActionsAndSendTheirEvents() throws Exception {
        signIn();
        // the phone's media player: every source plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        scan("JLX-3_1");
        assertTrue(idleUntil(() -> FlowLogic.shared().mediaPlayer.isPlaying()));

        // A tap on the whole content view starts a map intent for the venue.
        view(R.id.view).performClick();
        // getNextStartedActivity takes started intents from a queue in order, so each check reads
        // the intent of the click just before it.
        assertEquals("geo:0,0?z=12&q=Cafe Luna Bratislava", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Web", text(R.id.cta_1_btn));
        view(R.id.cta_1_btn).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.url() + "/files/page.html", web.getDataString());
        view(R.id.cta_2_btn).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+421900000001"), dial.getData());
        // containsAll ignores order and extra events; content 13 must have sent jingle, map, web
        // and call.
        assertTrue(idleUntil(() -> ctaEvents().containsAll(List.of("13:jingle", "13:map", "13:web", "13:call"))));
    }

    @Test
    public void ctaActionTypeDecidesWhatStarts() throws Exception {
        signIn();
        scan("JLX-1_1");
        ContentModel content = Main.shared().currentProcess.content;
        String[][] cases = {{"1", "example.com", "android.intent.action.VIEW", "http://example.com"},
                {"3", "Main St", "android.intent.action.VIEW", "geo:0,0?z=12&q=Main St"},
                {"4", "123", "android.intent.action.DIAL", "tel:123"},
                {"5", "a@b.c", "android.intent.action.VIEW", "mailto:a@b.c"},
                {"7", "com.example.app", "android.intent.action.VIEW", "https://play.google.com/store/apps/details?id=com.example.app"}};
        for (String[] c : cases) {
            ActionsLogic.shared().playAction(activity, action(c[0], c[1]), content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[2], intent.getAction());
            assertEquals(c[3], intent.getDataString());
        }
        // 12 adds a met (pending) profile to the profiles list
        APILogic.shared().profileForDevice(502);
        assertTrue(idleUntil(() -> Main.shared().pendingProfilesList != null && !Main.shared().pendingProfilesList.isEmpty()));
        // Action 12 with "502" moves that profile from pending to the first place in profilesList,
        // with pending false.
        ActionsLogic.shared().playAction(activity, action("12", "502"), content);
        assertTrue(Main.shared().pendingProfilesList.isEmpty());
        assertEquals(502, Main.shared().profilesList.get(0).deviceID);
        assertFalse(Main.shared().profilesList.get(0).pending);
        // 9 plays the video full screen in landscape
        ActionsLogic.shared().playAction(activity, action("9", "M7lc1UVf-VE"), content);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_youtube_fs_container).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // 11 shows the page in the app
        ActionsLogic.shared().playAction(activity, action("11", "example.com/a"), content);
        // Runs the posted fragment transaction so the URL fragment is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof UrlDisplayFragment);
        assertEquals("http://example.com/a", Main.shared().urlToDisplay);
        // and its close goes back to the content
        assertTrue(idleUntil(() -> drawable(barSlot(4).findViewById(R.id.imageIV)) == drawable("menu_remove")));
        touch(barSlot(4));
        assertTrue(idleUntil(() -> "ThemeFragment_1_1".equals(shown().getClass().getSimpleName()) && shown().isResumed()));
    }

    private static CTAActionModel action(String type, String param) {
        // Builds the model through the SDK's Gson; the type is put unquoted as a JSON number and
        // the parameter as a one-element string array.
        return APIClient.shared().gson().fromJson("{\"type\": " + type + ", \"params\": [\"" + param + "\"]}", CTAActionModel.class);
    }

    @Test
    public void shareSendsAScreenshotWithTheContentsLink() throws Exception {
        signIn();
        scan("JLX-1_2");
        // Slot 3 is share: it starts a chooser that wraps an ACTION_SEND intent.
        touch(barSlot(3));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the content's title followed by its link in brackets.
        assertEquals("Reading room open (https://jalmetix.example/c/6)", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is offered through the file provider's content URI, not as a file path.
        assertEquals("content://com.jalmetix.jalmetix.fileprovider/external/jalmetix_share.jpg", image.toString());
        File shot = new File(Environment.getExternalStorageDirectory(), "jalmetix_share.jpg");
        assertTrue(shot.length() > 0);
        // the receiving app reads it through the manifest's file provider
        Robolectric.buildContentProvider(ExtendedFileProvider.class)
                .create(activity.getPackageManager().resolveContentProvider(image.getAuthority(), PackageManager.GET_META_DATA));
        // Reading the URI yields as many bytes as the screenshot file holds.
        assertEquals(shot.length(), activity.getContentResolver().openInputStream(image).readAllBytes().length);
    }

    @Test
    public void pinFromTheContentBarIsKeptInMyOffersOffline() throws Exception {
        signIn();
        scan("JLX-1_2");
        // The first tap pins content 6 as the first entry and the icon becomes menu_starred.
        touch(barSlot(4));
        assertEquals(6, Main.shared().myContentsList.get(0).content.ID);
        assertEquals(drawable("menu_starred"), drawable(barSlot(4).findViewById(R.id.imageIV)));
        // A second tap unpins it, empties the list and shows menu_star; a third pins it again
        // before the restart.
        touch(barSlot(4));
        assertTrue(Main.shared().myContentsList.isEmpty());
        assertEquals(drawable("menu_star"), drawable(barSlot(4).findViewById(R.id.imageIV)));
        touch(barSlot(4));

        // After the restart the list holds one entry, content 6, marked pinned.
        restartProcess();
        assertEquals(1, Main.shared().myContentsList.size());
        assertEquals(6, Main.shared().myContentsList.get(0).content.ID);
        assertTrue(Main.shared().myContentsList.get(0).isPinned);
    }
}
