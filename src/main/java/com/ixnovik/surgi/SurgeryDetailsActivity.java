/*
 * Loads one surgery event from the web service by its id and shows its fields in this screen's
 * text views. onCreate takes the id from the intent, or from Globals when the intent has none, and
 * starts GetSurgeryDetails. That task's background step fills the activity's string fields, and
 * its onPostExecute writes them into the views on the UI thread. The procedures and surgeon-notes
 * buttons open child activities for a result, and onActivityResult then reloads the event or
 * updates the notes text. Each lifecycle callback records this class's simple name in
 * Globals.CurrentActivity.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryDetailsActivity extends Activity
{
	/**
	 * The two request codes must differ, because onActivityResult tells the child activities apart
	 * only by this value.
	 */
	static final int EVENT_PROCEDURES_REQUEST = 1; // The request code for show procedures subActivity
	static final int SURGEON_NOTES_REQUEST = 2; // The request code for surgeon notes
	/**
	 * Besides naming the class, this is the value written into Globals.CurrentActivity.
	 */
	private static final String TAG = SurgeryDetailsActivity.class.getSimpleName();
	/**
	 * Event id used as the "id"/"Id" request parameter and passed to both child activities.
	 */
	private String _id;
	private Date _startDate;
	/**
	 * Raw JSON date text from the server; it is turned into a Date only in onPostExecute, with the
	 * same conversion as the end date.
	 */
	private String _startDateStr;
	private String _endDateStr;
	private String _procedures;
	private String _subject;
	private String _cptList;
	private String _dxList;
	private String _equipment;
	private String _patientDOB;
	private String _patientPhone;
	private String _accountNumber;
	private String _patientName;
	private String _surgeon;
	/**
	 * Compared with the signed-in user's id to decide edit rights; it is 0 when the server sends
	 * no surgeon id.
	 */
	private int _surgeonId;
	private String _cosurgeon;
	private String _hospital;
	private String _status;
	private String _insurance;
	private String _pa;
	private String _pa2;
	/**
	 * Shared by both AsyncTasks, and each one replaces it in onPreExecute, so only the latest
	 * dialog is dismissed.
	 */
	private ProgressDialog _pDialog;
	private String _coordinatorNotes;
	private String _surgeonNotes;
	/**
	 * Kept so inner task code can hand this activity to the Utils helpers and finish it.
	 */
	private SurgeryDetailsActivity _activity;
	private String _fromControl; //the place where we come from

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_activity = this;
		setContentView(R.layout.activity_surgery_details);
		Intent intent = getIntent();
		_id = intent.getStringExtra("Id"); // Find out what Id to Read
		// Without an "Id" extra, the id held in Globals is used instead.
		if (_id == null) _id = Globals.getInstance().CurrentId;
		_fromControl = intent.getStringExtra("FromControl");
		SetActivityInGlobals();

		TextView txtPhone = (TextView)findViewById(R.id.patient_phone_content);
		// Makes phone numbers in this view tappable links; the text itself is set later, when the
		// details load.
		txtPhone.setAutoLinkMask(Linkify.PHONE_NUMBERS);

		ImageButton btnShowProcedures = (ImageButton) findViewById(R.id.btnSurgeryDetailsProcedures);
		btnShowProcedures.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showProcedures(v);
			}
		});

		ImageButton btnShowNotes = (ImageButton) findViewById(R.id.btnSurgeryDetailsSurgeonNotes);
		btnShowNotes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showSurgeonNotes(v);
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Make sure software keyboard will not show when activity loads
		// Orientation stays locked from here; only SendNotesToServer.onPostExecute switches it
		// back to full sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Lock the screen orientation
		// Must run after _id is resolved above, because the background request reads it.
		new GetSurgeryDetails().execute();
	}

	@Override
	protected void onStart()
	{
		SetActivityInGlobals();
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		// app restarted from back stack
		SetActivityInGlobals();
		super.onRestart();
	}

	@Override
	public void onBackPressed()
	{
		// Finishes without setResult, so a caller waiting for a result gets RESULT_CANCELED.
		finish();
	}

	@Override
	protected void onResume()
	{
		SetActivityInGlobals();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == EVENT_PROCEDURES_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// Any result other than RESULT_OK leaves the displayed data as it was.
				new GetSurgeryDetails().execute(); // If something was changed, reload Surgery Details
			}
		}
		else if (requestCode == SURGEON_NOTES_REQUEST)
		{
			// The returned notes are taken whenever data is present, whatever the result code is.
			if (data != null)
			{
				_surgeonNotes = data.getStringExtra("notes");
				TextView txtSurgeonNotes = (TextView)findViewById(R.id.surgeon_notes_content);
				txtSurgeonNotes.setText(_surgeonNotes);
			}
		}
	}

	private void SetActivityInGlobals()
	{
		Globals.getInstance().CurrentActivity = TAG;
	}


	public void showProcedures(View v)
	{
		// Check whether the session token has expired
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);
		// With an expired token, no child screen is opened.
		if (tokenHasExpired) return;

		Intent in = new Intent(getApplicationContext(), EventProceduresActivity.class);
		//if current user is the surgeon user can edit / add / delete procedures, other roles can view only
		boolean isReadOnly = (CurrentUserDetails.getInstance().UserId != _surgeonId);
		in.putExtra("Id", _id); //event id
		in.putExtra("ReadOnly", isReadOnly);
		//start procedures activity as child and expect a reply
		startActivityForResult(in, EVENT_PROCEDURES_REQUEST);
	}

	public void showSurgeonNotes(View v)
	{
		// Check whether the session token has expired
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);
		if (tokenHasExpired) return;

		Intent in = new Intent(getApplicationContext(), NotesActivity.class);
		in.putExtra("Id",_id); // Need to know the Id of this event so we can update the Surgeon's Notes
		in.putExtra("SurgeonNotes", _surgeonNotes);
		in.putExtra("NotesType", NotesActivity.NotesType.Surgery);
		startActivityForResult(in, SURGEON_NOTES_REQUEST);
	}

	/**
	 * Posts the current token, event id, user id and role name to Notes/Post, then reports the
	 * outcome in a centred toast. An UNAUTHORIZED result also opens the passcode screen.
	 */
	private class SendNotesToServer extends AsyncTask<Void, Void, Void>
	{
		Enums.HttpResponseResult responseResult;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			_pDialog = new ProgressDialog(SurgeryDetailsActivity.this);
			_pDialog.setMessage("Please wait...");
			_pDialog.setCancelable(false);
			_pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			Globals g = Globals.getInstance();
			// Building post parameters
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("Token", CurrentUserDetails.getInstance().TokenKey));
			nameValuePair.add(new BasicNameValuePair("Id", _id));
			nameValuePair.add(new BasicNameValuePair("SurgeonId", Long.toString(CurrentUserDetails.getInstance().UserId)));
			nameValuePair.add(new BasicNameValuePair("Status", CurrentUserDetails.getInstance().getRoleName()));
			String url = g.BaseUrl + "Notes/Post";
			// Making a request to url and getting response (2 = POST)
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, nameValuePair);
			// The response text is reduced to one HttpResponseResult value, which onPostExecute
			// branches on.
			responseResult = Utils.getHttpResponseStatus(jsonStr, _activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (_pDialog.isShowing()) _pDialog.dismiss();
			// Only OK shows the saved message; UNAUTHORIZED and every other value fall through to
			// the branches below.
			if (responseResult == Enums.HttpResponseResult.OK)
			{
				// Flash Saved as popup message on the screen
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notes_saved), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED)
			{
				// Flash Session Expired as popup message on the screen
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.session_expired), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// Move to Passcode Page
				Intent intent = new Intent(SurgeryDetailsActivity.this, LoginPassCodeActivity.class);
				startActivity(intent);
			}
			else
			{
				// Flash Error sending data as popup message on the screen
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			//allow screen rotation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * Fetches the event with a GET request and copies each JSON field into the activity's fields
	 * off the UI thread. The fields are then read only in onPostExecute, after the background step
	 * has finished.
	 */
	private class GetSurgeryDetails extends AsyncTask<Void, Void, Void>
	{
		Enums.HttpResponseResult responseResult;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Showing progress dialog
			_pDialog = new ProgressDialog(SurgeryDetailsActivity.this);
			_pDialog.setMessage("Please wait...");
			_pDialog.setCancelable(false);
			_pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			Globals g = Globals.getInstance();
			// Making a request to url and getting response
			String url = g.BaseUrl + "SurgeryDetails/GetSurgery";

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("id", _id));
			nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
			// 1 = GET
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
			// JSON is parsed only when the status is OK; otherwise the fields keep their earlier
			// values.
			responseResult = Utils.getHttpResponseStatus(jsonStr, _activity);
			if (responseResult == Enums.HttpResponseResult.OK)
			{
				try
				{
					JSONObject surgery = new JSONObject(jsonStr);

					// StartDate, EndDate, PatFN and PatLN use getString directly, so a missing one
					// throws and fails the whole load, unlike the optional fields read through
					// GetValue.
					_startDateStr = surgery.getString("StartDate");
					_endDateStr = surgery.getString("EndDate");
					_procedures = GetValue(surgery, "Procedures");
					_subject = GetValue(surgery, "Subject");
					_cptList = GetValue(surgery, "CPTList");
					_dxList = GetValue(surgery, "DxList");
					_equipment = GetValue(surgery, "Equipment");
					_patientDOB = GetValue(surgery, "PatDOB");
					_patientPhone = GetValue(surgery, "PatPhn");
					_accountNumber = GetValue(surgery, "AcctNm");
					_surgeon = GetValue(surgery, "SurgeonName");
					String surgeonIdStr = GetValue(surgery, "SurgeonId");
					// SurgeonId decides who may edit. It sets the read-only flag for procedures
					// and whether the notes button is enabled. None is 0, the Unassigned surgeon.
					_surgeonId = surgeonIdStr.isEmpty() ? 0 : Integer.parseInt(surgeonIdStr);
					_cosurgeon = GetValue(surgery, "CoSurgeonName");
					_hospital = GetValue(surgery, "HospitalName");
					_status = GetValue(surgery, "Status");
					_insurance = GetValue(surgery, "Insurance");
					_pa = GetValue(surgery, "AssistantOneName");
					_pa2 = GetValue(surgery, "AssistantTwoName");
					_surgeonNotes = GetValue(surgery, "SurgeonNotes");
					_coordinatorNotes = GetValue(surgery, "CoordinatorNotes");
					// Joins first and last name with one space, for example "Jane" and "Doe"
					// become "Jane Doe".
					_patientName = String.format("%s %s", surgery.getString("PatFN"), surgery.getString("PatLN"));
				}
				catch (JSONException e)
				{
					// Fields assigned before the failing key keep their new values, but
					// onPostExecute then shows only the error message.
					responseResult = Enums.HttpResponseResult.FAILED;
				}
			}
			return null;
		}

		/**
		 * Returns the field as text, or "" when the key is missing or the value is the text
		 * "null". No field read through it is ever null, so onPostExecute can call equals and
		 * replace on them without checks.
		 */
		private String GetValue(JSONObject surgery, String item)
		{
			String retVal = null;
			try
			{
				retVal = surgery.getString(item);
			}
			catch (JSONException e)
			{
			}
			if (retVal == null || retVal.equals("null")) retVal = "";
			return retVal;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (_pDialog.isShowing()) _pDialog.dismiss();
			if (responseResult == Enums.HttpResponseResult.OK)
			{
				// The server can report a failed lookup through an OK response whose Subject is
				// "Error"; the screen is then closed.
				if (_subject.equals("Error"))
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.data_loading_error), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					_activity.finish();
				}
				else if (_procedures.equals("Unauthorized"))
				{
					// Flash session expired as popup message on the screen
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.session_expired), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Move to Passcode Page
					Intent intent = new Intent(_activity, LoginPassCodeActivity.class);
					startActivity(intent);
				}
				else
				{
					_startDate = Utils.ConvertJsonDateToDate(_startDateStr, true);

					//set date and duration
					TextView lblDate = (TextView) findViewById(R.id.date_content);
					lblDate.setText(Utils.GetDateStringFromDate(_startDate) + " " + Utils.GetTimeStringFromDate(_startDate));

					Date endDate = Utils.ConvertJsonDateToDate(_endDateStr, true);
					// Example: a difference of 9,000,000 ms gives 9,000,000 / 3,600,000 = 2 hours
					// and (9,000,000 / 60,000) % 60 = 150 % 60 = 30 minutes, shown as "2 hour(s)
					// 30 minutes".
					long diff = endDate.getTime() - _startDate.getTime();
					long diffHours = diff / (60 * 60 * 1000);
					long diffMinutes = (diff / (60 * 1000)) % 60;

					TextView lblDuration = (TextView) findViewById(R.id.duration_content);
					lblDuration.setText(String.format("%,d hour(s) %,d minutes", diffHours, diffMinutes));

					//set surgeon, hospital and status
					TextView lblSurgeon = (TextView) findViewById(R.id.surgeon_content);
					lblSurgeon.setText(_surgeon);

					TextView lblCoSurgeon = (TextView) findViewById(R.id.cosurgeon_content);
					lblCoSurgeon.setText(_cosurgeon);

					TextView lblHospital = (TextView) findViewById(R.id.hospital_content);
					lblHospital.setText(_hospital);

					TextView lblStatus = (TextView) findViewById(R.id.status_content);
					lblStatus.setText(_status);

					// Display Procedure
					TextView lblProcedure = (TextView) findViewById(R.id.procedure_content);
					lblProcedure.setText(GetProcedures());

					// Display CPT List
					TextView lblCPTList = (TextView) findViewById(R.id.cpt_list_content);
					// The list comes caret-separated; for example, "A^B" is shown as "A, B".
					lblCPTList.setText(_cptList.replace("^", ", "));

					// Display DX List
					TextView lblDxList = (TextView) findViewById(R.id.dx_list_content);
					lblDxList.setText(_dxList.replace("^", ", "));

					// Display Equipment
					TextView lblEquipment = (TextView) findViewById(R.id.equipment_content);
					lblEquipment.setText(_equipment.replace("^", ", "));

					//display patient name, dob, age and account number
					TextView lblPatientName = (TextView) findViewById(R.id.patient_name_content);
					lblPatientName.setText(_patientName);

					TextView lblPatientAge = (TextView) findViewById(R.id.patient_age_content);

					// The null check never fails here because GetValue returns "", so an empty
					// date of birth just leaves this label unchanged.
					if (_patientDOB != null && !_patientDOB.isEmpty())
					{
						Date dob = Utils.ConvertJsonDateToDate(_patientDOB, false);
						String strDob = Utils.GetDateStringFromDate(dob);
						int age = Utils.getAge(dob);
						lblPatientAge.setText(strDob + "  Age: " + age);
					}

					TextView lblAccountNum = (TextView) findViewById(R.id.account_number_content);
					lblAccountNum.setText(_accountNumber);

					TextView lblPatientPhone = (TextView) findViewById(R.id.patient_phone_content);
					// Each caret starts a new line, so every number sits on its own line, and the
					// auto-link mask set in onCreate makes each one dialable.
					lblPatientPhone.setText(_patientPhone.replace("^", "\r\n"));
					lblPatientPhone.setClickable(true);

					TextView lblInsurance = (TextView) findViewById(R.id.insurance_content);
					lblInsurance.setText(_insurance);

					TextView lblPAOne = (TextView) findViewById(R.id.assistant_one_content);
					lblPAOne.setText(_pa);

					TextView lblPATwo = (TextView) findViewById(R.id.assistant_two_content);
					lblPATwo.setText(_pa2);

					TextView lblCoordinatorNotes = (TextView) findViewById(R.id.coordinator_notes_content);
					lblCoordinatorNotes.setText(_coordinatorNotes);

					TextView txtSurgeonNotes = (TextView)findViewById(R.id.surgeon_notes_content);
					txtSurgeonNotes.setText(_surgeonNotes);

					ImageButton btnSurgeonNotes = (ImageButton) findViewById(R.id.btnSurgeryDetailsSurgeonNotes);
					// Editing notes is allowed only when the signed-in user is the event's
					// surgeon; with a surgeon id of 0 the button stays disabled unless UserId is 0
					// too.
					btnSurgeonNotes.setEnabled(CurrentUserDetails.getInstance().UserId == _surgeonId);

				}
			}
			else Utils.displayHttpErrorMessage(responseResult, _activity);
		}
		private String GetProcedures()
		{
			// The caret is escaped because split takes a regular expression, where a bare ^
			// anchors the start of the text. An empty _procedures splits into one empty entry, so
			// the method returns "".
			String[] procs = _procedures.split("\\^");
			// Up to four entries, every entry is shown on its own line. With more, only the first
			// four are shown, followed by "(more...)". For example, "A^B^C^D^E" shows A, B, C, D
			// and then "(more...)".
			if (procs.length <= 4)
			{
				return _procedures.replace('^', '\n');
			}
			else
			{
				return procs[0] + "\n" + procs[1] + "\n" + procs[2] + "\n" + procs[3] + "\n(more...)";
			}

		}
	}
}
