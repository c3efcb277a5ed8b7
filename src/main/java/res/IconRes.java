package res;

import com.happy2print.premium.R;

/**
 * The app's drawables, under the names the Kotlin screens use.
 */
public final class IconRes {
	public static final int M = R.drawable.icon_settings_advanced;
	public static final int T = R.drawable.icon_printer2;
	public static final int arrowBack = R.drawable.ic_arrow_back;
	public static final int back = R.drawable.icon_up;
	public static final int file = R.drawable.icon_file_unknown;
	public static final int fileDocument = R.drawable.icon_file_word;
	public static final int fileHtml = R.drawable.icon_files;
	public static final int fileImage = R.drawable.icon_file_image;
	public static final int filePdf = R.drawable.icon_file_pdf;
	public static final int filePresentation = R.drawable.icon_file_ppt;
	public static final int fileSheet = R.drawable.icon_file_excel;
	public static final int fileText = R.drawable.icon_file_txt;
	public static final int folder = R.drawable.icon_folder;
	public static final int folderUp = R.drawable.ic_arrow_back;
	public static final int host = R.drawable.ic_ab_business;
	public static final int ic_collapse = R.drawable.ic_collapse;
	public static final int ic_expand = R.drawable.ic_expand;
	public static final int ic_host = R.drawable.icon_smb;
	public static final int ic_printer = R.drawable.icon_printer2_smb;
	public static final int ic_up = R.drawable.icon_up;
	public static final int imageError = R.drawable.ic_error;
	public static final int imagePlaceholder = R.drawable.ic_image;
	public static final int l = R.drawable.icon_settings_menu;
	public static final int m = R.drawable.icon_settings_printer;
	public static final int printer = R.drawable.icon_printer2_business;
	public static final int t = R.drawable.icon_settings_dialogs;
	public static final int y = R.drawable.icon_settings_libs;
}
