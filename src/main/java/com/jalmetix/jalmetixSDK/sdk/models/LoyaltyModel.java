/*
 * A loyalty program read from JSON, whose type code selects points, stamps, coupon, barcode or one
 * of three survey kinds. The model holds its deals, block time, maximum points and several
 * type-specific flags. objBSKLoyalty copies the core fields and turns each deal into a
 * BSKLoyaltyReward.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKLoyalty;
import com.jalmetix.jalmetixSDK.BSKLoyaltyReward;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyModel {

    /**
     * Values for the type field, numbered 1 to 7.
     */
    public static int LOYALTY_TYPE_POINTS = 1;
    public static int LOYALTY_TYPE_STAMPS = 2;
    public static int LOYALTY_TYPE_COUPON = 3;
    public static int LOYALTY_TYPE_BARCODE = 4;
    public static int LOYALTY_TYPE_SURVEY_RATE = 5;
    public static int LOYALTY_TYPE_SURVEY_YES_NO = 6;
    public static int LOYALTY_TYPE_SURVEY_SINGLE = 7;

    @SerializedName("id")
    public long ID;

    public int type;

    @SerializedName("deals")
    public List<LoyaltyDealModel> deals;

    @SerializedName(value = "block_tm")
    public String blockTm;

    // only for PINCONFIRM loyalties
    public Boolean pinConfirm = false;

    @SerializedName(value = "max_points")
    public int maxPoints;

    // =============================================================================

    public String labels = "";
    // for survey only
    @SerializedName(value = "feedback_msg")
    public String feedback_msg = "";
    /**
     * Stays -1 when the JSON has no points key. Gson builds the object through the default
     * constructor, so field initializers run and only keys that are present overwrite them.
     */
    public int points = -1;
    public int spotAddPoints;

    // survey only
    public Boolean allowFeedbackMsg = false;

    // barcode only
    public Boolean points_added = false;

    // barcode only
    public Boolean can_add_points = false;

    // barcode only
    public Boolean auto_points = false;

    // unsynced loyalty
    public Boolean pending = false;

    //------------------------------------------------------------------------------------------------------------

    public BSKLoyalty objBSKLoyalty() {

        // labels, feedback_msg, spotAddPoints, blockTm and the survey, barcode and pending flags
        // other than auto_points are not exported.
        BSKLoyalty loyalty = new BSKLoyalty();

        loyalty.ID = this.ID;
        loyalty.type = this.type;
        loyalty.points = this.points;
        loyalty.maxPoints = this.maxPoints;
        loyalty.auto_points = this.auto_points;

        loyalty.pinConfirm = this.pinConfirm;

        ArrayList<BSKLoyaltyReward> deals = new ArrayList<>();
        // A null or empty deals list yields an empty rewards list, never null.
        if(this.deals != null && !this.deals.isEmpty()) {

            for (LoyaltyDealModel deal : this.deals) {
                deals.add(deal.objBSKLoyaltyReward());
            }
        }
        loyalty.rewards = deals;

        return loyalty;
    }

    //-------------------------------------------------------------------------------------------------------------

}
