/*
 * Shows the user's events as a searchable swipe-menu list that is rebuilt from the shared events
 * list once per second while the fragment is resumed. refreshList is the one path that fills
 * _contentList. It keeps only items whose content is an event with a known event record, and puts
 * upcoming events first (optionally sorted by start time) and ended ones after. It then filters
 * them by the search text. The inner ListAdapter holds the same list object, so clearing and
 * refilling it followed by notifyDataSetChanged is how rows update. onResume starts a Timer whose
 * ticks post refreshList to a Handler, and onPause and onDetach stop it.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Set as the flow logic's list delegate on every resume, so segueToContent can be called back on
 * it.
 */
public class EventsListFragment  extends FlowItemBaseFragment implements ListDelegate
{
    private View                _fragmentView;
    private ListAdapter         _listAdapter;
    private SwipeMenuListView   _listView;
    /**
     * Shared with _listAdapter: refreshList clears and refills it in place rather than replacing
     * it, because the adapter keeps this same reference.
     */
    private ArrayList<ContentsListItemModel> _contentList;

    private RelativeLayout      _noitemsView;
    
    private ImageButton         _backBtn;
    private ImageButton         _dirBtn;
    private ImageButton         _infoBtn;

    private RelativeLayout      _searchView;
    private ImageButton         _searchBtn;
    private EditText            _searchTF;
    /**
     * Last search text applied; it is compared case-insensitively with the field to skip redundant
     * refreshes, and it is lowercased during filtering.
     */
    private String              _searchBy           = "";

