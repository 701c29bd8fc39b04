package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.IndoorMapSpot;
import com.jalmetix.jalmetixSDK.sdk.components.TouchImageView;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.NearbyMapDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyMapFragment extends FlowItemBaseFragment implements NearbyMapDelegate, ListDelegate, GoogleMap.OnCameraMoveStartedListener {

    /**
     * Builds the inner content of Google Map info windows from the marker's title and encoded
     * snippet. Because getInfoWindow returns null, the maps library keeps its default window frame
     * and asks getInfoContents for the body.
     */
    private class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        private View popup = null;
        private LayoutInflater inflater = null;

        PopupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getInfoContents(Marker marker) {
            // One popup view is inflated on first use and reused for every marker, so each call
            // must rewrite the title, the snippet and the button state to avoid showing values
            // left over from the previous marker.
            if (popup == null) {
                popup = inflater.inflate(R.layout.g_map_info, null);
            }

            TextView vTitle = popup.findViewById(R.id.title);
            vTitle.setTypeface(Main.font_Semibold);
            vTitle.setText(marker.getTitle());

            TextView vSnippet = popup.findViewById(R.id.snippet);
            vSnippet.setTypeface(Main.font_Regular);
            Button vNavigateBtn = popup.findViewById(R.id.navigateBtn);
            vNavigateBtn.setTypeface(Main.font_Regular);

            // gmap_init builds snippets as "kind::SEPARATOR::id", so "venue::SEPARATOR::42" splits
            // into ["venue", "42"]. A marker with no snippet gets an empty text and an invisible
            // button.
            String markerSnippet = marker.getSnippet();
            if (markerSnippet != null) {
                String[] aComponents = markerSnippet.split("::SEPARATOR::");
                // user
                if ((aComponents[0] != null) && (aComponents[0].equalsIgnoreCase("venue"))) {
                    // For a venue, the collected list items tied to that user decide the text.
                    // With active_campaigns 1 and 3 collected items, the result is "1 " plus the
                    // singular offer string, a newline, and the tap-for-more format filled with 3.
                    // With no items, the second line is the no-collected-offers text.
                    ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(Integer.parseInt(aComponents[1]));
                    UserModel user = Main.userByID(Integer.parseInt(aComponents[1]));
                    Boolean hasCollectedOffers = false;
                    String snippet;
                    if ((items == null) || (items.size() == 0)) {
                        snippet = user.active_campaigns + " " + (user.active_campaigns == 1 ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) + "\n" + getResources().getText(R.string.g_map_no_collected_offers).toString();
                    } else {
                        snippet = user.active_campaigns + " " + (user.active_campaigns == 1 ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) + "\n" + String.format(getResources().getText(R.string.g_map_tap_for_more).toString(), items.size());
                        hasCollectedOffers = true;
                    }
                    vSnippet.setText(snippet);
                    // The button label follows the same test: collected items lead to the
                    // show-offers label, none to the directions label, which matches what
                    // gmap_infoWindowTapped does for that marker.
                    if (hasCollectedOffers) {
                        vNavigateBtn.setText(getResources().getText(R.string.g_map_show_offers_btn).toString());
                    } else {
                        vNavigateBtn.setText(getResources().getText(R.string.g_map_directions_btn).toString());
                    }
                    vNavigateBtn.setVisibility(View.VISIBLE);
                } else {
                    // Content markers carry a content ID. The snippet line stays blank, and the
                    // button says show-offer only when that content is already in the collected
                    // list, otherwise directions.
                    ContentsListItemModel item = ContentsListLogic.findItemWithContentID(Integer.parseInt(aComponents[1]));
                    Boolean hasCollectedOffer = (item != null);
                    String snippet = "";
                    vSnippet.setText(snippet);
                    if (hasCollectedOffer) {
                        vNavigateBtn.setText(getResources().getText(R.string.g_map_show_offer_btn).toString());
                    } else {
                        vNavigateBtn.setText(getResources().getText(R.string.g_map_directions_btn).toString());
                    }
                    vNavigateBtn.setVisibility(View.VISIBLE);
                }
            } else {
                vSnippet.setText("");
                vNavigateBtn.setVisibility(View.INVISIBLE);
            }

            return (popup);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return (null);
        }
    }

    /**
     * Runs on a tap on an info window and repeats the snippet decoding of PopupAdapter. A venue
     * with no collected items asks for directions to the marker position (only with the navigate
     * module). A venue with items opens that venue's list. A collected content opens its preview,
     * and an uncollected one falls back to directions.
     */
    public void gmap_infoWindowTapped(Marker marker) {
        if (marker == null) {
            return;
        }
        String markerSnippet = marker.getSnippet();
        if (markerSnippet != null) {
            String[] aComponents = markerSnippet.split("::SEPARATOR::");
            if ((aComponents[0] != null) && (aComponents[0].equalsIgnoreCase("venue"))) {
                // user
                ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(Integer.parseInt(aComponents[1]));
                if ((items == null) || (items.size() == 0)) {
                    // navigate to map
                    if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
                        LatLng location = marker.getPosition();
                        FlowLogic.getDirectionsForCoords(Double.toString(location.latitude), Double.toString(location.longitude));
                    }
                } else {
                    // hasRealContent becomes true once any item has no content or non-loyalty
                    // content, so a venue whose items are all loyalty content leads to menu item 5
                    // instead of 3.
                    Boolean hasRealContent = false;
                    for (ContentsListItemModel item : items) {
                        if ((item.content == null) || !item.content.isLoyalty) {
                            hasRealContent = true;
                            break;
                        }
                    }
                    // Only users with a non-empty location qualify, the same filter gmap_init uses
                    // before it creates a venue marker. The loop stops at the first user whose ID
                    // matches the snippet.
                    UserModel[] dbUsers = Main.shared().dbUsers;
                    for (UserModel user : dbUsers) {
                        if ((user == null) || (user.location == null) || (user.location.isEmpty())) {
                            continue;
                        }
                        if (user.ID != Integer.parseInt(aComponents[1])) {
                            continue;
                        }
                        // show content + pass info
                        Main.shared().listCurrentUser = user;
                        Main.shared().listCurrentTown = user.locality;
                        Main.shared().listCurrentCat = -1;
                        if (!WLSConfig.BSKIS_SDK && FlowLogic.shared().mainActivityDelegate != null) {
                            FlowLogic.shared().mainActivityDelegate.selectMenuItem(hasRealContent ? 3 : 5);
                        }
                        break;
                    }
                }
            } else {
                // content
                ContentsListItemModel listItem = ContentsListLogic.findItemWithContentID(Integer.parseInt(aComponents[1]));
                // A content opens its preview only when it is in the collected list and has its
                // model loaded. Anything else is treated like an unknown place and gets
                // directions.
                if ((listItem != null) && (listItem.content != null)) {
                    previewContent(listItem.content);
                } else {
                    if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
                        LatLng location = marker.getPosition();
                        FlowLogic.getDirectionsForCoords(Double.toString(location.latitude), Double.toString(location.longitude));
                    }
                }
            }
        }
    }

    /**
     * Indoor map image view. Its image matrix is the source of the scale and offset used to place
     * every spot view.
     */
    private TouchImageView _i_mapView = null;
    private FrameLayout _i_containerView = null;
    private ProgressBar _i_loading = null;
    private SegmentedGroup _i_floorsContainer = null;
    private LinearLayout _targetContainer = null;
    private LinearLayout _imap_contentSpotInfoWindow = null;
    private Button _newContentBtn = null;
    private RelativeLayout _inOutContainer = null;
    /**
     * Model whose image is loading or shown on the indoor map. showIMap replaces it, and the asset
     * callback reads imgFile from it.
     */
    private MapModel _i_mapModel = new MapModel();
    private IndoorMapSpot _i_mapSpot = null;
    /**
     * One view per beacon of _currentIMap whose content passes _contentForBeaconWithID.
     * imap_resetContentSpots rebuilds the list, and each view is also a child of _i_containerView.
     */
    private List<IndoorMapSpot> _i_mapContentSpots = new ArrayList<IndoorMapSpot>();
    /**
     * Remains set while the indoor info window is open, so imap_updateContentSpotsLocation can
     * move the window with its spot. imap_hideContentSpotInfoWindow clears it.
     */
    private MapSpotModel _tappedContentSpot = null; // the currently tapped content spot
    /**
     * While true, currentLocationChanged recenters the outdoor camera. It is cleared by camera
     * moves from gestures or API animations and set again by gmap_init and the target button.
     */
    private Boolean _g_map_follow_camera = true; // Google Maps
    /**
     * While true, updateCurrentSpotWithoutCheck recenters the indoor map on the spot. Any pan or
     * zoom clears it through onMove, and imap_init and targetLocation set it again.
     */
    private Boolean _i_map_follow_camera = true;
    /**
     * Content last reported by newContentRanged. The new-content button opens it, and appearFlow
     * clears it together with hiding the button.
     */
    private ContentModel _new_content = null; // for the new content btn

    /**
     * Scratch buffer for the nine values of the indoor image matrix. imap_getSpotTranslation and
     * touchImage_handleSingleTap refill it, while centerView reads whatever scale the last refill
     * left there.
     */
    private float[] _m = new float[9];
    public View _view = null;

    /**
     * Values of _currentMap and _forcedMap. 0 means no map shown yet in _currentMap and no forced
     * choice in _forcedMap.
     */
    private static int CURRENT_MAP_GMAP = 1;
    private static int CURRENT_MAP_IMAP = 2;
    private int _forcedMap = 0;
    /**
     * ID of a floor picked with the floor buttons, 0 when none. While set, showIMap refuses other
     * maps and updateCurrentSpotWithoutCheck skips updates for a different current map.
     */
    private long _forcedIMapID = 0;
    private int _currentMap = 0;
    private MapModel _currentIMap = null;
    /**
     * Floor map IDs for which the floor buttons were last built. ArrayList.equals compares element
     * by element in order, so the buttons are rebuilt only when the set of floors or their order
     * changes.
     */
    private ArrayList<Long> _aIMaps = new ArrayList<>(); // to detect changes on the floor maps

    private LayoutInflater _inflater;

    /**
     * Width and height of a spot view. Translations subtract half of it, 150, so the view's
     * center, not its corner, lands on the map point.
     */
    private static final float _spot_size = 300; // iBeacon center size (IndoorMapSpot)
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment. Timer
     * callbacks post through it so spot updates touch views on that thread, and onDestroyView
     * drops whatever is still queued.
     */
    private final Handler _handler = new Handler(); // for showing the spot 1s after the map is displayed
    /**
     * The pending one-second delay after an indoor map image loads. It is cancelled when a newer
     * load finishes or the view is destroyed, so only the latest load updates the spot.
     */
    private Timer _spotTimer = null;
    private final Handler _newContentHandler = new Handler(); // for showing the new content button

    private static final float _content_spot_size  = 300; // content push spot width/height

    public static NearbyMapFragment newInstance() {
        return (new NearbyMapFragment());
    }

    protected static final String TAG = "NearbyMapFragment"; // Logging

    @Override
    public void onResume() {
        // only for the g_map and indoor_maps modules
        if (!Main.hasModule("g_map") && !Main.hasModule("indoor_maps")) {
            super.onResume();
            return;
        }
        // The indoor map preview screen is kept as it is. Otherwise resuming marks the current
        // screen as the nearby map, which appearFlow and showIMap later test.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY_MAP);
        }
        super.onResume();
        Main.shared().isSidebarOpen = false;
        appearFlow();
    }

    private Bundle _savedInstanceState;

    /**
     * Prepares the screen each time it appears: sets the header, starts beacon and geofence
     * ranging, registers this fragment for FlowLogic callbacks, resumes the MapView, picks the
     * map, repositions the spots and resets the in/out switch and the new-content button. onResume
     * calls it, and targetLocation calls it when leaving preview mode.
     */
    private void appearFlow() {
        if (_view != null) {
            TextView tvDescription = _view.findViewById(R.id.headerTitle);
            if (tvDescription != null) {
                // The header shows the selected sidebar item's label when one is set, otherwise
                // the default nearby map title.
                if (Main.shared().listCurrentSidebarItem != null) {
                    tvDescription.setText(Main.shared().listCurrentSidebarItem.langLabel());
                } else {
                    tvDescription.setText(getResources().getText(R.string.nearby_map_header_title));
                }
            }
        }
        BeaconsLogic.shared().adjustScanPeriod();
        BeaconsLogic.shared().initRegionsForBeacons();
        BeaconsLogic.shared().startRangingBeacons();
        GeofencesLogic.shared().startRangingGeofences();
        FlowLogic.shared().nearbyMapDelegate = this;
        FlowLogic.shared().listDelegate = this;
        FlowLogic.shared().flowItemFragmentDelegate = this;
        // The MapView exists only after showGMap has run once, so the lifecycle is forwarded only
        // then.
        if (_g_mapView != null) {
            _g_mapView.onResume();
        }
        // The map is chosen first so the following spot updates use the matrix of the map that is
        // actually shown.
        determineCurrentMap();
        imap_updateSpotLocation();
        imap_updateContentSpotsLocation();
        // The indoor/outdoor switch appears only on the nearby map screen and only when at least
        // one indoor map is available. The preview screen always hides it.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            if ((Main.shared().availableIndoorMaps != null) && !Main.shared().availableIndoorMaps.isEmpty() && (_inOutContainer != null)) {
                _inOutContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (_inOutContainer != null) {
                _inOutContainer.setVisibility(View.GONE);
            }
        }
        if (_newContentBtn != null) {
            _newContentBtn.setVisibility(View.GONE);
        }
        _new_content = null;
    }

    /**
     * Stores savedInstanceState because the MapView is created later, in showGMap, and needs the
     * same bundle for its onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _savedInstanceState = savedInstanceState;
        // only for the g_map and indoor_maps modules
        if (!Main.hasModule("g_map") && !Main.hasModule("indoor_maps")) {
            return null;
        }
        _view = inflater.inflate(R.layout.nearby_map, container, false);
        _inflater = inflater;
        getActivity();
        TextView tvDescription = _view.findViewById(R.id.headerTitle);
        tvDescription.setTypeface(Main.font_Semibold);
        tvDescription.setVisibility(View.VISIBLE);

        _i_mapView = _view.findViewById(R.id.indoorMap);
        _i_mapSpot = _view.findViewById(R.id.imapSpot);
        _i_containerView = _view.findViewById(R.id.containerView);
        _imap_contentSpotInfoWindow = _view.findViewById(R.id.imapContentSpotInfoWindow);
        _imap_contentSpotInfoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imap_didTapOnContentSpotInfoWindow();
            }
        });
        TextView infoWindow_title = _view.findViewById(R.id.infoWindow_title);
        infoWindow_title.setTypeface(Main.font_Semibold);
        Button infoWindow_showBtn = _view.findViewById(R.id.infoWindow_showBtn);
        infoWindow_showBtn.setTypeface(Main.font_Regular);

        // A pan or zoom changes the image matrix, so all spot views are re-translated, and
        // following is switched off so the next location update does not pull the view back.
        _i_mapView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                imap_updateSpotLocation();
                imap_updateContentSpotsLocation();
                _i_map_follow_camera = false;
            }
        });
        // Only confirmed single taps reach the content spot hit test, and none of these callbacks
        // consume the event.
        _i_mapView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    touchImage_handleSingleTap(e);
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
        });

        // Each new view starts with no manual map or floor choice, so determineCurrentMap picks
        // the map freely.
        _forcedMap = 0;
        _forcedIMapID = 0;
        _i_loading = _view.findViewById(R.id.loading);
        _inOutContainer = _view.findViewById(R.id.inOutContainerInner);
        Button indoorBtn = _view.findViewById(R.id.indoorBtn);
        Button outdoorBtn = _view.findViewById(R.id.outdoorBtn);
        indoorBtn.setTypeface(Main.font_Regular);
        indoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _forcedIMapID = 0; // reset incase you just came from clicking on a different map then the current
                _forcedMap = CURRENT_MAP_IMAP;
                // If no indoor map has been shown yet, _currentIMap is null, showIMap returns at
                // once and the outdoor map stays, though the indoor choice stays forced.
                showIMap(_currentIMap);
            }
        });
        outdoorBtn.setTypeface(Main.font_Regular);
        outdoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _forcedIMapID = 0; // reset incase you just came from clicking on a different map then the current
                // Forcing the outdoor map makes showIMap and updateCurrentSpotWithoutCheck ignore
                // indoor updates until the indoor button or targetLocation changes _forcedMap.
                _forcedMap = CURRENT_MAP_GMAP;
                showGMap();
            }
        });
        _i_floorsContainer = _view.findViewById(R.id.floorsContainer);
        _targetContainer = _view.findViewById(R.id.targetContainer);

        ImageButton targetBtn = _view.findViewById(R.id.targetBtn);
        // The button acts on touch-down and dims to 0.2 alpha, and any later action restores full
        // alpha. Returning false leaves the event unconsumed.
        targetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.2f);
                    targetLocation();
                }
                return (false);
            }
        });
        _newContentBtn = _view.findViewById(R.id.newContentBtn);
        _newContentBtn.setTypeface(Main.font_Regular);
        // Same touch handling as the target button: touch-down opens the pending content.
        _newContentBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.2f);
                    newContentClicked();
                }
                return (false);
            }
        });

        return (_view);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    /**
     * Tears down what the fragment started: destroys the MapView, cancels the spot delay, and
     * removes queued posts from _handler so none run against the destroyed views. Beacon ranging
     * stops unless BeaconsLogic still wants it, and geofence ranging stops in do-not-disturb mode.
     */
    @Override
    public void onDestroyView() {
        if (_g_mapView != null) {
            _g_mapView.onDestroy();
        }
        if (_spotTimer != null) {
            _spotTimer.cancel();
            _spotTimer = null;
        }
        _handler.removeCallbacksAndMessages(null);
        super.onDestroyView();

        BeaconsLogic.shared().adjustScanPeriod();
        if (!BeaconsLogic.shouldStartBeacons()) {
            BeaconsLogic.shared().stopRangingBeacons();
        }
        if (Main.isDontDisturbMode()) {
            GeofencesLogic.shared().stopRangingGeofences();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (_g_mapView != null) {
            _g_mapView.onPause();
        }
        super.onPause();
    }

    /**
     * In preview mode, going back reselects the current menu item. Otherwise the SDK build calls
     * only those delegate methods that exist, and the app build toggles the sidebar.
     */
    public void goBack() {
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
            ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate).selectSameMenuItem();
        } else {
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldCloseNearbyMapView")) {
                JalmetixSDK.shared().delegate.BSK_ShouldCloseNearbyMapView();
            }
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu")) {
                JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
            }
            if (!WLSConfig.BSKIS_SDK) {
                ((BSKMainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();
            }
        }
    }

    private MapView _g_mapView;
    private GoogleMap _googleMap;

    /**
     * Needs _googleMap from onMapReady. It clears all markers and circles, then adds markers for
     * venues, geofences and beacons within WLSConfig.G_MAP_NEARBY_RANGE meters of the current
     * location, where 0 means no range limit. Each loop stops at once while the current location
     * is null, so without a location only the camera and listener setup below take effect.
     */
    private void gmap_init() {
        // only for the g_map module
        if (!Main.hasModule("g_map")) {
            return;
        }
        if (_googleMap == null) {
            return;
        }
        _googleMap.clear();
        GeofencesLogic.shared().startLocationsTicker();

        if (Main.shared().dbUsers != null) {
            // The drawable is looked up by name in the main activity's package. getIdentifier
            // returns 0 when no such drawable exists.
            int identifier = _view.getResources().getIdentifier("map_icons_venue", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());

            for (UserModel user : Main.shared().dbUsers) {
                if (Main.shared().currentLocation == null) {
                    break;
                }
                if ((user == null) || (user.location == null) || (user.location.isEmpty())) {
                    continue;
                }
                // user.location holds "latitude;longitude". "45.1;13.6" gives 45.1 and 13.6, while
                // a value with fewer than two parts or a part that is not a number skips the
                // venue.
                String[] aComponents = user.location.split(";");
                if (aComponents.length < 2) {
                    continue;
                }
                // has the range been set & is the user inside of the range?
                double latitude = 0;
                double longitude = 0;
                try {
                    latitude = Double.valueOf(aComponents[0]);
                    longitude = Double.valueOf(aComponents[1]);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                // The Location object serves only for distanceTo, which returns meters. With a
                // range of 500, a venue 620 m away is skipped.
                Location venueLocation = new Location("");
                venueLocation.setLongitude(longitude);
                venueLocation.setLatitude(latitude);
                if ((WLSConfig.G_MAP_NEARBY_RANGE != 0) && (Main.shared().currentLocation.distanceTo(venueLocation) > WLSConfig.G_MAP_NEARBY_RANGE)) {
                    continue;
                }
                // The snippet uses the user ID, which the info window code turns back into
                // collected offers for this venue.
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(user.name)
                        .snippet("venue::SEPARATOR::" + user.ID);
                // venue_img is allowed
                if (user.use_map_img && (user.splashImgFile != null)) {
                    options.icon(BitmapDescriptorFactory.fromBitmap(Base.resizedBitmapFromFile(user.splashImgFile, 200, 200, 2))).anchor(0.5f, 1.2f);
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(identifier)).anchor(0.5f, 0.73f);
                }
                _googleMap.addMarker(options);
            }
        }

        // geofences
        if (Main.shared().dbGeofences != null) {
            int identifier = _view.getResources().getIdentifier("map_icons_geofence", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());

            for (GeofenceModel geofence : Main.shared().dbGeofences) {
                if (Main.shared().currentLocation == null) {
                    break;
                }
                // A geofence appears only when it has content in the current language and that
                // content's category is selected. It gets a circle of geofence.radius meters,
                // drawn in the base color with reduced alpha, and a marker at its center.
                if ((geofence != null) && (geofence.content != null) && (geofence.content.contentLang() != null)) {
                    if (!Main.isSelectedCategory(geofence.content.categoryIdx)) {
                        continue;
                    }
                    Location geofenceLocation = new Location("");
                    geofenceLocation.setLongitude(geofence.longitude);
                    geofenceLocation.setLatitude(geofence.latitude);
                    if ((WLSConfig.G_MAP_NEARBY_RANGE == 0) || (Main.shared().currentLocation.distanceTo(geofenceLocation) <= WLSConfig.G_MAP_NEARBY_RANGE)) {

                        // Radius
                        CircleOptions circleOptions = new CircleOptions()
                                .center(new LatLng(geofence.latitude, geofence.longitude))
                                .radius(geofence.radius)
                                .strokeWidth(1)
                                .strokeColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f))
                                .fillColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f));
                        _googleMap.addCircle(circleOptions);

                        // Marker in the middle of the radius
                        MarkerOptions options = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(identifier))
                                .position(new LatLng(geofence.latitude, geofence.longitude))
                                .title(ContentLogic.personalizePushText(geofence.content.contentLang().pushText))
                                .snippet("content::SEPARATOR::" + geofence.content.ID)
                                .anchor(0.5f, 0.73f);
                        _googleMap.addMarker(options);
                    }
                }

            }
        }

        // iBeacons
        if (Main.shared().dbBeacons != null) {
            int identifier = _view.getResources().getIdentifier("map_icons_geofence", "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());

            for (BeaconModel beacon : Main.shared().dbBeacons) {
                if (Main.shared().currentLocation == null) {
                    break;
                }
                if ((beacon != null) && (beacon.content != null) && (beacon.content.contentLang() != null)) {
                    // A latitude or longitude of exactly 0 is treated as a beacon without a known
                    // position.
                    if ((beacon.latitude == 0) || (beacon.longitude == 0)) {
                        continue; // no location
                    }
                    if (!Main.isSelectedCategory(beacon.content.categoryIdx)) {
                        continue;
                    }
                    Location beaconLocation = new Location("");
                    beaconLocation.setLongitude(beacon.longitude);
                    beaconLocation.setLatitude(beacon.latitude);
                    if ((WLSConfig.G_MAP_NEARBY_RANGE == 0) || (Main.shared().currentLocation.distanceTo(beaconLocation) <= WLSConfig.G_MAP_NEARBY_RANGE)) {

                        // Marker
                        MarkerOptions options = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(identifier))
                                .position(new LatLng(beacon.latitude, beacon.longitude))
                                .title(ContentLogic.personalizePushText(beacon.content.contentLang().pushText))
                                .snippet("content::SEPARATOR::" + beacon.content.ID)
                                .anchor(0.5f, 0.73f);
                        _googleMap.addMarker(options);
                    }
                }
            }
        }

        _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The my-location dot is shown but its built-in button is off. Recentering goes through
        // the fragment's target button instead.
        _googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        _googleMap.setMyLocationEnabled(true);
        _googleMap.setOnCameraMoveStartedListener(this);
        // Zoom 15 is set first so the camera has that zoom even when no location is known. With a
        // location, the camera is also centered on it.
        _googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        if (Main.shared().currentLocation != null) {
            LatLng latLng = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
            _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
        // set up custom info window - see PopupAdapter
        _googleMap.setInfoWindowAdapter(new PopupAdapter(_inflater));
        _googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                gmap_infoWindowTapped(marker);
            }
        });
        // Following is turned on after each init, so the next currentLocationChanged recenters the
        // camera.
        _g_map_follow_camera = true;
    }

    private void gmap_moveToCurrentLocation() {
        if (_googleMap == null) {
            return;
        }
        if (Main.shared().currentLocation != null) {
            LatLng latLng = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
            _googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onCameraMoveStarted(int cause) {
        // Only user gestures and API animations stop following. Camera moves with other reasons
        // leave it on.
        if ((cause == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) || (cause == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION)) {
            _g_map_follow_camera = false;
        }
    }

    /**
     * Runs after a new indoor image is set: zoom resets to 1 with a maximum of 3, following
     * resumes, and content spot views are rebuilt for _currentIMap.
     */
    private void imap_init() {
        _i_mapView.setZoom(1);
        _i_mapView.setMaxZoom(3);
        _i_map_follow_camera = true;
        imap_resetContentSpots();
    }

    /**
     * Finds the available indoor map whose ID equals the current spot's mapID, or returns null. It
     * iterates over a copy of the shared list, so a change to that list during the loop does not
     * affect it.
     */
    private MapModel imap_getCurrentMapForCurrentSpot() {
        if (Main.shared().availableIndoorMaps == null) {
            return (null);
        }
        if (Main.shared().currentMapSpot == null) {
            return (null);
        }
        MapModel map = null;
        for (MapModel aMap : new LinkedList<MapModel>(Main.shared().availableIndoorMaps)) {
            if (aMap.ID == Main.shared().currentMapSpot.mapID) {
                map = aMap;
                break;
            }
        }
        return (map);
    }

    /**
     * Scrolls the indoor map to an image point. For x = 500, scale 2 and image width 2000, the
     * value passed is 0.5. After scrolling it repositions all spots and hides the loading
     * indicator.
     */
    private void centerView(float x, float y) {
        if (_m == null) {
            return;
        }
        float f = _m[Matrix.MSCALE_X];
        float xDec = x * f / _i_mapView.getImageWidth();
        float yDec = y * f / _i_mapView.getImageHeight();
        _i_mapView.setScrollPosition(xDec, yDec);

        imap_updateSpotLocation();
        imap_updateContentSpotsLocation();
        if (_i_loading != null) {
            _i_loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns a beacon's content only if the beacon has content and its category is selected,
     * otherwise null. Content spots and spot taps both depend on this filter, so deselected
     * categories leave no spots.
     */
    private ContentModel _contentForBeaconWithID(long itemID) {
        if (Main.shared().dbBeacons == null) {
            return (null);
        }
        ContentModel content = null;

        for (BeaconModel beacon : Main.shared().dbBeacons) {
            if (beacon.content == null) {
                continue;
            }
            if (!Main.isSelectedCategory(beacon.content.categoryIdx)) {
                continue;
            }
            if (beacon.ID == itemID) {
                content = beacon.content;
                break;
            }
        }

        return (content);
    }

    /**
     * Content spot views are transparent and not clickable, because touchImage_handleSingleTap
     * hit-tests taps itself. They start invisible until imap_updateContentSpotsLocation(true)
     * runs, and they are brought above the map image.
     */
    private IndoorMapSpot imap_addContentSpot(MapSpotModel spot) {
        IndoorMapSpot mapSpotView = new IndoorMapSpot(BSKAppLogic.getContext());
        mapSpotView.spot = spot;
        mapSpotView.setAsContentSpot();
        mapSpotView.setBackgroundColor(Color.parseColor("#00000000"));
        mapSpotView.setClickable(false); // the touch is handled in the main view
        mapSpotView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mapSpotView.setVisibility(View.INVISIBLE);
        _i_containerView.addView(mapSpotView, (int)_content_spot_size, (int)_content_spot_size);
        mapSpotView.bringToFront();
        return (mapSpotView);
    }

    /**
     * Detaches the previous spot views from their parent before building one new view for each
     * beacon of the current map that has selectable content. Without a current map or beacons, the
     * list stays empty.
     */
    private void imap_resetContentSpots() {
        if (_i_mapContentSpots != null) {
            for (IndoorMapSpot contentSpot : _i_mapContentSpots) {
                ((ViewGroup)contentSpot.getParent()).removeView(contentSpot);
            }
        }
        _i_mapContentSpots = new ArrayList<IndoorMapSpot>();
        if ((_currentIMap == null) || (_currentIMap.beacons == null)) {
            return;
        }
        for (MapSpotModel spot : _currentIMap.beacons) {
            // only beacons with a valid content
            ContentModel content = _contentForBeaconWithID(spot.ID);
            if (content != null) {
                _i_mapContentSpots.add(imap_addContentSpot(spot));
            }
        }
    }

    private void imap_updateContentSpotsLocation() {
        imap_updateContentSpotsLocation(false);
    }

    /**
     * makeVisible is true only from updateCurrentSpotWithoutCheck, which runs after the delay that
     * follows an image load, so content spots appear only once the map has been laid out.
     */
    private void imap_updateContentSpotsLocation(Boolean makeVisible) {
        if (_i_mapContentSpots == null) {
            _i_mapContentSpots = new ArrayList<IndoorMapSpot>();
        }
        for (IndoorMapSpot contentSpot : _i_mapContentSpots) {
            imap_updateSpotLocation(contentSpot);
            if (makeVisible) {
                contentSpot.setVisibility(View.VISIBLE);
            }
            // The info window follows its spot, so a pan or zoom keeps it above the tapped spot.
            if ((_tappedContentSpot != null) && (_tappedContentSpot == contentSpot.spot)) {
                imap_updateContentSpotInfoWindowLocation();
            }
        }
    }

    /**
     * Any tap first closes the info window. Tap and spot positions are both multiplied by the
     * image scale f, and a spot's center is its view position plus 150.
     */
    private void touchImage_handleSingleTap(MotionEvent motionEvent) {
        imap_hideContentSpotInfoWindow();
        Matrix m = _i_mapView.getImageMatrix();
        if (m == null) {
            return;
        }
        m.getValues(_m);
        float f = _m[Matrix.MSCALE_X];
        float x = motionEvent.getX() * f;
        float y = motionEvent.getY() * f;

        if (_i_mapContentSpots != null) {
            for (IndoorMapSpot contentSpot : _i_mapContentSpots) {
                float imapX = (contentSpot.getX() + _spot_size / 2) * f;
                float imapY = (contentSpot.getY() + _spot_size / 2) * f;
                // A hit is a tap within 20·f horizontally and between 5·f and 50·f above the spot
                // center. With f = 1, a center of (400, 600) and a tap at (410, 570): dx is 10 and
                // dy is 30, so it is a hit. All matching spots are handled, so the last one in the
                // list keeps the window.
                if ((Math.abs(imapX - x) <= 20 * f) && ((imapY - y > 5 * f) && (imapY - y <= 50 * f))) {
                    imap_didTapOnContentSpot(contentSpot);
                }
            }
        }
    }

    /**
     * Opens the info window for a spot with selectable content: it records the spot, positions the
     * window, sets the push text as the title, and labels the button show when the content is
     * already collected, otherwise collect.
     */
    private void imap_didTapOnContentSpot(IndoorMapSpot spot) {
        if ((spot == null) || (spot.spot == null)) {
            return;
        }
        ContentModel content = _contentForBeaconWithID(spot.spot.ID);
        if (content == null) {
            return;
        }
        _tappedContentSpot = spot.spot;
        imap_updateContentSpotInfoWindowLocation();
        TextView infoWindow_title = _view.findViewById(R.id.infoWindow_title);
        infoWindow_title.setText(content.contentLang().pushText);
        Button imap_contentSpotBtn = _view.findViewById(R.id.infoWindow_showBtn);
        ContentsListItemModel contentItem = ContentsListLogic.findItemWithContentID(content.ID);
        if (contentItem != null) {
            imap_contentSpotBtn.setText(R.string.i_map_show_offer_btn);
        } else {
            imap_contentSpotBtn.setText(R.string.i_map_collect_offer_btn);
        }
        _imap_contentSpotInfoWindow.setVisibility(View.VISIBLE);
    }

    /**
     * The window uses the spot's translation, 150 left and above the point, then moves 10 px
     * higher.
     */
    private void imap_updateContentSpotInfoWindowLocation() {
        PointF calculatedPoint = imap_getSpotTranslation(_tappedContentSpot);
        if (calculatedPoint == null) {
            return;
        }
        float calculatedX = calculatedPoint.x;
        float calculatedY = calculatedPoint.y;
        calculatedX = calculatedX + 0;
        calculatedY = calculatedY - 10; // space from bottom
        // apply the final values
        _imap_contentSpotInfoWindow.setTranslationX(calculatedX);
        _imap_contentSpotInfoWindow.setTranslationY(calculatedY);
    }

    private void imap_hideContentSpotInfoWindow() {
        _tappedContentSpot = null;
        if (_imap_contentSpotInfoWindow != null) {
            _imap_contentSpotInfoWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Only content already in the collected list opens a preview. For uncollected content the tap
     * does nothing here.
     */
    private void imap_didTapOnContentSpotInfoWindow() {
        if (_tappedContentSpot == null) {
            return;
        }
        ContentModel content = _contentForBeaconWithID(_tappedContentSpot.ID);
        if (content == null) {
            return;
        }
        ContentsListItemModel contentItem = ContentsListLogic.findItemWithContentID(content.ID);
        if (contentItem != null) {
            previewContent(content);
        }
    }

    /**
     * The target button has three effects. In preview mode it leaves preview for the nearby map.
     * On the outdoor map it recenters and resumes following. On the indoor map it either returns
     * from a forced floor to the user's actual map or centers on the position spot.
     */
    private void targetLocation() {
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
            Main.shared().listCurrentIMap = null;
            Main.shared().listCurrentSidebarItem = null;
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY_MAP);
            appearFlow();
        } else {
            if (_currentMap == CURRENT_MAP_GMAP) {
                gmap_moveToCurrentLocation();
                _g_map_follow_camera = true;
            } else {
                if (_i_mapSpot == null) {
                    return;
                }
                if (_i_mapSpot.spot == null) {
                    return; // no location offered
                }
                // Example: when floor 7 is forced and the user is located on map 3, the forcing is
                // cleared and map 3 is shown.
                if ((_forcedIMapID != 0) && (Main.shared().currentIndoorMap != null) && (Main.shared().currentIndoorMap.ID != _forcedIMapID)) { // must display the other map
                    _forcedMap = 0;
                    _forcedIMapID = 0;
                    showIMap(Main.shared().currentIndoorMap);
                } else {
                    // At minimum zoom the method returns without centering and leaves the forced
                    // choices and the follow flag as they are.
                    if (_i_mapView.getCurrentZoom() == _i_mapView.getMinZoom()) {
                        return;
                    }
                    _forcedMap = 0;
                    _forcedIMapID = 0;
                    centerView((float) _i_mapSpot.spot.baseX, (float) _i_mapSpot.spot.baseY);
                    _i_map_follow_camera = true;
                }
            }
        }
    }

    @Override
    public void currentLocationChanged() {
        // Outdoor location updates move the camera only while following is on. The indoor map is
        // updated through updateCurrentSpot instead.
        if (_currentMap == CURRENT_MAP_GMAP) {
            if (_g_map_follow_camera) {
                gmap_moveToCurrentLocation();
            }
        }
    }

    @Override
    public void newContentRanged(final ContentModel content) {
        // Posted through the handler, so the button change and the field write run on the thread
        // that created the fragment, whichever thread reports the content.
        _newContentHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_newContentBtn != null) {
                    _newContentBtn.setVisibility(View.VISIBLE);
                }
                _new_content = content;
            }
        });
    }

    @Override
    public void updateCurrentSpot() {
        // determineCurrentMap returns false when a new map has just been shown, when switching is
        // refused, or when no map module exists. A freshly loaded indoor map updates its spot
        // through the one-second timer instead.
        if (!determineCurrentMap()) {
            return;
        }
        updateCurrentSpotWithoutCheck();
    }

    /**
     * Tested in order: a list-selected indoor map that is not the current one; no indoor map and
     * no spot, which gives the outdoor map; no spot but an indoor map, which gives that map; a
     * known spot, which gives its map, or the outdoor map when none matches. Returns true only
     * when the shown map did not change.
     */
    private Boolean determineCurrentMap() {
        // only for the indoor_maps and g_map modules
        if (!Main.hasModule("indoor_maps") && !Main.hasModule("g_map")) {
            return (false);
        }
        // Example: a list-selected map with ID 5 while the current map has ID 3, or while none is
        // current, shows map 5.
        if ((Main.shared().listCurrentIMap != null) && (((Main.shared().currentIndoorMap != null) && (Main.shared().currentIndoorMap != Main.shared().listCurrentIMap)) || (Main.shared().currentIndoorMap == null))) {
            return (!showIMap(Main.shared().listCurrentIMap));
        } else if ((Main.shared().currentIndoorMap == null) && (Main.shared().currentMapSpot == null)) {
            return (!showGMap());
        } else if (Main.shared().currentMapSpot == null) {
            return (!showIMap(Main.shared().currentIndoorMap));
        } else {
            // The result is written back to the shared currentIndoorMap, so other readers see the
            // map that belongs to the spot.
            Main.shared().currentIndoorMap = imap_getCurrentMapForCurrentSpot();
            if (Main.shared().currentIndoorMap == null) {
                return (!showGMap());
            }
            return (!showIMap(Main.shared().currentIndoorMap));
        }
    }

    /**
     * Refuses a null map, a forced outdoor map, or a map other than a forced floor. For the map
     * already shown it only reshows the container. For any other map it hides the spot, shows
     * loading, loads the assets, sets the image and updates the spot one second after loading.
     * Returns true only when such a load started.
     */
    public Boolean showIMap(MapModel imap) {
        if (imap == null) {
            return (false);
        }
        if (_forcedMap == CURRENT_MAP_GMAP) {
            return (false);
        }
        if ((_forcedIMapID != 0) && (_forcedIMapID != imap.ID)) {
            return (false);
        }
        ((RadioButton)_view.findViewById(R.id.indoorBtn)).setChecked(true);
        ((RadioButton)_view.findViewById(R.id.outdoorBtn)).setChecked(false);
        imap_hideContentSpotInfoWindow();
        Boolean hideSwitcherContainer = true;
        Boolean wasIMap = false;
        if ((_currentMap == CURRENT_MAP_IMAP) && (_currentIMap != null) && (_currentIMap.ID == imap.ID)) {
            wasIMap = true;
        }
        // Both fields are set before the assets finish loading, so a repeated call for the same
        // map takes the already-shown branch even while the image is still loading.
        _currentMap = CURRENT_MAP_IMAP;
        _currentIMap = imap;
        if (!wasIMap) {
            _i_mapSpot.setVisibility(View.INVISIBLE);
            hideSwitcherContainer = false;
            if (_i_loading != null) {
                _i_loading.setVisibility(View.VISIBLE);
            }
            _i_mapModel = imap;
            _i_mapModel.loadAssets(new LoadAssetsDelegate() {
                @Override
                public void LoadAssets_end(long request_id) {
                    Base.setImageFileForID(_view, R.id.indoorMap, _i_mapModel.imgFile);
                    imap_init();
                    // wait 1s before updating the spot
                    if (_spotTimer != null) {
                        _spotTimer.cancel();
                    }
                    final Timer timer = new Timer();
                    _spotTimer = timer;
                    TimerTask showSpot = new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs once, so it cancels its Timer to end the timer thread,
                            // then posts the update to _handler so it runs with the fragment's
                            // views on the handler's thread.
                            timer.cancel();
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCurrentSpotWithoutCheck();
                                }
                            });
                        }
                    };
                    timer.schedule(showSpot, 1 * 1000);
                }
            });
            if (_g_mapView != null) {
                _g_mapView.setVisibility(View.GONE);
            }
            if (_i_containerView != null) {
                _i_containerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (_i_loading != null) {
                _i_loading.setVisibility(View.INVISIBLE);
            }
            if (_i_containerView != null) {
                _i_containerView.setVisibility(View.VISIBLE);
            }
        }
        // As in appearFlow, the indoor/outdoor switch is visible only on the nearby map screen.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            if (_inOutContainer != null) {
                _inOutContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (_inOutContainer != null) {
                _inOutContainer.setVisibility(View.GONE);
            }
        }
        return (!hideSwitcherContainer);
    }

    /**
     * Applies the current spot to the indoor map unless the outdoor map or a different floor is
     * forced. A missing spot deactivates the spot view but leaves its previous spot model
     * assigned. It then repositions and shows the spots, refreshes the controls, and recenters
     * when following outside preview mode.
     */
    public void updateCurrentSpotWithoutCheck() {
        if (_forcedMap == CURRENT_MAP_GMAP) {
            return;
        }
        if ((_forcedIMapID != 0) && (Main.shared().currentIndoorMap != null) && (_forcedIMapID != Main.shared().currentIndoorMap.ID)) {
            return;
        }
        if (_i_mapSpot == null) {
            // The spot view is found again if the field is still null.
            _i_mapSpot = _view.findViewById(R.id.imapSpot);
        }
        if (Main.shared().currentMapSpot != null) {
            _i_mapSpot.setActive(true, false);
            _i_mapSpot.spot = Main.shared().currentMapSpot;
        } else {
            _i_mapSpot.setActive(false, false);
        }

        imap_updateSpotLocation();
        imap_updateContentSpotsLocation(true);
        updateIMapUI();
        if (_i_map_follow_camera && (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW)) {
            targetLocation(); // it also checks the field values again
        }
    }

    private void imap_updateSpotLocation() {
        imap_updateSpotLocation(_i_mapSpot);
    }

    private void imap_updateSpotLocation(IndoorMapSpot mapSpot) {
        if (_i_mapView == null) {
            return;
        }
        if ((mapSpot == null) || (mapSpot.spot == null)) {
            return;
        }
        PointF calculatedPoint = imap_getSpotTranslation(mapSpot.spot);
        if (calculatedPoint == null) {
            return;
        }
        float calculatedX = calculatedPoint.x;
        float calculatedY = calculatedPoint.y;
        // apply the final values
        mapSpot.setTranslationX(calculatedX);
        mapSpot.setTranslationY(calculatedY);
    }

    /**
     * Converts a spot's map coordinates into a view translation: x = baseX·scale − 150 + transX.
     * With baseX 400, scale 0.5 and transX 20, x = 200 − 150 + 20 = 70, which puts the center of
     * the 300-px view on the point.
     */
    private PointF imap_getSpotTranslation(MapSpotModel spot) {
        if (_i_mapView == null) {
            return (null);
        }
        if (spot == null) {
            return (null);
        }
        Matrix m = _i_mapView.getImageMatrix();
        if (m == null) {
            return (null);
        }
        m.getValues(_m);
        float f = _m[Matrix.MSCALE_X];
        float calculatedX = (float)(spot.baseX * f) - _spot_size / 2 + _m[Matrix.MTRANS_X];
        float calculatedY = (float)(spot.baseY * f) - _spot_size / 2 + _m[Matrix.MTRANS_Y];
        return (new PointF(calculatedX, calculatedY));
    }

    /**
     * Preview mode offers the floors of the list-selected map, every other screen all available
     * indoor maps. Returns null when that source is missing, and always returns a copy rather than
     * the shared list.
     */
    private LinkedList<MapModel> availableFloorMaps() {
        LinkedList<MapModel> aMaps = null;
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
            if (Main.shared().listCurrentIMap != null) {
                ArrayList<MapModel> aFloorMaps = Main.shared().listCurrentIMap.floorMaps();
                if (aFloorMaps != null) {
                    aMaps = new LinkedList<>(aFloorMaps);
                }
            }
        } else {
            if (Main.shared().availableIndoorMaps != null) {
                aMaps = new LinkedList<>(Main.shared().availableIndoorMaps);
            }
        }
        return (aMaps);
    }

    /**
     * Sets the loading indicator, target button and spot visibility from the spot state, then
     * builds the floor switcher. Without a spot, loading shows except in preview, the target shows
     * for a lost spot or in preview, and an inactive spot that is not lost hides both the spot and
     * the target.
     */
    private void updateIMapUI() {
        if (Main.shared().currentMapSpot != null) {
            if (_i_loading != null) {
                _i_loading.setVisibility(View.INVISIBLE);
            }
            if (_targetContainer != null) {
                _targetContainer.setVisibility(View.VISIBLE);
            }
            _i_mapSpot.setVisibility(View.VISIBLE);
        } else {
            if (_i_loading != null) {
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
                    _i_loading.setVisibility(View.INVISIBLE);
                } else {
                    _i_loading.setVisibility(View.VISIBLE);
                }
            }
            if (_i_mapSpot.isLost()) {
                if (_targetContainer != null) {
                    _targetContainer.setVisibility(View.VISIBLE);
                }
            } else if (!_i_mapSpot.isActive()) {
                if (_targetContainer != null) {
                    _targetContainer.setVisibility(View.INVISIBLE);
                }
                _i_mapSpot.setVisibility(View.INVISIBLE);
            }
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_IMAP_PREVIEW) {
                if (_targetContainer != null) {
                    _targetContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        // floors
        LinkedList<MapModel> aMaps = availableFloorMaps();
        // A single floor or none needs no switcher.
        if ((aMaps == null) || (aMaps.size() <= 1)) {
            if (_i_floorsContainer != null) {
                _i_floorsContainer.setVisibility(View.GONE);
            }
            return;
        }

        if (_i_floorsContainer != null) {
            Boolean rebuildButtons = false;
            ArrayList<Long> aIMaps = new ArrayList<>();
            for (MapModel objFloorMap : aMaps) {
                if (objFloorMap != null) {
                    aIMaps.add(objFloorMap.ID);
                }
            }
            if (!_aIMaps.equals(aIMaps)) {
                rebuildButtons = true;
            }
            if (rebuildButtons) {
                _i_floorsContainer.removeAllViews();
                for (MapModel objFloorMap : aMaps) {
                    RadioButton rb = (RadioButton)_inflater.inflate(R.layout.floors_rb, _i_floorsContainer, false);
                    // Button view IDs are the map IDs narrowed to int, which forceIMap compares
                    // back against MapModel.ID. The label is floorLabel when it is non-empty,
                    // otherwise floorIdx.
                    rb.setId((int) objFloorMap.ID);
                    rb.setText((objFloorMap.floorLabel != null) && (!objFloorMap.floorLabel.isEmpty()) ? objFloorMap.floorLabel : String.valueOf(objFloorMap.floorIdx));
                    _i_floorsContainer.addView(rb);
                }
                // SegmentedGroup restyles its children after buttons are added.
                _i_floorsContainer.updateBackground();
                // Checking the current floor below also fires this listener. forceIMap then finds
                // the same map as _currentIMap and returns, so the programmatic check never forces
                // a floor.
                _i_floorsContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        forceIMap(checkedId);
                    }
                });
            }
            if (_currentIMap != null) {
                _i_floorsContainer.check((int)_currentIMap.ID);
            }
            _aIMaps = aIMaps;
            _i_floorsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when a floor button is picked. A map not among the floors, or the map already shown,
     * changes nothing.
     */
    private void forceIMap(int ID) {
        MapModel objSelectedFloorMap = null;
        LinkedList<MapModel> aMaps = availableFloorMaps();
        for (MapModel objFloorMap : aMaps) {
            if (objFloorMap.ID == ID) {
                objSelectedFloorMap = objFloorMap;
                break;
            }
        }
        if (objSelectedFloorMap == null) {
            return;
        }
        if (_currentIMap.ID == objSelectedFloorMap.ID) {
            return;
        }
        // The forced floor ID keeps automatic updates from switching away until the in/out buttons
        // or targetLocation reset it.
        _forcedIMapID = objSelectedFloorMap.ID;
        showIMap(objSelectedFloorMap);
    }

    /**
     * Refuses without the g_map module or while indoor is forced. On a switch from another map it
     * finds the MapView, forwards onCreate with the saved bundle and onResume, and waits for
     * onMapReady to add markers and swap which container is visible. Returns true only on such a
     * switch.
     */
    public Boolean showGMap() {
        // only for the g_map module
        if (!Main.hasModule("g_map")) {
            return (false);
        }
        if (_forcedMap == CURRENT_MAP_IMAP) {
            return (false);
        }
        imap_hideContentSpotInfoWindow();
        if (_i_floorsContainer != null) {
            _i_floorsContainer.setVisibility(View.GONE);
        }
        if (_targetContainer != null) {
            _targetContainer.setVisibility(View.VISIBLE);
        }
        ((RadioButton)_view.findViewById(R.id.indoorBtn)).setChecked(false);
        ((RadioButton)_view.findViewById(R.id.outdoorBtn)).setChecked(true);
        Boolean wasGMap = false;
        if (_currentMap == CURRENT_MAP_GMAP) {
            wasGMap = true;
        }
        if (!wasGMap) {
            _g_mapView =  _view.findViewById(R.id.g_mapView);
            if (_g_mapView != null) {
                _g_mapView.onCreate(_savedInstanceState);
                _g_mapView.onResume();
                _g_mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        _googleMap = googleMap;
                        gmap_init();
                        if (_i_containerView != null) {
                            _i_containerView.setVisibility(View.GONE);
                        }
                        if (_g_mapView != null) {
                            _g_mapView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            // When the outdoor map was already current, only its visibility is restored.
            if ((_g_mapView != null) && (_g_mapView.getVisibility() != View.VISIBLE)) {
                _g_mapView.setVisibility(View.VISIBLE);
            }
        }
        _currentMap = CURRENT_MAP_GMAP;
        // The switch is hidden when there are no indoor maps, but showGMap never makes it visible.
        if ((Main.shared().availableIndoorMaps == null) || Main.shared().availableIndoorMaps.isEmpty()) {
            if (_inOutContainer != null) {
                _inOutContainer.setVisibility(View.GONE);
            }
        }
        if (_i_loading != null) {
            _i_loading.setVisibility(View.INVISIBLE);
        }
        return (!wasGMap);
    }

    /**
     * Loyalty content needs the loyalty points item and a spot model built from the content's
     * parent spot, so the preview can show loyalty details. The screen is set to preview before
     * the content is shown.
     */
    private void previewContent(ContentModel content) {
        CurrentProcessModel process = new CurrentProcessModel();
        if (content == null) {
            return;
        }
        process.content = content;
        if (content.isLoyalty) {
            // a loyalty spot from the iBeacons list
            process.loyalty = Main.getLoyaltyPointsItemWithID(content.loyaltyID);
            process.spot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);
            process.spot.loyaltySpot = new LoyaltySpotModel();
            process.spot.loyaltySpot.loyalty = process.loyalty;
        }
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW); // content screen
        ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
    }

    private void newContentClicked() {
        // With no pending content the button just hides itself. After opening a preview the button
        // stays visible until appearFlow hides it on the next resume.
        if (_new_content == null) { // shouldn't get in here
            _newContentBtn.setVisibility(View.GONE);
            return;
        }
        previewContent(_new_content);
    }

    @Override
    public void segueToContent() {
        // Only the app build moves to the content screen here, while the SDK build ignores this
        // call.
        if (!WLSConfig.BSKIS_SDK) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }
}
