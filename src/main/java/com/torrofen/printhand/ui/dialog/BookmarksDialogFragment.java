/*
 * Lists bookmarks read from the browser bookmarks content provider. On a tap, the chosen URL is
 * loaded in the WebFragment whose id was passed to newInstance, and the dialog closes. The query
 * cursor is opened in onCreateView, shared by the adapter and the click handler, and closed in
 * onDestroyView.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrofen.printhand.ui.WebFragment;
import com.torrofen.printhand.ui.widget.BookmarkCursorAdapter;
import com.happy2print.premium.R;

/**
 * Dialog to navigate to selected bookmark 
 */
public class BookmarksDialogFragment extends android.support.v4.app.DialogFragment {

	private View rootView;
	private ListView listView;
	private BookmarkCursorAdapter adapter;
	private Cursor bookmarksCursor;

	public static BookmarksDialogFragment newInstance(int parentId) {
		BookmarksDialogFragment fragment = new BookmarksDialogFragment();
		Bundle args = new Bundle();
		args.putInt("parent_id", parentId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_fragment_bookmarks, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);

		Uri bookmarks = Uri.parse("content://browser/bookmarks");
		// Only rows flagged as bookmarks are read, oldest first. The projection order puts url at
		// column 2, which the click handler reads by index.
		final Cursor cursor = getActivity().getContentResolver().query(bookmarks, new String[] { "_id", "title", "url", "favicon" }, "bookmark=1", null, "created ASC");
		bookmarksCursor = cursor;
		adapter = new BookmarkCursorAdapter(getActivity(), cursor);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// query may return null; in that case taps do nothing and the dialog stays open.
				if (cursor != null) {
					cursor.moveToPosition(i);
					// The parent fragment is looked up by the id stored in the arguments, and the
					// cast requires it to be a WebFragment.
					WebFragment webFragment = (WebFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
					webFragment.loadUrl(cursor.getString(2));
					dismiss();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Resetting the field to null stops a later destroy from closing the same cursor again.
		if (bookmarksCursor != null) {
			bookmarksCursor.close();
			bookmarksCursor = null;
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getResources().getString(R.string.dialog_bookmarks_title));
		return dialog;
	}

}
