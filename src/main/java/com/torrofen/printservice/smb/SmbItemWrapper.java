/*
 * Adapts an SmbItem to Spot: the id is the item's type string, the name its name and the address
 * its URI.
 */
package com.torrofen.printservice.smb;

import com.torrofen.printservice.Spot;
import com.torrofen.smbv2client.SmbItem;

public class SmbItemWrapper implements Spot {

	private SmbItem item;
	
	public SmbItemWrapper(SmbItem item) {
		this.item = item;
	}
	
	@Override
	public String getId() {
		return item.getType();
	}

	@Override
	public String getName() {
		return item.getName();
	}

	@Override
	public String getAddress() {
		return item.getUri();
	}
	
	public SmbItem getSmbItem() {
		return item;
	}

}
