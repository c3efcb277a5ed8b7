package resources;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the calendar picker and the preview screens use.
 */
public final class StringRes {
	public static final int events_count = R.string.events_count;
	public static final int LOADING = R.string.label_loading;
	public static final int TITLE_PREVIEW = R.string.label_preview;
	public static final int LABEL_DEFAULT_PRINTER = R.string.label_default_printer;
	public static final int LABEL_PAPER_SIZE = R.string.parameter_paper;
}
