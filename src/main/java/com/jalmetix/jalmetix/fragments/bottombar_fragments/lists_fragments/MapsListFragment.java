/*
 * Shows a searchable list of prime indoor maps, one row per top-level map with a floor count
 * gathered from its child maps, and opens a map preview or the nearby-map screen on tap.
 * refreshList rebuilds _contentList from Main.shared().dbMaps on every call: it counts floors per
 * top-level map ID in _floors, optionally sorts by distance, then filters by the lowercased search
 * text. The inner ListAdapter holds that same list object and reads _floors when it draws rows.
 * onResume registers the fragment as the flow's list delegate and starts a one-second Timer chain
 * that posts refreshList through a Handler, and onPause and onDetach stop it.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Maps list fragment
 */
public class MapsListFragment extends FlowItemBaseFragment implements ListDelegate {

    /**
     * Backing list for the adapter; refreshList clears and refills this same instance so the
     * adapter created in onCreateView keeps seeing it, and assigning a new list here would leave
     * the adapter showing the old one.
     */
    private ArrayList<MapModel> _contentList;

    // record floors: parentMapID, floors
    private HashMap<Long, Integer> _floors;

    private ListAdapter _listAdapter;

    private RelativeLayout _noitemsView;

    private SwipeMenuListView _listView;

    private SwipeMenuCreator _menuCreator;

    private View _fragmentView;

    private RelativeLayout _searchView;

    private EditText _searchTF;

    private ImageButton _searchBtn;

    private ImageButton _targetBtn;

    /**
     * Last applied search text; refreshList lowercases it when filtering, which is why
     * searchValueChanged compares ignoring case.
     */
    private String _searchBy = "";

    /**
     * Non-null only while the refresh loop runs, and also the identity token that each scheduled
     * task checks before acting.
     */
    private Timer _refreshTimer = null;

    private final Handler _refreshHandler = new Handler();

    /**
     * A single Runnable instance, so stopRefreshTimer can drop any pending post of it with
     * removeCallbacks.
     */
    private final Runnable _refreshRunnable = new Runnable() {
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _fragmentView = inflater.inflate(R.layout.maps_list, container, false);

        _targetBtn = (ImageButton) _fragmentView.findViewById(R.id.targetBtn);
        // On touch down, clears the current map and sidebar selection and navigates to the
        // nearby-map screen; other touch actions only restore the alpha, and returning false
        // leaves the event unconsumed.
        _targetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);

                    // item
                    Main.shared().listCurrentIMap = null;
                    Main.shared().listCurrentSidebarItem = null;

