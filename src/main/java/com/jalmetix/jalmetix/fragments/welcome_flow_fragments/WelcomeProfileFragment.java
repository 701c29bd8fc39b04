/*
 * Collects a name, surname, age, gender and photo into Main.shared().currentProfile. It then saves
 * the profile locally, calls APILogic.shared().saveDevice() and forwards to the categories page.
 * onCreateView sets fonts, wires the listeners and fills the fields from the current profile. The
 * gender buttons and the photo picker write to the profile at once, while the text fields are
 * written only in goNext after validation. When the profile has an image path but no image file
 * yet, imageRefreshStep re-checks every 200 ms until the file appears. It does this through a
 * Timer that posts back via _imageHandler; onPause stops the polling and onResume restarts it
 * while imageLoading is set.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleImageButton;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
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

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Welcome profile info fragment
 */
public class WelcomeProfileFragment extends WelcomeFlowBaseFragment {
    private View _view;

    /**
     * True while polling for the profile image is pending; onResume uses it to restart polling
     * after a pause.
     */
    Boolean imageLoading = false;
    /**
     * One-shot timer for the next poll; replaced on every step so at most one is pending.
     */
    Timer imageTimer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the Timer fires on its own
     * thread, so posting through this handler moves imageRefreshStep back onto that looper before
     * views are touched.
     */
    private final Handler _imageHandler = new Handler();
    private final Runnable _imageRunnable = new Runnable() {
        public void run() {
            imageRefreshStep();
        }
    };

    /**
     * Kept in a field because Picasso holds targets only weakly; a local target could be collected
     * before the bitmap arrives.
     */
    private Target photoTarget = null;


    /**
     * Base constructor
     */
    public WelcomeProfileFragment() {
        super();
    }

    /**
     * Creates a new instance
     *
     * @return the new fragment
     */
    public static WelcomeProfileFragment newInstance() {
        WelcomeProfileFragment fragment = new WelcomeProfileFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        this._view = inflater.inflate(R.layout.welcome_profile, container, false);

        setupUI();
        setupUILogic();
        setupContents();
        return this._view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling that onPause interrupted.
        if (imageLoading) imageRefreshStep();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending timer and removes any step already posted, so nothing touches the
        // views while paused; imageLoading is left as it was so onResume can resume.
        if (imageTimer != null) imageTimer.cancel();
        imageTimer = null;
        _imageHandler.removeCallbacks(_imageRunnable);
    }

