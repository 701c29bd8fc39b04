/*
 * Data holder for a wifi spot; ssid is the network name and bssid the access point's hardware
 * address.
 */
package com.jalmetix.jalmetixSDK;

public class BSKWifi
{
    public long ID;
    public long userID;

    // MARK: - Parameters
    public String name;
    public String ssid;
    public String bssid;
    public Boolean is_prime_campaign;
}
