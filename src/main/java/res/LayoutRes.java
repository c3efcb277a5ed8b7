package res;

import com.happy2print.premium.R;

/**
 * The app's layouts, under the names the Kotlin screens use.
 */
public final class LayoutRes {
	public static final int K0 = R.layout.settings_k0;
	public static final int L0 = R.layout.settings_list;
	public static final int M0 = R.layout.settings_m0;
	public static final int N0 = R.layout.settings_divider;
	public static final int O0 = R.layout.settings_list;
	public static final int P0 = R.layout.settings_p0;
	public static final int Q0 = R.layout.settings_q0;
	public static final int R0 = R.layout.settings_divider;
	public static final int S0 = R.layout.settings_s0;
	public static final int T0 = R.layout.settings_list;
	public static final int U0 = R.layout.settings_u0;
	public static final int V0 = R.layout.settings_list;
	public static final int W0 = R.layout.settings_w0;
	public static final int X0 = R.layout.settings_list;
	public static final int Y0 = R.layout.settings_y0;
	public static final int Z0 = R.layout.settings_z0;
	public static final int a1 = R.layout.settings_a1;
	public static final int activityGalleryPicker = R.layout.activity_gallery_picker;
	public static final int activityPurchase = R.layout.activity_purchase;
	public static final int activity_bluetooth_printer_picker = R.layout.activity_bluetooth_printer_picker;
	public static final int activity_network_printer_creator = R.layout.activity_network_printer_creator;
	public static final int activity_network_printer_picker = R.layout.activity_network_printer_picker;
	public static final int activity_scan = R.layout.activity_scan;
	public static final int activity_usb_printer_picker = R.layout.activity_usb_printer_picker;
	public static final int activity_wifi_direct_printer_picker = R.layout.activity_wifi_direct_printer_picker;
	public static final int activity_windows_shared_printer_picker = R.layout.activity_windows_shared_printer_picker;
	public static final int dialog_credentials = R.layout.dialog_credentials;
	public static final int dialog_enter_host = R.layout.dialog_enter_host;
	public static final int featureCellFootnoted = R.layout.purchase_feature_cell_footnoted;
	public static final int featureCellIncluded = R.layout.purchase_feature_cell_included;
	public static final int featureCellPartial = R.layout.purchase_feature_cell_partial;
	public static final int featureFootnote = R.layout.purchase_feature_footnote;
	public static final int featureFootnotesHeader = R.layout.purchase_feature_footnotes_header;
	public static final int featureTitle = R.layout.purchase_feature_title;
	public static final int fragmentGalleryAlbums = R.layout.fragment_gallery_list;
	public static final int fragmentGalleryImages = R.layout.fragment_gallery_list;
	public static final int fragment_scan_options = R.layout.fragment_scan_options;
	public static final int itemCheckStore = R.layout.purchase_item_check_store;
	public static final int itemEnterCode = R.layout.purchase_item_enter_code;
	public static final int itemFooter = R.layout.purchase_item_footer;
	public static final int itemGalleryAlbumGrid = R.layout.item_gallery_grid;
	public static final int itemGalleryAlbumList = R.layout.item_gallery_list;
	public static final int itemGalleryImageGrid = R.layout.item_gallery_grid;
	public static final int itemGalleryImageList = R.layout.item_gallery_list;
	public static final int itemHeader = R.layout.purchase_item_header;
	public static final int itemMoreOptions = R.layout.purchase_item_more_options;
	public static final int itemPlan = R.layout.purchase_item_plan;
	public static final int itemPlansError = R.layout.purchase_item_plans_error;
	public static final int itemRevealPlans = R.layout.purchase_item_reveal_plans;
	public static final int itemStoreFooter = R.layout.purchase_item_store_footer;
	public static final int itemStoreHeader = R.layout.purchase_item_store_header;
	public static final int item_bluetooth_printer = R.layout.item_device_printer;
	public static final int item_network_printer = R.layout.item_windows_shared_printer;
	public static final int item_scan_device = R.layout.item_scan_device;
	public static final int item_scan_option_button = R.layout.item_scan_option_button;
	public static final int item_scan_option_group = R.layout.item_scan_option_group;
	public static final int item_scan_option_list = R.layout.item_scan_option_list;
	public static final int item_scan_option_list_value = R.layout.item_scan_option_list_value;
	public static final int item_scan_option_switch = R.layout.item_scan_option_switch;
	public static final int item_scan_option_text = R.layout.item_scan_option_text;
	public static final int item_usb_printer = R.layout.item_usb_printer;
	public static final int item_windows_shared_printer = R.layout.item_windows_shared_printer;
	public static final int layout_discovered_printer_item = R.layout.item_device_printer;
	public static final int oneDrivePicker = R.layout.ph_activity_file_picker;
	public static final int oneDrivePickerItem = R.layout.ph_picker_item_file;
	public static final int sheetFeatures = R.layout.purchase_sheet_features;
}
