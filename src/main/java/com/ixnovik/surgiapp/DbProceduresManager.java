/*
 * Downloads the current surgeon's procedures from the Procedures/GetProcedures service, inserts
 * each one into the Procedure table, and reads rows back as ProcedureItem lists or as raw cursors.
 * In this class rows are added only by GetProcedures. Reads choose between all rows and rows with
 * isMine set to 1. Filtered reads go through getFilteredCursor, which matches a CPT prefix when
 * the filter is all digits and a name substring otherwise. The list methods turn failures into a
 * short or empty list, and the cursor methods turn them into null.
 */
package com.ixnovik.surgiapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.ServiceHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills and queries the procedure table. DeleteDatabase and DataBaseExists use the file name
 * "ixnovik.db" directly.
 */
public class DbProceduresManager {

    /**
     * Used to locate and delete the database file and to judge service responses.
     */
    private Context _context;
    private DbHelper _dbHelper;

    public DbProceduresManager(Context context){
        _context = context;
        _dbHelper = new DbHelper(context);
    }

    /**
     * Deletes the whole database file through the context, not only the procedure table.
     */
    public void DeleteDatabase(){
        _context.deleteDatabase("ixnovik.db");
    }

    public boolean DataBaseExists() {
        // Stays false when the file is absent or when the path lookup throws.
        boolean ret = false;
        try {
            File db = _context.getDatabasePath("ixnovik.db");
            if(db.exists()) {
                ret = true;
            }
        }catch(Exception e){}

        return ret;
    }

