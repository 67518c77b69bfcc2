/*
 * Plain data for one agenda list row, with flags marking headers, surgeries and cancellations.
 */
package com.ixnovik.surgiapp;

public class AgendaItem {

    public String Id;
    public String Subject;
    public String Color;
    public boolean IsCancelled;
    public boolean IsHeader;
    public boolean IsSurgery;
    public String DateText;
}
