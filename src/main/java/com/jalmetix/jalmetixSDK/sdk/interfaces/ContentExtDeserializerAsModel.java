/*
 * Builds a ContentExtModel like ContentExtDeserializer does, but for the model-struct Gson
 * instance: the nested content goes through Main.getGsonForModelStruct(). List fields accept
 * either a JSON array or a delimited string, and times use "hh:mma" in the US locale. It reads
 * only the singular keys profile_age and profile_gender, never touches profile_labels, and does
 * not change the passed JSON object.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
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

public class ContentExtDeserializerAsModel implements JsonDeserializer<ContentExtModel> {

    @Override
    public ContentExtModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) return null;

        ContentExtModel result = new ContentExtModel();

        result.content = null;
        if (jsonObject.get("content") != null) {
            // The nested content is parsed by the model-struct Gson rather than the APIClient one,
            // so the ContentModel adapter registered there decides how content is read.
            result.content = Main.getGsonForModelStruct().fromJson(jsonObject.get("content"), ContentModel.class);
        }

        result.days = null;
        if (jsonObject.get("days") != null && !jsonObject.get("days").isJsonNull()) {
            if (jsonObject.get("days").isJsonArray()) {
                result.days = jsonArrayToStrings(jsonObject.get("days").getAsJsonArray());
            } else {
                if (jsonObject.get("days").getAsString() != null && !jsonObject.get("days").getAsString().isEmpty()) {
                    result.days = jsonObject.get("days").getAsString().split(",");
                }
            }
        }

        // A missing, null or unparseable "from_tm" all end in null. For example "07:15AM" becomes
        // 07:15 on the epoch day, because the pattern carries no date.
        result.fromTm = null;
        try {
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

        // Only "profile_age" is read. The plural "profile_ages" key that ContentExtSerializer
        // writes is not consulted here, so objects in that shape come back with profile_ages null.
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

        // Rules are split on ";", so "a;b" gives {"a","b"}, while "a,b" stays one entry.
        result.eng_rules = null;
        if (jsonObject.get("eng_rules") != null && !jsonObject.get("eng_rules").isJsonNull()) {
            if (jsonObject.get("eng_rules").isJsonArray()) {
                result.eng_rules = jsonArrayToStrings(jsonObject.get("eng_rules").getAsJsonArray());
            } else {
                if (jsonObject.get("eng_rules").getAsString() != null && !jsonObject.get("eng_rules").getAsString().isEmpty()) {
                    result.eng_rules = jsonObject.get("eng_rules").getAsString().split(";");
                }
            }
        }


        return result;
    }

    /**
     * Returns null for a null or empty array, so a field is never set to a zero-length array. Each
     * element is converted with getAsString.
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
