/*
 * Shows the details of one time slot fetched from a web service. onCreate takes the slot id from
 * the launching intent, or from Globals.CurrentId when the intent has none, then starts
 * GetTimeSlotDetails. That task shows a blocking progress dialog and requests the slot in the
 * background, sending the id and the current user's token. It parses the reply into the activity's
 * fields, then on the UI thread either fills the labels or shows an error toast. Each lifecycle
 * entry point records this activity's name in Globals.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlotDetailsActivity extends Activity {

    /**
     * The simple class name, written to Globals.CurrentActivity by SetActivityInGlobals.
     */
    private static final String TAG = TimeSlotDetailsActivity.class.getSimpleName();

    private String _id;
    private String _fromControl;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the task.
     */
    private ProgressDialog _pDialog;

    private Date _startDate;
    /**
     * Raw JSON date strings, kept as text until onPostExecute converts them with
     * Utils.ConvertJsonDateToDate.
     */
    private String _startDateStr;
    private String _endDateStr;
    private String _subject;
    private String _type;
    /**
     * Text form of the flag; only the exact string "true" selects the all-day layout.
     */
    private String _isAllDayEvent;
    private String _hospital;
    private String _surgeons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeslot_details);
        Intent intent = getIntent();
        _id = intent.getStringExtra("Id");
        // The intent extra wins; the global id is the fallback when the caller passes no "Id".
        if(_id == null) {
            _id = Globals.getInstance().CurrentId;
        }
        _fromControl = intent.getStringExtra("FromControl");
        SetActivityInGlobals();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Locks the current orientation, so rotating the device does not recreate the activity
        // while the task is running.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        new GetTimeSlotDetails().execute();
    }

    @Override
    protected void onStart() {
        SetActivityInGlobals();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        SetActivityInGlobals();
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        SetActivityInGlobals();
        super.onResume();
    }

    /**
     * Called from onCreate, onStart, onRestart and onResume, so Globals names this activity
     * whenever it becomes visible again.
     */
    private void SetActivityInGlobals() {
        Globals.getInstance().CurrentActivity = TAG;
    }

    private class GetTimeSlotDetails extends AsyncTask<Void, Void, Void> {

        /**
         * Set to either the result_ok or the result_failed string; onPostExecute only tests for
         * result_ok.
         */
        String resultFromService;
        String reason;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _pDialog = new ProgressDialog(TimeSlotDetailsActivity.this);
            _pDialog.setMessage("Please wait...");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            _pDialog.setCancelable(false);
            _pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            Globals g = Globals.getInstance();
            String url = g.BaseUrl + "TimeSlot/GetTimeSlot";
            List<NameValuePair> nameValuePair = new ArrayList<>(2);
            nameValuePair.add(new BasicNameValuePair("id", _id));
            nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
            // A null reply, the 403 marker string or the failed marker string all lead to the
            // failure path.
            if(jsonStr != null && !jsonStr.equals(getString(R.string.result_403)) && !jsonStr.equals(getString(R.string.result_failed))) {
                try {
                    JSONObject timeslot = new JSONObject(jsonStr);
                    // StartTime and EndTime use getString directly, so a missing date throws and
                    // fails the whole load, while the other fields fall back to empty strings
                    // through GetValue.
                    _startDateStr = timeslot.getString("StartTime");
                    _endDateStr = timeslot.getString("EndTime");
                    _subject = GetValue(timeslot, "Subject");
                    _type = GetValue(timeslot, "Type");
                    _isAllDayEvent = GetValue(timeslot, "IsAllDayEvent");
                    _hospital = GetValue(timeslot, "Hospital");
                    _surgeons = GetValue(timeslot, "Surgeons");
                    resultFromService = getString(R.string.result_ok);
                } catch (JSONException e) {
                    resultFromService = getString(R.string.result_failed);
                }
            }
            else {
                resultFromService = getString(R.string.result_failed);
            }
            return null;
        }

        // Missing or JSON-null values become an empty string
        private String GetValue(JSONObject json, String item) {
            String retVal = null;
            try {
                retVal = json.getString(item);
            } catch(JSONException e) { /* empty no op */ }
            if(retVal == null || retVal.equals("null")) retVal = "";
            return retVal;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (_pDialog.isShowing())
                _pDialog.dismiss();
            if(resultFromService != null && resultFromService.equals(getString(R.string.result_ok))) {
                _startDate = Utils.ConvertJsonDateToDate(_startDateStr, true);
                TextView lblDate = (TextView) findViewById(R.id.timeslot_date_content);
                TextView lblDuration = (TextView) findViewById(R.id.timeslot_duration_content);
                // A missing flag becomes "" in GetValue, so it takes the timed branch rather than
                // the all-day one.
                if(_isAllDayEvent.equals("true")) {
                    lblDate.setText(Utils.GetDateStringFromDate(_startDate));
                    lblDuration.setText(getString(R.string.all_day_string));
                } else {
                    lblDate.setText(Utils.GetDateStringFromDate(_startDate) + " " + Utils.GetTimeStringFromDate(_startDate));
                    Date endDate = Utils.ConvertJsonDateToDate(_endDateStr, true);
                    // Whole hours and the leftover minutes come from the millisecond difference;
                    // e.g. 5,400,000 ms gives 1 hour and 90 % 60 = 30 minutes, shown as "1 hour(s)
                    // 30 minutes".
                    long diff = endDate.getTime() - _startDate.getTime();
                    long diffHours = diff / (60 * 60 * 1000);
                    long diffMinutes = diff / (60 * 1000) % 60;
                    // The %,d format adds grouping separators, which only matters for very long
                    // spans.
                    lblDuration.setText(String.format("%,d hour(s) %,d minutes", diffHours, diffMinutes));
                }

                TextView lblSubject = (TextView) findViewById(R.id.subject_content);
                lblSubject.setText(_subject);
                TextView lblType = (TextView) findViewById(R.id.type_content);
                lblType.setText(_type);
                TextView lblHospital = (TextView) findViewById(R.id.hospital_content);
                lblHospital.setText(_hospital);
                TextView lblSurgeons = (TextView) findViewById(R.id.surgeons_content);
                lblSurgeons.setText(_surgeons);
            } else {
                // On failure the labels keep their layout defaults and only this centered toast
                // reports the error.
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.data_loading_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

}
