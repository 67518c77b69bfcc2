/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar.events;

import android.graphics.Color;

/**
 * An event shown by the calendar: a title, a start and an end in milliseconds, and a colour.
 */
public class Event {

    private String title;
    private final long startDate;
    private final long endDate;
    private int eventColor = Color.GRAY;

    public Event(String title, long startDate, long endDate) {
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getEventColor() {
        return eventColor;
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
