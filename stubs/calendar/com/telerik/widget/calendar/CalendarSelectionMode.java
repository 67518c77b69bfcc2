/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

/**
 * None leaves tapped days unselected; Single selects the tapped day only.
 */
public enum CalendarSelectionMode {
    None,
    /**
     * Only None and Single exist in this stub, while the library's CalendarSelectionMode also
     * offers Multiple and Range selection.
     */
    Single
}
