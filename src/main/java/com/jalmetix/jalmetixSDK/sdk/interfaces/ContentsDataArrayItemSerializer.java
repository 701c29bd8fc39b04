/*
 * Writes a ContentsDataArrayItem as a JSON object with event, img_path, answer and
 * target_campaign_spot. Nested objects are serialized through the APIClient Gson, and null fields
 * come out as JSON nulls, which ContentsDataArrayItemDeserializer skips on the way back.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ContentsDataArrayItemSerializer implements JsonSerializer<ContentsDataArrayItem> {

    @Override
    public JsonElement serialize(ContentsDataArrayItem src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        if (src == null)
            return jsonObject;

        // toJsonTree and addProperty both store a null value as JSON null, so every key is always
        // written, even when empty.
        jsonObject.add("event", APIClient.shared().gson().toJsonTree(src.event));
        jsonObject.addProperty("img_path", src.imgPath);
        jsonObject.addProperty("answer", src.answer);
        jsonObject.add("target_campaign_spot", APIClient.shared().gson().toJsonTree(src.targetCampaignSpot));

        return jsonObject;
    }
}
