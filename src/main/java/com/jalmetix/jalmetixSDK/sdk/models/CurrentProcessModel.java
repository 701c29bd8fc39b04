/*
 * A mutable holder for the content, event, loyalty, spot and profile of one process, with all
 * references null and all flags false by default.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;

public class CurrentProcessModel {

    public ContentModel content = null;
    public EventModel event = null;
    public LoyaltyModel loyalty = null;
    public SpotModel spot = null;
    public ProfileModel profile = null;

    public Boolean isDealProcess = false;
    public Boolean isInfoContent = false;
    public Boolean isLabeledContent = false;

    /**
     * Starts at ContentLogic's high priority constant unless a caller changes it.
     */
    public int priority = ContentLogic.CONTENT_PRIORITY_HIGH;

    // --------------------------------------------------------------------------------------------------------------

}
