/*
 * Shows a sectioned checklist of hospitals, case types, surgeons, co-surgeons, statuses and
 * assistants, and writes the user's choices back to the SurgiAppPrefs preferences. The list is
 * built from delimited strings stored in those preferences. onCreate wires the buttons and calls
 * LoadData, which clears the adapter, fills it through CreateItems and its two item builders, then
 * attaches it to the list. Each item's starting check state comes from the shared Globals
 * singleton. Save walks the adapter in order, turns each group into an id-and-flag string plus an
 * AND/OR choice, commits them and asks Globals to rebuild its filter hashes.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.ixnovik.surgiapp.CustomFilterAdapter;
import com.ixnovik.surgiapp.FilterItem;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;

public class FilterActivity extends Activity {

    /**
     * Holds every header and body item; CreateItems fills it and Save reads it back, so both rely
     * on the same item types and header flags.
     */
    private CustomFilterAdapter _adapter;
    private ListView _listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
        setTitle("Filter");

        _listView = (ListView) findViewById(R.id.listFilter);

        _adapter = new CustomFilterAdapter(this);

        Button btnSave = (Button) findViewById(R.id.btnSaveFilter);
        btnSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
                // Save runs before the result is set and catches its own exceptions, so RESULT_OK
                // is returned even if storing failed.
                Save();
				Intent i = new Intent ();
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		Button btnCancelFilter = (Button) findViewById(R.id.btnCancelFilter);
        btnCancelFilter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Nothing is written on cancel, so the stored filters stay as they were.
				Intent i = new Intent ();
				setResult(RESULT_CANCELED, i);
				finish();		
			}

		});
		
		Button btnHelpFilter = (Button) findViewById(R.id.btnHelpFilter);
        btnHelpFilter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				Utils.DisplayAlertDialog(FilterActivity.this, FilterActivity.this.getString(R.string.filterHelp));

			}

		});
		
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Must follow the adapter's creation and the list lookup above, since LoadData uses both
		// _adapter and _listView.
		LoadData();
		
	}

	public void LoadData() {
        // Clearing first keeps a repeated call from appending a second copy of every group.
        _adapter.Clear();

        CreateItems();

        _listView.setAdapter(_adapter);

		
		
	}

	/**
	 * Builds one header followed by its body items for each filter group. Records are separated by
	 * '|' and fields by '^'. An item is selected when Globals already has its id selected for that
	 * group. If a list preference is absent or a record has too few fields, the exception is logged
	 * and the list keeps only the items built before the failure.
	 */
	private void CreateItems() {
        try {
            Log.d("FILTER", "CreateItems");

            CreateHeaderItem("Hospitals", FilterItem.Type.Hospital, false);
            // All lists are read from the same private SurgiAppPrefs file that Save and the login
            // screen write.
            SharedPreferences settings = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
            String hospitalInfo = settings.getString(
                    getApplicationContext().getString(R.string.hospitalInfo), null);
            String hospitalVec[] = hospitalInfo.split("\\|");

            for (int i = 0; i < hospitalVec.length; i++) {
                // Field 0 is the id and field 1 the label; for example "12^North" gives id "12"
                // shown as "North".
                String valuesHospital[] = hospitalVec[i].split("\\^");

                boolean selected = Globals.getInstance().isSelected(valuesHospital[0], Globals.FilterType.Hospital);
                CreateBodyItem(valuesHospital[0], valuesHospital[1], selected, FilterItem.Type.Hospital);
            }

            // Types

            CreateHeaderItem("Types", FilterItem.Type.Type, false);

            String typeInfo = settings.getString(
                    getApplicationContext().getString(R.string.typeInfo), null);

            String typeVec[] = typeInfo.split("\\|");

            // Every type record becomes an item.
            for (int j = 0; j < typeVec.length; j++) {
                String valuesType[] = typeVec[j].split("\\^");

                // Type items are checked against the TimeSlotType set in Globals, while the item
                // itself is tagged FilterItem.Type.Type.
                boolean selected = Globals.getInstance().isSelected(valuesType[0], Globals.FilterType.TimeSlotType);
                CreateBodyItem(valuesType[0], valuesType[1], selected, FilterItem.Type.Type);
            }

            boolean selectedType = Globals.getInstance().isSelected("0", Globals.FilterType.TimeSlotType);
            // A fixed entry with id "0" labelled Surgery is added after the stored types, so it is
            // the last type row.
            CreateBodyItem("0", "Surgery", selectedType, FilterItem.Type.Type);

            // Surgeons

            CreateHeaderItem("Surgeons", FilterItem.Type.Surgeon, false);

            String surgeonInfo = settings.getString(
                    getApplicationContext().getString(R.string.surgeonInfo), null);

            String surgeonVec[] = surgeonInfo.split("\\|");

            for (int j = 0; j < surgeonVec.length; j++) {
                String valuesSurgeon[] = surgeonVec[j].split("\\^");

                boolean selected = Globals.getInstance().isSelected(valuesSurgeon[0], Globals.FilterType.Surgeon);
                // Surgeon records use fields 2 and 3 as the shown name, so each needs at least
                // four fields; field 1 is not read.
                String name = valuesSurgeon[2] + " " + valuesSurgeon[3];
                CreateBodyItem(valuesSurgeon[0], name, selected, FilterItem.Type.Surgeon);
            }
            boolean selectedSurgeon = Globals.getInstance().isSelected("0", Globals.FilterType.Surgeon);
            // The Unassigned surgeon uses id "0".
            CreateBodyItem("0", "Unassigned", selectedSurgeon, FilterItem.Type.Surgeon);

            // Get the And/Or filter

            String andOrFilter = settings.getString(
                    getApplicationContext().getString(R.string.andOrFilter), "OR");

            // The stored value must be exactly "AND" to select AND; any other value, or none yet,
            // means OR. The result is kept on the Co-Surgeons header, and Save reads it back from
            // there.
            boolean andSelected = andOrFilter.equals("AND");
            Globals.getInstance().FilterActivityAndSelected = andSelected;

            // CoSurgeons

            CreateHeaderItem("Co-Surgeons", FilterItem.Type.CoSurgeon, andSelected);

            // Co-surgeons reuse the surgeon records read above, but their checks come from the
            // separate Cosurgeon set in Globals.
            for (int j = 0; j < surgeonVec.length; j++) {
                String valuesSurgeon[] = surgeonVec[j].split("\\^");

                boolean selected = Globals.getInstance().isSelected(valuesSurgeon[0], Globals.FilterType.Cosurgeon);
                String name = valuesSurgeon[2] + " " + valuesSurgeon[3];
                CreateBodyItem(valuesSurgeon[0], name, selected, FilterItem.Type.CoSurgeon);
            }
            boolean selectedCoSurgeon = Globals.getInstance().isSelected("0", Globals.FilterType.Cosurgeon);
            CreateBodyItem("0", "Unassigned", selectedCoSurgeon, FilterItem.Type.CoSurgeon);

            // Statuses

            CreateHeaderItem("Statuses", FilterItem.Type.Status, false);

            String statusInfo = settings.getString(
                    getApplicationContext().getString(R.string.statusInfo), null);


            String statusVec[] = statusInfo.split("\\|");
            for (int j = 0; j < statusVec.length; j++) {
                String valuesStatus[] = statusVec[j].split("\\^");

                boolean selected = Globals.getInstance().isSelected(valuesStatus[0], Globals.FilterType.Status);
                CreateBodyItem(valuesStatus[0], valuesStatus[1], selected, FilterItem.Type.Status);
            }

            // PAs

            CreateHeaderItem("Assistants", FilterItem.Type.PA, false);

            String paInfo = settings.getString(
                    getApplicationContext().getString(R.string.paInfo), null);

            String paVec[] = paInfo.split("\\|");
            for (int j = 0; j < paVec.length; j++) {
                String valuesPA[] = paVec[j].split("\\^");

                // Unlike the other groups, an assistant record without exactly three fields is
                // skipped instead of ending the build.
                if (valuesPA.length == 3) {
                    String name = valuesPA[1] + " " + valuesPA[2];
                    boolean selected = Globals.getInstance().isSelected(valuesPA[0], Globals.FilterType.PA);
                    CreateBodyItem(valuesPA[0], name, selected, FilterItem.Type.PA);
                }
            }
            // The Unassigned assistant uses id "-1", not "0" as in the surgeon groups.
            boolean selectedUnassignedPA = Globals.getInstance().isSelected("-1", Globals.FilterType.PA);
            CreateBodyItem("-1", "Unassigned", selectedUnassignedPA, FilterItem.Type.PA);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
		
	}
	

	/**
	 * Save reads the andSelected flag back only from the Co-Surgeons header; every other header is
	 * given false.
	 */
	private void CreateHeaderItem(String name, FilterItem.Type type, boolean andSelected) {
		FilterItem itemHeader = new FilterItem();
		itemHeader.Name = name;
		itemHeader.FilterType = type;
        itemHeader.IsAndSelected = andSelected;
		_adapter.addSectionHeaderItem(itemHeader);
		
	}
	
	/**
	 * Id and selected are what Save stores; name is only shown in the list.
	 */
	private void CreateBodyItem(String Id, String name, boolean selected, FilterItem.Type type) {
		
		FilterItem item = new FilterItem();
		
		item.Name = name;
        item.Id = Id;
		item.FilterType = type;
		item.IsSelected = selected;

		_adapter.addItem(item);
		
	}


	public void Save()
    {
        try {

            StringBuilder sbHospitalFilter = new StringBuilder();
            StringBuilder sbTypeFilter = new StringBuilder();
            StringBuilder sbSurgeonFilter = new StringBuilder();
            StringBuilder sbCosurgeonFilter = new StringBuilder();
            StringBuilder sbStatusFilter = new StringBuilder();
            StringBuilder sbPaFilter = new StringBuilder();
            // Stays null unless a Co-Surgeons header is found, for example when CreateItems
            // stopped before reaching it.
            String andOr = null;

            // Header rows carry no id and are skipped, except that the Co-Surgeons header supplies
            // the AND/OR choice below.
            for (int i = 0; i < _adapter.getCount(); i++) {
                FilterItem item = _adapter.getItem(i);
                if (!item.IsHeader) {
                    String selected;
                    if (item.IsSelected) {
                        selected = "1";
                    } else {
                        selected = "0";
                    }

                    // Each body item appends "id^flag|" to its group; with id 5 checked and id 7
                    // unchecked the hospital string becomes "5^1|7^0|".
                    if (item.FilterType == FilterItem.Type.Hospital) {
                        sbHospitalFilter.append(item.Id + "^" + selected + "|");
                    } else if (item.FilterType == FilterItem.Type.Type) {
                        sbTypeFilter.append(item.Id + "^" + selected + "|");
                    } else if (item.FilterType == FilterItem.Type.Surgeon) {
                        sbSurgeonFilter.append(item.Id + "^" + selected + "|");
                    } else if (item.FilterType == FilterItem.Type.CoSurgeon) {
                        sbCosurgeonFilter.append(item.Id + "^" + selected + "|");
                    } else if (item.FilterType == FilterItem.Type.Status) {
                        sbStatusFilter.append(item.Id + "^" + selected + "|");
                    } else if (item.FilterType == FilterItem.Type.PA) {
                        sbPaFilter.append(item.Id + "^" + selected + "|");

                    }

                } else if (item.FilterType == FilterItem.Type.CoSurgeon) {
                    if (item.IsAndSelected) {
                        andOr = "AND";
                    } else {
                        andOr = "OR";
                    }
                    // Keeps Globals in step with the value about to be stored.
                    Globals.getInstance().FilterActivityAndSelected = item.IsAndSelected;
                }
            }
            SharedPreferences settings = getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Drops the trailing '|', so "5^1|7^0|" becomes "5^1|7^0"; an empty group stays an
            // empty string.
            if (sbHospitalFilter.length() > 1)
                sbHospitalFilter.deleteCharAt(sbHospitalFilter.length() - 1);

            if (sbTypeFilter.length() > 1)
                sbTypeFilter.deleteCharAt(sbTypeFilter.length() - 1);

            if (sbSurgeonFilter.length() > 1)
                sbSurgeonFilter.deleteCharAt(sbSurgeonFilter.length() - 1);

            if (sbCosurgeonFilter.length() > 1)
                sbCosurgeonFilter.deleteCharAt(sbCosurgeonFilter.length() - 1);

            if (sbStatusFilter.length() > 1)
                sbStatusFilter.deleteCharAt(sbStatusFilter.length() - 1);

            if (sbPaFilter.length() > 1)
                sbPaFilter.deleteCharAt(sbPaFilter.length() - 1);


            String hospitalFilter = getApplicationContext().getString(R.string.hospitalFilter);
            editor.putString(hospitalFilter, sbHospitalFilter.toString());

            String typeFilter = getApplicationContext().getString(R.string.typeFilter);
            editor.putString(typeFilter, sbTypeFilter.toString());

            String surgeonFilter = getApplicationContext().getString(R.string.surgeonFilter);
            editor.putString(surgeonFilter, sbSurgeonFilter.toString());

            String cosurgeonFilter = getApplicationContext().getString(R.string.cosurgeonFilter);
            editor.putString(cosurgeonFilter, sbCosurgeonFilter.toString());

            String statusFilter = getApplicationContext().getString(R.string.statusFilter);
            editor.putString(statusFilter, sbStatusFilter.toString());

            String paFilter = getApplicationContext().getString(R.string.paFilter);
            editor.putString(paFilter, sbPaFilter.toString());

            String andOrFilter = getApplicationContext().getString(R.string.andOrFilter);
            // With andOr null, putString removes the key, and a later CreateItems then falls back
            // to its "OR" default.
            editor.putString(andOrFilter, andOr);

            // commit writes synchronously, so every string above is stored before the filter
            // hashes are rebuilt.
            editor.commit();

            // Runs only after the commit, so the newly stored strings are in place when Globals
            // rebuilds.
            Globals.getInstance().InitFilterHashes(getApplicationContext());


        }
            catch (Exception ex) {
                ex.printStackTrace();
            }
	}
}
