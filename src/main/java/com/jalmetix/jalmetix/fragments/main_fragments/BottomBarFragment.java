/*
 * Shows the app's bottom navigation bar and a slide-up "more" panel, and rebuilds the bar's
 * buttons from the current screen whenever the screen changes. refreshContent picks a layout
 * category through configForCurrentScreen, fills _contents (bar buttons) and _more_contents
 * (overflow list rows), then redraws _menuView. menuItemTapped routes every tap, whether from the
 * bar, the overflow list or another caller through the delegate methods. Taps navigate through
 * FlowLogic or pass page actions such as share, pin, close and back to the current flow item
 * delegate. The fragment registers itself with FlowLogic in onCreate. Most methods read views that
 * exist only after onCreateView has run.
 */
package com.jalmetix.jalmetix.fragments.main_fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetix.components.BottomBarItem;
import com.jalmetix.jalmetix.fragments.bottombar_fragments.MainFlowFragment;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.delegates.BottomBarFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Acts as FlowLogic's bottom bar delegate, so outside code can refresh the bar, tap or hide
 * buttons by action ID, and fetch the video container layouts held in this fragment's view.
 */
public class BottomBarFragment extends Fragment implements BottomBarFragmentDelegate {
    private View _view;

    /**
     * View references looked up in onCreateView; they stay null until then, which is why
     * refreshMenuView and addMenuItemView check _menuView for null.
     */
    private LinearLayout _menuView = null;
    private FrameLayout _moreMenuAll = null;
    private RelativeLayout _moreMenuView = null;
    private FrameLayout _moreMenuSpacer = null;
    private ListView _listView = null;
    private ListAdapter _listAdapter = null;
    private ScrollView _moreMenu_scrollView = null;

    /**
     * Guard against starting a second hide animation while one is already running.
     * animateHideMoreMenu sets it and the end of its fade clears it. animateShowMoreMenu also
     * resets it.
     */
    Boolean _is_animating = false;

    /**
     * Scroll offset reached when the show animation ends. The scroll listener hides the panel once
     * the user scrolls more than 100 px back up from it.
     */
    int _moreMenu_scrollBottom = 0;

    /**
     * Layout categories returned by configForCurrentScreen; each picks a different button set in
     * refreshContent.
     */
    public static final int BAPBOTTOMMENU_MAIN = 1;
    public static final int BAPBOTTOMMENU_CONTENT = 2;
    public static final int BAPBOTTOMMENU_URL = 3;      // Back, refresh, forth, etc.
    public static final int BAPBOTTOMMENU_CLOSE_ONLY = 4;   // Only close button, nothing else.
    public static final int BAPBOTTOMMENU_WELCOME = 5;

    /**
     * Buttons currently shown in the bar, in the same order as the child views of _menuView.
     */
    private ArrayList<SidebarItemModel> _contents = new ArrayList<>();
    /**
     * Overflow rows for the "more" panel. ListAdapter keeps a reference to this exact list, so
     * refreshContent clears and refills it in place rather than replacing it.
     */
    private ArrayList<SidebarItemModel> _more_contents = new ArrayList<>();

    /**
     * Category the bar was last built for; bottomMenuNeedsSwitching compares against it to decide
     * whether a redraw is needed.
     */
    private int _current_config = BAPBOTTOMMENU_MAIN;

    /**
     * Picasso keeps only a weak reference to a Target, so the field holds a strong one for the
     * whole lifetime of the view.
     */
    private Target photoTarget = null;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment BottomBarFragment.
     */
    public static BottomBarFragment newInstance() {
        BottomBarFragment fragment = new BottomBarFragment();
        return fragment;
    }

