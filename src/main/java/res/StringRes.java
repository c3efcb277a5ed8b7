package res;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the Kotlin screens use.
 */
public final class StringRes {
	public static final int backToAlbums = R.string.back_to_albums;
	public static final int gallerySearchAuthority = R.string.gallery_search_authority;
	public static final int galleryTitle = R.string.btn_gallery;
	public static final int selectedCount = R.string.selected_count;
}
