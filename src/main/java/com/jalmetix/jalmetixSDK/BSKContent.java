/*
 * Data holder for one piece of content attached to a spot. It holds renderable text, images stored
 * as a path plus a File, CTA calls, data items, the owning venue, and loyalty and push fields.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;
import java.util.Date;
import java.util.List;

public class BSKContent
{
    /**
     * Codes for the kind of spot a content belongs to. These fields are static but not final, and
     * barcode uses 7, so the codes are not contiguous.
     */
    public static int BSKSPOT_TYPE_BEACON = 1;
    public static int BSKSPOT_TYPE_WIFI = 2;
    public static int BSKSPOT_TYPE_GEOFENCE = 3;
    public static int BSKSPOT_TYPE_PUSH = 4;
    public static int BSKSPOT_TYPE_BARCODE = 7;

    public long ID;
    public long userID;
    public long parentSpotID;
    public int parentSpotType;
    public String themeID;
    public int themeColor;
    public Integer categoryIdx;
    public String langID;
    public List<BSKContentsDataArrayItem> dataArray;
    public List<BSKCTACall> CTAs;

    // MARK: - Renderable parameters
    public String name;
    public String title;
    public String text;
    public String customURL;

    public BSKVenue user;
    public Date updated;

    public Boolean themeHasImg;
    public String imgPath;
    public String lqImgPath;

    public File imgFile;
    public File lqImgFile;

    public String headerImgPath;
    public String headerTitle;
    public String subtitle;
    public String youtubeVideoID;
    public File headerImg;

    // MARK: - Loyalty parameters
    public Boolean isLoyalty = false;
    public long loyaltyID;
    public String termsLink;

    // MARK: - Push notif params
    public String pushText;
    public String pushText_raw;
}
