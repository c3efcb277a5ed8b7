package com.rensalix.printer;

import com.rensalix.n5.client.N5State;

/**
 * This class provides information about available physical printer ports.
 */
public class PrinterPort {
	
	/**
	 * Finds the first printer port in the list returned by microcontrollerIds.
	 * @return Returns the id or "" if not found.
	 */
	public final static String findPtrPort()
	{
		// Get a list of all connected microcontroller ids
		String[] ids = N5State.getMicrocontrollerIds();
		if (ids == null)
			return "";
		
		// Search all ids for one containing "PTR"
		for (String id : ids)
		{
			if (id.contains("PTR"))
				return id;
		}

		return "";
	}
 
}
