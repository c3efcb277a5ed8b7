/*
 * Shows a document's pages as checkable thumbnails and hands the chosen pages to a PrintSession
 * that renders and prints them. onCreate restores the session or creates one, gives it this screen
 * and a handler, wires the list and both buttons, and then starts rendering. The session reports
 * back through numbered messages, which MessageHandler passes to handleMessage on the main thread;
 * handleMessage rebuilds the thumbnails, shows errors, progress and dialogs, or retries. The
 * session travels as a Parcelable extra to the page and options screens. A session returned by the
 * options screen replaces this one and must be attached again before it is used.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.printjob.PrintSession;
import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.ui.dialog.InstallLibsDialog;
import com.torrofen.printhand.ui.dialog.PreviewPrintTestDialog;
import com.torrofen.printhand.ui.dialog.PrintPreviewPagesDialog;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PagePreviewView;
import com.torrofen.printhand.ui.widget.RenderedPageAdapter;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.lang.ref.WeakReference;

/**
 * Print preview built on a PrintSession: the document named by the intent is rendered by the
 * session, its pages are shown as checkable thumbnails, and Print asks the session to print.
 * Everything the session reports arrives as a message in MessageHandler.
 */
public class ActivityPreviewV2 extends BaseActivity {

	/**
	 * This request code is matched in onActivityResult to accept only the options screen's answer.
	 */
	private static final int REQUEST_OPTIONS = 1;

