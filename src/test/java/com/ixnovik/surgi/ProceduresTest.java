/*
 * Drives the notes, event-procedure and add-procedure screens through Robolectric, each reached
 * from a surgery details screen opened by event id. A screen started for a result is captured as
 * an IntentForResult by click or addRequest and then started from that intent with TestApp.start.
 * handBack then passes the child's result code and intent to the parent, so the parent's refresh
 * can be checked. Row helpers populate the ListView before reading its children, and each click
 * that saves is followed by TestApp.idle so queued work finishes before any assertion.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixnovik.surgiapp.AddEventProcedureActivity;
import com.ixnovik.surgiapp.DbProceduresManager;
import com.ixnovik.surgiapp.DbProceduresManager.ProcedureListType;
import com.ixnovik.surgiapp.ProcedureItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Notes, event procedures and adding procedures, reached from a surgery's details screen.
 * Event 1001 (Adams) has four active procedures: two added by foster, then 503 (notes
 * "Bilateral.") and 504 added by adams.
 */
@RunWith(RobolectricTestRunner.class)
public class ProceduresTest {

    /**
     * Every test relies on event 1001 starting with its four procedures and original notes, even
     * though other tests save changes to them, so each test method starts from the backend this
     * rule supplies.
     */
    @Rule
    public final TestRule backend = TestApp.freshBackend();

    /**
     * The notes button starts NotesActivity for a result, prefilled with the current surgeon
     * notes. Saving finishes it, and the handed-back result refreshes the details. A second
     * details screen for the same event then shows that the text was stored, not only returned in
     * the result intent.
     */
    @Test
    public void surgeonNotesSavedAndShownOnDetails() {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        SurgeryDetailsActivity details = details("1001");
        IntentForResult request = click(details, R.id.btnSurgeryDetailsSurgeonNotes);
        NotesActivity notes = TestApp.start(NotesActivity.class, request.intent);
        EditText field = notes.findViewById(R.id.editTextNotes);
        assertEquals("Check cholangiogram before closing.", field.getText().toString());

        field.setText("Cholangiogram clear.");
        notes.findViewById(R.id.btnSaveNotes).performClick();
        // Idling lets the save's queued work run; isFinishing is true only after it has.
        TestApp.idle();
        assertTrue(notes.isFinishing());
        handBack(details, request, notes);
        assertEquals("Cholangiogram clear.", text(details, R.id.surgeon_notes_content));
        // A fresh details screen loads the event again, so this line checks what was stored, not
        // what was handed back.
        assertEquals("Cholangiogram clear.", text(details("1001"), R.id.surgeon_notes_content));
    }

