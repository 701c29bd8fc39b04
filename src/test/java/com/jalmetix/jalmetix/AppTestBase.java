package com.jalmetix.jalmetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.facebook.internal.FacebookInitProvider;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.LoadingFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeContentFragment;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Main;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server on a free loopback port and points the app's API URL setting at it; clears
 * the SDK's singletons after each test (the sandbox keeps static state between tests, and the next
 * test's Application starts the SDK again).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("bsk.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetSingletons() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        String[] classes = {"JalmetixSDK", "sdk.API.APIClient", "sdk.components.EventQueryHandler", "sdk.core.Main",
                "sdk.core.Base", "sdk.core.BSKAppLogic", "sdk.core.BSKLogicHandler", "sdk.core.Monitoring",
                "sdk.logic.APILogic", "sdk.logic.ActionsLogic", "sdk.logic.BarcodesLogic", "sdk.logic.BeaconsLogic",
                "sdk.logic.ContentLogic", "sdk.logic.ContentsListLogic", "sdk.logic.FlowLogic", "sdk.logic.GeofencesLogic",
                "sdk.logic.MapsLogic", "sdk.logic.StatsLogic", "sdk.logic.URLContentsListLogic", "sdk.logic.WifiLogic"};
        java.util.List<java.lang.reflect.Field> singletons = new java.util.ArrayList<>();
        for (String name : classes) {
            java.lang.reflect.Field f = Class.forName("com.jalmetix.jalmetixSDK." + name).getDeclaredField("instance");
            f.setAccessible(true);
            singletons.add(f);
            // The SDK's timers are threads that would act on the next test's app
            Object instance = f.get(null);
            for (java.lang.reflect.Field t : f.getType().getDeclaredFields()) {
                if (instance != null && t.getType() == java.util.Timer.class) {
                    t.setAccessible(true);
                    java.util.Timer timer = (java.util.Timer) t.get(instance);
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
        // A timer step or a background task still running ends before the instances go
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline && (((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-")
                && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)))) {
            Thread.sleep(10);
        }
        for (java.lang.reflect.Field f : singletons) {
            f.set(null, null);
        }
        // The file provider caches its folders, which are each test's own, in a static map
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /**
     * The app's next start in a new process: the stored settings stay, the SDK's state goes, and the
     * Application starts the SDK again (storage is granted by now). Image downloads end first: the next
     * start would load an image still missing twice (the welcome content from the cache and from the
     * settings), and APILogic.staggedFile drops the second load.
     */
    protected void restartProcess() throws Exception {
        assertTrue(imagesDownloaded());
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Launches MainActivity as the launcher does; Android creates the manifest's providers first. */
    protected MainActivity launch() {
        return launch(null);
    }

    /** Launches MainActivity with the given intent (a notification tap, a link), or as the launcher does. */
    protected MainActivity launch(android.content.Intent intent) {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.jalmetix.jalmetix.FacebookInitProvider");
        // Every phone has its ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00a1b2c3d4e5");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.jalmetix.jalmetixSDK.R.id.content_frame);
    }

    /**
     * A first start (storage allowed, settings from the server), then a device that the stub server
     * knows (501), and its next start, past the welcome content, on the bottom bar.
     */
    protected MainActivity signedInStart() throws Exception {
        return signedInStart(501L);
    }

    protected MainActivity signedInStart(long deviceID) throws Exception {
        launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> Main.shared().sidebarItems != null));
        Main.shared().deviceID = deviceID;
        Main.saveOfflineDevice();
        restartProcess();
        MainActivity activity = launchPastWelcomeContent();
        assertTrue(idleUntil(() -> shown(activity) instanceof BottomBarFragment));
        return activity;
    }

    /** Launches MainActivity; when the start shows the welcome content, the user taps its Next. */
    protected MainActivity launchPastWelcomeContent() {
        MainActivity activity = launch();
        assertTrue(idleUntil(() -> !(shown(activity) instanceof LoadingFragment)));
        if (shown(activity) instanceof WelcomeContentFragment) {
            tapWelcomeContentNext(activity);
        }
        return activity;
    }

    /**
     * The welcome content's Next, which acts on the press, once the content shows and the user has read
     * it (a shown content keeps others out for 3 s, ContentLogic.protectContent).
     */
    protected static void tapWelcomeContentNext(MainActivity activity) {
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeContentFragment && shown(activity).getView() != null
                && !Main.shared().isContentProtected));
        shown(activity).requireView().findViewById(com.jalmetix.jalmetix.R.id.nextBtn)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user answers the system's storage prompt, which covers the activity meanwhile; Android hands
     * in the answer and resumes the activity in one step.
     */
    protected void answerStoragePrompt(boolean allow) {
        controller.pause();
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BSKAppLogic.IO_PERMISSIONS);
        }
        answerLastPermissionRequest(allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        controller.resume();
    }

    /** The system's answer to the app's last permission request, handed in as Android does it (which ends that request). */
    protected ShadowActivity.PermissionsRequest answerLastPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        android.content.Intent answer = new android.content.Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                android.app.Activity.RESULT_OK, answer);
        return asked;
    }

    /**
     * Runs the looper until the app's image downloads end: a content shows once its images are in, and
     * a second load of an image still downloading is dropped (APILogic.staggedFile).
     */
    protected static boolean imagesDownloaded() throws Exception {
        java.lang.reflect.Field downloading = com.jalmetix.jalmetixSDK.sdk.API.APIClient.class.getDeclaredField("downloadingUrls");
        downloading.setAccessible(true);
        java.util.Set<?> urls = (java.util.Set<?>) downloading.get(com.jalmetix.jalmetixSDK.sdk.API.APIClient.shared());
        return idleUntil(urls::isEmpty);
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on it). */
    protected static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
