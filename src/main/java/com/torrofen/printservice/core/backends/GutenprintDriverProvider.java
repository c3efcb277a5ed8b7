package com.torrofen.printservice.core.backends;

import android.content.Context;

/**
 * GutenprintDriverProvider is a {@link DriverMatcher} that reads its data
 * from the asset file printservice/drv_gutenprint.dat.
 *
 */
public class GutenprintDriverProvider extends AssetDriverProvider {

	/**
	 * All matching logic is inherited; only the asset name is set here.
	 */
	public GutenprintDriverProvider(Context context) {
		super(context, "drv_gutenprint");
	}

}
