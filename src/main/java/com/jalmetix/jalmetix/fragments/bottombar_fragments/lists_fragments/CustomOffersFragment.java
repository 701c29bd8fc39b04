/*
 * Shows offer contents as a drill-down list: depending on WLSConfig flags, rows are grouped first
 * by category, then by town, then by venue, and the last level lists each content of the chosen
 * selection. The selection lives in Main.shared(): listCurrentCat uses -1 for none, and
 * listCurrentTown and listCurrentUser use null for none. A row tap fills the next level, the back
 * button clears the deepest one, and refreshList rebuilds header and rows from that state into the
 * ArrayList that ListAdapter draws. While resumed, a self-rescheduling Timer posts refreshList to
 * a Handler every second, and swipes pause it so a delete menu stays open.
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
import com.jalmetix.jalmetix.activities.MainActivity;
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
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as FlowLogic's listDelegate in onResume, so segueToContent calls from the flow logic
 * reach this fragment while it is shown.
 */
public class CustomOffersFragment extends FlowItemBaseFragment implements ListDelegate {
	private View _fragmentView;
	
	private ImageButton	_backBtn;
	private ImageButton	_dirBtn;
	private ImageButton	_infoBtn;
	
	private RelativeLayout	     _noitemsView;
	
    private SwipeMenuCreator _menuCreator;
    private SwipeMenuListView _listView;
    /**
     * Rows currently shown. The same instance is handed to ListAdapter, so it is cleared and
     * refilled in place, never replaced.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private ListAdapter _listAdapter;

    private RelativeLayout  _searchView;
	private EditText        _searchTF;
	/**
	 * Last search text seen. refreshList lowercases it in place, and an empty value turns the
	 * search filter off.
	 */
	private String          _searchBy = "";
    private ImageButton	_searchBtn;

