/*
 * Describes a printer by address, model, display name and an index into the parallel TYPE_NAMES
 * and TYPE_ICONS tables, and lets that record travel through Parcels. It implements Printer2, but
 * the job, option, profile and area methods return null or false or do nothing, so only the
 * identity getters and setName carry data. Parceling packs the four fields into one string array,
 * sending the type index as text and parsing it back on the other side.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintableArea;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Profile;
import com.happy2print.premium.R;

import java.util.List;
import java.util.Vector;

public class PrinterEntry implements Parcelable, Printer2 {

	/**
	 * Indexed by typeIndex; position i here matches position i in TYPE_ICONS, so both arrays must
	 * keep the same order and the same length of nine.
	 */
	public final static String[] TYPE_NAMES = new String[] {
		"wifi",
		"bluetooth",
		"remote",
		"cloud",
		"usb",
		"PHClient",
		"business",
		"wifidirect",
		"spot"
	};

	public final static int[] TYPE_ICONS = new int[] {
			R.drawable.icon_printer2_wf,
			R.drawable.icon_printer2_bt,
			R.drawable.icon_printer2,
			R.drawable.icon_printer2,
			R.drawable.icon_printer2_usb,
			R.drawable.icon_printer2_ph,
			R.drawable.icon_printer2_business,
			R.drawable.icon_printer2_wf,
			R.drawable.icon_printer2_nearby
	};

	/**
	 * Parcelable.Creator that instantiates PrinterEntries objects 
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PrinterEntry>() {
		public PrinterEntry createFromParcel(Parcel in) {
			return new PrinterEntry(in);
		}
		
		public PrinterEntry[] newArray(int size) {
			return new PrinterEntry[size];
		}
	};
	
	public String friendlyName;
	public String address;
	public String model;
	/**
	 * Index into TYPE_NAMES and TYPE_ICONS, valid from 0 to 8.
	 */
	public int typeIndex;
	

	@Override
	public void setSize(int width, int height) {
	}

	
	@Override
	public void checkPrintJob(int key, PrintCallback callback) {
		
	}

	@Override
	public void setContextType(ContextType context) {
		
	}
	
	@Override
	public void print(String jobId, Vector<PageRenderer> pages, int copies, PrintProgressListener listener) {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Model and friendly name start null; setName supplies the name later.
	 */
	public PrinterEntry(String address, int type) {
		this.address = address;
		this.model = null;
		this.typeIndex = type;
		this.friendlyName = null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is address, model, type, name; the Parcel constructor reads positions 0 to 3 in
		// that order, so both must change together.
		dest.writeStringArray(new String[] { address, model, Integer.toString(typeIndex), friendlyName });
	}

	public PrinterEntry(Parcel in) {
		// Sized 4 to match the array written by writeToParcel; readStringArray fills a supplied
		// array, so its length must match what was written.
		String[] st = new String[4];
		in.readStringArray(st);
		this.address = st[0];
		this.model = st[1];
		// Turns the string written by writeToParcel back into the type index.
		this.typeIndex = PrintUtils.parseIntOrZero(st[2]);
		this.friendlyName = st[3];
	}


	@Override
	public String getId() {
		return null;
	}

	
	public String getSpotId() {
		return null;
	}
	
	
	@Override
	public int getType() {
		return typeIndex;
	}


	@Override
	public String getAddress() {
		return model;
	}


	@Override
	public String getModel() {
		return address;
	}


	@Override
	public String getDescription() {
		return friendlyName;
	}


	public void setName(String name) {
		this.friendlyName = name;
	}


	@Override
	public String getName() {
		return friendlyName;
	}


	@Override
	public PrintableArea getPrintableArea() {
		return null;
	}


	@Override
	public List<Profile> getProfiles() {
		return null;
	}

	@Override
	public void setProfile(String profileId) {
	}

	@Override
	public List<Group> getGroups() {
		return null;
	}


	@Override
	public List<Option> getOptions() {
		return null;
	}


	@Override
	public List<OptionValue> getOptionValues(Option option) {
		return null;
	}


	@Override
	public boolean setOption(Option option, OptionValue value) throws Exception {
		return false;
	}


	@Override
	public OptionValue getOptionValue(Option option) {
		return null;
	}

}