    /**
     * Maps an icon ID to a drawable resource. Unmapped IDs return 0, which ListAdapter.getView
     * treats as "hide the icon". IDs 25 and -4 share one star icon.
     */
    public static int getSidebarItemIcon(int sidebar_item_id) {
        // Starting value kept by cases that assign nothing (11 and -1), so those IDs show the dots
        // icon.
        int icon = R.drawable.menu_dots;

        switch (sidebar_item_id) {
            case 25:
            case -4: {
                icon = R.drawable.menu_star;
            } break;

            case -5: {
                icon = R.drawable.menu_starred;
            } break;

            case 4: {
                icon = R.drawable.menu_pinned;
            } break;

            case 5: {
                icon = R.drawable.menu_loyalty;
            } break;

            case 8: {
                icon = R.drawable.menu_barcode;
            } break;

            case 14: {
                icon = R.drawable.menu_gift;
            } break;

            case -6: {
                icon = R.drawable.menu_refresh;
            } break;

            case -7: {
                icon = R.drawable.menu_back;
            } break;

            case -8: {
                icon = R.drawable.menu_forth;
            } break;

            case 1: {
                icon = R.drawable.menu_nearby;
            } break;

            case 2: {
                icon = R.drawable.menu_map;
            } break;

            case 3: {
                icon = R.drawable.menu_offers;
            } break;

            case 9: {
                icon = R.drawable.menu_settings;
            } break;

            case 6: {
                icon = R.drawable.menu_urls;
            } break;

            case 7: {
                icon = R.drawable.menu_contacts;
            } break;

            case 10: {
                icon = R.drawable.menu_call;
            } break;

            // These two IDs fall through to the empty block and keep the dots icon set above. The
            // more button built in refreshContent uses icon -1, so it shows dots.
            case 11:
            case -1: {

            } break;

            case 12: {
                icon = R.drawable.menu_email;
            } break;

            case 13: {
                icon = R.drawable.menu_facebook;
            } break;

            case 15: {
                icon = R.drawable.menu_house;
            } break;

            case 16: {
                icon = R.drawable.menu_question;
            } break;

            case 17: {
                icon = R.drawable.menu_shield;
            } break;

            case 18: {
                icon = R.drawable.menu_shop;
            } break;

            case 19: {
                icon = R.drawable.menu_talk;
            } break;

            case 20: {
                icon = R.drawable.menu_video;
            } break;

            case 21: {
                icon = R.drawable.menu_content;
            } break;

            case 22: {
                icon = R.drawable.menu_page;
            } break;

            case 23: {
                icon = R.drawable.menu_page2;
            } break;

            case 24: {
                icon = R.drawable.menu_account;
            } break;

            case 26: {
                icon = R.drawable.menu_events;
            } break;

            case 0: {
                icon = R.drawable.menu_empty;
            } break;

            case -2: {
                icon = R.drawable.menu_share;
            } break;

            case -3: {
                icon = R.drawable.menu_remove;
            } break;

            case -9: {
                icon = R.drawable.menu_event_add;
            } break;

            case -10: {
                icon = R.drawable.menu_event_added;
            } break;

            case -11: {
                icon = R.drawable.menu_event_export;
            } break;

            // Any ID not listed yields 0. Callers must check for 0 before using the result as a
            // drawable.
            default: {
                icon = 0;
            } break;
        }

        return icon;
    }

    public BottomBarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance so FlowLogic can call the delegate methods. A newer instance
        // overwrites the registration.
        FlowLogic.shared().bottomBarFragmentDelegate = this;

        DebugLog.d("LF: onCreate BottomBar");

