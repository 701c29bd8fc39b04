/*
 * Shows the app's content list as a drill-down that, depending on the WLSConfig flags, steps from
 * categories to towns to venues to the offers themselves, with swipe-to-delete, pinning and a text
 * search. The current level is kept in shared state on Main (listCurrentCat, listCurrentTown,
 * listCurrentUser). Item taps fill those fields in one at a time, goBack clears them in reverse
 * order, and every change ends in refreshList, which rebuilds the header and the shared
 * _contentList that ListAdapter draws. While the fragment is resumed, a Timer posts refreshList to
 * the main Handler once per second. The timer is held while a row's delete menu may be open.
 */
package com.jalmetix.jalmetix.fragments.bottombar_fragments.lists_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as FlowLogic's listDelegate in onResume, so segueToContent calls from the flow logic
 * land here.
 */
public class AllOffersFragment extends FlowItemBaseFragment implements ListDelegate {

    /**
     * Root of the inflated layout; refreshList returns early while it is null, so timer ticks
     * before onCreateView do nothing.
     */
    private View _fragmentView;
    private ImageButton _backBtn,_dirBtn,_searchBtn,_infoBtn;
    private ListAdapter _listAdapter;
    /**
     * Shared with ListAdapter by reference, so refreshList only clears and refills this list and
     * then calls notifyDataSetChanged; it must never assign a new list here.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private SwipeMenuCreator _menuCreator;
    private SwipeMenuListView _listView;
    private RelativeLayout _searchView,_noitemsView;
    private EditText _searchTF;
    /**
     * Last search text applied, lower-cased by refreshList once it filters; starts empty so
     * searchValueChanged and clearSearch can compare without a null check.
     */
    private String _searchBy = "";

