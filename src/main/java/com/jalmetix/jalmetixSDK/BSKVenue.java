/*
 * Data holder for a venue: ID, name, location, prime flag, pin code, locality, and splash images
 * at full and lower quality.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKVenue
{
    // MARK: - Exposed parameters
    public long ID;
    public String name;
    public String location;
    public Boolean is_prime_venue;
    public String splashImgPath;
    public File splashImgFile;

    public String splashLQImgPath;
    public File splashLQImgFile;

    public String pinCode;
    /**
     * Explicitly starts as null, the same default every other reference field here gets
     * implicitly.
     */
    public String locality = null;
}
