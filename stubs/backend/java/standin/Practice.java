package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the practice's server, which can't be had here. Holds one practice's data, loaded
 * from standin/practice.json on the class path, and computes each answer of BackendStandIn from
 * that data and the request. What the app posts (notes, performed states, added and deleted event
 * procedures, a new password) changes the data in memory only, for as long as the stand-in runs.
 */
class Practice {
    /**
     * The date form of every date the app sends and reads.
     */
    static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * SubjectShort is the subject cut to this many characters, followed by "..." when it was longer.
     */
    private static final int SUBJECT_SHORT_LENGTH = 25;
    /**
     * The type id of a surgery; every other type is a time slot.
     */
    private static final int SURGERY = 0;
    /**
     * The id that stands for "no one" or "none" in the surgeon, co-surgeon and hospital filters.
     */
    private static final int UNASSIGNED = 0;
    /**
     * The assistants' filter uses -1, not 0, for "no assistant" (UserFilters.setupPaFilter).
     */
    private static final int UNASSIGNED_PA = -1;

    private final JSONObject _data;
    /**
     * The day the stand-in started: each event's "day" counts from it.
     */
    private final LocalDate _day0;
    private final Map<Integer, JSONObject> _users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _hospitals = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _types = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _statuses = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _procedures = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _events = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> _eventProcedures = new LinkedHashMap<>();
    private int _nextEventProcedureId;

    Practice(JSONObject data, LocalDate day0) throws JSONException {
        _data = data;
        _day0 = day0;
        index(data.getJSONArray("users"), _users);
        index(data.getJSONArray("hospitals"), _hospitals);
        index(data.getJSONArray("timeSlotTypes"), _types);
        index(data.getJSONArray("statuses"), _statuses);
        index(data.getJSONArray("procedures"), _procedures);
        index(data.getJSONArray("events"), _events);
        index(data.getJSONArray("eventProcedures"), _eventProcedures);
        for (int id : _eventProcedures.keySet())
            _nextEventProcedureId = Math.max(_nextEventProcedureId, id + 1);
    }

