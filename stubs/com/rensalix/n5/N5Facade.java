// Stand-in for the N5 terminal's printer service client, which no registry serves: whether
// the N5 printer service can take work.
package com.rensalix.n5;

public final class N5Facade {

	public static boolean isReady() {
		return N5Registry.getServiceConnection().isBound();
	}
}
