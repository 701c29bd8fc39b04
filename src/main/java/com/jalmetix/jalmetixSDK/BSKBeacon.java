/*
 * Plain data holder for a beacon spot. protocol selects the standard: iBeacon identifies a beacon
 * by uuid, major and minor, and Eddystone by namespace and instance IDs.
 */
package com.jalmetix.jalmetixSDK;

import java.util.UUID;

public class BSKBeacon
{
    public UUID uuid;
    public long major;
    public long minor;
    public int protocol;
    public String instanceID;
    public String namespaceID;
    public long ID;
    public long userID;
    public double latitude;
    public double longitude;

    /**
     * Values for the protocol field; no other protocol codes are defined here.
     */
    public static final int BSKBEACON_PROTOCOL_IBEACON = 1;
    public static final int BSKBEACON_PROTOCOL_EDDYSTONE = 2;

    // MARK: - Parameters
    public String name;
    public Boolean is_prime_campaign;
}
