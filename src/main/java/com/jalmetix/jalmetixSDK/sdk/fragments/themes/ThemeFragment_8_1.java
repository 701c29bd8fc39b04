/*
 * Runs a loyalty rating screen: it shows the current content's image and title, five tappable
 * rating images, an optional feedback field and an optional PIN check, then sends the chosen
 * points through APILogic. All data comes from the shared Main.shared().currentProcess: its
 * loyalty, content, spot and user. setupThemeUI binds views and listeners from that state, and
 * refreshContent re-runs it on the main thread. A tap stores a rating in _points; submit then
 * either opens the PIN overlay or calls doSubmitPoints directly. The images act as stars when the
 * content's themeID is "8_1" and as smileys for any other themeID.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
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

/**
 * Fragment bound to layout theme "8_1"; it keeps only view references, the tapped rating and
 * refresh plumbing, and reads everything else from currentProcess.
 */
public class ThemeFragment_8_1 extends ThemeFragmentBase {
    
    // UI Outlets
    private ProgressBar _progress;
    /**
     * Spacer whose height spacerTop switches between an animated fixed height while typing and
     * MATCH_PARENT otherwise.
     */
    private Space _spacer;
    /**
     * Container of the submit button; this code makes it visible only when a star rating has been
     * tapped.
     */
    private LinearLayout _submitBtnView;
    /**
     * Holds the five rating images; it swaps places with _progress while loyalty data is loading
     * or points are being sent.
     */
    private LinearLayout _starsView;
    /**
     * The five images are stars (theme-coloured or star_off) for theme 8_1, or smileys faded by
     * alpha otherwise; handleStarTap maps their IDs to ratings 1 to 5.
     */
    private ImageView _star1Btn;
    private ImageView _star2Btn;
    private ImageView _star3Btn;
    private ImageView _star4Btn;
    private ImageView _star5Btn;
    /**
     * Overlay asking for the user's PIN before points are sent; submit opens it when
     * loyalty.pinConfirm is set.
     */
    private RelativeLayout _pinConfirmView;
    private EditText _pinConfirmTF;
    
    // Temps
    private View _parent;
    /**
     * Container whose height showFeedback sets to 366 dp with the feedback field shown and 266 dp
     * with it hidden.
     */
    private RelativeLayout _textsContainer;
    private EditText _feedbackTF;
    /**
     * Root area whose touch hides the keyboard; doSubmitPoints also uses its window token to hide
     * the keyboard.
     */
    private View _view;
    /**
     * Rating chosen by tapping, 1 to 5; it starts at -1 and is reset to 0 after sending, so on a
     * rebind the submit button stays hidden until a new tap.
     */
    private int _points = -1;
    
