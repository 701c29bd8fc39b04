/*
 * Actions on a flow item screen: close, pin, share, event toggles, paging.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

public interface FlowItemFragmentDelegate {
    void close();
    void pinToggle();
    void share();
    void eventAddedToggle();
    void eventExport();

    void refreshPage();
    void backPage();
    void forthPage();
}
