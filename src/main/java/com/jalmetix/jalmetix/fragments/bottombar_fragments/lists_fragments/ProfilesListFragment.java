/*
 * Displays a searchable list of profiles with swipe-to-delete, built from Main's shared pending
 * and regular profile lists, with pending entries first. onResume registers the fragment as
 * FlowLogic's list delegate, rebuilds the list, starts a one-second refresh loop and starts beacon
 * ranging in profile-scan mode. onPause stops the loop and ranging. The loop chains one-shot Timer
 * tasks that post refreshList to a Handler, and it pauses while a row is swiped. Tapping a row
 * stores its profile in a new current process and opens the profile preview. Pending rows show an
 * add button that moves the profile into the regular list.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.content.Context;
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
import android.widget.ImageView;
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
import com.jalmetix.jalmetixSDK.sdk.core.BSKMainActivityLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment behind the profiles screen; as a ListDelegate it is stored in
 * FlowLogic.shared().listDelegate on every resume.
 */
public class ProfilesListFragment extends FlowItemBaseFragment implements ListDelegate
{
    private View                    _fragmentView = null;
    /**
     * Backing list for the adapter; ListAdapter holds this same instance, so refreshList edits it
     * in place and then calls notifyDataSetChanged.
     */
    private ArrayList<ProfileModel> _contentList;

    private RelativeLayout          _noitemsView;

    private SwipeMenuListView       _listView;
    private ListAdapter             _listAdapter;
    private SwipeMenuCreator        _menuCreator;

    private ImageButton             _broadcastBtn;

    private RelativeLayout          _searchView;
    private EditText                _searchTF;
    /**
     * Current query; once refreshList has run with a non-empty query, it holds the lower-cased
     * text, which is why searchValueChanged compares with equalsIgnoreCase.
     */
    private String                  _searchBy = "";
    private ImageButton             _searchBtn;

