/*
 * Shows search results. onCreate reads the criteria from intent extras, stores each value it
 * receives in Globals, and falls back to the stored value when an extra is missing or empty.
 * LoadSurgeries checks the token and the network, locks the screen orientation and runs
 * GetSurgeries. That task sends the criteria as query parameters to BaseUrl + "Search" and parses
 * the JSON array into maps in _surgeryList. Back on the UI thread, onPostExecute either reports a
 * parse failure or passes the list to UpdateList. UpdateList turns each map into an adapter item,
 * or finishes the activity with NO_DATA_FOUND when the list is empty.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.SearchResultsAdapter;
import com.ixnovik.surgiapp.SearchResultsItem;
import com.ixnovik.surgiapp.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends Activity {

	/**
	 * Each load gets a new list. GetSurgeries fills it on its worker thread, and the list is read
	 * only in onPostExecute after that work ends.
	 */
	private ArrayList<HashMap<String, String>> _surgeryList;
    JSONArray surgeries = null;
    
	private ProgressDialog _pDialog;
	
	private SearchResultsAdapter _adapter;
	private ListView _listView;
	
	/**
	 * These public criteria are read by GetSurgeries.doInBackground as query values.
	 */
	public Date startDate;
	public Date endDate;
    public String firstName;
    public String lastName;
    public String CPT;
    public String subject;
    public long surgeonId;
    
    Activity _currentActivity;

	private static final String TAG = SearchResultsActivity.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        
        _currentActivity = this;
        
        _listView = (ListView) findViewById(R.id.listViewSearchResults);
        Intent intent = getIntent();
        // A value of -1 marks a missing extra. In that case, the last start date stored in Globals
        // is used instead.
        long iStartDate = intent.getLongExtra("startDate",-1);
        if (iStartDate > -1) {
        	startDate = new Date(iStartDate);
        	Globals.getInstance().SearchStartDate = startDate;
        }
        else
        	startDate = Globals.getInstance().SearchStartDate;
        
        long iEndDate = intent.getLongExtra("endDate",-1);
        if (iEndDate > -1) {
        	endDate = new Date(iEndDate);
        	Globals.getInstance().SearchEndDate = endDate;
        }
        else
        	endDate = Globals.getInstance().SearchEndDate;
        
        firstName = intent.getStringExtra("firstName");
        // An empty string counts as missing. For example, a blank first name from SearchFragment
        // falls back to Globals.SearchFirstName, which that fragment sets to null just before
        // starting this activity.
        if (firstName != null && firstName.length() > 0) 
        	Globals.getInstance().SearchFirstName = firstName;
        else
        	firstName = Globals.getInstance().SearchFirstName;
        
        lastName = intent.getStringExtra("lastName");
        if (lastName != null && lastName.length() > 0)
        	Globals.getInstance().SearchLastName = lastName;
        else
        	lastName = Globals.getInstance().SearchLastName;
        
        // SearchFragment.doSearch puts no "CPT" extra, so when started from there this value comes
        // from Globals.SearchCPT.
        CPT = intent.getStringExtra("CPT");
        if (CPT != null && CPT.length() > 0)
        	Globals.getInstance().SearchCPT = CPT;
        else
        	CPT = Globals.getInstance().SearchCPT;
        
        subject = intent.getStringExtra("subject");
        if (subject != null && subject.length() > 0)
        	Globals.getInstance().SearchSubject = subject;
        else
        	subject = Globals.getInstance().SearchSubject;
        
        long iSurgeonId = intent.getLongExtra("surgeonId",-1);
        // Unlike the other criteria, a missing surgeon id is not read back from Globals. It
        // becomes -1, which means no surgeon filter.
        if (iSurgeonId > -1) {
        	Globals.getInstance().SearchSurgeonId = iSurgeonId;
        	surgeonId = iSurgeonId;
        } else {
        	surgeonId = -1;
        }
        
        _adapter = new SearchResultsAdapter(this); 
    	_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Get the Item from ListView
    			SearchResultsItem item = _adapter.getItem(position);
    			// The item's Id comes from the "Id" value of the surgery's map, set in CreateItem.
    			ShowSurgeryDetails(item.Id);
    		}  
		});     
    	
        Button button = (Button) findViewById(R.id.btnModifySearch);
        button.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 // Finishing returns to the screen that started this one, where the criteria can
            	 // be changed.
            	 SearchResultsActivity.this.finish();
             }
        });
    	
        // set the soft input mode so that the first edit text on the form won't automatically get focus
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
    	// The adapter is attached to the list only in UpdateList, once results have arrived.
    	LoadSurgeries();
	}
	
	private void ShowSurgeryDetails(String id)
	{
		// we're about to make a change in screens, set the current fragment accordingly so that the
		// correct one will be loaded when that activity returns
		Globals.getInstance().CurrentFragment = "SearchFragment";
		
    	// When the token has expired, the tap does nothing here.
    	boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);
    	if (!tokenHasExpired)
    	{
    		Intent intent = new Intent(getApplicationContext(), SurgeryDetailsActivity.class);
    		intent.putExtra("Id",id);
    		intent.putExtra("FromControl", "Search");
    		//Clear stack
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
	}
	
	public void LoadSurgeries() {
    	boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);
    	if (!tokenHasExpired)
    	{
	        // A fresh list is created on each load, so repeated loads do not append to earlier
	        // results.
	        _surgeryList = new ArrayList<HashMap<String, String>>();	
			
	        // With no connection, no request is made and no message is shown.
	        boolean hasInternet = Utils.CheckInternetConnection(this);
	        if (hasInternet) { 	            	
	        	// to prevent screens redrawing and everything disappearing until new data is loaded
	        	// temporarily lock screen orientation
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	            // Orientation was locked just above and is released again at the end of
	            // onPostExecute.
	            new GetSurgeries(this).execute();
	        } 
    	}
	}	
	
	public void UpdateList(ArrayList<HashMap<String, String>> surgeryList) {
		_adapter.Clear();
		
		// An empty list sets the NO_DATA_FOUND result and calls finish(). finish() only schedules
		// closing, so the method goes on, but with zero entries the loop and setAdapter below are
		// skipped.
		if (surgeryList.isEmpty())
		{
			Intent resultIntent = new Intent();
			setResult(Globals.NO_DATA_FOUND, resultIntent);
			finish();
		}

        if (surgeryList != null)
        	if (surgeryList.size() > 0) {
	            Iterator<HashMap<String,String>> iterator = surgeryList.iterator();
	            while(iterator.hasNext()){
	                HashMap<String, String> h = iterator.next();
	                
	            	String subject = h.get("Subject");
	            	String startDateStr = h.get("StartDate");
            		String endDateStr = h.get("EndDate");
	            	String id = h.get("Id");
	            	String patientName = h.get("PatientName");
	            	Date startDate = null;
	            	Date endDate = null;
	            	// If either date fails to parse, that date stays null and the row is still
	            	// added.
	            	try {
	                	startDate = Utils.ConvertJsonDateToDate(startDateStr, true);
	                	endDate = Utils.ConvertJsonDateToDate(endDateStr, true);
	            	} catch (Exception e) {
	            		// shouldn't ever happen unless the data being supplied by the service 
	            		// does not match the expected pattern
	            	}
	
					CreateItem(startDate, endDate, subject, id, patientName);
	        	}
            
            _listView.setAdapter(_adapter);
        }		
	}
	
    private void CreateItem(Date startDate, Date endDate, String subject, String id, String patientName){
    	SearchResultsItem item = new SearchResultsItem();
    	// A start date of 14:05 gives the date in MM/dd/yyyy followed by "02:05 PM". Only the
    	// start date feeds the displayed text.
    	item.DateText = GetDateString(startDate) + " " + GetTimeString(startDate);
    	item.Subject = subject;
    	item.Id = id;
    	item.PatientName = patientName;
    	
        _adapter.addItem(item);
    }
    
    private String GetTimeString(Date date)
    {
    	if (date == null)
			return null;
		else {
	    	// Locale.US fixes the AM/PM text and the digits whatever the device language is.
	    	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
	    	return sdf.format(date);
		}
    }
    
    private String GetDateString(Date date)
    {
    	if (date == null)
			return null;
		else {
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	    	return sdf.format(date);
		}
    }
	
    private class GetSurgeries extends AsyncTask<Void, Void, Void> {
    	public SearchResultsActivity _activity;
    	/**
    	 * Stays null unless JSON parsing fails, so onPostExecute lists the results in every other
    	 * case, including a null response.
    	 */
    	Enums.HttpResponseResult responseResult;
    	public GetSurgeries(SearchResultsActivity activity)
    	{
    		_activity = activity;
    	}
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            _pDialog = new ProgressDialog(_activity);
            _pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss the dialog while the request runs.
            _pDialog.setCancelable(false);
            _pDialog.show();
 
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            

            Globals g = Globals.getInstance();
            
            // add the token query parameter
    		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
    		
            // add the clientId query parameter
            nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
            
    		// add the start and end date parameters
			String startStr = Utils.ConvertDateToJsonDate(Utils.StripHoursFromDate(startDate));
			// Both ends of the range are converted by Utils into JSON date strings before being
			// sent.
			nameValuePair.add(new BasicNameValuePair("dateStart", startStr));
			String endStr = Utils.ConvertDateToJsonDate(Utils.StripHoursFromDate(endDate));
			nameValuePair.add(new BasicNameValuePair("dateEnd", endStr));
			
			// add the surgeon id field
			nameValuePair.add(new BasicNameValuePair("surgeonId", Long.toString(surgeonId)));
			
			// add the patFN field
			nameValuePair.add(new BasicNameValuePair("patFN", firstName));
			
			// add the patLN field
			nameValuePair.add(new BasicNameValuePair("patLN", lastName));
			
			// add the act field (left blank)
			nameValuePair.add(new BasicNameValuePair("act", ""));
			
			// add the CPT field
			nameValuePair.add(new BasicNameValuePair("cpt", CPT));
			
			// add the other field
			nameValuePair.add(new BasicNameValuePair("other", subject));
    		
    		String url = g.BaseUrl + "Search";
    		Log.d("Search url: ", "> " + url);
            // A null response skips parsing and leaves the list empty, so UpdateList finishes the
            // activity with NO_DATA_FOUND.
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
        
        if (jsonStr != null) {
            try {
                surgeries = new JSONArray(jsonStr);
                
                // looping through All surgeries
                for (int i = 0; i < surgeries.length(); i++) {
                	// getString throws JSONException when a key is missing. That ends the loop and
                	// marks the response FAILED, so onPostExecute shows an error instead of the
                	// rows read so far.
                	JSONObject c = surgeries.getJSONObject(i);
                    
                    String id = c.getString("Id");
                    String subject = c.getString("Subject");
						
            		// Runs on the background thread once per row, with that row's subject.
            		Utils.CheckAuthorization(_currentActivity, subject);
						
                    String startDate = c.getString("StartDate");
                    String endDate = c.getString("EndDate");
                    String patientFirstName = c.getString("PatFN");
                    String patientLastName = c.getString("PatLN");
 
                    // tmp hashmap for single surgery
                    HashMap<String, String> surgery = new HashMap<String, String>();
 
                    // adding each child node to HashMap key => value
                    surgery.put("Id", id);
                    surgery.put("Subject", subject);
                    surgery.put("StartDate", startDate);
                    surgery.put("EndDate", endDate);
                    // The patient name joins first and last name with one space. For example,
                    // PatFN "A" and PatLN "B" give "A B".
                    surgery.put("PatientName", patientFirstName + " " + patientLastName);
 
                    // adding surgery to surgery list
                    _surgeryList.add(surgery);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                responseResult = Enums.HttpResponseResult.FAILED;
            }
        } 
            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, so the dialog, window and list
            // can be changed here.
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (_pDialog.isShowing())
                _pDialog.dismiss();
            
            // set the soft input mode so that the first edit text on the form won't automatically get focus
            _activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Runs before the orientation is released, so the release still happens if UpdateList
            // finishes the activity. A reply that did not parse is reported, not listed in part.
            if (responseResult == Enums.HttpResponseResult.FAILED)
                Utils.displayHttpErrorMessage(responseResult, _activity);
            else
                UpdateList(_surgeryList);
            
            // set the orientation back to allow screen rotations
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }	
}
