/*
 * Init must run before the dialog is shown, because onCreateDialog and onDateSet both read the
 * source and start date from the arguments it writes. The dialog opens on the start date.
 * onDateSet rebuilds that date with the chosen day and passes it, with the source, to the hosting
 * activity, which must implement DatePickerDialogListener.
 */
package com.ixnovik.surgiapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog opened by a page of MainActivity. Init tells it which control asked and the
 * date to start at; the chosen date goes back to the hosting activity's
 * DatePickerDialogListener together with that source, and the activity routes it to the page.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_SOURCE = "source";
    private static final String ARG_DATE = "date";

    /**
     * Kept in the fragment's arguments, so they survive the dialog being created again.
     */
    public void Init(DatePickerSource source, Date date) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCE, source);
        args.putLong(ARG_DATE, date.getTime());
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = getStartCalendar();
        // Calendar's month is zero-based, as DatePickerDialog expects, so no conversion is needed
        // in either direction.
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The chosen day keeps the time of day of the start date, so a search end picked on the
     * start's day is not before the start.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = getStartCalendar();
        // For example, a start of 05/10 at 14:30 with 05/12 picked gives 05/12 at 14:30.
        c.set(year, month, dayOfMonth);
        // The source read back tells the activity which control the date is for. The cast below
        // needs the hosting activity to implement DatePickerDialogListener, or it throws
        // ClassCastException.
        DatePickerSource source = (DatePickerSource) getArguments().getSerializable(ARG_SOURCE);
        ((DatePickerDialogListener) getActivity()).onFinishDatePickerDialog(c.getTime(), source);
    }

    private Calendar getStartCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getArguments().getLong(ARG_DATE));
        return c;
    }

    /**
     * The control that opened the picker.
     */
    public enum DatePickerSource {
        AgendaView,
        SearchStart,
        SearchEnd,
        DailyView
    }

    /**
     * Implemented by the activity that hosts the pages.
     */
    public interface DatePickerDialogListener {
        void onFinishDatePickerDialog(Date date, DatePickerSource source);
    }
}
