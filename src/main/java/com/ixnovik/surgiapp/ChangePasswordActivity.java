/*
 * Android screen that changes the signed-in user's password in two stages chosen by _mode, using
 * the same two text fields and button for both. In Username mode the fields hold the current
 * username and password. validate() checks the username against CurrentUserDetails, and
 * ChangePasswordLoginTask posts both values to InitialLogin/Post. On success,
 * changeScreenToPasswordMode turns the fields into new-password and confirmation inputs. In
 * Password mode validatePasswords checks the rules and the match, then ChangePasswordTask posts to
 * UpdateUser/Post. A body of exactly "OK" in quotes clears the stored user and opens the login
 * screen; each task's field blocks a second run while it is non-null, and showProgress swaps form
 * and spinner around each request.
 */
package com.ixnovik.surgiapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.R;
import com.ixnovik.surgi.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

    /**
     * Selects what the shared button, the editor action and the focus listener do. It starts as
     * Username, and only changeScreenToPasswordMode sets Password; nothing sets it back.
     */
    public enum Mode
    {
        Username,
        Password
    }

    // UI references.
    private EditText _editTextUsername;
    private EditText _editTextPassword;
    private View _viewLoginForm;
    private View _viewLoginStatus;
    private TextView _viewLoginStatusMessage;
    /**
     * Non-null while the credential check runs, so attemptLogin returns early; onPostExecute and
     * onCancelled reset it to null.
     */
    private ChangePasswordLoginTask _authTaskLogin = null;
    /**
     * Non-null while the update request runs, guarding doChangePassword the same way.
     */
    private ChangePasswordTask _authTaskChangePassword = null;
    /**
     * Captured on the UI thread before a task starts and read by that task on its worker thread;
     * ChangePasswordLoginTask also rewrites _username through Utils.getUsernameAndBaseURL.
     */
    private String _username;
    private String _password;
    private Mode _mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Set up the login form.
        _editTextUsername = (EditText) findViewById(R.id.editTextChangePasswordUsername);
        _editTextUsername.requestFocus();

        _editTextPassword = (EditText) findViewById(R.id.editTextChangePasswordPassword);

        _viewLoginForm = findViewById(R.id.change_password_form);
        _viewLoginStatus = findViewById(R.id.login_status);
        _viewLoginStatusMessage = (TextView) findViewById(R.id.login_status_message);

        _mode = Mode.Username;

        // Once the fields hold the new password, leaving the first field checks it at once and
        // shows any rule failures in a dialog; in Username mode losing focus does nothing.
        _editTextUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (! b) {
                    if (_mode == Mode.Password)
                        validatePassword();
                }
            }
        });

        _editTextPassword
                .setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int id,
                                                          KeyEvent keyEvent) {
                                // In Username mode the keyboard action on the second field goes
                                // straight to attemptLogin without running validate() first; in
                                // Password mode it does what the button does.
                                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                                    if (_mode == Mode.Password)
                                        validateAndChangePassword();
                                    else
                                        attemptLogin();
                                    return true;
                                }
                                return false;
                            }
                        });

        // One button drives both stages: it starts the credential check in Username mode and,
        // after changeScreenToPasswordMode relabels it Finish, the password update.
        Button btnChangePassword = (Button)findViewById(R.id.btnChangePasswordNext);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mode == Mode.Username)
                    validateAndLogin();
                else
                    validateAndChangePassword();
            }
        });
    }

    private void validateAndLogin()
    {
        if (validate()) {
            attemptLogin();
        }
    }

    /**
     * Returns true only when there is a connection, both fields are non-empty and the normalized
     * username equals CurrentUserDetails.Username. Without a connection it returns false and shows
     * nothing itself. The username is tested first, so if both fields are empty only the username
     * field gets the error and focus.
     */
    private boolean validate()
    {
        boolean isValid = false;

        // Check for a valid username, if the user entered one.
        if (Utils.CheckInternetConnection(this))
        {
            // Looks up the same views already held in _editTextUsername and _editTextPassword.
            EditText txtUsername = (EditText) findViewById(R.id.editTextChangePasswordUsername);
            EditText txtPassword = (EditText) findViewById(R.id.editTextChangePasswordPassword);

            txtUsername.setError(null);
            txtPassword.setError(null);

            String username = txtUsername.getText().toString();
            String password = txtPassword.getText().toString();

            if (TextUtils.isEmpty(username))
            {
                txtUsername.setError(getString(R.string.error_field_required));
                txtUsername.requestFocus();
            }
            else if (TextUtils.isEmpty(password))
            {
                txtPassword.setError(getString(R.string.error_field_required));
                txtPassword.requestFocus();
            }
            else
            {
                username = Utils.getUsernameAndBaseURL(username);
                CurrentUserDetails user = CurrentUserDetails.getInstance();
                // Only the username is compared locally; whether the password is correct is left
                // to the server call in ChangePasswordLoginTask.
                if (! username.equals(user.Username))
                {
                    Toast toast = Toast.makeText(this, getString(R.string.username_incorrect), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
                    txtUsername.requestFocus();
                }
                else
                {
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    /**
     * Both fields are cleared because validatePassword and validatePasswords read the new password
     * from them, and the old username and password would otherwise be taken as the new values.
     * _mode is set last, which switches the button, the editor action and the focus listener to
     * the new stage.
     */
    private void changeScreenToPasswordMode()
    {
        EditText txtUsername = (EditText) findViewById(R.id.editTextChangePasswordUsername);
        txtUsername.setText("");
        txtUsername.setHint("Enter new password");
        // Only the first field's input type changes here; the second keeps whatever type the
        // layout gives it.
        txtUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        EditText txtPassword = (EditText) findViewById(R.id.editTextChangePasswordPassword);
        txtPassword.setText("");
        txtPassword.setHint("Confirm password");

        Button btnNext = (Button)findViewById(R.id.btnChangePasswordNext);
        btnNext.setText("Finish");

        _mode = Mode.Password;

    }

    /**
     * Reads the new password from the first field and checks every rule rather than stopping at
     * the first failure, so the dialog lists all failures at once. For example, "abc" fails
     * length, special character and digit, giving three lines, while "abcdefg1!" passes all four
     * checks.
     */
    private boolean validatePassword()
    {
        String password = _editTextUsername.getText().toString();

        boolean isValid = true;
        StringBuilder sb = new StringBuilder();

        if (password.length() < 8)
        {
            sb.append("Length must be at least 8 characters\n");
            isValid = false;
        }

        // True when every character is an ASCII letter or digit, including the empty string. Any
        // other character, such as a space, counts as special, not only those named in the
        // message.
        boolean noSpecialCharacters = password.matches("[a-zA-Z0-9]*");
        if (noSpecialCharacters) {
            sb.append("Must contain a special character (@#$%*()+_:?.,![])\n");
            isValid = false;
        }

        // Check for digit
        boolean hasDigit = password.matches(".*\\d+.*");
        if (! hasDigit) {
            sb.append("Must contain a digit\n");
            isValid = false;
        }

        // Check for letter
        boolean hasLetter = password.matches(".*[a-zA-Z]+.*");
        if (! hasLetter) {
            sb.append("Must contain a letter\n");
            isValid = false;
        }

        if (! isValid)
        {
            Utils.DisplayAlertDialog(this, sb.toString());
        }

        return isValid;
    }

    private void validateAndChangePassword()
    {
        if (validatePasswords()) {
            doChangePassword();
        }
    }

    /**
     * The rules are checked before equality, so a mismatch toast appears only once the first field
     * passes; rule failures show the dialog from validatePassword instead.
     */
    private boolean validatePasswords()
    {
        boolean isValid = false;

        if (validatePassword())
        {
            EditText txtUsername = (EditText) findViewById(R.id.editTextChangePasswordUsername);
            EditText txtPassword = (EditText) findViewById(R.id.editTextChangePasswordPassword);

            String password1 = txtUsername.getText().toString();
            String password2 = txtPassword.getText().toString();

            if (! password2.equals(password1))
            {
                Toast toast = Toast.makeText(this, getString(R.string.password_dont_match), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
            }
            else
            {
                isValid = true;
            }

        }

        return isValid;
    }

    /**
     * The username comes from CurrentUserDetails because the first field now holds the new
     * password. _password is taken from the confirmation field, which equals the first field after
     * validatePasswords.
     */
    private void doChangePassword()
    {
        if (_authTaskChangePassword != null)
            return;

        // Reset errors.
        _editTextUsername.setError(null);
        _editTextPassword.setError(null);

        CurrentUserDetails currentUserDetails = CurrentUserDetails.getInstance();
        _username = currentUserDetails.Username;
        _password = _editTextPassword.getText().toString();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the progress view replaces the form.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        _viewLoginStatusMessage.setText(R.string.please_wait);
        showProgress(true);
        _authTaskChangePassword = new ChangePasswordTask(this);
        _authTaskChangePassword.execute((Void) null);

    }

    /**
     * The editor action in Username mode reaches this method without validate(), so the captured
     * values may be empty or not yet normalized; the task applies Utils.getUsernameAndBaseURL
     * itself.
     */
    private void attemptLogin() {
        if (_authTaskLogin != null) {
            return;
        }

        // Reset errors.
        _editTextUsername.setError(null);
        _editTextPassword.setError(null);

        // Store values at the time of the login attempt.
        _username = _editTextUsername.getText().toString();
        _password = _editTextPassword.getText().toString();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        _viewLoginStatusMessage.setText(R.string.please_wait);
        showProgress(true);
        _authTaskLogin = new ChangePasswordLoginTask(this);
        _authTaskLogin.execute((Void) null);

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
            // The fade duration is the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading so the incoming one can be seen; each end
            // listener then hides whichever faded out. With show true, the status fades from 0 to
            // 1, and the form fades from 1 to 0 and ends GONE.
            _viewLoginStatus.setVisibility(View.VISIBLE);
            _viewLoginStatus.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _viewLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            _viewLoginForm.setVisibility(View.VISIBLE);
            _viewLoginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _viewLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            _viewLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            _viewLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous task that checks the user's current
     * credentials before the password can be changed.
     */
    public class ChangePasswordLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept so dialogs in onPostExecute have a context.
         */
        public ChangePasswordActivity _activity;
        /**
         * Set only on a failed result; onPostExecute compares it with string resources to pick the
         * message.
         */
        String _error;

        public ChangePasswordLoginTask(ChangePasswordActivity activity)
        {
            _activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread. It posts the credentials with app version, version code,
            // source, device model and OS release. It returns false when the body reports the site
            // unavailable, is not JSON, lacks Token, or has Token "UserNotFound" or the
            // old_version text; any other token counts as success.
            Globals globals = Globals.getInstance();

            // Updates the activity's field from the worker thread, so ChangePasswordTask later
            // sees the normalized form only if this step ran.
            _username = Utils.getUsernameAndBaseURL(_username);

            String URL = globals.BaseUrl + "InitialLogin/Post";

            ServiceHandler sh = new ServiceHandler();

            // 2 is only the starting capacity; the list grows to seven pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username",_username));
            nameValuePairs.add(new BasicNameValuePair("password",_password));
            nameValuePairs.add(new BasicNameValuePair("version",globals.AppVersion));
            nameValuePairs.add(new BasicNameValuePair("versionCode",Integer.toString(globals.AppVersionCode)));
            nameValuePairs.add(new BasicNameValuePair("source","ANDROID"));

            String model = Devices.getDeviceName();
            nameValuePairs.add(new BasicNameValuePair("model",model));

            nameValuePairs.add(new BasicNameValuePair("sysVersion",android.os.Build.VERSION.RELEASE));

            String jsonStr = sh.makeServiceCall(URL, ServiceHandler.POST, nameValuePairs);

            // Tested before parsing because that response is not JSON and would otherwise fall
            // into the unreachable branch.
            boolean webSiteUnavailable = jsonStr.indexOf("Web Site - Unavailable") >= 0;

            if (webSiteUnavailable) {
                _error = getString(R.string.website_unavailable);
                return false;
            } else {

                JSONObject userJSON;
                try {
                    userJSON = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    _error = getString(R.string.web_site_unreachable);
                    return false;
                }

                try {
                    String token = userJSON.getString("Token");
                    if (token.equals("UserNotFound")) {
                        _error = "UserNotFound";
                        return false;
                    }
                    else if (token.equals(getString(R.string.old_version)))
                    {
                        _error = getString(R.string.old_version);
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    _error = getString(R.string.web_site_unreachable);
                    return false;
                }

                // The token's value is not stored; reaching here only unlocks the password stage.
                return true;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference first lets a later attempt start again.
            _authTaskLogin = null;
            showProgress(false);

            if (success) {
                changeScreenToPasswordMode();
            } else {
                // "UserNotFound" is reported as a wrong password on the second field, which still
                // holds the current password at this point.
                if (_error.equals("UserNotFound"))
                {
                    _editTextPassword.setError(getString(R.string.error_incorrect_password));
                    _editTextPassword.requestFocus();
                }
                else if (_error.equals(getString(R.string.old_version))) {
                    Utils.DisplayAlertDialog(_activity, getString(R.string.old_version_installed));
                }
                else if (_error.equals(getString(R.string.website_unavailable))) {
                    Utils.DisplayAlertDialog(_activity, getString(R.string.website_unavailable));
                }
                else {
                    // Covers web_site_unreachable and any other error text.
                    Utils.DisplayAlertDialog(ChangePasswordActivity.this, getString(R.string.web_site_unreachable));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard and restores the form, just as onPostExecute does.
            _authTaskLogin = null;
            showProgress(false);
        }
    }

    /**
     * Posts the stored token, the username and the new password to UpdateUser/Post. Success
     * requires a body of exactly "OK" in quotes; then it shows a toast and calls
     * Utils.deleteUserInfoAndShowLoginScreen. _error is set for an unavailable site, but
     * onPostExecute shows the same password_not_changed dialog for every failure.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        public ChangePasswordActivity _activity;
        String _error;

        public ChangePasswordTask(ChangePasswordActivity activity)
        {
            _activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Globals globals = Globals.getInstance();

            String URL = globals.BaseUrl + "UpdateUser/Post";

            ServiceHandler sh = new ServiceHandler();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            CurrentUserDetails user = CurrentUserDetails.getInstance();

            nameValuePairs.add(new BasicNameValuePair("token", user.TokenKey));
            nameValuePairs.add(new BasicNameValuePair("username",_username));
            nameValuePairs.add(new BasicNameValuePair("password",_password));

            String jsonStr = sh.makeServiceCall(URL, ServiceHandler.POST, nameValuePairs);

            boolean webSiteUnavailable = jsonStr.indexOf("Web Site - Unavailable") >= 0;

            if (webSiteUnavailable) {
                _error = getString(R.string.website_unavailable);
                return false;
            } else {

                // The quotes are part of the body, since the server returns OK as a JSON string
                // literal; any other body, including a bare OK, counts as failure.
                if (jsonStr.equals("\"OK\""))
                    return true;
                else
                    return false;

            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before any UI work so a failed update can be retried from the same screen.
            _authTaskChangePassword = null;
            showProgress(false);

            if (success) {
                Toast toast = Toast.makeText(_activity, getString(R.string.password_changed), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
                // After a successful change the stored user details are removed and the login
                // screen is shown.
                Utils.deleteUserInfoAndShowLoginScreen(_activity);
            } else {
                Utils.DisplayAlertDialog(_activity, getString(R.string.password_not_changed));
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard and restores the form when the task is cancelled.
            _authTaskChangePassword = null;
            showProgress(false);
        }
    }


}
