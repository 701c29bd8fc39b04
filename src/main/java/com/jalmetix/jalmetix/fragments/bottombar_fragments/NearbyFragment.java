/*
 * Shows a rotating radar while searching for nearby content, and switches the main activity to a
 * no-content screen after a set number of counted sweeps. A Timer runs one 50 ms task at a time;
 * each task steps the radar on the timer thread and schedules the next one, while the image
 * rotation and label text are posted to main-thread handlers. Resuming marks the screen as
 * current, resets the no-content count and starts the radar; pausing cancels the timer. On
 * creation the fragment registers itself as the flow logic's nearby delegate.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.NearbyDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class NearbyFragment extends FlowItemBaseFragment implements NearbyDelegate {

    protected static final String TAG = "NearbyFragment";
    private View _view;
    /**
     * While true, completed sweeps don't count toward the no-content switch. It is set through
     * noContentHoldStepping and cleared each time the radar starts.
     */
    private Boolean __noContentHoldStepping = false;
    private TextView __infoLabel;
    /**
     * The latest text is stored here and applied by a runnable on the handler's thread, so
     * updateInfoLabel can be called from the timer thread; if several posts pile up, each shows
     * the most recent text.
     */
    private String __infoLabelText = "";
    private final Handler __infoLabelHandler = new Handler();
    private final Runnable __infoLabelRunnable = new Runnable() {
        public void run() {
            __infoLabel.setText(__infoLabelText);
        }
    };

    private ImageView _radarImage;
    /**
     * Null means the radar is stopped. Each scheduled task compares its own timer against this
     * field, so tasks drop themselves once the timer is stopped or replaced.
     */
    private volatile Timer _radarTimer = null;
    private int _radar_steps = 60;
    private int _radar_step = 1;
    /**
     * Integer division: 360 / 60 = 6 degrees per step, so step 15 draws at 90 degrees. A step
     * count that doesn't divide 360 would lose the remainder.
     */
    private float _radar_angle = 360 / _radar_steps;
    /**
     * A sweep is counted when the step wraps from 60 back to 1. The count goes 1, 2, 3, and the
     * third counted sweep pushes it past 3 and triggers the switch, so at least 3 × 60 ticks of 50
     * ms, about 9 seconds, pass first.
     */
    private int _no_content_steps = 3;
    private int _no_content_step = 1;
    private final Handler _radarHandler = new Handler();
    private AnimationDrawable _frameAnimation;
    private final Runnable _radarRunnable = new Runnable() {

        @Override
        public void run() {
            // Do-not-disturb mode can begin between posting and running, so the check is repeated
            // here.
            if (Main.isDontDisturbMode()) return;

            _radarImage.setRotation(_radar_step * _radar_angle);
        }
    };

    public static NearbyFragment newInstance() {
        NearbyFragment fragment = new NearbyFragment();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.nearby, container, false);

        __infoLabel = (TextView) _view.findViewById(R.id.searchLabel);
        __infoLabel.setTypeface(Main.font_Regular);

        ((TextView) _view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);

        ((Button) _view.findViewById(R.id.enableBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.enableBtn)).setOnClickListener(new View.OnClickListener() {
            // The button is visible only in do-not-disturb mode (see startRadar). It opens profile
            // settings: in the app build through the main activity, with sub-bar index 2, and in
            // SDK builds through the SDK logic.
            @Override
            public void onClick(View view) {
                if (!WLSConfig.BSKIS_SDK) {
                    FlowLogic.shared().gotoSubBarItemIdx = 2;
                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).gotoProfileSettings();
                } else {
                    BSKMainActivityLogic.gotoProfileSettings();
                }
            }
        });

        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlowLogic.shared().nearbyDelegate = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here means no tick runs while the fragment is paused; onResume starts the radar
        // again.
        stopRadar();
        DebugLog.i("welcome on pause");
    }

    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY);
        super.onResume();

        if (Main.shared().firstView) {
            DebugLog.i("firstView");
            if (WLSConfig.BSKIS_SDK) {
            }
            Main.shared().firstView = false;
        }
        Main.shared().isSidebarOpen = false;

        // The count is reset before the radar starts, so each visit gets the full number of
        // sweeps.
        noContentResetStep();
        startRadar();
        Main.shared().isBasePending = false;
        // If a content switch was flagged while the screen was away, the fragment moves on to
        // content right after the radar starts, then clears the flag.
        if (FlowLogic.shared().isContentSwitching) {
            segueToContent();
            FlowLogic.shared().isContentSwitching = false;
        }
    }

    public void updateInfoLabel(String text) {
        __infoLabelText = text;
        __infoLabelHandler.post(__infoLabelRunnable);
    }

    /**
     * The three segue methods act only in the app build; in SDK builds they do nothing.
     */
    public void segueToContent() {
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }

    public void segueToURLContent() {
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToURLContent();
        }
    }

    public void segueToNoContent() {
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToNoContent();
        }
    }

    public void noContentResetStep() {
        _no_content_step = 1;
    }

    public void noContentHoldStepping(Boolean hold) {
        __noContentHoldStepping = hold;
    }

    // radar

    private void startRadar() {

        // A non-null timer means the radar is already running, so repeated resumes don't stack
        // timers. In do-not-disturb mode the method shows the disabled label, the enable button
        // and the off image, and returns without creating a timer.
        if (_radarTimer != null) return;

        __noContentHoldStepping = false;
        // The radar image is looked up in the activity, not in this fragment's view.
        _radarImage = (ImageView) getActivity().findViewById(R.id.radar);

        if (Main.isDontDisturbMode()) {
            updateInfoLabel(Base.localizedString("welcome_nearby_disabled"));

            _view.findViewById(R.id.enableBtn).setVisibility(View.VISIBLE);
            _view.findViewById(R.id.subtitleLabel).setVisibility(View.VISIBLE);

            _radarImage.setImageResource(R.drawable.radar_off);
            return;
        } else {
            updateInfoLabel(Base.localizedString("welcome_searching"));

            _view.findViewById(R.id.enableBtn).setVisibility(View.GONE);
            _view.findViewById(R.id.subtitleLabel).setVisibility(View.GONE);

            _radarImage.setImageResource(R.drawable.radar_on);
        }

        // Holding the fragment's lock keeps the new timer and its first task from interleaving
        // with stopRadar or a running task.
        synchronized (this) {
            _radarTimer = new Timer();
            radarSchedule();
        }
    }

    /**
     * Each call schedules one one-shot task 50 ms ahead; the chain continues only because
     * stepRadar calls this method again.
     */
    private synchronized void radarSchedule() {

        final Timer timer = _radarTimer;
        if (timer == null) return;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (NearbyFragment.this) {
                    // The task kept the timer that scheduled it; if that timer has since been
                    // stopped or replaced, the task returns without stepping.
                    if (timer != _radarTimer) return;
                    stepRadar();
                }
            }
        }, 50);
    }

    private void stepRadar() {

        // Leaving the nearby screen, or entering do-not-disturb mode, ends the chain: the timer is
        // stopped and no further tick is scheduled.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_NEARBY) {
            stopRadar();
            return;
        }

        if (Main.isDontDisturbMode()) {
            stopRadar();
            return;
        }

        // While the sidebar is open the step doesn't advance, but the rotation is still posted and
        // the next tick scheduled, so the radar holds its position.
        if (!Main.shared().isSidebarOpen) {
            _radar_step++;

            if (_radar_step > _radar_steps) {
                _radar_step = 1;
                // Sweeps that finish in background mode or while stepping is held don't count.
                if (!Main.shared().isBackgroundMode && !__noContentHoldStepping) {
                    _no_content_step++;
                    if (_no_content_step > _no_content_steps) {
                        _no_content_step = 1;

                        // Returns without posting a rotation or scheduling another tick.
                        segueToNoContent();
                        return;
                    }
                }
            }
        }

        _radarHandler.post(_radarRunnable);

        radarSchedule();
    }

    /**
     * Cancelling and nulling the timer under the lock makes any pending task see a mismatch and
     * skip its step.
     */
    private synchronized void stopRadar() {
        if (_radarTimer != null) {
            _radarTimer.cancel();
            _radarTimer = null;
        }
    }
}
