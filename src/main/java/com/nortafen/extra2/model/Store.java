/*
 * Holds one store location's address, contact, coordinate and category strings, its deal list and
 * the ids of its printables. getAisles turns those ids into Aisles by looking each one up in the
 * DealsManager singleton, grouping them by aisle name and sorting them by title. The result is
 * cached in aisles until setPrintableIds replaces the ids. Public flags, key, favourite and icon
 * fields are read and written directly by other code.
 */
package com.nortafen.extra2.model;

import com.nortafen.extra2.common.DealsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Store{
	private String strChainID = null;
	private String strCategory = null; 
	private String strAddr = null;
	private String strCity = null;
	private String strCompName = null;
	private String strCompUrl = null;
	private String strLatitude = null;
	private String strLongitude = null;
	private String strState = null;
	private String strZip = null;
	private String strPhone = null;
	public String strFavorite = null;
	public String strIconUrl = null;
	/**
	 * The two lists are stored by reference and may be null; aisles is a cache built from
	 * printableIds.
	 */
	private ArrayList<Deal> deals = null;
	private ArrayList<String> printableIds = null;
	private ArrayList<Aisle> aisles = null;
	
	public boolean bIsFooter = false;
	public boolean bIsHeader = false;
	public boolean bIsEmpty = false;
	public String strKey = null;
	
	public Store(){
		
	}
	/**
	 * aisles is left null here, so the first getAisles call builds it.
	 */
	public Store(String Category, String ChainID, String Addr, String City, String CompName, String CompUrl,
			String Latitude, String Longitude, String State, String Zip, String Phone, String IconUrl, String IsFavorite,
				ArrayList<Deal> Deals, ArrayList<String> PrintableIDs){
		strCategory = Category;
		strChainID = ChainID;
		strAddr = Addr;
		strCity = City;
		strCompName = CompName;
		strCompUrl = CompUrl;
		strLatitude = Latitude;
		strLongitude = Longitude;
		strState = State;
		strZip = Zip;
		strPhone = Phone;
		strIconUrl = IconUrl;
		strFavorite = IsFavorite;
		deals = Deals;
		printableIds = PrintableIDs;
	}
	public String getChainID() {
		return strChainID;
	}
	public String getIconUrl() {
		return strIconUrl;
	}
	public void setChainID(String value) {
		strChainID = value;
	}
	public String getAddr() {
		return strAddr;
	}
	public void setAddr(String value) {
		strAddr = value;
	}
	public String getCity() {
		return strCity;
	}
	public void setCity(String value) {
		strCity = value;
	}
	public String getCompName() {
		return strCompName;
	}
	public void setCompName(String value) {
		strCompName = value;
	}
	public String getCompUrl() {
		return strCompUrl;
	}
	public String getLatitude() {
		return strLatitude;
	}
	public void setLatitude(String value) {
		strLatitude = value;
	}
	public String getLongitude() {
		return strLongitude;
	}
	public void setLongitude(String value) {
		strLongitude = value;
	}
	public String getState() {
		return strState;
	}
	public void setState(String value) {
		strState = value;
	}
	public String getZip() {
		return strZip;
	}
	public void setZip(String value) {
		strZip = value;
	}
	public String getPhone() {
		return strPhone;
	}
	public void setPhone(String value) {
		strPhone = value;
	}
	/**
	 * Returns the stored list, which may be null.
	 */
	public ArrayList<Deal> getDeal() {
		return deals;
	}
	public void setDeals(ArrayList<Deal> value) {
		deals = value;
	}
	public String getFavorite() {
		return strFavorite;
	}
	public void setFavorite(String value) {
		strFavorite = value;
	}
	public ArrayList<String> getPrintableIds() {
		return printableIds;
	}
	public void setPrintableIds(ArrayList<String> value) {
		printableIds = value;
		// getAisles groups the new ids afresh.
		aisles = null;
	}
	// Lazily groups the store's printables by aisle name, sorted by title
	public ArrayList<Aisle> getAisles() {
		HashMap<String, ArrayList<Printable>> map = new HashMap<String, ArrayList<Printable>>();
		// Once built, the cached list is returned even if DealsManager's data changes; when
		// printableIds is null, aisles stays null and null is returned.
		if(aisles == null){
			if(printableIds != null){
				for (String key : printableIds) {
					// Ids with no matching printable are skipped, and a repeated id adds the same
					// printable twice.
					Printable p = DealsManager.getInstance().getPrintable(key);
					if(p != null){
						String aisleName = p.getAisleName();
						ArrayList<Printable> pArr = map.get(aisleName);
						if(pArr == null){
							pArr = new ArrayList<Printable>();
							map.put(aisleName, pArr);
						}
						pArr.add(p);
					}
				}
				// Example: ids whose aisle names are "Dairy", "bakery" and "Dairy" give two
				// Aisles, "bakery" with 1 and "Dairy" with 2.
				aisles = new ArrayList<Aisle>();
				// HashMap key order is arbitrary, so the sort below fixes the order by title.
				for (String key : map.keySet()) {
					Aisle a = new Aisle(key);
					a.setPrintables(map.get(key));
					aisles.add(a);
				}
				Collections.sort(aisles);
			}
		}
		return aisles;
	}
	public String getCategory() {
		return strCategory;
	}
	public void setCategory(String value) {
		strCategory = value;
	}
	/**
	 * Returns the same value as getIconUrl.
	 */
	public String getChainImage(){
		return strIconUrl;
	}
}
