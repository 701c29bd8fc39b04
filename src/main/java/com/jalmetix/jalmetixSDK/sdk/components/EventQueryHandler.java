/*
 * Exports an event model to the device calendar in three asynchronous steps. exportEvent builds
 * the event's columns and queries the calendars, onQueryComplete picks the first calendar and
 * inserts the event, and onInsertComplete records the calendar and event IDs on the model and
 * saves it. The model and the chosen calendar sit in instance fields shared by these callbacks, so
 * an export started before the previous one finishes replaces the model they act on. Results reach
 * the user as toasts.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;

import java.util.TimeZone;

import org.joda.time.DateTime;

public class EventQueryHandler extends AsyncQueryHandler {
    /**
     * These tokens are handed back to the completion callbacks, and onInsertComplete records the
     * export only for EVENT.
     */
    private static final int CALENDAR = 0;
    private static final int EVENT = 1;
    private static final String TAG = "EventQueryHandler";

    /**
     * The column order matters because onQueryComplete reads the ID at index 0 and the name at
     * index 1.
     */
    private static final String[] CALENDAR_PROJECTION = new String[]
            {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };

    private static EventQueryHandler instance = null;
    private EventModel _event = null;
    private long _calendarID = 0;
    private String _calendarName = "";

    public static synchronized EventQueryHandler shared()
    {
        if (instance == null)
            instance = new EventQueryHandler(BSKAppLogic.getContext().getContentResolver());
        return instance;
    }

    public EventQueryHandler(ContentResolver contentResolver) {
        super(contentResolver);
    }

    public void exportEvent(final EventModel event) {
        _event = event;
        if (_event == null || _event.startDTM == null) {
            Base.toastMessage("Error exporting event");
            return;
        }

        final DateTime start = new DateTime(_event.startDTM);
        final DateTime end;

        // A missing end, or one before the start, becomes one hour after the start; for example, a
        // 10:00 start with a 9:00 end exports as 10:00 to 11:00.
        final DateTime defaultEnd = new DateTime(_event.startDTM).plusHours(1);
        if (_event.endDTM == null || _event.endDTM.before(_event.startDTM))
            end = defaultEnd;
        else
            end = new DateTime(_event.endDTM);

        String title = _event.title;
        if (_event.subtitle != null && !_event.subtitle.equalsIgnoreCase(""))
            title += " - " + _event.subtitle;

        final ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.DTSTART, start.getMillis());
        cv.put(CalendarContract.Events.DTEND, end.getMillis());
        cv.put(CalendarContract.Events.TITLE, title);
        if (_event.text != null)
            cv.put(CalendarContract.Events.DESCRIPTION, _event.text);
        // The values travel as the cookie so onQueryComplete can add the calendar ID and insert
        // them; with no selection, every calendar is returned.
        EventQueryHandler.shared().startQuery(CALENDAR, cv, CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor == null) return;
        // No calendar available on the device
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        _calendarID = cursor.getLong(0);
        _calendarName = cursor.getString(1);
        cursor.close();

        if (_event == null) return;
        // The insert is skipped when the model already records an export to this same calendar.
        if (_event.exportedToCalendarId == _calendarID) {
            Base.toastMessage(_event.title + " event already added to " + _calendarName + " calendar");
            return;
        }

        final ContentValues cv = (ContentValues)cookie;
        cv.put(CalendarContract.Events.CALENDAR_ID, _calendarID);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        startInsert(EVENT, null, CalendarContract.Events.CONTENT_URI, cv);
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        if (uri == null) {
            Base.toastMessage("Error exporting event");
            return;
        }
        if (token == EVENT) {
            long eventID = 0;
            // The new row's ID is the URI's last path segment, and it stays 0 when that segment is
            // absent.
            if (uri.getLastPathSegment() != null)
                eventID = Long.parseLong(uri.getLastPathSegment());

            _event.exportedToCalendarId = _calendarID;
            _event.exportedEventId = eventID;

            Base.toastMessage(_event.title + " event successfully added to " + _calendarName + " calendar");
            Main.updateEvent(_event);
        }
    }
}
