/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the calendar's events, hands each day cell those that overlap its day, and keeps the
 * renderer that draws them into the cells.
 */
public class EventAdapter {

    private final RadCalendarView owner;
    private List<Event> events = new ArrayList<Event>();
    EventRenderer renderer;

    EventAdapter(RadCalendarView owner) {
        this.owner = owner;
        renderer = new EventRenderer(owner.getContext());
    }

    public void setRenderer(EventRenderer renderer) {
        this.renderer = renderer;
        owner.invalidate();
    }

    /**
     * Replaces all events and refills the day cells.
     */
    public void setEvents(List<Event> events) {
        this.events = events;
        owner.updateCells();
    }

    /**
     * Refills the cell with the events that overlap its day; an event with no length belongs to
     * the day it starts on.
     */
    void fill(CalendarDayCell cell) {
        cell.getEvents().clear();
        for (Event event : events) {
            if (event.getStartDate() < cell.endDate
                    && (event.getEndDate() > cell.date || event.getStartDate() >= cell.date)) {
                cell.getEvents().add(event);
            }
        }
    }
}
