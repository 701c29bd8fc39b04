/*
 * Writes a ContentModel as a flat JSON object under the same keys the content deserializers look
 * up. The user, the default language and the language list are nested through the APIClient Gson
 * instance. The updated date is formatted as "yyyy-MM-dd HH:mm:ss". A null model produces an empty
 * object.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ContentSerializer implements JsonSerializer<ContentModel> {

    @Override
    public JsonElement serialize(ContentModel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        if (src == null)
            return jsonObject;

        jsonObject.addProperty("id", src.ID);
        jsonObject.addProperty("name", src.name);
        jsonObject.addProperty("label", src.label);

        jsonObject.addProperty("campaign_id", src.campaignID);
        jsonObject.addProperty("user_id", src.userID);
        // The user is written as a nested tree, but ContentDeserializerForUserInfo ignores the
        // "user" key and always sets it to null.
        jsonObject.add("user", APIClient.shared().gson().toJsonTree(src.user));

        jsonObject.addProperty("theme_id", src.themeID);
        jsonObject.addProperty("theme_has_img", src.themeHasImg);

        jsonObject.add("default_lang", APIClient.shared().gson().toJsonTree(src.defaultLang));
        jsonObject.add("langs", APIClient.shared().gson().toJsonTree(src.langs));

        jsonObject.addProperty("category", src.categoryIdx);
        // The pattern matches the one ContentDeserializerForUserInfo parses with, and a null date
        // is written as a JSON null, which that deserializer skips.
        jsonObject.addProperty("updated", src.updated != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(src.updated) : null);

        jsonObject.addProperty("theme_color", src.themeColor);

        // 1/0, as the content deserializers read them
        jsonObject.addProperty("is_loyalty", Boolean.TRUE.equals(src.isLoyalty) ? 1 : 0);
        jsonObject.addProperty("loyalty_id", src.loyaltyID);
        jsonObject.addProperty("is_event", Boolean.TRUE.equals(src.isEvent) ? 1 : 0);
        jsonObject.addProperty("event_id", src.eventID);
        jsonObject.addProperty("parent_spot_id", src.parentSpotID);
        jsonObject.addProperty("parent_spot_type", src.parentSpotType);
        // Written as a number, which the deserializer reads back through getAsString and
        // Long.valueOf, so 300 returns as 300L.
        jsonObject.addProperty("notification_block_time", src.notification_block_time);

        return jsonObject;
    }
}
