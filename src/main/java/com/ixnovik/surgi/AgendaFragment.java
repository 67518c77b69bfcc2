/*
 * Shows one seven-day window of events as a list grouped under day headers, where tapping an entry
 * opens surgery or time-slot details. Date changes go through UpdateDate, which sets the window's
 * first and last midnight and the label, and can start LoadSurgeries; that method runs
 * GetSurgeries, which fetches events for the window and parses them into _surgeryList. On success
 * onPostExecute hands that list to UpdateList, which clips events to the window and splits
 * multi-day events into daily entries in _eventList; CreateAgendaItems then sorts them and feeds
 * headers and rows to the adapter. _loadingData lets only one load run at a time.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.surgiapp.AgendaEvent;
import com.ixnovik.surgiapp.AgendaItem;
import com.ixnovik.surgiapp.CustomAdapter;
import com.ixnovik.surgiapp.DatePickerFragment;
import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaFragment extends Fragment {
	private final static String TAG = AgendaFragment.class.getSimpleName();
    /**
     * Raw list of AgendaEvent objects built by UpdateList; it is cleared on each UpdateList and
     * turned into adapter rows by CreateAgendaItems.
     */
    ArrayList _eventList;
	/**
	 * Midnight of the first day of the shown window; also sent with the events request and saved
	 * to Globals before opening details.
	 */
	Date _selectedStartDate;
	/**
	 * Midnight of the window's last day, six days after _selectedStartDate, set only by
	 * UpdateDate.
	 */
	Date _selectedEndDate;
	private CustomAdapter _adapter;
	private ProgressDialog _pDialog;
	private ListView _listView;
	/**
	 * Parsed events from the latest request: cleared by LoadSurgeries, filled on the background
	 * thread by GetSurgeries, then read by UpdateList on the UI thread once the task finishes.
	 */
	private ArrayList<HashMap<String, String>> _surgeryList;
    /**
     * Kept so the background task can reach the hosting activity for preferences and response
     * handling.
     */
    AgendaFragment _currentFragment;
    View _rootView;

	private static final String PREFS_NAME = "SurgiAppPrefs";
	/**
	 * Last parsed response array, reassigned by each successful request.
	 */
	JSONArray surgeries = null;
    /**
     * True from the start of a GetSurgeries task until its onPostExecute ends; LoadSurgeries does
     * nothing while it is set.
     */
    boolean _loadingData = false;
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        _currentFragment = this;
		View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);
		_rootView = rootView;
		
		_listView = (ListView)rootView.findViewById(R.id.listAgenda);
        _eventList = new ArrayList();
		_adapter = new CustomAdapter(this.getActivity());
        // Header rows are ignored; other rows open surgery details when IsSurgery is set and
        // time-slot details otherwise, both keyed by the row's Id.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			   public void onItemClick(AdapterView<?> parent, View view,
			     int position, long id) {
			    // Get the selected item from the ListView
				   AgendaItem item = _adapter.getItem(position);
			       if(!item.IsHeader){
			    	   if(item.IsSurgery)
			    		   ShowSurgeryDetails(item.Id);
			    	   else
			    		   ShowTimeSlotDetails(item.Id);
			       }
			   }
		 });
        
        // The default of today's midnight applies only when no date was set earlier, such as
        // through setDateFromGlobals, so a restored week is kept.
        if(_selectedStartDate == null){
    		Calendar c = Calendar.getInstance();
    		c.setTime(new Date()); // Now use today date.
    		
    		c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            _selectedStartDate = c.getTime();
        }
		// Sets the label without loading, because the load below runs only when the token is still
		// valid.
		UpdateDate(_selectedStartDate, false);
		// Records the window start globally so it can later be restored through
		// setDateFromGlobals.
		Globals.getInstance().AgendaFragmentStartDate = _selectedStartDate;
		// Date selection button
		ImageButton button = (ImageButton) rootView.findViewById(R.id.btnDatePickerAgenda);
	    button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		showDatePickerDialog(v);
	        }
	    });
	    
	    ImageButton btnDateNext = (ImageButton) rootView.findViewById(R.id.btnNextDateAgendaView);
	    btnDateNext.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ShowNextDate(false);
	        }
	    });
	    ImageButton btnDateBack = (ImageButton) rootView.findViewById(R.id.btnAgendaPrevious);
	    btnDateBack.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ShowNextDate(true);
	        }
	    });
	    
	    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
        // Data is fetched only while the session token is valid; otherwise the list stays empty.
        boolean tokenExpired = Utils.CheckIfTokenHasExpired(getActivity());
        if(!tokenExpired) {
            LoadSurgeries();
        }

	    return rootView;
	}
	
	/**
	 * Only copies the stored date; the label and list change the next time onCreateView or
	 * UpdateDate uses it.
	 */
	public void setDateFromGlobals(){
		if(Globals.getInstance().AgendaFragmentStartDate != null){
			_selectedStartDate = Globals.getInstance().AgendaFragmentStartDate;
		}
    }
	
	public void showDatePickerDialog(View v) {
		DatePickerFragment newFragment = new DatePickerFragment();
		// The picker is seeded with the current window start and the AgendaView source.
		newFragment.Init(DatePickerFragment.DatePickerSource.AgendaView, _selectedStartDate);
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
        newFragment.show(fm, "datePicker");
	    
	}	
	/**
	 * Moves the window to a Monday chosen from the current start's weekday (Calendar numbers
	 * Sunday as 1 and Monday as 2), then reloads through UpdateDate.
	 */
	private void ShowNextDate(boolean previous){
		Calendar c = Calendar.getInstance();
	    c.setTime(_selectedStartDate);
	    
		int iDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		
		if(previous){
			int daysToAdd = 0;
			// Backward: Sunday goes back 6 days and Monday back 7, both landing on the prior
			// Monday; any other day moves by 2 minus its weekday number, to the Monday of its own
			// week, e.g. Thursday (5) moves -3.
			if(iDayOfWeek == Calendar.SUNDAY){
				daysToAdd = -6;
			}
			else if(iDayOfWeek == Calendar.MONDAY){
				daysToAdd = -7;
			}
			else{
				daysToAdd = 2 -iDayOfWeek;
			}
			c.add(Calendar.DATE, daysToAdd);
		}
		else{
			int daysToAdd = 0;
			if(iDayOfWeek == Calendar.SUNDAY){
				daysToAdd = 1;
			}
			else{
				// Forward: Sunday moves 1 day, otherwise 9 minus the weekday, e.g. Monday (2)
				// moves 7 and Saturday (7) moves 2.
				daysToAdd = 9 - iDayOfWeek;
			}
			
			c.add(Calendar.DATE, daysToAdd); // move to the following Monday.
		}
		UpdateDate(c.getTime(), true);
	}
	/**
	 * Normalizes the date to midnight and sets the end to six days later, so the window spans
	 * seven calendar days; a Monday start gives the following Sunday as end, and the label reads
	 * both in MM-dd-yyyy form.
	 */
	public void UpdateDate(Date date, boolean reloadData){		
		_selectedStartDate = Utils.StripHoursFromDate(date);
		       
		Calendar cal = Calendar.getInstance();
	    cal.setTime(_selectedStartDate);
	    cal.add(Calendar.DAY_OF_MONTH, 6);
	    _selectedEndDate = Utils.StripHoursFromDate(cal.getTime());
		    
	    TextView txtDate = (TextView)_rootView.findViewById(R.id.lblAgendaDate);
	    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	    String strStartDate = sdf.format(_selectedStartDate);
	    String strEndDate = sdf.format(_selectedEndDate);
	    
	    txtDate.setText(strStartDate + " - " + strEndDate);
	    
	    // Callers pass false when a load is started separately, as onCreateView does.
	    if(reloadData)
	    	LoadSurgeries();
	}
	/**
	 * Saves this screen's tag and window start in Globals before leaving, then opens surgery
	 * details with the event Id only if the token has not expired; otherwise nothing happens.
	 */
	private void ShowSurgeryDetails(String id){
		Globals.getInstance().CurrentFragment = TAG;
		Globals.getInstance().AgendaFragmentStartDate = _selectedStartDate;
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());
	    if(!tokenHasExpired){
	    	Intent in = new Intent(getActivity().getApplicationContext(), 
					SurgeryDetailsActivity.class);
	    	in.putExtra("Id", id);
	        getActivity().startActivity(in);
	    }
	}
	/**
	 * Same flow as ShowSurgeryDetails but opens the time-slot details screen.
	 */
	private void ShowTimeSlotDetails(String id){
		Globals.getInstance().CurrentFragment = TAG;
		Globals.getInstance().AgendaFragmentStartDate = _selectedStartDate;
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());
	    if(!tokenHasExpired){
	    	Intent in = new Intent(getActivity().getApplicationContext(), 
					TimeSlotDetailsActivity.class);
	    	in.putExtra("Id", id);
	        getActivity().startActivity(in);
	    }
	}
	/**
	 * Rebuilds the list from raw event maps; the adapter and _eventList are emptied first, so a
	 * null or empty list leaves an empty view.
	 */
	public void UpdateList(ArrayList<HashMap<String, String>> surgeryList){
		_adapter.Clear();
        _eventList.clear();
		_listView.setAdapter(_adapter);   
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "yyyy-MM-dd'T'hh:mm:ss", Locale.US);
	    
	    // _selectedEndDate is the midnight starting the window's last day; the window ends a day later.
	    Date windowEnd = Utils.addDays(_selectedEndDate, 1);
		if(surgeryList != null && surgeryList.size() > 0){
		
			for (HashMap<String, String> h : surgeryList) {
				String startDateStr = h.get("StartDate");
				String endDateStr = h.get("EndDate");
			    String id = h.get("Id");
			    String type = h.get("Type");
			    String isAllDayEventStr = h.get("IsAllDayEvent");
			    // Flags arrive as strings and count as true only when they equal "true" exactly.
			    boolean isAllDayEvent = isAllDayEventStr.equals("true");
			    String isCancelledStr = h.get("IsCancelled");
			    boolean isCancelled = isCancelledStr.equals("true");
			    String subject = h.get("Subject");
			    String surgeon = h.get("Surgeon");
			    String cosurgeon = h.get("CoSurgeon");
			    String hospital = h.get("Hospital");
			    String patientName = h.get("PatientName");
			    String color = "";
			    
			    Date startDate;
		        Date endDate;
		        
		        // An event whose start or end cannot be converted is skipped instead of aborting
		        // the whole list.
		        try {
		            startDate = Utils.ConvertJsonDateToDate(startDateStr, true);
		            endDate = Utils.ConvertJsonDateToDate(endDateStr, true);
		        } catch (Exception ex) {
		            continue;
		        }
		        // Events that begin and end on the same calendar day become one entry; others are
		        // split per day below.
		        if(IsSameDay(startDate, endDate))
		        {
		            // Single-day event: skip it unless both start and end fall within the selected date range.
		            if (startDate.before(_selectedStartDate) || endDate.after(windowEnd))
		                continue;
		
		            
		            CreateAgendaEvent(startDate, endDate, subject, id, color, type,  isCancelled, isAllDayEvent, surgeon, cosurgeon, patientName, hospital);
		        }
		        else{
		            // The loop runs daysDiff+1 times, one pass per day, each occurrence keeping
		            // the original start time and the original end time of day; e.g. Mon 08:00 to
		            // Wed 17:00 with a daysDiff of 2 gives Mon, Tue and Wed each from 08:00 to
		            // 17:00.
		            long days = Utils.daysDiff(startDate, endDate);		            
	
		            for (int i = 0; i <= days; i++)
		            {
		                // Need to parse through days that can contain multiple days for the event.
		            	Calendar cal = Calendar.getInstance();
		                cal.setTime(endDate);
		                // Read on each pass from endDate, which each kept occurrence replaces with
		                // a time on its own day but the same hour and minute.
		                int endHour = cal.get(Calendar.HOUR_OF_DAY);
		                int endMinutes = cal.get(Calendar.MINUTE);
		                
		                Date midnightOfStartDate = Utils.getMidnightOfDate(startDate);	
		                // Add this day's occurrence only if it starts at or after the selected start date.
		                if(!startDate.before(_selectedStartDate)){
			                
			                cal.setTime(midnightOfStartDate);
			                cal.add(Calendar.HOUR_OF_DAY, endHour);			                
			                cal.add(Calendar.MINUTE, endMinutes);	
			                endDate = cal.getTime();			                
			                // Occurrences ending at or after the window's end are dropped, but the
			                // loop continues through the remaining days.
			                if (endDate.before(windowEnd))			
			                    CreateAgendaEvent(startDate, endDate, subject, id, color, type,  isCancelled, isAllDayEvent, surgeon, cosurgeon, patientName, hospital);
		                }
		                // Advances startDate one day for the next pass, whether or not this day's
		                // occurrence was added.
		                cal.setTime(startDate);
		                cal.add(Calendar.DATE, 1);
		                startDate = cal.getTime();
		                
		            }
		        }
			}
			// Runs only when at least one event map came in; with none the list stays empty after
			// the rebuild.
			CreateAgendaItems();
       }
	   // Set again so the ListView is bound to the adapter after rows were added.
	   _listView.setAdapter(_adapter);
	   
   }
	/**
	 * Sorts _eventList by AgendaEvent's own ordering, then emits a date header whenever an event's
	 * start day differs from the previous one; currentDate starts as null, so the first event gets
	 * a header. Grouping depends on the sort placing same-day events next to each other.
	 */
	private void CreateAgendaItems(){
        Date currentDate = null;
        Collections.sort(_eventList);

        for(int i =0; i< _eventList.size(); i++){
        	AgendaEvent item = (AgendaEvent)_eventList.get(i);
            

            if (IsSameDay(currentDate, item.StartDate))
            {
                CreateBodyItem(item.StartDate, item.EndDate, item.Subject, item.Id, item.Color, item.Type, item.IsCancelled, item.IsAllDayEvent, item.Surgeon, item.CoSurgeon, item.PatientName, item.Hospital);
            }
            else
            {
                currentDate = item.StartDate;
                //We need to create a date header
                CreateHeaderItem(item.StartDate);
                // Create the event after the header                            
                CreateBodyItem(item.StartDate, item.EndDate, item.Subject, item.Id, item.Color, item.Type, item.IsCancelled, item.IsAllDayEvent, item.Surgeon, item.CoSurgeon, item.PatientName, item.Hospital);
            }
        }		
	}
	private void CreateHeaderItem(Date startDate){
		// Create the date using day, date and month.  Example Mon, October 14
        
		String currentDateStr = new SimpleDateFormat("EEE, MMMM dd", Locale.US).format(startDate);
		AgendaItem itemHeader = new AgendaItem();
        itemHeader.DateText = currentDateStr;
        _adapter.addSectionHeaderItem(itemHeader);        
	}
	/**
	 * Builds one row: all-day events show "All day" in place of a time range such as "08:00 AM -
	 * 05:00 PM".
	 */
	private void CreateBodyItem(Date startDate, Date endDate, String subject, String id, String color, String type, boolean isCancelled, boolean isAllDayEvent, String surgeon, String cosurgeon, String patientName, String hospital){		
		AgendaItem item = new AgendaItem();
		
        if (isAllDayEvent)
        {
        	item.DateText = "All day";
        }
        else
        {
        	item.DateText = GetDateTimeString(startDate) + " - " + GetDateTimeString(endDate);
        }		
 
        item.Id = id;
        item.IsCancelled = isCancelled;
        item.Color = color;
        // The type text is compared with the surgery resource string; matches get a three-line
        // subject of patient, surgeon(s) at hospital, and the short subject, with the co-surgeon
        // left out when it is "None".
        if(getString(R.string.surgery).equals(type)){
        	item.IsSurgery = true;
        	if(cosurgeon.equals("None"))
        		item.Subject = patientName + "\r\n" + surgeon + "@" + hospital + "\r\n" + subject;
        	else
        		item.Subject = patientName + "\r\n" + surgeon + " & " + cosurgeon + "@" + hospital +"\r\n" + subject;
        }
        else{
        	item.IsSurgery = false;
        	item.Subject = subject; 
        }                
        _adapter.addItem(item);
		
	}	
	/**
	 * Only collects the fields into an AgendaEvent on _eventList; no rows are made until
	 * CreateAgendaItems.
	 */
	private void CreateAgendaEvent(Date startDate, Date endDate, String subject, String id, String color, String type, boolean isCancelled, boolean isAllDayEvent, String surgeon, String cosurgeon, String patientName, String hospital){
		AgendaEvent item = new AgendaEvent();
		item.StartDate = startDate;
		item.EndDate = endDate;
		item.Id = id;
		item.Type = type;
		item.IsCancelled = isCancelled;
		item.IsAllDayEvent = isAllDayEvent;
		item.Color = color;
		item.Subject = subject;
		item.Surgeon = surgeon;
		item.CoSurgeon = cosurgeon;
		item.PatientName = patientName;
		item.Hospital = hospital;
        _eventList.add(item);
	}
	/**
	 * Compares year, month and day in the default calendar and time zone, ignoring time of day; a
	 * null first date with a non-null second returns false, which gives CreateAgendaItems its
	 * first header.
	 */
	private boolean IsSameDay(Date date1, Date date2){
		boolean ret = false;
        if (date1 == null && date2 != null)
        {
            return ret;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);

        int month1 = cal.get(Calendar.MONTH);
        int year1 = cal.get(Calendar.YEAR);
        int day1 = cal.get(Calendar.DATE);

        cal.setTime(date2);

        int month2 = cal.get(Calendar.MONTH);
        int year2 = cal.get(Calendar.YEAR);
        int day2 = cal.get(Calendar.DATE);
		
		if ((day1 == day2) && (month1 == month2) && (year1 == year2))
        {
            ret = true;
        }
		return ret;		
	}
	/**
	 * Formats the time of day in 12-hour form with AM/PM, e.g. 17:05 becomes "05:05 PM"; null
	 * input gives null.
	 */
	private String GetDateTimeString(Date date){
		if(date == null)
		{
			return null;
		}
		else
		{
			String strDateFormat = "hh:mm a";
		    
		    SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
		    return sdf.format(date);
		}
	}

    // Starts the async task that loads the surgeries
    public void LoadSurgeries(){

        // Skipped while a load is running or once the fragment has no activity; with an expired
        // token nothing changes, and with no connection _surgeryList is emptied but no request is
        // made and the shown list stays as it was.
        if(!_loadingData && getActivity() != null){
            boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());
            if(!tokenHasExpired){
                if(_surgeryList == null){
                    _surgeryList = new ArrayList<HashMap<String, String>>();
                }
                else{
                    _surgeryList.clear();
                }
                boolean hasInternet = Utils.CheckInternetConnection(getActivity());
                if(hasInternet) {
                    // Locks orientation so rotation does not recreate the activity while the task,
                    // which refers to it, is running; onPostExecute unlocks it.
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    // Set before execute so a second call during the load returns at once.
                    _loadingData = true;
                    new GetSurgeries().execute();
                }
            }
        }

    }

	/**
	 * Fetches events for the current window off the UI thread; responseResult, not the returned
	 * code, decides in onPostExecute whether the list is shown or an error alert appears.
	 */
	public class GetSurgeries extends AsyncTask<Void, Void, Integer> {
        Enums.HttpResponseResult responseResult;
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // Showing progress dialog
	            _pDialog = new ProgressDialog(getActivity());
	            _pDialog.setMessage("Please wait...");
	            // Not cancellable, so the user waits for the load to finish.
	            _pDialog.setCancelable(false);
	            _pDialog.show();
	        }

	        @Override
	        protected Integer doInBackground(Void... arg0) {
	            // Creating service handler class instance
	            ServiceHandler sh = new ServiceHandler();

	            // Making a request to url and getting response
	            Globals g = Globals.getInstance();
	            SharedPreferences settings = _currentFragment.getActivity()
						.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	            // Request parameters come from the stored preferences and the window's first and
	            // last day.
	            List<NameValuePair> nameValuePair= g.GetEventsNameValuePair(settings, _selectedStartDate, _selectedEndDate);	            
	            String url = g.BaseUrl + "Events/GetEvents";
	            
	            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
	            int resultCode = -1;
                // Only an OK status leads to parsing; any other status leaves _surgeryList empty
                // and resultCode at -1.
                responseResult = Utils.getHttpResponseStatus(jsonStr, _currentFragment.getActivity());
	            if(responseResult == Enums.HttpResponseResult.OK){
	            try {
	                surgeries = new JSONArray(jsonStr);

                    for (int i = 0; i < surgeries.length(); i++) {
                        JSONObject c = surgeries.getJSONObject(i);
                        String id = c.getString("Id");
                        String subject = c.getString("SubjectShort");
                        String surgeon = c.getString("Surgeon");
                        String cosurgeon = c.getString("CoSurgeon");
                        String hospital = c.getString("Hospital");
                        String patientFirstName = c.getString("PatFN");
                        String patientLastName = c.getString("PatLN");
                        // Stored as "Last, First", the form shown in surgery rows.
                        String patientName = patientLastName + ", " + patientFirstName;
                        String startDate = c.getString("StartDate");
                        String endDate = c.getString("EndDate");
                        String typeId = c.getString("TypeId");
                        String isCancelled = c.getString("IsCancelled");
                        String isAllDayEvent = c.getString("IsAllDay");
                        // Maps the type id to the type text that CreateBodyItem compares with the
                        // surgery resource.
                        String type = Globals.getInstance().getTimeSlotTypeById(getActivity(), typeId);

                        // tmp hash map for single surgery
                        HashMap<String, String> surgery = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        surgery.put("Id", id );
                        surgery.put("Subject", subject );
                        surgery.put("Surgeon", surgeon);
                        surgery.put("CoSurgeon", cosurgeon);
                        surgery.put("PatientName", patientName);
                        surgery.put("Hospital", hospital);
                        surgery.put("StartDate", startDate);
                        surgery.put("EndDate", endDate);
                        surgery.put("Type", type);
                        surgery.put("IsCancelled", isCancelled);
                        surgery.put("IsAllDayEvent", isAllDayEvent);

                        // adding surgery to surgery list
                        _surgeryList.add(surgery);
                    }
                    resultCode = 1;
                } catch (JSONException e) {
                    // A malformed body or missing field marks the response FAILED, so
                    // onPostExecute shows the error alert; entries parsed before the failure stay
                    // in _surgeryList but are not shown.
                    responseResult = Enums.HttpResponseResult.FAILED;
                    return -1;
                }
	            }	            

	            return resultCode;
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	            super.onPostExecute(result);
                // Any exception here, such as the fragment no longer having an activity, is
                // swallowed but still clears _loadingData so later loads are not blocked.
                try {
                    if (_pDialog.isShowing())
                        _pDialog.dismiss();

			    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    	 if(responseResult == Enums.HttpResponseResult.OK) {
				            UpdateList(_surgeryList);
			    	 }
			    	 else
			    	 {
                         Utils.DisplayAlertDialog(getActivity(), getString(R.string.agenda_data_error));
			    	 }
                    // Releases the lock taken in LoadSurgeries.
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    _loadingData = false;
                }
                catch(Exception ex)
                {
                    _loadingData = false;
                }
	        }

	    }

}
