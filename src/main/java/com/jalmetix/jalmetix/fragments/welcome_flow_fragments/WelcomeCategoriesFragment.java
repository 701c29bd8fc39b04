/*
 * Shows the shared category list as a tappable checklist in the welcome flow, where tapping a row
 * toggles that category in Main.shared().selectedCategories. Categories are wrapped in
 * CategoryListItem rows numbered from 1, and the selection list stores those 1-based numbers. Each
 * toggle edits the shared selection, then selectedCategoryChanged re-reads the selected flags into
 * the rows, saves the selection and handles do-not-disturb mode. The next and done buttons both
 * save the device and then go either to the layout screen or straight to loading, depending on a
 * config flag; back returns to the profile screen.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;

import java.util.ArrayList;

public class WelcomeCategoriesFragment extends WelcomeFlowBaseFragment {

    /**
     * Row items shown by _listAdapter; the adapter holds this same list object, so refreshes after
     * setup update its items in place rather than replace it.
     */
    private ArrayList<CategoryListItem> _catsList;
    private ListAdapter _listAdapter;
    private ListView _listView;
    private View _view;

    public static WelcomeCategoriesFragment newInstance() {
        WelcomeCategoriesFragment frag = new WelcomeCategoriesFragment();
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.welcome_categories, container, false);
        setupUI();
        setupUILogic();
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // ----------------------------------------------------------------------
    // Private Functions
    private void setupUILogic() {

        Button nextBtn = (Button) _view.findViewById(R.id.nextBtn);
        // Acts on ACTION_DOWN rather than on release: the press dims the button to half alpha and
        // calls goNext at once, and any other action (move, up, cancel) restores full alpha.
        // Returning false leaves the event to the button's normal handling.
        nextBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                    return false;
                }
                v.setAlpha(0.5f);
                goNext();
                return false;
            }
        });

        Button doneBtn = (Button) _view.findViewById(R.id.doneBtn);
        // Same press handling as nextBtn, also calling goNext, although doneBtn is set to GONE
        // below.
        doneBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                    return false;
                }
                v.setAlpha(0.5f);
                goNext();
                return false;
            }
        });

        Button backBtn = (Button) _view.findViewById(R.id.backBtn);
        backBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                    return false;
                }
                v.setAlpha(0.5f);
                goBack();
                return false;
            }
        });

        doneBtn.setVisibility(View.GONE);

        _listView = (ListView) _view.findViewById(R.id.listView);
        _listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // getItemId returns the position, so id indexes _catsList directly; for example,
                // tapping the third row gives id 2 and the item whose catIdx is 3.
                final CategoryListItem catObj = _catsList.get((int) id);
                if(catObj == null) { return; }
                // The toggle goes by the row's cached flag; both paths end in
                // selectedCategoryChanged, which refreshes the flags and the list.
                if (!catObj.selected) {
                    addSelectedCategory(catObj.catIdx);
                }
                else {
                    removeSelectedCategory(catObj.catIdx);
                }
            }
        });

        // An empty list makes refreshCategories take its build branch; the adapter is created
        // afterwards, so it wraps the list that build produced.
        _catsList = new ArrayList<>();
        refreshCategories();
        _listAdapter = new ListAdapter(getActivity(), _catsList);
        _listView.setAdapter(_listAdapter);
    }

    private void setupUI() {
        ((TextView) _view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView) _view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);
        ((Button) _view.findViewById(R.id.nextBtn)).setTypeface(Main.font_Semibold);

        ((Button) _view.findViewById(R.id.doneBtn)).setTypeface(Main.font_Semibold);
        ((Button) _view.findViewById(R.id.backBtn)).setTypeface(Main.font_Regular);
    }

    /**
     * Saves the device first, then either pushes WelcomeLayoutFragment through the delegate (doing
     * nothing if no delegate is set) or asks the main activity to go to loading; that cast expects
     * mainActivityDelegate to be a MainActivity.
     */
    private void goNext() {
        APILogic.shared().saveDevice();
        if(WLSConfig.BSKHAS_LAYOUTS_LIST_SCREEN) {
            if(delegate != null) {
                delegate.forwardToFragment(new WelcomeLayoutFragment());
            }
        }
        else {
            ((MainActivity) FlowLogic.shared().mainActivityDelegate).forwardToLoading();
        }
    }

    private void goBack() {
        if(delegate != null) {
            delegate.reverseToFragment(new WelcomeProfileFragment());
        }
    }

    private class ListAdapter extends BaseAdapter {
        private ArrayList<CategoryListItem> _contentItems;
        private Context _context;
        public ListAdapter(Context context, ArrayList<CategoryListItem> contentItems) {
            super();
            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public CategoryListItem getItem(int index) {
            return _contentItems.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates categories_row only when view
            // is null; the checkmark is set on every call because a recycled row keeps the
            // previous item's state.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                view = inflater.inflate(R.layout.categories_row, null);
            }
            final CategoryListItem catObj = getItem(i);

            TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(14.0f);

            CategoryModel catModel = catObj.catObj;

            if(catModel == null) {
                return view;
            }

            // Title and image are set only for a non-zero catIdx; items built by refreshCategories
            // are numbered from 1.
            if(catObj.catIdx != 0) {
                titleTV.setText(catModel.langLabel());
                // The helper's Boolean result decides visibility: a failed image load leaves the
                // image slot INVISIBLE, which keeps its space in the row.
                Boolean ret = Base.setImageFileForID(view, R.id.catIV, catModel.imgFile);
                ImageView catIV = view.findViewById(R.id.catIV);
                if (catIV != null) {
                    catIV.setVisibility(ret ? View.VISIBLE : View.INVISIBLE);
                }
            }

            ImageView checkmarkIV = (ImageView) view.findViewById(R.id.checkmark);
            if(catObj.selected) {
                checkmarkIV.setVisibility(View.VISIBLE);
            }
            else {
                checkmarkIV.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Syncs the rows with Main.shared(). With no categories it leaves an empty list; with an empty
     * row list it builds one item per category, numbered from 1; otherwise it only re-reads each
     * item's selected flag, by position, from selectedCategories. For example, categories [A, B,
     * C] with selection [2] give rows 1, 2, 3 with only B checked.
     */
    private void refreshCategories() {
        if(Main.shared().categories == null) {
            _catsList = new ArrayList<>();
            return;
        }
        if(_catsList == null || _catsList.isEmpty()) {
            _catsList = new ArrayList<>();
            int catIdx = 1;
            for (CategoryModel catObj : Main.shared().categories) {
                CategoryListItem catItem = new CategoryListItem();
                catItem.selected = Main.shared().selectedCategories.contains(catIdx);
                catItem.catIdx = catIdx;
                catItem.catObj = catObj;

                _catsList.add(catItem);
                catIdx++;
            }
        }
        else{
            int catIdx = 1;
            for (CategoryModel catObj : Main.shared().categories) {
                // Position catIdx-1 matches the order used when the rows were built, so each
                // existing item lines up with its category.
                CategoryListItem catItem = _catsList.get(catIdx-1);
                catItem.selected = Main.shared().selectedCategories.contains(catIdx);
                _catsList.set(catIdx-1, catItem);
                catIdx++;
            }
        }
        if(_listAdapter != null) {
            _listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One row: selected mirrors whether catIdx is in the shared selection, catIdx is the 1-based
     * position in Main.shared().categories, and catObj is that category.
     */
    private class CategoryListItem {
        public Boolean selected = false;
        public int catIdx = 0;
        public CategoryModel catObj = null;
    }

    /**
     * Builds a fresh list from the shared selection and appends categIdx at the end when it is not
     * already there, then makes it the shared list. For example, [2, 5] plus 3 gives [2, 5, 3]. It
     * is called only for rows whose flag says unselected.
     */
    private void addSelectedCategory(final int categIdx) {
        Boolean isLooped = false;
        if(Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<>();
        }

        int selIndex = 0;
        ArrayList<Integer> tmpAr = new ArrayList<>();
        for (int cat: Main.shared().selectedCategories) {
            if(cat == categIdx) { isLooped = true; break;}
            tmpAr.add(selIndex, cat);
            selIndex++;
        }
        if(!isLooped) {
            tmpAr.add(categIdx);
        }

        Main.shared().selectedCategories = tmpAr;
        selectedCategoryChanged();
    }

    /**
     * Finds the position of the first entry equal to categIdx and removes by that position; the
     * int argument selects remove(int index), not remove(Object). For example, [2, 5, 7] minus 5
     * finds position 1 and leaves [2, 7]. An absent value changes nothing.
     */
    private void removeSelectedCategory(final int categIdx) {
        if(Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<>();
        }

        int selIndex = 0;
        Boolean needDeleting = false;
        for (int cat: Main.shared().selectedCategories) {
            if(cat == categIdx) {
                needDeleting = true;
                break;
            }
            selIndex++;
        }

        if (needDeleting) {
            Main.shared().selectedCategories.remove(selIndex);
        }

        selectedCategoryChanged();
    }

    /**
     * The rows are refreshed from the updated selection first, then the selection is saved offline
     * and do-not-disturb mode is handled.
     */
    private void selectedCategoryChanged() {
        refreshCategories();
        Main.saveOfflineSelectedCategories();
        handleDoNotDisturb();
    }

    private void handleDoNotDisturb() {
        Main.handleDoNotDisturbMode();
    }
}
