/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar.events;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.telerik.widget.calendar.CalendarDayCell;

/**
 * Draws a day cell's events into the cell.
 */
public class EventRenderer {

    private final Paint paint = new Paint();
    private final float barHeight;

    public EventRenderer(Context context) {
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Draws one bar per event in its colour, from the bottom of the cell upwards, as many as fit in
     * the cell's lower half.
     */
    public void renderEvents(Canvas canvas, CalendarDayCell cell) {
        float bottom = cell.getTop() + cell.getHeight() - barHeight;

        for (Event event : cell.getEvents()) {
            if (bottom - barHeight < cell.getTop() + cell.getHeight() / 2f) {
                break;
            }
            paint.setColor(event.getEventColor());
            canvas.drawRect(cell.getLeft() + barHeight, bottom - barHeight,
                    cell.getLeft() + cell.getWidth() - barHeight, bottom, paint);
            bottom -= 2 * barHeight;
        }
    }
}
