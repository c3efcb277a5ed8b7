/*
 * Declares a printer's identity, profiles, option groups and values, printable area and size
 * settings, and its printing calls. print takes a named vector of page renderers and a job id and
 * reports through a PrintProgressListener, while checkPrintJob reports on a job id through a
 * PrintCallback.
 */
package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

public interface Printer2 {
	
	public void setContextType(ContextType contextType);

	public String getId();

	/**
	 * What the options screen shows as the printer's driver.
	 */
	public String getSpotId();

	public String getName();

	public String getDescription();

	public String getModel();
	
	public List<Profile> getProfiles();

	public String getAddress();

	public PrintableArea getPrintableArea();

	public List<Group> getGroups();

	public List<Option> getOptions();
	
	public List<OptionValue> getOptionValues(Option option);
	
	public boolean setOption(Option option, OptionValue optionValue) throws Exception;
	
	public OptionValue getOptionValue(Option option);
	
	public void setProfile(String profileId);
	
	public void setSize(int width, int height);
	
	public void checkPrintJob(int printJobId, PrintCallback callback);

	int getType();
	
	public void print(String name, Vector<PageRenderer> jobDocuments, int jobId, PrintProgressListener printProgressListener);


}
