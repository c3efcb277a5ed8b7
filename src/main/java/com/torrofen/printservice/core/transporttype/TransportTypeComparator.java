/*
 * Orders transport types by a fixed protocol rank and places every IPv6 entry after every IPv4
 * entry.
 */
package com.torrofen.printservice.core.transporttype;

import java.util.Comparator;

public class TransportTypeComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareTypes((TransportType) lhs, (TransportType) rhs);
	}

	public int compareTypes(TransportType lhs, TransportType rhs) {
		return rank(lhs) - rank(rhs);
	}

	private int rank(TransportType item) {
		int score = 0;
		if (item.isIPv6()) {
			// The offset of 6 exceeds the largest protocol rank of 5, so for example IPv4 TPL (5)
			// still sorts before IPv6 BJNP (6).
			score += 6;
		}
		if (item instanceof TransportTypeBJNP) {
			return score;
		} else if (item instanceof TransportTypeRAW) {
			// The pre-increment yields score + 1, for example 7 for an IPv6 RAW entry.
			return ++score;
		} else if (item instanceof TransportTypeLPD) {
			return score + 2;
		} else if (item instanceof TransportTypeIPP) {
			return score + 3;
		} else if (item instanceof TransportTypeWRPT) {
			return score + 4;
		} else if (item instanceof TransportTypeTPL) {
			return score + 5;
		} else {
			return score;
		}
	}

}
