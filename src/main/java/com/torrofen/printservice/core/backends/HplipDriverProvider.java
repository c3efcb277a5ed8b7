/*
 * Configures AssetDriverProvider with the name "drv_hplip"; all behaviour is inherited.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

public class HplipDriverProvider extends AssetDriverProvider {

	public HplipDriverProvider(Context context) {
		super(context, "drv_hplip");
	}

}
