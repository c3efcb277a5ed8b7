package com.torrofen.printhand;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhandutils.Initializer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;

/**
 * Bound service for the print intent API. As a ServiceConnection, it also creates the shared
 * printing state when it first connects.
 */
public class PrintHandService extends Service implements ServiceConnection {

	public static IJob document = null;
	
	/**
	 * One static callback is shared by every binding. Each listener method skips reporting while
	 * it is null.
	 */
	private static IPrintCallback callback = null;

	/**
	 * Forwards print progress to the remote callback. A RemoteException from the client is only
	 * logged, so a client that goes away does not stop the job.
	 */
	public static PrintProgressListener printListener = new PrintProgressListener() {

		@Override
		public void start() {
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
			if (callback != null) {
				try {
					// Maps by enum constant name, so the intentapi Result and ResultType must keep
					// the same constant names as the print service enums. An unknown name throws
					// IllegalArgumentException, which is not caught here.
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
			try {
				if (callback != null) {
					callback.finishingPrintJob();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Gives false when no callback is set or the remote call fails, so the job keeps running.
		@Override
		public boolean isCancelled() {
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
			try {
				if (callback != null) {
					callback.startingPrintJob();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	private IIntentAPI.Stub binder;
	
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
		
		com.flurry.android.FlurryAgent.onStartSession(this);
		// Runs on every bind, not once in onCreate.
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
		// Both objects are created lazily and kept across connections. An existing instance is
		// never replaced.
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
