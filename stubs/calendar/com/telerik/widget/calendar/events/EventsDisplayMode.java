/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar.events;

/**
 * Normal shows events only in the day cells; Inline also lists a tapped day's events below the grid.
 */
public enum EventsDisplayMode {
    Normal,
    Inline
}
