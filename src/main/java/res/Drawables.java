package res;

import com.happy2print.premium.R;

/**
 * The icons, under the names the Gmail picker uses.
 */
public final class Drawables {
	public static final int icDocument = R.drawable.ic_file_word;
	public static final int icFile = R.drawable.ic_file;
	public static final int icHtml = R.drawable.ic_file_html;
	public static final int icImage = R.drawable.ic_file_image;
	public static final int icPdf = R.drawable.ic_file_pdf;
	public static final int icPresentation = R.drawable.ic_file_powerpoint;
	public static final int icSpreadsheet = R.drawable.ic_file_excel;
	public static final int icText = R.drawable.ic_file_text;

	private Drawables() {
	}
}
