/*
 * Shows a map screen that plots pins for users whose stored location lies within a configured
 * range of the current location, plus circles and pins for geofences, and routes info-window taps
 * either to directions or to a menu item. onCreateView inflates the layout and creates the
 * MapView, and the onMapReady callback stores the GoogleMap and calls initMap. The other lifecycle
 * callbacks pass on to the MapView. Data comes from the Main.shared() singleton: dbUsers,
 * dbGeofences and currentLocation. initMap writes each user pin's snippet as text, user ID and
 * collected-item count joined by "::SEPARATOR::", and PopupAdapter and infoWindowTapped split it
 * back apart.
 */
package com.jalmetix.jalmetix._dep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.FlowItemBaseFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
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

import java.util.ArrayList;

public class _deprecated_GMapFragment extends FlowItemBaseFragment
{
    protected static final String TAG = "GMapFragment";

    /**
     * Root of the inflated layout; initMap reads resources through it, and onDestroyView detaches
     * it.
     */
    public View _view = null;
    /**
     * Kept so PopupAdapter, created later in initMap, can inflate the info-window layout.
     */
    LayoutInflater _inflater;
    /**
     * Stays null until onMapReady runs, which is why initMap and map_moveToCurrentLocation check
     * it first.
     */
    private GoogleMap _googleMap;
    private MapView _mapView;
// MARK: - Fragment Special Constructor / LifeCycle -

    public static _deprecated_GMapFragment newInstance()
    {
        return new _deprecated_GMapFragment();
    }

