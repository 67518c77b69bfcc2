/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import android.content.Context;

/**
 * Ready-made sets of adapter colours.
 */
public class CalendarStyles {

    /**
     * A set of colours applied to an adapter by CalendarAdapter.setStyle.
     */
    public interface Style {
        void apply(CalendarAdapter adapter);
    }

    /**
     * Light texts on dark backgrounds, taken from the platform's dark colours.
     */
    public static Style materialDark(final Context context) {
        // This stub offers only this dark style, while the library's CalendarStyles also has
        // others, such as a light one.
        return new Style() {
            @Override
            public void apply(CalendarAdapter adapter) {
                int dark = context.getColor(android.R.color.background_dark);
                int light = context.getColor(android.R.color.white);
                int accent = context.getColor(android.R.color.holo_blue_light);

                adapter.dateCellBackgroundColor = dark;
                adapter.otherMonthCellBackgroundColor = dark;
                adapter.todayCellBackgroundColor = dark;
                adapter.selectedCellBackgroundColor = accent;
                adapter.dayNameBackgroundColor = dark;
                adapter.titleBackgroundColor = dark;
                adapter.titleTextColor = light;
                adapter.dayNameTextColor = light;
                adapter.dateTextColor = light;
                adapter.otherMonthTextColor = context.getColor(android.R.color.darker_gray);
                adapter.todayCellTextColor = accent;
                adapter.selectedCellTextColor = light;
                adapter.todayCellBorderColor = accent;
                adapter.inlineEventsBackgroundColor = dark;
                adapter.inlineEventTextColor = light;
            }
        };
    }
}
