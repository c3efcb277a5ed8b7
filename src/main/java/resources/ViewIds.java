package resources;

import com.happy2print.premium.R;

/**
 * The app's view ids, under the names the calendar picker uses.
 */
public final class ViewIds {
	public static final int calendars_flow = R.id.calendars_flow;
	public static final int content = R.id.content;
	public static final int custom_range = R.id.custom_range;
	public static final int grant_permission = R.id.grant_permission;
	public static final int loading = R.id.loading;
	public static final int next_30_days = R.id.next_30_days;
	public static final int next_30_days_count = R.id.next_30_days_count;
	public static final int next_30_days_dates = R.id.next_30_days_dates;
	public static final int next_7_days = R.id.next_7_days;
	public static final int next_7_days_count = R.id.next_7_days_count;
	public static final int next_7_days_dates = R.id.next_7_days_dates;
	public static final int permission = R.id.permission;
	public static final int progress = R.id.progress;
	public static final int saved_range = R.id.saved_range;
	public static final int saved_range_count = R.id.saved_range_count;
	public static final int saved_range_dates = R.id.saved_range_dates;
	public static final int today = R.id.today;
	public static final int today_count = R.id.today_count;
	public static final int today_date = R.id.today_date;
	public static final int tomorrow = R.id.tomorrow;
	public static final int tomorrow_count = R.id.tomorrow_count;
	public static final int tomorrow_date = R.id.tomorrow_date;
	public static final int toolbar = R.id.toolbar;
}
