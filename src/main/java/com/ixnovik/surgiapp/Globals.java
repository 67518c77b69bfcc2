/*
 * Process-wide singleton holding the server base address, search and navigation state, and lookup
 * tables parsed from the "SurgiAppPrefs" shared preferences. Stored strings hold entries separated
 * by "|", and each entry holds fields separated by "^" with the id first. InitHashes builds the
 * time-slot type, type color, surgeon color and surgeon name tables. InitFilterHashes builds one
 * id-to-flag map per FilterType, and InitFilters calls UserFilters.setupFilters when any stored
 * string is missing. getSelectedValues and GetEventsNameValuePair turn the selected ids into
 * request parameters for event queries. The lookup methods read only the maps, so the Init methods
 * must run first.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnovik.surgi.CurrentUserDetails;
import com.ixnovik.surgi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Globals {
    /**
     * Created lazily by getInstance and shared by every caller for the life of the process.
     */
    private static Globals instance;
    private static int MAX_ALLOWED_FILTER_SELECTION = 10;
    public static int NO_DATA_FOUND = 9999;
    /**
     * Tab indices run from 0 to 3, and NUMBER_OF_TABS must stay equal to how many there are.
     */
    public static int CALENDAR_TAB_POSITION = 0;
    public static int AGENDA_TAB_POSITION = 1;
    public static int SEARCH_TAB_POSITION = 2;
    public static int DAILY_TAB_POSITION = 3;
    public static int NUMBER_OF_TABS = 4;
    public String AppVersion;
    public int AppVersionCode;
    public String BaseUrl;
    public Date AgendaFragmentStartDate;
    public String DataFileName = "surgiapp_data.txt";
    // Search
    public Date SearchStartDate;
    public Date SearchEndDate;
    public String SearchCPT;
    public String SearchFirstName;
    public String SearchLastName;
    public long SearchSurgeonId;
    public String SearchSubject;
    public String CurrentFragment;
    public String CurrentActivity;
    public String CurrentId;
    public boolean FilterActivityAndSelected;
    /**
     * Fallback returned by getColorBySurgeonId whenever a surgeon has no usable color.
     */
    public static String DEFAULT_CALENDAR_EVENT_COLOR =
            "#FFEA7481";
    private int data;
    private BaseUrlType _productionType;
    /**
     * Time-slot type id to display name, filled from the second field of each typeInfo entry.
     */
    private HashMap<String, String> _hashTimeSlotTypes = new HashMap<String, String>();
    /**
     * Time-slot type id to color, filled from the third field of each typeInfo entry.
     */
    private HashMap<String, String> _hashTimeSlotColors = new HashMap<String, String>();
    /**
     * Surgeon id to color (second field) and, below, surgeon id to name (fourth field) of each
     * surgeonInfo entry.
     */
    private HashMap<String, String> _hashSurgeonColors = new HashMap<String, String>();
    private HashMap<String, String> _hashSurgeonNames = new HashMap<String, String>();
    /**
     * The filter maps hold id to flag, where "1" marks the id as selected.
     */
    private HashMap<String, String> _hashHospitalFilter = new HashMap<String, String>();
    private HashMap<String, String> _hashTypeFilter = new HashMap<String, String>();
    private HashMap<String, String> _hashStatusFilter = new HashMap<String, String>();
    private HashMap<String, String> _hashPaFilter = new HashMap<String, String>();
    private HashMap<String, String> _hashSurgeonFilter = new HashMap<String, String>();
    private HashMap<String, String> _hashCosurgeonFilter = new HashMap<String, String>();

    private Globals() {
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each create their own
     * instance.
     */
    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    /**
     * An empty string falls back to PRODUCTION, which also records _productionType. A non-empty
     * url is stored as given and leaves _productionType unchanged. A null url throws.
     */
    public void setBaseUrl(String url) {
        if (url.length() == 0)
            setBaseUrl(BaseUrlType.PRODUCTION);
        else
            BaseUrl = url;
    }

    /**
     * Records the chosen type and sets BaseUrl to the matching fixed server address.
     */
    public void setBaseUrl(BaseUrlType type) {
        _productionType = type;
        switch (type) {
            case PRODUCTION:
                BaseUrl = "https://prod.medapp.example/api/";
                break;

            case TEST:
                BaseUrl = "https://test.medapp.example/api/";
                break;

            case DEMO:
                BaseUrl = "https://demo.medapp.example/api/";
                break;

            case LOCAL:
                BaseUrl = "http://local.medapp.example/api/";
                break;
        }
    }

    public void setData(int value) {
        data = value;
    }

    public int getData() {
        return data;
    }

    /**
     * Builds the tables read by getTimeSlotTypeById, getTimeSlotTypeColorById, getColorBySurgeonId
     * and getNameBySurgeonId.
     */
    public void InitHashes(Context context) {
        InitTimeSlotTypeHash(context);
        InitSurgeonColorHash(context);
    }

    /**
     * Rebuilds all six filter maps; each map is cleared first, so ids removed from preferences
     * disappear.
     */
    public void InitFilterHashes(Context context) {
        InitFilterHash(context, FilterType.Status);
        InitFilterHash(context, FilterType.Surgeon);
        InitFilterHash(context, FilterType.Cosurgeon);
        InitFilterHash(context, FilterType.PA);
        InitFilterHash(context, FilterType.Hospital);
        InitFilterHash(context, FilterType.TimeSlotType);
    }

    /**
     * Checks eleven keys: six filter strings and five info strings. If any one is missing,
     * UserFilters.setupFilters runs. This method does not rebuild the maps; InitFilterHashes does.
     */
    public void InitFilters(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
        String typeFilterValues = settings.getString(context.getString(R.string.typeFilter), null);
        String hospitalFilterValues = settings.getString(context.getString(R.string.hospitalFilter), null);
        String surgeonFilterValues = settings.getString(context.getString(R.string.surgeonFilter), null);
        String cosurgeonFilterValues = settings.getString(context.getString(R.string.cosurgeonFilter), null);
        String statusFilterValues = settings.getString(context.getString(R.string.statusFilter), null);
        String paFilterValues = settings.getString(context.getString(R.string.paFilter), null);
        String typeInfoValues = settings.getString(context.getString(R.string.typeInfo), null);
        String hospitalInfoValues = settings.getString(context.getString(R.string.hospitalInfo), null);
        String surgeonInfoValues = settings.getString(context.getString(R.string.surgeonInfo), null);
        String statusInfoValues = settings.getString(context.getString(R.string.statusInfo), null);
        String paInfoValues = settings.getString(context.getString(R.string.paInfo), null);
        if (typeFilterValues == null ||
                hospitalFilterValues == null ||
                surgeonFilterValues == null ||
                cosurgeonFilterValues == null ||
                statusFilterValues == null ||
                paFilterValues == null ||
                typeInfoValues == null ||
                hospitalInfoValues == null ||
                surgeonInfoValues == null ||
                statusInfoValues == null ||
                paInfoValues == null) {
            UserFilters uf = new UserFilters();
            uf.setupFilters(context);
        }
    }

    /**
     * Each typeInfo entry reads as id^name^color; for example, "7^Consult^c7" maps "7" to
     * "Consult" and to "c7". A missing string makes split throw, and the maps stay as they were.
     * An entry with fewer than three fields stops the loop but keeps the entries already added.
     * The maps are not cleared, so ids from earlier calls remain.
     */
    private void InitTimeSlotTypeHash(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            String[] idNames = settings.getString(context.getString(R.string.typeInfo), null)
                    .split("\\|");
            for (int i = 0; i < idNames.length; i++) {
                String[] parts = idNames[i].split("\\^");
                _hashTimeSlotTypes.put(parts[0], parts[1]);
                _hashTimeSlotColors.put(parts[0], parts[2]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each surgeonInfo entry carries at least four fields: the second is the color and the fourth
     * is the name, and the third is not read. Failures are swallowed in the same way as for
     * typeInfo.
     */
    private void InitSurgeonColorHash(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            String[] idNames = settings.getString(context.getString(R.string.surgeonInfo), null)
                    .split("\\|");
            for (int i = 0; i < idNames.length; i++) {
                String[] parts = idNames[i].split("\\^");
                _hashSurgeonColors.put(parts[0], parts[1]);
                _hashSurgeonNames.put(parts[0], parts[3]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Id "0" always resolves to the localized surgery string, whatever the table holds. Other ids
     * come from the table and give null when unknown. A null id throws inside the try, so "" is
     * returned.
     */
    public String getTimeSlotTypeById(Context context, String id) {
        String s = "";
        try {
            if (id.equals("0"))
                s = context.getString(R.string.surgery);
            else
                s = _hashTimeSlotTypes.get(id);
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Returns null for an id that is not in the table.
     */
    public String getTimeSlotTypeColorById(Context context, String id) {
        String s = "";
        try {
            s = _hashTimeSlotColors.get(id);
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * An unknown id makes get return null, and s.equals then throws, so the catch returns the
     * default color. A stored literal "null" or an empty value also gives the default.
     */
    public String getColorBySurgeonId(String id) {
        String s;
        try {
            s = _hashSurgeonColors.get(id);
            if (s.equals("null")) {
                s = DEFAULT_CALENDAR_EVENT_COLOR;
            } else if (Utils.isNullOrEmpty(s))
                s = DEFAULT_CALENDAR_EVENT_COLOR;
        } catch (Exception ex) {
            s = DEFAULT_CALENDAR_EVENT_COLOR;
        }
        return s;
    }

    /**
     * Same fallback pattern as the color lookup, but the fallback is "" for an unknown id, a
     * stored "null" or an empty name.
     */
    public String getNameBySurgeonId(String id) {
        String s;
        try {
            s = _hashSurgeonNames.get(id);
            if (s.equals("null")) {
                s = "";
            } else if (Utils.isNullOrEmpty(s))
                s = "";
        } catch (Exception ex) {
            s = "";
        }
        return s;
    }

    /**
     * Clears the hospital map and refills it from the hospitalFilter string as id^flag entries.
     * InitFilterHash with FilterType.Hospital does the same work.
     */
    private void InitHospitalFilterHash(Context context) {
        try {
            _hashHospitalFilter.clear();
            SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            String[] idFilters = settings.getString(context.getString(R.string.hospitalFilter), null).split("\\|");
            for (int i = 0; i < idFilters.length; i++) {
                String[] parts = idFilters[i].split("\\^");
                _hashHospitalFilter.put(parts[0], parts[1]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when the stored flag is exactly "1".
     */
    public boolean isHospitalSelected(String id) {
        return _hashHospitalFilter.get(id).equals("1");
    }

    private void InitTypeFilterHash(Context context) {
        try {
            _hashTypeFilter.clear();
            SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            String[] filters = settings.getString(context.getString(R.string.typeFilter), null).split("\\|");
            for (int i = 0; i < filters.length; i++) {
                String[] parts = filters[i].split("\\^");
                _hashTypeFilter.put(parts[0], parts[1]);
            }
        } catch (Exception ex) {
        }
    }

    public boolean isTypeSelected(String id) {
        return _hashTypeFilter.get(id).equals("1");
    }

    /**
     * Joins every id whose flag is "1" with "_" and drops the trailing separator. For example,
     * {"4":"1","9":"0","12":"1"} gives "4_12" or "12_4", because HashMap order is not defined. No
     * selection gives "". Any exception returns "" rather than a partial list.
     */
    public String getSelectedValues(FilterType type) {
        String s = "";
        try {
            HashMap<String, String> map = null;
            switch (type) {
                case TimeSlotType:
                    map = _hashTypeFilter;
                    break;
                case Status:
                    map = _hashStatusFilter;
                    break;
                case Hospital:
                    map = _hashHospitalFilter;
                    break;
                case Surgeon:
                    map = _hashSurgeonFilter;
                    break;
                case Cosurgeon:
                    map = _hashCosurgeonFilter;
                    break;
                case PA:
                    map = _hashPaFilter;
                    break;
            }
            int count = 0;
            Iterator<String> keySetIterator = map.keySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                if (map.get(key).equals("1")) {
                    count += 1;
                    sb.append(key + "_");
                }
            }
            if (sb.length() > 1)
                sb.deleteCharAt(sb.length() - 1);
            s = sb.toString();
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Picks the map and the preference key for the type, then parses id^flag entries into the map.
     */
    private void InitFilterHash(Context context, FilterType type) {
        try {
            HashMap<String, String> map = null;
            int settingsString = 0;
            switch (type) {
                case TimeSlotType:
                    map = _hashTypeFilter;
                    settingsString = R.string.typeFilter;
                    break;
                case Status:
                    map = _hashStatusFilter;
                    settingsString = R.string.statusFilter;
                    break;
                case Hospital:
                    map = _hashHospitalFilter;
                    settingsString = R.string.hospitalFilter;
                    break;
                case Surgeon:
                    map = _hashSurgeonFilter;
                    settingsString = R.string.surgeonFilter;
                    break;
                case Cosurgeon:
                    map = _hashCosurgeonFilter;
                    settingsString = R.string.cosurgeonFilter;
                    break;
                case PA:
                    map = _hashPaFilter;
                    settingsString = R.string.paFilter;
                    break;
            }
            // Clearing comes before reading the preference, so a missing string leaves this map
            // empty rather than stale.
            map.clear();
            SharedPreferences settings = context.getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);
            String[] filters = settings.getString(context.getString(settingsString), null).split("\\|");
            for (int i = 0; i < filters.length; i++) {
                String[] parts = filters[i].split("\\^");
                map.put(parts[0], parts[1]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks the id up in the map for the type and reports true only when its flag is "1".
     */
    public boolean isSelected(String id, FilterType type) {
        HashMap<String, String> map = null;
        switch (type) {
            case TimeSlotType:
                map = _hashTypeFilter;
                break;
            case Status:
                map = _hashStatusFilter;
                break;
            case Hospital:
                map = _hashHospitalFilter;
                break;
            case Surgeon:
                map = _hashSurgeonFilter;
                break;
            case Cosurgeon:
                map = _hashCosurgeonFilter;
                break;
            case PA:
                map = _hashPaFilter;
                break;
        }
        return map.get(id).equals("1");
    }

    /**
     * Builds the event query parameters: the user's token and clientId, the five filter id lists
     * from getSelectedValues, and start and end dates with the time removed. The cosurgeonFilter
     * value is taken from the "andOrFilter" preference and is null when that preference is unset.
     */
    public List<NameValuePair> GetEventsNameValuePair(SharedPreferences settings, Date selectedStartDate, Date selectedEndDate) {
        String hospitalIds = getSelectedValues(Globals.FilterType.Hospital);
        String typeIds = getSelectedValues(Globals.FilterType.TimeSlotType);
        String statusIds = getSelectedValues(Globals.FilterType.Status);
        String paIds = getSelectedValues(Globals.FilterType.PA);
        String cosurgeonIds = getSelectedValues(Globals.FilterType.Cosurgeon);
        String surgeonIds = getSelectedValues(Globals.FilterType.Surgeon);

        // The capacity of 2 is only an initial size; the list grows to hold all eleven pairs.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        nameValuePair.add(new BasicNameValuePair("token",
                CurrentUserDetails.getInstance().TokenKey));
        nameValuePair.add(new BasicNameValuePair("surgeonIds", surgeonIds));
        nameValuePair.add(new BasicNameValuePair("typeIds", typeIds));
        nameValuePair.add(new BasicNameValuePair("statusIds", statusIds));
        nameValuePair.add(new BasicNameValuePair("hospitalIds", hospitalIds));
        nameValuePair.add(new BasicNameValuePair("paIds", paIds));
        nameValuePair.add(new BasicNameValuePair("clientId", CurrentUserDetails.getInstance().ClientId));
        Date start = Utils.StripHoursFromDate(selectedStartDate);
        nameValuePair.add(new BasicNameValuePair("dateStart", Utils.ConvertDateToJsonDate(start)));
        Date end = Utils.StripHoursFromDate(selectedEndDate);
        nameValuePair.add(new BasicNameValuePair("dateEnd", Utils.ConvertDateToJsonDate(end)));
        nameValuePair.add(new BasicNameValuePair("cosurgeonIds", cosurgeonIds));
        String andOrFilter = settings.getString("andOrFilter", null);
        nameValuePair.add(new BasicNameValuePair("cosurgeonFilter", andOrFilter));

        return nameValuePair;
    }

    /**
     * Deletes the local procedures database before requesting the MINE list, so the reload starts
     * from an empty store.
     */
    public void InitProceduresDatabase(Context context) {
        DbProceduresManager proceduresManager = new DbProceduresManager(context);
        proceduresManager.DeleteDatabase();
        proceduresManager.GetProcedures(DbProceduresManager.ProcedureListType.MINE);
    }

    public enum BaseUrlType {
        PRODUCTION,
        TEST,
        DEMO,
        LOCAL
    }

    /**
     * Each constant selects one filter map and one preference key in the switches above; adding a
     * constant needs a case in each switch, or the map stays null.
     */
    public enum FilterType {
        TimeSlotType,
        Status,
        Hospital,
        Surgeon,
        Cosurgeon,
        PA
    }
}
