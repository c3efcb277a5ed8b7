/*
 * Base print-preview screen: it builds the standard print options, shows page thumbnails in a
 * horizontal list, and turns the user's range, parity, copies and order choices into a vector of
 * PageRenderer jobs for the current printer. Subclasses supply the page renderers and refresh
 * logic through the abstract methods, while static fields hold layout state (list height, page
 * size, pending-refresh flags) that is shared across instances and read by onResume and
 * computeLayout. A print runs through tryPrint, which checks license and printer type, then the
 * range dialog or a forced print, then doPrint, which checks connectivity and starts the job.
 * Progress callbacks arrive on printCallback, are posted to a main-thread Handler, and end in
 * either a result Intent or a success summary.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintHandService;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.PreviewLoader;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.dialog.PrintPagesDialog;
import com.torrofen.printhand.ui.dialog.PrintTestDialog;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.widget.CheckablePageView;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.AndroidVersion;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.happy2print.premium.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

public abstract class BasePreviewActivity extends BaseActivity {

    /**
     * Activity used as the parent of dialogs raised from static or shared paths; onCreate sets it
     * to the newest instance.
     */
    static BaseActivity activeActivity;

    /**
     * Picture of one page rendered at double size; a page click stores it here just before opening
     * ActivityPagePreview, and while it is non-null further clicks start no new render.
     */
    static Picture pagePicture;

    /**
     * Number of pages the thumbnail adapter and getPageJob accept; getPageJob returns null for any
     * index at or past it.
     */
    protected static int pageCount;

    /**
     * Height in pixels given to the page list in portrait, computed in onCreate from the screen
     * size minus the action bar and a fixed dp gap.
     */
    public static int listHeight;

    /**
     * Upper bound on the page list width in landscape, taken from the second entry of the screen
     * size array in onCreate.
     */
    static int listMaxWidth;

    /**
     * Fallback page size in points used when no printer supplies one; 792 by 612 at 72 per inch is
     * 11 by 8.5 inches, and callers use pageHeight as the width and pageWidth as the height.
     */
    public static int pageWidth = 792;

    public static int pageHeight = 612;

    /**
     * Short side over long side of the page; 0.77 is close to 612/792, and computeLayout
     * recomputes it so it stays at or below 1.
     */
    protected static float pageAspect = 0.77f;

    /**
     * Yes/no option for showing printable-area margins, keys 0 = no and 1 = yes; it is static so
     * code without an activity instance can read it.
     */
    public static PrintOption showMarginsOption;

    /**
     * When set, the next onResume calls refreshPages once and clears the flag.
     */
    public static boolean refreshPending;

    /**
     * When set, the next onResume reapplies orientation and layout; onCreate and the printer
     * chooser set it again.
     */
    public static boolean layoutPending = true;

    public static boolean dialogShown;

    public static boolean pendingRefresh;

    /**
     * Makes the first layout pass in onResume reset the current printer size; cleared after that
     * pass.
     */
    public static boolean firstResume = true;

    /**
     * Key under which this screen's option choices are stored in the default preferences; when a
     * subclass leaves it null, onCreate takes it from the "type" extra.
     */
    protected String printType;

    /**
     * Options shown for this print type; loadSavedOptions matches saved choices to them by label
     * and computeLayout looks up the orientation among them by key.
     */
    protected ArrayList<PrintOption> options;

    protected CharSequence orientationLabels[];

    protected CharSequence marginLabels[];

    protected CharSequence scaleLabels[];

    protected CharSequence colorLabels[];

    protected CharSequence yesNoLabels[];

    protected PrintOption orientationOption;

    protected PrintOption colorOption;

    protected PrintOption columnsOption;

    /**
     * Margin sizes in inches, index for index with marginLabels: index 2 gives 1/3 inch to match
     * the 1/3" label.
     */
    protected float marginValues[];

    /**
     * One-based page numbers of the jobs passed to the printer, in the same order; printCallback
     * maps the printer's zero-based job index to a page number through it, so it must be rebuilt
     * together with the job vector.
     */
    protected ArrayList<Integer> pageNumbers;
    /**
     * True while the test page is printing; it keeps the free-page count unchanged and skips the
     * success summary for an OK result.
     */
    protected boolean testPrint;

    protected HorizontalListView pageListView;

    protected PageListAdapter pageAdapter;

    /**
     * When true, the finish message returns the result to the caller as an Intent and closes the
     * screen instead of showing a summary.
     */
    private boolean returnResult;

    /**
     * Name handed to the printer with every regular print job.
     */
    protected String jobName = "";

    /**
     * Scan mode selects the scan layout and options screen, relabels the print button and
     * suppresses the print dialog; it has to be set before onCreate here runs to affect the layout
     * choice.
     */
    protected boolean scanMode = false;
    /**
     * Set in onCreate when the action is the files-preview action; in this mode there is no page
     * list, so code that touches pageListView is skipped.
     */
    protected boolean singlePageMode = false;
    /**
     * True on screens that are not large, outside scan mode, when a page list exists.
     */
    protected boolean smallScreen;

    /**
     * Range dialog kept across calls so showPrintDialog can update its arguments instead of
     * creating a new one; cleared in onDestroy.
     */
    private PrintPagesDialog printRangeDialog;

    /**
     * Orientation last applied by applyOrientation; it picks which dashboard and options holder
     * are used.
     */
    static boolean isLandscape;

    /**
     * Whether a forced print from the launch Intent has already been started; it is saved in
     * onSaveInstanceState and restored in onCreate so a recreated activity can tell.
     */
    protected boolean forcePrintTriggered = false;

    /**
     * Handler created on the thread that builds the activity, so print-progress updates from other
     * threads reach the UI here; message codes are 0 hide progress, 1 show cancelable progress, 2
     * job finished, 3 page percent, 4 sending, 5 preparing, 6 current page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    dismissProgress();
                    break;
                case 1:
                    showCancelableProgressMode(getResources().getString(R.string.label_processing), 0);
                    break;
                case 2: {
                    dismissProgress();
                    Result result = (Result) message.obj;
                    // When the caller asked for a result, the result, its type, their texts, the
                    // detail message and page counts go back in the Intent and the activity
                    // finishes; the break leaves the switch so no summary is shown.
                    if (returnResult) {
                        Intent intent = new Intent();
                        intent.putExtra("result", result.toString());
                        intent.putExtra("resultString", getResultText(result, false));
                        intent.putExtra("resultType", result.getType().toString());
                        intent.putExtra("resultTypeString", getResultTypeText(result.getType(), false));
                        intent.putExtra("resultDetailedMessage", result.getType().getMessage());
                        intent.putExtra("pagesCount", message.arg1);
                        intent.putExtra("pagesPrinted", message.arg2);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                    // A summary appears for a cancel, or for an OK of a regular job; an OK test
                    // print shows none, and other results go straight to handleResult.
                    if (result == Result.CANCEL || !testPrint && result == Result.OK) {
                        String details = result.getType().getMessage();
                        // An empty detail message is passed as null so the summary shows no
                        // details line.
                        if (details.equals("")) {
                            showPrintSuccess(result == Result.CANCEL, message.arg1, message.arg2, null);
                        } else {
                            showPrintSuccess(result == Result.CANCEL, message.arg1, message.arg2, details);
                        }
                    }
                    handleResult(result);
                    break;
                }
                case 3:
                    setProgressPercent(message.getData().getInt("percent"));
                    break;
                case 4:
                    setJobMessage(true);
                    break;
                case 5:
                    setJobMessage(false);
                    break;
                case 6:
                    setPageMessage(message.getData().getInt("pageNum"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Progress listener handed to printer.print; each callback posts a message to the handler for
     * the UI and then forwards the same call to the listener held by PrintHandService, even when
     * posting failed.
     */
    protected PrintProgressListener printCallback = new PrintProgressListener() {
        @Override
        public void start() {
            try {
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
            PrintHandService.printListener.start();
        }

        @Override
        public void onSending() {
            try {
                handler.sendEmptyMessage(4);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
            PrintHandService.printListener.onSending();
        }

        @Override
        public void setProgress(int page) {
            try {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // page is the zero-based index into the job vector; pageNumbers turns it into the
                // one-based page number, e.g. index 0 of an even-pages job gives page 2. An index
                // outside pageNumbers throws, is reported, and the forward below still runs.
                bundle.putInt("pageNum", pageNumbers.get(page));
                message.setData(bundle);
                message.what = 6;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
            PrintHandService.printListener.setProgress(page);
        }

        @Override
        public void setPageProgress(int page, int progress) {
            try {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("pageNum", pageNumbers.get(page));
                bundle.putInt("percent", progress);
                message.setData(bundle);
                message.what = 3;
                handler.sendMessage(message);
            } catch (Exception e) {
                CrashReporter.report(e);
                e.printStackTrace();
            }
            PrintHandService.printListener.setPageProgress(page, progress);
        }

        @Override
        public boolean isCancelled() {
            // The job stops if either the external listener or this activity's cancelRequested flag
            // asks for it.
            if (PrintHandService.printListener.isCancelled()) {
                // A cancel from the outside listener wins without reading cancelRequested.
                return true;
            }
            return cancelRequested;
        }

        @Override
        public void onPreparing() {
            try {
                handler.sendEmptyMessage(5);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
            PrintHandService.printListener.onPreparing();
        }

        @Override
        public void finish(Result result, int pagesCount, int pagesPrinted) {
            // A new Message carries the result in obj and pagesCount and pagesPrinted in arg1 and
            // arg2, which the handler's case 2 reads back.
            Message message = new Message();
            message.what = 2;
            message.obj = result;
            message.arg1 = pagesCount;
            message.arg2 = pagesPrinted;
            try {
                handler.sendMessage(message);
                // pages printed are taken from the remaining page allowance
                if (PrintHand.printersManager.getCurrentPrinter().getType() != 2 && !PrintHand.isPremium() && !testPrint) {
                    // For example, with 10 free pages and 3 printed the count becomes 7; printers
                    // of type 2, premium use and test prints leave it as it is.
                    PrintHand.setFreePages(PrintHand.getFreePages() - pagesPrinted);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
            // The outside listener is told even when posting or the page count update throws.
            PrintHandService.printListener.finish(result, pagesCount, pagesPrinted);
        }
    };

    /**
     * Applies a custom roll size when a paper option of the printer currently has a custom or roll
     * value: the width passed is w times recId, then saved option choices are reloaded. The
     * printer has to be a core Printer; any exception, including a failed cast, is reported and
     * the loop goes on to the next option.
     */
    protected void applyPaperSize(Printer2 printer, int size, int w, int h, int recId) {
        for (Option opt : printer.getOptions()) {
            if (opt.getId().contains("paper")
                    && (printer.getOptionValue(opt).getKey().contains("custom_roll")
                    || printer.getOptionValue(opt).getKey().equals("paper_roll"))) {
                try {
                    ((Printer) printer).setCustomPaperSize(w * recId, size, h);
                    loadSavedOptions();
                } catch (Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in the preview.
     */
    protected ArrayList<PrintOption> getOptions() {
        return options;
    }

    /**
     * Sets up per-instance option lists and labels, resets the shared layout flags, picks the
     * layout, wires the page list, and derives the list sizes from the screen. Subclasses set
     * scanMode and, if they like, printType before calling this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For one vendor with a stored license type other than "online", a license check thread is
        // started in the background; nothing here waits for it.
        if (PrintHand.getVendor().equals("denovix")) {
            String type = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString("denovix", null);
            if (type != null) {
                if (!"online".equals(type)) {
                    new ServiceLocator.LicenseCheckThread(PrintHand.getPresetKey(), null, null).start();
                }
            }
        }
        singlePageMode = "com.torrofen.printhand.action.preview.files".equals(getIntent().getAction());
        // Static flags are reset so the first onResume of this instance lays out and resets the
        // printer size even if an earlier instance cleared them.
        layoutPending = true;

        firstResume = true;
        pageNumbers = new ArrayList<>();
        isFileScreen = false;
        screenName = "preview";
        options = new ArrayList<>();

        orientationLabels = new CharSequence[]{
                getResources().getString(R.string.label_page_orientation_auto),
                getResources().getString(R.string.label_page_orientation_portrait),
                getResources().getString(R.string.label_page_orientation_landscape)
        };
        marginLabels = new CharSequence[]{
                getResources().getString(R.string.label_page_margins_no),
                "1/4\"",
                "1/3\"",
                "1/2\""
        };
        scaleLabels = new CharSequence[]{
                getResources().getString(R.string.label_fit_to_paper_size),
                getResources().getString(R.string.label_fit_to_printable_area)
        };
        colorLabels = new CharSequence[]{
                getResources().getString(R.string.label_color_option),
                getResources().getString(R.string.label_grayscale)
        };
        yesNoLabels = new CharSequence[]{
                getResources().getString(R.string.button_no),
                getResources().getString(R.string.button_yes)
        };

        // One choices map is cleared and refilled for each option below; key i maps to label i,
        // and each option starts on key 0.
        SparseArray<String> choices = new SparseArray<>(orientationLabels.length);
        for(int i = 0; i < orientationLabels.length; i++) {
            choices.put(i, orientationLabels[i].toString());
        }
        orientationOption = new PrintOption(
                "orientation", getResources().getString(R.string.label_page_orientation), choices);
        orientationOption.selectKey(0);

        marginValues = new float[]{
                0.00f,
                0.25f,
                1f/3f,
                0.50f };

        choices.clear();
        for(int i = 0; i < scaleLabels.length; i++) {
            choices.put(i, scaleLabels[i].toString());
        }
        scaleOption = new PrintOption(
                "scale", getString(R.string.label_printable_area), choices);
        scaleOption.selectKey(0);

        choices.clear();
        for(int i = 0; i < colorLabels.length; i++) {
            choices.put(i, colorLabels[i].toString());
        }
        colorOption = new PrintOption(
                "color", getString(R.string.label_color), choices);
        colorOption.selectKey(0);

        choices.clear();
        // Column choices have keys 0 to 4 labelled "1" to "5", so the selected key is the column
        // count minus one.
        for(int i = 0; i < 5; i++) {
            choices.put(i, String.valueOf(i + 1));
        }
        columnsOption = new PrintOption(
                "columns", getString(R.string.label_columns), choices);
        columnsOption.selectKey(0);

        choices.clear();
        for(int i = 0; i < yesNoLabels.length; i++) {
            choices.put(i, yesNoLabels[i].toString());
        }
        showMarginsOption = new PrintOption(
                "show_pr_margins",
                getString(R.string.label_show_printable_area_margins),
                choices);
        showMarginsOption.selectKey(0);

        if (scanMode) {
            //scan preview
            setContentView(R.layout.activity_preview_scan);
        } else {
            //print preview
            if (singlePageMode) {
                setContentView(R.layout.activity_page_preview);
            } else {
                setContentView(R.layout.activity_preview);
            }
        }
        // Set after setContentView so dialogs parented on it belong to a shown window.
        activeActivity = this;
        
        if (!singlePageMode) {
            pageListView = (HorizontalListView) findViewById(R.id.h_list_view);
            // Multiple choice lets the user tick pages, which getPrintJobs reads when the range
            // choice is 1 and showPrintDialog reads to offer a selected-pages option.
            pageListView.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
            if (!VendorChecks.isRestrictedBuild()) {
                pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View v,
                                            final int position,
                                            long id) {
                        // The progress message is shown first; when pagePicture is already set the
                        // click returns here and starts no new render.
                        showProgressMessage(getResources().getString(R.string.label_processing));
                        if (pagePicture != null) {
                            return;
                        }
                        // The page is rendered at double size through getPageJob(position, true);
                        // the callback stores the picture in the static field and opens the
                        // single-page screen with the position.
                        ServiceLocator.getPrintService().renderFromSource(false, BasePreviewActivity.this, getPageJob(position, true), new PictureRenderer.RenderCallback() {
                            @Override
                            public void onRendered(PictureRenderer.RenderResult renderResult) {
                                try {
                                    pagePicture = renderResult.picture;
                                    Intent i = new Intent();
                                    i.setClass(BasePreviewActivity.this, ActivityPagePreview.class);
                                    i.putExtra("page_num", position);
                                    dismissProgress();
                                    startActivity(i);
                                } catch (Exception e) {
                                    CrashReporter.report(e);
                                    e.printStackTrace();
                                }
                            }
                        }, position);
                    }
                });
            }

            pageListView.setRecyclerListener(new HorizontalListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ((CheckablePageView) view).redraw();
                }
            });
            if (!DeviceUtils.isLargeScreen(this) && !scanMode) {
                smallScreen = true;
            }
        }
        if (!scanMode) {
            getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));
        }

        if (printType == null) {
            printType = getIntent().getStringExtra("type");
        }
        // A print-object or print-document action makes result return the default; an explicit
        // "return" extra overrides it either way.
        boolean opened = "com.torrofen.printhand.action.printobject".equals(getIntent().getAction()) || "com.torrofen.printhand.action.printdocument".equals(getIntent().getAction());
        returnResult = getIntent().getBooleanExtra("return", opened);

        int screenSize[] = DeviceUtils.getScreenSize(this);
        listMaxWidth = screenSize[1];
        // For example, with density 2, a first screen size entry of 1280 and an action bar of 112,
        // a small screen gets 1280 - 112 - 80 = 1088 pixels.
        listHeight = screenSize[0] - getMenuHelper().getActionBarHeight() -
                (int) (DeviceUtils.isLargeScreen(this)? 20*ServiceLocator.density : 40*ServiceLocator.density);

        if (savedInstanceState != null) {
            forcePrintTriggered = savedInstanceState.getBoolean("forcePrintTriggered");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("forcePrintTriggered", forcePrintTriggered);
    }

    /**
     * Reads the saved choices for this print type as "label;key;label;key…" and selects each key
     * on the option whose label matches, e.g. "Color;1" selects key 1 of the option labelled
     * Color. An empty or missing string changes nothing; an odd count of parts or a non-number key
     * throws out of this method.
     */
    protected void loadSavedOptions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String options = preferences.getString(getPrintType(), "");
        if (!options.equals("")) {
            String arr[] = options.split(";");
            for (int i = 0; i < arr.length; i = i + 2) {
                for (int j = 0; j < this.options.size(); j++) {
                    if (this.options.get(j).getLabel().equals(arr[i])) {
                        if (this.options.get(j).getSelectedKey() != Integer.parseInt(arr[i + 1])) {
                            this.options.get(j).selectKey(Integer.parseInt(arr[i + 1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same parse and selection as loadSavedOptions: each saved label;key pair selects that key on
     * the matching option, and options that already hold the key are left untouched.
     */
    protected void restoreSavedOptions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String options = preferences.getString(getPrintType(), "");
        if (!options.equals("")) {
            String arr[] = options.split(";");
            for (int i = 0; i < arr.length; i = i + 2) {
                for (int j = 0; j < this.options.size(); j++) {
                    if (this.options.get(j).getLabel().equals(arr[i])) {
                        if (this.options.get(j).getSelectedKey() != Integer.parseInt(arr[i + 1])) {
                            this.options.get(j).selectKey(Integer.parseInt(arr[i + 1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the renderer for one thumbnail or preview page at the given pixel size and percent
     * scale.
     */
    protected abstract PageRenderer createPageJob(int pageNum, int width, int height, int scale);

    /**
     * Makes the renderer for one page at printer paper size and resolution, used for real print
     * jobs.
     */
    protected abstract PageRenderer createScaledPageJob(int pageNum, int width, int height, int horizontalDpi, int verticalDpi);

    protected abstract void refreshPages();

    protected abstract void updatePrintOptions();

    protected String getPrintType() {
        return printType;
    }

    /**
     * Builds a preview renderer using the print service's short side as width and long side as
     * height at scale 100, doubled for the zoomed view; pages at or past pageCount get null.
     */
    public PageRenderer getPageJob(final int page, boolean zoomed) {
        if (page < pageCount) {
            int width = ServiceLocator.getPrintService().pageHeight;
            int height = ServiceLocator.getPrintService().pageWidth;
            if (zoomed) {
                width *= 2;
                height *= 2;
            }
            return createPageJob(page, width, height, 100);
        } else {
            return null;
        }
    }

    /**
     * Builds the print jobs and refills pageNumbers in step. pagePrintRange 0 takes every page, 1
     * the ticked list items, anything else the range text; parity 0 takes all, 1 the odd pages and
     * 2 the even ones. With no printer or a failing printable area, a 612 by 792 page at 96 dpi is
     * used.
     */
    protected Vector<PageRenderer> getPrintJobs(int pagePrintRange, String range, int parity, boolean reverse) {
        pageNumbers.clear();

        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        Vector<PageRenderer> pageJobs = new Vector<>();
        int width = pageHeight;
        int height = pageWidth;
        int horizontalDpi = 96;
        int verticalDpi = 96;
        try {
            if (printer!=null) {
                horizontalDpi = printer.getPrintableArea().getResolutionX();
                verticalDpi = printer.getPrintableArea().getResolutionY();
                width = printer.getPrintableArea().getPaperWidth();
                height = printer.getPrintableArea().getPaperHeight();
            }
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
        }
        int start;
        // Even pages start at index 1 (page 2) and odd pages at index 0 (page 1); either way every
        // second index is taken.
        if (parity == 2) {
            start = 1;
        } else {
            start = 0;
        }
        int step;
        if (parity == 0)	{
            step = 1;
        } else {
            step = 2;
        }
        if (pagePrintRange == 0) {
            // The count comes from the list view, not pageCount, so the jobs follow what the list
            // shows.
            for (int i = start; i < pageListView.getCount(); i = i + step) {
                pageJobs.add(createScaledPageJob(i, width, height, horizontalDpi, verticalDpi));
                pageNumbers.add(i + 1);
            }
        } else if (pagePrintRange == 1) {
            SparseBooleanArray checkedItems = pageListView.getCheckedItemPositions();
            for (int i = start; i < pageListView.getCount(); i = i + step) {
                if (checkedItems.get(i)) {
                    pageJobs.add(createScaledPageJob(i, width, height, horizontalDpi, verticalDpi));
                    pageNumbers.add(i + 1);
                }
            }
        } else {
            // Each comma-separated token is "n", "a-b", "a-" or "-b": "3-5" marks pages 3 to 5,
            // "7-" and "-4" mark only 7 or 4, "5-3" marks nothing, and text that is not a number
            // counts as 0. Pages past the list end are dropped.
            StringTokenizer pageRanges = new StringTokenizer(range, ",");

            boolean selectedItems[] = new boolean[pageListView.getCount()];

            while (pageRanges.hasMoreTokens()) {
                String token = pageRanges.nextToken();
                String token1 = "";
                int i1 = token.indexOf("-");
                if (i1 >= 0) {
                    token1 = token.substring(i1 + 1);
                    token = token.substring(0, i1);
                }
                token = token.trim();
                token1 = token1.trim();
                int v = 0;
                int r = 0;
                if (token.length() > 0) {
                    try {
                        v = Integer.parseInt(token);
                    } catch (Exception e) {
                    }
                }
                if (token1.length() > 0) {
                    try {
                        r = Integer.parseInt(token1);
                    } catch (Exception e) {
                    }
                }
                if (v == 0) {
                    v = r;
                }
                if (r == 0) {
                    r = v;
                }
                if ((v > 0) && (r >= v)) {
                    for (i1 = v; i1 <= r; i1++) {
                        if ((i1 - 1) < selectedItems.length) {
                            selectedItems[i1 - 1] = true;
                        }
                    }
                }
            }

            // Parity applies after the range, so "1-6" with even parity gives pages 2, 4 and 6.
            for (int i = start; i < pageListView.getCount(); i = i + step) {
                if (selectedItems[i]) {
                    pageJobs.add(createScaledPageJob(i, width, height, horizontalDpi, verticalDpi));
                    pageNumbers.add(i + 1);
                }
            }

        }
        // An empty job set only shows a toast; the empty vector is still returned.
        if (pageJobs.size() == 0) {
            Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
        }
        // Both lists are reversed together so job index i still maps to pageNumbers.get(i) in the
        // progress callbacks.
        if (reverse) {
            Collections.reverse(pageJobs);
            Collections.reverse(pageNumbers);
        }
        return pageJobs;
    }

    /**
     * Fills the header: a null label, title or subtitle hides its view, and in scan mode the print
     * button is relabelled and the scan button shown. The options button opens the options screen
     * with this type, context type and current options only when the header has an options list;
     * otherwise it is hidden.
     */
    public void bindHeader(ViewGroup preview, String btnPrintLabel, String txtTitle, String txtSubTitle) {
        TextView txtPrintLabel = (TextView) preview.findViewById(R.id.preview_prefix);
        TextView txtPrintTitle = (TextView) preview.findViewById(R.id.preview_name);
        TextView txtPrintSubTitle = (TextView) preview.findViewById(R.id.preview_description);
        if (!scanMode) {
            if (btnPrintLabel == null) {
                txtPrintLabel.setVisibility(View.GONE);
            } else {
                txtPrintLabel.setVisibility(View.VISIBLE);
                txtPrintLabel.setText(btnPrintLabel);
            }

            if (txtTitle == null) {
                txtPrintTitle.setVisibility(View.GONE);
            } else {
                txtPrintTitle.setVisibility(View.VISIBLE);
                txtPrintTitle.setText(txtTitle);
            }

            if (txtSubTitle == null) {
                txtPrintSubTitle.setVisibility(View.GONE);
            } else {
                txtPrintSubTitle.setVisibility(View.VISIBLE);
                txtPrintSubTitle.setText(txtSubTitle);
            }
        } else {
            Button print = (Button) preview.findViewById(R.id.button_print);
            print.setText(R.string.btn_scan_preview);
            View scan = preview.findViewById(R.id.button_scanimage);
            scan.setVisibility(View.VISIBLE);
        }

        LinearLayout optionsList = (LinearLayout) preview.findViewById(R.id.options);
        if (optionsList == null) {
            View options = preview.findViewById(R.id.button_options);
            options.setVisibility(View.GONE);
        } else {
            View options = preview.findViewById(R.id.button_options);
            options.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("type", getPrintType());
                    intent.putExtra("context_type", contextType);
                    intent.putExtra("is_preview", true);
                    intent.putParcelableArrayListExtra("options", getOptions());
                    if (scanMode) {
                        startActivity(intent.setClass(BasePreviewActivity.this, ActivityOptionsScan.class));
                    } else {
                        startActivity(intent.setClass(BasePreviewActivity.this, ActivityOptions.class));
                    }
                }
            });
        }

        // The print button is bound last, for both scan and print modes.
        bindPrintButton(preview);
    }

    /**
     * Returns true when printing may go on. With no printer it offers the chooser and flags a full
     * refresh on the next resume; otherwise a stored premium flag or a valid stored license,
     * printer type 2 or type 8 opens the print dialog (not in scan mode). A stored "online"
     * license type for the checked vendors clears premium first.
     */
    protected boolean tryPrint() {
        boolean res = true;
        Printer2 currentPrinter;
        currentPrinter = PrintHand.printersManager.getCurrentPrinter();
        if (currentPrinter == null) {
            new DontAskAgainDialogBuilder(activeActivity,
                    getResources().getString(R.string.label_setup_printer_first),
                    R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMenuHelper().showPrinterChooser(null, false);
                    layoutPending = true;
                    refreshPending = true;
                    firstResume = true;
                }
            },
                    R.string.button_cancel).show();
        } else {
            // The flag is read from a preference whose key is "premium" plus the package name, and
            // storing it comes before the license check is combined in.
            boolean isPremium = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false);
            storePremiumFlag(isPremium);

            isPremium = isPremium || hasValidLicense();

            String vendor = PrintHand.getVendor();

            if (VendorChecks.vendorDenovix.equals(vendor)) {
                String type = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString(VendorChecks.vendorDenovix, null);
                if (type != null) {
                    if (!"online".equals(type)) {
                        // The background check is started but not awaited, so its outcome cannot
                        // affect this call.
                        new ServiceLocator.LicenseCheckThread(PrintHand.getPresetKey(), null, null).start();
                    } else {
                        isPremium = false;
                    }
                }
            } else if (VendorChecks.isServerLicenseVendor()) {
                String type = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString(VendorChecks.serverLicenseVendor, null);
                if (type != null) {
                    if (!"online".equals(type)) {
                        new ServiceLocator.LicenseCheckThread(PrintHand.getPresetKey(), null, null).start();
                    } else {
                        isPremium = false;
                    }
                }
            }

            if ((isPremium || currentPrinter.getType() == 2) || (currentPrinter.getType() == 8)) {
                if (!scanMode) {
                    showPrintDialog();
                }
            } else if (VendorChecks.isDenovix()){
                new DontAskAgainDialogBuilder(this, getResources().getString(R.string.label_denovix_license_error),
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
                // This and the branch below return false after showing a dialog; the click handler
                // in bindPrintButton ignores the value.
                res = false;
            } else {
                if (VendorChecks.isRestrictedBuild()) {
                    showInfoDialog();
                } else {
                    Bundle arguments = new Bundle();

                    arguments.putBoolean("isScan", scanMode);
                    PrintTestDialog printTestDialog = new PrintTestDialog();
                    printTestDialog.setArguments(arguments);
                    printTestDialog.show(getSupportFragmentManager(), PrintTestDialog.TAG);
                }
                res = false;
            }
        }

        return res;
    }

    protected void bindPrintButton(ViewGroup preview) {
        View printBtn = preview.findViewById(R.id.button_print);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPrint();
            }
        });
    }

    /**
     * Reads the cached server responses stored under "xml0" to "xml" plus count minus one and
     * returns true when a response's info holds pages_available and the stored renew time is under
     * 8 hours old (28800 seconds); a missing renew time defaults to now, which passes. Nodes are
     * read in order, so a later error node resets the result to false and a later pages_available
     * sets it true again.
     */
    private boolean hasValidLicense() {
        boolean res = false;
        SharedPreferences prefs = PrintHand.getContext().getSharedPreferences("SLS",Context.MODE_PRIVATE);
        int l = prefs.getInt("xml", 0);
        if (l == 0) {
            return false;
        }
        try{

            for (int i = 0; i < l; i++) {
                String s = prefs.getString("xml" + i, "");

                InputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
                NodeList nl = XmlHelper.parse(is).getChildNodes();
                for (int k = 0; k < nl.getLength(); k++) {
                    if (nl.item(k).getNodeName().equals("response")) {
                        NodeList rootNodes = nl.item(k).getChildNodes();
                        for (int j = 0; j < rootNodes.getLength(); j++) {
                            if (rootNodes.item(j).getNodeName().equals("error")) {
                                res = false;
                            }
                            if (rootNodes.item(j).getNodeName().equals("info")) {
                                NodeList detailsNodes = rootNodes.item(j).getChildNodes();
                                for (int h = 0; h < detailsNodes.getLength(); h++) {
                                    if (detailsNodes.item(h).getNodeName().equals("pages_available")) {

                                        long slsRenewTime = prefs.getLong("SLSRenewTime", System.currentTimeMillis());
                                        if ((System.currentTimeMillis()-slsRenewTime)/1000<8*60*60) {
                                            // Sets the shared pageAllowed the range dialog
                                            // receives; a non-number here throws, and the catch
                                            // below makes the whole check false even though
                                            // pageAllowed may already have changed.
                                            pageAllowed = Integer.valueOf(detailsNodes.item(h).getTextContent());
                                            res = true;
                                        }

                                    }
                                    if (detailsNodes.item(h).getNodeName().equals("welcome_text")) {
                                        SharedPreferences.Editor ed = prefs.edit();
                                        // The welcome text is stored in the same preferences on
                                        // every call that finds it.
                                        ed.putString("welcome_text",detailsNodes.item(h).getTextContent());
                                        ed.commit();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
            return false;
        }
        return res;
    }

    /**
     * Prints one test page; without skipCheck it runs the connection check first, and the retry
     * runnable calls back in with skipCheck true when the user prints anyway.
     */
    public void printTestPage(boolean skipCheck) {
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer!=null) {
            if (skipCheck || checkConnection(printer.getType(), new Runnable() {
                @Override
                public void run() {
                    printTestPage(true);
                }
            })) {
                Vector<PageRenderer> pageJobs = new Vector<>(1);
                pageJobs.add(createTestPageJob());
                // Set before print so the finish callback sees a test job.
                testPrint = true;
                printer.print("PH test page", pageJobs, 1, printCallback);
            }
        }
    }

    /**
     * Test page renderer drawing the dispatcher's test bitmap inside a white border; pageNumbers
     * is set to [1] so progress for job index 0 shows page 1.
     */
    protected PageRenderer createTestPageJob() {
        pageNumbers.clear();
        pageNumbers.add(1);

        return new PageRenderer() {
            // Next bitmap row to draw; renderRegion advances it band by band and resets it when a
            // band starts at the top of the page.
            private float startLine = 0;

            @Override
            public Picture capture() {
                int width = pageHeight, height = pageWidth;
                final Bitmap map = ServiceLocator.getDispatcher().loadTestPage();
                Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
                int dpi = 300;
                if (printer!=null) {
                    try {
                        width = printer.getPrintableArea().getPaperWidth()*dpi/72;
                        height = printer.getPrintableArea().getPaperHeight()*dpi/72;
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                }

                int bw, bh;
                if (map != null) {
                    bw = map.getWidth();
                    bh = map.getHeight();
                } else {
                    bw = bh = 0;
                }

                final int OFFSET = 75;
                // source rectangle of the test image
                double ratio;
                int srcWidth, srcHeight;
                // With no bitmap the source rectangle is empty and no image is drawn.
                if (map == null) {
                    srcWidth = srcHeight = 0;
                } else if (bw <= bh || !((ratio = (double) bw / bh) <= ratio)) {
                    double ratio2;
                    if (bw <= bh && (ratio2 = (double) bw / bh) <= ratio2) {
                        srcWidth = bw - (bw * bh / bh - bw) * bh / bh / 2 * 2;
                        srcHeight = bh;
                    } else {
                        srcHeight = bh - (bh * bw / bw - bh) * bw / bw / 2 * 2;
                        srcWidth = bw;
                    }
                } else {
                    srcWidth = bw - (bw * bh / bh - bw) * bh / bh / 2 * 2;
                    srcHeight = bh;
                }

                // A bitmap wider than the area inside the border is shifted left by half the
                // excess to center it: width 2550 leaves 2400, so a 3000-pixel bitmap gets offset
                // -300; a narrower one stays at the left border.
                int sOffX = (bw - (width - OFFSET * 2)) < 0 ? 0 : -(bw - (width - OFFSET * 2)) / 2;
                int sOffY = (bh - (height - OFFSET * 2)) < 0 ? 0 : -(bh - (height - OFFSET * 2)) / 2;

                final Picture pict = new Picture();
                Paint p = createPaint();

                Canvas c = pict.beginRecording(width, height);
                c.drawColor(Color.WHITE);
                c.save();

                if (map != null) {
                    // The bitmap is drawn at its own pixel size; the white rectangles below then
                    // cover the 75-pixel border on all four sides, hiding any part that overflows
                    // it.
                    c.drawBitmap(map, new Rect(0, 0, srcWidth, srcHeight), new Rect(OFFSET + sOffX, OFFSET + sOffY, OFFSET + bw + sOffX, OFFSET + bh + sOffY), p);
                }
                c.restore();

                Paint touchUp = BasePreviewActivity.createPaint();
                touchUp.setColor(Color.WHITE);
                touchUp.setStyle(Paint.Style.FILL);

                c.drawRect(new Rect(0, 0, width, OFFSET), touchUp);
                c.drawRect(new Rect(0, height - OFFSET, width, height), touchUp);
                c.drawRect(new Rect(0, 0, OFFSET, height), touchUp);
                c.drawRect(new Rect(width - OFFSET, 0, width, height), touchUp);

                pict.endRecording();
                return pict;
            }

            @Override
            public Bitmap renderRegion(Rect region) {
                Rect boundingRect = new Rect(region);
                Bitmap mBitmap = Bitmap.createBitmap(boundingRect.width(), boundingRect.height(), Bitmap.Config.ARGB_8888);

                int width = pageHeight, height = pageWidth;
                Bitmap map = ServiceLocator.getDispatcher().loadTestPage();
                Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
                int OFFSET = 75;
                if (printer!=null) {
                    try {
                        int hdpi = printer.getPrintableArea().getResolutionX();
                        int vdpi = printer.getPrintableArea().getResolutionY();
                        width = printer.getPrintableArea().getPaperWidth()*hdpi/72;
                        height = printer.getPrintableArea().getPaperHeight()*vdpi/72;
                        OFFSET = hdpi/4;
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                }

                int bw, bh;
                if (map != null) {
                    bw = map.getWidth();
                    bh = map.getHeight();
                } else {
                    bw = bh = 0;
                }

                int sOffX = (bw - (width - OFFSET * 2)) < 0 ? 0 : -(bw - (width - OFFSET * 2)) / 2;
                int sOffY = (bh - (height - OFFSET * 2)) < 0 ? 0 : -(bh - (height - OFFSET * 2)) / 2;

                Paint p = createPaint();
                Canvas c = new Canvas(mBitmap);
                c.drawColor(Color.WHITE);

                RectF rect = new RectF(sOffX + OFFSET, sOffY + OFFSET, OFFSET  + bw + sOffX, OFFSET + bh + sOffY);
                // rect has the bitmap's height here, so scale is 1 and one page row maps to one
                // bitmap row; it is read before the intersect below clips rect.
                float scale = (float)bh/rect.height();

                // intersect clips rect to the band, so only rows of the image inside this band are
                // drawn.
                if (map != null && rect.intersect(new RectF(boundingRect))) {
                    if (boundingRect.top == 0) {
                        startLine = 0;
                    }

                    // the image continues from where the previous region ended
                    RectF src = new RectF(0, startLine, bw, startLine + scale * rect.height());
                    float l = rect.left - boundingRect.left;
                    float t = rect.top - boundingRect.top;
                    // Moves the clipped rectangle from page coordinates into the band bitmap's own
                    // coordinates.
                    rect.offsetTo(l, t);

                    Matrix m = new Matrix();
                    m.setRectToRect(src, rect, Matrix.ScaleToFit.FILL);

                    c.drawBitmap(map, m, p);
                    startLine += scale * rect.height();
                }

                return mBitmap;
            }
        };
    }

    /**
     * When premium, stores characters 4 to 18 of the package name under a fixed key; a package
     * name shorter than 19 characters makes substring throw.
     */
    private void storePremiumFlag(boolean isPremium) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        if (isPremium) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            ed.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4,19));
            ed.commit();
        }
    }

    /**
     * A forced print needs both the "force_print" extra and a view, send or send-multiple action;
     * any other action ignores the extra.
     */
    protected static boolean isForcePrint(Intent intent) {
        String action = intent.getAction();
        boolean isForcePrint = intent.getBooleanExtra("force_print", false);
        boolean isIntentProcessed = Intent.ACTION_VIEW.equals(action) ||
                Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action);

        return isIntentProcessed && isForcePrint;
    }

    /**
     * Print settings read from a forced-print Intent, already normalised by parsePrintParams.
     */
    private static class PrintParams {

        int copies;
        String range;
        String parity;
        boolean reverse;

        PrintParams(int copies, String range, String parity, boolean reverse) {
            this.copies = copies;
            this.range = range;
            this.parity = parity;
            this.reverse = reverse;
        }
    }

    /**
     * Copies of zero or less become 1; a missing, "all" or invalid range becomes "all"; parity
     * becomes "odd" or "even" in any letter case, or "all" otherwise; reverse defaults to false.
     */
    private static PrintParams parsePrintParams(Intent i) {

        int copies = i.getIntExtra("copies", 1);
        if (copies <= 0) {
            copies = 1;
        }
        String range = i.getStringExtra("range");
        if (range == null || range.equalsIgnoreCase("all")) {
            range = "all";
        } else {
            if (!DeviceInfo.isValidPageRange(range)) {
                range = "all";
            }
        }
        String parity = i.getStringExtra("parity");
        if (parity == null || !("odd".equalsIgnoreCase(parity) || "even".equalsIgnoreCase(parity))) {
            parity = "all";
        }
        boolean reverse = i.getBooleanExtra("reverse", false);

        return new PrintParams(copies, range, parity, reverse);
    }



    /**
     * For a forced print, the Intent settings go straight to doPrint with the connection check on:
     * range "all" maps to choice 0 and any other range to 2, parity even to 2, odd to 1 and
     * anything else to 0. Otherwise the range dialog is shown with whether any page is ticked,
     * whether there is more than one page, and pageAllowed.
     */
    public void showPrintDialog() {
        final Intent i = getIntent();

        if (isForcePrint(i)) {
            PrintParams printParams = parsePrintParams(i);
            doPrint(
                    printParams.range.equals("all") ? 0 : 2,
                    printParams.range,
                    printParams.parity.equalsIgnoreCase("even") ? 2 :
                            printParams.parity.equalsIgnoreCase("odd") ? 1 : 0,
                    printParams.copies, true, printParams.reverse);

        } else {
            SparseBooleanArray checkedItems =
                    pageListView.getCheckedItemPositions();
            boolean isSelectedSomePages = false;
            for (int i2 = 0; i2 < pageListView.getCount(); i2++) {
                if (checkedItems.get(i2)) {
                    isSelectedSomePages = true;
                }
            }
            if (printRangeDialog == null) {
                printRangeDialog = PrintPagesDialog.newInstance(isSelectedSomePages,
                        pageListView.getCount() > 1,
                        pageAllowed);
            } else {
                // A reused dialog gets its arguments updated in place instead of a new instance
                // being built.
                Bundle args = printRangeDialog.getArguments();
                args.putBoolean("some_pages_selected", isSelectedSomePages);
                args.putBoolean("print_range_enabled", pageListView.getCount() > 1);
                args.putInt("page_allowed", pageAllowed);
            }
            // The check keeps a second tap from adding the same fragment twice.
            if (!printRangeDialog.isAdded()) {
                printRangeDialog.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Pages the server license allows, set by hasValidLicense; -1 until one is read.
     */
    private static int pageAllowed = -1;

    /**
     * Reapplies the dashboard layout for the new orientation in place; single-page mode has no
     * page list to resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!singlePageMode) {
            applyOrientation(newConfig.orientation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        printRangeDialog = null;
        // Pending thumbnail loads are cancelled and cached previews dropped before the adapter is
        // detached.
        PreviewLoader.cancelAll();
        PreviewLoader.clearCache();
        if (!singlePageMode) {
            pageListView.setAdapter(null);
        }
    }

    /**
     * Runs deferred work flagged by other screens: a page refresh, then a layout pass. On the
     * first layout of an instance with the default context type, the current printer size is reset
     * with setSize(0, 0); any exception there is reported. The keep-screen-on preference defaults
     * to true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            refreshPages();
            refreshPending = false;
        }

        if (layoutPending) {
            if (firstResume) {
                Printer2 printer;
                if (contextType == ContextType.DEFAULT) {
                    printer = PrintHand.printersManager.getCurrentPrinter();
                    if (printer!=null) {
                        try {
                            printer.setSize(0, 0);
                        } catch (Exception e) {
                            CrashReporter.report(e);
                            e.printStackTrace();
                        }
                    }
                }
                firstResume = false;
            }

            if (!singlePageMode) {
                applyOrientation(getResources().getConfiguration().orientation);
            }
            layoutPending = false;
        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keep_sreen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the vertical dashboard in landscape and the top and bottom horizontal ones in
     * portrait, fills the options area, then sizes the page list. Does nothing once the activity
     * is finishing.
     */
    public void applyOrientation(int orientation) {
        if (isFinishing()) return;
        isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        findViewById(R.id.preview_dashboard_v).setVisibility(isLandscape ? View.VISIBLE : View.GONE);//v - landscape
        findViewById(R.id.preview_dashboard_top_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);//portrait
        findViewById(R.id.preview_dashboard_bottom_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);//portrait

        ViewGroup activeDashboard = (ViewGroup) findViewById(isLandscape?R.id.preview_dashboard_v:R.id.preview_dashboard_h);

        // With an options list in the dashboard, one row per printer option and then per screen
        // option is added, and a row that throws is reported and skipped; otherwise an options
        // fragment is placed in the holder for the new orientation.
        LinearLayout ll = (LinearLayout) activeDashboard.findViewById(R.id.options);
        if (ll != null) {
            ll.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer!=null) {
                for (Option o : printer.getOptions()) {
                    try {
                        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                        TextView name = (TextView) v.findViewById(R.id.item_name);
                        name.setText(o.getName() + ":");
                        TextView value = (TextView) v.findViewById(R.id.item_value);
                        value.setText(printer.getOptionValue(o).getLabel());
                        ll.addView(v);
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                }
            }
            for (PrintOption o : getOptions()) {
                try {
                    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                    TextView name = (TextView) v.findViewById(R.id.item_name);
                    name.setText(o.getLabel() + ":");
                    TextView value = (TextView) v.findViewById(R.id.item_value);
                    value.setText(o.getSelectedValue());
                    ll.addView(v);
                } catch (Exception e) {
                    CrashReporter.report(e);
                }
            }
        } else {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

            PrinterOptionsFragment vOptionsFragment =
                    (PrinterOptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_v);
            PrinterOptionsFragment hOptionsFragment =
                    (PrinterOptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_h);
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            // The fragment taken out is the one in the holder of the orientation being left, so
            // only one options fragment remains.
            PrinterOptionsFragment activeFragment = isLandscape ? hOptionsFragment : vOptionsFragment;
            if (activeFragment != null) {
                ft.remove(activeFragment);
            }
            PrinterOptionsFragment fragment =
                    PrinterOptionsFragment.newInstance(getPrintType(), getOptions(), contextType);
            ft.replace(isLandscape ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, fragment);
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // State loss is allowed because this can run from onConfigurationChanged or onResume
            // after state may already be saved.
            ft.commitAllowingStateLoss();
        }

        ViewGroup.LayoutParams layoutParams = pageListView.getLayoutParams();
        int screenWidth = DeviceUtils.getScreenWidth(this);
        layoutParams.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : listHeight;
        // For example, with density 2, screen width 1920 and listMaxWidth 1200, landscape width is
        // min(1920 - 480, 1200) = 1200; portrait uses the full width and listHeight.
        layoutParams.width = isLandscape ? Math.min(screenWidth - (int) (240 * ServiceLocator.density), listMaxWidth) : screenWidth;
        pageListView.setLayoutParams(layoutParams);
    }

    /**
     * Entry point for the range dialog; the connection check always runs here.
     */
    public void printPages(int pagesToPrint, String range, int parity, int copies, boolean reverse) {
        doPrint(pagesToPrint, range, parity, copies, true, reverse);
    }

    /**
     * Checks connectivity unless told not to, then clears testPrint, lets the subclass push its
     * option choices, and prints the built jobs. When the check fails, the runnable repeats this
     * call with checkNetwork false, so printing only happens once, either now or from the dialog.
     */
    private void doPrint(final int pagesToPrint,
                         final String range,
                         final int parity,
                         final int copies,
                         boolean checkNetwork,
                         final boolean reverse) {
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer!=null) {
            if (!checkNetwork || checkConnection(printer.getType(), new Runnable() {
                @Override
                public void run() {
                    doPrint(pagesToPrint, range, parity, copies, false, reverse);
                }
            })) {
                testPrint = false;
                updatePrintOptions();
                // The jobs are built after updatePrintOptions and may be empty when the range
                // matched no page; they are still passed on.
                printer.print(jobName, getPrintJobs(pagesToPrint, range, parity, reverse), copies, printCallback);
            }
        }
    }

    /**
     * Returns true only when the link the printer type needs is ready; false means the caller must
     * stop, and printing can go on only through onSkipCheck. Types 0, 3, 9 and 10 need Wi-Fi or a
     * hotspot, type 1 Bluetooth, type 12 Wi-Fi Direct support; other types always pass.
     */
    private boolean checkConnection(int device, final Runnable onSkipCheck) {

        switch (device) {
            case 0:
            case 3:
            case 9:
            case 10:
                if (!PrintUtils.isWifiOn(this) && !PrintUtils.isWifiApEnabled(this)) {
                    if (PrintUtils.isEthernetConnected(activeActivity)) {
                        if (VendorChecks.allowsEthernet()) {
                            if (onSkipCheck != null) {
                                // With Ethernet allowed, the retry runs here and false is
                                // returned, so the print starts from the runnable and not a second
                                // time from the caller.
                                onSkipCheck.run();
                            }
                            return false;
                        }
                        DontAskAgainDialogBuilder builder = new DontAskAgainDialogBuilder(this,
                                getResources().getString(device == 0 ||
                                        device == 9 ||
                                        device == 10 ?
                                        R.string.label_ethernet_enabled_wifi_required
                                        : R.string.label_ethernet_enabled_smb_wifi_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WifiSettings.openWifiSettings(BasePreviewActivity.this, 0);
                            }
                        }, R.string.button_cancel);
                        // The don't-ask option takes the preference key and a SkipListener that
                        // runs the same retry, and the neutral button prints anyway; the dialog
                        // cannot be cancelled by touching outside.
                        builder.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_print_anyway).toLowerCase(),
                                "dont_show_ethernet_check_dialog",
                                new DontAskAgainDialogBuilder.SkipListener() {
                                    @Override
                                    public void onSkipped() {
                                        if (onSkipCheck != null) {
                                            onSkipCheck.run();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .setNeutralButton(R.string.button_print_anyway, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (onSkipCheck != null) {
                                            onSkipCheck.run();
                                        }
                                        dialog.cancel();
                                    }
                                }).show();

                    } else {
                        DontAskAgainDialogBuilder builder = new DontAskAgainDialogBuilder(this,
                                getResources().getString(device == 0 ||
                                        device == 9 ||
                                        device == 10 ?
                                        R.string.label_wifi_required :
                                        R.string.label_smb_wifi_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WifiSettings.openWifiSettings(BasePreviewActivity.this, 0);
                            }
                        }, R.string.button_cancel);
                        builder.show();
                    }
                    return false;
                }
                break;
            case 1:
                if (!PrintUtils.isBluetoothEnabled(this)) {
                    // One vendor gets an OK-only dialog with no cancel label; others get a button
                    // that opens Bluetooth settings through a chooser.
                    if (PrintHand.getVendor().equals("enginasion")) {
                        new DontAskAgainDialogBuilder(activeActivity,
                                getResources().getString(R.string.label_bluetooth_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        },
                                0).show();
                    } else {
                        new DontAskAgainDialogBuilder(activeActivity,
                                getResources().getString(R.string.label_bluetooth_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(Intent.createChooser(
                                        new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                                        getResources().getString(R.string.error_open_bluetooth_settings)));
                            }
                        },
                                R.string.button_cancel).show();
                    }
                    return false;
                }
                break;
            case 12:
                if (!AndroidVersion.supportsWifiDirect()) {
                    new DontAskAgainDialogBuilder(activeActivity,
                            getResources().getString(R.string.label_wifidirect_required),
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(Intent.createChooser(
                                    new Intent(Settings.ACTION_WIFI_SETTINGS),
                                    getResources().getString(R.string.error_open_wifi_settings)));
                        }
                    },
                            R.string.button_cancel).show();
                    return false;
                }
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * Refreshes the action bar once the content view and its initial state exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getMenuHelper().refreshActionBar();
    }

    /**
     * Waits for an earlier layout thread to end, so that two never fill the static pages at once.
     */
    protected static void waitForLayout(Thread layout) {
        if (layout != null) {
            try {
                layout.join();
            } catch (InterruptedException e) {
                // On interrupt the error is reported and the method returns without having waited
                // for the thread.
                CrashReporter.report(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Paint used for page drawing: bitmap filtering on for smoother scaled images, anti-aliasing
     * and dithering off, linear and subpixel text on.
     */
    public static Paint createPaint() {
        Paint p = new Paint();
        p.setAntiAlias(false);
        p.setLinearText(true);
        p.setSubpixelText(true);
        p.setFilterBitmap(true);
        p.setDither(false);
        return p;
    }

    /**
     * Scale choice, key 0 fits to paper size and key 1 to the printable area; onCreate builds it
     * and it is static so other code can read it.
     */
    public static PrintOption scaleOption;

    /**
     * Recomputes thumbnail sizes and rebuilds the page adapter. The print service's pageWidth
     * becomes the long side, listHeight minus 40 dp, and pageHeight the short side from
     * pageAspect: listHeight 1088 at density 2 gives 1008, and with aspect 0.773 about 779.
     */
    protected void computeLayout() {
        int width = pageHeight;
        int height = pageWidth;
        pageAspect = (float) width / height;
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer!=null) {
            try {
                width = printer.getPrintableArea().getPaperWidth();
                height = printer.getPrintableArea().getPaperHeight();
                // The ratio is short over long whatever the paper orientation, so it never exceeds
                // 1.
                if (width < height) {
                    pageAspect = (float) width / height;
                } else {
                    pageAspect = (float) height / width;
                }
            } catch (Exception e) {
                CrashReporter.report(e);
                e.printStackTrace();
            }
        }

        ServiceLocator.getPrintService().pageWidth = listHeight - (int) (40 * ServiceLocator.density);

        ServiceLocator.getPrintService().pageHeight =
                (int) ((float) ServiceLocator.getPrintService().pageWidth * pageAspect);

        int orientationOptionValue = 0;

        // Orientation keys are 0 auto, 1 portrait and 2 landscape; the option is found only if a
        // subclass put it into options, otherwise auto is assumed.
        for (PrintOption o : options) {
            if (o.getKey().equals("orientation")) {
                orientationOptionValue = o.getSelectedKey();
            }
        }

        int w, h;
        // Portrait paper printed landscape, or landscape paper printed portrait, gives wide
        // thumbnails with the long side across; every other case, auto included, gives the short
        // side across.
        if ((width < height && orientationOptionValue == 2)
                || (width > height && orientationOptionValue == 1)) {
            w = ServiceLocator.getPrintService().pageWidth;
            h = ServiceLocator.getPrintService().pageHeight;
        } else {
            w = ServiceLocator.getPrintService().pageHeight;
            h = ServiceLocator.getPrintService().pageWidth;
        }

        // Loads and cached previews made at the old size are dropped before the new adapter
        // requests pages.
        PreviewLoader.cancelAll();
        PreviewLoader.clearCache();
        if (!singlePageMode) {
            // The list's scroll state is saved before the adapter is replaced and restored after,
            // so the user keeps their place.
            Parcelable state = pageListView.onSaveInstanceState();
            pageAdapter = (new PageListAdapter(this, new PageListAdapter.PageSource() {
                @Override
                public PageRenderer getPage(int position) {
                    return getPageJob(position, false);
                }
            }, pageCount, w, h));
            pageAdapter.showTitle = scanMode;
            pageListView.setAdapter(pageAdapter);

            pageListView.onRestoreInstanceState(state);
        }
    }

}
