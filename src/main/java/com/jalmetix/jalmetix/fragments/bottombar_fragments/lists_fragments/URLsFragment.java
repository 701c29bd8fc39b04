/*
 * Shows the saved URL contents as a swipeable list, rebuilt from Main.shared().urlContentsList
 * while the screen is visible. refreshList copies each entry with a non-empty URL into
 * _contentList, the same list object the adapter reads, then shows either the list or the no-items
 * view. A Timer started in onResume and stopped in onPause or onDetach posts refreshList to a
 * Handler about once a second, and swiping pauses it so an open delete menu is not snapped shut.
 * Tapping a row previews its URL, the swipe menu deletes it, and each row's star toggles pinning.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class URLsFragment extends FlowItemBaseFragment implements ListDelegate {

    private View _fragmentView = null;
    private SwipeMenuCreator _menuCreator = null;
    private SwipeMenuListView _listView = null;
    private ListAdapter _listAdapter = null;
    private RelativeLayout _noitemsView = null;
    /**
     * Created once in onCreateView and handed to the adapter, so later code must clear and refill
     * this list in place rather than replace it, or the adapter keeps showing the old list.
     */
    private ArrayList<ContentsListItemModel> _contentList = null;

    /**
     * Non-null only while periodic refreshing runs; refreshSchedule's tasks compare against it to
     * tell whether their timer is still the current one.
     */
    private Timer _refreshTimer = null;
    /**
     * Built on the thread that creates the fragment, so refreshList, which touches views, runs on
     * that thread even though the Timer fires on its own background thread.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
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
        // Inflate the layout for this fragment
        _fragmentView = inflater.inflate(R.layout.urls, container, false);

        // No Items View UI
        _noitemsView = _fragmentView.findViewById (R.id.noitemsView);
        TextView noitemsTV = _fragmentView.findViewById(R.id.noitemsLabel);
        noitemsTV.setTypeface(Main.font_Regular);
        noitemsTV.setTextSize(16);


        _listView = (SwipeMenuListView) _fragmentView.findViewById (R.id.listView);
        _menuCreator = new SwipeMenuCreator () {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        JalmetixSDK.getContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // set item width
                deleteItem.setWidth(Base.dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.icon_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        _listView.setMenuCreator(_menuCreator);
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The creator adds exactly one item, so index 0 is the delete button.
                switch (index) {
                    case 0:
                        // delete
                        if (_contentList.get(position) != null && _contentList.get(position).urlContent != null) {
                            _listView.smoothCloseMenu();
                            URLContentsListLogic.removeItemWithURL(_contentList.get(position).urlContent.url);
                        }
                        break;
                }

                // Runs for every menu click so the deleted row disappears at once; restarting the
                // timer resumes the refresh paused when the swipe began.
                refreshList();
                startRefreshTimer();

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // refreshList calls smoothCloseMenu on every tick, so the refresh is stopped here
                // to keep a half-open menu from snapping shut during the swipe. A swipe that leaves
                // the menu shut, the menu's closing or a delete starts it again.
                stopRefreshTimer();
            }

            @Override
            public void onSwipeEnd(int position) {
                // Positions count from the top of the whole list but getChildAt counts visible
                // rows, so the first visible position is subtracted; for example position 7 with
                // position 5 at the top gives child 2.
                View row = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                // Restarts refreshing only when the swipe left the row closed; an open menu stays
                // untouched until onMenuClose restarts it.
                if (!(row instanceof SwipeMenuLayout) || !((SwipeMenuLayout) row).isOpen()) {
                    startRefreshTimer();
                }
            }
        });
        _listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
                startRefreshTimer();
            }
        });

        // Set a listener to be invoked when an item in the list has been clicked.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexed by position because getItemId returns the position and _contentList
                // holds only the filtered rows the adapter shows.
                ContentsListItemModel obj = _contentList.get(position);
                if (obj == null || obj.urlContent == null) {
                    return;
                }
                URLContentsListLogic.previewURLContentsListItem(obj.urlContent.url);
            }
        });

        _contentList = new ArrayList<> ();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);


        refreshList ();

        // Title typefaces
        TextView headerTV = _fragmentView.findViewById(R.id.headerTitle);
        headerTV.setTypeface(Main.font_Semibold);

        return _fragmentView;
    }

    @Override
    public void onResume () {
        // Marks the list screen as current before the base class resumes, and registers this
        // fragment so FlowLogic can call segueToContent on it.
        FlowLogic.shared().setCurrentScreen (FlowLogic.CURRENT_SCREEN_LIST);
        super.onResume();

        FlowLogic.shared().listDelegate = this;

        // Check if app was launched via URL
        if (Main.shared().contentFromURL != null && !Main.shared().contentFromURL.isEmpty()) {
            // A URL the app was opened with is previewed on every resume while Main still holds
            // it.
            URLContentsListLogic.previewURLContentsListItem(Main.shared().contentFromURL);
        }

        // Emptied before the rebuild, then the periodic refresh keeps the list in step with Main.
        _contentList.clear();
        refreshList ();

        startRefreshTimer ();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void refreshList () {
        // Guards calls made before onCreateView, when the views and adapter do not exist yet.
        if (_fragmentView == null) {
            return;
        }
        // Closes any open swipe menu so a row that changes or disappears does not keep a stale
        // delete button; this is why swipes pause the timer.
        _listView.smoothCloseMenu();

        if (Main.shared().listCurrentSidebarItem != null) {
            ((TextView)_fragmentView.findViewById(R.id.headerTitle)).setText(Main.shared().listCurrentSidebarItem.langLabel());
        }
        else {
            ((TextView)_fragmentView.findViewById(R.id.headerTitle)).setText(getResources().getText(R.string.urls_header_title));
        }

        // Iterates over a copy of Main's list, so changes made to it elsewhere during the loop do
        // not affect this pass.
        List<ContentsListItemModel> modelItems = new LinkedList<>(Main.shared().urlContentsList);
        _contentList.clear();
        for (ContentsListItemModel item : modelItems) {
            // Entries without a URL are left out because delete, preview and pin all work by URL.
            if (item.urlContent == null || item.urlContent.url == null || item.urlContent.url.isEmpty()) {
                continue;
            }
            _contentList.add(item);
        }

        if (_contentList.size() > 0) {
            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        }
        else {
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }

        _listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause () {
        super.onPause ();

        stopRefreshTimer ();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        stopRefreshTimer ();
    }

    /**
     * Idempotent: a second call while a timer exists does nothing, so the several listeners that
     * restart refreshing cannot stack timers.
     */
    private synchronized void startRefreshTimer () {
        if (_refreshTimer != null) {
            return;
        }

        _refreshTimer = new Timer ();
        refreshSchedule ();
    }

    /**
     * Schedules one task one second ahead; each task schedules the next through stepRefresh,
     * giving a chain that runs about once per second until the timer is cancelled or replaced.
     */
    private synchronized void refreshSchedule () {
        if (_refreshTimer == null) {
            return;
        }
        // Captured so the task can tell whether stopRefreshTimer or a later start replaced the
        // timer while it waited.
        final Timer timer = _refreshTimer;
        _refreshTimer.schedule (new TimerTask ()
        {
            @Override
            public void run () {
                synchronized (URLsFragment.this) {
                    // A task left over from a cancelled timer ends its chain here.
                    if (_refreshTimer != timer) {
                        return;
                    }
                    stepRefresh ();
                }
            }
        }, 1000);
    }

    private void stepRefresh () {
        // Posts rather than calls refreshList, because this runs on the Timer's thread and views
        // must be changed on the Handler's thread.
        _refreshHandler.post (_refreshRunnable);
        refreshSchedule ();
    }

    /**
     * Cancelling the timer drops its queued tasks, and removing callbacks drops a refreshList
     * already posted but not yet run.
     */
    private synchronized void stopRefreshTimer () {
        if (_refreshTimer != null) {
            _refreshTimer.cancel ();
        }
        _refreshTimer = null;
        _refreshHandler.removeCallbacks (_refreshRunnable);
    }

    @Override
    public void segueToContent () {
        if (WLSConfig.BSKIS_SDK) {
        }
        else {
            FlowLogic.shared().mainActivityDelegate.segueToContent ();
        }
    }

    //
    // List Adapter
    //
    public class ListAdapter extends BaseAdapter {

        /**
         * The same list object as the fragment's _contentList, so changes there appear after
         * notifyDataSetChanged.
         */
        private ArrayList<ContentsListItemModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
            super();

            this._contentItems = contentItems;
            this._context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public ContentsListItemModel getItem(int position) {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {

            // Inflates only when no recycled row is given; every field below is then set for each
            // call, so a recycled row never keeps another item's data.
            if (view == null) {

                LayoutInflater inflater = LayoutInflater.from(_context);

                view = inflater.inflate(R.layout.urls_row, null);
            }

            final ContentsListItemModel item = getItem(position);

            // refreshList only admits items whose urlContent and URL are set, so this is not null
            // here.
            URLContentModel fileContentObj  = item.urlContent;

            TextView titleTV = view.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(14);

            TextView urlTV = view.findViewById(R.id.urlTV);
            urlTV.setTypeface(Main.font_Regular);

            final ImageButton pinButton = view.findViewById(R.id.pinBtn);

            titleTV.setText(fileContentObj.title);
            urlTV.setText(fileContentObj.url);

            // Falls back to the generic URL icon both when no image file is returned and when
            // loading the file fails.
            File imgFile = Main.getURLContentImgFile (fileContentObj);
            if (imgFile == null) {
                Base.setImageDrawableForID (view, R.id.imageView, R.drawable.icon_url);
            }
            else {
                if (!Base.setImageFileForID(view, R.id.imageView, imgFile)) {
                    Base.setImageDrawableForID(view, R.id.imageView, R.drawable.icon_url);
                }
            }

            if (pinButton != null) {
                // Picks the drawable by name, menu_starred when pinned and menu_star otherwise,
                // looking it up in the main activity's package.
                int resID = view.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                pinButton.setImageResource(resID);
                pinButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any event other than a press restores full opacity; the press dims the
                        // star, toggles the pin and redraws the icon from item.isPinned read again
                        // after the toggle.
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            v.setAlpha(1);
                        } else {
                            v.setAlpha(0.5f);

                            URLContentsListLogic.toggleItemPinned (item.urlContent.url);

                            int resID = v.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                            ((ImageButton) v).setImageResource(resID);
                        }
                        // Returns false so the touch is not consumed and the button still handles
                        // it normally.
                        return false;
                    }
                });

                if (pinButton != null) {
                    pinButton.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }
}
