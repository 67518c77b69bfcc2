/*
 * Each test signs in through TestApp against a backend that the rule rebuilds before every test,
 * then checks what the pager and the Calendar tab show. Expected events are placed relative to
 * today, so which one a test expects depends on the month a day offset falls in. tapDay and swipe
 * turn offsets into touches, and titles, row and stripColor read the inline list by asking its
 * adapter for newly built views.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.surgiapp.Globals;
import com.telerik.widget.calendar.RadCalendarView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's tabs and the Calendar tab, driven by touches on the calendar view as a user's
 * taps and swipes arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * A fresh backend per test, so a change one test makes, such as stopping the backend, does not
     * reach the next.
     */
    @Rule
    public final TestRule backend = TestApp.freshBackend();

    @Test
    public void tabsAndSwipesSwitchPages() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        ViewPager pager = main.getViewPager();
        ActionBar bar = main.getActionBar();
        assertEquals("Daily", bar.getTabAt(Globals.DAILY_TAB_POSITION).getText());

        bar.selectTab(bar.getTabAt(Globals.AGENDA_TAB_POSITION));
        TestApp.idle();
        assertEquals(Globals.AGENDA_TAB_POSITION, pager.getCurrentItem());

        // A leftward drag across the agenda page shows the next page and selects its tab.
        long t = SystemClock.uptimeMillis();
        // Eight moves of a tenth of the width, 10 ms apart, carry the finger from 0.9 to 0.1 of
        // the width in 90 ms.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * w, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (0.9f - 0.1f * i) * w, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 0.1f * w, y, 0));
        TestApp.idle();
        assertEquals(Globals.SEARCH_TAB_POSITION, pager.getCurrentItem());
        assertEquals(Globals.SEARCH_TAB_POSITION, bar.getSelectedNavigationIndex());

        bar.selectTab(bar.getTabAt(Globals.DAILY_TAB_POSITION));
        TestApp.idle();
        assertEquals(Globals.DAILY_TAB_POSITION, pager.getCurrentItem());
        // isShown is true only when the view and all its ancestors are visible, so this confirms
        // the daily page is on screen.
        assertTrue(main.findViewById(R.id.textViewDailyDate).isShown());
    }

    @Test
    public void calendarShowsFilteredMonthOpensDetailsAndSwipesToNextMonth() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        RadCalendarView calendar = (RadCalendarView) main.findViewById(R.id.calendarViewInline);

        // Day 0 under Adams' saved filter (surgeon or co-surgeon Adams): Baker's 1003 stays out.
        ListView list = tapDay(calendar, 0);
        assertEquals("Breast clinic|Laparoscopic cholecystect...|Laparoscopic appendectomy|Afternoon office hours",
                titles(list));
        assertEquals(0xFFFB8C00, stripColor(list, 0)); // Clinic
        assertEquals(0xFF1E88E5, stripColor(list, 1)); // Adams
        assertEquals(0xFF43A047, stripColor(list, 3)); // Office Hours

        // Position 1 is the surgery row and position 0 the time slot, matching the titles above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("1001", TestApp.next(main, SurgeryDetailsActivity.class).getStringExtra("Id"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("2002", TestApp.next(main, TimeSlotDetailsActivity.class).getStringExtra("Id"));

        // The first of Adams' later surgeries that falls in next month (days 7, 30, 45).
        int day = monthsAhead(7) == 1 ? 7 : monthsAhead(30) == 1 ? 30 : 45;
        String id = day == 7 ? "1013" : day == 30 ? "1016" : "1018";
        swipe(calendar, 1);
        list = tapDay(calendar, day);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(id, TestApp.next(main, SurgeryDetailsActivity.class).getStringExtra("Id"));
    }

    /**
     * Colours: surgeries by surgeon (the default colour without one), cancelled ones too with their
     * title marked, time slots by type. Foster, staff, sees every surgeon.
     */
    @Test
    public void eventsAreColouredBySurgeonOrTypeAndCancelledOnesMarked() {
        MainActivity main = TestApp.signInToMain("foster.locl", "Foster2024!");
        RadCalendarView calendar = (RadCalendarView) main.findViewById(R.id.calendarViewInline);

        // monthsAhead(1) is 0 or 1, so the calendar turns only when tomorrow falls in next month.
        swipe(calendar, monthsAhead(1));
        ListView list = tapDay(calendar, 1);
        assertEquals("Partial mastectomy with s...|Cancelled: Laparoscopic inguinal her...|Umbilical hernia repair|Tumor board",
                titles(list));
        assertEquals(0xFF8E24AA, stripColor(list, 0)); // Chen
        assertEquals(0xFFE53935, stripColor(list, 1)); // Baker, cancelled
        assertEquals(0xFF1E88E5, stripColor(list, 2)); // Adams
        assertEquals(0xFF00897B, stripColor(list, 3)); // Meeting

        // Turns from day 1's month to day 12's month, with zero swipes when both share a month.
        swipe(calendar, monthsAhead(12) - monthsAhead(1));
        list = tapDay(calendar, 12);
        assertEquals("Open appendectomy", titles(list));
        assertEquals(Color.parseColor(Globals.DEFAULT_CALENDAR_EVENT_COLOR), stripColor(list, 0));
    }

    @Test
    public void failedMonthLoadTellsTheUserAndLoadsDoNotOverlap() throws Exception {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        RadCalendarView calendar = (RadCalendarView) main.findViewById(R.id.calendarViewInline);
        TestApp.stopBackend();

        swipe(calendar, 1);
        assertEquals(main.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        // The failed load is over: the screen may turn again, and the next month is asked for.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
        TestApp.startBackend();
        int[] loads = {0};
        // Every AsyncTask is counted and run at once on the calling thread, so loads[0] counts
        // only the loads started from here on.
        ShadowPausedAsyncTask.overrideExecutor(task -> { loads[0]++; task.run(); });
        swipe(calendar, 1);
        assertEquals(1, loads[0]);

        // Refresh twice in a row: the agenda and the calendar load once each, the calendar's
        // second load only once the first is done.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.idle();
        // One load from the swipe plus the first refresh's agenda and calendar loads makes 3. The
        // second refresh's calendar load waits, then arrives within the 2 s idle, making 4.
        assertEquals(3, loads[0]);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(4, loads[0]);
    }

    /**
     * Months from today's to that of the day so many days from today.
     */
    private static int monthsAhead(int days) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Today 12-28 plus 7 days is 01-04 of the next year, and with zero-based months 12 × 1 + 0
        // − 11 = 1.
        return 12 * (day.get(Calendar.YEAR) - today.get(Calendar.YEAR))
                + day.get(Calendar.MONTH) - today.get(Calendar.MONTH);
    }

    /**
     * Taps the cell of the day so many days from today, in the month shown, and returns the
     * inline list. The grid below the title has a row of day names and six weeks, the first
     * holding the 1st, over the open inline list if any.
     */
    private static ListView tapDay(RadCalendarView calendar, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        int date = day.get(Calendar.DAY_OF_MONTH);
        day.set(Calendar.DAY_OF_MONTH, 1);
        // The 1st's column is its weekday counted from the locale's first day of the week. With
        // the 1st on a Wednesday and weeks starting on Sunday, (4 − 1 + 7) % 7 = 3, so the 10th is
        // cell 3 + 9 = 12.
        int cell = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7 + date - 1;

        ListView list = (ListView) calendar.getChildAt(0);
        float title = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                calendar.getResources().getDisplayMetrics());
        // Seven equal rows, the day-names row and six weeks, share the height left after the 100
        // dp title and any open list.
        float row = (int) (calendar.getHeight() - (int) title
                - (list.getVisibility() == View.VISIBLE ? list.getHeight() : 0)) / 7;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        // Cell 12 is column 5 of week 1. The added 1 skips the day-names row and the 0.5 aims at
        // the row's middle, so y is the title plus 2.5 rows.
        float y = (int) title + (cell / 7 + 1.5f) * row;
        touch(calendar, x, y, x, y);
        return list;
    }

    private static void swipe(RadCalendarView calendar, int months) {
        float w = calendar.getWidth(), y = calendar.getHeight() / 2f;
        for (int i = 0; i < months; i++)
            touch(calendar, 0.9f * w, y, 0.1f * w, y);
    }

    private static void touch(View view, float downX, float downY, float upX, float upY) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a tap when both are at the same point and a swipe when
        // they are apart; idle then lets the loads and redraws that follow finish.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, downY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, upY, 0));
        TestApp.idle();
    }

    /**
     * The inline rows' titles (their first lines), joined by "|".
     */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        // getCount covers every row, including rows the ListView has not laid out on screen.
        for (int i = 0; i < list.getCount(); i++)
            titles.append(i == 0 ? "" : "|").append(row(list, i).getText().toString().split("\n")[0]);
        return titles.toString();
    }

    private static TextView row(ListView list, int position) {
        // Passing null as convertView asks the adapter for a newly built view instead of a
        // recycled one.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private static int stripColor(ListView list, int position) {
        // The colour mark is the row's left compound drawable, index 0, which must be a
        // ColorDrawable for the cast to succeed.
        return ((ColorDrawable) row(list, position).getCompoundDrawables()[0]).getColor();
    }
}
