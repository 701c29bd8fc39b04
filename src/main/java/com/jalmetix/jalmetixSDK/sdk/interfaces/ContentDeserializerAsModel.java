/*
 * Maps one JSON object to a ContentModel with the same key-by-key rules as ContentDeserializer; a
 * missing key leaves the model default. The only difference is the log text written when the
 * updated date fails to parse. Nested users go through the shared APIClient Gson, and languages go
 * through ContentLangModel.initWithJsonObject.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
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

public class ContentDeserializerAsModel implements JsonDeserializer<ContentModel> {

    @Override public ContentModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        ContentModel model = new ContentModel();
        // A key that is absent is skipped, but one present with JSON null passes this check; only
        // label and updated also test isJsonNull.
        if (jsonObject.get("id") != null) {
            model.ID = jsonObject.get("id").getAsLong();
        }
        if (jsonObject.get("name") != null) {
            model.name = jsonObject.get("name").getAsString();
        }
        if (jsonObject.get("label") != null && !jsonObject.get("label").isJsonNull()) {
            model.label = jsonObject.get("label").getAsString();
        }
        if (jsonObject.get("campaign_id") != null) {
            model.campaignID = jsonObject.get("campaign_id").getAsLong();
        }
        if (jsonObject.get("user_id") != null) {
            model.userID = jsonObject.get("user_id").getAsLong();
        }
        // user is reset to null before the lookup, so an absent key leaves it null; getLocality
        // runs on the parsed user right away.
        model.user = null;
        if (jsonObject.get("user") != null) {
            model.user = APIClient.shared().gson().fromJson(jsonObject.get("user"), UserModel.class);
            if (model.user != null) {
                model.user.getLocality();
            }
        }
        if (jsonObject.get("theme_id") != null) {
            model.themeID = jsonObject.get("theme_id").getAsString();
        }
        if (jsonObject.get("theme_has_img") != null) {
            model.themeHasImg = jsonObject.get("theme_has_img").getAsBoolean();
        }
        // If there is no default_lang object, the whole top-level object is handed to
        // initWithJsonObject as the default language.
        if (jsonObject.get("default_lang") != null) {
            model.defaultLang = ContentLangModel.initWithJsonObject(jsonObject.get("default_lang").getAsJsonObject());
        }
        else {
            model.defaultLang = ContentLangModel.initWithJsonObject(jsonObject);
        }
        // langs is left null, not empty, for a missing, non-array or empty value; every element
        // has to be a JSON object.
        model.langs = null;
        if (jsonObject.get("langs") != null && jsonObject.get("langs").isJsonArray()) {

            JsonArray _array = jsonObject.get("langs").getAsJsonArray();
            if (_array != null && _array.size() > 0) {
                model.langs = new ArrayList<ContentLangModel>();
                for (JsonElement _jsonElement: _array) {
                    model.langs.add(ContentLangModel.initWithJsonObject(_jsonElement.getAsJsonObject())) ;
                }
            }
        }
        if (jsonObject.get("category") != null) {
            model.categoryIdx = jsonObject.get("category").getAsInt();
        }
        model.updated = null;
        // Parsed with yyyy-MM-dd HH:mm:ss in the device time zone; a ParseException leaves updated
        // null and only writes a log line.
        try {
            if (jsonObject.get("updated") != null && !jsonObject.get("updated").isJsonNull()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                model.updated = format.parse(jsonObject.get("updated").getAsString());
            }
        } catch (ParseException e) {
            DebugLog.i("contentmodel deserializer as model => parse exception => updated : " + e.getMessage());
        }
        if (jsonObject.get("theme_color") != null) {
            model.themeColor = jsonObject.get("theme_color").getAsInt();
        }
        // Starts at 0 and is parsed from the value's string form, so the number 60 and the string
        // "60" both give 60; an empty string keeps 0, and non-numeric text throws
        // NumberFormatException.
        model.notification_block_time = Long.valueOf(0);
        if (jsonObject.get("notification_block_time") != null) {
            String _block_time = jsonObject.get("notification_block_time").getAsString();
            if (_block_time != null && !_block_time.isEmpty()) {
                model.notification_block_time = Long.valueOf(_block_time);
            }
        }

        if (jsonObject.get("is_loyalty") != null) {
            // Only the int 1 counts as true here and for is_event; any other number gives false.
            model.isLoyalty = jsonObject.get("is_loyalty").getAsInt() == 1;
        }
        if (jsonObject.get("loyalty_id") != null) {
            model.loyaltyID = jsonObject.get("loyalty_id").getAsLong();
        }
        if (jsonObject.get("is_event") != null) {
            model.isEvent = jsonObject.get("is_event").getAsInt() == 1;
        }
        if (jsonObject.get("event_id") != null) {
            model.eventID = jsonObject.get("event_id").getAsLong();
        }
        if (jsonObject.get("parent_spot_id") != null) {
            model.parentSpotID = jsonObject.get("parent_spot_id").getAsLong();
        }
        if (jsonObject.get("parent_spot_type") != null) {
            model.parentSpotType = jsonObject.get("parent_spot_type").getAsInt();
        }
        return model;
    }
}
