/*
 * Builds a print preview for one or more images taken from an intent (shared streams, viewed URIs,
 * file paths, URL or media-id extras) or downloaded from a cloud file, and turns each image into a
 * recorded page. onCreate gathers the image sources and builds the size, orientation, margin,
 * scale, alignment and colour options, and loadImages then sets pageCount and asks the base
 * activity to lay out pages. For each page the base activity takes a PageRenderer from
 * createScaledPageJob or createPageJob, whose capture decodes the image and draws it into a
 * Picture according to the selected options. The image source lists are static, so the renderers
 * and the download thread read the lists that the activity filled.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;
import com.onecloud.service.CloudFile2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ActivityPreviewImages extends BasePreviewActivity {

	/**
	 * Static, like the three fields below, so every instance of this activity and its renderers
	 * share one set of sources; onCreate resets them before filling them.
	 */
	private static ArrayList<String> imagePaths;
	private static ArrayList<Long> imageIds;
	private static ArrayList<String> imageUrls;
	/**
	 * True only when loadImages fell through to the "image_id" extra; capture then decodes by
	 * media id.
	 */
	private static boolean fromImageIds;
	/**
	 * One label per picture size; the entry at index i pairs with the two sizeValues at i*2 and
	 * i*2+1.
	 */
	protected CharSequence[] sizeLabels;
	/**
	 * Short and long side in inches for each size label; the first two pairs are zero so those
	 * sizes pass any paper-size check.
	 */
	protected double[] sizeValues;
	private ArrayList<Uri> imageUris;
	/**
	 * Set when the activity that returned request 89 finishes, so onResume reloads the images
	 * once.
	 */
	private boolean reloadPending;
	/**
	 * Title and subtitle for the dashboard header, built on the first updateDashboard call and
	 * reused after that.
	 */
	private String[] dashboardTexts;
	private String description;
	private String[] scaleLabels2;
	private String[] alignLabels;
	/**
	 * Set when a printobject intent or a cloud download fails; the download thread then shows an
	 * error instead of loading.
	 */
	private boolean loadFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs an analytics event tagged with the label for the gallery source.
		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("gallery"));
		if (PrintHand.isFilesBuild || PrintHand.isDocumentsBuild || VendorChecks.isPortraitFitEdition() || VendorChecks.isCenteredFitEdition() || VendorChecks.isFilesOnlyEdition())
		contextType = ContextType.FILES;

		else
		contextType = ContextType.IMAGES;
		// The current printer, if any, learns the context type before any option is built, so its
		// printable area matches the mode chosen above.
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) printer.setContextType(contextType);

        imageUris = new ArrayList<Uri>();
        imagePaths = new ArrayList<String>();
		imageIds = null;
		imageUrls = null;
		reloadPending = false;
		description = null;

		Intent intent = getIntent();
		String action = intent.getAction();
		// An explicit "path" extra is kept first in imagePaths, before any source the action adds.
		if (intent.getStringExtra("path") != null) imagePaths.add(intent.getStringExtra("path"));
		printType = intent.getStringExtra("type");
		// Cloud-file previews skip the action parsing; their image is downloaded further down.
		if ("box".equals(printType)) {
			// do nothing
		} else {
			if (Intent.ACTION_SEND.equals(action)) {
				printType = "gallery";
				final Uri imageUri;
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The shared stream is added even when it is null; finish() does not stop the
					// rest of onCreate from running.
					imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
					if (imageUri == null) {
						setResult(RESULT_CANCELED);
						finish();
					}
					imageUris.add(imageUri);
				}
			}
			if (Intent.ACTION_VIEW.equals(action)) {
				printType = "gallery";
				final Uri imageUri;
				imageUri = intent.getData();
				if (imageUri == null) {
					setResult(RESULT_CANCELED);
					finish();
				}
				imageUris.add(imageUri);
			}
			if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				printType = "gallery";
				final ArrayList<Uri> _imageUris;
				_imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (_imageUris == null || _imageUris.size() == 0) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					for (Uri _imageUri : _imageUris) {
						imageUris.add(_imageUri);
					}
				}
			}
			// Actions with this prefix carry the image as a stream URI that may be a URL-encoded
			// file path.
			if (action != null && action.startsWith("com.sec.android.app.mobileprint")) {
				printType = "gallery";
				Uri imageUri;
				imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					String imageUriText = imageUri.toString();
					try {
						imageUriText = URLDecoder.decode(imageUriText, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
					// A "file:" prefix is removed so only the path and its leading slashes remain.
					if (imageUriText.startsWith("file:")) {
						imageUriText = imageUriText.substring(5);
					}
					int i = 0;
					while (imageUriText.charAt(i) == '/') i++;
					if (i > 0) {
						File myFile = new File(imageUriText.substring(i-1));
						// A directory adds each regular file in it, walking the listing from last
						// to first; subfolders are skipped.
						if (myFile.isDirectory()) {
							File[] fileList = myFile.listFiles();
							if (fileList != null) {
								for (i = fileList.length - 1; i >= 0; i--) {
									if (fileList[i].isFile()) imagePaths.add(fileList[i].getAbsolutePath());
								}
							}
						} else {
							imagePaths.add(myFile.getAbsolutePath());
						}
					} else {
						// No leading slash means the text is not a file path, so the original URI
						// is used as is.
						imageUris.add(imageUri);
					}
				} else {
					// Without a stream, the subject and text extras are wrapped in a small HTML
					// page and handed to the web-page preview, and this activity finishes.
					String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
					String text = intent.getStringExtra("android.intent.extra.TEXT");
					setResult(RESULT_CANCELED);
					finish();

					Intent viewIntent = new Intent(Intent.ACTION_SEND);
					viewIntent.setClass(this, ActivityPreviewWebPages.class);
					viewIntent.setType("text/html");
					viewIntent.putExtra(Intent.EXTRA_TEXT, "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><font style=\"font-size:14pt\"><b>"+subject+"</b></font><br><pre style=\"font-size:12pt; padding-top:5px; margin:0; white-space:pre-wrap\">"+text+"</pre></body></html>");
					startActivity(viewIntent);
				}
			}
			if ("com.torrofen.printhand.action.printobject".equals(action)) {
				final Uri objectUri = intent.getData();
				try {
					String objectUriText = objectUri.toString();
					// Only "file:" URIs add a path; the five-character prefix is cut off and the
					// rest is URI-decoded.
					if (objectUriText.indexOf("file:/") >= 0) {
						imagePaths.add(Uri.decode(objectUriText.substring(5)));
					}
					// If no path was gathered, get(0) throws and the catch marks the load as
					// failed.
					intent.putExtra("path", imagePaths.get(0));
					description = intent.getStringExtra("description");
					printType = "gallery";
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
					loadFailed = true;
				}
			}
		}

		sizeLabels = new CharSequence[] {
			getResources().getString(R.string.label_picture_size_original),
			getResources().getString(R.string.label_picture_size_fit),
			"3½\"×5\" (9×13 cm)",
			"4\"×6\" (10×15 cm)",
			"5\"×7\" (13×18 cm)",
			"8\"×10\" (20×25 cm)",
			"8\"×12\" (20×30 cm)",
			"11\"×14\" (28×36 cm)"
		};
		// Values are in inches and are multiplied by 72 below to compare with paper sizes in
		// points.
		sizeValues = new double[] {
			0.0, 0.0,
			0.0, 0.0,
			3.5, 5.0,
			4.0, 6.0,
			5.0, 7.0,
			8.0, 10.0,
			8.0, 12.0,
			11.0, 14.0
		};

		scaleLabels2 = new String[] {
				getResources().getString(R.string.label_page_scale_outside),
				getResources().getString(R.string.label_page_scale_inside)
		};
		alignLabels = new String[] {
				getResources().getString(R.string.label_page_align_topleft),
				getResources().getString(R.string.label_page_align_centered)
		};

		// Paper size defaults to the base activity's page fields and is replaced by the printer's
		// paper only before the splash has been shown.
		int px = pageHeight;
		int py = pageWidth;
	   	if (printer != null && !splashShown) {
	   		// set paper size to printer values on first showing
	   		try {
				px = printer.getPrintableArea().getPaperWidth();
				py = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
	   	}

	    // A size is offered only when it fits the paper, e.g. on 612×792 paper 8"×10" needs
	    // 576×720 and passes while 8"×12" needs 576×864 and fails; the two zero-size entries
	    // always pass.
	    SparseArray<String> allowed = new SparseArray<String>(sizeLabels.length);
		for (int i = 0; i < sizeLabels.length; i++) {
			if (px >= sizeValues[i*2]*72 && py >= sizeValues[i*2+1]*72) allowed.put(i, sizeLabels[i].toString());
		}
		PrintOption po = new PrintOption("size", getResources().getString(R.string.label_picture_size), allowed);
		// Both fit editions start on "fit" (key 1); the other builds start on 4"×6" (key 3).
		if (VendorChecks.isPortraitFitEdition()) {
			po.selectKey(1);
		} else if (VendorChecks.isCenteredFitEdition()) {
			po.selectKey(1);
		} else {
			po.selectKey(3);
		}
		options.add(po);
		if (VendorChecks.isPortraitFitEdition()) {
			orientationOption.selectKey(1);
		}
		options.add(orientationOption);

	    // The same SparseArray is cleared and reused for each option; PrintOption must not depend
	    // on its contents changing afterwards.
	    allowed.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			// A margin is offered only while it stays under a quarter of the paper, e.g. px = 612
			// gives 153, so margins below 2.125 inches pass.
			if (px / 4 > marginValues[i]*72 && py / 4 >= marginValues[i]*72) allowed.put(i, marginLabels[i].toString());
		}
		po = new PrintOption("margins", getResources().getString(R.string.label_page_margins), allowed);
		if (VendorChecks.isCenteredFitEdition()) {
			po.selectKey(1);
		} else {
			po.selectKey(0);
		}
		options.add(po);

		allowed.clear();
		for (int i = 0; i < scaleLabels2.length; i++) {
			allowed.put(i, scaleLabels2[i]);
		}
		po = new PrintOption("crop", getResources().getString(R.string.label_page_scale), allowed);

		// Key 1 of "crop" fits the whole image inside the target and key 0 trims it to fill, as
		// capture shows.
		if (PrintHand.isFilesBuild || PrintHand.isDocumentsBuild || VendorChecks.isPortraitFitEdition() || VendorChecks.isCenteredFitEdition()) {
			po.selectKey(1);
		} else {
			po.selectKey(0);
		}

		options.add(po);

		allowed.clear();
		for (int i = 0; i < alignLabels.length; i++) {
			allowed.put(i, alignLabels[i]);
		}
		po = new PrintOption("align", getResources().getString(R.string.label_page_align), allowed);
		if (VendorChecks.isCenteredFitEdition()) {
			po.selectKey(1);
		} else {
			po.selectKey(0);
		}
		options.add(po);

		options.add(colorOption);

		// The scale and show-margins options are added only when the printer reports a printable
		// area smaller than the whole paper.
		if (printer != null) {
			applyPrinterSettings();

		   	// add if paper size are less than page size
	   		try {
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					options.add(scaleOption);
		        	options.add(showMarginsOption);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}

        // Saved choices are restored only after every option is in the list, so they can overwrite
        // the defaults chosen above.
        restoreSavedOptions();

		// Images are loaded here only on the first start; a reload after request 89 happens in
		// onResume.
		if (!splashShown) {

			storePremiumFlag(false);

			// A cloud preview with no local path downloads the file on a background thread, which
			// calls loadImages when done.
			if ("box".equals(printType) && imagePaths.isEmpty()) {
				// download from cloud storage
				CloudFile2 cloudData = getIntent().getParcelableExtra("one_cloud_data");
				if (cloudData != null) {
					new CloudDownloadThread(cloudData).start();
				}
			} else {
				loadImages();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Marks a reload and clears splashShown so onResume's reload branch runs.
		if (requestCode == 89) {
			reloadPending = true;
			splashShown = false;
		}
	}

	@Override
	public void onResume() {
		// Runs before super.onResume so printer settings are re-applied before the base activity
		// resumes.
		hasValidLicense();
		super.onResume();
		refreshPendingSettings();

		try {
			// Repeats the onCreate load choice, once per pending reload.
			if (!splashShown && reloadPending) {
				if ("box".equals(printType) && imagePaths.isEmpty()) {
					// download from cloud storage
					CloudFile2 cloudData = getIntent().getParcelableExtra("one_cloud_data");
					if (cloudData != null) {
						new CloudDownloadThread(cloudData).start();
					}
				} else {
					loadImages();
				}
				reloadPending = false;
			}
		} catch (Exception e) {
			CrashReporter.report(e);
		}

		// Force printing starts at most once per activity, guarded by forcePrintTriggered.
		if (isForcePrint(this.getIntent())&&(!splashShown)&&!forcePrintTriggered){
			forcePrintTriggered=true;
			tryPrint();
		}

	}

	/**
	 * Re-applies printer settings once after dialogShown was set, then clears the flag.
	 */
	public void hasValidLicense() {
		if (dialogShown){
			applyPrinterSettings();
			dialogShown = false;
		}
	}

	/**
	 * Runs the deferred storePremiumFlag(true) once when pendingRefresh is set.
	 */
	public void refreshPendingSettings(){
		if (pendingRefresh){
			storePremiumFlag(true);
			pendingRefresh = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void refreshPages() {
		// Rebuilds the paper-dependent options after the printer or paper may have changed,
		// keeping the user's earlier choices where they still fit.
		int px = pageHeight;
		int py = pageWidth;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			// check if paper size are less than page size
	   		try {
				px = printer.getPrintableArea().getPaperWidth();
				py = printer.getPrintableArea().getPaperHeight();
				// Adds or removes the scale and show-margins pair so it is present only while the
				// printable area is smaller than the paper.
				if (!printer.getPrintableArea().getRect().contains(0, 0, px, py)) {
					if (!options.contains(scaleOption)) {
			        	options.add(scaleOption);
			        	options.add(showMarginsOption);
					}
				} else {
					if (options.contains(scaleOption)) {
				        options.remove(scaleOption);
				        options.remove(showMarginsOption);
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		} else {
			if (options.contains(scaleOption)) {
		        options.remove(scaleOption);
		        options.remove(showMarginsOption);
			}
		}

		// Loads saved options before reading the size and margin selections, so the rebuilt
		// options start from the saved choices.
		loadSavedOptions();

        // Defaults to 4"×6" (key 3) if the list holds no "size" option.
        int selection = 3;
        for (PrintOption option : options) {
        	if (option.getKey().equals("size")) {
        		selection = option.getSelectedKey();
        	}
        }
	    SparseArray<String> allowed = new SparseArray<String>(sizeLabels.length);
		for (int i = 0; i < sizeLabels.length; i++) {
			if (px >= sizeValues[i*2]*72 && py >= sizeValues[i*2+1]*72) allowed.put(i, sizeLabels[i].toString());
		}
		PrintOption po = new PrintOption("size", getResources().getString(R.string.label_picture_size), allowed);
		// Because both size dimensions grow with the index, the allowed keys run from 0 without
		// gaps, so a key below allowed.size() is allowed; e.g. on 612×792 paper keys 0–5 remain
		// and a saved 11"×14" (7) becomes 8"×10" (5).
		if (selection < allowed.size()) {
			po.selectKey(selection);
		} else {
			po.selectKey(allowed.size() - 1);
		}
		// Replaces the old option in place so its position in the list does not change.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("size")) {
				options.set(i, po);
				break;
			}
		}

        selection = 0;
        for (PrintOption option : options) {
        	if (option.getKey().equals("margins")) {
        		selection = option.getSelectedKey();
        	}
        }
	    allowed.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			if (px / 4 > marginValues[i]*72 && py / 4 >= marginValues[i]*72) allowed.put(i, marginLabels[i].toString());
		}
		po = new PrintOption("margins", getResources().getString(R.string.label_page_margins), allowed);
		if (selection < allowed.size()) {
			po.selectKey(selection);
		} else {
			po.selectKey(allowed.size() - 1);
		}
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, po);
				break;
			}
		}

		// Layout runs only when some image source exists.
		if (imageIds != null || !imageUris.isEmpty() || !imagePaths.isEmpty() || imageUrls != null) {
			computeLayout();
		}
	}

	/**
	 * Picks one source in this order: "image_url" extra, shared URIs, file paths, then "image_id"
	 * extra; pageCount is the number of entries in that source.
	 */
	@SuppressWarnings("rawtypes")
	protected void loadImages() {
		imageUrls = (ArrayList) getIntent().getSerializableExtra("image_url");
		if (imageUrls != null) {
			fromImageIds = false;
			pageCount = imageUrls.size();
		} else {
			if (!imageUris.isEmpty()) {
				fromImageIds = false;
				pageCount = imageUris.size();
			} else if (!imagePaths.isEmpty()) {
				fromImageIds = false;
				pageCount = imagePaths.size();
			} else {
				fromImageIds = true;
				imageIds = (ArrayList) getIntent().getSerializableExtra("image_id");
				// With no "image_id" extra either, pageCount keeps its previous value.
				if (imageIds != null) pageCount = imageIds.size();
			}
		}
		computeLayout();
		updateDashboard();
	}

	public void updateDashboard() {
		// The header texts are built once and reused, so later calls only refresh the page count.
		if (dashboardTexts == null) {
			int icon;
			if ("facebook".equals(printType)) {
				icon = R.drawable.icon_facebook;
			} else if ("google_docs".equals(printType)) {
				icon = R.drawable.icon_gdrive;
			} else if ("box".equals(printType)) {
				icon = R.drawable.icon_box;
			} else if ("dropbox".equals(printType)) {
				icon = R.drawable.icon_dropbox;
			} else if ("sugarsync".equals(printType)) {
				icon = R.drawable.icon_sugarsync;
			} else if ("skydrive".equals(printType)) {
				icon = R.drawable.icon_skydrive;
			} else if ("evernote".equals(printType)) {
				icon = R.drawable.icon_evernote;
			} else if ("adobe".equals(printType)) {
				icon = R.drawable.icon_creative;
			} else {
				// Sources without their own icon use the third file-type icon.
				icon = FileEntry.iconResIds[2];
			}
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(icon);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(icon);
			String pagesText = String.format(getResources().getString(R.string.label_n_images), pageCount);
			// Cloud sources show the document type and title passed in the intent.
			if ("google_docs".equals(printType) || "box".equals(printType) || "dropbox".equals(printType) || "sugarsync".equals(printType) || "skydrive".equals(printType) || "evernote".equals(printType) || "adobe".equals(printType)) {
				dashboardTexts = new String[] {getIntent().getStringExtra("doc_type"), getIntent().getStringExtra("doc_title")};
			} else if (description != null) {
				dashboardTexts = new String[] {description, pagesText};
			} else if (fromImageIds) {
				dashboardTexts = new String[] {getString(PrintUtils.sourceTitleIds.get("gallery")), pagesText};
			} else if (!imagePaths.isEmpty()) {
				if (imagePaths.size() > 1) {
					// Several file paths show a fixed "External" title with the image count.
					dashboardTexts = new String[] {"External", pagesText};
				} else {
					dashboardTexts = PrintUtils.splitPath(imagePaths.get(0));
				}
			} else {
				dashboardTexts = new String[] {"facebook".equals(printType) ? getString(R.string.btn_facebook) : "External", pagesText};
			}
		}

		// The job name is the header's second line, which is the image count text for most
		// sources.
		jobName = dashboardTexts[1];
		String pagesText = String.format(getResources().getString(R.string.label_pages), pageCount);
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_h), dashboardTexts[0], dashboardTexts[1], pagesText);
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_v), dashboardTexts[0], dashboardTexts[1], pagesText);
	}

	/**
	 * Only content, file and data URIs are decoded locally; any other scheme is downloaded by URL.
	 */
	private boolean isSupportedUri(Uri uri) {
		// matches() needs the whole scheme to equal one of the three words, so "https" does not
		// match.
		return uri.getScheme().matches("content|file|data");
	}

	private boolean isSupportedUriString(String uriString) {
		return isSupportedUri(Uri.parse(uriString));
	}

	@Override
	protected PageRenderer createScaledPageJob(final int pageNumber,
											   final int pageWidthPt, final int pageHeightPt,
											   final int scaledDpiX, final int scaledDpiY) {
		// Renders a page at a scaled resolution: capture records the page in pixels and
		// renderRegion draws any part of that record into a bitmap.
		return new PageRenderer() {
			private final Object renderMutex = new Object();

			Picture picture;
			boolean rotate;

			private Bitmap bitmap;

			@Override
			public Picture capture() {
				// Page size in pixels, e.g. 612 points at 150 dpi gives 1275.
				int cropWidth  = pageWidthPt * scaledDpiX / 72;
				int cropHeight = pageHeightPt * scaledDpiX / 72;
				final int[] resultBuffer = new int[2];

				// Only the decode is serialized, so one renderer does not decode into its bitmap
				// field twice at once.
				synchronized (renderMutex) {
					// Sources are tried in this order: media ids, file paths, URL list, then
					// shared URIs; pageNumber indexes the chosen list.
					if (fromImageIds) {
						final long imageId = (Long) imageIds.toArray()[pageNumber];
						bitmap = ServiceLocator.getDispatcher().decodeMediaImage(imageId, activeActivity, resultBuffer, cropWidth, cropHeight);
					} else if (!imagePaths.isEmpty()) {
						final String path = imagePaths.get(pageNumber);
						bitmap = ServiceLocator.getDispatcher().decodeFileImage(path, resultBuffer, cropWidth, cropHeight);
					} else if (imageUrls != null) {
						final String imageUrl = imageUrls.get(pageNumber);
						if (isSupportedUriString(imageUrl)) {
							bitmap = ServiceLocator.getDispatcher().decodeUriImage(Uri.parse(imageUrl), activeActivity, resultBuffer, cropWidth, cropHeight);
						} else {
							bitmap = ServiceLocator.getDispatcher().downloadImage(imageUrl, resultBuffer, cropWidth, cropHeight);
						}
					} else {
						Uri uri = imageUris.get(pageNumber);
						if (isSupportedUri(uri)) {
							bitmap = ServiceLocator.getDispatcher().decodeUriImage(uri, activeActivity, resultBuffer, cropWidth, cropHeight);
						} else {
							bitmap = ServiceLocator.getDispatcher().downloadImage(uri.toString(), resultBuffer, cropWidth, cropHeight);
						}
					}
				}

				final String rejectedHost = ServiceLocator.getDispatcher().rejectedCertificateHost;
				// A failed decode with a rejected certificate host shows a dialog on the UI
				// thread; accepting trusts that host and reloads the images.
				if ((bitmap == null) && (rejectedHost != null)) {
					runOnUiThread(new Runnable() {
						public void run() {
							new DontAskAgainDialogBuilder(activeActivity, getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PrintHand.trustAllCertificates(rejectedHost);
									loadImages();
								}
							}, R.string.button_cancel).show();
						}
					});
				}

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				Rect paperRect = new Rect();
				if (printer != null) {
					try {
						paperRect = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				Rect margins = new Rect();

				int bitmapWidth = 0, bitmapHeight = 0;
				if (bitmap != null) {
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
				}

				boolean crop = false;
				// Key 1 of "crop" makes the image fit inside the target; otherwise it is trimmed
				// to fill.
				for (PrintOption option: options) if (option.getKey().equals("crop") && (option.getSelectedKey() == 1)) crop = true;

				boolean rotated = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("orientation")) {
						int orientation = option.getSelectedKey();
						// Swaps the pixel dimensions when orientation key 2 is chosen on a
						// portrait page, key 1 on a landscape page, or key 0 with a landscape
						// image.
						if (
								(pageWidthPt < pageHeightPt && orientation == 2) ||
										(pageWidthPt > pageHeightPt && orientation == 1) ||
										(bitmapWidth > bitmapHeight && orientation == 0)) {
							rotated = true;
							int z = cropWidth;
							cropWidth = cropHeight;
							cropHeight = z;
						}
					}
				}

				int m = 0;
				for (PrintOption option: options) {
					if (option.getKey().equals("margins")) {
						if (option.getSelectedKey() == 1) {
							// Margin keys 1, 2 and 3 give a quarter, a third and half an inch,
							// e.g. 37, 50 and 75 pixels at 150 dpi; key 0 leaves no margin.
							m = scaledDpiX / 4;
						} else if (option.getSelectedKey() == 2) {
							m = scaledDpiX / 3;
						} else if (option.getSelectedKey() == 3) {
							m = scaledDpiX / 2;
						}
						margins.set(m, m, cropWidth - m, cropHeight - m);
					}
				}
				for (PrintOption option: options) {
					// With scale key 1 the margin box is cut to the printable area, converted from
					// points to pixels at the scaled resolution.
					if (option.getKey().equals("scale") && (option.getSelectedKey() == 1) && !paperRect.isEmpty()) {
						Rect cropRect = new Rect();
						if (!rotated) {
							cropRect.set(
									paperRect.left*scaledDpiX/72,
									paperRect.top*scaledDpiX/72,
									paperRect.right*scaledDpiX/72,
									paperRect.bottom*scaledDpiX/72);
						} else {
							// When rotated, the printable area is turned 90 degrees: its top and
							// bottom become left and right, and its left and right are mirrored
							// against the page height.
							cropRect.set(
									paperRect.top*scaledDpiX/72,
									cropHeight - paperRect.right*scaledDpiX/72,
									paperRect.bottom*scaledDpiX/72,
									cropHeight - paperRect.left*scaledDpiX/72);
						}
						margins.setIntersect(cropRect, margins);
					}
				}

				int w = 0, h = 0;
				for (PrintOption option: options) {
					if (option.getKey().equals("size")) {
						int opt = option.getSelectedKey();
						// Key 0 uses the two values the decoder wrote into resultBuffer, key 1
						// fills the margin box, and the other keys use a fixed print size.
						if (opt == 0) {
							w = resultBuffer[0];
							h = resultBuffer[1];
						} else if (opt == 1) {
							w = margins.width();
							h = margins.height();
						} else {
							// Fixed sizes in pixels, e.g. 4"×6" at 150 dpi gives h = 600 and w =
							// 900; a portrait or square image swaps them to 600 wide and 900 tall.
							h = (int)(scaledDpiX * sizeValues[opt*2]);
							w = (int)(scaledDpiX * sizeValues[opt*2+1]);
							if (bitmapWidth <= bitmapHeight) {
								int z = h;
								h = w;
								w = z;
							}
						}
					}
				}

				boolean align = false;
				// Key 1 of "align" centres the target in the margin box; key 0 puts it at the
				// top-left margin corner.
				for (PrintOption option: options) if (option.getKey().equals("align") && (option.getSelectedKey() == 1)) align = true;

				boolean color = true;
				// Key 1 of "color" sets saturation to zero so the image draws in grey.
				for (PrintOption option: options) if (option.getKey().equals("color") && (option.getSelectedKey() == 1)) color = false;

				Picture picture = new Picture();

				Paint paint = createPaint();
				if (!color) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(matrix));
				}

				Canvas canvas = picture.beginRecording(cropWidth, cropHeight);

				canvas.drawColor(Color.WHITE);

				Matrix matrix = new Matrix();
				Matrix.ScaleToFit scaleType;
				float left, top;
				if (align) {
					scaleType = Matrix.ScaleToFit.CENTER;
					left = margins.left + (margins.width() - w) / 2;
					top = margins.top + (margins.height() - h) / 2;
				} else {
					scaleType = Matrix.ScaleToFit.START;
					left = margins.left;
					top = margins.top;
				}
				RectF target = new RectF(left, top, left + w, top + h);
				// A missing image or a zero-size target leaves the page blank white.
				if (bitmap == null || bitmapWidth <= 0 || bitmapHeight <= 0 || w <= 0 || h <= 0) {
					// nothing to draw
				} else if (crop) {
					// Fits the whole bitmap into the target keeping its aspect ratio; scaleType
					// sets whether it is centred or placed at the start.
					matrix.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight), target, scaleType);
					canvas.drawBitmap(bitmap, matrix, paint);
				} else {
					// trim the bitmap so that it fills the target area with its aspect ratio kept
					int dw = 0, dh = 0;
					// Both parts of the condition reduce to target ratio <= image ratio, meaning
					// the image is wider and its sides are trimmed; e.g. a 4000×3000 image in a
					// 1000×1000 target gives dw = (1333 − 1000) × 3 = 999, leaving a 3002×3000
					// square.
					if ((w > h && (double)w / h <= (double)bitmapWidth / bitmapHeight) || (w <= h && (double)w / h <= (double)bitmapWidth / bitmapHeight)) {
						dw = (bitmapWidth * h / bitmapHeight - w) * bitmapHeight / h;
					} else {
						// Otherwise the image is taller than the target and dh trims equal parts
						// from its top and bottom.
						dh = (bitmapHeight * w / bitmapWidth - h) * bitmapWidth / w;
					}

					Rect crop1 = new Rect(dw/2, dh/2, bitmapWidth-dw/2, bitmapHeight-dh/2);
					canvas.drawBitmap(bitmap, crop1, target, paint);
				}

				// Paints white over everything outside the margin box, hiding any part of the
				// image that extends past it.
				Paint mp = createPaint();
				mp.setColor(Color.WHITE);
				mp.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(0, 0, cropWidth, margins.top), mp);
				canvas.drawRect(new Rect(0, margins.bottom, cropWidth, cropHeight), mp);
				canvas.drawRect(new Rect(0, 0, margins.left, cropHeight), mp);
				canvas.drawRect(new Rect(margins.right, 0, cropWidth, cropHeight), mp);

				picture.endRecording();
				return picture;
			}

			@Override
			public Bitmap renderRegion(Rect rect) {
				Rect targetRect = new Rect(rect);
				Bitmap b = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);

				int dpiX = scaledDpiX;
				int dpiY = scaledDpiY;

				// The page is captured only once per renderer and reused for later regions; rotate
				// is set when the picture's orientation differs from the page's.
				if (picture == null) {
					picture = capture();
					rotate = picture.getWidth() > picture.getHeight() ^ pageWidthPt > pageHeightPt;
				}

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						Rect paperRect = printer.getPrintableArea().getRect();
						// Derives the output dpi from the region width over the printable-area
						// width; if that differs by more than 1 from the scaled dpi, both axes use
						// it.
						dpiX = 72 * rect.width() / paperRect.width();
						if (Math.abs(scaledDpiX - dpiX) > 1) dpiY = dpiX;
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				int w = pageWidthPt * dpiX / 72;
				int h = pageHeightPt * dpiY / 72;

				Canvas canvas = new Canvas(b);
				Rect drawTo;
				// A rotated page is turned 90 degrees and shifted so the region's top-right corner
				// lands at the bitmap origin, then drawn into a box with swapped width and height.
				if (rotate) {
					canvas.rotate(90);
					canvas.translate(-targetRect.top, -targetRect.right);
					drawTo = new Rect(0, 0, h, w);
				} else {
					canvas.translate(-targetRect.left, -targetRect.top);
					drawTo = new Rect(0, 0, w, h);
				}

				canvas.drawColor(Color.WHITE);

				canvas.drawPicture(picture, drawTo);

				return b;
			}
		};
	}

	@Override
	protected PageRenderer createPageJob(final int pageNumber, final int pageWidthPt, final int pageHeightPt, final int dpi) {
		// Renders a page at page-point size; capture records the Picture and renderRegion returns
		// no bitmap.
		return new PageRenderer() {
			private final Object renderMutex = new Object();

			private Bitmap bitmap;

			@Override
			public Picture capture() {
				// Output is sized in page points, not pixels, so all image sizes below are scaled
				// into that space.
				final int outputWidth  = pageWidthPt;
				final int outputHeight = pageHeightPt;
				final int[] resultBuffer = new int[2];

				synchronized (renderMutex) {
					if (fromImageIds) {
						final long imageId = (Long) imageIds.toArray()[pageNumber];
						bitmap = ServiceLocator.getDispatcher().decodeMediaImage(imageId,
								activeActivity, resultBuffer, outputWidth, outputHeight);
					} else if (!imagePaths.isEmpty()) {
						final String path = imagePaths.get(pageNumber);
						bitmap = ServiceLocator.getDispatcher().decodeFileImage(path, resultBuffer,
								outputWidth, outputHeight);
					} else if (imageUrls != null) {
						final String imageUrl = imageUrls.get(pageNumber);
						if (isSupportedUriString(imageUrl)) {
							bitmap = ServiceLocator.getDispatcher().decodeUriImage(Uri.parse(imageUrl),
									activeActivity, resultBuffer, outputWidth, outputHeight);
						} else {
							bitmap = ServiceLocator.getDispatcher().downloadImage(imageUrl, resultBuffer,
									outputWidth, outputHeight);
						}
					} else {
						Uri uri = imageUris.get(pageNumber);
						if (isSupportedUri(uri)) {
							bitmap = ServiceLocator.getDispatcher().decodeUriImage(uri,
									activeActivity, resultBuffer, outputWidth, outputHeight);
						} else {
							bitmap = ServiceLocator.getDispatcher().downloadImage(uri.toString(),
									resultBuffer, outputWidth, outputHeight);
						}
					}
				}

				final String rejectedHost = ServiceLocator.getDispatcher().rejectedCertificateHost;
				if ((bitmap == null) && (rejectedHost != null)) {
					runOnUiThread(new Runnable() {
						public void run() {
							new DontAskAgainDialogBuilder(activeActivity, getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PrintHand.trustAllCertificates(rejectedHost);
									loadImages();
								}
							}, R.string.button_cancel).show();
						}
					});
				}

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				// Paper size in points, from the printer when it reports one and otherwise the
				// base activity's page fields.
				int px = pageHeight;
				int py = pageWidth;
				Rect paperRect = new Rect();
				if (printer != null) {
					try {
						px = printer.getPrintableArea().getPaperWidth();
						py = printer.getPrintableArea().getPaperHeight();
						paperRect = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				RectF margins = new RectF();

				int bitmapWidth = 0, bitmapHeight = 0;
				if (bitmap != null) {
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
				}

				boolean crop = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("crop") && (option.getSelectedKey() == 1)) {
						crop = true;
						break;
					}
				}
				boolean rotated = false;
				int w = outputWidth;
				int h = outputHeight;
				for (PrintOption option : options) {
					if (option.getKey().equals("orientation")) {
						int orientation = option.getSelectedKey();
						// Only orientation key 2, or key 0 with a landscape image, rotates this
						// page.
						if (orientation == 2 || (bitmapWidth > bitmapHeight && orientation == 0)) {
							rotated = true;
							w = outputHeight;
							h = outputWidth;
							break;
						}
					}
				}
				// scale from paper points to output pixels, following the paper orientation
				float imgScale;
				// imgScale maps paper points to output units along the output width, e.g. portrait
				// 612×792 paper, not rotated, with w = 612 gives 1.0.
				if ((!rotated && px < py) || (rotated && px >= py)) {
					imgScale = (float)w/px;
				} else {
					imgScale = (float)w/py;
				}
				float m = 0;
				for (PrintOption option: options) {
					if (option.getKey().equals("margins")) {
						if (option.getSelectedKey() == 1) {
							// Quarter, third and half inch margins converted to output units
							// through imgScale.
							m = imgScale*72/4;
						} else if (option.getSelectedKey() == 2) {
							m = imgScale*72/3;
						} else if (option.getSelectedKey() == 3) {
							m = imgScale*72/2;
						}
						margins.set(m, m, w - m, h - m);
						break;
					}
				}
				RectF cropRect = new RectF();
				// When the paper orientation differs from the output orientation, the printable
				// area is rotated 90 degrees in the same way as in the scaled renderer.
				if ((!rotated && px >= py) || (rotated && px < py)) {
					cropRect.set(
							paperRect.top*imgScale,
							h - paperRect.right*imgScale,
							paperRect.bottom*imgScale,
							h - paperRect.left*imgScale);
				} else {
					cropRect.set(
							paperRect.left*imgScale,
							paperRect.top*imgScale,
							paperRect.right*imgScale,
							paperRect.bottom*imgScale);
				}
				for (PrintOption option : options) {
					if (option.getKey().equals("scale") && (option.getSelectedKey() == 1)) {
						// An empty printable area (no printer) leaves the margin box unchanged.
						if (!paperRect.isEmpty()) margins.setIntersect(cropRect, margins); 
						break;
					}
				}

				int sW = 0, sH = 0;
				for (PrintOption option : options) {
					if (option.getKey().equals("size")) {
						int opt = option.getSelectedKey();
						if (opt == 0) {
							// Key 0 works out the paper size in device pixels, at 300 dpi by
							// default or at the printer's resolution, so image pixels are scaled
							// as if printed one-to-one.
							px = (int)(pageHeight * 300 / 72.0);
							py = (int)(pageWidth * 300 / 72.0);
							if (printer != null) {
								try {
									px = (int)(printer.getPrintableArea().getPaperWidth() * printer.getPrintableArea().getResolutionX() / 72.0);
									py = (int)(printer.getPrintableArea().getPaperHeight() * printer.getPrintableArea().getResolutionY() / 72.0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							float pointScale;
							if (rotated) {
								// e.g. 612-point paper at 600 dpi is 5100 pixels; with w = 612 the
								// scale is 0.12, so a 3000-pixel-wide image takes 360 units.
								pointScale = (float)w/py;
							} else {
								pointScale = (float)w/px;
							}
							sW = (int)(resultBuffer[0] * pointScale);
							sH = (int)(resultBuffer[1] * pointScale);
							break;
						} else if (opt == 1) {
							sW = (int)margins.width();
							sH = (int)margins.height();
							break;
						} else {
							// Fixed print sizes in output units: inches × 72 points × imgScale,
							// swapped for portrait or square images.
							sH = (int)(72 * sizeValues[opt*2] * imgScale);
							sW = (int)(72 * sizeValues[opt*2+1] * imgScale);
							if (bitmapWidth <= bitmapHeight) {
								int z = sH;
								sH = sW;
								sW = z;
							}
							break;
						}
					}
				}

				boolean align = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("align") && (option.getSelectedKey() == 1)) {
						align = true;
						break;
					}
				}
				boolean color = true;
				for (PrintOption option : options) {
					if (option.getKey().equals("color") && (option.getSelectedKey() == 1)) {
						color = false;
						break;
					}
				}
				boolean showPrMargins = false;
				for (PrintOption option : options) {
					// When the show-margins option is on, the area outside the printable rectangle
					// is also painted white below.
					if (option.getKey().equals("show_pr_margins") && (option.getSelectedKey() == 1)) {
						showPrMargins = true;
					}
				}

				Picture picture = new Picture();

				Paint paint = createPaint();
				if (!color) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(matrix));
				}

				Canvas canvas = picture.beginRecording(w, h);
				canvas.drawColor(Color.WHITE);

				Matrix matrix = new Matrix();
				Matrix.ScaleToFit scaleType;
				float left, top;
				if (align) {
					scaleType = Matrix.ScaleToFit.CENTER;
					left = margins.left + (margins.width() - sW) / 2;
					top = margins.top + (margins.height() - sH) / 2;
				} else {
					scaleType = Matrix.ScaleToFit.START;
					left = margins.left;
					top = margins.top;
				}
				RectF target = new RectF(left, top, left + sW, top + sH);
				if (bitmap == null || bitmapWidth <= 0 || bitmapHeight <= 0 || sW <= 0 || sH <= 0) {
					// nothing to draw
				} else if (crop) {
					matrix.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight), target, scaleType);
					canvas.drawBitmap(bitmap, matrix, paint);
				} else {
					// trim the bitmap so that it fills the target area with its aspect ratio kept
					int dw = 0, dh = 0;
					// Same fill-by-trimming arithmetic as the scaled renderer, applied to the
					// sW×sH target.
					if ((sW > sH && (double) sW / sH <= (double) bitmapWidth / bitmapHeight) ||
							(sW <= sH && (double) sW / sH <= (double) bitmapWidth / bitmapHeight)) {
						dw = (bitmapWidth * sH / bitmapHeight - sW) * bitmapHeight / sH;
					} else {
						dh = (bitmapHeight * sW / bitmapWidth - sH) * bitmapWidth / sW;
					}

					Rect crop1 = new Rect(dw / 2, dh / 2, bitmapWidth - dw / 2, bitmapHeight - dh / 2);
					canvas.drawBitmap(bitmap, crop1, target, paint);
				}

				Paint mp = createPaint();
				mp.setColor(Color.WHITE);
				mp.setStyle(Paint.Style.FILL);
				canvas.drawRect(new RectF(0, 0, w, margins.top), mp);
				canvas.drawRect(new RectF(0, margins.bottom, w, h), mp);
				canvas.drawRect(new RectF(0, 0, margins.left, h), mp);
				canvas.drawRect(new RectF(margins.right, 0, w, h), mp);

				// Masks the parts of the page that the printer cannot print, so the preview shows
				// what will actually reach paper.
				if (showPrMargins) {
					canvas.drawRect(new RectF(0, 0, w, cropRect.top), mp);
					canvas.drawRect(new RectF(0, cropRect.bottom, w, h), mp);
					canvas.drawRect(new RectF(0, 0, cropRect.left, h), mp);
					canvas.drawRect(new RectF(cropRect.right, 0, w, h), mp);
				}

				picture.endRecording();
				return picture;
			}

			@Override
			public Bitmap renderRegion(Rect rect) {
				return null;
			}
		};
	}


	/**
	 * Pushes this activity's context type to the current printer and resets its size to 0,0;
	 * printer errors are only reported.
	 */
	public void applyPrinterSettings() {
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				printer.setContextType(contextType);
				printer.setSize(0, 0);
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
	}



	/**
	 * When the first printer option's current value has "Photo" in its label, resets the options
	 * at list positions 2, 3, 4 (and 5 when the scale option is present) to key 0; otherwise, when
	 * flush is true, restores the saved choices.
	 */
	public void storePremiumFlag(boolean flush) {
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				List<Option> printerOptions = printer.getOptions();

				if (printerOptions.size() > 0) {
					if (printer.getOptionValue(printerOptions.get(0)).getLabel().contains("Photo")) {
						List<PrintOption> options = getOptions();
						if (options.size() > 0) {
							// These are positions, not keys, so they depend on the order the
							// options were added to the list.
							options.get(2).selectKey(0);
							options.get(3).selectKey(0);
							options.get(4).selectKey(0);
							if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
								options.get(5).selectKey(0);
							}
						}
					} else if (flush) {
						restoreSavedOptions();
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void updatePrintOptions() {
		// Only logs analytics events naming the gallery source; no option is changed.
		String eventName = PrintUtils.sourceLabels.get("gallery");
		Hashtable<String, String> eventParam = new Hashtable<String, String>();
		eventParam.put("data source", eventName);
		FlurryAgent.logEvent("Print data " + eventName);
		FlurryAgent.logEvent("Print data", eventParam);
	}

	/**
	 * Downloads a cloud file into the cache directory, reporting progress on the UI thread, then
	 * loads it as the single image or shows an error.
	 */
	private class CloudDownloadThread extends Thread {
		CloudFile2 cloudFile;

		public CloudDownloadThread(CloudFile2 cloudFile) {
			this.cloudFile = cloudFile;
		}

		@Override
		public void run() {
			try {
				activeActivity.runOnUiThread(new Runnable() {
					public void run() {
						activeActivity.showProgressMessage(getResources().getString(R.string.label_processing));
					}
				});
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}

			try {
				long length = this.cloudFile.getSize();
				long total = 0;
				int progress = 0;
				InputStream is = this.cloudFile.openStream();
				// Only the base name of the cloud file name is used, so the file always lands
				// directly in the cache directory.
				final File file = new File(StorageUtils.getCacheDir(ActivityPreviewImages.this, false, true), new File(this.cloudFile.getFileName()).getName());
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					byte buf[] = new byte[4096];
					do {
						int numread = is.read(buf);
						if (numread == -1) break;
						fos.write(buf, 0, numread);
						// Progress is reported only when the size is known and only when the whole
						// percent rises, e.g. 4096 of 10000 bytes gives 40.
						if (length > 0) {
							total += numread;
							int newProgress = (int) (total * 100 / length);
							if (newProgress > progress) {
								progress = newProgress;
								final int _progress = progress;
								activeActivity.runOnUiThread(new Runnable() {
									public void run() {
										activeActivity.setProgressPercent(_progress);
									}
								});
							}
						}
					}
					while (true);
				} finally {
					// The nested finally closes the input stream even if closing the output stream
					// throws.
					try {
						if (fos != null) fos.close();
					} finally {
						is.close();
					}
				}
				imagePaths.add(file.getAbsolutePath());
				// Storing the path in the intent lets later reloads find the downloaded file
				// without downloading it again.
				getIntent().putExtra("path", imagePaths.get(0));

			} catch (Exception e) {
				// Any failure in opening, copying or closing marks the load failed, so the UI step
				// below shows an error instead of loading.
				ActivityPreviewImages.this.loadFailed = true;
				CrashReporter.report(e);
				e.printStackTrace();
			}

			try {
				activeActivity.runOnUiThread(new Runnable() {
					public void run() {
						activeActivity.dismissProgress();
						if (!ActivityPreviewImages.this.loadFailed) {
							loadImages();
						} else {
							activeActivity.showErrorRes(R.string.error_file_open);
						}
					}
				});

			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
	}

}
