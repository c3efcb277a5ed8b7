package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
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

/**
 * Print preview of the calendar events that take place between the "start" and "end" extras
 * (milliseconds), laid out in columns the way the call log preview lays out calls.
 */
public class ActivityPreviewCalendar extends BasePreviewActivity {

	/**
	 * Static, so the page renderers read whichever pager the latest layout created.
	 */
	private static EventPager pager;
	private long startTime;
	private long endTime;
	private String[] dashboardLabels;
	private LayoutThread loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("calendar"));

		contextType = ContextType.DEFAULT;

		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}

		startTime = getIntent().getLongExtra("start", 0);
		endTime = getIntent().getLongExtra("end", 0);

		options.add(orientationOption);
		options.add(createMarginOption(2));
		options.add(columnsOption);
		if (!coversPaper(printer)) {
			options.add(scaleOption);
			options.add(showMarginsOption);
		}
		loadSavedOptions();

		// On recreation the static pager from the earlier layout is reused.
		if (savedInstanceState == null) {
			loader = new LayoutThread();
			loader.start();
		}
	}

	@Override
	protected void refreshPages() {
		waitForLayout(loader);
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		// The scale and show-margins options are offered only when the printable area does not
		// cover the paper. They are always added and removed as a pair.
		if (!coversPaper(printer)) {
			if (!options.contains(scaleOption)) {
				options.add(scaleOption);
				options.add(showMarginsOption);
			}
		} else if (options.contains(scaleOption)) {
			options.remove(scaleOption);
			options.remove(showMarginsOption);
		}
		loadSavedOptions();

		// The margins offered depend on the paper, so the option is built again in its place.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, createMarginOption(options.get(i).getSelectedKey()));
				break;
			}
		}

		loader = new LayoutThread();
		loader.start();
	}

	/**
	 * True without a printer, or when the printer's printable area covers its whole paper.
	 */
	private static boolean coversPaper(Printer2 printer) {
		if (printer == null) {
			return true;
		}
		try {
			return printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight());
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Offers each margin that is under a quarter of both paper sides; the selection is clamped to
	 * the entries offered.
	 */
	private PrintOption createMarginOption(int selectedKey) {
		int paperWidth = pageHeight;
		int paperHeight = pageWidth;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				paperWidth = printer.getPrintableArea().getPaperWidth();
				paperHeight = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		SparseArray<String> labels = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			if (paperWidth / 4 > marginValues[i] * 72 && paperHeight / 4 > marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), labels);
		marginOption.selectKey(selectedKey >= labels.size() ? labels.size() - 1 : selectedKey);
		return marginOption;
	}

	private void updateDashboard() {
		if (dashboardLabels == null) {
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_calendar);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_calendar);
			dashboardLabels = new String[] {
				null,
				getResources().getString(R.string.btn_calendar)
			};
		}
		String pages = String.format(getResources().getString(R.string.label_pages), pageCount);
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_h), dashboardLabels[0], dashboardLabels[1], pages);
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_v), dashboardLabels[0], dashboardLabels[1], pages);
	}

	public static boolean hasCalendarEvents(long startTime, long endTime) {
		Cursor cursor = EventPager.queryEvents(startTime, endTime);
		if (cursor == null) {
			return false;
		}
		boolean hasEvents = cursor.getCount() > 0;
		cursor.close();
		return hasEvents;
	}

	/**
	 * Lays the events out on pages measured in tenths of a millimetre (72 pt = 254 units).
	 */
	private void layoutPages() {
		int pageWidth = ActivityPreviewCalendar.pageHeight * 254 / 72;
		int pageHeight = ActivityPreviewCalendar.pageWidth * 254 / 72;
		Rect printAreaRect = new Rect();
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				pageWidth = printer.getPrintableArea().getPaperWidth() * 254 / 72;
				pageHeight = printer.getPrintableArea().getPaperHeight() * 254 / 72;
				printAreaRect = printer.getPrintableArea().getRect();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}

		int margins = 0;
		int columnCount = 1;
		boolean rotated = false;
		boolean scale = false;
		boolean showMargins = false;
		for (PrintOption option : options) {
			int key = option.getSelectedKey();
			if (option.getKey().equals("orientation")) {
				// Key 1 asks for portrait and key 2 for landscape; 0 keeps the paper as it is.
				rotated = (pageWidth < pageHeight && key == 2) || (pageWidth > pageHeight && key == 1);
			} else if (option.getKey().equals("margins")) {
				margins = key == 1 ? 63 : key == 2 ? 84 : key == 3 ? 127 : 0;
			} else if (option.getKey().equals("columns")) {
				columnCount = key + 1;
			} else if (option.getKey().equals("scale")) {
				scale = key == 1;
			} else if (option.getKey().equals("show_pr_margins")) {
				showMargins = key == 1;
			}
		}

		Rect printArea = new Rect(printAreaRect.left * 254 / 72, printAreaRect.top * 254 / 72,
				printAreaRect.right * 254 / 72, printAreaRect.bottom * 254 / 72);
		if (rotated) {
			// The page and its printable area are turned a quarter turn.
			printArea.set(printAreaRect.top * 254 / 72, pageWidth - printAreaRect.right * 254 / 72,
					printAreaRect.bottom * 254 / 72, pageWidth - printAreaRect.left * 254 / 72);
			int swap = pageWidth;
			pageWidth = pageHeight;
			pageHeight = swap;
		}
		Rect pageArea = new Rect(margins, margins, pageWidth - margins, pageHeight - margins);
		if (scale && !printAreaRect.isEmpty()) {
			pageArea.setIntersect(printArea, pageArea);
		}

		// Text is set at the call log's normal font size.
		pager = new EventPager(pageHeight, pageWidth, columnCount, pageArea, 0.7f, printArea, showMargins);
		pager.renderEvents(startTime, endTime);
		pageCount = pager.getPictures().size();
	}

	@Override
	protected PageRenderer createScaledPageJob(final int pageIndex, final int pageWidthPts, final int pageHeightPts, final int scaleX, final int scaleY) {
		return new PageRenderer() {
			private Picture picture;
			private boolean rotated;

			@Override
			public Picture capture() {
				return pager.getPictures().elementAt(pageIndex);
			}

			@Override
			public Bitmap renderRegion(Rect region) {
				Bitmap bitmap = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
				int actualScaleX = scaleX;
				int actualScaleY = scaleY;
				if (picture == null) {
					picture = capture();
					// Rotated when the picture's orientation differs from the requested page's.
					rotated = (picture.getWidth() > picture.getHeight()) ^ (pageWidthPts > pageHeightPts);
				}
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						// The region is the printable area in pixels, so its width over the area's
						// points gives the printer's resolution.
						actualScaleX = region.width() * 72 / printer.getPrintableArea().getRect().width();
						if (Math.abs(scaleX - actualScaleX) > 1) actualScaleY = actualScaleX;
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				int width = pageWidthPts * actualScaleX / 72;
				int height = pageHeightPts * actualScaleY / 72;

				Canvas canvas = new Canvas(bitmap);
				Rect source;
				if (rotated) {
					canvas.rotate(90);
					canvas.translate(-region.top, -region.right);
					source = new Rect(0, 0, height, width);
				} else {
					canvas.translate(-region.left, -region.top);
					source = new Rect(0, 0, width, height);
				}
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(picture, source);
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
		String source = PrintUtils.sourceLabels.get("calendar");
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("data source", source);
		FlurryAgent.logEvent("Print data " + source);
		FlurryAgent.logEvent("Print data", hash);
	}

	private static class EventPager extends PicturePaginator {

		public EventPager(int pageHeight, int pageWidth, int columnCount, Rect margins, float scale, Rect printArea, boolean showMargins) {
			super(pageHeight, pageWidth, columnCount, margins, scale, printArea, showMargins);
		}

		/**
		 * The event occurrences that overlap the range, earliest first. renderEvents reads the
		 * columns by position.
		 */
		private static Cursor queryEvents(long startTime, long endTime) {
			return Instances.query(PrintHand.getContext().getContentResolver(),
				new String[] {
					Instances.TITLE,
					Instances.BEGIN,
					Instances.END,
					Instances.ALL_DAY,
					Instances.EVENT_LOCATION,
					Instances.DESCRIPTION
				},
				startTime, endTime);
		}

		protected void renderEvents(long startTime, long endTime) {
			reset();
			Cursor cursor = queryEvents(startTime, endTime);
			// A first startColumn opens the first page, so an empty range still gives one page.
			startColumn();
			Paint textPaint = BasePreviewActivity.createPaint();
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.BLACK);
			while (cursor != null && cursor.moveToNext()) {
				String title = cursor.getString(0);
				if (title == null || title.length() == 0) {
					title = PrintHand.getContext().getResources().getString(R.string.label_unknown);
				}
				// All-day events are stored in UTC.
				int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
						| (cursor.getInt(3) != 0 ? DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_TIME);
				String when = DateUtils.formatDateRange(PrintHand.getContext(), cursor.getLong(1), cursor.getLong(2), flags);
				String location = cursor.getString(4);
				String description = cursor.getString(5);

				// An event that does not fit goes to the next column as a whole.
				if (hasRoomFor(20, countLines(title, 70, true, 0, 0) + countLines(when, 45, false, 0, 0))) {
					startColumn();
				}
				drawText(title, 70, true, 0, 0, 60, 70, textPaint);
				drawText(when, 45, false, 0, 0, 40, 45, textPaint);
				if (location != null && location.trim().length() > 0) {
					drawText(location.trim(), 45, false, 0, 0, 40, 45, textPaint);
				}
				if (description != null && description.trim().length() > 0) {
					drawText(description.trim(), 40, false, 0, 0, 35, 40, textPaint);
				}
			}
			finishPicture();
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private class LayoutThread extends Thread {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});

			layoutPages();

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
