/*
 * A pair of SIC code and name, kept as plain strings, with public checked and header flags that
 * both start false.
 */
package com.nortafen.extra2.model;

public class PlaceType{
	private String strSicCode = null;
	private String strName = null;
	public boolean bChecked = false;
	public boolean bHeader = false;
	public PlaceType(){
		
	}
	public PlaceType(String SicCode, String Name){
		strSicCode = SicCode;
		strName = Name;
	}
	public String getSicCode() {
		return strSicCode;
	}
	public void setSicCode(String value) {
		strSicCode = value;
	}
	public String getName() {
		return strName;
	}
	public void setName(String value) {
		strName = value;
	}

}
