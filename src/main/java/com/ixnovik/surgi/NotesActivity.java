/*
 * Lets the user edit a notes text and post it to the server. The launching intent supplies the
 * record id, the existing notes and a NotesType; Save checks token expiry and then starts one of
 * two AsyncTasks chosen by that type. Each task shows the shared _pDialog, posts form fields to
 * its endpoint, maps the reply through Utils.getHttpResponseStatus, and on OK sets RESULT_OK and
 * finishes. An UNAUTHORIZED reply shows a toast and opens the login screen; any other reply shows
 * a not-saved toast and the activity stays open.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotesActivity extends Activity {
	/**
	 * Taken from the "Id" extra and sent as the "Id" form field by both tasks.
	 */
	public String _selectedId;
	private ProgressDialog _pDialog;
	/**
	 * Only seeds the text box; what is sent is read back from the box at send time.
	 */
	private String _surgeonNotes;
	/**
	 * Refers to this activity so the tasks can pass it to Utils.getHttpResponseStatus.
	 */
	private NotesActivity _activity;
	public enum NotesType {
		Surgery,
		EventProcedure
	}
	
	private NotesType _type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);

		Intent intent = getIntent();
		_selectedId = intent.getStringExtra("Id");
		_surgeonNotes = intent.getStringExtra("SurgeonNotes");
		// getSerializableExtra returns null when the extra is absent; a null type fails the
		// Surgery test below and takes the event-procedure path.
		_type = (NotesType)intent.getSerializableExtra("NotesType");
		
        _activity = this;
        
        final EditText editTextNotes = (EditText)findViewById(R.id.editTextNotes);
        // A null notes extra leaves the box empty, since TextView treats null text as empty.
        editTextNotes.setText(_surgeonNotes);
        Button btnSaveNotes = (Button)findViewById(R.id.btnSaveNotes);
        btnSaveNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
        		// When the token has expired no task is started and the click does nothing more
        		// here.
        		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(
        				NotesActivity.this);
        		if (!tokenHasExpired) {
        			if (_type == NotesType.Surgery) 
        			{
        				// A new task is created on each click because an AsyncTask instance can be
        				// executed only once.
        				new SendNotesToServer().execute();
        			}
        			else
        			{
        				new SendEventProcedureNotesToServer().execute();
        			}
        		}
            }
       });
        
        Button btnCancelNotes = (Button)findViewById(R.id.btnCancelNotes);
        btnCancelNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	NotesActivity.this.finish();
            }
       });
	}

	/**
	 * Posts surgeon notes for a surgery, adding the user id and role name to the request, and
	 * returns the sent text to the caller.
	 */
	private class SendNotesToServer extends AsyncTask<Void, Void, Void> {
		
	    Enums.HttpResponseResult responseResult;
	    private String _notes;
	    
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Showing progress dialog
	        _pDialog = new ProgressDialog(
	        		NotesActivity.this);
	        _pDialog.setMessage("Please wait...");
	        // Not cancelable, so Back cannot dismiss the dialog while the request runs;
	        // onPostExecute closes it.
	        _pDialog.setCancelable(false);
	        _pDialog.show();
	 
	    } 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        // Creating service handler class instance
	        ServiceHandler sh = new ServiceHandler();
	        
	        EditText editTextNotes = (EditText)findViewById(R.id.editTextNotes);
	        
	    
	        // Making a request to url and getting response
	        Globals g = Globals.getInstance();
	        // The capacity of 2 is only a starting size; six pairs are added and the list grows as
	        // needed.
	        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("Token",CurrentUserDetails.getInstance().TokenKey));
            nameValuePair.add(new BasicNameValuePair("Id",_selectedId));
            nameValuePair.add(new BasicNameValuePair("Version", g.AppVersion));
            _notes = editTextNotes.getText().toString();
			nameValuePair.add(new BasicNameValuePair("SurgeonNotes", _notes));
			// The numeric user id is sent as decimal text, for example 42 becomes "42".
			nameValuePair.add(new BasicNameValuePair("SurgeonId", Long.toString(CurrentUserDetails.getInstance().UserId)));
			nameValuePair.add(new BasicNameValuePair("Status", CurrentUserDetails.getInstance().getRoleName()));
			// The path is appended to BaseUrl as is, with no separator added.
			String url = g.BaseUrl+"Notes/Post";
			String jsonStr = sh.makeServiceCall(url,ServiceHandler.POST, nameValuePair);
        	// Set on the worker thread and read in onPostExecute, which AsyncTask runs on the UI
        	// thread after this method returns.
        	responseResult = Utils.getHttpResponseStatus(jsonStr,_activity);

	     return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // Dismiss the progress dialog
	        if (_pDialog.isShowing())
	            _pDialog.dismiss();
	        if (responseResult == Enums.HttpResponseResult.OK)
	        {
	        	Intent data = new Intent();
	        	// The caller receives the exact text that was sent, under the "notes" key.
	        	data.putExtra("notes", _notes);
    			
	        	// getParent is non-null only when this activity is embedded in another; the result
	        	// must then be set on that parent.
	        	if (getParent() == null) {
	        		setResult(Activity.RESULT_OK, data);
	        	} else {
	        	    getParent().setResult(Activity.RESULT_OK, data);
	        	}
	        	NotesActivity.this.finish();		
	        }
	        else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED)
	        {
	    	      Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.session_expired), Toast.LENGTH_SHORT);
	    	      toast.setGravity(Gravity.CENTER, 0,0);
	    	      toast.show();

		    	  Intent intent = new Intent(
		    				NotesActivity.this, LoginPassCodeActivity.class);

		    	  // This activity is not finished, so it stays in the back stack beneath the login
		    	  // screen.
		    	  startActivity(intent);
	        }
	        else
	        {
		      Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
		      toast.setGravity(Gravity.CENTER, 0,0);
		      toast.show();
	        }
			// Runs after every outcome and lets the screen rotate freely with the sensor again.
			NotesActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	     }
	 
	}
	
	/**
	 * Same flow as SendNotesToServer but posts to the event-procedure endpoint, sends no SurgeonId
	 * or Status, and returns no notes extra.
	 */
	private class SendEventProcedureNotesToServer extends AsyncTask<Void, Void, Void> {
		
	    Enums.HttpResponseResult responseResult;
	    private String _notes;
	    
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Showing progress dialog
	        _pDialog = new ProgressDialog(
	        		NotesActivity.this);
	        _pDialog.setMessage("Please wait...");
	        _pDialog.setCancelable(false);
	        _pDialog.show();
	 
	    } 
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        // Creating service handler class instance
	        ServiceHandler sh = new ServiceHandler();
	        
	        EditText editTextNotes = (EditText)findViewById(R.id.editTextNotes);
	        
	    
	        // Making a request to url and getting response
	        Globals g = Globals.getInstance();
	        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("Token",CurrentUserDetails.getInstance().TokenKey));
            nameValuePair.add(new BasicNameValuePair("Id",_selectedId));
            nameValuePair.add(new BasicNameValuePair("Version", g.AppVersion));
            _notes = editTextNotes.getText().toString();
			nameValuePair.add(new BasicNameValuePair("SurgeonNotes", _notes));
			String url = g.BaseUrl+"EventProcedureNotes/Post";
			String jsonStr = sh.makeServiceCall(url,ServiceHandler.POST, nameValuePair);
        	responseResult = Utils.getHttpResponseStatus(jsonStr,_activity);

	     return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // Dismiss the progress dialog
	        if (_pDialog.isShowing())
	            _pDialog.dismiss();
	        if (responseResult == Enums.HttpResponseResult.OK)
	        {
	        	// This result carries no extras, so the caller learns only that the save
	        	// succeeded.
	        	Intent data = new Intent();
    			
	        	if (getParent() == null) {
	        		setResult(Activity.RESULT_OK, data);
	        	} else {
	        	    getParent().setResult(Activity.RESULT_OK, data);
	        	}
	        	NotesActivity.this.finish();		
	        }
	        else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED)
	        {
	    	      Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.session_expired), Toast.LENGTH_SHORT);
	    	      toast.setGravity(Gravity.CENTER, 0,0);
	    	      toast.show();

		    	  Intent intent = new Intent(
		    				NotesActivity.this, LoginPassCodeActivity.class);

		    	  startActivity(intent);
	        }
	        else
	        {
		      Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
		      toast.setGravity(Gravity.CENTER, 0,0);
		      toast.show();
	        }
			NotesActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	     }
	 
	}
}
