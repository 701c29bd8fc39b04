/*
 * Turns a WLSLayoutConfigModel into a JSON object; a null model gives an empty object. The home
 * spot and the sidebar items are converted through the shared client's Gson.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WLSLayoutConfigSerializer implements JsonSerializer<WLSLayoutConfigModel> {
    @Override
    public JsonElement serialize(WLSLayoutConfigModel src, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject obj = new JsonObject();
        if (src == null)
            return obj;

        obj.addProperty("id", src.ID);
        obj.addProperty("name", src.name);
        obj.addProperty("title", src.title);
        obj.addProperty("subtitle", src.subtitle);
        obj.addProperty("img_path", src.imgPath);
        obj.addProperty("home_campaign_id", src.homeCampaignID);
        // Written under home_campaign_spot, the key the deserializer falls back to. Reading this
        // output again therefore finds the spot there and, when home_campaign_id is positive,
        // repeats the asset preload.
        obj.add("home_campaign_spot", APIClient.shared().gson().toJsonTree(src.homeCampaignSpot));
        obj.add("sidebar_items", APIClient.shared().gson().toJsonTree(src.sidebarItems));
        obj.addProperty("is_current", src.is_current);

        return obj;
    }

}
