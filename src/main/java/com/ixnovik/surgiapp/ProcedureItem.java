/*
 * Holds a procedure's id and name plus a flag for whether it is selected.
 */
package com.ixnovik.surgiapp;

public class ProcedureItem {
	public String Id;
	public String Name;
	public boolean IsSelected;
}
