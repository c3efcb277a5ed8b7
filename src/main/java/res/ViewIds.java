package res;

import com.happy2print.premium.R;

/**
 * The app's view and menu item ids, under the names the Kotlin screens use.
 */
public final class ViewIds {
	public static final int contentLocker = R.id.content_locker;
	public static final int date = R.id.date;
	public static final int fragmentContainer = R.id.fragment_container;
	public static final int menuPickSelected = R.id.menu_pick_selected;
	public static final int menuSearch = R.id.menu_search;
	public static final int menuSelectAll = R.id.menu_select_all;
	public static final int menuShowAsList = R.id.menu_show_as_list;
	public static final int menuShowAsThumbnails = R.id.menu_show_as_thumbnails;
	public static final int menuSortNewerFirst = R.id.menu_sort_newer_first;
	public static final int menuSortOlderFirst = R.id.menu_sort_older_first;
	public static final int menuSortTitleAsc = R.id.menu_sort_title_asc;
	public static final int menuSortTitleDesc = R.id.menu_sort_title_desc;
	public static final int permissionButton = R.id.permission_button;
	public static final int permissionView = R.id.permission_view;
	public static final int progress = R.id.progress;
	public static final int recyclerView = R.id.recycler_view;
	public static final int selectionOverlay = R.id.selection_overlay;
	public static final int selectionToggle = R.id.selection_toggle;
	public static final int thumbnail = R.id.thumbnail;
	public static final int title = R.id.title;
	public static final int toolbar = R.id.toolbar;
}
