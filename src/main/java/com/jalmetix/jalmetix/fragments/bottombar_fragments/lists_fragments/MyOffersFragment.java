/*
 * Shows the user's pinned contents and URL items as a drill-down list whose levels (category,
 * town, venue, then the contents themselves) are each switched on by a WLSConfig flag, with the
 * current selections held in Main.shared(). Tapping a row at a level that is still unset stores
 * that selection in Main and calls refreshList. refreshList rebuilds _contentList from
 * Main.shared().myContentsList by grouping at the first enabled unset level, then sorts and
 * searches it; a tap at the last level opens a preview through ContentLogic or
 * URLContentsListLogic. goBack undoes one level, and ListAdapter draws each row by the same level
 * rules over the same list instance. While the fragment is resumed, a Timer re-runs refreshList
 * through the Handler about once a second, and onPause and onDetach stop it.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyOffersFragment extends FlowItemBaseFragment implements ListDelegate {
    private ImageButton _backBtn;
    private ImageButton _dirBtn;
    private ImageButton _infoBtn;
    private RelativeLayout _noitemsView;
    private ListView _listView;
    /**
     * The same ArrayList instance is handed to ListAdapter, so refreshList empties and refills it
     * in place and then calls notifyDataSetChanged. Assigning a new list here would leave the
     * adapter showing the old one. onItemClick also indexes it directly by ListView position.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private ListAdapter _listAdapter;
    private View _fragmentView;

    private RelativeLayout _searchView;
    private EditText _searchTF;
    private ImageButton _searchBtn;

    /**
     * Last search text that was applied; empty means no name filter. refreshList lowercases it in
     * place, which is why searchValueChanged compares with equalsIgnoreCase.
     */
    private String _searchBy = "";
    /**
     * Non-null only between startRefreshTimer and stopRefreshTimer. It is read and written only
     * inside code synchronized on the fragment, and each pending task compares its own timer
     * against this field to learn whether it is still current.
     */
    private Timer _refreshTimer = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Timer ticks post _refreshRunnable here, so refreshList and its view changes run on that
     * looper rather than on the Timer thread.
     */
    private final Handler _refreshHandler = new Handler();
    /**
     * A single shared instance, so stopRefreshTimer can drop any post still queued with
     * removeCallbacks.
     */
    private final Runnable _refreshRunnable = new Runnable(){
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires the back, directions, info, search and item listeners, and binds
     * the adapter to an empty _contentList. No rows appear until onResume calls refreshList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.my_offers, container, false);

        // Normalizes the shared label in Main to an empty string, so readers of that field get a
        // non-null value.
        if (Main.shared().listCurrentContentsLabel == null) {
            Main.shared().listCurrentContentsLabel = "";
        }

        _backBtn = _fragmentView.findViewById(R.id.backBtn);
        if (_backBtn != null) {
            _backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View uiView, MotionEvent motionEvent) {
                    // Act on the DOWN event, restore alpha on any other.
                    if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                        uiView.setAlpha(1.0f);
                        return false;
                    }
                    uiView.setAlpha(0.5f);
                    // Acts on the press-down event, so one touch steps back one level at most.
                    goBack();
                    return false;
                }
            });
        }

        _dirBtn = _fragmentView.findViewById(R.id.directionsBtn);
        _dirBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View uiView, MotionEvent motionEvent) {
                // Act on the DOWN event, restore alpha on any other.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    uiView.setAlpha(1.0f);
                    return false;
                }
                uiView.setAlpha(0.5f);
                // Directions for the venue currently selected in Main. refreshList makes this
                // button visible only when BSKHAS_NAVIGATE_TO_VENUE_MODULE is set and the selected
                // venue has a non-empty location.
                FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                return false;
            }
        });

        _infoBtn = _fragmentView.findViewById(R.id.infoBtn);
        _infoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View uiView, MotionEvent motionEvent) {
                // Act on the DOWN event, restore alpha on any other.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    uiView.setAlpha(1.0f);
                    return false;
                }
                uiView.setAlpha(0.5f);
                // With no venue selected or no info content, the press only dims the button.
                // Otherwise the preview screen is set first, and the process is flagged with
                // isInfoContent before ContentLogic shows it at high priority.
                if (Main.shared().listCurrentUser != null && Main.shared().listCurrentUser.infoContent != null) {
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                    CurrentProcessModel currentProcess = new CurrentProcessModel();
                    currentProcess.isInfoContent = true;
                    currentProcess.content = Main.shared().listCurrentUser.infoContent;
                    ContentLogic.shared().showUserContent(currentProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                }
                return false;
            }
        });

        _noitemsView = _fragmentView.findViewById(R.id.noitemsView);
        TextView noItemsLabel = _fragmentView.findViewById(R.id.noitemsLabel);
        noItemsLabel.setTypeface(Main.font_Regular);
        noItemsLabel.setTextSize(16f);

        _listView = _fragmentView.findViewById(R.id.listView);
        // ListView Item Click Listener
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes _contentList directly. After refreshList's grouping and search,
                // that list holds exactly the rows the adapter shows.
                ContentsListItemModel item = _contentList.get(position);
                if (!item.isURLContent()) {
                    // The branches follow the order category, town, venue. The first enabled level
                    // whose selection is still unset takes the tapped row's value: a category row
                    // stands for its categoryIdx, a town row for its user's locality, and a venue
                    // row for its user. Only when every enabled level is set does a tap open the
                    // content.
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Pick category
                        Main.shared().listCurrentCat = item.content.categoryIdx;
                        refreshList();
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // Pick town
                        Main.shared().listCurrentTown = item.content.user.getLocality();
                        refreshList();
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null){
                        // Pick venue
                        if (item.content.user != null) {
                            // Replaces the user embedded in the content with the one Main.userByID
                            // returns, so the stored selection is Main's own model. When no match
                            // is found, the embedded user is kept.
                            UserModel user = Main.userByID(item.content.user.ID);
                            if (user != null) {
                                item.content.user = user;
                            }
                        }

                        Main.shared().listCurrentUser = item.content.user;
                        refreshList();
                    }
                    else {
                        // Pick content
                        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);

                        CurrentProcessModel currentProcess = new CurrentProcessModel();
                        currentProcess.content = item.content;
                        ContentLogic.shared().showUserContent(currentProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                    }
                }
                else {
                    // All URL rows belong to one physical-web group. Picking it at any unset level
                    // fills every later level at once: the town marker string, the fake user from
                    // UserModel.getPhysicalWebFakeUser, and category 0 when picked at the category
                    // level. The next refresh therefore goes straight to the full URL list.
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Pick category as Web
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();
                        Main.shared().listCurrentCat = 0;
                        refreshList();
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // Pick town as Web
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();
                        refreshList();
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null){
                        // Pick user as Web
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
                        refreshList();
                    }
                    else {
                        // Preview URL content
                        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                        // Previews by URL string only; the rest of the item is not passed on.
                        URLContentsListLogic.previewURLContentsListItem(item.urlContent.url);
                    }
                }
            }
        });

        // The adapter gets the same list instance that refreshList later fills.
        _contentList = new ArrayList<>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        // Header
        TextView headerTitle = _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        // Search view
        _searchView = _fragmentView.findViewById(R.id.searchView);
        _searchTF = _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);
        // hide keyboard on touch
        View v = _fragmentView.findViewById(R.id.view);
        // Touching the background view hides the keyboard and moves focus there. It returns false
        // so the touch still reaches other handlers.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                view.requestFocus();
                return false;
            }
        });
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed (returns true) after hiding the keyboard. Any
                // other action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        _searchTF.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            // Every edit goes through searchValueChanged, including the programmatic setText in
            // clearSearch.
            public void afterTextChanged(Editable s) {
                searchValueChanged();
            }
        });

        _searchBtn = _fragmentView.findViewById(R.id.searchBtn);
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View uiView, MotionEvent motionEvent) {
                // Act on the DOWN event, restore alpha on any other.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    uiView.setAlpha(1.0f);
                    return false;
                }
                uiView.setAlpha(0.5f);
                clearSearch();
                _searchTF.clearFocus();
                return false;
            }
        });

        // Starts with the search field unfocused.
        _searchTF.clearFocus();

        return _fragmentView;
    }

    /**
     * Takes the field's text as the search term and refreshes, but returns early when it equals
     * the stored term ignoring case. For example, with "pizza" stored and "Pizza" typed, nothing
     * is refreshed. The button icon is looked up by resource name at runtime: icon_search for an
     * empty term, otherwise icon_remove_brand, since the same button then clears the search.
     */
    private void searchValueChanged() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) {
            return;
        }
        _searchBy = _searchTF.getText().toString();

        // Refresh search button icon
        int resID;
        if (_searchBy.isEmpty()) {
            resID = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resID);
        }
        else {
            resID = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resID);
        }
        // Refresh
        refreshList();
    }

    /**
     * Does nothing when no term is stored. Otherwise setText("") fires the TextWatcher, which
     * already runs searchValueChanged with the empty text. The explicit call that follows then
     * finds the terms equal and returns early.
     */
    private void clearSearch() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (_searchBy.isEmpty()) {
            return;
        }

        _searchTF.setText("");
        searchValueChanged();
    }

    /**
     * Marks the list screen and clears the sidebar flag. It registers this fragment as FlowLogic's
     * listDelegate, redraws from Main's state, and starts the one-second refresh cycle, which
     * onPause stops again.
     */
    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        super.onResume();

        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
        // Refresh
        refreshList();
        startRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Steps up one drill-down level. First, any selection stored for a level whose flag is off is
     * cleared, and if one was, the list is only refreshed. Otherwise the deepest enabled level
     * that is set is cleared: venue before town before category. When no level is set, the sidebar
     * is toggled through MainActivity instead. Afterwards the keyboard is hidden in every case.
     */
    private void goBack(){
        Boolean changed = false;

        if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER == false) && Main.shared().listCurrentUser != null){
            Main.shared().listCurrentUser = null;
            changed = true;
        }

        if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN == false) && Main.shared().listCurrentTown != null){
            Main.shared().listCurrentTown = null;
            changed = true;
        }

        if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT == false) && Main.shared().listCurrentCat != -1){
            Main.shared().listCurrentCat = -1;
            changed = true;
        }

        if (changed){
            refreshList();
        }
        else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) ||
                (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) ||
                (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)){
            // Passes in every state except "only the category is set". In that state the else
            // branch resets the category to -1.
            if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) ||
                    (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) ||
                    (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT == false) ||
                    Main.shared().listCurrentCat == -1){
                // True when a venue is set, or the town level is off or unset, so the venue is the
                // level to clear. Example with all three flags on, category 2, town "X" and no
                // venue: the test fails, the town is cleared, and the town list for category 2 is
                // shown.
                if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) ||
                        (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN == false) ||
                        Main.shared().listCurrentTown == null){
                    if (Main.shared().listCurrentUser != null) {
                        // A web pick stores the fake user and the town marker together, so
                        // clearing the fake user also clears the town. One back press from the URL
                        // list therefore skips the single-row web town level.
                        if (Main.shared().listCurrentUser.isPhysicalWebFakeUser()) {
                            Main.shared().listCurrentTown = null;
                        }
                    }
                    Main.shared().listCurrentUser = null;
                    refreshList();
                }
                else {
                    Main.shared().listCurrentTown = null;
                    refreshList();
                }
            }
            else {
                Main.shared().listCurrentCat = -1;
                refreshList();
            }
        }
        else {
            ((MainActivity)getActivity()).sidebarToggle();
        }

        // Runs after every back action, including a sidebar toggle, so the keyboard never stays
        // open over the next view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    /**
     * Rebuilds the header, buttons, search visibility and _contentList from Main.shared() state.
     * It is called from onResume, from every timer tick, after each selection change and after
     * each search change. It must stay repeatable, which it does by clearing _contentList and
     * regrowing it from myContentsList each time.
     */
    private void refreshList() {
        // Returns before onCreateView has run, and when the view has no context, since the code
        // below reads views and resources.
        if (_fragmentView == null) {
            return;
        }
        if (_fragmentView.getContext() == null){
            return;
        }

        // The header names the deepest selected enabled level: the venue name, else the town, else
        // the category label. With nothing selected, it shows the sidebar item's label or the
        // default title and hides the back button.
        if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) ||
                (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) ||
                (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)) {
            String listCurrentContentsLabel = "";

            if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) {
                listCurrentContentsLabel = Main.shared().listCurrentUser.name;

                // INVISIBLE rather than GONE, so the header layout keeps the button's space.
                if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE &&
                        Main.shared().listCurrentUser.location != null &&
                        !Main.shared().listCurrentUser.location.isEmpty()) {
                    _dirBtn.setVisibility(View.VISIBLE);
                }
                else {
                    _dirBtn.setVisibility(View.INVISIBLE);
                }

                if (Main.shared().listCurrentUser.infoContent != null) {
                    _infoBtn.setVisibility(View.VISIBLE);
                }
                else {
                    _infoBtn.setVisibility(View.INVISIBLE);
                }

                // An empty name falls back to alloffers_venue_name. A name equal to the town
                // marker string, as on the fake web user, shows the physical-web venue name.
                if (listCurrentContentsLabel.isEmpty()) {
                    listCurrentContentsLabel = getResources().getText(R.string.alloffers_venue_name).toString();
                }
                else if (listCurrentContentsLabel.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID")) {
                    listCurrentContentsLabel = getResources().getText(R.string.alloffers_physical_web_venue_name).toString();
                }
            }
            else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) {
                listCurrentContentsLabel = Main.shared().listCurrentTown;

                if (listCurrentContentsLabel.isEmpty()) {
                    listCurrentContentsLabel = getResources().getText(R.string.alloffers_town_name).toString();
                }
                else if (listCurrentContentsLabel.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID")) {
                    listCurrentContentsLabel = getResources().getText(R.string.alloffers_physical_web_venue_name).toString();
                }

                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            }
            else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1) {
                CategoryModel category = null;
                // categories is 1-based relative to listCurrentCat, so category 3 reads
                // categories[2]. The tests keep cat - 1 in range: with 5 categories, category 5
                // reads index 4, while category 6 or 0 falls back to a string resource.
                if ((Main.shared().categories != null) && (Main.shared().categories.length >= Main.shared().listCurrentCat) && (Main.shared().listCurrentCat > 0)) {
                    category = Main.shared().categories[Main.shared().listCurrentCat - 1];
                }
                if (category == null) {
                    // The string is looked up by name, so category 0 reads the string resource
                    // named categories_0.
                    int resID = getResources().getIdentifier("categories_" + Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                    listCurrentContentsLabel = getString(resID);
                }
                else {
                    listCurrentContentsLabel = category.langLabel();
                }

                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            }

            TextView headerLabel = _fragmentView.findViewById(R.id.headerTitle);
            headerLabel.setText(listCurrentContentsLabel);

            _backBtn.setVisibility(View.VISIBLE);
        }
        else {
            // Show sidebar list name
            if (Main.shared().listCurrentSidebarItem != null) {
                TextView headerLabel = _fragmentView.findViewById(R.id.headerTitle);
                headerLabel.setText(Main.shared().listCurrentSidebarItem.langLabel());
            }
            else {
                TextView headerLabel = _fragmentView.findViewById(R.id.headerTitle);
                headerLabel.setText(getResources().getText(R.string.myoffers_header_title));
            }

            _dirBtn.setVisibility(View.INVISIBLE);
            _infoBtn.setVisibility(View.INVISIBLE);
            // Hide back button
            _backBtn.setVisibility(View.INVISIBLE);
        }

        // Show search element only when every enabled filter level is set
        if (WLSConfig.BSKMYOFFERS_LISTALLOW_SEARCH) {
            if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1)) {
                _searchView.setVisibility(View.GONE);
            }
            else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)) {
                _searchView.setVisibility(View.GONE);
            }
            else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)) {
                _searchView.setVisibility(View.GONE);
            }
            else {
                _searchView.setVisibility(View.VISIBLE);
            }
        }

        // Grouping rules
        List<ContentsListItemModel> itemsList = new LinkedList<>(Main.shared().myContentsList);

        // Iterates a copy of myContentsList. The three lists record which category indexes, towns
        // and user IDs already have a representative row, so each group shows only its first item.
        _contentList.clear();
        ArrayList<Long> userIDList = new ArrayList<>();
        ArrayList<String> townsList = new ArrayList<>();
        ArrayList<Integer> categoryIdxList = new ArrayList<>();
        for (ContentsListItemModel item : itemsList) {
            if (!item.isURLContent()) {
                // Non-URL items without content or user, loyalty items (both loyalty checks true)
                // and unpinned items never appear. URL items skip these tests.
                if ((item.content == null) || (item.content.user == null) || (item.content.isLoyalty && FlowLogic.isLoyaltyContent(item.content))) {
                    continue;
                }

                if (!item.isPinned) {
                    continue;
                }

                // Category level: the first remaining item of each categoryIdx becomes that
                // category's row, and later ones are dropped.
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    if (!categoryIdxList.contains(item.content.categoryIdx)) {
                        _contentList.add(item);
                        categoryIdxList.add(item.content.categoryIdx);
                    }
                }
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                    // Town level: keeps only items in the selected category when the category
                    // level is on, then one row per locality, compared exactly.
                    if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat)) ||
                            townsList.contains(item.content.user.getLocality())) {
                        continue;
                    }
                    _contentList.add(item);
                    townsList.add(item.content.user.getLocality());
                }
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                    // Venue level: the same filters plus a case-insensitive town match, then one
                    // row per userID.
                    if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN &&
                            !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) ||
                            (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT &&
                                    !item.content.categoryIdx.equals(Main.shared().listCurrentCat)) ||
                            userIDList.contains(item.content.userID)) {
                        continue;
                    }
                    _contentList.add(item);
                    userIDList.add(item.content.userID);
                }
                else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && item.content.userID != Main.shared().listCurrentUser.ID) ||
                        (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) ||
                        (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                    // Content level. Every enabled level is set here, so an item is dropped when
                    // it differs from any selection. listCurrentUser is non-null whenever its flag
                    // is on, because the venue branch above takes every case where it is null.
                    continue;
                }
                else {
                    // Decodes the image file once and caches the bitmap on the ContentLangModel,
                    // so later refreshes and getView reuse it.
                    if ((item.content.contentLang().imgBmp == null) && (item.content.contentLang().imgFile != null)) {
                        item.content.contentLang().imgBmp = BitmapFactory.decodeFile(item.content.contentLang().imgFile.getAbsolutePath());
                    }
                    _contentList.add(item);
                }
            }
            else {
                // URL items: at the category level they share one row keyed by index 0 in the same
                // categoryIdxList. At the town or venue level they collapse into one row keyed by
                // the town marker. At the content level all of them are listed.
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    if (!categoryIdxList.contains(0)) {
                        _contentList.add(item);
                        categoryIdxList.add(0);
                    }
                }
                else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) ||
                        (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)) {
                    if (!townsList.contains("BAP_PHYSICAL_WEB_VENUE_TOWN_ID")) {
                        _contentList.add(item);
                        townsList.add("BAP_PHYSICAL_WEB_VENUE_TOWN_ID");
                    }
                }
                else {
                    _contentList.add(item);
                }
            }
        }

        // Sort by distance
        if (WLSConfig.BSKMYOFFERS_LISTSORT_BYDISTANCE &&
                (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat != -1)) {
            // The sort skips the category level and runs before the search, so filtered results
            // keep the distance order.
            Main.sortContentsListItemsByDistanceToVenue(_contentList);
        }

        if (_contentList.size() > 0){
            // Name search
            if (WLSConfig.BSKMYOFFERS_LISTALLOW_SEARCH) {
                // Filters only when the search view is visible, that is, when every enabled level
                // is set, so grouping rows are never searched. The stored term is lowercased once:
                // URL items match on a lowercased title, contents on lowercased pushText.
                if (_searchView.getVisibility() == View.VISIBLE && _searchBy != null && !_searchBy.isEmpty()) {
                    List<ContentsListItemModel> fullList = new LinkedList<>(_contentList);
                    _searchBy = _searchBy.toLowerCase();

                    // Clear items to be replaced by search filter
                    _contentList.clear();
                    for (ContentsListItemModel item : fullList) {
                        if (item.isURLContent()) {
                            if ((item.urlContent != null) &&
                                    (item.urlContent.title != null) &&
                                    item.urlContent.title.toLowerCase().contains(_searchBy)) {
                                _contentList.add(item);
                            }
                        }
                        else {
                            if ((item.content != null) &&
                                    item.content.contentLang().pushText.toLowerCase().contains(_searchBy)) {
                                _contentList.add(item);
                            }
                        }
                    }
                }
            }

            // The empty-state choice uses the size checked before the search filter, so a search
            // with no matches shows an empty list rather than the no-items view.
            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        }
        else {
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }

        // Must follow every change to _contentList, because the adapter reads that same list.
        _listAdapter.notifyDataSetChanged();
    }

    /**
     * Renders the fragment's _contentList by the same level rules as refreshList, reading the
     * selections in Main.shared() for every row. It is an inner class because it calls the
     * fragment's getResources, getString and getActivity.
     */
    public class ListAdapter extends BaseAdapter {
        private ArrayList<ContentsListItemModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<ContentsListItemModel> items) {
            _contentItems = items;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public ContentsListItemModel getItem(int index) {
            return _contentItems.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The position is used as the ID, so an ID names a different item after any refresh.
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            // For a null item the passed-in view is returned as is. Otherwise a new row is
            // inflated on each call, from the URL layout or the content layout, and the passed-in
            // view is not reused.
            final ContentsListItemModel item = getItem(index);
            if (item == null) {
                return view;
            }

            View row;
            if (item.isURLContent()) {
                row = LayoutInflater.from(_context).inflate(R.layout.urls_row, null);

                TextView titleTV = row.findViewById(R.id.titleTV);
                titleTV.setTypeface(Main.font_Regular);
                titleTV.setTextSize(16f);
                TextView urlTV = row.findViewById(R.id.urlTV);
                urlTV.setTypeface(Main.font_Regular);

                final ImageButton pinBtn = row.findViewById(R.id.pinBtn);

                final URLContentModel urlContent = item.urlContent;
                // At the category level this single URL row stands for every URL item: it shows
                // the categories_0 title, an empty URL, a hidden image and no pin.
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    // Update title
                    int resID = getResources().getIdentifier("categories_0", "string", getActivity().getPackageName());
                    titleTV.setText(getString(resID));
                    // Update url
                    urlTV.setText("");
                    // Update image
                    ImageView imageView = row.findViewById(R.id.imageView);
                    if (imageView != null) {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    // Hide pin button
                    pinBtn.setVisibility(View.INVISIBLE);
                }
                else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) ||
                        (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)) {
                    // Update title
                    titleTV.setText(getResources().getText(R.string.alloffers_physical_web_venue_name).toString());
                    // Update image
                    Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_locality);
                    // Hide pin button
                    pinBtn.setVisibility(View.INVISIBLE);
                }
                else {
                    // Update title
                    titleTV.setText(urlContent.title);
                    // Update url
                    urlTV.setText(urlContent.url);
                    // Update image
                    File imgFile = Main.getURLContentImgFile(urlContent);
                    if ((imgFile == null) ||
                            !Base.setImageFileForID(row, R.id.imageView, imgFile)) {
                        Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_url);
                    }
                    // Update pin button
                    if (pinBtn != null) {
                        // The pin icon is looked up by name, icon_pinned or icon_pin, from the
                        // item's current isPinned.
                        int resID = row.getResources().getIdentifier("icon_" + (item.isPinned ? "pinned" : "pin"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                        pinBtn.setImageResource(resID);
                        // Pin button clicked
                        pinBtn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View uiView, MotionEvent motionEvent) {
                                // Act on the DOWN event, restore alpha on any other.
                                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                                    uiView.setAlpha(1.0f);
                                    return false;
                                }
                                uiView.setAlpha(0.5f);

                                // toggleItemPinned returns the new state, which redraws the icon
                                // at once without waiting for a refresh.
                                Boolean isPinned = URLContentsListLogic.toggleItemPinned(urlContent.url);
                                // Update pin button
                                int resID = uiView.getResources().getIdentifier("icon_" + (isPinned ? "pinned" : "pin"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                                ((ImageButton) uiView).setImageResource(resID);
                                return false;
                            }
                        });
                        pinBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                row = LayoutInflater.from(_context).inflate(R.layout.myoffers_row, null);

                TextView titleTV = row.findViewById(R.id.titleTV);
                titleTV.setTypeface(Main.font_Regular);
                titleTV.setTextSize(16f);

                final ImageButton pinBtn = row.findViewById(R.id.pinBtn);

                final ContentLangModel content = item.content.contentLang();
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    // A missing categoryIdx is set to 0 on the model itself, so the index
                    // arithmetic and resource names below always get a number.
                    if (item.content.categoryIdx == null) {
                        item.content.categoryIdx = 0;
                    }
                    CategoryModel category = null;
                    // Same 1-based lookup as in refreshList. Without a category model, the title
                    // comes from the string categories_<idx>, and the drawable
                    // list_categories_<idx> is set only for an index above 0; otherwise the
                    // layout's own image stays.
                    if ((Main.shared().categories != null) &&
                            (Main.shared().categories.length >= item.content.categoryIdx) &&
                            (item.content.categoryIdx > 0)) {
                        category = Main.shared().categories[item.content.categoryIdx - 1];
                    }
                    if (category == null) {
                        int resID = getResources().getIdentifier("categories_" + item.content.categoryIdx, "string", getActivity().getPackageName());
                        String listCurrentContentsLabel = getString(resID);
                        // Update title
                        titleTV.setText(listCurrentContentsLabel);

                        // Update image
                        if (item.content.categoryIdx > 0) {
                            Base.setImageDrawableForID(row, R.id.imageView, getResources().getIdentifier("list_categories_" + item.content.categoryIdx, "drawable", getActivity().getPackageName()));
                        }
                    }
                    else {
                        // Update title
                        titleTV.setText(category.langLabel());

                        // Update image
                        Base.setImageFileForID(row, R.id.imageView, category.imgFile);
                    }
                    // Hide pin button
                    if (pinBtn != null) {
                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                }
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                    UserModel user = item.content.user;
                    if (user != null) {
                        // Update title
                        if (user.getLocality() != null) {
                            // A null locality leaves the layout's title unchanged; an empty one
                            // shows alloffers_town_name.
                            titleTV.setText(user.getLocality().isEmpty() ? getResources().getText(R.string.alloffers_town_name).toString() : user.getLocality());
                        }

                        // Update image
                        Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_locality);
                    }

                    // Hide pin button
                    if (pinBtn != null) {
                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                }
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                    // Venue rows load the user's assets only when a splash path exists but no file
                    // is loaded yet. The image then prefers the full splash file, then the
                    // low-quality one, then icon_venue.
                    UserModel user = item.content.user;
                    if (user != null) {
                        // Update title
                        titleTV.setText(user.name.isEmpty() ? getResources().getText(R.string.alloffers_venue_name).toString() : user.name);
                        // Update splash
                        if (user.splashImgPath != null && !user.splashImgPath.isEmpty() && user.splashImgFile == null) {
                            user.loadAssets();
                        }
                        if (user.splashImgFile != null) {
                            Base.setImageFileForID(row, R.id.imageView, user.splashImgFile);
                        }
                        else if (user.splashLQImgFile != null) {
                            Base.setImageFileForID(row, R.id.imageView, user.splashLQImgFile);
                        }
                        else {
                            // Update image
                            Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_venue);
                        }
                    }

                    // Hide pin button
                    if (pinBtn != null) {
                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // Update title
                    titleTV.setText(content.pushText);

                    // Update image
                    if (item.content.contentLang().imgBmp != null) {
                        // Prefers the bitmap cached by refreshList. Otherwise it loads the
                        // content's image file.
                        Base.setImageBmpForID(row, R.id.imageView, item.content.contentLang().imgBmp);
                    }
                    else {
                        File imgFile = Main.getContentImgFile(content);
                        if ((imgFile == null) ||
                                !Base.setImageFileForID(row, R.id.imageView, imgFile, false, true)) {
                            // When no image can be shown, these three theme IDs get icon_video and
                            // all others get icon_offer.
                            if (item.content.themeID.equalsIgnoreCase("0_2") ||
                                    item.content.themeID.equalsIgnoreCase("0_3") ||
                                    item.content.themeID.equalsIgnoreCase("3_2")) {
                                Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_video);
                            }
                            else {
                                Base.setImageDrawableForID(row, R.id.imageView, R.drawable.icon_offer);
                            }
                        }
                    }
                    // Update pin button
                    if (pinBtn != null) {
                        // The star icon, menu_starred or menu_star, follows item.isPinned.
                        int resID = row.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                        pinBtn.setImageResource(resID);
                        // Pin button clicked
                        pinBtn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View uiView, MotionEvent motionEvent) {
                                // Act on the DOWN event, restore alpha on any other.
                                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                                    uiView.setAlpha(1.0f);
                                    return false;
                                }
                                uiView.setAlpha(0.5f);

                                // Toggles by content ID through ContentsListLogic, then redraws
                                // the icon from item.isPinned. refreshList keeps only items with
                                // isPinned set, so whether the row remains depends on the state
                                // the next refresh reads.
                                ContentsListLogic.toggleItemPinned(item.content.ID);
                                // Update pin button
                                int resID = uiView.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                                ((ImageButton) uiView).setImageResource(resID);
                                return false;
                            }
                        });
                        if (pinBtn != null) {
                            pinBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return row;
        }
    }

    /**
     * Stops the cycle and drops any queued post, so no refresh runs while the fragment is paused.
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

    /**
     * Stops the cycle again. stopRefreshTimer accepts an already-null timer, so repeating the stop
     * after onPause does no harm.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        stopRefreshTimer();
    }

    /**
     * Returns when a timer already exists, so a second call cannot start two cycles.
     */
    private synchronized void startRefreshTimer(){
        if (_refreshTimer != null) {
            return;
        }
        _refreshTimer = new Timer();
        refreshSchedule();
    }

    /**
     * Schedules one single-shot task 1000 ms out rather than a repeating one; each tick schedules
     * the next through stepRefresh. The task captures the timer it was scheduled on and runs only
     * if that timer is still _refreshTimer. The check holds the fragment's lock, so a tick racing
     * stopRefreshTimer or a restart does nothing.
     */
    private synchronized void refreshSchedule(){
        if (_refreshTimer == null) {
            return;
        }

        final Timer timer = _refreshTimer;
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The lock is already held when stepRefresh calls the synchronized
                // refreshSchedule. This is allowed because Java monitors are reentrant.
                synchronized (MyOffersFragment.this) {
                    if (timer == _refreshTimer) {
                        stepRefresh();
                    }
                }
            }
        },1000);
    }

    /**
     * Runs on the Timer thread. refreshList is posted to the Handler instead of being called here
     * because it touches views; the next tick is then scheduled on the same timer.
     */
    private void stepRefresh(){
        // Start refresh and continue cycle
        _refreshHandler.post(_refreshRunnable);
        refreshSchedule();
    }

    /**
     * cancel discards scheduled tasks, and setting the field to null makes any late tick fail its
     * identity check. removeCallbacks drops a refresh already posted but not yet run.
     */
    private synchronized void stopRefreshTimer(){
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    /**
     * Callback of the ListDelegate that onResume registers with FlowLogic. It forwards to
     * mainActivityDelegate unless BSKIS_SDK is set, in which case it does nothing.
     */
    @Override
    public void segueToContent(){
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }
}
