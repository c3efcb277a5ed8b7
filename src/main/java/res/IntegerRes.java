package res;

import com.happy2print.premium.R;

/**
 * The app's integers, under the names the Kotlin screens use.
 */
public final class IntegerRes {
	public static final int a = R.integer.settings_columns;
	public static final int galleryListColumns = R.integer.gallery_list_columns;
	public static final int gridSpanCount = R.integer.ph_number_columns;
	public static final int grid_column_count = R.integer.grid_column_count;
	public static final int grid_columns = R.integer.grid_columns;
	public static final int list_columns = R.integer.grid_column_count;
	public static final int scan_grid_columns = R.integer.scan_grid_columns;
	public static final int span_count = R.integer.span_count;
}
