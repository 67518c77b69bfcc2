/*
 * The helpers keep no state of their own; they read and write the shared CurrentUserDetails and
 * Globals instances. Date helpers work in the device's time zone through Calendar, and each format
 * call builds a new SimpleDateFormat, since that class holds state and is not thread-safe. A
 * ServiceHandler reply goes through getHttpResponseStatus, then through displayHttpErrorMessage
 * for anything but OK. CheckAuthorization covers an expired token reported inside a successful
 * body.
 */
package com.ixnovik.surgiapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.LoginActivity;
import com.ixnovik.surgi.LoginPassCodeActivity;
import com.ixnovik.surgi.R;
import com.ixnovik.surgi.ServiceHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: date arithmetic and formats, the server's JSON date form,
 * token and connection checks, dialogs and toasts, and the reading of ServiceHandler replies.
 */
public class Utils {

    /**
     * The server's date form in both directions, with no time zone: the device's zone is assumed.
     */
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * This is 86,400,000, small enough that the int product does not overflow before it widens to
     * long.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    public static boolean isNullOrEmpty(String s) {
        // Whitespace counts as content, so " " returns false.
        return s == null || s.length() == 0;
    }

    /**
     * A negative count moves the date back.
     */
    public static Date addMinutesToDate(int minutes, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar carries fields over, so 23:50 plus 20 minutes gives 00:10 of the next day.
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /**
     * Calendar days, so the time of day is kept across a daylight-saving change.
     */
    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Month and year roll over, so 01-31 plus one day gives 02-01.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * The same day at 00:00:00.000 in the device's time zone.
     */
    public static Date StripHoursFromDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getMidnightOfDate(Date date) {
        // Another name for StripHoursFromDate; both give the same instant.
        return StripHoursFromDate(date);
    }

    /**
     * The first day of the date's month at 00:00; 17 March gives 1 March.
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(StripHoursFromDate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * The last day of the date's month at 00:00; 17 February 2024 gives 29 February.
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(StripHoursFromDate(date));
        // getActualMaximum looks at the month and year that are set, so it answers 28 or 29 for
        // February and 30 or 31 for other months.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /**
     * Calendar days from the start's day to the end's day, whatever the times: 10-14 23:00 to
     * 10-16 01:00 gives 2. Rounding absorbs the hour a daylight-saving change adds or removes.
     */
    public static long daysDiff(Date startDate, Date endDate) {
        long diff = StripHoursFromDate(endDate).getTime() - StripHoursFromDate(startDate).getTime();
        // A spring-forward gap makes diff 23 hours, and 23/24 = 0.96 rounds to 1; a fall-back day
        // of 25 hours gives 1.04, also 1. An end before the start gives a negative count.
        return Math.round((double) diff / MILLISECONDS_PER_DAY);
    }

    /**
     * Whole years from the birth date to today; the year counts only once the birthday is reached.
     */
    public static int getAge(Date dateOfBirth) {
        Calendar dob = Calendar.getInstance();
        dob.setTime(dateOfBirth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // For example, someone born 06-15-2000 gets 24 − 1 = 23 on 06-14-2024, because the
        // birthday has not come yet, and 24 on 06-15-2024.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)))
            age--;
        return age;
    }

    public static String ConvertDateToJsonDate(Date date) {
        // Locale.US keeps the digits ASCII whatever the device's language, so the server always
        // gets the same form.
        return new SimpleDateFormat(JSON_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads the server's "yyyy-MM-dd'T'HH:mm:ss". With hasTime false only the "yyyy-MM-dd" part is
     * read and the day starts at 00:00, as for a date of birth. Anything after the pattern, such as
     * fractional seconds, is ignored. A text that does not match throws IllegalArgumentException,
     * so callers that catch Exception can skip the entry.
     */
    public static Date ConvertJsonDateToDate(String jsonDate, boolean hasTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(hasTime ? JSON_DATE_FORMAT : "yyyy-MM-dd", Locale.US);
        // Because parsing is not lenient, "2024-02-30" throws instead of rolling over to 1 March,
        // and an hour of 25 is refused.
        sdf.setLenient(false);
        try {
            return sdf.parse(jsonDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a JSON date: " + jsonDate, e);
        }
    }

    /**
     * For example "03/17/2024".
     */
    public static String GetDateStringFromDate(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
    }

    /**
     * A 12-hour clock with the marker in English, for example "02:05 PM".
     */
    public static String GetTimeStringFromDate(Date date) {
        // "hh" runs from 01 to 12, so midnight shows as "12:00 AM".
        return new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    /**
     * True when the device has a connected network. Shows nothing; callers decide what to tell the
     * user.
     */
    public static boolean CheckInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network at all, and that case answers
        // false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when no token expiry was ever set, when LogOut cleared it, or when it has passed.
     * Shows nothing; callers decide whether to open the passcode screen.
     */
    public static boolean CheckIfTokenHasExpired(Context context) {
        CurrentUserDetails user = CurrentUserDetails.getInstance();
        return user.TokenExpirationDate == null || user.TokenHasExpired();
    }

    /**
     * A message with a single OK button that just closes it. The context must be an activity.
     */
    public static void DisplayAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * A short centered toast; any context will do.
     */
    public static void DisplayMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Gravity.CENTER with zero offsets puts the toast in the middle of the screen instead of
        // at its default place near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Fills Globals.AppVersion and AppVersionCode from the manifest's versionName and versionCode.
     * If the package lookup fails, the stack trace is printed and both keep their values.
     */
    public static void InitAppVersion(Activity activity, PackageManager packageManager) {
        try {
            PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), 0);
            Globals g = Globals.getInstance();
            g.AppVersion = info.versionName;
            g.AppVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a ServiceHandler reply: its outcome texts (the result_* and unknown_host strings, and
     * ServiceHandler.UNAUTHORIZED for HTTP 401) map to their results, and any other text is a
     * body the server sent, so OK.
     */
    public static Enums.HttpResponseResult getHttpResponseStatus(String response, Context context) {
        // These resource texts must stay equal to ServiceHandler's UNKNOWN_HOST, RESULT_403 and
        // RESULT_FAILED. If one differs, that outcome reads as OK and its text is taken as a
        // server body.
        if (response.equals(context.getString(R.string.result_failed)))
            return Enums.HttpResponseResult.FAILED;
        else if (response.equals(context.getString(R.string.unknown_host)))
            return Enums.HttpResponseResult.UNKNOWN_HOST;
        else if (response.equals(context.getString(R.string.result_403)))
            return Enums.HttpResponseResult.RESULT_403;
        else if (response.equals(ServiceHandler.UNAUTHORIZED))
            return Enums.HttpResponseResult.UNAUTHORIZED;
        else
            return Enums.HttpResponseResult.OK;
    }

    /**
     * Tells the user why a call did not succeed, in the words LoginPassCodeActivity uses for the
     * same outcomes.
     */
    public static void displayHttpErrorMessage(Enums.HttpResponseResult result, Activity activity) {
        int message;
        switch (result) {
            case UNKNOWN_HOST:
                message = R.string.web_site_unreachable;
                break;
            case RESULT_403:
                message = R.string.website_unavailable;
                break;
            case UNAUTHORIZED:
                message = R.string.session_expired;
                break;
            // FAILED lands here, and so would OK if passed, showing the general website error.
            default:
                message = R.string.website_error;
                break;
        }
        DisplayAlertDialog(activity, activity.getString(message));
    }

    /**
     * The server answers a record the token no longer covers with the text "Unauthorized" in
     * place of its data. For such a record the session-expired toast shows and the passcode
     * screen opens, as for an HTTP 401. Safe to call from a background thread.
     */
    public static void CheckAuthorization(final Activity activity, String value) {
        // Calling equals on the constant makes a null value answer false instead of throwing.
        if (ServiceHandler.UNAUTHORIZED.equals(value)) {
            // The toast and the activity start must run on the main thread. The caller returns at
            // once, without waiting for them.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayMessage(activity, activity.getString(R.string.session_expired));
                    activity.startActivity(new Intent(activity, LoginPassCodeActivity.class));
                }
            });
        }
    }

    /**
     * Forgets the stored user: the encrypted credentials file, every "SurgiAppPrefs" value and the
     * signed-in details. Then the full login screen opens as a new task and the activity finishes.
     */
    public static void deleteUserInfoAndShowLoginScreen(Activity activity) {
        activity.deleteFile(Globals.getInstance().DataFileName);
        activity.getSharedPreferences(CurrentUserDetails.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit();

        CurrentUserDetails user = CurrentUserDetails.getInstance();
        // The in-memory singleton outlives activities, so it is reset here as well as on disk;
        // otherwise later screens would still see a signed-in user.
        user.isLoggedIn = false;
        user.UserId = 0;
        user.Username = null;
        user.Password = null;
        user.Role = null;
        user.ClientId = null;
        user.TokenKey = null;
        user.TokenExpirationDate = null;

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every screen of the old task, so Back cannot
        // return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The rule of LoginActivity: a ".demo", ".test" or ".locl" marker chooses the server, ".demo"
     * first when more than one appears, and the marker is cut when it ends the name; no marker
     * chooses production. For example "ann.locl" sets the local URL and returns "ann".
     */
    public static String getUsernameAndBaseURL(String username) {
        Globals g = Globals.getInstance();
        // For example, "bob.test.demo" chooses DEMO and returns "bob.test", since only a marker at
        // the end is cut. "ann.demo.x" chooses DEMO and comes back unchanged.
        if (username.contains(".demo") || username.contains(".test") || username.contains(".locl")) {
            if (username.contains(".demo"))
                g.setBaseUrl(Globals.BaseUrlType.DEMO);
            else if (username.contains(".test"))
                g.setBaseUrl(Globals.BaseUrlType.TEST);
            else
                g.setBaseUrl(Globals.BaseUrlType.LOCAL);
            username = username.replaceAll("\\.(demo|test|locl)$", "");
        } else {
            g.setBaseUrl(Globals.BaseUrlType.PRODUCTION);
        }
        return username;
    }
}