    // Temps refresh
    private View __selfView;
    /**
     * Bound to the main looper so refreshContent can be called from any thread while setupThemeUI
     * still touches views on the UI thread.
     */
    private final Handler __refreshHandler = new Handler(BSKAppLogic.getContext().getMainLooper());
    /**
     * Rebuilds the UI from the last view that passed setupThemeUI's checks; it does nothing before
     * that, because __selfView is still null.
     */
    private final Runnable __refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (__selfView != null) {
                setupThemeUI(__selfView);
            }
        }
    };

    // Foundation
    @Override
    public void refreshContent() {
        // Posts instead of calling setupThemeUI directly; each call queues a full rebind.
        __refreshHandler.post(__refreshRunnable);
    }
    
    // Theme
    @Override
    public String layoutThemeID() {
        // The same ID is compared with content.themeID to choose between star and smiley
        // behaviour.
        return "8_1";
    }
    /**
     * Returns early, leaving the screen as it is, if the process, its content or the content's
     * language entry is missing. _parent is set before these checks but __selfView only after
     * them, so refreshes start working only after one setup gets through.
     */
    @Override
    public void setupThemeUI(final View myView) {
        _parent = myView;
        if (Main.shared().currentProcess == null) { return; }
        ContentModel content = Main.shared().currentProcess.content;
        if (content == null) { return; }
        ContentLangModel contentLang = content.contentLang();
        if (contentLang == null) { return; }
        
        __selfView = myView;
        
        // Image
        File contentImgFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: survey rate stars theme refresh");
        // If there is no image file, or Base.setImageFileForID returns false, the placeholder
        // drawable and the no-image note are shown; otherwise the note is hidden.
        if (contentImgFile == null || !Base.setImageFileForID(myView, R.id.contentIV, contentImgFile)) {
            // we have no image or it's not OK
            Base.setImageDrawableForID(myView, R.id.contentIV, R.drawable.theme_0_no_img);
            TextView noImgInfoTV = (TextView) myView.findViewById(R.id.noImgInfo);
            noImgInfoTV.setVisibility(View.VISIBLE);
        } else {
            myView.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
        }
        
        LinearLayout contentView = (LinearLayout) myView.findViewById(R.id.content_container);
        // Minimum height is the screen height minus the navigation bar, e.g. 1920 - 126 = 1794 px,
        // so the content fills at least one screen.
        contentView.setMinimumHeight(Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity()));
        
        // Title
        TextView titleTV = (TextView) myView.findViewById(R.id.titleTV);
        titleTV.setText(contentLang.title);
        
        _progress = (ProgressBar) myView.findViewById(R.id.progressBar);
        _spacer = (Space) myView.findViewById(R.id.spacer);
        _submitBtnView = (LinearLayout) myView.findViewById(R.id.submitBtnView);
        Button submitBtn = (Button) myView.findViewById(R.id.submitBtn);
        
        _starsView = (LinearLayout) myView.findViewById(R.id.starsCont);
        _star1Btn = (ImageView) myView.findViewById(R.id.star1Btn);
        _star2Btn = (ImageView) myView.findViewById(R.id.star2Btn);
        _star3Btn = (ImageView) myView.findViewById(R.id.star3Btn);
        _star4Btn = (ImageView) myView.findViewById(R.id.star4Btn);
        _star5Btn = (ImageView) myView.findViewById(R.id.star5Btn);
        
        // Each image gets a click listener that forwards to handleStarTap.
        setup_starBtn(_star1Btn);
        setup_starBtn(_star2Btn);
        setup_starBtn(_star3Btn);
        setup_starBtn(_star4Btn);
        setup_starBtn(_star5Btn);
        
        // button background in theme color
        Resources res = myView.getResources();
        // Looks up a drawable named "buttons_" plus the theme colour in the main activity's
        // package, e.g. themeColor "blue" gives buttons_blue; getIdentifier returns 0 when no such
        // drawable exists, and a 0 resource removes the background.
        int currentIdentifier = res.getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
        submitBtn.setBackgroundResource(currentIdentifier);
        
        // pin confirm
        _pinConfirmTF = (EditText) myView.findViewById(R.id.pinConfirmTF);
        
        _textsContainer = (RelativeLayout) myView.findViewById(R.id.textsContainer);
        _feedbackTF = (EditText) myView.findViewById(R.id.feedbackTF);
        
        // styling
        _feedbackTF.setTypeface(Main.font_Regular);
        _feedbackTF.setTextSize(16);
        
        _view = myView.findViewById(R.id.view);
        // hide keyboard when touching outside the text field
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                _view.clearFocus();
                
                // Any touch on the root area also returns the spacer to MATCH_PARENT; returning
                // false lets the touch continue to normal handling.
                spacerTop(false);
                return false;
            }
        });
        // handle focus
        _feedbackTF.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                // Shrinks the spacer to a fixed height while the feedback field is in use;
                // returning false keeps normal touch handling, so the cursor is still placed.
                spacerTop(true);
                return false;
            }
        });
        
        // The whole rating-state block is skipped when the process has no loyalty model, leaving
        // visibilities as the layout defines them.
        if (Main.shared().currentProcess.loyalty != null) {
            // Stars show the submit button only after a tap in this fragment. Smileys submit
            // straight from handleStarTap, so their button stays hidden here.
            if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1")) {
                // stars
                if (_points > 0) {
                    _submitBtnView.setVisibility(View.VISIBLE);
                } else {
                    _submitBtnView.setVisibility(View.INVISIBLE);
                }
            } else {
                // smileys
                _submitBtnView.setVisibility(View.INVISIBLE);
            }
            
            // points of -1 means the loyalty data has not loaded, so the progress bar is shown. A
            // value of 0 shows the images and still accepts taps. A positive value is a rating
            // already given.
            if (Main.shared().currentProcess.loyalty.points > -1) {
                // OK data loaded
                
                _starsView.setVisibility(View.VISIBLE);
                _progress.setVisibility(View.GONE);
                
                if (Main.shared().currentProcess.loyalty.points > 0) {
                    // was given by user
                    // if stars
                    if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1")) {
                        refreshStarsAsPoints(Main.shared().currentProcess.loyalty.points);
                        // A rating already given is shown read-only: the feedback field is
                        // disabled and shown only when the saved message is non-empty.
                        _feedbackTF.setEnabled(false);
                        if (Main.shared().currentProcess.loyalty.feedback_msg != null && !Main.shared().currentProcess.loyalty.feedback_msg.equalsIgnoreCase("")) {
                            _feedbackTF.setText(Main.shared().currentProcess.loyalty.feedback_msg);
                            showFeedback(true);
                            spacerTop(false);
                        } else {
                            _feedbackTF.setText("");
                            showFeedback(false);
                            spacerTop(false);
                        }
                    } else {
                        // smileys
                        refreshSmileysAsPoints(Main.shared().currentProcess.loyalty.points);
                    }
                }
            } else {
                // loyalty data not ready yet
                _starsView.setVisibility(View.GONE);
                _progress.setVisibility(View.VISIBLE);
            }
        }
        
        LoyaltyModel loyalty = Main.shared().currentProcess.loyalty;
        ContentModel thisContent = Main.shared().currentProcess.content;
        SpotModel spot = Main.shared().currentProcess.spot;
        // Overwrites the process's spot with the content's parent spot ID, type and the content
        // itself; doSubmitPoints later passes this spot to addLoyaltyPoints.
        if (spot != null) {
            // fix spot
            spot.ID = thisContent.parentSpotID;
            spot.type = thisContent.parentSpotType;
            spot.content = thisContent;
        }
        
        // Pin confirm view
        _pinConfirmView = (RelativeLayout) myView.findViewById(R.id.pinConfirmView);
        // delegate buttons
        submitBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // submit fires on ACTION_DOWN, with the button dimmed to half alpha; any other
                // action, such as up or cancel, restores full alpha.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    submit();
                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });
        
        // handle pin keyboard go
        _pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action is handled; other actions return false so the
                // default behaviour runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(_pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _pinConfirmTF.clearFocus();
                    
                    // validate pin
                    UserModel targetUser = Main.shared().currentProcess.content.user;
                    String pin = "";
                    if (targetUser != null) {
                        pin = targetUser.pinCode;
                    }
                    Boolean isValid = false;
                    if (pin != null && !pin.isEmpty()) {
                        if (_pinConfirmTF.getText().toString().equalsIgnoreCase(pin)) {
                            isValid = true;
                        }
                    }
                    // A wrong PIN shakes the field for 400 ms and reopens the keyboard so the user
                    // can retry.
                    if (!isValid) {
                        YoYo.with(Techniques.Shake)
                                .duration(400)
                                .playOn(_pinConfirmTF);
                        // and bring keyboard back
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(_pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                        _pinConfirmTF.requestFocus();
                    } else {
                        // send feedback
                        _pinConfirmView.setVisibility(View.GONE);
                        doSubmitPoints();
                    }
                    
                    // Returning true consumes Done, so the editor does not also run its default
                    // action.
                    return true;
                }
                return false;
            }
        });
        
        // verification code
        TextView bottomInfo = (TextView) myView.findViewById(R.id.verCodeTV);
        // The verification text is the localized label, a space, then the device ID.
        bottomInfo.setText(Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);
        
        // styling
        titleTV.setTypeface(Main.font_Light);
        titleTV.setTextSize(23);
        
        // Opaque white, ARGB 0xffffffff.
        submitBtn.setTextColor(0xffffffff);
        submitBtn.setTypeface(Main.font_Regular);
        
        bottomInfo.setTypeface(Main.font_Light);
        bottomInfo.setTextSize(14);
        
        Button termsBtn = (Button) myView.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14);
        // set color as theme
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));
        
        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press pattern as submit: termsLink opens on ACTION_DOWN, and any other
                // action restores alpha.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // fade pressed button
                    v.setAlpha(0.5f);
                    
                    // local terms
                    termsLink();
                } else {
                    // restore pressed button
                    v.setAlpha(1.0f);
                }
                
                return false;
            }
        });
        // With no link the terms button becomes INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        if (contentLang.termsLink != null && !contentLang.termsLink.isEmpty()) {
            termsBtn.setVisibility(View.VISIBLE);
        } else {
            termsBtn.setVisibility(View.INVISIBLE);
        }
        
        // pin confirm
        TextView enterPinLabelTV = (TextView) myView.findViewById(R.id.enterPinLabel);
        
        enterPinLabelTV.setTypeface(Main.font_Regular);
        enterPinLabelTV.setTextSize(26);
        
        _pinConfirmTF.setTypeface(Main.font_Regular);
        _pinConfirmTF.setTextSize(53);
        
        // event close
        ImageButton closeBtn = (ImageButton) myView.findViewById(R.id.closeBtn);
        // Closing the PIN overlay clears the typed PIN and hides the keyboard without sending
        // anything.
        closeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // fade pressed button
                    v.setAlpha(0.5f);
                    
                    // local close
                    _pinConfirmView.setVisibility(View.GONE);
                    _pinConfirmTF.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        //noinspection ConstantConditions
                        imm.hideSoftInputFromWindow(__selfView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    // restore pressed button
                    v.setAlpha(1.0f);
                }
                
                return false;
            }
        });
        
        // hide the bottom bar menu item for this action
        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
            // Hides the bottom bar item with action ID -5, but only when a bottom bar delegate is
            // set.
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-5, true);
        }
    }
    
    // Utils
    private void animateHeightTo(final View animatedView, int toDP) {
        final ValueAnimator anim = ValueAnimator.ofInt(animatedView.getMeasuredHeight(), toDP);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = animatedView.getLayoutParams();
                // Each frame writes the new height into the layout params and sets them again so
                // the view relays itself out.
                layoutParams.height = val;
                animatedView.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(200);
        anim.start();
    }
    /**
     * true shows the field and animates the container to 366 dp; false hides the field and sets
     * 266 dp at once, without animation.
     */
    private void showFeedback(Boolean colapsed) {
        if (colapsed) {
            _feedbackTF.setVisibility(View.VISIBLE);
            animateHeightTo(_textsContainer, Base.dp2px(366));
        } else {
            _feedbackTF.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = _textsContainer.getLayoutParams();
            layoutParams.height = Base.dp2px(266);
            _textsContainer.setLayoutParams(layoutParams);
        }
    }
    /**
     * true animates the spacer to 366 dp; false sets it straight back to MATCH_PARENT.
     */
    private void spacerTop(Boolean colapsed) {
        if (colapsed) {
            animateHeightTo(_spacer, Base.dp2px(366));
        } else {
            // it's match_parent
            ViewGroup.LayoutParams layoutParams = _spacer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            _spacer.setLayoutParams(layoutParams);
        }
    }
    
    // Methods
    private void submit() {
        // With pinConfirm set, the PIN overlay opens with an empty field and the keyboard, and
        // points are sent later from the Done handler; otherwise they are sent at once.
        if (Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.pinConfirm) {
            // reveal pin confirm view
            _pinConfirmView.setVisibility(View.VISIBLE);
            _pinConfirmTF.setText("");
            _pinConfirmTF.requestFocus();
            // show keyboard for pin entry
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(_pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
        } else {
            doSubmitPoints();
        }
    }
    /**
     * Does nothing unless the process, loyalty, content and spot are all present. It hides
     * feedback and submit, shows progress in place of the images, sends the points, then resets
     * _points to 0.
     */
    private void doSubmitPoints() {
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.loyalty == null || Main.shared().currentProcess.content == null || Main.shared().currentProcess.spot == null) { return; }
        
        // hide feedback
        _feedbackTF.setVisibility(View.INVISIBLE);
        // hide submit
        _submitBtnView.setVisibility(View.INVISIBLE);
        // show progress instead of stars while sending
        _progress.setVisibility(View.VISIBLE);
        _starsView.setVisibility(View.GONE);
        
        // force keyboard hide
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        // send points with feedback
        APILogic.shared().addLoyaltyPoints(Main.shared().currentProcess.loyalty, Main.shared().currentProcess.spot, _points, _feedbackTF.getText().toString(), true, true);
        
        // reset
        _points = 0;
    }
    private void setup_starBtn(final ImageView iv) {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStarTap(iv);
            }
        });
    }
    private void termsLink() {
        // fetch model
        ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();
        if (contentLang == null) { return; }
        String address = contentLang.termsLink;
        if (address == null) { return; }
        // add scheme if the link has none
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "http://" + address;
        }
        // launch web browser with given URL
        Main.shared().isLaunchActionURL = false;
        FlowLogic.shared().displayUrl(address);
    }
    /**
     * Taps count only when loyalty exists and its points are zero or less, so a rating already
     * given cannot change. The tapped view's ID picks the rating, e.g. star3Btn gives 3; any other
     * view gives 0.
     */
    private void handleStarTap(ImageView star) {
        if (Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.points <= 0) {
            if (Main.shared().currentProcess.content == null) {
                return;
            }
            
            // save tapped point
            _points = star.getId() == R.id.star1Btn ? 1
                    : star.getId() == R.id.star2Btn ? 2
                    : star.getId() == R.id.star3Btn ? 3
                    : star.getId() == R.id.star4Btn ? 4
                    : star.getId() == R.id.star5Btn ? 5
                    : 0;
            
            // Stars wait for the submit button and open the feedback field; smileys submit right
            // after the tap, going through the PIN overlay if it is required.
            if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1")) {
                // stars
                refreshStarsAsPoints(_points);
                // show submit button
                _submitBtnView.setVisibility(View.VISIBLE);
                // show feedback field ready to type
                showFeedback(true);
            } else {
                // smileys
                refreshSmileysAsPoints(_points);
                // is ready to send
                // submit
                submit();
            }
            
        }
    }
    /**
     * Fills stars 1 to points with the theme-coloured "star_" drawable and the rest with star_off;
     * e.g. points 3 fills stars 1 to 3 and clears 4 and 5, while 0 or less clears all five.
     */
    private void refreshStarsAsPoints(int points) {
        if (points >= 1) {
            Base.setImageDrawableForID(_parent, R.id.star1Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        } else {
            Base.setImageDrawableForID(_parent, R.id.star1Btn, R.drawable.star_off);
        }
        if (points >= 2) {
            Base.setImageDrawableForID(_parent, R.id.star2Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        } else {
            Base.setImageDrawableForID(_parent, R.id.star2Btn, R.drawable.star_off);
        }
        if (points >= 3) {
            Base.setImageDrawableForID(_parent, R.id.star3Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        } else {
            Base.setImageDrawableForID(_parent, R.id.star3Btn, R.drawable.star_off);
        }
        if (points >= 4) {
            Base.setImageDrawableForID(_parent, R.id.star4Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        } else {
            Base.setImageDrawableForID(_parent, R.id.star4Btn, R.drawable.star_off);
        }
        if (points >= 5) {
            Base.setImageDrawableForID(_parent, R.id.star5Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        } else {
            Base.setImageDrawableForID(_parent, R.id.star5Btn, R.drawable.star_off);
        }
    }
    /**
     * Shows only the chosen smiley at full alpha and dims the other four to 0.25; with points of 0
     * or above 5, all five are dimmed.
     */
    private void refreshSmileysAsPoints(int points) {
        float alpha;
        for (int i = 1; i <= 5; i++) {
            alpha = 0.25f;
            if (i == points) {
                alpha = 1.0f;
            }
            switch (i) {
                case 1: _star1Btn.setAlpha(alpha); break;
                case 2: _star2Btn.setAlpha(alpha); break;
                case 3: _star3Btn.setAlpha(alpha); break;
                case 4: _star4Btn.setAlpha(alpha); break;
                case 5: _star5Btn.setAlpha(alpha); break;
            }
        }
    }
}
