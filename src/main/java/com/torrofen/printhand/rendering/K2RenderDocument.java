/*
 * Opens a document through the native K2Render engine and draws its pages for printing. applyState
 * checks that the native library and the extra font pack are installed and loads the library. It
 * then initialises the engine with a memory budget and a font list, and opens the file. render and
 * renderRegion return lazy RenderedPage objects. Their pictures and bitmaps set a display dpi on
 * the one shared engine, read its width and height, and ask it to draw. The printableArea and
 * show_pr_area_margins options, managed by setBounds, choose between fitting to the paper and
 * fitting to the printable area.
 */
package com.torrofen.printhand.rendering;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.LibraryInfo;
import com.torrofen.printhand.util.K2Render;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Page backed by one K2Render instance, which is created on the first applyState and dropped by
 * invalidate.
 */
public class K2RenderDocument extends Page {

    /**
     * The version is compared with the value stored under its prefKey, and fileName names the
     * shared object loaded from libDir.
     */
    static final LibraryInfo nativeLibInfo = new LibraryInfo("k2render", "1.22.dev", "libk2renderJNI.so", true, true);
    /**
     * Has no file name, so installation is judged by fontFileNames and a .ver marker in
     * extraFontDir.
     */
    static final LibraryInfo fontPackInfo = new LibraryInfo("extra_fonts", "1.0.1", null, false, false);

    private K2Render render;
    private String filePath;
    private String password;
    private boolean passwordPending = false;
    /**
     * Static, so System.load runs at most once per process across all instances; it is set only
     * after a load that did not throw.
     */
    private static boolean nativeLoaded = false;

    private String libDir;
    private String fontDir;
    private String extraFontDir;
    private String workDir;

    /**
     * Every one of these names must exist in extraFontDir for areFontsInstalled to return true.
     */
    private static String[] fontFileNames = new String[] {
        "ARIAL.TTF",
        "ARIALBD.TTF",
        "ARIALBI.TTF",
        "ARIALI.TTF",
        "ARIALN.TTF",
        "ARIALNB.TTF",
        "ARIALNBI.TTF",
        "ARIALNI.TTF",
        "ARIBLK.TTF",
        "CALIBRI.TTF",
        "CALIBRIB.TTF",
        "CALIBRII.TTF",
        "CALIBRIL.TTF",
        "CALIBRILI.TTF",
        "CALIBRIZ.TTF",
        "CAMBRIA.TTC",
        "CAMBRIAB.TTF",
        "CAMBRIAI.TTF",
        "CAMBRIAZ.TTF",
        "COMIC.TTF",
        "COMICBD.TTF",
        "COUR.TTF",
        "COURBD.TTF",
        "COURBI.TTF",
        "COURI.TTF",
        "IMPACT.TTF",
        "MANGAL.TTF",
        "MANGALB.TTF",
        "SYMBOL.TTF",
        "TAHOMA.TTF",
        "TAHOMABD.TTF",
        "TIMES.TTF",
        "TIMESBD.TTF",
        "TIMESBI.TTF",
        "TIMESI.TTF",
        "VERDANA.TTF",
        "VERDANAB.TTF",
        "VERDANAI.TTF",
        "VERDANAZ.TTF",
        "WEBDINGS.TTF",
        "WINGDING.TTF",
        "WINGDNG2.TTF",
        "WINGDNG3.TTF"
    };


    /**
     * Only stores the directories; nothing is read from disk until applyState.
     */
    public K2RenderDocument(String workDir, String libDir, String fontDir, String extraFontDir) {
        this.name = "k2render";
        this.workDir = workDir;
        this.libDir = libDir;
        this.fontDir = fontDir;
        this.extraFontDir = extraFontDir;
    }

    @Override
    public void setSource(String path) {
        // Only records the path; the file is opened by applyState once the engine is initialised.
        filePath = path;
    }