        // Places the main flow content in the child container, once per creation of this fragment.
        startMainFlow();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the bar on every resume, so returning to the screen reflects module, pin or
        // event state that changed while it was paused.
        refreshContent();
    }

    private void startMainFlow() {
        MainFlowFragment mainFlowFragment = new MainFlowFragment();
        // commitAllowingStateLoss lets the transaction go ahead even after the host state was
        // saved, at the cost of the change possibly not being restored.
        getChildFragmentManager().beginTransaction().replace(R.id.mainFlowFragment, mainFlowFragment).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.bottom_bar, container, false);

        _menuView = _view.findViewById(R.id.menuView);
        _moreMenuAll = _view.findViewById(R.id.moreMenuAll);
        _moreMenuView = _view.findViewById(R.id.moreMenuView);
        _moreMenuSpacer = _view.findViewById(R.id.moreMenuSpacer);
        _moreMenu_scrollView = _view.findViewById(R.id.moreMenu_scrollView);

        _listView = _view.findViewById(R.id.listView);
        // Handles taps on overflow rows and routes them through menuItemTapped like bar taps.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View itemView, int position, long index) {

                if (BottomBarFragment.this._more_contents == null)  return;

                // The index here is the row ID, which ListAdapter.getItemId makes equal to the
                // position, so it indexes _more_contents directly.
                SidebarItemModel sidebarItem = BottomBarFragment.this._more_contents.get((int) index);
                if (sidebarItem == null) return;

                BottomBarFragment.this.menuItemTapped(sidebarItem);
            }
        });

        // A fresh list is bound to the adapter here. From now on refreshContent only mutates this
        // instance, so the adapter never needs rebinding.
        _more_contents = new ArrayList<>();
        _listAdapter = new ListAdapter(getActivity(), (ArrayList<SidebarItemModel>) _more_contents);
        _listView.setAdapter(_listAdapter);

        TextView ver_info = _view.findViewById(R.id.ver_info);
        ver_info.setTypeface(Main.font_Regular);
        ver_info.setText("v7.6.1");

        // Scrolling the panel upward by 100 px or more below the offset reached after opening
        // dismisses it. For example, with _moreMenu_scrollBottom at 600, an upward scroll to 500
        // hides the panel but one to 550 does not. Downward scrolls during the show animation
        // never trigger it.
        _moreMenu_scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if ((oldScrollY > scrollY) && (scrollY <= _moreMenu_scrollBottom - 100)) {
                    animateHideMoreMenu();
                }
            }
        });

        // Any touch on the transparent area above the panel closes it. Returning false lets the
        // touch continue to other handlers.
        _moreMenuSpacer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                animateHideMoreMenu();

                return false;
            }
        });

        RelativeLayout profileView = _view.findViewById(R.id.profileView);
        profileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Navigation fires on ACTION_DOWN, not on release. Every other action sets the
                // view back to full opacity.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1);
                }
                else {
                    animateHideMoreMenu();

                    ((MainActivity)FlowLogic.shared().mainActivityDelegate).gotoProfileSettings();
                }

                return false;
            }
        });

        final ImageButton photoBtn = _view.findViewById(R.id.photoBtn);
        final ImageView maskIV = _view.findViewById(R.id.photoMaskIV);

        // Receives the profile photo loaded through Base.setImageFileForTarget. On success the
        // mask overlay is shown over the bitmap. On failure the mask is hidden and the placeholder
        // drawable is used.
        photoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                maskIV.setVisibility(View.VISIBLE);

                photoBtn.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                maskIV.setVisibility(View.INVISIBLE);

                // The placeholder is looked up by resource name in the main activity's package.
                // refreshProfileData uses the same lookup when there is no image file.
                int picture_resource_id = _view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                photoBtn.setImageResource(picture_resource_id);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        ImageView logo = _view.findViewById(R.id.logo);
        logo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1);
                }
                else {
                    animateHideMoreMenu();

                    FlowLogic.shared().gotoBaseSidebarItem();
                }

                return false;
            }
        });

        // Runs after the views are found, because setupUI and refreshProfileData read them through
        // _view.
        setupUI();

        refreshProfileData();

        return _view;
    }

    private void setupUI() {
        TextView name = _view.findViewById(R.id.profileName);
        name.setTypeface(Main.font_Semibold);

        TextView email = _view.findViewById(R.id.profileEmail);
        email.setTypeface(Main.font_Regular);
    }

    /**
     * Fills the profile header of the more panel. Needs _view from onCreateView.
     * animateShowMoreMenu calls it each time the panel opens so the header is current.
     */
    public void refreshProfileData() {
        TextView name = _view.findViewById(R.id.profileName);
        TextView email = _view.findViewById(R.id.profileEmail);

        if (Main.shared().currentProfile == null) {
            name.setText(getResources().getText(R.string.menu_more_profile_name));
            email.setText(getResources().getText(R.string.menu_more_profile_email));
        }
        else {
            // The placeholder name string is used only when both name and surname are null or
            // empty.
            if ((Main.shared().currentProfile.name == null || Main.shared().currentProfile.name.isEmpty()) &&
                (Main.shared().currentProfile.surname == null || Main.shared().currentProfile.surname.isEmpty())) {

                name.setText(getResources().getText(R.string.menu_more_profile_name));
            }
            else {
                // A missing part becomes an empty string, so name "Ann" with a null surname shows
                // "Ann " with a trailing space.
                String fullname = (Main.shared().currentProfile.name != null ? Main.shared().currentProfile.name : "") + " " + (Main.shared().currentProfile.surname != null ? Main.shared().currentProfile.surname : "");
                name.setText(fullname);
            }

            if (Main.shared().currentProfile.email == null || Main.shared().currentProfile.email.isEmpty()) {
                email.setText(getResources().getText(R.string.menu_more_profile_email));

                // When there is no email the text is still set but the field is removed from the
                // layout with GONE.
                email.setVisibility(View.GONE);
            }
            else {
                email.setText(Main.shared().currentProfile.email);

                email.setVisibility(View.VISIBLE);
            }

            // With an image file, the photo loads asynchronously into photoTarget. Without one,
            // the placeholder is set right away and the mask is hidden.
            if (Main.shared().currentProfile.imgFile != null) {
                Base.setImageFileForTarget(_view, photoTarget, Main.shared().currentProfile.imgFile, true);
            }
            else {
                _view.findViewById(R.id.photoMaskIV).setVisibility(View.INVISIBLE);

                int picture_resource_id = _view.getResources().getIdentifier("profile_image_noimage_settings", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                ImageButton photo = _view.findViewById(R.id.photoBtn);
                photo.setImageResource(picture_resource_id);
            }
        }
    }

    /**
     * Builds the button list for the current category and redraws the bar. Each branch adds its
     * buttons left to right. The two numbers given to Main.otherMenuItemWithIconAndAction line up
     * with the icon cases in getSidebarItemIcon and the action cases in menuItemTapped. The
     * welcome category has no branch, so the bar ends up empty there.
     */
    public void refreshContent() {
        ArrayList<SidebarItemModel> newContents = new ArrayList<>();
        SidebarItemModel sidebarItem;
        int flow_category = configForCurrentScreen();

        if (flow_category == BAPBOTTOMMENU_MAIN) {
            // Cleared in place for the adapter's sake. In other categories the overflow list keeps
            // its old rows, but the more button is not added, so they cannot be reached.
            _more_contents.clear();

            if (Main.shared().sidebarItems != null) {
                int sidebar_idx = 0;

                for (SidebarItemModel item : Main.shared().sidebarItems) {
                    if (item != null) {
                        boolean hidden = false;

                        // Items whose feature module is missing are skipped. Action 12 and action
                        // 2 both need either g_map or indoor_maps.
                        if (item.actionID == 12 && !(Main.hasModule("g_map") || Main.hasModule("indoor_maps"))) hidden = true;
                        else if (item.actionID == 2 && !(Main.hasModule("g_map") || Main.hasModule("indoor_maps"))) hidden = true;      // map
                        else if (item.actionID == 5 && !Main.hasModule("loyalty")) hidden = true;                     // 5 Loyalty
                        else if (item.actionID == 6 && !Main.hasModule("physical_web")) hidden = true;                // 6 physical web
                        else if (item.actionID == 7 && !Main.hasModule("events")) hidden = true;                      // 7 events
                        else if (item.actionID == 8 && !Main.hasModule("barcode")) hidden = true;                     // 8 barcode

                        if (!hidden) {
                            // Only visible items advance the counter, so the first four visible
                            // items fill the bar and the rest overflow. For example, with actions
                            // 1, 5, 2, 9, 3, 7 and no loyalty module, 5 is skipped, the bar gets
                            // 1, 2, 9, 3, and 7 goes to the more list.
                            if ((sidebar_idx < 4)) {
                                newContents.add(item);
                            }
                            else {
                                _more_contents.add(item);
                            }

                            ++sidebar_idx;
                        }
                    }
                }
            }

            // The more button (dots icon, action -2) is appended only when something overflowed,
            // so the bar holds at most five buttons.
            if (_more_contents.size() > 0) {
                sidebarItem = Main.otherMenuItemWithIconAndAction(-1, -2);
                sidebarItem.defaultLabel = getResources().getText(R.string.bottombar_more_label).toString();
                newContents.add(sidebarItem);
            }

            // The list is refreshed here because its contents were just changed in place.
            if (_listAdapter != null) {
                _listAdapter.notifyDataSetChanged();
            }
        }
        else if (flow_category == BAPBOTTOMMENU_CONTENT) {
            // Content layout: two blank slots or the event add/export pair, then a blank slot,
            // share, pin, and the close button added after this block.
            if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
                if (!Main.shared().currentProcess.content.isEvent) {
                    sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                    newContents.add(sidebarItem);

                    sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                    newContents.add(sidebarItem);
                }
                else {
                    // Stays false when the content is not found in the contents list, so the "add"
                    // variant is shown by default.
                    Boolean event_added = false;

                    ContentsListItemModel listItemModel = ContentsListLogic.findItemWithContentID(Main.shared().currentProcess.content.ID);
                    if (listItemModel != null) {
                        event_added = listItemModel.isEventAdded;
                    }

                    if (event_added) {
                        sidebarItem = Main.otherMenuItemWithIconAndAction(-10, -9);
                        newContents.add(sidebarItem);
                    }
                    else {
                        sidebarItem = Main.otherMenuItemWithIconAndAction(-9, -9);
                        newContents.add(sidebarItem);
                    }

                    sidebarItem = Main.otherMenuItemWithIconAndAction(-11, -10);
                    newContents.add(sidebarItem);
                }

                // Items built with 0, 0 show the empty icon and are ignored by menuItemTapped,
                // acting as spacers that keep the other buttons in fixed slots.
                sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                newContents.add(sidebarItem);

                // Share button; tapping it calls share on the flow item delegate.
                sidebarItem = Main.otherMenuItemWithIconAndAction(-2, -3);
                newContents.add(sidebarItem);

                // Both pin variants use action -5 (pinToggle). Only the icon shows the current
                // state.
                Boolean is_pinned = false;

                ContentsListItemModel listItem = ContentsListLogic.findItemWithContentID(Main.shared().currentProcess.content.ID);
                if (listItem != null) {
                    is_pinned = listItem.isPinned;
                }

                if (is_pinned) {
                    sidebarItem = Main.otherMenuItemWithIconAndAction(-5, -5);
                    newContents.add(sidebarItem);
                }
                else {
                    sidebarItem = Main.otherMenuItemWithIconAndAction(-4, -5);
                    newContents.add(sidebarItem);
                }
            }
            else {
                // With no current content, four spacers keep the close button in the same last
                // slot.
                sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                newContents.add(sidebarItem);

                sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                newContents.add(sidebarItem);

                sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                newContents.add(sidebarItem);

                sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
                newContents.add(sidebarItem);
            }

            // Close button, common to the content layouts; its -4 action runs the close branching
            // in menuItemTapped.
            sidebarItem = Main.otherMenuItemWithIconAndAction(-3, -4);
            newContents.add(sidebarItem);
        }
        else if (flow_category == BAPBOTTOMMENU_CLOSE_ONLY) {
            // Close-only layout: four spacers and the close button.
            sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(-3, -4);
            newContents.add(sidebarItem);
        }
        else if (flow_category == BAPBOTTOMMENU_URL) {
            // Web page layout: back, forward and refresh, which map to backPage, forthPage and
            // refreshPage, then a spacer and close.
            sidebarItem = Main.otherMenuItemWithIconAndAction(-7, -7);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(-8, -8);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(-6, -6);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(0, 0);
            newContents.add(sidebarItem);

            sidebarItem = Main.otherMenuItemWithIconAndAction(-3, -4);
            newContents.add(sidebarItem);
        }

        // _current_config is updated only after the redraw. bottomMenuNeedsSwitching then reports
        // false until the screen maps to a different category.
        _contents = newContents;

        refreshMenuView();

        _current_config = flow_category;
    }

    /**
     * Derives the layout category from FlowLogic.current_screen, plus the pending URL and the
     * current process. Screens not listed stay on the main layout.
     */
    private int configForCurrentScreen() {
        int flow_category = BAPBOTTOMMENU_MAIN;

        switch (FlowLogic.shared().current_screen) {
            case FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN: {
                if (Main.shared().urlToDisplay!= null && !Main.shared().urlToDisplay.isEmpty()) {
                    flow_category = BAPBOTTOMMENU_URL;
                }
            } break;

            case FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW:
            case FlowLogic.CURRENT_SCREEN_BROADCASTING_PROFILE:
            case FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW: {
                flow_category = BAPBOTTOMMENU_CLOSE_ONLY;
            } break;

            // Selects a category that refreshContent builds no buttons for.
            case FlowLogic.CURRENT_SCREEN_WELCOME: {
                flow_category = BAPBOTTOMMENU_WELCOME;
            } break;

            case FlowLogic.CURRENT_SCREEN_CONTENT: {
                if (Main.shared().urlToDisplay!= null && !Main.shared().urlToDisplay.isEmpty()) {
                    flow_category = BAPBOTTOMMENU_URL;
                }
                else {
                    flow_category = BAPBOTTOMMENU_CONTENT;
                }
            } break;

            case FlowLogic.CURRENT_SCREEN_PREVIEW: {
               if (Main.shared().urlToDisplay!= null && !Main.shared().urlToDisplay.isEmpty()) {
                    flow_category = BAPBOTTOMMENU_URL;
                }
               else {
                   // A preview with no process or content falls back to the main layout rather
                   // than the content layout.
                   if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
                       flow_category = BAPBOTTOMMENU_MAIN;
                   }
                   else {
                       // Loyalty content under the loyalty theme, labeled content and info content
                       // get only a close button. Other previews get the full content layout.
                       if ((Main.shared().currentProcess.content.isLoyalty && Styling.isLoyaltyTheme()) || Main.shared().currentProcess.isLabeledContent || Main.shared().currentProcess.isInfoContent) {
                           flow_category = BAPBOTTOMMENU_CLOSE_ONLY;
                       }
                       else {
                           flow_category = BAPBOTTOMMENU_CONTENT;
                       }
                   }
               }
            } break;

            default: {

            } break;
        }

        return flow_category;
    }

    /**
     * True when the current screen maps to a category different from the one last built.
     */
    private Boolean bottomMenuNeedsSwitching() {
        Boolean needsSwitch = false;

        int flow_category = configForCurrentScreen();

        if (_current_config != flow_category) {
            needsSwitch = true;
        }

        return needsSwitch;
    }

    @Override
    public void refreshBottomBar() {
        refreshBottomBar(false);
    }

    @Override
    public void refreshBottomBar(Boolean force) {
        // Without force, the fade and rebuild run only when the category changed. With force, they
        // always run, as after the IMAP preview close.
        if (force || bottomMenuNeedsSwitching()) {
            animateSwitchBottomMenu();
        }
    }

    @Override
    public LinearLayout getFullScreenVideoLayout() {
        LinearLayout yt_container = _view.findViewById(R.id.main_youtube_fs_container);
        return yt_container;
    }

    @Override
    public LinearLayout getPartScreenVideoLayout() {
        LinearLayout yt_container = _view.findViewById(R.id.main_youtube_ps_container);
        return yt_container;
    }

    /**
     * Fades the bar out over 100 ms, rebuilds it in the fade-out end callback while it is
     * invisible, then fades back in over 100 ms. Posting to the view's queue runs this on the UI
     * thread after pending layout.
     */
    private void animateSwitchBottomMenu() {
        _menuView.post(new Runnable() {
            @Override
            public void run() {
                BottomBarFragment.this._menuView.animate().alpha(0).setDuration(100).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The rebuild happens here, not before the fade, so the user never sees
                        // the old and new buttons swap at full opacity.
                        refreshContent();   // refresh bottom bar content.

                        BottomBarFragment.this._menuView.setAlpha(0f);

                        BottomBarFragment.this._menuView.animate().alpha(1).setDuration(100).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Replaces every child view with one BottomBarItem per entry in _contents, in list order.
     * hideMenuItemByActionId relies on that child order.
     */
    private void refreshMenuView() {
        if (_menuView == null) return;

        _menuView.removeAllViews();

        for (SidebarItemModel item : _contents) {
            addMenuItemView(item);
        }
    }

    private void addMenuItemView(SidebarItemModel sidebarItem) {
        if (_menuView == null) return;

        // Each button gets the item itself. How it reacts to taps is decided inside BottomBarItem.
        BottomBarItem view = new BottomBarItem(getActivity(), null, sidebarItem);
        _menuView.addView(view);
    }

    @Override
    public void hideMenuItemByActionId(int action_id, Boolean hidden) {
        // Walks _contents and _menuView children in parallel, using the one-to-one order set up by
        // refreshMenuView, and changes only the first button with the given action.
        if (_contents == null || _menuView == null) return;

        int idx = 0;
        for (SidebarItemModel item : _contents) {
            if (_menuView.getChildCount() <= idx) return;

            if (item.actionID == action_id) {
                // INVISIBLE keeps the slot's space, so the other buttons do not shift. Stops early
                // if there are fewer child views than items.
                _menuView.getChildAt(idx).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                return;
            }

            ++idx;
        }
    }

    @Override
    public void menuItemTappedByActionId(int action_id) {
        if (_contents == null) return;

        // Only the first item with a matching action is tapped; with no match nothing happens.
        for (SidebarItemModel item : _contents) {
            if (item.actionID == action_id) {
                menuItemTapped(item);
                return;
            }
        }
    }

    @Override
    public void menuItemTappedByIdx(int idx) {
        // The index is 1-based. For example, idx 1 taps the leftmost button, _contents.get(0).
        if (_contents == null || _contents.size() < idx) return;

        SidebarItemModel item = _contents.get(idx - 1);
        menuItemTapped(item);
    }

    @Override
    public void menuItemTapped(SidebarItemModel item) {

        if (item == null) return;

        // Spacers (0) and separators (-1) do nothing.
        if (item.actionID == 0 || item.actionID == -1) {
            return;
        }

        // Action -2 is the more button; every other action first closes the more panel.
        if (item.actionID == -2) {
            animateShowMoreMenu();
        }
        else {
            animateHideMoreMenu();

            // Actions below -2 are page actions sent to the current flow item delegate. Zero and
            // above navigate to a sidebar item. If no delegate is set, only the panel hide
            // happens.
            if (item.actionID < -2) {
                if (FlowLogic.shared().flowItemFragmentDelegate == null) return;

                if (item.actionID == -3) {
                    FlowLogic.shared().flowItemFragmentDelegate.share();
                }
                else if (item.actionID == -4) {
                    // The remove bottom menu button tapped

                    FlowLogic.shared().flowItemFragmentDelegate.close();

                    // Closing a web page opened from a preview clears the pending URL before
                    // choosing where to go, so the next configForCurrentScreen no longer picks the
                    // URL layout.
                    if (Main.shared().urlToDisplay != null && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) {
                        Main.shared().urlToDisplay = null;

                        // A process, labelled or not, with no content or with theme ID "0_4" goes
                        // to the base item. Otherwise it returns to the content.
                        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null
                                || Main.shared().currentProcess.content.themeID.equalsIgnoreCase("0_4")) {
                            FlowLogic.shared().gotoBaseSidebarItem();
                        }
                        else {
                            FlowLogic.shared().mainActivityDelegate.segueToContent(); // close back to content
                        }
                    }
                    else if (Main.shared().urlToDisplay != null && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_HOME_CAMPAIGN) {
                        Main.shared().urlToDisplay = null;

                        FlowLogic.shared().gotoBaseSidebarItem();
                    }
                    else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BROADCASTING_PROFILE) {
                        FlowLogic.shared().gotoSameSidebarItem();
                    }
                    else {
                        // A preview opened from a parent process reopens that parent with high
                        // priority. parentProcess is cleared afterward so it is used only once.
                        if (Main.shared().parentProcess != null && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) {
                            ContentLogic.shared().showUserContent(Main.shared().parentProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);

                            Main.shared().parentProcess = null;
                        }
                        else if (Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent) {
                            FlowLogic.shared().gotoBaseSidebarItem();
                        }
                        else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
                            // The IMAP preview returns to the sidebar item with action 12 and
                            // forces a bar rebuild. If there is no such item, it goes to the base
                            // item.
                            SidebarItemModel sidebarItem1 = Main.sidebarItemWithActionID(12);

                            if (sidebarItem1 != null) {
                                FlowLogic.shared().gotoSidebarItem(sidebarItem1);

                                refreshBottomBar(true);
                            }
                            else {
                                FlowLogic.shared().gotoBaseSidebarItem();
                            }
                        }
                        else {
                            // The fallback clears any pending URL and stays on the current sidebar
                            // item.
                            Main.shared().urlToDisplay = null;

                            // common fall into here

                            FlowLogic.shared().gotoSameSidebarItem();

                            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY) {
                                ContentLogic.shared().protectContent(2);
                            }
                        }
                    }
                }
                else if (item.actionID == -5) {
                    // After toggling, the bar is rebuilt so the pin icon reflects the new state
                    // read from ContentsListLogic.
                    FlowLogic.shared().flowItemFragmentDelegate.pinToggle();

                    refreshContent();
                }
                else if (item.actionID == -9) {
                    FlowLogic.shared().flowItemFragmentDelegate.eventAddedToggle();

                    refreshContent();
                }
                else if (item.actionID == -10) {
                    FlowLogic.shared().flowItemFragmentDelegate.eventExport();
                }
                else if (item.actionID == -6) {
                    FlowLogic.shared().flowItemFragmentDelegate.refreshPage();
                }
                else if (item.actionID == -7) {
                    FlowLogic.shared().flowItemFragmentDelegate.backPage();
                }
                else if (item.actionID == -8) {
                    FlowLogic.shared().flowItemFragmentDelegate.forthPage();
                }
            }
            else {
                // Regular sidebar entries, including those from the more list, navigate to their
                // item.
                FlowLogic.shared().gotoSidebarItem(item);
            }
        }
    }

    /**
     * Opens the more panel: fades its container in over 300 ms while a scroll animation slides the
     * panel up from the bottom. _is_animating is reset so a hide is allowed again even if an
     * earlier hide never finished.
     */
    private void animateShowMoreMenu() {
        _is_animating = false;
        _moreMenu_scrollBottom = 0;

        _moreMenuAll.setAlpha(0);
        _moreMenuAll.setVisibility(View.VISIBLE);

        // The spacer is made as tall as the whole fragment view, so the panel starts below the
        // visible area and scrolling brings it into view.
        _moreMenuSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _view.getHeight()));

        refreshProfileData();

        _moreMenuAll.post(new Runnable() {
            @Override
            public void run() {
                BottomBarFragment.this._moreMenuAll.animate().alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
        });

        // Menu height depends on the number of extra items; long menus are capped.
        int assetsHeight = (_more_contents.size() * 50);
        // For example, 3 extra items give 150 dp, plus 25 = 175, with the limit also 175. 6 items
        // give 300, plus 50 = 350, with the limit capped at 250. At exactly 4 items, 200 is not
        // above 200, so the result is 225 and the limit is 225.
        int heightLimit = 250;
        if (assetsHeight > 200) {
            assetsHeight += 50;
        }
        else {
            assetsHeight += 25;
            heightLimit = assetsHeight;
        }

        // A menu counts as long once its limit reaches 200, so 4 items (limit 225) is long and 3
        // items (175) is not.
        Boolean longMenu = heightLimit >= 200;

        int heightTotal = assetsHeight;

        // The same fixed 197 dp is added to both heights. Sizes are in dp and converted with
        // Base.dpToPx.
        final int fTotal = 197 + heightTotal;
        final int fLimit = 197 + heightLimit;

        _moreMenuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Base.dpToPx(fTotal)));

        // A short menu targets a scroll beyond the content, which ScrollView clamps to its maximum
        // so the whole panel shows. A long menu stops at the capped height and the rest is reached
        // by scrolling.
        final int fScrollTo = (!longMenu ? Base.dpToPx(_view.getHeight() + fTotal) : Base.dpToPx(fLimit));

        _moreMenu_scrollView.post(new Runnable() {
            @Override
            public void run() {
                int curScrollY = -0;
                int desScrollY = fScrollTo;

                // Animates scrollY from 0 to the target over 400 ms on the ScrollView itself.
                ObjectAnimator an = ObjectAnimator.ofInt(BottomBarFragment.this._moreMenu_scrollView, "scrollY", new int[] {curScrollY, desScrollY}).setDuration(400);

                an.setInterpolator(new AccelerateDecelerateInterpolator());
                an.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Records where the slide stopped. The scroll listener in onCreateView
                        // measures the dismiss distance from this value.
                        BottomBarFragment.this._moreMenu_scrollBottom = BottomBarFragment.this._moreMenu_scrollView.getScrollY();
                    }
                });

                an.start();
            }
        });
    }

    /**
     * Closes the panel: scrolls it back to the top right away, then after 300 ms fades the
     * container out over 200 ms and sets it to GONE. Repeated calls while a hide is running are
     * ignored.
     */
    private void animateHideMoreMenu() {
        if (_is_animating) return;

        _is_animating = true;

        _moreMenu_scrollView.post(new Runnable() {
            @Override
            public void run() {
                // fullScroll(FOCUS_UP) jumps to the top of the scroll content, sliding the panel
                // back down out of view.
                BottomBarFragment.this._moreMenu_scrollView.fullScroll(View.FOCUS_UP);
            }
        });

        // The delay lets the scroll back to the top happen before the fade starts.
        _moreMenu_scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                BottomBarFragment.this._moreMenuAll.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Cleared only at fade end. If the fade never ends, later hides stay
                        // blocked until animateShowMoreMenu resets the flag.
                        _is_animating = false;

                        BottomBarFragment.this._moreMenuAll.setVisibility(View.GONE);
                    }
                });
            }
        }, 300);
    }

    /**
     * Adapter for the overflow list, reading a list it does not own. Changes made by the fragment
     * show up after notifyDataSetChanged.
     */
    public class ListAdapter extends BaseAdapter {
        private ArrayList<SidebarItemModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<SidebarItemModel> contentItems) {
            this._contentItems = contentItems;
            this._context = context;
        }

        @Override
        public int getCount() {
            // Every method reads the shared list at call time, so they all stay in step with
            // refreshContent's in-place updates.
            return _contentItems.size();
        }

        @Override
        public SidebarItemModel getItem(int i) {
            return _contentItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Returning the position lets the click listener use the row ID as the list index.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SidebarItemModel sidebarItem = getItem(i);

            // Spacer (0) and separator (-1) entries use the separator row. Its divider is shown
            // only for -1, and 0 leaves a blank gap.
            if ((sidebarItem.actionID == 0) || (sidebarItem.actionID == -1)) {

                // A recycled view is reused only if it has the needed child, since rows of both
                // layouts share the same recycle pool.
                if (view == null || view.findViewById(R.id.dividerIV) == null) {
                    LayoutInflater inflater = LayoutInflater.from(_context);
                    view = inflater.inflate(R.layout.sidebar_item_separator_row, null);
                }

                if (view != null) {
                    if (sidebarItem.actionID == -1) {
                        view.findViewById(R.id.dividerIV).setVisibility(View.VISIBLE);
                    }
                    else {
                        view.findViewById(R.id.dividerIV).setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                // Regular rows reuse a recycled view only if it has a title field. Otherwise a new
                // sidebar row is inflated.
                if (view == null || view.findViewById(R.id.titleTV) == null) {
                    LayoutInflater inflater = LayoutInflater.from(_context);
                    view = inflater.inflate(R.layout.sidebar_item_row, null);
                }

                TextView titleTV = view.findViewById(R.id.titleTV);
                titleTV.setTypeface(Main.font_Regular);

                titleTV.setText(sidebarItem.langLabel());

                // Icon IDs unknown to getSidebarItemIcon return 0, and the image view is then
                // hidden rather than given resource 0.
                int res_id = BottomBarFragment.getSidebarItemIcon(sidebarItem.iconID);

                if (res_id == 0) {
                    view.findViewById(R.id.imageIV).setVisibility(View.INVISIBLE);
                }
                else {
                    view.findViewById(R.id.imageIV).setVisibility(View.VISIBLE);
                    Base.setImageDrawableForID(view, R.id.imageIV, res_id);
                }
            }

            return view;
        }
    }
}
