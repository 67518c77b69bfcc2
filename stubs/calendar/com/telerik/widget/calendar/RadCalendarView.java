/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.telerik.android.common.Function;
import com.telerik.android.common.Util;
import com.telerik.widget.calendar.decorations.CircularCellDecorator;
import com.telerik.widget.calendar.events.EventsDisplayMode;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A month calendar: a title row with the month's name, a row of day names and six weeks of day
 * cells made by the adapter, starting at the week of the month's first day. A tap on a day selects
 * it, reports it to the cell-click listener and, in inline mode, lists its events below the grid;
 * a horizontal swipe, when enabled, shows the next or previous month.
 */
public class RadCalendarView extends ViewGroup {

    public interface OnDisplayDateChangedListener {
        void onDisplayDateChanged(long oldValue, long newValue);
    }

    public interface OnCellClickListener {
        void onCellClick(CalendarCell clickedCell);
    }

    /**
     * This stub always shows one month as six weeks, while the library's view also has week and
     * year display modes.
     */
    private static final int WEEKS = 6;

    private CalendarAdapter adapter;
    private final EventAdapter eventAdapter;
    private final EventsManager eventsManager;
    private final GestureManager gestureManager = new GestureManager();
    private final GridLinesLayer gridLinesLayer = new GridLinesLayer();
    private final CalendarCell title = new CalendarCell(this);
    private final CalendarCell[] dayNames = new CalendarCell[7];
    private long displayDate;
    private CalendarDayCell selectedCell;
    private CalendarSelectionMode selectionMode = CalendarSelectionMode.None;
    private EventsDisplayMode eventsDisplayMode = EventsDisplayMode.Normal;
    private boolean horizontalScroll;
    private boolean drawingVerticalGridLines = true;
    private int titleHeight = (int) Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 48);
    private Function<Long, Integer> dateToColor;
    private Function<Long, Integer> dayNameToColor;
    private CircularCellDecorator cellDecorator;
    private OnDisplayDateChangedListener displayDateChangedListener;
    private OnCellClickListener cellClickListener;

    public RadCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        displayDate = calendar.getTimeInMillis();

        for (int i = 0; i < dayNames.length; i++) {
            dayNames[i] = new CalendarCell(this);
        }
        eventAdapter = new EventAdapter(this);
        eventsManager = new EventsManager(this);
        addView(eventsManager.list);
        setAdapter(new CalendarAdapter(this));
    }

    public CalendarAdapter getAdapter() {
        return adapter;
    }

    /**
     * Makes the grid's day cells through the adapter's getDateCell.
     */
    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
        selectedCell = null;
        eventsManager.show(null);
        adapter.dateCells.clear();
        for (int i = 0; i < WEEKS * 7; i++) {
            adapter.getDateCell();
        }
        updateCells();
        requestLayout();
    }

    public EventAdapter getEventAdapter() {
        return eventAdapter;
    }

    public EventsManager eventsManager() {
        return eventsManager;
    }

    public GestureManager getGestureManager() {
        return gestureManager;
    }

    public GridLinesLayer getGridLinesLayer() {
        return gridLinesLayer;
    }

    public CalendarCell title() {
        return title;
    }

    /**
     * A function giving a day's background colour from its start in milliseconds, or null to
     * keep the adapter's colour.
     */
    public void setDateToColor(Function<Long, Integer> dateToColor) {
        this.dateToColor = dateToColor;
        invalidate();
    }

    /**
     * As setDateToColor, for the day names, given a date of the first grid row.
     */
    public void setDayNameToColor(Function<Long, Integer> dayNameToColor) {
        this.dayNameToColor = dayNameToColor;
        invalidate();
    }

    public void setSelectionMode(CalendarSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setEventsDisplayMode(EventsDisplayMode eventsDisplayMode) {
        this.eventsDisplayMode = eventsDisplayMode;
    }

    public void setHorizontalScroll(boolean horizontalScroll) {
        this.horizontalScroll = horizontalScroll;
    }

    public void setDrawingVerticalGridLines(boolean drawingVerticalGridLines) {
        this.drawingVerticalGridLines = drawingVerticalGridLines;
        invalidate();
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
        requestLayout();
    }

    public void setCellDecorator(CircularCellDecorator cellDecorator) {
        this.cellDecorator = cellDecorator;
        invalidate();
    }

    public void setOnDisplayDateChangedListener(OnDisplayDateChangedListener listener) {
        displayDateChangedListener = listener;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        cellClickListener = listener;
    }

    /**
     * Gives the day cells the dates of the grid and their events, and relists the inline events.
     */
    void updateCells() {
        Calendar calendar = Calendar.getInstance();
        long today = startOfDay(calendar);
        calendar.setTimeInMillis(displayDate);
        int month = calendar.get(Calendar.MONTH);
        title.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_MONTH,
                -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));

        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < adapter.dateCells.size(); i++) {
            CalendarDayCell cell = adapter.dateCells.get(i);
            if (i < dayNames.length) {
                dayNames[i].setText(names[calendar.get(Calendar.DAY_OF_WEEK)]);
            }
            cell.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            cell.currentMonth = calendar.get(Calendar.MONTH) == month;
            cell.date = calendar.getTimeInMillis();
            cell.today = cell.date == today;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            cell.endDate = calendar.getTimeInMillis();
            eventAdapter.fill(cell);
        }
        eventsManager.show(eventsManager.cell);
        invalidate();
    }

    private static long startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void changeMonth(int months) {
        long oldValue = displayDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(displayDate);
        calendar.add(Calendar.MONTH, months);
        displayDate = calendar.getTimeInMillis();

        if (selectedCell != null) {
            selectedCell.setSelected(false);
            selectedCell = null;
        }
        eventsManager.show(null);
        updateCells();

        if (displayDateChangedListener != null) {
            displayDateChangedListener.onDisplayDateChanged(oldValue, displayDate);
        }
    }

    private void tap(float x, float y) {
        for (CalendarDayCell cell : adapter.dateCells) {
            if (!cell.contains(x, y)) {
                continue;
            }
            if (selectionMode == CalendarSelectionMode.Single) {
                if (selectedCell != null) {
                    selectedCell.setSelected(false);
                }
                cell.setSelected(true);
                selectedCell = cell;
            }
            if (cellClickListener != null) {
                cellClickListener.onCellClick(cell);
            }
            if (eventsDisplayMode == EventsDisplayMode.Inline) {
                eventsManager.show(cell);
            }
            invalidate();
            return;
        }
    }

    /**
     * The inline list takes the lower third below the title while it is shown.
     */
    private int listHeight(int height) {
        return (height - titleHeight) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? titleHeight + width : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        eventsManager.list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(listHeight(height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int listHeight = eventsManager.list.getVisibility() == GONE ? 0 : listHeight(height);
        int rowHeight = (height - titleHeight - listHeight) / (WEEKS + 1);

        title.setBounds(0, 0, width, titleHeight);
        for (int i = 0; i < adapter.dateCells.size(); i++) {
            int column = i % 7;
            int left = column * width / 7;
            int cellWidth = (column + 1) * width / 7 - left;
            if (i < dayNames.length) {
                dayNames[i].setBounds(left, titleHeight, cellWidth, rowHeight);
            }
            adapter.dateCells.get(i).setBounds(left, titleHeight + (i / 7 + 1) * rowHeight, cellWidth, rowHeight);
        }
        eventsManager.list.layout(0, height - listHeight, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CalendarAdapter a = adapter;
        title.style(a.titleBackgroundColor, a.titleTextColor, a.titleTypeFace, a.titleTextSize,
                a.titleTextPosition, 0);
        title.render(canvas);

        for (int i = 0; i < dayNames.length; i++) {
            Integer custom = dayNameToColor == null ? null : dayNameToColor.apply(a.dateCells.get(i).date);
            dayNames[i].style(custom != null ? custom : a.dayNameBackgroundColor, a.dayNameTextColor, null,
                    a.dayNameTextSize, a.dayNameTextPosition, 0);
            dayNames[i].render(canvas);
        }

        for (CalendarDayCell cell : a.dateCells) {
            Integer custom = dateToColor == null ? null : dateToColor.apply(cell.date);
            int background = cell.isSelected() ? a.selectedCellBackgroundColor
                    : custom != null ? custom
                    : cell.today ? a.todayCellBackgroundColor
                    : cell.currentMonth ? a.dateCellBackgroundColor : a.otherMonthCellBackgroundColor;
            int text = cell.isSelected() ? a.selectedCellTextColor
                    : cell.today ? a.todayCellTextColor
                    : cell.currentMonth ? a.dateTextColor : a.otherMonthTextColor;
            cell.style(background, text, cell.today ? a.todayCellTypeFace : null, a.dateTextSize,
                    a.dateTextPosition, cell.today ? a.todayCellBorderColor : 0);

            if (cell.isSelected() && cellDecorator != null) {
                cellDecorator.renderDecorations(canvas, cell);
            }
            cell.render(canvas);
            if (eventAdapter.renderer != null) {
                eventAdapter.renderer.renderEvents(canvas, cell);
            }
        }
        gridLinesLayer.render(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureManager.onTouchEvent(event);
    }

    /**
     * Reads taps and horizontal swipes from the touches on the calendar outside the inline list.
     * A display mode other than the month is not offered, so the display-mode gestures only keep
     * their settings.
     */
    public class GestureManager {

        private boolean doubleTapToChangeDisplayMode = true;
        private boolean pinchOpenToChangeDisplayMode = true;
        private boolean pinchCloseToChangeDisplayMode = true;
        private float downX, downY;

        public void setDoubleTapToChangeDisplayMode(boolean value) {
            doubleTapToChangeDisplayMode = value;
        }

        public void setPinchOpenToChangeDisplayMode(boolean value) {
            pinchOpenToChangeDisplayMode = value;
        }

        public void setPinchCloseToChangeDisplayMode(boolean value) {
            pinchCloseToChangeDisplayMode = value;
        }

        /**
         * A release within the touch slop of the press is a tap; a mostly horizontal move of more
         * than a fifth of the width is a swipe, to the next month when leftwards.
         */
        boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                if (horizontalScroll && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    tap(event.getX(), event.getY());
                } else if (horizontalScroll && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > getWidth() / 5f) {
                    changeMonth(dx < 0 ? 1 : -1);
                }
            }
            return true;
        }
    }

    /**
     * Lines between the week rows and, when enabled, between the day columns.
     */
    public class GridLinesLayer {

        private final Paint paint = new Paint();

        GridLinesLayer() {
            paint.setColor(Color.LTGRAY);
        }

        public void setColor(int color) {
            paint.setColor(color);
            invalidate();
        }

        void render(Canvas canvas) {
            int top = dayNames[0].getTop() + dayNames[0].getHeight();
            int bottom = top;
            for (int i = 0; i < adapter.dateCells.size(); i += 7) {
                CalendarDayCell cell = adapter.dateCells.get(i);
                canvas.drawLine(0, cell.getTop(), getWidth(), cell.getTop(), paint);
                bottom = cell.getTop() + cell.getHeight();
            }
            canvas.drawLine(0, bottom, getWidth(), bottom, paint);
            for (int i = 1; drawingVerticalGridLines && i < 7; i++) {
                int x = dayNames[i].getLeft();
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
    }
}
