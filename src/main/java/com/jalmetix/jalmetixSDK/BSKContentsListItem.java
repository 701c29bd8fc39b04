/*
 * One item in a contents list, wrapping either a BSKContent or a BSKURLContent, with a
 * notification date and a pinned flag.
 */
package com.jalmetix.jalmetixSDK;

import java.util.Date;

public class BSKContentsListItem
{
    public BSKContent content;
    public Date notifDate;
    public BSKURLContent urlContent;
    public Boolean isPinned = false;

    /**
     * Returns true only when urlContent is present and also has a url. The && short-circuits, so a
     * null urlContent gives false without a NullPointerException.
     */
    public Boolean isURLContent () { return urlContent != null && urlContent.url != null; }
}
