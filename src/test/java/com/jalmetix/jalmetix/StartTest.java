package com.jalmetix.jalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.fragments.main_fragments.LoadingFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheSdkAndShowsLoading() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof JalmetixApplication);
        assertEquals(RuntimeEnvironment.getApplication(), FlowLogic.shared().BSK_app);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(com.jalmetix.jalmetixSDK.R.id.content_frame);
        assertTrue(shown instanceof LoadingFragment);
    }
}