    /**
     * Setup UI components logic
     */
    private void setupUILogic() {
        final WelcomeProfileFragment thisFragment = this;

        ((Button) this._view.findViewById(R.id.nextBtn)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                if (arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    arg0.setAlpha(1f);
                } else {
                    arg0.setAlpha(0.5f);
                    goNext();
                }
                return false;
            }
        });

        // Touching the background hides the keyboard and moves focus to that view, taking it away
        // from the text fields.
        this._view.findViewById(R.id.view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                thisFragment.hideKeyboard();
                arg0.requestFocus();

                return false;
            }
        });

        ToggleImageButton genderWoomanBtn = (ToggleImageButton) this._view.findViewById(R
                .id.genderWomanBtn);
        ToggleImageButton genderManBtn = (ToggleImageButton) this._view.findViewById(R.id
                .genderManBtn);
        genderWoomanBtn.imageResID = R.drawable.gender_woman_off;
        genderWoomanBtn.selectedImageResID = R.drawable.gender_woman_on;
        genderManBtn.imageResID = R.drawable.gender_man_off;
        genderManBtn.selectedImageResID = R.drawable.gender_man_on;

        // Fires on every touch action of a tap (down, move, up), so manBtn may run several times;
        // that is harmless because it always sets the same state.
        genderManBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                manBtn();
                return false;
            }
        });

        genderWoomanBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                womanBtn();
                return false;
            }
        });

        final ImageButton photoBtn = (ImageButton) this._view.findViewById(R.id.photoBtn);
        final ImageButton photoRemoveBtn = (ImageButton) this._view.findViewById(R.id
                .photoRemoveBtn);
        final ImageView maskIV = (ImageView) this._view.findViewById(R.id.photoMaskIV);

        // On success the mask is shown over the loaded bitmap. On failure the mask is hidden and a
        // placeholder drawable is found by name in the main activity's package.
        photoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                maskIV.setVisibility(View.VISIBLE);
                photoBtn.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                maskIV.setVisibility(View.INVISIBLE);

                int profile_image_noimage_settings = _view.getResources().getIdentifier
                        ("profile_image_noimage_settings", "drawable", FlowLogic.shared()
                                .BSK_mainActivity.getPackageName());
                photoBtn.setImageResource(profile_image_noimage_settings);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        photoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                // Same press feedback as the other buttons; the picker dialog opens on finger
                // down.
                if (arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    arg0.setAlpha(1f);
                } else {
                    arg0.setAlpha(0.5f);

                    PickImageDialog.build(new PickSetup()
                            .setTitle((String) getResources().getText(R.string
                                    .settings_general_pick_image_title))
                            .setCancelText((String) getResources().getText(R.string
                                    .settings_general_pick_image_cancel))
                            .setCameraButtonText((String) getResources().getText(R.string
                                    .settings_general_pick_image_camera))
                            .setGalleryButtonText((String) getResources().getText(R.string
                                    .settings_general_pick_image_gallery))
                            .setFlip(false))

                            .setOnPickResult(new IPickResult() {
                                @Override
                                public void onPickResult(PickResult r) {
                                    // A bitmap is shown, stored in the profile and made removable.
                                    // A null result clears the stored image and restores the
                                    // placeholder, exactly as the remove button does.
                                    Bitmap image = r.getBitmap();
                                    if (image != null) {
                                        maskIV.setVisibility(View.VISIBLE);
                                        photoBtn.setImageBitmap(image);

                                        saveProfileImage(image);
                                        photoRemoveBtn.setVisibility(View.VISIBLE);
                                    } else {
                                        saveProfileImage(null);

                                        maskIV.setVisibility(View.INVISIBLE);
                                        int profile_image_noimage_settings = _view.getResources()
                                                .getIdentifier("profile_image_noimage_settings",
                                                        "drawable", FlowLogic.shared()
                                                                .BSK_mainActivity.getPackageName());
                                        photoBtn.setImageResource(profile_image_noimage_settings);
                                        photoRemoveBtn.setVisibility(View.INVISIBLE);
                                    }
                                }
                            })
                            .setOnPickCancel(new IPickCancel() {
                                // Cancelling leaves the current photo and profile unchanged.
                                @Override
                                public void onCancelClick() {

                                }
                            }).show(getActivity());
                }
                return false;

            }
        });

        photoRemoveBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                if (arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    arg0.setAlpha(1f);
                } else {
                    arg0.setAlpha(0.5f);

                    // Clears the stored image first, then resets the button to the placeholder and
                    // hides the mask and the remove button.
                    saveProfileImage(null);

                    maskIV.setVisibility(View.INVISIBLE);
                    int profile_image_noimage_settings = _view.getResources().getIdentifier
                            ("profile_image_noimage_settings", "drawable", FlowLogic.shared()
                                    .BSK_mainActivity.getPackageName());
                    photoBtn.setImageResource(profile_image_noimage_settings);
                    photoRemoveBtn.setVisibility(View.INVISIBLE);
                }
                return false;

            }
        });

    }

    /**
     * Open keyboard
     *
     * @param view
     */
    private void showKeyboard(final View view) {
        InputMethodManager imm;

        // The soft keyboard is requested only when the view accepts focus; SHOW_IMPLICIT marks the
        // request as not explicitly made by the user.
        if (view.requestFocus()) {
            imm = (InputMethodManager) ((MainActivity) FlowLogic.shared().mainActivityDelegate)
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Close keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm;

        // The input method service is taken from the MainActivity behind the flow delegate. The
        // keyboard is hidden for the window of this fragment's root view.
        imm = (InputMethodManager) ((MainActivity) FlowLogic.shared().mainActivityDelegate)
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(this._view.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Setup UI
     */
    private void setupUI() {
        ((TextView) this._view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView) this._view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);

        ((TextView) this._view.findViewById(R.id.nameTitle)).setTypeface(Main.font_Regular);
        ((TextView) this._view.findViewById(R.id.surnameTitle)).setTypeface(Main.font_Regular);
        ((TextView) this._view.findViewById(R.id.ageTitle)).setTypeface(Main.font_Regular);

        ((Button) this._view.findViewById(R.id.nextBtn)).setTypeface(Main.font_Semibold);

        ((EditText) this._view.findViewById(R.id.nameTF)).setTypeface(Main.font_Regular);
        ((EditText) this._view.findViewById(R.id.surnameTF)).setTypeface(Main.font_Regular);
        ((EditText) this._view.findViewById(R.id.ageTF)).setTypeface(Main.font_Regular);

    }

    /**
     * Setup UI contents
     */
    private void setupContents() {
        final EditText nameTF = (EditText) this._view.findViewById(R.id.nameTF);
        final EditText surnameTF = (EditText) this._view.findViewById(R.id.surnameTF);
        final EditText ageTF = (EditText) this._view.findViewById(R.id.ageTF);

        // Creates an empty profile when none exists, so the field reads below cannot hit null; the
        // button handlers and goNext repeat this guard.
        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        if (Main.shared().currentProfile.name != null) {
            nameTF.setText(Main.shared().currentProfile.name);
        } else {
            nameTF.setText("");
        }

        if (Main.shared().currentProfile.surname != null) {
            surnameTF.setText(Main.shared().currentProfile.surname);
        } else {
            surnameTF.setText("");
        }

        // Age counts whole years only. goNext stores January 1 of (current year minus age), so an
        // age of 30 saved this year is shown again as 30. A non-positive year or age leaves the
        // field empty.
        if (Main.shared().currentProfile.birthDate != null) {
            DateTime birthDate = new DateTime(Main.shared().currentProfile.birthDate);

            if (birthDate.getYear() > 0) {
                DateTime now = new DateTime();

                int age = now.getYear() - birthDate.getYear();
                if (age > 0) ageTF.setText(String.valueOf(age));
                else ageTF.setText("");
            } else ageTF.setText("");
        } else ageTF.setText("");

        // Gender 0 means unset and leaves both buttons unselected; 2 selects woman, and any other
        // non-zero value selects man.
        if (Main.shared().currentProfile.gender != 0) {
            if (Main.shared().currentProfile.gender == 2) womanBtn();
            else manBtn();
        }

        final ImageButton photoBtn = (ImageButton) this._view.findViewById(R.id.photoBtn);
        final ImageButton photoRemoveBtn = (ImageButton) this._view.findViewById(R.id
                .photoRemoveBtn);
        final ImageView maskIV = (ImageView) this._view.findViewById(R.id.photoMaskIV);

        // With no image file the remove button starts hidden; showProfileImage shows it once a
        // file is available.
        if (Main.shared().currentProfile.imgFile == null) {
            ImageButton btn = (ImageButton) this._view.findViewById(R.id.photoRemoveBtn);
            btn.setVisibility(View.INVISIBLE);
        }

        // Either shows the stored photo now or starts polling for it.
        this.imageRefreshStep();

    }

    /**
     * Show profile image
     */
    private void showProfileImage() {
        // Loads the image file into photoTarget, whose callbacks set the button image and mask;
        // does nothing when there is no file.
        if (Main.shared().currentProfile.imgFile != null) {
            Base.setImageFileForTarget(_view, photoTarget, Main.shared().currentProfile
                    .imgFile, true);

            ImageButton btn = (ImageButton) this._view.findViewById(R.id.photoRemoveBtn);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Profile image refresh step; polls until the image file is available
     */
    private void imageRefreshStep() {
        // Three outcomes. With a file, the photo is shown and polling stops. With only a non-empty
        // path, another check is scheduled 200 ms later. With neither, nothing happens and
        // imageLoading keeps its value.
        if (Main.shared().currentProfile.imgFile != null) {
            showProfileImage();

            imageLoading = false;

            if (imageTimer != null) imageTimer.cancel();
            imageTimer = null;
        } else {
            if ((Main.shared().currentProfile.imgPath != null) && !Main.shared().currentProfile
                    .imgPath.isEmpty()) {
                imageLoading = true;

                if (imageTimer != null) imageTimer.cancel();
                imageTimer = new Timer();
                imageTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread; the handler post moves the actual step onto
                        // the handler's thread.
                        _imageHandler.post(_imageRunnable);
                    }
                }, 200);
            }
        }
    }


    /**
     * Woman button
     */
    public void womanBtn() {
        // Selects woman and stores gender 2, the value setupContents maps back to this button.
        this._view.findViewById(R.id.genderManBtn).setSelected(false);
        this._view.findViewById(R.id.genderWomanBtn).setSelected(true);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }


        Main.shared().currentProfile.gender = 2;
    }

    /**
     * Man button
     */
    public void manBtn() {
        this._view.findViewById(R.id.genderManBtn).setSelected(true);
        this._view.findViewById(R.id.genderWomanBtn).setSelected(false);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }


        // Gender 1 is stored for man; setupContents treats any non-zero value other than 2 as man.
        Main.shared().currentProfile.gender = 1;
    }

    /**
     * Save profile image
     *
     * @param image
     */
    private void saveProfileImage(Bitmap image) {
        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        // Passes the bitmap, or null on removal, to the profile model.
        Main.shared().currentProfile.setProfileImage(image);
    }

    /**
     * Go to categories
     */
    private void goNext() {
        // Fields are checked in order: name, surname, then age. The first failing field shakes,
        // takes focus and is selected, and the method returns before anything is saved.
        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        this.hideKeyboard();

        final EditText nameTF = (EditText) this._view.findViewById(R.id.nameTF);
        final EditText surnameTF = (EditText) this._view.findViewById(R.id.surnameTF);
        final EditText ageTF = (EditText) this._view.findViewById(R.id.ageTF);

        // Name and surname are required only when BSKREGISTER_MANDATORY is set; the check is for
        // empty text, so spaces alone pass.
        if (WLSConfig.BSKREGISTER_MANDATORY && (nameTF.getText().toString().isEmpty())) {
            YoYo.with(Techniques.Shake).duration(400).playOn(nameTF);

            nameTF.requestFocus();
            nameTF.selectAll();

            return;
        } else if (WLSConfig.BSKREGISTER_MANDATORY && (surnameTF.getText().toString().isEmpty
                ())) {
            YoYo.with(Techniques.Shake).duration(400).playOn(surnameTF);

            surnameTF.requestFocus();
            surnameTF.selectAll();

            return;
        } else if (!ageTF.getText().toString().equalsIgnoreCase("")) {
            // Non-empty age text must parse as a whole number. The accepted range is 5 to 110
            // inclusive; text too long for an int is refused the same way.
            int age;
            try {
                age = Integer.valueOf(ageTF.getText().toString());
            } catch (NumberFormatException e) {
                // -1 falls below the accepted range, so unparseable text is refused like an
                // out-of-range age.
                age = -1;
            }
            if (age > 110 || age < 5) {
                YoYo.with(Techniques.Shake).duration(400).playOn(ageTF);

                ageTF.requestFocus();
                ageTF.selectAll();

                return;
            } else {
                // Stores only a year: for age 30, the birth date becomes January 1 at midnight of
                // the year 30 years before the current one.
                DateTime now = new DateTime();
                int year = now.getYear() - age;
                DateTime birthDate = new DateTime(year, 1, 1, 0, 0, 0, 0);
                Main.shared().currentProfile.birthDate = birthDate.toDate();
            }
        } else {
            // Empty age text clears any stored birth date.
            Main.shared().currentProfile.birthDate = null;
        }

        // Reached only after validation; with BSKREGISTER_MANDATORY unset these may be empty
        // strings.
        Main.shared().currentProfile.name = nameTF.getText().toString();
        Main.shared().currentProfile.surname = surnameTF.getText().toString();

        // The profile is saved locally before saveDevice is called; both happen before navigation,
        // and navigation is skipped when there is no delegate.
        Main.saveLocalProfile();

        APILogic.shared().saveDevice();

        //Go to category
        if (this.delegate != null) {
            delegate.forwardToFragment(new WelcomeCategoriesFragment());
        }
    }
}
