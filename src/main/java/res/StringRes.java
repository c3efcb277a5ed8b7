package res;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the Kotlin screens use.
 */
public final class StringRes {
	public static final int back = R.string.strings_back;
	public static final int backToAlbums = R.string.back_to_albums;
	public static final int cancel = R.string.cancel;
	public static final int credentials_title = R.string.smb_credentials_title;
	public static final int detail_placeholder = R.string.smb_detail_placeholder;
	public static final int empty_host_printers = R.string.shared_printers_host_none;
	public static final int empty_printers = R.string.shared_printers_none;
	public static final int enter_host = R.string.smb_enter_host;
	public static final int failed_host_printers = R.string.shared_printers_host_failed;
	public static final int failed_printers = R.string.shared_printers_failed;
	public static final int featureEighth = R.string.purchase_feature_eighth;
	public static final int featureFifth = R.string.purchase_feature_fifth;
	public static final int featureFirst = R.string.purchase_feature_first;
	public static final int featureFourth = R.string.purchase_feature_fourth;
	public static final int featureFourthExtra = R.string.purchase_feature_fourth_extra;
	public static final int featureSecond = R.string.purchase_feature_second;
	public static final int featureSeventh = R.string.purchase_feature_seventh;
	public static final int featureSixth = R.string.purchase_feature_sixth;
	public static final int featureThird = R.string.purchase_feature_third;
	public static final int footnoteClaim = R.string.purchase_footnote_claim;
	public static final int footnoteConsistsOf = R.string.purchase_footnote_consists_of;
	public static final int footnotePay = R.string.purchase_footnote_pay;
	public static final int gallerySearchAuthority = R.string.gallery_search_authority;
	public static final int galleryTitle = R.string.btn_gallery;
	public static final int helpUrl = R.string.purchase_help_url;
	public static final int host_empty_message = R.string.smb_host_empty;
	public static final int host_empty_title = R.string.smb_host_failed;
	public static final int hosts_empty_message = R.string.smb_hosts_empty;
	public static final int hosts_empty_title = R.string.smb_hosts_failed;
	public static final int network_printers = R.string.shared_printers_title;
	public static final int ok = R.string.ok;
	public static final int permissions_message = R.string.bluetooth_permissions_location;
	public static final int permissions_message_api31 = R.string.bluetooth_permissions;
	public static final int planAnnual = R.string.purchase_plan_annual;
	public static final int planMonthly = R.string.purchase_plan_monthly;
	public static final int planOther = R.string.purchase_plan_other;
	public static final int priceOneTime = R.string.purchase_price_one_time;
	public static final int priceRecurring = R.string.purchase_price_recurring;
	public static final int privacyUrl = R.string.purchase_privacy_url;
	public static final int request_location_permissions_explanation = R.string.wifi_direct_permissions_location;
	public static final int request_printer_discovery_permissions_explanation = R.string.wifi_direct_permissions;
	public static final int search_empty_message = R.string.smb_search_empty;
	public static final int search_empty_title = R.string.smb_search_failed;
	public static final int search_suggestions_authority = R.string.smb_suggestions_authority;
	public static final int selectedCount = R.string.selected_count;
	public static final int subtitle_placeholder = R.string.smb_detail_placeholder;
	public static final int termsUrl = R.string.purchase_terms_url;
	public static final int up = R.string.smb_up;
	public static final int windows_shared_printers = R.string.smb_title;
}
