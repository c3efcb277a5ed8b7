/*
 * Shows a printable preview of the phone call log between two timestamps taken from the launching
 * intent. onCreate builds the print options and starts a LayoutThread, and refreshPages rebuilds
 * the margins option and starts another. The thread runs layoutPages off the UI thread, which
 * converts the paper size into units of 254/72 per point, reads the selected options and fills the
 * static CallLogPager with one Picture per page. The renderers from createScaledPageJob read their
 * page from that shared pager, so they show whichever layout finished last.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

public class ActivityPreviewCallLog extends BasePreviewActivity {

	private static CallLogPager pager;
	private long startTime;
	private long endTime;
	private CharSequence[] fontSizeLabels;
	private float[] fontSizeScales;
	private String[] dashboardLabels;
	private LayoutThread loader;

	@Override
	protected void refreshPages() {
		// Passes the current layout thread, if any, to waitForLayout before the margins option is
		// rebuilt and a new thread is started at the end of this method.
		waitForLayout(loader);
		int margineTop = pageHeight;
		int margineLeft = pageWidth;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				margineTop = printer.getPrintableArea().getPaperWidth();
				margineLeft = printer.getPrintableArea().getPaperHeight();
				// The scale and show-margins options are offered only while the printable
				// rectangle does not cover the whole paper, and are always added or removed as a
				// pair.
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					if (!options.contains(scaleOption)) {
						options.add(scaleOption);
						options.add(showMarginsOption);
					}
				} else if (options.contains(scaleOption)) {
					options.remove(scaleOption);
					options.remove(showMarginsOption);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		} else if (options.contains(scaleOption)) {
			options.remove(scaleOption);
			options.remove(showMarginsOption);
		}
		loadSavedOptions();

		// Falls back to key 2 when no margins option is found, matching the default chosen in
		// onCreate.
		int selectedMargins = 2;
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				selectedMargins = option.getSelectedKey();
			}
		}
		SparseArray<String> marginLabelsSA = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			// A margin entry is offered only if a quarter of each paper dimension exceeds its
			// value times 72; for a 612-point side the quarter is 153, so a value of 2 (144)
			// passes and 2.5 (180) does not.
			if (margineTop / 4 > marginValues[i] * 72 && margineLeft / 4 >= marginValues[i] * 72) {
				marginLabelsSA.put(i, marginLabels[i].toString());
			}
		}
		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), marginLabelsSA);
		// clamp the previous selection to the offered entries
		marginOption.selectKey(selectedMargins >= marginLabelsSA.size() ? marginLabelsSA.size() - 1 : selectedMargins);
		// The rebuilt option replaces the old one at the same list position, so the order of
		// options, which layoutPages depends on, does not change.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, marginOption);
				break;
			}
		}

		loader = new LayoutThread();
		loader.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Metrics
		 */
		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("call_log"));

		// The printer is told the context type before any layout is done.
		contextType = ContextType.DEFAULT;
		
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}
		
		// Both bounds default to 0 when the intent lacks them, which makes the query's range
		// empty.
		startTime = getIntent().getLongExtra("start", 0);
		endTime = getIntent().getLongExtra("end", 0);
		fontSizeLabels = new CharSequence[] {
			getResources().getString(R.string.label_font_size_small),
			getResources().getString(R.string.label_font_size_normal),
			getResources().getString(R.string.label_font_size_large)
		};
		// Indexed by the font option's key, so entry i pairs with fontSizeLabels[i]; key 1 (0.7)
		// is the default selected below.
		fontSizeScales = new float[] {
			0.5f,
			0.7f,
			1.0f
		};
		SparseArray<String> fontSizeLabelsSA = new SparseArray<String>(fontSizeLabels.length);
		for (int i = 0; i < fontSizeLabels.length; i++) {
			fontSizeLabelsSA.put(i, fontSizeLabels[i].toString());
		}
		PrintOption fontSizeOption = new PrintOption("fontSize", getResources().getString(R.string.label_font_size), fontSizeLabelsSA);
		fontSizeOption.selectKey(1);
		options.add(fontSizeOption);
		
		/*
		 * Portrait vs. landscape orientation
		 */
		options.add(orientationOption);
		
		/*
		 * Margins
		 */
		
		int margineTop = pageHeight;
		// The page size is already in points, the same units refreshPages uses.
		int margineLeft = pageWidth;
		if (printer != null) {
			try {
				margineTop = printer.getPrintableArea().getPaperWidth();
				margineLeft = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		// The same SparseArray object is cleared and refilled with the margin labels that pass the
		// size rule used in refreshPages.
		fontSizeLabelsSA.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			if (margineTop / 4 > marginValues[i] * 72 && margineLeft / 4 >= marginValues[i] * 72) {
				fontSizeLabelsSA.put(i, marginLabels[i].toString());
			}
		}

		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), fontSizeLabelsSA);
		marginOption.selectKey(2);
		options.add(marginOption);
		
		/*
		 * Columns
		 */

		options.add(columnsOption);

		/*
		 * Do not scale if content fits
		 */
		if (printer != null) {
			try {
				// Same rule as in refreshPages: scale and show-margins appear only when the
				// printable rectangle does not contain the full paper.
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					options.add(scaleOption);
					options.add(showMarginsOption);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		loadSavedOptions();

		// When the activity is recreated from saved state, no layout thread is started here.
		if (savedInstanceState == null) {
			loader = new LayoutThread();
			loader.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * On the first call only, it sets the call icon on both dashboards and caches the labels; each
	 * call rebinds both headers with the current pageCount.
	 */
	private void updateDashboard() {
		if (dashboardLabels == null) {
			ImageView vIcon = (ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon);
			vIcon.setImageResource(R.drawable.icon_call);
			vIcon = (ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon);
			vIcon.setImageResource(R.drawable.icon_call);
			dashboardLabels = new String[] {
				null,
				getResources().getString(R.string.btn_call_log)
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
	 * Runs the call log query on the calling thread and closes the cursor before returning.
	 */
	public static boolean hasCallLogEntries(long starTime, long endTime) {
		return CallLogPager.hasEntries(starTime, endTime);
	}
	
	private void layoutPages(long startDate, long endDate) {
		startTime = startDate;
		endTime = endDate;
		
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		// Converts points to tenths of a millimetre: a 612-point side becomes 612 * 254 / 72 =
		// 2159.
		int pageWidth = ActivityPreviewCallLog.pageWidth * 254 / 72;
		int pageHeigth = ActivityPreviewCallLog.pageHeight * 254 / 72;
		Rect printAreaRect = new Rect();
		
		if (printer != null) {
			try {
				// Paper width goes into pageHeigth and paper height into pageWidth; pageArea below
				// uses pageHeigth as the horizontal extent, so the rest of the method keeps this
				// pairing.
				pageHeigth = printer.getPrintableArea().getPaperWidth() * 254 / 72;
				pageWidth = printer.getPrintableArea().getPaperHeight() * 254 / 72;
				printAreaRect = printer.getPrintableArea().getRect();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		// rotation
		boolean rotated = false;
		for (PrintOption option : options) {
			if (option.getKey().equals("orientation")) {
				int key = option.getSelectedKey();
				// Key 2 swaps the sides when pageHeigth is the smaller one, and key 1 swaps them
				// when it is the larger; for 2159 by 2794 with key 2, pageHeigth becomes 2794,
				// pageWidth 2159 and rotated is set.
				if (((pageHeigth < pageWidth) && (key == 2)) ||
						((pageHeigth > pageWidth) && (key == 1))) {
					rotated = true;
					int swap = pageHeigth;
					pageHeigth = pageWidth;
					pageWidth = swap;
				}
			}					
		}
		
		boolean showMargins = false;
		for (PrintOption option : options) {
			if (option.getKey().equals("show_pr_margins")) {
				if (option.getSelectedKey() == 1) showMargins = true;
				break;
			}
		}
		
		Rect pageArea = new Rect();
		Rect printArea = new Rect();
		
		if (!rotated) {
			printArea.set(
					printAreaRect.left * 254 / 72, 
					printAreaRect.top * 254 / 72, 
					printAreaRect.right * 254 / 72, 
					printAreaRect.bottom * 254 / 72
				);
		} else {
			// For a rotated page the printable rectangle is turned a quarter turn: its top becomes
			// the left, its bottom the right, and its left and right edges are measured back from
			// pageWidth.
			printArea.set(
					printAreaRect.top * 254 / 72,
					pageWidth - printAreaRect.right * 254 / 72, 
					printAreaRect.bottom * 254 / 72, 
					pageWidth - printAreaRect.left * 254 / 72
				);
		}
		
		float fontSizeDpScale = 1;
		int columnCount = 1;
		boolean scale = false;
		int margins = 0;
		// The result depends on list order: fontSize reads pageArea, which is still an empty Rect
		// with width and height 0 unless a margins option came earlier in the list.
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				// Keys 1, 2 and 3 give margins of 63, 84 and 127 units; any other key leaves 0.
				if (option.getSelectedKey() == 1) margins = 63;
				else if (option.getSelectedKey() == 2) margins = 84;
				else if (option.getSelectedKey() == 3) margins = 127;
				pageArea.set(margins, margins, pageHeigth - margins, pageWidth - margins);
				continue;
			}
			if (option.getKey().equals("fontSize")) {
				fontSizeDpScale = fontSizeScales[option.getSelectedKey()];
				// With 84-unit margins on a 2794-unit side, pageArea.height() is 2626, so the
				// difference is 168, below 500, and a 0.7 scale becomes 0.175.
				if ((pageWidth - pageArea.height() < 500) || (pageHeigth - pageArea.width() < 500)) {
					fontSizeDpScale = fontSizeDpScale / 4;	
				}
				continue;
			}			
			if (option.getKey().equals("scale")) {
				scale = option.getSelectedKey() == 1;
				// When the two rectangles do not intersect, setIntersect returns false and leaves
				// pageArea unchanged.
				if (scale && !printAreaRect.isEmpty()) {
					pageArea.setIntersect(printArea, pageArea);
				}
				continue;
			}
			if (option.getKey().equals("columns")) {
				// Column keys are zero-based, so key 0 means one column.
				columnCount = option.getSelectedKey() + 1;
				continue;
			}
		}
				
		// Stored in the static field that every renderer reads, so pageCount and the pictures
		// always come from the same pager.
		pager = new CallLogPager(pageWidth, pageHeigth, columnCount, pageArea, fontSizeDpScale, printArea, showMargins);
		pager.renderCallLog(startDate, endDate);
		pageCount = pager.getPictures().size();

	}
	
	@Override
	protected PageRenderer createScaledPageJob(final int pageIndex, final int pageWidthPts, final int pageHeightPts, final int scaleX, final int scaleY) {
		return new PageRenderer() {
			private Picture picture;
			private boolean rotated;
			
			@Override
			public Picture capture() {
				// Reads the static pager at call time, so the result depends on the most recent
				// layout.
				return (Picture) pager.getPictures().elementAt(pageIndex);
			}
			
			@Override
			public Bitmap renderRegion(Rect region) {
				Rect rectDst = new Rect(region);
				Bitmap bitmap = Bitmap.createBitmap(rectDst.width(), rectDst.height(), Bitmap.Config.ARGB_8888);
	
				int actualScaleX = scaleX;
				int actualScaleY = scaleY;
				if (this.picture == null) {
					this.picture = this.capture();
					// Rotation is decided once, on first render: the picture is drawn rotated when
					// its landscape/portrait shape differs from the requested page size.
					this.rotated = (this.picture.getWidth() > this.picture.getHeight()) ^ (pageWidthPts > pageHeightPts);
				}
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						Rect printArea = printer.getPrintableArea().getRect();
						// The scale is recomputed from the printable width: a 1700-pixel region
						// over a 612-point printable width gives 200, and if that differs from
						// scaleX by more than 1 both axes use it.
						actualScaleX = region.width() * 72 / printArea.width();
						if (Math.abs(scaleX - actualScaleX) > 1) actualScaleY = actualScaleX;
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				// A 612-point page at scale 200 gives 612 * 200 / 72 = 1700 pixels.
				int calculatedWidth = (pageWidthPts * actualScaleX) / 72;
				int calculatedHeight = (pageHeightPts * actualScaleY) / 72;
				
				Canvas canvas = new Canvas(bitmap);
				Rect rectSrc;
				if (this.rotated) {
					// After the quarter turn, the translation by the region's top and right edges
					// brings the wanted region into the bitmap; the source rectangle's width and
					// height are swapped to match.
					canvas.rotate(90);
					canvas.translate(- rectDst.top, - rectDst.right);
					rectSrc = new Rect(0, 0, calculatedHeight, calculatedWidth);
				} else {
					canvas.translate(-region.left, -region.top);
					rectSrc = new Rect(0, 0, calculatedWidth, calculatedHeight);
				}
				// White is painted first, and the picture is then drawn over it.
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(this.picture, rectSrc);
				
				return bitmap;
			}
		};
	}
	
	@Override
	protected PageRenderer createPageJob(int pageIndex, int pageWidthPts, int pageHeightPts, int bitmapScale) {
		return createScaledPageJob(pageIndex, pageWidthPts, pageHeightPts, bitmapScale, bitmapScale);
	}
	
	@Override
	protected void updatePrintOptions() {
		// Only logs analytics events through FlurryAgent; the print options themselves are not
		// changed here.
		String source = PrintUtils.sourceLabels.get("call_log");
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("data source", source);
		FlurryAgent.logEvent("Print data " + source);
		FlurryAgent.logEvent("Print data", hash);
	}
	
	private static class CallLogPager extends PicturePaginator {
		
		private Bitmap incomingIcon;
		private Bitmap missedIcon;
		private Bitmap outgoingIcon;
		
		public CallLogPager(int pageWidth, int pageHeigth, int columnCount, Rect margins, float scale, Rect printArea, boolean showMargins) {
			super(pageWidth, pageHeigth, columnCount, margins, scale, printArea, showMargins);
		}
		
		/**
		 * Both date bounds are exclusive and rows come newest first; renderCallLog reads the
		 * projected columns by index, so their order must stay as listed.
		 */
		private static Cursor queryCallLog(long startDate, long endDate) {
			return PrintHand.getContext().getContentResolver().query(
				Calls.CONTENT_URI,
				new String[] {
					Calls.NUMBER,
					Calls.DATE,
					Calls.TYPE,
					Calls.DURATION,
					Calls.CACHED_NAME,
					Calls.CACHED_NUMBER_LABEL,
					Calls.CACHED_NUMBER_TYPE,
				},
				Calls.DATE + " > " + startDate + " AND " + Calls.DATE + " < " + endDate,
				null,
				Calls.DATE + " DESC"
			);
		}
		
		protected int renderCallLog(long startDate, long endDate) {

			reset();
			
			/*
			 * Query phone call log
			 */
			Cursor cursor = queryCallLog(startDate, endDate);

			/*
			 * Render phone call log into page template
			 */
			int i = -1;
			// The pass with i at -1 only starts a column and reads no row, so at least one column
			// is started and finishPicture runs even with a null or empty cursor.
			for (; i < 0 || (cursor != null && cursor.moveToNext()); i++) {
				
				startColumn();
				
				if (i == -1) continue;
				
				String number = cursor.getString(0);
				// A null number or one of the special values -1, -2 and -3 is replaced with a
				// localized label before it is drawn.
				if (number == null || "-1".equals(number)) {
					number = PrintHand.getContext().getResources().getString(R.string.label_unknown);
				}
				if ("-2".equals(number)) {
					number = PrintHand.getContext().getResources().getString(R.string.label_private);
				}
				if ("-3".equals(number)) {
					number = PrintHand.getContext().getResources().getString(R.string.label_payphone);
				}
				long date = cursor.getLong(1);
				int type = cursor.getInt(2);
				int duration = cursor.getInt(3);
				String name = cursor.getString(4);
				
				Bitmap icon = null;
				// Icons are decoded the first time each call type appears and reused for this
				// pager; other types get no icon.
				switch (type) {
				case Calls.INCOMING_TYPE: {
					if (incomingIcon == null) {
						incomingIcon = BitmapFactory.decodeResource(
							PrintHand.getContext().getResources(),
							R.drawable.call_log_incoming_call);
					}
					icon = incomingIcon;
					break;
				}
				case Calls.OUTGOING_TYPE: {
					if (outgoingIcon == null) {
						outgoingIcon = BitmapFactory.decodeResource(
							PrintHand.getContext().getResources(),
							R.drawable.call_log_outgoing_call);
					}
					icon = outgoingIcon;
					break;
				}
				case Calls.MISSED_TYPE: {
					if (missedIcon == null) {
						missedIcon = BitmapFactory.decodeResource(
							PrintHand.getContext().getResources(),
							R.drawable.call_log_missed_call);
					}
					icon = missedIcon;
					break;
				}
				}
				
				
				// When hasRoomFor returns true the row is not drawn: the cursor steps back so the
				// next pass calls startColumn and reads the same row again.
				if (hasRoomFor(20, 210)) {
					cursor.moveToPrevious();
					continue;
				}
				
				Paint paint = BasePreviewActivity.createPaint();				
				if (icon != null) {
					// The icon is scaled into a square of side scale * 50 units.
					canvas.drawBitmap(
						icon,
						new Rect(0, 0, icon.getWidth(), icon.getHeight()),
						new Rect(0, 0, (int) (scale * 50), (int) (scale * 50)),
						paint
					);
				}
				
				Paint textPaint = BasePreviewActivity.createPaint();
	            textPaint.setStyle(Paint.Style.FILL);
	            textPaint.setColor(Color.BLACK);
				// Shows the cached name when present, otherwise the number; the second line, shown
				// only with a name, joins the phone type label (columns 6 and 5) and the number,
				// trimmed so an empty label leaves just the number.
				drawText(name != null ? name : number, 70, false, 0, 75, 60, 70, textPaint);
				if (name != null) {
					drawText((getPhoneTypeLabel(PrintHand.getContext(), cursor.getInt(6), cursor.getString(5)).toString().trim() + " " + number).trim(), 50, false, 0, 75, 45, 55, textPaint);
				}
				drawText(
						PrintUtils.formatTimeStamp(PrintHand.getContext(), date), 40,
						false, 0, 75, 40, 45, textPaint);
				// Missed calls get no duration; 125 seconds prints as "2", the minutes label, "5",
				// then the seconds label.
				if (type != Calls.MISSED_TYPE) {
					drawText(
							(duration / 60) + " " +
							PrintHand.getContext().getResources().getString(R.string.label_mins) +
							" " + (duration % 60) + " " +
							PrintHand.getContext().getResources().getString(R.string.label_secs) + " ", 40, 
							false, 0, 75, 40, 45, textPaint);
				}
			}
			
			finishPicture();
			
			if (cursor != null) cursor.close();
			
			// i counts the passes after the first, including repeated passes for a row that did
			// not fit; zero rows give 0.
			return i;
			
		}
		
		CharSequence getPhoneTypeLabel(Context context, int type, String label) {
		    return Phone.getTypeLabel(context.getResources(), type, label);
		 }
		
		/**
		 * Used to check whether a range holds any calls without laying out pages.
		 */
		protected static boolean hasEntries(long startDate, long endDate) {
			Cursor callLogCursor = queryCallLog(startDate, endDate);
			boolean hasEntries = callLogCursor.getCount() > 0;
			callLogCursor.close();
			return hasEntries;
		}
		
	}
	
	/**
	 * Shows progress on the UI thread, lays out pages on this thread, then computes the layout,
	 * updates the dashboard and dismisses progress on the UI thread.
	 */
	private class LayoutThread extends Thread {
		
		@Override
		public void run() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});
			
			layoutPages(startTime, endTime);
			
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

}
