/*
 * Builds a stamp-card loyalty screen from the process held in Main.shared(). It shows a background
 * image with a fallback and a title, and refreshStamps lays out a grid of maxPoints stamp images,
 * filled with a theme-coloured stamp for each point collected. When points are not added
 * automatically and adding is allowed, a redeem button calls APILogic.addLoyaltyPoints, first
 * asking for a PIN if required. refreshContent posts a runnable to a main-looper handler, and that
 * runnable reruns setupThemeUI on the view kept in __selfView. setupThemeUI stores _stampsGrid
 * before it calls refreshStamps, which relies on that order. A terms button passes the content's
 * terms address to FlowLogic.displayUrl.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/** Stamps theme */

public class ThemeFragment_5_1 extends ThemeFragmentBase {

    /**
     * Assigned only after setupThemeUI passes its null checks; the refresher and the close
     * button's keyboard hiding read it.
     */
    private View __selfView = null;                                // main view - also used to avoid nullPointer refreshes

    /**
     * Set by setupThemeUI only when loyalty data exists, and cleared by refreshStamps before each
     * redraw.
     */
    private GridLayout _stampsGrid = null;

    // ====== OBSERVING CONTENT CHANGES ======

    // refresher
    private final Handler __refreshHandler = new Handler(BSKAppLogic.getContext().getMainLooper());
    /**
     * Runs on the main thread, and does nothing until a setup call has succeeded.
     */
    private final Runnable __refreshRunnable = new Runnable() { @Override public void run() { if(__selfView!=null)setupThemeUI(__selfView); } };

    /**
     * Each call queues one full rebuild, which also redraws the stamps.
     */
    public void refreshContent(){ __refreshHandler.post(__refreshRunnable); }

    // ====== LAYOUT AND CONTENT ======

    public String layoutThemeID(){ return "5_1"; }      // theme variant id

