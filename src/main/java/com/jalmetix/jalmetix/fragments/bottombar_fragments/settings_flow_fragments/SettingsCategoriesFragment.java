/*
 * Settings screen that lists the categories from Main.shared().categories with a checkmark on each
 * selected one, plus Select All and a Do Not Disturb switch. Selection is kept in
 * Main.shared().selectedCategories as 1-based category indices; every change goes through
 * selectedCategoryChanged, which rebuilds the row states, saves the selection offline and syncs
 * the Do Not Disturb controls. The device profile is sent through APILogic each time the screen
 * pauses. setupUI and setupUILogic run from onCreateView, so _view must be set before them.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

public class SettingsCategoriesFragment extends FlowItemBaseFragment {
    private View      _view = null;
    private ListView  _listView = null;
    private ArrayList<CategoryListItem> _catsList = null;
    private ListAdapter _listAdapter = null;

    public static SettingsCategoriesFragment newInstance() {
        SettingsCategoriesFragment fragment = new SettingsCategoriesFragment();
        return fragment;
    }

    public SettingsCategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.settings_categories, container, false);

        setupUI ();
        setupUILogic ();

        return _view;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in both onCreate and onResume so the screen is marked current on creation and on
        // every return to it.
        FlowLogic.shared().setCurrentScreen (FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onResume () {
        super.onResume ();
        FlowLogic.shared().setCurrentScreen (FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onPause () {
        super.onPause ();

        // Save Settings
        saveProfile ();
    }

    private void setupUILogic () {
        // Setup ListView
        _listView = _view.findViewById(R.id.listView);
        // Set a listener to be invoked when an item in the list has been clicked.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id equals the position, because getItemId returns the position.
                CategoryListItem item = _catsList.get((int)id);
                if (item == null) {
                    return;
                }

                // Tapping a row flips its selection; the checkmark changes after
                // selectedCategoryChanged refreshes the list.
                if (!item.selected) {
                    addSelectedCategory (item.catIdx);
                }
                else {
                    removeSelectedCategory (item.catIdx);
                }
            }
        });
        _catsList = new ArrayList<>();
        // Fills the list before the adapter is created; with _listAdapter still null,
        // refreshCategories skips the notify.
        refreshCategories ();
        _listAdapter = new ListAdapter(getActivity(), _catsList);
        _listView.setAdapter(_listAdapter);

        // Select All Button
        HighlightButton selectAllBtn = _view.findViewById(R.id.selectAllBtn);
        selectAllBtn.setTypeface(Main.font_Regular);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectAllCategories ();
            }
        });

        // Select None Button (toggles Do Not Disturb)
        HighlightButton selectNoneBtn = _view.findViewById(R.id.selectNoneBtn);
        selectNoneBtn.setTypeface(Main.font_Regular);
        selectNoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dontDisturbToggle ();
            }
        });

        // DND Switch
        SwitchButton dndSwitch = _view.findViewById(R.id.dontDisturbSwitch);
        dndSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dontDisturbToggle ();
            }
        });
        // Sets the initial switch state and button color from the saved mode.
        handleDoNotDisturb ();
    }

    private void setupUI () {
        // Title Typefaces
        TextView titleLabel = _view.findViewById(R.id.titleLabel);
        titleLabel.setTypeface(Main.font_Semibold);
        TextView subtitleLabel = _view.findViewById(R.id.subtitleLabel);
        subtitleLabel.setTypeface(Main.font_Regular);
    }

    private void saveProfile () {
        APILogic.shared().saveDevice ();
    }

    /**
     * On the first call builds one row per category with catIdx counting from 1; later calls keep
     * the rows and only update selected. For example categories A, B, C with selection [2] give
     * rows 1, 2, 3 with only B checked.
     */
    private void refreshCategories () {

        if (Main.shared().categories == null) {
            _catsList = new ArrayList<>();
            return;
        }

        // Check if categories list exists
        if (_catsList == null || _catsList.isEmpty()) {
            // Generate Categories List
            _catsList = new ArrayList<>();
            // Category indices start at 1, matching the numbers stored in selectedCategories and
            // the 1 to count range used by Select All.
            int i = 1;
            for (CategoryModel catObj : Main.shared().categories) {
                CategoryListItem item = new CategoryListItem();
                item.selected = Main.shared().selectedCategories.contains(i);
                item.catIdx = i;
                item.catObj = catObj;
                _catsList.add(item);
                i ++;
            }
        }
        else {
            // Categories list exists, just update selection
            int i = 1;
            for (CategoryModel catObj : Main.shared().categories) {
                // Reuses rows by position, assuming the category list has the same order and
                // length as when the rows were built.
                CategoryListItem item = _catsList.get(i-1);
                item.selected = Main.shared().selectedCategories.contains(i);
                _catsList.set(i-1, item);
                i ++;
            }
        }

        if (_listAdapter != null) {
            _listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection with every index from 1 up to Main.selectedCategoriesCount().
     */
    private void selectAllCategories () {
        Main.shared().selectedCategories = new ArrayList<>();
        for (int i=1; i<=Main.selectedCategoriesCount(); i++) {
            Main.shared().selectedCategories.add(i);
        }
        selectedCategoryChanged ();
    }

    private void selectNoneCategories () {
        Main.shared().selectedCategories = new ArrayList<>();
        refreshCategories ();
    }

    private void addSelectedCategory (int catIdx) {
        Boolean found = false;
        int i = 0;

        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<>();
        }

        // When catIdx is not yet selected, the loop copies every current entry in order and catIdx
        // is appended after them.
        ArrayList<Integer> catsList = new ArrayList<>();
        for (Integer catidx : Main.shared().selectedCategories) {
            if (catidx == catIdx) {
                found = true;
                break;
            }
            catsList.add(i, catidx);
            i ++;
        }
        if (!found) {
            catsList.add(catIdx);
        }
        // Stores a new list instead of changing the current one in place.
        Main.shared().selectedCategories = catsList;

        selectedCategoryChanged ();
    }

    private void removeSelectedCategory (int catIdx) {
        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<>();
        }
        Boolean found = false;
        int i = 0;
        // Finds the position of catIdx so remove(int) deletes by position; an index that is not
        // selected leaves the list as it is.
        for (Integer catidx : Main.shared().selectedCategories) {
            if (catidx == catIdx) {
                found = true;
                break;
            }
            i ++;
        }
        if (found) {
            Main.shared().selectedCategories.remove(i);
        }
        selectedCategoryChanged ();
    }

    private void dontDisturbToggle () {

        // Flips the stored flag from the mode Main reports; both the Select None button and the
        // switch call this.
        if (Main.isDontDisturbMode ()) {
            Main.shared().doNotDisturb = false;
        }
        else {
            Main.shared().doNotDisturb = true;
        }

        selectedCategoryChanged();
    }

    private void selectedCategoryChanged () {
        // Order matters: rows are updated first, then the selection is saved, then the Do Not
        // Disturb controls and mode are applied.
        refreshCategories ();
        Main.saveOfflineSelectedCategories ();
        handleDoNotDisturb ();
    }

    private void handleDoNotDisturb () {
        // Keeps the switch and the Select None label color in step with the mode, then lets Main
        // apply it.
        if (Main.isDontDisturbMode ()) {
            ((SwitchButton)_view.findViewById(R.id.dontDisturbSwitch)).setChecked(true);
            ((Button)_view.findViewById(R.id.selectNoneBtn)).setTextColor(Color.parseColor(WLSConfig.BSKBASE_COLOR));
        }
        else {
            ((SwitchButton)_view.findViewById(R.id.dontDisturbSwitch)).setChecked(false);
            ((Button)_view.findViewById(R.id.selectNoneBtn)).setTextColor(Color.parseColor("#AAAAAA"));
        }

        Main.handleDoNotDisturbMode ();
    }

    //
    // List Adapter
    //
    private class ListAdapter extends BaseAdapter {

        private ArrayList<CategoryListItem> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<CategoryListItem> contentItems) {
            super();

            this._contentItems = contentItems;
            this._context = context;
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
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                view = inflater.inflate(R.layout.categories_row, null);
            }

            final CategoryListItem item = getItem(position);

            TextView titleTV = view.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(14);

            CategoryModel catObj = item.catObj;

            // Rows without a category are returned as they are, which keeps a recycled row's old
            // title and checkmark.
            if (catObj == null) {
                return view;
            }

            // Every row built by refreshCategories has catIdx of 1 or more, so the title and icon
            // are always set for those rows.
            if (item.catIdx != 0) {
                titleTV.setText (catObj.langLabel());

                // Hides the icon when its image file cannot be loaded, so a recycled row does not
                // show another category's icon.
                if (!Base.setImageFileForID(view, R.id.catIV, catObj.imgFile)) {
                    ImageView tmpIV = view.findViewById(R.id.catIV);
                    if (tmpIV != null) {
                        tmpIV.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ImageView tmpIV = view.findViewById(R.id.catIV);
                    if (tmpIV != null) {
                        tmpIV.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Set for both states so a recycled row never keeps a stale checkmark.
            ImageView checkIV = view.findViewById(R.id.checkmark);
            if (item.selected) {
                checkIV.setVisibility(View.VISIBLE);
            }
            else {
                checkIV.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * One row of the category list: the 1-based index matching selectedCategories, the category
     * shown, and whether it is currently selected.
     */
    private class CategoryListItem {
        public Boolean     selected          = false;
        public int        catIdx             = 0;
        public CategoryModel catObj         = null;
    }
}
