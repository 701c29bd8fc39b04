/*
 * An event as read from JSON by Gson, with the keys id, start_dtm and end_dtm mapped onto ID,
 * startDTM and endDTM. objBSKEvent copies it into the public BSKEvent type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKEvent;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EventModel {

    @SerializedName("id")
    public long ID;

    public String name;
    public String title;
    public String subtitle;
    public String text;
    @SerializedName("start_dtm")
    public Date startDTM;
    @SerializedName("end_dtm")
    public Date endDTM;

    // =========================================================================

    //for internal use
    public long exportedToCalendarId = 0;
    /**
     * Both export fields default to 0 and are not copied by objBSKEvent.
     */
    public long exportedEventId = 0;

    // ------------------------------------------------------------------------------------------------

    public BSKEvent objBSKEvent() {

        BSKEvent model = new BSKEvent();

        // text is not copied into the BSKEvent; only ID, the names, titles and the two dates are.
        model.ID = this.ID;
        model.name = this.name;
        model.title = this.title;
        model.subtitle = this.subtitle;
        model.startDTM = this.startDTM;
        model.endDTM = this.endDTM;

        return model;
    }

    // ------------------------------------------------------------------------------------------------

}
