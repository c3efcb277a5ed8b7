package res;

import com.happy2print.premium.R;

/**
 * The app's layouts, under the names the Kotlin screens use.
 */
public final class LayoutRes {
	public static final int activityGalleryPicker = R.layout.activity_gallery_picker;
	public static final int fragmentGalleryAlbums = R.layout.fragment_gallery_list;
	public static final int fragmentGalleryImages = R.layout.fragment_gallery_list;
	public static final int itemGalleryAlbumGrid = R.layout.item_gallery_grid;
	public static final int itemGalleryAlbumList = R.layout.item_gallery_list;
	public static final int itemGalleryImageGrid = R.layout.item_gallery_grid;
	public static final int itemGalleryImageList = R.layout.item_gallery_list;
}
