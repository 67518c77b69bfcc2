package com.ixnovik.surgi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixnovik.surgiapp.Appointment;
import com.ixnovik.surgiapp.DatePickerFragment;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//**********************************************
// Class: DailyViewFragment
// Description: Show the daily view
//**********************************************
public class DailyViewFragment extends Fragment {

	/**
	 * Constants
	 */
    private static final String TAG = DailyViewFragment.class.getSimpleName();
    
	/**
	  * Variables
	  */
	// the layout
	GridLayout _gridLayout;
	View _rootView;
    int  _margin = 4;
    
    int halfScreenWidth;
    int quarterScreenWidth;
	int screenWidth;
	int screenHeight;

	// the current date
	Date _selectedDate;
	
	// the number of rows
	int rowHeight;
	int startTime = 7;
	int endTime = 19;
	/**
	 * 48 quarter-hour rows: (19 - 7) * 4. This is computed once when the fragment is built, so
	 * changing startTime or endTime later does not resize the grid.
	 */
	int numberOfRows = (endTime - startTime) * 4;
	/**
	 * This is the number of side-by-side lanes in _multiApptArray. An appointment that overlaps
	 * this many others already placed gets no lane and is not drawn.
	 */
	int maxConcurrentAppointments = 3;
	
	/**
	 * Column 0 holds the hour labels. Columns 1-6 are the appointment area, and six divides evenly
	 * into the half (3) and third (2) spans used in CreateAppointment.
	 */
	int numberOfColumns = 7;
	
	// the central array that lays out all the appointments
	String _multiApptArray[][];
	
    ArrayList<Appointment> _appointmentList;
       
	// instance variables
	private ProgressDialog pDialog;
	private ArrayList<HashMap<String, String>> _surgeryList;
	// surgeries returned by the server
    JSONArray surgeries = null;
	
	// flag to indicate the app is currently loading data
	boolean _loadingData = false;

	DailyViewFragment _currentFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_currentFragment = this;		
		_rootView = inflater.inflate(R.layout.fragment_daily_view, container, false);
		
		// show the current date
        TextView txtDate = (TextView)_rootView.findViewById(R.id.textViewDailyDate);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        // A date passed to setDate before the view is created is kept; today is used only when
        // none was set.
        if(_selectedDate == null)
        	_selectedDate = new Date();
        String currentDate = sdf.format(_selectedDate);
        txtDate.setText(currentDate);

