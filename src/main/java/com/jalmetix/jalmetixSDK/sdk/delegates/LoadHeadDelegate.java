/*
 * Success callback that hands over the loaded URLContentModel.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;

public interface LoadHeadDelegate {
    void LoadHead_success(URLContentModel contentModel);
}
