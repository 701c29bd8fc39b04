/*
 * Checks the routes by which the app reaches a screen at start and when an intent arrives. These
 * are the first-run welcome flow followed once by the welcome content, content opened from a
 * notification's tap intent or a link, the list code each launch intent yields, and the answers to
 * the storage, location and calendar permission prompts. Tests drive the real MainActivity under
 * Robolectric. They confirm each route through the shown fragment, FlowLogic's current screen
 * number and the last request the stub server logged.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;


import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeContentFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeFlowFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeCategoriesFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeLayoutFragment;
import com.jalmetix.jalmetix.fragments.welcome_flow_fragments.WelcomeProfileFragment;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Welcome content, content from a notification tap or a universal link, runtime permissions. */
public class StartRoutesTest extends AppTestBase {


    /**
     * Reads one field of the latest request to the path. It fails with an index error when nothing
     * was sent there.
     */
    private static String lastSent(String path, String field) {
        java.util.List<java.util.Map<String, String>> calls = server.requests(path);
        return calls.get(calls.size() - 1).get(field);
    }

    @Test
    public void newUserSeesTheWelcomeContentOnceAfterTheWelcomeFlow() throws Exception {
        MainActivity activity = launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeFlowFragment && Main.shared().welcomeContent != null));
        // Skip, then the profile, categories and layout steps as they come
        for (Class<?> step : new Class<?>[]{WelcomeProfileFragment.class, WelcomeCategoriesFragment.class, WelcomeLayoutFragment.class, null}) {
            Fragment flowStep = shown(activity).getChildFragmentManager().findFragmentById(com.jalmetix.jalmetix.R.id.flowFragment);
            // A DOWN event alone is enough to fire the next button.
            flowStep.requireView().findViewById(com.jalmetix.jalmetix.R.id.nextBtn)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertTrue(idleUntil(() -> step == null || step.isInstance(shown(activity).getChildFragmentManager()
                    .findFragmentById(com.jalmetix.jalmetix.R.id.flowFragment))));
        }
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeContentFragment));
        // Screen 8 while the welcome content shows. Its theme fragment must be loaded before next
        // is tapped.
        assertEquals(8, FlowLogic.shared().current_screen);
        assertTrue(idleUntil(() -> shown(activity).getChildFragmentManager().findFragmentById(com.jalmetix.jalmetix.R.id.flowFragment) instanceof ThemeFragmentBase));
        tapWelcomeContentNext(activity);
        assertTrue(idleUntil(() -> shown(activity) instanceof BottomBarFragment));

        // After a restart the user goes straight to the bar, so the welcome content appears once.
        restartProcess();
        MainActivity again = launch();
        assertTrue(idleUntil(() -> shown(again) instanceof BottomBarFragment));
    }

    @Test
    public void notificationTapOpensItsContent() throws Exception {
        MainActivity activity = signedInStart();
        JalmetixSDK.triggerContentWithID(5);
        // The content must be in the list before its tap intent is delivered.
        assertTrue(idleUntil(() -> ContentsListLogic.findItemWithContentID(5) != null));

        // The notification's tap intent, as Base.postNotification builds it
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("contentID", 5L));
        // Opening it sets screen 6 with content 5 as the current process, and the server logs a
        // view with content_id "5".
        assertTrue(idleUntil(() -> FlowLogic.shared().current_screen == 6 && Main.shared().currentProcess != null
                && Main.shared().currentProcess.content.ID == 5));
        assertEquals("5", lastSent("save_stats_views", "content_id"));
    }

    @Test
    public void universalLinkOpensItsContent() throws Exception {
        signedInStart();
        // A later start from a link to a content that is in no list
        restartProcess();
        // A link ending in 29. The app fetches content 29 through the "content" request and adds
        // it to the list.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://jalmetix.example/c/29")));
        assertTrue(idleUntil(() -> ContentsListLogic.findItemWithContentID(29) != null));
        assertEquals("29", lastSent("content", "content_id"));
        // All offers, where the link starts, opens it
        assertTrue(idleUntil(() -> FlowLogic.shared().current_screen == 6 && Main.shared().currentProcess != null
                && Main.shared().currentProcess.content.ID == 29));
    }

    @Test
    public void launchIntentsRouteToTheirLists() {
        launch();
        // Return codes: a contentID alone gives 3, with isLoyalty it gives 5, and a url gives 6,
        // with the url also stored in contentFromURL.
        assertEquals(3, BSKMainActivityLogic.newIntent(new Intent().putExtra("contentID", 9L)));
        assertEquals(5, BSKMainActivityLogic.newIntent(new Intent().putExtra("contentID", 9L).putExtra("isLoyalty", true)));
        assertEquals(6, BSKMainActivityLogic.newIntent(new Intent().putExtra("url", "http://127.0.0.1/page")));
        assertEquals("http://127.0.0.1/page", Main.shared().contentFromURL);
        // No target: the base item, or item 1 while the server's items are unknown
        assertEquals(1, BSKMainActivityLogic.newIntent(new Intent()));
    }

    @Test
    public void permissionAnswers() throws Exception {
        MainActivity activity = launch();
        // Storage refused while Android lets the app explain: it asks again
        for (String permission : BSKAppLogic.IO_PERMISSIONS) {
            // While Android allows a rationale, denying storage makes the app request again, so
            // the last request object changes.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        answerStoragePrompt(false);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        for (String permission : BSKAppLogic.IO_PERMISSIONS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        // Storage refused for good: the app explains and leads to its settings, once
        answerStoragePrompt(false);
        // Clears the activities started so far, so only the intent from the dialog's button is
        // seen below.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.storage_permission_title), shadowOf(dialog).getTitle().toString());
        // Until storage is granted, the app logic has not run.
        assertFalse(Main.shared().appLogicProcessed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Exactly one settings intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Allowed there, and back to the app: it starts as after the prompt
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BSKAppLogic.IO_PERMISSIONS);
        controller.restart().resume();
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeFlowFragment));

        // Location refused without a rationale: the app's settings
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 2 with fine location denied and no rationale starts the app's details
        // settings page.
        activity.onRequestPermissionsResult(2, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Calendar refused for good: the app explains why it needs it
        activity.onRequestPermissionsResult(BSKAppLogic.REQUEST_ID_CALENDAR_PERMISSIONS, BSKAppLogic.CALENDAR_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Both calendar permissions are denied, and the latest dialog carries the calendar
        // permission title.
        assertEquals(activity.getString(R.string.calendar_permission_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
