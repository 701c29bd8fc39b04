/*
 * Edits the shared profile in Main.shared().currentProfile: name, surname, age, phone, company,
 * website, gender and photo. onCreateView styles the views, wires the touch listeners and then
 * fills the fields from the profile, and the fill step uses photoTarget, which the wiring step
 * creates. Gender and photo changes go into the profile at once. Text fields are validated and
 * copied in by saveProfile, which also stores the profile locally and sends it through APILogic.
 * onPause runs that save, and the preview, sign-out and remove-account buttons lead on to the
 * profile view or the loading screen.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleImageButton;
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import org.joda.time.DateTime;

public class SettingsProfileFragment extends FlowItemBaseFragment
{
    private View                        _view;
    /**
     * Kept in a field so it stays reachable while an image load started in setupContents is still
     * running; it is created in setupUILogic.
     */
    private Target                      photoTarget = null;


    public static SettingsProfileFragment newInstance()
    {
        SettingsProfileFragment fragment = new SettingsProfileFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.settings_profile, container, false);
        setupUI();
        // Must run before setupContents, because it creates photoTarget and assigns the gender
        // button images that setupContents then selects.
        setupUILogic();
        setupContents();
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onCreate runs once per instance, so this repeats the mark each time the fragment returns
        // to the front.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hideKeyboard();
        // When a validation check in saveProfile fails it returns without storing anything, so
        // edits made before leaving are not kept. After a sign-out there is no device to save to.
        if (Main.shared().deviceID != 0) saveProfile();
    }

    //User Interface Logic
    private void setupUILogic()
    {
        //hide keyboard when touching the background
        _view.findViewById(R.id.view).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Hiding the keyboard and asking the background for focus takes focus away from
                // the text fields; returning false lets the touch go on to other handlers.
                hideKeyboard();
                v.requestFocus();
                return false;
            }
        });

        // Gender
        ToggleImageButton genderWomanBtn = (ToggleImageButton)_view.findViewById(R.id.genderWomanBtn);
        ToggleImageButton genderManBtn = (ToggleImageButton)_view.findViewById(R.id.genderManBtn);
        genderWomanBtn.imageResID = R.drawable.gender_woman_off;
        genderWomanBtn.selectedImageResID = R.drawable.gender_woman_on;
        genderManBtn.imageResID = R.drawable.gender_man_off;
        genderManBtn.selectedImageResID = R.drawable.gender_man_on;

        // The handler runs for every event of a touch, not only a tap; manBtn sets the same state
        // each time, so repeats change nothing, and returning false leaves the button's own touch
        // handling in place.
        genderManBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                manBtn();
                return false;
            }
        });
        genderWomanBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                womanBtn();
                return false;
            }
        });

        // Profile image
        final ImageButton photoBtn = (ImageButton)_view.findViewById(R.id.photoBtn);
        final ImageButton photoRemoveBtn = (ImageButton)_view.findViewById(R.id.photoRemoveBtn);
        final ImageView maskIV = (ImageView)_view.findViewById(R.id.photoMaskIV);
        // Receives the bitmap for the stored profile photo. On success the mask view is shown and
        // the bitmap replaces the button image; on failure the mask is hidden and the button falls
        // back to the no-image drawable.
        photoTarget = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                //if success, show mask
                maskIV.setVisibility(View.VISIBLE);
                //set new used image
                photoBtn.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                //if error use the default image
                maskIV.setVisibility(View.INVISIBLE);

                //find the default settings image
                int id = _view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                // The fallback drawable is looked up by name in the main activity's package at run
                // time, and getIdentifier returns 0 when no drawable has that name.
                photoBtn.setImageResource(id);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        photoBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN dims the button to half alpha and opens the picker; any other
                // event of the gesture, such as the release, restores full alpha. The remove,
                // privacy, remove-account, sign-out and preview buttons use the same pattern.
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);

                // Builds the image picker with localized title, cancel, camera and gallery labels
                // and shows it over the hosting activity.
                PickImageDialog.build(new PickSetup()
                        .setTitle((String)getResources().getText(R.string.settings_general_pick_image_title))
                        .setCancelText((String)getResources().getText(R.string.settings_general_pick_image_cancel))
                        .setCameraButtonText((String)getResources().getText(R.string.settings_general_pick_image_camera))
                        .setGalleryButtonText((String)getResources().getText(R.string.settings_general_pick_image_gallery))
                        .setFlip(false))
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r)
                            {
                                //if user has chosen a photo load it
                                Bitmap bitmapImage = r.getBitmap();
                                // A non-null bitmap is shown at once, saved into the profile and
                                // makes the remove button visible. A null result is treated as a
                                // removal: the profile image is cleared, the mask hidden, the
                                // default drawable shown and the remove button hidden.
                                if(bitmapImage != null) {

                                    //show mask
                                    maskIV.setVisibility(View.VISIBLE);

                                    //set image
                                    photoBtn.setImageBitmap(bitmapImage);

                                    //save it
                                    saveProfileImage(bitmapImage);

                                    //show remove button
                                    photoRemoveBtn.setVisibility(View.VISIBLE);
                                } else {

                                    //save remove
                                    saveProfileImage(null);

                                    //remove mask
                                    maskIV.setVisibility(View.INVISIBLE);

                                    //remove image
                                    int id = _view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                                    photoBtn.setImageResource(id);
                                    photoRemoveBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        })
                        .setOnPickCancel(new IPickCancel() {
                            // Cancel leaves both the shown photo and the profile unchanged.
                            @Override
                            public void onCancelClick() {

                            }
                        })
                        .show(getActivity());
                        }
                // Returning false leaves the event unconsumed, as in the other listeners.
                return false;
            }
        });

        //photo remove
        photoRemoveBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);

                // Same steps as a null pick result: the profile image is cleared first, then the
                // button goes back to the default drawable with no mask and no remove button.
                saveProfileImage(null);

                //remove mask
                maskIV.setVisibility(View.INVISIBLE);

                //remove image
                int id = _view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                photoBtn.setImageResource(id);
                photoRemoveBtn.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });


        ((Button)_view.findViewById(R.id.privacyBtn)).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);

                //goto privacy
                Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                // Opens the privacy policy link in whichever app handles ACTION_VIEW for that URI.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return false;
            }
        });

        ((Button)_view.findViewById(R.id.removeAccountBtn)).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);
                removeAccount();
                }
                return false;
            }
        });

        ((Button)_view.findViewById(R.id.signOutBtn)).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);
                signOut();
                }
                return false;
            }
        });

        //preview
        Button previewBtn = ((Button)_view.findViewById(R.id.previewBtn));
        previewBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                {
                    v.setAlpha(1.0f);
                } else {
                v.setAlpha(0.5f);
                previewProfile();
                }
                return false;
            }
        });

        // The image container is hidden only when both the profile image module and the profiles
        // list module are off; either one alone keeps it.
        if(WLSConfig.BSKHAS_PROFILE_IMAGE_MODULE == false && WLSConfig.BSKHAS_PROFILES_LIST_MODULE == false)
        {
            //hide profile parts
            ((RelativeLayout)_view.findViewById(R.id.profile_image_container)).setVisibility(View.GONE);

            //hide reset
            photoRemoveBtn.setVisibility(View.GONE);
        }

        // The preview button and the event fields depend only on the profiles list module.
        if(WLSConfig.BSKHAS_PROFILES_LIST_MODULE == false)
        {
            //hide preview
            previewBtn.setVisibility(View.GONE);

            //remove event stuff
            LinearLayout eventFields = (LinearLayout)_view.findViewById(R.id.eventFieldsContainer);
            eventFields.setVisibility(View.GONE);
        }
    }

    //keyboard
    private void showKeyboard(View element)
    {
        if (element.requestFocus())
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.showSoftInput(element, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //keyboard
    private void hideKeyboard()
    {
        // Uses the window token of this fragment's view; HIDE_NOT_ALWAYS leaves open a keyboard
        // that the user opened explicitly.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //User Interface declaration
    private void setupUI()
    {
        ((TextView)_view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView)_view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);

        ((TextView)_view.findViewById(R.id.nameTitle)).setTypeface(Main.font_Regular);
        ((TextView)_view.findViewById(R.id.surnameTitle)).setTypeface(Main.font_Regular);
        ((TextView)_view.findViewById(R.id.ageTitle)).setTypeface(Main.font_Regular);

        ((EditText)_view.findViewById(R.id.nameTF)).setTypeface(Main.font_Regular);
        ((EditText)_view.findViewById(R.id.surnameTF)).setTypeface(Main.font_Regular);
        ((EditText)_view.findViewById(R.id.ageTF)).setTypeface(Main.font_Regular);

        ((TextView)_view.findViewById(R.id.wwwTitle)).setTypeface(Main.font_Regular);
        ((TextView)_view.findViewById(R.id.companyTitle)).setTypeface(Main.font_Regular);
        ((TextView)_view.findViewById(R.id.phoneTitle)).setTypeface(Main.font_Regular);

        ((EditText)_view.findViewById(R.id.wwwTF)).setTypeface(Main.font_Regular);
        ((EditText)_view.findViewById(R.id.companyTF)).setTypeface(Main.font_Regular);
        ((EditText)_view.findViewById(R.id.phoneTF)).setTypeface(Main.font_Regular);

        ((Button)_view.findViewById(R.id.privacyBtn)).setTypeface(Main.font_Regular);
        ((Button)_view.findViewById(R.id.previewBtn)).setTypeface(Main.font_Regular);
        ((Button)_view.findViewById(R.id.signOutBtn)).setTypeface(Main.font_Regular);
        ((Button)_view.findViewById(R.id.removeAccountBtn)).setTypeface(Main.font_Regular);
    }

    //Fill contents
    private void setupContents()
    {
        //set fields
        EditText nameTF = ((EditText)_view.findViewById(R.id.nameTF));
        EditText surnameTF = ((EditText)_view.findViewById(R.id.surnameTF));
        EditText ageTF = ((EditText)_view.findViewById(R.id.ageTF));

        //sanity check
        if(Main.shared().currentProfile == null)
            Main.shared().currentProfile = new ProfileModel();

        //fill fields
        if(Main.shared().currentProfile.name != null)
            nameTF.setText(Main.shared().currentProfile.name);
        else nameTF.setText("");
        // A null name or surname shows as empty text.
        if(Main.shared().currentProfile.surname != null)
            surnameTF.setText(Main.shared().currentProfile.surname);
        else surnameTF.setText("");

        EditText phoneTF = ((EditText)_view.findViewById(R.id.phoneTF));
        // Phone, company and www go straight into setText; a null value shows as empty, because
        // TextView treats null text as an empty string.
        phoneTF.setText(Main.shared().currentProfile.phone);
        EditText companyTF = ((EditText)_view.findViewById(R.id.companyTF));
        companyTF.setText(Main.shared().currentProfile.company);
        EditText wwwTF = ((EditText)_view.findViewById(R.id.wwwTF));
        wwwTF.setText(Main.shared().currentProfile.www);

        //age
        if(Main.shared().currentProfile.birthDate != null) {
            // The age shown is the difference in years only, so a birth year 30 below the current
            // year shows 30 whatever the month. saveProfile stores the first day of (current year
            // minus age), so a value saved this year reads back unchanged. A year of 0 or less, or
            // an age of 0 or less, leaves the field empty.
            DateTime birthDate = new DateTime(Main.shared().currentProfile.birthDate);
            if (birthDate.getYear() > 0) {
                int age = (new DateTime().getYear()) - birthDate.getYear();
                if (age > 0)
                    ageTF.setText(String.valueOf(age));
                else ageTF.setText("");
            } else ageTF.setText("");
        } else ageTF.setText("");

        //handle gender (2 = female, otherwise male)
        if(Main.shared().currentProfile.gender != 0) {
            // Gender 0 leaves both toggles unselected. Any non-zero value other than 2 selects
            // man, and because manBtn writes 1 into the profile, such a value is rewritten to 1
            // here.
            if (Main.shared().currentProfile.gender == 2)
                womanBtn();
            else
                manBtn();
        }

        //get image
        final ImageButton photoBtn = (ImageButton)_view.findViewById(R.id.photoBtn);
        final ImageButton photoRemoveBtn = (ImageButton)_view.findViewById(R.id.photoRemoveBtn);
        final ImageView photoMaskIV = (ImageView)_view.findViewById(R.id.photoMaskIV);

        // With a stored image file, the photo loads through photoTarget, which sets the bitmap or
        // the fallback, and the remove button is shown. Without one, the button keeps its layout
        // image and the remove button is hidden.
        if(Main.shared().currentProfile.imgFile != null) {

            Base.setImageFileForTarget(_view, photoTarget, Main.shared().currentProfile.imgFile, true);

            //show delete
            ((ImageButton)_view.findViewById(R.id.photoRemoveBtn)).setVisibility(View.VISIBLE);

        } else {

            //hide delete
            ((ImageButton)_view.findViewById(R.id.photoRemoveBtn)).setVisibility(View.INVISIBLE);
        }

        //update signout button
        if(Main.shared().currentProfile != null && Main.shared().currentProfile.email != null) {
            ((Button) _view.findViewById(R.id.signOutBtn)).setText(Base.localizedString("profile_signout_label") + " " + Main.shared().currentProfile.email);
        } else {
            ((Button) _view.findViewById(R.id.signOutBtn)).setText(Base.localizedString("profile_signin_label"));
        }
    }

    /**
     * Selects the woman toggle, deselects the other and writes gender code 2 straight into the
     * shared profile, creating an empty profile first if none exists. The choice stays in memory
     * even if saveProfile later fails a check.
     */
    public void womanBtn()
    {
        (_view.findViewById(R.id.genderManBtn)).setSelected(false);
        (_view.findViewById(R.id.genderWomanBtn)).setSelected(true);

        //sanity check
        if(Main.shared().currentProfile == null)
            Main.shared().currentProfile = new ProfileModel();

        //female
        Main.shared().currentProfile.gender = 2;
    }

    /**
     * Mirror of womanBtn, writing gender code 1.
     */
    public void manBtn()
    {
        (_view.findViewById(R.id.genderManBtn)).setSelected(true);
        (_view.findViewById(R.id.genderWomanBtn)).setSelected(false);

        //sanity check
        if(Main.shared().currentProfile == null)
            Main.shared().currentProfile = new ProfileModel();

        //male
        Main.shared().currentProfile.gender = 1;
    }

    /**
     * Hands the bitmap to the profile, or null for a removal; like gender, this happens at once
     * rather than in saveProfile.
     */
    private void saveProfileImage(Bitmap image)
    {
        //sanity check
        if(Main.shared().currentProfile == null)
            Main.shared().currentProfile = new ProfileModel();

        //pass to profile
        Main.shared().currentProfile.setProfileImage(image);
    }

    /**
     * Checks run in the order name, surname, age. The first failure shakes that field for 400 ms,
     * focuses and selects its text, and returns before any profile field is written. Only after
     * all checks pass are the fields copied in, the profile saved locally and then sent to the
     * server.
     */
    private void saveProfile()
    {
        //sanity check
        if(Main.shared().currentProfile == null)
            Main.shared().currentProfile = new ProfileModel();

        hideKeyboard();

        //get fields
        EditText nameTF = ((EditText)_view.findViewById(R.id.nameTF));
        EditText surnameTF = ((EditText)_view.findViewById(R.id.surnameTF));
        EditText ageTF = ((EditText)_view.findViewById(R.id.ageTF));
        EditText phoneTF = ((EditText)_view.findViewById(R.id.phoneTF));
        EditText companyTF = ((EditText)_view.findViewById(R.id.companyTF));
        EditText wwwTF = ((EditText)_view.findViewById(R.id.wwwTF));

        //some validation
        if(WLSConfig.BSKREGISTER_MANDATORY && nameTF.getText().toString().isEmpty())
        {
            // Name and surname are required only when BSKREGISTER_MANDATORY is set; the text is
            // not trimmed, so whitespace counts as filled.
            YoYo.with(Techniques.Shake).duration(400).playOn(nameTF);
            nameTF.requestFocus();
            nameTF.selectAll();
            return;
        }

        if(WLSConfig.BSKREGISTER_MANDATORY && surnameTF.getText().toString().isEmpty())
        {
            YoYo.with(Techniques.Shake).duration(400).playOn(surnameTF);
            surnameTF.requestFocus();
            surnameTF.selectAll();
            return;
        }

        // An empty age field leaves the stored birth date as it was; it is never cleared here.
        if(ageTF.getText().toString().equalsIgnoreCase("") == false)
        {
            int age;
            try {
                age = Integer.valueOf(ageTF.getText().toString());
            } catch (NumberFormatException e) {
                // Non-numeric input, including a number with surrounding spaces, becomes -1, so
                // the range check below rejects it.
                age = -1;
            }
            // Accepted ages are 5 through 110 inclusive.
            if(age > 110 || age < 5) {
                YoYo.with(Techniques.Shake).duration(400).playOn(ageTF);
                ageTF.requestFocus();
                ageTF.selectAll();
                return;
            }

            //create a birthdate
            int year = (new DateTime().getYear()) - age;
            // Only the year is kept: an age of 25 gives the first day of the year 25 before the
            // current one, which setupContents turns back into 25.
            DateTime birthDate = new DateTime(year, 1,1, 0,0,0,0);

            //set
            Main.shared().currentProfile.birthDate = birthDate.toDate();
        }

        //set fields
        Main.shared().currentProfile.name = nameTF.getText().toString();
        Main.shared().currentProfile.surname = surnameTF.getText().toString();
        Main.shared().currentProfile.phone = phoneTF.getText().toString();
        Main.shared().currentProfile.company = companyTF.getText().toString();
        Main.shared().currentProfile.www = wwwTF.getText().toString();

        //save locally
        Main.saveLocalProfile();

        //save server
        APILogic.shared().saveDevice();
    }

    /**
     * Saves first, then wraps the shared profile in a new CurrentProcessModel and opens the
     * profile view. If a check in saveProfile fails, the preview still opens with the profile as
     * it stood before the edit.
     */
    private void previewProfile()
    {
        //first save latest profile
        saveProfile();

        //get profile
        ProfileModel profile = Main.shared().currentProfile;
        if(profile == null)
            return;

        //create current process
        CurrentProcessModel process = new CurrentProcessModel();
        process.profile = profile;
        // Stored in shared state before navigating; the target then depends on BSKIS_SDK: the main
        // activity delegate when it is false, BSKMainActivityLogic when it is true.
        Main.shared().currentProcess = process;

        //goto profile view
        if(WLSConfig.BSKIS_SDK == false)
        {
            ((MainActivity)FlowLogic.shared().mainActivityDelegate).segueToProfileView();
        } else
        {
            BSKMainActivityLogic.gotoProfileView();
        }
    }

    /**
     * Signs out through the SDK and then sends the app to the loading screen; the cast expects the
     * main activity delegate to be a MainActivity.
     */
    private void signOut()
    {
        String email = (Main.shared().currentProfile != null) ? Main.shared().currentProfile.email : null;

        JalmetixSDK.signOutUser();

        //go to login
        ((MainActivity)FlowLogic.shared().mainActivityDelegate).forwardToLoading();
    }

    /**
     * Clears the selected categories, then runs the same sign-out path as the sign-out button,
     * including the move to the loading screen.
     */
    private void removeAccount()
    {
        // the account's local data goes with it; sign-out clears the profile, photo and device
        Main.setSelectedCategories(null);
        signOut();
    }


}
