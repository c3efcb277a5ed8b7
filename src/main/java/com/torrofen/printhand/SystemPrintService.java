package com.torrofen.printhand;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.torrofen.printhand.purchasing.Purchases;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.phone.ActivityOptions;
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

import util.DefaultPaint;
import util.PrintLabels;

import printing.Choice;
import printing.Option;
import printing.Outcome;
import printing.Page;
import printing.Printer;
import printing.PrinterListener;
import printing.PrinterRegistry;
import printing.RenderListener;

import printers.ConfigurablePrinter;

import output.StreamSink;

import options.MediaChoice;
import options.MutableOption;
import options.ResolutionChoice;

import logging.Logger;

import engine.EngineListener;
import engine.PrintEngine;

public class SystemPrintService extends PrintService {

    /**
     * One worker thread runs document conversion, printing and printer loading, so these tasks run
     * one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * PrintJob and PrintService calls are made on the main thread, so results from the worker are
     * posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so an output uri stored through putOutputUri is visible to any instance of the
     * service. It is keyed by print job id.
     */
    private static final Map<PrintJobId,Uri> jobUris = new HashMap<>();

    private PrinterRegistry printerManager;
    private NotificationManagerCompat notificationManager;

    /**
     * The render listener's isCancelled() reads this list while printing, so a cancelled job stops
     * being rendered.
     */
    private final List<PrintJob> cancelledJobs = new ArrayList<>();

    /**
     * Builds the descriptor the system shows for one registry printer. The local id is the printer
     * name, which findPrinter relies on.
     */
    private PrinterInfo createPrinterInfo(Printer printer) {
        PrinterInfo.Builder builder = new PrinterInfo.Builder(
                this.generatePrinterId(printer.getName()), PrintLabels.getPrinterName(this, printer), PrinterInfo.STATUS_IDLE)
                .setDescription(PrintLabels.getPrinterDescription(this, printer));
        if (Build.VERSION.SDK_INT >= 24) {
            // The request code is derived from the printer name. PendingIntents that differ only
            // in extras would otherwise collapse into one, and every printer would open the same
            // options screen.
            PendingIntent infoIntent = PendingIntent.getActivity(
                    this.getApplicationContext(), printer.getName().hashCode(),
                new Intent(this.getApplicationContext(), ActivityOptions.class)
                        .putExtra("printer", printer.getName()), PendingIntent.FLAG_IMMUTABLE);
            builder.setInfoIntent(infoIntent).setIconResourceId(getPrinterIconResId(printer));
        }
        return builder.build();
    }

