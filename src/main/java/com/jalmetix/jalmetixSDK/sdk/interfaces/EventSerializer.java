/*
 * Turns an EventModel into a JSON object with the keys EventDeserializer reads. A null model
 * yields an empty object rather than JSON null.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventSerializer implements JsonSerializer<EventModel> {
    @Override
    public JsonElement serialize(EventModel src, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject obj = new JsonObject();
        if (src == null)
            return obj;

        obj.addProperty("id", src.ID);
        obj.addProperty("name",src.name);
        obj.addProperty("title", src.title);
        obj.addProperty("subtitle", src.subtitle);
        obj.addProperty("text", src.text);
        // A date is written only when it is set, using the pattern EventDeserializer parses. A
        // null date leaves the key out, and the deserializer reads that back as null.
        if(src.startDTM!=null)
            obj.addProperty("start_dtm", Base.formatDate(src.startDTM, "yyyy-MM-dd HH:mm:ss"));
        if(src.endDTM!=null)
            obj.addProperty("end_dtm", Base.formatDate(src.endDTM, "yyyy-MM-dd HH:mm:ss"));
        obj.addProperty("exportedToCalendarId", src.exportedToCalendarId);
        obj.addProperty("exportedEventId",src.exportedEventId);

        return obj;

    }
}
