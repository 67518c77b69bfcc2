/*
 * Plain public-field holder: procedure id, CPT code, name, notes, two flags, two counts.
 */
package com.ixnovik.surgiapp;

public class EventProcedureItem {
    public String Id;
    public String CPT;
    public String Name;
    public String Notes;
    public boolean CreatedByMe;
    public boolean ReadOnly;
    public int Count;
    public int Performed;

}