    /**
     * Non-null only while periodic refresh runs. Every read and write happens in methods or blocks
     * synchronized on the fragment.
     */
    private Timer _refreshTimer = null;
	/**
	 * Handler() binds to the Looper of the thread that constructs the fragment; timer ticks post
	 * through it so that refreshList, which touches views, runs on that thread.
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
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		_fragmentView = inflater.inflate(R.layout.custom_offers, container, false);

        // Normalised to an empty string. Content rows need a non-empty label equal to this one, so
        // an empty label yields no content rows.
        if (Main.shared().listCurrentContentsLabel == null) {
            Main.shared().listCurrentContentsLabel = "";
        }
		
		_backBtn = (ImageButton) _fragmentView.findViewById(R.id.backBtn);
	    if (_backBtn != null) {
		    // The action fires on ACTION_DOWN, not on release, and any other event restores full
		    // alpha. Returning false leaves the event to the button's normal handling; the other
		    // buttons follow the same pattern.
		    _backBtn.setOnTouchListener(new View.OnTouchListener() {
		    	@Override
	        	public boolean onTouch(View v, MotionEvent ev) {
	        		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
	        			v.setAlpha((float)1.0);
					} else {
						v.setAlpha((float) 0.5);
						goBack();
					 }
	        		return false;
	        	}
		    });
	    }
	    
	    _dirBtn = (ImageButton) _fragmentView.findViewById(R.id.directionsBtn);
	    // Asks FlowLogic for directions to the selected venue. refreshList shows this button only
	    // at venue level, when the navigation module is on and the venue has a non-empty location.
	    _dirBtn.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
        	public boolean onTouch(View v, MotionEvent ev) {
        		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
        			v.setAlpha((float)1.0);
				} else {
					v.setAlpha((float) 0.5);
					
					FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
				}
        		return false;
        	}
	    });
		
		_infoBtn = (ImageButton) _fragmentView.findViewById(R.id.infoBtn);
		_infoBtn.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
        	public boolean onTouch(View v, MotionEvent ev) {
        		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
        			v.setAlpha((float)1.0);
				} else {
					v.setAlpha((float) 0.5);
					// Acts only when a venue is selected and has info content, which is the same
					// condition refreshList uses to show this button.
					if ((Main.shared().listCurrentUser != null) && (Main.shared().listCurrentUser.infoContent != null)) {
						
						FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
						
						// The venue's info content is shown the same way a leaf row tap shows an
						// offer, with isInfoContent set on the process model.
						CurrentProcessModel cp = new CurrentProcessModel();
						cp.isInfoContent = true;
						cp.content = Main.shared().listCurrentUser.infoContent;
                        DebugLog.d("infoContent: " + Main.shared().listCurrentUser.infoContent.defaultLang);
						ContentLogic.shared().showUserContent(cp, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
					}
				}
        		return false;
        	}
	    });
		
		_noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);
		TextView noitemsLabel = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
		noitemsLabel.setTypeface(Main.font_Regular);
		noitemsLabel.setTextSize(16);
		
        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);
        // Every row gets the same single menu: one red delete item, 90 dp wide. The click listener
        // below therefore handles only index 0.
        _menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
            	// create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(JalmetixSDK.getContext());
                // set background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(Base.dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.icon_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        _listView.setMenuCreator(_menuCreator);
        
        // set menu item click listener
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
			    // Deletion happens only on leaf rows. While any enabled grouping level (venue,
			    // town or category) is still unselected, a row stands for a group, so the swipe
			    // only closes the menu.
			    switch (index) {
			    	case 0:
			    		if ((_contentList.get(position) != null) && 
			    			(_contentList.get(position).content != null) &&
		    				(_contentList.get(position).content.user != null)) {
	    					_listView.smoothCloseMenu();
			    			
			    			if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
	    					} else if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
	    					} else if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
	    					} else {
	    						ContentsListLogic.removeItemWithContentID(_contentList.get(position).content.ID);
	    					}
		    			}
			    		
			    		break;
			    }
			    
			    // The swipe stopped the periodic refresh, so the timer is restarted here after the
			    // list is rebuilt.
			    refreshList();
			    startRefreshTimer();
			    
                return false;
            }
        });

        // set SwipeListener
        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				 // refreshList calls smoothCloseMenu, so a periodic refresh during a swipe would
				 // close the menu under the finger. A swipe that leaves the menu shut, the menu's
				 // closing or a menu click starts it again.
				 stopRefreshTimer();
			}
			
			@Override
			public void onSwipeEnd(int position) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// offset by the first visible position; position 12 with first visible 10 is child
				// 2. Refreshing resumes if that row is off screen or its menu ended shut.
				View row = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
				if (!(row instanceof SwipeMenuLayout) || !((SwipeMenuLayout) row).isOpen()) {
					startRefreshTimer();
				}
			}
        });
        _listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			// Nothing to do here, because the timer was already stopped when the swipe began.
			@Override
			public void onMenuOpen(int position) {
			}

			@Override
			public void onMenuClose(int position) {
				startRefreshTimer();
			}
        });
        
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The checks run in the same order as the grouping in refreshList (category, then
				// town, then venue), so a tap fills the first unselected level. With all three
				// flags on and nothing selected, tapping a row with categoryIdx 4 sets
				// listCurrentCat to 4, and the rebuild lists towns within category 4.
				ContentsListItemModel itm = _contentList.get(position);
				
				if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
	        		Main.shared().listCurrentCat = itm.content.categoryIdx;
		    		refreshList();
	        	} else if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
	        		Main.shared().listCurrentTown = itm.content.user.getLocality();
	        		refreshList();
	        	} else if (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {

                    // The row's user is replaced by the record Main.userByID returns for the same
                    // ID, when that lookup finds one, before it becomes listCurrentUser.
                    if (itm.content.user != null) {
                        final UserModel userModel = Main.userByID(itm.content.user.ID);
                        if (userModel != null) {
                            itm.content.user = userModel;
                        }
                    }

	        		Main.shared().listCurrentUser = itm.content.user;
		    		refreshList();
	        	} else {
                    // At leaf level the tap opens the content itself as a high-priority preview.
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
		    		
		    		CurrentProcessModel cp = new CurrentProcessModel();
		    		cp.content = itm.content;
			    	ContentLogic.shared().showUserContent(cp, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
	        	}
			}
		});
        
        _contentList = new ArrayList<>();
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        
        ((TextView) _fragmentView.findViewById(R.id.headerTitle)).setTypeface(Main.font_Semibold);
        
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
		_searchTF   = (EditText) _fragmentView.findViewById(R.id.searchTF);
		_searchTF.setTypeface(Main.font_Regular);

        // Touching the background dismisses the soft keyboard and moves focus off the search
        // field. Returning false lets the touch continue.
        _fragmentView.findViewById(R.id.view).setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                _searchTF.clearFocus();
                v.requestFocus();
                return false;
            }
        });

		_searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Done action is consumed; every other editor action falls through with
		        // false.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					
					_searchTF.clearFocus();
		            handled = true;
		        }
		        return handled;
		   }
		});
		// Each edit ends in searchValueChanged, which decides whether the text really changed.
		_searchTF.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				searchValueChanged();
			}
		});
        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
	    _searchBtn.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
        	public boolean onTouch(View v, MotionEvent ev) {
        		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
        			v.setAlpha((float)1.0);
				} else {
					v.setAlpha((float) 0.5);
					// Whenever search text exists this button shows a remove icon, and pressing it
					// clears the search.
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
	 * Skips the update when the field matches the stored value. Otherwise it stores the text,
	 * swaps the button icon and rebuilds the list.
	 */
	private void searchValueChanged() {
		if (_searchBy == null) {
			_searchBy = "";
		}
		
		// Case is ignored because refreshList lowercases _searchBy in place while the field keeps
		// its casing. 'Pizza' in the field against a stored 'pizza' must not count as a change and
		// trigger another rebuild.
		if ((_searchBy.equalsIgnoreCase(_searchTF.getText().toString()) == true)) {
			return;
		}
		
		_searchBy = _searchTF.getText().toString();
		
		if (_searchBy.isEmpty()) {
			// Icons are looked up by name in the main activity's package: the search icon for an
			// empty field, the remove icon once there is text.
			int id = _fragmentView.getResources().getIdentifier("icon_search", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
			_searchBtn.setImageResource(id);
		} else {
			int id = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
			_searchBtn.setImageResource(id);
		}

		refreshList();
	}
	
	/**
	 * Does nothing when there is no search. setText fires afterTextChanged, which already runs
	 * searchValueChanged, so the explicit call after it returns early because the stored value is
	 * empty by then.
	 */
	private void clearSearch() {
		if (_searchBy == null) {
			_searchBy = "";
		}
		
		if (_searchBy.isEmpty() == false) {
			_searchTF.setText("");
			searchValueChanged();
		}
	}
	
	@Override
	public void onResume() {
		
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
		
		super.onResume();

		Main.shared().isSidebarOpen = false;
		FlowLogic.shared().listDelegate = CustomOffersFragment.this;
		
		// A non-zero contentFromID makes ContentsListLogic preview that item as the list appears.
		if (Main.shared().contentFromID != 0) {
			ContentsListLogic.previewContentsListItem(Main.shared().contentFromID);
		}
		
		// The list is rebuilt from scratch and periodic refresh starts. onPause and onDetach stop
		// it.
		_contentList.clear();
		refreshList();
		startRefreshTimer();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * Pops one drill-down level. It first clears any selection whose WLSConfig flag is off; if one
	 * was cleared, that is the whole back step.
	 */
	private void goBack() {
		Boolean executeRefreshList = false;
		
		if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER == false) && (Main.shared().listCurrentUser != null)) {
			Main.shared().listCurrentUser = null;
			executeRefreshList = true;
		}
		if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN == false) && (Main.shared().listCurrentTown != null)) {
			Main.shared().listCurrentTown = null;
			executeRefreshList = true;
		}
		if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT == false) && (Main.shared().listCurrentCat != -1)) {
			Main.shared().listCurrentCat = -1;
			executeRefreshList = true;
		}
		if (executeRefreshList) {
			refreshList();
		} else {
			// Otherwise the deepest enabled selection is cleared: venue first, then town, then
			// category. Trace with all flags on, category 2 and town 'X' chosen and no venue: the
			// outer and middle tests pass through the town, and the inner test fails because a
			// town is set. The town is cleared, so the list shows the towns of category 2 again.
			if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
				(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
				(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1))) {
				if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
					(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
                    (WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT == false || Main.shared().listCurrentCat == -1)) {
					if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
						(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN == false || (Main.shared().listCurrentTown == null))) {
						Main.shared().listCurrentUser = null;
						refreshList();
					} else {
						Main.shared().listCurrentTown = null;
						refreshList();
					}
				} else {
					// Reached when the category is the only enabled selection that is set.
					Main.shared().listCurrentCat = -1;
					refreshList();
				}
			} else {
				((MainActivity) getActivity()).sidebarToggle();
			}
		}

		// The keyboard and search focus are dropped on every back step, whichever branch ran.
		final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		_searchTF.clearFocus();
		_fragmentView.requestFocus();
	}
	
	/**
	 * Rebuilds the header, buttons, search bar and rows from the selection in Main.shared(). It
	 * returns early if onCreateView has not run. It is called from listeners, from onResume and,
	 * through the handler, once per timer tick.
	 */
	private void refreshList() {
		if (_fragmentView == null) {
			return;
		}

        // Any open swipe menu is closed first because the rows beneath it are about to be
        // replaced.
        _listView.smoothCloseMenu();
        
        if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
        	(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
        	(WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1))) {
        	// Header precedence is venue, then town, then category. The back button is visible
        	// whenever any enabled selection is set.
        	String title = "";
        	if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser != null))) {
        		title = Main.shared().listCurrentUser.name;
        		
        		// Directions are offered only when the navigation module is enabled and the venue
        		// has a non-empty location.
        		if ((WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE == true) && (Main.shared().listCurrentUser.location != null && !Main.shared().listCurrentUser.location.isEmpty())) {
        			_dirBtn.setVisibility(View.VISIBLE);
        		} else {
        			_dirBtn.setVisibility(View.INVISIBLE);
        		}
        		
        		if (Main.shared().listCurrentUser.infoContent != null) {
        			_infoBtn.setVisibility(View.VISIBLE);
        		} else {
        			_infoBtn.setVisibility(View.INVISIBLE);
        		}
        		
        		if (title.isEmpty()) {
        			title = getResources().getText(R.string.alloffers_venue_name).toString();
        		}
        	} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null))) {
        		title = Main.shared().listCurrentTown;
        		
        		if (title.isEmpty()) {
        			title = getResources().getText(R.string.alloffers_town_name).toString();
        		}
        		
        		_dirBtn.setVisibility(View.INVISIBLE);
        		_infoBtn.setVisibility(View.INVISIBLE);
        	} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1))) {
                CategoryModel category = null;
                // The category array is numbered from 1, so listCurrentCat 3 reads categories[2].
                // The bound test (length at least the index, index above 0) keeps that read in
                // range; otherwise the title comes from the string resource named categories_ plus
                // the number.
                if ((Main.shared().categories != null) && (Main.shared().categories.length >= Main.shared().listCurrentCat) && (Main.shared().listCurrentCat > 0)) {
                    category = Main.shared().categories[Main.shared().listCurrentCat - 1];
                }
                if (category == null) {
                    int id = this.getResources().getIdentifier("categories_" + Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                    title = getString(id);
                } else {
                    title = category.langLabel();
                }
        		_dirBtn.setVisibility(View.INVISIBLE);
        		_infoBtn.setVisibility(View.INVISIBLE);
			}

			((TextView) _fragmentView.findViewById(R.id.headerTitle)).setText(title);
			
			_backBtn.setVisibility(View.VISIBLE);
        } else {
            if (Main.shared().listCurrentSidebarItem != null) {
                ((TextView) _fragmentView.findViewById(R.id.headerTitle)).setText(Main.shared().listCurrentSidebarItem.langLabel());
            } else {
                ((TextView) _fragmentView.findViewById(R.id.headerTitle)).setText(getResources().getText(R.string.alloffers_header_title));
            }

	    	_dirBtn.setVisibility(View.INVISIBLE);
	    	_infoBtn.setVisibility(View.INVISIBLE);
			_backBtn.setVisibility(View.INVISIBLE);
        }

        // Search is offered only on leaf rows. Any enabled grouping level without a selection
        // hides the bar.
        if (WLSConfig.BSKCUSTOMOFFERS_LISTALLOW_SEARCH == true) {
			if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
				_searchView.setVisibility(View.GONE);
			} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null))) {
				_searchView.setVisibility(View.GONE);
			} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser == null))) {
				_searchView.setVisibility(View.GONE);
			} else {
				_searchView.setVisibility(View.VISIBLE);
			}
        }

        List<ContentsListItemModel> contentsList = null;
        // Rows are built from a copy of Main.shared().contentsList, so the loop walks a snapshot
        // of that list.
        contentsList = new LinkedList<ContentsListItemModel>(Main.shared().contentsList);

        _contentList.clear();

        // These lists hold the user IDs, localities and category indexes already shown. Each
        // grouping level therefore gets one row per distinct key, taken from the first matching
        // content.
        ArrayList<Long> items = new ArrayList<>();
        ArrayList<String> locs = new ArrayList<>();
        ArrayList<Integer> cats = new ArrayList<>();
        for (ContentsListItemModel obj : contentsList) {
        	// A content qualifies when it has a user, belongs to the selected venue if one is set,
        	// has a non-empty label equal, ignoring case, to listCurrentContentsLabel, and is not
        	// loyalty content by both its own flag and FlowLogic.isLoyaltyContent.
        	if ((obj.content != null) && (obj.content.user != null) &&
        		((Main.shared().listCurrentUser == null) || (obj.content.user.ID == Main.shared().listCurrentUser.ID)) &&
                (obj.content.label != null) && (!obj.content.label.isEmpty()) && (obj.content.label.equalsIgnoreCase( Main.shared().listCurrentContentsLabel)) &&
        		((!obj.content.isLoyalty || !FlowLogic.isLoyaltyContent(obj.content)))) {
        		// Category level: one row per categoryIdx, so contents with indexes 2, 5 and 2
        		// give two rows.
        		if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
        			if (cats.contains(obj.content.categoryIdx) == false) {
	        			_contentList.add(obj);
	        			
        				cats.add(obj.content.categoryIdx);
        			}
        		} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null))) {
        			// Town level: only contents of the selected category when that flag is on,
        			// then one row per locality.
        			if ((!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT || (obj.content.categoryIdx == Main.shared().listCurrentCat))) {
	        			if (locs.contains(obj.content.user.getLocality()) == false) {
		        			_contentList.add(obj);

		        			locs.add(obj.content.user.getLocality());
	        			}
        			}
        		} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser == null))) {
        			// Venue level: contents are restricted to the selected town and category where
        			// those flags are on, then one row per userID.
        			if ((!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN || (obj.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown) == true)) &&
        				(!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT || (obj.content.categoryIdx == Main.shared().listCurrentCat))) {
	        			if (items.contains(obj.content.userID) == false) {
		        			_contentList.add(obj);
		        			
        					items.add(obj.content.userID);
	        			}
        			}
        		} else {
        			// Leaf level: every matching content gets its own row. When the venue flag is
        			// on, this branch is reached only with listCurrentUser set.
        			if ((!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER || (obj.content.userID == Main.shared().listCurrentUser.ID)) &&
        				(!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN || (obj.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown) == true)) &&
        				(!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT || (obj.content.categoryIdx == Main.shared().listCurrentCat))) {

                        // The bitmap is decoded once from its file and kept on the language model,
                        // so later refreshes and getView reuse it.
                        if ((obj.content.contentLang().imgBmp == null) && (obj.content.contentLang().imgFile != null)) {
                            obj.content.contentLang().imgBmp = BitmapFactory.decodeFile(obj.content.contentLang().imgFile.getAbsolutePath());
                        }

		        		_contentList.add(obj);
        			}
        		}
        	}
        }
        // add primes

        if ((WLSConfig.BSK_IS_WLS == true) && (Main.hasModule("primes"))) {
	        if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
	        } else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT == false) && WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
	        	if (Main.shared().dbUsers != null) {
		        	for (UserModel user : Main.shared().dbUsers) {
		        		String loc = user.getLocality();
		        		
		        		if ((locs.contains(loc) == false) && (user.is_prime_venue == true)) {
		        			ContentsListItemModel itm = new ContentsListItemModel();
		        			itm.content = new ContentModel();
			    			itm.content.user = user;
			    			itm.content.userID = user.ID;
			    			_contentList.add(itm);
			    			
		        			locs.add(loc);
		        		}
		        	}
	        	}
	        } else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT == false) && WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
	        	if (Main.shared().dbUsers != null) {
		        	for (UserModel user : Main.shared().dbUsers) {

                        String loc = user.getLocality();

		        		// Prime venues are added once per user ID and, when the town flag is on,
		        		// only for the selected town.
		        		if ((items.contains(user.ID) == false) && (user.is_prime_venue == true)) {
		        			if (!WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN || (loc.equalsIgnoreCase(Main.shared().listCurrentTown) == true)) {
			        			ContentsListItemModel itm = new ContentsListItemModel();
			        			itm.content = new ContentModel();
				    			itm.content.user = user;
				    			itm.content.userID = user.ID;
				    			_contentList.add(itm);
				    			
			        			items.add(itm.content.userID);
			        		}
		        		}
		        	}
	        	}
	        }
		}

        // Distance sorting is skipped at category level, whose rows stand for categories rather
        // than venues.
        if ((WLSConfig.BSKCUSTOMOFFERS_LISTSORT_BYDISTANCE == true)) {
	        if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
	        } else {
	        	Main.sortContentsListItemsByDistanceToVenue(_contentList);
	        }
        }
        
        // The empty-state view depends on the count before searching, so a search that matches
        // nothing leaves an empty list visible rather than the no-items view.
        if (_contentList.size() > 0) {
        	if ((WLSConfig.BSKCUSTOMOFFERS_LISTALLOW_SEARCH == true) && _searchView.getVisibility() == View.VISIBLE && _searchBy != null && !_searchBy.isEmpty()) {
	        	List<ContentsListItemModel> contentsListPrevious = new LinkedList<>(_contentList);
	    		
        		// _searchBy is lowercased in place and matched against each row's lowercased
        		// pushText; 'Pizza' keeps a row whose text is 'Pizza offer'.
        		_searchBy = _searchBy.toLowerCase();
	    		_contentList.clear();
	    		
		    	for (ContentsListItemModel cm : contentsListPrevious) {
		    		if ((cm.content != null) && (cm.content.contentLang().pushText.toLowerCase().contains(_searchBy) == true)) {
		    			_contentList.add(cm);
		    		}
		    	}
        	}
    		
        	_noitemsView.setVisibility(View.GONE);
        	_listView.setVisibility(View.VISIBLE);
	    } else {
	    	_noitemsView.setVisibility(View.VISIBLE);
	        _listView.setVisibility(View.GONE);
	    }
	    
        // The adapter reads _contentList directly, so this notification is what redraws the rows.
        _listAdapter.notifyDataSetChanged();
	}

	private void contentsListAdd(ContentsListItemModel itm) {
    	if ((WLSConfig.BSKCUSTOMOFFERS_LISTALLOW_SEARCH == true)  && (_searchBy != null && !_searchBy.isEmpty())) {
    		if (itm.content.contentLang().pushText.toLowerCase().contains(_searchBy) == true) {
    			_contentList.add(itm);
    		}
    	}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Periodic refresh runs only while the fragment is resumed.
		stopRefreshTimer();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		stopRefreshTimer();
	}
	
	/**
	 * Calling this again while a timer exists leaves that timer alone, so resume, menu close,
	 * swipe end and menu click cannot stack timers.
	 */
	private synchronized void startRefreshTimer() {
		if (_refreshTimer != null) {
			return;
		} else {
			_refreshTimer = new Timer();
			
			refreshSchedule();
		}
	}
	
	/**
	 * Schedules one tick 1000 ms ahead on the current timer. Under the fragment lock, each tick
	 * checks that its timer is still the current one, so a tick from a timer that stopRefreshTimer
	 * cleared does nothing and never reschedules on a cancelled timer.
	 */
	private synchronized void refreshSchedule() {
		if (_refreshTimer == null) {
			return;
		}
		
		final Timer timer = _refreshTimer;
		_refreshTimer.schedule(new TimerTask() {
    	    @Override
    	    public void run() {
    	    		synchronized (CustomOffersFragment.this) {
    	    			if (timer == _refreshTimer) {
    	    				stepRefresh();
    	    			}
    	    		}
    	    }
    	}, 1000);
	}
	
	/**
	 * Runs inside the tick's synchronized block. It posts refreshList to the handler's thread and
	 * then schedules the next tick, giving about one rebuild per second.
	 */
	private void stepRefresh() {
		_refreshHandler.post(_refreshRunnable);
		
		refreshSchedule();
	}
	
	/**
	 * Cancels the timer and clears the field so the identity check in any pending tick fails. It
	 * also removes a refresh that was posted but has not yet run.
	 */
	private synchronized void stopRefreshTimer() {
		if (_refreshTimer != null) {
			_refreshTimer.cancel();
		}
		
		_refreshTimer = null;
		_refreshHandler.removeCallbacks(_refreshRunnable);
	}
	
	/**
	 * Draws _contentList rows according to the drill-down level it reads from Main.shared() at
	 * draw time, so any level change needs a notify from refreshList. Item IDs are simply
	 * positions.
	 */
	public class ListAdapter extends BaseAdapter {
	    private Context _context;
	    private ArrayList<ContentsListItemModel> _contentItems;
	 
	    public ListAdapter(Context context, ArrayList<ContentsListItemModel> objects) {
	        _contentItems = objects;
	        _context = context;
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
	    public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            // A recycled row is reused; a new one is inflated without a parent.
	            convertView = LayoutInflater.from(_context).inflate(R.layout.alloffers_row, null);
	        }
	        
	        final ContentsListItemModel item = getItem(position);
	        final ContentLangModel contentLangModel = item.content.contentLang();
			TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);
            
            ImageButton pinBtn = (ImageButton) convertView.findViewById(R.id.pinBtn);
            
			// Category row. A null categoryIdx is set to 0 on the model itself; index 0 skips the
			// array lookup and the drawable, and its title comes from the categories_0 string
			// resource.
			if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
                CategoryModel category = null;

				if (item.content.categoryIdx == null) {
					item.content.categoryIdx = 0;
				}

                if ((Main.shared().categories != null) && (Main.shared().categories.length >= item.content.categoryIdx) && (item.content.categoryIdx > 0)) {
                    category = Main.shared().categories[item.content.categoryIdx - 1];
                }
                
                if (category == null) {
					int id = getResources().getIdentifier("categories_" + item.content.categoryIdx, "string", getActivity().getPackageName());
					titleTV.setText(getString(id));
					
					if (item.content.categoryIdx > 0) {
						Base.setImageDrawableForID(convertView, R.id.imageView, getResources().getIdentifier("list_categories_" + item.content.categoryIdx, "drawable", getActivity().getPackageName()));
					}
                } else {
					titleTV.setText(category.langLabel());
                   	Base.setImageFileForID(convertView, R.id.imageView, category.imgFile);
                }
                if (pinBtn != null) {
                	pinBtn.setVisibility(View.INVISIBLE);
                }
			} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null))) {
				final UserModel user = item.content.user;
				if (user != null) {
					if (user.getLocality() != null) {
						// An empty locality is shown under the generic town name from resources.
						titleTV.setText(user.getLocality().isEmpty() ? getResources().getText(R.string.alloffers_town_name).toString() : user.getLocality());
					}
					Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);
				}
                if (pinBtn != null) {
                	pinBtn.setVisibility(View.INVISIBLE);
                }
			} else if ((WLSConfig.BSKUSE_CUSTOMOFFERS_LISTCURRENTUSER && (Main.shared().listCurrentUser == null))) {
				final UserModel user = item.content.user;
				if (user != null) {
					titleTV.setText(user.name.isEmpty() ? getResources().getText(R.string.alloffers_venue_name).toString() : user.name);
					// Splash assets are loaded on demand when a path exists but no file is loaded
					// yet. The image then falls back from the full splash to the low-quality
					// splash to the generic venue icon.
					if ((user.splashImgPath != null && !user.splashImgPath.isEmpty()) && (user.splashImgFile == null)) {
						user.loadAssets();
					}
					if (user.splashImgFile != null) {
						Base.setImageFileForID(convertView, R.id.imageView, user.splashImgFile);
					} else if (user.splashLQImgFile != null) {
							Base.setImageFileForID(convertView, R.id.imageView, user.splashLQImgFile);
					} else {
						Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_venue);
					}
				}
                if (pinBtn != null) {
                	pinBtn.setVisibility(View.INVISIBLE);
                }
			} else {
				titleTV.setText(contentLangModel.pushText);

                // Image order: the decoded bitmap, else the content image file, else an icon. The
                // three listed theme IDs get the video icon and all others the offer icon.
                if (item.content.contentLang().imgBmp != null) {
                    Base.setImageBmpForID(convertView, R.id.imageView, item.content.contentLang().imgBmp);
                } else {
                    File imgFile = Main.getContentImgFile(contentLangModel);
                    if ((imgFile == null) || !Base.setImageFileForID(convertView, R.id.imageView, imgFile, false, true)) {
                        if (item.content.themeID.equalsIgnoreCase("0_2") || item.content.themeID.equalsIgnoreCase("0_3") || item.content.themeID.equalsIgnoreCase("3_2")) {
                            Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_video);
                        } else {
                            Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_offer);
                        }
                    }
                }

                if (pinBtn != null) {
                	// The star drawable reflects isPinned. The listener is reassigned on every
                	// getView so a recycled row acts on its current item, and after toggling
                	// through ContentsListLogic the icon is chosen from item.isPinned again.
                	int id = convertView.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
    				pinBtn.setImageResource(id);

    				pinBtn.setOnTouchListener(new View.OnTouchListener() {
    			    	@Override
    		        	public boolean onTouch(View v, MotionEvent ev) {
    		        		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
    		        			v.setAlpha((float)1.0);
    						} else {
    							v.setAlpha((float) 0.5);
    							
    							ContentsListLogic.toggleItemPinned(item.content.ID);
    							
    		        			int id = v.getResources().getIdentifier("menu_" + (item.isPinned ? "starred" : "star"), "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
    							((ImageButton) v).setImageResource(id);
    					    	 }
    		        		return false;
    		        	}
    			    });
                	if (pinBtn != null) {
                    	pinBtn.setVisibility(View.VISIBLE);
                    }
                }
            }

			return convertView;
		}
	}

	/**
	 * ListDelegate callback. It is forwarded to the main activity delegate unless WLSConfig marks
	 * the build as the SDK.
	 */
	@Override
	public void segueToContent() {
		
		if (!WLSConfig.BSKIS_SDK) {
			FlowLogic.shared().mainActivityDelegate.segueToContent();
		}
	}
}