                    // flow
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY_MAP);
                    // Sidebar item built in code to describe the navigation target; its label
                    // comes from the nearby-map header string.
                    final SidebarItemModel item = new SidebarItemModel();
                    item.iconID = 2;
                    item.actionID = 2;
                    item.defaultLabel = getResources().getText(R.string.nearby_map_header_title).toString();
                    item.labels = new ArrayList<>();
                    item.actionParam = "";
                    item.isBaseItem = false;

                    FlowLogic.shared().gotoSidebarItem(item);

                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });

        _noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);

        TextView noitemsLabel = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        noitemsLabel.setTypeface(Main.font_Regular);
        noitemsLabel.setTextSize(16);

        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);
        // position indexes _contentList, the same list the adapter draws, so the clicked row maps
        // to the filtered, sorted entry.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // get item from array, by position
                MapModel item = _contentList.get(position);
                // The chosen map goes into shared state before navigation, and the synthetic
                // sidebar item below carries the map's name as its label.
                Main.shared().listCurrentIMap = item;

                // flow
                FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW);
                final SidebarItemModel item2 = new SidebarItemModel();
                item2.iconID = 2;
                item2.actionID = 2;
                item2.defaultLabel = item.name;
                item2.labels = new ArrayList<>();
                item2.actionParam = "";
                item2.isBaseItem = false;

                FlowLogic.shared().gotoSidebarItem(item2);
            }
        });


        _contentList = new ArrayList<MapModel>();
        // The adapter shares _contentList by reference rather than copying it.
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        // search
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText) _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);
        // Touching this view hides the soft keyboard and moves focus off the search field onto the
        // touched view.
        _fragmentView.findViewById(R.id.view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 2);
                _searchTF.clearFocus();
                v.requestFocus();
                return false;
            }
        });
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), 2);
                    _searchTF.clearFocus();
                    return true;
                }
                return false;
            }
        });
        _searchTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including the programmatic setText in clearSearch, goes through
                // searchValueChanged.
                searchValueChanged();
            }
        });

        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
        // On touch down, clears any active search; when the search is already empty, only focus is
        // cleared.
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                    clearSearch();
                    _searchTF.clearFocus();
                } else {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });

        // clear focus of search tf ...
        _searchTF.clearFocus();

        // The first refresh also sets the header text and the search bar visibility.
        refreshList();

        return _fragmentView;
    }


    /**
     * Ignores repeat notifications: after typing "Ab", refreshList stores "ab", so another change
     * event with "Ab" returns here without a refresh, while "AbC" differs and proceeds.
     */
    private void searchValueChanged() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) {
            return;
        }
        // update by value
        _searchBy = _searchTF.getText().toString();
        // update icon
        if (_searchBy.isEmpty()) {
            // Empty text shows the search icon, otherwise the remove icon, so the same button
            // reads as search or clear.
            int resID = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resID);
        } else {
            int resID = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resID);
        }
        // refresh list
        refreshList();
    }

    /**
     * Acts only when a search is active; setText("") fires the text watcher, which already updates
     * _searchBy and refreshes, so the following call returns early because "" equals "".
     */
    private void clearSearch() {
        if (_searchBy == null) {
            _searchBy = "";
        }
        if (!_searchBy.isEmpty()) {
            // clear input
            _searchTF.setText("");
            // force searchby update and valueChanged
            searchValueChanged();
        }
    }

    @Override
    public void onResume() {

        // The current screen is set before super.onResume, and the delegate is registered before
        // the list rebuilds and the timer starts.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

        super.onResume();

        // close sidebar, if opened
        Main.shared().isSidebarOpen = false;

        FlowLogic.shared().listDelegate = this;

        _contentList.clear();
        refreshList();

        startRefreshTimer();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Toggles the sidebar through MainActivity, then hides the keyboard and moves focus from the
     * search field to the fragment's root view.
     */
    private void goBack() {
        // toggle sidebar
        ((MainActivity) getActivity()).sidebarToggle();
        // clear focus of search tf ...
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), 2);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    /**
     * Returns 0 for IDs not yet counted, so callers can simply increment; it needs _floors to be
     * non-null, which refreshList sets once the view exists.
     */
    private int floorsForParentMapID(long parentMapID) {
        if (_floors.containsKey(parentMapID) == false) {
            return 0;
        }
        return _floors.get(parentMapID);
    }

    private void refreshList() {

        // Timer posts or onResume can arrive before onCreateView has built the views, and then
        // there is nothing to refresh.
        if (_fragmentView == null) {
            return;
        }

        if (Main.shared().listCurrentSidebarItem != null) {
            // set sidebar item label as list header
            TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
            headerTitle.setText(Main.shared().listCurrentSidebarItem.langLabel());
        } else {
            // set default header
            TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
            headerTitle.setText(getResources().getText(R.string.mapslist_header_title));
        }

        // search
        if (WLSConfig.BSKMAPSLIST_LISTALLOW_SEARCH) {
            _searchView.setVisibility(View.VISIBLE);
        } else {
            _searchView.setVisibility(View.GONE);
        }

        _contentList.clear();

        // only show indoor maps, and only prime maps
        // > reset floors
        _floors = new HashMap<Long, Integer>();
        // > specifics
        if (Main.hasModule("indoor_maps") && Main.hasModule("primes")) {
            for (MapModel m : Main.shared().dbMaps) {
                // A prime child map (non-zero parentMapID) adds one floor to its parent and is not
                // listed; a top-level map adds one floor for itself and is listed. Example:
                // top-level map 7 with two prime children whose parentMapID is 7 gives _floors[7]
                // = 3, whatever order they arrive in.
                if (m.isPrime) {
                    // update floors count
                    if (m.parentMapID != 0) {
                        int floors = floorsForParentMapID(m.parentMapID);
                        floors++;
                        _floors.put(m.parentMapID, floors);
                    } else {
                        int floors = floorsForParentMapID(m.ID);
                        floors++;
                        _floors.put(m.ID, floors);
                        // append map to list
                        _contentList.add(m);
                    }
                }
            }
        }

        // params
        if (WLSConfig.BSKMAPSLIST_LISTSORT_BYDISTANCE) {
            // Sorting happens before filtering, so search results keep distance order.
            Main.sortMapsListItemsByDistanceToVenue(_contentList);
        }

        // Emptiness is checked before filtering, so a search that matches nothing still shows the
        // list view, just with no rows.
        if (_contentList.size() > 0) {

            // filter
            if (WLSConfig.BSKMAPSLIST_LISTALLOW_SEARCH && (_searchBy != null) && !_searchBy.isEmpty()) {

                // The stored search text is lowercased in place as well, and searchValueChanged's
                // ignore-case comparison relies on this.
                _searchBy = _searchBy.toLowerCase();
                String searchby = _searchBy;
                // Copies the list and then refills the original in place, keeping the adapter's
                // reference valid.
                ArrayList<MapModel> allMaps = new ArrayList<MapModel>(_contentList);
                _contentList.clear();

                for (MapModel m : allMaps) {
                    // Case-insensitive substring match: searching "lev" keeps a map named "Level
                    // 2".
                    String kw = m.name.toLowerCase();
                    // check for keyword
                    if (kw.contains(searchby)) {
                        // its contained
                        // add map
                        _contentList.add(m);
                    }
                }

            }

            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        } else {
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }

        // refresh listView
        _listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The periodic refresh runs only while the fragment is resumed.
        stopRefreshTimer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the timer again in case onDetach comes without a preceding onPause.
        stopRefreshTimer();
    }

    private synchronized void startRefreshTimer() {

        // Makes repeated starts, such as onResume being called again, a no-op while the loop is
        // alive.
        if (_refreshTimer != null) {
            // already running
            return;
        }

        _refreshTimer = new Timer();
        refreshSchedule();
    }

    /**
     * Schedules a single task 1000 ms out; the loop continues only because stepRefresh calls back
     * here. The captured timer is compared under the fragment lock, so a task from a stopped or
     * replaced timer does nothing.
     */
    private synchronized void refreshSchedule() {

        if (_refreshTimer == null) {
            return;
        }
        final Timer timer = _refreshTimer;

        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (MapsListFragment.this) {
                    if (timer != _refreshTimer) {
                        return;
                    }
                    stepRefresh();
                }
            }
        }, 1000);
    }

    /**
     * Runs on the Timer thread while holding the fragment lock; it posts refreshList to the
     * Handler instead of touching views here, then re-enters the synchronized refreshSchedule,
     * which the lock's reentrancy allows.
     */
    private void stepRefresh() {

        _refreshHandler.post(_refreshRunnable);

        // reschedule
        refreshSchedule();
    }

    /**
     * Cancels the timer, clears the token that any in-flight task checks, and removes a refresh
     * already posted but not yet run.
     */
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    @Override
    public void segueToContent() {
        // not used here
    }

    /**
     * Reads the fragment's _contentList by reference and uses row positions as item IDs.
     */
    public class ListAdapter extends BaseAdapter {
        private ArrayList<MapModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<MapModel> _itemsLists) {
            this._contentItems = _itemsLists;
            this._context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public MapModel getItem(int position) {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // get views
            if (convertView == null) {
                LayoutInflater m_inflater =
                        LayoutInflater.from(_context);
                convertView = m_inflater.inflate(R.layout.mapslist_row, null);
            }


            // get item from array, by position
            MapModel item = getItem(position);

            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);

            TextView floorsTV = (TextView) convertView.findViewById(R.id.floorsTV);
            floorsTV.setTypeface(Main.font_Regular);
            floorsTV.setTextSize(16);

            // set content details
            titleTV.setText(item.name);
            // icon
            if (item.imgFile != null) {
                // A row without an image file gets its drawable cleared, so a recycled row never
                // keeps another map's icon.
                Base.setImageFileForID(convertView, R.id.imageView, item.imgFile);
            } else {
                ((ImageView) convertView.findViewById(R.id.imageView)).setImageDrawable(null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // show icon view
            imageView.setVisibility(View.VISIBLE);

            // floors
            int floors = floorsForParentMapID(item.ID);
            if (floors > 1) {
                // The count is appended to the localized label text, for example label + "3" for a
                // map with three floors.
                floorsTV.setText(getResources().getText(R.string.mapslist_floors) + String.valueOf(floors));
                floorsTV.setVisibility(View.VISIBLE);
            } else {
                floorsTV.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

}
