/*
 * Writes a ContentExtModel as a flat JSON object. The nested content is serialized through the
 * APIClient Gson instance, each string array is joined into one delimited string, and the two
 * times are formatted as "hh:mma" in the US locale. The keys and separators match what
 * ContentExtDeserializer reads back, including its fallback from profile_ages and profile_genders.
 * A null model produces an empty object.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import android.text.TextUtils;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ContentExtSerializer implements JsonSerializer<ContentExtModel> {

    @Override
    public JsonElement serialize(ContentExtModel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        if (src == null)
            return jsonObject;

        // toJsonTree(null) yields a JSON null, so a missing content is written as "content": null
        // rather than being omitted.
        jsonObject.add("content", APIClient.shared().gson().toJsonTree(src.content));

        // A null or empty array is written as "", which the deserializers turn back into null. For
        // example {"mon","tue"} becomes "mon,tue".
        jsonObject.addProperty("days", src.days != null && src.days.length > 0 ? TextUtils.join(",", new ArrayList<>(Arrays.asList(src.days))) : "");
        jsonObject.addProperty("profile_genders", src.profile_genders != null && src.profile_genders.length > 0 ? TextUtils.join(",", new ArrayList<>(Arrays.asList(src.profile_genders))) : "");
        jsonObject.addProperty("profile_ages", src.profile_ages != null && src.profile_ages.length > 0 ? TextUtils.join(",", new ArrayList<>(Arrays.asList(src.profile_ages))) : "");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mma", Locale.US);
        // A null time is written as a JSON null, which the deserializers skip. A set time such as
        // 21:30 is written as "09:30PM".
        jsonObject.addProperty("from_tm", src.fromTm != null ? simpleDateFormat.format(src.fromTm) : null);
        jsonObject.addProperty("to_tm", src.toTm != null ? simpleDateFormat.format(src.toTm) : null);

        jsonObject.addProperty("profile_label_ids", src.profile_labels != null && src.profile_labels.length > 0 ? TextUtils.join(",", new ArrayList<>(Arrays.asList(src.profile_labels))) : "");
        jsonObject.addProperty("eng_rules", src.eng_rules != null && src.eng_rules.length > 0 ? TextUtils.join(";", new ArrayList<>(Arrays.asList(src.eng_rules))) : "");

        return jsonObject;
    }
}
