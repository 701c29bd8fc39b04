/*
 * Content switching contract that ContentFragment implements and registers with FlowLogic.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface ContentDelegate {
    void switchContent();
    void refreshContent();
    void backToBase();
}