    @Override
    public void applyState(OptionsListener optionsListener, boolean proposeInstall) {
        boolean installNativeLib = false;
        boolean installFonts = false;

        if (!isNativeInstalled()) {
            installNativeLib = true;
        }

        if (!areFontsInstalled()) {
            installFonts = true;
        }

        List<LibraryInfo> toInstall = new ArrayList<LibraryInfo>();
        if (installNativeLib) {
            toInstall.add(nativeLibInfo);
        }
        if (installFonts) {
            toInstall.add(fontPackInfo);
        }

        // Missing components stop the open only when proposeInstall is true; with false, the code
        // goes on and relies on the load below.
        if (!toInstall.isEmpty() && proposeInstall) {
            optionsListener.onLibrariesChanged(toInstall.toArray(new LibraryInfo[0]));
            return;
        }

        if (!hasStoragePermission()) {
            optionsListener.onValuesChanged(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }); // requesting permission
            return;
        }

        // An Exception is reported and the open continues. Any other Throwable, such as the Error
        // System.load throws when the library cannot be linked, is reported as code -10 and ends
        // the call.
        try {
            loadNativeLibrary();
        } catch (Exception e ) {
            e.printStackTrace();
            callback.reportError(e);
        } catch (Throwable t) {
            optionsListener.onSelected(-10);
            return;
        }

        // Engine progress and password events are accepted but not forwarded anywhere.
        K2Render.RenderCallback callback = new K2Render.RenderCallback() {
            @Override
            public void progress2(int max, boolean draw, int progress) {
            }

            @Override
            public void passwordRequired2() {
            }
        };

        // An existing engine is reused, so only the first call after construction or invalidate
        // creates one.
        if (render == null) {
            render = new K2Render(callback);
        }

