/*
 * Runs the main screen: a ViewPager of four pages kept in step with four action-bar tabs, so
 * choosing a tab moves the pager and swiping the pager selects the tab. onCreate also installs a
 * process-wide crash logger, stores the app version in Globals, and passes search criteria from
 * the launching intent to the search page. Menu items, filter-screen results and date-picker
 * callbacks reach a page by fetching it from the adapter with its Globals position constant.
 * Resetting filters goes through a confirmation dialog and then MainTask, whose completion reloads
 * the agenda and calendar pages.
 */
package com.ixnovik.surgi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixnovik.surgiapp.ChangePasswordActivity;
import com.ixnovik.surgiapp.DatePickerFragment;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.UserFilters;
import com.ixnovik.surgiapp.Utils;
import com.ixnovik.tabswipe.adapter.TabsPagerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Hosts the four swipeable tabs and forwards menu actions, filter results and date-picker results
 * to the page at the matching adapter position.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, DatePickerFragment.DatePickerDialogListener {
 
    private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    private android.app.ActionBar actionBar;
    private static final String TAG = MainActivity.class.getSimpleName();
    private ProgressDialog _pDialog;
    private MainTask _resetFiltersTask = null;
    private boolean _calendarTabIsSelected;
    static final int FILTER_REQUEST = 1;
    /**
     * Static so it outlives any single activity instance and the process-wide handler can reach
     * it; it holds the handler that was in place before this app's own.
     */
    private static Thread.UncaughtExceptionHandler _defaultHandler;

    
    public ArrayList<HashMap<String, String>> _surgeryList;

	JSONArray surgeries = null;

    // Tab titles
    private String[] tabs = { "Calendar", "Agenda", "Search", "Daily" };

    public ViewPager getViewPager()
    {
    	return this.viewPager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This handler applies to every thread in the process. Any uncaught exception that reaches
        // it is logged under the "SurgiApp" tag, then handed on to the handler in place before the
        // app's (an earlier MainActivity's is not kept), which ends the process.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The handler installed below is an anonymous class inside MainActivity, so its enclosing
        // class is MainActivity; this test stops a recreated activity from storing its own earlier
        // handler and then calling it.
        if (before == null || before.getClass().getEnclosingClass() != MainActivity.class)
            _defaultHandler = before;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // getMessage can be null; String.valueOf turns that into the text "null" instead
                // of throwing inside the crash handler.
                Log.e("SurgiApp", String.valueOf(ex.getMessage()));
                if (_defaultHandler != null) _defaultHandler.uncaughtException(thread, ex);
            }
        });

        // Runs before any page is built, so Globals.AppVersion is already set when requests that
        // send the version are made.
        SetAppVersion(); 
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
 
        viewPager.setAdapter(mAdapter);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
 
        // Adding Tabs
        for (String tab_name : tabs) {
            // Tabs are added in array order, so a tab's index is the pager page index that
            // onTabSelected and onPageSelected pass between them.
            actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
        }

        // Updated by onPageSelected: only the calendar position sets it to true, and every other
        // page sets it to false.
        _calendarTabIsSelected=true;
        
        Intent intent = getIntent();
        // Both dates default to -1 when the launching intent has no such extra, and are passed to
        // the search page unchanged.
        long iStartDate = intent.getLongExtra("startDate", -1);
        long iEndDate = intent.getLongExtra("endDate", -1);
        // Each string is null when its extra is absent.
        String firstName = intent.getStringExtra("firstName");
        String lastName = intent.getStringExtra("lastName");
        String cpt = intent.getStringExtra("CPT");
        String subject = intent.getStringExtra("subject");

        // The cast depends on the adapter returning a SearchFragment at this position; a mismatch
        // throws ClassCastException during onCreate.
        SearchFragment fragment = (SearchFragment)mAdapter.getItem(Globals.SEARCH_TAB_POSITION);
        
        fragment.setSearchCriteria(iStartDate, iEndDate, firstName,lastName,cpt,subject);
        
        AgendaFragment aFragment = (AgendaFragment) mAdapter.getItem(Globals.AGENDA_TAB_POSITION);
        aFragment.setDateFromGlobals();
        
        
        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
                if (position == Globals.AGENDA_TAB_POSITION)
                {
                	_calendarTabIsSelected=false;
                }
                else if(position == Globals.CALENDAR_TAB_POSITION)
                {
                    _calendarTabIsSelected=true;
                }
                else
                {
                	_calendarTabIsSelected=false;
                }
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
        });
	}


    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
		return true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * On selecting action bar icons
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, unknown ids included, so the framework treats each
        // selection as handled.
        switch (item.getItemId())
        {
        	case R.id.action_refresh:
	            LoadEvents();
	            break;
        	case R.id.action_filter:
        		Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
        		// The result comes back to onActivityResult, which reloads events only when the
        		// filter screen returns RESULT_OK.
        		startActivityForResult(intent,FILTER_REQUEST);
        		break;
        	case R.id.action_reset_filter:
        		ResetFilters();
        		break;
        	case R.id.action_change_password:
        		showChangePassword();   
	            break;
        	case R.id.action_about_main:
        		showAbout();
        		break;
        	case R.id.action_logout:
	        	LogOut();
	            break;
        	default:
	            break;
        }
        return true;
    
    }
  
    @Override
	protected void onStart() {
		super.onStart();
	}

    private void showAbout()
    {
		Intent in = new Intent(getApplicationContext(), WebPageActivity.class);
		in.putExtra("Type", "About");
		in.putExtra("ParentActivity", "MainActivity");
		startActivity(in);
    }
    
    private void showChangePassword()
    {
		Intent intent = new Intent(
				getApplicationContext(), ChangePasswordActivity.class);
    	// Request code 1 has the same value as FILTER_REQUEST, so this screen's result is handled
    	// by the filter branch of onActivityResult.
    	startActivityForResult(intent,1);
    }

    private void showChangePasswordEnterUsernameDlg()
    {
		// Builds a dialog with a username field; OK reads the entered text, passes it to
		// validateUsername and closes the dialog.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.change_password_enter_username);
		dialog.setTitle("Change Password");
 
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	EditText txtUsername = (EditText)dialog.findViewById(R.id.editTextChangePasswordUsername);
            	String username = txtUsername.getText().toString();
            	validateUsername(username);
				dialog.dismiss();   
             }
        });
 
		dialog.show();
    }
   
    private boolean validateUsername(String username)
    {
        return true;
    }
    
      private void ResetFilters()
    {
    	// Nothing is reset here; the work starts only if the user confirms in the dialog.
    	ShowConfirmResetFiltersDialog();
    }
    
    private void DoResetFilters()
    {
        // The running task stays in _resetFiltersTask until onPostExecute or onCancelled clears it.
        _resetFiltersTask = new MainTask(MainActivity.this);
        // The Void argument is just a placeholder; doInBackground ignores its parameters.
        _resetFiltersTask.execute((Void) null);
    }
    
    private boolean ShowConfirmResetFiltersDialog()
    {
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Are you sure?");

		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {                    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    	
		    	DoResetFilters();
		    }

		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		// Returns as soon as the dialog is shown; the user's choice arrives later through the
		// button callbacks.
		return true;
    }
    
    private void LogOut() {
    	// Clears every session field on the shared CurrentUserDetails instance so later requests
    	// no longer carry the old token or user id.
    	CurrentUserDetails.getInstance().TokenExpirationDate=null;
    	CurrentUserDetails.getInstance().TokenKey=null;
    	CurrentUserDetails.getInstance().UserId=0;
    	CurrentUserDetails.getInstance().Username=null;
    	CurrentUserDetails.getInstance().Password=null;
    	CurrentUserDetails.getInstance().Role=null;
    	
    	Globals.getInstance().CurrentActivity = null;
    	Globals.getInstance().CurrentFragment = null;
    	
		Intent intent = new Intent(this, LoginPassCodeActivity.class);
		// CLEAR_TOP closes activities above an existing LoginPassCodeActivity in the task, and
		// finish() removes this one, so Back does not return to the tabs.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
    
    public void LoadEvents() {
    	// Reloads the agenda page first, then the calendar page; both are fetched from the adapter
    	// by position.
    	AgendaFragment agendaFragment = (AgendaFragment) mAdapter.getItem(Globals.AGENDA_TAB_POSITION);
	    agendaFragment.LoadSurgeries();
		TkCalendarInlineFragment calendarFragment = (TkCalendarInlineFragment) mAdapter.getItem(Globals.CALENDAR_TAB_POSITION);

		calendarFragment.LoadEvents();
	
	}
     
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	View currentFocus = this.getCurrentFocus();
    	// getCurrentFocus returns null when no view has focus, and then there is no window token
    	// to hide the keyboard from.
    	if (currentFocus != null) {
    	  hideKeyboard(currentFocus);
    	}
    }
 
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());

    }
    
    private void hideKeyboard(View v) {
    	InputMethodManager keyboard = (InputMethodManager)
    	getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The flags value 0 asks for the keyboard to be hidden without extra conditions.
    	keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	View currentFocus = this.getCurrentFocus();
    	if (currentFocus != null) {
    	  hideKeyboard(currentFocus);
    	}
    }
    

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		// Does not call super, so results for other request codes are handled only by the else
   		// branch below.
   		if (requestCode == FILTER_REQUEST)
   		{
	   		if (resultCode == RESULT_OK)
	   		{
	   			LoadEvents();
	   		}
   		}
   		else
   		{
   			// Any request code other than FILTER_REQUEST that returns Globals.NO_DATA_FOUND makes
   			// the search page show its no-data dialog.
   			if (resultCode == Globals.NO_DATA_FOUND)
   			{
   				SearchFragment fragment = (SearchFragment)mAdapter.getItem(Globals.SEARCH_TAB_POSITION);
   		        fragment.showNoDataFoundDialog();
   			}
   		}
    }
	
    public class MainTask extends AsyncTask<Void, Void, Boolean> {

    	/**
    	 * Built when the task is constructed, which DoResetFilters does on the UI thread.
    	 */
    	private ProgressDialog _dialog = new ProgressDialog(MainActivity.this);
        String _error;
    	public MainActivity _activity;
        
        public MainTask(MainActivity activity) {
        	_activity=activity;
        }
         
        @Override
        protected void onPreExecute() {
       	    _dialog.setMessage("Resetting filter, please wait");
            _dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	
        	UserFilters userFilters = new UserFilters();
        	// Runs on a worker thread and uses the application context, not the activity.
        	userFilters.resetFilters(MainActivity.this.getApplicationContext());
        	
        	// Returns true on every path, so onPostExecute reports success whenever the reset call
        	// returns without throwing.
        	return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the field no longer points at a finished task.
            _resetFiltersTask = null;
            if (_dialog.isShowing())
                  _dialog.dismiss();

            if (success) {
            	Utils.DisplayAlertDialog(MainActivity.this, "The filter has been reset.");
            	// After the confirmation alert, both the agenda and calendar pages reload under
            	// the reset filters.
            	LoadEvents();
            } else {
            	if (_error.equals("UserNotFound")){
            		// no data found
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
					Utils.DisplayAlertDialog(MainActivity.this, getString(R.string.web_site_unreachable));
				}
            }
        }

        @Override
        protected void onCancelled() {
            _resetFiltersTask = null;
        }
    }
    private void SetAppVersion() {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        String packageName = context.getPackageName();
        String version=null;
        try {
            // versionName is read for this app's own package; the flags value 0 asks for no extra
            // package details.
            version = pm.getPackageInfo(packageName, 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        Globals g = Globals.getInstance();
        // Stays null when the package lookup throws, since version keeps its initial value.
        g.AppVersion = version;
	}

	/**
	 * Routes the chosen date by its source. The agenda picker updates the agenda page, both search
	 * pickers update the search page, and the daily picker updates the daily page.
	 */
	@Override
	public void onFinishDatePickerDialog(Date date, DatePickerFragment.DatePickerSource source) {
		// A source matching none of the branches leaves every page unchanged.
		if (source == DatePickerFragment.DatePickerSource.AgendaView)
		{
			AgendaFragment agendaFragment = (AgendaFragment) mAdapter.getItem(Globals.AGENDA_TAB_POSITION);
			agendaFragment.UpdateDate(date, true);
			
		}
		else if (source == DatePickerFragment.DatePickerSource.SearchStart || source == DatePickerFragment.DatePickerSource.SearchEnd)
		{
			SearchFragment fragment = (SearchFragment)mAdapter.getItem(Globals.SEARCH_TAB_POSITION);
   			fragment.UpdateDate(date,source);

		}
		else if (source == DatePickerFragment.DatePickerSource.DailyView)
		{
			((DailyViewFragment) mAdapter.getItem(Globals.DAILY_TAB_POSITION)).UpdateDate(date);
		}
	}
	
}
