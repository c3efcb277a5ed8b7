package resources;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the calendar picker uses.
 */
public final class StringRes {
	public static final int events_count = R.string.events_count;
}
