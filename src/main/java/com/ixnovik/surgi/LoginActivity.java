/*
 * Signs a user in by posting the entered credentials, app version and device details to the
 * server's InitialLogin endpoint on a background task. onCreate sets up the form and records the
 * app version in Globals. If the data file named by Globals already exists in app storage, it
 * opens the passcode screen. attemptLogin checks connectivity and both fields, swaps the form for
 * a progress view and starts UserLoginTask; only one task may run at a time, tracked by _authTask.
 * On a valid reply the task fills CurrentUserDetails, saves user settings and reinitialises the
 * Globals filters, hashes and procedures database. onPostExecute then opens the passcode reset
 * screen or shows the matching error.
 */
package com.ixnovik.surgi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnovik.surgiapp.Devices;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.UserFilters;
import com.ixnovik.surgiapp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Non-null while a login is running; attemptLogin returns at once in that state, and the task
	 * clears it when it ends or is cancelled.
	 */
	private UserLoginTask _authTask = null;
	
	// Values for username and password at the time of the login attempt.
	private String _username;
	/**
	 * Read later by UserLoginTask on its background thread, where _username may lose its server
	 * marker.
	 */
	private String _password;

	// UI references.
	private EditText _editTextUsername;
	private EditText _editTextPassword;
	private View _viewLoginForm;
	private View _viewLoginStatus;
	private TextView _viewLoginStatusMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        SetAppVersion();

		// Set up the login form.
		_editTextUsername = (EditText) findViewById(R.id.username);
		_editTextPassword = (EditText) findViewById(R.id.password);
		_editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The login action or Enter on the password field submits the form, just like the
				// sign-in button.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		_viewLoginForm = findViewById(R.id.login_form);
		_viewLoginStatus = findViewById(R.id.login_status);
		_viewLoginStatusMessage = (TextView) findViewById(R.id.login_status_message);

		Button btnSignIn =	(Button) findViewById(R.id.sign_in_button);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		Globals g = Globals.getInstance();
		boolean found = false;
		
		// Looks for the data file by name among this app's private files; a match sends the user
		// straight to the passcode screen.
		for (String file : fileList()) {
		    if (file.equals(g.DataFileName)) found = true;
		}

		// The returned connectivity flag is not used here.
		Utils.CheckInternetConnection(this);

		if (found) {
			Intent intent = new Intent(this, LoginPassCodeActivity.class);

			startActivity(intent);		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_about:
	            showWebPage("About");
	            return true;
	        case R.id.action_terms_of_use:
	            showWebPage("TermsOfUse");
	            return true;

	        default:
	            // Unknown items are also reported as handled.
	            return true;
	    }
	}
		
    /**
     * Tells WebPageActivity which page to show and which screen opened it.
     */
    private void showWebPage(String type) {
        Intent in = new Intent(getApplicationContext(), WebPageActivity.class);
        in.putExtra("Type", type);
        in.putExtra("ParentActivity", "LoginActivity");
        startActivity(in);
    }

    /**
     * Must run before any login, since the task sends AppVersion and AppVersionCode; if the
     * package lookup fails, both are left unchanged.
     */
    private void SetAppVersion() 
	{ 
		Context context = getApplicationContext(); 
		PackageManager pm = getPackageManager(); 
		String packageName = context.getPackageName(); 
		Globals g = Globals.getInstance();
		
		try 
		{ 
			PackageInfo info = pm.getPackageInfo(packageName, 0); 
			g.AppVersionCode = info.versionCode; 
			g.AppVersion = info.versionName; 
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace(); 
		} 	
	} 
	public void attemptLogin()
	{
		// If there is no login task running we try to log the user in
		if (_authTask != null)
			return;	

		// Without a connection nothing else happens; the fields are not even checked.
		boolean hasInternet = Utils.CheckInternetConnection(this);
		
		if (hasInternet)
		{
			// Reset errors.
			_editTextUsername.setError(null);
			_editTextPassword.setError(null);

			// Store values at the time of the login attempt.
			_username = _editTextUsername.getText().toString();
			_password = _editTextPassword.getText().toString();

			boolean cancel = false;
			View focusView = null;

			// Check for a valid password.
			if (TextUtils.isEmpty(_password)) 
			{
				_editTextPassword.setError(getString(R.string.error_field_required));
				focusView = _editTextPassword;
				cancel = true;
			} 

			// Check for a valid username.
			if (TextUtils.isEmpty(_username)) 
			{
				_editTextUsername.setError(getString(R.string.error_field_required));
				focusView = _editTextUsername;
				cancel = true;
			} 
			
			if (cancel) 
			{
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} 
			else 
			{
				// Hide keyboard			
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

				// Show a progress spinner, and kick off a background task to
				// perform the user login attempt.
				_viewLoginStatusMessage.setText(R.string.login_progress_signing_in);
				showProgress(true);
				// Set before execute, so a second tap returns at the guard above while this task
				// runs.
				_authTask = new UserLoginTask(this);
				_authTask.execute((Void) null);
			}
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later the form and status view cross-fade; both are made visible first so
		// the fade shows, and each end listener then hides whichever should be gone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			_viewLoginStatus.setVisibility(View.VISIBLE);
			_viewLoginStatus.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_viewLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			_viewLoginForm.setVisibility(View.VISIBLE);
			_viewLoginForm.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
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
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> 
	{
		/**
		 * Set on the background thread before returning false, and read by onPostExecute to pick
		 * the message.
		 */
		String _error;
		public LoginActivity _activity;
		
		public UserLoginTask(LoginActivity activity)
		{
			_activity = activity;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Globals g = Globals.getInstance();
			
			// A marker anywhere in the name picks the server; .demo is checked before .test, and
			// .test before .locl.
			if (_username.contains(".demo") || _username.contains(".test") || _username.contains(".locl"))
			{
				if (_username.contains(".demo"))
					g.setBaseUrl(Globals.BaseUrlType.DEMO);
				else if (_username.contains(".test"))
					g.setBaseUrl(Globals.BaseUrlType.TEST);
				else
					g.setBaseUrl(Globals.BaseUrlType.LOCAL);
				
				// The marker is cut only when it ends the name. For example, "ann.demo" is sent,
				// stored and saved as "ann"; "ann.locl@clinic.example" is kept whole.
				_username = _username.replaceAll("\\.(demo|test|locl)$", "");
			}
			else 
			{
				g.setBaseUrl(Globals.BaseUrlType.PRODUCTION);
			}
						
			// The base URL must be set above first, since it is read here.
			String urlPost =  g.BaseUrl + "InitialLogin/Post";

			ServiceHandler sh = new ServiceHandler();

			 // Capacity 2 is only a starting size; seven pairs are added.
			 List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

			 nameValuePair.add(new BasicNameValuePair("username", _username));
			 nameValuePair.add(new BasicNameValuePair("password", _password));

             nameValuePair.add(new BasicNameValuePair("version", g.AppVersion));
             nameValuePair.add(new BasicNameValuePair("versionCode", Integer.toString(g.AppVersionCode)));
             nameValuePair.add(new BasicNameValuePair("source", "ANDROID"));

             String model = Devices.getDeviceName();
             nameValuePair.add(new BasicNameValuePair("model", model));

            String androidOS = android.os.Build.VERSION.RELEASE;
            nameValuePair.add(new BasicNameValuePair("sysVersion", androidOS));



            String jsonStr = "";
			
			 // 2 selects a POST request
			 jsonStr = sh.makeServiceCall(urlPost, ServiceHandler.POST, nameValuePair);
			 
			 boolean siteUnavailable = false;
 
			 // A reply containing this text is treated as a service outage before any JSON
			 // parsing.
			 if (jsonStr.indexOf("Web Site - Unavailable") >= 0)
				 siteUnavailable = true;
			 
			 if (siteUnavailable)
			 {
				 _error = getString(R.string.website_unavailable);
				 return false;
			 }
			 
			// try parse the string to a JSON object
			try 
			{
				// Text that is not JSON throws JSONException, caught below and reported as an
				// unreachable site.
				JSONObject jsonObj = new JSONObject(jsonStr);		
				
		 		String key = null;
		 		String userId = null;
		 		String clientId = null;
		 		String role = null;
		 		
		 		try {
					// These two Token values end the login before any other field is read. A
					// missing field raises JSONException, which is logged here and passed on to the
					// outer catch, so the login fails as for a reply that is not JSON.
					key = jsonObj.getString("Token");
					
					if (key.equals("UserNotFound"))
					{
						_error = "UserNotFound";
						return false;
					}
					else if (key.equals(getString(R.string.old_version)))
					{
						_error = getString(R.string.old_version);
						return false;
					}
					
					userId = jsonObj.getString("ContactId");
					
					clientId = jsonObj.getString("ClientId");
					
					role = jsonObj.getString("Role");
					
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				}
				
		 		// Reached only once all four fields were read; the token expiry is set before the
		 		// token itself.
		 		CurrentUserDetails.getInstance().SetTokenExpiration();

		 		CurrentUserDetails.getInstance().TokenKey = key;
		 		// ContactId must be numeric text; for example "42" becomes 42.
		 		CurrentUserDetails.getInstance().UserId = Integer.parseInt(userId);
		 		CurrentUserDetails.getInstance().Username = _username;
		 		CurrentUserDetails.getInstance().Password = _password;
		 		CurrentUserDetails.getInstance().ClientId = clientId;
		 		CurrentUserDetails.getInstance().setRole(role);
		 		
				
		 		SharedPreferences settings = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
		 		SharedPreferences.Editor editor = settings.edit();

		 		// Only name, role, client id and the chosen base URL are saved here; the password
		 		// is kept in memory only.
		 		editor.putString("username", _username);
		 		editor.putString("role", role);
		 		editor.putString("clientId", clientId);
		 		editor.putString("baseUrl", g.BaseUrl);
		 		editor.commit();

                // Filters are reset and the Globals caches rebuilt after the commit, so they run
                // against the preferences just written.
                UserFilters userFilters = new UserFilters();
                userFilters.resetFilters(getApplicationContext());

		 		Globals.getInstance().InitFilters(getApplicationContext());
		 		
                Globals.getInstance().InitHashes(getApplicationContext());

                Globals.getInstance().InitFilterHashes(getApplicationContext());

                Globals.getInstance().InitProceduresDatabase(getApplicationContext());

			}
			catch (final JSONException e) 
			{
				_error = getString(R.string.web_site_unreachable);
				return false;
			}
			
	 		return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Cleared first so a new attempt is allowed whatever the outcome.
			_authTask = null;
			showProgress(false);

			if (success) 
			{
				// Success always leads to the passcode reset screen, not the passcode login
				// screen.
				Intent intent = new Intent(LoginActivity.this, ResetPasscodeActivity.class);

				startActivity(intent);
			} 
			else
			{
				// The error string picks the reaction: a rejected user marks the password field,
				// old-version and outage cases get their own dialogs, and anything else is shown
				// as an unreachable site.
				if (_error.equals("UserNotFound"))
				{
					_editTextPassword.setError(getString(R.string.error_incorrect_password));
					_editTextPassword.requestFocus();
				}
				else if (_error.equals(getString(R.string.old_version)))
				{
					Utils.DisplayAlertDialog(_activity, getString(R.string.old_version_installed));
				}
				else if (_error.equals(getString(R.string.website_unavailable)))
				{
					Utils.DisplayAlertDialog(_activity, getString(R.string.website_unavailable));
				}
				else
				{
					Utils.DisplayAlertDialog(LoginActivity.this, getString(R.string.web_site_unreachable));
				}
			}
		}

		@Override
		protected void onCancelled() 
		{
			// Cancellation also frees the guard and brings the form back.
			_authTask = null;
			showProgress(false);
		}
	}
}