        ImageButton btnDatePickerDaily = (ImageButton) _rootView.findViewById(R.id.btnDatePickerDaily);
        btnDatePickerDaily.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
        		showDatePickerDialog(v);
        	}
        });
        
        ImageButton btnDatePrevious = (ImageButton)_rootView.findViewById(R.id.btnDatePrevious);
        btnDatePrevious.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
        		ShowNextDate(true);
        	}
        });
        
        ImageButton btnDateNext = (ImageButton)_rootView.findViewById(R.id.btnDateNext);
        btnDateNext.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
        		ShowNextDate(false);
        	}
        });
        
        LoadSurgeries();
        
		return _rootView;
	}
	
	public void setDate(long  iStartDate) {

		// A negative value leaves the current date unchanged.
		if(iStartDate > -1)
			_selectedDate = new Date(iStartDate);
	}
	
	/**
	 * Calendar.add rolls across month and year ends, e.g. Jan 1 minus one day gives Dec 31.
	 * UpdateDate then reloads that day.
	 */
	private void ShowNextDate(boolean previous) {

		Calendar c = Calendar.getInstance(); 
		c.setTime(_selectedDate); 
		if(previous)
		  c.add(Calendar.DATE, -1);
		else
			c.add(Calendar.DATE, 1);
		
		UpdateDate(c.getTime());
	}
	
	/**
	 * Shows the datepicker control
	 * @param v The view initiated
	 */
	public void showDatePickerDialog(View v) {

	    DatePickerFragment newFragment = new DatePickerFragment();
	    newFragment.Init(DatePickerFragment.DatePickerSource.DailyView, _selectedDate);
	    FragmentManager fm = getActivity().getSupportFragmentManager();
	    newFragment.show(fm, "datePicker");
	}
	
	/**
	 * Updates the date label on the page with the date passed in.
	 * @param date The date to show
	 */
	public void UpdateDate(Date date) {

		_selectedDate = date;
		TextView txtDate = (TextView) _rootView.findViewById(R.id.textViewDailyDate);
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		String formattedDate = sdf.format(date);
		txtDate.setText(formattedDate);
		
		// reload the latest appointments for this date
		LoadSurgeries();
	}
	
	
	///////
	// SURGERY LIST FUNCTIONS
	///////
	
	/**
	 * Creates a list of surgeries and then calls to update the UI
	 * @param surgeryList The list of surgeries for a user
	 */
	public void UpdateList(ArrayList<HashMap<String, String>> surgeryList) {
		
		// The list is reused, so it is cleared to keep the previous day's appointments out.
		if(_appointmentList == null) {
			_appointmentList = new ArrayList<Appointment>();
		}
		else {
			_appointmentList.clear();
		}
		
		if(surgeryList != null && surgeryList.size() > 0) {
			for (HashMap<String, String> surgeryMap : surgeryList) {
				String subject = surgeryMap.get("Subject");
				String startDateStr = surgeryMap.get("StartDate");
				String endDateStr = surgeryMap.get("EndDate");
				String id = surgeryMap.get("Id");
				String color = surgeryMap.get("Color");

				Date startDate = null;
				Date endDate = null;
				// Both dates must parse. Otherwise the catch leaves a null and the surgery is
				// skipped.
				try {
					startDate = Utils.ConvertJsonDateToDate(startDateStr, true);
					endDate = Utils.ConvertJsonDateToDate(endDateStr, true);
				}
				catch(Exception e) {
					
				}
				if(startDate != null && endDate != null) {
					Appointment appointment = new Appointment(id, subject, startDate, endDate, color);
					_appointmentList.add(appointment);
				}
			}
		}
		
		UpdateUI();
	}
		
	private void UpdateUI() {
		
		Point size = new Point();
		// The display size is read on every update, so the widths follow the current orientation.
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		screenWidth = size.x;
		screenHeight = size.y;
		halfScreenWidth = (int)(screenWidth * .5);
		quarterScreenWidth = (int)(halfScreenWidth * .5);
		// 50 px per quarter hour, so the 48 rows make a 2400 px tall grid.
		rowHeight = 50;
		
		_gridLayout = (GridLayout) _rootView.findViewById(R.id.GridLayoutDaily);
		_gridLayout.setColumnCount(numberOfColumns);
		_gridLayout.setRowCount(numberOfRows);
		
		LayoutAppointmentList();
		
		// Clearing first keeps repeated date changes from stacking views. Appointments are added
		// after the white blank slots, so they draw over them in shared cells.
		_gridLayout.removeAllViews();
		
		CreateHours();
		
		CreateBlankSlots();
		
		CreateAppointments();
	}
	
	private void LayoutAppointmentList() {
		
		// Rebuilt on every update. Each cell holds the id of the appointment occupying that
		// quarter-hour row in that lane; null means free.
		_multiApptArray = new String[numberOfRows][maxConcurrentAppointments];
		
		// iterate the appointments, filling horizontal slots as necessary
		for(Appointment appointment : _appointmentList) {

			int apptStartHour = appointment.GetStartHour();
			// Hours are made relative to startTime so they index rows directly. For example, 9:30
			// becomes hour 2, minute 30, which is row 2*4 + 30/15 = 10.
			apptStartHour = apptStartHour - startTime;
			int apptStartMinute = appointment.GetStartMinute();
			int apptEndHour = appointment.GetEndHour();
			apptEndHour = apptEndHour - startTime ;
			// An end at or past endTime is clamped to 18:60, the end of the last shown hour, which
			// gives rowEnd = numberOfRows. This keeps rowEnd inside the array's bounds.
			if(apptEndHour > (endTime - startTime - 1))
				apptEndHour = (endTime - startTime - 1);
			int apptEndMinute = appointment.GetEndHour() < endTime ? appointment.GetEndMinute() : 60;
			
			// four slots in an hour. each slot is a quarter hour
			int rowStart = GetMultiArraySlot(apptStartHour, apptStartMinute);
			// rowEnd is exclusive (FillSlot uses i < rowEnd). For example, 9:30-10:15 fills rows
			// 10, 11 and 12, with 13 as the end.
			int rowEnd = GetMultiArraySlot(apptEndHour, apptEndMinute);
		
			// don't show appointment unless it's within the range of business hours...
			if(apptStartHour < 0 || apptEndHour > (endTime - startTime - 1))
				continue;
		
			// See if there's an available slot...
			int slotId = GetNextAvailableHorizontalSlot(rowStart, rowEnd);
			
			// -1 means every lane is busy somewhere in [rowStart, rowEnd), so the appointment is
			// left out of the grid.
			if(slotId > -1) {
				// Appointment fits! So mark the slots...
				FillSlot(rowStart, rowEnd, slotId, appointment.Id);
			}
		}
	}

	private void FillSlot(int rowStart, int rowEnd, int col, String apptId) {
		
		for(int i = rowStart; i < rowEnd; i++) {
			_multiApptArray[i][col] = apptId;
		}
	}
	
	/**
	 * First-fit: returns the lowest lane whose rows in [rowStart, rowEnd) are all null, or -1. An
	 * empty range (rowStart == rowEnd) gets lane 0.
	 */
	private int GetNextAvailableHorizontalSlot(int rowStart, int rowEnd) {
		
		int colId = -1;
		boolean rowHasValue = false;	
		for(int j = 0; j < maxConcurrentAppointments; j++) {

			for(int i = rowStart; i < rowEnd; i++) {
			
				if(_multiApptArray[i][j] != null) {
					rowHasValue = true;
				}
			}
			
			if(!rowHasValue) {
				// this column is empty!
				colId = j;
				break;
			}
			else {
				// Reset the flag so the next lane is judged on its own rows.
				rowHasValue = false;
			}
		}
		
		return colId;
	}
	
	private int GetMultiArraySlot(int hours, int minutes) {
		
		int hourSlot = hours * 4;
		// Minutes are truncated to their quarter, so 44 minutes gives slot 2.
		int minuteSlot = minutes / 15;
		
		return hourSlot + minuteSlot;
	}
	
	
	private void CreateHours() {
		
		// The hour column takes 15% of the screen width. The appointment area uses the remaining
		// 85% (see CreateBlankSlots and CreateAppointment).
		int colHoursWidth = (int)(screenWidth *  .15);
		int numRows = numberOfRows / 4;

		int padding = 20;
		
		for(int i = 0; i < numRows; i++) {
			
			// Each hour label spans the four quarter-hour rows of that hour, so its height is
			// rowHeight * 4.
			GridLayout.Spec row1 = GridLayout.spec(i * 4, 4);
			TextView info1 = new TextView(getActivity());
			
			GridLayout.Spec col1 = GridLayout.spec(0, 1);
			GridLayout.LayoutParams info1Params = new GridLayout.LayoutParams(row1, col1);
			info1Params.width = colHoursWidth;
			info1Params.height = rowHeight * 4;  
			info1Params.setMargins(_margin, _margin, _margin, _margin);	
			info1.setLayoutParams(info1Params);	
			info1.setBackgroundColor(Color.WHITE);
			// Labels run 7 to 18 in 24-hour form. The last label covers 18:00-19:00, so endTime
			// itself gets no label.
			info1.setText(Integer.toString(startTime + i));
			info1.setGravity(Gravity.RIGHT);
			info1.setPadding(0, 0, padding, 0);
			info1.setTextAppearance(getActivity(),  android.R.style.TextAppearance_DeviceDefault_Medium_Inverse);
			_gridLayout.addView(info1, info1Params);			
		}
	}
	
	private void CreateBlankSlots() {
		
		int margin = 1;
		int col2FullWidth = (int)(screenWidth * .85);
		// One blank slot per half hour: 48 / 2 = 24 slots, each spanning two rows and all six
		// appointment columns.
		for(int i = 0; i < numberOfRows / 2; i++) {

			GridLayout.Spec row1 = GridLayout.spec(i * 2, 2);
			TextView info1 = new TextView(getActivity());			
			GridLayout.Spec col1 = GridLayout.spec(1, 6);
			GridLayout.LayoutParams info1Params = new GridLayout.LayoutParams(row1, col1);		
			info1Params.width = col2FullWidth;
			info1Params.height = (rowHeight * 2) + 2;
			info1Params.setMargins(margin, margin, margin, margin);
			info1.setLayoutParams(info1Params);
			info1.setGravity(Gravity.FILL_HORIZONTAL);		
			info1.setBackgroundColor(Color.WHITE);
			_gridLayout.addView(info1, info1Params);
		}
	}
	
	
	private void CreateAppointments() {
		
		for(int j = 0; j < maxConcurrentAppointments; j++) {
			
			for(int i = 0; i < numberOfRows; i++) {

				if(_multiApptArray[i][j] != null) {
					
					// Counts consecutive rows holding this same id, starting at this row.
					int apptHeightInSlots = GetAppointmentHeight(i, j);
					// See if other appointments exist, horizontally, during this time
					int numberOfNeighbors = GetNumberofNeighbors(i, j);
					CreateAppointment(i, j, apptHeightInSlots, numberOfNeighbors);
					// skip the remaining rows of this appointment; the loop steps past its last row
					i = i + apptHeightInSlots - 1;
				}
			}
		}
	}
	
	private int GetAppointmentHeight(int currentRow, int col) {
		
		int height = 1;   // start with 1 because that will represent the current row
		int i = currentRow;
		String apptId = _multiApptArray[i][col];
		while(i + 1 < numberOfRows && apptId == _multiApptArray[i+1][col]) {
			height++;
			i++;
		}
		
		return height;
	}
	
	/**
	 * Counts the other lanes that are busy in any row of the appointment starting at this row.
	 * With three lanes the result is 0 to 2.
	 */
	private int GetNumberofNeighbors(int currentRow, int col) {
		
		int numberOfNeighbors = 0;
		int i = currentRow;
		int j = 0;
		String apptId = _multiApptArray[i][col];
		for(j = 0; j < maxConcurrentAppointments; j++) {
			
			for(i = currentRow; i < numberOfRows && _multiApptArray[i][col] == apptId; i++) {
				
				if(_multiApptArray[i][j] != null && _multiApptArray[i][j] != apptId) {
					numberOfNeighbors++;
					break;
				}
			}		
		}
		
		return numberOfNeighbors;
	}
	
	private int CreateAppointment(int currentRow, int col, int height, int neighbors) {
		
		int col2FullWidth = (int)(screenWidth * .85);
		// For example, a 1080 px screen gives 918 px full, 459 px half and 306 px third widths.
		int col2HalfWidth = (int)(screenWidth * .85 / 2);
		int col2ThirdWidth = (int)(screenWidth * .85 / 3);
		GridLayout.Spec col2Full = GridLayout.spec(1, 6);
		// Halves span columns 1-3 and 4-6. Thirds span 1-2, 3-4 and 5-6.
		GridLayout.Spec col2Half1 = GridLayout.spec(1, 3);
		GridLayout.Spec col2Half2 = GridLayout.spec(4, 3);
		GridLayout.Spec col2Third1 = GridLayout.spec(1, 2);
		GridLayout.Spec col2Third2 = GridLayout.spec(3, 2);
		GridLayout.Spec col2Third3 = GridLayout.spec(5, 2);
				
		// If GetAppointmentById returns null or parseColor rejects the color, the catch drops only
		// this view and the remaining appointments are still drawn.
		try {
			int margin = 1;
			
			// get the appointment id
			String apptId = _multiApptArray[currentRow][col];
			
			// Find the appointment details for this id in the appt list
			Appointment appt = GetAppointmentById(apptId);
			String subject = appt.Subject;
			String color = appt.Color;

			GridLayout.Spec col2 = col2Full;
			int colWidth2 = col2FullWidth;
						
			TextView info2 = new TextView(getActivity());
			// The tag carries the id so the click handler knows which surgery to open.
			info2.setTag(apptId);
			info2.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View viewIn) {					 
					   ShowSurgeryDetails(viewIn.getTag().toString());
				  }
				});
		
			GridLayout.Spec row2 = GridLayout.spec(currentRow, height);
	
			// if it has one neighbor...
			if(neighbors == 1) {
				colWidth2 = col2HalfWidth;
				// With one neighbour, lane 0 takes the left half and any other lane takes the
				// right half.
				if(col == 0) {
					col2 = col2Half1;
				}
				else {
					col2 =	col2Half2;
				}
			}
			// if it has two neighbors
			else if(neighbors == 2) {
				colWidth2 = col2ThirdWidth;
				if(col == 0) {
					col2 = col2Third1;
				}
				else if(col == 1) {
					col2 = col2Third2;
				}
				else {
					col2 = col2Third3;
				}
			}
			GridLayout.LayoutParams info2Params = new GridLayout.LayoutParams(row2, col2);
			info2Params.width = colWidth2; 
			// For example, 3 rows give 3*50 + (4*3)/2 = 156 px.
			info2Params.height = (rowHeight * height) + ((_margin * height) / 2);
			info2Params.setMargins(margin, margin, margin, margin);	
			info2.setLayoutParams(info2Params);

			info2.setGravity(Gravity.TOP | Gravity.LEFT);
			// GetSurgeries always stores an empty color, so appointments loaded here get the
			// default blue.
			if(color != null && !color.isEmpty())
				info2.setBackgroundColor(Color.parseColor(color));
			else
				info2.setBackgroundColor(Color.rgb(81, 160, 237));
			info2.setText(subject);
			info2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			info2.setTextColor(Color.WHITE);
			_gridLayout.addView(info2, info2Params);
	
			
		}
		catch(Exception e) {
			
		}
		
		return currentRow;
	}

	   /////////////
		// GO TO APPOINTMENT DETAILS
		/////////////
		private void ShowSurgeryDetails(String Id) {
			
			// Set before the token check, so it is recorded even when no details screen is
			// started.
			Globals.getInstance().CurrentFragment = TAG;	
			boolean tokenHasExpired =Utils.CheckIfTokenHasExpired(getActivity());
			if(!tokenHasExpired) {
				Intent in = new Intent(getActivity().getApplicationContext(), SurgeryDetailsActivity.class);
			    in.putExtra("Id", Id);
			    getActivity().startActivity(in);
			}
		}
	    /////////////
		// END ShowSurgeryDetails
		//////////////
	
	private void CreateBlankSlot(int i) {
		
		GridLayout.Spec col1 = GridLayout.spec(1);
		TextView info1 = new TextView(getActivity());			
		GridLayout.LayoutParams info1Params = new GridLayout.LayoutParams(GridLayout.spec(i), col1);		
		info1Params.width = halfScreenWidth + quarterScreenWidth;
		info1Params.height = rowHeight;
		info1Params.setMargins(_margin, _margin, _margin, _margin);
		info1.setLayoutParams(info1Params);
		info1.setGravity(Gravity.CENTER);		
		info1.setBackgroundColor(Color.WHITE);			
		info1.setText("");
		info1.setTextAppearance(getActivity(),  android.R.style.TextAppearance_Large_Inverse);
		_gridLayout.addView(info1, info1Params);
	}
	
	/**
	 * Returns null when no appointment matches.
	 */
	private Appointment GetAppointmentById(String id) {
		
		for(int i = 0; i < _appointmentList.size(); i++) {
			
			if(_appointmentList.get(i).Id == id) {
				return _appointmentList.get(i);
			}
		}
		
		return null;
	}
	
	
	
   
	/**
	 * Loads the list of surgeries for the current date being viewed
	 */
	public void LoadSurgeries() {
		
		if(!_loadingData) {
			boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());
			if(!tokenHasExpired) {
				
				// The same list instance is filled in doInBackground and read in onPostExecute, so
				// it is cleared here rather than replaced.
				if(_surgeryList == null) {
					_surgeryList = new ArrayList<HashMap<String, String>>();
				}
				else {
					_surgeryList.clear();
				}
				
				boolean hasInternet = Utils.CheckInternetConnection(getActivity());
				// Without a connection no request is made and the grid is left as it was.
				if(hasInternet) {
					
					// lock the screen orientation while waiting for the surgery list to load
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					
					// get surgical info from server
			        new GetSurgeries().execute();
				}
			}
		} // end if not _loadingData
	}
	
    private class GetSurgeries extends AsyncTask<Void, Void, Void> {
    	// Set only when the whole reply was read; otherwise the user is told the day did not load.
    	boolean loaded = false;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();           
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            
            Globals g = Globals.getInstance();
            
                                  
            // *******************************
            //  JSON POST Version - START
            // *******************************
			// Building post parameters
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			
			// Authenticated User Parameters (i.e. OPS parameters)
            nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
            // Only the current user's id is sent as surgeon.
            nameValuePair.add(new BasicNameValuePair("surgeonIds", String.valueOf(CurrentUserDetails.getInstance().UserId)));
            
            // Surgeries Filters
            SharedPreferences settings = _currentFragment.getActivity().getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            // A missing preference stays null and is sent as a null parameter value.
            String hospitalIds = null, typeIds = null, statusIds = null, paIds = null, cosurgeonIds = null;
            
            hospitalIds =  settings.getString("hospitalIds", null);
            typeIds =  settings.getString("typeIds", null);
            statusIds = settings.getString("statusIds", null);
          
            paIds = settings.getString("paIds", null);
            cosurgeonIds = settings.getString("cosurgeonIds", null);
            
            
            nameValuePair.add(new BasicNameValuePair("typeIds", typeIds));
            nameValuePair.add(new BasicNameValuePair("statusIds", statusIds));
            nameValuePair.add(new BasicNameValuePair("hospitalIds", hospitalIds));
            nameValuePair.add(new BasicNameValuePair("paIds", paIds));
            nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
            
            // date
            Date start = Utils.StripHoursFromDate(_selectedDate);
            // The request covers one day: dateEnd is the last day wanted, as the other callers
            // send it, so both dates are the stripped start date.
            String startStr = Utils.ConvertDateToJsonDate(start);
            nameValuePair.add(new BasicNameValuePair("dateStart", startStr));
            
            // end date is the start date
            Calendar cal = Calendar.getInstance(); // creates calendar
        	cal.setTime(start); // sets calendar time/date
            String endStr = Utils.ConvertDateToJsonDate(cal.getTime());
            nameValuePair.add(new BasicNameValuePair("dateEnd", endStr));
            nameValuePair.add(new BasicNameValuePair("cosurgeonIds", cosurgeonIds));
            nameValuePair.add(new BasicNameValuePair("cosurgeonFilter", "AND"));
           
            
			// url to make request
		    String url = g.BaseUrl + "Events/GetEvents";			

            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
            Log.d("Response: ", "> " + jsonStr);
			// *******************************
	        //  JSON POST Version - END
			// *******************************
            if (jsonStr != null) {
                try {
                    // A JSONException partway through empties the list, so the grid is cleared
                    // and an error shown, as for a null response.
                    surgeries = new JSONArray(jsonStr);
                    // looping through all surgeries
                    for (int i = 0; i < surgeries.length(); i++) {
                        JSONObject jsonSurgery = surgeries.getJSONObject(i);
                        String id = jsonSurgery.getString("Id");
                        String subject = jsonSurgery.getString("Subject");
                    	String startDate = jsonSurgery.getString("StartDate");
                    	String endDate = jsonSurgery.getString("EndDate");
                    	String color = "";
                        // tmp hash map for single surgery
                        HashMap<String, String> surgery = new HashMap<String, String>();
                        
                        // adding each child node to HashMap key => value
                        surgery.put("Id", id);
                        surgery.put("Subject", subject);
                        surgery.put("StartDate", startDate);
                        surgery.put("EndDate", endDate);
                        surgery.put("Color", color);
                        // adding surgery to list
                        _surgeryList.add(surgery);
                    }
                    loaded = true;
                } catch (JSONException e) {
                    e.printStackTrace ();
                    _surgeryList.clear();
                }
              } 
            
            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            
            try{
            	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            // onPostExecute runs on the UI thread, so the grid can be rebuilt here.
            UpdateList(_surgeryList);
            if(!loaded)
            	Utils.DisplayAlertDialog(getActivity(), getString(R.string.data_loading_error));
	        
            // allow device orientation again
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	        
            _loadingData = false;
            } catch (Exception e)
            { 
                // The flag is also reset on failure, so later date changes can still trigger
                // loads.
                _loadingData = false;
					Log.e("DailyViewFragment", String.valueOf(e));
            }
        }
 
    }
		
    /////////////
	// END GetSurgeries
	//////////////
}
