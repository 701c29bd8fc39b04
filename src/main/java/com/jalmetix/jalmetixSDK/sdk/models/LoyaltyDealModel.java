/*
 * One deal of a loyalty program: a points value with its content, extra contents and loyalty spot.
 * Converting it to BSKLoyaltyReward keeps only the points.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKLoyaltyReward;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoyaltyDealModel {

    public int points;

    public ContentModel content;

    public List<ContentExtModel> ext_contents;

    @SerializedName("loyalty_spot")
    public LoyaltySpotModel loyaltySpot;

    // =============================================================================

    public BSKLoyaltyReward objBSKLoyaltyReward() {

        BSKLoyaltyReward reward = new BSKLoyaltyReward();

        reward.points = this.points;

        return reward;
    }

    //------------------------------------------------------------------------------

}
