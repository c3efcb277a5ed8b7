/*
 * Shows the signed-in user's Facebook albums as a column of dashboard buttons and opens the album
 * the user picks. AlbumLoader runs on an executor and pages through the Graph API me/albums edge.
 * It hands the collected albums to the main-thread handler, which swaps them into albums and
 * rebuilds the buttons through populateAlbums. A click runs selectAlbum, which either replaces the
 * details pane with a FacebookAlbumFragment or starts ActivityGalleryDetails, depending on whether
 * that pane is visible. The selected album survives recreation through onSaveInstanceState and
 * onActivityCreated, and the loader is submitted again each time onActivityCreated runs.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsFragment extends Fragment {

	/**
	 * Runs off the main thread and reports back only through handler messages and a runOnUiThread
	 * dialog.
	 */
	private class AlbumLoader implements Runnable {

		@Override
		public void run() {
			try {

				boolean hasMoreData = true;
				int pageSize = 5;
				// offset runs one page ahead. The first request sends no offset, and later
				// requests send offset - pageSize, so the pages start at 0, 5, 10 and so on.
				int offset = pageSize;
				ArrayList<Album> loaded = new ArrayList<Album>();
				// The loop ends on a Graph error or on a page shorter than pageSize. For example,
				// 12 albums arrive as pages of 5, 5 and 2, and the loop stops after the third.
				while (hasMoreData) {
					Bundle params = new Bundle();
					params.putString("limit", Integer.toString(pageSize));
					params.putString("fields", "id,name,cover_photo{images},count");

					if (offset != pageSize) {
						params.putString("offset", Integer.toString(offset - pageSize));
					}

					com.facebook.GraphResponse response = new com.facebook.GraphRequest(com.facebook.AccessToken.getCurrentAccessToken(), "me/albums", params, HttpMethod.GET).executeAndWait();
					FacebookRequestError error = response.getError();
					if (error != null) {
						// These fields are written on the loader thread and read later by the
						// UI-thread dialog below.
						hasError = true;
						errorMessage = error.getErrorMessage();
						errorType = error.getErrorType();
						hasMoreData = false;
					} else {

						JSONObject result = response.getJSONObject();
						if (result != null) {
							try {
								JSONArray data = result.getJSONArray("data");
								if (data.length() < pageSize) {
									hasMoreData = false;
								}
								for (int i = 0; i < data.length(); i++) {
									JSONObject obj = data.getJSONObject(i);
									// An album without cover_photo gets an empty images list.
									JSONObject cover = obj.optJSONObject("cover_photo");
									JSONArray imgs = cover != null ? cover.getJSONArray("images") : new JSONArray();
									// get the smallest image
									String imgUrl = null;
									// The first image is always taken, because both bounds start
									// at MAX_VALUE. A later image replaces it when either its
									// height or its width is below the current pick, so 960x720
									// followed by 130x98 ends with the 130x98 source.
									int size = Integer.MAX_VALUE;
									int width = Integer.MAX_VALUE;
									for (int j = 0; j < imgs.length(); j++) {
										JSONObject o = imgs.getJSONObject(j);
										int h = o.getInt("height");
										int w = o.getInt("width");
										if (h < size || w < width) {
											imgUrl = o.getString("source");
											size = h;
											width = w;
										}
									}
									// imgUrl stays null when the album has no cover images, and
									// optInt gives 0 when count is absent.
									loaded.add(new Album(obj.getLong("id"), obj.getString("name"), imgUrl, obj.optInt("count")));
								}
							} catch (JSONException e) {
								CrashReporter.report(e);
								e.printStackTrace();
							}
						}
					}
					offset += pageSize;

				}

				// Albums gathered before an error are still delivered, so the list shows whatever
				// loaded.
				handler.sendMessage(handler.obtainMessage(MESSAGE_POPULATE_ALBUMS, loaded));

				if (hasError) {
					// The error dialog needs the UI thread, and hasError is cleared there once it
					// is shown.
					hostActivity.runOnUiThread(new Runnable() {
						
						public void run() {
							hostActivity.showErrorDialog(errorMessage, errorType);
							hasError = false;
						}
					});
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
				// Any other failure is sent to the handler with the exception as msg.obj, so its
				// message can be shown.
				Message msg = new Message();
				msg.what = MESSAGE_ALBUMS_ERROR;
				msg.obj = e;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Message codes the loader sends to handler.
	 */
	private static final int MESSAGE_POPULATE_ALBUMS = 101;

	private static final int MESSAGE_ALBUMS_ERROR = 102;
	
	private ArrayList<Album> albums;
	private ArrayList<DashboardButton> albumViews;
	
	private boolean detailsVisible;
	
	private BaseActivity hostActivity;
	private Album selectedAlbum;

	private View rootView;
	private ExecutorService executor;

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment. All album list and view updates happen in it.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_POPULATE_ALBUMS:
				hostActivity.dismissProgress();
				albums.clear();
				// msg.obj is the list the loader built. Its contents are copied into albums in
				// place.
				albums.addAll((ArrayList<Album>) msg.obj);
				// rootView is null when onCreateView got no container, and then no buttons are
				// built.
				if (rootView != null) {
					populateAlbums(selectedAlbum);
				}
				break;

			case MESSAGE_ALBUMS_ERROR:
				hostActivity.dismissProgress();
				// The message is shown only while the access token is valid. With no token or an
				// expired one, onResume finishes the activity instead.
				if (msg.obj != null 
						&& com.facebook.AccessToken.getCurrentAccessToken() != null
						&& !com.facebook.AccessToken.getCurrentAccessToken().isExpired()) {
					try {
						hostActivity.showErrorMessage(((Exception) msg.obj).getMessage());
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				break;

			}			
		}

	};

	/**
	 * These are shared between the loader thread and the UI thread, with no synchronization.
	 */
	String errorMessage, errorType;
	boolean hasError = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
            return null;
        }
		
		rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
		TextView tv = (TextView) rootView.findViewById(R.id.buckets_text_view);
		tv.setText(R.string.btn_fb_albums);
		
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			populateAlbums(selectedAlbum);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity = (BaseActivity) getActivity();
		
		// albums is null only the first time the activity is created for this instance. The
		// progress message shown here is dismissed by either handler message.
		if (albums == null) {
			albums = ListFactory.newArrayList();
			albumViews = ListFactory.newArrayList();
			hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
		}
		
		if (savedInstanceState != null) {
			// Bundle getters return 0 and null for missing keys, so a selectedAlbum with id 0 is
			// still built when no album was saved.
			long albumId = savedInstanceState.getLong("id");
			int count = savedInstanceState.getInt("count");
			String name = savedInstanceState.getString("name");
			String url = savedInstanceState.getString("image_url");
			selectedAlbum = new Album(albumId, name, url, count);
		}
		
		getExecutor().submit(new AlbumLoader());
		
		View details = getActivity().findViewById(R.id.details);
		// A visible R.id.details view marks the two-pane layout, which selectAlbum uses to pick
		// between replacing a pane and starting an activity.
		detailsVisible = details != null && details.getVisibility() == View.VISIBLE;
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated.
		if (selectedAlbum != null) {
			outState.putLong("id", selectedAlbum.id);
			outState.putInt("count", selectedAlbum.count);
			outState.putString("name", selectedAlbum.name);
			outState.putString("image_url", selectedAlbum.imageUrl);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		com.facebook.AccessToken session = com.facebook.AccessToken.getCurrentAccessToken();
		// With no access token, or an expired one, the host activity is closed.
		if (session == null || session.isExpired()) {
			hostActivity.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (executor != null) {
			// shutdown lets a running loader finish but accepts no new tasks. getExecutor makes a
			// fresh pool if one is needed later.
			executor.shutdown();
		}
	}

	
	private View.OnClickListener albumClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < albums.size(); i++) {
				// Each button's tag is the album id as a Long, set in populateAlbums, so the album
				// is found by a linear search on id.
				if (((Long) v.getTag()).longValue() == albums.get(i).id) {
					selectAlbum(albums.get(i));
					return;
				}
			}
		}
	};

	/**
	 * Acts only while the access token is valid. Otherwise it removes the details fragment and
	 * this fragment in one transaction.
	 */
	void selectAlbum(Album album) {
		selectedAlbum = album;
		if (com.facebook.AccessToken.getCurrentAccessToken() != null && !com.facebook.AccessToken.getCurrentAccessToken().isExpired()) {
			if (detailsVisible) {
				if (album != null) {
					// Passing the long id boxes it to a Long, which equals the Long tag set on the
					// button.
					DashboardButton basketView = (DashboardButton) rootView.findViewWithTag(album.id);
					for (DashboardButton alb : albumViews) {
						alb.setChecked(basketView == alb);
					}
					FacebookAlbumFragment current = (FacebookAlbumFragment) getFragmentManager().findFragmentById(R.id.gallery_details2);

					if (current != null) {
						// The pane is left as it is when it already shows this album, so repeated
						// clicks do not rebuild it.
						if (current.getAlbumId() == album.id) return; 
					}

					FacebookAlbumFragment fragment = FacebookAlbumFragment.newInstance(
							"gallery",
							Long.valueOf(album.id),
							detailsVisible,
							album.count);
					android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.gallery_details2, fragment);
					transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.commit();
				}
			} else {
				// On a single pane, the album opens in ActivityGalleryDetails, and the button
				// caption is passed as its title when the button is found.
				if (album != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityGalleryDetails.class);
					intent.putExtra("type", "fb_albums");
					
					DashboardButton basketView = (DashboardButton) rootView.findViewWithTag(album.id);
					if (basketView != null) {
						intent.putExtra("bucket", basketView.getText());
					}
					intent.putExtra("albumId", album.id);
					intent.putExtra("count", album.count);

					startActivity(intent);   
				}
			}
		} else {
			FacebookAlbumFragment current = (FacebookAlbumFragment) getFragmentManager().findFragmentById(R.id.gallery_details2);
			if (current != null) {
				if (current.getAlbumId() == album.id) return; 
			}
			android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

			if (current != null) {
				transaction.remove(current);
			}
			// Removing this fragment as well takes the whole album browser off screen once the
			// session is gone.
			transaction.remove(this);
			
			transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}
	
	/**
	 * Creates a pool of five threads on first use, or again after onDestroy has shut the old pool
	 * down.
	 */
	private ExecutorService getExecutor() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}
		return executor;
	}
	
	/**
	 * Rebuilds every album button from albums and checks the one whose id matches albumToSelect,
	 * so it can be re-run after new data or a configuration change.
	 */
	private void populateAlbums(Album albumToSelect) {
		LinearLayout holder = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
		holder.removeAllViews();
		albumViews.clear();
		
		for (Album album: albums) {
			try {
				String s = album.name;
				DashboardButton button = new DashboardButton(getActivity(), R.drawable.thumbnail, s, "printer_dashboard");
				button.setTag(Long.valueOf(album.id));
				holder.addView(button);
				albumViews.add(button);
				button.setOnClickListener(albumClickListener);
				if (album.imageUrl != null) {
					try {
						// The button is looked up again by its tag to reach its image view for the
						// thumbnail load. A failure there loses only that thumbnail.
						DashboardButton taggedButton = (DashboardButton) rootView.findViewWithTag(Long.valueOf(album.id));
						PrintHand.getInstance().loadImage(album.imageUrl, taggedButton.getImageView());
					} catch (Exception e) {
						CrashReporter.report(e);
					}
				}

				if (albumToSelect != null && albumToSelect.id == album.id) {
					button.setChecked(true);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
			}
		}					
	}
	
	/**
	 * A plain value holder. imageUrl may be null and count may be 0, as set by AlbumLoader.
	 */
	public class Album {
		
		public String name;
		public long id;
		public int count;
		public String imageUrl;
		
		public Album(long id, String name, String imageUrl, int count) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
			this.count = count;
		}
	}
	


}
