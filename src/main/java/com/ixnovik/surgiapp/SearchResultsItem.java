/*
 * Holds an id, subject, patient name and date text as plain public strings.
 */
package com.ixnovik.surgiapp;

public class SearchResultsItem {
	public String Id;
	public String Subject;
	public String PatientName;
	public String DateText;
}
