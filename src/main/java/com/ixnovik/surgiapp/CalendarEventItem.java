/*
 * Extends the calendar library's Event with the server id and type used to open an event's
 * details, plus all-day and cancelled flags set while events are built. The title and the start
 * and end times in milliseconds go to the Event constructor unchanged.
 */
package com.ixnovik.surgiapp;

import com.telerik.widget.calendar.events.Event;

/**
 * A calendar event that also carries what the Calendar tab needs to open its details: the
 * server's id, and the type name that tells a surgery from a time slot.
 */
public class CalendarEventItem extends Event {

    private String _id;
    private String _type;
    private boolean _isAllDayCalendarEvent;
    private boolean _isCancelled;

    public CalendarEventItem(String title, long start, long end) {
        super(title, start, end);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * The display name from Globals.getTimeSlotTypeById; R.string.surgery for a surgery.
     */
    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setIsAllDayCalendarEvent(boolean isAllDay) {
        _isAllDayCalendarEvent = isAllDay;
    }

    public void setIsCancelled(boolean isCancelled) {
        _isCancelled = isCancelled;
    }
}
