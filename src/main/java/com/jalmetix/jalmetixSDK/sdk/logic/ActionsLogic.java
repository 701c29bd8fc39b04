/*
 * Turns the call-to-action records attached to content into on-screen behaviour. The two setup
 * methods walk a CTA list and handle each entry by type. Type 3 is bound to one or two styled
 * buttons in the given container. During content setup, type 1 runs at once and type 2 makes a
 * view tappable. Every listener ends in playAction, which switches on the action type to start an
 * intent, play audio, show a YouTube video in landscape, add a profile or display a URL, and then
 * saves a stats event if analytics are on. The FlowLogic singleton supplies the media player, main
 * activity, back-press hook and current screen that these paths read and replace.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_profile;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.CTACallModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.List;

public class ActionsLogic {
    //region Singleton
    private static ActionsLogic instance = null;

    private ActionsLogic () {
    }

    /**
     * Creates the single instance on first use; being synchronized, concurrent first calls cannot
     * build two instances.
     */
    public static synchronized ActionsLogic shared() {
        if (instance == null) {
            instance = new ActionsLogic();
        }

        return instance;
    }
    //endregion

    protected static final String TAG = "ActionsLogic";

    /**
     * Holds the container from the most recent setup call; each setup call overwrites it.
     */
    private View _container;

    /**
     * Only CTAs of type 3 are used. The first one fills both the primary cta_0_btn and the small
     * cta_1_btn and shows the single-button row. Each later one is bound to cta_2_btn, hides the
     * single row and shows the double row. Example: types [3,1,3] give buttons 0 and 1 from the
     * first entry, skip the 1, then bind button 2 from the second 3 and switch to the double
     * layout. A null or empty list does nothing.
     */
    public void setupButtonActionsForCTAs(Context ctx, List<CTACallModel> arrCTAs, View container) {
        _container = container;

        if (arrCTAs != null && arrCTAs.size() > 0) {
            int totalCount = 0;
            for (CTACallModel cta : arrCTAs) {
                if (cta.type != 3) continue;

                if (totalCount == 0) {
                    LinearLayout singleBtnView = container.findViewById(R.id.cta_single_btn_view);
                    // If the single row is missing, totalCount stays 0, so the next type-3 CTA is
                    // tried again as the first one.
                    if (singleBtnView == null) continue;

                    setupActionButton(ctx, container, cta, R.id.cta_0_btn, true, null);
                    setupActionButton(ctx, container, cta, R.id.cta_1_btn, false, null);

                    singleBtnView.setVisibility(View.VISIBLE);

                    // Only the first bound CTA raises the counter, so each later type-3 CTA goes
                    // to the else branch and rebinds cta_2_btn; the last one in the list wins.
                    totalCount++;
                } else {
                    LinearLayout singleBtnView = container.findViewById(R.id.cta_single_btn_view);
                    if (singleBtnView == null) continue;

                    setupActionButton(ctx, container, cta, R.id.cta_2_btn, false, null);

                    singleBtnView.setVisibility(View.GONE);

                    LinearLayout doubleBtnView = container.findViewById(R.id.cta_double_btn_view);
                    doubleBtnView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Uses the same button layout as setupButtonActionsForCTAs for type 3, but every listener also
     * carries the content so that analytics can attribute the event. Type 1 runs its action
     * immediately with isLaunchActionURL true. Type 2 turns the whole R.id.view into a tap target
     * for its action. Other types are ignored.
     */
    public void setupActionsForContent(Context ctx, ContentModel content, View container) {
        _container = container;
        if (content != null && content.contentLang() != null) {
            ContentLangModel contentLang = content.contentLang();

            if (contentLang.CTAs != null && contentLang.CTAs.size() > 0) {
                int totalCount = 0;

                for (CTACallModel cta : contentLang.CTAs) {
                    switch (cta.type) {
                        case 3: {
                            if (totalCount == 0) {
                                LinearLayout singleBtnView = container.findViewById(R.id.cta_single_btn_view);
                                // Inside the switch, continue still applies to the for loop and
                                // skips to the next CTA.
                                if (singleBtnView == null) continue;

                                setupActionButton(ctx, container, cta, R.id.cta_0_btn, true, content);
                                setupActionButton(ctx, container, cta, R.id.cta_1_btn, false, content);

                                singleBtnView.setVisibility(View.VISIBLE);

                                totalCount++;
                            } else {
                                LinearLayout singleBtnView = container.findViewById(R.id.cta_single_btn_view);
                                if (singleBtnView == null) continue;

                                setupActionButton(ctx, container, cta, R.id.cta_2_btn, false, content);

                                singleBtnView.setVisibility(View.GONE);

                                LinearLayout doubleBtnView = container.findViewById(R.id.cta_double_btn_view);
                                doubleBtnView.setVisibility(View.VISIBLE);
                            }
                        } break;

                        case 1: {
                            // Runs during setup rather than on a tap, so a type-1 CTA fires as
                            // soon as the content is set up.
                            playAction(ctx, cta.action, true, content);
                        }break;
                        case 2: {
                            View view = container.findViewById(R.id.view);
                            view.setOnClickListener(getOnClickListenerForAction(ctx, cta.action, content));
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Finds the button, wires it to playAction and styles it from the CTA's style map. The title
     * entry sets the text, and the numeric color entry picks a drawable named buttons_<color> for
     * a primary button and buttons_<color>_small otherwise. Example: color "4" gives buttons_4 for
     * the primary button and buttons_4_small for the others.
     */
    private void setupActionButton(Context ctx,
                                   View container,
                                   CTACallModel cta,
                                   int buttonId,
                                   Boolean primary,
                                   ContentModel content) {

        HighlightButton btn = container.findViewById(buttonId);
        if (btn == null) return;

        btn.setOnClickListener(getOnClickListenerForAction(ctx, cta.action, content));

        btn.setText(cta.style.get("title"));

        // Integer.parseInt throws NumberFormatException when the color entry is absent or not an
        // integer, and nothing here catches it.
        int colorId = Integer.parseInt(cta.style.get("color"));
        // The main activity's package name is needed to resolve the drawable. Without it,
        // background, text colour and font are left as laid out, but the text and click listener
        // are still set.
        if (FlowLogic.shared().BSK_mainActivity != null) {

            String drawableName = "buttons_" + colorId + (primary ? "" : "_small");
            // getIdentifier returns 0 when no drawable has that name.
            int resourceId = container.getResources().getIdentifier(drawableName,
                    "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());

            btn.setBackgroundResource(resourceId);
            btn.setTextColor(Color.WHITE);
            btn.setTypeface(Main.font_Regular);
        }
    }

    //region Play Action
    public void playAction(Context ctx, CTAActionModel action, ContentModel contentModel) {
        // The tap path passes isLaunchActionURL false, so a type-11 URL is recorded as not coming
        // from a launch action.
        playAction(ctx, action, false, contentModel);
    }

    /**
     * Dispatches on action.type, and each handled type takes its argument from params.get(0),
     * except type 2, which plays action.assetFile. Unhandled types do nothing here. Like the early
     * breaks in types 9 and 11, they still reach the analytics step at the end.
     */
    public void playAction(Context ctx, CTAActionModel action, Boolean isLaunchActionURL, ContentModel contentModel) {
        switch (action.type) {
            case 1: {
                String urlString = action.params.get(0);
                if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
                    urlString = "http://" + urlString;

                Uri webpage = Uri.parse(urlString);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                ctx.startActivity(intent);
            } break;
            case 3: {
                // Builds a geo map-search URI. Uri.encode is told to keep spaces and commas, so
                // only other special characters in the address are percent-encoded.
                String destination = "geo:0,0?z=12&q=" + Uri.encode(action.params.get(0), " ,");
                Uri webpage = Uri.parse(destination);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                ctx.startActivity(intent);
            } break;
            case 4: {
                String phoneNumber = "tel:" + action.params.get(0);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));

                ctx.startActivity(dialIntent);
            } break;
            case 5: {
                String mailTo = "mailto:" + action.params.get(0);
                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailTo));
                ctx.startActivity(emailIntent);
            } break;
            case 2: {
                try {
                    // A clip that is already playing is not interrupted. The new request is
                    // dropped, and because this returns, no analytics event is saved for it.
                    if (FlowLogic.shared().mediaPlayer.isPlaying()) return;
                    // MediaPlayer accepts setDataSource only in its idle state, which is why the
                    // completion listener swaps in a fresh player.
                    FlowLogic.shared().mediaPlayer.setDataSource(ctx, Uri.parse(action.assetFile.getAbsolutePath()));
                    FlowLogic.shared().mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    FlowLogic.shared().mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The finished player is released and replaced in FlowLogic, so the
                            // next type-2 action starts from an idle player.
                            mp.release();
                            FlowLogic.shared().mediaPlayer = new MediaPlayer();
                        }
                    });

                    // Preparation happens asynchronously, and playback starts in onPrepared above.
                    FlowLogic.shared().mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    // Any failure here, such as a wrong player state or an unreadable file, is
                    // only printed; the code then breaks and goes on to the analytics step.
                    e.printStackTrace();
                }
            } break;
            case 9: {
                // Videos are not shown on the welcome screen; break skips straight to the
                // analytics step.
                if ( FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) break;

                final String videoID = action.params.get(0);
                if (videoID != null) {

                    YouTubePlayerView youTubePlayerView = new YouTubePlayerView(ctx);

                    LinearLayout container = null;

                    // In SDK mode the video host is looked up in the activity passed as ctx.
                    // Otherwise the bottom-bar delegate provides a full-screen layout, and without
                    // a delegate nothing is shown.
                    if (WLSConfig.BSKIS_SDK) {
                        Activity activity = (Activity) ctx;
                        container = activity.findViewById(R.id.youtube_action_container);
                    } else {
                        if (FlowLogic.shared().bottomBarFragmentDelegate == null) break;

                        container = FlowLogic.shared().bottomBarFragmentDelegate.getFullScreenVideoLayout();
                    }

                    if (container == null) break;

                    // While the video is up, the back button exits full screen, which runs the
                    // cleanup in the exit listener below.
                    FlowLogic.shared().ctaBackPressedListener = new CTABackPressedListener() {
                        @Override
                        public Boolean onBackPressed() {
                            youTubePlayerView.exitFullScreen();
                            return true;
                        }
                    };

                    container.addView(youTubePlayerView);

                    // The player view follows the main activity's lifecycle until the exit
                    // listener removes it again.
                    FlowLogic.shared().BSK_mainActivity.getLifecycle().addObserver(youTubePlayerView);

                    container.setVisibility(View.VISIBLE);

                    // Here ctx must be an Activity in both modes, because the orientation is
                    // forced to landscape on it.
                    Activity activity = (Activity) ctx;

                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    // Automatic initialisation is turned off so that the explicit initialize call
                    // below, with its ready listener, sets up the player.
                    youTubePlayerView.setEnableAutomaticInitialization(false);

                    final LinearLayout videoContainer = container;

                    youTubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
                        @Override
                        public void onYouTubePlayerEnterFullScreen() { }

                        @Override
                        public void onYouTubePlayerExitFullScreen() {
                            videoContainer.setVisibility(View.GONE);

                            if (FlowLogic.shared().youTubePlayer != null) {
                                // pause the playing youtube video
                                FlowLogic.shared().youTubePlayer.pause();
                            }

                            FlowLogic.shared().BSK_mainActivity.getLifecycle().removeObserver(youTubePlayerView);
                            youTubePlayerView.release();

                            videoContainer.removeAllViews();

                            FlowLogic.shared().ctaBackPressedListener = null;

                            FlowLogic.shared().BSK_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    });

                    // On ready, the player is stored in FlowLogic so that exit can pause it, then
                    // goes full screen and loads the video from 0 seconds. The true argument asks
                    // the library to handle network changes.
                    youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady(YouTubePlayer youTubePlayer) {
                            super.onReady(youTubePlayer);
                            FlowLogic.shared().youTubePlayer = youTubePlayer;
                            youTubePlayerView.enterFullScreen();
                            youTubePlayer.loadVideo(videoID, 0f);
                        }
                    }, true);
                }
            } break;
            case 12: {
                // params[0] must be a numeric profile id, since Long.parseLong throws otherwise.
                // If the profile screen is showing, it is rebuilt so that the added profile
                // appears.
                Main.addPendingProfileToProfilesList(Long.parseLong(action.params.get(0)));

                if (FlowLogic.shared().currentFragment != null) {
                    // Compares the exact class, so a subclass of ThemeFragment_profile would not
                    // be refreshed.
                    if (FlowLogic.shared().currentFragment.getClass() == ThemeFragment_profile.class) {
                        ((ThemeFragment_profile)FlowLogic.shared().currentFragment).setupThemeUI(null);
                    }
                }
            } break;
            case 7: {
                String appStoreLink = action.params.get(0);
                // Casts ctx to Activity, so this action needs an Activity context.
                Base.openGooglePlayLink((Activity)ctx, appStoreLink);
            } break;
            case 11: {
                if ( FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) break;

                String urlString = action.params.get(0);
                if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
                    urlString = "http://" + urlString;

                // The launch flag is stored on Main before displayUrl is called, so the URL
                // display can tell how the page was opened.
                Main.shared().isLaunchActionURL = isLaunchActionURL;

                FlowLogic.shared().displayUrl(urlString);
            } break;
        }

        // Actions that leave the switch are logged only when analytics are on and the action has a
        // non-empty event name.
        if (Main.shared().collectAnalytics) {
            if (action.eventName != null && !action.eventName.isEmpty()) {
                APILogic.shared().saveStatsCTAEvents(contentModel, action.eventName);
            }
        }
    }

    /**
     * The listener captures the context, action and content at bind time, so a later tap uses the
     * values from setup.
     */
    private View.OnClickListener getOnClickListenerForAction(final Context ctx,
                                                         final CTAActionModel action,
                                                             final ContentModel content) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAction(ctx, action, content);
            }
        };
    }


    //endregion
}
