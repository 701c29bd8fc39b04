/*
 * One list entry pairing a content or URL content with viewed, pinned and event flags and a
 * notification date, convertible to BSKContentsListItem.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;

import java.util.Date;

public class ContentsListItemModel {

    public ContentModel content;
    public URLContentModel urlContent;

    public Boolean isViewed = false;
    public Boolean isPinned = false;

    public Boolean isEventAdded = false;

    public Date notifDate;

    // for internal use
    public int out_counter = 0;
    // ----------------------------------------------------------------------------------

    public Boolean isURLContent() {
        // True only when both urlContent and its url are non-null; an empty url string still
        // counts.
        if(urlContent != null && urlContent.url != null) {
            return true;
        } else {
            return false;
        }
    }

    //-------------------------------------------------------------------------------------------------

    public BSKContentsListItem objBSKContentsListItem() {

        BSKContentsListItem item = new BSKContentsListItem();

        // Each nested model is converted only if present; otherwise the BSK field is null.
        item.content = this.content == null ? null : this.content.objBSKContent();
        item.urlContent = this.urlContent != null ? this.urlContent.objBSKURLContent() : null ;

        // Only isPinned and notifDate are carried over among the flags and dates; isViewed,
        // isEventAdded and out_counter are not.
        item.isPinned = this.isPinned;

        item.notifDate = this.notifDate;

        return item;
    }

    //-------------------------------------------------------------------------------------------------
}
