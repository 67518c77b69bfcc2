/*
 * One entry in a filter list: its id, display name and color, the filter category it belongs to,
 * selection flags and a header marker.
 */
package com.ixnovik.surgiapp;

public class FilterItem {
    public String Id;
    public String Name;
    public String Color;
    public Type FilterType;
    public boolean IsSelected;
    public boolean IsAndSelected;
    public boolean IsHeader;

    public enum Type {
        Hospital,
        Surgeon,
        CoSurgeon,
        PA,
        Status,
        Type,
        AndOr
    }
}