    /**
     * Reads standin/practice.json from the class path; events are placed around the given day.
     */
    static Practice load(LocalDate day0) throws IOException, JSONException {
        try (InputStream in = Practice.class.getResourceAsStream("/standin/practice.json")) {
            if (in == null)
                throw new IOException("standin/practice.json is not on the class path");
            return new Practice(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), day0);
        }
    }

    private static void index(JSONArray list, Map<Integer, JSONObject> map) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            map.put(item.getInt("id"), item);
        }
    }

    // Sign-in and users

    /**
     * True when the app's versionCode is below the practice's minimum, or is not a number.
     */
    boolean isOutdated(String versionCode) throws JSONException {
        try {
            return Integer.parseInt(versionCode) < _data.getInt("minVersionCode");
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The user with exactly this name and password, or null.
     */
    JSONObject signIn(String username, String password) throws JSONException {
        for (JSONObject user : _users.values())
            if (user.getString("username").equals(username) && user.getString("password").equals(password))
                return user;
        return null;
    }

    String clientId() throws JSONException {
        return _data.getString("clientId");
    }

    /**
     * Changes the password of the signed-in user; false when the name given is not that user's.
     */
    boolean changePassword(JSONObject user, String username, String password) throws JSONException {
        if (!user.getString("username").equals(username))
            return false;
        user.put("password", password);
        return true;
    }

    /**
     * aspnetuser/GetUsersByRole: [{ContactId, Color, FirstName, LastName}] of the users with that
     * role; Color is left out for users without one (assistants, staff).
     */
    JSONArray usersByRole(String role) throws JSONException {
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject user : _users.values())
            if (user.getString("role").equals(role))
                users.add(user);
        return fields(users, "ContactId", "id", "Color", "color", "FirstName", "firstName", "LastName", "lastName");
    }

    // Lookup lists

    /**
     * hospital/GetHospitals: [{CompanyId, Code}].
     */
    JSONArray hospitals() throws JSONException {
        return fields(_hospitals.values(), "CompanyId", "id", "Code", "code");
    }

    /**
     * timeslottype/GetTimeSlotTypes: [{LookupId, Name, Color}]. Surgery (type 0) is not one of
     * them: the app adds it itself.
     */
    JSONArray timeSlotTypes() throws JSONException {
        return fields(_types.values(), "LookupId", "id", "Name", "name", "Color", "color");
    }

    /**
     * EventStatus/GetEventStatuses: [{LookupId, Name}].
     */
    JSONArray statuses() throws JSONException {
        return fields(_statuses.values(), "LookupId", "id", "Name", "name");
    }

    /**
     * Each record as an object of the app's field names: pairs of (app's name, data's name). A
     * field the record lacks is left out.
     */
    private static JSONArray fields(Collection<JSONObject> records, String... names) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject record : records) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < names.length; i += 2)
                o.put(names[i], record.opt(names[i + 1]));
            list.put(o);
        }
        return list;
    }

    /**
     * Procedures/GetProcedures: every procedure of the practice, [{Id, CPT, Name, IsMine,
     * IsMaster}], IsMine true for those the given surgeon has among his own.
     */
    JSONArray procedures(int surgeonId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject procedure : _procedures.values()) {
            JSONObject o = new JSONObject();
            o.put("Id", procedure.getInt("id"));
            o.put("CPT", procedure.getString("cpt"));
            o.put("Name", procedure.getString("name"));
            o.put("IsMine", ints(procedure.getJSONArray("mine")).contains(surgeonId));
            o.put("IsMaster", procedure.getBoolean("master"));
            list.put(o);
        }
        return list;
    }

    // Events

    /**
     * Events/GetEvents: the events whose start day falls from dateStart's day through dateEnd's
     * day and that pass every id list, sorted by start. An id list that is missing (sent without a
     * value, as DailyViewFragment sends the lists it leaves open) filters nothing; an empty one
     * lets nothing pass. Surgeon and co-surgeon lists,
     * when both are given, are joined by cosurgeonFilter: "AND", or OR for any other value.
     * Statuses filter the events that have one (surgeries); time slots have no status.
     */
    JSONArray events(Map<String, String> p) throws JSONException {
        LocalDate from = day(p.get("dateStart"));
        LocalDate to = day(p.get("dateEnd"));
        Set<Integer> surgeons = idList(p.get("surgeonIds"));
        Set<Integer> cosurgeons = idList(p.get("cosurgeonIds"));
        Set<Integer> types = idList(p.get("typeIds"));
        Set<Integer> statuses = idList(p.get("statusIds"));
        Set<Integer> hospitals = idList(p.get("hospitalIds"));
        Set<Integer> pas = idList(p.get("paIds"));
        boolean and = "AND".equals(p.get("cosurgeonFilter"));

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : _events.values()) {
            LocalDate day = start(e).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to))
                continue;
            Boolean bySurgeon = surgeons == null ? null : surgeons.contains(e.optInt("surgeon", UNASSIGNED));
            Boolean byCosurgeon = cosurgeons == null ? null : cosurgeons.contains(e.optInt("coSurgeon", UNASSIGNED));
            boolean byPeople = bySurgeon == null ? byCosurgeon == null || byCosurgeon
                    : byCosurgeon == null ? bySurgeon
                    : and ? bySurgeon && byCosurgeon : bySurgeon || byCosurgeon;
            boolean byPa = pas == null;
            for (int pa : assistants(e))
                byPa = byPa || pas.contains(pa);
            if (byPeople && byPa
                    && (types == null || types.contains(e.getInt("type")))
                    && (hospitals == null || hospitals.contains(e.optInt("hospital", UNASSIGNED)))
                    && (statuses == null || !e.has("status") || statuses.contains(e.getInt("status"))))
                found.add(e);
        }
        found.sort(Comparator.comparing(this::start));

        JSONArray list = new JSONArray();
        for (JSONObject e : found) {
            JSONObject o = new JSONObject();
            o.put("Id", e.getInt("id"));
            o.put("Subject", e.getString("subject"));
            o.put("SubjectShort", subjectShort(e.getString("subject")));
            o.put("Surgeon", orNone(userName(e, "surgeon")));
            o.put("CoSurgeon", orNone(userName(e, "coSurgeon")));
            JSONObject hospital = _hospitals.get(e.optInt("hospital", UNASSIGNED));
            o.put("Hospital", orNone(hospital == null ? null : hospital.getString("code")));
            o.put("PatFN", e.optString("patFN", ""));
            o.put("PatLN", e.optString("patLN", ""));
            o.put("StartDate", start(e).format(JSON_DATE));
            o.put("EndDate", end(e).format(JSON_DATE));
            o.put("TypeId", e.getInt("type"));
            o.put("SurgeonId", e.optInt("surgeon", UNASSIGNED));
            o.put("IsCancelled", isCancelled(e));
            o.put("IsAllDay", e.optBoolean("allDay", false));
            list.put(o);
        }
        return list;
    }

    /**
     * Search: the surgeries whose start day falls from dateStart's day through dateEnd's day, of
     * surgeonId (a negative id means any surgeon), whose patient first and last names, subject
     * ("other") and account number ("act") contain the given texts, case ignored, and one of
     * whose procedures has a CPT starting with "cpt". An empty or missing text matches all.
     * [{Id, Subject, StartDate, EndDate, PatFN, PatLN}], sorted by start.
     */
    JSONArray search(Map<String, String> p) throws JSONException {
        LocalDate from = day(p.get("dateStart"));
        LocalDate to = day(p.get("dateEnd"));
        int surgeonId = Integer.parseInt(p.get("surgeonId"));
        String cpt = p.get("cpt");

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : _events.values()) {
            LocalDate day = start(e).toLocalDate();
            if (e.getInt("type") != SURGERY || day.isBefore(from) || day.isAfter(to))
                continue;
            if (surgeonId >= 0 && e.optInt("surgeon", UNASSIGNED) != surgeonId)
                continue;
            boolean byCpt = cpt == null || cpt.isEmpty();
            for (JSONObject ep : activeProcedures(e.getInt("id")))
                byCpt = byCpt || procedureOf(ep).getString("cpt").startsWith(cpt);
            if (byCpt
                    && contains(e.getString("patFN"), p.get("patFN"))
                    && contains(e.getString("patLN"), p.get("patLN"))
                    && contains(e.getString("subject"), p.get("other"))
                    && contains(e.getString("account"), p.get("act")))
                found.add(e);
        }
        found.sort(Comparator.comparing(this::start));

        JSONArray list = new JSONArray();
        for (JSONObject e : found) {
            JSONObject o = new JSONObject();
            o.put("Id", e.getInt("id"));
            o.put("Subject", e.getString("subject"));
            o.put("StartDate", start(e).format(JSON_DATE));
            o.put("EndDate", end(e).format(JSON_DATE));
            o.put("PatFN", e.getString("patFN"));
            o.put("PatLN", e.getString("patLN"));
            list.put(o);
        }
        return list;
    }

    /**
     * SurgeryDetails/GetSurgery: the fields SurgeryDetailsActivity reads. Lists are "^"-joined;
     * Procedures and CPTList are the event's active procedures. A field without a value is left
     * out, which the app shows as empty; a surgery without a surgeon has SurgeonId 0.
     */
    JSONObject surgery(int id) throws JSONException {
        JSONObject e = event(id, true);
        List<String> names = new ArrayList<>();
        List<String> cpts = new ArrayList<>();
        for (JSONObject ep : activeProcedures(id)) {
            names.add(procedureOf(ep).getString("name"));
            cpts.add(procedureOf(ep).getString("cpt"));
        }
        JSONObject hospital = _hospitals.get(e.optInt("hospital", UNASSIGNED));
        JSONObject status = _statuses.get(e.optInt("status", UNASSIGNED));

        JSONObject o = new JSONObject();
        o.put("StartDate", start(e).format(JSON_DATE));
        o.put("EndDate", end(e).format(JSON_DATE));
        o.put("Subject", e.getString("subject"));
        o.put("Procedures", String.join("^", names));
        o.put("CPTList", String.join("^", cpts));
        o.put("DxList", String.join("^", strings(e.getJSONArray("dx"))));
        o.put("Equipment", String.join("^", strings(e.getJSONArray("equipment"))));
        o.put("PatFN", e.getString("patFN"));
        o.put("PatLN", e.getString("patLN"));
        o.put("PatDOB", LocalDate.parse(e.getString("patDOB")).atStartOfDay().format(JSON_DATE));
        o.put("PatPhn", String.join("^", strings(e.getJSONArray("patPhones"))));
        o.put("AcctNm", e.getString("account"));
        o.put("Insurance", e.optString("insurance", null));
        o.put("SurgeonId", e.optInt("surgeon", UNASSIGNED));
        o.put("SurgeonName", userName(e, "surgeon"));
        o.put("CoSurgeonName", userName(e, "coSurgeon"));
        o.put("HospitalName", hospital == null ? null : hospital.getString("name"));
        o.put("Status", status == null ? null : status.getString("name"));
        o.put("AssistantOneName", userName(e, "pa"));
        o.put("AssistantTwoName", userName(e, "pa2"));
        o.put("SurgeonNotes", e.optString("surgeonNotes", null));
        o.put("CoordinatorNotes", e.optString("coordinatorNotes", null));
        return o;
    }

    /**
     * TimeSlot/GetTimeSlot: {StartTime, EndTime, Subject, Type (its name), IsAllDayEvent,
     * Hospital (its name), Surgeons (the names, ", "-joined)}.
     */
    JSONObject timeSlot(int id) throws JSONException {
        JSONObject e = event(id, false);
        List<String> surgeons = new ArrayList<>();
        for (String key : new String[] {"surgeon", "coSurgeon"})
            if (userName(e, key) != null)
                surgeons.add(userName(e, key));
        JSONObject hospital = _hospitals.get(e.optInt("hospital", UNASSIGNED));

        JSONObject o = new JSONObject();
        o.put("StartTime", start(e).format(JSON_DATE));
        o.put("EndTime", end(e).format(JSON_DATE));
        o.put("Subject", e.getString("subject"));
        o.put("Type", _types.get(e.getInt("type")).getString("name"));
        o.put("IsAllDayEvent", e.optBoolean("allDay", false));
        o.put("Hospital", hospital == null ? null : hospital.getString("name"));
        o.put("Surgeons", String.join(", ", surgeons));
        return o;
    }

    /**
     * Notes/Post: the surgeon notes of a surgery.
     */
    void setSurgeonNotes(int eventId, String notes) throws JSONException {
        event(eventId, true).put("surgeonNotes", notes);
    }

    // Event procedures

    /**
     * EventProceduresApp: the procedures of a surgery, deleted ones included with IsActive false,
     * [{Id, Name, CPT, Performed (1 yes, 0 no, 2 unknown), Count, SurgeonNotes (null when none),
     * CreatedBy (the creator's user name), IsActive}].
     */
    JSONArray eventProcedures(int eventId) throws JSONException {
        event(eventId, true);
        JSONArray list = new JSONArray();
        for (JSONObject ep : _eventProcedures.values()) {
            if (ep.getInt("event") != eventId)
                continue;
            JSONObject o = new JSONObject();
            o.put("Id", ep.getInt("id"));
            o.put("Name", procedureOf(ep).getString("name"));
            o.put("CPT", procedureOf(ep).getString("cpt"));
            o.put("Performed", ep.getInt("performed"));
            o.put("Count", ep.getInt("count"));
            o.put("SurgeonNotes", ep.has("notes") ? ep.getString("notes") : JSONObject.NULL);
            o.put("CreatedBy", ep.getString("createdBy"));
            o.put("IsActive", ep.getBoolean("active"));
            list.put(o);
        }
        return list;
    }

    /**
     * EventProceduresApp/Post: "id|performed^" entries, for example "501|1^502|0^".
     */
    void setPerformed(String entries) throws JSONException {
        for (String entry : entries.split("\\^")) {
            if (entry.isEmpty())
                continue;
            String[] parts = entry.split("\\|");
            eventProcedure(Integer.parseInt(parts[0])).put("performed", Integer.parseInt(parts[1]));
        }
    }

    /**
     * EventProcedureNotes/Post: the notes of one event procedure.
     */
    void setEventProcedureNotes(int id, String notes) throws JSONException {
        eventProcedure(id).put("notes", notes);
    }

    /**
     * EventProcedureAdd/Post: a new procedure on a surgery, performed unknown, created by the
     * given user name.
     */
    void addEventProcedure(int eventId, int procedureId, String createdBy) throws JSONException {
        event(eventId, true);
        if (!_procedures.containsKey(procedureId))
            throw new BackendStandIn.Failure(404, "No procedure " + procedureId);
        JSONObject ep = new JSONObject();
        ep.put("id", _nextEventProcedureId++);
        ep.put("event", eventId);
        ep.put("procedure", procedureId);
        ep.put("performed", 2);
        ep.put("count", 1);
        ep.put("createdBy", createdBy);
        ep.put("active", true);
        _eventProcedures.put(ep.getInt("id"), ep);
    }

    /**
     * EventProcedureDelete/Post: the procedure stays, marked inactive, as EventProceduresApp
     * then lists it.
     */
    void deleteEventProcedure(int id) throws JSONException {
        eventProcedure(id).put("active", false);
    }

    // Helpers

    private JSONObject event(int id, boolean surgery) throws JSONException {
        JSONObject e = _events.get(id);
        if (e == null || (e.getInt("type") == SURGERY) != surgery)
            throw new BackendStandIn.Failure(404, "No " + (surgery ? "surgery " : "time slot ") + id);
        return e;
    }

    private JSONObject eventProcedure(int id) {
        JSONObject ep = _eventProcedures.get(id);
        if (ep == null)
            throw new BackendStandIn.Failure(404, "No event procedure " + id);
        return ep;
    }

    private JSONObject procedureOf(JSONObject eventProcedure) throws JSONException {
        return _procedures.get(eventProcedure.getInt("procedure"));
    }

    private List<JSONObject> activeProcedures(int eventId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ep : _eventProcedures.values())
            if (ep.getInt("event") == eventId && ep.getBoolean("active"))
                list.add(ep);
        return list;
    }

    /**
     * Throws no checked exception, so it can serve as the sort key.
     */
    private LocalDateTime start(JSONObject e) {
        try {
            return _day0.plusDays(e.getInt("day")).atTime(LocalTime.parse(e.getString("start")));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private LocalDateTime end(JSONObject e) throws JSONException {
        return _day0.plusDays(e.optInt("endDay", e.getInt("day"))).atTime(LocalTime.parse(e.getString("end")));
    }

    /**
     * The day of a date the app sent in the JSON date form.
     */
    private static LocalDate day(String jsonDate) {
        return LocalDateTime.parse(jsonDate, JSON_DATE).toLocalDate();
    }

    /**
     * A "_"-joined id list, or null (filters nothing) when missing.
     */
    private static Set<Integer> idList(String ids) {
        if (ids == null)
            return null;
        Set<Integer> set = new HashSet<>();
        for (String id : ids.split("_"))
            if (!id.isEmpty())
                set.add(Integer.parseInt(id));
        return set;
    }

    /**
     * The event's assistants, or the "no assistant" id when it has none.
     */
    private static List<Integer> assistants(JSONObject e) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (String key : new String[] {"pa", "pa2"})
            if (e.has(key))
                list.add(e.getInt(key));
        if (list.isEmpty())
            list.add(UNASSIGNED_PA);
        return list;
    }

    private boolean isCancelled(JSONObject e) {
        JSONObject status = _statuses.get(e.optInt("status", UNASSIGNED));
        return status != null && status.optBoolean("cancels", false);
    }

    /**
     * "First Last" of the user whose id the event holds under key, or null when none.
     */
    private String userName(JSONObject e, String key) throws JSONException {
        JSONObject user = _users.get(e.optInt(key, UNASSIGNED));
        return user == null ? null : user.getString("firstName") + " " + user.getString("lastName");
    }

    /**
     * Names in the events list are never null: the agenda reads "None" as no co-surgeon.
     */
    private static String orNone(String name) {
        return name == null ? "None" : name;
    }

    private static String subjectShort(String subject) {
        return subject.length() <= SUBJECT_SHORT_LENGTH ? subject : subject.substring(0, SUBJECT_SHORT_LENGTH) + "...";
    }

    private static boolean contains(String value, String wanted) {
        return wanted == null || value.toLowerCase().contains(wanted.toLowerCase());
    }

    private static Set<Integer> ints(JSONArray list) throws JSONException {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < list.length(); i++)
            set.add(list.getInt(i));
        return set;
    }

    private static List<String> strings(JSONArray list) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            strings.add(list.getString(i));
        return strings;
    }
}
