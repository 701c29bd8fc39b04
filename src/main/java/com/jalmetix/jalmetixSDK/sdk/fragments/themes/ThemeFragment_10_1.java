/*
 * Builds a single-choice survey screen tied to a loyalty and sends the picked answer to the
 * backend through APILogic.addLoyaltyPoints. setupThemeUI fills the image, title, answer list,
 * terms button, verification code and PIN overlay, and wires every listener. refreshContent posts
 * a re-run of setupThemeUI onto the main looper, using the last root view. Two values decide what
 * the screen shows: _points, the local choice, and loyalty.points on the current process, which
 * the backend sets. A value above 0 in loyalty.points locks the selection, and -1 shows a spinner
 * instead of the list. When the loyalty asks for PIN confirmation, the submit path goes through
 * the PIN overlay.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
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
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;

// Single choice list: the chosen option's 1-based position is added as loyalty points.
public class ThemeFragment_10_1 extends ThemeFragmentBase {
    /**
     * Answer strings that _listAdapter holds by reference; refreshList clears and refills this
     * same list, so the adapter never has to be replaced.
     */
    private ArrayList<String> _contentList;
    private ListAdapter _listAdapter;
    private SwipeMenuListView _listView;
    private ProgressBar _progress;
    private View _parent;
    // shown once an option is checked, hidden after points are added
    private LinearLayout _submitBtnView;
    /**
     * Last root view that got past the null checks in setupThemeUI; the refresh runnable re-runs
     * setup on it and the close button takes its window token from it.
     */
    private View __selfView;
    /**
     * Created with the fragment, so BSKAppLogic.getContext() must already return a context when
     * the fragment is constructed.
     */
    private final Handler __refreshHandler = new Handler(BSKAppLogic.getContext().getMainLooper());
    private final Runnable __refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Before the first successful setup there is no stored view, so a refresh requested
            // that early is dropped.
            if (__selfView != null)
                setupThemeUI(__selfView);
        }
    };
    /**
     * Holds the checked option: -1 means nothing is chosen yet, a tap stores position + 1, an
     * award from the backend copies loyalty.points, and a submit resets it to 0; any value above 0
     * checks row _points - 1 in the adapter and can show the submit button.
     */
    private int _points = -1;

    @Override
    public String layoutThemeID() {
        return "10_1";
    }

    /**
     * Can be called from any thread; the re-render happens later on the main looper, not during
     * this call.
     */
    public void refreshContent() {
        // we switch to bsk application context instead of assuming its a ui queue
        __refreshHandler.post(__refreshRunnable);
    }

    /**
     * Returns early when there is no process, no content or no localized content, and in that case
     * __selfView keeps the older view, so later refreshes still redraw that one.
     */
    public void setupThemeUI(View rootView) {
        _parent = rootView;

        Main bskapplication = Main.shared();
        if (bskapplication.currentProcess == null || bskapplication.currentProcess.content == null) {
            return;
        }
        // localized content
        final ContentLangModel content = bskapplication.currentProcess.content.contentLang();

        if (content == null) {
            return;
        }

        // Any time we set up the UI, we store the view for later usages that call for a re-render.
        __selfView = rootView;

        File file = Main.getCurrentContentImgFile();
        DebugLog.i("L3: survey single choice theme refresh");
        // A missing file or a failed load shows the theme_0_no_img placeholder and the noImgInfo
        // label; a successful load hides the label again.
        if (file == null || !Base.setImageFileForID(rootView, R.id.contentIV, file)) {
            Base.setImageDrawableForID(rootView, R.id.contentIV, R.drawable.theme_0_no_img);
            ((TextView) rootView.findViewById(R.id.noImgInfo)).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
        }

        LinearLayout contentContainer = (LinearLayout) rootView.findViewById(R.id.content_container);
        {
            // Minimum height is the screen height minus the navigation bar, e.g. 1920 - 144 = 1776
            // px, so the content fills at least one screen.
            int container_height = Base.displayMetrics(getActivity()).heightPixels;
            container_height -= Base.navigationBarHeight(getActivity());
            contentContainer.setMinimumHeight(container_height);
        }

        final TextView titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        titleTV.setText(content.title);

        _progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        _submitBtnView = (LinearLayout) rootView.findViewById(R.id.submitBtnView);
        final Button submitBtn = (Button) rootView.findViewById(R.id.submitBtn);

        // theme colored button background
        submitBtn.setBackgroundResource(rootView.getResources().getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));

        final EditText pinConfirmTF = (EditText) rootView.findViewById(R.id.pinConfirmTF);

        _listView = (SwipeMenuListView) rootView.findViewById(R.id.listView);
        // A loyalty.points value of -1 or below means no answer from the backend yet, so the
        // spinner replaces the list; a value above 0 is copied into _points so the adapter checks
        // the awarded row. The later block before refreshList sets the final submit-button
        // visibility.
        if (bskapplication.currentProcess.loyalty != null) {
            if (_points > 0) {
                _submitBtnView.setVisibility(View.VISIBLE);
            } else {
                _submitBtnView.setVisibility(View.INVISIBLE);
            }
            // if user got real points from backend back
            if (bskapplication.currentProcess.loyalty.points > -1) {
                _listView.setVisibility(View.VISIBLE);
                _progress.setVisibility(View.GONE);
                //if above 0, move checkbox with it and set points .
                if (bskapplication.currentProcess.loyalty.points > 0) {
                    _points = bskapplication.currentProcess.loyalty.points;
                }
            } else {
                _listView.setVisibility(View.GONE);
                _progress.setVisibility(View.VISIBLE);
            }
        }

        // list array for options
        if (_listAdapter == null) {
            _contentList = new ArrayList<>();
            _listAdapter = new ListAdapter(getActivity(), _contentList);
            _listView.setAdapter(_listAdapter);
        }


        // updates _points value, refresh checkbox
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The listener is set again on every setup. A tap stores the 1-based position, e.g.
            // the third row gives 3, and redraws the rows so only that row shows the theme radio
            // image.
            @Override
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition,
                                    long pIdentity) {
                    if (bskapplication.currentProcess.loyalty == null || bskapplication.currentProcess.loyalty.points > 0) {
                        // no loyalty or points already awarded, selection is locked
                        return;
                    }
                _points = pPosition + 1;
                _listAdapter.notifyDataSetChanged();

                if (_points > 0) {
                    _submitBtnView.setVisibility(View.VISIBLE);
                } else {
                    _submitBtnView.setVisibility(View.INVISIBLE);

                }

            }
        });

        // These final locals are captured by the submit and PIN handlers, so they send the loyalty
        // and spot objects that were current at setup time until setup runs again.
        final LoyaltyModel currentLoyalty = bskapplication.currentProcess.loyalty;

        final ContentModel loyaltyContent = bskapplication.currentProcess.content;
        final SpotModel currentSpot = bskapplication.currentProcess.spot;
        // Changes the shared spot object in place, copying the parent spot ID, type and the
        // content into it before it is passed to addLoyaltyPoints.
        if (currentSpot != null) {
            currentSpot.ID = loyaltyContent.parentSpotID;
            currentSpot.type = loyaltyContent.parentSpotType;
            currentSpot.content = loyaltyContent;
        }

        final RelativeLayout pinConfirmView = (RelativeLayout) rootView.findViewById(R.id.pinConfirmView);
        // Listener for the submit button.
        submitBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The action fires on ACTION_DOWN, not on release; every other event restores the
                // alpha. Returning false lets the event go on to the button's normal handling. The
                // pinConfirm flag is read live from Main here, while the points go out with the
                // captured currentLoyalty.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    if (Main.shared().currentProcess.loyalty.pinConfirm) {
                        pinConfirmView.setVisibility(View.VISIBLE);
                        // clear the previous pin entry
                        pinConfirmTF.setText("");

                        pinConfirmTF.requestFocus();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        _listView.setVisibility(View.GONE);
                        _progress.setVisibility(View.VISIBLE);
                        // Resetting _points to 0 after the call means a following setup keeps the
                        // submit button hidden unless loyalty.points later brings back a value
                        // above 0.
                        APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, _points, true, true);
                        _points = 0;

                    }
                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });
        pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pV, int pActionId, KeyEvent pEvent) {
                // Only IME_ACTION_DONE is handled and consumed with true; other actions return
                // false so the editor's default handling runs.
                if (pActionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinConfirmTF.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
                    pinConfirmTF.clearFocus();
                    String saved_pinCode = "";
                    UserModel user = Main.shared().currentProcess.content.user;
                    if (user != null)
                        saved_pinCode = user.pinCode;
                    // The entry is compared case-insensitively with the content user's pinCode. A
                    // missing user, or a null or empty stored PIN, never matches, so submission is
                    // impossible without a stored PIN.
                    Boolean pinIsOk = saved_pinCode != null &&
                            !saved_pinCode.isEmpty() &&
                            pinConfirmTF.getText().toString().equalsIgnoreCase(saved_pinCode);
                    if (pinIsOk) {
                        pinConfirmView.setVisibility(View.GONE);
                        _listView.setVisibility(View.GONE);
                        _progress.setVisibility(View.VISIBLE);
                        APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, _points, true, true);
                        _points = 0;
                    } else {
                        // A wrong PIN shakes the field for 400 ms and keeps the keyboard and
                        // focus, so the overlay stays open for another try.
                        YoYo.with(Techniques.Shake).duration(400).playOn(pinConfirmTF);

                        InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                        pinConfirmTF.requestFocus();
                    }
                    return true;
                }
                ;

                return false;
            }
        });

        final TextView verCodeTV = (TextView) rootView.findViewById(R.id.verCodeTV);
        // The label is the localized loyalties_verification_code string, then a space, then Main's
        // deviceID.
        String verCodeStr = Base.localizedString("loyalties_verification_code") + " ";
        verCodeStr += Main.shared().deviceID;
        verCodeTV.setText(verCodeStr);

        titleTV.setTypeface(Main.font_Light);
        titleTV.setTextSize(23);

        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setTypeface(Main.font_Regular);
        verCodeTV.setTypeface(Main.font_Light);
        verCodeTV.setTextSize(14);
        Button termsBtn = (Button) rootView.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14);
        int themeColor = Styling.getThemeColor(Main.shared().currentProcess.content.themeColor);
        termsBtn.setTextColor(themeColor);
        // Like the submit button, the terms action fires on ACTION_DOWN and the dimmed alpha
        // returns on any other event.
        termsBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    termsLink();
                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });
        // if URL is set then show terms button
        if (content.termsLink != null && !content.termsLink.isEmpty()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when no terms link
            // is set.
            termsBtn.setVisibility(View.VISIBLE);
        } else {
            termsBtn.setVisibility(View.INVISIBLE);
        }

        TextView enterPinTV = (TextView) rootView.findViewById(R.id.enterPinLabel);
        enterPinTV.setTypeface(Main.font_Regular);
        enterPinTV.setTextSize(26);
        pinConfirmTF.setTypeface(Main.font_Regular);
        pinConfirmTF.setTextSize(53);
        ImageButton closeBtn = (ImageButton) rootView.findViewById(R.id.closeBtn);
        closeBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Closing only hides and clears the PIN overlay and hides the keyboard; _points is
                // kept, so the choice and the submit button stay.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    //hide and clear then
                    pinConfirmView.setVisibility(View.GONE);
                    pinConfirmTF.setText("");

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(__selfView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
                    }

                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });

        // This block decides the final submit visibility and overrides the one set earlier: the
        // button shows only with a choice, a loyalty, and loyalty.points at 0 or below. For
        // example, if the backend returned 2, _points became 2 above, but the button is still
        // hidden here.
        if (_points > 0) {
            // without a loyalty, or if user is awarded ie. getPoints is > 0, no submitting is allowed
            if (bskapplication.currentProcess.loyalty != null && bskapplication.currentProcess.loyalty.points <= 0) {
                _submitBtnView.setVisibility(View.VISIBLE);
            } else {
                _submitBtnView.setVisibility(View.INVISIBLE);
            }
        } else {
            _submitBtnView.setVisibility(View.INVISIBLE);
        }

        // refresh answer list
        refreshList();

        //if is already loyalty points awarded, scroll the list to it
        if (bskapplication.currentProcess.loyalty != null && bskapplication.currentProcess.loyalty.points > 0) {
            // The awarded value is a 1-based position, so 4 scrolls to row index 3.
            _listView.smoothScrollToPosition(bskapplication.currentProcess.loyalty.points - 1);
        }

        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-5, true);
        }
    }

    private void termsLink() {
        Main bskapplication = Main.shared();
        final ContentLangModel content = bskapplication.currentProcess.content.contentLang();

        if (content == null) {
            return;
        }

        String URL = content.termsLink;
        if (URL == null) {
            return;
        }

        if (!URL.startsWith("http://") && !URL.startsWith("https://")) {
            URL = "http://" + URL;
        }


        Main.shared().isLaunchActionURL = false;
        FlowLogic.shared().displayUrl(URL);
    }

    /**
     * Rebuilds the answer list from the localized dataArray and skips null items and null answers,
     * so a row position, and the points sent for it, count only kept entries. Without content or
     * dataArray the list stays cleared and the adapter is not notified.
     */
    private void refreshList() {
        _contentList.clear();
        Main bskapplication = Main.shared();
        final ContentLangModel content = bskapplication.currentProcess.content.contentLang();
        if (content == null || content.dataArray == null) {
            return;
        }

        for (ContentsDataArrayItem item : content.dataArray) {
            if (item == null) {
                continue;
            }
            if (item.answer != null) {
                _contentList.add(item.answer);
            }
        }
        _listAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the list it is given directly, so clearing or filling _contentList changes what
     * getCount and getItem return.
     */
    public class ListAdapter extends BaseAdapter {

        private ArrayList<String> _contentItems;
        private Context _context;

        public ListAdapter(Context pContext, ArrayList<String> pContentItems) {
            this._contentItems = pContentItems;
            this._context = pContext;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public String getItem(int pPosition) {
            return _contentItems.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }

        /**
         * Reuses the recycled row when there is one and otherwise inflates survey_radio_list_row.
         * Without a process or loyalty it returns after setting the text, before the alpha and
         * radio steps. Once points are awarded, the awarded row stays at full alpha and the others
         * drop to 0.25. The row whose 1-based position equals _points gets the theme radio
         * drawable, and every other row gets radio_off.
         */
        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            View view;

            final int itemPos = pPosition;

            if (pConvertView == null) {
                view = LayoutInflater.from(_context).inflate(R.layout.survey_radio_list_row,
                        null);
            } else {
                view = pConvertView;
            }
            String item = getItem(pPosition);
            TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);
            titleTV.setText(item);

            Main bskapplication = Main.shared();
            if (bskapplication.currentProcess == null || bskapplication.currentProcess.loyalty
                    == null) {
                return view;
            }
            // if user is awarded then change alpha for other items
            if (bskapplication.currentProcess.loyalty.points > 0) {
                if (bskapplication.currentProcess.loyalty.points == itemPos + 1) {
                    view.setAlpha(1.0f);
                } else {
                    view.setAlpha(0.25f);
                }
            }

            if (_points == itemPos + 1) {
                // theme colored radio image for the checked item
                ImageView radioCheckBox = (ImageView) view.findViewById(R.id.radioIV);
                radioCheckBox.setImageResource(view.getResources().getIdentifier("radio_" + Main.shared().currentProcess.content.themeColor, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName()));
            }
            else {
                Base.setImageDrawableForID(view, R.id.radioIV, R.drawable.radio_off);
            }

            return view;
        }
    }
}