    /**
     * Non-null only while the periodic refresh is running; startRefreshTimer uses it as its
     * already-started guard, and each scheduled task compares against it to detect cancellation.
     */
    private Timer _refreshTimer = null;
    /**
     * Bound to the Looper of the thread that builds the fragment, so refreshList, which touches
     * views, runs there rather than on the Timer thread.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ───────────────────────────────────────── Creación de la vista ────────────────────────
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        _fragmentView = inflater.inflate(R.layout.all_offers, container, false);

        // ──────── Lista de contenidos
        if ( Main.shared().listCurrentContentsLabel == null ) Main.shared().listCurrentContentsLabel = "";

        // ──────── Flecha para ir atrás
        _backBtn = (ImageButton) _fragmentView.findViewById(R.id.backBtn);
        if ( _backBtn != null ) {
            // Each touch listener here dims the button on press and restores it on any other
            // action. Returning false leaves the event to the button's default handling.
            _backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        v.setAlpha(1f);
                    } else {
                        v.setAlpha(0.5f);
                        // The action fires on ACTION_DOWN, not on release, so a touch that slides
                        // off the button still navigates back.
                        goBack();
                    }
                    return false;
                }
            });
        }

        // ──────── Botón al NavigateToLocality
        _dirBtn = (ImageButton) _fragmentView.findViewById(R.id.directionsBtn);
        _dirBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                if ( event.getAction() != MotionEvent.ACTION_DOWN ) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                    // Asks FlowLogic for directions to the venue currently drilled into;
                    // refreshList only shows this button when that venue has a location and the
                    // navigate module flag is on.
                    FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                }
                return false;
            }
        });

        // ──────── Botón a getUserInfoContent si tenemos contenido en listCurrentUser
        _infoBtn = (ImageButton) _fragmentView.findViewById(R.id.infoBtn);
        _infoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                if ( event.getAction() != MotionEvent.ACTION_DOWN ) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                    // Opens the venue's info content as a high-priority preview. This is skipped
                    // silently when no venue is selected or the venue has no info content.
                    if (Main.shared().listCurrentUser != null && Main.shared().listCurrentUser.infoContent != null) {
                        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                        CurrentProcessModel currentPro = new CurrentProcessModel();
                        currentPro.isInfoContent = true;
                        currentPro.content = Main.shared().listCurrentUser.infoContent;
                        ContentLogic.shared().showUserContent(currentPro,true,ContentLogic.CONTENT_PRIORITY_HIGH,true);
                    }
                }
                return false;
            }
        });

        // ──────── Vista de no hay items por mostrar
        _noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);
        TextView noitemsLabel = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        noitemsLabel.setTypeface(Main.font_Regular);
        noitemsLabel.setTextSize(16f);

        // ──────── Lista
        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);

        // Builds a single swipe action per row, a 90 dp red delete button with a trash icon; being
        // the only item, it arrives as index 0 in onMenuItemClick.
        _menuCreator = new SwipeMenuCreator() {
            @Override
            public void create( SwipeMenu menu ) {
                SwipeMenuItem deleteItem;
                deleteItem = new SwipeMenuItem( JalmetixSDK.getContext() );
                deleteItem.setBackground( new ColorDrawable( Color.rgb(0xF9, 0x3F,0x25) ) );
                deleteItem.setWidth( Base.dp2px(90) );
                deleteItem.setIcon( R.drawable.icon_trash );
                menu.addMenuItem( deleteItem );
            }
        };
        _listView.setMenuCreator( _menuCreator );
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( int position, SwipeMenu menu, int index) {
                if ( index == 0 ) {
                    // Removal happens only at the offer level, meaning every enabled filter (town,
                    // venue, category) is set. At a grouping level the rows stand for a whole
                    // group, so nothing is deleted and the menu just closes.
                    if ( _contentList.get(position) != null && _contentList.get(position).content != null && _contentList.get(position).content.user != null ) {
                        _listView.smoothCloseMenu();
                        if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || Main.shared().listCurrentTown != null ) {
                            if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER || Main.shared().listCurrentUser != null ) {
                                if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat != -1 ) {
                                    ContentsListLogic.removeItemWithContentID(_contentList.get(position).content.ID);
                                }
                            }
                        }
                    }
                }
                // The list is rebuilt and the timer restarted whether or not anything was deleted,
                // because onSwipeStart stopped the timer when this menu opened.
                refreshList();
                startRefreshTimer();
                return false;
            }
        });

        _listView.setOnSwipeListener(
                 new SwipeMenuListView.OnSwipeListener() {
                     @Override
                     public void onSwipeStart(int position) {
                         // At any grouping level, where rows are categories, towns or venues, the
                         // swipe menu is closed at once, so delete is only reachable on offer
                         // rows.
                         if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null
                         ||   WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null
                         ||   WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT  && Main.shared().listCurrentCat == -1 ) {
                             _listView.smoothCloseMenu();
                         } else {
                            // Each refresh rebuilds the rows, so the timer is held while a delete
                            // menu may be open. onMenuItemClick, a swipe that leaves the menu shut
                            // or the menu's closing starts it again.
                            stopRefreshTimer();
                         }
                     }
                     @Override
                     public void onSwipeEnd(int position) {
                         // getChildAt takes an index among the visible children, so the adapter
                         // position is offset by the first visible position. For example, position
                         // 12 with the first visible at 10 is child 2. If the row is not a
                         // SwipeMenuLayout or its menu stayed shut, the refresh timer resumes.
                         View row = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                         if ( ! (row instanceof SwipeMenuLayout) || ! ((SwipeMenuLayout) row).isOpen() ) startRefreshTimer();
                     }
             }
        );
        _listView.setOnMenuStateChangeListener(
                 new SwipeMenuListView.OnMenuStateChangeListener() {
                     @Override
                     public void onMenuOpen(int position) {
                     }
                     @Override
                     public void onMenuClose(int position) {
                         // Restarts the periodic refresh paused by onSwipeStart; startRefreshTimer
                         // ignores the call if the timer is already running.
                         startRefreshTimer();
                     }
             }
        );
        _listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ContentsListItemModel contentItem = _contentList.get(position);
                        // Taps drill down one level in a fixed order: category first, then town,
                        // then venue. Each branch sets the matching Main field from the tapped row
                        // and rebuilds the list. At the offer level the tap opens the content
                        // preview instead.
                        if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1 ) {
                            Main.shared().listCurrentCat = contentItem.content.categoryIdx;
                            refreshList();
                        } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null ) {
                            Main.shared().listCurrentTown = contentItem.content.user.getLocality();
                            refreshList();
                        } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null ) {
                            if ( contentItem.content.user != null ) {
                                // Before the venue becomes the current filter, the row's user is
                                // swapped for Main's copy with the same ID when one exists.
                                // refreshList and the header then read that copy's name, location
                                // and infoContent.
                                UserModel dbUser = Main.userByID(contentItem.content.user.ID);
                                if ( dbUser != null ) contentItem.content.user = dbUser;
                            }
                            Main.shared().listCurrentUser = contentItem.content.user;
                            refreshList();
                        } else {
                            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                            CurrentProcessModel currentPro = new CurrentProcessModel();
                            currentPro.content = contentItem.content;
                            ContentLogic.shared().showUserContent(currentPro, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                        }
                    }
                }
        );
        // Created with an empty list here. onResume clears and fills it through refreshList, so
        // the adapter shows rows only after the fragment is resumed.
        _contentList = new ArrayList<ContentsListItemModel>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        // ──────── Título de la cabecera
        TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        // ──────── Buscador
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText) _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);
        // — Background view, para esconder el searchTF al hacer tap en cualquier sitio
        View backgroundView = _fragmentView.findViewById(R.id.view);
        // Touching the background hides the keyboard and moves focus off the search field.
        // Returning false lets the touch continue to other handlers.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                _searchTF.clearFocus();
                v.requestFocus();
                return false;
            }
        });

        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's Done action only hides the keyboard and drops focus. Filtering
            // already happened on every text change through the TextWatcher.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                _searchTF.clearFocus();
                return true;
            }
            return false;
            }
        });
        _searchTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including the programmatic setText("") from clearSearch, so
                // all search changes go through searchValueChanged.
                searchValueChanged();
            }

        });

        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
        // The search button's icon becomes a remove icon while a search is active (see
        // searchValueChanged). Pressing it clears the search text; when the search is already
        // empty, clearSearch does nothing.
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                if ( event.getAction() != MotionEvent.ACTION_DOWN ) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                    clearSearch();
                    _searchTF.clearFocus();
                }
                return false;
            }
        });

        _searchTF.clearFocus();

        // — Retornamos vista final
        return _fragmentView;
    }

    /**
     * Applies the search field's text. The comparison ignores case, so typing "Pizza" after
     * "pizza" was applied neither swaps icons nor refreshes. This also means refreshList
     * lower-casing _searchBy does not cause a second refresh.
     */
    private void searchValueChanged() {
        if ( _searchBy == null ) _searchBy = "";
        if ( _searchBy.equalsIgnoreCase(_searchTF.getText().toString()) ) return;
        _searchBy = _searchTF.getText().toString();
        if ( _searchBy.isEmpty() ) {
            // Drawables are looked up by name in the main activity's package: the search icon
            // while the field is empty, the remove icon while text is present.
            int resourceId = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resourceId);
        } else {
            int resourceId = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
            _searchBtn.setImageResource(resourceId);
        }
        refreshList();
    }

    /**
     * setText("") triggers afterTextChanged, which already calls searchValueChanged and empties
     * _searchBy. The explicit call that follows then returns early at its equality check, so the
     * list is rebuilt once.
     */
    private void clearSearch() {
        if ( _searchBy == null ) _searchBy = "";
        if ( ! _searchBy.isEmpty() ) {
            _searchTF.setText("");
            searchValueChanged();
        }
    }

    @Override
    public void onResume() {
        // The current screen is set before super.onResume, and the fragment registers itself as
        // listDelegate before any pending content is previewed.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        super.onResume();

        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
        // A non-zero contentFromID on Main is passed to ContentsListLogic for preview when the
        // list appears.
        if ( Main.shared().contentFromID != 0 ) {
            ContentsListLogic.previewContentsListItem( Main.shared().contentFromID );
        }
        // The list is emptied and rebuilt on every resume, and the one-second refresh starts;
        // onPause and onDetach stop it again.
        _contentList.clear();
        refreshList();
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // ───────────────────────────────────────── Volver atrás ───────────────────────────────
    private void goBack() {
        Boolean changed = false;
        if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null ) {
            Main.shared().listCurrentUser = null;
            changed = true;
        }
        if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null ) {
            Main.shared().listCurrentTown = null;
            changed = true;
        }
        if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1 ) {
            Main.shared().listCurrentCat = -1;
            changed = true;
        }
        if ( changed ) {
            refreshList();
        } else {
            // The outer test is true only when at least one enabled filter is set. The middle test
            // fails only when the category is the sole enabled filter set, which clears it.
            if ( (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)
                || (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null)
                || (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1) ) {
                if ( (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)
                     || (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null)
                     || ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat == -1 ) {
                    // A selected venue is cleared first. Otherwise the town is cleared when it is
                    // enabled and set. The inner branch is also entered with no venue and no town
                    // set, and then it nulls an already-null venue.
                    if ( (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)
                          || ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || Main.shared().listCurrentTown == null ) {
                        Main.shared().listCurrentUser = null;
                    } else {
                        Main.shared().listCurrentTown = null;
                    }
                } else {
                    Main.shared().listCurrentCat = -1;
                }
                refreshList();
            }
        }
        // After navigating back, the keyboard is hidden and focus moves to the root view so the
        // search field stops editing.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    // ───────────────────────────────────────── Refrescar la lista ──────────────────────────
    private void refreshList() {

        if ( _fragmentView == null ) return;

        // — Seleccionamos el HEADER en función de si estamos en:
        //      - listCurrentUser
        //      - listCurrentTown
        //      - listCurrentCat
        if ( ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null )
          || ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null )
          || ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1 ) ) {
            // The header title comes from the deepest enabled filter that is set: venue, then
            // town, then category. Empty names fall back to generic string resources, and the back
            // arrow is shown only while some filter is set.
            String titleStr = "";
            if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null ) {
                titleStr = Main.shared().listCurrentUser.name;
                if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE && Main.shared().listCurrentUser.location != null && !Main.shared().listCurrentUser.location.isEmpty()) {
                    _dirBtn.setVisibility(View.VISIBLE);
                } else {
                    _dirBtn.setVisibility(View.INVISIBLE);
                }
                if ( Main.shared().listCurrentUser.infoContent != null ) {
                    _infoBtn.setVisibility(View.VISIBLE);
                } else {
                    _infoBtn.setVisibility(View.INVISIBLE);
                }
                if (titleStr.isEmpty()) titleStr = getResources().getText(R.string.alloffers_venue_name).toString();
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null ) {
                titleStr = Main.shared().listCurrentTown;
                if (titleStr.isEmpty()) titleStr = getResources().getText(R.string.alloffers_town_name).toString();
                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1 ) {
                CategoryModel _category = null;
                // Category indices are 1-based into Main.categories. For example, listCurrentCat 2
                // reads categories[1]. When the array is missing or too short, the title comes
                // from a string resource named "categories_" plus the index.
                if ( Main.shared().categories != null && Main.shared().categories.length >= Main.shared().listCurrentCat && Main.shared().listCurrentCat > 0 ) {
                    _category = Main.shared().categories[Main.shared().listCurrentCat - 1];
                }
                if ( _category == null ) {
                    int resourceId = getResources().getIdentifier("categories_" + Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                    titleStr = getString(resourceId);
                } else {
                    titleStr = _category.langLabel();
                }
                _dirBtn.setVisibility(View.INVISIBLE);
                _infoBtn.setVisibility(View.INVISIBLE);
            }
            TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
            headerTitle.setText(titleStr);
            _backBtn.setVisibility(View.VISIBLE);
        } else {
            // At the top level the header shows the label of the sidebar item that led here, or
            // the default list title when there is none.
            if ( Main.shared().listCurrentSidebarItem != null ) {
                TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                headerTitle.setText(Main.shared().listCurrentSidebarItem.langLabel());
            } else {
                TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                headerTitle.setText(getResources().getText(R.string.alloffers_header_title));
            }
            _dirBtn.setVisibility(View.INVISIBLE);
            _infoBtn.setVisibility(View.INVISIBLE);
            _backBtn.setVisibility(View.INVISIBLE);
        }

        // — Mostramos el buscador
        if ( WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH ) {
            // The search bar is only shown at the offer level. At any grouping level it is GONE,
            // which also turns off the search filter below, since that filter checks visibility.
            if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1 ) {
                _searchView.setVisibility( View.GONE );
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null ) {
                _searchView.setVisibility( View.GONE );
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null ) {
                _searchView.setVisibility( View.GONE );
            } else {
                _searchView.setVisibility( View.VISIBLE );
            }
        }

        // — Recuperarmos la lista completa de contenidos
        List<ContentsListItemModel> contentList = new LinkedList<ContentsListItemModel>( Main.shared().contentsList );

        // — Preparamos la lista final sin repetidos
        _contentList.clear();
        // These three lists record the categories, towns and venue IDs already added. Each
        // grouping level keeps only the first content item per key, so that item stands for its
        // group's row.
        ArrayList<Long> targetUserIDs = new ArrayList<Long>();
        ArrayList<String> targetTowns = new ArrayList<String>();
        ArrayList<Integer> targetCategories = new ArrayList<Integer>();
        for ( ContentsListItemModel contentItem : contentList ) {
            if ( contentItem.content != null && contentItem.content.user != null ) {
                // The venue filter is applied whenever listCurrentUser is set, even with its flag
                // off. Only items with an empty label pass, and items for which both isLoyalty and
                // FlowLogic.isLoyaltyContent are true are left out.
                if ( Main.shared().listCurrentUser == null || contentItem.content.user.ID == Main.shared().listCurrentUser.ID ) {
                    if ( contentItem.content.label.isEmpty() && (! contentItem.content.isLoyalty || ! FlowLogic.isLoyaltyContent(contentItem.content)) ) {
                        if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1 ) {
                            if ( ! targetCategories.contains(contentItem.content.categoryIdx) ) {
                                _contentList.add(contentItem);
                                targetCategories.add(contentItem.content.categoryIdx);
                            }
                        } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null ) {
                            // Town rows are limited to the selected category when the category
                            // flag is on, and venue rows to the selected town and category. Unlike
                            // town names, venue IDs are compared by the content's userID.
                            if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || contentItem.content.categoryIdx == Main.shared().listCurrentCat ) {
                                if ( ! targetTowns.contains(contentItem.content.user.getLocality()) ) {
                                    _contentList.add(contentItem);
                                    targetTowns.add(contentItem.content.user.getLocality());
                                }
                            }
                        } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null ) {
                            if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || contentItem.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown) ) {
                                if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || contentItem.content.categoryIdx == Main.shared().listCurrentCat ) {
                                    if (!targetUserIDs.contains(contentItem.content.userID)) {
                                        _contentList.add(contentItem);
                                        targetUserIDs.add(contentItem.content.userID);
                                    }
                                }
                            }
                        } else {
                            // At the offer level an item is skipped by the empty branches when it
                            // fails any enabled filter. The others get their bitmap decoded now if
                            // only the file is known, so the adapter can draw it directly.
                            if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && contentItem.content.userID != Main.shared().listCurrentUser.ID ) {
                            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && ! contentItem.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown) ) {
                            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && contentItem.content.categoryIdx != Main.shared().listCurrentCat ) {
                            } else {
                                // — Forzamos la carga de la imagen
                                if ( contentItem.content.contentLang().imgBmp == null && contentItem.content.contentLang().imgFile != null ) {
                                    contentItem.content.contentLang().imgBmp = BitmapFactory.decodeFile(contentItem.content.contentLang().imgFile.getAbsolutePath());
                                }

                                // — Añadimos el item a la lista
                                _contentList.add(contentItem);
                            }
                        }
                    }
                }
            }
        }

        // — Añadimos a la lista los locales prime sin contenidos
        if ( WLSConfig.BSK_IS_WLS && Main.hasModule("primes") ) {
            // Prime venues with no content are added as placeholder rows holding only a user, at
            // the town or venue level. The inner branches both require the category flag to be
            // off, so the outer category check only narrows them further.
            if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat != -1 ) {
                if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null ) {
                    if ( Main.shared().dbUsers != null ) {
                        for (UserModel dbUser : Main.shared().dbUsers) {
                            String town = dbUser.getLocality();
                            // A town row is added for each prime venue whose locality is not
                            // listed yet. Adding it to targetTowns keeps a second prime venue in
                            // the same town from making a duplicate row.
                            if (!targetTowns.contains(town) && dbUser.is_prime_venue) {
                                ContentsListItemModel contentItem = new ContentsListItemModel();
                                contentItem.content = new ContentModel();
                                contentItem.content.user = dbUser;
                                contentItem.content.userID = dbUser.ID;
                                _contentList.add(contentItem);
                                targetTowns.add(town);
                            }
                        }
                    }
                } else if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null ) {
                    if ( Main.shared().dbUsers != null ) {
                        for (UserModel dbUser : Main.shared().dbUsers) {
                            String town = dbUser.getLocality();
                            // At venue level each prime venue not yet listed is added, limited to
                            // the selected town when towns are enabled.
                            if (!targetUserIDs.contains(dbUser.ID)  && dbUser.is_prime_venue ) {
                                if ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN
                                     || town.equalsIgnoreCase(Main.shared().listCurrentTown) ) {
                                    ContentsListItemModel contentItem = new ContentsListItemModel();
                                    contentItem.content = new ContentModel();
                                    contentItem.content.user = dbUser;
                                    contentItem.content.userID = dbUser.ID;
                                    _contentList.add(contentItem);
                                    targetUserIDs.add(contentItem.content.userID);
                                }
                            }
                        }
                    }
                }
            }
        }

        // — Ordenamos por distancia si procede
        if ( WLSConfig.BSKALLOFFERS_LISTSORT_BYDISTANCE
            && ( ! WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat != -1 ) ) {
            Main.sortContentsListItemsByDistanceToVenue(_contentList);
        }

        // — Si quedan datos
        if ( _contentList.size() > 0 ) {

            // — Buscamos por cadena si procede
            if ( WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH ) {
                // The filter keeps rows whose localized push text contains the search text,
                // ignoring case. For example, "piz" keeps "Pizza night" and drops "Burger deal".
                // Placeholder prime rows have no text of their own and are read the same way.
                if ( _searchView.getVisibility() == View.VISIBLE && _searchBy != null && ! _searchBy.isEmpty() ) {
                    List<ContentsListItemModel> oldList = new LinkedList<ContentsListItemModel>(_contentList);
                    _searchBy = _searchBy.toLowerCase();
                    _contentList.clear();
                    for ( ContentsListItemModel contentItem : oldList ) {
                        if (contentItem.content != null) {
                            if ( contentItem.content.contentLang().pushText.toLowerCase().contains(_searchBy) ) {
                                _contentList.add(contentItem);
                            }
                        }
                    }
                }
            }

            _listView.setVisibility(View.VISIBLE);
            _noitemsView.setVisibility(View.GONE);
        } else {
            _listView.setVisibility(View.GONE);
            _noitemsView.setVisibility(View.VISIBLE);
        }
        // The adapter reads _contentList directly, so this notification is what makes the new rows
        // appear.
        _listAdapter.notifyDataSetChanged();
    }
    /**
     * Appends an item only when search is enabled, a search text is set and the item's push text
     * contains it. With an empty search nothing is appended.
     */
    private void contentsListAdd( ContentsListItemModel contentItem ) {
        if ( WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH ) {
            if ( _searchBy != null && ! _searchBy.isEmpty() ) {
                if ( contentItem.content.contentLang().pushText.toLowerCase().contains(_searchBy) ) {
                    _contentList.add(contentItem);
                }
            }
        }
    }

   // ───────────────────────────────────────── Temporizador de actualización ──────────────
    private synchronized void startRefreshTimer() {
        if ( _refreshTimer != null ) return;
        _refreshTimer = new Timer();
        refreshSchedule();
    }
    private synchronized void refreshSchedule() {
        final Timer timer = _refreshTimer;
        if ( timer == null ) return;
        // Each task is one-shot, 1000 ms after scheduling, and it schedules the next from
        // stepRefresh. A task that runs after stopRefreshTimer, or after a restart that made a new
        // Timer, sees a different _refreshTimer and stops the chain.
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (AllOffersFragment.this) {
                    if ( timer == _refreshTimer ) stepRefresh();
                }
            }
        }, 1000);
    }

    /**
     * Runs on the Timer thread while holding the fragment's lock. It hands refreshList to the main
     * Handler and queues the next tick on the same timer, so a refresh follows about once a
     * second.
     */
    private void stepRefresh() {
        _refreshHandler.post(_refreshRunnable);
        refreshSchedule();
    }
    /**
     * Cancels the timer, clears the field so startRefreshTimer can create a new one, and removes
     * any refresh already posted but not yet run, so none fires after a pause or detach.
     */
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) _refreshTimer.cancel();
        _refreshTimer = null;
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    // ───────────────────────────────────────── ListDelegate ───────────────────────────────
    @Override
    public void segueToContent() {
        // Does nothing when built as the SDK; otherwise the request goes on to the main activity's
        // delegate.
        if ( WLSConfig.BSKIS_SDK ) return;
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }

    // ───────────────────────────────────────── ListAdapter ────────────────────────────────
    public class ListAdapter extends BaseAdapter {
        private ArrayList<ContentsListItemModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }
        @Override
        public ContentsListItemModel getItem( int index ) {
            return _contentItems.get(index);
        }
        @Override
        public long getItemId(int index) {
            // Row IDs are positions, because the list is rebuilt on every refresh and items carry
            // no stable ID.
            return index;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent) {

            CategoryModel _category;

            // — Reusar, o actualizar, o crear un nuevo view?
            if ( convertView == null ) {
                // Recycled rows are reused as they are. Every branch below resets the title, image
                // and pin visibility, so no previous row's content stays visible.
                convertView = LayoutInflater.from(_context).inflate(R.layout.alloffers_row, null);
            }

            // — Recuperamos elementos
            final ContentsListItemModel item = getItem(position);
            final ContentLangModel contentLang = item.content.contentLang();

            // — Info de la fila
            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface( Main.font_Regular );
            titleTV.setTextSize( 16 );
            final ImageButton pinBtn = (ImageButton) convertView.findViewById(R.id.pinBtn);
            if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1 ) {
                _category = null;
                // A null category index is stored back as 0 on the model. Index 0 fails the
                // categories bounds check, so the title comes from the "categories_0" string and
                // no image is set.
                if ( item.content.categoryIdx == null ) item.content.categoryIdx = 0;
                if ( Main.shared().categories != null && Main.shared().categories.length >= item.content.categoryIdx && item.content.categoryIdx > 0 ) {
                    _category = Main.shared().categories[item.content.categoryIdx - 1];
                }
                if ( _category == null ) {
                    int resourceId = getResources().getIdentifier("categories_" + item.content.categoryIdx, "string", getActivity().getPackageName());
                    titleTV.setText(getString(resourceId));

                    // The fallback category icon is looked up by name, "list_categories_" plus the
                    // index, in the activity's package.
                    if ( item.content.categoryIdx > 0 ) {
                        Base.setImageDrawableForID(convertView, R.id.imageView, getResources().getIdentifier("list_categories_" + item.content.categoryIdx, "drawable", getActivity().getPackageName()));
                    }
                    } else {
                        titleTV.setText(_category.langLabel());
                        Base.setImageFileForID(convertView, R.id.imageView,  _category.imgFile);
                }
                if ( pinBtn != null ) pinBtn.setVisibility(View.INVISIBLE);
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null ) {
                UserModel dbUser = item.content.user;
                if ( dbUser != null ) {
                    if (dbUser.getLocality() != null) {
                       // The town row's title is the locality, or the generic town string when the
                       // locality is empty. A null locality leaves the recycled title text as it
                       // was.
                       titleTV.setText(dbUser.getLocality().isEmpty() ? getResources().getText(R.string.alloffers_town_name).toString() : dbUser.getLocality());
                    }
                    Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);
                }
                if ( pinBtn != null ) pinBtn.setVisibility(View.INVISIBLE);
            } else if ( WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null ) {
                UserModel dbUser = item.content.user;
                if ( dbUser != null ) {
                    titleTV.setText(dbUser.name.isEmpty() ? getResources().getText(R.string.alloffers_venue_name).toString() : dbUser.name);
                    // The venue's assets load on demand when a splash path is known but no file is
                    // loaded yet. The image then falls back from the full splash to the
                    // low-quality splash to the generic venue icon.
                    if ( dbUser.splashImgPath != null && ! dbUser.splashImgPath.isEmpty() && dbUser.splashImgFile == null ) {
                        dbUser.loadAssets();
                    }
                    if ( dbUser.splashImgFile != null ) {
                        Base.setImageFileForID( convertView, R.id.imageView, dbUser.splashImgFile );
                    } else if ( dbUser.splashLQImgFile != null ) {
                        Base.setImageFileForID( convertView, R.id.imageView, dbUser.splashLQImgFile );
                    } else {
                        Base.setImageDrawableForID( convertView, R.id.imageView, R.drawable.icon_venue );
                    }
                }
                if ( pinBtn != null ) pinBtn.setVisibility(View.INVISIBLE);
            } else {
                titleTV.setText(contentLang.pushText);

                // The offer image comes from the bitmap refreshList decoded, else from the content
                // image file. When that file is null or cannot be set, three specific themeIDs get
                // the video icon and all others get the offer icon.
                if ( item.content.contentLang().imgBmp != null ) {
                    Base.setImageBmpForID( convertView, R.id.imageView, item.content.contentLang().imgBmp );
                } else {
                    File imgFile = Main.getContentImgFile(contentLang);
                    if (imgFile == null || !Base.setImageFileForID(convertView, R.id.imageView, imgFile, false, true)) {
                        if (item.content.themeID.equalsIgnoreCase("0_2") || item.content.themeID.equalsIgnoreCase("0_3") || item.content.themeID.equalsIgnoreCase("3_2")) {
                            Base.setImageDrawableForID( convertView, R.id.imageView, R.drawable.icon_video );
                        } else {
                            Base.setImageDrawableForID( convertView, R.id.imageView, R.drawable.icon_offer );
                        }
                    }
                }
                if ( pinBtn != null ) {
                    // Pinned items show the "menu_starred" drawable and others "menu_star", both
                    // looked up by name in the main activity's package.
                    int resourceId = convertView.getResources().getIdentifier("menu_" + ( item.isPinned ? "starred" : "star" ), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                    pinBtn.setImageResource(resourceId);

                    // The listener is replaced on every bind, so a recycled row always toggles the
                    // item it currently shows.
                    pinBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                v.setAlpha(1f);
                            } else {
                                v.setAlpha(0.5f);

                                // The pin state is toggled by content ID through
                                // ContentsListLogic. The icon is then picked from item.isPinned,
                                // so it matches only if that call updated this same item.
                                ContentsListLogic.toggleItemPinned(item.content.ID);
                                int resourceId = v.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
                                ((ImageButton) v).setImageResource(resourceId);
                            }
                            return false;
                        }
                    });

                    if ( pinBtn != null ) pinBtn.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }


}
