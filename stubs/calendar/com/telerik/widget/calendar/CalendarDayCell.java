/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import com.telerik.widget.calendar.events.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * A day of the displayed grid: its day start and end in milliseconds, whether it is in the
 * displayed month, today or selected, and the events that overlap it. The events list is the
 * same instance for the cell's lifetime and is refilled when the events or the month change.
 */
public class CalendarDayCell extends CalendarCell {

    private final List<Event> events = new ArrayList<Event>();
    long date;
    long endDate;
    boolean currentMonth;
    boolean today;
    private boolean selected;

    public CalendarDayCell(RadCalendarView owner) {
        super(owner);
    }

    public List<Event> getEvents() {
        return events;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