    /**
     * Non-null only while the periodic refresh is active; read and replaced under the fragment's
     * monitor by startRefreshTimer, stopRefreshTimer and the timer task.
     */
    private Timer _refreshTimer = null;
    /**
     * Timer tasks run on a background thread, so refreshList is posted through this Handler to
     * reach the thread it is bound to, the one that created the fragment.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable()
    {
        public void run()
        {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _fragmentView = inflater.inflate(R.layout.profiles_list, container, false);

        _broadcastBtn = (ImageButton) _fragmentView.findViewById(R.id.broadcastBtn);
        // On ACTION_DOWN the button dims and opens the broadcast screen at once; any other action
        // restores full opacity. Returning false leaves the event to the view's normal handling.
        _broadcastBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    view.setAlpha(1);
                else
                {
                    view.setAlpha(0.5f);
                    broadcast();
                }

                return false;
            }
        });

        _noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);
        TextView noitemsLabel = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        noitemsLabel.setTypeface(Main.font_Regular);
        noitemsLabel.setTextSize(16);

        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);
        // Each row's swipe menu has a single delete item 90 dp wide, so onMenuItemClick only acts
        // on index 0.
        _menuCreator = new SwipeMenuCreator()
        {
            @Override
            public void create(SwipeMenu menu)
            {
                SwipeMenuItem deleteItem = new SwipeMenuItem(JalmetixSDK.getContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(Base.dp2px(90));
                deleteItem.setIcon(R.drawable.icon_trash);
                menu.addMenuItem(deleteItem);
            }
        };
        _listView.setMenuCreator(_menuCreator);
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
            {
                if (index == 0)
                {
                    // The position indexes _contentList as currently filtered, so it matches the
                    // rows shown.
                    ProfileModel profile = _contentList.get(position);
                    if (profile != null)
                    {
                        _listView.smoothCloseMenu();

                        // Pending and regular profiles live in separate shared lists, so the flag
                        // on the row decides which list the deviceID is removed from.
                        if (profile.pending)
                            Main.removePendingProfileListItemWithDeviceID(profile.deviceID);
                        else
                            Main.removeProfileListItemWithDeviceID(profile.deviceID);
                    }
                }
                // The list is rebuilt and the timer restarted after every menu click, because
                // onSwipeStart paused the timer.
                refreshList();
                startRefreshTimer();
                return false;
            }
        });
        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
        {
            @Override
            public void onSwipeStart(int position)
            {
                // Periodic refreshes are paused while a row is swiped so the list is not rebuilt
                // under an open swipe menu. They resume after a menu item click or once the menu
                // is closed.
                stopRefreshTimer();
            }

            @Override
            public void onSwipeEnd(int position)
            {
                // The swipe position is adapter-relative, so the first visible position is
                // subtracted to find the on-screen child. For example, position 12 with first
                // visible 10 gives child 2.
                View row = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                // If the row ended closed, refreshing resumes now. If it ended open, the timer
                // stays stopped until onMenuClose or a menu click.
                if (!(row instanceof SwipeMenuLayout) || !((SwipeMenuLayout) row).isOpen())
                    startRefreshTimer();
            }
        });
        _listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener()
        {
            @Override
            public void onMenuOpen(int position)
            {
            }

            @Override
            public void onMenuClose(int position)
            {
                startRefreshTimer();
            }
        });
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ProfileModel profile = _contentList.get(position);
                if (profile == null)
                    return;

                // A fresh CurrentProcessModel carries the chosen profile to the preview screen,
                // replacing any process in progress.
                CurrentProcessModel process = new CurrentProcessModel();
                process.profile = profile;
                Main.shared().currentProcess = process;
                FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PROFILE_PREVIEW);
                // The SDK build has no MainActivity to segue through, so it navigates via
                // BSKMainActivityLogic instead.
                if (!WLSConfig.BSKIS_SDK)
                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).segueToProfileView();
                else
                    BSKMainActivityLogic.gotoProfileView();
            }
        });

        _contentList = new ArrayList<ProfileModel>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText) _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);
        View currentView = _fragmentView.findViewById(R.id.view);
        // A touch on the background view hides the keyboard and moves focus off the search field.
        // Returning false lets the touch continue to other handlers.
        currentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                _searchTF.clearFocus();
                view.requestFocus();
                return false;
            }
        });
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. Other editor actions return false and get the
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });
        // Every text edit, including the setText("") in clearSearch, goes through
        // searchValueChanged.
        _searchTF.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                searchValueChanged();
            }
        });

        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
        // Pressing this button always clears the query, whether it currently shows the search or
        // the remove icon.
        _searchBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    view.setAlpha(1);
                else
                {
                    view.setAlpha(0.5f);
                    clearSearch();
                    _searchTF.clearFocus();
                }

                return false;
            }
        });

        _searchTF.clearFocus();
        return _fragmentView;
    }
    /**
     * Updates the query and the button icon and rebuilds the list, but only when the text differs
     * from _searchBy ignoring case. Typing "Ann" after "ann" causes no refresh, since the filter
     * is case-insensitive anyway.
     */
    private void searchValueChanged()
    {
        if (_searchBy == null)
            _searchBy = "";
        if (_searchBy.equalsIgnoreCase(_searchTF.getText().toString()))
            return;

        _searchBy = _searchTF.getText().toString();
        if (_searchBy.isEmpty())
        {
            // The icon is resolved by name at runtime from the host activity's package: the search
            // icon for an empty query, the remove icon otherwise.
            int resIDExists = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resIDExists);
        }
        else
        {
            int resIDExists = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resIDExists);
        }
        refreshList();
    }

    /**
     * When a query is active, clearing the field fires the text watcher, which already resets
     * _searchBy and refreshes. The explicit call that follows then finds the texts equal and
     * returns early.
     */
    private void clearSearch()
    {
        if (_searchBy == null)
            _searchBy = "";
        if (!_searchBy.isEmpty())
        {
            _searchTF.setText("");
            searchValueChanged();
        }
    }

    /**
     * Each resume empties the list before rebuilding it, restarts the one-second refresh, and
     * switches FlowLogic into profile-scan mode before beacon ranging starts. Any profile
     * broadcasting is stopped while this list is showing.
     */
    @Override
    public void onResume()
    {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PROFILESLIST);
        super.onResume();
        Main.shared().isSidebarOpen = false;

        FlowLogic.shared().listDelegate = this;

        _contentList.clear();
        refreshList();
        startRefreshTimer();

        FlowLogic.shared().scanProfilesMode = true;
        JalmetixSDK.initRegionsForBeacons();
        JalmetixSDK.startRangingBeacons();
        JalmetixSDK.profile_stopBroadcasting();
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
    /**
     * Leaves profile-scan mode, toggles the main activity's sidebar, hides the keyboard and parks
     * focus on the fragment's root view.
     */
    private void goBack()
    {
        FlowLogic.shared().scanProfilesMode = false;
        ((MainActivity)getActivity()).sidebarToggle();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }
    /**
     * Stops the refresh loop again here as well as in onPause, so no posted refresh runs against a
     * fragment that is no longer attached.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        stopRefreshTimer();
    }
    /**
     * Rebuilds _contentList from scratch: pending profiles first, then regular ones, with null
     * entries skipped. It then applies the search filter and switches between the list and the
     * empty-state view. Returns early before onCreateView has inflated the layout.
     */
    private void refreshList()
    {
        if (_fragmentView == null)
            return;

        if (Main.shared().listCurrentSidebarItem != null)
            ((TextView)_fragmentView.findViewById(R.id.headerTitle)).setText(Main.shared().listCurrentSidebarItem.langLabel());
        else
            ((TextView)_fragmentView.findViewById(R.id.headerTitle)).setText(this.getResources().getText(R.string.profileslist_header_title));

        // pendingProfilesList may be unset, so it is created empty here so that the copy below has
        // a list to read.
        if (Main.shared().pendingProfilesList == null)
            Main.shared().pendingProfilesList = new ArrayList<ProfileModel>();

        // The search bar is only ever made visible here and is never hidden by this method.
        if (WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH)
            _searchView.setVisibility(View.VISIBLE);

        _contentList.clear();

        // Iterating over snapshots means changes to the shared lists during the loop do not affect
        // this pass; they show up on the next refresh.
        List<ProfileModel> pendingProfilesListCopy = new LinkedList<>(Main.shared().pendingProfilesList);
        for (ProfileModel profile : pendingProfilesListCopy)
        {
            if (profile == null)
                continue;
            _contentList.add(profile);
        }

        List<ProfileModel> profilesListCopy = new LinkedList<>(Main.shared().profilesList);
        for (ProfileModel profile : profilesListCopy)
        {
            if (profile == null)
                continue;
            _contentList.add(profile);
        }

        // The empty-state decision is made on the unfiltered count. A query with no matches
        // therefore shows an empty list rather than the no-items view.
        if (_contentList.size() > 0)
        {
            if (WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH && (_searchBy != null && !_searchBy.isEmpty()))
            {
                List<ProfileModel> contentListCopy = new LinkedList<>(_contentList);
                // Lower-casing the stored query lets each profile be matched with a lower-cased
                // contains. For example, "ann" matches the name "Joanna Smith" or the company
                // "Annex Ltd".
                _searchBy = _searchBy.toLowerCase();
                _contentList.clear();
                for (ProfileModel profile : contentListCopy)
                {
                    if (profile == null)
                        continue;
                    String searchStr = profile.name + " " + profile.surname;
                    String searchCompany = (profile.company != null ? profile.company : "");

                    // Match on full name or on company
                    if (searchStr.toLowerCase().contains(_searchBy) ||
                            (!searchCompany.isEmpty() && searchCompany.toLowerCase().contains(_searchBy)))
                    {
                        _contentList.add(profile);
                    }
                }
            }

            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        }
        else
        {
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }

        _listAdapter.notifyDataSetChanged();
    }
    /**
     * Ranging is only stopped when the SDK reports that beacons should not keep running for other
     * reasons.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        stopRefreshTimer();

        FlowLogic.shared().scanProfilesMode = false;
        if (!JalmetixSDK.shouldStartBeacons())
            JalmetixSDK.stopRangingBeacons();
    }
    /**
     * Idempotent: while a timer exists, further calls do nothing, so the swipe and menu callbacks
     * can call it freely.
     */
    private synchronized void startRefreshTimer()
    {
        if (_refreshTimer != null) return;
        _refreshTimer = new Timer();
        refreshSchedule();
    }
    /**
     * Schedules a single run one second out. Each run reschedules the next one, so refreshes keep
     * one-second gaps instead of piling up at a fixed rate.
     */
    private void refreshSchedule()
    {
        if (_refreshTimer == null) return;
        // The captured timer lets a task tell whether it still belongs to the active loop. After
        // stopRefreshTimer nulls the field, or a restart replaces it, an in-flight task neither
        // refreshes nor reschedules.
        final Timer timer = _refreshTimer;
        _refreshTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Holding the fragment's monitor makes the identity check and the rescheduling
                // atomic with respect to stopRefreshTimer and startRefreshTimer.
                synchronized (ProfilesListFragment.this)
                {
                    if (timer == _refreshTimer) stepRefresh();
                }
            }
        }, 1000);
    }
    /**
     * Called only from the timer task while it holds the fragment's monitor. It posts the UI
     * refresh and arms the next tick on the same timer.
     */
    private void stepRefresh()
    {
        _refreshHandler.post(_refreshRunnable);
        refreshSchedule();
    }
    /**
     * Cancelling the timer alone would leave an already-posted refresh pending, so the queued
     * runnable is removed too.
     */
    private synchronized void stopRefreshTimer()
    {
        if (_refreshTimer != null) _refreshTimer.cancel();
        _refreshTimer = null;
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }
    /**
     * Clearing broadcastingProfile before opening the broadcast screen means that screen starts
     * without a preselected profile. In the SDK build nothing is opened.
     */
    private void broadcast()
    {
        FlowLogic.shared().broadcastingProfile = null;
        if (!WLSConfig.BSKIS_SDK)
            MainActivity.segueToBroadcastProfileView();
    }
    /**
     * Adapter over the fragment's _contentList instance, so it always reflects the list as
     * refreshList last left it. Item ids are simply positions.
     */
    public class ListAdapter extends BaseAdapter
    {
        private ArrayList<ProfileModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<ProfileModel> items)
        {
            _contentItems = items;
            _context = context;
        }

        @Override
        public int getCount()
        {
            return _contentItems.size();
        }

        @Override
        public ProfileModel getItem(int position)
        {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            // Rows are recycled. Every view state below is therefore set explicitly on each bind,
            // so nothing carries over from a previous item.
            if (convertView == null)
                convertView = LayoutInflater.from(_context).inflate(R.layout.profiles_list_row, null);
            final ProfileModel item = getItem(position);

            TextView nameTV = (TextView) convertView.findViewById(R.id.nameTV);
            nameTV.setTypeface(Main.font_Regular);
            TextView companyTV = (TextView) convertView.findViewById(R.id.companyTV);
            companyTV.setTypeface(Main.font_Regular);
            TextView pendingTV = (TextView) convertView.findViewById(R.id.pendingTV);
            pendingTV.setTypeface(Main.font_Regular);
            ImageButton addBtn = (ImageButton) convertView.findViewById(R.id.addBtn);
            ImageView maskIV = (ImageView) convertView.findViewById(R.id.maskIV);

            // Missing name parts become empty strings. A profile with only a surname shows as "
            // Surname".
            String _text = (item.name != null ? item.name : "") + " " + (item.surname != null ? item.surname : "");
            nameTV.setText(_text);
            _text = item.company;
            companyTV.setText(_text);
            pendingTV.setText(getResources().getText(R.string.profileslist_pending_label));
            // Pending rows show the label and the add button. Regular rows hide the label entirely
            // but keep the add button's space by making it INVISIBLE rather than GONE.
            if (item.pending)
            {
                pendingTV.setVisibility(View.VISIBLE);
                addBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                pendingTV.setVisibility(View.GONE);
                addBtn.setVisibility(View.INVISIBLE);
            }

            // The mask overlay appears only when a file image was set successfully. Otherwise the
            // placeholder drawable is shown without the mask.
            if (item.imgFile != null && Base.setImageFileForID(convertView, R.id.imageView, item.imgFile))
                maskIV.setVisibility(View.VISIBLE);
            else
            {
                Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.profiles_list_noimage);
                maskIV.setVisibility(View.INVISIBLE);
            }

            if (addBtn != null)
            {
                // A new listener is attached on every bind, so a recycled row's button acts on the
                // item currently bound to it.
                addBtn.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() != MotionEvent.ACTION_DOWN)
                            v.setAlpha(1);
                        else
                        {
                            v.setAlpha(0.5f);

                            // A deviceID of 0 is skipped; any other ID is passed to Main to move
                            // the pending profile into the profiles list.
                            if (item.deviceID != 0)
                                Main.addPendingProfileToProfilesList(item.deviceID);
                        }
                        return false;
                    }
                });
            }

            return convertView;
        }
    }
    @Override
    public void segueToContent()
    {
    }
}
