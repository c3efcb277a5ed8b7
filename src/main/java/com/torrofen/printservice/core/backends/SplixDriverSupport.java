/*
 * An AssetDriverProvider fixed to the name drv_splix, with no behavior of its own.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

public class SplixDriverSupport extends AssetDriverProvider {

	public SplixDriverSupport(Context context) {
		super(context, "drv_splix");
	}

}
