/*
 * Metadata for a web page: title, description, keywords, url, and image and favicon each as a path
 * plus a File.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKURLContent
{
    public String title;
    public String description;
    public String imgPath;
    public File imgFile;
    public String faviconPath;
    public File faviconFile;
    public String url;
    public String keywords;
}
