package res;

import com.happy2print.premium.R;

/**
 * The app's layouts, under the names the Kotlin screens use.
 */
public final class LayoutRes {
	public static final int activityGalleryPicker = R.layout.activity_gallery_picker;
	public static final int activityPurchase = R.layout.activity_purchase;
	public static final int activity_bluetooth_printer_picker = R.layout.activity_bluetooth_printer_picker;
	public static final int activity_network_printer_creator = R.layout.activity_network_printer_creator;
	public static final int activity_network_printer_picker = R.layout.activity_network_printer_picker;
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
	public static final int item_usb_printer = R.layout.item_usb_printer;
	public static final int item_windows_shared_printer = R.layout.item_windows_shared_printer;
	public static final int layout_discovered_printer_item = R.layout.item_device_printer;
	public static final int sheetFeatures = R.layout.purchase_sheet_features;
}