    private SwipeMenuCreator    _menuCreator;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.events_list, container, false);
        
        // Normalises a null shared label to an empty string before the view is set up.
        if (Main.shared().listCurrentContentsLabel == null) {
            Main.shared().listCurrentContentsLabel = "";
        }

        _noitemsView = _fragmentView.findViewById(R.id.noitemsView);
        TextView noi = _fragmentView.findViewById(R.id.noitemsLabel);
        noi.setTypeface(Main.font_Regular);
        noi.setTextSize(16);

        
        
        //
        //  list view:
        //

        _listView = _fragmentView.findViewById(R.id.listView);
        
        // Looks the tapped item up by position in _contentList, which matches the adapter's rows
        // since both share one list; rows without content or that are not events are ignored.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> parentView, View itemView, int position, long id)
                {
                    ContentsListItemModel item = _contentList.get(position);
                    if (item == null || item.content == null) return;

                    if (!item.content.isEvent) return;
                    
                    // Builds a process for the tapped content with its event looked up by ID,
                    // marks the current screen as preview, then asks ContentLogic to show it at
                    // high priority.
                    CurrentProcessModel process = new CurrentProcessModel();
                    process.content = item.content;
                    process.event = Main.getEventWithID(item.content.eventID);
                                        
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                    ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                }
        });

        
        // The list must exist before the adapter is built, since the adapter stores this reference
        // and never receives another.
        _contentList = new ArrayList<ContentsListItemModel>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
             
        _listView.setAdapter(_listAdapter);

        
        TextView tv = _fragmentView.findViewById(R.id.headerTitle);
        tv.setTypeface(Main.font_Semibold);

        _searchView = _fragmentView.findViewById(R.id.searchView);
        _searchTF   = _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);

        View view = _fragmentView.findViewById(R.id.view);
        // Touching the background view hides the soft keyboard and moves focus there; returning
        // false lets the touch carry on to normal handling.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                view.requestFocus();
                return false;
            }
        });
        // The Done key closes the keyboard and drops focus from the search field; any other action
        // returns false and gets default handling.
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction (TextView tv, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    return true;
                }
                return false;
            }
        });
        // Every edit to the search text runs searchValueChanged, which only refreshes when the
        // text really changed.
        _searchTF.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged (Editable editable) {
                searchValueChanged();
            }
        });
        _searchBtn = _fragmentView.findViewById(R.id.searchBtn);
        // On press-down the button dims to half alpha and clears the search; any other action,
        // such as release, restores full alpha. Returning false keeps normal touch handling.
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                }
                else {
                    v.setAlpha(0.5f);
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
     * Returns early when the field equals _searchBy ignoring case, so typing "Jazz" after "jazz"
     * does nothing. Otherwise it stores the new text and picks the button icon by drawable name
     * from the main activity's package: the search icon for empty text and the remove icon
     * otherwise. It then rebuilds the list.
     */
    private void searchValueChanged () {
        if (_searchBy == null) _searchBy = "";
        
        if (_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) return;
        _searchBy = _searchTF.getText().toString();
        
        if (_searchBy.isEmpty()) {
            int id = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(id);
        }
        else {
            int id = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(id);
        }

        refreshList();
    }
    /**
     * Only acts while a search is active. Emptying the field fires the text watcher, which clears
     * _searchBy and refreshes, so the explicit call after it returns early because the empty field
     * already matches.
     */
    private void clearSearch () {
        if (_searchBy == null) _searchBy = "";

        if (!_searchBy.isEmpty()) {
            _searchTF.setText("");
            searchValueChanged();
        }
    }
    
        
    /**
     * Each resume clears the sidebar-open flag, registers this fragment as list delegate, rebuilds
     * the list at once and starts the refresh timer; startRefreshTimer ignores the call if a timer
     * is already running.
     */
    @Override
    public void onResume() {
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        
        super.onResume();
        
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
                
        refreshList();
        startRefreshTimer();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
   
    /**
     * Hides the keyboard and moves focus from the search field to the root view.
     */
    private void goBack() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }
    
    /**
     * Returns early when no view has been created yet, so a timer tick or search change before
     * onCreateView does nothing.
     */
    private void refreshList () {
        if (_fragmentView == null) return;
        if (_fragmentView.getContext() == null) return;
        
        // Closes any open swipe menu first, since rows may move or vanish in the rebuild.
        _listView.smoothCloseMenu();

        // The header shows the selected sidebar item's label when there is one, otherwise the
        // default events title.
        if (Main.shared().listCurrentSidebarItem != null) {
            TextView headerTitleLabel = _fragmentView.findViewById(R.id.headerTitle);
            headerTitleLabel.setText(Main.shared().listCurrentSidebarItem.langLabel());
        }
        else {
            TextView headerTitleLabel = _fragmentView.findViewById(R.id.headerTitle);
            headerTitleLabel.setText(getResources().getText(R.string.events_header_title));
        }

        // The search bar is only ever made visible here, never hidden, so with search allowed it
        // appears on the first refresh.
        if (WLSConfig.BSKEVENTS_LISTALLOW_SEARCH) {
            _searchView.setVisibility(View.VISIBLE);
        }
        
        // Works on a copy of the shared events list taken at this moment.
        List<ContentsListItemModel> contentsListItems = new ArrayList<>(Main.shared().myEventsList);
        List<ContentsListItemModel> pastEventsListItems = new ArrayList<>();
        
        
        _contentList.clear();

        

        // Skips items without content, without a user, that are not events, with an event ID of
        // zero or less, or whose ID resolves to no event record.
        for (ContentsListItemModel item : contentsListItems) {
            if (item.content == null) continue;
            if (item.content.user == null) continue;
            if (!item.content.isEvent) continue;
            if (item.content.eventID <= 0) continue;

            EventModel event = Main.getEventWithID(item.content.eventID);
            if (event == null) continue;

            // Decodes the image file once and caches the bitmap on the language model, so later
            // refreshes and getView reuse it instead of reading the file again.
            if (item.content.contentLang().imgBmp == null && item.content.contentLang().imgFile != null) {
                item.content.contentLang().imgBmp = BitmapFactory.decodeFile(item.content.contentLang().imgFile.getAbsolutePath());
            }
            
            // An event counts as past only if it has an end time earlier than now; one with no end
            // time stays upcoming. For example, an event that ended an hour ago goes to
            // pastEventsListItems, and one ending tomorrow goes to _contentList.
            if (event.endDTM != null && event.endDTM.before(new Date())) {
                pastEventsListItems.add(item);
            }
            else {
                _contentList.add(item);
            }
        }

        // Only upcoming events are sorted; past ones keep the order they had in the shared list.
        if (WLSConfig.BSKEVENTS_LISTSORT_BYSTARTDTM) { // sort all items in ascending order
            Main.sortContentsListItemsByEventStartDTM(_contentList);
        }
        
        _contentList.addAll(pastEventsListItems); // add past items on the end
        
        
        
        // The list-or-placeholder choice uses the count before filtering, so a search matching
        // nothing still shows the list view, empty, rather than the no-items view.
        if (_contentList.size() > 0) {
            
            // search:
            if (WLSConfig.BSKEVENTS_LISTALLOW_SEARCH && _searchBy != null && !_searchBy.isEmpty()) {
                
                // Filters from a copy because _contentList is cleared and refilled below. An item
                // stays when its event's title or subtitle, lowercased, contains the search text.
                // For example, "Fest" becomes "fest" and keeps an event titled "Summer festival".
                List<ContentsListItemModel> items = new LinkedList<>(_contentList);
                
                // _searchBy itself is stored lowercased, which the case-insensitive check in
                // searchValueChanged tolerates.
                _searchBy = _searchBy.toLowerCase();
                _contentList.clear();
                
                for (ContentsListItemModel item : items) {
                    if (item == null) continue;
                    if (item.content == null) continue;
                    if (!item.content.isEvent) continue;

                    EventModel event = Main.getEventWithID(item.content.eventID);

                    if (event.title.toLowerCase().contains(_searchBy)) {
                        _contentList.add(item);
                        continue;
                    }
                    if (event.subtitle.toLowerCase().contains(_searchBy)) {
                        _contentList.add(item);
                        continue;
                    }
                }
            }
            
            _listView.setVisibility (View.VISIBLE);
            _noitemsView.setVisibility (View.GONE);
        }
        else {
            _listView.setVisibility (View.GONE);
            _noitemsView.setVisibility (View.VISIBLE);
        }

        // The adapter is notified on every path, since the shared list was changed in place.
        _listAdapter.notifyDataSetChanged();
    }
    
    /**
     * Non-null only while refreshing is active; each tick compares the timer it captured with this
     * field, so tasks left over from a stopped timer do nothing.
     */
    private Timer       _refreshTimer = null;
    /**
     * Created with the fragment, so posted refreshes run on the Looper of the thread that built
     * the fragment rather than on the Timer thread.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        public void run () {
            refreshList();
        }
    };
    /**
     * Stopping on both pause and detach keeps refreshes from running while the fragment is not
     * resumed.
     */
    @Override
    public void onPause () {
        super.onPause();
        stopRefreshTimer();
    }
    @Override
    public void onDetach () {
        super.onDetach();
        stopRefreshTimer();
    }
    /**
     * Guarded so repeated resumes never create a second timer; the first tick comes one second
     * after the immediate refresh in onResume.
     */
    private synchronized void startRefreshTimer () {
        if (_refreshTimer != null) return;
        
        _refreshTimer = new Timer();
        refreshSchedule();
    }
    /**
     * Schedules a single one-shot task one second ahead; the repetition comes from stepRefresh
     * calling back here, so each run queues the next.
     */
    private synchronized void refreshSchedule () {
        if (_refreshTimer == null) return;
        
        final Timer timer = _refreshTimer;
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized start and stop methods, so a stop
                // cannot slip in between the identity check and the rescheduling.
                synchronized (EventsListFragment.this) {
                    if (timer == _refreshTimer) stepRefresh();
                }
            }
        }, 1000);
    }
    /**
     * Runs on the Timer thread while the fragment lock is held: it hands refreshList to the
     * handler, then queues the next tick.
     */
    private void stepRefresh () {
        _refreshHandler.post(_refreshRunnable);
        refreshSchedule();
    }
    /**
     * Cancels the timer and nulls the field so a task already running sees a different timer and
     * stops. It also removes a posted refresh that has not run yet.
     */
    private synchronized void stopRefreshTimer () {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }
    
    
    
    /**
     * Forwards to the main activity delegate only when not built as the SDK; in SDK builds the
     * call does nothing.
     */
    @Override
    public void segueToContent () {
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }
    
    
    
    
    //
    //
    //      CUSTOM LIST ADAPTER
    //
    //
    
    public class ListAdapter extends BaseAdapter
    {
        /**
         * The same list object as the fragment's _contentList, which is why in-place rebuilds show
         * up after notifyDataSetChanged.
         */
        private ArrayList<ContentsListItemModel> _contentItems;
        private Context _context;
        
        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
            this._contentItems = contentItems;
            this._context = context;
        }
        
        @Override
        public int getCount() {
            return _contentItems.size();
        }
        @Override
        public ContentsListItemModel getItem (int position) {
            return _contentItems.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Row IDs are positions, so they shift whenever the list is rebuilt or filtered.
            return position;
        }
        
        /**
         * Rows that are not events return convertView unchanged; every other call inflates a new
         * row layout and styles its three text views.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            final ContentsListItemModel item = getItem(position);
            if (item == null || item.content == null || !item.content.isEvent) return convertView;
            
            View listItemView = LayoutInflater.from(_context).inflate(R.layout.events_list_row, null);

            TextView titleTV = listItemView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Semibold);
            titleTV.setTextSize(16);

            TextView subtitleTV = listItemView.findViewById(R.id.subtitleTV);
            subtitleTV.setTypeface(Main.font_Regular);
            subtitleTV.setTextSize(15);

            TextView timeTV = listItemView.findViewById(R.id.timeTV);
            timeTV.setTypeface(Main.font_Regular);
            timeTV.setTextSize(15);

            ImageButton btn = listItemView.findViewById(R.id.eventAddBtn);

            ContentLangModel lang = item.content.contentLang();


            // Title, subtitle and start time come from the event record; the start time is
            // formatted as day-month-year followed by hours:minutes.
            EventModel event = Main.getEventWithID(item.content.eventID);
            titleTV.setText(event.title);
            subtitleTV.setText(event.subtitle);
            timeTV.setText(Base.formatDate(event.startDTM, "dd-MM-yyyy HH:mm"));
            

            
            // Image order: the cached bitmap, then the content image file, then a fallback icon.
            // If setImageFileForID reports failure, theme IDs 0_2, 0_3 and 3_2 get the video icon
            // and any other theme gets the offer icon.
            if (item.content.contentLang().imgBmp != null) {
                Base.setImageBmpForID(listItemView, R.id.imageView, item.content.contentLang().imgBmp);
            }
            else {
                File imgFile = Main.getContentImgFile(lang);
                if (imgFile == null || !Base.setImageFileForID(listItemView, R.id.imageView, imgFile)) {
                    if (item.content.themeID.equalsIgnoreCase("0_2") || item.content.themeID.equalsIgnoreCase("0_3") || item.content.themeID.equalsIgnoreCase("3_2")) {
                        Base.setImageDrawableForID(listItemView, R.id.imageView, R.drawable.icon_video);
                    }
                    else {
                        Base.setImageDrawableForID(listItemView, R.id.imageView, R.drawable.icon_offer);
                    }
                }
            }
            
            // Pressing the add button dims it and calls setItemEventAdded with this content's ID
            // and false; any other action restores full alpha.
            if (btn != null) {
                btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch (View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            v.setAlpha(1.0f);
                        }
                        else {
                            v.setAlpha(0.5f);
                            ContentsListLogic.setItemEventAdded (item.content.ID, false);
                        }
                        return false;
                    }
                });
            }
            
            return listItemView;
        }
    }
}
