/*
 * Drives the filter screen and the change-password screen through Robolectric, starting each test
 * from a signed-in main screen. Filter tests open the screen from the main menu's result request,
 * click header and item boxes in the filter list, and save or cancel. They then check three
 * things: the id^flag strings stored in the "SurgiAppPrefs" preferences, what Globals reads back
 * from them, and the reloaded agenda and calendar. Password tests feed two fields through one
 * Next/Finish button and check the validation dialogs, toasts and errors, then sign in again with
 * the new password. Shared helpers open menu screens, click list rows after forcing a full layout,
 * and tap today's cell in the month grid.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.surgiapp.ChangePasswordActivity;
import com.ixnovik.surgiapp.CustomAdapter;
import com.ixnovik.surgiapp.CustomFilterAdapter;
import com.ixnovik.surgiapp.FilterItem;
import com.ixnovik.surgiapp.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterPasswordTest {

    @Rule
    public final TestRule backend = TestApp.freshBackend();

    @Test
    public void filterSaveReloadsCalendarAndAgendaWithChosenEvents() throws Exception {
        // The surgeon who signs in here has four events in today's calendar cell before any filter
        // change.
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        ViewGroup calendar = (ViewGroup) main.findViewById(R.id.calendarViewInline);
        tapToday(calendar);
        // The calendar's first child is read as the list of the tapped day's events. The same
        // reference is checked again after the reload, so it must be the same view then.
        ListView today = (ListView) calendar.getChildAt(0);
        assertEquals(4, today.getCount());
        // The filter screen is started from the intent the menu asked for, so its result can be
        // handed back to the main screen with that request.
        IntentForResult request = openFromMenu(main, R.id.action_filter);
        FilterActivity filter = TestApp.start(FilterActivity.class, request.intent);

        ListView list = (ListView) filter.findViewById(R.id.listFilter);
        CustomFilterAdapter rows = (CustomFilterAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            FilterItem item = rows.getItem(i);
            // Each row is flattened to "Name:" for a header, or to the name followed by + when
            // selected and - when not. This lets the whole list be compared as one array.
            shown.add(item.IsHeader ? item.Name + ":" : item.Name + (item.IsSelected ? "+" : "-"));
        }
        // Adams is a surgeon: only he is chosen among surgeons and co-surgeons; all else is chosen.
        assertEquals(Arrays.asList("Hospitals:", "LMC+", "STJ+", "NSC+", "Unassigned+",
                "Types:", "Office Hours+", "Clinic+", "Vacation+", "Meeting+", "Call+", "Surgery+",
                "Surgeons:", "Ellen Adams+", "Marcus Baker-", "Lily Chen-", "Unassigned-",
                "Co-Surgeons:", "Ellen Adams+", "Marcus Baker-", "Lily Chen-", "Unassigned-",
                "Statuses:", "Scheduled+", "Confirmed+", "Pending Authorization+", "Completed+", "Cancelled+",
                "Assistants:", "Rosa Diaz+", "Tom Evans+", "Unassigned+"), shown);

        // All surgeons and co-surgeons Baker and Chen, joined by AND. A header's box is not bound to
        // its group (a reused row keeps another header's state): what a click leaves it showing is
        // what the group becomes.
        int surgeons = shown.indexOf("Surgeons:");
        // If the click leaves the surgeons header unchecked, a second click checks it, so every
        // surgeon ends up selected whatever state the reused row showed before.
        if (!click(list, surgeons, R.id.chkFilterItemHeader))
            click(list, surgeons, R.id.chkFilterItemHeader);
        int coHeader = shown.indexOf("Co-Surgeons:");
        // The reverse of the step above: the co-surgeons header must end up unchecked, which
        // clears every co-surgeon.
        if (click(list, coHeader, R.id.chkFilterItemHeader))
            click(list, coHeader, R.id.chkFilterItemHeader);
        // Offset 1 is the first person under the header, so +2 and +3 pick the second and third
        // people, matching the 15^1 and 18^1 saved below.
        click(list, coHeader + 2, R.id.chkFilterItem);
        click(list, coHeader + 3, R.id.chkFilterItem);
        // The header's radio sets the join between the surgeon and co-surgeon groups to AND, which
        // is stored as "AND" on save.
        click(list, coHeader, R.id.radioAndHeader);
        filter.findViewById(R.id.btnSaveFilter).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertTrue(filter.isFinishing());
        SharedPreferences prefs = filter.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
        // Each pair is an id and a flag, with 1 meaning chosen. The checked surgeons header set
        // all four flags to 1.
        assertEquals("12^1|15^1|18^1|0^1", prefs.getString("surgeonFilter", null));
        assertEquals("12^0|15^1|18^1|0^0", prefs.getString("cosurgeonFilter", null));
        assertEquals("AND", prefs.getString("andOrFilter", null));
        assertEquals("1^1|2^1|3^1|5^1|6^1|0^1", prefs.getString("typeFilter", null));

        // Hands the filter's result back to the main screen, which is what makes it reload. Idling
        // lets that reload finish before the agenda is read.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        TestApp.idle();
        // This week, with Baker or Chen as co-surgeon: today's surgery, the Meeting (type 5) of
        // day 1 and the surgery of day 3; today's cell in the calendar lists the first alone.
        ListView agenda = (ListView) main.findViewById(R.id.listAgenda);
        CustomAdapter agendaRows = (CustomAdapter) agenda.getAdapter();
        List<String> ids = new ArrayList<>();
        // Header rows carry no event id, so only event rows are collected.
        for (int i = 0; i < agendaRows.getCount(); i++)
            if (!agendaRows.getItem(i).IsHeader)
                ids.add(agendaRows.getItem(i).Id);
        assertEquals(Arrays.asList("1001", "2003", "1012"), ids);
        assertEquals(1, today.getCount());
        // The calendar cell cuts a long subject and puts the time range on a second line.
        assertEquals("Laparoscopic cholecystect...\n08:00 - 10:30", today.getItemAtPosition(0).toString());
    }

    @Test
    public void signInBuildsFilterStringsThatGlobalsReadsAndCancelKeeps() {
        // This second user is not a surgeon, so sign-in builds filter strings with everything
        // chosen.
        MainActivity main = TestApp.signInToMain("foster.locl", "Foster2024!");
        SharedPreferences prefs = main.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
        // Not a surgeon: everyone is chosen. "Unassigned" is id 0, but -1 for assistants.
        assertEquals("3^1|5^1|8^1|0^1", prefs.getString("hospitalFilter", null));
        assertEquals("1^1|2^1|3^1|5^1|6^1|0^1", prefs.getString("typeFilter", null));
        assertEquals("12^1|15^1|18^1|0^1", prefs.getString("surgeonFilter", null));
        assertEquals(prefs.getString("surgeonFilter", null), prefs.getString("cosurgeonFilter", null));
        assertEquals("2^1|3^1|6^1|7^1|9^1", prefs.getString("statusFilter", null));
        assertEquals("21^1|24^1|-1^1", prefs.getString("paFilter", null));
        assertEquals("OR", prefs.getString("andOrFilter", null));

        Globals g = Globals.getInstance();
        // getSelectedValues joins the chosen ids with "_". The ids are compared as sets, so their
        // order does not matter.
        assertEquals(set("12", "15", "18", "0"), set(g.getSelectedValues(Globals.FilterType.Cosurgeon).split("_")));
        assertEquals(set("21", "24", "-1"), set(g.getSelectedValues(Globals.FilterType.PA).split("_")));
        assertEquals("Meeting", g.getTimeSlotTypeById(main, "5"));
        assertEquals("#FFE53935", g.getColorBySurgeonId("15"));
        // An unknown surgeon id falls back to the default event colour.
        assertEquals(Globals.DEFAULT_CALENDAR_EVENT_COLOR, g.getColorBySurgeonId("99"));

        FilterActivity filter = TestApp.start(FilterActivity.class, openFromMenu(main, R.id.action_filter).intent);
        filter.findViewById(R.id.btnHelpFilter).performClick();
        assertEquals(filter.getString(R.string.filterHelp), dialogMessage());
        ListView list = (ListView) filter.findViewById(R.id.listFilter);
        // Ensures the first header (hospitals) ends unchecked. The check at the next step confirms
        // that its first item was cleared with it.
        if (click(list, 0, R.id.chkFilterItemHeader))
            click(list, 0, R.id.chkFilterItemHeader);
        assertFalse(((CustomFilterAdapter) list.getAdapter()).getItem(1).IsSelected);
        // Cancel must leave both the stored string and the Globals hashes exactly as they were at
        // sign-in.
        filter.findViewById(R.id.btnCancelFilter).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        assertTrue(filter.isFinishing());
        assertEquals("3^1|5^1|8^1|0^1", prefs.getString("hospitalFilter", null));
        assertEquals(set("3", "5", "8", "0"), set(g.getSelectedValues(Globals.FilterType.Hospital).split("_")));

        // No and/or stored yet: OR, and every group is listed and saved.
        prefs.edit().remove("andOrFilter").commit();
        filter = TestApp.start(FilterActivity.class, openFromMenu(main, R.id.action_filter).intent);
        // 32 rows is six headers plus 26 items, the same full list as with a stored and/or value.
        assertEquals(32, ((ListView) filter.findViewById(R.id.listFilter)).getCount());
        filter.findViewById(R.id.btnSaveFilter).performClick();
        assertEquals("2^1|3^1|6^1|7^1|9^1", prefs.getString("statusFilter", null));
        assertEquals("OR", prefs.getString("andOrFilter", null));
    }

    @Test
    public void andOrRowLaidOutAndDroppedWhenTheListIsRebuilt() {
        MainActivity main = TestApp.signInToMain("foster.locl", "Foster2024!");
        FilterActivity filter = TestApp.start(FilterActivity.class, openFromMenu(main, R.id.action_filter).intent);
        ListView list = (ListView) filter.findViewById(R.id.listFilter);
        CustomFilterAdapter rows = (CustomFilterAdapter) list.getAdapter();
        // n is both the row count and the position a newly appended row takes.
        int n = rows.getCount();
        // An and/or row with default fields is appended at position n.
        rows.addAndOrItem(new FilterItem());
        // Each click lays the list out again after a header's click has changed the data.
        click(list, 0, R.id.chkFilterItemHeader);
        click(list, 0, R.id.chkFilterItemHeader);
        // The appended row is laid out at position n with the label "And/Or".
        assertEquals("And/Or", ((TextView) list.getChildAt(n).findViewById(R.id.txtFilterItem)).getText().toString());
        // Reloading rebuilds the rows. The item added next takes position n, which shows that the
        // and/or row is gone after the rebuild.
        filter.LoadData();
        FilterItem extra = new FilterItem();
        extra.Name = "Extra";
        rows.addItem(extra);
        click(list, n, R.id.chkFilterItem);
        // Clicking the item's box writes the new state into the FilterItem object itself.
        assertTrue(extra.IsSelected);
    }

    private static HashSet<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        ChangePasswordActivity change = TestApp.start(ChangePasswordActivity.class,
                openFromMenu(main, R.id.action_change_password).intent);
        // The first stage asks for the current user name and password. Once they are accepted, the
        // button's text becomes "Finish" and the same two fields take the new password and its
        // confirmation.
        enter(change, "adams.locl", "Adams2024!");
        assertEquals("Finish", ((TextView) change.findViewById(R.id.btnChangePasswordNext)).getText().toString());

        enter(change, "adams", "adams");
        // A five-letter password breaks three rules. The dialog lists them in a fixed order
        // (length, special, digit, letter), each on its own line.
        assertEquals(LENGTH + SPECIAL + DIGIT, dialogMessage());
        enter(change, "Adams2025#", "Adams2025$");
        assertEquals(change.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        // A mismatch changes nothing: the stored data file is still there.
        assertTrue(change.getFileStreamPath(Globals.getInstance().DataFileName).exists());
        enter(change, "Adams2025#", "Adams2025#");
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // A successful change removes the data file, empties the preferences and clears the
        // current user, so the user must sign in again.
        assertFalse(change.getFileStreamPath(Globals.getInstance().DataFileName).exists());
        assertTrue(change.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(CurrentUserDetails.getInstance().Username);
        // The change screen starts the login screen and finishes itself.
        TestApp.next(change, LoginActivity.class);
        // One login screen: the start before it is the one that opened this screen.
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertTrue(change.isFinishing());

        // The old password no longer applies; the new one signs in and restores the current user.
        TestApp.signInToMain("adams.locl", "Adams2025#");
        assertEquals("adams", CurrentUserDetails.getInstance().Username);
    }

    /**
     * Each rule message ends in a newline, so the expected dialog text is these messages joined in
     * order.
     */
    private static final String LENGTH = "Length must be at least 8 characters\n";
    private static final String SPECIAL = "Must contain a special character (@#$%*()+_:?.,![])\n";
    private static final String DIGIT = "Must contain a digit\n";
    private static final String LETTER = "Must contain a letter\n";

    @Test
    public void changePasswordChecksNameFieldsAndRules() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        ChangePasswordActivity change = TestApp.start(ChangePasswordActivity.class,
                openFromMenu(main, R.id.action_change_password).intent);
        EditText first = (EditText) change.findViewById(R.id.editTextChangePasswordUsername);
        EditText second = (EditText) change.findViewById(R.id.editTextChangePasswordPassword);
        String required = change.getString(R.string.error_field_required);
        // An empty field gets the required-field error on that EditText rather than a dialog or
        // toast.
        enter(change, "", "Adams2024!");
        assertEquals(required, String.valueOf(first.getError()));
        enter(change, "adams.locl", "");
        assertEquals(required, String.valueOf(second.getError()));
        // Credentials of a different user are rejected with a toast, even though they are valid
        // for that user.
        enter(change, "baker.locl", "Baker2024!");
        assertEquals(change.getString(R.string.username_incorrect), ShadowToast.getTextOfLatestToast());
        enter(change, "adams.locl", "Adams2023!");
        assertEquals(change.getString(R.string.error_incorrect_password), String.valueOf(second.getError()));

        enter(change, "adams.locl", "Adams2024!");
        // Each row pairs a candidate password with the expected dialog text. For example,
        // "abc1234" has seven characters and no special character, so it gets LENGTH and SPECIAL;
        // "" breaks all four rules.
        String[][] rules = {{"", LENGTH + SPECIAL + DIGIT + LETTER}, {"abc1234", LENGTH + SPECIAL},
                {"abc12345", SPECIAL}, {"abcdefg!", DIGIT}, {"1234567!", LETTER}, {"abc 1234", ""}};
        for (String[] rule : rules) {
            // The dialog shown before this attempt is kept, so a rule set that raises nothing can
            // be detected: the latest dialog stays the same object.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // The confirmation is always the password plus "?". A password that passes every rule
            // therefore still fails at the match check.
            enter(change, rule[0], rule[0] + "?");
            if (rule[1].isEmpty())
                assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
            else
                assertEquals(rule[0], rule[1], dialogMessage());
        }
        // Eight characters pass; only the differing confirmation stops the change.
        assertEquals(change.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        // The keyboard's action on the confirmation does what Finish does.
        first.setText("abc1234!");
        // Eight characters with a digit, a letter and "!" pass every rule, and the confirmation
        // matches.
        second.setText("abc1234!");
        TestApp.pressEnter(second);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills both fields for whichever stage the screen is in, then presses Next/Finish and idles
     * so any toast, dialog or started screen exists before the caller checks.
     */
    private static void enter(ChangePasswordActivity change, String first, String second) {
        ((EditText) change.findViewById(R.id.editTextChangePasswordUsername)).setText(first);
        EditText field = (EditText) change.findViewById(R.id.editTextChangePasswordPassword);
        field.setText(second);
        // The click happens with the second field focused, as it would be after typing into it.
        shadowOf(change).setCurrentFocus(field);
        change.findViewById(R.id.btnChangePasswordNext).performClick();
        TestApp.idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Returns the start request the menu item made, so the caller can start that screen with its
     * intent or feed a result back.
     */
    private static IntentForResult openFromMenu(MainActivity main, int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Clicks the box of the given id in the row at that position, with the list laid out tall
     * enough for every row to have its view; tells whether the box is checked after.
     */
    private static boolean click(ListView list, int position, int id) {
        // The list keeps its current width. A height of 20000 pixels gives every row a child view,
        // even far down the list.
        int width = list.getWidth();
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 20000);
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // by that row.
        Checkable box = (Checkable) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
        ((View) box).performClick();
        return box.isChecked();
    }

    /**
     * Taps today's cell of the month grid: a title of 100dp, then a row of day names and six weeks.
     */
    private static void tapToday(View calendar) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Counts the grid cells before the 1st as the weekday offset from the locale's first day
        // of the week, then adds the day. For example, with Sunday first and the 1st on a
        // Wednesday, (4 - 1 + 7) % 7 = 3, so day 15 is cell 17.
        int cell = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7 + day - 1;
        float title = 100 * calendar.getResources().getDisplayMetrics().density;
        // Seven rows share the height below the title: one row of day names and six weeks.
        float row = (calendar.getHeight() - title) / 7;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        // The +1.5 skips the day-name row and aims at the middle of the week's row. Cell 17 is
        // week 2, so y = title + 3.5 rows, and x is the middle of column 3.
        float y = title + (cell / 7 + 1.5f) * row;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap. Idling afterwards lets the
        // cell's event list load.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }
}
