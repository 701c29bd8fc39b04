/*
 * Builds an EventModel from a JSON object, copying each key that is present into the matching
 * field and leaving absent keys at the model's defaults. The two timestamps are parsed from the
 * same text pattern that EventSerializer writes, so an event written by that class can be read
 * back here.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventDeserializer implements JsonDeserializer<EventModel> {
    @Override
    public EventModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is an array or a primitive
        // rather than an object.
        final JsonObject obj = json.getAsJsonObject();
        EventModel res = new EventModel();

        if (obj.get("id") != null) {
            res.ID = obj.get("id").getAsLong();
        }
        if (obj.get("name") != null) {
            res.name = obj.get("name").getAsString();
        }
        if (obj.get("title") != null) {
            res.title = obj.get("title").getAsString();
        }
        if (obj.get("subtitle") != null) {
            res.subtitle = obj.get("subtitle").getAsString();
        }
        if (obj.get("text") != null) {
            res.text = obj.get("text").getAsString();
        }
        res.startDTM = null;
        try {
            // A new formatter is built for each field, so no SimpleDateFormat instance is shared
            // between calls. A missing or JSON-null value gives null. Text that fails to parse
            // also leaves null, because startDTM was reset above and the catch block below drops
            // the exception.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            res.startDTM = (obj.get("start_dtm") == null || obj.get("start_dtm").isJsonNull()) ? null : sdf.parse(obj.get("start_dtm").getAsString());
        } catch (ParseException e) {

        }
        res.endDTM = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            res.endDTM = (obj.get("end_dtm") == null || obj.get("end_dtm").isJsonNull()) ? null : sdf.parse(obj.get("end_dtm").getAsString());
        } catch (ParseException e) {

        }
        if (obj.get("exportedEventId") != null) {
            res.exportedEventId = obj.get("exportedEventId").getAsLong();
        }
        if (obj.get("exportedToCalendarId") != null) {
            res.exportedToCalendarId = obj.get("exportedToCalendarId").getAsLong();
        }

        return res;
    }
}
