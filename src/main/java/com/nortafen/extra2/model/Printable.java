/*
 * Holds one coupon's values as raw strings: IDs, retailer and provider names, dates, value, URLs,
 * terms, type, aisle name and a multi-print marker. Nothing is parsed or checked, so dates and the
 * value stay text. A public checked flag records selection state. Store.getAisles groups
 * printables by their aisle name string.
 */
package com.nortafen.extra2.model;

public class Printable{
	private String strCouponID = null;
	private String strRetailerName = null;
	private String strStartDate = null;
	private String strEndDate = null;
	private String strName = null;
	private String strValue = null;
	private String strCouponUrl = null;
	private String strDescription = null;
	private String strThumbUrl = null;
	private String strType = null;
	private String strTerms = null;
	private String strProviderCouponID = null;
	private String strProviderName = null;
	private String strAisleName = null;
	private String strMultiPrint = null;
	
	/**
	 * Starts false and is read and written directly by other code.
	 */
	public boolean bChecked = false;
	
	/**
	 * Takes fifteen positional strings, so arguments must follow this order exactly. Nulls are
	 * stored as given, and there is no constructor without arguments.
	 */
	public Printable(String CouponID, String RetailerName,  String StartDate, String EndDate, String Name, String Value, String CouponUrl, 
			String Description, String ThumbUrl, String Type, String Terms, String ProviderCouponID,String ProviderName, String AisleName, String MultiPrint){
		strCouponID = CouponID;
		strRetailerName = RetailerName;
		strStartDate = StartDate;
		strEndDate = EndDate;
		strName = Name;
		strValue = Value;
		strCouponUrl = CouponUrl;
		strDescription = Description;
		strThumbUrl = ThumbUrl;
		strType = Type;
		strTerms = Terms;
		strProviderCouponID = ProviderCouponID;
		strProviderName = ProviderName;
		strAisleName = AisleName;
		strMultiPrint = MultiPrint;
	}
	public String getCouponID() {
		return strCouponID;
	}
	public void setCouponID(String value) {
		strCouponID = value;
	}
	public String getRetailerName() {
		return strRetailerName;
	}
	public void setRetailerName(String value) {
		strRetailerName = value;
	}
	public String getStartDate() {
		return strStartDate;
	}
	public void setStartDate(String value) {
		strStartDate = value;
	}
	public String getEndDate() {
		return strEndDate;
	}
	public void setEndDate(String value) {
		strEndDate = value;
	}
	public String getName() {
		return strName;
	}
	public void setName(String value) {
		strName = value;
	}
	public String getValue() {
		return strValue;
	}
	public void setValue(String value) {
		strValue = value;
	}
	public String getCouponUrl() {
		return strCouponUrl;
	}
	public void setCouponUrl(String value) {
		strCouponUrl = value;
	}
	public String getDescription() {
		return strDescription;
	}
	public void setDescription(String value) {
		strDescription = value;
	}
	public String getThumbUrl() {
		return strThumbUrl;
	}
	public void setThumbUrl(String value) {
		strThumbUrl = value;
	}
	public String getType() {
		return strType;
	}
	public void setType(String value) {
		strType = value;
	}
	public String getTerms() {
		return strTerms;
	}
	public void setTerms(String value) {
		strTerms = value;
	}
	public String getProviderCouponID() {
		return strProviderCouponID;
	}
	public void setProviderCouponID(String value) {
		strProviderCouponID = value;
	}
	public String getProviderName() {
		return strProviderName;
	}
	public void setProviderName(String value) {
		strProviderName = value;
	}
	/**
	 * Used as the map key when Store.getAisles groups printables, so two names that differ only in
	 * case make separate groups.
	 */
	public String getAisleName() {
		return strAisleName;
	}
	public void setAisleName(String value) {
		strAisleName = value;
	}
	/**
	 * Kept as a string, not a boolean.
	 */
	public String getMultiPrint() {
		return strMultiPrint;
	}
	public void setMultiPrint(String value) {
		strMultiPrint = value;
	}
}
