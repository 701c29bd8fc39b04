/*
 * Runs a settings screen that edits the shared current profile: name and contact fields, gender,
 * birth year and photo. It also edits the category selection and a do-not-disturb switch.
 * onCreateView inflates the layout, lets setupUI style it and wire the tabs and category controls,
 * attaches the field listeners, fills the fields from Main.shared().currentProfile through
 * setCurrentProfile, and then builds the Google sign-in client and, in list mode, the category
 * list. Edits go into that shared profile, which is created on first use and persisted through
 * Main.saveLocalProfile. saveProfile, run on back and on preview, validates the fields, stores
 * categories, starts or stops ranging and registers the device. Facebook and Google sign-in
 * results arrive through onActivityResult and only fill the name, surname and email fields.
 */
package com.jalmetix.jalmetix._dep;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleHighlightImageButton;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleImageButton;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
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
import com.kyleduo.switchbutton.SwitchButton;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown inside the main flow; every helper below finds its widgets through profile_view,
 * so they may run only after onCreateView has assigned it.
 */
public class dep_SettingsProfileFragment extends FlowItemBaseFragment {
    protected static final String TAG = "SettingsProfileFragment";
    /**
     * Request code for the Google sign-in activity; onActivityResult checks it before asking the
     * Facebook SDK whether a code is its own.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Root of the inflated layout; showView, handleDoNotDisturb and the category helpers read this
     * field rather than a parameter.
     */
    private View profile_view = null;
    /**
     * Kept in a field because Picasso holds targets only weakly; a local target could be collected
     * before the photo arrives.
     */
    private Target photoTarget = null;
    /**
     * Built in onCreateView, connected in onStart and disconnected in onStop, so its lifetime
     * follows the fragment's visible period.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate; onActivityResult forwards Facebook request codes to it, and it then
     * calls the callback registered there.
     */
    private CallbackManager _callbackManager;
    private ListAdapter _listAdapter;
    /**
     * Used only when WLSConfig.CATEGORIES_USE_LIST is set; the adapter holds this same list
     * object, so refreshCategories changes it in place and never replaces it.
     */
    private ArrayList<CategoryListItem> _catsList;
    private ListView _listView;

    public static dep_SettingsProfileFragment newInstance() {
        return new dep_SettingsProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        profile_view = inflater.inflate(R.layout.dep_settings_profile, container, false);

        final EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);

        // setupUI reaches handleDoNotDisturb and showView, which read the profile_view field, so
        // the field must be assigned before this call.
        setupUI(profile_view);

