package res;

import com.happy2print.premium.R;

/**
 * The numbers, under the names the Gmail picker uses.
 */
public final class Integers {
	public static final int gridColumns = R.integer.grid_span;

	private Integers() {
	}
}
