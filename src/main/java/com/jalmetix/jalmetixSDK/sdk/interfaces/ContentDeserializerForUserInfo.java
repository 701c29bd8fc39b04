/*
 * Builds a ContentModel from a Gson JSON object by reading each known key only when it is present,
 * so absent keys leave the model's field untouched. Dates, language blocks and numeric flags are
 * converted along the way. The user field and, in some cases, the language list are always left
 * null. The result has the shape of the objects that ContentSerializer writes, apart from the
 * user, which is dropped. It expects a JSON object, because getAsJsonObject throws for any other
 * element.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mustafaferhan.debuglog.DebugLog;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ContentDeserializerForUserInfo implements JsonDeserializer<ContentModel> {

    /**
     * Reads the keys one by one with the same pattern: check that get() is non-null, then convert.
     * Only label and updated are also checked for an explicit JSON null before they are read.
     */
    @Override
    public ContentModel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        ContentModel result = new ContentModel();

        if (jsonObject.get("id") != null) {
            result.ID = jsonObject.get("id").getAsLong();
        }
        if (jsonObject.get("name") != null) result.name = jsonObject.get("name").getAsString();
        if (jsonObject.get("label") != null && !jsonObject.get("label").isJsonNull()) result.label = jsonObject.get("label").getAsString();
        if (jsonObject.get("campaign_id") != null) result.campaignID = jsonObject.get("campaign_id").getAsLong();
        if (jsonObject.get("user_id") != null) result.userID = jsonObject.get("user_id").getAsLong();
        // The "user" key is never read, even when ContentSerializer has written one, so a user
        // never survives a round trip through this deserializer.
        result.user = null;

        if (jsonObject.get("theme_id") != null) result.themeID = jsonObject.get("theme_id").getAsString();
        if (jsonObject.get("theme_has_img") != null) result.themeHasImg = jsonObject.get("theme_has_img").getAsBoolean();

        // When "default_lang" is absent, the whole top-level object goes to
        // ContentLangModel.initWithJsonObject, so language fields stored directly on the content
        // are still picked up.
        if (jsonObject.get("default_lang") != null) result.defaultLang = ContentLangModel.initWithJsonObject(jsonObject.get("default_lang").getAsJsonObject());
        else result.defaultLang = ContentLangModel.initWithJsonObject(jsonObject);
        // langs stays null when the key is missing, is not an array, or is an empty array, so
        // callers never get an empty list here.
        result.langs = null;
        if (jsonObject.get("langs") != null) {
            if (jsonObject.get("langs").isJsonArray()) {
                JsonArray jsonArray = jsonObject.get("langs").getAsJsonArray();
                if (jsonArray != null && jsonArray.size() > 0) {
                    result.langs = new ArrayList<>();
                    for (JsonElement item_lang : jsonArray) {
                        result.langs.add(ContentLangModel.initWithJsonObject(item_lang.getAsJsonObject()));
                    }
                }
            }
        }

        if (jsonObject.get("category") != null) result.categoryIdx = jsonObject.get("category").getAsInt();

        // On a ParseException the error is only logged and updated stays null. The pattern is
        // numeric, so the GERMANY locale does not change which strings are accepted.
        result.updated = null;
        try {
            if (jsonObject.get("updated") != null && !jsonObject.get("updated").isJsonNull()) {
                result.updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(jsonObject.get("updated").getAsString());
            }
        } catch (ParseException e) {
            DebugLog.i("contentmodel deserializer => parse exception => updated : " + e.getMessage());
        }

        if (jsonObject.get("theme_color") != null) result.themeColor = jsonObject.get("theme_color").getAsInt();

        // The value is read as a string, so both a JSON number 300 and the string "300" give 300L.
        // An empty string keeps 0. A non-numeric string makes Long.valueOf throw a
        // NumberFormatException, which is not caught here.
        result.notification_block_time = 0;
        if (jsonObject.get("notification_block_time") != null) {
            String notification_block_time_str = jsonObject.get("notification_block_time").getAsString();
            if (notification_block_time_str != null && !notification_block_time_str.isEmpty()) {
                result.notification_block_time = Long.valueOf(notification_block_time_str);
            }
        }

        // Only the integer 1 counts as true, so 0, 2 or -1 all give false. This matches the 1/0
        // that ContentSerializer writes.
        if (jsonObject.get("is_loyalty") != null) result.isLoyalty = jsonObject.get("is_loyalty").getAsInt() == 1;
        if (jsonObject.get("loyalty_id") != null) result.loyaltyID = jsonObject.get("loyalty_id").getAsLong();
        if (jsonObject.get("is_event") != null) result.isEvent = jsonObject.get("is_event").getAsInt() == 1;
        if (jsonObject.get("event_id") != null) result.eventID = jsonObject.get("event_id").getAsLong();
        if (jsonObject.get("parent_spot_id") != null) result.parentSpotID = jsonObject.get("parent_spot_id").getAsLong();
        if (jsonObject.get("parent_spot_type") != null) result.parentSpotType = jsonObject.get("parent_spot_type").getAsInt();

        return result;
    }
}
