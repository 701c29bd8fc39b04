/*
 * Shows the current content's dataArray as a list of rows with time, title, subtitle and image.
 * Tapping a row builds a process for that row's target campaign spot and shows it as the new
 * current content. setupThemeUI creates a new list and adapter on each call, and refreshList
 * copies dataArray into that list. Because the adapter holds the same list object,
 * notifyDataSetChanged makes the copy visible. refreshContent does nothing, so the list only
 * changes when setupThemeUI runs again.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;

public class ThemeFragment_7_1 extends ThemeFragmentBase {

    @Override
    public String layoutThemeID() {
        return "7_1";
    }

    @Override
    public void refreshContent() {
    }

    private SwipeMenuListView _listView;
    private ArrayList<ContentsDataArrayItem> _contentList;
    private ListAdapter _listAdapter;

    @Override
    public void setupThemeUI(View mainView) {

        if (Main.shared().currentProcess == null) return;
        if (Main.shared().currentProcess.content == null) return;

        _listView = (SwipeMenuListView) mainView.findViewById(R.id.listView);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index is used directly as the list index. The item is fetched, and its
                // spot logged, before the null checks on the next line.
                ContentsDataArrayItem dataItem = _contentList.get(i);
                DebugLog.d("targetCampaignSpot: " + dataItem.targetCampaignSpot);
                // Rows without a target spot, or whose spot has no content, are ignored.
                if (dataItem == null || dataItem.targetCampaignSpot == null || dataItem.targetCampaignSpot.content == null) return;
                CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(dataItem.targetCampaignSpot, true, false, false);
                DebugLog.d("process.event.ID " + process.event.ID);

                // Saves the current process as the parent before showUserContent switches to the
                // new one.
                Main.shared().parentProcess = Main.shared().currentProcess;
                int _nextScreen = 6;
                FlowLogic.shared().setCurrentScreen(_nextScreen);
                ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                    FlowLogic.shared().bottomBarFragmentDelegate.refreshBottomBar(true);
                }
            }
        });

        // Created after the click listener is attached. The listener reads the field when a click
        // happens, so it sees this list.
        _contentList = new ArrayList<ContentsDataArrayItem>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        this.refreshList();
    }

    private void refreshList() {
        // Cleared first, so a missing language or dataArray leaves the list empty instead of
        // keeping stale rows.
        _contentList.clear();

        final ContentLangModel cLang = Main.shared().currentProcess.content.contentLang();
        if (cLang == null) return;

        if (cLang.dataArray == null) { return; }

        _contentList.addAll(cLang.dataArray);
        _listAdapter.notifyDataSetChanged();
    }

    public class ListAdapter extends BaseAdapter {

        private Context _context;
        private ArrayList<ContentsDataArrayItem> _contentItems;

        /**
         * Keeps the caller's list object itself, so changes made through refreshList show up in
         * getCount and getView.
         */
        public ListAdapter(Context context, ArrayList<ContentsDataArrayItem> _contentItems) {
            this._contentItems = _contentItems;
            this._context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public ContentsDataArrayItem getItem(int position) {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as IDs, so an ID identifies a row only until the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows are reused, so every text, colour, image and mask below is set on each
            // call to avoid carrying over values from a previous row.
            if (convertView == null) {
                view = LayoutInflater.from(_context).inflate(R.layout.agenda_list_row, null);
            } else {
                view = convertView;
            }

            final ContentsDataArrayItem item = (ContentsDataArrayItem) getItem(position);

            TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
            TextView subtitleTV = (TextView) view.findViewById(R.id.subtitleTV);
            TextView timeTV = (TextView) view.findViewById(R.id.timeTV);

            timeTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

            titleTV.setTypeface(Main.font_Black);
            titleTV.setTextSize(21f);
            subtitleTV.setTypeface(Main.font_Regular);
            subtitleTV.setTextSize(15f);

            timeTV.setTypeface(Main.font_Regular);
            timeTV.setTextSize(15f);

            ImageView maskIV = (ImageView) view.findViewById(R.id.maskIV);

            if (item.event != null) {
                // Formats the event start with the pattern HH:mm, in 24-hour time, so 2:05 pm
                // shows as 14:05.
                timeTV.setText(Base.formatDate(item.event.startDTM, "HH:mm"));
                titleTV.setText(item.event.title);
                subtitleTV.setText(item.event.subtitle);
            } else {
                timeTV.setText("");
                titleTV.setText("");
                subtitleTV.setText("");
            }

            // The mask overlay shows only over a real image. When the file is missing or fails to
            // set, the row falls back to the placeholder with no mask.
            if (item.imgFile != null && Base.setImageFileForID(view, R.id.imageView, item.imgFile)) {
                maskIV.setVisibility(View.VISIBLE);
            } else {
                Base.setImageDrawableForID(view, R.id.imageView, R.drawable.agenda_list_no_image);
                maskIV.setVisibility(View.INVISIBLE);
            }

            return view;
        }

    }
}
