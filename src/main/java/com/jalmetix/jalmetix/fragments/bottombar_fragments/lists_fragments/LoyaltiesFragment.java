/*
 * Shows a drill-down list of loyalty contents that narrows by category, then town, then venue
 * user, with each level used only when its WLSConfig flag is on. The chosen values live in
 * Main.shared() (listCurrentCat, where -1 means none, plus listCurrentTown and listCurrentUser,
 * where null means none), so they outlast this view. Row taps fill the next unset level and goBack
 * clears the deepest set one. refreshList rebuilds the shared _contentList from
 * Main.shared().contentsList and sets the header and buttons to match. A one-second timer reruns
 * it on the main thread while the fragment is resumed and no swipe menu is open.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the ListDelegate that FlowLogic calls through segueToContent while this fragment is
 * resumed.
 */
public class LoyaltiesFragment extends FlowItemBaseFragment implements ListDelegate {

    /**
     * Set in onCreateView; refreshList returns at once while it is still null.
     */
    private View _fragmentView;

    private RelativeLayout _noitemsView;

    /**
     * Created once in onCreateView and handed to ListAdapter, which keeps this same list.
     * refreshList clears and refills it in place, so the adapter sees every rebuild.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private ListAdapter _listAdapter;
    private SwipeMenuListView _listView;
    private SwipeMenuCreator _menuCreator;
    private RelativeLayout _searchView;
    private ImageButton _searchBtn;
    private EditText _searchTF;
    /**
     * Last search text acted on. refreshList lowercases it, so searchValueChanged compares against
     * it ignoring case.
     */
    private String _searchBy = "";
    private ImageButton _backBtn;
    private ImageButton _dirBtn;
    private ImageButton _infoBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the header buttons, list, swipe menu and search box, then fills the list once. The
     * refresh timer starts later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.loyalties, container, false);

        // Replaces a null label with an empty string.
        if (Main.shared().listCurrentContentsLabel == null) {
            Main.shared().listCurrentContentsLabel = "";
        }

        // The back button is looked up with a null check, but refreshList later calls
        // setVisibility on it directly.
        _backBtn = (ImageButton)_fragmentView.findViewById(R.id.backBtn);
        if (_backBtn != null) {
            _backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The action runs on ACTION_DOWN, at press time rather than on release. The
                    // button is dimmed to half alpha, and any later touch action such as up or
                    // cancel restores full alpha.
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        v.setAlpha(1.0f);
                    }else{
                        v.setAlpha(0.5f);
                        goBack();
                    }
                    return false;
                }
            });
        }

        // Opens directions to the selected venue. refreshList shows this button only when a venue
        // is selected, the navigate module is on and the venue has a location.
        _dirBtn = (ImageButton)_fragmentView.findViewById(R.id.directionsBtn);
        _dirBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }else{
                    v.setAlpha(0.5f);
                    FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                }
                return false;
            }
        });

        // Opens the selected venue's info content as a high-priority preview. It does nothing when
        // no venue is selected or the venue has no info content.
        _infoBtn = (ImageButton)_fragmentView.findViewById(R.id.infoBtn);
        _infoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }else{
                    v.setAlpha(0.5f);
                    // Both checks are needed because refreshList only hides this button, and a
                    // hidden button is never pressed.
                    if (Main.shared().listCurrentUser != null) {
                        if (Main.shared().listCurrentUser.infoContent != null) {
                            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                            CurrentProcessModel processModel = new CurrentProcessModel();
                            processModel.isInfoContent = true;
                            processModel.content = Main.shared().listCurrentUser.infoContent;
                            ContentLogic.shared().showUserContent(processModel, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                        }
                    }
                }
                return false;
            }
        });

        _noitemsView = (RelativeLayout)_fragmentView.findViewById(R.id.noitemsView);
        TextView noitemsTV = (TextView)_fragmentView.findViewById(R.id.noitemsLabel);
        noitemsTV.setTypeface(Main.font_Regular);
        noitemsTV.setTextSize(16.0f);

        _listView = (SwipeMenuListView)_fragmentView.findViewById(R.id.listView);

        // Builds the one swipe action, a trash item 90 dp wide. Being the only item, it always
        // arrives as index 0 in the click listener.
        _menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(JalmetixSDK.getContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // set item width
                deleteItem.setWidth(Base.dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.icon_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        _listView.setMenuCreator(_menuCreator);
        // The list is rebuilt and the timer restarted even when nothing was removed, because the
        // swipe listener paused the timer when the swipe began.
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Rows made up for prime venues carry only a user, so the content and user checks
                // guard those rows as well as ordinary ones.
                if (index == 0 && _contentList.get(position) != null && _contentList.get(position).content != null && _contentList.get(position).content.user != null) {
                    _listView.smoothCloseMenu();
                    // Removes the content only when every enabled level has a value. That is the
                    // level where each row is a single content rather than a grouped category,
                    // town or venue row.
                    if ((!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN || Main.shared().listCurrentTown != null) &&  (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER || Main.shared().listCurrentUser != null) &&  (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || Main.shared().listCurrentCat != -1)) {
                        ContentsListLogic.removeItemWithContentID(_contentList.get(position).content.ID);
                    }
                }
                refreshList();
                startRefreshTimer();
                return false;
            }
        });

        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // refreshList closes any open swipe menu, so the timer is paused while swiping. It
                // is restarted after a menu click, a swipe that leaves the menu shut or the menu's
                // closing.
                stopRefreshTimer();
            }

            @Override
            public void onSwipeEnd(int position) {
                // Turns the adapter position into a visible child index. For example, position 12
                // with the first visible row at 10 gives child 2. The timer restarts here only if
                // the menu stayed shut; an open menu waits for onMenuClose.
                View row = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                if (!(row instanceof SwipeMenuLayout) || !((SwipeMenuLayout) row).isOpen()) {
                    startRefreshTimer();
                }
            }
        });
        // Closing an open menu resumes the timer that onSwipeStart paused.
        _listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
                startRefreshTimer();
            }
        });

        // Picks a level in the same order refreshList uses: category, then town, then venue. A
        // tapped row fills the first enabled level that is still unset. Once all enabled levels
        // are set, the tap opens the content preview instead.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentsListItemModel listItem = _contentList.get(position);
                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    // At the category level each row stands for its category, so the row's
                    // categoryIdx becomes the selection.
                    Main.shared().listCurrentCat = listItem.content.categoryIdx;
                    refreshList();
                }else{
                    if(WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // At the town level each row stands for its town, so the row user's
                        // locality becomes the selection.
                        Main.shared().listCurrentTown = listItem.content.user.getLocality();
                        refreshList();
                    }else{
                        if(WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                            if (listItem.content.user != null) {
                                // Swaps the row's user for the full record from Main.userByID when
                                // one is found. listCurrentUser then holds that record, which
                                // supplies the name, location and infoContent read by refreshList.
                                UserModel user = Main.userByID(listItem.content.user.ID);
                                if (user != null) {
                                    listItem.content.user = user;
                                }
                            }
                            Main.shared().listCurrentUser = listItem.content.user;
                            refreshList();
                        }else {
                            // Builds the preview from the row's content. It looks up the loyalty
                            // record by loyaltyID and attaches that record to a new SpotModel made
                            // from the content's parent spot ID and type.
                            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                            CurrentProcessModel processModel = new CurrentProcessModel();
                            processModel.content = listItem.content;
                            processModel.loyalty = Main.getLoyaltyPointsItemWithID(listItem.content.loyaltyID);
                            processModel.spot = new SpotModel(processModel.content.parentSpotID, processModel.content.parentSpotType);
                            processModel.spot.loyaltySpot = new LoyaltySpotModel();
                            processModel.spot.loyaltySpot.loyalty = processModel.loyalty;
                            ContentLogic.shared().showUserContent(processModel, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                        }
                    }
                }
            }
        });

        // Must exist before the adapter is built, because the adapter keeps this same list
        // instance.
        _contentList = new ArrayList<ContentsListItemModel>();

        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        TextView titleLabel = (TextView)_fragmentView.findViewById(R.id.headerTitle);
        titleLabel.setTypeface(Main.font_Semibold);

        //Search views
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText)_fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);

        // Touching the root view hides the soft keyboard and takes focus away from the search
        // field.
        _fragmentView.findViewById(R.id.view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                v.requestFocus();
                return false;
            }
        });

        // Returns true only for the Done action, so the keyboard's own handling of Done is
        // skipped. Every other action passes through.
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    return true;
                }
                return false;
            }
        });

        // Only afterTextChanged is used, so the list filters on each edit.
        _searchTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchValueChanged();
            }
        });

        // Acts as a clear button. searchValueChanged swaps its icon to the remove image while text
        // is present.
        _searchBtn = (ImageButton)_fragmentView.findViewById(R.id.searchBtn);
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                    clearSearch();
                    _searchTF.clearFocus();
                }
                return false;
            }
        });

        _searchTF.clearFocus();

        // Fills the list for the first time with the state already in Main.shared().
        refreshList();

        return _fragmentView;
    }

    /**
     * Refilters only when the text differs from _searchBy ignoring case. For example, after typing
     * "Cof", refreshList stores "cof", so a later call with "Cof" does nothing. The button icon is
     * looked up by resource name at run time.
     */
    private void searchValueChanged() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (!_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) {
            _searchBy = _searchTF.getText().toString();
            if (_searchBy.isEmpty()) {
                int currentImage = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                _searchBtn.setImageResource(currentImage);
            }else{
                int currentImage = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                _searchBtn.setImageResource(currentImage);
            }
            refreshList();
        }
    }

    /**
     * setText("") normally fires the TextWatcher, which runs searchValueChanged first. The
     * explicit call after it then finds the text unchanged and returns.
     */
    private void clearSearch() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (!_searchBy.isEmpty()) {
            _searchTF.setText("");
            searchValueChanged();
        }
    }

    /**
     * Marks the list screen as current and registers this fragment as the list delegate. If
     * Main.shared().contentFromID is non-zero, that item's preview opens. The list is then rebuilt
     * and the timer started; onPause stops it again.
     */
    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        super.onResume();
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
        if (Main.shared().contentFromID != 0) {
            ContentsListLogic.previewContentsListItem(Main.shared().contentFromID);
        }
        refreshList();
        startRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * First clears any level whose config flag is off but which still holds a value, and a single
     * such clear counts as the back step. Otherwise it clears the deepest selected enabled level:
     * venue, then town, then category. With all three set, four presses clear the venue, the town
     * and the category, then toggle the sidebar.
     */
    private void goBack() {
        Boolean hasChanges = false;
        // This pass only catches values set for levels that are turned off; enabled levels are
        // left for the step-back below.
        if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER) {
            if (Main.shared().listCurrentUser != null) {
                Main.shared().listCurrentUser = null;
                hasChanges = true;
            }
        }
        if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN) {
            if (Main.shared().listCurrentTown != null) {
                Main.shared().listCurrentTown = null;
                hasChanges = true;
            }
        }
        if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT) {
            if (Main.shared().listCurrentCat != -1) {
                Main.shared().listCurrentCat = -1;
                hasChanges = true;
            }
        }
        // A cleared disabled level means the list has already changed, so no enabled level is
        // stepped back on this press.
        if (hasChanges) {
            refreshList();
        } else {
            // True when at least one enabled level is set. When none is, the press toggles the
            // sidebar instead.
            if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)) {
                // False only when the category is the sole selected level, which sends the press
                // to the branch that resets the category to -1.
                if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || !WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || Main.shared().listCurrentCat == -1) {
                    // When no venue is selected here, a town must be, because the two checks above
                    // leave no other case. So this clears the venue if one is set and the town
                    // otherwise.
                    if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || !WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN || Main.shared().listCurrentTown == null) {
                        Main.shared().listCurrentUser = null;
                        refreshList();
                    } else {
                        Main.shared().listCurrentTown = null;
                        refreshList();
                    }
                } else {
                    Main.shared().listCurrentCat = -1;
                    refreshList();
                }
            } else {
                ((MainActivity)getActivity()).sidebarToggle();
            }
        }
        // Always runs afterwards, closing the keyboard and moving focus off the search field
        // whichever branch was taken.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    /**
     * Rebuilds the header, the search visibility and _contentList from the shared state, then
     * notifies the adapter. Called from onCreateView, onResume, the timer, row taps, back and
     * search changes.
     */
    private void refreshList() {
        if (_fragmentView == null) {
            return;
        }
        // Closes any open swipe menu, since its row may move or vanish in the rebuild.
        _listView.smoothCloseMenu();
        // True when any enabled level has a value. The header then names the deepest one and the
        // back button appears.
        if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)) {
            String currentName = "";
            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser != null) {
                currentName = Main.shared().listCurrentUser.name;
                // The directions button needs the navigate module and a non-empty venue location.
                if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE && Main.shared().listCurrentUser.location != null && !Main.shared().listCurrentUser.location.isEmpty()) {
                    _dirBtn.setVisibility(View.VISIBLE);
                } else {
                    _dirBtn.setVisibility(View.INVISIBLE);
                }
                if (Main.shared().listCurrentUser.infoContent != null) {
                    _infoBtn.setVisibility(View.VISIBLE);
                } else {
                    _infoBtn.setVisibility(View.INVISIBLE);
                }
                // Venues with an empty name get a fallback title from resources.
                if (currentName.isEmpty()) {
                    currentName = getResources().getText(R.string.alloffers_venue_name).toString();
                }
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) {
                currentName = Main.shared().listCurrentTown;
                if (currentName.isEmpty()) {
                    currentName = getResources().getText(R.string.alloffers_town_name).toString();
                }
                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat != -1) {
                CategoryModel categoryModel = null;
                // Categories are 1-based here: listCurrentCat 2 reads categories[1]. A value of 0,
                // or one above the array length, falls back to a string resource named
                // "categories_" plus the number.
                if (Main.shared().categories != null && Main.shared().categories.length >= Main.shared().listCurrentCat && Main.shared().listCurrentCat > 0) {
                    categoryModel = Main.shared().categories[Main.shared().listCurrentCat - 1];
                }
                if (categoryModel == null) {
                    int identifier = getResources().getIdentifier("categories_" + Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                    currentName = getString(identifier);
                } else {
                    currentName = categoryModel.langLabel();
                }
                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            }
            TextView titleLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
            titleLabel.setText(currentName);
            _backBtn.setVisibility(View.VISIBLE);
        } else {
            // At the top level the title comes from the current sidebar item's label when one is
            // set, else the default loyalties title.
            if (Main.shared().listCurrentSidebarItem != null) {
                TextView titleLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                titleLabel.setText(Main.shared().listCurrentSidebarItem.langLabel());
            } else {
                TextView titleLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                titleLabel.setText(getResources().getText(R.string.loyalties_header_title));
            }
            _dirBtn.setVisibility(View.INVISIBLE);
            _infoBtn.setVisibility(View.INVISIBLE);
            _backBtn.setVisibility(View.INVISIBLE);
        }
        // Search shows only once every enabled level has a value, that is, when rows are single
        // contents.
        if (WLSConfig.BSKLOYALTIES_LISTALLOW_SEARCH) {
            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                _searchView.setVisibility(View.GONE);
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                _searchView.setVisibility(View.GONE);
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                _searchView.setVisibility(View.GONE);
            } else {
                _searchView.setVisibility(View.VISIBLE);
            }
        }
        // Iterates over a copy of the shared contents list, so the loop does not work on that list
        // directly.
        LinkedList<ContentsListItemModel> fullList = new LinkedList<ContentsListItemModel>(Main.shared().contentsList);
        _contentList.clear();
        ArrayList<ContentsListItemModel> finalList = new ArrayList<ContentsListItemModel>();
        ArrayList<Long> finalUsersList = new ArrayList<Long>();
        ArrayList<String> finalTownsList = new ArrayList<String>();
        ArrayList<Integer> finalCategoriesList = new ArrayList<Integer>();
        // Only contents with a user and loyalty content pass. A selected venue also restricts
        // every level by user ID, whatever its config flag.
        for (ContentsListItemModel item : fullList) {
            if (item.content != null && item.content.user != null) {
                Boolean valid = true;
                //Has current user?
                if (Main.shared().listCurrentUser != null && item.content.user.ID != Main.shared().listCurrentUser.ID) {
                    valid = false;
                }
                if (valid) {
                    //Is loyalty content
                    if (item.content.isLoyalty && FlowLogic.isLoyaltyContent(item.content)) {
                        // Category level: keeps the first loyalty content of each categoryIdx as
                        // that category's row.
                        if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                            if (!finalCategoriesList.contains(item.content.categoryIdx)) {
                                _contentList.add(item);
                                finalCategoriesList.add(item.content.categoryIdx);
                            }
                        }else{
                            // Town level: keeps the first content of each locality, limited to the
                            // selected category when that level is on. Duplicate towns are found
                            // by exact string match.
                            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                                if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || (item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                                    if (!finalTownsList.contains(item.content.user.getLocality())) {
                                        _contentList.add(item);
                                        finalTownsList.add(item.content.user.getLocality());
                                    }
                                }
                            }else{
                                // Venue level: keeps the first content of each userID, limited to
                                // the selected town (ignoring case) and category when those levels
                                // are on.
                                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                                    if ((!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN || (item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown))) && (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || (item.content.categoryIdx.equals(Main.shared().listCurrentCat)))) {
                                        if (!finalUsersList.contains(item.content.userID)) {
                                            _contentList.add(item);
                                            finalUsersList.add(item.content.userID);
                                        }
                                    }
                                }else{
                                    // Content level: every enabled level must match the content.
                                    // Here listCurrentUser is non-null whenever its level is on,
                                    // because the branch above handled the null case.
                                    if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && item.content.userID != Main.shared().listCurrentUser.ID)) {
                                        valid = false;
                                    }
                                    if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown))) {
                                        valid = false;
                                    }
                                    if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                                        valid = false;
                                    }
                                    if (valid) {
                                        // Redeemed coupons go to the end of the list
                                        LoyaltyModel loyaltyPointsItem = Main.getLoyaltyPointsItemWithID(item.content.loyaltyID);
                                        // Decodes the image file once and caches the bitmap on the
                                        // language model. Later rebuilds and getView reuse it.
                                        if (item.content.contentLang().imgBmp == null && item.content.contentLang().imgFile != null) {
                                            item.content.contentLang().imgBmp = BitmapFactory.decodeFile(item.content.contentLang().imgFile.getAbsolutePath());
                                        }
                                        // Contents whose loyalty record lookup returns null are
                                        // added to neither list.
                                        if (loyaltyPointsItem != null) {
                                            // A coupon with at least one point counts as redeemed.
                                            // It is held in finalList and added after sorting, so
                                            // redeemed coupons sit at the end.
                                            if (loyaltyPointsItem.type == LoyaltyModel.LOYALTY_TYPE_COUPON && loyaltyPointsItem.points >= 1) {
                                                finalList.add(item);
                                            }else{
                                                _contentList.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Adds rows for prime venues from Main.shared().dbUsers that no content produced. This
        // happens only when the category level is off, because each inner branch also requires
        // that.
        if (WLSConfig.BSK_IS_WLS && Main.hasModule("primes")) {
            if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || Main.shared().listCurrentCat != -1) {
                // Town level: adds one row per new locality that has a prime venue, recording the
                // locality so it is added once.
                if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                    if (Main.shared().dbUsers != null) {
                        for (UserModel user : Main.shared().dbUsers) {
                            String localityUser = user.getLocality();
                            if (!finalTownsList.contains(localityUser)) {
                                if (user.is_prime_venue) {
                                    ContentsListItemModel newItem = new ContentsListItemModel();
                                    newItem.content = new ContentModel();
                                    newItem.content.user = user;
                                    newItem.content.userID = user.ID;
                                    _contentList.add(newItem);
                                    finalTownsList.add(localityUser);
                                }
                            }
                        }
                    }
                }else{
                    // Venue level: adds each prime venue not already listed, in the selected town
                    // when the town level is on. Each row gets a ContentModel holding only the
                    // user and userID.
                    if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                        if (Main.shared().dbUsers != null) {
                            if (Main.shared().dbUsers != null) {
                                for (UserModel user : Main.shared().dbUsers) {
                                    String localityUser = user.getLocality();
                                    if (!finalUsersList.contains(user.ID)) {
                                        if (user.is_prime_venue) {
                                            Boolean isValid = true;
                                            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && !localityUser.equalsIgnoreCase(Main.shared().listCurrentTown)) {
                                                isValid = false;
                                            }
                                            if (isValid) {
                                                ContentsListItemModel newItem = new ContentsListItemModel();
                                                newItem.content = new ContentModel();
                                                newItem.content.user = user;
                                                newItem.content.userID = user.ID;
                                                _contentList.add(newItem);
                                                finalUsersList.add(newItem.content.userID);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sorts by distance at every level except the category level. Redeemed coupons are
        // appended after the sort, so they stay last.
        if (WLSConfig.BSKLOYALTIES_LISTSORT_BYDISTANCE) {
            if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || Main.shared().listCurrentCat != -1) {
                Main.sortContentsListItemsByDistanceToVenue(_contentList);
            }
        }
        _contentList.addAll(finalList);
        // Emptiness is checked before the search filter runs. A search that matches nothing leaves
        // an empty list on screen rather than the no-items view.
        if (_contentList.size() > 0) {
            // Filters by a case-insensitive substring match on pushText, and only while the search
            // view is visible.
            if (WLSConfig.BSKLOYALTIES_LISTALLOW_SEARCH && _searchView.getVisibility() == View.VISIBLE && _searchBy != null && !_searchBy.isEmpty()) {
                LinkedList<ContentsListItemModel> originalList = new LinkedList<ContentsListItemModel>(_contentList);
                // Lowercases the stored text in place, which is why searchValueChanged compares
                // ignoring case.
                _searchBy = _searchBy.toLowerCase();
                _contentList.clear();
                for (ContentsListItemModel currentContent : originalList) {
                    if (currentContent.content != null) {
                        ContentLangModel cModel = currentContent.content.contentLang();
                        if (cModel.pushText.toLowerCase().contains(_searchBy)) {
                            _contentList.add(currentContent);
                        }
                    }
                }
            }
            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        } else {
            // With no rows, the list is hidden and the no-items view is shown instead.
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }
        // The adapter holds _contentList itself, so this notify is all it needs to redraw.
        _listAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the timer so the list is not rebuilt while the fragment is paused; onResume starts it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopRefreshTimer();
    }

    /**
     * Null when stopped. It also serves as a token: a scheduled task runs only if this field still
     * holds the Timer that scheduled it.
     */
    private Timer _refreshTimer = null;
    /**
     * Created with the looper of the thread that builds the fragment, so the posted refresh runs
     * on that thread rather than the Timer thread.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    /**
     * Does nothing if a timer already runs, so repeated starts from swipe, menu and resume
     * callbacks never stack timers.
     */
    private synchronized void startRefreshTimer() {
        if (_refreshTimer != null) {
            return;
        }
        _refreshTimer = new Timer();
        refreshSchedule();
    }

    /**
     * Schedules one task 1000 ms ahead rather than a fixed-rate task. Each run schedules the next,
     * giving about one refresh per second.
     */
    private synchronized void refreshSchedule() {
        if (_refreshTimer == null) {
            return;
        }
        // Captures the Timer that scheduled this task. If stopRefreshTimer ran in the meantime, or
        // a new timer was started, the identity check drops this task.
        final Timer timer = _refreshTimer;
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the fragment, the same monitor used by the synchronized methods, so the
                // check and the next scheduling cannot interleave with start or stop.
                synchronized (LoyaltiesFragment.this) {
                    if (timer != _refreshTimer) {
                        return;
                    }
                    stepRefresh();
                }
            }
        }, 1000);
    }

    /**
     * Posts the refresh to the Handler, because refreshList touches views. It then schedules the
     * next run on the same timer.
     */
    private void stepRefresh() {
        _refreshHandler.post(_refreshRunnable);
        refreshSchedule();
    }

    /**
     * Cancels pending tasks and clears the field. Any task already past its scheduling then fails
     * the identity check and stops the chain.
     */
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
    }

    /**
     * Renders _contentList, the list instance it was given, and draws each row for the current
     * level.
     */
    public class ListAdapter extends BaseAdapter {

        private Context _context;
        private ArrayList<ContentsListItemModel> _contentItems;

        public ListAdapter(Context ctx, ArrayList<ContentsListItemModel> values) {

            _contentItems = values;
            _context = ctx;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public ContentsListItemModel getItem(int position) {
            return _contentItems.get(position);
        }

        /**
         * Returns the position, as rows have no stable IDs.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row if there is one and resets every field it sets, alpha included,
         * since recycled rows may have been dimmed.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                view = inflater.inflate(R.layout.loyalties_row, null);
            }
            final ContentsListItemModel item = getItem(position);
            final ContentModel cModel = item.content;
            final ContentLangModel langModel = cModel.contentLang();
            TextView mainLabel = (TextView) view.findViewById(R.id.titleTV);
            mainLabel.setTypeface(Main.font_Regular);
            mainLabel.setTextSize(16.0f);
            TextView secondaryLabel = (TextView) view.findViewById(R.id.urlTV);
            secondaryLabel.setTypeface(Main.font_Regular);
            secondaryLabel.setTextSize(12.0f);
            view.setAlpha(1.0f);
            // Category rows use the categories array, 1-based, when the index is in range.
            // Otherwise they use resources named "categories_N" and "list_categories_N". A null
            // categoryIdx is stored back into the model as 0, which has only a text resource and
            // no icon.
            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                CategoryModel categoryModel = null;
                if (item.content.categoryIdx == null) {
                    item.content.categoryIdx = 0;
                }
                if (Main.shared().categories != null && Main.shared().categories.length >= item.content.categoryIdx && item.content.categoryIdx > 0) {
                    categoryModel = Main.shared().categories[item.content.categoryIdx - 1];
                }
                if (categoryModel == null) {
                    int identifier = LoyaltiesFragment.this.getResources().getIdentifier("categories_" + item.content.categoryIdx, "string", LoyaltiesFragment.this.getActivity().getPackageName());
                    mainLabel.setText(LoyaltiesFragment.this.getString(identifier));
                    if (item.content.categoryIdx > 0) {
                        Base.setImageDrawableForID(view, R.id.imageView, LoyaltiesFragment.this.getResources().getIdentifier("list_categories_" + item.content.categoryIdx, "drawable", LoyaltiesFragment.this.getActivity().getPackageName()));
                    }
                }else{
                    mainLabel.setText(categoryModel.langLabel());
                    Base.setImageFileForID(view, R.id.imageView, categoryModel.imgFile);
                }
            }else{
                // Town rows show the locality, or a fallback name when it is empty, with the
                // locality icon.
                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                    if (item.content.user != null) {
                        if (item.content.user.getLocality() != null) {
                            String userLocality = item.content.user.getLocality().isEmpty() ? getResources().getText(R.string.alloffers_town_name).toString() : item.content.user.getLocality();
                            mainLabel.setText(userLocality);
                        }
                        secondaryLabel.setText("");
                        Base.setImageDrawableForID(view, R.id.imageView, R.drawable.icon_locality);
                    }
                }else{
                    // Venue rows show the name, or a fallback, and the splash image. Assets load
                    // when a path exists but no file yet. The image falls back to the low-quality
                    // splash, then the venue icon.
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                        if (item.content.user != null) {
                            String userName = item.content.user.name.isEmpty() ? getResources().getText(R.string.alloffers_venue_name).toString() : item.content.user.name;
                            mainLabel.setText(userName);
                            secondaryLabel.setText("");
                            if (item.content.user.splashImgPath != null && !item.content.user.splashImgPath.isEmpty() && item.content.user.splashImgFile == null) {
                                item.content.user.loadAssets();
                            }
                            if (item.content.user.splashImgFile != null) {
                                Base.setImageFileForID(view, R.id.imageView, item.content.user.splashImgFile);
                            }else if (item.content.user.splashLQImgFile != null) {
                                Base.setImageFileForID(view, R.id.imageView, item.content.user.splashLQImgFile);
                            }else{
                                Base.setImageDrawableForID(view, R.id.imageView, R.drawable.icon_venue);
                            }
                        }
                    }else{
                        // Content rows show pushText, with a secondary line and dimming that
                        // depend on the loyalty record type.
                        mainLabel.setText(langModel.pushText);
                        secondaryLabel.setText("");
                        LoyaltyModel pointsItem = Main.getLoyaltyPointsItemWithID(cModel.loyaltyID);
                        if (pointsItem != null) {
                            // A redeemed coupon, one with at least one point, is labeled redeemed
                            // and drawn at 25 percent alpha.
                            if (pointsItem.type == LoyaltyModel.LOYALTY_TYPE_COUPON && pointsItem.points >= 1) {
                                secondaryLabel.setText(R.string.loyalties_redeemed_label);
                                secondaryLabel.setTextColor(Color.parseColor("#333333"));
                                view.setAlpha(0.25f);
                            }else{
                                // For answered surveys, points is the 1-based index of the chosen
                                // answer. For example, points 2 shows dataArray.get(1).answer, and
                                // the size check skips the text when fewer answers exist.
                                if (pointsItem.type == LoyaltyModel.LOYALTY_TYPE_SURVEY_YES_NO && pointsItem.points >= 1) {
                                    ArrayList<ContentsDataArrayItem> dataArray = (ArrayList<ContentsDataArrayItem>)langModel.dataArray;
                                    if (dataArray != null && dataArray.size() >= pointsItem.points && dataArray.get(pointsItem.points - 1) != null) {
                                        secondaryLabel.setText(LoyaltiesFragment.this.getString(R.string.loyalties_answer_label) + ": " + dataArray.get(pointsItem.points - 1).answer);
                                    }
                                    secondaryLabel.setTextColor(Color.parseColor("#333333"));
                                    view.setAlpha(0.25f);
                                }else if (pointsItem.type == LoyaltyModel.LOYALTY_TYPE_SURVEY_SINGLE && pointsItem.points >= 1) {
                                    ArrayList<ContentsDataArrayItem> dataArray = (ArrayList<ContentsDataArrayItem>)langModel.dataArray;
                                    if (dataArray != null && dataArray.size() >= pointsItem.points && dataArray.get(pointsItem.points - 1) != null) {
                                        secondaryLabel.setText(LoyaltiesFragment.this.getString(R.string.loyalties_answer_label) + ": " + dataArray.get(pointsItem.points - 1).answer);
                                    }
                                    secondaryLabel.setTextColor(Color.parseColor("#333333"));
                                    view.setAlpha(0.25f);
                                }else{
                                    // Other loyalty types show progress as points over maxPoints,
                                    // for example "3 / 10".
                                    if (!(pointsItem.type == LoyaltyModel.LOYALTY_TYPE_COUPON || pointsItem.type == LoyaltyModel.LOYALTY_TYPE_SURVEY_YES_NO || pointsItem.type == LoyaltyModel.LOYALTY_TYPE_SURVEY_SINGLE)) {
                                        secondaryLabel.setText(String.valueOf(pointsItem.points) + " / " + String.valueOf(pointsItem.maxPoints));
                                    }
                                }
                            }
                        }
                        // Uses the bitmap cached in refreshList when one exists. Otherwise it
                        // tries the content image file, and falls back to the offer icon when
                        // there is no file or it cannot be set.
                        if (item.content.contentLang().imgBmp != null) {
                            Base.setImageBmpForID(view, R.id.imageView, item.content.contentLang().imgBmp);
                        } else {
                            File imageFile = Main.getContentImgFile(langModel);
                            DebugLog.i("imageFile = " + imageFile);
                            if (imageFile == null || !Base.setImageFileForID(view, R.id.imageView, imageFile, false, true)) {
                                Base.setImageDrawableForID(view, R.id.imageView, R.drawable.icon_offer);
                            }
                        }
                        // When the row layout has a remove button, it deletes this row's content
                        // and rebuilds the list.
                        ImageButton removeButton = (ImageButton)view.findViewById(R.id.removeBtn);
                        if (removeButton != null) {
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (item.content != null) {
                                        ContentsListLogic.removeItemWithContentID(item.content.ID);
                                    }
                                    refreshList();
                                }
                            });
                        }
                    }
                }
            }
            return view;
        }
    }

    /**
     * ListDelegate callback: hands the segue to the main activity delegate, skipped when
     * WLSConfig.BSKIS_SDK is on.
     */
    @Override
    public void segueToContent() {
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }
}
