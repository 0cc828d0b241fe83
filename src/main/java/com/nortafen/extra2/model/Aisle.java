/*
 * A named group of printables that sorts case-insensitively by title. Its count is always worked
 * out from the list rather than read from a stored field.
 */
package com.nortafen.extra2.model;

import java.util.ArrayList;

public class Aisle implements Comparable<Aisle>{
	private String strID = null;
	private String strTitle = null;
	private String strCount = null;
	private ArrayList<Printable> printables = new ArrayList<Printable>();
	
	public Aisle(String Title) {
		strTitle = Title;
	}
	public Aisle(String ID, String Title, String Count) {
		strID = ID;
		strTitle = Title;
		strCount = Count;
	}
	public String getID() {
		return strID;
	}
	public void setID(String value) {
		strID = value;
	}
	public String getTitle() {
		return strTitle;
	}
	public void setTitle(String value) {
		strTitle = value;
	}
	public String getCount() {
		// strCount from the constructor is not read here; three printables give "3".
		return String.valueOf(printables.size());
	}
	public ArrayList<Printable> getPrintables() {
		return printables;
	}
	public void setPrintables(ArrayList<Printable> value) {
		// Null becomes an empty list, so getPrintables never returns null; a non-null list is
		// stored as given, not copied.
		if(value == null){
			printables = new ArrayList<Printable>();
		} else {
			printables = value;
		}
	}
	public int compareTo(Aisle another) {
		// A null title on either side makes this throw.
		return strTitle.compareToIgnoreCase(another.getTitle());
	}
}
