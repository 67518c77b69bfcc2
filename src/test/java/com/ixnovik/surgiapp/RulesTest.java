/*
 * Checks the app's helper classes directly. Utils is covered for date arithmetic, the server's
 * JSON date form and the mapping of HTTP replies from ServiceHandler. The Encryptor is checked to
 * open only with its PIN, sign-in is checked for the server it chooses from the username marker,
 * and CurrentUserDetails for token expiry. The date test fixes the default time zone and restores
 * it in finally. The marker test starts and stops the backend through TestApp itself, because this
 * class has no rule.
 */
package com.ixnovik.surgiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.ServiceHandler;
import com.ixnovik.surgi.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules of the own classes that jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** A local time written "yyyy-MM-dd[ HH:mm[:ss]]". */
    private static Date d(String s) throws Exception {
        // The pattern is cut to the input's length, so 10 characters parse a date, 16 add hours
        // and minutes, and 19 add seconds. For example, "2024-03-10" is parsed with "yyyy-MM-dd".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss".substring(0, s.length()), Locale.US).parse(s);
    }

    @Test
    public void dateArithmeticKeepsCalendarDaysAcrossMonthEndsAndDst() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // New York changes clocks on 2024-03-10 and 2024-11-03, so the checks cross a 23-hour and
        // a 25-hour day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Thirty minutes before 00:10 on New Year's Day falls back into the previous year.
            assertEquals(d("2023-12-31 23:40"), Utils.addMinutesToDate(-30, d("2024-01-01 00:10")));
            // Two days from 08:00 on the 9th lands at 08:00 on the 11th, although only 47 hours
            // pass across the clock change.
            assertEquals(d("2024-03-11 08:00"), Utils.addDays(d("2024-03-09 08:00"), 2));
            // The extra 123 ms checks that milliseconds are cleared as well.
            Date late = new Date(d("2024-03-10 15:45:30").getTime() + 123), midnight = d("2024-03-10");
            assertEquals(midnight, Utils.StripHoursFromDate(late));
            assertEquals(midnight, Utils.getMidnightOfDate(late));
            assertEquals(d("2025-01-01"), Utils.getFirstDayOfMonth(d("2025-01-31 23:59:59")));
            assertEquals(d("2024-12-31"), Utils.getLastDayOfMonth(d("2024-12-15 13:00")));
            assertEquals(d("2024-02-29"), Utils.getLastDayOfMonth(d("2024-02-01")));
            assertEquals(d("2023-02-28"), Utils.getLastDayOfMonth(d("2023-02-17 13:00")));
            // The 23-hour (March) and 25-hour (November) days count as one day each.
            assertEquals(2, Utils.daysDiff(d("2024-03-09 23:00"), d("2024-03-11 01:00")));
            assertEquals(2, Utils.daysDiff(d("2024-11-02 10:00"), d("2024-11-04 09:00")));
            // Both times fall on the 25-hour day itself, so the result is 0 days although 24 hours
            // pass.
            assertEquals(0, Utils.daysDiff(d("2024-11-03 00:30"), d("2024-11-03 23:30")));
        } finally {
            // Restored in finally, so later tests never run in this zone.
            TimeZone.setDefault(saved);
        }
        // The year counts from the birthday on.
        Calendar c = Calendar.getInstance();
        // A date exactly 30 years ago gives 30, and one day earlier still 30. The final +2 moves
        // one day past that date, so the birthday is tomorrow and the age is 29.
        c.add(Calendar.YEAR, -30);
        assertEquals(30, Utils.getAge(c.getTime()));
        c.add(Calendar.DATE, -1);
        assertEquals(30, Utils.getAge(c.getTime()));
        c.add(Calendar.DATE, 2);
        assertEquals(29, Utils.getAge(c.getTime()));
    }

    @Test
    public void jsonDateFormReadsAndWritesTheServersForm() throws Exception {
        Date t = d("2024-03-05 14:07:09");
        // No zone or milliseconds are written. Reading accepts an optional fraction, .517 here,
        // and drops it, since t has none.
        assertEquals("2024-03-05T14:07:09", Utils.ConvertDateToJsonDate(t));
        assertEquals(t, Utils.ConvertJsonDateToDate("2024-03-05T14:07:09", true));
        assertEquals(t, Utils.ConvertJsonDateToDate("2024-03-05T14:07:09.517", true));
        // A date of birth: the day only, at 00:00.
        assertEquals(d("1980-05-17"), Utils.ConvertJsonDateToDate("1980-05-17T13:45:00", false));
        assertEquals(d("1980-05-17"), Utils.ConvertJsonDateToDate("1980-05-17", false));
        // Callers catch Exception to skip the entry.
        for (String bad : new String[] {"05/17/1980", "2024-03-05", "2024-13-05T10:00:00"}) {
            try {
                Utils.ConvertJsonDateToDate(bad, true);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void serviceHandlerRepliesMapToOutcomes() throws Exception {
        // Port 0 picks a free port, read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/<status>" answers with that status, echoing the method, query and form.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // A path such as /401 sets that status, and the root answers 200.
            ex.sendResponseHeaders(path.length() > 1 ? Integer.parseInt(path.substring(1)) : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The space and & in the value test form encoding, and the null value is sent as the
            // bare name.
            List<NameValuePair> pairs = Arrays.asList(new BasicNameValuePair("token", "a b&c"), new BasicNameValuePair("cosurgeonFilter", null));
            ServiceHandler sh = new ServiceHandler();
            String get = sh.makeServiceCall(base, ServiceHandler.GET, pairs);
            // GET puts the pairs in the query and sends no body, so the echo ends with a space.
            assertEquals("GET token=a+b%26c&cosurgeonFilter ", get);
            assertEquals(Enums.HttpResponseResult.OK, Utils.getHttpResponseStatus(get, context));
            // POST sends the pairs as the form body with no query, which echoes as "null".
            assertEquals("POST null token=a+b%26c&cosurgeonFilter", sh.makeServiceCall(base, ServiceHandler.POST, pairs));
            // Each row pairs a status the server sends with the name of the result
            // getHttpResponseStatus gives for that reply.
            String[][] cases = {{"401", "UNAUTHORIZED"}, {"403", "RESULT_403"}, {"500", "FAILED"}};
            for (String[] c : cases)
                assertEquals(c[1], Utils.getHttpResponseStatus(sh.makeServiceCall(base + c[0], ServiceHandler.POST, pairs), context).name());
            // https: the http proxy the other tests set does not apply.
            assertEquals(Enums.HttpResponseResult.UNKNOWN_HOST, Utils.getHttpResponseStatus(sh.makeServiceCall("https://nohost.invalid/", ServiceHandler.GET, pairs), context));
        } finally {
            // Stopped in finally, so the port is freed even when a check fails.
            server.stop(0);
        }
    }

    @Test
    public void encryptorOpensOnlyWithItsPin() {
        Encryptor encryptor = new Encryptor();
        String plain = "<username>adams</username><pw>Adams2024!</pw>";
        // The encrypted text must hold no line break.
        String stored = encryptor.encrypt(plain, "4321");
        assertFalse(stored.contains("\n"));
        assertEquals(plain, encryptor.decrypt(stored, "4321"));
        // A wrong PIN and one with an extra digit must both throw rather than return text.
        for (String pin : new String[] {"1234", "43210"}) {
            try {
                encryptor.decrypt(stored, pin);
                fail(pin);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void usernameMarkerChoosesServerAsSignInDoes() throws Exception {
        TestApp.startBackend();
        try {
            // Each row holds the typed name, the name without its marker and a piece the base URL
            // must contain. Only the last dotted part counts as the marker, and no marker means
            // prod.
            String[][] cases = {{"ann.demo", "ann", "//demo."}, {"ann.test", "ann", "//test."},
                    {"ann.test.demo", "ann.test", "//demo."}, {"adams.locl", "adams", "//local."}, {"ann", "ann", "//prod."}};
            for (String[] c : cases) {
                // A wrong password is enough, since only the URL that sign-in chose is needed,
                // read from Globals after the attempt.
                TestApp.typeAndSubmit(TestApp.login(), c[0], "wrong");
                String signInUrl = Globals.getInstance().BaseUrl;
                // Cleared, so the following call must set BaseUrl itself before it is compared
                // with what sign-in set.
                Globals.getInstance().BaseUrl = null;
                assertEquals(c[1], Utils.getUsernameAndBaseURL(c[0]));
                assertEquals(c[0], signInUrl, Globals.getInstance().BaseUrl);
                assertTrue(c[0], signInUrl.contains(c[2]));
            }
        } finally {
            TestApp.stopBackend();
        }
    }

    @Test
    public void tokenExpiresWhenUnsetOrPast() {
        CurrentUserDetails user = CurrentUserDetails.getInstance();
        Context c = RuntimeEnvironment.getApplication();
        user.TokenExpirationDate = null;
        // No expiration date counts as expired.
        assertTrue(Utils.CheckIfTokenHasExpired(c));
        // Sets the expiry about an hour ahead. Integer division of the remaining milliseconds
        // gives 59, or 58 if a minute boundary passes during the test.
        user.SetTokenExpiration();
        long minutes = (user.TokenExpirationDate.getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes == 58 || minutes == 59);
        assertFalse(Utils.CheckIfTokenHasExpired(c));
        // One second in the past counts as expired.
        user.TokenExpirationDate = new Date(System.currentTimeMillis() - 1000);
        assertTrue(Utils.CheckIfTokenHasExpired(c));
    }
}
