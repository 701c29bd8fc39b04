/*
 * Data holder for a loyalty program: a type code, maximum points, a reward list, and the current
 * points with two flags.
 */
package com.jalmetix.jalmetixSDK;

import java.util.List;

public class BSKLoyalty
{
    // MARK: - Constants
    public static int BSKLOYALTY_TYPE_POINTS = 1;
    public static int BSKLOYALTY_TYPE_STAMPS = 2;
    public static int BSKLOYALTY_TYPE_COUPON = 3;
    public static int BSKLOYALTY_TYPE_BARCODE = 4;

    public static int LOYALTY_TYPE_SURVEY_RATE = 5;
    public static int LOYALTY_TYPE_SURVEY_YES_NO = 6;
    public static int LOYALTY_TYPE_SURVEY_SINGLE = 7;

    // MARK: - Basic parameters

    public long ID;
    public int type;
    public int maxPoints;
    public List<BSKLoyaltyReward> rewards;

    // MARK: - Status parameters
    public int points;
    /**
     * Both flags start as false rather than null.
     */
    public Boolean pinConfirm = false;
    public Boolean auto_points = false;
}
