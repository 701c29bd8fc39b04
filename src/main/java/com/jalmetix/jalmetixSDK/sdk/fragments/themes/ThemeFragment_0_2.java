/*
 * Combines the content image with an inline YouTube player for the content's video ID.
 * setupThemeLogic picks a host layout: the fragment's own youtube_container in SDK builds, or the
 * bottom bar delegate's part-screen layout otherwise. It then adds the player, ties it to the main
 * activity's lifecycle and loads the video once ready, publishing the player in FlowLogic.
 * Entering or leaving full screen switches the activity orientation and installs or clears the
 * shared back-press handler. onDestroyView hides, pauses, releases and empties what setup created.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;

public class ThemeFragment_0_2 extends ThemeFragmentBase {

  /**
   * Created only when the content has a YouTube ID; detached and released in onDestroyView.
   */
  private YouTubePlayerView _youtubePlayerView;
  /**
   * Host layout for the player; in native-app builds it comes from the bottom bar delegate, so
   * teardown hides and empties it explicitly.
   */
  private LinearLayout _layout;
  /**
   * Measured player height, copied onto the fragment's youtube_container by refreshDummyHeight.
   */
  private int _height;
  private View _container;

  @Override public String layoutThemeID() {
    return "0_2";
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void setupThemeLogic(View container) {

    if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
      return;
    }

    _container = container;

    String youtubeID =
        Main.shared().currentProcess.content.contentLang().youtubeVideoID;
    DebugLog.i("youtubeID: " + youtubeID);
    if (youtubeID != null) {
      _youtubePlayerView = new YouTubePlayerView(getActivity());

      if (WLSConfig.BSKIS_SDK) {
        // BSKSDK
        _layout = ((LinearLayout) container.findViewById(R.id.youtube_container));
      } else {
        // NATIVE APP
        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
          _layout = FlowLogic.shared().bottomBarFragmentDelegate.getPartScreenVideoLayout();
          // In native-app builds the player sits in the delegate's layout, so after the first
          // layout pass the fragment's own youtube_container is given the player's measured
          // height. The listener removes itself, so this runs once.
          _youtubePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                  _height = _youtubePlayerView.getMeasuredHeight();
                  refreshDummyHeight();
                  _youtubePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
              });
        }
      }

      // With no host layout (SDK view missing, or native build without a delegate) nothing is
      // attached and no listeners or initialization follow.
      if (_layout == null) {
        return;
      }

      _layout.addView(_youtubePlayerView);
      _layout.setVisibility(View.VISIBLE);

      //noinspection ConstantConditions
      FlowLogic.shared().BSK_mainActivity.getLifecycle().addObserver(_youtubePlayerView);

      // Automatic initialization is off, so the player starts only through the explicit initialize
      // call below.
      _youtubePlayerView.setEnableAutomaticInitialization(false);


      // Full Screen listener
      _youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
        @Override public void onYouTubePlayerEnterFullScreen() {
          FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
              ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          // While in full screen, a back press restores portrait, clears this handler and leaves
          // full screen.
          FlowLogic.shared().fsVideoBackPressedListener = new CTABackPressedListener() {
            @Override public Boolean onBackPressed() {
              FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
                  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              FlowLogic.shared().fsVideoBackPressedListener = null;
              _youtubePlayerView.exitFullScreen();
              return false;
            }
          };
        }

        // Any exit from full screen also clears the handler and restores portrait, matching the
        // back-press path.
        @Override public void onYouTubePlayerExitFullScreen() {
          FlowLogic.shared().fsVideoBackPressedListener = null;
          FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(
              ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      });

      // initialize with a player listener
      _youtubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                                      // The ready player is stored in FlowLogic so onDestroyView
                                      // can pause it, then the video starts at 0 seconds.
                                      @Override public void onReady(YouTubePlayer youTubePlayer) {
                                        super.onReady(youTubePlayer);

                                        DebugLog.d("youtubeplayer initialzed");

                                        FlowLogic.shared().youTubePlayer = youTubePlayer;
                                        youTubePlayer.loadVideo(youtubeID, 0);
                                      }
                                    }
          , true);

    }
  }

  /**
   * Same image-or-placeholder logic as theme 0, without the minimum-height adjustment.
   */
  @Override public void setupThemeUI(View container) {

    if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
      return;
    }

    _container = container;

    File img = Main.getCurrentContentImgFile();
    DebugLog.i("ImageFile = " + img);
    if (img == null || !Base.setImageFileForID(container, R.id.contentIV, img)) {
      Base.setImageDrawableForID(container, R.id.contentIV, R.drawable.theme_0_no_img);
      ((TextView) container.findViewById(R.id.noImgInfo)).setVisibility(View.VISIBLE);
    }
  }

  @Override public void refreshContent() {
  }

  /**
   * Replaces youtube_container's layout params with full-width RelativeLayout params of height
   * _height. It is called only from the one-shot layout listener, so _height is already measured.
   */
  private void refreshDummyHeight() {
    LinearLayout dummy = _container.findViewById(R.id.youtube_container);

    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, _height);

    dummy.setLayoutParams(params);
  }

  /**
   * Teardown order: hide the host, pause the shared player, detach the view from the activity
   * lifecycle and release it, then remove the player view from the host.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    if (_layout != null) {
      _layout.setVisibility(View.GONE);
    }
    if (FlowLogic.shared().youTubePlayer != null) {
      FlowLogic.shared().youTubePlayer.pause();
    }
    if (_youtubePlayerView != null) {
      //noinspection ConstantConditions
      FlowLogic.shared().BSK_mainActivity.getLifecycle().removeObserver(_youtubePlayerView);
      _youtubePlayerView.release();
    }
    if (_layout != null) {
      _layout.removeAllViews();
    }
  }
}
