/*
 * Turns beacon scans and the device location into indoor-map state held on Main.
 * determineMapsForCurrentLocation fills Main.availableIndoorMaps with the maps whose radius covers
 * currentLocation, and picks a default currentIndoorMap. rangedIndoorMapSpots then matches the
 * strongest nearby beacon against those maps' beacons. It debounces the match across successive
 * scans using the pending spot and its counter, and passes the result to updateIndoorMapSpot.
 * updateIndoorMapSpot sets or clears Main's spot and map and notifies the nearby-map delegate
 * through mainHandler.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.location.Location;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;

public class MapsLogic {
    
    protected static final String TAG = "MapsLogic";
    
    private static MapsLogic instance = null;
    private MapsLogic() { }
    /**
     * Lazily creates the single instance; the pending-spot fields live on it, so debouncing only
     * carries across scans when callers go through shared().
     */
    public static synchronized MapsLogic shared() {
        if (instance == null) instance = new MapsLogic();
        return instance;
    }
    
    private MapSpotModel _pendingRangedMapSpot = null;
    /**
     * Counts consecutive empty scans while _pendingRangedMapSpot is null, or repeat sightings of
     * that spot otherwise; rangedIndoorMapSpots resets it on each switch.
     */
    private int _pendingRangedMapSpotCounter = 0;
    
    /**
     * Builds a lookup key from a beacon: iBeacon frames become protocol 1 with UUID, major and
     * minor, Eddystone UID frames become protocol 2 with namespace and instance strings, and any
     * other frame yields null.
     */
    private static MapSpotModel beaconToMapSpot(Beacon beacon)
    {
        MapSpotModel mapSpot = null;
        
        //iBeacon frame format
        if (BeaconsLogic.isIBeaconFrame(beacon)) {
            mapSpot = new MapSpotModel();
            mapSpot.protocol = 1;
            mapSpot.uuid = UUID.fromString(beacon.getId1().toString());
            mapSpot.major = Long.valueOf(beacon.getId2().toString());
            mapSpot.minor = Long.valueOf(beacon.getId3().toString());
        }
        
        //Eddystone UID frame format
        else if (BeaconsLogic.isEddystoneUIDFrame(beacon)) {
            mapSpot = new MapSpotModel();
            mapSpot.protocol = 2;
            mapSpot.namespaceID = beacon.getId1().toString();
            mapSpot.instanceID = beacon.getId2().toString();
            
            //add hex string heading
            if (!mapSpot.namespaceID.startsWith("0x"))
                mapSpot.namespaceID = "0x" + mapSpot.namespaceID;
            if (!mapSpot.instanceID.startsWith("0x"))
                mapSpot.instanceID = "0x" + mapSpot.instanceID;
        }
        
        return mapSpot;
    }
    
    /**
     * Returns a new list sorted by floorIdx from highest to lowest, leaving the argument
     * unchanged; Collections.sort is stable, so maps on the same floor keep their input order.
     * Floors 0, 2, 1 come out as 2, 1, 0.
     */
    public static ArrayList<MapModel> sortMapsByFloorIdx(ArrayList<MapModel> maps)
    {
        ArrayList<MapModel> retMaps = new ArrayList<MapModel>(maps);
        Collections.sort(retMaps, new Comparator<MapModel>() {
            @Override
            public int compare(MapModel map1, MapModel map2) {
                if (map1.floorIdx < map2.floorIdx)
                    return 1;
                if (map1.floorIdx > map2.floorIdx)
                    return -1;
                return 0;
            }
        });
        return retMaps;
    }
    
    /**
     * Maps lacking a latitude, a longitude or a non-zero radius are skipped and do not count
     * toward the limit; distances come from Location.distanceTo in metres.
     */
    public static void determineMapsForCurrentLocation() {
        if (!WLSConfig.BSKHAS_INDOOR_MAPS_MODULE)
            return;
        if (!Main.hasModule("indoor_maps"))
            return;
        if (Main.shared().dbMaps == null)
            return;
    
        // Parallel lists: floorsIdPointsGlobal holds the floorIdx of the map at the same index in
        // mapsGlobal, and both are always inserted at the same position.
        ArrayList<Integer> floorsIdPointsGlobal = new ArrayList<>();
        ArrayList<MapModel> mapsGlobal = new ArrayList<>();
        int maxMapsDetected = 8;
        int counter = 0;
        
        int minFloorIndex = 0;
        for (MapModel mapModel : Main.shared().dbMaps) {
            
            // counter only rises for maps in range and is checked before the next map, so up to
            // nine matching maps are kept.
            if (counter > maxMapsDetected)
                break;
            
            if (mapModel.longitude == null || mapModel.longitude.isEmpty())
                continue;
            if (mapModel.latitude == null || mapModel.latitude.isEmpty())
                continue;
            if (mapModel.radius == 0)
                continue;
            
            Location mapLocation = new Location("");
            mapLocation.setLongitude(Double.valueOf(mapModel.longitude));
            mapLocation.setLatitude(Double.valueOf(mapModel.latitude));
    
            float distanceToMap = Main.shared().currentLocation.distanceTo(mapLocation);
            
            if (distanceToMap <= mapModel.radius) {
                counter++;

                // minFloorIndex is the floor of the last appended map, not the true minimum. A
                // lower-floor map is inserted before the first entry at or above its floor;
                // otherwise it is appended and becomes the new reference. Floors 1, 3, 0 in
                // database order give 0, 1, 3.
                if (!mapsGlobal.isEmpty() && !floorsIdPointsGlobal.isEmpty() && mapModel.floorIdx < minFloorIndex) {

                    if (mapModel.floorIdx < minFloorIndex) {
                        int indexToAdd = 0;
                        for (Integer existingFloorIdx : floorsIdPointsGlobal) {
                            if (existingFloorIdx >= mapModel.floorIdx)
                                break;
                            indexToAdd++;
                        }
                        floorsIdPointsGlobal.add(indexToAdd, mapModel.floorIdx);
                        mapsGlobal.add(indexToAdd, mapModel);
                    }
                } else {
                    minFloorIndex = mapModel.floorIdx;
                    floorsIdPointsGlobal.add(mapModel.floorIdx);
                    mapsGlobal.add(mapModel);
                }
            }
        }
        
        //default floor is the first one from list
        Main.shared().availableIndoorMaps = mapsGlobal;
        
        // A default is picked only when no currentIndoorMap is set, taking the first list entry.
        // An existing choice survives even though availableIndoorMaps was just replaced.
        if (Main.shared().currentIndoorMap == null && Main.shared().availableIndoorMaps != null && !Main.shared().availableIndoorMaps.isEmpty()) {
            Main.shared().currentIndoorMap = Main.shared().availableIndoorMaps.get(0);
            if (FlowLogic.shared().nearbyMapDelegate != null) {
                Main.shared().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FlowLogic.shared().nearbyMapDelegate.updateCurrentSpot();
                    }
                });
            }
        }
    }
    
    /**
     * Searches the beacons of availableIndoorMaps, iterating over a copy of that list. On the
     * first match, in map then beacon order, it writes the map ID and the spot's baseX and baseY
     * into the passed object and returns that same object; otherwise it returns null.
     */
    private MapSpotModel _isIndoorMapSpot(MapSpotModel beaconCoords)
    {
        if (Main.shared().availableIndoorMaps == null)
            return null;
        
        LinkedList<MapModel> availableMaps = new LinkedList<>(Main.shared().availableIndoorMaps);
        Boolean found = false;
        
        for (MapModel dbMap : availableMaps)
        {
            if (dbMap.beacons == null || dbMap.beacons.isEmpty())
                continue;
            
            for (MapSpotModel mapSpot : dbMap.beacons) {
                if (mapSpot.isSame(beaconCoords)) {
                    beaconCoords.mapID = dbMap.ID;
                    beaconCoords.baseX = mapSpot.baseX;
                    beaconCoords.baseY = mapSpot.baseY;
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }
        
        if (!found)
            return null;
        
        return beaconCoords;
    }
    
    /**
     * Handles one scan: picks the beacon with the highest RSSI at or above -83 that maps to an
     * indoor spot, then debounces it before calling updateIndoorMapSpot. A null list is treated as
     * an empty scan.
     */
    public void rangedIndoorMapSpots(ArrayList<Beacon> rangedBeacons) {
        if (!WLSConfig.BSKHAS_INDOOR_MAPS_MODULE)
            return;
        if (!Main.hasModule("indoor_maps"))
            return;
        
        Beacon rangedBeacon = null;
        MapSpotModel rangedMapSpot = null;
        
        if (rangedBeacons != null) {
            
            for (Beacon beacon : rangedBeacons) {
                
                // Replaces the beacon's running-average RSSI with the latest raw reading before
                // filtering.
                beacon.setRunningAverageRssi(beacon.getRssi());

                if (beacon.getRssi() < -83) //ignore too big distances
                    continue;
                
                // A later beacon is looked up only if it is stronger than the current pick. The
                // winner is therefore the strongest beacon that maps to a spot, not simply the
                // strongest beacon.
                if (rangedBeacon == null) {
                    rangedMapSpot = _isIndoorMapSpot(beaconToMapSpot(beacon));
                    if (rangedMapSpot != null) {
                        rangedBeacon = beacon;
                    }
                } else if (beacon.getRssi() > rangedBeacon.getRssi()) {
                    MapSpotModel mapSpot = _isIndoorMapSpot(beaconToMapSpot(beacon));
                    if (mapSpot != null) {
                        rangedBeacon = beacon;
                        rangedMapSpot = mapSpot;
                    }
                }
            }
        }
        
        //beacon not ranged - update map
        if (rangedBeacon == null) {

            // The first empty scan after a spot drops it and sets the counter to 1, and each
            // further empty scan adds one. The spot is cleared on the eighth empty scan in a row
            // and the map on the 300th; repeated null updates in between are ignored by
            // updateIndoorMapSpot.
            if (_pendingRangedMapSpot == null) {

                _pendingRangedMapSpotCounter++;
                int mapClearTimeout = 300;
                int mapUpdateTimeout = 8;
                
                //timeout to clear map
                if (_pendingRangedMapSpotCounter >= mapClearTimeout) {
                    updateIndoorMapSpot(null, true);
                }
                //update map with null
                else if (_pendingRangedMapSpotCounter >= mapUpdateTimeout) {
                    updateIndoorMapSpot(null, false);
                }
                
            } else {
                _pendingRangedMapSpot = null;
                _pendingRangedMapSpotCounter = 1;
            }
            
            return;
        }
        
        //not interesting beacon
        if (rangedMapSpot == null) {
            _pendingRangedMapSpot = null;
            _pendingRangedMapSpotCounter = 1;
            return;
        }
        
        //same map spot
        if (_pendingRangedMapSpot != null && _pendingRangedMapSpot.isSame(rangedMapSpot)) {
            _pendingRangedMapSpotCounter++;
            int mapTimeoutCounter = 1;
            
            if (_pendingRangedMapSpotCounter >= mapTimeoutCounter) {
                updateIndoorMapSpot(_pendingRangedMapSpot, false);
            }
        }
        
        //new map spot
        else {
            // A different spot restarts confirmation; Main's current spot stays as it is until the
            // new one repeats.
            _pendingRangedMapSpot = rangedMapSpot;
            _pendingRangedMapSpotCounter = 0;
        }
    }
    
    /**
     * Sets Main's current spot, or clears it when rangedBeaconCoords is null; removeMap also
     * clears currentIndoorMap. Does nothing when old and new spot are both null (unless removeMap
     * has a map to clear) or the spot is unchanged, so analytics and the delegate see only
     * changes. The delegate runs on the main handler.
     */
    public void updateIndoorMapSpot(MapSpotModel rangedBeaconCoords, Boolean removeMap)
    {
        //no map spot - null
        if (rangedBeaconCoords == null && Main.shared().currentMapSpot == null && (!removeMap || Main.shared().currentIndoorMap == null))
            return;
        
        //same map spot
        if (rangedBeaconCoords != null && Main.shared().currentMapSpot != null && Main.shared().currentMapSpot.isSame(rangedBeaconCoords))
            return;
        
        if (rangedBeaconCoords == null && removeMap) {
            Main.shared().currentMapSpot = null;
            Main.shared().currentIndoorMap = null;
        } else if (rangedBeaconCoords == null) {
            Main.shared().currentMapSpot = null;
        } else {
            Main.shared().currentMapSpot = rangedBeaconCoords;
    
            // Map statistics are saved only when a new non-null spot is set and collectAnalytics
            // is on.
            if (Main.shared().collectAnalytics) {
                APILogic.shared().saveMapsStats(rangedBeaconCoords);
            }
        }
        
        if (FlowLogic.shared().nearbyMapDelegate != null) {
            Main.shared().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FlowLogic.shared().nearbyMapDelegate.updateCurrentSpot();
                }
            });
        }
    }
}
