/*
 * Pairs an Android Wi-Fi scan result with its matching WifiModel. count and meanLevel both start
 * at 0 and are not updated in this class.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import android.net.wifi.ScanResult;

public class RangedWifiModel {

    public ScanResult wifi;
    public WifiModel wifiModel;

    public int count = 0;

    public int meanLevel = 0;

    // --------------------------------------------------------------------------------------------------------------------

    public RangedWifiModel(ScanResult wifi, WifiModel wifiModel) {

        this.wifi = wifi;
        this.wifiModel = wifiModel;
    }

    // --------------------------------------------------------------------------------------------------------------------

}
