/*
 * Plain data holder for a barcode spot: owner IDs, name, type, code text and prime-campaign flag.
 */
package com.jalmetix.jalmetixSDK;

public class BSKBarcode
{
    public long ID;
    public long userID;

    // MARK: - Parameters
    public String name;
    public int type;
    public String code;
    public Boolean is_prime_campaign;
}
