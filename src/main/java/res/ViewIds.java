package res;

import com.happy2print.premium.R;

/**
 * The app's view and menu item ids, under the names the Kotlin screens use.
 */
public final class ViewIds {
	public static final int address_input = R.id.address_input;
	public static final int benefitsButton = R.id.benefits_button;
	public static final int billingErrorReportButton = R.id.billing_error_report;
	public static final int billingErrorView = R.id.billing_error;
	public static final int checkCodeErrorReportButton = R.id.check_code_error_report;
	public static final int checkCodeErrorView = R.id.check_code_error;
	public static final int checkCodeInputView = R.id.check_code_input;
	public static final int checkStoreErrorReportButton = R.id.check_store_error_report;
	public static final int checkStoreErrorView = R.id.check_store_error;
	public static final int contentLocker = R.id.content_locker;
	public static final int customErrorView = R.id.custom_error;
	public static final int date = R.id.date;
	public static final int embeddedCodeErrorRetryButton = R.id.embedded_code_error_retry;
	public static final int embeddedCodeErrorView = R.id.embedded_code_error;
	public static final int extAppErrorRetryButton = R.id.ext_app_error_retry;
	public static final int extAppErrorView = R.id.ext_app_error;
	public static final int featurePrimaryText = R.id.feature_primary_text;
	public static final int featureSecondaryText = R.id.feature_secondary_text;
	public static final int featureTertiaryText = R.id.feature_tertiary_text;
	public static final int featuresList = R.id.features_list;
	public static final int fragmentContainer = R.id.fragment_container;
	public static final int helpLink = R.id.help_link;
	public static final int http_button = R.id.http_button;
	public static final int inAppContentListView = R.id.in_app_content_list;
	public static final int ipp_button = R.id.ipp_button;
	public static final int itemActionButton = R.id.item_action_button;
	public static final int jetdirect_button = R.id.jetdirect_button;
	public static final int legalNotice = R.id.legal_notice;
	public static final int lpd_button = R.id.lpd_button;
	public static final int menuPickSelected = R.id.menu_pick_selected;
	public static final int menuSearch = R.id.menu_search;
	public static final int menuSelectAll = R.id.menu_select_all;
	public static final int menuShowAsList = R.id.menu_show_as_list;
	public static final int menuShowAsThumbnails = R.id.menu_show_as_thumbnails;
	public static final int menuSortNewerFirst = R.id.menu_sort_newer_first;
	public static final int menuSortOlderFirst = R.id.menu_sort_older_first;
	public static final int menuSortTitleAsc = R.id.menu_sort_title_asc;
	public static final int menuSortTitleDesc = R.id.menu_sort_title_desc;
	public static final int moreOptionsButton = R.id.more_options_button;
	public static final int permissionButton = R.id.permission_button;
	public static final int permissionView = R.id.permission_view;
	public static final int planCard = R.id.plan_card;
	public static final int planPrice = R.id.plan_price;
	public static final int planSubtitle = R.id.plan_subtitle;
	public static final int planTitle = R.id.plan_title;
	public static final int port_8611_button = R.id.port_8611_button;
	public static final int port_input = R.id.port_input;
	public static final int primary_input = R.id.primary_input;
	public static final int privacyLink = R.id.privacy_link;
	public static final int progress = R.id.progress;
	public static final int progressView = R.id.progress_view;
	public static final int purchaseButton = R.id.purchase_button;
	public static final int queue_input = R.id.queue_input;
	public static final int recyclerView = R.id.recycler_view;
	public static final int retryButton = R.id.retry_button;
	public static final int revealPlansButton = R.id.reveal_plans_button;
	public static final int selectionOverlay = R.id.selection_overlay;
	public static final int selectionToggle = R.id.selection_toggle;
	public static final int star_micronics_button = R.id.star_micronics_button;
	public static final int submit_button = R.id.submit_button;
	public static final int successfulView = R.id.successful_view;
	public static final int termsLink = R.id.terms_link;
	public static final int thumbnail = R.id.thumbnail;
	public static final int title = R.id.title;
	public static final int toolbar = R.id.toolbar;
}