	/**
	 * This field holds the document, its render state and its options. Each time it is assigned,
	 * attachContext and setHandler are called again.
	 */
	private PrintSession controller;
	private Handler handler;
	private HorizontalListView pageListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview);

		// The handler is created before the session is wired, because setHandler needs it.
		handler = new MessageHandler(this);

		// A re-created activity takes the session back with its renderer and options.
		if (savedInstanceState != null && savedInstanceState.getParcelable("controller") != null) {
			controller = savedInstanceState.getParcelable("controller");
		} else {
			controller = new PrintSession(getIntent());
		}
		// The session gets this screen and the handler before startRender at the end of onCreate,
		// so its reports come back to this screen.
		controller.attachContext(this);
		controller.setHandler(handler);

		pageListView = (HorizontalListView) findViewById(R.id.h_list_view);
		// Multiple choice lets several thumbnails be checked at once; getSelectedPages then reads
		// them as the print selection.
		pageListView.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
		pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens the single-page preview with the same session and the tapped page's
				// 0-based position.
				Intent intent = new Intent(ActivityPreviewV2.this, ActivityPagePreviewV2.class);
				intent.putExtra("controller", controller);
				intent.putExtra("page_num", position);
				startActivity(intent);
			}
		});
		pageListView.setRecyclerListener(new HorizontalListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				((PagePreviewView) view).redraw();
			}
		});

		findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session answers with the range dialog, or with a licence or printer message.
				controller.printSelection(getSelectedPages());
			}
		});
		findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPreviewV2.this, ActivityOptionsV2.class);
				intent.putExtra("controller", controller);
				// The options screen may return a changed session, which onActivityResult takes
				// over.
				startActivityForResult(intent, REQUEST_OPTIONS);
			}
		});

		getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));

		// Rendering reports page changes as codes 1 to 3, and those codes build the thumbnails
		// through showPages.
		controller.startRender(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The printer may have been changed on another screen.
		controller.refreshPrinter();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The session is saved under the same "controller" key that onCreate reads back.
		outState.putParcelable("controller", controller);
	}

	/**
	 * The options screen returns the session it changed; the pages are drawn again when it reports
	 * that the image or the options changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, or one without data, leaves the current session and its pages as
		// they are.
		if (requestCode == REQUEST_OPTIONS && resultCode == RESULT_OK && data != null) {
			PrintSession returned = data.getParcelableExtra("controller");
			// A result without a session keeps the old session, but that session is still
			// re-rendered or refreshed below.
			if (returned != null) {
				controller = returned;
				controller.attachContext(this);
				controller.setHandler(handler);
			}
			// If either flag is true, every page is rendered again. If neither is set, only the
			// printer is refreshed, with no re-render.
			if (data.getBooleanExtra("image_updated", false) || data.getBooleanExtra("options_updated", false)) {
				controller.startRender(true);
			} else {
				controller.refreshPrinter();
			}
		}
	}

	public PrintSession getController() {
		return controller;
	}

	/**
	 * Checked thumbnails map their 0-based page index to true.
	 */
	public SparseBooleanArray getSelectedPages() {
		// Positions absent from the array, or mapped to false, are unchecked pages.
		return pageListView.getCheckedItemPositions();
	}

	/**
	 * Called after another driver was chosen for the current printer.
	 */
	public void refreshPrinterOptions() {
		controller.refreshPrinter();
		showPages();
	}

	/**
	 * Thumbnails keep the page's shape at a fixed height.
	 */
	private void showPages() {
		// Nothing is shown until the session is ready; a later message with code 1, 2 or 3 calls
		// this method again.
		if (!controller.isReady()) {
			return;
		}
		// For example, a density of 2.0 gives a height of 320 px, and an aspect ratio of 0.75 then
		// gives a width of 240 px.
		int height = (int) (160 * ServiceLocator.density);
		int width = (int) (height * controller.getAspectRatio());
		RenderedPageAdapter adapter = new RenderedPageAdapter(this, new RenderedPageAdapter.RenderedPageSource() {
			@Override
			public RenderedPage getPage(int position) {
				// Each thumbnail asks the session for its page only when the list needs that
				// position.
				return controller.renderPage(position, false);
			}
		}, controller.getPageCount(), width, height);
		pageListView.setAdapter(adapter);
	}

	private void showInstallDialog(final boolean fonts, final boolean reinstall) {
		// A one-element array lets the positive listener reach the dialog, which does not exist
		// yet when the listener is built.
		final InstallLibsDialog[] dialog = new InstallLibsDialog[1];
		dialog[0] = new InstallLibsDialog.Builder()
			.setActivity(this)
			.setReinstall(reinstall)
			.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// The fonts variant always passes true and false. The library variant passes
					// the inverse of the render-only checkbox and true. Both pass the reinstall
					// flag along.
					if (fonts) {
						controller.printFiltered(true, false, reinstall);
					} else {
						controller.printFiltered(!dialog[0].isOnlyRenderChecked(), true, reinstall);
					}
				}
			})
			.setNegativeListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.cancel();
				}
			})
			.build();
		if (fonts) {
			dialog[0].showRenderOnlyDialog();
		} else {
			dialog[0].showInstallDialog();
		}
	}

	private void handleMessage(Message msg) {
		// The codes come from the session. Any code without a case here, 10 among them, is
		// ignored.
		switch (msg.what) {
			case 1:
			case 2:
			case 3:
				// Page size, rendered content or the document itself changed.
				showPages();
				break;
			case 4:
				dismissProgress();
				showErrorRes(msg.getData().getBoolean("is_k2render") ? R.string.error_render_library : R.string.error_render);
				break;
			case 5:
				showErrorRes(R.string.error_document_encrypted);
				break;
			case 6:
				// An obj equal to "fonts" opens the render-only dialog; any other obj, null
				// included, opens the library install dialog.
				showInstallDialog("fonts".equals(msg.obj), false);
				break;
			case 7:
				showErrorRes(R.string.error_library_install);
				break;
			case 8:
				// Code 8 opens the same install dialog in reinstall mode.
				showInstallDialog(false, true);
				break;
			case 9:
				showErrorRes(R.string.error_storage_permission);
				break;
			case 11:
				showProcessing();
				break;
			case 12:
				setProgressPercent(msg.arg1);
				break;
			case 13:
				dismissProgress();
				break;
			case 14:
				controller.startRender(true);
				break;
			case 15:
				showErrorRes(R.string.error_no_space);
				break;
			case 16:
				showErrorRes(R.string.label_setup_printer_first);
				break;
			case 17:
			case 18:
			case 19:
				// No licence and no free pages left.
				new PreviewPrintTestDialog().show(getSupportFragmentManager(), PreviewPrintTestDialog.TAG);
				break;
			case 20: {
				Bundle data = msg.getData();
				PrintPreviewPagesDialog.newInstance(data.getBoolean("some_pages_selected"),
						data.getBoolean("print_range_enabled"), data.getInt("page_allowed"))
						.show(getSupportFragmentManager(), "DialogFragmentPages");
				break;
			}
			case 21:
				showCancelableProgressMode(getResources().getString(R.string.label_connecting), 0);
				break;
			case 22:
				setJobMessage(true);
				break;
			case 23:
				setPageMessage(msg.getData().getInt("page_num"));
				break;
			case 24:
				setProgressPercent(msg.getData().getInt("percent"));
				break;
			case 25:
				dismissProgress();
				break;
			case 26: {
				dismissProgress();
				// Code 26 carries the print result as a Pair in obj and a page count in arg1. That
				// count is passed twice to the success message.
				Pair<Result, Boolean> result = (Pair<Result, Boolean>) msg.obj;
				if (result.first == Result.OK) {
					showPrintSuccess(false, msg.arg1, msg.arg1, null);
				} else {
					handleResult(result.first);
				}
				break;
			}
			case 27:
				Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
				break;
			case 28: {
				// Wi-Fi is on but not connected: the print can still go ahead on request.
				final Runnable retry = (Runnable) msg.obj;
				showConfirmDialog(R.string.error_wifi_not_connected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (retry != null) {
							retry.run();
						}
					}
				}, null, R.string.button_print_anyway, 0, true);
				break;
			}
			case 29:
				showErrorRes(R.string.error_wifi_disabled);
				break;
			case 30:
				showErrorRes(R.string.error_no_mobile_connection);
				break;
			case 31:
				showErrorRes(R.string.error_device_not_supported);
				break;
		}
	}

	private static class MessageHandler extends Handler {

		private WeakReference<ActivityPreviewV2> activityRef;

		private MessageHandler(ActivityPreviewV2 activity) {
			activityRef = new WeakReference<ActivityPreviewV2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityPreviewV2 activity = activityRef.get();
			// Messages for a closed screen are dropped.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.handleMessage(msg);
		}
	}
}
