/*
 * Data holder for a titled event with start and end dates.
 */
package com.jalmetix.jalmetixSDK;

import java.util.Date;

public class BSKEvent
{
    public long ID;
    public String title;
    public String name;
    public String subtitle;
    public Date startDTM;
    public Date endDTM;
}
