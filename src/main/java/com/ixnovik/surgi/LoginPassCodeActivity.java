/*
 * Unlocks a saved account with a PIN and then signs in to the server. A login starts when Enter is
 * pressed in the PIN field or the login button is tapped. The encrypted credentials file is read
 * and decrypted with the PIN on a background CryptoTask, and the result is parsed as XML into the
 * username, password and role fields. If a username and password were found, a UserLoginTask posts
 * them for a token and opens MainActivity on success. Wrong PINs are counted in shared
 * preferences, and several dialogs lead to wiping the user's data.
 */
package com.ixnovik.surgi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovik.surgiapp.Encryptor;
import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginPassCodeActivity extends Activity {

    /**
     * Read by DoLogin for the PIN entered by the user; assigned and given focus in onCreate.
     */
    EditText _editTextPasscode;

    /**
     * Holds this activity so that the anonymous listeners and the nested tasks can pass it where a
     * context is needed, since inside them "this" is the listener or task.
     */
    private LoginPassCodeActivity _loginPassCodeActivity;
    /**
     * Set by ParseXML from the decrypted text and later sent by UserLoginTask; attemptLogin runs
     * only when both this and the password are non-null.
     */
    private String _username;
    private String _password;
    /**
     * Parsed alongside the credentials but not sent to the server; it is only handed to
     * CurrentUserDetails after a successful login.
     */
    private String _role;

    /**
     * Non-null while a server login is running, which lets attemptLogin ignore repeated taps; it
     * is cleared in onPostExecute and onCancelled.
     */
    private UserLoginTask mAuthTask = null;

    // Progress Dialog
    private ProgressDialog _pDialog;

    // UI references.
    private View mLoginFormView;
    /**
     * The status view fades in while the form view fades out in showProgress, so only one of them
     * ends up visible.
     */
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    private static final int MAX_BAD_PIN_TRIES = 10;
    /**
     * In-memory copy of the "wrongPinAttempts" preference, so the count survives the activity
     * being closed and reopened.
     */
    private int _wrongPinAttemptsCount;

    /**
     * Marker text for a failed decryption; CryptoTask passes it to updateUi whenever the
     * decryption throws, and a decrypted result equal to it is treated the same way.
     */
    private static final String BAD_PIN = "BAD_PIN";
    private static final String TAG = LoginPassCodeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _loginPassCodeActivity = this;
        // Loaded before any login can start, so a count left over from an earlier session carries
        // on towards the limit.
        _wrongPinAttemptsCount = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE).getInt("wrongPinAttempts", 0);
        setContentView(R.layout.activity_login_pass_code);

        // Set up the login form.
        mLoginFormView = findViewById(R.id.login_passcode_form);
        mLoginStatusView = findViewById(R.id.login_passcode_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_passcode_status_message);

        EditText editTextUsername = (EditText) findViewById(R.id.txtLoginPasscodeUsername);

        // show the username
        SharedPreferences settings = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
        String username = settings.getString("username", "");

        // only show the first three characters
        editTextUsername.setText(username.substring(0, Math.min(3, username.length())) + "...");

        // focus on passcode edit text. When the user selects a text field, system software displays the corresponding
        // input method (that is, soft keyboard) for that field. However, the software do this only when one of the layout's focusable text controls has focus.
        _editTextPasscode = (EditText) findViewById(R.id.editTextPasscode);
        _editTextPasscode.requestFocus();

        _editTextPasscode = (EditText) findViewById(R.id.editTextPasscode);
        // Only the key-down of Enter is consumed and starts a login; every other key returns false
        // so the EditText still handles it as normal typing.
        _editTextPasscode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button, attempt to log in.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    DoLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btnLoginWithPassCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoLogin();
            }
        });

        findViewById(R.id.btnLoginPasscodeChangeUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUser();
            }
        });

        findViewById(R.id.btnLoginPasscodeResetPin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPin();
            }
        });

        Button btnAbout = (Button)findViewById(R.id.buttonLoginAboutPasscode);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebPage("About");
            }
        });

        Button btnFeedback = (Button)findViewById(R.id.buttonLoginFeedbackPasscode);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * Builds a send intent with the message/rfc822 type, so the chooser offers email apps, with
     * the recipient and subject filled in.
     */
    private void sendFeedback(){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "SurgiApp Feedback");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showWebPage(String type) {

        // The page type and the name of this screen travel as extras so WebPageActivity knows what
        // to show and where it was opened from.
        Intent intent = new Intent(this, WebPageActivity.class);

        // pass type to the web page activity
        intent.putExtra("Type", type);
        intent.putExtra("ParentActivity", "LoginPassCodeActivity");
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; only OK wipes the user data, and Cancel just closes the dialog.
     */
    private void changeUser() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_change_user)
                .setTitle(R.string.dialog_change_user_title);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete all user's info and return to log in screen
                Utils.deleteUserInfoAndShowLoginScreen(_loginPassCodeActivity);
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Behaves the same as changeUser, differing only in the message and title, because a forgotten
     * PIN can only be recovered by wiping the account and logging in again.
     */
    private void resetPin() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_reset_pin)
                .setTitle(R.string.dialog_reset_pin_title);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete all user's info and return to log in screen
                Utils.deleteUserInfoAndShowLoginScreen(_loginPassCodeActivity);
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reached once the wrong-PIN count passes the limit; it has only an OK button, which wipes the
     * user data and returns to the login screen.
     */
    private void maxBadPinCountExceeded() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.max_pin_attempts_exceeded)
                .setTitle(R.string.max_pin_attempts_exceeded_title);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Delete all user's info and return to log in screen
                Utils.deleteUserInfoAndShowLoginScreen(_loginPassCodeActivity);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Informational only; the OK button has no listener, so the user stays on this screen and can
     * try again.
     */
    private void showBadPinDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(_loginPassCodeActivity);

        builder.setMessage(R.string.incorrect_pin)
                .setTitle(R.string.incorrect_pin_title);

        builder.setPositiveButton("OK",  null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on the UI thread and returns at once, because the decryption and any later server login
     * continue in background tasks.
     */
    public void DoLogin() {
        // check if username and password file exist. The reason is we use these files to decrypt the passcode
        // We will not allow the user to proceed unless we can decrypt the passcode

        String passcode = _editTextPasscode.getText().toString();

        if (passcode.length() == 0) {
            Utils.DisplayMessage(getApplicationContext(), getString(R.string.pinMissing));
        }
        else {

            // An empty result covers a missing file, a read error and an empty file, and all three
            // are reported as a failed login without trying the PIN.
            String ciphertext = ReadLoginInfoFromFile();
            if (!ciphertext.isEmpty()) {
                DecryptPasscode(ciphertext, passcode);
            }
            else {
                Utils.DisplayMessage(getApplicationContext(), getString(R.string.login_failed));
            }
        }
    }

    /**
     * Called from updateUi only after the credentials have been decrypted and parsed into the
     * fields that UserLoginTask reads.
     */
    public void attemptLogin() {

        if (mAuthTask != null) {
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
        showProgress(true);
        // Locks rotation so the activity is not recreated while the task holds a reference to it;
        // onPostExecute unlocks it by setting the full sensor mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        mAuthTask = new UserLoginTask(this);
        mAuthTask.execute((Void) null);
    }

    /**
     * Returns the file's lines joined with no separator between them, or an empty string if the
     * file cannot be opened or read, since both exceptions are swallowed.
     */
    public String ReadLoginInfoFromFile() {

        String ret = "";

        try {

            // Opens the file by name from this app's private storage, using the name stored in the
            // credentials_file string resource.
            InputStream inputStream = openFileInput (getString(R.string.credentials_file));

            if ( inputStream != null ) {

                InputStreamReader inputStreamReader = new InputStreamReader ( inputStream );
                BufferedReader bufferedReader = new BufferedReader ( inputStreamReader );

                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }

        return ret;
    }

    /**
     * Combines doCrypto and updateUi: Encryptor.decrypt runs in the background with the PIN as the
     * key, and the plaintext or BAD_PIN comes back on the UI thread.
     */
    private void DecryptPasscode(final String ciphertext, final String passcode) {

        new CryptoTask() {

            @Override
            protected String doCrypto() {
                Encryptor encryptor = new Encryptor();

                return encryptor.decrypt(ciphertext, passcode);
            }

            @Override
            protected void updateUi(String plaintext){

                // Any decryption exception arrives here as BAD_PIN, so a corrupt file counts as a
                // wrong PIN just as a mistyped one does.
                if ( plaintext.equals(BAD_PIN)) {
                    _wrongPinAttemptsCount++;
                    // commit writes the preference synchronously, so the new count is stored
                    // before any dialog appears.
                    getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE).edit().putInt("wrongPinAttempts", _wrongPinAttemptsCount).commit();

                    // The check is strictly greater, so attempts 1 to 10 each show the incorrect
                    // PIN dialog and the 11th shows the lockout dialog. The counter is kept in the
                    // preferences, so a rotation or a reopened screen goes on counting; a right PIN
                    // sets it back to zero and the wipe clears it.
                    if (_wrongPinAttemptsCount > MAX_BAD_PIN_TRIES) {
                        maxBadPinCountExceeded();
                    }
                    else {
                        showBadPinDialog();
                    }
                    return;
                }
                // Removing the key makes the next getInt fall back to its default of 0, so the
                // count starts over after a right PIN.
                getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE).edit().remove("wrongPinAttempts").commit();

                ParseXML(plaintext);

                // If the decrypted XML lacked either value, nothing more happens and no message is
                // shown.
                if (_username != null && _password != null) {

                    attemptLogin();
                }
            }


        }.execute();
    }

    /**
     * Walks the pull-parser events and keeps the most recent start-tag name, then stores each text
     * event in the username, password or role field according to that tag. Text under any other
     * tag is ignored, and a parse error from next() stops the loop with whatever was stored so
     * far.
     */
    private void ParseXML(String data) {

        XmlPullParserFactory xmlFactoryObject = null;
        try {
            xmlFactoryObject = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        XmlPullParser pullParser = null;
        try {
            pullParser = xmlFactoryObject.newPullParser();
            pullParser.setInput(new StringReader(data));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        int eventType = 0;
        try {
            eventType = pullParser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        String currentTag = null;
        // For example, "<username>ann</username>" gives START_TAG with currentTag set to
        // "username", then TEXT with _username set to "ann", then END_TAG.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_DOCUMENT) {
                System.out.println("Start document");
            } else if(eventType == XmlPullParser.START_TAG) {
                System.out.println("Start tag "+pullParser.getName());
                currentTag = pullParser.getName();
            } else if(eventType == XmlPullParser.END_TAG) {
                System.out.println("End tag "+pullParser.getName());
            } else if(eventType == XmlPullParser.TEXT) {

                String value = pullParser.getText();

                if (currentTag.equals("username")) {
                    _username = value;
                }
                else if (currentTag.equals("pw")) {
                    _password = value;
                }
                else if (currentTag.equals("role")) {
                    _role = value;
                }
            }
            try {
                eventType = pullParser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // Breaking out here stops the loop, because otherwise eventType would never change
                // and it would run forever.
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made VISIBLE before they are animated, so the fade can be seen. The
            // view fading out is set to GONE when its animation ends, so it stops taking up layout
            // space.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // The fallback gives the same end state without animation: exactly one of the status
            // and form views is visible.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_pass_code, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the two items handled here; any other item is passed to the superclass,
        // whose result is returned.
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_about:

                showWebPage("About");

                break;

            case R.id.action_terms_of_use:

                showWebPage("TermsOfUse");

                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * A reusable two-step background job. Subclasses do the work in doCrypto on a worker thread
     * and get the outcome in updateUi on the UI thread.
     */
    abstract class CryptoTask extends AsyncTask<Void, Void, String> {
        int attemptsCount;
        /**
         * Set on the worker thread and read in onPostExecute; AsyncTask makes it visible across
         * that thread switch.
         */
        Exception error;

        @Override
        protected void onPreExecute() {
            // Turns on the window's indeterminate progress spinner in the title bar while the
            // decryption runs; onPostExecute turns it off.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            String plaintext = null;

            try {
                // The catch covers every exception, so a failed decryption never crashes the task
                // and is always reported later.
                plaintext = doCrypto();
            } catch (Exception e) {
                error = e;
            }

            return plaintext;
        }

        @Override
        protected void onPostExecute(String result) {

            setProgressBarIndeterminateVisibility(false);

            // A stored error takes priority over the result, which is null in that case, and is
            // reported to updateUi as BAD_PIN.
            if ( error != null) {
                updateUi(BAD_PIN);
            }
            else {
                updateUi(result);
            }
        }

        protected abstract String doCrypto();

        protected abstract void updateUi(String plaintext);

    }

    /**
     * Requests a token from the server with the decrypted credentials. On success it fills the
     * CurrentUserDetails and Globals singletons in the background; onPostExecute then opens
     * MainActivity or shows an error chosen by _errorMessage.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        public LoginPassCodeActivity _activity;
        /**
         * Set on every path where doInBackground returns false; onPostExecute compares it with
         * string resources to decide which message to show.
         */
        String _errorMessage;
        Enums.HttpResponseResult responseResult;

        public UserLoginTask(LoginPassCodeActivity activity) {
            _activity = activity;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Showing progress dialog
            _pDialog = new ProgressDialog(_loginPassCodeActivity);
            _pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss the dialog with Back while the request is
            // running; onPostExecute dismisses it.
            _pDialog.setCancelable(false);
            _pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Globals globals = Globals.getInstance();

            SharedPreferences settings = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
            // The server address comes from preferences saved earlier; it is copied into Globals
            // so the URL below is built from it.
            String baseUrl = settings.getString("baseUrl", "");

            globals.setBaseUrl(baseUrl);

            // Fills globals.AppVersion and AppVersionCode, which are sent as the Version and
            // VersionCode parameters below.
            Utils.InitAppVersion(_activity, getPackageManager());

            // Building Parameters
            String urlPost = globals.BaseUrl + "Token/Post";

            ServiceHandler serviceHandler = new ServiceHandler();

            // Building post parameters
            // key and value pair
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("Username", _username));
            nameValuePair.add(new BasicNameValuePair("Password", _password));
            nameValuePair.add(new BasicNameValuePair("Version", globals.AppVersion));
            nameValuePair.add(new BasicNameValuePair("VersionCode", Integer.toString(globals.AppVersionCode)));
            nameValuePair.add(new BasicNameValuePair("Source", "ANDROID")); // Source

            // 2 = POST
            String jsonStr = serviceHandler.makeServiceCall(urlPost, ServiceHandler.POST, nameValuePair);

            // check the response status
            responseResult = Utils.getHttpResponseStatus(jsonStr, _loginPassCodeActivity);

            // Network and HTTP failures are sorted out here, before any JSON parsing, and each
            // maps to its own message key.
            if (responseResult == Enums.HttpResponseResult.UNKNOWN_HOST) {

                // bad connection
                _errorMessage = getString(R.string.unknown_host);
                return false;
            }
            else if (responseResult == Enums.HttpResponseResult.RESULT_403) {

                _errorMessage = getString(R.string.website_unavailable);
                return false;
            }
            else if (responseResult == Enums.HttpResponseResult.FAILED) {

                _errorMessage = getString(R.string.website_error);
                return false;
            }

            JSONObject jsonObj = null;

            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                _errorMessage = getString(R.string.website_error);
                return false;
            }

            String key = null;
            String userId = null;

            try {
                key = jsonObj.getString("Key");

                // The server reports these failures through fixed values in the Key field rather
                // than through an HTTP error, so the key is compared with the same string
                // resources before it is used as a token.
                if(key.equals(getString(R.string.user_not_found))) {

                    _errorMessage = getString(R.string.user_not_found);
                    return false;
                }
                else if(key.equals(getString(R.string.old_version))) {
                    _errorMessage = getString(R.string.old_version);
                    return false;
                }

                // The value is discarded, but getString throws a JSONException when the field is
                // missing, so a reply without it is rejected as a website error.
                jsonObj.getString("ExpirationDate");
                userId = jsonObj.getString("UserId");
            } catch (JSONException e) {
                e.printStackTrace();
                _errorMessage = getString(R.string.website_error);
                return false;
            }

            // The current user details are written only after every field was read, so a failed
            // reply leaves them unchanged.
            CurrentUserDetails.getInstance().SetTokenExpiration();
            CurrentUserDetails.getInstance().TokenKey = key;
            CurrentUserDetails.getInstance().UserId = Integer.parseInt(userId);
            CurrentUserDetails.getInstance().Username = _username;
            CurrentUserDetails.getInstance().setRole(_role);

            // get client id
            String clientId = settings.getString("clientId", "");
            CurrentUserDetails.getInstance().ClientId = clientId;

            // initialize filters and hashes used for procedures search
            Globals.getInstance().InitFilters(getApplicationContext());
            // The filter, hash and database setup runs here on the worker thread, so this work
            // happens before MainActivity is started.
            Globals.getInstance().InitHashes(getApplicationContext());
            Globals.getInstance().InitFilterHashes(getApplicationContext());

            // init procedures database
            Globals.getInstance().InitProceduresDatabase(getApplicationContext());

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            mAuthTask = null;
            // Runs for both success and failure, bringing the form back in place of the progress
            // view.
            showProgress(false);

            // Dismiss the progress dialog
            if (_pDialog.isShowing())
                _pDialog.dismiss();

            if (success) {

                Intent intent = new Intent(LoginPassCodeActivity.this, MainActivity.class);
                startActivity(intent);

            } else if(_errorMessage.equals(getString(R.string.old_version))) {
                Utils.DisplayAlertDialog(_activity, getString(R.string.old_version_installed));
            }
            else if(_errorMessage.equals(getString(R.string.unknown_host))) {
                Utils.DisplayAlertDialog(_activity, getString(R.string.web_site_unreachable));
            }
            else if (_errorMessage.equals(getString(R.string.website_unavailable))){
                Utils.DisplayAlertDialog(_activity, getString(R.string.website_unavailable));
            }
            else {

                Utils.DisplayMessage(getApplicationContext(), getString(R.string.login_failed_incorrect_user_password));
            }

            // Undoes the orientation lock that attemptLogin set before the task started.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        @Override
        protected void onCancelled() {
            // Clearing the task lets attemptLogin start a new one after a cancellation.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
