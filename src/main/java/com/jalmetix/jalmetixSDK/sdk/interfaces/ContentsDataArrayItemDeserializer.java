/*
 * Builds a ContentsDataArrayItem from a JSON object. Only keys that are present and not JSON null
 * are read. The nested event and target spot objects are handed to the APIClient Gson instance,
 * and the image path and answer are taken as plain strings. Keys that are absent or null leave the
 * matching field as the new item has it.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ContentsDataArrayItemDeserializer implements JsonDeserializer<ContentsDataArrayItem> {

    @Override
    public ContentsDataArrayItem deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        ContentsDataArrayItem result = new ContentsDataArrayItem();

        // Nested objects go through the shared APIClient Gson rather than the passed context, so
        // its registered EventModel and SpotModel adapters apply.
        if (jsonObject.get("event") != null && !jsonObject.get("event").isJsonNull())
            result.event = APIClient.shared().gson().fromJson(jsonObject.get("event"), EventModel.class);

        if (jsonObject.get("img_path") != null && !jsonObject.get("img_path").isJsonNull())
            result.imgPath = jsonObject.get("img_path").getAsString();

        if (jsonObject.get("answer") != null && !jsonObject.get("answer").isJsonNull())
            result.answer = jsonObject.get("answer").getAsString();

        if (jsonObject.get("target_campaign_spot") != null && !jsonObject.get("target_campaign_spot").isJsonNull())
            result.targetCampaignSpot = APIClient.shared().gson().fromJson(jsonObject.get("target_campaign_spot"), SpotModel.class);

        // An empty JSON object yields a fresh item with no field assigned.
        return result;
    }
}
