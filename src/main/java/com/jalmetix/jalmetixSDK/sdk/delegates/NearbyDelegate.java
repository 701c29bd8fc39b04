/*
 * Nearby screen callbacks: set an info label, hold or reset no-content stepping, segue to content
 * screens, supply the host Activity.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import android.app.Activity;

public interface NearbyDelegate {
    void updateInfoLabel(String info_txt);
    void noContentHoldStepping(Boolean hold);
    void noContentResetStep();

    void segueToContent();
    void segueToNoContent();

    void segueToURLContent();


    Activity getActivity();
}