    /**
     * Blocks until the service call returns its body, then writes rows. The listType argument does
     * not affect what is fetched or stored.
     */
    public void GetProcedures(ProcedureListType listType) {

        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        ServiceHandler sh = new ServiceHandler();

        Globals g = Globals.getInstance();

        // Making a request to url and getting response
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
        // Sends the session token and the current user's id as surgeonId.
        urlParameters.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        urlParameters.add(new BasicNameValuePair("surgeonId", Long.toString(CurrentUserDetails.getInstance().UserId)));

        String URL = g.BaseUrl + "Procedures/GetProcedures";
        String jsonStr = sh.makeServiceCall(URL, ServiceHandler.GET, urlParameters);
        Enums.HttpResponseResult httpResponseResult = Utils.getHttpResponseStatus(jsonStr, _context);
        // Only an OK response is parsed. Any other result leaves the table untouched.
        if(httpResponseResult == Enums.HttpResponseResult.OK) {

            try {
                JSONArray procedureList = new JSONArray(jsonStr);

                // Rows are appended. Nothing here clears the table or looks for an existing
                // procedureId first.
                for (int i = 0; i < procedureList.length(); i++) {
                    JSONObject c = procedureList.getJSONObject(i);

                    // getString throws JSONException for a missing key. That ends the loop through
                    // the catch below, and rows already inserted stay.
                    String id = c.getString("Id");
                    String cpt = c.getString("CPT");
                    String name = c.getString("Name");
                    String isMineStr = c.getString("IsMine");
                    String isMasterStr = c.getString("IsMaster");

                    int isMaster = 0;
                    // org.json's getString turns a JSON boolean into the text "true" or "false".
                    // So IsMaster true stores 1, and any other value, such as "True", stores 0.
                    if (isMasterStr.equals("true")) isMaster = 1;

                    int isMine = 0;
                    if (isMineStr.equals("true")) isMine = 1;

                    // Create a new map of values, where column names are the keys
                    ContentValues values = new ContentValues();
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID, id);
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_NAME, name);
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_CPT, cpt);
                    // Every downloaded procedure is stored as active.
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE, 1);
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_IS_MASTER, isMaster);
                    values.put(DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE, isMine);

                    // Insert the new row, returning the primary key value of the new row
                    db.insert(DbContract.ProcedureEntry.TABLE_NAME, null, values);

                }
            } catch (JSONException e) {
                Enums.HttpResponseResult failHttpResponseResult = Enums.HttpResponseResult.FAILED;
            }
        }
    }

    /**
     * Returns one ProcedureItem per matching row, with no filter text. If an exception occurs, it
     * returns the items collected before it.
     */
    public ArrayList<ProcedureItem> ReadValuesByType(ProcedureListType listType) {

        ArrayList<ProcedureItem> procedureItems = new ArrayList<ProcedureItem>();

        try {
            // Gets the data repository in read mode
            SQLiteDatabase db = _dbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    DbContract.ProcedureEntry._ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_NAME,
                    DbContract.ProcedureEntry.COLUMN_NAME_CPT,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MASTER,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE,
            };

            Cursor cursor = null;
            // MINE reads rows whose isMine is 1. PRACTICE and MASTER both read every row.
            if (listType == ProcedureListType.MINE) {
                String selection = DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE + "=?";
                String[] selectionArgs = {"1"};
                cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            }else{
                cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, null, null, null, null, null);
            }

            // On an empty result isAfterLast is already true, so the loop body never runs and an
            // empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry._ID));
                String procedureId = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_NAME));
                String cpt = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_CPT));
                int isActive = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE));
                // Only procedureId and name go into the item, and IsSelected starts false.
                ProcedureItem p = new ProcedureItem();
                p.Id = procedureId;
                p.Name = name;
                p.IsSelected = false;
                procedureItems.add(p);

                cursor.moveToNext();
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        int size = procedureItems.size();
        return procedureItems;
    }

    /**
     * Like ReadValuesByType, but narrowed by the filter text through getFilteredCursor.
     */
    public ArrayList<ProcedureItem> ReadValues(String filter, ProcedureListType listType) {

        ArrayList<ProcedureItem> procedureItems = new ArrayList<ProcedureItem>();

        try {
            // Gets the data repository in read mode
            SQLiteDatabase db = _dbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    DbContract.ProcedureEntry._ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_NAME,
                    DbContract.ProcedureEntry.COLUMN_NAME_CPT,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MASTER,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE,
            };

            Cursor cursor = getFilteredCursor(filter, listType, db, projection);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry._ID));
                String procedureId = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_NAME));
                String cpt = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_CPT));
                int isActive = cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE));
                ProcedureItem p = new ProcedureItem();
                p.Id = procedureId;
                p.Name = name;
                p.IsSelected = false;
                procedureItems.add(p);

                cursor.moveToNext();
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return procedureItems;
    }

    /**
     * A null filter applies no WHERE clause for either list type, so MINE with a null filter
     * returns every row. Otherwise selectionArgs is sized to the placeholders: two for MINE
     * (pattern and "1"), one for the rest.
     */
    private Cursor getFilteredCursor(String filter, ProcedureListType listType, SQLiteDatabase db, String[] projection) {
        Cursor cursor = null;
        if (listType == ProcedureListType.MINE) {
            String[] selectionArgs = filter == null ? null : new String[2];
            String selection = null;
            if (filter != null) {
                // Example: filter "274" with MINE gives "cpt LIKE ? AND isMine=?" with args
                // {"274%", "1"}.
                String[] selectionWhere = GetWhereClauseFromFilterMine(filter);
                selection = selectionWhere[0];
                selectionArgs[0] = selectionWhere[1];
                selectionArgs[1] = selectionWhere[2];
            }
            cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        } else {
            String[] selectionArgs = filter == null ? null : new String[1];
            String selection = null;
            if (filter != null) {
                String[] selectionWhere = GetWhereClauseFromFilterAll(filter);
                selection = selectionWhere[0];
                selectionArgs[0] = selectionWhere[1];
            }
            cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        }
        return cursor;
    }

    /**
     * Returns {selection, pattern, "1"}. The order must match the two placeholders, pattern first.
     */
    private String[] GetWhereClauseFromFilterMine(String filter){
        String[] ar = new String[3];
        String selection;
        String selectionArg;
        // matches needs the whole string to be digits, so "12a" and the empty string take the name
        // branch. "" becomes "%%", which matches every non-null name.
        if(filter.matches("\\d+")){
            //Number
            selection = DbContract.ProcedureEntry.COLUMN_NAME_CPT + " LIKE ? AND " + DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE + "=?";
            selectionArg = filter + "%";

        }else{
            selection = DbContract.ProcedureEntry.COLUMN_NAME_NAME + " LIKE ? AND " + DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE + "=?";
            // The filter is not escaped, so a % or _ in it acts as a LIKE wildcard.
            selectionArg = "%" + filter + "%";
        }
        ar[0] = selection;
        ar[1] = selectionArg;
        ar[2] = "1";
        return ar;
    }

    /**
     * Same split as GetWhereClauseFromFilterMine without the isMine condition. It returns
     * {selection, pattern}.
     */
    private String[] GetWhereClauseFromFilterAll(String filter){
        String[] ar = new String[2];
        String selection;
        String selectionArg;
        if(filter.matches("\\d+")){
            //Number
            selection = DbContract.ProcedureEntry.COLUMN_NAME_CPT + " LIKE ? ";
            selectionArg = filter + "%";

        }else{
            selection = DbContract.ProcedureEntry.COLUMN_NAME_NAME + " LIKE ? ";
            selectionArg = "%" + filter + "%";
        }
        ar[0] = selection;
        ar[1] = selectionArg;
        return ar;
    }

    /**
     * Returns an open cursor that the caller must close, or null if opening or querying throws.
     * Rows are chosen as in ReadValuesByType.
     */
    public Cursor GetMyProceduresCursorByType(ProcedureListType listType){

        Cursor cursor = null;

        try {
            // Gets the data repository in read mode
            SQLiteDatabase db = _dbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    DbContract.ProcedureEntry._ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_NAME,
                    DbContract.ProcedureEntry.COLUMN_NAME_CPT,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MASTER,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE,
            };

            if (listType == ProcedureListType.MINE) {
                String selection = DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE + "=?";
                String[] selectionArgs = {"1"};
                cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            }else{
                cursor = db.query(DbContract.ProcedureEntry.TABLE_NAME, projection, null, null, null, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        return cursor;
    }

    /**
     * Projects only five columns, so isMaster and isMine cannot be read from this cursor. The
     * caller owns and must close it, and null signals a failure.
     */
    public Cursor GetMyProceduresCursorFiltered(String filter, ProcedureListType listType){
        Cursor cursor = null;
        try {

            // Gets the data repository in read mode
            SQLiteDatabase db = _dbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    DbContract.ProcedureEntry._ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID,
                    DbContract.ProcedureEntry.COLUMN_NAME_NAME,
                    DbContract.ProcedureEntry.COLUMN_NAME_CPT,
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE
            };

            cursor = getFilteredCursor(filter, listType, db, projection);
        }catch(Exception e){
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }


    /**
     * Only MINE is treated differently in this class. PRACTICE and MASTER select the same rows.
     */
    public enum ProcedureListType{
        MINE,
        PRACTICE,
        MASTER
    }
}
