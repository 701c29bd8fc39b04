/*
 * Builds a navigation drawer that lists the sidebar items from Main.shared().sidebarItems,
 * filtered by which modules the app has, and adds an info button and a settings button. List rows
 * and the settings button end in selectItem, which hands an action ID to FlowLogic's main activity
 * delegate. The info button and link items end in gotoLabeledContent, which previews labeled
 * content and then switches the activity's content. onCreateView must run before onResume, because
 * onResume reads _drawerView and refreshContents fills the list the adapter was built on. onOpen
 * and onClose toggle _active and Main's isSidebarOpen flag, and _active gates only the two
 * buttons, not list clicks.
 */
package com.jalmetix.jalmetix._dep;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

import java.util.ArrayList;

public class _deprecated_SidebarFragment extends Fragment {
    /**
     * Root of the inflated sidebar layout. It is set in onCreateView and read by onResume and
     * onDestroyView.
     */
    public View _drawerView;
    /**
     * The adapter holds this same list instance, so refreshContents changes it in place and then
     * notifies the adapter instead of building a new list.
     */
    private ArrayList<SidebarItemModel> _contentsList;
    private ListAdapter _listAdapter;
    private ListView _listView;

    /**
     * True only between onOpen and onClose; while it is false the info and settings buttons ignore
     * taps.
     */
    private Boolean _active = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On creation the delegate is asked to show the stored current sidebar item, but not while
        // an orientation change is in progress, so rotating the screen does not navigate again.
        if (FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_NONE) {
            selectItem(FlowLogic.shared().sidebarCurrentItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Clears every child of the drawer's parent, the drawer view included, so the old view is
        // left unattached once this fragment's view is destroyed.
        if (_drawerView != null) {
            ViewGroup parent = (ViewGroup) _drawerView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming clears the current process, so Main no longer holds the content that was last
        // selected.
        Main.shared().currentProcess = null;

        // The info button is shown only when Main holds labeled content named app_info_content,
        // which is the label the button opens.
        if (Main.findLabeledContentWithLabel("app_info_content") == null) {
            ((ImageButton) _drawerView.findViewById(R.id.infoContentBtn)).setVisibility(View.GONE);
        }
        else {
            ((ImageButton) _drawerView.findViewById(R.id.infoContentBtn)).setVisibility(View.VISIBLE);
        }

        // The list is filled only when Main has sidebar items and the local list is still empty,
        // so later changes to Main's items are not picked up while the list has entries.
        if (Main.shared().sidebarItems != null && Main.shared().sidebarItems.length > 0 && (_contentsList == null || _contentsList.isEmpty())) {
            refreshContents();
        }
    }

    /**
     * Called when the drawer opens: it resets the profile-preview back flag, marks the drawer
     * active and hides the soft keyboard. getCurrentFocus() returns null when nothing has focus;
     * that exception, like any other here, is swallowed, so opening the drawer never fails.
     */
    public void onOpen() {
        FlowLogic.shared().backFromProfilePreview = false;
        
        _active = true;
        Main.shared().isSidebarOpen = true;
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e){};

    }

    /**
     * Counterpart of onOpen; after this call the info and settings buttons do nothing until the
     * drawer opens again.
     */
    public void onClose() {
        _active = false;
        Main.shared().isSidebarOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        _drawerView = inflater.inflate(R.layout.sidebar, container, false);

        // İncele Butonu
        ImageButton btn = (ImageButton) _drawerView.findViewById(R.id.infoContentBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_active) {
                    gotoLabeledContent("app_info_content");
                }
            }
        });

        // Ayarlar Butonu
        btn = (ImageButton) _drawerView.findViewById(R.id.settingsImgBtn);
        // Settings goes straight to action ID 9, the same ID that a settings item in the list
        // sends through gotoSidebarItemAction.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_active) {
                    selectItem(9);
                }
            }
        });

        _listView = (ListView) _drawerView.findViewById(R.id.listView);
        _listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter's getItemId returns the position, so id indexes _contentsList
                // directly; for example, the third row has id 2 and reads _contentsList.get(2).
                SidebarItemModel itemModel = _contentsList.get((int) id);
                if (itemModel == null) {
                    return;
                }
                
                Main.shared().currentProcess = null;
                // Positive action IDs navigate and record the clicked item on Main. Separator rows
                // (action 0 or -1) and other non-positive IDs only clear the current label and
                // item.
                if (itemModel.actionID > 0) {
                    Main.shared().listCurrentSidebarItem = itemModel;
                    gotoSidebarItemAction(itemModel.actionID, itemModel.actionParam);
                }
                else {
                    Main.shared().listCurrentContentsLabel = "";
                    Main.shared().listCurrentSidebarItem = null;
                }
            }
        });

        // Starts empty; onResume fills it through refreshContents once this view exists.
        _contentsList = new ArrayList<SidebarItemModel>();
        _listAdapter = new ListAdapter(getActivity(), _contentsList);
        _listView.setAdapter(_listAdapter);

        TextView verTF = (TextView) _drawerView.findViewById(R.id.ver_info);
        verTF.setTypeface(Main.font_Regular);
        verTF.setText("v7.6.1");

        return _drawerView;
    }


    /**
     * Maps a list item's action ID to navigation. IDs 1 to 9 and 12 pass unchanged to selectItem,
     * 10 opens the labeled content named by actionParam, and 11 stores actionParam as the current
     * contents label before selecting 11. Only IDs above 0 reach this method, so the default
     * branch handles IDs above 12.
     */
    private void gotoSidebarItemAction(int action,String actionParam) {
        switch (action) {

            case 1: // Yakınımdaki İçerikler
                selectItem(action);
                break;

            case 2:// Haritalar
                selectItem(action);
                break;

            case 3:// Mesaj Kutusu/Teklifler
                selectItem(action);
                break;

            case 4:// Sabitlenenler
                selectItem(action);
                break;

            case 5:// Sadakat Kartı
                selectItem(action);
                break;

            case 6:// Yakındaki URL'ler
                selectItem(action);
                break;

            case 7:// Yakındaki Kişiler
                selectItem(action);
                break;

            case 8:// Kart Oku
                selectItem(action);
                break;

            case 9:// Ayarlar
                selectItem(action);
                break;

            case 10:// Link
                // A null or empty parameter makes the link item do nothing.
                if (actionParam != null && !actionParam.isEmpty())
                    gotoLabeledContent(actionParam);
                break;

            case 11:// Etiketli İçerik
                if (actionParam != null && !actionParam.isEmpty()) {
                    // The label is set on Main before selectItem runs; with no label, nothing is
                    // selected.
                    Main.shared().listCurrentContentsLabel = actionParam;
                    selectItem(action);
                }
                break;
                
            case 12:
                selectItem(action);
                break;

            default:// DİĞER
                Main.shared().listCurrentContentsLabel = "";
                Main.shared().listCurrentSidebarItem = null;
                break;
        }
    }

    /**
     * Yan menü içeriklerinin listesini yeniler.
     */
    private void refreshContents() {
        // Rebuilds the list from Main.shared().sidebarItems, dropping null entries and items whose
        // module is absent. Actions 2 and 12 need g_map or indoor_maps, 5 needs loyalty, 6 needs
        // physical_web, 7 needs events and 8 needs barcode. For example, an item with action 7 in
        // an app without the events module never reaches the list.
        _contentsList.clear();

        if (Main.shared().sidebarItems != null) {
            for (SidebarItemModel item : Main.shared().sidebarItems) {
                if (item == null) {
                    continue;
                }
                if (item.actionID == 12 && !Main.hasModule("g_map") && !Main.hasModule("indoor_maps")) {
                    continue;
                }
                if (item.actionID == 2 && !Main.hasModule("g_map") && !Main.hasModule("indoor_maps")) {
                    continue;
                }
                if (item.actionID == 5 && !Main.hasModule("loyalty")) {
                    continue;
                }
                if (item.actionID == 6 && !Main.hasModule("physical_web")) {
                    continue;
                }
                if (item.actionID == 7 && !Main.hasModule("events")) {
                    continue;
                }
                if (item.actionID == 8 && !Main.hasModule("barcode")) {
                    continue;
                }

                _contentsList.add(item);
            }
        }

        // The adapter wraps this same list, so a change notification is enough to redraw the rows.
        if (_listAdapter != null) {
            _listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Gerekli menu elemanını active yapar.
     */
    private void selectItem(int position) {
        // Despite the parameter name, the value is an action ID, passed on to the delegate's
        // selectMenuItem; when no delegate is registered, the request is dropped.
        if (FlowLogic.shared().mainActivityDelegate != null) {
            FlowLogic.shared().mainActivityDelegate.selectMenuItem(position);  
        }
    }
    
    /**
     * Etiketli içeriği açar.
     */
    private void gotoLabeledContent(String label) {
        // With the SDK build flag set, labeled content is never opened from the sidebar.
        if(WLSConfig.BSKIS_SDK) {
            return;
        }
        
        // Content switches only when Main reports that the preview succeeded. The delegate is cast
        // to MainActivity, so it must be that activity at this point.
        if (Main.previewLabeledContentWithLabel(label)) {
            ((MainActivity)FlowLogic.shared().mainActivityDelegate).switchContent();
        }
    }

    /**
     * Yan Menü ikon numarasından drawable ID sini döndürür, bilinmeyen ikonlar için 0.
     */
    private int getSidebarItemIcon(int icon) {
        // Icon 0 maps to an empty drawable, not to 0. Every number from -8 to 24 has a case, so
        // only numbers outside that range return 0, which getView treats as having no icon.
        switch (icon) {
            case -8:
                return R.drawable.menu_forth;
            case -7:
                return R.drawable.menu_back;
            case -6:
                return R.drawable.menu_refresh;
            case -5:
                return R.drawable.menu_starred;
            case -4:
                return R.drawable.menu_star;
            case -3:
                return R.drawable.menu_remove;
            case -2:
                return R.drawable.menu_share;
            case -1:
            case 11:
                return R.drawable.menu_dots;
            case 0:
                return R.drawable.menu_empty;
            case 1:
                return R.drawable.menu_nearby;
            case 2:
                return R.drawable.menu_map;
            case 3:
                return R.drawable.menu_offers;
            case 4:
                return R.drawable.menu_pinned;
            case 5:
                return R.drawable.menu_loyalty;
            case 6:
                return R.drawable.menu_urls;
            case 7:
                return R.drawable.menu_contacts;
            case 8:
                return R.drawable.menu_barcode;
            case 9:
                return R.drawable.menu_settings;
            case 10:
                return R.drawable.menu_call;
            case 12:
                return R.drawable.menu_email;
            case 13:
                return R.drawable.menu_facebook;
            case 14:
                return R.drawable.menu_gift;
            case 15:
                return R.drawable.menu_house;
            case 16:
                return R.drawable.menu_question;
            case 17:
                return R.drawable.menu_shield;
            case 18:
                return R.drawable.menu_shop;
            case 19:
                return R.drawable.menu_talk;
            case 20:
                return R.drawable.menu_video;
            case 21:
                return R.drawable.menu_content;
            case 22:
                return R.drawable.menu_page;
            case 23:
                return R.drawable.menu_page2;
            case 24:
                return R.drawable.menu_account;
        }

        return 0;
    }

    /**
     * Yan Menü Liste adapteri
     */
    public class ListAdapter extends BaseAdapter {
        /**
         * Refers to the fragment's _contentsList, so additions there appear after
         * notifyDataSetChanged.
         */
        private ArrayList<SidebarItemModel> _contentItems;

        private Context _context;

        public ListAdapter(Context context, ArrayList<SidebarItemModel> contentItems) {

            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public SidebarItemModel getItem(int position) {
            return _contentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, and the fragment's click listener relies on this to
            // index its list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SidebarItemModel itemModel = getItem(position);

            // Two row layouts share one recycling pool: rows with action 0 or -1 use the separator
            // layout, and all others use the item layout. A recycled view is reused only if it
            // contains the ID found in the needed layout (dividerIV or titleTV); otherwise a new
            // row is inflated.
            if (itemModel.actionID == 0 || itemModel.actionID == -1) {

                if (view == null || view.findViewById(R.id.dividerIV) == null) {
                    view = LayoutInflater.from(_context).inflate(R.layout.sidebar_item_separator_row, null);
                }

                if (view != null) {

                    // Action -1 shows the divider line, while action 0 keeps the row's space but
                    // hides the line.
                    if (itemModel.actionID == -1) {
                        ((View) view.findViewById(R.id.dividerIV)).setVisibility(View.VISIBLE);
                    }
                    else {
                        ((View) view.findViewById(R.id.dividerIV)).setVisibility(View.INVISIBLE);
                    }
                }

            }
            else {


                if (view == null || view.findViewById(R.id.titleTV) == null) {
                    view = LayoutInflater.from(_context).inflate(R.layout.sidebar_item_row, null);
                }

                // Title
                TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
                titleTV.setTypeface(Main.font_Regular);
                titleTV.setText(itemModel.langLabel());

                // Icon
                int drawableID = getSidebarItemIcon(itemModel.iconID);

                // The image is hidden for unknown icon numbers but still keeps its space in the
                // row.
                if (drawableID == 0) {
                    view.findViewById(R.id.imageIV).setVisibility(View.INVISIBLE);
                }
                else {
                    view.findViewById(R.id.imageIV).setVisibility(View.VISIBLE);
                    Base.setImageDrawableForID(view, R.id.imageIV, drawableID);
                }
            }

            return view;

        }

    }
}
