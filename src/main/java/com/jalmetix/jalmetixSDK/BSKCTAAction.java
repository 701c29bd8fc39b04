package com.jalmetix.jalmetixSDK;

import java.io.File;
import java.util.List;

/**
 * Action run by a CTA, with string params and an optional local asset file.
 */
public class BSKCTAAction
{
    // MARK: - Parameters
    public int type;
    public List<String> params;

    public String eventName;
    // Image file, internally used
    public File assetFile;
}
