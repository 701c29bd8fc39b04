/*
 * Data holder for a map image with position, radius, prime flag, parent map and floor index and
 * label.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKMap
{
    public long ID;
    public String name;
    public String imgPath;
    public File imgFile;
    /**
     * Coordinates here are Strings, while BSKBeacon and BSKGeofence store them as doubles.
     */
    public String latitude;
    public String longitude;
    public Boolean isPrime;
    public float radius;
    public long parentMapID;
    public int floorIdx;
    public String floorLabel;
}
