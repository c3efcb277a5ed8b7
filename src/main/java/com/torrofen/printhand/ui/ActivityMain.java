/*
 * This is the main screen, and it turns several entry paths into the premium state. A license sent
 * as an ACTION_SEND intent of type text/license is checked on a background thread. A VIEW intent
 * whose status says success comes back from a web card payment, and result 2766 for request 98
 * comes from a child activity; both of these write a preference keyed from a slice of the package
 * name, call PrintHand.setPremium(true), refresh the action bar and show a toast. The paused and
 * resumed flags are guarded by the activity's own monitor, so a background thread can wait for
 * onResume before showing the setup-printer dialog after request 89 returns. onNewIntent stores
 * each new intent, so later getIntent() reads, as in onStart, see the latest one.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.billing.payment.PaymentAnalytics;
import com.torrofen.printhand.billing.payment.WebPaymentRequest;
import com.torrofen.printhand.ui.dialog.SaleUpgradeDialog;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

public class ActivityMain extends BaseActivity {

	/**
	 * Static, so it lives as long as the class stays loaded: starts true and is cleared by the
	 * first sale intent, so the sale dialog appears at most once in that time.
	 */
	private static boolean saleShown = true;
	
	/**
	 * Set from the license intent's "return" extra; when true the activity finishes with 2766
	 * after a good license or 2989 after a failed one, so the caller can read the outcome.
	 */
	private boolean returnResult = false;
	/**
	 * Set from the "showErrorMessage" extra; on failure it chooses between a retry dialog and
	 * finishing at once.
	 */
	private boolean showErrorMessage = false;

    /**
     * Written only under the activity's monitor by onPause and onResume, and read under it by the
     * waiting thread started in onActivityResult.
     */
    private boolean paused;
    private boolean resumed;
	
	/**
	 * Created during construction on the main thread, so it handles messages there; the license
	 * callback runs elsewhere and posts 0 for success or 10 for failure instead of touching views
	 * itself.
	 */
	private Handler messageHandler = new Handler() {
				
		@Override
		public synchronized void handleMessage(Message msg) {
			// Closes the progress shown before the license check, whatever the outcome.
			dismissProgress();
			switch (msg.what) {
			case 0:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Stores package-name characters 4 through 18 (the end index 19 is exclusive, so
				// 15 characters) under "dynamixsofware"; a package name shorter than 19 characters
				// would throw here.
				editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				editor.commit();
				PrintHand.setPremium(true);
				String string = getString(R.string.toast_purchase_ok, getString(R.string.app_name));
				Toast.makeText(ActivityMain.this, string, Toast.LENGTH_LONG).show();
				getMenuHelper().refreshActionBar();
				if (returnResult) {
					setResult(2766);
					finish();
				}
				break;
			case 10:
				if(showErrorMessage){
					// With the error dialog, finishing waits for the user's click; if returnResult
					// is false the click does nothing more here.
					showErrorWithRetry(R.string.error_license_activation, new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int which) {
							if (returnResult) {
								setResult(2989);
								finish();
							}
						}
					});
				}else if(returnResult){
					setResult(2989);
					finish();
				}
				
				break;
			}
		}
	};
	
	@Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		this.screenName = "main";
		showHomeButton = true;
				
		fullScreen = false;				
		
		getMenuHelper().setupActionBar((CharSequence) null);
		
        paused = true;
        resumed = false;

		Intent intent = getIntent();
		
		// Only ACTION_SEND with type text/license starts a check; ACTION_SEND with any other type
		// neither checks nor reaches handleIntent.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			if ("text/license".equals(intent.getType())) {
				Bundle extras = intent.getExtras();
				returnResult = extras != null && extras.getBoolean("return", false);
				showErrorMessage = extras != null && extras.getBoolean("showErrorMessage", false);
				Object text = (extras != null)?extras.get(Intent.EXTRA_TEXT):null; 
				// The license is null when extras or EXTRA_TEXT are missing, and it is passed on
				// as it is.
				String license = (text != null)?text.toString():null;
				
				// start and serverCheck are no-ops; only finish matters, and it maps Result.OK to
				// message 0 and any other result to 10.
				ISetLicenseCallback.Stub listener = new ISetLicenseCallback.Stub() {
					
					public void start() throws RemoteException {}
					
					public void serverCheck() throws RemoteException {}
					
					public void finish(Result res) throws RemoteException {
						if (res.equals(Result.OK)) {
							messageHandler.sendEmptyMessage(0);
						} else {
							messageHandler.sendEmptyMessage(10);
						}
					}
				};
				
				// Progress is shown before the thread starts so handleMessage can dismiss it when
				// the result arrives.
				showProcessing();
				new ServiceLocator.LicenseCheckThread(license, listener , null).start();
			}
		} else
			handleIntent(intent);		
		
		restorePurchase();
	}	

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // Runs on every start with the current intent, so a payment return is processed again
        // whenever the activity restarts with the same intent.
        handleIntent(intent);

        restorePurchase();
    }

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();		
		
		// Only a VIEW intent with a data URI is handled; "success" only has to appear somewhere in
		// the status query value.
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			String status = data.getQueryParameter("status");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			if (status != null && status.contains("success")) {
				SharedPreferences.Editor editor = prefs.edit();
				// Here the key and the value are both the 15-character package-name slice, unlike
				// the license path's fixed key.
				editor.putString(PrintHand.getContext().getPackageName().substring(4, 19), 
						PrintHand.getContext().getPackageName().substring(4, 19));
				editor.commit();
				PrintHand.setPremium(true);
				getMenuHelper().refreshActionBar();
				com.flurry.android.FlurryAgent.logEvent("Purchase");
				String string = getString(R.string.toast_purchase_ok, getString(R.string.app_name));
				Toast.makeText(ActivityMain.this, string, Toast.LENGTH_LONG).show();

                // Reports the "mode" query value with the status after premium is granted.
                PaymentAnalytics.trackCardPayment(data.getQueryParameter("mode"), status);
			}
			
			// Runs for any VIEW intent with data, even when the status is missing or not a
			// success, so the pending web-payment flag is cleared either way.
			WebPaymentRequest.disableWebPayment(prefs);			
		}
	}

    /**
     * Only clears a pending web-payment flag and does not grant premium; onCreate and onStart call
     * it after intent handling.
     */
    private void restorePurchase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        if (WebPaymentRequest.isWebPayment(prefs))
            WebPaymentRequest.disableWebPayment(prefs);
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getMenuHelper().refreshActionBar();
	}

    /**
     * Returns early when the user opted out or any vendor check says so; otherwise it adds the
     * dialog with commitAllowingStateLoss, so a commit after the state is saved does not throw,
     * and it reports and swallows any exception.
     */
    protected void showSetupPrinterDialog(boolean quickDiscover, String printerName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("DontAskSetupPrinter", false) || VendorChecks.hidesSetupPrinterDialog()
                || VendorChecks.hasPresetPrinter() || VendorChecks.isManagedSetup())
            return;

        try {
            WelcomeDialog dialog = WelcomeDialog.newInstance(quickDiscover, printerName);
            FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
            fragTrans.add(dialog, "dialog");
            fragTrans.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.report(ex);
        }
    }
	
	@Override    
	protected  void onActivityResult(final int requestCode, int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // 2766 is the same code the license flow returns on success, here accepted only for
	    // request 98.
	    if (resultCode == 2766 && requestCode == 98) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PrintHand.getContext().getPackageName().substring(4, 19), 
					PrintHand.getContext().getPackageName().substring(4, 19));
			editor.commit();
			PrintHand.setPremium(true);
			getMenuHelper().refreshActionBar();
			com.flurry.android.FlurryAgent.logEvent("Purchase");
			String string = getString(R.string.toast_purchase_ok, getString(R.string.app_name));
			Toast.makeText(ActivityMain.this, string, Toast.LENGTH_LONG).show();
	    }
	    // Request 89 runs three independent steps: the one-time appTurbo notice, the setup-printer
	    // dialog and the handling of the "result" extra.
	    if (requestCode == 89) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			if (PrintHand.isPremium() && prefs.getBoolean("appTurbo", false)) {
				SharedPreferences.Editor editor = prefs.edit();
				// The key is removed before the dialog is built, so the notice shows at most once
				// even if the screen is recreated.
				editor.remove("appTurbo");
				editor.commit();
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_logo)
					.setTitle(R.string.app_name_premium)
					.setMessage(R.string.label_premium_appturbo)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
			}
	    	// Result 97 carries the quick-discover extras; data is read without a null check on
	    	// this branch.
	    	if (resultCode == 97) {
                final boolean quickDiscover = data.getBooleanExtra("QuickDiscover", false);
                final String printerName = data.getStringExtra("QuickDiscoverPrinterName");
	    		
	    		// This thread waits on the activity monitor that onResume notifies; it shows the
	    		// dialog at once if the activity is already resumed, and otherwise waits up to 15
	    		// seconds.
	    		new Thread() {
	    			@Override
	    			public void run() {
	    				synchronized (ActivityMain.this) {
		    				try {
								if (paused) {
									// wait up to 15 seconds for the activity to resume
									ActivityMain.this.wait(15 * 1000);
                                    // After a timeout with the activity still paused, resumed is
                                    // false, so no dialog is shown.
                                    if(resumed)
								        showSetupPrinterDialogOnUi(quickDiscover, printerName);
								} else {
                                    showSetupPrinterDialogOnUi(quickDiscover, printerName);
                                }
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
	    				}
	    			}
	    		}.start();
	    	} else if (resultCode != 96) {
	    		showSetupPrinterDialog(false, null);
	    	}
	    	if (data != null) {
	    		Bundle extras = data.getExtras();
				// Only a non-OK printservice Result is passed to handleResult; a missing extra or
				// OK does nothing.
				com.torrofen.printservice.Result result = (com.torrofen.printservice.Result) extras.get("result");
				if (result != null && result != com.torrofen.printservice.Result.OK) {
					handleResult(result);
				}
			}
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The dialog shows only while saleShown is true, and the flag is cleared even when it was
		// already false.
		if(intent.getBooleanExtra("sale", false)){
			if(saleShown)
				showSaleDialog(true, intent.getStringExtra("saleHeader"), intent.getStringExtra("saleMessage"), intent.getIntExtra("saleValue", 0));
			saleShown = false;
		}
		
		// Restarts with the intent stored before this call, without animation; setIntent below
		// still runs on the finishing instance.
		if("recreate".equals(intent.getAction())){
			Intent i = getIntent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(i);						
		}
		
		// make new intent as default getIntent() value
		setIntent(intent);					
	}
	
	/**
	 * Copies the parameters into finals for the Runnable and posts to the UI thread; if a dialog
	 * with the tag already exists it is removed instead, so a call toggles the dialog.
	 */
	private void showSaleDialog(boolean sale, String header, String message, int value){
		final boolean s = sale;
		final String h=header;
		final String m=message;
		final int v=value;
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Fragment prev = getSupportFragmentManager().findFragmentByTag("DialogFragmentSaleUpgrade");
			    if (prev == null) {
					FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
					SaleUpgradeDialog newFragment = new SaleUpgradeDialog();
					Bundle args = new Bundle();
					args.putBoolean("sale", s);
					args.putString("header", h);
					args.putString("message", m);
					args.putInt("saleValue", v);
					newFragment.setArguments(args);
					fragTrans.add(newFragment, "DialogFragmentSaleUpgrade");
					fragTrans.commitAllowingStateLoss();
				} else {
					FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
					fragTrans.remove(prev);
					fragTrans.commitAllowingStateLoss();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

        // notifyAll under the same lock wakes a thread waiting in onActivityResult, which then
        // sees resumed as true and shows its dialog.
        synchronized (this) {
            paused = false;
            resumed = true;
            this.notifyAll();
        }
		
		// The resume is forwarded to the dashboard fragment only when the layout holds one.
		Fragment dashboard = getSupportFragmentManager().findFragmentById(R.id.dashboard);
		if(dashboard != null)
			dashboard.onResume();
	}
    @Override
    public void onPause(){
        super.onPause();
        // Resetting the flags under the lock makes a thread that starts afterwards wait again.
        synchronized (this) {
            paused = true;
            resumed = false;
        }
    }

    /**
     * The waiting thread is not the UI thread, so the fragment transaction is posted with
     * runOnUiThread.
     */
    private void showSetupPrinterDialogOnUi(final boolean quickDiscover, final String printerName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSetupPrinterDialog(quickDiscover, printerName);
            }
        });
    }
}
