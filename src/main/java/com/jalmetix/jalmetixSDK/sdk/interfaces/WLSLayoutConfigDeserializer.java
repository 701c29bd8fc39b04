/*
 * Builds a WLSLayoutConfigModel from a JSON object and, as a side effect, starts loading assets
 * for its home campaign. Plain keys are copied when present. A positive home_campaign_id leads to
 * a SpotModel read from either a nested key or a flat key. That spot is passed to ContentLogic to
 * find a process, and the process's content then loads its assets. Sidebar items are converted one
 * by one through the shared Gson from APIClient.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WLSLayoutConfigDeserializer implements JsonDeserializer<WLSLayoutConfigModel> {
    @Override
    public WLSLayoutConfigModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();
        WLSLayoutConfigModel res = new WLSLayoutConfigModel();
        if (obj.get("id") != null) {
            res.ID = obj.get("id").getAsLong();
        }
        if (obj.get("name") != null && !obj.get("name").isJsonNull()) {
            res.name = obj.get("name").getAsString();
        }
        if (obj.get("title") != null && !obj.get("title").isJsonNull()) {
            res.title = obj.get("title").getAsString();
        }
        if (obj.get("subtitle") != null && !obj.get("subtitle").isJsonNull()) {
            res.subtitle = obj.get("subtitle").getAsString();
        }
        if (obj.get("img_path") != null && !obj.get("img_path").isJsonNull()) {
            res.imgPath = obj.get("img_path").getAsString();
        }
        if (obj.get("home_campaign_id") != null) {
            res.homeCampaignID = obj.get("home_campaign_id").getAsLong();
        }
        // A home_campaign_id of 0 or below skips both the spot and the preload, leaving
        // homeCampaignSpot at its default.
        if (obj.get("home_campaign_id") != null && obj.get("home_campaign_id").getAsLong()>0) {
            JsonObject homeCampaignSpotContent=null;
            // Spot nested in "home_campaign"
            if (obj.get("home_campaign") != null && obj.get("home_campaign").getAsJsonObject().get("spot") != null) {
                homeCampaignSpotContent = obj.get("home_campaign").getAsJsonObject().get("spot").getAsJsonObject();
            }
            // Spot given directly as "home_campaign_spot"
            else if (obj.get("home_campaign_spot") != null && !obj.get("home_campaign_spot").isJsonNull()) {
                homeCampaignSpotContent = obj.get("home_campaign_spot").getAsJsonObject();
            }
            if (homeCampaignSpotContent != null) {
                res.homeCampaignSpot = APIClient.shared().gson().fromJson(homeCampaignSpotContent, SpotModel.class);
                // Preload the assets of the home campaign's content
                CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(res.homeCampaignSpot, true, false, false);
                // The preload runs only when ContentLogic returns a process that has content.
                // Otherwise the spot is still stored but no assets are loaded.
                if(process!=null && process.content!=null) {
                    process.content.loadAssets(null);
                }
            }
        }
        // Reset so that an absent, null, non-array or empty sidebar_items leaves the field null
        // rather than an empty array.
        res.sidebarItems=null;
        if (obj.get("sidebar_items") != null && !obj.get("sidebar_items").isJsonNull() && obj.get("sidebar_items").isJsonArray()) {
            JsonArray itemObjects=obj.get("sidebar_items").getAsJsonArray();
            if(itemObjects!=null && itemObjects.size()>0) {
                ArrayList<SidebarItemModel> ar = new ArrayList<>();
                for (JsonElement itemEl : itemObjects) {
                    // Elements that convert to null are dropped. For example, an array of three
                    // items with one such element gives two items, in their original order.
                    SidebarItemModel item = APIClient.shared().gson().fromJson(itemEl, SidebarItemModel.class);
                    if (item != null) {
                        ar.add(item);
                    }
                }

                // The array is sized from the filtered list, so it holds no null slots.
                res.sidebarItems = new SidebarItemModel[ar.size()];
                ar.toArray(res.sidebarItems);
            }
        }

        if (obj.get("is_current") != null) {
            // Read as a JSON boolean, unlike the 1/0 integers used for the user flags.
            res.is_current = obj.get("is_current").getAsBoolean();
        }


        return res;
    }
}
