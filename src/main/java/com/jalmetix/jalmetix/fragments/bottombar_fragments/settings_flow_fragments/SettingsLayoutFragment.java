/*
 * Shows the layout configurations in Main.shared().layoutConfigs as a list and lets the user pick
 * one. setupUILogic calls refresh to copy the array into _contentsList, then hands that list to
 * the inner adapter. Each row shows a title, an optional subtitle, an image and a checkmark on the
 * row whose ID matches Main.shared().currentLayoutConfigID. A row click stores the chosen config
 * through Main.setCurrentLayoutConfig, asks the bottom bar delegate to redraw, reloads the rows
 * and sends the flow back to its base sidebar item. onCreate and onResume both mark the settings
 * screen as current in FlowLogic.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.settings_flow_fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsLayoutFragment extends FlowItemBaseFragment
{
    //UI handlers
    private View                        _view;

    //Data handlers
    private ListView                    _listView;
    private ArrayList<WLSLayoutConfigModel>  _contentsList;
    private ListAdapter                 _listAdapter;

    public static SettingsLayoutFragment newInstance()
    {
        return new SettingsLayoutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.settings_layout, container, false);
        setupUI();
        setupUILogic();
        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onCreate runs once per instance, so this repeats the mark each time the fragment comes
        // back to the front.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveProfile();
    }

    //User Interface Logic
    private void setupUILogic()
    {
        //list view
        _listView = (ListView)_view.findViewById(R.id.listView);

        //take care of click
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The current config changes first, so the bottom bar refresh and the row reload both
            // see the new choice; only then does the flow leave this screen.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemId returns the position, so id is a plain row index into _contentsList.
                WLSLayoutConfigModel layoutConfig = _contentsList.get((int)id);
                // The list is a copy of the config array, so an empty slot in that array arrives
                // here as null and the click does nothing.
                if(layoutConfig == null)
                    return;

                //set default
                Main.setCurrentLayoutConfig(layoutConfig);

                //update bottombar tab icons and selected item
                if(FlowLogic.shared().bottomBarFragmentDelegate != null)
                    FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar(true);

                //reload
                if(_listAdapter != null)
                    _listAdapter.notifyDataSetChanged();

                //return
                FlowLogic.shared().gotoBaseSidebarItem();
            }
        });

        //contents
        _contentsList = new ArrayList<WLSLayoutConfigModel>();
        // refresh replaces _contentsList with a new list object, so it must run before the adapter
        // is built, because the adapter keeps the list it was given and not the field.
        refresh();

        //setup listadapter
        _listAdapter = new ListAdapter(getActivity(), _contentsList);
        _listView.setAdapter(_listAdapter);
    }

    //User Interface declaration
    private void setupUI()
    {
        ((TextView)_view.findViewById(R.id.titleLabel)).setTypeface(Main.font_Semibold);
        ((TextView)_view.findViewById(R.id.subtitleLabel)).setTypeface(Main.font_Regular);
    }

    //Fill contents
    private void refresh()
    {
        // With no configs loaded, the list stays empty and the adapter shows no rows.
        if(Main.shared().layoutConfigs == null)
        {
            _contentsList = new ArrayList<WLSLayoutConfigModel>();
            return;
        }

        // Copies the array elements into a new growable list, so changes to this list do not touch
        // the array held by Main.
        _contentsList = new ArrayList<WLSLayoutConfigModel>(Arrays.asList(Main.shared().layoutConfigs));
        // On the first call from setupUILogic the adapter does not exist yet, so this reload only
        // takes effect on later calls.
        if(_listAdapter != null)
            _listAdapter.notifyDataSetChanged();
    }

    private void saveProfile()
    {
    }

    /**
     * Adapter over the list passed to its constructor, with positions used as item IDs.
     */
    private class ListAdapter extends BaseAdapter
    {
        private Context                      _context;
        private ArrayList<WLSLayoutConfigModel>   _contentItems;

        public ListAdapter(Context context, ArrayList<WLSLayoutConfigModel> contentList)
        {
            _contentItems   = contentList;
            _context        = context;
        }

        @Override
        public int getCount()
        {
            return _contentItems.size();
        }

        @Override
        public WLSLayoutConfigModel getItem(int position)
        {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The click handler depends on this to index _contentsList with its id argument.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            // Rows are recycled, so every view state below is set on both branches; without that,
            // a reused row would keep the subtitle, image or checkmark of the row it showed
            // before.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(_context).inflate(R.layout.layout_config_row, null);
            }

            //get record
            final WLSLayoutConfigModel rec = getItem(position);

            //select cell stuff
            TextView titleTV = (TextView)convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);

            TextView subtitleTV = (TextView)convertView.findViewById(R.id.subtitleTV);
            subtitleTV.setTypeface(Main.font_Regular);
            subtitleTV.setTextSize(10);

            titleTV.setText(rec.title);
            // A null or empty subtitle hides its view with GONE, so the row closes up around the
            // title.
            if(rec.subtitle != null && rec.subtitle.isEmpty() == false)
            {
                subtitleTV.setText(rec.subtitle);
                subtitleTV.setVisibility(View.VISIBLE);
            }
            else
                subtitleTV.setVisibility(View.GONE);

            //get image
            if(Base.setImageFileForID(convertView, R.id.catIV, rec.imgFile) == false)
            {
                // When Base.setImageFileForID returns false, the image is hidden with INVISIBLE,
                // which keeps its space in the row layout.
                ImageView iv = (ImageView)convertView.findViewById(R.id.catIV);
                if(iv != null)
                    iv.setVisibility(View.INVISIBLE);
            }
            else
            {
                ImageView iv = (ImageView)convertView.findViewById(R.id.catIV);
                if(iv != null)
                    iv.setVisibility(View.VISIBLE);
            }

            //get checkmark
            ImageView iv = (ImageView)convertView.findViewById(R.id.checkmark);
            // Only the row whose ID equals the current layout config ID shows the checkmark; after
            // a click, notifyDataSetChanged redraws the rows so the mark moves to the new choice.
            if(Main.shared().currentLayoutConfigID == rec.ID)
            {
                iv.setVisibility(View.VISIBLE);
            }
            else
                iv.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }
}
