/*
 * Renders a coupon screen for the current process's content: an image or placeholder, a redeem
 * button whose state follows the process loyalty, an optional PIN confirmation overlay, a
 * verification line with the device ID, and a terms button. setupThemeUI reads everything from
 * Main.shared().currentProcess and keeps the view, so that refreshContent can rerun setupThemeUI
 * on the main looper. Redeeming calls APILogic.addLoyaltyPoints with one point and sets
 * _isRedeeming. A refresh that still sees zero points then keeps showing the progress bar. Once
 * the points are 1 or more, the flag is cleared and the button is dimmed and inert.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

public class ThemeFragment_6_1 extends ThemeFragmentBase {

    @Override
    public String layoutThemeID() {
        return "6_1";
    }

    /**
     * Bound to the application's main looper, so refreshContent may be called from any thread
     * while the UI work still runs on the main thread.
     */
    private final Handler __refreshHandler = new Handler(BSKAppLogic.getContext().getMainLooper());
    private final Runnable __refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The view is null until setupThemeUI has passed its guards at least once, so a
            // refresh posted before then does nothing.
            if (__selfView != null){
                setupThemeUI(__selfView);
            }
        }
    };
    @Override
    public void refreshContent() {
        // Posting instead of calling directly defers the rebuild to the main thread's queue.
        __refreshHandler.post(__refreshRunnable);
    }

    private View __selfView;
    @Override
    public void setupThemeUI(View mainView) {
        // These early returns happen before __selfView is stored, so if the content or its
        // language is missing the view is not remembered and later refreshes keep using an earlier
        // view, or none.
        if (Main.shared().currentProcess == null) return;
        if (Main.shared().currentProcess.content == null) return;
        final ContentLangModel cLang = Main.shared().currentProcess.content.contentLang();
        if (cLang == null) return;

        __selfView = mainView;

        final File imgFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: coupon theme refresh");
        // The placeholder branch handles both a missing file and a file that
        // Base.setImageFileForID fails to set.
        if (imgFile != null && Base.setImageFileForID(mainView, R.id.contentIV, imgFile)) {
            mainView.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
        } else {
            Base.setImageDrawableForID(mainView, R.id.contentIV, R.drawable.theme_0_no_img);
            TextView noImgInfo = (TextView) mainView.findViewById(R.id.noImgInfo);
            noImgInfo.setVisibility(View.VISIBLE);
        }

        LinearLayout contentContainer = (LinearLayout) mainView.findViewById(R.id.content_container);

        DisplayMetrics displayMetrics = Base.displayMetrics(getActivity());
        // Keeps the content at least one screen tall minus the navigation bar. For example, a 1920
        // px screen with a 126 px bar gives a minimum height of 1794 px.
        contentContainer.setMinimumHeight(displayMetrics.heightPixels - Base.navigationBarHeight(getActivity()));

        final Button redeemBtn = (Button)mainView.findViewById(R.id.redeem_btn);
        redeemBtn.setTextColor(Color.WHITE);
        redeemBtn.setTypeface(Main.font_Regular);
        // The background drawable is looked up by name, built from the content's themeColor, so
        // each theme colour needs a matching buttons_ drawable.
        redeemBtn.setBackgroundResource(mainView.getResources().getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));

        final ProgressBar progress = (ProgressBar) mainView.findViewById(R.id.progressBar);

        // Looked up outside the loyalty branch because the font settings near the end of the
        // method apply to it in every state.
        final EditText pinConfirmTF = (EditText) mainView.findViewById(R.id.pinConfirmTF);

        /* Coupon states:
         --> no loyalty obj: hide redeem button and progress
         --> loyalty pending: show progress
         --> coupon not redeemed yet: redeem button active (optionally with PIN confirmation)
         --> coupon already redeemed: redeem button inactive
         */

        if (Main.shared().currentProcess.loyalty != null) {

            final LoyaltyModel currentLoyalty = Main.shared().currentProcess.loyalty;
            final ContentModel content = Main.shared().currentProcess.content;
            final SpotModel currentSpot = Main.shared().currentProcess.spot;
            if (currentSpot != null) {
                // Overwrites the shared spot object with the content's parent spot ID, type and
                // content, because this spot is what addLoyaltyPoints receives on redeem.
                currentSpot.ID = content.parentSpotID;
                currentSpot.type = content.parentSpotType;
                currentSpot.content = content;
            }

            DebugLog.i("LOG: currentLoyalty.id = " + currentLoyalty.ID + " points: " + currentLoyalty.points );

            // A pending loyalty takes precedence over type and points, so only the progress bar
            // shows.
            if (currentLoyalty.pending) {
                redeemBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else if (currentLoyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON && currentLoyalty.points == 0) {

                    // _isRedeeming persists across refreshes, so a rebuild that runs after a
                    // redeem request but before the points change keeps the progress bar instead
                    // of re-enabling the button.
                    if (_isRedeeming == false) {
                        redeemBtn.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    } else {
                        redeemBtn.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                    }

                    final RelativeLayout pinConfirmView = (RelativeLayout) mainView.findViewById(R.id.pinConfirmView);

                    // Only IME_ACTION_DONE is handled and consumed. Other editor actions return
                    // false so the default handling still applies.
                    pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                pinConfirmTF.clearFocus();

                                String pinCode = "";
                                UserModel pUser = Main.shared().currentProcess.content.user;
                                if (pUser != null) { pinCode = pUser.pinCode; };

                                // The comparison ignores case. A user that is null, or a PIN that
                                // is null or empty, is always treated as a mismatch, so
                                // confirmation cannot succeed without a stored PIN.
                                if (pinCode == null || pinCode.isEmpty() || !pinConfirmTF.getText().toString().equalsIgnoreCase(pinCode)) {

                                    // display shake animation
                                    YoYo.with(Techniques.Shake).duration(400).playOn(pinConfirmTF);

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                    pinConfirmTF.requestFocus();

                                } else {
                                    pinConfirmView.setVisibility(View.GONE);

                                    // Same request as the direct path without a PIN: one point for
                                    // the current loyalty at the patched spot.
                                    APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, 1, true, true);

                                    redeemBtn.setVisibility(View.GONE);
                                    progress.setVisibility(View.VISIBLE);

                                    _isRedeeming = true;

                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // Acts on ACTION_DOWN rather than on a click. Returning false lets the button
                    // keep its normal touch handling, and any other action restores full alpha.
                    redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                v.setAlpha(1f);
                            } else {
                                v.setAlpha(0.5f);

                                // Reads pinConfirm from the process's current loyalty at touch
                                // time, not from the currentLoyalty captured when the screen was
                                // built.
                                if (Main.shared().currentProcess.loyalty.pinConfirm) {
                                    pinConfirmView.setVisibility(View.VISIBLE);
                                    pinConfirmTF.setText("");
                                    pinConfirmTF.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                } else {
                                    APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, 1, true, true);
                                    redeemBtn.setVisibility(View.GONE);
                                    progress.setVisibility(View.VISIBLE);

                                    _isRedeeming = true;
                                }
                            }

                            return false;
                        }
                    });

                    final ImageButton closeBtn = (ImageButton) mainView.findViewById(R.id.closeBtn);
                    closeBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                v.setAlpha(1f);
                            } else {
                                v.setAlpha(0.5f);
                                // Closing hides the overlay and clears the typed PIN, so the next
                                // open starts empty.
                                pinConfirmView.setVisibility(View.GONE);
                                pinConfirmTF.setText("");

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(__selfView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            }

                            return false;
                        }
                    });

                    redeemBtn.setAlpha(1f);

                    // The content title doubles as the button label. An empty title falls back to
                    // the literal "Redeem".
                    String _redeembtn_control_label = cLang.title;

                    if (_redeembtn_control_label.isEmpty() == true) {
                        redeemBtn.setText("Redeem");
                    } else {
                        redeemBtn.setText(_redeembtn_control_label);
                    }

                } else if ((currentLoyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON && currentLoyalty.points >= 1)) {

                    // One or more points on a coupon means it is already redeemed, so the
                    // in-progress flag is cleared here.
                    _isRedeeming = false;

                    int _redeem_btn_bg_color = R.id.redeem_btn_view;

                    LinearLayout _redeem_btn_view = (LinearLayout) mainView.findViewById(_redeem_btn_bg_color);

                    // The alpha byte 00 makes the background fully transparent.
                    _redeem_btn_view.setBackgroundColor(Color.parseColor("#00ffffff"));

                    redeemBtn.setVisibility(View.VISIBLE);
                    redeemBtn.setAlpha(0.25f);
                    redeemBtn.setText(R.string.loyalties_redeemed_label);
                    // Replaces the redeem listener that an earlier setup may have attached, so
                    // touching the dimmed button no longer starts a redeem.
                    redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Do nothing...
                            return false;
                        }
                    });

                    progress.setVisibility(View.GONE);
            }
        } else {
            // Without a loyalty object, neither the button nor the progress bar is shown.
            DebugLog.i("LOG: currentprocess loyalty = null");
            redeemBtn.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }

        final TextView verCodeTV = (TextView) mainView.findViewById(R.id.verCodeTV);
        verCodeTV.setText(Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);
        verCodeTV.setTypeface(Main.font_Light);
        verCodeTV.setTextSize(14f);

        Button termsBtn = (Button) mainView.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14f);
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);

                    // Opens the terms on touch down, without waiting for a click.
                    termsLink();
                }
                return false;
            }
        });

        String termsLink = cLang.termsLink;
        if (termsLink != null && !termsLink.isEmpty()) {
            termsBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout when there
            // is no link.
            termsBtn.setVisibility(View.INVISIBLE);
        }

        TextView enterPinLabel = (TextView) mainView.findViewById(R.id.enterPinLabel);
        enterPinLabel.setTypeface(Main.font_Regular);
        enterPinLabel.setTextSize(26f);

        pinConfirmTF.setTypeface(Main.font_Regular);
        pinConfirmTF.setTextSize(53f);

        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-5, true);
        }
    }

    /**
     * Lives on the fragment, not the view, so it is shared by the listeners and survives each
     * setupThemeUI rebuild.
     */
    private Boolean _isRedeeming = false;

    /**
     * Reads the link fresh from the current content rather than from the value captured when the
     * button was set up.
     */
    private void termsLink() {

        final ContentLangModel cLang = Main.shared().currentProcess.content.contentLang();
        if (cLang == null) {
            return;
        }

        if (cLang.termsLink == null) {
            return;
        }

        String url = cLang.termsLink;

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // Cleared before display, marking this URL as not coming from a launch action.
        Main.shared().isLaunchActionURL = false;
        FlowLogic.shared().displayUrl(url);
    }
}
