/*
 * Plays the content's YouTube video as a full-screen landscape preview. setupThemeLogic installs a
 * back handler and picks a host layout: its own youtube_container in SDK builds, the delegate's
 * full-screen layout otherwise. It attaches the player, forces landscape and enters full screen as
 * soon as the player is ready. Leaving full screen is the single teardown path. It hides and
 * empties the host, releases the player, clears shared FlowLogic state and returns to portrait.
 * Finally it asks the bottom bar delegate or the SDK delegate to close the preview.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class ThemeFragment_0_3 extends ThemeFragmentBase {

  private View _container;

  @Override public String layoutThemeID() {
    return "0_3";
  }

  @Override public void onResume() {

    super.onResume();

    // Landscape is reapplied on resume only while this fragment is FlowLogic's current fragment,
    // because the exit path sets portrait.
    if (FlowLogic.shared().currentFragment == this) {
      FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void refreshContent() {
  }

  /**
   * Returns without setup when there is no current process content; nothing is shown when the
   * content has no YouTube ID.
   */
  @Override public void setupThemeLogic(View container) {
    if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
      return;
    }

    _container = container;

    // FULLSCREEN VIDEO PREVIEW

    String youtubeID =
        Main.shared().currentProcess.content.contentLang().youtubeVideoID;
    DebugLog.i("youtubeID: " + youtubeID);
    if (youtubeID != null) {
      final YouTubePlayerView youtubePlayerView = new YouTubePlayerView(getActivity());

      // A back press calls protectContent(5) and leaves full screen; the teardown itself runs in
      // the exit listener below. The handler is set before the layout check and is cleared again
      // on the early return.
      FlowLogic.shared().fsVideoBackPressedListener = new CTABackPressedListener() {
        @Override public Boolean onBackPressed() {

          ContentLogic.shared().protectContent(5);
          youtubePlayerView.exitFullScreen();
          return true;
        }
      };

      LinearLayout layout = null;

      if (WLSConfig.BSKIS_SDK) {
        // BSKSDK
        layout = ((LinearLayout) container.findViewById(R.id.youtube_container));
      } else {
        // NATIVE APP
        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
          // Without a bottom bar delegate, layout stays null and the early return below applies.
          layout = FlowLogic.shared().bottomBarFragmentDelegate.getFullScreenVideoLayout();
        }
      }

      if (layout == null) {
        FlowLogic.shared().fsVideoBackPressedListener = null;
        return;
      }

      layout.addView(youtubePlayerView);
      //noinspection ConstantConditions
      FlowLogic.shared().BSK_mainActivity.getLifecycle().addObserver(youtubePlayerView);
      // Orientation is forced to landscape at attach time, before the player is ready.
      layout.setVisibility(View.VISIBLE);
      FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

      youtubePlayerView.setEnableAutomaticInitialization(false);

      // Full Screen listener
      final LinearLayout finalLayout = layout;
      // Entering full screen needs no action; the exit callback does all the teardown.
      youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
        @Override public void onYouTubePlayerEnterFullScreen() {
        }

        @Override public void onYouTubePlayerExitFullScreen() {

          // Pauses the shared player, then releases the view before dropping its lifecycle
          // observer. It clears both the back handler and orientationChangingActionToPlay so no
          // full-screen state stays in FlowLogic.
          finalLayout.setVisibility(View.GONE);
          if (FlowLogic.shared().youTubePlayer != null) {
            FlowLogic.shared().youTubePlayer.pause();
          }
          youtubePlayerView.release();
          FlowLogic.shared().BSK_mainActivity.getLifecycle().removeObserver(youtubePlayerView);
          finalLayout.removeAllViews();
          FlowLogic.shared().fsVideoBackPressedListener = null;
          FlowLogic.shared().orientationChangingActionToPlay = null;
          FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
              ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

          // Native-app builds close through menu action -4 on the bottom bar delegate. SDK builds
          // call BSK_ShouldCloseContentPreview only if Main.hasBSKDelegateMethod reports it.
          if (!WLSConfig.BSKIS_SDK) {
            if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
              FlowLogic.shared().bottomBarFragmentDelegate.menuItemTappedByActionId(-4);
            }
          } else {
            // BSKSDK
            if (Main.hasBSKDelegateMethod("BSK_ShouldCloseContentPreview")) {
              JalmetixSDK.shared().delegate.BSK_ShouldCloseContentPreview();
            }
          }
        }
      });

      // initialize with a player listener
      youtubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                                      // Full screen is entered as soon as the player is ready,
                                      // before the video loads from 0 seconds. The player is also
                                      // stored in FlowLogic so the exit callback can pause it.
                                      @Override public void onReady(YouTubePlayer youTubePlayer) {
                                        super.onReady(youTubePlayer);

                                        DebugLog.d("youtubeplayer initialzed");

                                        FlowLogic.shared().youTubePlayer = youTubePlayer;
                                        youtubePlayerView.enterFullScreen();
                                        youTubePlayer.loadVideo(youtubeID, 0);
                                      }
                                    }
          , true);
    }
  }
}