        ImageButton backBtn = (ImageButton)profile_view.findViewById(R.id.backBtn);
        // The back button is the only widget here checked for null, so layouts without it still
        // work.
        if (backBtn != null) {
            // ACTION_DOWN dims the button and runs goBack at once; every other action (move, up,
            // cancel) restores full alpha. Returning false lets the view go on with its own touch
            // handling.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        v.setAlpha(1.0f);
                    }
                    else {
                        v.setAlpha(0.5f);
                        goBack();
                    }
                    return false;
                }
            });
        }

        final ToggleImageButton btnGenderWoman = (ToggleImageButton)profile_view.findViewById(R.id.genderWomanBtn);
        final ToggleImageButton btnGenderMan = (ToggleImageButton)profile_view.findViewById(R.id.genderManBtn);

        // Image resources are set before setCurrentProfile may select a gender, so the toggle can
        // show the matching on or off icon.
        btnGenderWoman.imageResID = R.drawable.icon_woman;
        btnGenderWoman.selectedImageResID = R.drawable.icon_woman_on;
        btnGenderMan.imageResID = R.drawable.icon_man;
        btnGenderMan.selectedImageResID = R.drawable.icon_man_on;

        // The handler runs on every touch event, not only on ACTION_DOWN; a tap that sends down
        // and up calls manBtn, and so Main.saveLocalProfile, twice.
        btnGenderMan.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { manBtn(); return false; }
        });
        btnGenderWoman.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { womanBtn(); return false; }
        });

        final EditText ageTF = (EditText)profile_view.findViewById(R.id.ageTF);

        // This view serves as the tap-outside area, and the buttons below are looked up under it,
        // so they must sit inside it in the layout.
        View v = (View)profile_view.findViewById(R.id.view);
        // Tapping outside hides the keyboard, drops focus from the age field and writes back the
        // checked year. For example, "1985" stays and "1850" becomes an empty field.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View cview, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(cview.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ageTF.clearFocus();

                String age = validateBirthYear(ageTF.getText());
                ageTF.setText(age);

                return false;
            }
        });

        // Done on the email keyboard only hides it; the email is read and checked later in
        // saveProfile.
        emailTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(exampleView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }

                return false;
            }
        });

        // Done on the age keyboard checks the year the same way as a tap outside, and returns true
        // to consume the action.
        ageTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(ageTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ageTF.clearFocus();

                    String age = validateBirthYear(ageTF.getText());
                    ageTF.setText(age);

                    return true;
                }

                return false;
            }
        });

        ageTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every keystroke and ignores the returned text, so the field is
                // never rewritten from inside the watcher. While the field has focus a partial
                // year shorter than four digits, such as "198", is not validated. The Done key and
                // the background tap clear focus and then validate the whole year.
                if (!ageTF.hasFocus() || s.length() >= 4) {
                    validateBirthYear(s);
                }
            }
        });

        // Opens the configured link in whatever app handles ACTION_VIEW for that URI.
        final Button btnPrivacy = (Button)v.findViewById(R.id.privacyBtn);
        btnPrivacy.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
                    Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return false;
            }
        });

        final Button btnTerms = (Button)v.findViewById(R.id.termsBtn);
        btnTerms.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
                    Uri uri = Uri.parse(WLSConfig.BSKTERMS_LINK);
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return false;
            }
        });

        final Button btnFacebook = (Button)v.findViewById(R.id.facebookBtn);
        btnFacebook.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
                    // Asks for the profile and email permissions that the Graph request in
                    // getFacebookData depends on; the result reaches the callback registered in
                    // onCreate.
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                }
                return false;
            }
        });

        final Button btnGoogle = (Button)v.findViewById(R.id.googleBtn);
        btnGoogle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // Started from the fragment, not the activity, so this fragment's
                    // onActivityResult receives RC_SIGN_IN.
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
                return false;
            }
        });

        final ImageButton btnPhoto = (ImageButton)v.findViewById(R.id.photoBtn);
        final ImageButton btnPhotoRemove = (ImageButton)v.findViewById(R.id.photoRemoveBtn);
        final ImageView imgPhotoMask = (ImageView)v.findViewById(R.id.photoMaskIV);

        // setCurrentProfile loads the saved photo into this target. A loaded bitmap shows with the
        // mask overlay; a failed load hides the mask and shows a placeholder drawable looked up by
        // name in the host package.
        photoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imgPhotoMask.setVisibility(View.VISIBLE);
                btnPhoto.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                imgPhotoMask.setVisibility(View.INVISIBLE);
                int imageID = profile_view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                btnPhoto.setImageResource(imageID);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };

        btnPhoto.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View cview, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    cview.setAlpha(1.0f);
                }
                else {
                    cview.setAlpha(0.5f);

                    // The picker dialog gets its title and button labels from string resources,
                    // with flipping turned off.
                    PickImageDialog.build(new PickSetup()
                            .setTitle((String)getResources().getText(R.string.settings_general_pick_image_title))
                            .setCancelText((String)getResources().getText(R.string.settings_general_pick_image_cancel))
                            .setCameraButtonText((String)getResources().getText(R.string.settings_general_pick_image_camera))
                            .setGalleryButtonText((String)getResources().getText(R.string.settings_general_pick_image_gallery))
                            .setFlip(false))
                            .setOnPickResult(new IPickResult() {
                                @Override
                                public void onPickResult(PickResult r) {
                                    Bitmap imgBitmap = r.getBitmap();

                                    // A returned bitmap is shown and stored on the profile; a null
                                    // bitmap is handled like a removal and resets the placeholder
                                    // and remove button.
                                    if (imgBitmap != null) {
                                        imgPhotoMask.setVisibility(View.VISIBLE);
                                        btnPhoto.setImageBitmap(imgBitmap);

                                        // Hands the bitmap to the shared profile through
                                        // setProfileImage, creating the profile first if needed.
                                        saveProfileImage(imgBitmap);

                                        btnPhotoRemove.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        saveProfileImage(null);

                                        imgPhotoMask.setVisibility(View.INVISIBLE);

                                        int imageID = profile_view.getResources().getIdentifier("profile_image_no_image_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                                        btnPhoto.setImageResource(imageID);

                                        btnPhotoRemove.setVisibility(View.INVISIBLE);
                                    }
                                }
                            })
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            }).show(getActivity());
                }
                return false;
            }
        });

        btnPhotoRemove.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View cview, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    cview.setAlpha(1.0f);
                }
                else {
                    cview.setAlpha(0.5f);
                    // Removal clears the stored image first, then resets the button to the
                    // placeholder and hides the remove button.
                    saveProfileImage(null);

                    imgPhotoMask.setVisibility(View.INVISIBLE);
                    int imageID = profile_view.getResources().getIdentifier("profile_image_no_image_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                    btnPhoto.setImageResource(imageID);

                    btnPhotoRemove.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        final Button previewBtn = (Button)v.findViewById(R.id.previewBtn);
        previewBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
                    // previewProfile saves first, so the preview uses what is in the fields right
                    // now.
                    previewProfile();
                }
                return false;
            }
        });

        // Runs after photoTarget is created, because setCurrentProfile may pass that target to the
        // image loader.
        setCurrentProfile();

        // The photo area is hidden only when both the profile image and the profiles list modules
        // are off.
        if (!WLSConfig.BSKHAS_PROFILE_IMAGE_MODULE && !WLSConfig.BSKHAS_PROFILES_LIST_MODULE) {
            RelativeLayout imgLayout = (RelativeLayout)v.findViewById(R.id.profile_image_container);
            imgLayout.setVisibility(View.GONE);

            btnPhotoRemove.setVisibility(View.GONE);
        }

        // Preview and the event fields are tied to the profiles list module alone.
        if (!WLSConfig.BSKHAS_PROFILES_LIST_MODULE) {
            previewBtn.setVisibility(View.GONE);

            LinearLayout eventFieldsContainer = (LinearLayout)v.findViewById(R.id.eventFieldsContainer);
            eventFieldsContainer.setVisibility(View.GONE);
        }

        // requestEmail is needed for getEmail to return a value in getGoogleData.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Fragments get onCreateView before onStart, so the client exists by the time onStart
        // calls connect.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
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

        if (WLSConfig.CATEGORIES_USE_LIST) {
            _listView = (ListView)profile_view.findViewById(R.id.listView);
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {

                    // getItemId returns the position, so this cast yields the index into
                    // _catsList.
                    CategoryListItem item = _catsList.get((int)itemId);
                    if (item == null) { return; }
                    // An unselected row is added and a selected row is removed; both paths end in
                    // selectedCategoryChanged, which refreshes the check flags and the list.
                    if (!item.selected) {
                        addSelectedCategory(item.catIdx);
                    }
                    else {
                        removeSelectedCategory(item.catIdx);
                    }
                }
            });

            _catsList = new ArrayList<CategoryListItem>();

            // This runs before the adapter exists, so _listAdapter is still null here and no
            // notify happens. In this call refreshCategories fills _catsList in place, and the
            // adapter then takes that list.
            refreshCategories();

            // The adapter keeps a reference to _catsList, so later in-place changes plus
            // notifyDataSetChanged redraw the rows.
            _listAdapter = new ListAdapter(getActivity(), _catsList);
            _listView.setAdapter(_listAdapter);
        }

        return profile_view;
    }

    /**
     * Runs before onCreateView, so the Facebook callback manager exists before the Facebook button
     * can be pressed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is set up before the callback manager and login manager are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        _callbackManager = CallbackManager.Factory.create();

        // The callback is registered on the shared LoginManager and fires only after
        // onActivityResult forwards the result to _callbackManager.
        LoginManager.getInstance().registerCallback(_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DebugLog.i("Facebook login: success");
                        // On success the profile details are fetched by a separate asynchronous
                        // Graph request.
                        getFacebookData(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        DebugLog.i("Facebook login: cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DebugLog.i("Facebook login: error - " +  exception.toString());
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOCATION_SERVICES && !WLSConfig.BSKIS_SDK) {
            if (FlowLogic.shared().mainActivityDelegate instanceof MainActivity) {
            }
        }

        super.onResume();

        // Opening this screen marks the sidebar as closed in shared state.
        Main.shared().isSidebarOpen = false;

        // Coming back from the profile preview opens the general tab (3); otherwise do-not-disturb
        // mode opens the categories tab (2). If neither holds, the tab chosen in setupUI stays.
        if (FlowLogic.shared().backFromProfilePreview) {
            showView(profile_view, 3);
        }
        else {
            if (Main.isDontDisturbMode()) {
                showView(profile_view, 2);
            }
        }

        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
        if (WLSConfig.CATEGORIES_USE_LIST) {
            // Re-reads the selection flags, because the selection may have changed while the
            // screen was hidden.
            refreshCategories();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Google results are recognised by RC_SIGN_IN; other codes go to the Facebook callback manager
     * only if the SDK claims them.
     */
    @Override
    public void onActivityResult(int requestCode, int requestResult, Intent resultIntent) {
        super.onActivityResult(requestCode, requestResult, resultIntent);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(resultIntent);
            getGoogleData(result);
        }
        else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            _callbackManager.onActivityResult(requestCode, requestResult, resultIntent);
        }
    }

    /**
     * Copies only the given name, family name and email into the fields. The shared profile is
     * created if it is missing, but it receives these values only when saveProfile reads the
     * fields.
     */
    public void getGoogleData(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            EditText nameTF = (EditText)profile_view.findViewById(R.id.nameTF);
            nameTF.setText(acct.getGivenName());

            EditText surnameTF = (EditText)profile_view.findViewById(R.id.surnameTF);
            surnameTF.setText(acct.getFamilyName());

            EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);
            emailTF.setText(acct.getEmail());

            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }
        }
        else {
            DebugLog.d("Google Sign-In Error: Not authenticated");
        }
    }

    /**
     * The request runs asynchronously, so the fields fill in some time after login succeeds.
     * getString throws when a key is missing: with no email in the response, name and surname are
     * already set, but gender is skipped and the exception is logged.
     */
    public void getFacebookData(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        DebugLog.i("facebook login data: " + me);
                        if (me == null) {
                            return;
                        }
                        try {
                            EditText nameTF = (EditText)profile_view.findViewById(R.id.nameTF);
                            nameTF.setText(me.getString("first_name"));

                            EditText surnameTF = (EditText)profile_view.findViewById(R.id.surnameTF);
                            surnameTF.setText(me.getString("last_name"));

                            EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);
                            emailTF.setText(me.getString("email"));

                            if (Main.shared().currentProfile == null) {
                                Main.shared().currentProfile = new ProfileModel();
                            }

                            // optString gives an empty string when gender is absent, so anything
                            // other than "male" (1) is stored as 2; for example, a missing gender
                            // gives 2.
                            Main.shared().currentProfile.gender = me.optString("gender").equalsIgnoreCase("male") ? 1 : 2;
                        }
                        catch (JSONException e) {
                            DebugLog.i("facebook login data parse exception: " + e.toString());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these fields are requested, and they match the keys read in the callback.
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Creates the shared profile on first use, then passes the bitmap (or null for removal) to it.
     */
    private void saveProfileImage(Bitmap profileImage) {
        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        Main.shared().currentProfile.setProfileImage(profileImage);
    }

    /**
     * Runs on back and on preview. With BSKREGISTER_MANDATORY set it checks name, then surname,
     * then email in that order; the first failure shakes and focuses that field and returns before
     * anything is stored.
     */
    private void saveProfile() {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(profile_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        EditText nameField = (EditText)profile_view.findViewById(R.id.nameTF);
        EditText surnameField = (EditText)profile_view.findViewById(R.id.surnameTF);
        EditText emailField = (EditText)profile_view.findViewById(R.id.emailTF);
        EditText phoneField = (EditText)profile_view.findViewById(R.id.phoneTF);
        EditText companyField = (EditText)profile_view.findViewById(R.id.companyTF);
        EditText wwwField = (EditText)profile_view.findViewById(R.id.wwwTF);

        if (WLSConfig.BSKREGISTER_MANDATORY && nameField.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake).duration(400).playOn(nameField);
            nameField.requestFocus();
            nameField.selectAll();
            return;
        }

        if (WLSConfig.BSKREGISTER_MANDATORY && surnameField.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake).duration(400).playOn(surnameField);
            surnameField.requestFocus();
            surnameField.selectAll();
            return;
        }

        if (WLSConfig.BSKREGISTER_MANDATORY && (TextUtils.isEmpty(emailField.getText().toString()) || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches())) {
            YoYo.with(Techniques.Shake).duration(500).playOn(emailField);
            emailField.requestFocus();
            emailField.selectAll();
            return;
        }

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        // All six text fields overwrite the profile, and empty fields are stored as empty strings.
        Main.shared().currentProfile.name = nameField.getText().toString();
        Main.shared().currentProfile.surname = surnameField.getText().toString();
        Main.shared().currentProfile.email = emailField.getText().toString();
        Main.shared().currentProfile.phone = phoneField.getText().toString();
        Main.shared().currentProfile.company = companyField.getText().toString();
        Main.shared().currentProfile.www = wwwField.getText().toString();

        // In grid mode the selection lives in the toggle buttons and is read back here; in list
        // mode Main.shared().selectedCategories is already current.
        if (!WLSConfig.CATEGORIES_USE_LIST) {
            getColSelectedCategories();
        }

        Main.saveOfflineSelectedCategories();
        // Do-not-disturb stops beacon, geofence and Wi-Fi ranging; otherwise all three are
        // started, so saving always leaves them matching the mode.
        if (Main.isDontDisturbMode()) {
            JalmetixSDK.stopRangingBeacons();
            GeofencesLogic.shared().stopRangingGeofences();
            WifiLogic.shared().stopRangingWifis();
        }
        else {
            JalmetixSDK.startRangingBeacons();
            GeofencesLogic.shared().startRangingGeofences();
            WifiLogic.shared().startRangingWifis();
        }

        // Saved locally first, then the device registration call sends the updated profile.
        Main.saveLocalProfile();

        APILogic.shared().registerDevice();
    }

    /**
     * The sidebar is toggled even when saveProfile returned early on a failed mandatory field.
     */
    private void goBack() {
        saveProfile();
        ((MainActivity)getActivity()).sidebarToggle();
    }

    /**
     * Accepts years from 1900 to the current year inclusive. A valid year is stored as January 1
     * of that year and saved, and its digits are returned. Any other non-empty text clears
     * birthDate, saves, shakes the field and returns "". For example, "01985" returns "1985",
     * "abc" and "1850" return "", and empty text only shakes. Null returns "" with no shake.
     */
    public String validateBirthYear(Editable s) {
        if (s == null) {
            return "";
        }

        String birthYearButtonDate = "";
        String t = s.toString();
        if (!t.isEmpty()) {
            int birthYear;
            try {
                // Text that is not a number, such as "19a5", falls to 0 and is then treated as out
                // of range.
                birthYear = Integer.valueOf(t);
            } catch (NumberFormatException e) {
                birthYear = 0;
            }
            if (birthYear < 1900 || birthYear > Calendar.getInstance().get(Calendar.YEAR)) {
                birthYear = 0;
            }

            if (birthYear > 0) {
                birthYearButtonDate = String.valueOf(birthYear);
                // With the "yyyy" pattern, the parsed Date is midnight on January 1 in the default
                // time zone.
                SimpleDateFormat birthYearDateFormatter = new SimpleDateFormat("yyyy", Locale.US);
                try {
                    if (Main.shared().currentProfile == null) {
                        Main.shared().currentProfile = new ProfileModel();
                    }
                    Main.shared().currentProfile.birthDate = birthYearDateFormatter.parse(birthYearButtonDate);
                    Main.saveLocalProfile();
                }
                catch (ParseException exc) {}

                return birthYearButtonDate;
            }
            else {
                if (Main.shared().currentProfile == null) {
                    Main.shared().currentProfile = new ProfileModel();
                }
                Main.shared().currentProfile.birthDate = null;
                Main.saveLocalProfile();
            }
        }

        // Empty or out-of-range year
        YoYo.with(Techniques.Shake).duration(400).playOn(profile_view.findViewById(R.id.ageTF));

        return birthYearButtonDate;
    }

    /**
     * Does nothing when no profile exists. Gender 2 selects woman and 1 selects man; other values
     * leave both toggles as they are. Both gender helpers save the profile again.
     */
    public void setCurrentProfile() {
        if (Main.shared().currentProfile == null) { return; }

        if (Main.shared().currentProfile.gender == 2) {
            womanBtn();
        }
        else if (Main.shared().currentProfile.gender == 1) {
            manBtn();
        }

        if (Main.shared().currentProfile.birthDate != null) {
            // Setting this text fires the age TextWatcher; while the field is unfocused that
            // re-validates the year and saves it again.
            EditText ageTF = (EditText)profile_view.findViewById(R.id.ageTF);
            ageTF.setText(String.valueOf(Base.getYear(Main.shared().currentProfile.birthDate)));
        }

        EditText nameTF = (EditText)profile_view.findViewById(R.id.nameTF);
        nameTF.setText(Main.shared().currentProfile.name);
        EditText surnameTF = (EditText)profile_view.findViewById(R.id.surnameTF);
        surnameTF.setText(Main.shared().currentProfile.surname);
        EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);
        emailTF.setText(Main.shared().currentProfile.email);
        EditText phoneTF = (EditText)profile_view.findViewById(R.id.phoneTF);
        phoneTF.setText(Main.shared().currentProfile.phone);
        EditText companyTF = (EditText)profile_view.findViewById(R.id.companyTF);
        companyTF.setText(Main.shared().currentProfile.company);
        EditText wwwTF = (EditText)profile_view.findViewById(R.id.wwwTF);
        wwwTF.setText(Main.shared().currentProfile.www);

        // A stored image file is loaded into photoTarget asynchronously and shows the remove
        // button; without one the remove button stays hidden.
        if (Main.shared().currentProfile.imgFile != null) {
            Base.setImageFileForTarget(profile_view, photoTarget, Main.shared().currentProfile.imgFile, true);

            ImageButton imgRemoveBtn = (ImageButton)profile_view.findViewById(R.id.photoRemoveBtn);
            imgRemoveBtn.setVisibility(View.VISIBLE);
        }
        else {
            ImageButton imgRemoveBtn = (ImageButton)profile_view.findViewById(R.id.photoRemoveBtn);
            imgRemoveBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves first, then opens the preview for the shared profile. If a mandatory field failed,
     * saveProfile returned early, but the preview still opens whenever a profile object already
     * exists.
     */
    private void previewProfile() {
        saveProfile();

        ProfileModel profile = Main.shared().currentProfile;
        if (profile == null) { return; }

        CurrentProcessModel currentProcess = new CurrentProcessModel();
        currentProcess.profile = profile;

        // The preview screen reads the profile through this new current process.
        Main.shared().currentProcess = currentProcess;

        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PROFILESLIST);
        // The app navigates through MainActivity; in SDK builds it goes through
        // BSKMainActivityLogic instead.
        if (!WLSConfig.BSKIS_SDK) {
            ((MainActivity)FlowLogic.shared().mainActivityDelegate).segueToProfileView();
        }
        else {
            BSKMainActivityLogic.gotoProfileView();
        }
    }

    /**
     * Keeps the two gender toggles exclusive and stores 2 for woman, the same code that
     * setCurrentProfile and the Facebook mapping use.
     */
    public void womanBtn() {
        View v = (View)profile_view.findViewById(R.id.genderManBtn);
        v.setSelected(false);

        v = (View)profile_view.findViewById(R.id.genderWomanBtn);
        v.setSelected(true);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }
        Main.shared().currentProfile.gender = 2;
        Main.saveLocalProfile();
    }

    /**
     * Stores 1 for man and selects only the man toggle.
     */
    public void manBtn() {
        View v = (View)profile_view.findViewById(R.id.genderManBtn);
        v.setSelected(true);
        v = (View)profile_view.findViewById(R.id.genderWomanBtn);
        v.setSelected(false);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }
        Main.shared().currentProfile.gender = 1;
        Main.saveLocalProfile();
    }

    /**
     * Clears only the name, surname and email on the model and saves; the text fields and the name
     * label on screen are not changed here.
     */
    private void signOut() {
        if (Main.shared().currentProfile != null) {
            Main.shared().currentProfile.name = null;
            Main.shared().currentProfile.surname = null;
            Main.shared().currentProfile.email = null;

            Main.saveLocalProfile();
        }
    }

    /**
     * Sets fonts and wires the three tabs (1 profile, 2 categories, 3 general), the category
     * controls and the do-not-disturb switch. It then opens tab 2 when a birth date is already
     * known and tab 1 when it is not, and finally syncs the switch with the current mode.
     */
    private void setupUI(View topView) {
        ((TextView)topView.findViewById(R.id.headerTitle)).setTypeface(Main.font_Semibold);
        ((TextView)topView.findViewById(R.id.textLabel)).setTypeface(Main.font_Light);
        ((TextView)topView.findViewById(R.id.genderTitle)).setTypeface(Main.font_Semibold);
        ((TextView)topView.findViewById(R.id.ageTitle)).setTypeface(Main.font_Semibold);
        ((TextView)topView.findViewById(R.id.genderOptionalTitle)).setTypeface(Main.font_Light);
        ((TextView)topView.findViewById(R.id.ageOptionalTitle)).setTypeface(Main.font_Light);

        final TextView userNameLabel = (TextView)topView.findViewById(R.id.userNameLabel);
        Button signOutBtn = (Button)topView.findViewById(R.id.signOutBtn);

        // The register features need both the build flag and the runtime module check; without
        // them the name label, sign-out button and general tab are hidden.
        if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
            signOutBtn.setTypeface(Main.font_Regular);
            signOutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signOut();
                }
            });

            userNameLabel.setTypeface(Main.font_Regular);
            if (Main.shared().currentProfile != null) {
                // Missing parts become empty strings, so name "Ann" with no surname shows "Ann ".
                userNameLabel.setText((Main.shared().currentProfile.name != null ? Main.shared().currentProfile.name : "") + " " + (Main.shared().currentProfile.surname != null ? Main.shared().currentProfile.surname : ""));
            }
            else {
                userNameLabel.setText("");
            }
        }
        else {
            userNameLabel.setVisibility(View.INVISIBLE);
            signOutBtn.setVisibility(View.INVISIBLE);

            Button generalBtn = (Button)topView.findViewById(R.id.general_btn);
            generalBtn.setVisibility(View.GONE);
        }

        Button profileBtn = (Button)topView.findViewById(R.id.profile_btn);
        profileBtn.setTypeface(Main.font_Regular);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showView(topView, 1); }
        });

        Button categoriesBtn = (Button)topView.findViewById(R.id.categories_btn);
        categoriesBtn.setTypeface(Main.font_Regular);
        categoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showView(topView, 2); }
        });

        if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
            Button generalBtn = (Button)topView.findViewById(R.id.general_btn);
            generalBtn.setTypeface(Main.font_Regular);
            generalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showView(topView, 3); }
            });
        }

        if (!WLSConfig.CATEGORIES_USE_LIST) {
            Resources myResources = getResources();
            String myPackageName = getActivity().getPackageName();

            // Grid mode finds buttons by the names cat_1_btn up to cat_N_btn, with N from
            // Main.selectedCategoriesCount(); each must exist as a ToggleHighlightImageButton with
            // categories_i and categories_i_on drawables. A click re-reads all toggles through
            // selectedCategoryChanged.
            for(int i = 1; i <= Main.selectedCategoriesCount(); i++) {
                ToggleHighlightImageButton b = (ToggleHighlightImageButton)topView.findViewById(myResources.getIdentifier("cat_" + i + "_btn", "id", myPackageName));
                b.selectedImageResID = Base.getDrawableId("categories_" + i + "_on");
                b.imageResID = Base.getDrawableId("categories_" + i);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { selectedCategoryChanged(); }
                });
            }

            refreshCategories();
        }

        HighlightButton btnSelectAll = (HighlightButton)topView.findViewById(R.id.selectAllBtn);
        btnSelectAll.setTypeface(Main.font_Regular);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all changes the selection but does not save it; it is saved on a later
                // selection change or in saveProfile.
                selectAllCategories();
            }
        });

        HighlightButton btnSelectNone = (HighlightButton)topView.findViewById(R.id.selectNoneBtn);
        btnSelectNone.setTypeface(Main.font_Regular);
        btnSelectNone.setOnClickListener(new View.OnClickListener() {
            // The select-none button toggles do-not-disturb, the same as the switch below.
            @Override
            public void onClick(View v) { dontDisturbToggle(); }
        });

        SwitchButton swDontDisturb = (SwitchButton)topView.findViewById(R.id.dontDisturbSwitch);
        swDontDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dontDisturbToggle(); }
        });

        if (Main.shared().currentProfile != null && Main.shared().currentProfile.birthDate != null) {
            showView(topView, 2);
        }
        else {
            showView(topView, 1);
        }

        ((TextView)topView.findViewById(R.id.nameTitle)).setTypeface(Main.font_Regular);
        ((TextView)topView.findViewById(R.id.surnameTitle)).setTypeface(Main.font_Regular);
        ((TextView)topView.findViewById(R.id.emailTitle)).setTypeface(Main.font_Regular);
        ((TextView)topView.findViewById(R.id.wwwTitle)).setTypeface(Main.font_Regular);
        ((TextView)topView.findViewById(R.id.companyTitle)).setTypeface(Main.font_Regular);
        ((TextView)topView.findViewById(R.id.phoneTitle)).setTypeface(Main.font_Regular);

        ((Button)topView.findViewById(R.id.facebookBtn)).setTypeface(Main.font_Semibold);
        ((Button)topView.findViewById(R.id.linkedinBtn)).setTypeface(Main.font_Semibold);
        ((Button)topView.findViewById(R.id.googleBtn)).setTypeface(Main.font_Semibold);

        ((Button)topView.findViewById(R.id.privacyBtn)).setTypeface(Main.font_Regular);
        ((Button)topView.findViewById(R.id.termsBtn)).setTypeface(Main.font_Regular);

        ((Button)topView.findViewById(R.id.previewBtn)).setTypeface(Main.font_Regular);

        ((EditText)topView.findViewById(R.id.nameTF)).setTypeface(Main.font_Regular);
        ((EditText)topView.findViewById(R.id.surnameTF)).setTypeface(Main.font_Regular);
        ((EditText)topView.findViewById(R.id.emailTF)).setTypeface(Main.font_Regular);
        ((EditText)topView.findViewById(R.id.wwwTF)).setTypeface(Main.font_Regular);
        ((EditText)topView.findViewById(R.id.companyTF)).setTypeface(Main.font_Regular);
        ((EditText)topView.findViewById(R.id.phoneTF)).setTypeface(Main.font_Regular);

        // Sets the switch and button colour from the stored mode before the screen is first shown.
        handleDoNotDisturb();
    }

    /**
     * In list mode, builds one item per category the first time (index 1 for the first category)
     * and later only updates the selected flags by position. For example, categories A, B, C with
     * selection [1, 3] mark A and C. The update branch requires _catsList to hold at least as many
     * items as there are categories.
     */
    private void refreshCategories() {
        if (!WLSConfig.CATEGORIES_USE_LIST) {
            return;
        }

        // With no categories loaded the list is reset to empty, and the adapter is notified.
        if (Main.shared().categories == null) {
            if (_catsList == null) {
                _catsList = new ArrayList<CategoryListItem>();
            }
            else {
                _catsList.clear();
            }
            if (_listAdapter != null) {
                _listAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Category indices are 1-based
        if (_catsList == null || _catsList.isEmpty()) {
            if (_catsList == null) {
                _catsList = new ArrayList<CategoryListItem>();
            }

            int cnt = 1;
            for(CategoryModel c : Main.shared().categories) {
                CategoryListItem ao = new CategoryListItem();
                // Main.shared().selectedCategories must be non-null whenever categories are
                // present, because contains is called on it directly.
                ao.selected = Main.shared().selectedCategories.contains(cnt);
                ao.catIdx = cnt;
                ao.catObj = c;

                _catsList.add(ao);

                cnt++;
            }
        }
        else {
            int i = 0;

            for(CategoryModel c : Main.shared().categories) {
                CategoryListItem ao = _catsList.get(i);
                // Position i maps to category index i + 1, matching the numbering used when the
                // items were built.
                ao.selected = Main.shared().selectedCategories.contains(i + 1);
                _catsList.set(i, ao);

                i = i + 1;
            }
        }

        if (_listAdapter != null) {
            _listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * List mode replaces the selection with 1 through Main.selectedCategoriesCount() and redraws;
     * grid mode only selects the buttons, which are read back by getColSelectedCategories.
     */
    private void selectAllCategories() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            Main.shared().selectedCategories = new ArrayList<Integer>();

            for(int i = 1; i <= Main.selectedCategoriesCount(); i++) {
                Main.shared().selectedCategories.add(i);
            }

            refreshCategories();
        }
        else {
            Resources myResources = getResources();
            String myPackageName = getActivity().getPackageName();

            for(int i = 1; i <= Main.selectedCategoriesCount(); i++) {
                ToggleHighlightImageButton b = (ToggleHighlightImageButton)profile_view.findViewById(myResources.getIdentifier("cat_" + i + "_btn", "id", myPackageName));
                b.setSelected(true);
            }
        }
    }

    /**
     * List mode empties the selection and redraws; grid mode only deselects the buttons.
     */
    private void selectNoneCategories() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
            refreshCategories();
        }
        else {
            Resources myResources = getResources();
            String myPackageName = getActivity().getPackageName();

            for (int i = 1; i <= Main.selectedCategoriesCount(); i++) {
                ToggleHighlightImageButton b = (ToggleHighlightImageButton) profile_view.findViewById(myResources.getIdentifier("cat_" + i + "_btn", "id", myPackageName));
                b.setSelected(false);
            }
        }
    }

    /**
     * Builds a new list and appends catIdx when it is absent, so [1, 3] plus 5 becomes [1, 3, 5].
     * The list click handler calls it only for rows not yet selected.
     */
    private void addSelectedCategory(int catIdx) {
        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
        }

        ArrayList<Integer>temp = new ArrayList<Integer>();

        Boolean found = false;
        int cnt = 0;
        for(Integer i : Main.shared().selectedCategories) {
            if (i == catIdx) {
                found = true;
                break;
            }
            temp.add(cnt++, i);
        }

        if (!found) {
            temp.add(catIdx);
        }

        Main.shared().selectedCategories = temp;

        selectedCategoryChanged();
    }

    /**
     * idx is an int, so remove(idx) removes by position, not by value: [1, 3, 5] without 3 finds
     * position 1 and leaves [1, 5]. An index that is not present leaves the list unchanged.
     */
    private void removeSelectedCategory(int catIdx) {
        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
        }
        int idx = 0;
        Boolean found = false;

        for(Integer i : Main.shared().selectedCategories) {
            if (i == catIdx) {
                found = true;
                break;
            }
            idx++;
        }

        if (found) {
            Main.shared().selectedCategories.remove(idx);
        }

        selectedCategoryChanged();
    }

    /**
     * Rebuilds the selection from the grid toggles in ascending index order; it is used only in
     * grid mode, where those buttons exist.
     */
    private void getColSelectedCategories() {
        Resources myResources = getResources();
        String myPackageName = getActivity().getPackageName();

        ArrayList<Integer> selectedCategories = new ArrayList<>();

        for(int i = 1; i <= Main.selectedCategoriesCount(); i++) {
            if (((ToggleHighlightImageButton)profile_view.findViewById(
                    myResources.getIdentifier("cat_" + i + "_btn", "id", myPackageName)))
                    .isSelected()) {
                selectedCategories.add(i);
            }
        }

        Main.shared().selectedCategories = selectedCategories;
    }

    /**
     * Reads the current mode through Main.isDontDisturbMode and writes the opposite into
     * doNotDisturb, then goes through the shared change path so the flag is saved and the UI
     * follows.
     */
    private void dontDisturbToggle() {
        if (Main.isDontDisturbMode()) {
            Main.shared().doNotDisturb = false;
        }
        else {
            Main.shared().doNotDisturb = true;
        }

        selectedCategoryChanged();
    }

    /**
     * Common path after any selection or mode change: sync the model or the list, save the
     * categories offline, then apply do-not-disturb.
     */
    private void selectedCategoryChanged() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            refreshCategories();
        }
        else {
            getColSelectedCategories();
        }

        Main.saveOfflineSelectedCategories();

        handleDoNotDisturb();
    }

    /**
     * The switch and the select-none text colour follow the mode; BSKBASE_COLOR must be a string
     * Color.parseColor accepts, such as "#RRGGBB", or it throws. Main.handleDoNotDisturbMode then
     * acts on the mode.
     */
    private void handleDoNotDisturb() {
        if (Main.isDontDisturbMode()) {
            SwitchButton swDontDisturb = (SwitchButton)profile_view.findViewById(R.id.dontDisturbSwitch);
            swDontDisturb.setChecked(true);

            Button btnSelectNone = (Button)profile_view.findViewById(R.id.selectNoneBtn);
            btnSelectNone.setTextColor(Color.parseColor(WLSConfig.BSKBASE_COLOR));
        }
        else {
            SwitchButton swDontDisturb = (SwitchButton)profile_view.findViewById(R.id.dontDisturbSwitch);
            swDontDisturb.setChecked(false);

            Button btnSelectNone = (Button)profile_view.findViewById(R.id.selectNoneBtn);
            btnSelectNone.setTextColor(Color.parseColor("#AAAAAA"));
        }

        Main.handleDoNotDisturbMode();
    }

    private void showView(View topView, int viewToShow) {
        RelativeLayout profileView = (RelativeLayout)topView.findViewById(R.id.profileView);
        RelativeLayout categoriesView = (RelativeLayout)topView.findViewById(R.id.categoriesView);

        // Value 1 shows the profile pane, 2 shows categories, and any other value shows the
        // general pane, but only when the register module is active; otherwise other values change
        // nothing.
        if (viewToShow == 1) {
            profileView.setVisibility(View.VISIBLE);
            categoriesView.setVisibility(View.GONE);

            if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
                ScrollView generalView = (ScrollView) topView.findViewById(R.id.generalView);
                generalView.setVisibility(View.GONE);
            }

            ((RadioButton)profile_view.findViewById(R.id.profile_btn)).setChecked(true);
        }
        else if (viewToShow == 2) {
            categoriesView.setVisibility(View.VISIBLE);
            profileView.setVisibility(View.GONE);

            if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
                ScrollView generalView = (ScrollView) topView.findViewById(R.id.generalView);
                generalView.setVisibility(View.GONE);
            }

            ((RadioButton)profile_view.findViewById(R.id.categories_btn)).setChecked(true);
        }
        else {
            if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
                ScrollView generalView = (ScrollView) topView.findViewById(R.id.generalView);
                generalView.setVisibility(View.VISIBLE);
                categoriesView.setVisibility(View.GONE);
                profileView.setVisibility(View.GONE);

                ((RadioButton)profile_view.findViewById(R.id.general_btn)).setChecked(true);
            }
        }
    }




    /**
     * One row of the category list; catIdx is the 1-based category index, and 0 means unset, in
     * which case the adapter skips the label and image.
     */
    private class CategoryListItem {
        public Boolean selected = false;
        public int catIdx = 0;
        public CategoryModel catObj = null;
    }

    /**
     * Draws rows straight from the list it was given, which is the fragment's _catsList, so
     * notifyDataSetChanged after in-place edits is enough to refresh.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<CategoryListItem> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<CategoryListItem> contentItems) {
            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public CategoryListItem getItem(int position) {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the position lets the click handler use the id as a list index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated once and reused, so every call below sets the font, label and
                // checkmark again for the current item.
                convertView = LayoutInflater.from(_context).inflate(R.layout.categories_row, null);
            }

            CategoryListItem item = getItem(position);

            TextView nameTF = (TextView) convertView.findViewById(R.id.titleTV);
            nameTF.setTypeface(Main.font_Regular);
            nameTF.setTextSize(14.0f);

            CategoryModel o = item.catObj;

            // An item without a category object returns the row as it is.
            if (o == null) {
                return convertView;
            }

            if (item.catIdx != 0) {
                nameTF.setText(o.langLabel());

                // setImageFileForID reports whether the image file was found; when it was not, the
                // image view is hidden so no stale icon shows.
                boolean fileFound = Base.setImageFileForID(convertView, R.id.catIV, o.imgFile);
                if (!fileFound) {
                    ImageView catImg = (ImageView) convertView.findViewById(R.id.catIV);
                    if (catImg != null) {
                        catImg.setVisibility(View.INVISIBLE);
                    }
                }
            }

            ImageView imgCheckmark = (ImageView)convertView.findViewById(R.id.checkmark);

            // The checkmark shows the selected flag that refreshCategories last copied from the
            // shared selection.
            if (item.selected) {
                imgCheckmark.setVisibility(View.VISIBLE);
            }
            else {
                imgCheckmark.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
