/*
 * Exercises the search tab, its results screen, and the surgery and time-slot detail screens
 * through Robolectric. Most tests reach the form through searchPage, fill it with pick and type,
 * and run search. search checks that the started intent targets SearchResultsActivity and then
 * starts it. Detail screens are started from the intent requested by a click on a results or
 * agenda row. Expected dates come from day, an offset from today, matching how the fixture events
 * are dated.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnovik.surgiapp.AgendaItem;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.tabswipe.adapter.TabsPagerAdapter;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search, surgery details and time slot details, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailsTest {

    /**
     * Each test starts from the backend this rule supplies, so the counts asserted below hold
     * whatever other tests have done.
     */
    @Rule
    public final TestRule backend = TestApp.freshBackend();

    @Test
    public void searchListsMySurgeriesInThePickedDaysAndOpensDetails() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View form = searchPage(main);
        Switch mine = (Switch) form.findViewById(R.id.switchMySurgeries);
        assertTrue(mine.isEnabled());
        pick(form, R.id.btnSearchStartDate, -40);
        pick(form, R.id.btnSearchEndDate, 1);
        assertEquals(day(-40, "MM-dd-yyyy"), text(form, R.id.lblSearchStartDateValue));
        assertEquals(day(1, "MM-dd-yyyy"), text(form, R.id.lblSearchEndDateValue));
        type(form, R.id.editTextSubject, "hernia");
        mine.setChecked(true);

        SearchResultsActivity results = search(main, form);
        ListView list = (ListView) results.findViewById(R.id.listViewSearchResults);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertTexts(list.getChildAt(0),
                R.id.lblSearchResultsDate, day(-40, "MM/dd/yyyy") + " 08:00 AM",
                R.id.lblSearchResultsPatientName, "Samuel Reyes",
                R.id.lblSearchResultsSubject, "Inguinal hernia repair");
        // Sorted by start: 1011 (day -40), 1001, 1006.
        shadowOf(list).performItemClick(1);
        // Item 1 is event 1001, second by start. Clicking it starts SurgeryDetailsActivity with
        // the event id in the Id extra.
        assertEquals("1001", TestApp.next(results, SurgeryDetailsActivity.class).getStringExtra("Id"));
    }

    @Test
    public void searchFormRefusesEndBeforeStartReportsNoMatchClearsAndHelps() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View form = searchPage(main);
        pick(form, R.id.btnSearchEndDate, -1);
        form.findViewById(R.id.btnDoSearch).performClick();
        assertEquals(main.getString(R.string.end_date_before_start_date), latestMessage());
        Intent last = shadowOf(main).peekNextStartedActivity();
        // peekNextStartedActivity may be null or some earlier screen; the test fails only if a
        // results screen was started.
        assertFalse(last != null && last.getComponent().getClassName().endsWith(".SearchResultsActivity"));

        pick(form, R.id.btnSearchEndDate, 7);
        type(form, R.id.editTextLastName, "Nobody");
        form.findViewById(R.id.btnDoSearch).performClick();
        // With no match, the results screen finishes at once with NO_DATA_FOUND. Handing that back
        // makes the form show the no_data_found message.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchResultsActivity results = TestApp.start(SearchResultsActivity.class, request);
        assertTrue(results.isFinishing());
        assertEquals(Globals.NO_DATA_FOUND, shadowOf(results).getResultCode());
        shadowOf(main).receiveResult(request, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        TestApp.idle();
        assertEquals(main.getString(R.string.no_data_found), latestMessage());

        type(form, R.id.editTextFirstName, "Ann");
        type(form, R.id.editTextSubject, "hernia");
        // Clearing empties the first-name, last-name and subject fields.
        form.findViewById(R.id.btnSearchClearFields).performClick();
        for (int id : new int[] {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextSubject})
            assertEquals("", text(form, id));

        form.findViewById(R.id.btnOtherHelp).performClick();
        assertEquals(main.getString(R.string.searchOtherHelp), latestMessage());

        // An expired session opens the passcode screen, and no search.
        CurrentUserDetails.getInstance().TokenExpirationDate = new java.util.Date(0);
        // A token expiring at the epoch makes the session expired, so the search button starts
        // LoginPassCodeActivity.
        form.findViewById(R.id.btnDoSearch).performClick();
        TestApp.next(main, LoginPassCodeActivity.class);
    }

    @Test
    public void surgeryDetailsShowEveryFieldOfTheSurgery() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View form = searchPage(main);
        type(form, R.id.editTextFirstName, "margaret");
        SearchResultsActivity results = search(main, form);
        shadowOf((ListView) results.findViewById(R.id.listViewSearchResults)).performItemClick(0);
        View d = screen(TestApp.start(SurgeryDetailsActivity.class, TestApp.next(results, SurgeryDetailsActivity.class)));
        // Age is whole years up to today, computed the same way, so the expectation keeps matching
        // as time passes.
        int age = Period.between(LocalDate.of(1958, 4, 17), LocalDate.now()).getYears();

        assertTexts(d,
                R.id.date_content, day(0, "MM/dd/yyyy") + " 08:00 AM",
                R.id.duration_content, "2 hour(s) 30 minutes",
                R.id.surgeon_content, "Ellen Adams",
                R.id.cosurgeon_content, "Marcus Baker",
                R.id.hospital_content, "Lakeside Medical Center",
                R.id.status_content, "Confirmed",
                R.id.procedure_content, "Laparoscopic cholecystectomy with cholangiography\n"
                        + "Umbilical hernia repair\nInguinal hernia repair, initial\nDebridement, subcutaneous tissue",
                R.id.cpt_list_content, "47563, 49585, 49505, 11042",
                R.id.dx_list_content,
                "K80.20 Calculus of gallbladder, K42.9 Umbilical hernia, K40.90 Inguinal hernia",
                R.id.equipment_content, "Laparoscopic tower, C-arm, Mesh 15x15 cm",
                R.id.patient_name_content, "Margaret Holloway",
                R.id.patient_age_content, "04/17/1958  Age: " + age,
                R.id.account_number_content, "LMC-204117",
                R.id.patient_phone_content, "555-0142\r\n555-0187",
                R.id.insurance_content, "Blue Shield PPO",
                R.id.assistant_one_content, "Rosa Diaz",
                R.id.assistant_two_content, "",
                R.id.coordinator_notes_content, "Pre-op labs received. Arrive 06:30.",
                R.id.surgeon_notes_content, "Check cholangiogram before closing.");
        // The notes button is enabled because the signed-in user is this event's surgeon.
        assertTrue(d.findViewById(R.id.btnSurgeryDetailsSurgeonNotes).isEnabled());
    }

    @Test
    public void timeSlotDetailsShowTimedAndAllDaySlotsFromTheAgenda() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        View slot = openAgendaRow(main, "2001");
        assertTexts(slot,
                R.id.timeslot_date_content, day(0, "MM/dd/yyyy") + " 01:00 PM",
                R.id.timeslot_duration_content, "4 hour(s) 0 minutes",
                R.id.subject_content, "Afternoon office hours",
                R.id.type_content, "Office Hours",
                R.id.hospital_content, "Lakeside Medical Center",
                R.id.surgeons_content, "Ellen Adams");

        View allDay = openAgendaRow(main, "2002");
        assertTexts(allDay,
                R.id.timeslot_date_content, day(0, "MM/dd/yyyy"),
                R.id.timeslot_duration_content, main.getString(R.string.all_day_string),
                R.id.type_content, "Clinic",
                R.id.surgeons_content, "Lily Chen, Ellen Adams");
    }

    @Test
    public void procedureTextDurationAndNotesButtonFollowTheSurgery() throws Exception {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        View six = details("1003");
        assertTexts(six,
                R.id.procedure_content, "Laparoscopic partial colectomy\nPartial colectomy with anastomosis\n"
                        + "Laparoscopic inguinal hernia repair\nUmbilical hernia repair\n(more...)",
                R.id.duration_content, "3 hour(s) 30 minutes");
        assertFalse(six.findViewById(R.id.btnSurgeryDetailsSurgeonNotes).isEnabled());

        // Event 1014 has no procedures and no surgeon, so both texts are empty and the notes
        // button is disabled.
        View none = details("1014");
        assertTexts(none,
                R.id.procedure_content, "",
                R.id.surgeon_content, "");
        assertFalse(none.findViewById(R.id.btnSurgeryDetailsSurgeonNotes).isEnabled());

        // A surgery with no surgeon id is shown, as an unassigned one.
        TestApp.serverAnswers("{\"StartDate\":\"2024-05-02T08:00:00\",\"EndDate\":\"2024-05-02T09:00:00\","
                + "\"PatFN\":\"Ann\",\"PatLN\":\"Lee\"}");
        View bare = details("1014");
        // Answers return to the backend right after loading, so later screens read the real data.
        TestApp.backendAnswers();
        assertTexts(bare, R.id.patient_name_content, "Ann Lee", R.id.duration_content, "1 hour(s) 0 minutes");
        assertFalse(bare.findViewById(R.id.btnSurgeryDetailsSurgeonNotes).isEnabled());
    }

    @Test
    public void searchCriteriaFallBackToTheLastSearchAndMySurgeriesNeedsASurgeon() {
        MainActivity main = TestApp.signInToMain("diaz.locl", "Diaz2024!");
        View form = searchPage(main);
        Switch mine = (Switch) form.findViewById(R.id.switchMySurgeries);
        assertFalse(mine.isEnabled());
        mine.setChecked(true);
        type(form, R.id.editTextLastName, "Holloway");
        assertEquals(1, count(search(main, form)));
        // Opened without extras, the results screen repeats the last search.
        assertEquals(1, count(TestApp.start(SearchResultsActivity.class, new Intent())));

        // After clearing, the search carries surgeonId -1 and no last name, so every surgeon's
        // events in the default range are listed.
        form.findViewById(R.id.btnSearchClearFields).performClick();
        SearchResultsActivity all = search(main, form);
        assertEquals(-1, all.surgeonId);
        assertNull(all.lastName);
        // Days 0 to 7: 1001, 1002, 1003, 1004, 1005, 1006, 1012, 1013, of every surgeon.
        assertEquals(8, count(all));
    }

    // Helpers

    private static View searchPage(MainActivity main) {
        // Selecting the tab and idling lets the pager create the search page, whose view is then
        // read back through the adapter.
        main.getViewPager().setCurrentItem(Globals.SEARCH_TAB_POSITION);
        TestApp.idle();
        TabsPagerAdapter pages = (TabsPagerAdapter) main.getViewPager().getAdapter();
        return pages.getItem(Globals.SEARCH_TAB_POSITION).getView();
    }

    /**
     * Opens a date picker with its button, and sets the day that many days from today.
     */
    private static void pick(View form, int button, int days) {
        // The latest dialog is taken to be the picker this click opened. The positive button
        // applies the date, which the form then shows.
        form.findViewById(button).performClick();
        TestApp.idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so any offset gives a valid date.
        c.add(Calendar.DATE, days);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static SearchResultsActivity search(MainActivity main, View form) {
        form.findViewById(R.id.btnDoSearch).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        return TestApp.start(SearchResultsActivity.class, intent);
    }

    private static int count(Activity results) {
        // getCount reads the adapter, so no populate is needed before counting.
        return ((ListView) results.findViewById(R.id.listViewSearchResults)).getCount();
    }

    private static View details(String id) {
        return screen(TestApp.start(SurgeryDetailsActivity.class, new Intent().putExtra("Id", id)));
    }

    private static View openAgendaRow(MainActivity main, String id) {
        // The row is found by its AgendaItem id rather than its position. The test fails if no row
        // carries that id.
        ListView list = (ListView) main.findViewById(R.id.listAgenda);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++)
            if (id.equals(((AgendaItem) list.getItemAtPosition(i)).Id)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return screen(TestApp.start(TimeSlotDetailsActivity.class, TestApp.next(main, TimeSlotDetailsActivity.class)));
            }
        throw new AssertionError("no agenda row " + id);
    }

    private static String latestMessage() {
        // Form messages and help are shown in AlertDialogs; this reads the message of the most
        // recent one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Pairs of a view id and the text it shows.
     */
    private static void assertTexts(View v, Object... pairs) {
        // Even slots hold view ids, unboxed from Integer, and odd slots hold the expected text.
        for (int i = 0; i < pairs.length; i += 2)
            assertEquals(pairs[i + 1], text(v, (Integer) pairs[i]));
    }

    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Locale.US keeps month digits and AM/PM the same as the expected strings whatever the
     * device's locale.
     */
    private static String day(int days, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }
}
