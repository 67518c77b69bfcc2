/*
 * Shows a month calendar whose days carry events fetched from a web service, and opens a detail
 * screen when one of a day's inline events is tapped. onCreateView styles the calendar, wires its
 * listeners and starts the first load. Each load sets the month range in
 * _selectedDate/_selectedEndDate, sets _loadingData and runs GetCalendarEvents. That task parses
 * the JSON into _surgeryList in the background, then hands it to UpdateList on the UI thread,
 * which replaces the calendar's events and clears the flag. A day tap stores that day's events in
 * _currentCellEvents, which the inline list's item clicks later index by position.
 */
package com.ixnovik.surgi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovik.surgiapp.CalendarEventItem;
import com.ixnovik.surgiapp.Enums;
import com.ixnovik.surgiapp.Globals;
import com.ixnovik.surgiapp.Utils;
import com.telerik.android.common.Function;
import com.telerik.android.common.Util;
import com.telerik.widget.calendar.CalendarAdapter;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.CalendarDayCell;
import com.telerik.widget.calendar.CalendarSelectionMode;
import com.telerik.widget.calendar.CalendarStyles;
import com.telerik.widget.calendar.EventsManager;
import com.telerik.widget.calendar.RadCalendarView;
import com.telerik.widget.calendar.decorations.CircularCellDecorator;
import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventRenderer;
import com.telerik.widget.calendar.events.EventsDisplayMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TkCalendarInlineFragment extends Fragment {

    /**
     * Layout inflated in onCreateView and returned as the fragment's view.
     */
    View _root;
    /**
     * First and last day of the displayed month, used as the request range; set in onCreateView
     * and LoadEvents(long), read by the background task when it runs.
     */
    Date _selectedDate;
    Date _selectedEndDate;
    /**
     * True from just before a request starts until onPostExecute finishes; while true, LoadEvents
     * reschedules itself instead of starting another request.
     */
    boolean _loadingData = false;
    /**
     * Last JSON array parsed by the background task; written off the UI thread.
     */
    JSONArray surgeries = null;
    /**
     * One map per event, keyed "Id", "Subject", "StartDate", "EndDate", "Type", "Color",
     * "IsCancelled" and "IsAllDayEvent"; created on the first LoadEvents, reused and cleared on
     * later ones, filled in the background and read in onPostExecute.
     */
    private ArrayList<HashMap<String, String>> _surgeryList;
    private RadCalendarView calendarView;

    /**
     * Events of the last tapped day cell; null until a day is tapped, and indexed by the inline
     * list's item position.
     */
    private List<Event> _currentCellEvents;
    private static final String TAG = TkCalendarInlineFragment.class.getSimpleName();
    /**
     * Self reference the background task uses to reach the hosting activity.
     */
    TkCalendarInlineFragment _currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _root = inflater.inflate(R.layout.fragment_tk_calendar_inline, container, false);

        _currentFragment = this;
        calendarView = (RadCalendarView) _root.findViewById(R.id.calendarViewInline);

        Date today = new Date();

        _selectedDate = Utils.getFirstDayOfMonth(today);
        _selectedEndDate = Utils.getLastDayOfMonth(today);

        // Returns white for dates that fall on Saturday or Sunday and null for other days; for
        // example, a timestamp on a Sunday gives DAY_OF_WEEK == SUNDAY and so Color.WHITE. The
        // Calendar instance is reused on every call.
        Function<Long, Integer> customColorFunction = new Function<Long, Integer>() {

            private Calendar calendar = Calendar.getInstance();
            private int day;

            @Override
            public Integer apply(Long argument) {
                this.calendar.setTimeInMillis(argument);

                this.day = this.calendar.get(Calendar.DAY_OF_WEEK);

                if (this.day == Calendar.SATURDAY ||
                        this.day == Calendar.SUNDAY) {
                    return Color.WHITE;
                } else {
                    return null;
                }
            }
        };

        // One function colors both the date numbers and the day-name header.
        calendarView.setDateToColor(customColorFunction);
        calendarView.setDayNameToColor(customColorFunction);

        // The styling calls below act on whatever getAdapter() returns, so this adapter must be
        // set first; replacing it afterwards would drop those settings.
        calendarView.setAdapter(new CustomCalendarAdapter(calendarView));

        // assign a calendar style
        calendarView.getAdapter().setStyle(CalendarStyles.materialDark(getActivity()));

        calendarView.setBackgroundColor(Color.WHITE);

        calendarView.setSelectionMode(CalendarSelectionMode.Single);
        calendarView.setEventsDisplayMode(EventsDisplayMode.Inline);
        CalendarAdapter adapter = calendarView.getAdapter();
        adapter.setDateCellBackgroundColor(Color.TRANSPARENT, Color.TRANSPARENT);
        adapter.setTodayCellBackgroundColor(Color.TRANSPARENT);
        adapter.setSelectedCellBackgroundColor(Color.TRANSPARENT);

        adapter.setDayNameBackgroundColor(Color.TRANSPARENT);
        adapter.setTitleBackgroundColor(Color.TRANSPARENT);
        adapter.setTitleTextColor(Color.parseColor("#391033"));
        adapter.setDayNameTextColor(Color.parseColor("#A75065"));

        adapter.setDateTextColor(Color.parseColor("#391033"), Color.parseColor("#A85066"));

        adapter.setTodayCellTextColor(Color.BLACK);
        adapter.setTodayCellTypeFace(Typeface.create("sans-serif", Typeface.BOLD));
        adapter.setSelectedCellTextColor(Color.WHITE);

        adapter.setTitleTextSize(Util.getDimen(TypedValue.COMPLEX_UNIT_SP, 38));
        adapter.setTitleTypeFace(Typeface.create("sans-serif-light", Typeface.NORMAL));
        adapter.setTitleTextPosition(34);
        adapter.setTodayCellBorderColor(Color.TRANSPARENT);

        // INLINE
        adapter.setDateTextPosition(48);
        adapter.setDayNameTextPosition(48);
        adapter.setInlineEventsBackgroundColor(Color.parseColor("#501647"));
        adapter.setInlineEventTitleTextSize(15);


        calendarView.setHorizontalScroll(true);
        calendarView.setDrawingVerticalGridLines(false);
        calendarView.getGridLinesLayer().setColor(Color.parseColor("#E16F85"));
        // Util.getDimen converts dp to pixels, and the cast truncates the result to whole pixels.
        calendarView.setTitleHeight((int) Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 100));
        calendarView.title().setPaddingHorizontal((int) Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 10));


        // Filled (not stroked) circle in the title color, scaled to 0.7 of the cell.
        CircularCellDecorator decorator = new CircularCellDecorator(calendarView);
        decorator.setStroked(false);
        decorator.setColor(Color.parseColor("#391033"));
        decorator.setScale(0.7f);
        calendarView.setCellDecorator(decorator);


        // inline events
        calendarView.getEventAdapter().setRenderer(new CustomEventRenderer(getActivity()));

        calendarView.setOnDisplayDateChangedListener(new RadCalendarView.OnDisplayDateChangedListener() {
            @Override
            public void onDisplayDateChanged(long oldValue, long newValue) {

                // Reload only when the displayed date really changed, so the same month is not
                // requested twice.
                if (oldValue != newValue) {
                    LoadEvents(newValue);
                }
            }
        });

        // remember the events of the clicked day for the inline list clicks
        calendarView.setOnCellClickListener(new RadCalendarView.OnCellClickListener() {
            @Override
            public void onCellClick(CalendarCell clickedCell) {
                try {
                    // Taps can land on non-day cells, which carry no events, so only day cells
                    // replace the stored list.
                    if (clickedCell instanceof CalendarDayCell) {
                        _currentCellEvents = ((CalendarDayCell) clickedCell).getEvents();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        calendarView.eventsManager().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                try {
                    // The tapped row's position is taken as an index into the events stored from
                    // the last day tap, so this assumes the inline list shows that day's events in
                    // the same order. The cast holds because UpdateList only creates
                    // CalendarEventItem objects. If no day was tapped yet the list is null and the
                    // exception is only printed.
                    CalendarEventItem evt = (CalendarEventItem) _currentCellEvents.get(position);

                    // Compared against the localized surgery label because the type was stored as
                    // the name from getTimeSlotTypeById, not as the raw id.
                    if(getString(R.string.surgery).equals(evt.getType())) {
                        ShowSurgeryDetails(evt.getId());
                    } else {
                        ShowTimeSlotDetails(evt.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        boolean tokenExpired = Utils.CheckIfTokenHasExpired(getActivity());

        // No first load with an expired token; LoadEvents repeats this check on every later call
        // as well.
        if (!tokenExpired) {
            LoadEvents();
        }

        // With these gestures off, double tap and pinch cannot switch the calendar away from its
        // display mode.
        calendarView.getGestureManager().setDoubleTapToChangeDisplayMode(false);
        calendarView.getGestureManager().setPinchOpenToChangeDisplayMode(false);
        calendarView.getGestureManager().setPinchCloseToChangeDisplayMode(false);

        return _root;
    }

    /**
     * Turns the newly displayed date (epoch millis) into the month bounds Utils computes for it,
     * falling back to the current month if that conversion throws, then reloads. For a value
     * inside some month, both fields end up bracketing that same month.
     */
    public void LoadEvents(long newValue) {

        Date selectedDate = null;

        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(newValue);
            selectedDate = c.getTime();

            _selectedDate = Utils.getFirstDayOfMonth(selectedDate);
            _selectedEndDate = Utils.getLastDayOfMonth(selectedDate);

        } catch (Exception e) {
            selectedDate = new Date();

            _selectedDate = Utils.getFirstDayOfMonth(selectedDate);
            _selectedEndDate = Utils.getLastDayOfMonth(selectedDate);
        }

        LoadEvents();
    }

    public void LoadEvents() {

        // While a request is in flight, another LoadEvents call is posted to run 2000 ms later on
        // this thread's looper, and nothing else is started now.
        if (_loadingData) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry reads _selectedDate when it runs, so it fetches the most recently
                    // displayed month; several queued retries each wait again while a request is
                    // in flight.
                    LoadEvents();
                }
            }, 2000);
            return;
        }

        boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());

        if (!tokenHasExpired) {

            // The list is emptied before the connectivity check, so with no connection it stays
            // empty while the calendar keeps its previous events, because UpdateList is not
            // called.
            if (_surgeryList == null) {
                _surgeryList = new ArrayList<HashMap<String, String>>();
            } else {
                _surgeryList.clear();
            }

            // Check if internet is enabled
            boolean hasInternet = Utils.CheckInternetConnection(getActivity());
            if (hasInternet) {
                // start loading data

                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                // Set before execute. It is cleared in onPostExecute, whatever the result.
                _loadingData = true;
                new GetCalendarEvents().execute();
            }
        }

    }

    /**
     * Downloads the selected month's events for the current user and turns them into maps in
     * _surgeryList; the UI is touched only in onPostExecute.
     */
    public class GetCalendarEvents extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute to decide between updating the
         * calendar and showing an error toast.
         */
        Enums.HttpResponseResult responseResult;

        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            Globals g = Globals.getInstance();
            // The saved preferences and the month range go to Globals, which builds the GET
            // parameters for the request.
            SharedPreferences settings = _currentFragment.getActivity().getSharedPreferences("SurgiAppPrefs", Context.MODE_PRIVATE);

            List<NameValuePair> nameValuePair = g.GetEventsNameValuePair(settings, _selectedDate, _selectedEndDate);

            // Making a request to url and getting response
            String url = g.BaseUrl + "Events/GetEvents";
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, nameValuePair);
            // The status comes from Utils inspecting the response body; only OK leads to parsing.
            responseResult = Utils.getHttpResponseStatus(jsonStr, _currentFragment.getActivity());

            if (responseResult == Enums.HttpResponseResult.OK) {
                try {
                    // Cleared again here so a parse starts from an empty list even if the list was
                    // touched after LoadEvents cleared it.
                    _surgeryList.clear();

                    surgeries = new JSONArray(jsonStr);

                    for (int i = 0; i < surgeries.length(); i++) {
                        // getString throws JSONException when a key is missing, which stops the
                        // loop and marks the whole response FAILED; maps added before that stay in
                        // the list but are not shown.
                        JSONObject c = surgeries.getJSONObject(i);

                        String id = c.getString("Id");
                        String subject = c.getString("SubjectShort");
                        String startDate = c.getString("StartDate");
                        String endDate = c.getString("EndDate");
                        String typeId = c.getString("TypeId");
                        String surgeonId = c.getString("SurgeonId");
                        String isCancelled = c.getString("IsCancelled");
                        String isAllDayEvent = c.getString("IsAllDay");

                        String type = g.getTimeSlotTypeById(getActivity(), typeId);
                        String color;


                        // Type "0" is colored per surgeon, other types by their time-slot type
                        // color.
                        if (typeId.equals("0")) {
                            color = Globals.getInstance().getColorBySurgeonId(surgeonId);
                        }
                        else if (typeId.equals("4")) { // DELETED TIME SLOT
                            color = "#FFFFFFFF";
                        }
                        else {
                            color = Globals.getInstance().getTimeSlotTypeColorById(getActivity(), typeId);
                        }
                        // hash map for a single event
                        HashMap<String, String> surgery = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        surgery.put("Id", id);
                        surgery.put("Subject", subject);
                        surgery.put("StartDate", startDate);
                        surgery.put("EndDate", endDate);
                        surgery.put("Type", type);
                        surgery.put("Color", color);
                        surgery.put("IsCancelled", isCancelled);
                        surgery.put("IsAllDayEvent", isAllDayEvent);

                        // adding event to the list
                        _surgeryList.add(surgery);
                    }
                } catch (JSONException e) {
                    // A parse failure is reported the same way as a failed request, so
                    // onPostExecute shows the loading-error toast and leaves the calendar
                    // unchanged.
                    responseResult = Enums.HttpResponseResult.FAILED;
                }
            }

            return null;
        }

        /**
         * Updating parsed JSON data into the calendar
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {
                if (responseResult == Enums.HttpResponseResult.OK) {
                    // no error

                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Replaces every event on the calendar with the freshly parsed ones.
                    UpdateList(_surgeryList);
                    Log.d("SURGIAPP-LIST", Integer.toString(_surgeryList.size()));

                    // Releases the orientation lock taken in LoadEvents.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                    _loadingData = false;
                } else {

                    // some error

                    Toast toast = Toast.makeText(getActivity(), getString(R.string.data_loading_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                    _loadingData = false;
                }
            } catch (Exception e) {
                // The flag is cleared in every branch, including this one, so that later
                // LoadEvents calls are not postponed forever.
                _loadingData = false;
            }
        }
    }

    /**
     * Builds one CalendarEventItem per map and replaces the calendar's events with them. A map
     * whose dates fail to convert or whose color fails to parse is printed and skipped, and the
     * rest still load. An empty or null list clears the calendar.
     */
    public void UpdateList(ArrayList<HashMap<String, String>> surgeryList) {

        ArrayList<Event> events = new ArrayList<Event>();

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);

        if (surgeryList != null && surgeryList.size() > 0) {
            for (HashMap<String, String> h : surgeryList) {

                String startDateStr = h.get("StartDate");
                String endDateStr = h.get("EndDate");
                String id = h.get("Id");
                String color = h.get("Color");
                String type = h.get("Type");
                String description = h.get("Description");
                String isAllDayEvent = h.get("IsAllDayEvent");
                String isCancelled = h.get("IsCancelled");
                String subject = "";

                // Cancelled events keep their entry but get a "Cancelled: " prefix on the title,
                // for example "Cancelled: Knee" for subject "Knee".
                if (isCancelled.equals("true")) {
                    subject = "Cancelled: " + h.get("Subject");
                } else {
                    subject = h.get("Subject");
                }

                try {
                    Date startDate = Utils.ConvertJsonDateToDate(startDateStr, true);
                    // Each date goes through the shared Calendar only to get its epoch
                    // milliseconds.
                    calendar.setTime(startDate);
                    long eventStart = calendar.getTimeInMillis();

                    Date endDate = Utils.ConvertJsonDateToDate(endDateStr, true);
                    calendar.setTime(endDate);
                    long eventEnd = calendar.getTimeInMillis();

                    CalendarEventItem event = new CalendarEventItem(subject, eventStart, eventEnd);
                    event.setId(id);
                    event.setType(type);
                    event.setTitle(subject);
                    // parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException otherwise, which the catch below turns into a
                    // skipped event.
                    event.setEventColor(Color.parseColor(color));

                    // Both flags are true only for the exact string "true"; any other value gives
                    // false.
                    event.setIsAllDayCalendarEvent(isAllDayEvent.equals("true") ? true : false);
                    event.setIsCancelled(isCancelled.equals("true") ? true : false);

                    events.add(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Called even when no events were built, so an empty month clears the previous month's
        // events.
        calendarView.getEventAdapter().setEvents(events);
    }

    /**
     * Records this fragment's tag in Globals, then opens the surgery detail screen with the event
     * id as the "Id" extra, but only while the token is still valid.
     */
    private void ShowSurgeryDetails(String id) {

        Globals.getInstance().CurrentFragment = TAG;

        boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());

        if (!tokenHasExpired) {
            Intent in = new Intent(getActivity().getApplicationContext(),
                    SurgeryDetailsActivity.class);
            in.putExtra("Id", id);
            getActivity().startActivity(in);
        }
    }

    /**
     * Same flow as ShowSurgeryDetails, but opens the time-slot detail screen.
     */
    private void ShowTimeSlotDetails(String id) {

        Globals.getInstance().CurrentFragment = TAG;

        boolean tokenHasExpired = Utils.CheckIfTokenHasExpired(getActivity());

        if (!tokenHasExpired) {

            Intent in = new Intent(getActivity().getApplicationContext(),
                    TimeSlotDetailsActivity.class);
            in.putExtra("Id", id);
            getActivity().startActivity(in);
        }
    }

    /**
     * Row adapter for inline events: it reuses convertView or inflates the given layout, then
     * fills start and end times and the title from the event at that position in the list passed
     * to the constructor.
     */
    public class CalendarInlineAdapter extends ArrayAdapter<EventsManager.EventInfo> {

        private List<Event> events;
        private int resource;

        public CalendarInlineAdapter(Context context, int resource, List<Event> data) {
            super(context, resource);

            this.resource = resource;
            events = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            try {

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(this.resource, parent, false);
                }

                CalendarEventItem event = (CalendarEventItem) events.get(position);

                TextView eventStart = (TextView) view.findViewById(R.id.inline_event_start);
                // %tR formats the time as 24-hour hours and minutes, for example 14:05.
                eventStart.setText(String.format("%tR", event.getStartDate()));

                TextView eventEnd = (TextView) view.findViewById(R.id.inline_event_end);
                eventEnd.setText(String.format("%tR", event.getEndDate()));

                TextView title = (TextView) view.findViewById(R.id.inline_event_title);
                title.setText(event.getTitle());

                TextView header = (TextView) view.findViewById(R.id.inline_event_header);
                header.setText("XXX");

            } catch (Exception e) {
                e.printStackTrace();
                view = null;
            }

            return view;
        }
    }

    /**
     * Day cell that, after the default drawing, adds a small filled dot on days that have events
     * and are not selected.
     */
    public class CustomDayCell extends CalendarDayCell {

        private Paint paint;
        private float radius;

        public CustomDayCell(RadCalendarView owner) {
            super(owner);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#723943"));
            paint.setStyle(Paint.Style.FILL);

            // Dot radius of 3dp, converted to pixels.
            this.radius = Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 3);
        }

        @Override
        public void render(Canvas canvas) {
            super.render(canvas);

            if (this.getEvents() != null &&
                    this.getEvents().size() > 0 &&
                    !this.isSelected()) {
                // The dot is centered horizontally, one fifth of the way down the cell; a cell at
                // left 100, width 60, top 200 and height 50 gets its dot at (130, 210).
                canvas.drawCircle(
                        this.getLeft() + this.getWidth() / 2,
                        this.getTop() + this.getHeight() / 5,
                        this.radius,
                        paint);
            }
        }
    }

    /**
     * Calendar adapter that creates CustomDayCell date cells so each day can draw its event dot.
     */
    public class CustomCalendarAdapter extends CalendarAdapter {

        public CustomCalendarAdapter(RadCalendarView owner) {
            super(owner);
        }

        @Override
        public CalendarDayCell getDateCell() {
            CustomDayCell cell = new CustomDayCell(this.owner);
            // Adding the cell to dateCells registers it with the adapter just as a default date
            // cell would be.
            this.dateCells.add(cell);

            return cell;
        }
    }

    /**
     * Event renderer installed on the calendar's event adapter; its renderEvents draws nothing, so
     * no event text or shapes appear inside day cells.
     */
    class CustomEventRenderer extends EventRenderer {

        public CustomEventRenderer(Context context) {
            super(context);
        }

        // OVERRIDE THIS TO AVOID STANDARD RENDERING
        @Override
        public void renderEvents(Canvas canvas, CalendarDayCell cell) {
        }
    }
}
