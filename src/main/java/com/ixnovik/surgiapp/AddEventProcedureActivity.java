/*
 * Lets the user pick procedures from a local database list and adds each picked one to an event on
 * the server. onCreate loads the user's own list. The list type, the search text and the menu
 * choices each swap the adapter's cursor and rebuild _procedureList together, so list positions
 * line up with items. Taps toggle IsSelected on those items. Save starts one background POST per
 * selected item, and the first that succeeds sets RESULT_OK and closes the screen.
 */
package com.ixnovik.surgiapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.LoginPassCodeActivity;
import com.ixnovik.surgi.R;
import com.ixnovik.surgi.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddEventProcedureActivity extends Activity {

    /**
     * Items mirroring the rows the adapter shows, indexed by list position in the click handler.
     * The list is replaced, not merged, on every reload, so selections made before a search or
     * list switch go away with the old objects.
     */
    private ArrayList<ProcedureItem> _procedureList = new ArrayList<ProcedureItem>();
    private ProcedureCursorAdapter _adapter;
    private DbProceduresManager _dbManager;
    /**
     * These menu items are only set in onPrepareOptionsMenu, and selectProcedureListMenuItem
     * dereferences them, so that method must not run before the menu has been prepared.
     */
    private MenuItem _menuPracticeList;
    private MenuItem _menuMyList;
    /**
     * Which procedure list to show: it starts as MINE, changes only through the menu, and is read
     * by every load.
     */
    private DbProceduresManager.ProcedureListType _listTypeToLoad;
    /**
     * Event id from the Id extra, sent as EventId with each procedure saved.
     */
    public String _selectedId;
    /**
     * Reference to this activity, handed to Utils.getHttpResponseStatus from the background task.
     */
    private AddEventProcedureActivity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_event_procedure);

        // The list type must be set before LoadProcedures, which queries by it.
        _listTypeToLoad = DbProceduresManager.ProcedureListType.MINE;
        _selectedId = getIntent().getStringExtra("Id");
        _activity = this;
        _dbManager = new DbProceduresManager(this);
        LoadProcedures();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final ListView listView = (ListView) findViewById(R.id.listProcedures);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is tracked on the ProcedureItem at the same position, not through the
                // ListView's checked state, and the check image is set directly on the tapped row
                // view.
                ImageView image = (ImageView) view.findViewById(R.id.procedure_item_image);
                ProcedureItem item = _procedureList.get(position);
                item.IsSelected = !item.IsSelected;
                if (item.IsSelected) {
                    image.setImageResource(R.drawable.check);
                } else {
                    image.setImageResource(android.R.color.transparent);
                }
            }
        });

        final EditText txtSearch = (EditText) findViewById(R.id.txtSearchAddProcedure);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke queries the database again; an empty string restores the
                // unfiltered list of the current type.
                LoadProceduresFiltered(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_event_procedure, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //Set Check box status based on active tab
        _menuPracticeList = menu.findItem(R.id.action_add_procedure_all_procedures);
        _menuMyList = menu.findItem(R.id.action_add_procedure_my_procedures);

        // Re-applies the check marks each time the menu is prepared so they match _listTypeToLoad;
        // MASTER leaves the check marks unchanged.
        if (_listTypeToLoad == DbProceduresManager.ProcedureListType.MINE) {
            selectProcedureListMenuItem(DbProceduresManager.ProcedureListType.MINE);
        } else if (_listTypeToLoad == DbProceduresManager.ProcedureListType.PRACTICE) {
            selectProcedureListMenuItem(DbProceduresManager.ProcedureListType.PRACTICE);
        } else if (_listTypeToLoad == DbProceduresManager.ProcedureListType.MASTER) {
            selectProcedureListMenuItem(DbProceduresManager.ProcedureListType.MASTER);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Both list choices set the type, update the check marks, and reload the cursor and item
        // list with the new type.
        if (id == R.id.action_add_procedure_my_procedures || id == R.id.action_add_procedure_all_procedures) {
            switch (id) {
                case R.id.action_add_procedure_my_procedures:
                    _listTypeToLoad = DbProceduresManager.ProcedureListType.MINE;
                    selectProcedureListMenuItem(DbProceduresManager.ProcedureListType.MINE);
                    LoadProceduresByType();

                    break;
                case R.id.action_add_procedure_all_procedures:
                    _listTypeToLoad = DbProceduresManager.ProcedureListType.PRACTICE;
                    selectProcedureListMenuItem(DbProceduresManager.ProcedureListType.PRACTICE);
                    LoadProceduresByType();

                    break;

            }
        }

        // Only the My Procedures choice is consumed here; the practice-list choice and Save fall
        // through to the superclass after being handled above.
        if (id == R.id.action_add_procedure_my_procedures) {
            return true;
        }
        if (id == R.id.action_add_procedure_save) {
            SaveNewProcedure();
        }

        return super.onOptionsItemSelected(item);
    }

    private void selectProcedureListMenuItem(DbProceduresManager.ProcedureListType type){
        switch(type){
            case MINE:
                _menuMyList.setChecked(true);
                _menuPracticeList.setChecked(false);
                break;
            case PRACTICE:
                _menuMyList.setChecked(false);
                _menuPracticeList.setChecked(true);
                break;
            case MASTER:
                break;
        }
    }

    /**
     * Builds the adapter once; later loads swap its cursor with changeCursor instead of creating a
     * new adapter.
     */
    public void LoadProcedures() {
        ListView lvItems = (ListView) findViewById(R.id.listProcedures);

        // Feed your ListAdapter with a custom Cursor
        _adapter = new ProcedureCursorAdapter(
                this,
                _dbManager.GetMyProceduresCursorByType(_listTypeToLoad),
                0
        );
        lvItems.setAdapter(_adapter);
        // ReadValuesByType has to return items in the cursor's row order, since click positions
        // index this list.
        _procedureList = _dbManager.ReadValuesByType(_listTypeToLoad);
    }

    public void LoadProceduresByType() {
        _adapter.changeCursor(_dbManager.GetMyProceduresCursorByType(_listTypeToLoad));
        _procedureList = _dbManager.ReadValuesByType(_listTypeToLoad);
    }

    /**
     * Both the cursor and the item list are queried with the same filter and type, so they stay
     * the same length and order.
     */
    public void LoadProceduresFiltered(String filter) {
        if (filter.length() == 0) {
            _adapter.changeCursor(_dbManager.GetMyProceduresCursorByType(_listTypeToLoad));
            _procedureList = _dbManager.ReadValuesByType(_listTypeToLoad);

        } else {
            _adapter.changeCursor(_dbManager.GetMyProceduresCursorFiltered(filter, _listTypeToLoad));
            _procedureList = _dbManager.ReadValues(filter, _listTypeToLoad);
        }
    }

    /**
     * One request per selected item; nothing is sent when none are selected. With three selected,
     * three tasks each show a dialog and post, and the first OK reply finishes the activity while
     * the others may still be running.
     */
    private void SaveNewProcedure() {
        for (int i = 0; i < _procedureList.size(); i++) {
            if (_procedureList.get(i).IsSelected) {
                new SaveProceduresToServer(_procedureList.get(i).Id).execute();
            }
        }
    }

    private class SaveProceduresToServer extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        Enums.HttpResponseResult responseResult;

        private String _procedureId;
        private ProgressDialog _pDialog;

        public SaveProceduresToServer(String procedureId) {
            _procedureId = procedureId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task keeps its own dialog, so each one dismisses the dialog it showed.
            _pDialog = new ProgressDialog(AddEventProcedureActivity.this);
            _pDialog.setMessage("Please wait...");
            _pDialog.setCancelable(false);
            _pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler();

            Globals g = Globals.getInstance();

            // Form fields for the POST: session token, event id, this task's procedure id and the
            // username.
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("Token", CurrentUserDetails.getInstance().TokenKey));
            nameValuePair.add(new BasicNameValuePair("EventId", _selectedId));
            nameValuePair.add(new BasicNameValuePair("ProcedureId", _procedureId));
            nameValuePair.add(new BasicNameValuePair("Name", CurrentUserDetails.getInstance().Username));

            String url = g.BaseUrl + "EventProcedureAdd/Post";
            // 2 selects a POST request
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, nameValuePair);
            // The raw reply is classified into a result that onPostExecute branches on.
            responseResult = Utils.getHttpResponseStatus(jsonStr, _activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (_pDialog.isShowing())
                _pDialog.dismiss();

            // OK returns RESULT_OK to the caller. UNAUTHORIZED opens the passcode login without
            // closing this screen. Any other result only shows a not-saved message.
            if (responseResult == Enums.HttpResponseResult.OK) {

                setResult(Activity.RESULT_OK);
                finish();
            } else if (responseResult == Enums.HttpResponseResult.UNAUTHORIZED) {
                // Authentication failed
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.session_expired), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent loginIntent = new Intent(AddEventProcedureActivity.this, LoginPassCodeActivity.class);
                startActivity(loginIntent);
            } else {

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_data_not_saved), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Runs on every outcome, setting the orientation request to follow the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }
}
