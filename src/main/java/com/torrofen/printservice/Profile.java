/*
 * A serializable print profile that takes its name, type, price, printer id and option list from
 * the constructor. The id, currency, spot id, DPI and paper data are set afterwards through
 * setters.
 */
package com.torrofen.printservice;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {

	/**
	 * Fields that the constructor does not set stay 0 or null until their setters run.
	 */
	private int id;
	private int type;
	private String priceCurrency;
	private String price;
	private String spotId;
	private String printerId;
	private String name;
	private String dataPaper;
	private String dataDpi;
	private List<Option> printerOptions;
	
	public Profile(String name, int type, String price, String printerId, List<Option> printerOptions) {
		this.printerId = printerId;
		this.name = name;
		this.type = type;
		this.price = price;
		this.printerOptions = printerOptions;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getType() {
		return type;
	}

	public String getPrinterId() {
		return printerId;
	}

	public String getName() {
		return name;
	}

	public List<Option> getPrinterOptions() {
		return printerOptions;
	}

	public String getPrice() {
		return price;
	}
	
	public String getPriceCurrency() {
		return priceCurrency;
	}
	
	public void setPriceCurrency(String currency) {
		this.priceCurrency = currency;
	}
	
	public String getSpotId() {
		return spotId;
	}
	
	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}

	public String getDataDpi() {
		return dataDpi;
	}
	
	public void setDataDpi(String dataDpi) {
		this.dataDpi = dataDpi;
	}

	/**
	 * Parses the stored text into a new JSONObject on each call. Returns null when no text is set,
	 * or when parsing fails, after printing the stack trace.
	 */
	public JSONObject getDataPaper() {
		if (dataPaper == null) {
			return null;
		}
		try {
			return new JSONObject(dataPaper);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Stores the text as given; it is parsed only in getDataPaper, so invalid JSON shows up there
	 * as null.
	 */
	public void setDataPaper(String basePaper) {
		this.dataPaper = basePaper;
	}
	
	
}
