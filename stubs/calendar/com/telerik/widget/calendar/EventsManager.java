/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telerik.android.common.Util;
import com.telerik.widget.calendar.events.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a tapped day's events inline, in a ListView child of the calendar placed below the grid.
 * Row positions are the positions of the events in that day cell's getEvents().
 */
public class EventsManager {

    /**
     * A row of the inline list: the event's title, then its start and end times, after a strip of
     * the event's colour.
     */
    public static class EventInfo {

        private final Event event;

        EventInfo(Event event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return String.format("%s\n%tR - %tR", event.getTitle(), event.getStartDate(), event.getEndDate());
        }
    }

    private final RadCalendarView owner;
    final ListView list;
    CalendarDayCell cell;

    EventsManager(RadCalendarView owner) {
        this.owner = owner;
        list = new ListView(owner.getContext());
        list.setVisibility(View.GONE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    /**
     * Lists the cell's events, or hides the list when the cell is null or has none.
     */
    void show(CalendarDayCell cell) {
        this.cell = cell;
        if (cell == null || cell.getEvents().isEmpty()) {
            list.setVisibility(View.GONE);
            return;
        }
        final CalendarAdapter style = owner.getAdapter();
        List<EventInfo> rows = new ArrayList<EventInfo>();
        for (Event event : cell.getEvents()) {
            rows.add(new EventInfo(event));
        }
        list.setBackgroundColor(style.inlineEventsBackgroundColor);
        list.setAdapter(new ArrayAdapter<EventInfo>(owner.getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(style.inlineEventTextColor);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.inlineEventTitleTextSize);
                ColorDrawable strip = new ColorDrawable(getItem(position).event.getEventColor());
                strip.setBounds(0, 0, (int) Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 6), view.getLineHeight() * 2);
                view.setCompoundDrawables(strip, null, null, null);
                view.setCompoundDrawablePadding((int) Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 8));
                return view;
            }
        });
        list.setVisibility(View.VISIBLE);
    }
}
