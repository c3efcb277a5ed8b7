/*
 * Holds one selectable printer entry: a label, an id returned as the display name, a default flag
 * reported as the selection state, and the DriverMatcher that produced it. Equality and hashing
 * use the label, while ordering uses only the default flag.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.Selectable;
import com.torrofen.printservice.core.backends.DriverMatcher;

public class PrinterInfo2 implements Selectable, Comparable {

	protected String label;
	protected String driverId;
	protected boolean defaultFlag;
	protected DriverMatcher matcher;
	
	public PrinterInfo2(String driverId, String label, boolean defaultFlag, DriverMatcher matcher) {
		this.label = label;
		this.driverId = driverId;
		this.defaultFlag = defaultFlag;
		this.matcher = matcher;
	}
	
	public DriverMatcher getMatcher() {
		return matcher;
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	public String getDisplayName() {
		return driverId;
	}

	@Override
	public boolean isSelected() {
		return defaultFlag;
	}

	@Override
	public int compareTo(Object o) {
		// The cast has no type check, so comparing with anything other than a PrinterInfo2 throws
		// ClassCastException.
		return compareDefault((PrinterInfo2)o);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof PrinterInfo2) {
			// Equality rests on the label alone; driver id, default flag and matcher are ignored.
			return ((PrinterInfo2)o).getLabel().equals(label); 
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals, which compares labels; a null label hashes to 0.
		return label == null ? 0 : label.hashCode();
	}

    /**
     * Orders by default flag alone: a default entry compares greater than a non-default one, so an
     * ascending sort puts defaults last, and two defaults or two non-defaults compare equal.
     */
    public int compareDefault(PrinterInfo2 o) {
        if (defaultFlag) {
            if (o.defaultFlag) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            if (o.defaultFlag) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }
    
}
