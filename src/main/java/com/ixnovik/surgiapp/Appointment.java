/*
 * Holds an appointment's id, subject, start and end dates and color. Its methods read the hour and
 * minute of the start or end, each in the device's default time zone.
 */
package com.ixnovik.surgiapp;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Appointment {

    public Appointment(String id, String subject, Date startDate, Date endDate, String color) {
        Id = id;
        Subject = subject;
        StartDate = startDate;
        EndDate = endDate;
        Color = color;
    }

    public String Id;
    public String Subject;
    public Date StartDate;
    public Date EndDate;
    public String Color;

    /**
     * For example, a StartDate at 14:30 local time gives 14 here and 30 from GetStartMinute; the
     * same instant can give a different hour under another default time zone.
     */
    public int GetStartHour(){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(StartDate);
        // Hour in 24-hour format
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int GetStartMinute(){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(StartDate);
        return cal.get(Calendar.MINUTE);
    }

    public int GetEndHour(){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(EndDate);
        // Hour in 24-hour format
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int GetEndMinute(){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(EndDate);
        return cal.get(Calendar.MINUTE);
    }
}
