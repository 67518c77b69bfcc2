/*
 * Downloads five lookup lists from the web service and saves each as two delimited strings in the
 * "SurgiAppPrefs" shared preferences. The lists are hospitals, time slot types, PA users, event
 * statuses and surgeon users. Each list gets a filter string of "id^flag" entries separated by "|"
 * and an info string of "id^field..." entries. Some filters also get one extra entry for a
 * sentinel id. Every request sends the token and client id from CurrentUserDetails to a path under
 * Globals.BaseUrl. setupFilters fetches only the categories whose saved strings are missing, while
 * resetFilters fetches all of them and then rebuilds the Globals hashes. A response that fails to
 * parse leaves that category's saved values as they were and records an error message.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.R;
import com.ixnovik.surgi.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFilters {
	/**
	 * Set to the web_site_unreachable message when any setup step hits a JSONException; a later
	 * step that succeeds does not clear it.
	 */
	private String _error;

	/**
	 * Overwrites every category with its default flags, discarding saved selections; the two
	 * Globals init calls run last, after all five categories have been written.
	 */
	public void resetFilters(Context ctx) {
		setupHospitalFilter(ctx);
		setupTimeSlotTypeFilter(ctx);
		setupPaFilter(ctx);
		setupStatusFilter(ctx);
		setupSurgeonFilter(ctx);
		Globals.getInstance().InitHashes(ctx);
		Globals.getInstance().InitFilterHashes(ctx);
	}
		
	/**
	 * Fetches a category only when at least one of its keys is absent, so selections already saved
	 * are kept; a stored empty string counts as present and is not refetched.
	 */
	public void setupFilters(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);	
		String hFilter = settings.getString(ctx.getString(R.string.hospitalFilter), null);
		String hInfo = settings.getString(ctx.getString(R.string.hospitalInfo), null);
		if (hFilter == null || hInfo == null) {
			setupHospitalFilter(ctx);
		}
		
		String tFilter = settings.getString(ctx.getString(R.string.typeFilter), null);
		String tInfo = settings.getString(ctx.getString(R.string.typeInfo), null);
		if (tFilter == null || tInfo == null) {
			setupTimeSlotTypeFilter(ctx);
		}
		
		String paFilter = settings.getString(ctx.getString(R.string.paFilter), null);
		String paInfo = settings.getString(ctx.getString(R.string.paInfo), null);
		if (paFilter == null || paInfo == null) {
			setupPaFilter(ctx);
		}
		
		String sFilter = settings.getString(ctx.getString(R.string.statusFilter), null);
		String sInfo = settings.getString(ctx.getString(R.string.statusInfo), null);
		if (sFilter == null || sInfo == null) {
			setupStatusFilter(ctx);
		}
		
		String sgFilter = settings.getString(ctx.getString(R.string.surgeonFilter), null);
		String cFilter = settings.getString(ctx.getString(R.string.cosurgeonFilter), null);
		String sgInfo = settings.getString(ctx.getString(R.string.surgeonInfo), null);
		// Surgeons need three keys because the co-surgeon filter is stored alongside the surgeon
		// filter; if any one is missing, all three are rewritten.
		if (sgFilter == null || cFilter == null || sgInfo == null) {
			setupSurgeonFilter(ctx);
		}
	}
	
	/**
	 * Hospital ids start enabled and are followed by a "0" Unassigned entry. For example, ids 5
	 * and 7 with codes A and B give filter "5^1|7^1|0^1" and info "5^A|7^B|0^Unassigned".
	 */
	private void setupHospitalFilter(Context ctx) {
		Globals g = Globals.getInstance();
		String hospUrl = g.BaseUrl + "hospital/GetHospitals";
		
		// Making a request to url and getting response
		ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        String jsonStr = sh.makeServiceCall(hospUrl, ServiceHandler.GET, nameValuePair);
        StringBuilder sbFilter = new StringBuilder();
        StringBuilder sbInfo = new StringBuilder();

        // Parsing json
        try {
            // A response that is not a JSON array throws JSONException, so nothing is written for
            // hospitals.
            JSONArray jsonArray = new JSONArray(jsonStr);

            // looping through all Hospitals
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                // getString throws JSONException if either key is missing, which abandons the
                // whole category rather than skipping the single entry.
                String id = c.getString("CompanyId");
                String code = c.getString("Code");

                // appending Hospital to sbFilter and sbInfo
                sbFilter.append(id + "^1|");
                sbInfo.append(id + "^" + code + "|");
            }
            
            // The sentinel is appended after each entry's trailing "|", so neither string needs a
            // separator trimmed.
            sbFilter.append("0^1");
            sbInfo.append("0^"+ "Unassigned");

			SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(ctx.getString(R.string.hospitalInfo), sbInfo.toString());
			editor.putString(ctx.getString(R.string.hospitalFilter), sbFilter.toString());
			// commit writes both keys to storage before returning.
			editor.commit();

        } catch (JSONException e) {
            _error = ctx.getString(R.string.web_site_unreachable);
        }
	}

	private void setupSurgeonFilter(Context ctx) {
		Globals g = Globals.getInstance();

		// Only the Surgeon role restricts the default filter to the user's own id; every other
		// role sees all surgeons.
		boolean isSurgeon = CurrentUserDetails.getInstance().Role == CurrentUserDetails.UserRole.Surgeon ? true : false;

		String surgeonUrl = g.BaseUrl + "aspnetuser/GetUsersByRole";

		// Making a request to url and getting response
        ServiceHandler sh = new ServiceHandler();
        // The capacity of 2 is only an initial size; the list grows to hold the third "role"
        // parameter.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        List<String> surgeonId = new ArrayList<String>();
        nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        nameValuePair.add(new BasicNameValuePair("role", "Surgeon"));
        String jsonStr = sh.makeServiceCall(surgeonUrl, ServiceHandler.GET, nameValuePair);
        StringBuilder sbInfo = new StringBuilder();

        // Parsing json
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            // looping through all Surgeons
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                String contactId = c.getString("ContactId");
                String htmlColor = c.getString("Color");
                String firstName = c.getString("FirstName");
                String lastName = c.getString("LastName");

                // adding Surgeon to Arraylist
                surgeonId.add(contactId);

                // appending Surgeon to sbInfo (surgeonFilter is done separately)
                sbInfo.append(contactId + "^" + htmlColor + "^" + firstName + "^" + lastName +"|");
                
            }

            // removing the last "|"
            if (sbInfo.length() > 1)
            	sbInfo.deleteCharAt(sbInfo.length() - 1);

    		SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		// The info string is put under the literal key "surgeonInfo" here, and again later
    		// under the key named by the surgeonInfo resource.
    		editor.putString("surgeonInfo", sbInfo.toString());

    		String sFilter = getSurgeonFilter(isSurgeon, surgeonId);
    		// The co-surgeon filter starts identical to the surgeon filter, and the combining mode
    		// starts as "OR".
    		String cfilter = sFilter; // default cofilter to the surgeonfilter
    		editor.putString(ctx.getString(R.string.andOrFilter), "OR");
            // default to OR
    		editor.putString(ctx.getString(R.string.surgeonFilter), sFilter);
    		editor.putString(ctx.getString(R.string.cosurgeonFilter), cfilter);
    		editor.putString(ctx.getString(R.string.surgeonInfo), sbInfo.toString());
    		editor.commit();

        } catch (JSONException e) {
            _error = ctx.getString(R.string.web_site_unreachable);
        }
	}

	/**
	 * Builds "id^flag|" entries followed by a "0" Unassigned entry. For example, with UserId 12
	 * and ids [12, 15], a surgeon gets "12^1|15^0|0^0" and anyone else gets "12^1|15^1|0^1". The
	 * match is exact string equality between the ContactId text and String.valueOf(UserId).
	 */
	private String getSurgeonFilter(boolean isSurgeon, List<String> surgeonId) {
		String UserIdStr = String.valueOf(CurrentUserDetails.getInstance().UserId);
        StringBuilder sbSurgeonFilter = new StringBuilder();

		for (String s : surgeonId) {
			if (isSurgeon) {
				// if the current user is a surgeon then
				// filter should only be enabled for the surgeon's id
				if (s.equals(UserIdStr)) {
					sbSurgeonFilter.append(s + "^1|");
				} else {
					sbSurgeonFilter.append(s + "^0|");
				}
			} else {
				// non surgeon then all surgeon filters are enabled
				sbSurgeonFilter.append(s + "^1|");
			}
		}

		// Unassigned
		if (isSurgeon) {
			sbSurgeonFilter.append("0^0");
		} else {
			sbSurgeonFilter.append("0^1");
		}

		return sbSurgeonFilter.toString();
	}

	/**
	 * Fetches users in the "PA" role. Each one starts enabled in the filter, and the filter ends
	 * with a "-1" sentinel rather than the "0" that the other categories use. The info string gets
	 * no sentinel entry.
	 */
	private void setupPaFilter(Context ctx) {
		Globals g = Globals.getInstance();

		String paUrl = g.BaseUrl + "aspnetuser/GetUsersByRole";

		// Making a request to url and getting response
        ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        nameValuePair.add(new BasicNameValuePair("role", "PA"));
        String jsonStr = sh.makeServiceCall(paUrl, ServiceHandler.GET, nameValuePair);
        StringBuilder sbFilter = new StringBuilder();
        StringBuilder sbInfo = new StringBuilder();

        // Parsing json
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            // looping through all PAs
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                String contactId = c.getString("ContactId");
                String firstName = c.getString("FirstName");
                String lastName = c.getString("LastName");

                // appending PA to sbFilter and sbInfo
                sbFilter.append(contactId + "^1|");
                // PA info entries carry id, first name and last name; they have no colour field,
                // unlike surgeon entries.
                sbInfo.append(contactId + "^" + firstName + "^" + lastName +"|");
            }

            // removing the last "|"
            if (sbInfo.length() > 1)
            	sbInfo.deleteCharAt(sbInfo.length() - 1);
            // The filter still ends with "|" after the last PA entry, so appending "-1^1" directly
            // keeps the separator in place.
            sbFilter.append("-1^1");

    		SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString(ctx.getString(R.string.paFilter), sbFilter.toString());
    		editor.putString(ctx.getString(R.string.paInfo), sbInfo.toString());
    		editor.commit();
        } catch (JSONException e) {
            _error = ctx.getString(R.string.web_site_unreachable);
        }
	}

	/**
	 * Time slot type entries hold id, name and colour in the info string. The filter trims its
	 * trailing "|" and then re-adds one before the "0" sentinel. For example, ids 3 and 4 give
	 * filter "3^1|4^1|0^1".
	 */
	private void setupTimeSlotTypeFilter(Context ctx) {
		Globals g = Globals.getInstance();
		String timeSlotUrl = g.BaseUrl + "timeslottype/GetTimeSlotTypes";
		
		// Making a request to url and getting response
        ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        String jsonStr = sh.makeServiceCall(timeSlotUrl, ServiceHandler.GET, nameValuePair);
        StringBuilder sbFilter = new StringBuilder();
        StringBuilder sbInfo = new StringBuilder();

        // Parsing json
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            // looping through all type
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                String id = c.getString("LookupId");
                String name = c.getString("Name");
                String color = c.getString("Color");

                // appending type to sbFilter and sbInfo
                sbFilter.append(id + "^1|");
                sbInfo.append(id + "^" + name + "^" + color + "|");
            }

            // removing the last "|"
            if (sbFilter.length() > 1)
            	sbFilter.deleteCharAt(sbFilter.length() - 1);
            if (sbInfo.length() > 1)
            	sbInfo.deleteCharAt(sbInfo.length() - 1);
            // With an empty array nothing was trimmed, so the stored filter is "|0^1", which
            // begins with the separator.
            sbFilter.append("|0^1");

    		SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
			editor.putString(ctx.getString(R.string.typeFilter), sbFilter.toString());
    		editor.putString(ctx.getString(R.string.typeInfo), sbInfo.toString());
    		editor.commit();
        } catch (JSONException e) {
            _error = ctx.getString(R.string.web_site_unreachable);
        }
	}

	/**
	 * Event statuses get no sentinel entry, so for an empty array both stored strings are empty.
	 * Those empty strings are non-null, so setupFilters will not refetch them.
	 */
	private void setupStatusFilter(Context ctx) {
		Globals g = Globals.getInstance();

		String statusUrl = g.BaseUrl + "EventStatus/GetEventStatuses";

		// Making a request to url and getting response
        ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        nameValuePair.add(new BasicNameValuePair("token", CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        String jsonStr = sh.makeServiceCall(statusUrl, ServiceHandler.GET, nameValuePair);
        StringBuilder sbFilter = new StringBuilder();
        StringBuilder sbInfo = new StringBuilder();

        // Parsing json
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            // looping through all status
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                String id = c.getString("LookupId");
                String name = c.getString("Name");

                sbFilter.append(id + "^1|");
                // Status info entries hold only id and name.
                sbInfo.append(id + "^" + name + "|");
            }

            // removing the last "|"
            if (sbFilter.length() > 1)
            	sbFilter.deleteCharAt(sbFilter.length() - 1);
            if (sbInfo.length() > 1)
            	sbInfo.deleteCharAt(sbInfo.length() - 1);

    		SharedPreferences settings = ctx.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString(ctx.getString(R.string.statusFilter), sbFilter.toString());
    		editor.putString(ctx.getString(R.string.statusInfo), sbInfo.toString());
    		editor.commit();
        } catch (JSONException e) {
            _error = ctx.getString(R.string.web_site_unreachable);
        }
	}

}
