/*
 * Checks that launching MainActivity under Robolectric hands the application to FlowLogic and
 * shows LoadingFragment, that a new device is routed to the welcome flow and a saved one to the
 * bottom bar, and that settings fetched from the stub server are read back from the cache after a
 * restart with no server. Only the first test leaves the storage prompt unanswered and sees
 * LoadingFragment. The others answer it, and restartProcess lets the second start read what the
 * first one saved.
 */
package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.LoadingFragment;
import com.jalmetix.jalmetix.fragments.main_fragments.WelcomeFlowFragment;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start and routing, settings from the server and the offline cache. */
public class StartTest extends AppTestBase {


    @Test
    public void launcherStartsTheSdkAndShowsLoading() {
        MainActivity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof JalmetixApplication);
        assertEquals(RuntimeEnvironment.getApplication(), FlowLogic.shared().BSK_app);
        assertTrue(shown(activity) instanceof LoadingFragment);
    }

    @Test
    public void newUserGoesToTheWelcomeFlowAndAKnownDeviceToTheBottomBar() throws Exception {
        MainActivity activity = launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> shown(activity) instanceof WelcomeFlowFragment));
        assertEquals(13, FlowLogic.shared().current_screen);

        // A device known from an earlier sign-in
        Main.shared().deviceID = 1001L;
        // The saved device 1001 is what lets the restarted process route past the welcome flow to
        // the bottom bar.
        Main.saveOfflineDevice();
        restartProcess();
        MainActivity again = launchPastWelcomeContent();
        assertTrue(idleUntil(() -> shown(again) instanceof BottomBarFragment));
    }

    @Test
    public void settingsFromTheServerAreKeptForTheNextStartOffline() throws Exception {
        launch();
        answerStoragePrompt(true);
        assertTrue(idleUntil(() -> Main.shared().sidebarItems != null && Main.shared().layoutConfigs != null));
        // Sidebar items have no server list to compare with, so their count before the restart is
        // the reference for after it.
        int items = Main.shared().sidebarItems.length;
        assertEquals(server.data("categories").size(), Main.shared().categories.length);
        assertTrue(Main.hasModule("beacon"));
        assertNotNull(Main.shared().welcomeContent);

        // Next start with no server: all of it comes from the cache
        String url = System.getProperty("bsk.api.url");
        // A loopback address where the stub server is not listening, so the restarted app cannot
        // fetch and must fill every field from its cache.
        System.setProperty("bsk.api.url", "http://127.0.0.1:9");
        try {
            restartProcess();
            assertEquals(items, Main.shared().sidebarItems.length);
            assertEquals(server.data("categories").size(), Main.shared().categories.length);
            assertEquals(server.data("layouts").size(), Main.shared().layoutConfigs.length);
            assertTrue(Main.hasModule("beacon"));
            assertNotNull(Main.shared().welcomeContent.contentLang().title);
            assertFalse(Main.shared().labeledContents.length == 0);
        } finally {
            // Restored in finally so that later tests in the same JVM reach the stub server again
            // even when an assertion above fails.
            System.setProperty("bsk.api.url", url);
        }
    }
}
