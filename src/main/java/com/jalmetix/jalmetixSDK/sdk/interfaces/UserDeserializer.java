/*
 * Builds a UserModel from a JSON object but leaves out its info_content, which is always null
 * here. UserDeserializerWithInfoContent repeats the same field mapping and adds that part. String
 * keys are skipped when they are absent or JSON null, so those fields keep the model's defaults.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<UserModel> {
    @Override
    public UserModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();
        UserModel res = new UserModel();
        if (obj.get("id") != null) {
            res.ID = obj.get("id").getAsLong();
        }
        if (obj.get("name") != null && !obj.get("name").isJsonNull()) {
            res.name = obj.get("name").getAsString();
        }
        if (obj.get("active_campaigns") != null) {
            res.active_campaigns = obj.get("active_campaigns").getAsInt();
        }
        if (obj.get("is_prime_venue") != null) {
            // Flags arrive as integers and only exactly 1 gives true, so 0, 2 or -1 all give
            // false. UserSerializer writes them back as 1 or 0.
            res.is_prime_venue = obj.get("is_prime_venue").getAsInt()==1;
        }
        if (obj.get("use_map_img") != null) {
            res.use_map_img = obj.get("use_map_img").getAsInt()==1;
        }
        if (obj.get("pin_code") != null && !obj.get("pin_code").isJsonNull()) {
            res.pinCode = obj.get("pin_code").getAsString();
        }
        if (obj.get("location") != null && !obj.get("location").isJsonNull()) {
            res.location = obj.get("location").getAsString();
        }
        if (obj.get("locality") != null && !obj.get("locality").isJsonNull()) {
            res.locality = obj.get("locality").getAsString();
        }
        if (obj.get("splash_img_path") != null && !obj.get("splash_img_path").isJsonNull()) {
            res.splashImgPath = obj.get("splash_img_path").getAsString();
        }
        if (obj.get("splash_lq_img_path") != null && !obj.get("splash_lq_img_path").isJsonNull()) {
            res.splashLQImgPath = obj.get("splash_lq_img_path").getAsString();
        }
        // This clears any default value, so a user read through this deserializer never carries
        // info content, even when the JSON includes info_content.
        res.infoContent=null;
        return res;
    }
}
