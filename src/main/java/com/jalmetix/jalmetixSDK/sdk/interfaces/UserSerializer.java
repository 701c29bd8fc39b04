/*
 * Turns a UserModel into a JSON object with the keys UserDeserializer reads, leaving out
 * info_content. A null model gives an empty object.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UserSerializer implements JsonSerializer<UserModel> {
    @Override
    public JsonElement serialize(UserModel src, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject obj = new JsonObject();
        if ( src == null )
            return obj;

        obj.addProperty("id",          src.ID);
        obj.addProperty("name",          src.name);
        obj.addProperty("active_campaigns",          src.active_campaigns);
        // Booleans are written as 1 or 0 because both user deserializers read these keys with
        // getAsInt and compare the value to 1.
        obj.addProperty("is_prime_venue",          src.is_prime_venue?1:0);
        obj.addProperty("pin_code",          src.pinCode);
        obj.addProperty("location",          src.location);
        obj.addProperty("locality",          src.locality);
        obj.addProperty("use_map_img",          src.use_map_img?1:0);
        obj.addProperty("splash_img_path",          src.splashImgPath);
        obj.addProperty("splash_lq_img_path",          src.splashLQImgPath);
        return obj;
    }
}
