/*
 * Checks the main screen's agenda tab, daily tab and menu, plus the app's handling of uncaught
 * exceptions. Each test signs in, switches the view pager to a page and reads that page's views.
 * It drives the page through its buttons and date-picker dialogs, idling after every step so
 * reloads finish. Expected values are built from today's date with helpers that give a day at an
 * offset, its week's Monday, week labels and header text. This keeps the checks valid on any run
 * date. Agenda rows are flattened to "time|subject" strings, and daily-grid appointments are found
 * by the id stored in their view tag.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.surgiapp.ChangePasswordActivity;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.tabswipe.adapter.TabsPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The agenda, the daily view and the main menu, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tab positions come from Globals, so the pager index and the page fragment stay in step with
     * the app.
     */
    private static final int AGENDA = Globals.AGENDA_TAB_POSITION;
    private static final int DAILY = Globals.DAILY_TAB_POSITION;
    /**
     * Agenda rows as agendaRows flattens them: the time range, a "|", then the subject text, whose
     * lines are joined by CRLF.
     */
    private static final String VACATION = "08:00 AM - 05:00 PM|Vacation";
    private static final String BYPASS = "08:00 AM - 12:30 PM|Mendes, Victor\r\nMarcus Baker & Lily Chen@STJ\r\nLaparoscopic gastric bypa...";
    private static final String ORTEGA = "09:30 AM - 11:00 AM|Ortega, Daniel";
    private static final String BRENNAN = "12:00 PM - 03:30 PM|Brennan, Walter";
    /**
     * Uses the default locale and the same month-day-year form as the screen's date labels.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("MM-dd-yyyy");

    @Rule
    public final TestRule backend = TestApp.freshBackend();

    @Test
    public void agendaListsTheWeekByDayMovesByWeekAndOpensDetails() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View agenda = page(main, AGENDA);
        // At first the agenda's week starts at today, not at a Monday.
        assertEquals(week(day(0)), text(agenda, R.id.lblAgendaDate));
        List<String> rows = agendaRows(agenda);
        assertEquals(Arrays.asList(header(0), "All day|Breast clinic",
                "08:00 AM - 10:30 AM|Holloway, Margaret\r\nEllen Adams & Marcus Baker@LMC\r\nLaparoscopic cholecystect..."),
                rows.subList(0, 3));
        // Today's header, its two events and two more rows put the next day's header at index 5.
        assertEquals(header(1), rows.get(5));

        ListView list = (ListView) agenda.findViewById(R.id.listAgenda);
        tapRow(list, 2);
        assertEquals("1001", TestApp.next(main, SurgeryDetailsActivity.class).getStringExtra("Id"));
        tapRow(list, 1);
        assertEquals("2002", TestApp.next(main, TimeSlotDetailsActivity.class).getStringExtra("Id"));
        // A header row starts no screen.
        tapRow(list, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Next jumps to the Monday after this week, and Previous returns to this week's Monday
        // rather than to today.
        click(agenda, R.id.btnNextDateAgendaView);
        assertEquals(week(monday(7)), text(agenda, R.id.lblAgendaDate));
        rows = agendaRows(agenda);
        assertEquals("07:30 AM - 09:00 AM|Delgado, Frank\r\nEllen Adams@LMC\r\nInguinal hernia repair",
                rows.get(rows.indexOf(header(7)) + 1));
        click(agenda, R.id.btnAgendaPrevious);
        assertEquals(week(monday(0)), text(agenda, R.id.lblAgendaDate));
        assertTrue(agendaRows(agenda).contains(header(0)));
    }

    @Test
    public void agendaWeekButtonsLandOnMondays() {
        View agenda = page(TestApp.signInToMain("adams.locl", "Adams2024!"), AGENDA);
        // A picked midweek day starts the label there and runs six days on.
        pick(agenda, R.id.btnDatePickerAgenda, date(2025, 10, 15)); // a Wednesday
        assertEquals("10-15-2025 - 10-21-2025", text(agenda, R.id.lblAgendaDate));
        // The first Previous only snaps back to that week's own Monday. The one after it moves a
        // full week.
        assertWeek(agenda, R.id.btnAgendaPrevious, "10-13-2025 - 10-19-2025"); // that week's Monday
        assertWeek(agenda, R.id.btnAgendaPrevious, "10-06-2025 - 10-12-2025"); // from a Monday
        assertWeek(agenda, R.id.btnNextDateAgendaView, "10-13-2025 - 10-19-2025");
        pick(agenda, R.id.btnDatePickerAgenda, date(2025, 10, 19)); // a Sunday
        // From a Sunday, Previous goes back six days to that week's Monday, not to the Monday
        // before.
        assertWeek(agenda, R.id.btnAgendaPrevious, "10-13-2025 - 10-19-2025");
        pick(agenda, R.id.btnDatePickerAgenda, date(2025, 12, 27)); // a Saturday
        // Next from a Saturday goes to the next Monday, and the label's end crosses into the new
        // year.
        assertWeek(agenda, R.id.btnNextDateAgendaView, "12-29-2025 - 01-04-2026");
    }

    @Test
    public void agendaSplitsMultiDayEventsWithinTheWeekAndStrikesCancelled() {
        View agenda = page(TestApp.signInToMain("chen.locl", "Chen2024!"), AGENDA);
        pick(agenda, R.id.btnDatePickerAgenda, day(3)); // vacation 2004 runs from day 5 to day 9
        // An event spanning several days is repeated under each day's header, from its first day
        // to its last within the week.
        assertEquals(Arrays.asList(header(3), BYPASS, header(5), VACATION, header(6), VACATION,
                header(7), VACATION, header(8), VACATION, header(9), VACATION), agendaRows(agenda));
        pick(agenda, R.id.btnDatePickerAgenda, day(2)); // the week ends on day 8
        List<String> rows = agendaRows(agenda);
        // From day 2 the week ends on day 8, so the vacation is cut there and day 9 is not listed.
        assertEquals(Arrays.asList(header(8), VACATION), rows.subList(rows.size() - 2, rows.size()));
        pick(agenda, R.id.btnDatePickerAgenda, day(-3)); // a one-day event on the week's last day
        rows = agendaRows(agenda);
        assertEquals(Arrays.asList(header(3), BYPASS), rows.subList(rows.size() - 2, rows.size()));

        // Colour choice: no colour comes with agenda rows, so each gets the default mark.
        ListView list = (ListView) agenda.findViewById(R.id.listAgenda);
        // The row view is built now, before the date changes, so it keeps the event it was made
        // for.
        View kept = row(list, rows.size() - 1);
        pick(agenda, R.id.btnDatePickerAgenda, day(20));
        View cancelled = row(list, 1);
        assertTrue(agendaRows(agenda).get(1).startsWith("08:30 AM - 10:00 AM|Voss, Helen"));
        int mark = Color.parseColor(Globals.DEFAULT_CALENDAR_EVENT_COLOR);
        assertEquals(mark, colour(cancelled.findViewById(R.id.viewAgendaItemColor)));
        assertEquals(mark, colour(kept.findViewById(R.id.viewAgendaItemColor)));
        // Only the cancelled event's subject carries the strike-through paint flag.
        assertTrue(struck(cancelled, R.id.lblAgendaItemSubject) && !struck(kept, R.id.lblAgendaItemSubject));

        pick(agenda, R.id.btnDatePickerAgenda, day(60)); // an all-day event from the week's first midnight
        String congress = "All day|Surgical congress";
        // An event starting at the week's first midnight is listed on both of its days, with "All
        // day" as its time.
        assertEquals(Arrays.asList(header(60), congress, header(61), congress), agendaRows(agenda));
    }

    @Test
    public void dailyViewShowsTheChosenDaySideBySideAndOpensSurgeryDetails() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View daily = page(main, DAILY); // today's appointments show before any button is pressed
        assertEquals(DAY.format(day(0)), text(daily, R.id.textViewDailyDate));
        // The daily page loads the current day when first shown. The ids come back in the order
        // their views were added to the grid.
        assertEquals(Arrays.asList("1001", "2001", "1002"), appointments(daily));
        click(daily, R.id.btnDateNext);
        assertEquals(Arrays.asList("1006"), appointments(daily));
        click(daily, R.id.btnDatePrevious);
        View first = appointment(daily, "1001"), second = appointment(daily, "1002");
        // The second appointment starts inside the first one's height, so the two overlap in time.
        assertTrue(second.getTop() > first.getTop() && second.getTop() < first.getBottom());
        assertEquals(first.getWidth(), second.getWidth()); // halves, side by side
        assertTrue(first.getRight() <= second.getLeft());
        assertEquals("Laparoscopic appendectomy", ((TextView) second).getText().toString());
        second.performClick();
        assertEquals("1002", TestApp.next(main, SurgeryDetailsActivity.class).getStringExtra("Id"));
    }

    @Test
    public void dailyGridPutsOverlapsInLanesAndKeepsToBusinessHours() {
        View daily = page(TestApp.signInToMain("adams.locl", "Adams2024!"), DAILY);
        pick(daily, R.id.btnDatePickerDaily, day(0));
        // Rows are quarter hours from 07:00; columns 1 to 6 hold the appointments.
        assertSpecs(daily, "1001", 4, 10, 1, 3); // 1002 beside it from 09:30: left half
        // Row 10 is 09:30 and six rows make 90 minutes. The second lane takes columns 4 to 6.
        assertSpecs(daily, "1002", 10, 6, 4, 3); // second lane beside 1001: right half
        // Row 24 is 13:00 and 16 rows make four hours. With nothing overlapping, it takes all six
        // columns.
        assertSpecs(daily, "2001", 24, 16, 1, 6);
        assertEquals(Color.rgb(81, 160, 237), colour(appointment(daily, "1001"))); // none comes: blue
        TextView seven = (TextView) ((ViewGroup) daily.findViewById(R.id.GridLayoutDaily)).getChildAt(0);
        assertEquals("7", seven.getText().toString()); // hour labels are dark on their white cells
        assertEquals(Color.BLACK, seven.getCurrentTextColor());
        pick(daily, R.id.btnDatePickerDaily, day(50)); // 07:00 to 19:00 fills the grid to its end
        // Row 0 with 48 rows covers the twelve hours from 07:00 to 19:00.
        assertSpecs(daily, "2008", 0, 48, 1, 6);

        daily = page(TestApp.signInToMain("chen.locl", "Chen2024!"), DAILY);
        pick(daily, R.id.btnDatePickerDaily, day(1));
        assertEquals(Arrays.asList("1004"), appointments(daily));
        pick(daily, R.id.btnDatePickerDaily, day(0)); // only the all-day 2002, from 00:00
        // An all-day event gets no appointment view, so the grid holds only hour labels, which
        // carry no tag.
        assertEquals(new ArrayList<String>(), appointments(daily));
    }

    @Test
    public void menuRefreshAndResetFilterReloadAgendaAndCalendar() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View agenda = page(main, AGENDA);
        // The calendar fragment is taken from the pager adapter so its loaded month data can be
        // read directly.
        TkCalendarInlineFragment calendar = (TkCalendarInlineFragment) pages(main).getItem(Globals.CALENDAR_TAB_POSITION);
        SharedPreferences prefs = main.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
        String own = prefs.getString("surgeonFilter", null);
        // What the filter screen saves when only baker's events are wanted.
        String baker = "12^0|15^1|18^0|0^0";
        prefs.edit().putString("surgeonFilter", baker).putString("cosurgeonFilter", baker).commit();
        // The new strings are only read from preferences when the Globals filter hashes are
        // rebuilt, so this runs before the refresh.
        Globals.getInstance().InitFilterHashes(main);

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.idle();
        // With only the second surgeon's events wanted, the agenda and the month both show 1003
        // and not 1002.
        assertShows(agenda, calendar, "1003", BRENNAN, "1002", ORTEGA);

        shadowOf(main).clickMenuItem(R.id.action_reset_filter);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        // The negative button leaves the stored filter untouched.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertEquals(baker, prefs.getString("surgeonFilter", null));
        shadowOf(main).clickMenuItem(R.id.action_reset_filter);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(shown("The filter has been reset."));
        // Reset puts back the filter string that sign-in built for this user, and the reload shows
        // the other event again.
        assertEquals(own, prefs.getString("surgeonFilter", null));
        assertShows(agenda, calendar, "1002", ORTEGA, "1003", BRENNAN);
    }

    @Test
    public void menuOpensFilterPasswordAndAboutAndLogsOut() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        ShadowActivity screen = shadowOf(main);
        screen.clickMenuItem(R.id.action_filter);
        ShadowActivity.IntentForResult filter = screen.getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        // The filter screen is started for a result with MainActivity's request code, which is how
        // the filter test feeds its result back.
        assertEquals(MainActivity.FILTER_REQUEST, filter.requestCode);
        screen.clickMenuItem(R.id.action_change_password);
        assertEquals(ChangePasswordActivity.class.getName(),
                screen.getNextStartedActivityForResult().intent.getComponent().getClassName());

        screen.clickMenuItem(R.id.action_about_main);
        WebPageActivity about = TestApp.start(WebPageActivity.class, TestApp.next(main, WebPageActivity.class));
        assertEquals("About", about.getTitle().toString());

        screen.clickMenuItem(R.id.action_logout);
        Intent out = TestApp.next(main, LoginPassCodeActivity.class);
        // Logout starts the pass-code screen with CLEAR_TOP, clears the user's name and token, and
        // finishes the main screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNull(CurrentUserDetails.getInstance().Username);
        assertNull(CurrentUserDetails.getInstance().TokenKey);
        assertTrue(main.isFinishing());
    }

    @Test
    public void uncaughtExceptionGoesOnToTheHandlerBefore() throws Exception {
        List<Throwable> caught = new ArrayList<>();
        // The handler is installed before sign-in, so it is the one already in place when the app
        // sets up its own handling.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> caught.add(ex));
        try {
            TestApp.signInToMain("adams.locl", "Adams2024!");
            Thread crash = new Thread(() -> { throw new IllegalStateException(); });
            crash.start();
            crash.join();
        } finally {
            // Restored in finally so a failing run leaves no handler behind for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // One call means the exception reached the earlier handler exactly once.
        assertEquals(1, caught.size());
    }

    private static TabsPagerAdapter pages(MainActivity main) {
        return (TabsPagerAdapter) main.getViewPager().getAdapter();
    }

    private static View page(MainActivity main, int position) {
        main.getViewPager().setCurrentItem(position);
        TestApp.idle();
        // The fragment for that position gives the page's root view. Switching and idling first
        // ensures the view has been created.
        return pages(main).getItem(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        TestApp.idle();
    }

    private static void assertWeek(View agenda, int button, String label) {
        click(agenda, button);
        assertEquals(label, text(agenda, R.id.lblAgendaDate));
    }

    /** Opens the page's date picker and chooses the day with OK. */
    private static void pick(View root, int button, Date day) {
        click(root, button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        // Calendar months are zero-based, as DatePicker expects, so the value passes through
        // unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static Date date(int year, int month, int day) {
        // GregorianCalendar months are zero-based, hence month - 1.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** Midnight of the stand-in's day (day 0 is today). */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        // The calendar is lenient, so a day past the month's end rolls over. Adding 3 to the 30th
        // of a 30-day month lands on the 3rd of the next month.
        return date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) + offset);
    }

    /** The Monday of the Monday-to-Sunday week holding the stand-in's day. */
    private static Date monday(int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(offset));
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 gives days since
        // Monday: Monday gives 0 and Sunday gives 6.
        return day(offset - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private static String week(Date start) {
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        // A week label always ends six days after its start.
        end.add(Calendar.DATE, 6);
        return DAY.format(start) + " - " + DAY.format(end.getTime());
    }

    private static String header(int offset) {
        // Uses the US locale for the weekday abbreviation, the full month name and a two-digit
        // day, as the agenda's headers show.
        return new SimpleDateFormat("EEE, MMMM dd", Locale.US).format(day(offset));
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh view, so the result does not change
        // when the list is later reused.
        return list.getAdapter().getView(position, null, list);
    }

    /** The agenda's rows as shown: a header's date, or an event's time and subject. */
    private static List<String> agendaRows(View agenda) {
        ListView list = (ListView) agenda.findViewById(R.id.listAgenda);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Header rows are plain TextViews. Event rows are read from their date and subject
            // labels.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : text(row, R.id.lblAgendaItemDate) + "|" + text(row, R.id.lblAgendaItemSubject));
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static boolean struck(View row, int id) {
        return (((TextView) row.findViewById(id)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static int colour(View view) {
        // Cast to ColorDrawable, so it only works on views whose background is a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The ids of the daily grid's appointments, in the order they were laid out. */
    private static List<String> appointments(View daily) {
        ViewGroup grid = (ViewGroup) daily.findViewById(R.id.GridLayoutDaily);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getTag() != null)
                ids.add(grid.getChildAt(i).getTag().toString());
        return ids;
    }

    private static View appointment(View daily, String id) {
        return daily.findViewById(R.id.GridLayoutDaily).findViewWithTag(id);
    }

    private static void assertSpecs(View daily, String id, int row, int rows, int column, int columns) {
        GridLayout.LayoutParams p = (GridLayout.LayoutParams) appointment(daily, id).getLayoutParams();
        // GridLayout.Spec compares by start and size, so each spec is rebuilt from the expected
        // numbers.
        assertEquals(id + " rows", GridLayout.spec(row, rows), p.rowSpec);
        assertEquals(id + " columns", GridLayout.spec(column, columns), p.columnSpec);
    }

    /** The agenda and the calendar's month show one event and not the other. */
    private static void assertShows(View agenda, TkCalendarInlineFragment calendar, String id, String row,
            String otherId, String otherRow) {
        String rows = agendaRows(agenda).toString(), month = calendar.surgeries.toString();
        assertTrue(rows.contains(row) && !rows.contains(otherRow));
        // The id is matched with its key and trailing comma so that a longer id that starts with
        // the same digits does not match.
        assertTrue(month.contains("\"Id\":" + id + ",") && !month.contains("\"Id\":" + otherId + ","));
    }

    /** Whether an alert with this message was shown (the reload's progress dialogs come after it). */
    private static boolean shown(String message) {
        // All shown dialogs are scanned, and each is matched on its message text.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return true;
        return false;
    }
}
