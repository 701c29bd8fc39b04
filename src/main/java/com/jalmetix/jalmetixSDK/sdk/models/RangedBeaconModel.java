/*
 * Pairs a beacon detected through the AltBeacon library with its matching BeaconModel; count
 * starts at 0 and is not changed here.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import org.altbeacon.beacon.Beacon;

public class RangedBeaconModel {

    public Beacon beacon;
    public BeaconModel beaconModel;

    public int count = 0;

    // --------------------------------------------------------------------------------------------------------------------

    public RangedBeaconModel(Beacon beacon, BeaconModel beaconModel) {

        this.beacon = beacon;
        this.beaconModel = beaconModel;
    }

    // --------------------------------------------------------------------------------------------------------------------

}
