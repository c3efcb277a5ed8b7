package resources;

import com.happy2print.premium.R;

/**
 * The app's layouts, under the names the calendar picker uses.
 */
public final class LayoutRes {
	public static final int activity_calendar_picker = R.layout.activity_calendar_picker;
	public static final int calendar_chip = R.layout.calendar_chip;
}
