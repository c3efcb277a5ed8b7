/*
 * Builds a printable preview of the selected phone contacts. The ids from the launching intent go
 * to queryContactRows, which reads the contacts provider and turns each contact into typed rows. A
 * PreviewLoaderThread fills contactRows off the UI thread, then buildPageLayout reads the print
 * options and the current printer's paper. It lays the rows out into pictures held in the static
 * pageLayout. The PageRenderer objects from createScaledPageJob draw those pictures into bitmaps.
 * refreshPages waits for the last loader before starting a new one, so only one thread writes
 * contactRows and pageLayout at a time.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.util.PicturePaginator;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.util.Hashtable;
import java.util.Vector;

public class ActivityPreviewContacts extends BasePreviewActivity {

	/**
	 * Holds the pictures from the most recent layout; the renderers read it by page index, so it
	 * must be rebuilt before pageCount is used.
	 */
	private static ContactsPageLayout pageLayout;

	/**
	 * The loader started last; refreshPages passes it to waitForLayout before starting a new one.
	 */
	private PreviewLoaderThread previewLoader;

	/**
	 * Rows in display order: {0, name, photo, starred} starts a contact, {1, header text} starts a
	 * section, {2, label or null, value} is one field.
	 */
	private Vector<Object[]> contactRows;
	/**
	 * Contact ids from the "data" intent extra; the loader locks on this array while querying, so
	 * it must be non-null when contacts are loaded.
	 */
	private int[] dataIds;
	/**
	 * A value of 1 selects the alternative display-name column; any other value, including the
	 * default -1, uses the primary name.
	 */
	private int displayOrder;

	/**
	 * Labels for the font-size option; the option keys 0..2 index both this array and fontScales.
	 */
	private CharSequence[] fontSizeLabels;
	private float[] fontScales;

	/**
	 * Recomputes the options for the current printer, then lays the pages out again on a new
	 * loader thread, querying the provider only if no rows are loaded yet.
	 */
	@Override
	protected void refreshPages() {
		// Waits for any running loader first, so two threads never build contactRows or pageLayout
		// at once.
		waitForLayout(previewLoader);
		int deviceWidth = pageHeight;
		int deviceHeight = pageWidth;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				deviceWidth = printer.getPrintableArea().getPaperWidth();
				deviceHeight = printer.getPrintableArea().getPaperHeight();
				// Scale and show-margins are offered only when the printable rectangle does not
				// cover the whole sheet; the check adds or removes both together so they stay
				// paired.
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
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
		int margin = 2;
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				margin = option.getSelectedKey();
			}
		}
		// Keeps a margin only if 72 times its value is under a quarter of the paper width and at
		// most a quarter of its height; with a 612 by 792 sheet, 612 / 4 = 153, so a value of 2
		// (144) is kept and 2.5 (180) is dropped.
		SparseArray<String> margins = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			if (deviceWidth / 4 > marginValues[i] * 72f && deviceHeight / 4 >= marginValues[i] * 72f) {
				margins.put(i, marginLabels[i].toString());
			}
		}
		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), margins);
		// A saved index beyond the kept entries is clamped to the last position, e.g. saved 3 with
		// two margins kept selects 1.
		marginOption.selectKey(margin >= margins.size() ? margins.size() - 1 : margin);
		// Replaces the old margins option in place, so its position in the list, and the order
		// buildPageLayout reads options in, stays the same.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, marginOption);
				break;
			}
		}
		// Contacts are queried again only when none are loaded; otherwise just the layout is
		// redone with the new options.
		if (contactRows == null) {
			if (dataIds == null) {
				dataIds = getIntent().getIntArrayExtra("data");
			}
			displayOrder = getIntent().getIntExtra("display_order", -1);
			previewLoader = new PreviewLoaderThread(true);
			previewLoader.start();
		} else {
			previewLoader = new PreviewLoaderThread(false);
			previewLoader.start();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the option list in a fixed order (font size, orientation, margins, columns, then
		// scale and show-margins if the printer needs them) before restoreSavedOptions applies
		// stored selections.
		super.onCreate(savedInstanceState);
		
		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("contacts"));
		
		contextType = ContextType.DEFAULT;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}

		dataIds = getIntent().getIntArrayExtra("data");
		displayOrder = getIntent().getIntExtra("display_order", -1);

		fontSizeLabels = new CharSequence[3];
		fontSizeLabels[0] = getResources().getString(R.string.label_font_size_small);
		fontSizeLabels[1] = getResources().getString(R.string.label_font_size_normal);
		fontSizeLabels[2] = getResources().getString(R.string.label_font_size_large);

		// Multipliers picked by the fontSize option and applied to the layout's base scale in
		// buildPageLayout.
		fontScales = new float[3];
		fontScales[0] = 0.5f;
		fontScales[1] = 0.7f;
		fontScales[2] = 1.0f;

		SparseArray<String> fonts = new SparseArray<String>(fontSizeLabels.length);
		for (int i = 0; i < fontSizeLabels.length; i++) {
			fonts.put(i, fontSizeLabels[i].toString());
		}
		PrintOption fontOption = new PrintOption("fontSize", getResources().getString(R.string.label_font_size), fonts);
		// Starts on the middle, 0.7 scale.
		fontOption.selectKey(1);

		options.add(fontOption);
		options.add(orientationOption);

		int deviceWidth = pageHeight;
		int deviceHeight = pageWidth;
		if (printer != null) {
			try {
				deviceWidth = printer.getPrintableArea().getPaperWidth();
				deviceHeight = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		// The same SparseArray is cleared and refilled with margin labels, using the quarter-page
		// test that refreshPages applies.
		fonts.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			if (deviceWidth / 4 > marginValues[i] * 72f && deviceHeight / 4 >= marginValues[i] * 72f) {
				fonts.put(i, marginLabels[i].toString());
			}
		}

		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), fonts);
		// Defaults to margin key 2, which buildPageLayout turns into an 84-unit inset.
		marginOption.selectKey(2);
		options.add(marginOption);
		options.add(columnsOption);

		if (printer != null) {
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

		restoreSavedOptions();

		// On a fresh start the loader runs now; after a restore it is deferred by setting the
		// pending flags.
		if (savedInstanceState == null) {
			previewLoader = new PreviewLoaderThread(true);
			previewLoader.start();
		} else {
			refreshPending = true;
			layoutPending = true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private String dashboardLabels[];

	/**
	 * Fills both the horizontal and vertical dashboard headers. The contact count is worked out
	 * once and cached in dashboardLabels, while the page count is reformatted on each call. It
	 * needs contactRows to be loaded.
	 */
	private void updateDashboard() {
		if (dashboardLabels == null) {
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_contact);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_contact);
			int pages = contactRows.size();
			int contactsCount = 0;
			for (int i = 0; i < pages; i++) {
				// Only type-0 rows start a contact, so this counts contacts, not rows.
				if (((Integer) contactRows.elementAt(i)[0]) == 0) {
					contactsCount++;
				}
			}
			dashboardLabels = new String[]{
					null,
					String.format(getResources().getString(R.string.label_contacts), contactsCount),
			};
		}
		bindHeader(
				(ViewGroup) findViewById(R.id.preview_dashboard_h),
				dashboardLabels[0],
				dashboardLabels[1],
				String.format(getResources().getString(R.string.label_pages), pageCount)
		);
		bindHeader(
				(ViewGroup) findViewById(R.id.preview_dashboard_v),
				dashboardLabels[0],
				dashboardLabels[1],
				String.format(getResources().getString(R.string.label_pages), pageCount)
		);
	}

	/**
	 * Queries each id in turn and returns its rows. A contact with no row in the provider is
	 * skipped. Each of phones, emails, IMs, addresses, organizations and notes is queried through
	 * the contact's data directory, filtered by MIME type. A section header row goes in only
	 * before that section's first field, so empty sections leave no header.
	 */
	private Vector<Object[]> queryContactRows(int[] data, int displayOrder) {
		ContactsQuery contactsQuery = new ContactsQuery();

		Vector<Object[]> rows = new Vector<Object[]>();

		Cursor cur;

		Uri uri;
		Uri dataUri;

		// Decoded once and shared by every contact without a usable photo.
		Bitmap defaultContactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.contact);

		for (int i = 0; i < data.length; i++) {

			uri = Uri.withAppendedPath(ContactsQuery.contactsUri, String.valueOf(data[i]));
			// Both projections place name, starred and photo id at columns 0, 1 and 2, which the
			// reads below rely on.
			String[] projection = displayOrder == 1 ? ContactsQuery.contactProjectionAlt : ContactsQuery.contactProjection;
			cur = PrintHand.getContext().getContentResolver().query(uri, projection, null, null, null);
			if (cur != null) {
				if (!cur.moveToNext()) {
					cur.close();
					continue;
				}

				// Display name
				String name = cur.getString(0);
				if (name == null) {
					name = "";
				} else {
					name = name.trim();
				}
				
				// Is starred
				int starred = cur.getInt(1);

				// Has photo
				Bitmap contactPhoto = null;
				if (!cur.isNull(2)) {
					try {
						// A failed photo load is reported and ends up as the default photo, not an
						// error.
						contactPhoto = contactsQuery.loadContactPhoto(PrintHand.getContext(), cur.getLong(2), null);
					} catch (Exception ex) {
						ex.printStackTrace();
						CrashReporter.report(ex);
					}
				}
				if (contactPhoto == null) {
					contactPhoto = defaultContactPhoto;
				}

				String value;

				rows.add(new Object[]{0, name, contactPhoto, starred});

				cur.close();

				// Phone numbers
				boolean first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.phonesPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.phonesProjection, ContactsQuery.phonesSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						if (!first) {
							first = true;
							rows.add(new Object[]{1, getResources().getString(R.string.label_phone_numbers)});
						}

						// The platform returns the custom label text when the type is custom, or a
						// localized name for a standard type.
						value = contactsQuery.getPhoneLabel(PrintHand.getContext(), cur.getInt(0), cur.getString(1)).toString();
						if (value != null) {
							value = value.trim();
						} else {
							value = "";
						}

						CharSequence number = cur.getString(2);
						if (number != null) {
							number = number.toString().trim();
						} else {
							number = "";
						}

						rows.add(new Object[]{2, value, number});

					}
					cur.close();
				}

				// Emails
				first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.emailsPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.emailsProjection, ContactsQuery.emailsSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						if (!first) {
							first = true;
							rows.add(new Object[]{1, getResources().getString(R.string.label_email_addresses)});
						}

						value = contactsQuery.getEmailLabel(PrintHand.getContext(), cur.getInt(0), cur.getString(1)).toString();
						if (value != null) {
							value = value.trim();
						} else {
							value = "";
						}

						CharSequence email = cur.getString(2);
						if (email != null) {
							email = email.toString().trim();
						} else {
							email = "";
						}

						rows.add(new Object[]{2, value, email});

					}
					cur.close();
				}

				// IMs
				first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.imPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.imProjection, ContactsQuery.imSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						if (!first) {
							first = true;
							rows.add(new Object[]{1, getResources().getString(R.string.label_chat_addresses)});
						}

						String data1 = cur.getString(2);
						// IM rows are labeled by protocol (columns 3 and 4), not by type, and the
						// handle comes from column 2.
						value = contactsQuery.getImLabel(PrintHand.getContext(), cur.getInt(3), cur.getString(4)).toString();
						if (data1 != null) {
							data1 = data1.trim();
						} else {
							data1 = "";
						}
						rows.add(new Object[]{2, value, data1});
					}
					cur.close();
				}

				// Addresses
				first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.postalPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.postalProjection, ContactsQuery.postalSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						if (!first) {
							first = true;
							rows.add(new Object[]{1, getResources().getString(R.string.label_postal_addresses)});
						}

						value = contactsQuery.getPostalLabel(PrintHand.getContext(), cur.getInt(0), cur.getString(1)).toString();
						if (value != null) {
							value = value.trim();
						} else {
							value = "";
						}

						CharSequence address = cur.getString(2);
						if (address != null) {
							address = address.toString().trim();
						} else {
							address = "";
						}

						rows.add(new Object[]{2, value, address});

					}
					cur.close();
				}

				// Organizations
				first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.organizationsPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.organizationsProjection, ContactsQuery.organizationsSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						if (!first) {
							first = true;
							rows.add(new Object[]{1, getResources().getString(R.string.label_organizations)});
						}

						value = contactsQuery.getOrganizationLabel(PrintHand.getContext(), cur.getInt(0), cur.getString(1)).toString();
						if (value != null) {
							value = value.trim();
						} else {
							value = "";
						}

						CharSequence company = cur.getString(2);
						if (company != null) {
							company = company.toString().trim();
						} else {
							company = "";
						}

						CharSequence title = cur.getString(3);
						if (title != null) {
							title = title.toString().trim();
						} else {
							title = "";
						}

						// Joins company and title and strips an empty side: "" with "CEO" gives ",
						// CEO" and then "CEO"; "Acme" with "" gives "Acme, " and then "Acme"; both
						// empty give ", " and then "".
						company = company + ", " + title;

						if (company.toString().startsWith(", ")) {
							company = company.subSequence(2, company.length());
							company = company.toString().trim();
						}
						if (company.toString().endsWith(", ")) {
							company = company.subSequence(0, company.length() - 2);
							company = company.toString().trim();
						}

						rows.add(new Object[]{2, value, company});

					}
					cur.close();
				}

				// Notes
				first = false;
				dataUri = Uri.withAppendedPath(uri, ContactsQuery.notesPath);
				cur = PrintHand.getContext().getContentResolver().query(dataUri, ContactsQuery.notesProjection, ContactsQuery.notesSelection, null, null);
				if (cur != null) {
					while (cur.moveToNext()) {
						value = cur.getString(0);
						// Notes are kept only if non-empty, and the header is delayed until such a
						// note is found; the null label makes drawRows print the text without a
						// "label: " prefix.
						if (value != null && value.length() != 0) {
							if (!first) {
								first = true;
								rows.add(new Object[]{1, getResources().getString(R.string.label_notes)});
							}

							rows.add(new Object[]{2, null, value});
						}
					}
					cur.close();
				}
			}
		}

		return rows;
	}

	public void setContactRows(Vector<Object[]> rows) {
		this.contactRows = rows;
	}

	/**
	 * Works out the page geometry, margins, font scale and column count from the options and the
	 * current printer, then paginates contactRows into pageLayout. It runs on the loader thread.
	 * Point sizes are multiplied by 254/72, so 612 becomes 2159.
	 */
	private void buildPageLayout() {
		// With no printer the defaults are swapped, matching the swapped defaults in refreshPages.
		int pageHeight = this.pageWidth * 254 / 72;
		int pageWidth = this.pageHeight * 254 / 72;
		Rect printableArea = new Rect();

		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				pageWidth = printer.getPrintableArea().getPaperWidth() * 254 / 72;
				pageHeight = printer.getPrintableArea().getPaperHeight() * 254 / 72;
				printableArea = printer.getPrintableArea().getRect();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}

		boolean landscape = false;

		for (PrintOption option : options) {
			if (option.getKey().equals("orientation")) {
				int selectedKey = option.getSelectedKey();
				// Swaps width and height when key 2 is chosen on a portrait sheet or key 1 on a
				// landscape one, and marks the page as landscape.
				if ((pageWidth < pageHeight && selectedKey == 2 ) || (pageWidth > pageHeight && selectedKey == 1)) {
					landscape = true;
					int oldPageWidth = pageWidth;
					pageWidth = pageHeight;
					pageHeight = oldPageWidth;
				}
			}
		}

		boolean showMargins = false;
		for (PrintOption option : options) {
			if (option.getKey().equals("show_pr_margins")) {
				if (option.getSelectedKey() == 1) {
					showMargins = true;
				}
				break;
			}
		}

		Rect margins = new Rect();
		Rect audibleBounds = new Rect();
		if (!landscape) {
			audibleBounds.set(printableArea.left * 254 / 72, printableArea.top * 254 / 72, printableArea.right * 254 / 72, printableArea.bottom * 254 / 72);
		} else {
			// In landscape the printable rectangle is turned with the page: its top becomes the
			// left edge, and left and right are measured back from the new height.
			audibleBounds.set(printableArea.top * 254 / 72, pageHeight - printableArea.right * 254 / 72, printableArea.bottom * 254 / 72, pageHeight - printableArea.left * 254 / 72);
		}

		int columnsCount = 1;
		float fontScale = 1;

		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				int mgn = 0;
				// Keys 1, 2 and 3 give insets of 63, 84 and 127 units on every side; any other key
				// leaves no margin.
				if (option.getSelectedKey() == 1) {
					mgn = 63;
				} else if (option.getSelectedKey() == 2) {
					mgn = 84;
				} else if (option.getSelectedKey() == 3) {
					mgn = 127;
				}
				margins.set(mgn, mgn, pageWidth - mgn, pageHeight - mgn);
			} else if (option.getKey().equals("fontSize")) {
				fontScale = fontScales[option.getSelectedKey()];
				// Quarters the scale when the page minus the margins rectangle is under 500 units
				// on either axis; margins is filled only when the margins option is reached, so
				// while it is still empty this compares the page size itself.
				if (pageHeight - margins.height() < 500 || pageWidth - margins.width() < 500) {
					fontScale = fontScale / 4;
				}
			} else if (option.getKey().equals("scale")) {
				if (option.getSelectedKey() == 1) {
					if (!printableArea.isEmpty()) {
						// With scaling on, the margins are narrowed to lie inside the printable
						// bounds, unless the printer reported no printable area.
						margins.setIntersect(audibleBounds, margins);
					}
				}
			} else if (option.getKey().equals("columns")) {
				// Keys are zero-based, so key 0 means one column.
				columnsCount = option.getSelectedKey() + 1;
			}
		}

		pageLayout = new ContactsPageLayout(pageHeight, pageWidth, columnsCount, margins, fontScale, audibleBounds, showMargins);

		pageLayout.drawRows(contactRows);

		// One picture per page, so this sets the page count the base activity uses.
		pageCount = pageLayout.getPictures().size();
	}

	/**
	 * Shows a progress message, optionally reloads the rows and builds the layout on this thread,
	 * then goes back to the UI thread to compute the preview and update the dashboard.
	 */
	private class PreviewLoaderThread extends Thread {

		boolean loadContacts;

		public PreviewLoaderThread(boolean loadContacts) {
			this.loadContacts = loadContacts;
		}

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});
			if (loadContacts) {
				// Locks on the id array while querying; the array must be non-null here.
				synchronized (dataIds) {
					setContactRows(queryContactRows(dataIds, displayOrder));
				}
			}
			buildPageLayout();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					computeLayout();
					updateDashboard();
					dismissProgress();
				}
			});
		}
	}

	/**
	 * Returns a renderer that draws page index from the shared pageLayout into the requested
	 * region, at preview resolutions given in dots per inch against 72-point page sizes.
	 */
	@Override
	protected PageRenderer createScaledPageJob(final int index, final int pageWidth, final int pageHeight, final int previewDPIx, final int previewDPIy) {
		return new PageRenderer() {

			// Set on first render: true when the picture and the requested page differ in
			// orientation, so the picture must be rotated.
			private boolean flipped;
			
			private Picture cachedPicture;

			@Override
			public Picture capture() {
				return (Picture) pageLayout.getPictures().elementAt(index);
			}
			
			@Override
			public Bitmap renderRegion(Rect region) {
				Rect dirtyRect = new Rect(region);

				Bitmap bitmap = Bitmap.createBitmap(dirtyRect.width(), dirtyRect.height(), Config.ARGB_8888);

				int dpiX = previewDPIx;
				int dpiY = previewDPIy;
				
				if (cachedPicture == null) {
					cachedPicture = capture();
					// XOR: true when exactly one of the picture and the target page is wider than
					// it is tall.
					flipped = (cachedPicture.getWidth() > cachedPicture.getHeight() ^ pageWidth > pageHeight);
				}

				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						Rect rect = printer.getPrintableArea().getRect();
						// With a printer, derives the horizontal dpi from region width over
						// printable width, e.g. 1200 * 72 / 576 = 150. If it differs from the
						// preview dpi by more than 1, the vertical dpi is set to match so the
						// aspect holds.
						dpiX = region.width() * 72 / rect.width();
						if (Math.abs(previewDPIx - dpiX) > 1) {
							dpiY = dpiX;
						}
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				Canvas canvas = new Canvas(bitmap);

				// Page size in pixels at these resolutions, e.g. 612 points at 150 dpi is 1275.
				int scaledPageWidth = pageWidth * dpiX / 72;
				int scaledPageHeight = pageHeight * dpiY / 72;

				Rect rect;
				if (flipped) {
					// Rotates by 90 degrees and shifts by the region's top and right edges, so the
					// rotated picture lands in the region with its axes swapped.
					canvas.rotate(90);
					canvas.translate(-dirtyRect.top, -dirtyRect.right);
					rect = new Rect(0, 0, scaledPageHeight, scaledPageWidth);
				} else {
					canvas.translate(-dirtyRect.left, -dirtyRect.top);
					rect = new Rect(0, 0, scaledPageWidth, scaledPageHeight);
				}
				
				// Fills the bitmap with white first, so areas the picture leaves blank come out
				// white, then stretches the picture over the whole scaled page.
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(cachedPicture, rect);

				return bitmap;
			}
		};
	}

	/**
	 * Uses the same dpi on both axes.
	 */
	@Override
	protected PageRenderer createPageJob(int index, int pageWidth, int pageHeight, int previewDPI){
		return createScaledPageJob(index, pageWidth, pageHeight, previewDPI, previewDPI);
	}
	
	@Override
	protected void updatePrintOptions() {
		String sourceName = PrintUtils.sourceLabels.get("contacts");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", sourceName);
		FlurryAgent.logEvent("Print data " + sourceName);
		FlurryAgent.logEvent("Print data", params);
	}

	/**
	 * Content URIs, projections and MIME-type selections for the contacts provider, plus label
	 * helpers. queryContactRows reads columns by position, so the column order in each projection
	 * must match those reads.
	 */
	static class ContactsQuery {
		static Uri contactsUri = Contacts.CONTENT_URI;

		static String[] contactProjection = new String[]{
				Contacts.DISPLAY_NAME,
				Contacts.STARRED,
				Contacts.PHOTO_ID
		};
		
		static String[] contactProjectionAlt = new String[]{
				Contacts.DISPLAY_NAME_ALTERNATIVE,
				Contacts.STARRED,
				Contacts.PHOTO_ID
		};

		/**
		 * All data paths name the same contact data directory; the selections alone tell the kinds
		 * apart.
		 */
		static String phonesPath = Contacts.Data.CONTENT_DIRECTORY;
		static String phonesSelection = Contacts.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
		static String[] phonesProjection = new String[]{
				Phone.TYPE,
				Phone.LABEL,
				Phone.NUMBER
		};

		static String emailsPath = Contacts.Data.CONTENT_DIRECTORY;
		static String emailsSelection = Email.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
		static String[] emailsProjection = new String[]{
				Email.TYPE,
				Email.LABEL,
				Email.DATA
		};

		static String imPath = Contacts.Data.CONTENT_DIRECTORY;
		static String imSelection = Im.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'";
		static String[] imProjection = new String[]{
				Im.TYPE,
				Im.LABEL,
				Im.DATA,
				Im.PROTOCOL,
				Im.CUSTOM_PROTOCOL
		};

		static String postalPath = Contacts.Data.CONTENT_DIRECTORY;
		static String postalSelection = StructuredPostal.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
		static String[] postalProjection = new String[]{
				StructuredPostal.TYPE,
				StructuredPostal.LABEL,
				StructuredPostal.FORMATTED_ADDRESS
		};

		static String organizationsPath = Contacts.Data.CONTENT_DIRECTORY;
		static String organizationsSelection = Organization.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'";
		static String[] organizationsProjection = new String[]{
				Organization.TYPE,
				Organization.LABEL,
				Organization.COMPANY,
				Organization.TITLE
		};

		static String notesPath = Contacts.Data.CONTENT_DIRECTORY;
		static String notesSelection = Note.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "'";
		static String[] notesProjection = new String[]{
				Note.NOTE
		};

		CharSequence getPhoneLabel(Context context, int type, String label) {
			return Phone.getTypeLabel(context.getResources(), type, label);
		}

		CharSequence getEmailLabel(Context context, int type, String label) {
			return Email.getTypeLabel(context.getResources(), type, label);
		}

		CharSequence getImLabel(Context context, int protocol, String customProtocol) {
			return Im.getProtocolLabel(context.getResources(), protocol, customProtocol);
		}

		CharSequence getPostalLabel(Context context, int type, String label) {
			return StructuredPostal.getTypeLabel(context.getResources(), type, label);
		}

		CharSequence getOrganizationLabel(Context context, int type, String label) {
			return Organization.getTypeLabel(context.getResources(), type, label);
		}

		/**
		 * Reads the photo blob from the data row with this id and decodes it; returns null when
		 * there is no row or the blob is null. The cursor is closed in the finally block even if
		 * decoding throws.
		 */
		Bitmap loadContactPhoto(Context context, long photoId, Options options) {
			Cursor cursor = null;
			Bitmap bm = null;
			try {
				Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, photoId);
				cursor = context.getContentResolver().query(uri, new String[]{
						Photo.PHOTO
				}, null, null, null);
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					byte[] buf = cursor.getBlob(0);
					bm = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return bm;
		}

	}

	/**
	 * Paginates contact rows into pictures through the inherited canvas, scale, yOffset and page
	 * methods.
	 */
	private static class ContactsPageLayout extends PicturePaginator {

		public ContactsPageLayout(int pageWidth, int pageHeight, int columnsNumber, Rect margins, float baseScale, Rect printableArea, boolean showMargins) {
			super(pageWidth, pageHeight, columnsNumber, margins, baseScale, printableArea, showMargins);
		}

		/**
		 * Lays out every row in order and then closes the last picture. When hasRoomFor returns
		 * true for a row, the index is stepped back, so the same row is handled again on the next
		 * pass.
		 */
		public void drawRows(Vector<Object[]> rows) {

			reset();

			for (int i = 0; i < rows.size(); i++) {

				startColumn();

				Object[] row = rows.elementAt(i);
				if (((Integer) row[0]) == 0) { // name

					String name = (String) row[1];
					if (name == null) {
						name = "";
					}

					// Text height of the name; a name shorter than the 150-unit photo is padded to
					// it, while a taller name gets 40 extra.
					int nameTextY = countLines(name, 65, false, 0, 180);
					int nameY = nameTextY;
					if (nameTextY < 150) { // pad up to the photo height
						nameY += 150 - nameTextY;
					} else {
						nameY += 40; // one more row for name
					}

					if (hasRoomFor(40, nameY)) {
						// A name block taller than the whole print area is not retried; it is
						// drawn where it is.
						if (nameY * scale <= printArea.height()) {
							i--;
							continue;
						}
					}

					// Draw photo
					Bitmap contactPhoto = (Bitmap) row[2];
					Paint photoPaint = BasePreviewActivity.createPaint();
					// Draws the photo at the block's origin, scaled to 150 by 150 units whatever
					// its source size.
					canvas.drawBitmap(contactPhoto, new Rect(0, 0, contactPhoto.getWidth(), contactPhoto.getHeight()), new Rect(0, 0, (int) (scale * 150), (int) (scale * 150)), photoPaint);

					// Draw contact name
					Paint namePaint = BasePreviewActivity.createPaint();
					namePaint.setStyle(Style.FILL);
					namePaint.setColor(Color.BLACK);

					float y = yOffset;
					drawText(name, 65, false, 0, 180, 95, 160, namePaint);

					// If the name ran past 160 scaled units, the canvas and yOffset are both moved
					// down a further 30 units so the next row clears it.
					if ((yOffset - y) > 160 * scale + 1) {
						canvas.translate(0, 30 * scale);
						yOffset += 30 * scale;
					}

				} else if (((Integer) row[0]) == 1) { // Category

					if (hasRoomFor(20, 50)) {
						i--;
						continue;
					}

					// Draw category header
					String categoryName = (String) row[1];
					Paint categoryNamePaint = BasePreviewActivity.createPaint();
					categoryNamePaint.setStyle(Style.FILL);
					categoryNamePaint.setColor(Color.BLACK);
					drawText(categoryName, 50, true, 0, 0, 40, 50, categoryNamePaint);

				} else { // Field

					if (hasRoomFor(20, 50)) {
						i--;
						continue;
					}

					String fieldName = (String) row[1];
					// Multi-line values are split; the first line carries the "label: " prefix,
					// when a label exists, and the remaining lines are drawn below it.
					String[] field = ((String) row[2]).split("\n");

					Paint valuePaint = BasePreviewActivity.createPaint();
					valuePaint.setStyle(Style.FILL);
					valuePaint.setColor(Color.BLACK);

					if (fieldName == null) {
						drawText((field != null && field.length > 0) ? field[0] : "", 50, false, 0, 0, 40, 50, valuePaint);
					} else {
						drawText(fieldName + ": " + ((field != null && field.length > 0) ? field[0] : ""), 50, false, 0, 0, 40, 50, valuePaint);
					}
					if (field != null) {
						for (int j = 1; j < field.length; j++) {
							drawText(field[j], 50, false, 0, 0, 40, 50, valuePaint);
						}
					}
				}
			}

			finishPicture();
		}

	}

}
