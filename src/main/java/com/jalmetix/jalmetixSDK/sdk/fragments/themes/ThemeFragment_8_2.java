/*
 * Runs a five-choice rating screen that shows either filled stars (when the content's theme id is
 * "8_1") or one highlighted image among five, with an optional feedback field and an optional PIN
 * check before points are submitted. setupThemeUI reads the shared current process from Main
 * (content, loyalty, spot), binds every view and listener, and sets which parts are visible. It
 * runs again in full each time refreshContent posts it to the main looper. A tap on one of the
 * five images goes to handleStarTap, which stores the choice in _points and then waits for the
 * submit button or calls submit directly. submit either opens the PIN overlay, whose Done action
 * checks the entry before calling doSubmitPoints, or calls doSubmitPoints at once, which sends
 * _points and the feedback text through APILogic. Once the loyalty record holds points above zero,
 * the screen shows that rating and message read-only and ignores taps.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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

public class ThemeFragment_8_2 extends ThemeFragmentBase
{
    /**
     * Bound to the main looper of the app context, so refreshContent may be called from any thread
     * and the rebuild still touches views on the UI thread.
     */
    private final Handler       __refreshHandler    = new Handler(BSKAppLogic.getContext().getMainLooper());
    
    /**
     * Rebuilds from the last view that passed setupThemeUI's null checks, and does nothing before
     * such a call has happened.
     */
    private final Runnable __refreshRunnable    = new Runnable() {
        public void run() {
            if (__selfView != null) setupThemeUI(__selfView);
        }
    };
    
    /**
     * Assigned only after the process, content and contentLang checks pass. The refresh runnable
     * and the close button reuse it.
     */
    private View __selfView;
    /**
     * Assigned before the early returns in setupThemeUI; refreshStarsAsPoints looks up the star
     * images through this view.
     */
    private View _parent;
    /**
     * Rating chosen in this session, 1 to 5 after a tap, -1 before any tap and 0 after a
     * submission; setupThemeUI shows the submit button only while it is above zero.
     */
    private int _points = -1;
    private ImageView _star1Btn;
    private ImageView _star2Btn;
    private ImageView _star3Btn;
    private ImageView _star4Btn;
    private ImageView _star5Btn;
    private LinearLayout _submitBtnView;
    private LinearLayout _starsView;
    private ProgressBar _progress;
    private EditText _feedbackTF;
    private View _view;
    private RelativeLayout _textsContainer;
    private Space _spacer;
    private FrameLayout _bottomBar;
    private RelativeLayout _pinConfirmView;
    private EditText _pinConfirmTF;

    @Override
    public String layoutThemeID()
    {
        // Identifier of the layout variant this fragment draws.
        return "8_2";
    }
    
    //
    // -- rebuilds the UI on the main thread
    //
    @Override
    public void refreshContent()
    {
        __refreshHandler.post(__refreshRunnable);
    }

    @Override
    public void setupThemeUI(View view)
    {
        // Stored before the early returns, so _parent refers to the latest view even when no
        // content is bound.
        _parent = view;

        // Without a current process and content nothing is bound, and the views keep whatever
        // state they had.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) return;

        ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();
        if (contentLang == null) return;
        __selfView = view;

        // main image
        File imgFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: survey rate smileys theme refresh");
        // Falls back to the placeholder drawable and shows the no-image note when there is no file
        // or setImageFileForID reports failure.
        if (imgFile == null || !Base.setImageFileForID(view, R.id.contentIV, imgFile))
        {
            // set temp. image
            Base.setImageDrawableForID(view ,R.id.contentIV, R.drawable.theme_0_no_img);
            ((TextView) view.findViewById(R.id.noImgInfo)).setVisibility(View.VISIBLE);
        }
        else
        {
            view.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
        }

        LinearLayout content_container = (LinearLayout) view.findViewById(R.id.content_container);
        // Minimum height is the display height minus the navigation bar, e.g. 1920 - 126 = 1794
        // px, so the content area covers at least the visible screen.
        content_container.setMinimumHeight(Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity()));
        
        // texts
        TextView titleView = (TextView) view.findViewById(R.id.titleTV);
        titleView.setText(contentLang.title);

        _progress = (ProgressBar) view.findViewById(R.id.progressBar);

        _spacer = (Space) view.findViewById(R.id.spacer);
        _bottomBar = (FrameLayout) view.findViewById(R.id.bottomBar);
        
        // buttons
        _submitBtnView = (LinearLayout) view.findViewById(R.id.submitBtnView);
        Button submitBtn = (Button) view.findViewById(R.id.submitBtn);

        _starsView = (LinearLayout) view.findViewById(R.id.starsCont);
        _star1Btn = (ImageView) view.findViewById(R.id.star1Btn);
        _star2Btn = (ImageView) view.findViewById(R.id.star2Btn);
        _star3Btn = (ImageView) view.findViewById(R.id.star3Btn);
        _star4Btn = (ImageView) view.findViewById(R.id.star4Btn);
        _star5Btn = (ImageView) view.findViewById(R.id.star5Btn);

        // Each image routes its clicks to handleStarTap, which tells them apart by view id.
        setup_starBtn(_star1Btn);
        setup_starBtn(_star2Btn);
        setup_starBtn(_star3Btn);
        setup_starBtn(_star4Btn);
        setup_starBtn(_star5Btn);

        // btns bg image
        int resIdButtonImg = view.getResources().getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
        submitBtn.setBackgroundResource(resIdButtonImg);

        _pinConfirmTF = (EditText) view.findViewById(R.id.pinConfirmTF);


        _textsContainer = (RelativeLayout) view.findViewById(R.id.textsContainer);
        _feedbackTF = (EditText) view.findViewById(R.id.feedbackTF);
        _feedbackTF.setTypeface(Main.font_Regular);
        _feedbackTF.setTextSize(16);

        _view = (View) view.findViewById(R.id.view);
        
        // A touch on the background view hides the keyboard, drops focus and collapses the spacer;
        // returning false lets the touch continue to other handling.
        _view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                _view.clearFocus();
                
                spacerTop(false);

                return false;
            }
        });
        
        // Touching the feedback field focuses it and expands the spacer to 366 dp; returning false
        // leaves the EditText's own touch handling in place.
        _feedbackTF.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                spacerTop(true);
                return false;
            }
        });
        
        // All visibility decisions below depend on a loyalty record; without one the views keep
        // their layout defaults.
        if (Main.shared().currentProcess.loyalty != null)
        {
            if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1"))
            {
                // _points above zero means a choice was made in this session, so the initial -1
                // and the post-submit 0 both keep the button hidden.
                if (_points > 0)    _submitBtnView.setVisibility(View.VISIBLE);
                else                _submitBtnView.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (_points > 0)    _submitBtnView.setVisibility(View.VISIBLE);
                else                _submitBtnView.setVisibility(View.INVISIBLE);
                
                // Only for themes other than "8_1", the bottom bar follows allowFeedbackMsg.
                if (!Main.shared().currentProcess.loyalty.allowFeedbackMsg) _bottomBar.setVisibility(View.GONE);
                else                                                        _bottomBar.setVisibility(View.VISIBLE);
            }

            // A points value of -1 or less shows the progress bar in place of the images.
            if (Main.shared().currentProcess.loyalty.points > -1)
            {
                _starsView.setVisibility(View.VISIBLE);
                _progress.setVisibility(View.GONE);
                // Positive points mean a rating is already recorded: the images show it, the
                // feedback field is disabled and holds the stored message, if any.
                if (Main.shared().currentProcess.loyalty.points > 0)
                {
                    Boolean shownFeedback = false;
                    if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1"))
                    {
                        refreshStarsAsPoints(Main.shared().currentProcess.loyalty.points);
                        _feedbackTF.setEnabled(false);
                        if (Main.shared().currentProcess.loyalty.feedback_msg != null && !Main.shared().currentProcess.loyalty.feedback_msg.equalsIgnoreCase(""))
                        {
                            _feedbackTF.setText(Main.shared().currentProcess.loyalty.feedback_msg);
                            shownFeedback = true;
                        }
                        else
                        {
                            _feedbackTF.setText("");
                        }
                        
                    }
                    else
                    {
                        refreshSmileysAsPoints(Main.shared().currentProcess.loyalty.points);
                        _feedbackTF.setEnabled(false);
                        if (Main.shared().currentProcess.loyalty.feedback_msg != null && !Main.shared().currentProcess.loyalty.feedback_msg.equalsIgnoreCase(""))
                        {
                            _feedbackTF.setText(Main.shared().currentProcess.loyalty.feedback_msg);
                            shownFeedback = true;
                        }
                        else
                        {
                            _feedbackTF.setText("");
                        }
                    }
                    
                    // A stored message stays hidden when feedback messages are not allowed.
                    if (!Main.shared().currentProcess.loyalty.allowFeedbackMsg) shownFeedback = false;
                    showFeedback(shownFeedback);
                    
                    spacerTop(false);
                }
            }
            else
            {
                _starsView.setVisibility(View.GONE);
                _progress.setVisibility(View.VISIBLE);
            }
        }
        
        final LoyaltyModel loyalty = Main.shared().currentProcess.loyalty;
        final ContentModel content = Main.shared().currentProcess.content;
        final SpotModel spot = Main.shared().currentProcess.spot;
        // Points the shared spot at the content's parent spot, so the spot that doSubmitPoints
        // sends carries this content's spot ID, type and content.
        if (spot != null)
        {
            spot.ID = content.parentSpotID;
            spot.type = content.parentSpotType;
            spot.content = content;
        }
        
        _pinConfirmView = (RelativeLayout) view.findViewById(R.id.pinConfirmView);
        
        // Submits on ACTION_DOWN and dims the button to half alpha; any other action restores full
        // alpha. Returning false keeps default touch handling.
        submitBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)   v.setAlpha(1.0f);
                else
                {
                    v.setAlpha(0.5f);
                    submit();
                }

                return false;
            }
        });
        
        _pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is handled here; other actions return false so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _pinConfirmTF.clearFocus();

                    UserModel userModel = Main.shared().currentProcess.content.user;
                    String validPIN = "";
                    if (userModel != null) validPIN = userModel.pinCode;
                    // Comparison ignores case, and a null or empty stored PIN never matches, so
                    // without a user or PIN the overlay cannot be passed. E.g. stored "1234" and
                    // typed "1234" closes the overlay and submits.
                    Boolean validPass = (validPIN != null && !validPIN.isEmpty()) && _pinConfirmTF.getText().toString().equalsIgnoreCase(validPIN);
                    if (validPass)
                    {
                        _pinConfirmView.setVisibility(View.GONE);
                        doSubmitPoints();
                    }
                    else
                    {
                        // On a mismatch the field shakes for 400 ms, then the keyboard and focus
                        // return to it for another try.
                        YoYo.with(Techniques.Shake).duration(400).playOn(_pinConfirmTF);
                        
                        InputMethodManager imm2 = (InputMethodManager)
                                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm2.showSoftInput(_pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                        _pinConfirmTF.requestFocus();
                    }

                    return true;
                }

                return false;
            }
        });
        
        TextView verCodeView = (TextView) view.findViewById(R.id.verCodeTV);
        // Label is the localized prefix, a space, and the device ID.
        verCodeView.setText(Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);

        // text style
        titleView.setTypeface(Main.font_Light);
        titleView.setTextSize(23f);
        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setTypeface(Main.font_Regular);
        verCodeView.setTypeface(Main.font_Light);
        verCodeView.setTextSize(14f);
        
        Button termsBtn = (Button) view.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14f);
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));
        // Same press pattern as the submit button: dim and act on ACTION_DOWN, restore alpha on
        // anything else.
        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)   v.setAlpha(1.0f);
                else
                {
                    v.setAlpha(0.5f);
                    termsLink();
                }
    
                return false;
            }
        });
        
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no terms
        // link.
        if (contentLang.termsLink != null && !contentLang.termsLink.isEmpty())
            termsBtn.setVisibility(View.VISIBLE);
        else
            termsBtn.setVisibility(View.INVISIBLE);

        TextView pinCodeTitleView = (TextView) view.findViewById(R.id.enterPinLabel);
        pinCodeTitleView.setTypeface(Main.font_Regular);
        pinCodeTitleView.setTextSize(26);
        
        _pinConfirmTF.setTypeface(Main.font_Regular);
        _pinConfirmTF.setTextSize(53);
        
        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
        // Closing hides the overlay, clears the typed PIN and hides the keyboard without
        // submitting; _points is kept, so another submit tap reopens the overlay.
        closeBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN) v.setAlpha(1.0f);
                else
                {
                    v.setAlpha(0.5f);
                    _pinConfirmView.setVisibility(View.GONE);
                    _pinConfirmTF.setText("");
                    
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null)
                    {
                        IBinder binder = __selfView.getApplicationWindowToken();
                        inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                return false;
            }
        });
        
        // hide optional bottom bar menu action
        if (FlowLogic.shared().bottomBarFragmentDelegate != null)
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-5, true);
    }
    
    /**
     * Animates from the view's last measured height to heightFinal over 200 ms by writing
     * layoutParams.height on every frame, so the final layout height is fixed in pixels.
     */
    private void animateHeightTo(final View view, int heightFinal)
    {
        final int heightFinal_ = heightFinal;
        int height = view.getMeasuredHeight();
        ValueAnimator heightAnim = ValueAnimator.ofInt(height, heightFinal_);
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int h = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = h;
                view.setLayoutParams(layoutParams);
            }
        });
        
        heightAnim.setDuration(200);
        heightAnim.start();
    }
    
    /**
     * Showing animates the texts container to 366 dp. Hiding sets it at once to 266 dp for theme
     * "8_1" or when feedback is allowed, and to 166 dp otherwise.
     */
    private void showFeedback(Boolean visible)
    {
        if (visible)
        {
            _feedbackTF.setVisibility(View.VISIBLE);
            animateHeightTo(_textsContainer, Base.dp2px(366));
        }
        else
        {
            _feedbackTF.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = _textsContainer.getLayoutParams();
            if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1"))
                layoutParams.height = Base.dp2px(266);
            else
            {
                if (Main.shared().currentProcess.loyalty.allowFeedbackMsg) layoutParams.height = Base.dp2px(266);
                else                                                       layoutParams.height = Base.dp2px(166);
            }
            _textsContainer.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * Expanding animates the spacer to 366 dp; collapsing sets MATCH_PARENT at once, without
     * animation.
     */
    private void spacerTop(Boolean expanded)
    {
        if (expanded)   animateHeightTo(_spacer, Base.dp2px(366));
        else
        {
            ViewGroup.LayoutParams layoutParams = _spacer.getLayoutParams();
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            _spacer.setLayoutParams(layoutParams);
        }
    }
    
    private void submit()
    {
        // With pinConfirm set, submission waits for the overlay; the field is cleared each time,
        // so an earlier wrong entry does not carry over.
        if (Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.pinConfirm) // pin code check
        {
            _pinConfirmView.setVisibility(View.VISIBLE);
            _pinConfirmTF.setText("");
            
            _pinConfirmTF.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(_pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
        }
        else
            doSubmitPoints();
    }
    
    private void doSubmitPoints()
    {
        // Does nothing unless process, loyalty, content and spot are all present, so the request
        // always gets a loyalty record and a spot.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.loyalty == null || Main.shared().currentProcess.content == null || Main.shared().currentProcess.spot == null) return;
        
        // Switches to the progress state before sending, which hides the images and the submit
        // button.
        _feedbackTF.setVisibility(View.INVISIBLE);
        _submitBtnView.setVisibility(View.INVISIBLE);
        _progress.setVisibility(View.VISIBLE);
        _starsView.setVisibility(View.GONE);
        
        String feedbackMsg = "";
        // Feedback text is sent only when allowed; otherwise an empty string goes with the points.
        if (Main.shared().currentProcess.loyalty.allowFeedbackMsg)
        {
            feedbackMsg = _feedbackTF.getText().toString();
        }
        
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        // Sends the value handleStarTap last stored, including after a pass through the PIN
        // overlay.
        APILogic.shared().addLoyaltyPoints(Main.shared().currentProcess.loyalty, Main.shared().currentProcess.spot, _points, feedbackMsg, true, true);
        // Resetting to 0 hides the submit button on the next rebuild, and any further submit would
        // send 0 points.
        _points = 0; // make unusable
    }
    
    private void setup_starBtn(ImageView star)
    {
        // Final copy lets the anonymous listener capture the image.
        final ImageView iv = star;
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleStarTap(iv);
            }
        });
    }
    
    private void termsLink()
    {
        // Reads the current content at tap time, so the link follows whatever process is current
        // then.
        ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();
        if (contentLang == null) return;

        String link = contentLang.termsLink;
        if (link == null) return;

        // append protocol
        if (!link.startsWith("http://") && !link.startsWith("https://")) link = "http://" + link;

        // display
        Main.shared().isLaunchActionURL = false;
        FlowLogic.shared().displayUrl(link);
    }
    
    private void handleStarTap(ImageView view)
    {
        // Taps are ignored without a loyalty record or once points are recorded; before submission
        // a new tap just replaces _points.
        if (Main.shared().currentProcess.loyalty == null || Main.shared().currentProcess.loyalty.points > 0) return; // no loyalty or already rated
        if (Main.shared().currentProcess.content == null) return; // handling errors

        // An unrecognized view id leaves the choice at 0.
        int tappedPoints = 0;
        if (view.getId() == R.id.star1Btn)          tappedPoints = 1;
        else if (view.getId() == R.id.star2Btn)     tappedPoints = 2;
        else if (view.getId() == R.id.star3Btn)     tappedPoints = 3;
        else if (view.getId() == R.id.star4Btn)     tappedPoints = 4;
        else if (view.getId() == R.id.star5Btn)     tappedPoints = 5;
        _points = tappedPoints;
        
        // Star theme fills the images, always shows submit and opens feedback if allowed. Other
        // themes highlight one image and, without feedback, submit straight away, which may still
        // go through the PIN overlay.
        if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("8_1"))
        {
            refreshStarsAsPoints(_points);
            _submitBtnView.setVisibility(View.VISIBLE);
            if (Main.shared().currentProcess.loyalty.allowFeedbackMsg) showFeedback(true);
        }
        else
        {
            refreshSmileysAsPoints(_points);
            
            if (Main.shared().currentProcess.loyalty.allowFeedbackMsg)
            {
                _submitBtnView.setVisibility(View.VISIBLE);
                showFeedback(true);
            }
            else
                submit();
        }
    }
    
    private void refreshStarsAsPoints(int points)
    {
        // Every star up to points gets the drawable "star_" plus the theme color and the rest get
        // star_off; e.g. points 3 colors stars 1 to 3 and turns off 4 and 5.
        if (points >= 1)    Base.setImageDrawableForID(_parent, R.id.star1Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        else                Base.setImageDrawableForID(_parent, R.id.star1Btn, R.drawable.star_off);

        if (points >= 2)    Base.setImageDrawableForID(_parent, R.id.star2Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        else                Base.setImageDrawableForID(_parent, R.id.star2Btn, R.drawable.star_off);

        if (points >= 3)    Base.setImageDrawableForID(_parent, R.id.star3Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        else                Base.setImageDrawableForID(_parent, R.id.star3Btn, R.drawable.star_off);

        if (points >= 4)    Base.setImageDrawableForID(_parent, R.id.star4Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        else                Base.setImageDrawableForID(_parent, R.id.star4Btn, R.drawable.star_off);

        if (points >= 5)    Base.setImageDrawableForID(_parent, R.id.star5Btn, _parent.getResources().getIdentifier("star_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
        else                Base.setImageDrawableForID(_parent, R.id.star5Btn, R.drawable.star_off);
    }

    /**
     * Only the image at index points is fully opaque and the others drop to 0.25 alpha; e.g.
     * points 4 highlights the fourth, while 0 or a value above 5 dims all five.
     */
    private void refreshSmileysAsPoints(int points)
    {
        float alpha;
        for (int i = 1; i <= 5; i++)
        {
            if (i == points)    alpha = 1.0f;
            else                alpha = 0.25f;
            
            switch (i)
            {
                case 1:     _star1Btn.setAlpha(alpha);  break;
                case 2:     _star2Btn.setAlpha(alpha);  break;
                case 3:     _star3Btn.setAlpha(alpha);  break;
                case 4:     _star4Btn.setAlpha(alpha);  break;
                case 5:     _star5Btn.setAlpha(alpha);  break;
            }
        }
    }
}
