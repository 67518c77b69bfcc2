/*
 * Holds one agenda event's details and orders events by start date, so sorting them puts the
 * earliest start first.
 */
package com.ixnovik.surgiapp;

import java.util.Date;

public class AgendaEvent implements Comparable<AgendaEvent> {
    public String Id;
    public String Subject;
    public String PatientName;
    public String CoSurgeon;
    public Date StartDate;
    public Date EndDate;
    public boolean IsAllDayEvent;
    public String Surgeon;
    public String Hospital;
    public String Color;
    public boolean IsCancelled;
    public String Type;

    /**
     * Compares StartDate alone, so events starting at the same moment compare as equal; both
     * StartDates must be set.
     */
    @Override
    public int compareTo(AgendaEvent o) {
        return this.StartDate.compareTo(o.StartDate);
    }
}