    /**
     * Copies the attributes chosen in the system dialog onto the printer's options, then hands
     * conversion to the worker thread.
     */
    private void applyAttributesAndPrint(PrintJob printJob, ConfigurablePrinter pdfRenderer) {
        final PrintJobInfo jobInfo = printJob.getInfo();
        {
            for (Option<?> option : pdfRenderer.getOptions()) {
                switch (option.getId()) {
                    case "duplexmode":
                        // Duplex attributes are only read on API 23 and later. On older devices
                        // the printer keeps its current duplex choice.
                        if (Build.VERSION.SDK_INT < 23) break;
                        int duplexMode = jobInfo.getAttributes().getDuplexMode();
                        for (Choice<?> choice : option.getValuesList()) {
                            switch (choice.getId()) {
                                case "DuplexOff":
                                case "None":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_ONE_SIDED)
                                        ((MutableOption)option).setSelected(choice, false);
                                    break;
                                case "DuplexNoTumble":
                                case "DuplexOn":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_LONG_EDGE)
                                        ((MutableOption)option).setSelected(choice, false);
                                    break;
                                case "DuplexTumble":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE)
                                        ((MutableOption)option).setSelected(choice, false);
                                    break;
                            }
                        }
                        break;
                    case "printoutmode":
                        PrintAttributes.Resolution resolution = jobInfo.getAttributes().getResolution();
                        for (Choice<?> choice : option.getValuesList()) {
                            // Resolution ids were taken from choice ids when capabilities were
                            // built, so matching by id selects the same choice. A null resolution
                            // leaves the option unchanged.
                            if (resolution != null && choice.getId().equals(resolution.getId())) {
                                ((MutableOption)option).setSelected(choice, false);
                            }
                        }
                        break;
                    case "paper":
                        PrintAttributes.MediaSize mediaSize = jobInfo.getAttributes().getMediaSize();
                        for (Choice<?> choice : option.getValuesList()) {
                            // Media size ids were likewise taken from paper choice ids when
                            // capabilities were built.
                            if (mediaSize != null && choice.getId().equals(mediaSize.getId())) {
                                ((MutableOption)option).setSelected(choice, false);
                            }
                        }
                        break;
                    case "color_mode":
                        int colorMode = jobInfo.getAttributes().getColorMode();
                        for (Choice<?> choice : option.getValuesList()) {
                            switch (choice.getId()) {
                                case "gray":
                                    if (colorMode == PrintAttributes.COLOR_MODE_MONOCHROME)
                                        ((MutableOption)option).setSelected(choice, false);
                                    break;
                                case "color":
                                    if (colorMode == PrintAttributes.COLOR_MODE_COLOR)
                                        ((MutableOption)option).setSelected(choice, false);
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        // The job data and label are read here on the main thread, before the work moves to the
        // executor.
        final FileDescriptor fd = printJob.getDocument().getData().getFileDescriptor();
        // getName() keeps only the last path segment of the label, so the copy stays directly
        // inside the external cache dir.
        final String label = new File(String.valueOf(jobInfo.getLabel())).getName();
        // The timestamp suffix keeps two jobs with the same label from writing to the same cache
        // file.
        final File dst = new File(getExternalCacheDir(), label + "_" + System.currentTimeMillis());

        // Read before queuing. It stays null unless putOutputUri stored a uri for this job.
        final Uri uri = jobUris.get(printJob.getId());

        executor.execute(() -> SystemPrintService.this.convertAndPrint(printJob, dst, fd, jobInfo, pdfRenderer, uri));
    }

    /**
     * The failure is posted because PrintJob calls belong on the main thread, while this is
     * reached from the worker.
     */
    private void failJobAsync(PrintJob job) {
        mainHandler.post(() -> SystemPrintService.this.failInternalError(job));
    }


    /**
     * Matches a registry printer whose name equals the local id made in createPrinterInfo. Returns
     * null once that printer is gone from the registry.
     */
    private Printer findPrinter(PrinterId id) {
        List<Printer> printers = loadPrinters();
        for (Printer pr: printers) {
            if (pr.getName().equals(id.getLocalId())) {
                return pr;
            }
        }
        return null;
    }

    private List<Printer> loadPrinters() {
        // A copy, so callers iterate a snapshot rather than the registry's own collection.
        return new ArrayList<>(printerManager.getPrinters());
    }

    /**
     * Maps printer type codes to icons. Unknown types fall back to the generic icon.
     */
    private int getPrinterIconResId(Printer printer) {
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
     * True only after putOutputUri has stored a uri for this job's id.
     */
    public static boolean hasOutputUri(PrintJobInfo jobInfo) {
        return jobUris.containsKey(jobInfo.getId());
    }

    /**
     * A true result makes the caller block the job and show the user action notification instead
     * of printing.
     */
    private boolean needsUserAction(PrintJob printJob, ConfigurablePrinter printer) {
        if (!printerManager.needsRefresh(printer) && !printerManager.needsSetup(printer)) {
            return true;
        }
        // Below API 21 rendering depends on the app's own engine, so it must be ready or loading.
        if (Build.VERSION.SDK_INT < 21) {
            PrintEngine engine = ((App) getApplication()).getPrintEngines().getEngine();
            if (!engine.isReady() && !engine.isLoading()) {
                return true;
            }
        }

        // Types 8 (PrintHand business server) and 11 (print to file) work without premium
        if ((printer.getType() != 8 &&
                printer.getType() != 11) &&
            !((App)getApplication()).getPurchases().isPremium()) {
            return true;
        }
        // Printing to a file needs an output uri
        if ((printer.getType() == 11) && (null == jobUris.get(printJob.getId()))) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor thread. Every outcome ends with the job completed, failed or cancelled
     * through the main handler.
     */
    private void convertAndPrint(PrintJob printJob, File dst, FileDescriptor fd, PrintJobInfo jobInfo, ConfigurablePrinter printer, Uri uri) {

        final ActivityPreviewFilesPDF.Renderer renderer;

        // On API 21 and later the native PDF renderer is used, so the legacy engine is not
        // consulted.
        if (Build.VERSION.SDK_INT >= 21) {
            renderer = new ActivityPreviewFilesPDF.NativeRenderer();
        } else {
            PrintEngine engine = ((App)getApplication()).getPrintEngines().getEngine();
            if (!engine.isReady() && engine.isLoading()) {
                engine.setListener(new EngineListener() {
                    @Override
                    public void onProgress(int progress) {}
                    @Override
                    public void onResult(boolean success) {}
                });
            }
            // If the engine is still loading at this point, the job fails rather than waiting for
            // it.
            if (engine.isReady()) {
                renderer = new ActivityPreviewFilesPDF.LegacyRenderer(engine);
            } else {
                failJobAsync(printJob);
                return;
            }
        }

        try {
            // The job data is copied into a real file, because the renderer is opened from a file
            // by path. The copy stops at end of stream, where read returns -1.
            OutputStream out = new FileOutputStream(dst);
            InputStream in = new FileInputStream(fd);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();

            // A zero return means the document opened. Anything else is turned into an IOException
            // and fails the job.
            if (0 == renderer.open(ParcelFileDescriptor.open(dst, ParcelFileDescriptor.MODE_READ_ONLY))) {

                final boolean portrait = jobInfo.getAttributes().getMediaSize().isPortrait();

                final Vector<Page> pages = new Vector<>();

                // Pages are lazy wrappers, and each page is rendered only when the printer asks
                // for its bitmap.
                for(int i = 0; i < renderer.getPageCount(); i++) {

                    int pageIndex = i;

                    pages.add(new Page() {
                        boolean rendered = false;
                        int pageWidth = 0;
                        int pageHeight = 0;

                        @Override
                        public Picture getPicture() {
                            Picture picture = new Picture();
                            // Records an empty picture whose 1x0 or 0x1 size carries only the
                            // orientation.
                            picture.beginRecording(portrait ? 0 : 1, portrait ? 1 : 0);
                            picture.endRecording();
                            return picture;
                        }

                        @Override
                        public void release() {
                            // The renderer keeps one page open at a time, so a page closes it only
                            // if it opened it itself.
                            if (rendered) {
                                renderer.closePage();
                                rendered = false;
                            }
                        }

                        @Override
                        public Bitmap renderBitmap(Rect bounds) {

                            // The page is selected and its target size computed only on the first
                            // render. Later bands reuse these values.
                            if (!rendered) {

                                renderer.selectPage(pageIndex);
                                rendered = true;

                                // In landscape the printer page's width and height are swapped, so
                                // both sides are taken in portrait terms.
                                int pageWidth = portrait ? printer.getPageSize().getWidth() : printer.getPageSize().getHeight();
                                int pageHeight = portrait ? printer.getPageSize().getHeight() : printer.getPageSize().getWidth();

                                // The multiplication happens before the integer division by 72 to
                                // keep precision. For example, 612 * 300 / 72 = 2550.
                                this.pageWidth = renderer.getPageWidth() * pageWidth / 72;
                                this.pageHeight = renderer.getPageHeight() * pageHeight / 72;
                                // For landscape documents the size is scaled down by the smaller
                                // printable-to-page ratio, so the whole page fits.
                                if (renderer.isLandscape()) {
                                    int printableWidth = portrait ? printer.getPageSize().getPrintableWidth() : printer.getPageSize().getPrintableHeight();
                                    int printableHeight = portrait ? printer.getPageSize().getPrintableHeight() : printer.getPageSize().getPrintableWidth();
                                    float scale = Math.min(
                                            printableWidth / (float) renderer.getPageWidth(),
                                            printableHeight / (float) renderer.getPageHeight());
                                    this.pageWidth *= scale;
                                    this.pageHeight *= scale;
                                }
                            }

                            // A landscape band is requested in rotated axes, so the bounds are
                            // swapped to render it as portrait.
                            int width = portrait ? bounds.width() : bounds.height();
                            int height = portrait ? bounds.height() : bounds.width();
                            int offsetX = portrait ? bounds.left : bounds.top;
                            int offsetY = portrait ? bounds.top : bounds.left;

                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // The new ARGB bitmap starts transparent, so it is filled with white
                            // before drawing the page.
                            bitmap.eraseColor(0xFFFFFFFF);

                            renderer.renderTo(bitmap, offsetX, offsetY, this.pageWidth, this.pageHeight);

                            if (!portrait) {
                                // The rendered bitmap is portrait but we need a landscape bitmap
                                Bitmap landscapeBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(landscapeBitmap);
                                // Rotating 90 degrees and then shifting by -height maps a portrait
                                // point (x, y) to (height - y, x). The portrait top-left corner
                                // therefore lands at the landscape top-right.
                                canvas.rotate(90);
                                canvas.translate(0, -height);
                                canvas.drawBitmap(bitmap, 0, 0, new DefaultPaint());
                                return landscapeBitmap;
                            }
                            return bitmap;
                        }
                    });
                }

                RenderListener renderListener = new RenderListener() {
                    @Override
                    public void start() {}
                    @Override
                    public void onBegin() {}
                    @Override
                    public void onPageStart(int page) {
                        // setStatus and setProgress are only called on API 24 and later.
                        if (Build.VERSION.SDK_INT >= 24) {
                            mainHandler.post(() -> setPrepareStatus(printJob, page));
                        }
                    }
                    @Override
                    public void onPageProgress(int page, int progress) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            mainHandler.post(() -> setProcessStatus(printJob, page, progress, pages));
                        }
                    }
                    @Override
                    public void onEnd() {}
                    @Override
                    public void onFinished(Outcome success, int jobProgress, int target) {
                        // Each close is wrapped separately, so a failure in closePage still lets
                        // the renderer close and the job finish.
                        try {
                            renderer.closePage();
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                        try {
                            renderer.close();
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                        // The job result is always posted, even when closing the renderer failed.
                        mainHandler.post(() -> finishJob(success, printJob));
                    }

                    @Override
                    public boolean isCancelled() {
                        return SystemPrintService.this.cancelledJobs.contains(printJob);
                    }

                    private void finishJob(Outcome success, PrintJob printJob) {
                        if (success == Outcome.OK) {
                            printJob.complete();
                        } else if (success != Outcome.CANCEL) {
                            printJob.fail(SystemPrintService.this.getString(R.string.internal_error));
                        }
                    }

                    private void setPrepareStatus(PrintJob job, int page) {
                        // The page index is zero-based, so it is shown plus one.
                        job.setStatus(String.format(SystemPrintService.this.getString(R.string.prepare_page_), page + 1));
                    }

                    private void setProcessStatus(PrintJob job, int page, int pageProgress, Vector<Page> pages) {
                        job.setStatus(String.format(SystemPrintService.this.getString(R.string.processing_page__of_),
                            page + 1, pageProgress));

                        // Progress counts finished pages plus the fraction of the current page.
                        // For page index 1 at 50% of 4 pages, (1 + 0.5) / 4 = 0.375.
                        float totalProgress = (page + pageProgress / 100f) / pages.size();
                        job.setProgress(totalProgress);
                    }

                };
                // A stream sink writes to the output uri stored for this job. Without a uri its
                // stream is left as it was.
                if (printer.sink instanceof StreamSink) {
                    if (uri != null) {
                        ((StreamSink) printer.sink).stream = getContentResolver().openOutputStream(uri);
                    }
                }
                // The copy count comes from the system print dialog.
                printer.print(pages, jobInfo.getCopies(), renderListener);
            } else {
                throw new IOException("failed open document");
            }
        } catch (IOException e) {
            Logger.log(e);
            failJobAsync(printJob);
        }

    }

    private void failInternalError(PrintJob job) {
        job.fail(getString(R.string.internal_error));
    }

    /**
     * The id must match the one used in showUserActionNotification.
     */
    private void cancelNotification(PrintJob printJob) {
        notificationManager.cancel(printJob.hashCode());
    }

    public static void putOutputUri(PrintJobInfo jobInfo, Uri outputUri) {
        jobUris.put(jobInfo.getId(), outputUri);
    }

    private void showUserActionNotification(PrintJob printJob) {

        // FLAG_IMMUTABLE is only added on API 23 and later. FLAG_UPDATE_CURRENT refreshes the job
        // info extra if the intent already exists.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code is derived from the job, so each blocked job gets its own intent and
        // its notification can be cancelled by the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                printJob.hashCode(), new Intent(this, ActivityOptions.class)
                        .putExtra(PrintService.EXTRA_PRINT_JOB_INFO, printJob.getInfo())
                        .putExtra("update_jobs", true), flags);
        // The channel id has to match the one created in onCreate.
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
     * Sends the "update_jobs" action, which makes onStartCommand retry blocked jobs.
     */
    public static void requestJobUpdate(Context context) {
        context.startService(new Intent(context, SystemPrintService.class).setAction("update_jobs"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Purchases p = ((App)getApplication()).getPurchases();
        p.connect();
        p.addListener(SystemPrintService::onPrinterStatusChanged);

        printerManager = ((App)getApplicationContext()).getPrinterRegistry();
        notificationManager = NotificationManagerCompat.from(this);

        // The channel is only created when missing, so later starts keep any settings the user
        // changed.
        if (null == notificationManager.getNotificationChannel("print")) {
            NotificationChannelCompat channel = new NotificationChannelCompat
                    .Builder("print",  NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(getString(R.string.print)).build();
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void onPrinterStatusChanged(int printerType) {
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {

            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                // Printers already reported whose name no longer resolves are removed. Printers
                // still in the registry are reported again with fresh info.
                List<PrinterInfo> discoveredPrinters = new ArrayList<>();
                Map<Printer, PrinterInfo> knownPrinters = new HashMap<>();
                List<PrinterId> removedPrinters = new ArrayList<>();

                // Add known printers to reported printers list
                for (PrinterInfo info: getPrinters()) {
                    Printer pr = findPrinter(info.getId());
                    if (pr != null) {
                        knownPrinters.put(pr, info);
                    }
                    // An info whose printer was not found never went into the map, so it is
                    // removed. This also removes the suggestion entry once discovery runs again.
                    if (!knownPrinters.containsValue(info)) {
                        removedPrinters.add(info.getId());
                    }
                }

                // Add currently discovered printers to reported printers list
                for(Printer printer: loadPrinters()) {
                    // Replaces any earlier info for the same printer with freshly built info.
                    knownPrinters.put(printer, createPrinterInfo(printer));
                }

                discoveredPrinters.addAll(knownPrinters.values());
                addPrinters(discoveredPrinters);
                removePrinters(removedPrinters);

                // When nothing would be listed, an unavailable placeholder tells the user that no
                // printers are set up.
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
                // Ids that no longer resolve to a registry printer are skipped, not reported.
                List<PrinterInfo> printers = new ArrayList<>();
                for(PrinterId id: printerIds) {
                    Printer printer = findPrinter(id);
                    if (printer != null) {
                        printers.add(createPrinterInfo(printer));
                    }
                }

                addPrinters(printers);
            }

            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                // Tracking starts only when the printer is both in the registry and among the
                // reported printers.
                Printer printer = findPrinter(printerId);
                PrinterInfo printerInfo = null;
                for (PrinterInfo info: getPrinters()) {
                    if (info.getId().equals(printerId)) {
                        printerInfo = info;
                    }
                }
                if (printer != null && printerInfo != null) {
                    ConfigurablePrinter confPrinter = (ConfigurablePrinter) printer;
                    final PrinterInfo finalPrinterInfo = printerInfo;
                    printerManager.subscribe(printer, new PrinterListener() {
                        @Override
                        public void start() {
                        }

                        private void addPrinterWithStatus(PrinterInfo printerInfo, int status) {
                            addPrinters(Collections.singletonList(new PrinterInfo.Builder(printerInfo)
                                    .setStatus(status)
                                    .build())
                            );
                        }

                        // Runs on the executor because load() blocks. Any exception marks the
                        // printer unavailable.
                        private void verifyAndReport(ConfigurablePrinter confPrinter, PrinterInfo printerInfo) {
                            // Load printer synchronously in the background thread and
                            // then report status
                            boolean available = true;
                            try {
                                confPrinter.load();
                            } catch (Exception e) {
                                Logger.log(e);
                                available = false;
                            }
                            int status = PrinterInfo.STATUS_IDLE;
                            if (!available) {
                                status = PrinterInfo.STATUS_UNAVAILABLE;
                            }
                            final int finalStatus = status;
                            mainHandler.post(() -> addPrinterWithStatus(printerInfo, finalStatus));
                        }

                        private void buildCapabilities(Outcome result, PrinterId printerId,
                                                       ConfigurablePrinter confPrinter,
                                                       PrinterInfo printerInfo) {
                            // Any result other than OK reports the printer unavailable, with no
                            // capabilities.
                            if (result == Outcome.OK) {
                                PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);

                                int colorModes = 0;
                                int defaultColorMode = 0;

                                int duplexModes = 0;
                                int defaultDuplexMode = 0;

                                boolean pageSizeDetected = false;
                                for (Option<?> option : confPrinter.getOptions()) {
                                    switch (option.getId()) {
                                        case "duplexmode":
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                for (Choice<?> choice : option.getValuesList()) {
                                                    // A choice id not listed here keeps this initial
                                                    // value in the mask and as the default.
                                                    int duplexMode = PrintAttributes.DUPLEX_MODE_NONE;
                                                    switch (choice.getId()) {
                                                        case "DuplexOff":
                                                        case "None":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_ONE_SIDED;
                                                            break;
                                                        case "DuplexNoTumble":
                                                        case "DuplexOn":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                                                            break;
                                                        case "DuplexTumble":
                                                            duplexMode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                                                            break;
                                                    }
                                                    // The supported modes are collected as a bit mask.
                                                    // The default is the mode of the option's current
                                                    // choice.
                                                    duplexModes |= duplexMode;
                                                    if (choice == option.getValue()) {
                                                        defaultDuplexMode = duplexMode;
                                                    }
                                                }
                                            }
                                            break;
                                        case "printoutmode":
                                            for (Choice<?> defaultChoice : option.getValuesList()) {
                                                ResolutionChoice choice = (ResolutionChoice) defaultChoice;
                                                builder.addResolution(new PrintAttributes.Resolution(choice.getId(), PrintLabels.getResolutionLabel(SystemPrintService.this, choice), choice.xDpi, choice.yDpi), choice == option.getValue());
                                            }
                                            break;
                                        case "paper":
                                            // Starting at MAX_VALUE lets the first paper choice
                                            // set every field. An empty list leaves them at
                                            // MAX_VALUE, but pageSizeDetected then stays false.
                                            Rect mins = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
                                                    Integer.MAX_VALUE, Integer.MAX_VALUE);
                                            for (Choice<?> defaultChoice : option.getValuesList()) {
                                                MediaChoice choice = (MediaChoice) defaultChoice;
                                                // Points are converted to thousandths of an inch, as
                                                // MediaSize expects. For example, 612 pt * 1000 / 72
                                                // = 8500.
                                                builder.addMediaSize(new PrintAttributes.MediaSize(choice.getId(), PrintLabels.getMediaSizeLabel(SystemPrintService.this, choice), choice.widthPt * 1000 / 72, choice.heightPt * 1000 / 72), choice == option.getValue());
                                                mins.left = Math.min(mins.left, choice.margins.left * 1000 / 72);
                                                mins.top = Math.min(mins.top, choice.margins.top * 1000 / 72);
                                                mins.right = Math.min(mins.right, (choice.widthPt - choice.margins.right) * 1000 / 72);
                                                mins.bottom = Math.min(mins.bottom, (choice.heightPt - choice.margins.bottom) * 1000 / 72);
                                                pageSizeDetected = true;
                                            }
                                            builder.setMinMargins(new PrintAttributes.Margins(mins.left, mins.top, mins.right, mins.bottom));
                                            break;
                                        case "color_mode": {
                                            for (Choice<?> choice : option.getValuesList()) {
                                                // Unknown ids stay 0, so they add nothing to the
                                                // mask.
                                                int colorMode = 0;
                                                switch (choice.getId()) {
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
                                // Duplex is only advertised when at least one duplex choice was
                                // collected.
                                if (Build.VERSION.SDK_INT >= 23 && duplexModes > 0) {
                                    builder.setDuplexModes(duplexModes, defaultDuplexMode);
                                }

                                // Capabilities are only built when a media size was added. Without
                                // one the printer is reported unavailable.
                                if (pageSizeDetected) {
                                    PrinterInfo newInfo = new PrinterInfo.Builder(finalPrinterInfo)
                                            .setCapabilities(builder.build()).build();
                                    // The capabilities are published only after a blocking load on
                                    // the executor confirms the printer.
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
                        public void onResult(Outcome result) {
                            // Capabilities are built on the main thread, so addPrinters is called
                            // from there.
                            mainHandler.post(() ->
                                buildCapabilities(result, printerId, confPrinter, finalPrinterInfo));
                        }

                        @Override
                        public void onStatus(int status) {
                        }
                    });
                }
            }

            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {
            }

            @Override
            public void onDestroy() {
            }
        };
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The job is started before it can be blocked or failed below.
        printJob.start();
        Printer printer = findPrinter(printJob.getInfo().getPrinterId());
        if (printer != null) {
            ConfigurablePrinter confPrinter = (ConfigurablePrinter)printer;
            if (!needsUserAction(printJob, confPrinter)) {
                applyAttributesAndPrint(printJob, confPrinter);
            } else {
                // The job waits blocked until requestJobUpdate triggers a retry that no longer
                // needs user action.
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
        // The job is recorded before cancel() so a running render sees isCancelled and stops.
        cancelledJobs.add(printJob);
        printJob.cancel();
        cancelNotification(printJob);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if ("update_jobs".equals(action)) {
                // Retry blocked jobs that no longer need user action
                for (PrintJob job : getActivePrintJobs()) {
                    if (job.isBlocked()) {
                        ConfigurablePrinter printer = (ConfigurablePrinter) findPrinter(job.getInfo().getPrinterId());
                        if (printer != null) {
                            if (!needsUserAction(job, printer)) {
                                // The job leaves the blocked state before printing resumes.
                                job.start();
                                applyAttributesAndPrint(job, printer);
                            }
                        } else {
                            job.fail(getString(R.string.internal_error));
                        }
                        // Jobs that were started or failed here no longer need their notification.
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
