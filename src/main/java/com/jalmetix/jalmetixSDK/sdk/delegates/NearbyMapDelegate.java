/*
 * Map callbacks for spot updates, location changes and newly ranged ContentModel items.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;

public interface NearbyMapDelegate {
    void updateCurrentSpot();

    void currentLocationChanged();

    void newContentRanged(ContentModel contentModel);
}
