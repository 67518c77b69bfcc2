/*
 * Lists the procedures attached to the record whose id arrives in the launching intent, and lets
 * the user save their Performed values or delete one of them. GetEventProcedures fetches a JSON
 * array on a background thread and keeps entries whose IsActive is the string true in
 * _eventProcedureList. UpdateList then turns that list into adapter items. SendDataToServer later
 * walks the same list alongside the adapter, so both must come from the same load. All three tasks
 * share the one _pDialog field, and an UNAUTHORIZED reply to a save or delete opens the passcode
 * login screen.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnovik.surgiapp.AddEventProcedureActivity;
import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.EventProcedureItem;
import com.ixnovik.surgiapp.EventProceduresAdapter;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventProceduresActivity extends Activity
{
	private ListView _listView;
	/**
	 * Raw array from the last fetch, assigned on the background thread inside GetEventProcedures.
	 */
	JSONArray eventProcedures = null;
	/**
	 * One string map per active server entry, keyed Id, Name, CPT, Performed, Count, Notes and
	 * CreatedBy. LoadEventProcedures replaces it with a new empty list before each fetch.
	 */
	private ArrayList<HashMap<String, String>> _eventProcedureList;
	private EventProceduresAdapter _adapter;
	/**
	 * Each task's onPreExecute assigns a new dialog here, and its onPostExecute dismisses whatever
	 * dialog the field holds at that moment.
	 */
	private ProgressDialog _pDialog;
	/**
	 * Taken from the "Id" extra; sent as the id parameter of the fetch and passed on to the add
	 * screen.
	 */
	public String _selectedId;
	/**
	 * Hides the whole options menu and is copied into every adapter item.
	 */
	private boolean _readOnly;

	private static final String TAG = EventProceduresActivity.class.getSimpleName();

	/**
	 * Cleared on create and after a successful save; CheckForChanges reads it.
	 */
	public boolean HasChanged;

	/**
	 * Self reference that the tasks use as the Context for Utils.getHttpResponseStatus and for
	 * starting the login screen.
	 */
	public EventProceduresActivity _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_activity = this;

		HasChanged = false;

		setContentView(R.layout.activity_event_procedures);

		Intent intent = getIntent();
		_selectedId = intent.getStringExtra("Id");
		_readOnly = intent.getBooleanExtra("ReadOnly", false);
		_listView = (ListView) findViewById(R.id.listEventProcedures);

		_adapter = new EventProceduresAdapter(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		LoadEventProcedures();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_event_procedures, menu);

		// Returning false keeps the menu from showing, so read-only mode offers neither add nor
		// save.
		return _readOnly ? false : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.action_add_event_procedure:
				ShowAddProcedureView();
				break;
			case R.id.action_event_procedure_save:
				Save();
				break;
			default:
				handled = false;
				break;
		}

		// Unknown ids return false so the framework can pass the selection on.
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads only when the add screen reported RESULT_OK, yet the line below reports
		// RESULT_OK to this screen's caller in every case.
		if (resultCode == RESULT_OK)
		{
			LoadEventProcedures();
		}
		
		setResult(RESULT_OK);
	}

	/**
	 * Shows a toast and returns true while changes are unsaved, so a caller can use the result to
	 * stay on the screen.
	 */
	public boolean CheckForChanges()
	{
		if (HasChanged)
		{
			Toast toast = Toast.makeText(this, getString(R.string.please_save_changes), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		return HasChanged;
	}

	public void ShowAddProcedureView()
	{
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);

		if (tokenHasExpired == false)
		{
			Intent in = new Intent(getApplicationContext(), AddEventProcedureActivity.class);
			in.putExtra("Id", _selectedId);

			// onActivityResult ignores the request code, so 0 is never checked.
			startActivityForResult(in, 0);
		}
	}

	/**
	 * Has the signature of a layout onClick handler; unlike ShowAddProcedureView it puts no Id
	 * extra on the intent.
	 */
	public void AddProcedure(View v)
	{
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);
		if (tokenHasExpired == false)
		{
			Intent in = new Intent(getApplicationContext(), AddEventProcedureActivity.class);
			startActivityForResult(in, 0);
		}
	}

	public void Save()
	{
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);

		if (tokenHasExpired == false)
		{
			new SendDataToServer().execute();
		}
	}

	public void LoadEventProcedures()
	{
		boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(this);

		if (tokenHasExpired == false)
		{
			// Without an internet connection the list is left empty and no task runs, so the view
			// keeps showing its current adapter.
			_eventProcedureList = new ArrayList<HashMap<String, String>>();

			boolean hasInternet = Utils.CheckInternetConnection(this);
			if (hasInternet)
			{
				new GetEventProcedures(this).execute();
			}
		}
	}

	public void UpdateList(ArrayList<HashMap<String, String>> eventProcedureList)
	{
		// Cleared first so a reload never doubles the items.
		_adapter.Clear();
		
		// finish() only schedules closing, so the method keeps running, but the size check below
		// then skips the loop.
		if(eventProcedureList.isEmpty()) {
			Intent resultIntent = new Intent();
			setResult(Globals.NO_DATA_FOUND, resultIntent);
			finish();
		}		
				
		if (eventProcedureList != null && eventProcedureList.size() > 0)
		{
			for (HashMap<String, String> h : eventProcedureList)
			{
				String id = h.get("Id");
				String name = h.get("Name");
				// JSONObject.getString returns the text "null" for a JSON null, and such entries
				// get no adapter item; SendDataToServer skips the same entries.
				if(name.equals("null"))
				{
				continue;
					
				}
				String cpt = h.get("CPT");
				String performedStr = h.get("Performed");
				// Performed must be integer text; anything else throws NumberFormatException here.
				int performed = Integer.parseInt(performedStr);
				String count = h.get("Count");

				String notes = h.get("Notes");

				String createdBy = h.get("CreatedBy");
				// The item counts as the user's own when CreatedBy equals the current username
				// exactly.
				boolean createdByMe = createdBy.equals(CurrentUserDetails.getInstance().Username);

				CreateItem(id, name, cpt, performed, count, notes, createdByMe);
			}
			// The adapter is attached only after every item has been added.
			_listView.setAdapter(_adapter);
		}
	}

	private void CreateItem(String id, String name, String CPT, int performed, String count, String notes, boolean createdByMe)
	{
		EventProcedureItem item = new EventProcedureItem();

		item.Name = name;
		item.CPT = CPT;
		item.Id = id;
		item.CreatedByMe = createdByMe;
		item.ReadOnly = _readOnly;
		item.Performed = performed;

		// A null note from the server leaves Notes unset on the item.
		if (!notes.equals("null"))
		{
			item.Notes = notes;
		}

		_adapter.addItem(item);
	}

	/**
	 * Deletion checks only for a connection, not for token expiry, and shows a toast when offline.
	 */
	public void DeleteEventProcedure(String id)
	{
		boolean hasInternet = Utils.CheckInternetConnection(this);

		if (hasInternet)
		{
			new DeleteEventProcedureFromServer(id).execute();
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_no_internet_message), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private class SendDataToServer extends AsyncTask<Void, Void, Void>
	{
		Enums.HttpResponseResult responseResult;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Showing progress dialog
			_pDialog = new ProgressDialog(EventProceduresActivity.this);
			_pDialog.setMessage("Please wait...");
			_pDialog.setCancelable(false);
			_pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			String eventProcedures = "";
			int i = 0;
			// Each id comes from the list entry and its Performed value from the adapter item at
			// the same position, so both must stay in the same order. An entry UpdateList skipped
			// (null Name) has no adapter item, so it is skipped here too, without moving i.
			for (HashMap<String, String> h : _eventProcedureList)
			{
				if (h.get("Name").equals("null")) continue;
				String id = h.get("Id");
				int performed = _adapter.getItem(i).Performed;

				// For id "12" with Performed 1 this gives "12|1^"; two entries build "12|1^15|0^",
				// ending in a caret.
				String values = String.format("%s|%d^", id, performed);

				eventProcedures += values;
				i++;
			}

			Globals g = Globals.getInstance();

			// Building parameters
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
			// The encoded id and Performed pairs are sent under the SurgeonNotes key.
			nameValuePair.add(new BasicNameValuePair("SurgeonNotes", eventProcedures));


			String url = g.BaseUrl + "EventProceduresApp/Post";
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, nameValuePair);

			// The helper turns the raw response text into OK, UNAUTHORIZED or another status,
			// which onPostExecute switches on.
			responseResult = Utils.getHttpResponseStatus(jsonStr, _activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Dismiss the progress dialog
			if (_pDialog.isShowing())
			{
				_pDialog.dismiss();
			}

			if (responseResult == Enums.HttpResponseResult.OK)
			{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.data_saved), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// Only success clears the flag; after an error CheckForChanges still warns the
				// user.
				HasChanged = false;
			}
			else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED)
			{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.session_expired), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				Intent intent = new Intent(_activity, LoginPassCodeActivity.class);
				startActivity(intent);
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}

	private class GetEventProcedures extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Hides the outer _activity field; it holds the instance passed to the constructor.
		 */
		public EventProceduresActivity _activity;

		public GetEventProcedures(EventProceduresActivity activity)
		{
			_activity = activity;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Showing progress dialog
			_pDialog = new ProgressDialog(_activity);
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

			// Building parameters
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
			nameValuePair.add(new BasicNameValuePair("id", _selectedId));

			// Making a request to url and getting response
			String url = g.BaseUrl + "EventProceduresApp";
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);

			// A null response leaves the list empty, so UpdateList ends the screen with
			// NO_DATA_FOUND.
			if (jsonStr != null)
			{
				try
				{
					eventProcedures = new JSONArray(jsonStr);

					// looping through All eventProcedures
					for (int i = 0; i < eventProcedures.length(); i++)
					{
						// getString throws JSONException for a missing key; the catch below then
						// ends the loop, keeping the entries already added.
						JSONObject c = eventProcedures.getJSONObject(i);

						String id = c.getString("Id");
						String name = c.getString("Name");
						String cpt = c.getString("CPT");
						String performed = c.getString("Performed");
						String count = c.getString("Count");
						String notes = c.getString("SurgeonNotes");

						
						String createdBy = c.getString("CreatedBy");
						String isActive=c.getString("IsActive");
						
						// tmp hashmap for single event procedure
						HashMap<String, String> eventProcedure = new HashMap<String, String>();
						// Entries whose IsActive is anything but the text true are dropped; their
						// empty map is never added.
						if(isActive.equals("true")){
						
						// adding each child node to HashMap key => values
						eventProcedure.put("Id", id);
						
						eventProcedure.put("Name", name);
						eventProcedure.put("CPT", cpt);
						eventProcedure.put("Performed", performed);
						eventProcedure.put("Count", count);
						eventProcedure.put("Notes", notes);

						eventProcedure.put("CreatedBy", createdBy);

						// adding active event procedure to list
						_eventProcedureList.add(eventProcedure);
					}}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Dismiss the progress dialog
			if (_pDialog.isShowing())
				_pDialog.dismiss();
			
			// After hiding the keyboard again, the parsed list is handed to UpdateList on the UI
			// thread.
			_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			/**
			 * Updating parsed JSON data into ListView
			 * */
			UpdateList(_eventProcedureList);
		}
	}

	private class DeleteEventProcedureFromServer extends AsyncTask<Void, Void, Void>
	{
		Enums.HttpResponseResult responseResult;
		private String _notes;
		public String _id;

		public DeleteEventProcedureFromServer(String id)
		{
			_id = id;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Showing progress dialog
			_pDialog = new ProgressDialog(EventProceduresActivity.this);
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

			// Building parameters
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			// This request uses the capitalised keys Token and Id, while the fetch sends token and
			// id.
			nameValuePair.add(new BasicNameValuePair("Token", CurrentUserDetails.getInstance().TokenKey));
			nameValuePair.add(new BasicNameValuePair("Id", _id));

			String url = g.BaseUrl + "EventProcedureDelete/Post";
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, nameValuePair);

			responseResult = Utils.getHttpResponseStatus(jsonStr, _activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Dismiss the progress dialog
			if (_pDialog.isShowing())
			{
				_pDialog.dismiss();
			}

			if (responseResult == Enums.HttpResponseResult.OK)
			{
				Intent data = new Intent();
				
				// When the screen is embedded in a parent activity the result is set on the parent
				// so it reaches the launcher.
				if(getParent() == null)
				{
					setResult(RESULT_OK, data);
				}
				else
				{
					getParent().setResult(RESULT_OK, data);
				}
				
				// A successful delete closes the screen instead of reloading the list.
				finish();
			}
			else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED)
			{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.session_expired), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Opens the passcode login screen on top without finishing this one.
				Intent intent = new Intent(EventProceduresActivity.this, LoginPassCodeActivity.class);
				startActivity(intent);
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}
}
