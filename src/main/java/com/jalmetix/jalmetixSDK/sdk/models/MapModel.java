/*
 * A map, either a top-level plan or one of its floors, with an image, a location, a radius and
 * placed beacons. floorMaps rebuilds a plan's floor set from the flat shared list in Main.dbMaps.
 * loadAssets downloads the image through APILogic; StaggedFile_hqSuccess then stores the file and
 * notifies the delegate. objBSKMap copies the fields, except beacons, into the public BSKMap type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKMap;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.MapsLogic;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapModel implements StaggedFileDelegate {

    @SerializedName("id")
    public long ID;

    @SerializedName(value = "parent_map_id")
    public long parentMapID;
    public String name;
    public String imgPath;
    public String longitude;
    public String latitude;

    public float radius;

    /**
     * transient, because the downloaded file is local state and not part of the JSON.
     */
    public transient File imgFile;

    public List<MapSpotModel> beacons;

    public int floorIdx;
    public String floorLabel;
    public Boolean isPrime;

    private transient LoadAssetsDelegate _delegate;

    // --------------------------------------------------------------------------------------------------------

    public ArrayList<MapModel> floorMaps() {

        // Returns an empty list when there are no cached maps or when this map is itself a floor.
        ArrayList<MapModel> resultSet = new ArrayList<MapModel>();

        if(Main.shared().dbMaps == null) {
            return resultSet;
        }

        // maps are saved in flat structure and they have prefilled floorLabels
        // we have to only filter the right ones according to the parentMapID
        if(this.parentMapID != 0) {
            // Only a map with parentMapID 0 gathers floors.
            return resultSet;
        }

        for(MapModel mapModel : Main.shared().dbMaps) {

            // Children are matched by parentMapID equal to this map's ID. For example, maps 8 and
            // 9 with parentMapID 5 belong to map 5.
            if(mapModel.parentMapID == this.ID) {
                resultSet.add(mapModel);
            }
        }
        // The top-level map counts as one of its own floors. It is added after its children, and
        // the whole list is then ordered by MapsLogic.sortMapsByFloorIdx.
        resultSet.add(this);

        // sort by floor_idx
        return MapsLogic.sortMapsByFloorIdx(resultSet);
    }

    // --------------------------------------------------------------------------------------------------------

    public void loadAssets(LoadAssetsDelegate delegate) {

        this._delegate = delegate;

        if (this.imgPath != null && !this.imgPath.isEmpty()) {
            APILogic.shared().staggedFile("map_image", this.imgPath, "", this);
        } else {
            // Without an image path, the callback is invoked directly with a null file, so the
            // delegate still receives completion. The tag must match the check in
            // StaggedFile_hqSuccess or the call is dropped.
            this.StaggedFile_hqSuccess("map_image", null);
        }
    }

    // ---------------------------------------------------------------------------------

    @Override
    public void StaggedFile_lqSuccess(String fileTag, File imgFile) {

        return;
    }

    @Override
    public void StaggedFile_hqSuccess(String fileTag, File imgFile) {

        // Ignores callbacks whose tag is not "map_image", ignoring case.
        if (fileTag == null || fileTag.isEmpty() || !fileTag.equalsIgnoreCase("map_image")) {
            return;
        }
        this.imgFile = imgFile;

        DebugLog.d("Map hqSuccess: "+this.imgFile);

        if (this._delegate != null) {
            // Reports 0 whether or not a file arrived.
            this._delegate.LoadAssets_end(0);
        }
    }

    //------------------------------------------------------------------------------------------------------------

    public BSKMap objBSKMap() {

        BSKMap map = new BSKMap();

        map.ID = this.ID;
        map.parentMapID = this.parentMapID;
        map.name = this.name;
        map.imgPath = this.imgPath;
        map.imgFile = this.imgFile;
        map.latitude = this.latitude;
        map.longitude = this.longitude;
        map.radius = this.radius;
        map.floorIdx = this.floorIdx;
        map.floorLabel = this.floorLabel;
        map.isPrime = this.isPrime;

        return map;
    }

    //-------------------------------------------------------------------------------------------------------------

}
