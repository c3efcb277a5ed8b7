/*
 * Shows a themed splash screen with a styled slogan, picks a print service key and then starts the
 * license check that fits the package, vendor and flags. Every branch reports to the single
 * handler, which initializes the printers manager on message 12 with statusListener as its
 * callback. When the service finishes and printers are already known, statusListener holds the
 * splash for at least 500 ms and returns result 96. Otherwise it returns 96 at once or starts
 * discovery through message 10, and printerListener answers with result 97 (quick discover) or 96.
 * Callbacks only post messages; intents, results and finish() are handled in handleMessage.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.licensing.LicenseChecker;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.ResultCallback;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.util.List;

/**
 * Splash screen that shows the logo and slogan while licensing and the print
 * service are initialized.
 */
public class ActivitySplash extends LocalizedActivity {

	/** Time when splash activity was created */
	private long startTime;

	// flag for launching mode
	private boolean fromLauncher = false;

	/**
	 * Shows the splash screen and starts the license check and the print
	 * service initialization.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before any content is set, or the framework throws, so
		// this comes ahead of setContentView.
		if (VendorChecks.isFullscreenSplash()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The theme must be set before setContentView so the layout inflates with it; currentTheme
		// 1 selects the black variant.
		setTheme(PrintHand.currentTheme == 1 ? R.style.Theme_SplashBlack : R.style.Theme_Splash);
		setContentView(R.layout.activity_splash);

		TextView slogan = (TextView) findViewById(R.id.text_slogan);

		String appName = getString(R.string.app_name);
		// label_slogan is a format string that takes the app name; styleSlogan then bolds the
		// parts marked with "[b]".
		slogan.setText(getString(R.string.label_slogan, appName));
		styleSlogan(slogan);

		if (PrintHand.brandingHidden || PrintHand.sloganHidden || VendorChecks.isSloganHidden()|| VendorChecks.isSloganHiddenForVendor()) {
			slogan.setVisibility(View.GONE);
		}

		// Read later by ensureMinimumDelay to measure how long the splash has been visible.
		startTime = System.currentTimeMillis();

		// Precedence: the license-free key wins, then the vendor's alternate key, then the default
		// key.
		String id = PrintHand.licenseFree ? "YOUR_LICENSE_FREE_SERVICE_KEY"
				: VendorChecks.useAlternateServiceKey() ? "YOUR_ALTERNATE_SERVICE_KEY" : "YOUR_SERVICE_KEY";
		PrintHand.printersManager.setServiceKey(id, null);

		// A null serviceLocator means this is the first splash in the process, so licensing runs
		// only once; later launches go straight to message 12.
		if (PrintHand.serviceLocator == null) {
			PrintHand.serviceLocator = new ServiceLocator(getApplicationContext());
			if (getPackageName().endsWith(".premium") || PrintHand.isPremium() || PrintHand.licenseFree) {
				// A premium package that is not yet marked premium must pass LicenseChecker; any
				// other case in this branch proceeds at once.
				if(getPackageName().endsWith(".premium") && !PrintHand.isPremium()){
					new LicenseChecker(this, handler).startCheck();
				} else {
					handler.sendEmptyMessage(12);
				}
			} else if (VendorChecks.useLicenseChecker()) {
				new LicenseChecker(this, handler).startCheck();
			} else {
				// With a preset key, a LicenseCheckThread reports to the handler; with none, the
				// service starts unlicensed-checked.
				String key = PrintHand.getPresetKey();
				if (key != null) {
					startLicenseCheck(key);
				} else {
					handler.sendEmptyMessage(12);
				}
			}

		} else {
			handler.sendEmptyMessage(12);
		}

		// Only for vendor "dummy" a background check runs; an invalid result posts message 30,
		// which clears premium without starting anything.
		if ("dummy".equals(PrintHand.getVendor())) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (PrintUtils.isLicenseInvalid(ActivitySplash.this)) {
						handler.sendEmptyMessage(30);
					}
				}
			}).start();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
	 * )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// setContentView replaces the views, so the slogan text, styling and visibility must be
		// applied again; licensing and startTime are not touched here.
		super.onConfigurationChanged(newConfig);
		setTheme(PrintHand.currentTheme == 1 ? R.style.Theme_SplashBlack : R.style.Theme_Splash);

		setContentView(R.layout.activity_splash);

		TextView slogan = (TextView) findViewById(R.id.text_slogan);

		String appName = getString(R.string.app_name);
		slogan.setText(getString(R.string.label_slogan, appName));
		styleSlogan(slogan);

		if (PrintHand.brandingHidden || PrintHand.sloganHidden || VendorChecks.isSloganHidden()|| VendorChecks.isSloganHiddenForVendor()) {
			slogan.setVisibility(View.GONE);
		}
	}

	/**
	 * Ensures splash screen is displayed for a minimum of 500 ms.
	 */
	private void ensureMinimumDelay() {
		// Turns startTime into minus the elapsed time, e.g. created at 1000, now 1200 gives -200,
		// so it sleeps 500 - 200 = 300 ms; it changes startTime, so a second call would not
		// measure correctly.
		startTime -= System.currentTimeMillis();
		if (-startTime < 500) {
			try {
				Thread.sleep(500 + startTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void styleSlogan(TextView slogan) {
		slogan.setText(PrintUtils.applySpans(slogan.getText(), "[b]", new StyleSpan(Typeface.BOLD)), BufferType.SPANNABLE);
	}

	/**
	 * A {@link PrintCallback} listener that receives the status of the print
	 * service and forwards the result to {@link #handler} so that UI
	 * operations can be done in the handler.
	 */
	private PrintCallback statusListener = new PrintCallback() {

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onFinish(Result result) {
			Message message = handler.obtainMessage();
			message.obj = result;
			// Known printers or a current printer mean there is nothing to discover, so the caller
			// gets result 96 after the minimum splash time.
			if (PrintHand.printersManager.getPrinters().size() > 0 || PrintHand.printersManager.getCurrentPrinter() != null) {
				ensureMinimumDelay();

				message.what = 13;
				handler.sendMessage(message);
			} else {
				// With no printers, a launcher start outside vendor "gd" still returns 96; every
				// other case asks the handler to start discovery.
				if (fromLauncher && !PrintHand.getVendor().equals("gd")) {
					message.what = 13;
				} else {
					message.what = 10;
				}
				handler.sendMessage(message);
			}
		}

		@Override
		public void onStart() {
		}
	};

	protected ResultCallback printerListener = new ResultCallback() {

		private List<Printer2> foundPrinters;

		@Override
		public void onResult(Result result) {
			// The list is null only if onPrintersFound was never called, which yields message 13
			// with no Result attached.
			if (this.foundPrinters != null) {
				// Exactly one printer passes its name along; an empty list or several printers
				// send 11 with no name.
				if (this.foundPrinters.size() == 1) {
					Message message = new Message();
					message.what = 11;
					message.obj = foundPrinters.get(0).getName();
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(11);
				}
			} else {
				handler.sendEmptyMessage(13);
			}
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onPrintersFound(List<Printer2> printers) {
			foundPrinters = printers;
		}
	};

	/**
	 * Handler for this activity.
	 */
	private final Handler handler = new Handler() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message) Handles
		 * messages sent by the work threads.
		 */
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {
				// Licensing done, start the print service
				case 12: {
					// Licensing is finished here; statusListener receives the service status when
					// initialization ends.
					PrintHand.printersManager.initialize(statusListener);
					break;
				}

				// Return the result to the caller
				case 13: {
					Intent i = new Intent();
					// msg.obj may be null when this comes from printerListener, so the result
					// extra can be null.
					i.putExtra("result", (Result) msg.obj);
					setResult(96, i);
					finish();
					break;
				}

				case 11: {
					Intent i = new Intent();
					i.putExtra("QuickDiscover", true);
					if (msg.obj != null) {
						i.putExtra("QuickDiscoverPrinterName", (String) msg.obj);
					}
					setResult(97, i);
					finish();
					break;
				}

				// If discovery cannot start, the activity finishes without setting a result.
				case 10: {
					if (VendorChecks.useAlternateDiscovery()) {
						if (!PrintHand.printersManager.startAlternateDiscovery(printerListener)) {
							finish();
						}
					} else {
						if (!PrintHand.printersManager.startDiscovery(printerListener)) {
							finish();
						}
					}
					break;
				}

				case 1: {

					handler.sendEmptyMessage(12);
					break;
				}

				case 0: {
					// commit() writes the flag synchronously before premium is enabled and the
					// service starts.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
					editor.putString("dynamixsofware", "dynamixsofware");
					editor.commit();
					PrintHand.setPremium(true);

					handler.sendEmptyMessage(12);
					break;
				}

				case 20: {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
					// The preference key is characters 4 to 18 of the package name, so this
					// requires a package name of at least 19 characters.
					String key = PrintHand.getContext().getPackageName().substring(4, 19);
					editor.putString(key, "dynamixsofware");
					editor.commit();

					PrintHand.setPremium(true);

					handler.sendEmptyMessage(12);
					break;
				}

				// Unlike 21, this only clears premium and does not start the service, because it
				// comes from the separate vendor check.
				case 30: {
					PrintHand.setPremium(false);
					break;
				}

				case 21: {
					PrintHand.setPremium(false);
					handler.sendEmptyMessage(12);
					break;
				}

			}

		}

	};

	/**
	 * Runs the check on its own thread; it reports its outcome to the handler.
	 */
	private void startLicenseCheck(String key) {
		Thread licenseCheckThread = new ServiceLocator.LicenseCheckThread(key, null, handler);
		licenseCheckThread.start();
	}

}
