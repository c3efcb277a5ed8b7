/*
 * Builds the print preview for a captured web page or email: one shared Picture, set from outside
 * through setPreviewPicture, is cut vertically into printer pages. Creation assembles orientation
 * and margin options, plus scale and show-margins options when the printer's printable area is
 * smaller than the paper; refreshPages rebuilds them when the printer changes. A PageLoader thread
 * counts pages off the UI thread, then lays out the preview and fills the dashboard on it. For
 * each page, createScaledPageJob returns a renderer whose capture draws that page's slice with
 * white margins and whose renderRegion draws the cached page into a bitmap tile.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.util.Hashtable;

public class ActivityPreviewWebPages extends BasePreviewActivity {
    
    /**
     * Shared by every instance and by renderer threads, hence volatile; computePageCount and
     * capture both scale this one picture into pages, so capture relies on it being set before any
     * page job runs.
     */
    private static volatile Picture previewPicture = null;
    
    private PageLoader pageLoader;
    private String pageType;
    
    /**
     * Built lazily by updateDashboard: index 0 is the subtitle (sender and date for mail types,
     * null otherwise), index 1 the title or path.
     */
    private String[] dashboardTexts;
    
    /**
     * Set when request 89 returns so onResume recounts pages once; cleared as soon as that reload
     * starts.
     */
    private boolean reloadPending;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept if already set, otherwise read from the "type" extra; it chooses the analytics
		// label and the dashboard icon.
		if (pageType == null) {
		    pageType = getIntent().getStringExtra("type");
		}
		
		if (pageType != null) {
		    FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get(pageType));
		}
	    // The default context is pushed to the current printer before its printable area is read
	    // below.
	    contextType = ContextType.DEFAULT;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
		    printer.setContextType(contextType);
		}
		reloadPending = false;

		
	    options.add(orientationOption);

	    // adjust margin option to fit current printer
	    int printerPaperHeightPt = BasePreviewActivity.pageHeight;
	    // The page size is already in points, as the printer's paper size below.
	    int printerPaperWidthPt = BasePreviewActivity.pageWidth;
	    // Paper size falls back to the base preview page size when there is no printer or reading
	    // it throws.
	    if (printer != null) {
			try {
			    printerPaperHeightPt = printer.getPrintableArea().getPaperHeight();
			    printerPaperWidthPt = printer.getPrintableArea().getPaperWidth();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
	    }
	    SparseArray<String> margins = new SparseArray<String>(marginLabels.length);
	    for (int i=0; i<marginLabels.length; i++) {
	    	// A margin is offered only if its value times 72 is below a quarter of the paper
	    	// height and at most a quarter of the width; for 612x792 paper a value of 2 gives 144,
	    	// which passes (144 < 198, 144 <= 153), while 3 gives 216 and is dropped.
	    	if (((printerPaperHeightPt / 4 > marginValues[i]*72) && (printerPaperWidthPt / 4 >= marginValues[i]*72))) {
	    		margins.put(i, marginLabels[i].toString());
	    	}
	    }
	    
	    PrintOption marginsOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), margins);
	    // Key 2 is the initial choice; restoreSavedOptions below may replace it, and
	    // computePageCount maps key 2 to 32 pixels.
	    marginsOption.selectKey(2);
	    options.add(marginsOption);
		
		if (printer != null) {
			try {
				// Scale and show-margins are added only when the printable rect does not cover the
				// whole rectangle from the origin to (paper height, paper width); a printer with
				// no unprintable border gets neither.
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperHeight(), printer.getPrintableArea().getPaperWidth())) {
				    options.add(scaleOption);
				    options.add(showMarginsOption);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		// Runs after every option is in the list so saved selections can be applied to all of
		// them.
		restoreSavedOptions();
	    
		// Loading starts only on first creation. After a recreation, or while the splash is shown, no new
		// PageLoader is started here.
		if (!splashShown && savedInstanceState == null) {
			// Use default size for this page
			if (printer != null) {
				try {
					printer.setSize(0, 0);
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
		    // Page counting happens on this worker thread; the progress message it shows stays up
		    // until it finishes on the UI thread.
		    pageLoader = new PageLoader(getIntent().getStringExtra("path"));
		    pageLoader.start();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 89 schedules a reload; clearing splashShown lets onResume start it.
        if (requestCode == 89) {
            reloadPending = true;
            splashShown = false;
        }
    }
    
	@Override
	public void onResume() {
	    super.onResume();
	    try {
		    // Starts at most one reload per pending flag; any exception is reported instead of
		    // ending the resume.
		    if (!splashShown && reloadPending) {
    		    pageLoader = new PageLoader(getIntent().getStringExtra("path"));
    		    pageLoader.start();
    		    reloadPending = false;
    		}
	    } catch (Exception e) {
		    CrashReporter.report(e);
	    }
	}

    @Override
    protected void refreshPages() {
        int printerPaperHeightPt = BasePreviewActivity.pageHeight;
        int printerPaperWidthPt = BasePreviewActivity.pageWidth;
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
            try {
                printerPaperHeightPt = printer.getPrintableArea().getPaperHeight();
                printerPaperWidthPt = printer.getPrintableArea().getPaperWidth();
    
                if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperHeight(), printer.getPrintableArea().getPaperWidth())) {
                    // Checking scaleOption alone is enough because this file always adds and
                    // removes the two options together.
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
        
        // update page margins option
        loadSavedOptions();
        // Read after loadSavedOptions so the saved choice is kept; defaults to key 2 when no
        // margins option is present.
        int selectedMargins = 2;
        for (PrintOption option : options) {
            if (option.getKey().equals("margins")) {
                selectedMargins = option.getSelectedKey();
            }
        }
        SparseArray<String> margins = new SparseArray<String>(marginLabels.length);
        for (int i=0; i<marginLabels.length; i++) {
            if (((printerPaperHeightPt / 4 > marginValues[i]*72) && (printerPaperWidthPt / 4 >= marginValues[i]*72))) {
                margins.put(i, marginLabels[i].toString());
            }
        }
        PrintOption marginsOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), margins);
        // Clamps the old selection to the new list size, e.g. key 3 with only three allowed
        // margins selects 2.
        marginsOption.selectKey(selectedMargins >= margins.size() ? margins.size() - 1 : selectedMargins);
        // Replacing in place keeps the margins option at its position in the list.
        for (int i=0; i<options.size(); i++) {
            if (options.get(i).getKey().equals("margins")) {
                options.set(i, marginsOption);
                break;
            }
        }
        
        computePageCount();
        updateDashboard();
        // Layout needs the picture; without it only the zero page count and the dashboard are
        // updated.
        if (previewPicture != null) computeLayout();
        
        return;
    }

    /**
     * Icon and texts depend only on the page type and intent extras, so they are built once; later
     * calls only refresh the page count label on both the horizontal and vertical dashboards.
     */
    private void updateDashboard() {
        if (dashboardTexts == null) {
            int icon;
            if ("gmail".equals(pageType)) {
                icon = R.drawable.icon_gmail;
            } else if ("emails".equals(pageType)) {
                icon = R.drawable.icon_all_emails;
            } else if ("evernote".equals(pageType)) {
                icon = R.drawable.icon_evernote;
            } else {
                icon = R.drawable.icon_web;
            }
            ((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(icon);
            ((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(icon);
            
            if ("gmail".equals(pageType) || "emails".equals(pageType)) {
                dashboardTexts = new String[] {getIntent().getStringExtra("from") + ", " + getIntent().getStringExtra("date"), getIntent().getStringExtra("title")};
            } else {
                dashboardTexts = new String[] {null, getIntent().getStringExtra("path")};
            }
        }
        bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_h), dashboardTexts[0], dashboardTexts[1], String.format(getResources().getString(R.string.label_pages), pageCount));
        bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_v), dashboardTexts[0], dashboardTexts[1], String.format(getResources().getString(R.string.label_pages), pageCount));
    }
    
    /**
     * Replaces the picture that every preview instance and page renderer reads.
     */
    public static void setPreviewPicture(final Picture picture) {
        ActivityPreviewWebPages.previewPicture = picture;
    }
    
    /**
     * Counts pages by stretching the picture to the content width and cutting its height into
     * content-height slices; the result stays 0 when no picture is set.
     */
    private void computePageCount() {
        // count resulting page count
        pageCount = 0;
        if (previewPicture != null) {
            Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
            Rect rect = new Rect();
            // Paper points become 96 pixels per inch (x 96 / 72), e.g. 792 pt becomes 1056 px;
            // dpiX starts from the height and dpiY from the width.
            int dpiX = BasePreviewActivity.pageHeight * 96 / 72;
            int dpiY = BasePreviewActivity.pageWidth * 96 / 72;
            int pageWidth = previewPicture.getWidth();
            int pageHeight = previewPicture.getHeight();
            Rect scaleRect = new Rect();
            if (printer != null) {
                try {
                    dpiX = printer.getPrintableArea().getPaperHeight() * 96 / 72;
                    dpiY = printer.getPrintableArea().getPaperWidth() * 96 / 72;
                    scaleRect = printer.getPrintableArea().getRect();
                } catch (Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                }
            }
            boolean landscape = false;
            for (PrintOption option : options) {
                if (option.getKey().equals("orientation")) {
                    // With key 2 the dimensions are swapped when dpiX is the smaller, with key 1
                    // when it is the larger, and with key 0 when the picture is wider than tall;
                    // any swap sets landscape for the scale step below.
                    if (
                            ( dpiX < dpiY && option.getSelectedKey() == 2 )
                            ||
                            ( dpiX > dpiY && option.getSelectedKey() == 1 )
                            ||
                            ( pageWidth > pageHeight && option.getSelectedKey() == 0 )
                    ) {
                        landscape = true;
                        int tempDim = dpiX; dpiX = dpiY; dpiY = tempDim;
                    }
                }
            }
            for (PrintOption option : options) {
                if (option.getKey().equals("margins")) {
                    int margins = 0;
                    // Keys 1, 2 and 3 map to 24, 32 and 48 pixels (a quarter, a third and a half
                    // inch at 96 px per inch); any other key means no margin.
                    if (option.getSelectedKey() == 1) margins = 24;
                    else if (option.getSelectedKey() == 2) margins = 32;
                    else if (option.getSelectedKey() == 3) margins = 48;
                    rect.set(margins, margins, dpiX-margins, dpiY-margins);
                }
            }
            for (PrintOption option : options) {
                // Scale key 1 clips the margin rect to the printable area in pixels; in landscape
                // the printable rect is turned a quarter turn, its top becoming the left edge and
                // its right edge measured back from dpiY.
                if (option.getKey().equals("scale") && option.getSelectedKey() == 1 && !scaleRect.isEmpty()) {
                    Rect tempRect = new Rect();
                    if (!landscape) {
                        tempRect.set(
                                scaleRect.left * 96 / 72,
                                scaleRect.top * 96 / 72,
                                scaleRect.right * 96 / 72,
                                scaleRect.bottom * 96 / 72
                        );
                    } else {
                        tempRect.set(
                                scaleRect.top * 96 / 72,
                                dpiY - scaleRect.right * 96 / 72,
                                scaleRect.bottom * 96 / 72,
                                dpiY - scaleRect.left * 96 / 72
                        );
                    }
                    rect.setIntersect(tempRect, rect);
                }
            }
            
            // pageWidth is reused as the picture's height once stretched to rect width, then one
            // page height is subtracted per page, a ceiling division; e.g. a 1000x3000 picture
            // with a 720x960 rect scales to 2160 and gives 3 pages (2160, 1200, 240).
            pageWidth = (int) (1.0 * pageHeight * rect.width() / pageWidth);
            while (pageWidth > 0) {
                pageWidth -= rect.height();
                pageCount++;
            }
        }
    }
    
    /**
     * width and height are the page size that renderRegion scales by its pixels-per-72 factor, and
     * newWidth and newHeight are that factor's defaults.
     */
    @Override
    protected PageRenderer createScaledPageJob(final int index, final int width, final int height, final int newWidth, final int newHeight) {
        return new PageRenderer() {
            
            // Filled by the first renderRegion call so capture runs once per renderer;
            // pagePortrait tells whether tiles must draw that picture rotated.
            private Picture pagePicture;
            private boolean pagePortrait;

            // Records page index as a Picture: the whole web picture is stretched to the content
            // width, shifted up by index page heights, and everything outside the content rect is
            // painted white.
            @Override
            public Picture capture() {
                int dpiX = BasePreviewActivity.pageHeight * 96 / 72;
                int dpiY = BasePreviewActivity.pageWidth * 96 / 72;
                Rect scaleRect = new Rect();
                Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {
                    try {
                        dpiX = printer.getPrintableArea().getPaperHeight() * 96 / 72;
                        dpiY = printer.getPrintableArea().getPaperWidth() * 96 / 72;
                        scaleRect = printer.getPrintableArea().getRect();
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                }
                int pageWidth = previewPicture.getWidth();
                int pageHeight = previewPicture.getHeight();
                
                int orientation = 0;
                int margins = 0;
                boolean scaled = false;
                boolean showMargins = false;
                // One pass reads all four options; any that are absent leave orientation 0, no
                // margin, no scaling and no overlay.
                for (PrintOption option : options) {
                    if (option.getKey().equals("orientation")) {
                        orientation = option.getSelectedKey();
                    }
                    if (option.getKey().equals("margins")) {
                        if (option.getSelectedKey() == 1) margins = 24;
                        else if (option.getSelectedKey() == 2) margins = 32;
                        else if (option.getSelectedKey() == 3) margins = 48;
                    }
                    if (option.getKey().equals("scale")) {
                        if (option.getSelectedKey() == 1) scaled = true;
                    }
                    if (option.getKey().equals("show_pr_margins")) {
                        if (option.getSelectedKey() == 1) showMargins = true;
                    }
                }
                // Landscape is key 2, or key 0 with a picture wider than tall; when not landscape
                // the dimensions are swapped, and the recorded canvas is always dpiY wide and dpiX
                // tall.
                boolean landscape = orientation == 2 || (orientation == 0 && pageWidth > pageHeight);
                if (!landscape) {
                    int tempDim = dpiX; dpiX = dpiY; dpiY = tempDim;
                }
                Rect rect = new Rect();
                // Content area in canvas pixels, inset by the chosen margin on every side.
                rect.set(margins, margins, dpiY-margins, dpiX-margins);

                Rect scaleMarginsRect = new Rect();
                if (!landscape) {
                    scaleMarginsRect.set(
                            scaleRect.left * 96 / 72,
                            scaleRect.top * 96 / 72,
                            scaleRect.right * 96 / 72,
                            scaleRect.bottom * 96 / 72
                    );
                } else {
                    scaleMarginsRect.set(
                            scaleRect.top * 96 / 72,
                            dpiX - scaleRect.right * 96 / 72,
                            scaleRect.bottom * 96 / 72,
                            dpiX - scaleRect.left * 96 / 72
                    );
                }
                // The printable-area clip applies only when scaling is chosen, but
                // scaleMarginsRect is still used below for the margin overlay.
                if (scaled && !scaleRect.isEmpty()) rect.setIntersect(scaleMarginsRect, rect);
                
                // Same scaled height that computePageCount divides, so this page's slice lines up
                // with the count.
                pageWidth = (int) (1.0 * rect.width() * pageHeight / pageWidth);
                Picture picture = new Picture();
                Canvas canvas = picture.beginRecording(dpiY, dpiX);
                canvas.drawColor(Color.WHITE);
                canvas.save();
                // Shifting up by index page heights brings this page's slice of the long picture
                // into the content rect.
                canvas.translate(0, -(index*rect.height()));
                
                // Canvas.drawPicture stretches the whole picture into this destination: rect width
                // wide and the scaled height tall, starting at rect.top.
                Rect srcRect = new Rect(rect.left, rect.top, rect.right, rect.top + pageWidth);
                canvas.drawPicture(previewPicture, srcRect);
                canvas.restore();
                
                Paint whitePaint = createPaint();
                whitePaint.setColor(Color.WHITE);
                whitePaint.setStyle(Paint.Style.FILL);
                
                // draw white filling on last page
                pageWidth = pageWidth - (index*rect.height());
                // Remaining content on this page; e.g. scaled height 2160, page height 960 and
                // index 2 leave 240, so everything below rect.top + 240 is blanked.
                if (pageWidth < rect.height()) {
                    Rect whiteRect = new Rect(0, rect.top + pageWidth, dpiY, dpiX);
                    canvas.drawRect(whiteRect, whitePaint);
                }
                
                Rect whiteRect;
                
                // The top and bottom bands are painted white so parts of the neighbouring pages
                // drawn there by the shifted picture do not show.
                whiteRect = new Rect(0, 0, dpiY, rect.top);
                canvas.drawRect(whiteRect, whitePaint);
                
                whiteRect = new Rect(0, rect.bottom, dpiY, dpiX);
                canvas.drawRect(whiteRect, whitePaint);
                
                // Paints white outside the printable area so the preview shows only what the
                // printer can reach.
                if (showMargins) {
                    whiteRect = new Rect(0, 0, dpiY, scaleMarginsRect.top);
                    canvas.drawRect(new RectF(whiteRect), whitePaint);
    
                    whiteRect = new Rect(0, scaleMarginsRect.bottom, dpiY, dpiX);
                    canvas.drawRect(new RectF(whiteRect), whitePaint);
    
                    whiteRect = new Rect(0, 0, scaleMarginsRect.left, dpiX);
                    canvas.drawRect(new RectF(whiteRect), whitePaint);
    
                    whiteRect = new Rect(scaleMarginsRect.right, 0, dpiY, dpiX);
                    canvas.drawRect(new RectF(whiteRect), whitePaint);
                }
                
                picture.endRecording();
                
                return picture;
            }

            // Renders one tile into a new ARGB bitmap the size of region, capturing the page
            // picture on first use.
            @Override
            public Bitmap renderRegion(Rect region) {
                Rect rect2 = new Rect(region);
                
                Bitmap b = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                
                int dpiX = newWidth;
                int dpiY = newHeight;
                if (pagePicture == null) {
                    pagePicture = capture();
                    // True when exactly one of the captured picture and width by height is wider
                    // than tall, meaning their orientations differ and the tile must be drawn
                    // rotated.
                    pagePortrait = pagePicture.getWidth() > pagePicture.getHeight();
                    pagePortrait = pagePortrait ^ (width > height);
                }
        
                Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {
                    try {
                        Rect scaleRect = printer.getPrintableArea().getRect();
                        // The factor is tile width over printable width, e.g. 400 px over 576
                        // gives 50; if it differs from newWidth by more than 1 it is used
                        // vertically too. A zero-width printable rect throws here and keeps
                        // newWidth and newHeight.
                        dpiX = rect2.width() * 72 / scaleRect.width();
                        if (Math.abs(newWidth - dpiX) > 1) {
                            dpiY = dpiX;
                        }
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                }
                
                int pageWidth = width * dpiX / 72;
                int pageHeight = height * dpiY / 72;

                Canvas canvas = new Canvas(b);
    
                Rect srcRect;
                // A quarter turn with swapped destination size draws a page of the other
                // orientation; the translate moves the region's origin to the bitmap's corner.
                if (pagePortrait) {
                    canvas.rotate(90f);
                    canvas.translate(-rect2.top, -rect2.right);
                    srcRect = new Rect(0, 0, pageHeight, pageWidth);
                } else {
                    canvas.translate(-rect2.left, -rect2.top);
                    srcRect = new Rect(0, 0, pageWidth, pageHeight);
                }
    
                // drawColor ignores the matrix and fills the whole bitmap white before the page is
                // drawn over it.
                canvas.drawColor(Color.WHITE);
    
                canvas.drawPicture(pagePicture, srcRect);
    
                return b;
            }

        };
    }
    
    @Override
    protected PageRenderer createPageJob(final int index, final int width, final int height, final int newSize) {
        // Uses the same pixel factor on both axes.
        return createScaledPageJob(index, width, height, newSize, newSize);
    }
    
    @Override
    protected void updatePrintOptions() {
        // String.valueOf turns a missing source label into the text "null" so the Hashtable put
        // does not fail.
        String pageType = PrintUtils.sourceLabels.get(this.pageType);
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("data source", String.valueOf(pageType));
        FlurryAgent.logEvent("Print data " + pageType);
        FlurryAgent.logEvent("Print data", params);
    }
    
    /**
     * Shows progress and then posts layout, dashboard update and dismissal to the UI thread, with
     * computePageCount running on this thread in between.
     */
    private class PageLoader extends Thread {
        public PageLoader(String path) {
        }
        
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressMessage(getResources().getString(R.string.label_processing));
                }
            });
            computePageCount();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewPicture != null) {
                        computeLayout();
                    }
                    updateDashboard();
                    dismissProgress();
                }
            });
        }
    }
    
}
