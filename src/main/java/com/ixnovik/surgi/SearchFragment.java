/*
 * Shows a search form with a date range and name and subject fields, and starts
 * SearchResultsActivity with the chosen criteria. The criteria live in fields, so values from
 * setSearchCriteria or the date picker are restored each time onCreateView rebuilds the views. A
 * missing start defaults to today, and a missing end defaults to seven days after the start. The
 * two date buttons open a DatePickerFragment tagged with the field it edits, and UpdateDate uses
 * that tag to choose which date and label to change. doSearch checks the token and the date order,
 * clears the criteria saved in Globals and passes the form values as intent extras.
 */
package com.ixnovik.surgi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnovik.surgi.CurrentUserDetails.UserRole;
import com.ixnovik.surgiapp.DatePickerFragment;
import com.ixnovik.surgiapp.DatePickerFragment.DatePickerSource;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchFragment extends Fragment {
	
	View _rootView;

	private static final String TAG = SearchFragment.class.getSimpleName();

	/**
	 * These fields outlive the view, so values set while no view exists are shown the next time
	 * onCreateView runs.
	 */
	Date _startDate, _endDate;
	String _firstName, _lastName, _cpt, _subject;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		_rootView =  inflater.inflate(R.layout.fragment_search, container, false);
		
		TextView txtStartDate = (TextView) _rootView.findViewById(R.id.lblSearchStartDateValue);
		// Uses the same MM-dd-yyyy pattern as UpdateDate, so the labels look the same whether set
		// here or from the picker.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		if (_startDate == null)
			_startDate = new Date();
		txtStartDate.setText(sdf.format(_startDate));
		
		TextView txtEndDate = (TextView) _rootView.findViewById(R.id.lblSearchEndDateValue);
		// The end date is derived from the start date as it stands after the default above. For
		// example, a start on day N gives an end on day N+7.
		if (_endDate == null) {
			_endDate = Utils.addDays(_startDate, 7);
		}
		txtEndDate.setText(sdf.format(_endDate));
		
		EditText txtFirstName = (EditText) _rootView.findViewById(R.id.editTextFirstName);
		txtFirstName.setSingleLine();
		txtFirstName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Passing null here, as happens when setSearchCriteria was never called, leaves the field
		// empty.
		txtFirstName.setText(_firstName);
		EditText txtLastName = (EditText) _rootView.findViewById(R.id.editTextLastName);
		txtLastName.setSingleLine();
		txtLastName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtLastName.setText(_lastName);
		EditText txtSubject = (EditText) _rootView.findViewById(R.id.editTextSubject);
		txtSubject.setSingleLine();
		txtSubject.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtSubject.clearFocus();
		txtSubject.setText(_subject);
		
		ImageButton btnStartDate = (ImageButton) _rootView.findViewById(R.id.btnSearchStartDate);
		btnStartDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialog(v, true);
				
			}
		});		
		ImageButton btnEndDate = (ImageButton) _rootView.findViewById(R.id.btnSearchEndDate);
		btnEndDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialog(v, false);
				
			}
		});			
		Button btnDoSearch = (Button) _rootView.findViewById(R.id.btnDoSearch);
		btnDoSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch(v);
				
			}
		});	
		Button btnClear = (Button) _rootView.findViewById(R.id.btnSearchClearFields);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clear(v);
				
			}
		});
		
		Button btnOtherHelp = (Button) _rootView.findViewById(R.id.btnOtherHelp);
		btnOtherHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The help text is shown in an alert dialog on the hosting activity.
				Utils.DisplayAlertDialog(SearchFragment.this.getActivity(), getString(R.string.searchOtherHelp));
				
			}
		});	
		
		// This check runs after all listeners are attached. When the token has expired, the login
		// screen is started, but this view is still built and returned.
		if (Utils.CheckIfTokenHasExpired(getActivity())) 
		{
			Intent in = new Intent(getActivity().getApplicationContext(), LoginPassCodeActivity.class);
			getActivity().startActivity(in);
		}
		
		Switch switchMySurgeries = (Switch) _rootView.findViewById(R.id.switchMySurgeries);
		UserRole role = CurrentUserDetails.getInstance().Role;
		// doSearch also checks the Surgeon role, so the switch can only narrow results for
		// surgeons.
		if (role == CurrentUserDetails.UserRole.Surgeon)
			// only Surgeons can use the "My Surgeries Only" switch
			switchMySurgeries.setEnabled(true);
		else
			switchMySurgeries.setEnabled(false);
				
		return _rootView;
	}
	
	/**
	 * A date value of -1 or less keeps the current date. The four text values are always
	 * overwritten, even with null.
	 */
	public void setSearchCriteria(long iStartDate, long iEndDate, String firstName, String lastName, String cpt, String subject) {
		if (iStartDate > -1) {
			_startDate = new Date(iStartDate);
		}
		if (iEndDate > -1) {
			_endDate = new Date(iEndDate);
		}
		_firstName = firstName;
		_lastName = lastName;
		_cpt = cpt;
		_subject = subject;
	}
	
	public void showNoDataFoundDialog() {
		Utils.DisplayAlertDialog(this.getActivity(), getString(R.string.no_data_found));
	}
	
	public void showDatePickerDialog(View v, boolean isStart) {
		DatePickerFragment newFragment = new DatePickerFragment();
		
		// The source tag decides which date the picker starts from, and UpdateDate later reads the
		// same tag.
		if (isStart)
			newFragment.Init(DatePickerFragment.DatePickerSource.SearchStart, _startDate);
		else
			newFragment.Init(DatePickerFragment.DatePickerSource.SearchEnd, _endDate);
		
	    FragmentManager fm = this.getActivity().getSupportFragmentManager();
		newFragment.show(fm, "datePicker");
	}
	
	public void UpdateDate(Date date, DatePickerSource source) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        String formattedDate = sdf.format(date);
		// Any source other than SearchStart is treated as the end date.
		if (source == DatePickerSource.SearchStart) {
			_startDate = date;
			TextView txtStartDate = (TextView) _rootView.findViewById(R.id.lblSearchStartDateValue);
			txtStartDate.setText(formattedDate);
		} else {
			_endDate = date;
			TextView txtEndDate = (TextView) _rootView.findViewById(R.id.lblSearchEndDateValue);
			txtEndDate.setText(formattedDate);
		}
	}
	
	public void doSearch(View v) {		
		// When the token has expired, the search is abandoned and the login screen is opened
		// instead.
		boolean tokenExpired = Utils.CheckIfTokenHasExpired(this.getActivity());
		if (tokenExpired) 
		{
			Intent in = new Intent(this.getActivity().getApplicationContext(), LoginPassCodeActivity.class);
			this.getActivity().startActivity(in);	
			return;
		}
		
		// The before check is strict, so a start and end at the same instant are accepted.
		if (_endDate.before(_startDate)) {
			Utils.DisplayAlertDialog(this.getActivity(), getString(R.string.end_date_before_start_date));
		} else {
			// Clears earlier criteria because SearchResultsActivity falls back to these Globals
			// values whenever an extra arrives empty. A blanked field therefore ends up null
			// instead of reusing an old name.
			Globals.getInstance().SearchFirstName = null;
			Globals.getInstance().SearchLastName = null;
			Globals.getInstance().SearchCPT = null;
			Globals.getInstance().SearchSubject = null;
			
			EditText txtFirstName = (EditText) _rootView.findViewById(R.id.editTextFirstName);
			EditText txtLastName = (EditText) _rootView.findViewById(R.id.editTextLastName);
			EditText txtSubject = (EditText) _rootView.findViewById(R.id.editTextSubject);

			Switch switchMySurgeries = (Switch) _rootView.findViewById(R.id.switchMySurgeries);
			boolean mySurgeriesOnly = switchMySurgeries.isChecked();
			// A value of -1 means no surgeon filter. It is sent unless the user is a Surgeon and
			// the switch is checked.
			long surgeonId = -1;
			if (CurrentUserDetails.getInstance().Role == UserRole.Surgeon && mySurgeriesOnly)
				surgeonId = CurrentUserDetails.getInstance().UserId;
			Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
			// Dates travel as epoch milliseconds. SearchResultsActivity treats a missing value,
			// read as -1, as "use the stored date".
			intent.putExtra("startDate", _startDate.getTime());
			intent.putExtra("endDate", _endDate.getTime());
			intent.putExtra("firstName", txtFirstName.getText().toString());
			intent.putExtra("lastName", txtLastName.getText().toString());
			intent.putExtra("subject", txtSubject.getText().toString());
			intent.putExtra("surgeonId", surgeonId);
			// The request code is 0. SearchResultsActivity finishes with Globals.NO_DATA_FOUND as
			// its result code when nothing comes back.
			startActivityForResult(intent, 0);	
		}
	}
	
	/**
	 * Only the three text fields are cleared. The dates and the switch keep their values.
	 */
	public void clear(View v) {
		EditText txtFirstName = (EditText) _rootView.findViewById(R.id.editTextFirstName);
		EditText txtLastName = (EditText) _rootView.findViewById(R.id.editTextLastName);
		EditText txtSubject = (EditText) _rootView.findViewById(R.id.editTextSubject);
		txtFirstName.setText("");
		txtLastName.setText("");
		txtSubject.setText("");
	}
}