    /**
     * On the first resume the map is usually not ready yet, so map_moveToCurrentLocation does
     * nothing and initMap does the first centering instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().setCurrentScreen( FlowLogic.CURRENT_SCREEN_LIST );
        if( null != _mapView )
        {
            _mapView.onResume();
        }

        map_moveToCurrentLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.g_map, container, false);
        _inflater = inflater;

        // back button handler
        ImageButton _backBtn = (ImageButton)_view.findViewById(R.id.backBtn);
        if( _backBtn != null )
        {
            _backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The button dims and goBack runs as soon as the finger goes down, not on
                    // release; any later action restores full alpha. Returning false leaves the
                    // event to the view's own handling.
                    int action = event.getAction();
                    if( action != MotionEvent.ACTION_DOWN )
                    {
                        v.setAlpha(1.0f);
                    }
                    else
                    {
                        v.setAlpha(0.5f);
                        goBack();
                    }
                    return false;
                }
            });
        }

        // init map
        getActivity();
        if (_mapView != null) {
            // The previous view's MapView was already paused with the fragment; release it now.
            _mapView.onDestroy();
        }
        _mapView = (MapView) _view.findViewById(R.id.mapView);
        if (_mapView != null) {
            // The MapView needs onCreate with the saved state before use, and it is resumed
            // straight away so it draws without waiting for the fragment's next onResume.
            _mapView.onCreate(savedInstanceState);
            _mapView.onResume();
            // The map arrives asynchronously, so pins and listeners are added only from this
            // callback.
            _mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    _googleMap = googleMap;
                    initMap();
                }
            });
        }


        // name
        TextView lRef = (TextView) _view.findViewById(R.id.headerTitle);
        lRef.setTypeface(Main.font_Semibold);
        lRef.setVisibility(View.VISIBLE);


        if (! WLSConfig.BSKIS_SDK) {}

        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // This removes every child of _view's parent, not just _view itself.
        if( null != _view ) {
            ViewGroup parentViewGroup = (ViewGroup) _view.getParent();
            if( null != parentViewGroup ) {
                parentViewGroup.removeAllViews();
            }
        }
        if (! WLSConfig.BSKIS_SDK) {}
    }

// MARK: - Application Lifecycle -


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mapView.onPause();

    }


    // MARK - Actions -

    public void goBack() {
        // Does nothing on the preview screen. Otherwise it acts only in SDK mode when the delegate
        // implements BSK_ShouldDisplayMenu; in every other case a press has no effect.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) {return;}
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu")) {
            JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
            return;
        }
    }

    // MARK - Map -

    private void initMap() {
        if ( _googleMap == null )
        {
            return;
        }

        if( Main.shared().dbUsers != null )
        {
            // add the pins
            //
            int map_pin_identifier = _view.getResources().getIdentifier(
                    "map_icons_venue",
                    "drawable",
                    ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());

            for (UserModel user : Main.shared().dbUsers ) {
                // With no current location no distance can be computed, so the whole loop stops
                // and no user pins are drawn.
                if( Main.shared().currentLocation == null ) {
                    break;
                }
                if( user != null && user.location != null && !user.location.isEmpty() )
                {
                    // read location coordinates
                    double lat = 0;
                    double lng = 0;

                    // Location is stored as "lat;lng". For example, "45.5;-73.6" gives lat 45.5
                    // and lng -73.6. Parts after the second are ignored, and users with fewer than
                    // two parts or non-numeric values are skipped.
                    String[] loc = user.location.split(";");
                    if( loc.length < 2 )
                    {
                        continue;
                    }
                    else
                    {
                        try {
                            lat = Double.valueOf(loc[0]);
                            lng = Double.valueOf(loc[1]);
                        }
                        catch (NumberFormatException e)
                        {
                            continue;
                        }
                    }

                    // calculate distance from current position
                    Location pos_curr = Main.shared().currentLocation;
                    // A Location with an empty provider only holds coordinates so that distanceTo
                    // can be used.
                    Location pos_pub = new Location("");
                    pos_pub.setLongitude(lng);
                    pos_pub.setLatitude(lat);
                    // A range of 0 turns the filter off. Otherwise distanceTo returns metres, so
                    // with a range of 5000 a user 6 km away is skipped.
                    if( (WLSConfig.G_MAP_NEARBY_RANGE != 0) && (pos_curr.distanceTo(pos_pub) > WLSConfig.G_MAP_NEARBY_RANGE) )
                    {
                        continue;
                    }

                    // user in range and has location set

                    // collected items for this venue
                    ArrayList<ContentsListItemModel> clil = ContentsListLogic.findItemsWithUserID(user.ID);

                    // add pin
                    MarkerOptions poi = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(map_pin_identifier));
                    poi.position(new LatLng(lat, lng)).title(user.name);
                    // Snippet format is text::SEPARATOR::userID::SEPARATOR::count. With no
                    // collected items the ID and count are written as 0, so a tap leads to
                    // directions. For example, user 17 with 2 campaigns and 3 items gives "2
                    // offers\n…::SEPARATOR::17::SEPARATOR::3".
                    if( clil == null || clil.size() == 0 ) {
                        // The singular offer string is used only when active_campaigns is exactly
                        // 1.
                        poi.snippet(user.active_campaigns + " " + ((user.active_campaigns == 1) ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) + "\n" +
                                getResources().getText(R.string.g_map_no_collected_offers).toString() + "::SEPARATOR::" + 0 + "::SEPARATOR::" + 0);
                    }
                    else {
                        poi.snippet(user.active_campaigns + " " + ((user.active_campaigns == 1) ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) +
                                "\n" + String.format(getResources().getText(R.string.g_map_tap_for_more).toString(), clil.size()) + "::SEPARATOR::" + user.ID + "::SEPARATOR::" + clil.size());
                    }
                    _googleMap.addMarker(poi);
                }
            }
        }

        // Geofences
        //
        if( Main.shared().dbGeofences != null )
        {
            // add the pins
            //
            int map_pin_identifier = _view.getResources().getIdentifier(
                    "map_icons_geofence",
                    "drawable",
                    ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
            for (GeofenceModel gf : Main.shared().dbGeofences ) {
                // Like the user loop, this stops as soon as no current location is known, so no
                // geofences are drawn either.
                if( Main.shared().currentLocation == null ) {
                    break;
                }
                // Geofences without language content are skipped, because the pin title comes from
                // its pushText.
                if( gf != null && gf.content != null && gf.content.contentLang() != null )
                {
                    // calculate distance from current position
                    Location pos_curr = Main.shared().currentLocation;
                    Location pos_pub = new Location("");
                    pos_pub.setLongitude(gf.longitude);
                    pos_pub.setLatitude(gf.latitude);
                    if( (WLSConfig.G_MAP_NEARBY_RANGE != 0) && (pos_curr.distanceTo(pos_pub) > WLSConfig.G_MAP_NEARBY_RANGE) )
                    {
                        continue;
                    }

                    // Radius is in metres. Stroke and fill use the same base colour passed through
                    // adjustColorAlpha with 0.1f.
                    CircleOptions circleOptions = new CircleOptions()
                            .center( new LatLng(gf.latitude, gf.longitude))
                            .radius( gf.radius ) // in meters
                            .strokeWidth(1)
                            .strokeColor( Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f))
                            .fillColor( Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f));
                    _googleMap.addCircle(circleOptions);

                    // pin
                    MarkerOptions gfPin = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(map_pin_identifier));
                    // Geofence pins get no snippet, so their info window hides the button and a
                    // tap goes down the directions-only path in infoWindowTapped. The anchor puts
                    // the pin point at the horizontal centre, 73% down the icon.
                    gfPin.position(new LatLng(gf.latitude, gf.longitude)).title(ContentLogic.personalizePushText(gf.content.contentLang().pushText)).anchor(0.5f, 0.73f);
                    _googleMap.addMarker(gfPin);
                }
            }
        }


        // center to current location
        _googleMap.setMyLocationEnabled(true);
        if( Main.shared().currentLocation != null ) {
            LatLng curLatLng = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
            // Zoom 15 matches map_moveToCurrentLocation, so both centring paths show the same
            // scale.
            _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 15));
        }

        // Info windows are built by PopupAdapter, and taps on them go to infoWindowTapped.
        _googleMap.setInfoWindowAdapter(new PopupAdapter(_inflater));
        _googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                infoWindowTapped( marker );
            }
        });
    }

    /**
     * Recentres on the current location at zoom 15 each time the fragment resumes. It does nothing
     * before the map is ready or when no location is known.
     */
    private void map_moveToCurrentLocation() {
        if ( _googleMap == null )
        {
            return;
        }

        if( Main.shared().currentLocation != null ) {
            LatLng curLatLng = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
            _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 15));
        }
    }

    public void infoWindowTapped(Marker marker) {
        if( null == marker ) {
            return;
        }

        // User pins carry the user's ID in the snippet; pins without a snippet only offer directions
        //
        if( marker.getSnippet() == null ) {
            if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE)
            {
                LatLng pt = marker.getPosition();
                FlowLogic.getDirectionsForCoords(Double.toString(pt.latitude), Double.toString(pt.longitude));
            }
            return;
        }

        // params[1] holds the user ID that initMap wrote, either user.ID or 0.
        String[] params = marker.getSnippet().split("::SEPARATOR::");
        if( params.length < 2 ) {
            return;
        }
        long userID = Long.valueOf(params[1]);
        // An ID of 0 marks a user pin with no collected items, which is handled like a geofence
        // pin: directions only, and only when that module is enabled.
        if( userID == 0 )
        {
            if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE)
            {
                LatLng pt = marker.getPosition();
                FlowLogic.getDirectionsForCoords(Double.toString(pt.latitude), Double.toString(pt.longitude));
            }
            return;
        }

        // The items are looked up again rather than using the count stored in the snippet. If none
        // are found, the tap does nothing.
        ArrayList<ContentsListItemModel> clil = ContentsListLogic.findItemsWithUserID(userID);
        if( clil == null || clil.size() == 0 ) {
            return;
        }

        // are there any non-loyalty contents?
        Boolean hasNonLoyalty = false;
        for(ContentsListItemModel item : clil)
        {
            // An item whose content is null counts as non-loyalty.
            if( item.content == null || !item.content.isLoyalty)
            {
                hasNonLoyalty = true;
                break;
            }
        }

        // locate the user
        for( UserModel user : Main.shared().dbUsers )
        {
            if( user == null || user.location == null || user.location.isEmpty() )
            {
                continue;
            }

            // The first user with a non-empty location and this ID becomes the current list user
            // and town. Menu item 3 is selected when any non-loyalty item exists, otherwise item
            // 5.
            if( user.ID == userID )
            {
                Main.shared().listCurrentUser = user;
                Main.shared().listCurrentTown = user.locality;
                if( FlowLogic.shared().mainActivityDelegate != null ) {
                    FlowLogic.shared().mainActivityDelegate.selectMenuItem( hasNonLoyalty ? 3 : 5 );
                }
                break;
            }
        }
        return;
    }

