/*
 * Shows a text-only content screen and embeds a YouTube player for the content's video id.
 * setupThemeUI fills and styles title, subtitle and text. setupThemeLogic creates the player,
 * attaches it to a host layout and ties it to the main activity's lifecycle. It also handles
 * fullscreen orientation and back presses, and loads the video once the player is ready. The ready
 * player is published on FlowLogic so onDestroyView can pause it before releasing the view and
 * emptying the host.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.mustafaferhan.debuglog.DebugLog;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class ThemeFragment_3_2 extends ThemeFragmentBase {

    /**
     * Created in setupThemeLogic; it stays null when content or the video id is missing, which
     * onDestroyView checks.
     */
    private YouTubePlayerView _youtubePlayerView;
    /**
     * Host for the player: this fragment's youtube_container when WLSConfig.BSKIS_SDK is set,
     * otherwise the layout from the bottom bar delegate; while null, the player is never attached.
     */
    private LinearLayout _layout;
    /**
     * Root view kept so refreshDummyHeight can find youtube_container after layout.
     */
    private View _container;

    /**
     * Player height in pixels, as measured by the one-shot layout listener.
     */
    private int _height;

    @Override
    public String layoutThemeID() {
        return "3_2";
    }


    @Override
    public void setupThemeUI(View v) {
        if (Main.shared().currentProcess == null ||
            Main.shared().currentProcess.content == null)
        {
            return;
        }
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if ( cl == null) return;

        TextView t;
        t = (TextView)v.findViewById(R.id.titleTV);
        t.setText(cl.title);

        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setText(cl.subtitle);

        t = (TextView)v.findViewById(R.id.textTV);
        t.setText(cl.text);


        // type face

        t = (TextView)v.findViewById(R.id.titleTV);
        t.setTypeface( Main.font_Black);
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setTypeface(Main.font_Black);
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.textTV);
        t.setTypeface(Main.font_Light);
        t.setTextSize(16);

        _container = v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setupThemeLogic(final View v) {
        if (Main.shared().currentProcess == null ||
            Main.shared().currentProcess.content == null)
        {
            return;
        }
        // Must be set before the layout listener can fire, since refreshDummyHeight reads it.
        _container = v;
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if (cl == null)
            return;

        final String youtubeID = cl.youtubeVideoID;
         DebugLog.i("youtubeID: " + youtubeID);

                // No video id means no player is created or attached.
                if(youtubeID == null)
                    return ;

                // The Player

                _youtubePlayerView = new YouTubePlayerView(getActivity());

                     // In this mode the player sits in the fragment's own container and no
                     // placeholder resizing is set up.
                     if(WLSConfig.BSKIS_SDK)  {
                        _layout = v.findViewById(R.id.youtube_container);
                    }
                else {
                    // Without a delegate, _layout stays null and the method returns below without
                    // attaching the player.
                    if(FlowLogic.shared().bottomBarFragmentDelegate != null) {
                        _layout = FlowLogic.shared().bottomBarFragmentDelegate.getPartScreenVideoLayout();

                        //Note: refresh layout with real video height
                        _youtubePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The first layout pass gives the real player height; for
                                    // example, 608 px makes youtube_container 608 px tall to match
                                    // the player hosted by the bottom bar.
                                    _height = _youtubePlayerView.getMeasuredHeight();
                                    refreshDummyHeight();
                                    // We have to remove observer otherwise method is called always
                                    _youtubePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                    }

                }

                      // With no host layout the method stops here, before the lifecycle observer,
                      // fullscreen listener and initialization are set up.
                      if(_layout == null) return;
                    _layout.addView(_youtubePlayerView);
                    _layout.setVisibility(View.VISIBLE);


        // tie the player to the activity lifecycle
        FlowLogic.shared().BSK_mainActivity.getLifecycle().addObserver(_youtubePlayerView);

        // The library allows the manual initialize call below only when automatic initialization
        // is off; the view still follows the activity lifecycle through the observer added just
        // above.
        _youtubePlayerView.setEnableAutomaticInitialization(false);


        // Fullscreen switches the activity to landscape and installs a back-press handler. Both a
        // back press and a normal exit restore portrait and clear that handler, so it never
        // outlives fullscreen.
        _youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {

           @Override
            public void onYouTubePlayerEnterFullScreen() {

                FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

               // back press leaves fullscreen and restores portrait
               FlowLogic.shared().fsVideoBackPressedListener = new CTABackPressedListener() {
                   @Override
                   public Boolean onBackPressed() {
                       // Restores portrait, removes itself from FlowLogic and then leaves
                       // fullscreen on the player.
                       FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                       FlowLogic.shared().fsVideoBackPressedListener = null;
                       _youtubePlayerView.exitFullScreen();
                       return false;
                   }
               };
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {

                FlowLogic.shared().fsVideoBackPressedListener = null;
                FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        });

               // true lets the library handle network events; onReady publishes the player on
               // FlowLogic for onDestroyView and starts the video from 0 seconds.
               _youtubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                   @Override
                   public void onReady(YouTubePlayer youTubePlayer) {
                       super.onReady(youTubePlayer);
                       DebugLog.d("youtubeplayer initialzed");
                       FlowLogic.shared().youTubePlayer = youTubePlayer;
                      youTubePlayer.loadVideo(youtubeID, 0);
                   }

               }, true);


    }

    /**
     * Replaces the placeholder's layout params with RelativeLayout params of full width and
     * _height, so youtube_container's parent must be a RelativeLayout; any earlier rules or
     * margins on it are lost.
     */
    private void refreshDummyHeight() {
        LinearLayout container = _container.findViewById(R.id.youtube_container);
        container.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                _height));
    }

    /**
     * Teardown order: hide the host, pause the shared player, unhook and release the view, then
     * remove it from the host. The host may come from the bottom bar, so this step keeps it from
     * holding a released player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(_layout != null)
          _layout.setVisibility(View.GONE);

        if(FlowLogic.shared().youTubePlayer != null)
          FlowLogic.shared().youTubePlayer.pause();

        if(_youtubePlayerView != null) {
          FlowLogic.shared().BSK_mainActivity.getLifecycle().removeObserver(_youtubePlayerView);
          _youtubePlayerView.release();
        }
        if(_layout != null)
          _layout.removeAllViews();
    }

    /**
     * Does nothing; content is bound in setupThemeUI and setupThemeLogic.
     */
    @Override
    public void refreshContent() {

    }

}
