/*
 * Runs the sign-in step of the welcome flow, where the user chooses Facebook, Google, typed email
 * plus privacy consent, or skipping. onCreate registers the Facebook callback and builds the
 * Google API client, and onStart/onStop connect and disconnect that client. The button touch
 * listeners launch each flow, and the results come back through onActivityResult, which routes
 * them by request code to getGoogleData or, via the callback manager, to getFacebookData. Every
 * path writes into the shared Main.shared().currentProfile and FlowLogic.shared() auth code and
 * type before asking the delegate to forward to the next fragment.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited delegate for navigation; when it is null the profile and auth state are
 * still written but the screen stays put.
 */
public class WelcomeSignInFragment extends WelcomeFlowBaseFragment {
    private View _view;
    /**
     * Held so the anonymous touch listeners can pass the fragment itself to the Facebook login
     * call, since inside them this refers to the listener.
     */
    private WelcomeSignInFragment _self = this;

    public static WelcomeSignInFragment newInstance() {
        return new WelcomeSignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupUI and setupUILogic both look views up through _view, so it must be assigned before
        // either runs.
        _view = inflater.inflate(R.layout.welcome_signin, container, false);
        setupUI();
        setupUILogic();
        return _view;
    }

    //region Google Auth
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code tagged onto the Google sign-in activity so onActivityResult can tell its result
     * apart from Facebook's.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Receives Facebook login results forwarded from onActivityResult and dispatches them to the
     * callback registered in onCreate.
     */
    private CallbackManager _callbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so this manager and the Google client already exist
        // when the button listeners can first fire.
        _callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DebugLog.i("Facebook login: success");
                        // Only a successful login goes on to the profile request; cancel and error
                        // are logged and leave the screen unchanged.
                        getFacebookData(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        DebugLog.i("Facebook login: cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DebugLog.i("Facebook login: error - " + exception.toString());
                    }
                });


        // requestEmail makes the account's email available to getGoogleData, which copies it into
        // the profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Built against the host activity; it stays unconnected until onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        DebugLog.e("Google Sign-In Error: " + connectionResult.describeContents());
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        DebugLog.e("Google Sign-In Connected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DebugLog.e("On Activity Result");

        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.e("On Activity Result");

        // A Google result is handled whatever resultCode says; getGoogleData checks isSuccess
        // itself.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            getGoogleData(result);
        }
        else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Passes the result to the callback manager, which ends in the callback from onCreate
            // and then getFacebookData.
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting here and disconnecting in onStop ties the Google client to the visible
        // lifetime of the fragment.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion Google Auth
    
    // region UI Logic
    private void setupUILogic() {
        // Declared final because the editor-action listener below captures it.
        final EditText tf = (EditText) _view.findViewById(R.id.emailTF);

        Button fb = (Button) _view.findViewById(R.id.facebookBtn);
        // Each button uses the same pattern: on ACTION_DOWN it dims to half alpha and acts, and
        // any other action (move, up, cancel) restores full alpha.
        fb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    // Passing the fragment rather than the activity makes the login result arrive
                    // at this fragment's onActivityResult.
                    LoginManager.getInstance().logInWithReadPermissions(_self, Arrays.asList("public_profile", "email"));
                }
                else {
                    v.setAlpha(1.0f);
                }

                // Returning false leaves the event unconsumed, so the button's normal press
                // handling still runs.
                return false;
            }
        });

        Button g = (Button) _view.findViewById(R.id.googleBtn);
        g.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // Started from the fragment so the result comes back here under RC_SIGN_IN.
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
                else {
                    v.setAlpha(1.0f);
                }

                return false;
            }
        });

        Button policy = (Button) _view.findViewById(R.id.privacyBtn);
        policy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    // Opens the configured policy address in whatever app handles ACTION_VIEW for
                    // it.
                    Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else {
                    v.setAlpha(1.0f);
                }

                return false;
            }
        });

        Button skip = (Button) _view.findViewById(R.id.nextBtn);
        skip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    // Forwards nothing when registration is mandatory; see skip.
                    skip();
                }
                else {
                    v.setAlpha(1.0f);
                }

                return false;
            }
        });

        Button next = (Button) _view.findViewById(R.id.next2Btn);
        next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    // Validation and navigation for the typed email happen in goNext.
                    goNext();
                }
                else {
                    v.setAlpha(1.0f);
                }

                return false;
            }
        });

        // Touching the background closes the keyboard and pulls focus away from the email field.
        _view.findViewById(R.id.view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Moving focus to the background view takes the cursor out of the email field.
                v.requestFocus();

                // Not consuming the touch lets the views under it still react.
                return false;
            }
        });

        tf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled here; other editor actions fall through with
                // false to default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Returning true marks Done as handled, so the keyboard's default Done
                    // behaviour is not applied again.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Applies the shared fonts from Main; titles and the main actions use the semibold face and
     * the rest use regular.
     */
    private void setupUI() {
        ((TextView) _view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView) _view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);
        ((TextView) _view.findViewById(R.id.orLabel)).setTypeface(Main.font_Regular);

        ((Button) _view.findViewById(R.id.facebookBtn)).setTypeface(Main.font_Semibold);
        ((Button) _view.findViewById(R.id.googleBtn)).setTypeface(Main.font_Semibold);
        ((Button) _view.findViewById(R.id.nextBtn)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.next2Btn)).setTypeface(Main.font_Semibold);

        ((EditText) _view.findViewById(R.id.emailTF)).setTypeface(Main.font_Regular);

        ((CheckBox) _view.findViewById(R.id.privacyCb)).setTypeface(Main.font_Regular);
    }
    // endregion UI Logic

    public void getGoogleData(GoogleSignInResult result) {
        // A failed or cancelled sign-in is only logged, and the profile and auth state are left as
        // they were.
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();

            // Keeps an existing profile and overwrites only email, name and surname; other fields
            // survive.
            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }
            Main.shared().currentProfile.email = acct.getEmail();
            Main.shared().currentProfile.name = acct.getGivenName();
            Main.shared().currentProfile.surname = acct.getFamilyName();

            // The Google account id is stored as the auth code.
            FlowLogic.shared().profile_auth_code = acct.getId();
            // auth type 3: Google
            FlowLogic.shared().profile_auth_code_type = 3;

            goSocialLogin();
        } else {
            DebugLog.d("Google Sign-In Error: Not authenticated");
        }
    }

    /**
     * Requests the logged-in user's id, names and email with the token from the login result, then
     * fills the profile in the async callback.
     */
    public void getFacebookData(LoginResult result) {
        GraphRequest request = null;

        this.getActivity();
        // Captured as a final local so the async callback can store it as the auth code.
        final String access_token = result.getAccessToken().getToken();
        request = GraphRequest.newMeRequest(
                result.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        DebugLog.i("facebook login data: " + object);

                        // A null object means the request returned no user data; the callback
                        // stops without touching the profile.
                        if (object == null) {
                            return;
                        }

                        try {
                            if (Main.shared().currentProfile == null) {
                                Main.shared().currentProfile = new ProfileModel();
                            }

                            // getString throws JSONException when a key is absent, so the fields
                            // fill in order until the first missing one: with email and first_name
                            // present but no last_name, email and name are set, surname is not,
                            // and goSocialLogin is skipped.
                            Main.shared().currentProfile.email = object.getString("email");
                            Main.shared().currentProfile.name = object.getString("first_name");
                            Main.shared().currentProfile.surname = object.getString("last_name");

                            // Unlike Google, which stores the account id, Facebook stores the
                            // access token as the auth code.
                            FlowLogic.shared().profile_auth_code = access_token;
                            // auth type 2: Facebook
                            FlowLogic.shared().profile_auth_code_type = 2;

                            goSocialLogin();
                        } catch (JSONException e) {
                            DebugLog.i("facebook login data parse exception: " + e.toString());
                            // No email was granted: point the user at the email field instead
                            EditText tf = (EditText) _view.findViewById(R.id.emailTF);
                            // Same shake feedback goNext gives for an invalid email, pointing the
                            // user to the typed-email path.
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(tf);
                            tf.requestFocus();
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Names exactly the fields read in the callback; leaving one out would send it to the
        // JSONException branch.
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    // region Navigation Logic
    private void skip() {
        // With registration mandatory the skip button does nothing at all.
        if (WLSConfig.BSKREGISTER_MANDATORY) {
            return;
        }

        // Starts from an empty profile, so a skipped user carries no email or names into the
        // profile step.
        Main.shared().currentProfile = new ProfileModel();
        APILogic.shared().signInForCode();

        if (delegate != null) {
            delegate.forwardToFragment(new WelcomeProfileFragment());
        }
    }

    /**
     * Validates the email first, then consent; only when both pass does it save, request a code
     * and move on to code entry.
     */
    private void goNext() {
        // The profile is replaced on every press, even when validation then fails, so earlier
        // social-login data is dropped.
        Main.shared().currentProfile = new ProfileModel();

        EditText tf = (EditText) _view.findViewById(R.id.emailTF);
        CheckBox privacyCb = (CheckBox) _view.findViewById(R.id.privacyCb);

        if (TextUtils.isEmpty(tf.getText().toString()) ||
                !android.util.Patterns.EMAIL_ADDRESS.matcher(tf.getText().toString()).matches()) {
            // Email invalid
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(tf);

            tf.requestFocus();
            // Selecting all lets the user retype the address straight away.
            tf.selectAll();

        }
        else {
            // Set before the consent check, so an unchecked box still leaves the email in the
            // profile.
            Main.shared().currentProfile.email = tf.getText().toString();

            if (!privacyCb.isChecked()) {
                YoYo.with(Techniques.Shake)
                        .duration(400)
                        .playOn(privacyCb);

                // Swaps in the validation drawable to flag the unchecked box; this method never
                // switches it back.
                privacyCb.setButtonDrawable(R.drawable.checkbox_validation);
                return;
            }

            // Saved only after both email and consent pass.
            Main.saveLocalProfile();

            APILogic.shared().signInForCode();

            // Email sign-in has no auth code of its own, so any code left over from a social
            // attempt is cleared.
            FlowLogic.shared().profile_auth_code = null;
            // auth type 1: email code
            FlowLogic.shared().profile_auth_code_type = 1;

            if (delegate != null) {
                delegate.forwardToFragment(new WelcomeCodeFragment());
            }
        }
    }

    /**
     * Both social paths land on the same code fragment as the email path, told apart only by the
     * auth code type set before this call.
     */
    private void goSocialLogin() {
        if (delegate != null) {
            delegate.forwardToFragment(new WelcomeCodeFragment());
        }
    }
    // endregion Navigation Logic
}
