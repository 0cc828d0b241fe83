/*
 * Holds one deal's values exactly as they arrive as strings, including IDs, URLs, text, expiry
 * date and thumbs-up, with nothing parsed. It also carries public flags, a key, a count and an
 * aisle reference that other code reads and writes directly, plus a private image-status flag.
 */
package com.nortafen.extra2.model;

public class Deal{
	private String strProviderIcon = null;
	private String strLandingPage = null;
	private String strDealUrl = null;
	private String strThumbUrl = null;
	private String strExpDate = null;
	private String strCompUrl = null;
	private String strDealID = null;
	private String strDescription = null;
	private String strHeadLine = null;
	private String strProviderDealID = null;
	private String strProviderID = null;
	private String strThumbUp = null;
	private String strImageUrl = null;
	
	/**
	 * Set only by the full constructor, and nothing shown reads it.
	 */
	private String strFBObjectID = null;
	
	/**
	 * Starts false and changes only through setImageStatus.
	 */
	private boolean imgStatus = false;
	
	/**
	 * These public flags and strings are written directly by other code; the constructors here
	 * never set them.
	 */
	public boolean bIsFooter = false;
	public boolean bIsHeader = false;
	public boolean bIsEmpty = false;
	public String strKey = null;
	public String strCount = null;
	
	/**
	 * Stays null unless other code assigns it.
	 */
	public Aisle aisle = null;
	
	/**
	 * Leaves every string null and every flag false.
	 */
	public Deal(){}
	/**
	 * All fourteen arguments are positional strings whose order differs from the field order, so
	 * swapping two compiles without complaint. ExpDate and ThumbUp are kept as text.
	 */
	public Deal(String DealID, String LandingPage, String DealUrl, String ProviderID, String ProviderIcon, String ProviderDealID, String ThumbUrl,
			String HeadLine, String Description, String FBObjectID, String CompUrl, String ExpDate, String ThumbUp, String ImageUrl){
		strDealID = DealID;
		strLandingPage = LandingPage;
		strDealUrl = DealUrl;
		strProviderID = ProviderID;
		strProviderIcon = ProviderIcon;
		strProviderDealID = ProviderDealID;
		strThumbUrl = ThumbUrl;
		strHeadLine = HeadLine;
		strDescription = Description;
		strFBObjectID = FBObjectID; 
		strCompUrl = CompUrl;
		strExpDate = ExpDate;
		strThumbUp = ThumbUp;
		strImageUrl = ImageUrl;
	}
	public String getProviderIcon() {
		return strProviderIcon;
	}
	public void setProviderIcon(String value) {
		strProviderIcon = value;
	}
	public String getLandingPage() {
		return strLandingPage;
	}
	public void setLandingPage(String value) {
		strLandingPage = value;
	}
	public String getDealUrl() {
		return strDealUrl;
	}
	public void setDealUrl(String value) {
		strDealUrl = value;
	}
	public String getThumbUrl() {
		return strThumbUrl;
	}
	public void setThumbUrl(String value) {
		strThumbUrl = value;
	}
	public String getExpDate() {
		return strExpDate;
	}
	public void setExpDate(String value) {
		strExpDate = value;
	}
	public String getCompUrl() {
		return strCompUrl;
	}
	public void setCompUrl(String value) {
		strCompUrl = value;
	}
	public String getDealID() {
		return strDealID;
	}
	public void setDealID(String value) {
		strDealID = value;
	}
	public String getDescription() {
		return strDescription;
	}
	public void setDescription(String value) {
		strDescription = value;
	}
	public String getHeadLine() {
		return strHeadLine;
	}
	public void setHeadLine(String value) {
		strHeadLine = value;
	}
	public String getProviderDealID() {
		return strProviderDealID;
	}
	public void setProviderDealID(String value) {
		strProviderDealID = value;
	}
	public String getProviderID() {
		return strProviderID;
	}
	public void setProviderID(String value) {
		strProviderID = value;
	}
	public String getThumbUp() {
		return strThumbUp;
	}
	public void setThumbUp(String value) {
		strThumbUp = value;
	}
	/**
	 * Read-only after construction, since no setter exists for it.
	 */
	public String getImageUrl() {
		return strImageUrl;
	}
	public boolean getImageStatus() {
		return imgStatus;
	}
	public void setImageStatus(boolean status) {
		imgStatus = status;
	}
}
