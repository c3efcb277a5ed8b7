/*
 * Handles incoming cloud messaging intents on a worker thread and turns them into a single
 * status-bar notification. Send errors and deleted-message reports become an "Error" notification.
 * Ordinary messages carry a sale whose header and text name string resources; the sale is saved to
 * preferences and shown only while its expiration date lies in the future. Every intent, handled
 * or not, is released through GcmBroadcastReceiver.completeWakefulIntent at the end.
 */
package com.torrofen.printhand.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityMain;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.happy2print.premium.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GcmIntentService extends IntentService {

	/**
	 * Assigned by showSaleNotification and created lazily in showNotification, so error
	 * notifications work before any sale has been shown.
	 */
	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty extras or disabled messaging show nothing, but the intent still reaches
		// completeWakefulIntent below.
		if (extras != null && !extras.isEmpty() && !PrintHand.isMessagingDisabled()) {
			if ("send_error".equals(messageType)) {
				// Failures while building a notification, such as a missing string resource or a
				// non-numeric percent, are reported and swallowed, so the completion call is
				// always reached.
				try {
					showErrorNotification("Send error: " + extras.toString());
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			} else if ("deleted_messages".equals(messageType)) {
				try {
					showErrorNotification("Deleted messages on server: " + extras.toString());
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			} else if ("gcm".equals(messageType)) {
				try {
					showSaleNotification(extras);
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void showSaleNotification(Bundle extras) {
		String saleValue = extras.getString("salePercent");
		// "header" and "message" hold resource names, not text, and getIdentifier resolves them in
		// the app package. The message resource is a format string filled with the percent as an
		// int, so salePercent "20" passes 20.
		String saleHeader = getResources().getString(getResources().getIdentifier(extras.getString("header"), "string", PrintHand.getContext().getPackageName()));
		String saleMessage = String.format(getResources().getString(getResources().getIdentifier(extras.getString("message"), "string", PrintHand.getContext().getPackageName())), Integer.parseInt(saleValue));
		String expirationDate = extras.getString("expirationDate"); 
		
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b =  new Bundle();
		b.putBoolean("sale", true);
		b.putString("saleHeader", saleHeader);
		b.putString("saleMessage", saleMessage);
		b.putInt("saleValue", Integer.parseInt(saleValue));
		
		// valid is created a moment before today, so if parsing fails valid is not after today and
		// no notification is shown.
		Date valid = new Date();
		Date today = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			valid = format.parse(expirationDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The date parses to the start of that day, so an expirationDate equal to today's date
		// already fails this check and only later dates pass.
		if (valid.after(today)) {
			SharedPreferences preferences = PrintHand.getContext().getSharedPreferences("GMC", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("saleValue", Integer.parseInt(saleValue));
			prefEditor.putString("expirationDate", expirationDate);
			// commit writes synchronously, so the sale is stored before the notification appears.
			prefEditor.commit();
			intent.putExtras(b);
	 
	 		// CANCEL_CURRENT drops any earlier matching pending intent, so these new extras are
	 		// the ones delivered, and ONE_SHOT lets it fire once.
	 		showNotification(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT), saleHeader, saleMessage);
		}
	}

	private void showErrorNotification(String message) {
		Intent intent = new Intent(PrintHand.getContext(), ActivityMain.class);
		showNotification(PendingIntent.getActivity(PrintHand.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT), "Error", message);
	}

	/**
	 * Every notification uses id 1, so each one replaces the one this service posted before, and
	 * auto-cancel removes it once tapped.
	 */
	private void showNotification(PendingIntent pendingIntent, String header, String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.printhand_notification).setContentTitle(header)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
		
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationManager.notify(1, builder.build());
	}

}
