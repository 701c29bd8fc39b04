/*
 * Pairs a CTA type and a string-to-string style map with the BSKCTAAction it carries.
 */
package com.jalmetix.jalmetixSDK;

import java.util.Map;

public class BSKCTACall
{
    // MARK: - Parameters
    public int type;
    public Map<String, String> style;
    public BSKCTAAction action;
}
