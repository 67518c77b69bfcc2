/*
 * Drives the sign-in flows end to end under Robolectric, starting from LoginActivity against a
 * fresh local backend for every test. Robolectric only records the activities a screen asks to
 * start, so each step follows them by hand with TestApp.next and TestApp.start. State passes
 * between screens through three stores: the CurrentUserDetails singleton, the SharedPreferences
 * file and the encrypted credentials file, which the private helpers at the end read back. Tests
 * that swap in a fixed reply with serverAnswers must call backendAnswers before the next request
 * that needs the backend's real answers.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixnovik.surgiapp.DbProceduresManager;
import com.ixnovik.surgiapp.Encryptor;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.ProcedureItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in jobs, from LoginActivity against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Application context from Robolectric. prefs() and dataFile() read through it the same
     * storage the activities write, so the checks see what the app stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A JUnit rule that runs around every test, so each test starts with a new backend and ends
     * with it stopped, even when the test stopped or replaced it.
     */
    @Rule
    public final TestRule backend = TestApp.freshBackend();

    @Test
    public void fullSignInGetsTokenFiltersAndProcedures() {
        // Read before sign-in, so the later check proves a new token was issued rather than one
        // left in the singleton by an earlier test.
        String earlierToken = CurrentUserDetails.getInstance().TokenKey;
        LoginActivity login = TestApp.login();
        TestApp.typeAndSubmit(login, "adams.locl", "Adams2024!");
        // A full sign-in must lead to the PIN-setting screen.
        TestApp.next(login, ResetPasscodeActivity.class);

        CurrentUserDetails user = CurrentUserDetails.getInstance();
        // The trailing marker is gone from the stored name, while the id and role come from the
        // sign-in reply.
        assertEquals("adams", user.Username);
        assertEquals(12, user.UserId);
        assertEquals(CurrentUserDetails.UserRole.Surgeon, user.Role);
        assertNotNull(user.TokenKey);
        assertNotEquals(earlierToken, user.TokenKey);
        SharedPreferences prefs = prefs();
        // The base URL kept for later launches is the one the ".locl" marker chose.
        assertEquals("http://local.medapp.example/api/", prefs.getString("baseUrl", null));
        // Fetched with the token: only the surgeon's own entry starts enabled.
        assertEquals("12^1|15^0|18^0|0^0", prefs.getString("surgeonFilter", null));
        assertTrue(prefs.getString("surgeonInfo", "").startsWith("12^#FF1E88E5^Ellen^Adams|"));
        // Every hospital entry ends in ^1, so all hospitals start enabled, unlike the surgeon
        // filter.
        assertEquals("3^1|5^1|8^1|0^1", prefs.getString("hospitalFilter", null));
        List<String> mine = new ArrayList<>();
        // Reads back the MINE procedures that sign-in stored in the local database. containsAll
        // allows extra entries, but procedure 4 must not be among them.
        for (ProcedureItem p : new DbProceduresManager(app).ReadValuesByType(DbProceduresManager.ProcedureListType.MINE))
            mine.add(p.Id);
        assertTrue(mine.toString(), mine.containsAll(List.of("1", "2", "3", "5", "11")));
        assertFalse(mine.contains("4"));
    }

    @Test
    public void fullSignInErrors() throws Exception {
        LoginActivity login = TestApp.login();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // An empty name puts the required-field error on the username field only, and the password
        // field keeps none.
        TestApp.typeAndSubmit(login, "", "Adams2024!");
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(username.getError()));
        assertNull(password.getError());
        TestApp.typeAndSubmit(login, "adams.locl", "");
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));

        // The password differs only in the case of one letter, so the backend refuses it and the
        // error shows on the password field.
        TestApp.typeAndSubmit(login, "adams.locl", "adams2024!");
        assertEquals(login.getString(R.string.error_incorrect_password), String.valueOf(password.getError()));

        // ".demo" chooses a host that doesn't resolve here; a stopped stand-in can't be reached.
        TestApp.typeAndSubmit(login, "adams.demo", "Adams2024!");
        assertUnreachable();
        // With the backend stopped, even a ".locl" name gets the unreachable dialog. None of these
        // failed attempts may start another screen.
        TestApp.stopBackend();
        TestApp.typeAndSubmit(login, "adams.locl", "Adams2024!");
        assertUnreachable();
        assertNull(shadowOf(login).getNextStartedActivity());

        // A reply lacking ContactId fails as one that is not JSON.
        TestApp.serverAnswers("{\"Token\":\"t1\",\"ClientId\":\"1\",\"Role\":\"Surgeon\"}");
        TestApp.typeAndSubmit(login, "adams.locl", "Adams2024!");
        // The proxy is switched back right after the submit, because idle() inside typeAndSubmit
        // has already run the request against the fixed reply.
        TestApp.backendAnswers();
        assertUnreachable();
        // A marker inside the name, as in an email address, stays in it.
        TestApp.serverAnswers("{\"Token\":\"t1\",\"ContactId\":\"12\",\"ClientId\":\"1\",\"Role\":\"Surgeon\"}");
        TestApp.typeAndSubmit(login, "ann.locl@clinic.example", "Ann2024!");
        TestApp.backendAnswers();
        // The fixed reply is the same whatever name is sent, so only the handling of the name is
        // under test here.
        assertEquals("ann.locl@clinic.example", prefs().getString("username", null));
    }

    @Test
    public void setPinStoresEncryptedCredentialsAndOpensMain() throws Exception {
        // signInAndSetPin writes the data file under TestApp.PIN. The PIN screen must then ask for
        // MainActivity.
        ResetPasscodeActivity reset = TestApp.signInAndSetPin("adams.locl", "Adams2024!");
        TestApp.next(reset, MainActivity.class);
        // Read as UTF-8 text, the same form that the Encryptor returns and takes.
        String stored = new String(Files.readAllBytes(dataFile().toPath()), "UTF-8");
        // The password must not appear in clear. Decrypting with the same PIN yields CDATA markup
        // that holds the username without its marker.
        assertFalse(stored.contains("Adams2024!"));
        String plain = new Encryptor().decrypt(stored, TestApp.PIN);
        assertTrue(plain, plain.contains("<username><![CDATA[adams]]></username><pw><![CDATA[Adams2024!]]></pw>"));
    }

    @Test
    public void setPinErrors() {
        LoginActivity login = TestApp.login();
        TestApp.typeAndSubmit(login, "baker.locl", "Baker2024!");
        // Starts the PIN screen from the intent the sign-in screen asked for.
        ResetPasscodeActivity reset = TestApp.start(ResetPasscodeActivity.class, TestApp.next(login, ResetPasscodeActivity.class));
        EditText pin = reset.findViewById(R.id.editTextPasscode);
        EditText confirm = reset.findViewById(R.id.editTextConfirmPasscode);
        pin.setText("4321");
        confirm.setText("4322");
        // Enter on the confirm field submits the form. 4321 against 4322 gives the mismatch toast.
        TestApp.pressEnter(confirm);
        assertEquals(reset.getString(R.string.pins_do_not_match), ShadowToast.getTextOfLatestToast());
        // Three matching digits fall short of the minimum length, which gives a different toast.
        pin.setText("432");
        confirm.setText("432");
        TestApp.pressEnter(confirm);
        assertEquals(reset.getString(R.string.passcodeMinLength), ShadowToast.getTextOfLatestToast());
        // Neither failure may write the data file or open another screen.
        assertFalse(dataFile().exists());
        assertNull(shadowOf(reset).getNextStartedActivity());
    }

    @Test
    public void pinSignInOpensMain() {
        LoginPassCodeActivity passcode = openPasscodeScreen("chen.locl", "Chen2024!");
        CurrentUserDetails user = CurrentUserDetails.getInstance();
        String firstToken = user.TokenKey;
        // As after a restart of the app: nothing signed in but the data file and preferences.
        user.Username = null;
        user.UserId = 0;
        user.Role = null;
        // The username field shows the first three letters of the stored name followed by "...",
        // so "chen" appears as "che...".
        assertEquals("che...", ((EditText) passcode.findViewById(R.id.txtLoginPasscodeUsername)).getText().toString());
        // The PIN opens the stored credentials, which sign in again and refill the cleared fields
        // with a new token.
        enterPin(passcode, TestApp.PIN);
        TestApp.next(passcode, MainActivity.class);
        assertNotEquals(firstToken, user.TokenKey);
        assertEquals("chen", user.Username);
        assertEquals(18, user.UserId);
        assertEquals(CurrentUserDetails.UserRole.Surgeon, user.Role);
    }

    @Test
    public void pinSignInErrorsAndLockout() throws Exception {
        LoginPassCodeActivity passcode = openPasscodeScreen("diaz.locl", "Diaz2024!");
        enterPin(passcode, "");
        assertEquals(passcode.getString(R.string.pinMissing), ShadowToast.getTextOfLatestToast());
        // A reply that is not JSON or lacks UserId fails sign-in.
        for (String reply : new String[] {"Not JSON", "{\"Key\":\"k1\",\"ExpirationDate\":\"2030-01-01T00:00:00\"}"}) {
            // Reset so the check reads this round's toast, not one left from the previous reply.
            ShadowToast.reset();
            TestApp.serverAnswers(reply);
            enterPin(passcode, TestApp.PIN);
            TestApp.backendAnswers();
            assertEquals(passcode.getString(R.string.login_failed_incorrect_user_password), ShadowToast.getTextOfLatestToast());
        }
        // Stored markup cut short ends the reading; with no password read, no sign-in follows.
        Files.write(dataFile().toPath(), new Encryptor().encrypt("<root><username><![CDATA[diaz]]></username><", TestApp.PIN).getBytes("UTF-8"));
        // Reopened through LoginActivity, which finds the data file and asks for the PIN screen
        // again.
        passcode = reopenPasscodeScreen();
        enterPin(passcode, TestApp.PIN);
        assertNull(shadowOf(passcode).getNextStartedActivity());
        // Ten wrong PINs each give the incorrect-PIN dialog, and the eleventh gives the limit
        // dialog instead.
        for (int i = 1; i <= 10; i++) {
            // Reopened halfway, the screen goes on counting.
            if (i == 6)
                passcode = reopenPasscodeScreen();
            enterPin(passcode, "1234");
            assertEquals(passcode.getString(R.string.incorrect_pin), dialogMessage());
        }
        enterPin(passcode, "1234");
        assertEquals(passcode.getString(R.string.max_pin_attempts_exceeded), dialogMessage());
        assertNull(shadowOf(passcode).getNextStartedActivity());
        // Confirming the limit dialog must wipe the stored user and return to LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertWipedAndBackToLogin(passcode);
    }

    @Test
    public void changeUserAndResetPinWipeStoredUser() {
        // Both buttons go through the same steps: confirm the dialog they open, then expect a
        // wipe. Each round signs in anew because the previous round wiped everything.
        for (int button : new int[] {R.id.btnLoginPasscodeChangeUser, R.id.btnLoginPasscodeResetPin}) {
            LoginPassCodeActivity passcode = openPasscodeScreen("evans.locl", "Evans2024!");
            passcode.findViewById(button).performClick();
            TestApp.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            assertWipedAndBackToLogin(passcode);
        }
    }

    @Test
    public void aboutAndTermsPagesReturnToTheirScreen() {
        MainActivity main = TestApp.signInToMain("foster.locl", "Foster2024!");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about_main));
        WebPageActivity web = page(main, "About");
        // From the main screen, back only finishes the page and starts nothing. From the sign-in
        // screens below, back starts the parent screen again.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertNull(shadowOf(web).getNextStartedActivity());

        LoginActivity login = TestApp.login();
        // The PIN screen opens because signInToMain above left a data file behind.
        LoginPassCodeActivity passcode = TestApp.start(LoginPassCodeActivity.class, TestApp.next(login, LoginPassCodeActivity.class));
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        backTo(page(login, "About"), LoginActivity.class);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_terms_of_use));
        backTo(page(login, "Terms of Use"), LoginActivity.class);
        passcode.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        backTo(page(passcode, "About"), LoginPassCodeActivity.class);
        passcode.onOptionsItemSelected(new RoboMenuItem(R.id.action_terms_of_use));
        backTo(page(passcode, "Terms of Use"), LoginPassCodeActivity.class);
        // The PIN screen's About button opens the same page as the menu item.
        passcode.findViewById(R.id.buttonLoginAboutPasscode).performClick();
        backTo(page(passcode, "About"), LoginPassCodeActivity.class);
    }

    @Test
    public void feedbackOpensMailChooser() {
        LoginPassCodeActivity passcode = openPasscodeScreen("adams.locl", "Adams2024!");
        passcode.findViewById(R.id.buttonLoginFeedbackPasscode).performClick();
        // The feedback button starts a chooser that wraps a send intent with the feedback address
        // and subject.
        Intent chooser = shadowOf(passcode).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("SurgiApp Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Full sign-in and PIN, then the app is opened again: LoginActivity finds the data file.
     */
    private LoginPassCodeActivity openPasscodeScreen(String username, String password) {
        TestApp.signInToMain(username, password);
        return reopenPasscodeScreen();
    }

    /**
     * A new LoginActivity, which asks for the PIN screen when a data file is present. That intent
     * is then started.
     */
    private LoginPassCodeActivity reopenPasscodeScreen() {
        return TestApp.start(LoginPassCodeActivity.class, TestApp.next(TestApp.login(), LoginPassCodeActivity.class));
    }

    /**
     * Types the PIN, taps sign-in and runs the main looper, so the sign-in work and any toast or
     * dialog are done before the caller checks.
     */
    private void enterPin(LoginPassCodeActivity passcode, String pin) {
        ((EditText) passcode.findViewById(R.id.editTextPasscode)).setText(pin);
        passcode.findViewById(R.id.btnLoginWithPassCode).performClick();
        TestApp.idle();
    }

    /**
     * The page opened from the given screen, checked by its title; About shows the app's version.
     */
    private WebPageActivity page(Activity from, String title) {
        WebPageActivity web = TestApp.start(WebPageActivity.class, TestApp.next(from, WebPageActivity.class));
        assertEquals(title, web.getTitle().toString());
        // The HTML the page loaded into its WebView. Its content, with the title, tells which page
        // opened.
        String data = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadData().data;
        if (title.equals("About"))
            assertTrue(data, data.contains("Version " + Globals.getInstance().AppVersion + "<br/>"));
        else
            assertTrue(data, data.contains("<b>Use of this software</b>"));
        return web;
    }

    private void backTo(WebPageActivity web, Class<?> parent) {
        // Back from a page opened on a sign-in screen must start that screen again.
        web.onBackPressed();
        TestApp.next(web, parent);
    }

    /**
     * A wipe covers every store: LoginActivity is started, the data file is gone, no preference is
     * left and the singleton has no username.
     */
    private void assertWipedAndBackToLogin(Activity from) {
        TestApp.next(from, LoginActivity.class);
        assertFalse(dataFile().exists());
        assertTrue(prefs().getAll().isEmpty());
        assertNull(CurrentUserDetails.getInstance().Username);
    }

    /**
     * Dismissed, so the next failure's dialog is the one checked and isShowing tests it afresh.
     */
    private void assertUnreachable() {
        assertEquals(app.getString(R.string.web_site_unreachable), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // isShowing makes sure the message comes from a dialog still open, not one dismissed by an
        // earlier step.
        assertTrue(dialog.isShowing());
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private SharedPreferences prefs() {
        // The name must match the app's preferences file. A different name would read an empty
        // store, and the wipe check would then pass without proving anything.
        return app.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
    }

    private File dataFile() {
        // Uses the same file-name resource as the app, in its private files directory.
        return app.getFileStreamPath(app.getString(R.string.credentials_file));
    }
}
