/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar.decorations;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.telerik.android.common.Util;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.RadCalendarView;

/**
 * Marks the selected cell with a circle centred on it, drawn under the cell's text.
 */
public class CircularCellDecorator {

    private final RadCalendarView owner;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1;

    public CircularCellDecorator(RadCalendarView owner) {
        this.owner = owner;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 2));
    }

    /**
     * True draws only the circle's outline, false fills it.
     */
    public void setStroked(boolean stroked) {
        paint.setStyle(stroked ? Paint.Style.STROKE : Paint.Style.FILL);
        owner.invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        owner.invalidate();
    }

    /**
     * The circle's diameter as a part of the cell's smaller side.
     */
    public void setScale(float scale) {
        this.scale = scale;
        owner.invalidate();
    }

    public void renderDecorations(Canvas canvas, CalendarCell cell) {
        canvas.drawCircle(cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f,
                Math.min(cell.getWidth(), cell.getHeight()) * scale / 2f, paint);
    }
}
