/*
 * Runs the four-digit code step of the welcome sign-in flow and also the wait for a social sign-in
 * result. On resume it either starts a device load with a stored auth code whose type is not 1,
 * showing only the loading view, or focuses the first digit field. Each digit field passes focus
 * to the next on edit, and an edit in the fourth joins all four digits and asks APILogic to load
 * the device. The fragment registers itself in FlowLogic as the code delegate, so
 * welcomeCodeCallback gets the outcome and either shows an error state or moves on to the profile
 * screen. A timer reveals the resend button two seconds after each fresh start.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.delegates.WelcomeCodeDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeCodeFragment extends WelcomeFlowBaseFragment implements WelcomeCodeDelegate {
    /**
     * Brings the timer's callback back to the thread this handler was created on, since a
     * TimerTask runs on the Timer's own background thread.
     */
    private Handler _showNextBtnHandler = new Handler();
    /**
     * Schedules the delayed reveal of the resend button; showInit(false) replaces it each time
     * because a cancelled Timer cannot schedule again.
     */
    private Timer _showNextBtnTimer = new Timer();

    private RelativeLayout _loadingView;
    private TextView _loadingLabel;
    private TextView _textLabel;
    private LinearLayout _codesView;
    private TextView _errorLabel;
    private Button _nextBtn;
    private EditText _code1TF;
    private EditText _code2TF;
    private EditText _code3TF;
    private EditText _code4TF;

    private View _view;

    public static WelcomeCodeFragment newInstance() {
        WelcomeCodeFragment frag = new WelcomeCodeFragment();
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.welcome_code, container, false);
        setupUI();
        setupUILogic();
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance so API results reach welcomeCodeCallback; this happens in
        // onCreate, before onResume can start a load.
        FlowLogic.shared().welcomeCodeDelegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored auth code with a type other than 1 is used directly for the device load: digit
        // entry is skipped and only the loading state shows. welcomeCodeCallback uses the same
        // test to choose its error state.
        if(FlowLogic.shared().profile_auth_code != null && FlowLogic.shared().profile_auth_code_type != 1) {
            showSocialLoading();
            APILogic.shared().loadDeviceWithCode(FlowLogic.shared().profile_auth_code, FlowLogic.shared().profile_auth_code_type);
            return;
        }

        // Otherwise the user types the code: the first digit gets focus and the two-second timer
        // for the resend button starts.
        showKeyboard(_code1TF);
        showInit(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // ----------------------------------------------------------------------
    // Private Functions
    private void setupUILogic() {
        _loadingView = (RelativeLayout) _view.findViewById(R.id.loadingView);
        _loadingLabel = (TextView) _view.findViewById(R.id.loadingLabel);
        _textLabel = (TextView) _view.findViewById(R.id.textLabel);
        _codesView = (LinearLayout) _view.findViewById(R.id.codesCont);
        _errorLabel = (TextView) _view.findViewById(R.id.errorLabel);
        _nextBtn = (Button) _view.findViewById(R.id.nextBtn);
        _code1TF = (EditText) _view.findViewById(R.id.code1TF);
        _code2TF = (EditText) _view.findViewById(R.id.code2TF);
        _code3TF = (EditText) _view.findViewById(R.id.code3TF);
        _code4TF = (EditText) _view.findViewById(R.id.code4TF);


        ImageButton backBtn = (ImageButton) _view.findViewById(R.id.backBtn);
        backBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                    return false;
                }
                v.setAlpha(0.5f);
                goBack();
                return false;
            }
        });

        // _nextBtn works as a resend button here: pressing it calls resendCode, not goNext.
        _nextBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                    return false;
                }
                v.setAlpha(0.5f);
                resendCode();
                return false;
            }
        });

        // The Done key on the last digit only closes the keyboard and consumes the action; the
        // code is submitted by the text watcher on that field.
        _code4TF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });



        // Each watcher moves focus on by one field after any edit, including a deletion, so typing
        // one digit per field walks from field 1 to field 4.
        _code1TF.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _code2TF.requestFocus();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        _code2TF.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _code3TF.requestFocus();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        _code3TF.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _code4TF.requestFocus();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Any edit to the fourth field submits: focus is cleared and the keyboard is hidden before
        // goNext starts the load.
        _code4TF.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _code4TF.clearFocus();
                hideKeyboard();
                goNext();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // Starts empty, so the subtitle reads only "Send to" when there is no profile or no email.
        String emailStr = "";
        if(Main.shared().currentProfile != null && Main.shared().currentProfile.email != null) {
            emailStr += Main.shared().currentProfile.email;
        }

        // The email is colored with the first theme color; the markup is parsed in legacy HTML
        // mode.
        String text = "<font color='#333333'>Send to </font>" +
                "<font color='"+ Styling.THEME_COLORS[0] +"'>"+ emailStr +"</font>";
        TextView subTitleLabel = _view.findViewById(R.id.subtitleLabel);
        subTitleLabel.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    private void showKeyboard(final View tf) {
        // The keyboard is requested only if the field actually took focus; the input service comes
        // from the main activity held by FlowLogic.
        if(tf.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) ((MainActivity) FlowLogic.shared().mainActivityDelegate).getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.showSoftInput(tf, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ((MainActivity) FlowLogic.shared().mainActivityDelegate).getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // Hides the keyboard using this view's application window token; with HIDE_NOT_ALWAYS,
            // a keyboard shown with SHOW_FORCED stays up.
            imm.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private void setupUI() {
        TextView titleLabel = _view.findViewById(R.id.titleLabel);
        titleLabel.setTypeface(Main.font_Semibold);

        TextView subTitleLabel = _view.findViewById(R.id.subtitleLabel);
        subTitleLabel.setTypeface(Main.font_Regular);

        TextView textLabel2 = _view.findViewById(R.id.textLabel);
        textLabel2.setTypeface(Main.font_Regular);

        TextView loadingLabel = _view.findViewById(R.id.loadingLabel);
        loadingLabel.setTypeface(Main.font_Regular);

        TextView errorLabel = _view.findViewById(R.id.errorLabel);
        errorLabel.setTypeface(Main.font_Regular);


        Button nextBtn = _view.findViewById(R.id.nextBtn);
        nextBtn.setTypeface(Main.font_Semibold);

        EditText code1TF = _view.findViewById(R.id.code1TF);
        code1TF.setTypeface(Main.font_Semibold);
        EditText code2TF = _view.findViewById(R.id.code2TF);
        code2TF.setTypeface(Main.font_Semibold);
        EditText code3TF = _view.findViewById(R.id.code3TF);
        code3TF.setTypeface(Main.font_Semibold);
        EditText code4TF = _view.findViewById(R.id.code4TF);
        code4TF.setTypeface(Main.font_Semibold);
    }

    /**
     * Shows the code entry with loading and error hidden. With showNext false it hides the resend
     * button and restarts a 2000 ms timer whose task posts showInit(true) to the handler, so the
     * button appears two seconds later. The old timer is cancelled first, so only one reveal is
     * pending.
     */
    private void showInit(Boolean showNext) {
        _loadingView.setVisibility(View.INVISIBLE);
        _textLabel.setVisibility(View.VISIBLE);
        _codesView.setVisibility(View.VISIBLE);
        _errorLabel.setVisibility(View.INVISIBLE);
        _nextBtn.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);

        if(!showNext) {
            if (_showNextBtnTimer != null) {
                _showNextBtnTimer.cancel();
            }
            _showNextBtnTimer = new Timer();
            _showNextBtnTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _showNextBtnHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // showInit(true) shows the button and schedules nothing more; the
                            // timer is then cancelled so its thread ends.
                            showInit(true);
                            if (_showNextBtnTimer != null) {
                                _showNextBtnTimer.cancel();
                            }
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Social-code loading: hides everything except the loading view and its label, including the
     * title and subtitle, and cancels any pending resend reveal.
     */
    private void showSocialLoading() {
        if(_showNextBtnTimer != null) {
            _showNextBtnTimer.cancel();
        }

        _codesView.setVisibility(View.INVISIBLE);
        _errorLabel.setVisibility(View.INVISIBLE);
        _nextBtn.setVisibility(View.INVISIBLE);
        _textLabel.setVisibility(View.INVISIBLE);
        (_view.findViewById(R.id.titleLabel)).setVisibility(View.INVISIBLE);
        (_view.findViewById(R.id.subtitleLabel)).setVisibility(View.INVISIBLE);
        _loadingLabel.setVisibility(View.VISIBLE);
        _loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Typed-code loading keeps the digits visible under the loading view; the title and subtitle
     * are left as they are.
     */
    private void showLoading() {
        if(_showNextBtnTimer != null) {
            _showNextBtnTimer.cancel();
        }

        _codesView.setVisibility(View.VISIBLE);
        _errorLabel.setVisibility(View.INVISIBLE);
        _nextBtn.setVisibility(View.INVISIBLE);
        _textLabel.setVisibility(View.INVISIBLE);
        _loadingLabel.setVisibility(View.VISIBLE);
        _loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Failed typed code: refocuses the first digit with the keyboard, shows the error and the
     * resend button at once, and cancels the timer so it cannot change this state later.
     */
    private void showError() {
        _code1TF.requestFocus();
        showKeyboard(_code1TF);

        if(_showNextBtnTimer != null) {
            _showNextBtnTimer.cancel();
        }
        _codesView.setVisibility(View.VISIBLE);
        _loadingView.setVisibility(View.INVISIBLE);
        _textLabel.setVisibility(View.INVISIBLE);
        _errorLabel.setVisibility(View.VISIBLE);
        _nextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Failed social code: hides the digits, the resend button, the title and the subtitle, leaving
     * the error label shown.
     */
    private void showSocialError() {
        if(_showNextBtnTimer != null) {
            _showNextBtnTimer.cancel();
        }

        _codesView.setVisibility(View.INVISIBLE);
        _textLabel.setVisibility(View.INVISIBLE);
        (_view.findViewById(R.id.titleLabel)).setVisibility(View.INVISIBLE);
        (_view.findViewById(R.id.subtitleLabel)).setVisibility(View.INVISIBLE);
        _errorLabel.setVisibility(View.VISIBLE);
        _nextBtn.setVisibility(View.INVISIBLE);
    }

    private void goNext() {
        // Joins the four fields in order; for example, 4, 7, 0 and 2 give 4702.
        String code = _code1TF.getText().toString() +
                _code2TF.getText().toString() +
                _code3TF.getText().toString() +
                _code4TF.getText().toString();

        showLoading();
        APILogic.shared().loadDeviceWithCode(code);
    }

    private void goBack() {
        if(delegate != null) {
            delegate.reverseToFragment(new WelcomeSignInFragment());
        }
    }

    private void resendCode() {
        // showInit(false) restarts the two-second timer, then the following lines turn the screen
        // into a loading view with no label. When the timer fires, showInit(true) brings back the
        // digits and the resend button and hides the loading view.
        showInit(false);
        _codesView.setVisibility(View.INVISIBLE);
        _loadingLabel.setVisibility(View.INVISIBLE);
        _loadingView.setVisibility(View.VISIBLE);
        _textLabel.setVisibility(View.INVISIBLE);

        APILogic.shared().signInForCode();

        _code1TF.requestFocus();
    }

    /**
     * Handles the outcome of a load. A missing profile is first replaced by an empty ProfileModel.
     * A null or zero deviceID counts as failure, and the error state matches the path that started
     * the load (stored auth code of a type other than 1, or typed code). On success it shows
     * loading and forwards to WelcomeProfileFragment if a delegate is set.
     */
    @Override
    public void welcomeCodeCallback() {
        if(Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        if(Main.shared().deviceID == null || Main.shared().deviceID == 0) {
            if(FlowLogic.shared().profile_auth_code != null && FlowLogic.shared().profile_auth_code_type != 1) {
                showSocialError();
            }
            else {
                showError();
            }
            return;
        }

        showLoading();
        if(delegate != null) {
            delegate.forwardToFragment(new WelcomeProfileFragment());
        }

    }
}
