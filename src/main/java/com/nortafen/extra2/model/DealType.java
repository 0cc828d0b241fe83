/*
 * A pair of ID and type name with public flags for checked, header and first state; bFirst starts
 * true while the others start false.
 */
package com.nortafen.extra2.model;

public class DealType{
	private String strID = null;
	private String strType = null;
	public boolean bChecked = false;
	public boolean bFirst = true;
	public boolean bHeader = false;
	public DealType(){
		
	}
	public DealType(String ID, String Type){
		strID = ID;
		strType = Type;
	}
	public String getID() {
		return strID;
	}
	public void setID(String value) {
		strID = value;
	}
	public String getType() {
		return strType;
	}
	public void setType(String value) {
		strType = value;
	}
}
