/*
 * Drives the welcome flow through its views as a user would, from sign-in through code, profile,
 * categories and layout, and checks what the app sent on the stub server's recorded requests and
 * devices and in Main.shared(). start gives each test a new ANDROID_ID and waits for the sign-in
 * step. find looks only inside the step fragment nested in WelcomeFlowFragment's flowFragment
 * container. The type, tap and tapRow helpers act on those views, and tap and tapRow then idle the
 * main looper so the app's reaction runs before the next assertion. Facebook and Google sign-ins
 * are finished by handing the activity the result intents those sign-ins return, with Graph's "me"
 * request answered by a Robolectric shadow.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeFlowFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeCategoriesFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeCodeFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeLayoutFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeProfileFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeSignInFragment;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Welcome flow: sign-in, code, profile, categories and layout, typed and tapped as a new user does. */
public class WelcomeFlowTest extends AppTestBase {

    /**
     * Set by start. Each test calls start, directly or through skipToProfile, before any helper
     * that reads it.
     */
    private MainActivity activity;
    /**
     * An uppercase hex form of System.nanoTime(), so each test's phone differs and requests can be
     * told apart by device[uuid].
     */
    private String uuid;

    /** The Graph service's answer to the app's "me" request, which no machine here can give. */
    @Implements(GraphRequest.class)
    public static class GraphAnswer {
        /**
         * Robolectric injects the GraphRequest being shadowed, which gives executeAsync access to
         * its callback.
         */
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            // The email and first name given here become the device's email and the profile's name
            // field in facebookSignInLoadsTheDeviceWithItsToken.
            return answer(request, "{\"id\":\"77\",\"email\":\"fay@example.com\",\"first_name\":\"Fay\",\"last_name\":\"Fox\"}");
        }
    }

    /** The same answer for an account that did not grant its email. */
    @Implements(GraphRequest.class)
    public static class GraphAnswerWithoutEmail {
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            // With no email, the app stays on the sign-in step and focuses the email field without
            // loading a device.
            return answer(request, "{\"id\":\"78\",\"first_name\":\"Gus\",\"last_name\":\"Fox\"}");
        }
    }

    /** Hands the request's callback the Graph service's answer, at once. */
    private static GraphRequestAsyncTask answer(GraphRequest request, String json) throws Exception {
        JSONObject me = new JSONObject(json);
        // The callback runs synchronously, before executeAsync returns, so the app has the answer
        // without any idling.
        request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me));
        return null;
    }

    /** A new phone (its own ANDROID_ID) launches the app and allows storage: the sign-in step shows. */
    private void start() {
        activity = launch();
        uuid = Long.toHexString(System.nanoTime()).toUpperCase();
        // Written after launch. The device[uuid] assertion in signInWithEmailSendsACode shows the
        // app reads it when it later talks to the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> step() instanceof WelcomeSignInFragment));
    }

    private Fragment step() {
        // Gives null once the main fragment is no longer WelcomeFlowFragment, for example after
        // the bottom bar shows. find and the helpers built on it then throw NullPointerException.
        Fragment flow = shown(activity);
        return flow instanceof WelcomeFlowFragment ? flow.getChildFragmentManager().findFragmentById(R.id.flowFragment) : null;
    }

    private <T extends View> T find(int id) {
        // requireView throws IllegalStateException if the step fragment has no view yet.
        return step().requireView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** The app's buttons act on the press (ACTION_DOWN). */
    private void tap(int id) {
        // Both events are sent even though the app acts on ACTION_DOWN. The idle afterwards only
        // runs work already due. Answers that arrive from the server later need idleUntil.
        View v = find(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int index) {
        ListView list = find(R.id.listView);
        // This skips touch and calls the list's item click listener directly. getChildAt(index)
        // matches position index only while the list is scrolled to its top row.
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(View row, int id) {
        // Throws NullPointerException if the row has no view with that id.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void signIn(String email) {
        // The consent box is toggled, so it must be unchecked when this is called. Trace from
        // anEmailAndTheConsentAreNeededForACode: the taps at 429 and 432 leave it off, and the tap
        // here turns it on.
        type(R.id.emailTF, email);
        tap(R.id.privacyCb);
        tap(R.id.next2Btn);
        // Waits for both the server to have issued a code for that email and the code step to
        // show.
        assertTrue(idleUntil(() -> server.lastCode(email) != null && step() instanceof WelcomeCodeFragment));
    }

    private void typeCode(String code) {
        // Exactly four fields are filled. A code shorter than four characters makes substring
        // throw StringIndexOutOfBoundsException.
        int[] fields = {R.id.code1TF, R.id.code2TF, R.id.code3TF, R.id.code4TF};
        for (int i = 0; i < 4; i++) {
            type(fields[i], code.substring(i, i + 1));
        }
    }

    /** Skips sign-in: the server makes an anonymous device and the profile step shows. */
    private void skipToProfile() {
        start();
        // On the sign-in step, nextBtn is the skip button.
        tap(R.id.nextBtn);
        // A deviceID above zero shows that the server has made the anonymous device.
        assertTrue(idleUntil(() -> Main.shared().deviceID > 0 && step() instanceof WelcomeProfileFragment));
    }

    private JsonObject device() {
        // Looks up the device by the ID the app holds. It gives null if the server has no such
        // device, so the chained get calls in the tests would throw.
        return server.devices().get(Main.shared().deviceID);
    }

    private static Map<String, String> last(String call) {
        List<Map<String, String>> calls = server.requests(call);
        // If no request of that name was recorded, this is get(-1) and throws.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void signInWithEmailSendsACode() {
        start();
        signIn("ann@example.com");

        assertEquals("ann@example.com", last("sign_in_for_code").get("profile[email]"));
        assertEquals(uuid, last("sign_in_for_code").get("device[uuid]"));
        assertEquals("Send to ann@example.com", ((TextView) find(R.id.subtitleLabel)).getText().toString());
    }

    @Test
    public void anEmailAndTheConsentAreNeededForACode() {
        start();
        type(R.id.emailTF, "bob@example");
        tap(R.id.privacyCb);
        // Rejected because the address has no dot after the at sign, although the consent box is
        // now checked.
        tap(R.id.next2Btn);
        assertTrue(step() instanceof WelcomeSignInFragment);
        tap(R.id.privacyCb);
        type(R.id.emailTF, "bob@example.com");
        // Rejected because the consent box is now unchecked, which the validation drawable below
        // shows.
        tap(R.id.next2Btn);
        assertTrue(step() instanceof WelcomeSignInFragment);
        assertEquals(R.drawable.checkbox_validation, shadowOf(((CheckBox) find(R.id.privacyCb)).getButtonDrawable()).getCreatedFromResId());

        signIn("bob@example.com");
        // only the last try reached the server
        assertEquals(1, server.requests("sign_in_for_code").stream().filter(r -> uuid.equals(r.get("device[uuid]"))).count());
    }

    @Test
    public void skipSignsInAnonymouslyAndNamesAreOptional() {
        // The skip path is tested with the config's mandatory-registration flag off. The test
        // fails early if it is on.
        assertFalse(WLSConfig.BSKREGISTER_MANDATORY);
        skipToProfile();

        // The anonymous device still comes from sign_in_for_code, only with no profile[email]
        // field.
        assertFalse(last("sign_in_for_code").containsKey("profile[email]"));
        assertEquals("", device().get("email").getAsString());
        assertEquals(uuid, device().get("uuid").getAsString());
        tap(R.id.nextBtn);
        assertTrue(step() instanceof WelcomeCategoriesFragment);
    }

    @Test
    @Config(shadows = GraphAnswer.class)
    public void facebookSignInLoadsTheDeviceWithItsToken() throws Exception {
        start();
        facebookSignIn();

        assertTrue(idleUntil(() -> step() instanceof WelcomeProfileFragment));
        assertEquals("fb-token", last("load_device_with_code").get("profile[auth_code]"));
        // Facebook's token is sent as auth_code with type "2". The Google test below expects the
        // account id with type "3".
        assertEquals("2", last("load_device_with_code").get("profile[auth_code_type]"));
        assertEquals("fay@example.com", device().get("email").getAsString());
        assertEquals("Fay", ((EditText) find(R.id.nameTF)).getText().toString());
    }

    @Test
    @Config(shadows = GraphAnswerWithoutEmail.class)
    public void facebookSignInWithoutAnEmailPointsAtTheEmailField() throws Exception {
        start();
        int loads = server.requests("load_device_with_code").size();
        facebookSignIn();

        assertTrue(step() instanceof WelcomeSignInFragment);
        assertTrue(find(R.id.emailTF).isFocused());
        // The load count taken before sign-in is unchanged, so no load_device_with_code request
        // was sent.
        assertEquals(loads, server.requests("load_device_with_code").size());
    }

    /** Taps Facebook and hands back the Facebook app's answer to the sign-in it was started for. */
    private void facebookSignIn() {
        tap(R.id.facebookBtn);
        // The Facebook SDK starts its login activity for a result. The login request it carries is
        // read back from that intent's bundle below.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        AccessToken token = new AccessToken("fb-token", activity.getString(R.string.facebook_app_id), "77", Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Parcel p = Parcel.obtain();
        // The parcel is written field by field in the order the Result's Parcelable creator reads
        // it. The class name goes first, so readParcelable can find that creator. The order must
        // match exactly.
        p.writeString("com.facebook.login.LoginClient$Result");
        p.writeString("SUCCESS");
        p.writeParcelable(token, 0);
        p.writeString(null);
        p.writeString(null);
        p.writeParcelable(login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), 0);
        p.writeInt(-1);
        p.writeInt(-1);
        // Rewinds the parcel to its start before it is read back.
        p.setDataPosition(0);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) p.readParcelable(getClass().getClassLoader()));
        // Delivered as the result of that exact login intent, as the Facebook activity would
        // return it.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result);
    }

    @Test
    public void googleSignInLoadsTheDeviceWithItsAccountID() throws Exception {
        start();
        tap(R.id.googleBtn);
        // The Google sign-in's answer to the intent it was started with
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // GoogleSignInAccount.zaa builds an account from this JSON, with the id, email and names
        // the app then uses.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"gil@example.com\",\"givenName\":\"Gil\","
                + "\"familyName\":\"Gray\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[]}");
        // The account goes under the extra the Google sign-in library reads it from.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertTrue(idleUntil(() -> step() instanceof WelcomeProfileFragment));
        assertEquals("g-42", last("load_device_with_code").get("profile[auth_code]"));
        assertEquals("3", last("load_device_with_code").get("profile[auth_code_type]"));
        assertEquals("gil@example.com", device().get("email").getAsString());
        assertEquals("Gray", ((EditText) find(R.id.surnameTF)).getText().toString());
    }

    @Test
    public void theMailedCodeLoadsTheDeviceAndStartsTheSync() {
        start();
        signIn("cid@example.com");
        // The code is read off the stub server, as the user would read it from the mail.
        typeCode(server.lastCode("cid@example.com"));

        assertTrue(idleUntil(() -> step() instanceof WelcomeProfileFragment));
        assertEquals("cid@example.com", device().get("email").getAsString());
        assertEquals(Arrays.asList("1", "2"), Main.shared().profileLabels);
        assertEquals(Arrays.asList("r1"), Main.shared().engRules);
        // The sync shows up as requests to the beacons and users calls, which may arrive after the
        // profile step is already showing.
        assertTrue(idleUntil(() -> !server.requests("beacons").isEmpty() && !server.requests("users").isEmpty()));
    }

    @Test
    public void aWrongCodeShowsTheError() {
        start();
        signIn("dee@example.com");
        String code = server.lastCode("dee@example.com");
        // Chooses a code that cannot match. For example, if the mailed code is 9123 the test types
        // 0000, and if it is 4567 it types 9999.
        typeCode(code.startsWith("9") ? "0000" : "9999");

        assertTrue(idleUntil(() -> find(R.id.errorLabel).getVisibility() == View.VISIBLE));
        assertTrue(step() instanceof WelcomeCodeFragment);
        assertEquals("Wrong code, try again", ((TextView) find(R.id.errorLabel)).getText().toString());
        // No device was loaded, so deviceID keeps its zero.
        assertEquals(0L, (long) Main.shared().deviceID);
    }

    @Test
    public void theProfileIsSavedWithItsPhoto() {
        skipToProfile();
        type(R.id.nameTF, "Eve");
        type(R.id.surnameTF, "Stone");
        type(R.id.ageTF, "30");
        tap(R.id.genderWomanBtn);
        // The button switches to its on drawable as soon as it is tapped, before Next is pressed.
        assertEquals(R.drawable.gender_woman_on, shadowOf(((ImageButton) find(R.id.genderWomanBtn)).getDrawable()).getCreatedFromResId());
        tap(R.id.photoBtn);
        // The picker's camera returns a thumbnail
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An 8 by 8 bitmap is enough, since the test only checks that some image reaches the
        // server.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        tap(R.id.nextBtn);

        assertTrue(step() instanceof WelcomeCategoriesFragment);
        assertTrue(idleUntil(() -> server.image(Main.shared().deviceID) != null));
        assertEquals("Stone", device().get("surname").getAsString());
        assertEquals(2, device().get("gender").getAsInt());
        // The server stores a birth year, not an age. Age 30 gives the current year minus 30.
        assertEquals(java.time.Year.now().getValue() - 30, device().get("birth_year").getAsInt());
    }

    @Test
    public void ageMustBeFrom5To110() {
        skipToProfile();
        // 4 and 111 lie just outside 5 to 110, and 99999999999 is beyond int range. Any exception
        // while parsing it would fail the test.
        for (String age : new String[]{"4", "111", "99999999999"}) {
            type(R.id.ageTF, age);
            tap(R.id.nextBtn);
            assertTrue(step() instanceof WelcomeProfileFragment);
        }
        // 110 is accepted, so the upper bound is inclusive.
        type(R.id.ageTF, "110");
        tap(R.id.nextBtn);
        assertTrue(step() instanceof WelcomeCategoriesFragment);
    }

    @Test
    public void categoriesAreToggledSavedAndSent() {
        skipToProfile();
        tap(R.id.nextBtn);
        ListView list = find(R.id.listView);
        assertEquals(server.data("categories").size(), list.getCount());
        assertEquals("Food", ((TextView) list.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
        // Row 0 is toggled on and then off again, leaving only row 2, whose category in the stub
        // data has id 3.
        tapRow(0);
        tapRow(2);
        tapRow(0);

        assertEquals(Arrays.asList(3), Main.shared().selectedCategories);
        assertTrue(visible(list.getChildAt(2), R.id.checkmark));
        assertFalse(visible(list.getChildAt(0), R.id.checkmark));
        tap(R.id.nextBtn);
        assertTrue(step() instanceof WelcomeLayoutFragment);
        assertTrue(idleUntil(() -> "3".equals(device().get("categories").getAsString())));
    }

    @Test
    public void thePickedLayoutGivesTheBottomBarItsItems() {
        skipToProfile();
        tap(R.id.nextBtn);
        tap(R.id.nextBtn);
        ListView list = find(R.id.listView);
        assertEquals(server.data("layouts").size(), list.getCount());
        // Row 1 of the stub layouts has layout id 2, which the next assertion reads back.
        tapRow(1);

        assertEquals(2, Main.shared().currentLayoutConfigID);
        assertTrue(visible(list.getChildAt(1), R.id.checkmark));
        assertFalse(visible(list.getChildAt(0), R.id.checkmark));
        tap(R.id.nextBtn);
        // Passes the welcome content screen that follows the layout step, which AppTestBase
        // handles.
        tapWelcomeContentNext(activity);
        assertTrue(idleUntil(() -> shown(activity) instanceof BottomBarFragment));
        ViewGroup bar = activity.findViewById(R.id.menuView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            labels.add(((TextView) bar.getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        assertEquals(Arrays.asList("Nearby", "Offers", "Loyalty", "Scan", "More"), labels);
    }
}
