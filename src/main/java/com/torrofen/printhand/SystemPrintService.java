/*
 * Connects the app's printer registry to the Android system print framework. A discovery session
 * reports the current and recent printers to the system. When the system tracks one of them, the
 * session selects it through the printers manager, builds its capabilities from the driver's
 * duplex, print-out mode, paper and color options, and checks the driver on a background thread. A
 * queued job either prints at once, or is blocked with a notification until an "update_jobs" start
 * command finds it no longer needs user action. Printing maps the job's attributes onto driver
 * options, then copies the PDF to a cache file on a single worker thread and hands one lazily
 * rendered page object per page to the printer. Job results and status go back to the main thread.
 */
package com.torrofen.printhand;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.PrintHandDiscoverySession;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintableArea;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemPrintService extends PrintService {

    /**
     * One worker thread runs both document conversion and the driver checks from verifyAndReport,
     * so these tasks run one at a time in submission order and a long conversion delays a pending
     * printer check.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Work done on the executor or in printer callbacks is posted here, because the print
     * framework expects PrintJob and discovery-session calls on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static so the static putOutputUri and hasOutputUri can be used without a service instance;
     * needsUserAction keeps a type 11 job blocked until an entry exists for its id.
     */
    private static final Map<PrintJobId,Uri> jobUris = new HashMap<>();

    /**
     * Set in onCreate from the shared PrintHand registry and stays null until then.
     */
    private PrintersManager printerManager;
    private NotificationManagerCompat notificationManager;

    /**
     * Jobs the system asked to cancel. It is written on the main thread and read through
     * isCancelled from the printing side, hence the synchronized wrapper; finish and the failure
     * path in convertAndPrint remove the job again.
     */
    private final List<PrintJob> cancelledJobs = Collections.synchronizedList(new ArrayList<>());

    /**
     * The printer id's local part is the printer name, which is what findPrinter compares against;
     * the status reported here is always idle.
     */
    private PrinterInfo createPrinterInfo(Printer2 printer) {
        PrinterInfo.Builder builder = new PrinterInfo.Builder(
                this.generatePrinterId(printer.getName()), printer.getName(), PrinterInfo.STATUS_IDLE)
                .setDescription(printer.getDescription());
        // Info intents and icon resources on PrinterInfo need API 24; below that the printer is
        // reported with name and description only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The request code comes from the name's hash so each printer normally gets its own
            // PendingIntent; with an equal request code and no update flag, the existing intent
            // and its old "printer" extra would be reused.
            PendingIntent infoIntent = PendingIntent.getActivity(
                    this.getApplicationContext(), printer.getName().hashCode(),
                new Intent(this.getApplicationContext(), ActivityOptions.class)
                        .putExtra("printer", printer.getName()), PendingIntent.FLAG_IMMUTABLE);
            builder.setInfoIntent(infoIntent).setIconResourceId(getPrinterIconResId(printer));
        }
        return builder.build();
    }

    /**
     * Runs on the main thread. Options whose choices don't match the job's attributes keep their
     * current driver value, and the document is then copied and printed on the executor.
     */
    private void applyAttributesAndPrint(PrintJob printJob, Printer2 printer) {
        final PrintJobInfo jobInfo = printJob.getInfo();
        {
            // Only the four option ids handled below are touched; any other driver option is left
            // as it is.
            for (Option option : printer.getOptions()) {
                switch (option.getId()) {
                    case "duplexmode":
                        // PrintAttributes.getDuplexMode exists from API 23, so on older systems
                        // the driver's duplex setting is left unchanged.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) break;
                        int duplexMode = jobInfo.getAttributes().getDuplexMode();
                        // Two keys map to the same system mode, so a driver that lists both
                        // "DuplexOff" and "None" gets both selected in turn, and the later one in
                        // the list wins.
                        for (OptionValue choice : option.getValuesList()) {
                            switch (choice.getKey()) {
                                case "DuplexOff":
                                case "None":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_NONE)
                                        select(printer, option, choice);
                                    break;
                                case "DuplexNoTumble":
                                case "DuplexOn":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_LONG_EDGE)
                                        select(printer, option, choice);
                                    break;
                                case "DuplexTumble":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE)
                                        select(printer, option, choice);
                                    break;
                            }
                        }
                        break;
                    case "printoutmode":
                        PrintAttributes.Resolution resolution = jobInfo.getAttributes().getResolution();
                        for (OptionValue choice : option.getValuesList()) {
                            // Resolution ids are the print-out mode keys set in buildCapabilities,
                            // so a key match selects the same mode the user picked; with no
                            // resolution on the job nothing is selected.
                            if (resolution != null && choice.getKey().equals(resolution.getId())) {
                                select(printer, option, choice);
                            }
                        }
                        break;
                    case "paper":
                        PrintAttributes.MediaSize mediaSize = jobInfo.getAttributes().getMediaSize();
                        for (OptionValue choice : option.getValuesList()) {
                            // Media size ids are the paper keys from buildCapabilities, which is
                            // what makes this match work.
                            if (mediaSize != null && choice.getKey().equals(mediaSize.getId())) {
                                select(printer, option, choice);
                            }
                        }
                        break;
                    case "color_mode":
                        // Only "gray" and "color" are matched; a color mode the system added by
                        // itself in buildCapabilities has no driver choice to select.
                        int colorMode = jobInfo.getAttributes().getColorMode();
                        for (OptionValue choice : option.getValuesList()) {
                            switch (choice.getKey()) {
                                case "gray":
                                    if (colorMode == PrintAttributes.COLOR_MODE_MONOCHROME)
                                        select(printer, option, choice);
                                    break;
                                case "color":
                                    if (colorMode == PrintAttributes.COLOR_MODE_COLOR)
                                        select(printer, option, choice);
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        // The descriptor is taken on the main thread, but the stream is read later on the worker
        // thread.
        final FileDescriptor fd = printJob.getDocument().getData().getFileDescriptor();
        // getName keeps only the part after the last separator, so "docs/report.pdf" becomes
        // "report.pdf", and a null label becomes the text "null".
        final String label = new File(String.valueOf(jobInfo.getLabel())).getName();
        // The millisecond suffix keeps two jobs with the same label from sharing a cache file,
        // e.g. "report.pdf_" followed by the current millisecond count.
        final File dst = new File(getExternalCacheDir(), label + "_" + System.currentTimeMillis());

        // Read here on the main thread, where putOutputUri and the queue callbacks also run,
        // before the job moves to the worker.
        final Uri uri = jobUris.get(printJob.getId());

        executor.execute(() -> SystemPrintService.this.convertAndPrint(printJob, dst, fd, jobInfo, printer, uri));
    }

    /**
     * Used from the worker thread, where PrintJob.fail must not be called directly.
     */
    private void failJobAsync(PrintJob job) {
        mainHandler.post(() -> SystemPrintService.this.failInternalError(job));
    }


    /**
     * Builds a fresh list on every call and compares names with the id's local part. The current
     * printer is checked first, so it wins over a recent entry with the same name; unknown ids,
     * such as the "suggestion" placeholder, give null.
     */
    private Printer2 findPrinter(PrinterId id) {
        List<Printer2> printers = loadPrinters();
        for (Printer2 pr: printers) {
            if (pr.getName().equals(id.getLocalId())) {
                return pr;
            }
        }
        return null;
    }

    private List<Printer2> loadPrinters() {
        // A copy, so callers iterate a snapshot rather than the registry's own collection.
        // The current printer comes first, so its name finds it rather than a stored copy of it.
        List<Printer2> printers = new ArrayList<>();
        if (printerManager.getCurrentPrinter() != null) {
            printers.add(printerManager.getCurrentPrinter());
        }
        printers.addAll(printerManager.getRecentPrinters());
        return printers;
    }

    /**
     * The icon depends only on the type number; several types share the Wi-Fi icon, and any type
     * not listed gets the unknown icon.
     */
    private int getPrinterIconResId(Printer2 printer) {
        switch (printer.getType()) {
            case 0:
            case 6:
            case 9:
            case 10:
                return R.drawable.ic_system_print_service_wifi;
            case 5:
                return R.drawable.ic_system_print_service_printhand_client;
            case 8:
                return R.drawable.ic_system_print_service_printhand_business;
            case 1:
                return R.drawable.ic_system_print_service_bluetooth;
            case 12:
                return R.drawable.ic_system_print_service_wifi_direct;
            case 3:
                return R.drawable.ic_system_print_service_smb;
            case 4:
                return R.drawable.ic_system_print_service_usb;
            case 11:
                return R.drawable.ic_system_print_service_print_to_file;
            default:
                return R.drawable.ic_system_print_service_unknown;
        }
    }

    /**
     * Makes the same check as the last test in needsUserAction, so a caller can tell whether a
     * print-to-file job still lacks its target.
     */
    public static boolean hasOutputUri(PrintJobInfo jobInfo) {
        return jobUris.containsKey(jobInfo.getId());
    }

    /**
     * A printer other than the current one has to be selected again, which loads its driver.
     */
    private boolean needsRefresh(Printer2 printer) {
        // Compares references, not names. findPrinter returns the current printer's own instance
        // when its name matches, so only a printer other than the current one counts here.
        return printer != printerManager.getCurrentPrinter();
    }

    /**
     * A printer without options has no driver set up.
     */
    private boolean needsSetup(Printer2 printer) {
        return printer.getOptions().isEmpty();
    }

    /**
     * Sets a choice of the options given in the system dialog; a choice the driver refuses is
     * reported and the option keeps its value.
     */
    private static void select(Printer2 printer, Option option, OptionValue choice) {
        // Any exception is caught so that one refused choice neither stops the remaining options
        // in applyAttributesAndPrint nor prevents the print.
        try {
            printer.setOption(option, choice);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Checks run in order and the first hit wins: the printer must be current and set up, premium
     * must be held for types other than 8 and 11, and a type 11 job needs a stored output uri.
     */
    private boolean needsUserAction(PrintJob printJob, Printer2 printer) {
        if (needsRefresh(printer) || needsSetup(printer)) {
            return true;
        }

        // Types 8 (PrintHand business server) and 11 (print to file) work without premium
        if ((printer.getType() != 8 &&
                printer.getType() != 11) &&
            !PrintHand.isPremium()) {
            return true;
        }
        // Printing to a file needs an output uri
        if ((printer.getType() == 11) && (null == jobUris.get(printJob.getId()))) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor. It copies the job data to dst, opens it in the renderer, and passes
     * one PageRenderer per page to printer.print. From then on the listener's finish closes the
     * renderer, deletes dst, clears the cancel mark and posts the result; an IOException does the
     * same cleanup and fails the job.
     */
    private void convertAndPrint(PrintJob printJob, File dst, FileDescriptor fd, PrintJobInfo jobInfo, Printer2 printer, Uri uri) {

        // The native PDF renderer is used: the app runs on API 21 and later.
        final ActivityPreviewFilesPDF.Renderer renderer = new ActivityPreviewFilesPDF.NativeRenderer();

        try {
            // The copy stops when read returns -1 at end of stream; both streams are closed before
            // the renderer opens the file.
            try (OutputStream out = new FileOutputStream(dst);
                 InputStream in = new FileInputStream(fd)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }

            // The renderer reports success as 0; any other value goes through the IOException
            // branch below.
            if (0 == renderer.open(ParcelFileDescriptor.open(dst, ParcelFileDescriptor.MODE_READ_ONLY))) {

                // The system's media orientation decides the axis swaps in renderRegion and the
                // bitmap rotation.
                final boolean portrait = jobInfo.getAttributes().getMediaSize().isPortrait();

                final Vector<PageRenderer> pages = new Vector<>();

                // Pages are only described here; nothing is rendered until the printer asks for a
                // region, and every page works through the one shared renderer.
                for(int i = 0; i < renderer.getPageCount(); i++) {

                    // Effectively final copy of the loop index, so the anonymous class can capture
                    // it.
                    int pageIndex = i;

                    pages.add(new PageRenderer() {
                        // Whether this page is currently selected on the shared renderer; the two
                        // sizes are its scaled pixel dimensions, computed once per selection.
                        boolean rendered = false;
                        int pageWidth = 0;
                        int pageHeight = 0;

                        @Override
                        public Picture capture() {
                            // Records an empty picture whose size only carries orientation: 0 by 1
                            // for portrait and 1 by 0 for landscape; nothing is drawn into it.
                            Picture picture = new Picture();
                            picture.beginRecording(portrait ? 0 : 1, portrait ? 1 : 0);
                            picture.endRecording();
                            return picture;
                        }

                        // Closes the page only if this object selected it, and resets the flag so
                        // a later renderRegion selects and measures it again.
                        public void release() {
                            if (rendered) {
                                renderer.closePage();
                                rendered = false;
                            }
                        }

                        @Override
                        public Bitmap renderRegion(Rect bounds) {

                            // On the first region request the page is selected and its full size
                            // in device pixels is worked out, then reused for later regions.
                            if (!rendered) {

                                renderer.selectPage(pageIndex);
                                rendered = true;

                                // These locals hide the fields of the same name. For landscape
                                // output the printer's X and Y resolutions are swapped, so they
                                // line up with the portrait page that the renderer draws.
                                int pageWidth = portrait ? printer.getPrintableArea().getResolutionX() : printer.getPrintableArea().getResolutionY();
                                int pageHeight = portrait ? printer.getPrintableArea().getResolutionY() : printer.getPrintableArea().getResolutionX();

                                // Converts the page size from points, 72 per inch, to device
                                // pixels, multiplying before dividing. A 612-point-wide page at
                                // 300 dpi gives 612 * 300 / 72 = 2550 pixels.
                                this.pageWidth = renderer.getPageWidth() * pageWidth / 72;
                                this.pageHeight = renderer.getPageHeight() * pageHeight / 72;
                                // For a landscape source page both sizes are then scaled by the
                                // smaller of the printable-to-page ratios, which keeps the aspect
                                // ratio; the compound assignment truncates the result back to int.
                                if (renderer.isLandscape()) {
                                    int printableWidth = portrait ? printer.getPrintableArea().getRect().width() : printer.getPrintableArea().getRect().height();
                                    int printableHeight = portrait ? printer.getPrintableArea().getRect().height() : printer.getPrintableArea().getRect().width();
                                    float scale = Math.min(
                                            printableWidth / (float) renderer.getPageWidth(),
                                            printableHeight / (float) renderer.getPageHeight());
                                    this.pageWidth *= scale;
                                    this.pageHeight *= scale;
                                }
                            }

                            // Bounds come in the printer's orientation and are swapped for
                            // landscape. Bounds left 0, top 100, right 500, bottom 300 give width
                            // 200, height 500, offsetX 100 and offsetY 0.
                            int width = portrait ? bounds.width() : bounds.height();
                            int height = portrait ? bounds.height() : bounds.width();
                            int offsetX = portrait ? bounds.left : bounds.top;
                            int offsetY = portrait ? bounds.top : bounds.left;

                            // Filled with opaque white first, since a fresh ARGB_8888 bitmap is
                            // transparent and anything the page leaves undrawn should print blank.
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(0xFFFFFFFF);

                            // Passes the region's offset together with the whole scaled page size,
                            // so each region draws its own part of the same page.
                            renderer.renderTo(bitmap, offsetX, offsetY, this.pageWidth, this.pageHeight);

                            if (!portrait) {
                                // The rendered bitmap is portrait but we need a landscape bitmap
                                Bitmap landscapeBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(landscapeBitmap);
                                // With the translate applied first in the rotated frame, a source
                                // point (x, y) lands at (height - y, x). Source (0, 0) goes to
                                // (height, 0) and source (width, height) to (0, width), which
                                // fills the height-by-width target exactly.
                                canvas.rotate(90);
                                canvas.translate(0, -height);
                                canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                                return landscapeBitmap;
                            }
                            return bitmap;
                        }
                    });
                }

                // Callbacks come from printer.print, which may be off the main thread, so every
                // job update is posted to mainHandler.
                PrintProgressListener renderListener = new PrintProgressListener() {
                    @Override
                    public void start() {}
                    @Override
                    public void onSending() {}
                    @Override
                    public void setProgress(int page) {
                        // PrintJob.setStatus and setProgress exist from API 24, so older systems
                        // get no progress text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mainHandler.post(() -> setPrepareStatus(printJob, page));
                        }
                    }
                    @Override
                    public void setPageProgress(int page, int progress) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mainHandler.post(() -> setProcessStatus(printJob, page, progress, pages));
                        }
                    }
                    @Override
                    public void onPreparing() {}
                    @Override
                    public void finish(Result result, int jobProgress, int target) {
                        // Each close has its own try, so a failure in one still lets the other
                        // run, along with the file delete and the final job update.
                        try {
                            renderer.closePage();
                        } catch (Exception e) {
                            CrashReporter.report(e);
                        }
                        try {
                            renderer.close();
                        } catch (Exception e) {
                            CrashReporter.report(e);
                        }
                        dst.delete();
                        // The cancel mark is dropped before the result is posted, so the list does
                        // not keep finished jobs that had been cancelled.
                        SystemPrintService.this.cancelledJobs.remove(printJob);
                        mainHandler.post(() -> finishJob(result, printJob));
                    }

                    @Override
                    public boolean isCancelled() {
                        return SystemPrintService.this.cancelledJobs.contains(printJob);
                    }

                    private void finishJob(Result result, PrintJob printJob) {
                        // On CANCEL nothing is done, because onRequestCancelPrintJob has already
                        // cancelled the job; any other result except OK fails it.
                        if (result == Result.OK) {
                            printJob.complete();
                        } else if (result != Result.CANCEL) {
                            printJob.fail(SystemPrintService.this.getString(R.string.internal_error));
                        }
                    }

                    private void setPrepareStatus(PrintJob job, int page) {
                        // The page index is zero-based, so it is shown plus one.
                        job.setStatus(String.format(SystemPrintService.this.getString(R.string.prepare_page_), page + 1));
                    }

                    private void setProcessStatus(PrintJob job, int page, int pageProgress, Vector<PageRenderer> pages) {
                        job.setStatus(String.format(SystemPrintService.this.getString(R.string.processing_page__of_),
                            page + 1, pageProgress));

                        // Completed pages plus the fraction of the current page, over the page
                        // count. Page index 1 at 50 percent of 4 pages gives (1 + 0.5) / 4 =
                        // 0.375.
                        float totalProgress = (page + pageProgress / 100f) / pages.size();
                        job.setProgress(totalProgress);
                    }

                };
                // The system's copy count goes straight to the driver, together with the lazily
                // rendered page list.
                printer.print(String.valueOf(jobInfo.getLabel()), pages, jobInfo.getCopies(), renderListener);
            } else {
                // Thrown so that an open failure takes the same cleanup path as a failed copy.
                throw new IOException("failed open document");
            }
        } catch (IOException e) {
            // Reached on a copy or open failure, before any listener exists, so this branch does
            // the cleanup that finish would otherwise do.
            CrashReporter.report(e);
            dst.delete();
            SystemPrintService.this.cancelledJobs.remove(printJob);
            failJobAsync(printJob);
        }

    }

    /**
     * Main-thread target of failJobAsync.
     */
    private void failInternalError(PrintJob job) {
        job.fail(getString(R.string.internal_error));
    }

    private void cancelNotification(PrintJob printJob) {
        // Uses the same id as showUserActionNotification, so the blocked-job notification is the
        // one removed.
        notificationManager.cancel(printJob.hashCode());
    }

    /**
     * Replaces any uri stored earlier for the same job id.
     */
    public static void putOutputUri(PrintJobInfo jobInfo, Uri outputUri) {
        jobUris.put(jobInfo.getId(), outputUri);
    }

    private void showUserActionNotification(PrintJob printJob) {

        // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT refreshes the extras when the
        // same job's notification is posted again.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        // ActivityOptions receives the job info, and "update_jobs" as an extra; the notification's
        // id and the request code are both the job's hash code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                printJob.hashCode(), new Intent(this, ActivityOptions.class)
                        .putExtra(PrintService.EXTRA_PRINT_JOB_INFO, printJob.getInfo())
                        .putExtra("update_jobs", true), flags);
        // Ongoing and not auto-cancelled, so it stays until cancelNotification runs after a cancel
        // or an update_jobs pass; it is posted on the "print" channel made in onCreate.
        Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), "print")
                        .setSmallIcon(R.drawable.ic_notification_alert)
                        .setContentTitle(getString(R.string.user_action_required))
                        .setContentText(getString(R.string.tap_to_see_details_of_what_you_shoud_do))
                        .setContentIntent(pendingIntent)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .build();
        notificationManager.notify(printJob.hashCode(), notification);
    }

    /**
     * The started intent carries the "update_jobs" action that onStartCommand checks before
     * retrying blocked jobs.
     */
    public static void requestJobUpdate(Context context) {
        context.startService(new Intent(context, SystemPrintService.class).setAction("update_jobs"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service reads printers from the app's shared registry instead of keeping its own
        // list.
        printerManager = PrintHand.printersManager;
        notificationManager = NotificationManagerCompat.from(this);

        // The compat manager returns null for channel lookups before API 26 and skips channel
        // creation there, so this block only takes effect on API 26 and later.
        if (null == notificationManager.getNotificationChannel("print")) {
            NotificationChannelCompat channel = new NotificationChannelCompat
                    .Builder("print",  NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(getString(R.string.print)).build();
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Its callbacks run on the main thread; the tracking callback below hands driver work to
        // the executor and posts results back.
        return new PrintHandDiscoverySession(this) {

            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                // Merges the printers the system already holds with those now in the registry,
                // then drops stale entries.
                List<PrinterInfo> discoveredPrinters = new ArrayList<>();
                Map<Printer2, PrinterInfo> knownPrinters = new HashMap<>();
                List<PrinterId> removedPrinters = new ArrayList<>();

                // Add known printers to reported printers list
                for (PrinterInfo info: getPrinters()) {
                    Printer2 pr = findPrinter(info.getId());
                    if (pr != null) {
                        knownPrinters.put(pr, info);
                    }
                    // An info whose id finds no registry printer, such as the "suggestion"
                    // placeholder or a printer no longer in the list, is queued for removal.
                    if (!knownPrinters.containsValue(info)) {
                        removedPrinters.add(info.getId());
                    }
                }

                // Add currently discovered printers to reported printers list
                for(Printer2 printer: loadPrinters()) {
                    // Every loaded printer gets freshly built info, with the current description
                    // and icon.
                    knownPrinters.put(printer, createPrinterInfo(printer));
                }

                discoveredPrinters.addAll(knownPrinters.values());
                // Adding runs before removal; the ids removed are ones no loaded printer matched.
                addPrinters(discoveredPrinters);
                removePrinters(removedPrinters);

                // With nothing to offer, an unavailable placeholder shows the suggestion text; the
                // next discovery removes it again, because findPrinter finds no printer for its
                // id.
                if (getPrinters().size() == 0) {
                    addPrinters(Collections.singletonList(new PrinterInfo.Builder(
                            generatePrinterId("suggestion"), getString(R.string.system_print_service_no_printers_suggestion), PrinterInfo.STATUS_UNAVAILABLE)
                            .build()));
                }
            }

            @Override
            public void onStopPrinterDiscovery() {
            }

            @Override
            public void onValidatePrinters(List<PrinterId> printerIds) {
                // Rebuilds info only for ids that still name a registry printer; unknown ids are
                // skipped without being removed.
                List<PrinterInfo> printers = new ArrayList<>();
                for(PrinterId id: printerIds) {
                    Printer2 printer = findPrinter(id);
                    if (printer != null) {
                        printers.add(createPrinterInfo(printer));
                    }
                }

                addPrinters(printers);
            }

            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                // Needs both the registry printer and the info the system already holds for this
                // id; if either is missing nothing is reported.
                Printer2 printer = findPrinter(printerId);
                PrinterInfo printerInfo = null;
                for (PrinterInfo info: getPrinters()) {
                    if (info.getId().equals(printerId)) {
                        printerInfo = info;
                    }
                }
                if (printer != null && printerInfo != null) {
                    final PrinterInfo finalPrinterInfo = printerInfo;
                    // Selecting the printer makes it current, which also clears needsRefresh for
                    // later jobs; the result arrives through onFinish.
                    printerManager.selectPrinter(printer, false, new PrintCallback() {
                        @Override
                        public void onStart() {
                        }

                        // Copies the existing info, including any capabilities, and changes only
                        // the status.
                        private void addPrinterWithStatus(PrinterInfo printerInfo, int status) {
                            addPrinters(Collections.singletonList(new PrinterInfo.Builder(printerInfo)
                                    .setStatus(status)
                                    .build())
                            );
                        }

                        // Called on the executor. A missing printable area, or any exception while
                        // reading it, reports the printer as unavailable.
                        private void verifyAndReport(Printer2 confPrinter, PrinterInfo printerInfo) {
                            // Load printer synchronously in the background thread and
                            // then report status
                            boolean available = true;
                            try {
                                if (confPrinter.getPrintableArea() == null) {
                                    throw new IllegalStateException("no driver for " + confPrinter.getName());
                                }
                            } catch (Exception e) {
                                CrashReporter.report(e);
                                available = false;
                            }
                            int status = PrinterInfo.STATUS_IDLE;
                            if (!available) {
                                status = PrinterInfo.STATUS_UNAVAILABLE;
                            }
                            final int finalStatus = status;
                            mainHandler.post(() -> addPrinterWithStatus(printerInfo, finalStatus));
                        }

                        // Runs on the main thread via onFinish. It turns the driver's options into
                        // system capabilities, or marks the printer unavailable when selection
                        // failed or no paper was found.
                        private void buildCapabilities(Result result, PrinterId printerId,
                                                       Printer2 confPrinter,
                                                       PrinterInfo printerInfo) {
                            if (result == Result.OK) {
                                PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);

                                // Supported modes are gathered as bit masks; the defaults hold the
                                // mode of whichever choice is the option's current value.
                                int colorModes = 0;
                                int defaultColorMode = 0;

                                int duplexModes = 0;
                                int defaultDuplexMode = 0;

                                boolean pageSizeDetected = false;
                                boolean resolutionAdded = false;
                                for (Option option : confPrinter.getOptions()) {
                                    switch (option.getId()) {
                                        case "duplexmode":
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                for (OptionValue choice : option.getValuesList()) {
                                                    // Unknown keys count as no duplex. Keys "DuplexOff"
                                                    // and "DuplexNoTumble" give DUPLEX_MODE_NONE |
                                                    // DUPLEX_MODE_LONG_EDGE, which is 1 | 2 = 3.
                                                    int duplexMode = PrintAttributes.DUPLEX_MODE_NONE;
                                                    switch (choice.getKey()) {
                                                        case "DuplexOff":
                                                        case "None":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_NONE;
                                                            break;
                                                        case "DuplexNoTumble":
                                                        case "DuplexOn":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                                                            break;
                                                        case "DuplexTumble":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                                                            break;
                                                    }
                                                    duplexModes |= duplexMode;
                                                    // Compared by reference with the option's current
                                                    // value, so the driver's present choice becomes the
                                                    // system default.
                                                    if (choice == option.getValue()) {
                                                        defaultDuplexMode = duplexMode;
                                                    }
                                                }
                                            }
                                            break;
                                        case "printoutmode":
                                            for (OptionValue value : option.getValuesList()) {
                                                PrintoutMode choice = (PrintoutMode) value;
                                                // The resolution id is the choice key, which
                                                // applyAttributesAndPrint matches back when the job
                                                // arrives.
                                                builder.addResolution(new PrintAttributes.Resolution(choice.getKey(), choice.getLabel(), choice.getResolutionX(), choice.getResolutionY()), choice == option.getValue());
                                                resolutionAdded = true;
                                            }
                                            break;
                                        case "paper":
                                            // Starts at Integer.MAX_VALUE so that each minimum
                                            // below keeps the smallest margin across all papers.
                                            Rect mins = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
                                                    Integer.MAX_VALUE, Integer.MAX_VALUE);
                                            for (OptionValue value : option.getValuesList()) {
                                                Paper choice = (Paper) value;
                                                Rect margins = choice.getImageableArea();
                                                // Paper sizes are in points, and the system wants
                                                // thousandths of an inch: 595 by 842 points becomes
                                                // 595 * 1000 / 72 = 8263 by 11694.
                                                builder.addMediaSize(new PrintAttributes.MediaSize(choice.getKey(), choice.getLabel(), choice.width * 1000 / 72, choice.height * 1000 / 72), choice == option.getValue());
                                                mins.left = Math.min(mins.left, margins.left * 1000 / 72);
                                                mins.top = Math.min(mins.top, margins.top * 1000 / 72);
                                                // Right and bottom margins are the paper size minus
                                                // the imageable area's far edge. A width of 612 with
                                                // the imageable right edge at 594 gives 18 points,
                                                // which is 250 thousandths.
                                                mins.right = Math.min(mins.right, (choice.width - margins.right) * 1000 / 72);
                                                mins.bottom = Math.min(mins.bottom, (choice.height - margins.bottom) * 1000 / 72);
                                                pageSizeDetected = true;
                                            }
                                            builder.setMinMargins(new PrintAttributes.Margins(mins.left, mins.top, mins.right, mins.bottom));
                                            break;
                                        case "color_mode": {
                                            for (OptionValue choice : option.getValuesList()) {
                                                // A key other than "gray" or "color" adds nothing to
                                                // the mask.
                                                int colorMode = 0;
                                                switch (choice.getKey()) {
                                                    case "gray":
                                                        colorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
                                                        break;
                                                    case "color":
                                                        colorMode = PrintAttributes.COLOR_MODE_COLOR;
                                                        break;
                                                }
                                                colorModes |= colorMode;
                                                if (choice == option.getValue()) {
                                                    defaultColorMode = colorMode;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }

                                // No color modes or only monochrome were specified so we allow mono and color
                                if (colorModes == 0 || colorModes == PrintAttributes.COLOR_MODE_MONOCHROME) {
                                    colorModes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;
                                    defaultColorMode = PrintAttributes.COLOR_MODE_COLOR;
                                }
                                builder.setColorModes(colorModes, defaultColorMode);
                                // Duplex modes are set only on API 23 and later, and only when the
                                // duplex option had at least one choice.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && duplexModes > 0) {
                                    builder.setDuplexModes(duplexModes, defaultDuplexMode);
                                }

                                // The capabilities builder refuses to build without a media size
                                // and a resolution. Paper is required here, and the fallback below
                                // supplies a resolution.
                                if (pageSizeDetected) {
                                    // Without a print-out mode the driver prints at its one resolution.
                                    if (!resolutionAdded) {
                                        PrintableArea area = confPrinter.getPrintableArea();
                                        // Marked as the default; a printable area with 300 as its
                                        // X resolution gets the label "300 dpi".
                                        builder.addResolution(new PrintAttributes.Resolution("default", area.getResolutionX() + " dpi", area.getResolutionX(), area.getResolutionY()), true);
                                    }
                                    PrinterInfo newInfo = new PrinterInfo.Builder(finalPrinterInfo)
                                            .setCapabilities(builder.build()).build();
                                    // Capabilities are built now, but the status is only reported
                                    // after the driver check on the worker thread.
                                    executor.execute(() ->
                                            verifyAndReport(confPrinter, newInfo));
                                } else {
                                    // Error with printer so we report it as unavailable
                                    addPrinters(Collections.singletonList(new PrinterInfo
                                            .Builder(finalPrinterInfo)
                                            .setStatus(PrinterInfo.STATUS_UNAVAILABLE).build()));
                                }
                            } else {
                                // Error with printer so we report it as unavailable
                                addPrinters(Collections.singletonList(new PrinterInfo
                                        .Builder(finalPrinterInfo)
                                        .setStatus(PrinterInfo.STATUS_UNAVAILABLE).build()));
                            }
                        }

                        @Override
                        public void onFinish(Result result) {
                            // onFinish may come from another thread, and addPrinters must run on
                            // the main thread, so the capability build is posted.
                            mainHandler.post(() ->
                                buildCapabilities(result, printerId, printer, finalPrinterInfo));
                        }

                        @Override
                        public void onProgress(int status) {
                        }
                    });
                }
            }

            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
            }
        };
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The job is started first, then it is printed, blocked until the user acts, or failed
        // when its printer is no longer in the registry.
        printJob.start();
        Printer2 printer = findPrinter(printJob.getInfo().getPrinterId());
        if (printer != null) {
            if (!needsUserAction(printJob, printer)) {
                applyAttributesAndPrint(printJob, printer);
            } else {
                // Blocked rather than failed, so that an update_jobs pass can resume the same job
                // later.
                printJob.block(getString(R.string.user_action_required) +
                        " - " + getString(R.string.please_tap_to_appropriated_notification));
                showUserActionNotification(printJob);
            }
        } else {
            printJob.fail(getString(R.string.internal_error));
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // Marked before cancelling, so the listener's isCancelled already sees it while
        // printer.print is still running.
        cancelledJobs.add(printJob);
        printJob.cancel();
        cancelNotification(printJob);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can be given a null intent, and such calls fall through to the
        // default handling.
        if (intent != null) {
            String action = intent.getAction();
            if ("update_jobs".equals(action)) {
                // Retry blocked jobs that no longer need user action
                for (PrintJob job : getActivePrintJobs()) {
                    // Each blocked job is checked again; once nothing is needed it is started and
                    // printed, and a job whose printer has vanished is failed.
                    if (job.isBlocked()) {
                        Printer2 printer = findPrinter(job.getInfo().getPrinterId());
                        if (printer != null) {
                            if (!needsUserAction(job, printer)) {
                                job.start();
                                applyAttributesAndPrint(job, printer);
                            }
                        } else {
                            job.fail(getString(R.string.internal_error));
                        }
                        // Removes the notification of any job that left the blocked state, whether
                        // it now prints or has failed.
                        if (!job.isBlocked()) {
                            cancelNotification(job);
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
