/*
 * Data holder for a geofence spot: owner IDs, name, centre latitude and longitude, radius and
 * prime flag.
 */
package com.jalmetix.jalmetixSDK;

public class BSKGeofence
{
    public long ID;
    public long userID;

    // MARK: - Parameters
    public String name;
    public double latitude;
    public double longitude;
    public float radius;
    public Boolean is_prime_campaign;
}
