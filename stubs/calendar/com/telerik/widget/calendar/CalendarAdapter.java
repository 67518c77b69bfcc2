/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.telerik.android.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the calendar's day cells and keeps the colours, type faces, text sizes and text positions
 * the view draws with. Sizes are in pixels; a position is read as described in CalendarCell.
 */
public class CalendarAdapter {

    protected RadCalendarView owner;

    /**
     * Every date cell handed out by getDateCell; the view shows these, in order, as the grid.
     */
    protected List<CalendarDayCell> dateCells = new ArrayList<CalendarDayCell>();

    int dateCellBackgroundColor, otherMonthCellBackgroundColor, todayCellBackgroundColor;
    int selectedCellBackgroundColor, dayNameBackgroundColor, titleBackgroundColor;
    int titleTextColor = Color.BLACK, dayNameTextColor = Color.BLACK;
    int dateTextColor = Color.BLACK, otherMonthTextColor = Color.GRAY;
    int todayCellTextColor = Color.BLACK, selectedCellTextColor = Color.BLACK;
    int todayCellBorderColor = Color.BLACK;
    int inlineEventsBackgroundColor = Color.WHITE, inlineEventTextColor = Color.BLACK;
    Typeface todayCellTypeFace = Typeface.DEFAULT_BOLD, titleTypeFace;
    float titleTextSize = Util.getDimen(TypedValue.COMPLEX_UNIT_SP, 20);
    float dayNameTextSize = Util.getDimen(TypedValue.COMPLEX_UNIT_SP, 12);
    float dateTextSize = Util.getDimen(TypedValue.COMPLEX_UNIT_SP, 16);
    float inlineEventTitleTextSize = Util.getDimen(TypedValue.COMPLEX_UNIT_SP, 16);
    int titleTextPosition, dayNameTextPosition, dateTextPosition;

    public CalendarAdapter(RadCalendarView owner) {
        this.owner = owner;
    }

    /**
     * Makes a new date cell and adds it to dateCells.
     */
    public CalendarDayCell getDateCell() {
        CalendarDayCell cell = new CalendarDayCell(owner);
        dateCells.add(cell);
        return cell;
    }

    public void setStyle(CalendarStyles.Style style) {
        style.apply(this);
        owner.invalidate();
    }

    /**
     * Backgrounds of the days in the displayed month and of the days of the months around it.
     */
    public void setDateCellBackgroundColor(int color, int otherMonthColor) {
        dateCellBackgroundColor = color;
        otherMonthCellBackgroundColor = otherMonthColor;
        owner.invalidate();
    }

    /**
     * Texts of the days in the displayed month and of the days of the months around it.
     */
    public void setDateTextColor(int color, int otherMonthColor) {
        dateTextColor = color;
        otherMonthTextColor = otherMonthColor;
        owner.invalidate();
    }

    public void setTodayCellBackgroundColor(int color) { todayCellBackgroundColor = color; owner.invalidate(); }

    public void setSelectedCellBackgroundColor(int color) { selectedCellBackgroundColor = color; owner.invalidate(); }

    public void setDayNameBackgroundColor(int color) { dayNameBackgroundColor = color; owner.invalidate(); }

    public void setTitleBackgroundColor(int color) { titleBackgroundColor = color; owner.invalidate(); }

    public void setTitleTextColor(int color) { titleTextColor = color; owner.invalidate(); }

    public void setDayNameTextColor(int color) { dayNameTextColor = color; owner.invalidate(); }

    public void setTodayCellTextColor(int color) { todayCellTextColor = color; owner.invalidate(); }

    public void setTodayCellTypeFace(Typeface typeface) { todayCellTypeFace = typeface; owner.invalidate(); }

    public void setSelectedCellTextColor(int color) { selectedCellTextColor = color; owner.invalidate(); }

    public void setTitleTextSize(float size) { titleTextSize = size; owner.invalidate(); }

    public void setTitleTypeFace(Typeface typeface) { titleTypeFace = typeface; owner.invalidate(); }

    public void setTitleTextPosition(int position) { titleTextPosition = position; owner.invalidate(); }

    public void setTodayCellBorderColor(int color) { todayCellBorderColor = color; owner.invalidate(); }

    public void setDateTextPosition(int position) { dateTextPosition = position; owner.invalidate(); }

    public void setDayNameTextPosition(int position) { dayNameTextPosition = position; owner.invalidate(); }

    public void setInlineEventsBackgroundColor(int color) { inlineEventsBackgroundColor = color; owner.invalidate(); }

    public void setInlineEventTitleTextSize(float size) { inlineEventTitleTextSize = size; owner.invalidate(); }
}
