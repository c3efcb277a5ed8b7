/*
 * Bound service exposing the intent API: a client binds, then passes in an IJob and an
 * IPrintCallback. The client renders each page of the job on demand, and the pages are printed on
 * the current printer. Printer events reach the client through CallbackListener, which forwards
 * each one to the matching callback method. onBind and onUnbind open and close a Flurry analytics
 * session. onServiceConnected creates the shared printing context and printers manager when they
 * are absent.
 */
package com.torrofen.printhand;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhandutils.Initializer;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.util.Vector;

public class PrintHandService extends Service implements ServiceConnection {

	/**
	 * Holds the latest client's job; each print call replaces it.
	 */
	public static IJob document = null;
	
	private static IPrintCallback callback = null;

	/**
	 * Built with no callback, so it forwards to whichever callback the latest print call stored.
	 */
	public static PrintProgressListener printListener = new CallbackListener(null);

	/**
	 * A job's own listener reports to the callback it was made with, so a later client's print
	 * does not take over its progress; printListener (made with null) reports to the static one.
	 */
	private static class CallbackListener implements PrintProgressListener {

		private final IPrintCallback jobCallback;

		CallbackListener(IPrintCallback jobCallback) {
			this.jobCallback = jobCallback;
		}

		@Override
		public void start() {
			// When neither this job's callback nor the static one is set, the event is dropped;
			// remote failures are only printed.
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			try {
				if (callback != null) {
					callback.start();	
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void finish(Result result, int errorCode, int errorSubCode) {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			if (callback != null) {
				try {
					// Converts by constant name, so both enums need matching names; valueOf throws
					// IllegalArgumentException on a mismatch, and only RemoteException is caught.
					// Only errorSubCode is passed on, not errorCode.
					com.torrofen.intentapi.Result r = com.torrofen.intentapi.Result.valueOf(result.name());
					ResultType t = com.torrofen.intentapi.ResultType.valueOf(result.getType().name());
					t.setMessage(result.getType().getMessage());
					r.setType(t);
					callback.finish(r, errorSubCode);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}			
			}
		}

		@Override
		public void onPreparing() {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			try {
				if (callback != null) {
					callback.finishingPrintJob();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns false when there is no callback or the remote call fails, so printing goes on.
		 */
		@Override
		public boolean isCancelled() {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			boolean result = false;
			try {
				if (callback != null) {
					result = callback.needCancel();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void setProgress(int page) {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			try {
				if (callback != null) {
					callback.preparePage(page);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void setPageProgress(int current, int total) {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			try {
				if (callback != null) {
					callback.sendingPage(current, total);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void onSending() {
			IPrintCallback callback = jobCallback != null ? jobCallback : PrintHandService.callback;
			try {
				if (callback != null) {
					callback.startingPrintJob();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The intent API: a client hands in its job and its callback, and the job's pages print on the
	 * current printer with progress through printListener. Printing needs premium, as in the app,
	 * except on printers of types 2 and 8.
	 */
	private IIntentAPI.Stub binder = new IIntentAPI.Stub() {
		@Override
		public void print(IJob job, IPrintCallback printCallback) throws RemoteException {
			document = job;
			callback = printCallback;
			Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
			// Fails early with SETUP_ERROR when no printer is current. It fails with LICENSE_ERROR
			// when the user is not premium and the printer type is neither 2 nor 8.
			if (printer == null || !PrintHand.isPremium() && printer.getType() != 2 && printer.getType() != 8) {
				com.torrofen.intentapi.Result result = printer == null ? com.torrofen.intentapi.Result.SETUP_ERROR
						: com.torrofen.intentapi.Result.LICENSE_ERROR;
				result.setType(printer == null ? ResultType.ERROR_PRINTER_NOT_INSTALLED : ResultType.ERROR_FREE_VERSION);
				printCallback.finish(result, 0);
				return;
			}
			// Builds one DocumentPage per page index; the client renders a page only when the
			// printer captures it.
			Vector<PageRenderer> pages = new Vector<PageRenderer>();
			for (int i = 0; i < job.getTotalPages(); i++) {
				pages.add(new DocumentPage(job, i));
			}
			// The listener keeps this call's callback, so a later print call does not take over
			// this job's progress reports.
			printer.print(getString(R.string.app_name), pages, 1, new CallbackListener(printCallback));
		}
	};

	/**
	 * One page of a client's job, which the client renders.
	 */
	private static class DocumentPage implements PageRenderer {
		private final IJob job;
		private final int index;

		DocumentPage(IJob job, int index) {
			this.job = job;
			this.index = index;
		}

		@Override
		public Picture capture() {
			// Reads the current printer at capture time and records a picture the size of its
			// printable area, with the client's bitmap for the whole area drawn at the top left.
			Rect area = PrintHand.printersManager.getCurrentPrinter().getPrintableArea().getRect();
			Picture picture = new Picture();
			picture.beginRecording(area.width(), area.height()).drawBitmap(renderRegion(new Rect(0, 0, area.width(), area.height())), 0, 0, null);
			picture.endRecording();
			return picture;
		}

		@Override
		public Bitmap renderRegion(Rect viewPort) {
			try {
				return job.renderPageFragment(index, viewPort);
			} catch (RemoteException e) {
				// Rethrows the remote failure unchecked, with the page index, to the printing
				// code.
				throw new IllegalStateException("the client's page " + index + " could not be rendered", e);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		// Each bind opens an analytics session that onUnbind closes.
		com.flurry.android.FlurryAgent.onStartSession(this);
		Initializer.logIntentApiUsage(getApplicationContext());
		
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		com.flurry.android.FlurryAgent.onEndSession(this);
		
		return super.onUnbind(intent);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Creates the context before the manager, so a new manager receives the context that was
		// just built.
		if (PrintHand.printingContext == null) {
			PrintHand.printingContext = new PrintHand.PrintingContext();
		}
		if (PrintHand.printersManager == null) {			
			PrintHand.printersManager = new PrintersManager(getApplicationContext(), PrintHand.printingContext, SettingsDefaults.defaults);
		}		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}

}
