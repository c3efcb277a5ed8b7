// Stand-in for the Android Messaging app's layout manager (com.android.mms.layout), which no
// registry serves: set up once with the application context before slideshows are built.
package com.android.mms.layout;

import android.content.Context;

public class LayoutManager {

	private static LayoutManager instance;

	private final Context context;

	private LayoutManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new LayoutManager(context.getApplicationContext());
		}
	}
}
