/*
 * One entry of BSKContent.dataArray: answer text, image path and file, and an optional event.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKContentsDataArrayItem
{
    public String answer;
    public String imgPath;
    public File imgFile;
    public BSKEvent event;
}