        // The first open initialises the engine and opens the file. initialized is set only when
        // openFile returns 0, and any other code goes to onSelected. Later calls either apply a
        // pending password or just report onChanged.
        if (!render.initialized) {
            // The budget is in KB. Multiplying in long and capping avoids int overflow: 3,000,000
            // KB gives 3,072,000,000 bytes, which is capped to Integer.MAX_VALUE.
            render.init((int) Math.min((long) computeMemoryBudget() * 1024, Integer.MAX_VALUE), workDir, buildFontPaths());

            int code = render.openFile(filePath);
            if (code != 0) {
                optionsListener.onSelected(code);
            } else {
                render.initialized = true;
            }

        } else if (passwordPending) {
            // The file is reopened only when setPassword returns non-zero, and a non-zero open
            // result is passed to onSelected.
            if (render.setPassword(password) != 0) {
                int code = render.openFile(filePath);
                if (code != 0) {
                    optionsListener.onSelected(code);
                }
            }
            // Cleared whatever the outcome, so each setTitle gives one attempt on the next
            // applyState.
            passwordPending = false;
        } else {
            optionsListener.onChanged();
        }
    }

    /**
     * Concatenates the files of fontDir and then, if it exists, extraFontDir, and moves the
     * default font file to index 0. For fontDir [a, b, default] and extra [x], the result is
     * [default, b, a, x]. fontDir must be an existing directory.
     */
    private String[] buildFontPaths() {
        File d1 = new File(fontDir);
        File d2 = new File(extraFontDir);
        File[] fonts1 = d1.listFiles();
        // The extra directory is optional; when it is absent, only fontDir contributes.
        File[] fonts2 = d2.exists() ? d2.listFiles() : null;
        String[] paths = new String[fonts1.length + (fonts2 == null ? 0 : fonts2.length)];
        int defaultIndex = 0;
        for (int i = 0; i < paths.length; i++) {
            if (i < fonts1.length) {
                if ("DroidSansFull.ttf".equals(fonts1[i].getName())) {
                    defaultIndex = i;
                }
                paths[i] = fonts1[i].getAbsolutePath();
            } else {
                paths[i] = fonts2[i - fonts1.length].getAbsolutePath();
            }
        }
        // When the default font is missing or already first, defaultIndex stays 0 and the order is
        // left as listed.
        if (defaultIndex != 0) {
            String runner = paths[0];
            paths[0] = paths[defaultIndex];
            paths[defaultIndex] = runner;
        }
        return paths;
    }

    @Override
    public void setTitle(String pass) {
        password = pass;
        passwordPending = true;
    }

    /**
     * Closing under the render lock lets any draw holding the lock finish first. Clearing render
     * makes the next open create a K2Render and initialise again.
     */
    @Override
    public void invalidate() {
        System.out.println("!! rendering destroy");
        if (render != null) {
            synchronized (render) {
                if (render.initialized) {
                    render.closeFile();
                    render.destroy();
                    render.initialized = false;
                }
            }
        }
        // Cleared even when the engine was never initialised, so the next applyState starts from a
        // new K2Render.
        render = null;
    }

    @Override
    public int getPageCount() {
        // Requires applyState to have created the engine.
        return render.getPageCount();
    }

    @Override
    public LibraryInfo[] getSupportedFormats() {
        return new LibraryInfo[] { nativeLibInfo, fontPackInfo };
    }


    @Override
    public void setBounds(int originWidthPt, int originHeightPt, Rect b) {
        super.setBounds(originWidthPt, originHeightPt, b);

        if (options == null) {
            options = new ArrayList<Option>();
        }

        boolean invalidated = false;
        if (b.equals(new Rect(0, 0, originWidthPt, originHeightPt))) {
            // The |= form still runs the second removal when the first returns true, so both
            // options always go.
            invalidated = removeOption("printableArea");
            invalidated |= removeOption("show_pr_area_margins");
        } else {
            if (!hasOption("printableArea")) {
                addOption("printableArea");
                invalidated = true;
            }
            if (!hasOption("show_pr_area_margins")) {
                addOption("show_pr_area_margins");
                invalidated = true;
            }
        }

        // The listener hears about a change only when the option list was actually altered.
        if (invalidated) {
            refreshListener.onChanged();
        }

    }

    @Override
    public Pair<Integer, Integer> measure(int pageIndex, int dpi) {
        if (render == null || !render.initialized) {
            return Pair.create(0, 0);
        }
        render.setDisplayDpi(dpi);
        render.getPageImageSize(pageIndex + 1, 100);
        return Pair.create(render.width, render.height);
    }

    @Override
    public RenderedPage renderRegion(final int pageIndex, final int wPx, final int hPx, final int wPt, final int hPt) {
        return new RenderedPage() {

            @Override
            public Picture getPicture() {
                RectF customRegion = new RectF();

                int width_px;
                int height_px;

                try {
                    // This size, at whatever dpi the engine last had, is used only to tell
                    // portrait from landscape.
                    render.getPageImageSize(pageIndex + 1, 100);
                    width_px = render.width;
                    height_px = render.height;
                } catch (Exception e) {
                    callback.reportError(e);
                    e.printStackTrace();
                    return null;
                }

                // The full region is wPx by hPx for portrait pages and is swapped for landscape
                // ones.
                if (width_px < height_px) {
                    customRegion.set(0, 0, wPx, hPx);
                } else {
                    customRegion.set(0, 0, hPx, wPx);
                }

                if (!bounds.isEmpty()) {
                    // find portrait regime for the page
                    if (width_px < height_px) {
                        customRegion.set(bounds.left, bounds.top,
                                bounds.right, bounds.bottom);
                    } else {
                        // Landscape pages rotate the bounds into page space. With wPx 600 and
                        // bounds 10,20,590,780, the region becomes -180,10,580,590.
                        customRegion.set(wPx - bounds.bottom, bounds.left,
                                wPx - bounds.top, bounds.right);
                    }
                }

                // Only the first printableArea option counts, and fitting to the printable area is
                // off when there is none.
                boolean fitToPrintableArea = false;
                for (Option o : options) {
                    if (o.getKey().equals("printableArea")) {
                        fitToPrintableArea = o.getValue().equals("fit_printable_area");
                        break;
                    }
                }
                // Starts at 600 dpi and on each OutOfMemoryError drops to 300, 150 and then 100. A
                // failure at 100 leaves the loop and returns null.
                int dpi = 600;
                do {
                    try
                    {
                        collectGarbage();
                        // render.width and render.height are fields on the shared engine, filled by
                        // the last getPageImageSize call. The dpi change, the size query and
                        // reading the size must therefore happen under one lock.
                        synchronized (render) {
                            render.setDisplayDpi(dpi);
                            render.getPageImageSize(pageIndex + 1, 100);
                            return new PagePicture(
                                    pageIndex + 1, render.width, render.height, dpi, wPx, hPx,
                                    customRegion, fitToPrintableArea, false /* shouldDrawMargins */);
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        if (dpi > 300)
                            dpi = 300;
                        else if (dpi > 150)
                            dpi = 150;
                        else if (dpi > 100)
                            dpi = 100;
                        else
                            break;
                    }
                    catch (Exception e)
                    {
                        // Any other failure is reported and ends the loop with a null picture.
                        e.printStackTrace();
                        callback.reportError(e);
                        break;
                    }
                } while(true);
                return null;
            }

            @Override
            public Bitmap getBitmap(final Rect rectangle) {
                Rect r = new Rect(rectangle);

                Bitmap bitmap;

                bitmap = Bitmap.createBitmap(r.width(), r.height(), Config.ARGB_8888);

                int ww = wPt;
                int hh = hPt;
                String printableAreaMode = "fit_paper";
                // Without a break, the last printableArea option wins here; fit_paper is used when
                // none is present.
                for (Option option : options) {
                    if (option.getKey().equals("printableArea")) {
                        printableAreaMode = option.getValue();
                    }
                }

                {
                    // The horizontal dpi is how many pixels the rectangle gives each point of
                    // bounds. A 1200 px rectangle over 600 pt bounds gives 72 * 1200 / 600 = 144.
                    Rect dr = new Rect(bounds);
                    int fullWidth = r.width();
                    int currWidth = dr.width();
                    int dpi = 72 * fullWidth / currWidth;
                    // the vertical resolution follows the horizontal one only when the latter really changed
                    if (Math.abs(ww - dpi) > 1)
                        hh = dpi;
                    ww = dpi;

                    // Converts bounds from points to pixels, for example a left of 36 pt at 144
                    // dpi becomes 72 px.
                    dr.set(dr.left * ww / 72, dr.top * hh / 72,
                            dr.right * ww / 72, dr.bottom * hh / 72);

                    // Full target size in pixels at the same dpi, for example wPx 612 at 144 gives
                    // 1224.
                    int rtwidth = wPx * ww / 72;
                    int rtheight = hPx * hh / 72;

                    // Locks the engine when there is one and this object otherwise, so the null
                    // and initialized check below is always made under a monitor.
                    K2Render lock = render;
                    synchronized (lock != null ? lock : this) {
                        if (render != null && render.initialized) {
                            boolean exception = true;
                            int scale = 0;
                            int x_offset = 0, y_offset = 0;
                            boolean reverseOrientation = true;
                            int resolution = 0;
                            // Raises the engine dpi in steps of 100 until the fitting scale, in
                            // percent, drops below 1000. A 100 px wide page into 1224 px gives
                            // 1224 at 100 dpi, so it retries at 200 dpi, where the width of 200 px
                            // gives 612.
                            do {
                                resolution += 100;
                                render.setDisplayDpi(resolution);
                                render.getPageImageSize(pageIndex + 1, 100);
                                boolean pageIsLandscape = render.width > render.height;
                                // Reversed when exactly one of page and target is landscape.
                                reverseOrientation = pageIsLandscape ^ (wPx > hPx);
                                if (reverseOrientation) {
                                    switch (printableAreaMode) {
                                        case "fit_paper":
                                            // The offsets swap axes to match the 270 degree
                                            // rotation applied when drawing: x is measured up from
                                            // the bottom of the rectangle and y from its left
                                            // edge.
                                            x_offset = rtheight - r.bottom;
                                            y_offset = r.left;
                                            // The target width is compared with the page height,
                                            // and the target height with the page width, because
                                            // the axes are swapped.
                                            scale = Math.round(Math.min(100f * rtwidth / render.height,
                                                    100f * rtheight / render.width));
                                            break;
                                        case "fit_printable_area": {
                                            // Offsets are made relative to the printable area; the
                                            // x expression reduces to dr.bottom - r.bottom.
                                            x_offset = rtheight - r.bottom - (rtheight - dr.bottom);
                                            y_offset = r.left - dr.left;
                                            scale = Math.round(Math.min(100f * dr.width() / render.height, 100f * dr.height() / render.width));
                                            break;
                                        }
                                    }
                                } else {
                                    switch (printableAreaMode) {
                                        case "fit_paper":
                                            x_offset = r.left;
                                            y_offset = r.top;
                                            scale = Math.round(Math.min(100f * rtwidth / render.width,
                                                    100f * rtheight / render.height));
                                            break;
                                        case "fit_printable_area": {
                                            x_offset = r.left - dr.left;
                                            y_offset = r.top - dr.top;
                                            scale = Math.round(Math.min(100f * dr.width() / render.width,
                                                    100f * dr.height() / render.height));
                                            break;
                                        }
                                    }
                                }
                            } while (scale >= 1000);

                            // White first, so any part the engine does not cover stays white.
                            Canvas c = new Canvas(bitmap);
                            c.drawColor(Color.WHITE);
                            if (reverseOrientation) {
                                // The rotated page is drawn in strips r.height() wide and
                                // rectangleWidth tall. The height is halved on each
                                // OutOfMemoryError, for example 800, 400, 200. At 4 px or less it
                                // gives up and nothing is drawn.
                                int rectangleWidth = r.width();

                                Bitmap temporaryLineBitmap = null;
                                do {
                                    if (rectangleWidth <= 4)
                                        break;
                                    try {
                                        temporaryLineBitmap = Bitmap.createBitmap(r.height(), rectangleWidth, Config.ARGB_8888);
                                        exception = false;
                                    } catch (OutOfMemoryError e) {
                                        rectangleWidth /= 2;
                                    }
                                } while (exception);

                                Paint drawingPaint = Page.createPaint();

                                // After the rotation and translation, each strip lands in place.
                                // The canvas moves by rectangleWidth per strip, matching the step
                                // of y in engine coordinates.
                                c.rotate(270);
                                c.translate(-r.height(), 0);
                                for (int y = y_offset; temporaryLineBitmap != null && y < y_offset + r.width(); y += rectangleWidth) {
                                    render.createPageImage(pageIndex + 1, scale, x_offset, y, temporaryLineBitmap);
                                    c.drawBitmap(temporaryLineBitmap, 0, 0, drawingPaint);
                                    c.translate(0, rectangleWidth);
                                }
                            } else {
                                // Same orientation: the engine draws straight into the result
                                // bitmap at the computed offsets and scale.
                                render.createPageImage(pageIndex + 1, scale, x_offset, y_offset, bitmap);
                            }
                        }
                    }
                }

                return bitmap;
            }

        };
    }

    @Override
    public RenderedPage render(final int pageIndex, final int wPt, final int hPt, final int startDpi) {
        return new RenderedPage() {

            @Override
            public Picture getPicture() {
                int pageWidth;
                int pageHeight;

                synchronized (render) {
                    try {
                        render.getPageImageSize(pageIndex + 1, 100);
                        pageWidth = render.width;
                        pageHeight = render.height;
                    } catch (Exception e) {
                        callback.reportError(e);
                        e.printStackTrace();
                        return null;
                    }
                }

                // The paper size is oriented to match the page, so landscape pages get hPt by wPt.
                final int w = pageWidth < pageHeight ? wPt : hPt;
                final int h = pageWidth < pageHeight ? hPt : wPt;
                // true when the page orientation differs from the paper orientation
                boolean rotated = (pageWidth < pageHeight) ^ (width < height);
                // pw is the inherited width, or the height when rotated. ratio maps the bounds
                // onto w, for example 1 when both are 612.
                int pw = rotated ? height : width;
                RectF myimageableArea = new RectF(0, 0, w, h);

                if (!bounds.isEmpty())
                {
                    float ratio = (float) w / pw;
                    if (rotated)
                    	myimageableArea.set(w - bounds.bottom * ratio, bounds.left * ratio,
                    			w - bounds.top * ratio, bounds.right * ratio);
                    else
                    	myimageableArea.set(bounds.left * ratio, bounds.top * ratio, bounds.right * ratio, bounds.bottom * ratio);
                }

                boolean fitToPrintableArea = false;
                for (Option o : options) {
                    if (o.getKey().equals("printableArea")) {
                        fitToPrintableArea = o.getValue().equals("fit_printable_area");
                        break;
                    }
                }
                // Margins are shown only when the first show_pr_area_margins option is yes.
                boolean showPrintableAreaMarginsSet = false;
                for (Option o : options) {
                    if (o.getKey().equals("show_pr_area_margins")) {
                        showPrintableAreaMarginsSet = o.getValue().equals("yes");
                        break;
                    }
                }

                // Halves the dpi on each OutOfMemoryError while it is above 50, for example 300,
                // 150, 75, 37. One more failure at 37 returns null.
                int dpi = startDpi;
                do {
                    try {
                        collectGarbage();

                        synchronized (render) {
                            render.setDisplayDpi(dpi);
                            render.getPageImageSize(pageIndex + 1, 100);
                            return new PagePicture(pageIndex + 1, render.width, render.height, dpi, wPt, hPt, myimageableArea, fitToPrintableArea, showPrintableAreaMarginsSet);
                        }

                    } catch (OutOfMemoryError e) {
                        if (dpi > 50) {
                            dpi /= 2;
                        } else {
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.reportError(e);
                        break;
                    }
                } while (true);

                return null;
            }

            @Override
            public Bitmap getBitmap(Rect rectangle) {
            	// Callers of this object get pixels only through getPicture.
            	return null;
            }
        };
    }

    /**
     * A library that fails to load throws from System.load before nativeLoaded is set, so the next
     * call tries again.
     */
    private void loadNativeLibrary() {
        File libdir = new File(libDir);
        File lib = new File(libdir, nativeLibInfo.fileName);

        if (!nativeLoaded) {
            System.load(lib.getAbsolutePath());
            nativeLoaded = true;
        }

        collectGarbage();
    }

    /**
     * Returns a size in KB. It uses /proc/meminfo MemTotal less 64 MB, but not less than the
     * memory the system reports as available and not less than 16 MB.
     */
    private int computeMemoryBudget() {
        int total = 0;
        int availHeap = 0;
        try {
            ActivityManager ac = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (ac != null) {
                ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
                ac.getMemoryInfo(mem_info);
                // availMem is in bytes, so dividing by 1024 gives KB, the unit MemTotal uses.
                availHeap = (int) (mem_info.availMem / 1024);
            } else {
                availHeap = 0;
            }
            // Scans the lines until one starts with MemTotal:, which leaves line null if none
            // does.
            DataInputStream f = new DataInputStream(new FileInputStream("/proc/meminfo"));
            String line = f.readLine();
            while (line != null) {
                if (line.startsWith("MemTotal:")) {
                    break;
                }
                line = f.readLine();
            }
            f.close();
            if (line != null) {
                int p1 = line.indexOf(":");
                int p2 = line.indexOf("kB");
                // For MemTotal:  2048000 kB, the text between the colon and kB is trimmed and
                // parsed to 2048000.
                if (p1 > 0 && p2 > p1) {
                    total = Integer.parseInt(line.substring(p1 + 1, p2).trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, total keeps 0, so the budget falls back to the available memory.
            callback.reportError(e);
        }

        // total memory minus 64 MB, but not below the available memory and not below 16 MB
        int budget;
        // Example: total 2,048,000 and available 500,000 give 2,048,000 - 65,536 = 1,982,464,
        // which is above the available memory and is kept.
        if (total == -1 || (budget = total - 64 * 1024) <= availHeap) {
            budget = availHeap;
        }
        return budget < 16 * 1024 ? 16 * 1024 : budget;
    }

    /**
     * Installed only when the stored version matches exactly, the library file exists in libDir,
     * and the default font file exists in fontDir.
     */
    private boolean isNativeInstalled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String installedVersion = sp.getString(nativeLibInfo.prefKey, "");
        if (!installedVersion.equals(nativeLibInfo.version)) {
            return false;
        }

        File libdir = new File(libDir);

        File lib = new File(libdir, nativeLibInfo.fileName);
        if (!lib.exists()) {
            return false;
        }

        File fontd = new File(fontDir);
        File dfont = new File(fontd, "DroidSansFull.ttf");
        if (!dfont.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Installed only when the stored version matches, every name in fontFileNames exists in
     * extraFontDir, and the .ver marker is present.
     */
    private boolean areFontsInstalled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String installedVersion = sp.getString(fontPackInfo.prefKey, "");
        if (!installedVersion.equals(fontPackInfo.version)) {
            return false;
        }

        File fontd = new File(extraFontDir);
        for (String ff : fontFileNames) {
            File fontFile = new File(fontd, ff);
            if (!fontFile.exists()) {
                return false;
            }
        }

        File fontBranchRef = new File(fontd, ".ver");
        if (!fontBranchRef.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Reads after the superclass state, in the order writeToParcel writes: path, password, then
     * the pending flag as a byte. The engine is not carried over, so applyState opens the file
     * again.
     */
    protected K2RenderDocument(Parcel source) {
        super(source);
        name = "k2render";
        filePath = source.readString();
        password = source.readString();
        passwordPending = source.readByte() != 0;
    }

    public static final Parcelable.Creator<K2RenderDocument> CREATOR = new Parcelable.Creator<K2RenderDocument>() {
        @Override
        public K2RenderDocument createFromParcel(Parcel source) {
            return new K2RenderDocument(source);
        }

        @Override
        public K2RenderDocument[] newArray(int size) {
            return new K2RenderDocument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(filePath);
        dest.writeString(password);
        dest.writeByte((byte) (passwordPending ? 0x01 : 0x00));
    }

    private boolean hasStoragePermission() {
        return true;
    }

    /**
     * A Picture that draws one page through the shared engine. It scales the page to the view
     * size, optionally fits it into printableRect, and can paint the margins white.
     */
    public class PagePicture extends Picture {

        private int viewHeight;
        private int viewWidth;
        private int pageWidthPx;
        private int pageHeightPx;
        private boolean landscape;
        private int pageIndex;
        private RectF printableRect;
        private boolean showMargins;
        private int dpi;
        private boolean hasPrintableArea;

        public PagePicture(int pageIndex, int pageWidthPx, int pageHeightPx, int dpi, int vWidth, int vHeight, RectF pArea, boolean retriveImageSizeWithMarginsForPrintableArea, boolean shouldDrawMargins) {
            this.pageIndex = pageIndex;
            this.pageWidthPx = pageWidthPx;
            this.pageHeightPx = pageHeightPx;
            this.dpi = dpi;
            // A page counts as landscape only when it is strictly wider than tall; getWidth and
            // getHeight then swap the view dimensions.
            landscape = pageWidthPx > pageHeightPx ? true : false;
            this.viewWidth = vWidth;
            this.viewHeight = vHeight;
            this.printableRect = pArea;
            this.hasPrintableArea = retriveImageSizeWithMarginsForPrintableArea;
            this.showMargins = shouldDrawMargins;
        }

        @Override
        public int getWidth() {
            return landscape ? viewHeight : viewWidth;
        }

        @Override
        public int getHeight() {
            return landscape ? viewWidth : viewHeight;
        }

        @Override
        public void draw(Canvas canvas) {
            drawPage(canvas, true);
        }

        /**
         * Works out a display dpi that fits the page into the view and renders the image in row
         * tiles. A page of 5100 by 6600 px at 600 dpi is 8.5 by 11 in. Into a 612 by 792 view,
         * that gives scale 7200 and a display dpi of 72, which is already at most 600, so the
         * resolution stays 100.
         */
        public void drawPage(Canvas canvas, boolean setDpi) {
            canvas.save();
            try {
                float w = getWidth();
                float h = getHeight();
                float scale = Math.min(100f * w / ((float) pageWidthPx / dpi), 100f * h / ((float) pageHeightPx / dpi));
                int displayDpi = Math.round(scale / 100);
                if (setDpi) {
                    // halve the resolution until it does not exceed the picture's dpi
                    int resolution = 100;
                    while (true) {
                        displayDpi = Math.round(scale / resolution);
                        if (displayDpi <= dpi) {
                            break;
                        }
                        resolution *= 2;
                    }
                }
                int[] pageWidth = new int[1];
                int[] pageHeight = new int[1];
                synchronized (render) {
                    if (render != null && render.initialized) {
                        render.setDisplayDpi(displayDpi);
                        render.getPageImageSize(pageIndex, 100);
                        pageWidth[0] = render.width;
                        pageHeight[0] = render.height;
                    }
                    // Both sizes stay 0 when the engine is not open.
                    int imageWidth = pageWidth[0];
                    int imageHeight = pageHeight[0];

                    // Moves into the printable rectangle and scales uniformly to fit it. For a
                    // 576x756 area in a 612x792 view, the factors are 0.941 and 0.955, so 0.941 is
                    // used.
                    if (hasPrintableArea)
                    {
                        canvas.translate(printableRect.left, printableRect.top);
                    }

                    float sx = hasPrintableArea ? printableRect.width() / w : 1;
                    float sy = hasPrintableArea ? printableRect.height() / h : 1;
                    sx = sy = Math.min(sx, sy);
                    canvas.scale(sx, sy);
                    // Maps engine pixels onto the w by h view with one factor, so the aspect ratio
                    // is kept.
                    sx = Math.min(w / imageWidth, h / imageHeight);
                    canvas.scale(sx, sx);

                    canvas.drawColor(Color.WHITE);

                    Paint drawingPaint = createPaint();
                    int tmpHeight = imageHeight;
                    Bitmap bm;

                    // Tiles are full-width rows tmpHeight tall. Each OutOfMemoryError halves the
                    // height, for example 792 to 396, and restarts the whole pass.
                    boolean createBitmap = true;
                    do {
                        try {
                            bm = Bitmap.createBitmap(imageWidth, tmpHeight, Config.ARGB_8888);
                            for (int y = 0; y < imageHeight; y += tmpHeight) {
                                for (int x = 0; x < imageWidth; x += imageWidth) {
                                    int bmWidth;
                                    if (x + imageWidth > imageWidth) {
                                        bmWidth = imageWidth - x;
                                    }
                                    else {
                                        bmWidth = imageWidth;
                                    }
                                    int bmHeight = 0;
                                    if (y + tmpHeight > imageHeight) {
                                        bmHeight = imageHeight - y;
                                    }
                                    else {
                                        bmHeight = tmpHeight;
                                    }
                                    if (bmWidth < imageWidth && bmHeight < tmpHeight) {
                                        bm = Bitmap.createBitmap(bmWidth, bmHeight, Config.ARGB_8888);
                                    }

                                    if (render == null || !render.initialized) {
                                        continue;
                                    }
                                    // The engine draws at scale 100 with the tile's x and y
                                    // offsets, and the tile is placed at the same offsets in image
                                    // pixels.
                                    render.createPageImage(pageIndex, 100, x, y, bm);
                                    canvas.drawBitmap(bm, x, y, drawingPaint);
                                }
                            }
                            createBitmap = false;
                        } catch (OutOfMemoryError e) {
                            tmpHeight /= 2;
                        }
                    } while (createBitmap);
                }
            }
            catch (Exception e)
            {
            }

            // Reached after a normal pass or after a caught Exception, so the save made at the
            // start is balanced.
            canvas.restore();

            // The margins are drawn after the restore, in plain view coordinates. Four white
            // rectangles cover everything outside printableRect.
            if (showMargins) // show margins
            {
                canvas.save();
                Paint drawingPaint = createPaint();
                drawingPaint.setColor(Color.WHITE);
                drawingPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, getWidth(), printableRect.top, drawingPaint);
                canvas.drawRect(0, 0, printableRect.left, getHeight(), drawingPaint);
                canvas.drawRect(0, printableRect.bottom, getWidth(), getHeight(), drawingPaint);
                canvas.drawRect(printableRect.right, 0, getWidth(), getHeight(), drawingPaint);
                canvas.restore();
            }
        }

    }

}
