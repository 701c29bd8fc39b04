/*
 * Shows the layout configurations from Main.shared().layoutConfigs as a selectable list, with a
 * checkmark on the row whose ID matches Main.shared().currentLayoutConfigID. From here the user
 * goes forward to the loading screen or back to the categories page. onCreateView inflates the
 * view and applies fonts. It then wires the buttons and the list, copies the configs into
 * _contentsList and binds the inner adapter to that same list object. Tapping a row stores that
 * config through Main.setCurrentLayoutConfig and redraws the list so the checkmark moves to it.
 */
package com.jalmetix.jalmetix.fragments.welcome_flow_fragments;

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
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Welcome layout configuration fragment
 */
public class WelcomeLayoutFragment extends WelcomeFlowBaseFragment {
    private ListView _listView;
    private ListAdapter _listAdapter;
    private ArrayList<WLSLayoutConfigModel> _contentsList;

    /**
     * Root view from onCreateView; every findViewById in setupUI and setupUILogic goes through it,
     * so both must run after inflation.
     */
    private View _view;

    public static WelcomeLayoutFragment newInstance() {
        WelcomeLayoutFragment fragment = new WelcomeLayoutFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this._view = inflater.inflate(R.layout.welcome_layout, container, false);

        setupUI();
        setupUILogic();

        return this._view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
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

    private void setupUILogic() {
        ((Button) this._view.findViewById(R.id.nextBtn)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                // Dims the button and navigates as soon as the finger goes down, not on release;
                // any other action (move, up, cancel) restores full opacity. Returning false
                // leaves the event unconsumed for the button's own handling.
                if(arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    arg0.setAlpha(1f);
                } else {
                    arg0.setAlpha(0.5f);
                    goNext();
                }
                return false;
            }
        });

        ((Button) this._view.findViewById(R.id.backBtn)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View arg0, final MotionEvent arg1) {
                if(arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    arg0.setAlpha(1f);
                } else {
                    arg0.setAlpha(0.5f);
                    goBack();
                }
                return false;
            }
        });

        this._listView = (ListView) this._view.findViewById(R.id.listView);

        this._listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id equals the row position because getItemId returns i, so it indexes
                // _contentsList directly; the field is read at click time and is the same list the
                // adapter shows.
                WLSLayoutConfigModel content = (WLSLayoutConfigModel)_contentsList.get((int) id);
                if (content == null) return;

                Main.setCurrentLayoutConfig(content);
                // Redrawing re-runs getView for the visible rows, which re-evaluates the checkmark
                // against the newly stored config.
                if (_listAdapter != null) _listAdapter.notifyDataSetChanged();
            }
        });

        // refresh replaces _contentsList, and the adapter is created only afterwards, so the
        // adapter and the click listener share one list. _listAdapter is still null here, so
        // refresh skips its notify.
        this._contentsList = new ArrayList<>();
        this.refresh();
        this._listAdapter = new ListAdapter(this.getActivity(), this._contentsList);
        this._listView.setAdapter(this._listAdapter);
    }

    private void setupUI() {
        ((TextView) this._view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView) this._view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);
        ((Button) this._view.findViewById(R.id.nextBtn)).setTypeface(Main.font_Semibold);
        ((Button) this._view.findViewById(R.id.backBtn)).setTypeface(Main.font_Regular);
    }

    //Go to loading screen
    private void goNext() {

        // The delegate is cast to MainActivity; a delegate of another type throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity)FlowLogic.shared().mainActivityDelegate;

        mainActivity.forwardToLoading();
    }

    private void goBack() {
        //Go back to categories page
        if(this.delegate != null) {
            // Does nothing when no delegate has been set.
            this.delegate.reverseToFragment(new WelcomeCategoriesFragment());
        }
    }

    private void refresh() {
        // Missing configs give an empty list, so the screen shows no rows.
        if(Main.shared().layoutConfigs == null)  {
            this._contentsList = new ArrayList<>();
            return;
        }

        // Copies the array's references into a new list, so later changes to the array itself do
        // not change the rows; the model objects are shared.
        this._contentsList = new ArrayList<>(Arrays.asList(Main.shared().layoutConfigs));

        if(this._listAdapter != null)  {
            this._listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ListAdapter
     */
    private class ListAdapter extends BaseAdapter {
        /**
         * Holds the list reference passed in, not a copy, so row count and contents follow that
         * list.
         */
        private ArrayList<WLSLayoutConfigModel> _contentItems;
        private Context _context;
        public ListAdapter(final Context context, final ArrayList<WLSLayoutConfigModel> contentItems) {
            this._contentItems = contentItems;
            this._context = context;
        }
        @Override
        public int getCount() {
            return _contentItems.size();
        }
        @Override
        public WLSLayoutConfigModel getItem(final int i) {
            return _contentItems.get(i);
        }
        @Override
        public long getItemId(final int i) {
            // Position doubles as id; onItemClick relies on this to look the model up.
            return i;
        }
        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            //If not recycled, inflate from layout
            if (view == null) {
                view = LayoutInflater.from(this._context).inflate(R.layout.layout_config_row, null);
            }

            final WLSLayoutConfigModel layoutConfig = this.getItem(i);

            TextView title = (TextView) view.findViewById(R.id.titleTV);
            title.setTypeface(Main.font_Regular);
            title.setTextSize(16);

            TextView subtitle = (TextView) view.findViewById(R.id.subtitleTV);
            subtitle.setTypeface(Main.font_Regular);
            subtitle.setTextSize(10);

            title.setText(layoutConfig.title);
            // A null or empty subtitle is hidden with GONE, so the row takes no space for it.
            if (layoutConfig.subtitle != null && !layoutConfig.subtitle.isEmpty() ) {
                subtitle.setText(layoutConfig.subtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            // If Base.setImageFileForID reports failure the image is made INVISIBLE, which keeps
            // its space so rows stay aligned; otherwise it is shown, undoing a hide left on a
            // recycled row.
            if(!Base.setImageFileForID(view, R.id.catIV, layoutConfig.imgFile)) {
                ImageView imageView = (ImageView) view.findViewById(R.id.catIV);
                if(imageView != null) imageView.setVisibility(View.INVISIBLE);
            } else {
                ImageView imageView = (ImageView) view.findViewById(R.id.catIV);
                if(imageView != null) imageView.setVisibility(View.VISIBLE);
            }


             ImageView checkmark = (ImageView) view.findViewById(R.id.checkmark);
             // Only the row whose ID matches the current layout ID shows the checkmark; every
             // other row is set INVISIBLE, which also clears it on recycled rows.
             if(Main.shared().currentLayoutConfigID == layoutConfig.ID) {
                 checkmark.setVisibility(View.VISIBLE);
             } else {
                 checkmark.setVisibility(View.INVISIBLE);
             }

            return view;
        }
    }
}
