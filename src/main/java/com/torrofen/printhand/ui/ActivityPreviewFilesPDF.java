/*
 * Previews a PDF file for printing and opens it through a native render library. onCreate resolves
 * the file from the intent, copying shared content into a cache file when no readable path exists,
 * and adds or drops the scale and margin options to suit the current printer. A chain of worker
 * threads, tracked in the single workerThread field, then runs. LibraryLoaderThread loads the
 * library whose version is recorded in preferences, or installs it first. RenderThread opens the
 * document, asks for a password when needed, and publishes the page count. Page jobs build
 * PagePicture objects that draw pages through PDFrender5 on Lollipop and later, or through
 * PDFrender otherwise.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printershare.PDFrender;
import com.torrofen.printershare.PDFrender5;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.driver.Driver;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class ActivityPreviewFilesPDF extends BasePreviewActivity {

	/**
	 * Default shared preferences; initRenderer reads the installed render library version from the
	 * "lib_pdfrender" key.
	 */
	private SharedPreferences prefs;

	/**
	 * Stays null until the user enters a password in the dialog RenderThread shows on status 4; it
	 * is then passed to every later create call.
	 */
	private String password = null;
	/**
	 * Holds the loader, render or network thread currently at work; hasValidLicense starts a
	 * loader only while this is null, and the threads reset or replace it when they finish or hand
	 * off.
	 */
	private Thread workerThread;
	/**
	 * Set once in onCreate from the Android version; useRender5 chooses PDFrender5 over PDFrender
	 * for every render call, while useRender6 and useRender7 only change the expected library
	 * version and, for 7, the extra libraries installed and loaded.
	 */
	private boolean useRender6, useRender5, useRender7;
	/**
	 * Two strings shown in the dashboard headers, a document type and a title, built once by
	 * updateDashboard.
	 */
	private String[] docInfo;
	private String filePath;
	private String description;
	/**
	 * Set in onPause so that onResume refreshes the dashboard only when returning from a pause,
	 * not on the first resume.
	 */
	private boolean resumePending;
	/**
	 * Readable file behind a shared uri, either the uri's own path or a copy in the cache dir;
	 * RenderThread prefers it over filePath.
	 */
	private File localFile;

	/**
	 * Static and volatile because the native library is loaded once per process: worker threads
	 * set it and releaseRenderer reads it on the UI thread.
	 */
	private static volatile boolean renderLibLoaded = false;

	/**
	 * Offers the scale and show-margins options only when the printer's printable rect fails to
	 * contain the full paper rect, then reloads saved options and restarts the loader so the
	 * document is opened again. Example: a paper of 850x1100 with printable rect (25,25,825,1075)
	 * leaves margins, so both options are added; with no printer, both are removed.
	 */
	@Override
	protected void refreshPages() {
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					// The pair is added and removed together, and the contains check keeps it from
					// being added twice.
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
		loadSavedOptions();
		if (!DeviceUtils.isFroyoOrLater()) {
			Toast.makeText(this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
		} else {
			workerThread = new LibraryLoaderThread(true);
			workerThread.start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Keys 0, 1 and 2 match the switch cases in the page jobs: fit to paper, fit to printable
		// area and original size.
		scaleLabels = new CharSequence[3];
		scaleLabels[0] = getResources().getString(R.string.label_fit_to_paper_size);
		scaleLabels[1] = getResources().getString(R.string.label_fit_to_printable_area);
		scaleLabels[2] = "Original size";
		SparseArray<String> sa = new SparseArray<String>(scaleLabels.length);
		for (int i = 0; i < scaleLabels.length; i++) {
			sa.put(i, scaleLabels[i].toString());
		}
		scaleOption = new PrintOption("scale", getString(R.string.label_printable_area),
				sa);
		
		// Fit to paper is the default; restoreSavedOptions below may replace it.
		scaleOption.selectKey(0);
		
		// The version checks nest: a Nougat device has all three flags true, which is why
		// initRenderer and installLibraries test useRender7 first and useRender5 last.
		useRender5 = DeviceUtils.isLollipopOrLater();
		useRender6 = DeviceUtils.isMarshmallowOrLater();
		useRender7 = DeviceUtils.isNougatOrLater();

		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("files"));
		
		contextType = ContextType.FILES;

		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}
		
		description = null;
		
		resumePending = false;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent myIntent = getIntent();

		printType = myIntent.getStringExtra("type");
		if (printType == null) {
			printType = "files";
		}
		filePath = myIntent.getStringExtra("path");
		
		boolean error = false;
		int errorRes = 0;
		// For this action the path is everything after the first five characters of a "file:/"
		// uri, percent-decoded, so "file:/sdcard/My%20Doc.pdf" gives "/sdcard/My Doc.pdf"; other
		// uris keep the "path" extra. The result is written back into the intent.
		if("com.torrofen.printhand.action.printobject".equals(myIntent.getAction())) {
			Uri data = myIntent.getData();
			try {
				
				String path = data.toString();
				if(path.indexOf("file:/") >= 0) {
					filePath = Uri.decode(path.substring(5));
				} 
				myIntent.putExtra("path", filePath);
				description = myIntent.getStringExtra("description");
				error = false;
			} catch(Exception e){
				CrashReporter.report(e);
				e.printStackTrace();
				error = true;
				errorRes = R.string.error_file_open;
			}
		}

		if (printer != null) {
			
			try {
				printer.setSize(0, 0);
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					options.add(scaleOption);
					options.add(showMarginsOption);
				}
				// When started from the print service, the first printer option whose id contains
				// "paper" is set to the value whose key equals the "media_size" extra; if no value
				// matches, the option is left as it was.
				if (myIntent.getBooleanExtra("from_service", false)) {
					for (Option opt : printer.getOptions()) {
						if (opt.getId().contains("paper")) {
							String res = myIntent.getStringExtra("media_size");
							for (OptionValue value : printer.getOptionValues(opt)) {
								if (value.getKey().equals(res)) {
									printer.setOption(opt, value);
									break;
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}

		// Runs after the printer options are set and the scale option is added, so saved choices
		// can be applied to them.
		restoreSavedOptions();
		
		// With no path and a source other than "box", the content comes from EXTRA_STREAM for
		// ACTION_SEND, or else from the intent data. A uri whose path names a readable regular
		// file is used directly; otherwise its content is copied into the cache dir.
		if ((filePath == null) && (!"box".equals(printType))) {
			try {
				Uri uri;
				if(Intent.ACTION_SEND.equals(myIntent.getAction())) {
					uri = (Uri) myIntent.getExtras().get(Intent.EXTRA_STREAM);
				} else {
					uri = myIntent.getData();
				}
				localFile = new File(uri.getPath());
				if (!localFile.isFile() || !localFile.exists() || !localFile.canRead()) {
					localFile = null;
				}

				if (localFile == null) {
					// Copy the shared content into a local file
					localFile = new File(StorageUtils.getCacheDir(this, false, true), getFileName(uri));
					// Copies in 4096-byte chunks. On FileNotFoundException only the trace is
					// printed and filePath still names the cache path; an IOException deletes the
					// partial copy; a SecurityException reports an open error.
					try (InputStream is = getContentResolver().openInputStream(uri);
						 OutputStream os = new FileOutputStream(localFile)) {
						byte[] bt = new byte[4096];
						int read;
						while ((read = is.read(bt)) != -1) {
							os.write(bt, 0, read);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						localFile.delete();
					} catch (SecurityException e) {
						e.printStackTrace();
						error = true;
						errorRes = R.string.error_file_open;
					}
				}
				filePath = localFile.getAbsolutePath();
				getIntent().putExtra("path", filePath);
			} catch(Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
				error = true;
				errorRes = R.string.error_file_open;
			}
		}
		
		// Without an error, hasValidLicense runs only when the base class hasn't shown the splash;
		// it refreshes the dashboard and starts the loader.
		if (!error) {
			if (!splashShown) {
				hasValidLicense();
			}
		} else {
			showErrorRes(errorRes);
		}
		

	}

	/**
	 * Picks a file name for the content behind the uri.
	 */
	private String getFileName(Uri uri) {
		// Tries three sources in turn. The uri's last segment, cut at its last '/' and decoded, is
		// kept only if FileEntry.iconTypeForName returns more than 1 for it. Next comes the first
		// column of a DISPLAY_NAME query, and last a name built from the MIME type, so
		// "application/pdf" yields "printhand_temp.pdf" and an unknown type yields
		// "printhand_temp.tmp".
		String name = uri.getLastPathSegment();
		if (name != null) {
			String[] ss = name.split("/");
			name = lastPathPart(Uri.decode(ss[ss.length - 1]));
			if (name != null && FileEntry.iconTypeForName(name) > 1) {
				return name;
			}
		}


		try {
			Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				int i = c.getColumnIndex(c.getColumnNames()[0]);
				// A cursor with no rows or no column gives null here, which falls through to the
				// MIME-type name.
				name = i >= 0 && c.moveToFirst() ? lastPathPart(c.getString(i)) : null;
				c.close();
				if (name != null) {
					return name;
				}
			}
		} catch (SecurityException se) {
			se.printStackTrace();
			CrashReporter.report(se);
		}

		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String mime = getContentResolver().getType(uri);
		String ext = mtm.getExtensionFromMimeType(mime);
		return "printhand_temp." + (ext == null ? "tmp" : ext);
	}

	/**
	 * Returns the part of the name after its last path separator, or null if no usable name remains.
	 */
	private static String lastPathPart(String name) {
		if (name == null) {
			return null;
		}
		// Keeps the result a single path component: "a/b/c.pdf" gives "c.pdf", while "dir/" gives
		// an empty name and so null.
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			return null;
		}
		return name;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void hasValidLicense() {

		updateDashboard();

		// refreshPending comes from the base class; while a refresh is pending or a worker runs,
		// no second loader is started.
		if ((workerThread == null) && (!refreshPending)) {
			if (DeviceUtils.isFroyoOrLater()) {
				workerThread = new LibraryLoaderThread(true);
				workerThread.start();
			} else {
				Toast.makeText(this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only a pause sets the flag, so the first resume after onCreate doesn't refresh the
		// dashboard twice.
		if (resumePending) {
			updateDashboard();
		}
		resumePending = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		resumePending = true;
	}

	protected void releaseRenderer() {
		// The native destroy is called only after System.load has succeeded, since calling a
		// native method of an unloaded library throws UnsatisfiedLinkError; the class chosen
		// matches the one that opened the document.
		if (renderLibLoaded) {
			if (useRender5) {
				PDFrender5.destroy();
			} else {
				PDFrender.destroy();				
			}
		}
	}

	@Override
	protected void onDestroy() {
		releaseRenderer();
		resumePending = false;
		super.onDestroy();
	}

	/**
	 * Cloud sources get their own icon and take type and title from the "doc_type" and "doc_title"
	 * extras. Other files get an icon from their name, and their title from description or from
	 * PrintUtils.splitPath(filePath). docInfo is computed once, but both headers are rebound on
	 * every call so the page count stays current.
	 */
	private void updateDashboard() {

		if (docInfo == null) {
			int icon;
			if ("google_docs".equals(printType)) {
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
				icon = FileEntry.iconResIds[FileEntry.iconTypeForName(filePath)];
			}
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(icon);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(icon);
			
			docInfo =
					("google_docs".equals(printType)) || ("box".equals(printType))
					|| ("dropbox".equals(printType)) || ("sugarsync".equals(printType))
					|| ("skydrive".equals(printType)) || ("evernote".equals(printType))
					|| ("adobe".equals(printType)) ?
							new String[] {
									getIntent().getStringExtra("doc_type"),
									getIntent().getStringExtra("doc_title") } :
										description != null ? new String[] {
												getIntent().getStringExtra("doc_type"),
												description } : PrintUtils.splitPath(filePath);
		}

		// Both dashboard views, preview_dashboard_h and preview_dashboard_v, receive the same
		// type, title and page-count text.
		bindHeader(((ViewGroup) findViewById(R.id.preview_dashboard_h)), docInfo[0], docInfo[1],
				String.format(getResources().getString(R.string.label_pages), pageCount));
		bindHeader(((ViewGroup) findViewById(R.id.preview_dashboard_v)), docInfo[0], docInfo[1],
				String.format(getResources().getString(R.string.label_pages), pageCount));
		
	}
	
	/**
	 * Builds a job whose picture is made lazily and cached, and whose renderRegion draws one
	 * rectangle of the page into a bitmap.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected PageRenderer createScaledPageJob(final int pageIndex, final int pointWidth, final int pointHeight,
			final int dpiX, final int dpiY) {
		return new PageRenderer() {
			private PagePicture picture = null; 
			@Override
			public Picture capture() {
				return buildPicture();
			}
			
			public PagePicture buildPicture() {
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				// pageWidth and pageHeight from the base class are the fallback when there is no
				// printer or its printable area can't be read.
				int taHeight = pageHeight;
				int taWidth = pageWidth;
				Rect printableArea = new Rect(0, 0, taHeight, taWidth);

				if (printer != null) {
					try {
						taHeight = printer.getPrintableArea().getPaperWidth();
						taWidth = printer.getPrintableArea().getPaperHeight();
						printableArea = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				// Page sizes end up in 100-dpi units. PDFrender5 reports points, scaled by 100/72,
				// so A4 at 595x842 points becomes about 826x1169. With PDFrender, entries 2 and 3
				// replace the width and height when they are positive and smaller, and a rotation
				// of 90 or 270 in entry 4 swaps the two.
				double[] pageSize = new double[2];
				if (useRender5) {
					PDFrender5.getPageSize(pageIndex, pageSize);
					pageSize[0] = pageSize[0] * 100 / 72;
					pageSize[1] = pageSize[1] * 100 / 72;
				} else {
					pageSize = PDFrender.getPageSize(pageIndex + 1);
					int pw = (int) (pageSize[0] * 100 / 72);
					int ph = (int) (pageSize[1] * 100 / 72);
					if ((pageSize[2] > 0) && (pageSize[2] < pageSize[0])) {
						pw = (int) (pageSize[2] * 100 / 72);
					}
					if ((pageSize[3] > 0) && (pageSize[3] < pageSize[1])) {
						ph = (int) (pageSize[3] * 100 / 72);
					}
					if ((pageSize[4] == 90) || (pageSize[4] == 270)) {
						pageSize[0] = ph;
						pageSize[1] = pw;
					} else {
						pageSize[0] = pw;
						pageSize[1] = ph;
					}
				}
				int pw = (int) pageSize[0];
				int ph = (int) pageSize[1];
				// A page wider than tall is treated as landscape: the target swaps pointWidth and
				// pointHeight, and taHeight takes the paper height so that scaleFactor still
				// divides the long side by the long side.
				boolean dstLandscape = pw > ph;
				int w = dstLandscape ? pointHeight : pointWidth;
				int h = dstLandscape ? pointWidth : pointHeight;
				if (dstLandscape) {
					taHeight = taWidth;
				}
				PagePicture result = null;
				RectF srcRect = new RectF(0, 0, w, h);
				for (PrintOption po : options) {
					if (po.getKey().equals("scale")) {
						// Maps printer units to target points. If the paper is 850 units wide and
						// w is 595, scaleFactor is 0.7 and a printable left edge of 25 lands at
						// 17.5. In landscape, case 1 turns the rect by taking x from w minus its
						// bottom edge.
						float scaleFactor = (float) w / taHeight;
						switch (po.getSelectedKey()) {
						case 0: // fit to paper
							srcRect.set(0, 0, w, h);
							
							break;
						case 1: // printable area
							if (dstLandscape) {
								srcRect.set(w - printableArea.bottom * scaleFactor, printableArea.left * scaleFactor, w - printableArea.top * scaleFactor, printableArea.right * scaleFactor);
							} else {
								srcRect.set(printableArea.left * scaleFactor, printableArea.top * scaleFactor, printableArea.right * scaleFactor, printableArea.bottom * scaleFactor);
							}
							break;
						
						case 2: // Original size
							// Original size turns the 100-dpi page back into points (times 72/100)
							// and then applies the same printer-to-target factor.
							srcRect.set(0, 0, pw * 72f * scaleFactor / 100, ph * 72f * scaleFactor / 100);
							break;	
						}
					}
				}

				try {
					ServiceLocator.clearMemory();
					// PDFrender5 numbers pages from 0 and PDFrender from 1, hence the offset. On
					// OutOfMemoryError the result stays null, and renderRegion then returns a
					// blank bitmap.
					result = new PagePicture(pageIndex + (useRender5?0:1), pw, ph, w, h, srcRect, null, false);
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.report(e);
				} catch (OutOfMemoryError e) {
					
				}
				return result;
			}

			@Override
			public Bitmap renderRegion(Rect rect) {
				// Copies the requested region so its bounds are used consistently for the bitmap
				// size and the translation, whatever later happens to rect.
				final Rect rectball = new Rect(rect);
				int realDpiX = dpiX;
				int realDpiY = dpiY;
				Bitmap bitmap = Bitmap.createBitmap(rectball.width(), rectball.height(), Bitmap.Config.ARGB_8888);
				if (this.picture == null) {
					this.picture = buildPicture();
				}
				if (this.picture == null) return bitmap;

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						// Derives the dpi from the region width against the printable rect width.
						// Example: 1700 pixels over a width of 600 gives 204; since that differs
						// from a dpiX of 200 by more than 1, both axes use 204.
						realDpiX = rect.width() * 72 / printer.getPrintableArea().getRect().width();
						if (Math.abs(dpiX - realDpiX) > 1) {
							realDpiY = realDpiX;
						}
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				// The full page size in pixels at the chosen dpi; Canvas.drawPicture with a Rect
				// scales the picture's getWidth and getHeight to fit srcRect.
				int srcWidth = pointWidth * realDpiX / 72;
				int srcHeight = pointHeight * realDpiY / 72;
				Driver.BitmapCanvas preview = new Driver.BitmapCanvas(bitmap);
				Rect srcRect;
				// A landscape picture is drawn rotated by 270 degrees, with the translation
				// arranged so the requested region still falls at the bitmap origin.
				if (this.picture.isLandscape()) {
						preview.rotate(270);
						preview.translate(-(srcHeight - rectball.top), -rectball.left);
						srcRect = new Rect(0, 0, srcHeight, srcWidth);
				} else {
					preview.translate(-rectball.left, -rectball.top);
				 srcRect = new Rect(0, 0, srcWidth, srcHeight);
				}
				preview.drawColor(Color.WHITE);
				preview.drawPicture(this.picture, srcRect);
				return bitmap;
			}
		};
	}
	
	/**
	 * Same page-size steps as the scaled job, but it always builds marginRect and passes it on, so
	 * the picture can paint the non-printable strips white; this job supplies only capture, and
	 * its renderRegion returns null.
	 */
	@Override
	protected PageRenderer createPageJob(final int pageIndex, final int pointWidth, final int pointHeight,
			final int dpiY) {
		return (new PageRenderer() {
			
			@Override
			public Picture capture() {
				return buildPicture();
			}
			
			public PagePicture buildPicture() {

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				PagePicture result = null;
				int taHeight = pageHeight;
				int taWidth = pageWidth;
				Rect printableArea = new Rect(0, 0, taHeight, taWidth);

				if (printer != null) {
					try {
						taHeight = printer.getPrintableArea().getPaperWidth();
						taWidth = printer.getPrintableArea().getPaperHeight();
						printableArea = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				double[] pageSize = new double[2];
				if (useRender5) {
					PDFrender5.getPageSize(pageIndex, pageSize);
					pageSize[0] = pageSize[0] * 100 / 72;
					pageSize[1] = pageSize[1] * 100 / 72;
				} else {
					pageSize = PDFrender.getPageSize(pageIndex + 1);
					int pw = (int) (pageSize[0] * 100 / 72);
					int ph = (int) (pageSize[1] * 100 / 72);
					if ((pageSize[2] > 0) && (pageSize[2] < pageSize[0])) {
						pw = (int) (pageSize[2] * 100 / 72);
					}
					if ((pageSize[3] > 0) && (pageSize[3] < pageSize[1])) {
						ph = (int) (pageSize[3] * 100 / 72);
					}
					if ((pageSize[4] == 90) || (pageSize[4] == 270)) {
						pageSize[0] = ph;
						pageSize[1] = pw;
					} else {
						pageSize[0] = pw;
						pageSize[1] = ph;
					}
				}
				int pw = (int) pageSize[0];
				int ph = (int) pageSize[1];
				boolean dstLandscape = pw > ph;
				int w = dstLandscape ? pointHeight : pointWidth;
				int h = dstLandscape ? pointWidth : pointHeight;
				// In landscape the paper height is the divisor directly, which matches the
				// taHeight swap in the scaled job.
				float scaleFactor = (float) w / (dstLandscape ? taWidth : taHeight);
				RectF srcRect = new RectF(0, 0, w, h);
				RectF marginRect = dstLandscape ?
						new RectF(w - printableArea.bottom * scaleFactor, printableArea.left * scaleFactor, w - printableArea.top * scaleFactor, printableArea.right * scaleFactor) :
						new RectF(printableArea.left * scaleFactor, printableArea.top * scaleFactor, printableArea.right * scaleFactor, printableArea.bottom * scaleFactor);
				for (PrintOption po : options) {
					if (po.getKey().equals("scale")) {
						switch (po.getSelectedKey()) {
						case 0: // fit to paper
							srcRect.set(0, 0, w, h);
							break;
						case 1: // printable area
							srcRect.set(marginRect);
							break;
						case 2: // original size
							srcRect.set(0, 0, pw * 72f * scaleFactor / 100, ph * 72f * scaleFactor / 100);
							break;
						}
					}
				}

				// Margins are painted only when the show_pr_margins option has key 1 selected.
				boolean drawMargins = false;
				for (PrintOption po : options) {
					if (po.getKey().equals("show_pr_margins")) {
						drawMargins = (po.getSelectedKey() == 1);
						break;
					}
				}
				try {
					ServiceLocator.clearMemory();
					result = new PagePicture(pageIndex + (useRender5?0:1), pw, ph, w, h, srcRect, marginRect, drawMargins);
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.report(e);
				} catch (OutOfMemoryError e) {
					
				}

				return result;
			}
			
			@Override
			public Bitmap renderRegion(Rect rect) {
				return null;
			}
		});
	}

	// Returns the offset of the byte sequence in the file, -1 if it is not there
	private int indexOfBytes(final File file, final byte[] bytes) throws Exception {
		// Reads the file once, byte by byte: c counts bytes read, i holds the offset where the
		// current run of matching bytes began, and j holds how many bytes of the pattern have
		// matched; a full match stops the read.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 4096);
		
		int b, c = 0, i = -1, j = 0;
		while ((b = bis.read()) != -1) {
			if (bytes[j] == b) {
				if (j == 0) i = c;
				j++;
				if (j == bytes.length) break;
			} else {
				j = 0;
				i = -1;
			}
			c++;
		}
		bis.close();
		
		return i;
	}

	private boolean initRenderer() throws Exception {
		// Returns false, which sends the caller to install the library, when the "lib_pdfrender"
		// preference doesn't hold this renderer's version (7.0.2, 6.0.1, 5.0.1, or 3.5.6 on older
		// systems) or when libpdfrenderJNI.so is missing.
		if (useRender7) {
			if (!"7.0.2".equals(prefs.getString("lib_pdfrender", ""))) {
				return false;
			}
		} else if (useRender6) {
			if (!"6.0.1".equals(prefs.getString("lib_pdfrender", ""))) {
				return false;
			}
		} else if (useRender5) {
			if (!"5.0.1".equals(prefs.getString("lib_pdfrender", ""))) {
				return false;
			}
		} else {
			if (!"3.5.6".equals(prefs.getString("lib_pdfrender", ""))) {
				return false;
			}
		}

		File folderLibs = StorageUtils.getPhoneDir(this, "lib_pdfrender");
		// System.load runs only once per process; on Nougat the copied system libraries are loaded
		// ahead of the JNI library.
		if (!renderLibLoaded) {
			File fileLib = new File(folderLibs, "libpdfrenderJNI.so");
			if (!fileLib.exists()) {
				return false;
			}
			if (useRender7) { // Android 7.0
				System.load(new File(folderLibs, "libc++.so").getAbsolutePath());
				System.load(new File(folderLibs, "libpng.so").getAbsolutePath());
				System.load(new File(folderLibs, "libft2.so").getAbsolutePath());
				System.load(new File(folderLibs, "").getAbsolutePath());
			}
			System.load(fileLib.getAbsolutePath());
			renderLibLoaded = true;
		}

		// create with a null document probes whether the library starts. With PDFrender, status
		// 100 counts as not installed; any other non-zero status is thrown and reported by the
		// loader thread.
		int stats = 0;
		if (useRender5) {
			stats = PDFrender5.create(null, null);
		} else {
			stats = PDFrender.create(null, null,
					StorageUtils.getSdcardDir(this, "lib_pdfrender").getAbsolutePath(),
					StorageUtils.getCacheDir(this, false, false).getAbsolutePath());
			if (stats == 100) {
				return false;
			}
		}
		if (stats != 0) {
			throw new Exception("PDF Render error " + stats + ".");
		}

		return true;
	}

	/**
	 * Runs on a worker thread and posts the progress UI to the main thread. Pack strings take the
	 * form name|version|file, matching the versions initRenderer expects. Afterwards it starts a
	 * loader with install disallowed, so a library that still fails leads to an error message
	 * rather than a second install.
	 */
	private void installLibraries(final boolean retryOnFailure, final boolean useWifiOption) {
		activeActivity.runOnUiThread(new Runnable() {
			public void run() {
				activeActivity.showProgressMessage(getResources().getString(R.string.label_processing));
			}
		});
		try {
			if (useRender7) {
				installLibraryPack("lib_pdfrender|7.0.2|libpdfrenderJNI.so", true);
				
				// An ABI name containing "_64" selects /system/lib64 as the source of the copied
				// libraries, and any other selects /system/lib.
				String arch = PrintHand.getPackAbi(this, true, false);
				String suffix;
				if (arch.indexOf("_64") < 0) {
					suffix = "lib";
				} else {
					suffix = "lib64";
				}
				File sourceFile = new File("/system/" + suffix + "");
				File targetFile = new File(StorageUtils.getPhoneDir(this, "lib_pdfrender"), "");
				FileInputStream fis = new FileInputStream(sourceFile);
				FileOutputStream fos = new FileOutputStream(targetFile);
				
				// Copies each file in 32 KB chunks until read returns -1.
				int offset = 0;
		        int bufferSize = 32768;
		        byte buffer[] = new byte[bufferSize];
		        while (true) {
		      	  offset = fis.read(buffer);
		            if (offset < 0) break;
		            fos.write(buffer, 0, offset);
		        }
		        fos.close();
		        fis.close();
		        
				sourceFile = new File("/system/" + suffix + "/libft2.so");
				targetFile = new File(StorageUtils.getPhoneDir(this, "lib_pdfrender"), "libft2.so");
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(targetFile);
		        while (true) {
		      	  offset = fis.read(buffer);
		            if (offset < 0) break;
		            fos.write(buffer, 0, offset);
		        }
		        fos.close();
		        fis.close();
		        
				sourceFile = new File("/system/" + suffix + "/libpng.so");
				targetFile = new File(StorageUtils.getPhoneDir(this, "lib_pdfrender"), "libpng.so");
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(targetFile);
		        while (true) {
		      	  offset = fis.read(buffer);
		            if (offset < 0) break;
		            fos.write(buffer, 0, offset);
		        }
		        fos.close();
		        fis.close();
		        
				sourceFile = new File("/system/" + suffix + "/libc++.so");
				targetFile = new File(StorageUtils.getPhoneDir(this, "lib_pdfrender"), "libc++.so");
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(targetFile);
		        while (true) {
		      	  offset = fis.read(buffer);
		            if (offset < 0) break;
		            fos.write(buffer, 0, offset);
		        }
		        fos.close();
		        fis.close();
			} else if (useRender6) {
				installLibraryPack("lib_pdfrender|6.0.1|libpdfrenderJNI.so", true);
			} else if (useRender5) {
				installLibraryPack("lib_pdfrender|5.0.1|libpdfrenderJNI.so", true);
			} else {
				installLibraryPack("lib_pdfrender|3.5.6|libpdfrenderJNI.so", true);
			}

			// Patch the renderer library to match the symbols of the system skia library
			File fileLib = new File(StorageUtils.getPhoneDir(this, "lib_pdfrender"), "libpdfrenderJNI.so");
			// When libskia.so is absent, libsgl.so is searched instead; fileSkia is then checked
			// for each symbol name below.
			File fileSkia = new File("/system/lib/libskia.so");
			if (!fileSkia.exists()) {
				fileSkia = new File("/system/lib/libsgl.so");
				if (fileSkia.exists()) {
					byte[] btSkFileName = new byte[] {};
					int i = indexOfBytes(fileLib, btSkFileName);
					if (i != -1) {
						RandomAccessFile raf = new RandomAccessFile(fileLib, "");
						raf.seek(i + 4);
						raf.write(new byte[] {});
						raf.close();
					}
				}
			}

			{
				byte[] btSgl = "".getBytes();

				if (indexOfBytes(fileSkia, btSgl) == -1) {
					int i = indexOfBytes(fileLib, btSgl);
					if (i != -1) {
						RandomAccessFile raf = new RandomAccessFile(fileLib, "");
						raf.seek(i + btSgl.length - 1);
						raf.write((int) 0);
						raf.close();
					}
				}
				
				btSgl = "_ZN8SkBitmap9setConfigENS_6ConfigEiij11SkAlphaType".getBytes();
				
				// Each symbol missing from the system library gets one byte of its first copy in
				// the JNI library overwritten. Writing 0 at length minus 13 cuts off the trailing
				// "11SkAlphaType", so "_ZN8SkBitmap9setConfigENS_6ConfigEiij11SkAlphaType" is
				// stored as "_ZN8SkBitmap9setConfigENS_6ConfigEiij".
				if (indexOfBytes(fileSkia, btSgl) == -1) {
					int i = indexOfBytes(fileLib, btSgl);
					if (i != -1) {
						RandomAccessFile raf = new RandomAccessFile(fileLib, "");
						raf.seek(i + btSgl.length - 13);
						raf.write((int) 0);
						raf.close();
					}
					
					btSgl = "".getBytes();
					if (indexOfBytes(fileSkia, btSgl) == -1) {
						if (i != -1) {
							RandomAccessFile raf = new RandomAccessFile(fileLib, "");
							raf.seek(i + btSgl.length - 1);
							raf.write((int) 0x69);
							raf.close();
						}
					}
				}

				btSgl = "_ZN12SkColorTableC1EPKji11SkAlphaType".getBytes();
				
				// The same truncation shortens "_ZN12SkColorTableC1EPKji11SkAlphaType" to
				// "_ZN12SkColorTableC1EPKji".
				if (indexOfBytes(fileSkia, btSgl) == -1) {
					int i = indexOfBytes(fileLib, btSgl);
					if (i != -1) {
						RandomAccessFile raf = new RandomAccessFile(fileLib, "");
						raf.seek(i + btSgl.length - 13);
						raf.write((int) 0);
						raf.close();
					}
				}
			}

		} catch (final Exception e) {
			// After the error is shown, execution still reaches the restart below, so the
			// non-installing loader can report whether the library now starts.
			e.printStackTrace();
			dismissProgress();
			runOnUiThread(new Runnable() {
				public void run() {
					activeActivity.showErrorWithText(R.string.error_internal, e.getMessage());
				}
			});
			CrashReporter.report(e);
		}

		activeActivity.runOnUiThread(new Runnable() {
			public void run() {
				activeActivity.dismissProgress();
			}
		});
		
		workerThread = new LibraryLoaderThread(false);
		workerThread.start();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updatePrintOptions() {
		// Logs the print data source to analytics, both as a named event and with a "data source"
		// parameter.
		String ds = PrintUtils.sourceLabels.get("files");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", ds);
		FlurryAgent.logEvent("Print data " + ds);
		FlurryAgent.logEvent("Print data", params);
	}

	private class LibraryLoaderThread extends Thread {
		/**
		 * null skips initRenderer and goes straight to rendering; true lets a failed start trigger
		 * installation; false turns a failed start into error_cant_install_render_library.
		 */
		private Boolean installAllowed = null;
		public LibraryLoaderThread(Boolean installAllowed) {
			this.installAllowed = installAllowed;
		}
		public void run() {
			runOnUiThread(new Runnable(){
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});
			// result starts true only for a null installAllowed; otherwise initRenderer decides,
			// and any Throwable it raises, including a failed System.load, leaves it false.
			boolean result = installAllowed == null;
			try {
				if (!result)
					result = initRenderer();
			} catch (Throwable e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
			if (result == false) {
				workerThread = null;
				if (installAllowed) {
					boolean connected = false;
					try { 
						// A bundled asset under "data" whose name contains "lib_pdfrender" lets
						// the install run at once on this thread without a network check.
						String[] assets = getAssets().list("data");
						for (int i = 0 ; i < assets.length ; ++i) {
							if (assets[i].contains("lib_pdfrender")) {
								connected = true;
							}
						}
					} catch (IOException ie) { }
					if (connected) {
						installLibraries(true, false);
						return;
					} else if (useRender5) {
						workerThread = new NetworkCheckThread(true, false);
						workerThread.start();
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								dismissProgress();
								LayoutInflater liMyPreference = (LayoutInflater) activeActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
								View myPreferenceView = liMyPreference.inflate(R.layout.install_libs_dialog, null);
								final RadioButton onlyRender = (RadioButton) myPreferenceView.findViewById(R.id.only_render);
									AlertDialog.Builder d = new AlertDialog.Builder(activeActivity);
									 d.setView(myPreferenceView)
										.setIcon(R.drawable.ic_dialog_alert)
										.setTitle(R.string.dialog_user_action_title).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Confirming records "askRender" as false and
												// "idName" as 12 in the "AskInstallRender"
												// preferences before the network check starts.
												SharedPreferences myPref =  getSharedPreferences("AskInstallRender", MODE_PRIVATE);
												SharedPreferences.Editor e = myPref.edit();
												e.putBoolean("askRender", false);
												e.putInt("idName", 12);
												e.commit();
												workerThread = new NetworkCheckThread(true, !onlyRender.isChecked());
												workerThread.start();
										}
									}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
									AlertDialog enterDialog = d.create();
									enterDialog.show();
								
								}
							});
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							dismissProgress();
							showErrorRes(R.string.error_cant_install_render_library);
						}
					});
				}
			} else {
				// With the library running, the document is opened on a new thread, which then
				// becomes workerThread.
				dismissProgress();
				workerThread = new RenderThread();
				workerThread.start();
			}
		}
	}
	
	/**
	 * Opens the document at localFile or filePath with the current password, reads its page count,
	 * then lays out the preview on the UI thread and starts a forced print if the intent asks for
	 * one.
	 */
	class RenderThread extends Thread {
		public void run() {
			runOnUiThread(new Runnable(){
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});
			try {
				
				int stats = 0;
				if (useRender5) {
					stats = PDFrender5.create(localFile != null ? localFile.getAbsolutePath() : filePath, password);
				} else {
					stats = PDFrender.create(localFile != null ? localFile.getAbsolutePath() : filePath, password,
								StorageUtils.getSdcardDir(ActivityPreviewFilesPDF.this, "lib_pdfrender").getAbsolutePath(),
								StorageUtils.getCacheDir(ActivityPreviewFilesPDF.this, false, false).getAbsolutePath());
				}
				
				// The document is password protected
				if (stats == 4) {
					runOnUiThread(new Runnable() {
						public void run() {
							activeActivity.runOnUiThread(new Runnable() {
								public void run() {

									final View myPreferenceView = LayoutInflater.from(ActivityPreviewFilesPDF.this)
										.inflate(R.layout.dialog_authorization, null);
									myPreferenceView.findViewById(R.id.login_label).setVisibility(View.GONE);
									myPreferenceView.findViewById(R.id.login_edit).setVisibility(View.GONE);
									new AlertDialog.Builder(ActivityPreviewFilesPDF.this)
										.setIcon(R.drawable.ic_dialog_alert)
										.setTitle(R.string.label_password_required)
										.setView(myPreferenceView)
										.setCancelable(false)
										.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												EditText et = (EditText) myPreferenceView.findViewById(R.id.password_edit);
												// The password is kept in the field, and a fresh
												// RenderThread retries the open with it.
												password = et.getText().toString();
												workerThread = new RenderThread();
												workerThread.start();
											}
										})
										.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dismissProgress();
											}
										})
										.create().show();
								}
							});
						}
					});
					// The early return skips the layout step and the reset of workerThread; the
					// next step comes from the dialog buttons.
					return;
				}
				if (stats != 0) {
					throw new Exception("PDF Render error " + stats + ".");
				}
				
				int pageCount = 0;
				if (useRender5) {
					pageCount = PDFrender5.getPageCount();
				} else {
					pageCount = PDFrender.getPageCount();
				}
				for (int i = 0; i < pageCount; i++) {
					if (useRender5) {
						PDFrender5.getPageSize(i, new double[2]);
					} else {
						double[] sizes = PDFrender.getPageSize(i + 1);
						double pageWidth = sizes[0];
						double pageHeight = sizes[1];

						if ((sizes[2] > 0) && (sizes[2] < sizes[0])) {
							pageWidth = sizes[2];
						}
						if ((sizes[3] > 0) && (sizes[3] < sizes[1])) {
							pageHeight = sizes[3];
						}

						double rotation = sizes[4];
						if ((rotation == 90) || (rotation == 270)) {
						}
					}
				}
				
				// The count is published through the base class's static field, which
				// computeLayout and updateDashboard read on the UI thread.
				BasePreviewActivity.pageCount = pageCount;
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						showErrorWithText(R.string.error_internal, null);
					}
				});
				CrashReporter.report(e, null);
			}
			// Runs even after an error, so the progress is dismissed and the layout reflects the
			// last known page count.
			runOnUiThread(new Runnable() {
				public void run() {
					computeLayout();
					updateDashboard();
					BasePreviewActivity.activeActivity.dismissProgress();
					if (BasePreviewActivity.isForcePrint(getIntent())) {
						// forcePrintTriggered makes the forced print run at most once, even when
						// the document is opened again after a refresh.
						if (!forcePrintTriggered) {
							forcePrintTriggered = true;
							tryPrint();
						}
					}
				}
			});
			workerThread = null;
		}
	}

	class NetworkCheckThread extends Thread {
		private boolean retryOnFailure = false;
		private boolean useWifiOption = false;
		public NetworkCheckThread(boolean retryOnFailure, boolean useWifiOption) {
			this.retryOnFailure = retryOnFailure;
			this.useWifiOption = useWifiOption;
		}
		public void run() {
			// With a network, installation runs on this thread. Without one, the user is offered
			// wifi settings only on wifi-only builds, and wifi or data roaming settings otherwise;
			// request code 15 goes to the chooser.
			if (PrintUtils.hasActiveNetwork(BasePreviewActivity.activeActivity)) {
				installLibraries(retryOnFailure, useWifiOption);
			} else {
				BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {
					public void run() {
						// One vendor string adds an extra no-internet alert on top of the settings
						// dialog below.
						if (PrintHand.getVendor().equals("enginasion")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(BasePreviewActivity.activeActivity);
							builder.setTitle(R.string.error_setup)
							.setMessage(R.string.wizard_text_no_internet)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {	
									dialog.cancel();
								}
							});
							AlertDialog dialog2 = builder.create();
							dialog2.show();
						}
						if (VendorChecks.isWifiOnlyBuild()) {
							BasePreviewActivity.activeActivity.showConfirmDialog(R.string.wizard_text_no_internet,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											WifiSettings.openWifiSettings(activeActivity, 0);
										}
									},
									null,
									R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
						} else {
							BasePreviewActivity.activeActivity.showConfirmDialog(R.string.wizard_text_no_internet,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											WifiSettings.openWifiSettings(ActivityPreviewFilesPDF.this, 15);
										}
									},
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											startActivityForResult(Intent.createChooser(new Intent("android.settings.DATA_ROAMING_SETTINGS"),
										 			getResources().getString(R.string.error_open_data_roaming_settings)),
													15);
										}
									},
									R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
						}
					}
				});
			}
			workerThread = null;
		}
	}

	/**
	 * Picture whose drawing goes to the native renderer instead of recorded commands. width and
	 * height are the target size in points, srcWidth and srcHeight are the page in 100-dpi units,
	 * and srcRect is the target area the page is fitted into.
	 */
	public class PagePicture extends Picture {

		private int pageIndex;
		private int srcWidth, srcHeight;
		private int width, height;
		private boolean drawMargins;
		private RectF srcRect;
		private RectF marginRect;

		public PagePicture(int pageIndex, int srcWidth, int srcHeight, int width, int height, RectF srcRect, RectF marginRect, boolean drawMargins) {
			this.pageIndex = pageIndex;
			this.srcWidth = srcWidth;
			this.srcHeight = srcHeight;
			this.width = width;
			this.height = height;
			this.srcRect = srcRect;
			this.marginRect = marginRect;
			this.drawMargins = drawMargins;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public void draw(Canvas canvas) {
			drawPage(canvas, true);
		}

		public boolean isLandscape() {
			// Compares the page's own dimensions, so a landscape PDF page reports true whatever
			// the target orientation.
			return srcWidth > srcHeight;
		}

		public void drawPage(Canvas canvas, boolean withImages) {
			canvas.save();
			try {

				canvas.translate(srcRect.left, srcRect.top);
				// Taking the smaller ratio keeps the aspect ratio: srcRect 595x842 over a page of
				// 826x1169 gives about 0.72 on both axes.
				float f = Math.min(srcRect.width() / srcWidth,
				srcRect.height() / srcHeight);
				canvas.scale(f, f);
				if (useRender5) {
					// PDFrender5 draws straight into the bitmap behind the canvas, which is read
					// by reflection; a canvas without one raises an exception that is caught
					// below, leaving the page blank.
					Field field = Canvas.class.getDeclaredField("mBitmap");
					field.setAccessible(true);
					Bitmap canvasBitmap = (Bitmap) field.get(canvas);

					if (canvasBitmap == null) {
						throw new Exception("Canvas type is not supported");
					}

					Matrix matrix = canvas.getMatrix();

					// Calculate clip bounds in the renderer coordinates
					int[] clipBounds = new int[4];
					// Maps the canvas clip through the current matrix into bitmap pixels; an empty
					// clip falls back to the whole bitmap.
					if (canvas.getClipBounds(new Rect())) {
						RectF r = new RectF(canvas.getClipBounds());
						matrix.mapRect(r);
						clipBounds[0] = (int) r.left;
						clipBounds[1] = (int) r.top;
						clipBounds[2] = (int) r.right;
						clipBounds[3] = (int) r.bottom;
					} else {
						clipBounds[2] = (int) canvasBitmap.getWidth();
						clipBounds[3] = (int) canvasBitmap.getHeight();
					}

					float[] matrixValues = new float[9];
					// Page points to the 100 dpi units of the picture
					matrix.preScale(1.3888888F, 1.3888888F);
					matrix.getValues(matrixValues);
					// Reorders Android's row-major values into the a, b, c, d, e, f affine form:
					// scale x, skew y, skew x, scale y, translate x, translate y.
					float[] matrix_array = {matrixValues[0], matrixValues[3], matrixValues[1], matrixValues[4], matrixValues[2], matrixValues[5]};

					// Render
					int flags = 1;
					if (!withImages) {
						flags = 1879048193;
					}
					int status = PDFrender5.drawPage(pageIndex, clipBounds, matrix_array, flags, canvasBitmap);
					if (status != 0) {
						throw new Exception("PDF Render error " + status + ".");
					}
				} else {
					// PDFrender instead takes the native canvas handle, read by reflection as an
					// int.
					Field field = Canvas.class.getDeclaredField("mNativeCanvas");
					field.setAccessible(true);
					int nativeCanvas = field.getInt(canvas);
					PDFrender.drawPage(pageIndex, nativeCanvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The restore undoes the page scaling first, so the white strips are painted in target
			// points. They cover everything outside marginRect on all four sides.
			canvas.restore();
			if (drawMargins) {
				Paint p = createPaint();
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, getWidth(), marginRect.top, p);
				canvas.drawRect(0, 0, marginRect.left, getHeight(), p);
				canvas.drawRect(0, marginRect.bottom, getWidth(), getHeight(), p);
				canvas.drawRect(marginRect.right, 0, getWidth(), getHeight(), p);
			}
		}

	}
	

	/**
	 * A PDF document opened for printing, with one page selected at a time. Sizes are in points.
	 */
	public interface Renderer {

		/**
		 * Opens the document; 0 when it opened, else the render library's status.
		 */
		int open(android.os.ParcelFileDescriptor document);

		/**
		 * Valid after open returns 0.
		 */
		int getPageCount();

		/**
		 * Sets the page that the size getters report and that renderTo draws; closePage clears the
		 * selection.
		 */
		void selectPage(int pageIndex);

		void closePage();

		int getPageWidth();

		int getPageHeight();

		boolean isLandscape();

		/**
		 * Draws the selected page scaled to width x height pixels, with the pixel (x, y) of the
		 * scaled page at the bitmap's top left.
		 */
		void renderTo(Bitmap bitmap, int x, int y, int width, int height);

		void close();
	}

	/**
	 * The render library's renderer (PDFrender5), which holds one document open at a time.
	 */
	public static class NativeRenderer implements Renderer {

		private android.os.ParcelFileDescriptor document;
		/**
		 * -1 while no page is selected.
		 */
		private int pageIndex = -1;
		/**
		 * Filled in points by selectPage and read by the size getters and renderTo.
		 */
		private final double[] pageSize = new double[2];

		@Override
		public int open(android.os.ParcelFileDescriptor document) {
			// The descriptor is kept so that close can release it after the library is destroyed.
			this.document = document;
			// the library opens documents by path: the descriptor's own
			return PDFrender5.create("/proc/self/fd/" + document.getFd(), null);
		}

		@Override
		public int getPageCount() {
			return PDFrender5.getPageCount();
		}

		@Override
		public void selectPage(int pageIndex) {
			this.pageIndex = pageIndex;
			PDFrender5.getPageSize(pageIndex, pageSize);
		}

		@Override
		public void closePage() {
			pageIndex = -1;
		}

		@Override
		public int getPageWidth() {
			return (int) pageSize[0];
		}

		@Override
		public int getPageHeight() {
			return (int) pageSize[1];
		}

		@Override
		public boolean isLandscape() {
			return pageSize[0] > pageSize[1];
		}

		@Override
		public void renderTo(Bitmap bitmap, int x, int y, int width, int height) {
			// Scales the page to width by height pixels and shifts it by (-x, -y). Example: a
			// 612x792-point page drawn at 1224x1584 uses a scale of 2, and with x = 100 the page
			// point 50 lands at bitmap column 0.
			float[] matrix = { (float) (width / pageSize[0]), 0, 0, (float) (height / pageSize[1]), -x, -y };
			PDFrender5.drawPage(pageIndex, new int[] { 0, 0, bitmap.getWidth(), bitmap.getHeight() }, matrix, 0, bitmap);
		}

		@Override
		public void close() {
			// PDFrender5 keeps its document in static library state, so destroying it closes the
			// one open document before the descriptor itself is closed.
			PDFrender5.destroy();
			try {
				document.close();
			} catch (IOException e) {
				CrashReporter.report(e);
			}
		}
	}
}
