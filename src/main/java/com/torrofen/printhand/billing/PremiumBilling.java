package com.torrofen.printhand.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.billing.SkuDetails;
import com.torrofen.printhandutils.ActivationCodeChecker;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Google Play purchase of the premium upgrade, reporting to the payment dialog's handler:
 * 2 billing supported, 3 not supported, 6 purchased, 7 purchase failed, 9 restored,
 * 10 restore failed. This build carries no Play billing client, so the service is reported
 * unsupported and every purchase or restore fails: nothing is ever bought here. An activation
 * code is premium only when the licence server confirms it.
 */
public class PremiumBilling {

	private Activity activity;
	private Handler handler;
	private final List<Function1<? super Boolean, Unit>> listeners = new ArrayList<>();

	public void init(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		handler.sendEmptyMessage(3);
	}

	public void startPurchase() {
		if (handler != null) {
			handler.sendEmptyMessage(7);
		}
	}

	public void restorePurchases() {
		if (handler != null) {
			handler.sendEmptyMessage(10);
		}
	}

	public void dispose() {
		activity = null;
		handler = null;
	}

	public boolean isPremium() {
		return PrintHand.isPremium();
	}

	/** Told the premium state whenever an activation changes it. */
	public void addListener(Function1<? super Boolean, Unit> listener) {
		listeners.add(listener);
	}

	public void removeListener(Function1<? super Boolean, Unit> listener) {
		listeners.remove(listener);
	}

	public boolean isBillingSupported() {
		return false;
	}

	public boolean isBillingReady() {
		return false;
	}

	/** The app offers its upgrade in-app, through the store and an activation code. */
	public boolean canPurchaseInApp() {
		return true;
	}

	public boolean hasAlternativePlans() {
		return false;
	}

	public boolean canRestoreByExternalApp() {
		return false;
	}

	public boolean canRestoreByEmbeddedCode() {
		return false;
	}

	/** The store's plans and the other plans; without a store there are none of either. */
	public Pair<List<SkuDetails>, List<SkuDetails>> queryProducts(Activity activity, String source) {
		return new Pair<>(null, null);
	}

	public boolean purchase(Activity activity, String source, SkuDetails plan) {
		return false;
	}

	public void checkStore(Activity activity, Function1<? super Boolean, Unit> callback) {
		answer(callback, false);
	}

	public void restore(Function1<? super Boolean, Unit> callback) {
		answer(callback, false);
	}

	/**
	 * Asks the licence server, off the main thread, whether the code activates Premium Mode
	 * (its answer 100), as the restore dialog does.
	 */
	public void activateCode(final String code, final Function1<? super Boolean, Unit> callback) {
		new Thread() {
			@Override
			public void run() {
				Pair<Integer, String> result = new ActivationCodeChecker(PrintHand.getContext()).checkPhLicense(code.toUpperCase());
				boolean activated = result != null && result.first == 100;
				if (activated) {
					PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("device_id", result.second).apply();
					PrintHand.setPremium(true);
				}
				answer(callback, activated);
			}
		}.start();
	}

	private void answer(final Function1<? super Boolean, Unit> callback, final boolean value) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (value) {
					for (Function1<? super Boolean, Unit> listener : new ArrayList<>(listeners)) {
						listener.invoke(true);
					}
				}
				callback.invoke(value);
			}
		});
	}

}
