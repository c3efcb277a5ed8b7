/*
 * Configures AssetDriverProvider with the name "drv_escpr"; all behaviour is inherited.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

public class EscprDriverProvider extends AssetDriverProvider {

	public EscprDriverProvider(Context context) {
		super(context, "drv_escpr");
	}

}