// MARK - Info window adapter -

    class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated on first use and then reused for every marker, so each call must reset the
         * title, snippet text and button state.
         */
        private View popup=null;
        private LayoutInflater inflater=null;

        PopupAdapter(LayoutInflater inflater) {
            this.inflater=inflater;
        }


        @Override
        @SuppressLint("InflateParams") public View getInfoContents(Marker marker) {
            if (popup == null) {
                // Inflated with no parent because the map renders the returned view itself.
                popup = inflater.inflate(R.layout.g_map_info, null);
            }

            TextView title = ((TextView)popup.findViewById(R.id.title));
            title.setTypeface( Main.font_Semibold );
            title.setText(marker.getTitle());

            TextView snippet = ((TextView)popup.findViewById(R.id.snippet));
            snippet.setTypeface( Main.font_Regular );
            Button navBtn = ((Button)popup.findViewById(R.id.navigateBtn));
            navBtn.setTypeface( Main.font_Regular );

            String snippetText = marker.getSnippet();
            if( snippetText != null )
            {
                String[] txts = snippetText.split("::SEPARATOR::");
                // Only the display part of the snippet is shown; the ID and count parts stay
                // hidden.
                snippet.setText(txts[0]);
                // The button reads "show offers" only when the third part, the collected-item
                // count, is above 0. Otherwise it reads "directions".
                if( txts.length > 2 && Integer.valueOf(txts[2]) > 0 ) {
                    navBtn.setText(getResources().getText(R.string.g_map_show_offers_btn).toString());
                }
                else {
                    navBtn.setText(getResources().getText(R.string.g_map_directions_btn).toString());
                }
                navBtn.setVisibility(View.VISIBLE);
            }
            else {
                snippet.setText("");
                // Geofence pins have no snippet, so the button is hidden but still takes up its
                // space in the layout.
                navBtn.setVisibility(View.INVISIBLE);
            }

            return(popup);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return(null);
        }
    }
}
