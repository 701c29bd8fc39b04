/*
 * Builds a ContentExtModel from JSON. It delegates the nested "content" object to the APIClient
 * Gson instance. Each list field is accepted either as a JSON array or as one delimited string:
 * days, ages, genders and label ids use commas, and engagement rules use semicolons. Those are the
 * separators ContentExtSerializer joins with, so its output reads back here, and an empty joined
 * string comes back as null. Times are parsed with the same "hh:mma" pattern the serializer
 * formats with. Before reading ages and genders, it writes the profile_age and profile_gender keys
 * into the passed object. That changes the caller's JSON tree.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ContentExtDeserializer implements JsonDeserializer<ContentExtModel> {

    @Override
    public ContentExtModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) return null;

        ContentExtModel result = new ContentExtModel();
        result.content = null;
        if (jsonObject.get("content") != null) {
            // The nested object is parsed by the shared APIClient Gson rather than by the context
            // passed in, so whichever ContentModel adapter that instance has registered is the one
            // applied.
            result.content = APIClient.shared().gson().fromJson(jsonObject.get("content"), ContentModel.class);
        }

        result.days = null;
        // Example: ["mon","tue"] or "mon,tue" both give {"mon","tue"}. An empty string leaves days
        // null. String.split drops trailing empty parts, so "mon,tue," also gives two entries.
        if (jsonObject.get("days") != null && !jsonObject.get("days").isJsonNull()) {
            if (jsonObject.get("days").isJsonArray()) {
                result.days = jsonArrayToStrings(jsonObject.get("days").getAsJsonArray());
            } else {
                if (jsonObject.get("days").getAsString() != null && !jsonObject.get("days").getAsString().isEmpty()) {
                    result.days = jsonObject.get("days").getAsString().split(",");
                }
            }
        }

        result.fromTm = null;
        try {
            // "hh:mma" with US AM/PM markers parses strings such as "09:30PM". Date fields are not
            // in the pattern, so the result is 21:30 on 1 January 1970 in the default time zone. A
            // string that does not match leaves fromTm null through the ignored ParseException.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mma", Locale.US);
            result.fromTm = jsonObject.get("from_tm") != null && !jsonObject.get("from_tm").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("from_tm").getAsString()) : null;
        }
        catch (ParseException ignored) {

        }

        result.toTm = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mma", Locale.US);
            result.toTm = jsonObject.get("to_tm") != null && !jsonObject.get("to_tm").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("to_tm").getAsString()) : null;
        }
        catch (ParseException ignored) {

        }

        // Stored models carry the keys that ContentExtSerializer writes: profile_ages, profile_genders.
        if (jsonObject.get("profile_age") == null) jsonObject.add("profile_age", jsonObject.get("profile_ages"));
        // When neither key exists, JsonObject.add stores JsonNull for a null value, so the
        // isJsonNull checks below skip it and the field stays null.
        if (jsonObject.get("profile_gender") == null) jsonObject.add("profile_gender", jsonObject.get("profile_genders"));
        result.profile_ages = null;
        if (jsonObject.get("profile_age") != null && !jsonObject.get("profile_age").isJsonNull()) {
            if (jsonObject.get("profile_age").isJsonArray()) {
                result.profile_ages = jsonArrayToStrings(jsonObject.get("profile_age").getAsJsonArray());
            } else {
                if (jsonObject.get("profile_age").getAsString() != null && !jsonObject.get("profile_age").getAsString().isEmpty()) {
                    result.profile_ages = jsonObject.get("profile_age").getAsString().split(",");
                }
            }
        }

        result.profile_genders = null;
        if (jsonObject.get("profile_gender") != null && !jsonObject.get("profile_gender").isJsonNull()) {
            if (jsonObject.get("profile_gender").isJsonArray()) {
                result.profile_genders = jsonArrayToStrings(jsonObject.get("profile_gender").getAsJsonArray());
            } else {
                if (jsonObject.get("profile_gender").getAsString() != null && !jsonObject.get("profile_gender").getAsString().isEmpty()) {
                    result.profile_genders = jsonObject.get("profile_gender").getAsString().split(",");
                }
            }
        }

        result.profile_labels = null;
        // profile_label_ids fills the profile_labels field, with the same array-or-comma-string
        // handling as the lists above.
        if (jsonObject.get("profile_label_ids") != null && !jsonObject.get("profile_label_ids").isJsonNull()) {
            if (jsonObject.get("profile_label_ids").isJsonArray()) {
                result.profile_labels = jsonArrayToStrings(jsonObject.get("profile_label_ids").getAsJsonArray());
            } else {
                if (jsonObject.get("profile_label_ids").getAsString() != null && !jsonObject.get("profile_label_ids").getAsString().isEmpty()) {
                    result.profile_labels = jsonObject.get("profile_label_ids").getAsString().split(",");
                }
            }
        }

        result.eng_rules = null;
        if (jsonObject.get("eng_rules") != null && !jsonObject.get("eng_rules").isJsonNull()) {
            if (jsonObject.get("eng_rules").isJsonArray()) {
                result.eng_rules = jsonArrayToStrings(jsonObject.get("eng_rules").getAsJsonArray());
            } else {
                if (jsonObject.get("eng_rules").getAsString() != null && !jsonObject.get("eng_rules").getAsString().isEmpty()) {
                    // Engagement rules are split on ";" rather than ",", matching the separator
                    // ContentExtSerializer joins them with. A single rule may therefore contain
                    // commas.
                    result.eng_rules = jsonObject.get("eng_rules").getAsString().split(";");
                }
            }
        }


        return result;
    }

    /**
     * Turns each element into its string form with getAsString, so numbers such as [18, 25] become
     * {"18","25"}. A null or empty array yields null rather than an empty array, matching how the
     * string branches leave fields null.
     */
    private String[] jsonArrayToStrings(JsonArray arr) {
        if (arr == null || arr.size() == 0) return null;

        ArrayList<String> result = new ArrayList<>();
        for (JsonElement item : arr) {
            result.add(item.getAsString());
        }

        if (result.size() > 0) {
            return result.toArray(new String[result.size()]);
        }
        else return null;
    }
}