    /**
     * Every call looks up all views again and replaces their listeners and stamp images.
     */
    public void setupThemeUI(View view)
    {
        // ignore null processes
        if(Main.shared().currentProcess==null||Main.shared().currentProcess.content==null)return;
        final ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();
        if(contentLang==null)return;

        __selfView = view;

        // fill content background
        File imageFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: stamps theme refresh");
        // A null file or a failed load both end in the placeholder drawable and the visible info
        // label.
        if( imageFile == null || !Base.setImageFileForID(view, R.id.contentIV, imageFile) ){
            // if not loaded, set backup image
            Base.setImageDrawableForID(view, R.id.contentIV, R.drawable.theme_0_no_img);
            final TextView noImgInfo = (TextView) view.findViewById(R.id.noImgInfo);
            noImgInfo.setVisibility(View.VISIBLE);
        }
        else{
            view.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
        }

        // fill container
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.content_container);
        // Minimum height is the display height minus the navigation bar, for example 1920 - 126 =
        // 1794 px.
        container.setMinimumHeight(Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity()));

        // fill texts
        final TextView title = (TextView) view.findViewById(R.id.titleTV);
        // The title is shown without a default text, unlike the subtitle-less layout's other
        // texts.
        title.setText(contentLang.title);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        final RelativeLayout textsContainer = (RelativeLayout) view.findViewById(R.id.textsContainer);

        // redeemBtnView
        final LinearLayout redeemBtnView = (LinearLayout) view.findViewById(R.id.redeemBtnView);

        // redeemBtn
        final Button redeemBtn = (Button) view.findViewById(R.id.redeemBtn);
        redeemBtn.setTextColor(Color.WHITE);
        redeemBtn.setTypeface(Main.font_Regular);
        // Styled before the loyalty check, so the button has its theme background even when it
        // stays hidden. A missing drawable name gives 0, and that clears the background.
        int styleId = view.getResources().getIdentifier( "buttons_"+Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
        redeemBtn.setBackgroundResource( styleId );

        final EditText pinConfirmTF = (EditText) view.findViewById(R.id.pinConfirmTF);

        // Stamps are drawn only when loyalty data exists; with none, only the spinner is hidden.
        if(Main.shared().currentProcess.loyalty!=null) {

            _stampsGrid = (GridLayout) view.findViewById(R.id.stampsGrid);

            // Must follow the assignment above, because refreshStamps does nothing while the grid
            // is null.
            refreshStamps();

            _stampsGrid.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // The listeners capture these objects, so a later tap uses the loyalty and spot
            // current at setup time.
            final LoyaltyModel currentLoyalty = Main.shared().currentProcess.loyalty;
            final ContentModel currentContent = Main.shared().currentProcess.content;
            final SpotModel currentSpot = Main.shared().currentProcess.spot;
            DebugLog.i("currentProcess: " + currentSpot);
            // Changes the shared spot object in place so the points request refers to this
            // content's parent spot.
            if( currentSpot != null ){
                currentSpot.ID = currentContent.parentSpotID;
                currentSpot.type = currentContent.parentSpotType;
                currentSpot.content = currentContent;
            }

            DebugLog.i("can add points: " + Main.shared().currentProcess.loyalty.can_add_points);

            // The redeem area is offered only when points are not automatic and adding is allowed.
            if( !Main.shared().currentProcess.loyalty.auto_points && Main.shared().currentProcess.loyalty.can_add_points ){

                // redeemBtnView
                redeemBtnView.setVisibility(View.VISIBLE);
                redeemBtn.setVisibility(View.VISIBLE);

                final ProgressBar redeemProgress = (ProgressBar) view.findViewById(R.id.redeemProgress);
                // Hidden until a request is sent, when it replaces the button.
                redeemProgress.setVisibility(View.GONE);

                final RelativeLayout pinConfirmView = (RelativeLayout) view.findViewById(R.id.pinConfirmView);

                pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Handles only the Done action and consumes it by returning true.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // hide keyboard
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow( pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            pinConfirmTF.clearFocus();

                            // check entered pin
                            UserModel user = Main.shared().currentProcess.content.user;
                            String userPin = "";
                            // An absent user leaves the empty string, and the check below always
                            // rejects it.
                            if (user!=null) userPin = user.pinCode;
                            // The stored PIN must be non-null and non-empty, and case is ignored,
                            // so a stored "ab12" accepts "AB12".
                            boolean pinAllow = userPin != null && !userPin.isEmpty() && pinConfirmTF.getText().toString().equalsIgnoreCase(userPin);
                            if( pinAllow ){
                                pinConfirmView.setVisibility(View.GONE);
                                // The button is hidden as the request goes out, so it cannot be
                                // tapped again until a rebuild shows it.
                                APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, currentLoyalty.spotAddPoints, true, true);
                                redeemBtn.setVisibility(View.GONE);
                                redeemProgress.setVisibility(View.VISIBLE);
                            }
                            else{
                                // For a wrong PIN the field shakes for 400 ms and the keyboard
                                // reopens.
                                YoYo.with(Techniques.Shake).duration(400).playOn(pinConfirmTF);
                                // wrong pin code
                                InputMethodManager inputManager_1 = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
                                inputManager_1.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                pinConfirmTF.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                    // ACTION_DOWN dims the button and acts; any other action restores opacity.
                    // Returning false leaves the event to the view's own handling.
                    @Override public boolean onTouch(View v, MotionEvent event) { if(event.getAction()==MotionEvent.ACTION_DOWN){
                        v.setAlpha(0.5f);
                        // The PIN requirement is read at tap time from the current process.
                        if( Main.shared().currentProcess.loyalty.pinConfirm ){
                            pinConfirmView.setVisibility(View.VISIBLE);
                            pinConfirmTF.setText("");
                            pinConfirmTF.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                        }
                        else{
                            // Without a PIN requirement the request goes out right away and the
                            // spinner replaces the button.
                            APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, currentLoyalty.spotAddPoints, true, true);
                            redeemBtn.setVisibility(View.GONE);
                            redeemProgress.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        v.setAlpha(1.0f);
                    }
                        return false; }

                });

                ImageButton closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
                closeBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { if(event.getAction()==MotionEvent.ACTION_DOWN){
                        v.setAlpha(0.5f);
                        // Closing clears the typed PIN and hides the keyboard.
                        pinConfirmView.setVisibility(View.GONE);
                        pinConfirmTF.setText("");
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if( inputManager != null )inputManager.hideSoftInputFromWindow(__selfView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }else{
                        v.setAlpha(1.0f);
                    }
                        return false;
                    }
                });
            }
            else{
                // Neither the button nor its container is shown in this case.
                textsContainer.setAlpha(1.0f);
                redeemBtnView.setVisibility(View.GONE);
            }
        }
        else if(Main.shared().currentProcess.loyalty==null){
            progressBar.setVisibility(View.GONE);
        }
        else{
            progressBar.setVisibility(View.VISIBLE);
        }

        final TextView verCode = (TextView) view.findViewById(R.id.verCodeTV);
        verCode.setText( Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);

        title.setTypeface(Main.font_Light);
        title.setTextSize(23.0f);

        redeemBtn.setTextColor(Color.WHITE);
        redeemBtn.setTypeface(Main.font_Regular);

        verCode.setTypeface(Main.font_Light);
        verCode.setTextSize(14.0f);

        final Button termsBtn = (Button) view.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14.0f);
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { if(event.getAction()==MotionEvent.ACTION_DOWN){
                v.setAlpha(0.5f);
                termsLink();
            }
            else{
                v.setAlpha(1.0f);
            }
                return false; }
        });

        // INVISIBLE keeps the button's layout space when there is no terms address.
        if( contentLang.termsLink != null && !contentLang.termsLink.isEmpty() ){
            termsBtn.setVisibility(View.VISIBLE);
        }
        else{
            termsBtn.setVisibility(View.INVISIBLE);
        }

        final TextView enterPinLabel = (TextView) view.findViewById(R.id.enterPinLabel);
        enterPinLabel.setTypeface(Main.font_Regular);
        enterPinLabel.setTextSize(26.0f);

        pinConfirmTF.setTypeface(Main.font_Regular);
        pinConfirmTF.setTextSize(53.0f);

        // Hides the bottom-bar menu item with action id -5 when a delegate is set.
        if( FlowLogic.shared().bottomBarFragmentDelegate != null )FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId( -5, true );

        return;
    }

    // go to terms link
    private void termsLink()
    {
        // Reads the language model at tap time, so the address comes from the current content.
        final ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();
        if(contentLang==null)return;

        // read content terms URL
        String url = contentLang.termsLink;
        if( url == null )return;

        if( !url.startsWith("http://") && !url.startsWith("https://") )url = "http://" + url;

        // clear deep-link context
        Main.shared().isLaunchActionURL = false;

        // launch URL viewer
        FlowLogic.shared().displayUrl(url);
    }

    /**
     * Redraws the stamp card as maxPoints images in rows of five. Images at indices below points
     * get the theme stamp and the rest get the empty stamp. With 3 points and a maximum of 7,
     * indices 0 to 2 are filled and 3 to 6 are empty. It reads loyalty from the current process
     * without a null check, so it relies on being called only while loyalty exists.
     */
    private void refreshStamps()
    {
        // Nothing to draw into before setupThemeUI has found the grid.
        if(_stampsGrid==null)return;

        // remove
        _stampsGrid.removeAllViews();

        // Clearing first stops a refresh from stacking a second set of stamps. A maxPoints of zero
        // or less leaves the grid empty.
        for(int ii=0;ii<Main.shared().currentProcess.loyalty.maxPoints;++ii){

            // create
            ImageView stampIV = new ImageView(BSKAppLogic.getContext());

            // set img
            if(ii<Main.shared().currentProcess.loyalty.points){
                // The filled-stamp drawable is picked by a name built from the theme colour; if no
                // such drawable exists, the identifier is 0 and the image is left empty.
                int styleId2 = BSKAppLogic.getContext().getResources().getIdentifier( "stamp_"+Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                stampIV.setImageResource( styleId2 );
            }
            else{
                stampIV.setImageResource(R.drawable.stamp_off);
            }

            // create grid spec
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // col = mod(i,5)
            int rowSize = 5;
            // Integer division gives the row and the remainder gives the column; index 7 gives row
            // 1, column 2, and index 4 gives row 0, column 4.
            int row = ii/rowSize;
            int col = ii-row*rowSize;
            lp.columnSpec = GridLayout.spec(col);
            lp.rowSpec = GridLayout.spec(row);
            DebugLog.i( "grid col: " + col + " , row: " + row);
            // Each stamp gets its own layout params, because the cell position differs for every
            // image.
            _stampsGrid.addView(stampIV, lp);
        }
    }


}