    /**
     * Row 2 of event 1001 is procedure 503. Its edit-notes button opens the same NotesActivity,
     * prefilled with that procedure's notes rather than the surgeon notes.
     */
    @Test
    public void procedureNotesSavedAndCancelLeavesNotes() {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        EventProceduresActivity procedures = procedures(details("1001"));
        IntentForResult request = click(procedures, row(procedures, 2), R.id.btnEventProceduresEditNotes);
        NotesActivity notes = TestApp.start(NotesActivity.class, request.intent);
        EditText field = notes.findViewById(R.id.editTextNotes);
        assertEquals("Bilateral.", field.getText().toString());
        field.setText("Bilateral, mesh.");
        notes.findViewById(R.id.btnSaveNotes).performClick();
        TestApp.idle();
        handBack(procedures, request, notes);
        // The row shows the edited notes straight after handBack, without reopening the procedures
        // screen.
        assertEquals("Bilateral, mesh.", text(row(procedures, 2), R.id.lblEventProcedureNotesValue));

        // Cancel: nothing posted, nothing handed back.
        SurgeryDetailsActivity details = details("1001");
        request = click(details, R.id.btnSurgeryDetailsSurgeonNotes);
        notes = TestApp.start(NotesActivity.class, request.intent);
        ((EditText) notes.findViewById(R.id.editTextNotes)).setText("Not this.");
        // Cancel finishes with RESULT_CANCELED. The typed text must appear neither on the screen
        // handed the result nor on a freshly loaded one, which shows nothing was saved.
        notes.findViewById(R.id.btnCancelNotes).performClick();
        TestApp.idle();
        assertTrue(notes.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notes).getResultCode());
        handBack(details, request, notes);
        assertEquals("Check cholangiogram before closing.", text(details, R.id.surgeon_notes_content));
        assertEquals("Check cholangiogram before closing.", text(details("1001"), R.id.surgeon_notes_content));
    }

    @Test
    public void performedStatesSavedAndKept() throws Exception {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        EventProceduresActivity procedures = procedures(details("1001"));
        // Rows keep this order. Row 2 is procedure 503 with CPT 49505, and every performed state
        // starts as unknown.
        assertArrayEquals(new String[] {"Laparoscopic cholecystectomy with cholangiography",
                "Umbilical hernia repair", "Inguinal hernia repair, initial",
                "Debridement, subcutaneous tissue"}, names(procedures));
        assertEquals("49505", text(row(procedures, 2), R.id.lblCPTEventProcedureItem));
        assertTrue(radio(procedures, 0, R.id.radioEventProcedurePerformedUnknown).isChecked());

        // Rows 0 and 1 are set to yes and no while row 2 stays unknown, so the reopened list can
        // tell all three saved values apart.
        radio(procedures, 0, R.id.radioEventProcedurePerformedYes).performClick();
        radio(procedures, 1, R.id.radioEventProcedurePerformedNo).performClick();
        // RoboMenu is filled by onCreateOptionsMenu so the save item can be selected directly. The
        // return value of true shows the menu is offered to the event's surgeon.
        Menu menu = new RoboMenu(procedures);
        assertTrue(procedures.onCreateOptionsMenu(menu));
        procedures.onOptionsItemSelected(menu.findItem(R.id.action_event_procedure_save));
        TestApp.idle();
        // A successful save is reported by a toast carrying the data_saved string.
        assertEquals(procedures.getString(R.string.data_saved), ShadowToast.getTextOfLatestToast());

        // A new procedures screen reloads the list, so the states below came back from the backend
        // in the same row order.
        EventProceduresActivity reopened = procedures(details("1001"));
        assertTrue(radio(reopened, 0, R.id.radioEventProcedurePerformedYes).isChecked());
        assertTrue(radio(reopened, 1, R.id.radioEventProcedurePerformedNo).isChecked());
        assertTrue(radio(reopened, 2, R.id.radioEventProcedurePerformedUnknown).isChecked());

        // An active entry with no name is not listed, nor posted with another's value.
        SurgeryDetailsActivity details = details("1001");
        // Template for one active procedure entry. %d is the id and %s the name, written raw so
        // that "null" yields a JSON null and a quoted string yields a name.
        String entry = "{\"Id\":%d,\"Name\":%s,\"CPT\":\"49505\",\"Performed\":2,\"Count\":1,"
                + "\"SurgeonNotes\":null,\"CreatedBy\":\"adams\",\"IsActive\":true}";
        // The list this screen loads is replaced with two entries: id 900 with a null name, then
        // 503. Only 503 is expected to become a row, so row 0 of named is procedure 503.
        TestApp.serverAnswers("[" + String.format(entry, 900, "null") + ","
                + String.format(entry, 503, "\"Inguinal hernia repair, initial\"") + "]");
        EventProceduresActivity named = procedures(details);
        // Answers return to the backend before the save, so both the save and the reopened list
        // below go through it.
        TestApp.backendAnswers();
        radio(named, 0, R.id.radioEventProcedurePerformedYes).performClick();
        // The menu built for the first screen is reused, because only the save item's id is
        // needed.
        named.onOptionsItemSelected(menu.findItem(R.id.action_event_procedure_save));
        TestApp.idle();
        // Procedure 503 is row 2 of the real list. Its Yes shows that the value clicked on row 0
        // of named was posted for 503, not for the nameless 900.
        assertTrue(radio(procedures(details("1001")), 2, R.id.radioEventProcedurePerformedYes).isChecked());
    }

    /**
     * Delete shows only on rows the signed-in surgeon created. Rows 0 and 1 were added by another
     * user and rows 2 and 3 by this one. Hidden buttons are INVISIBLE, so they keep their space in
     * the row.
     */
    @Test
    public void deleteOfferedOnOwnProceduresOnly() {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        SurgeryDetailsActivity details = details("1001");
        IntentForResult request = click(details, R.id.btnSurgeryDetailsProcedures);
        EventProceduresActivity procedures = TestApp.start(EventProceduresActivity.class, request.intent);
        int[] visibility = new int[4];
        for (int i = 0; i < 4; i++)
            visibility[i] = row(procedures, i).findViewById(R.id.btnEventProcedureDelete).getVisibility();
        assertArrayEquals(new int[] {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE}, visibility);

        // Deleting row 3 finishes the screen at once. The result handed back removes that
        // procedure from the details text, and a reloaded list has three rows.
        row(procedures, 3).findViewById(R.id.btnEventProcedureDelete).performClick();
        TestApp.idle();
        assertTrue(procedures.isFinishing());
        handBack(details, request, procedures);
        assertFalse(text(details, R.id.procedure_content).contains("Debridement"));
        assertEquals(3, names(procedures(details("1001"))).length);
    }

    /**
     * A user who is not the event's surgeon gets read-only screens. The notes button is disabled,
     * and onCreateOptionsMenu returns false, so there is no save or add menu. Each row's radios
     * are disabled, and its edit and delete buttons are hidden.
     */
    @Test
    public void readOnlyForOthersThanTheSurgeon() {
        TestApp.signInToMain("baker.locl", "Baker2024!");
        SurgeryDetailsActivity details = details("1001");
        assertFalse(details.findViewById(R.id.btnSurgeryDetailsSurgeonNotes).isEnabled());
        EventProceduresActivity procedures = procedures(details);
        assertFalse(procedures.onCreateOptionsMenu(new RoboMenu(procedures)));
        View row = row(procedures, 2);
        assertFalse(row.findViewById(R.id.radioEventProcedurePerformedYes).isEnabled());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btnEventProceduresEditNotes).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btnEventProcedureDelete).getVisibility());
    }

    /**
     * Event 1002 starts with two procedures, so the one added here becomes row 2 once the result
     * is handed back.
     */
    @Test
    public void addProcedureFromMyOrAllListFilteredAndPosted() {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        EventProceduresActivity procedures = procedures(details("1002"));
        IntentForResult request = addRequest(procedures);
        AddEventProcedureActivity add = TestApp.start(AddEventProcedureActivity.class, request.intent);
        ListView list = add.findViewById(R.id.listProcedures);
        // The add screen opens on the my-procedures list of 5 entries, with that menu item
        // checked.
        assertEquals(5, list.getCount());

        Menu addMenu = new RoboMenu(add);
        add.onCreateOptionsMenu(addMenu);
        // Both menu callbacks are called, in the order Android uses before showing the menu, so
        // the checked state reflects the list in use.
        add.onPrepareOptionsMenu(addMenu);
        assertTrue(addMenu.findItem(R.id.action_add_procedure_my_procedures).isChecked());
        // Choosing all procedures checks that item, unchecks the other and reloads the list with
        // 18 entries.
        add.onOptionsItemSelected(addMenu.findItem(R.id.action_add_procedure_all_procedures));
        assertTrue(addMenu.findItem(R.id.action_add_procedure_all_procedures).isChecked());
        assertFalse(addMenu.findItem(R.id.action_add_procedure_my_procedures).isChecked());
        assertEquals(18, list.getCount());

        EditText search = add.findViewById(R.id.txtSearchAddProcedure);
        // Typing filters the list at once. The name text matches 3 entries, and digits match the
        // start of a CPT code, so 4958 leaves only the umbilical repair with code 49585.
        search.setText("hernia");
        assertEquals(3, list.getCount());
        search.setText("4958");
        // populateItems creates the child views that getChildAt reads. getCount comes from the
        // adapter and needs no populate.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Umbilical hernia repair", text(list.getChildAt(0), R.id.procedure_item_name));
        // A click selects the item, and save posts the selection and finishes the add screen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        add.onOptionsItemSelected(addMenu.findItem(R.id.action_add_procedure_save));
        TestApp.idle();
        assertTrue(add.isFinishing());

        handBack(procedures, request, add);
        assertEquals("Umbilical hernia repair", names(procedures)[2]);
    }

    @Test
    public void twoProceduresPostedEachDialogClosed() {
        TestApp.signInToMain("adams.locl", "Adams2024!");
        EventProceduresActivity procedures = procedures(details("1002"));
        IntentForResult request = addRequest(procedures);
        AddEventProcedureActivity add = TestApp.start(AddEventProcedureActivity.class, request.intent);
        ListView list = add.findViewById(R.id.listProcedures);
        shadowOf(list).populateItems();
        for (int i = 0; i < 2; i++)
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        // Dialogs shown before the save are counted, so only the ones this save opened are
        // checked.
        int before = ShadowDialog.getShownDialogs().size();
        Menu addMenu = new RoboMenu(add);
        add.onCreateOptionsMenu(addMenu);
        add.onOptionsItemSelected(addMenu.findItem(R.id.action_add_procedure_save));
        TestApp.idle();
        assertTrue(add.isFinishing());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(before + 2, shown.size());
        for (Dialog dialog : shown.subList(before, shown.size()))
            assertFalse(dialog.isShowing());
        handBack(procedures, request, add);
        // Two existing procedures plus the two added.
        assertEquals(4, names(procedures).length);
    }

    /**
     * DbProceduresManager reads the local procedures table directly. For this user, MINE holds 5
     * rows, while PRACTICE and MASTER hold 18 each.
     */
    @Test
    public void proceduresDatabaseFilteredQueries() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        DbProceduresManager db = new DbProceduresManager(main);
        assertEquals(5, db.ReadValuesByType(ProcedureListType.MINE).size());
        assertEquals(18, db.ReadValuesByType(ProcedureListType.PRACTICE).size());
        assertEquals(18, db.ReadValuesByType(ProcedureListType.MASTER).size());
        // Text matches a part of the name, any case; digits the start of the CPT code.
        assertEquals(List.of("3", "11"), ids(db.ReadValues("HERNIA", ProcedureListType.MINE)));
        // Name text is matched case-insensitively within the chosen type. Digits match a CPT
        // prefix, so 495 finds 49505 and 49585, but 9505, which sits inside 49505, finds nothing.
        assertEquals(List.of("3", "4", "11"), ids(db.ReadValues("hernia", ProcedureListType.PRACTICE)));
        assertEquals(List.of("3", "11"), ids(db.ReadValues("495", ProcedureListType.PRACTICE)));
        assertEquals(List.of(), ids(db.ReadValues("9505", ProcedureListType.PRACTICE)));
        // The cursors the list shows hold the same rows.
        assertEquals(3, db.GetMyProceduresCursorFiltered("hernia", ProcedureListType.PRACTICE).getCount());
        assertEquals(5, db.GetMyProceduresCursorByType(ProcedureListType.MINE).getCount());
        // No filter: every row.
        assertEquals(18, db.ReadValues(null, ProcedureListType.MINE).size());
        assertEquals(18, db.GetMyProceduresCursorFiltered(null, ProcedureListType.PRACTICE).getCount());

        // A sign-in refills the table: Chen's own procedures replace Adams's.
        db = new DbProceduresManager(TestApp.signInToMain("chen.locl", "Chen2024!"));
        assertEquals(List.of("5", "6", "7", "8", "15", "16"), ids(db.ReadValuesByType(ProcedureListType.MINE)));
    }

    /**
     * Opens a surgery details screen for the event id passed in the Id extra.
     */
    private static SurgeryDetailsActivity details(String id) {
        return TestApp.start(SurgeryDetailsActivity.class,
                new Intent().putExtra("Id", id));
    }

    /**
     * Starts the procedures screen from the intent the details button requested, so both screens
     * refer to the same event.
     */
    private static EventProceduresActivity procedures(SurgeryDetailsActivity details) {
        return TestApp.start(EventProceduresActivity.class,
                click(details, R.id.btnSurgeryDetailsProcedures).intent);
    }

    /**
     * Searches the whole window for the button, then returns the activity the click started for a
     * result.
     */
    private static IntentForResult click(Activity activity, int button) {
        return click(activity, activity.getWindow().getDecorView(), button);
    }

    /**
     * The parent view narrows the lookup to one list row, because every row reuses the same ids.
     * Returns null when the click started nothing for a result.
     */
    private static IntentForResult click(Activity activity, View parent, int button) {
        parent.findViewById(button).performClick();
        TestApp.idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * The add screen's request, from the procedures screen's menu.
     */
    private static IntentForResult addRequest(EventProceduresActivity procedures) {
        // The add item exists only after onCreateOptionsMenu has filled the menu. Selecting it
        // starts the add screen for a result.
        Menu menu = new RoboMenu(procedures);
        procedures.onCreateOptionsMenu(menu);
        procedures.onOptionsItemSelected(menu.findItem(R.id.action_add_event_procedure));
        return shadowOf(procedures).getNextStartedActivityForResult();
    }

    /**
     * The child's result, handed back to the screen that started it.
     */
    private static void handBack(Activity parent, IntentForResult request, Activity child) {
        // Delivers the child's own result code and intent to the parent's onActivityResult, as the
        // system would once the child finishes.
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        TestApp.idle();
    }

    /**
     * The list is populated before a child is read. Without that, getChildAt finds no views in a
     * list that was never laid out.
     */
    private static View row(EventProceduresActivity procedures, int i) {
        ListView list = procedures.findViewById(R.id.listEventProcedures);
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static RadioButton radio(EventProceduresActivity procedures, int i, int id) {
        return row(procedures, i).findViewById(id);
    }

    /**
     * The array length equals the number of rows populateItems laid out, so callers also use it as
     * the procedure count.
     */
    private static String[] names(EventProceduresActivity procedures) {
        ListView list = procedures.findViewById(R.id.listEventProcedures);
        shadowOf(list).populateItems();
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = text(list.getChildAt(i), R.id.lblProcedureEventProcedureItem);
        return names;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Collects ids in list order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<ProcedureItem> items) {
        List<String> ids = new ArrayList<>();
        for (ProcedureItem item : items)
            ids.add(item.Id);
        return ids;
    }
}
