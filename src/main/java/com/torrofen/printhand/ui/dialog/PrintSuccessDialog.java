/*
 * Builds the dialog shown when a print or scan job ends, and also a survey prompt. The factories
 * pack flags and page counts into the arguments bundle, and onCreateDialog reads them back and
 * adds vendor-specific banners. It then picks one button set, checking in this order: survey,
 * canceled job, rate-app request, plain completion. savePreference writes the "don't ask" checkbox
 * state to the default SharedPreferences. The rate-app buttons lead on to a store-rating dialog or
 * a feedback email.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printservice.Printer2;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

public class PrintSuccessDialog extends DialogFragment {
	
	/**
	 * One-shot message slot. When it is non-null at creation, a job-sent line containing this code
	 * is added to the message, and the slot is reset to null so the line appears only once.
	 */
	public static String jobCode = null;
	
	/**
	 * The canceled flag is stored under the "canceled" key. The scanning flag goes into a field here;
	 * newInstanceForScan also stores it in the arguments bundle.
	 */
	public static PrintSuccessDialog newInstance(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted) {
		PrintSuccessDialog frag = new PrintSuccessDialog();
		Bundle args = new Bundle();
		args.putBoolean("rateApp", rateApp);
		args.putBoolean("canceled", canceled);
		args.putInt("pagesCount", pagesCount);
		args.putInt("pagesPrinted", pagesPrinted);
		frag.setArguments(args);
		frag.scanning = false;
		return frag;
	}
	
	/**
	 * newInstance builds the arguments first, and the scanning flag is then written to both the
	 * field and the bundle. onCreateDialog reads the value from the bundle, which is what a
	 * recreated fragment still carries.
	 */
	public static PrintSuccessDialog newInstanceForScan(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted, boolean scanning) {
		PrintSuccessDialog frag = PrintSuccessDialog.newInstance(rateApp, canceled, pagesCount, pagesPrinted);
		frag.scanning = scanning;
		frag.getArguments().putBoolean("scanning", scanning);
		return frag;
	}
	
	/**
	 * Only the "survey" key is set, so rateApp, canceled and scanning read as false and both page
	 * counts read as 0.
	 */
	public static PrintSuccessDialog newSurveyInstance() {
		PrintSuccessDialog frag = new PrintSuccessDialog();
		Bundle args = new Bundle();
		args.putBoolean("survey", true);
		frag.setArguments(args);
		return frag;
	}

	private boolean scanning;
	private CheckBox dontAskCheckBox;
	private SharedPreferences prefs;
	/**
	 * The two %s slots are filled in the survey click handler, with the app code and the device
	 * language.
	 */
	private static String surveyUrl = "http://survey-host.example/survey.php?app=%s&locale=%s";
	/**
	 * Set in onCreateDialog and used later by the follow-up dialogs and sendFeedbackEmail, so none
	 * of them may run before the dialog has been created.
	 */
	private BaseActivity activity;
	/**
	 * Private and never reassigned in this class, so it stays true and the premium banner branches
	 * are the ones taken when the build flag is set.
	 */
	private boolean premiumBanner = true;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		activity = (BaseActivity) getActivity();
		Bundle args = getArguments();
		final boolean rateApp = args.getBoolean("rateApp");
		final boolean canceled = args.getBoolean("canceled");
		final int pagesCount = args.getInt("pagesCount");
		final int pagesPrinted = args.getInt("pagesPrinted");
		final boolean survey = args.getBoolean("survey");
		// Overwrites the field set by the factory with the bundle value. That value is false when
		// the key is absent, as it is for newInstance and newSurveyInstance.
		scanning = args.getBoolean("scanning");
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_fragment_printsuccess, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if (PrintHand.hammermill || VendorChecks.isPartnerBuild()) {
			// The current printer's name picks the paper image. A lowercase name containing
			// "laser" is checked before "ink", so "Laser InkSaver" takes the laser image; a null
			// printer or any other name takes the default image.
			Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
			
			if (premiumBanner && PrintHand.hammermill) {
				if (printer != null && printer.getName().toLowerCase().contains("laser")) {
					// Drawables are resolved by name at runtime with getIdentifier, which returns
					// 0 when the package has no resource of that name.
					int dr_bt = activity.getResources().getIdentifier("hammermill_premium_ream", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, activity.getResources()));
				} else if (printer != null && printer.getName().toLowerCase().contains("ink")) {
					int dr_bt = activity.getResources().getIdentifier("hammermill_premium_ream2", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, activity.getResources()));
				} else {
					int dr_bt = activity.getResources().getIdentifier("hammermill_premium_ream", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, activity.getResources()));
				}
			} else {
				if (printer != null && printer.getName().toLowerCase().contains("laser")) {
					int dr_bt = activity.getResources().getIdentifier(PrintHand.hammermill ? "hammermill_laser_print_ream" : "p2h_paper_gray", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, getResources()));
				} else if (printer != null && printer.getName().toLowerCase().contains("ink")) {
					int dr_bt = activity.getResources().getIdentifier(PrintHand.hammermill ? "hammermill_inkjet_ream" : "p2h_paper_blue", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, getResources()));
				} else {
					int dr_bt = activity.getResources().getIdentifier(PrintHand.hammermill ? "hammermill_color_copy_ream" : "p2h_paper", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, getResources()));
				}
			}

			layout.findViewById(R.id.banner_image).setVisibility(View.VISIBLE);
			TextView tv = (TextView) layout.findViewById(R.id.ad_text);
			tv.setVisibility(View.VISIBLE);
			// Partner builds showing a survey get survey ad text. Otherwise, with the build flag
			// set, the premium branch replaces the banner image and text a second time.
			if (VendorChecks.isPartnerBuild() && survey) {
				tv.setText(getString(activity.getResources().getIdentifier("label_happy2print_survey_ad", "string", activity.getPackageName())));
			} else if (PrintHand.hammermill) {
				if (premiumBanner) {
					int dr_bt = activity.getResources().getIdentifier("hammermill_end_2", "drawable", activity.getPackageName());
					ImageView i = (ImageView)layout.findViewById(R.id.banner_image);
					i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, activity.getResources()));
					tv.setText(activity.getResources().getIdentifier("label_hammermill_end_2", "string", activity.getPackageName()));
				} else {
					// Each registered sign is wrapped in a superscript tag before Html.fromHtml
					// renders the string.
					tv.setText(Html.fromHtml(getString(activity.getResources().getIdentifier("label_hammermill_end", "string", activity.getPackageName())).replace("®", "<sup>®</sup>")));
				}
			}
			// The colour and padding apply to every flagged or partner build, including the case
			// where neither text branch set any text.
			tv.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
			tv.setPadding(10, 10, 10, 10);
		}
		
		// This runs after the banner block. For partner builds outside a survey it hides the ad
		// text that block made visible and shows a logo in the second banner slot instead.
		if (VendorChecks.isPartnerBuild() && !survey) {
			layout.findViewById(R.id.ad_text).setVisibility(View.GONE);
			int dr_bt = activity.getResources().getIdentifier("p2h_hp_logo", "drawable", activity.getPackageName());
			ImageView i = (ImageView)layout.findViewById(R.id.banner_image_2);
			i.setImageBitmap(ServiceLocator.getDispatcher().decodeResource(dr_bt, getResources()));
			layout.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
		}
		
		dontAskCheckBox = (CheckBox) layout.findViewById(R.id.check_dontask);
		// The checkbox starts from the stored "dontshowprintsuccess" value, unchecked by default,
		// and is hidden for flagged and partner builds.
		dontAskCheckBox.setChecked(prefs.getBoolean("dontshowprintsuccess", false));
		if (PrintHand.hammermill || VendorChecks.isPartnerBuild()) {
			dontAskCheckBox.setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setView(layout)
				.setTitle(getString(R.string.app_name))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2));
		
		TextView message = (TextView) layout.findViewById(R.id.printsuccess_message);
		
		// The job-code text is set before the branches below. The survey, canceled and rate-app
		// branches, and the scanning case of the plain branch, all replace it, so it remains only
		// in a plain print completion.
		if (jobCode != null) {
			dontAskCheckBox.setVisibility(View.GONE);
			String job = String.format(getResources().getString(R.string.label_printing_completed_code), jobCode);
			message.setText(PrintHand.getContext().getString(R.string.notification_teamprinter_job_sent) + ". " + job);
			jobCode = null;
		}
		
		// The survey branch takes priority over canceled and rateApp. Its positive button logs an
		// analytics event and opens the survey page in a browser.
		if (survey) {
			dontAskCheckBox.setVisibility(View.GONE);
			String m = PrintHand.hammermill ? getString(activity.getResources().getIdentifier("label_survey_hammermill", "string", activity.getPackageName())) : "";
			// Builds that are neither partner nor flagged get an empty survey message.
			message.setText(VendorChecks.isPartnerBuild() ? getString(activity.getResources().getIdentifier("label_survey_happy2print", "string", activity.getPackageName())) : m);
			builder.setPositiveButton(getString(R.string.button_sure), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   FlurryAgent.logEvent("Survey Start");
							   String app = VendorChecks.isPartnerBuild() ? "h2p" : "hm";
							   // The language code, for example "en", and the app code ("h2p" or
							   // "hm") fill the two slots of surveyUrl.
							   String locale = activity.getResources().getConfiguration().locale.getLanguage();
							   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(surveyUrl, app, locale)));
							   startActivity(browserIntent);
						   }
					   })
					.setNegativeButton(getString(R.string.button_no_thanks), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
						   }
					   });
			FlurryAgent.logEvent("Survey Show");
		} else if (canceled) {
			dontAskCheckBox.setVisibility(View.GONE);
			// With 3 of 10 pages printed, the count text is formatted with 3 and 10. When
			// pagesPrinted is 0, a fixed "nothing" text replaces it, with a separate text for
			// scans.
			String msg = String.format(getResources().getString(R.string.label_printing_canceled_count), pagesPrinted, pagesCount);
			if (pagesPrinted == 0) {
				msg = getResources().getString(R.string.label_printing_canceled_nothing);
				if (scanning)
					msg = getResources().getString(R.string.label_scanning_canceled_nothing);
			}
			String canceledText = getResources().getString(R.string.label_printing_canceled);
			if (scanning)
				canceledText = getResources().getString(R.string.label_scanning_canceled);
			message.setText(canceledText + " " + msg);
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		} else if (rateApp) {
			// The checkbox is forced on, so unless the user unchecks it, every one of the three
			// buttons stores "dontshowrate" as true.
			dontAskCheckBox.setChecked(true);
			message.setText((scanning ? getString(R.string.label_scanning_completed) : getString(R.string.label_printing_completed)) + " " + String.format(getString(R.string.dialog_satisfied_message), getString(R.string.app_name)));
			builder
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Every rate-app button saves the choice before acting, so the
							// preference is written whichever path the user takes.
							savePreference("dontshowrate");
							dialog.cancel();
						}
					})
					.setNeutralButton(R.string.button_not_really, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							savePreference("dontshowrate");
							showContactSupportDialog();
						}
					})
					.setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							savePreference("dontshowrate");
							showRateAppDialog();
						}
					});
		} else {
			// The OK button stores the checkbox state under "dontshowprintsuccess". For a print,
			// the layout's own message (or the job-code text) is kept; only scans replace it.
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					savePreference("dontshowprintsuccess");
					dialog.cancel();
				}
			});
			
			if (scanning) {
				message.setText(getString(R.string.label_scanning_completed));
			}
		}
		
		return builder.create();
	}
	
	/**
	 * Opened from the "not really" button as a separate AlertDialog on the host activity. Its
	 * positive button composes the feedback email.
	 */
	private void showContactSupportDialog() {
		AlertDialog diag_sup = new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.app_name))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
				.setMessage(R.string.dialog_satisfied_contact_support_message)
				.setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendFeedbackEmail();
					}
				})
				.setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		diag_sup.show();
	}
		
	private void showRateAppDialog() {
		AlertDialog diag_rate = new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.app_name))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
				.setMessage(R.string.dialog_satisfied_rate_message)
				.setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market URI points at this app's own package. NO_HISTORY keeps the
						// store activity out of the back stack, and CLEAR_WHEN_TASK_RESET removes
						// it when the task is reset.
						Uri uri = Uri.parse("market://details?id=" + PrintHand.getContext().getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(goToMarket);
					}
				})
				.setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		diag_rate.show();
	}
	
	/**
	 * Collects the app version, premium and dev markers, build date, vendor, OS release, device
	 * model and the current printer, if any, into the email body. The device id goes into the
	 * subject, and an app chooser is opened for a mailto intent. Any exception is printed and
	 * passed to CrashReporter instead of being thrown on.
	 */
	public void sendFeedbackEmail() {
		try {
			String appVersionName = PrintUtils.getAppVersionName(activity);
			String buildDate = PrintUtils.getBuildDate(activity);
			String app = String.format(activity.getResources().getString(R.string.app_version), appVersionName) + (PrintHand.isPremium() ? " Premium" : "") + (PrintHand.devMode ? " Dev" : "") + ", build " + buildDate;
			String vendor = PrintHand.getVendor();
				
			Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
			String printerString = "";
			// With no current printer, the printer section stays empty and is left out of the
			// body.
			if (printer != null)
				printerString = "Printer:\n" +
					"\tName: " + printer.getName() + "\n" + 
					"\tDescription: " + printer.getDescription() + "\n" + 
					"\tDriver name: " + printer.getSpotId() + "\n" +
					"\n";
			
			String email = activity.getResources().getString(R.string.email);
			String subject = String.format(activity.getResources().getString(R.string.label_email_feedback_header), activity.getResources().getString(R.string.app_name)) + " " + DeviceInfo.getDeviceId(PrintHand.getContext());
			// An empty vendor string is reported as "Google Play".
			String text = 
					"Application: " + app + "\n" + 
					"Vendor: " + (vendor.equals("") ? "Google Play" : vendor) + "\n" + 
					"Android: " + Build.VERSION.RELEASE + "\n" + 
					"Device: " + Build.MODEL + "\n\n" + 
					(printer == null ? "" : printerString);
			String chooserTitle = activity.getResources().getString(R.string.label_choose_email_app);

	        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

	        activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	            
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.report(e);
		}
	}
	
	/**
	 * Writes the checkbox state, not a constant, under the given key and commits synchronously. It
	 * needs prefs and dontAskCheckBox, which only onCreateDialog sets.
	 */
	private void savePreference(String pref) {
		SharedPreferences.Editor ed;
		ed = prefs.edit();
		ed.putBoolean(pref, dontAskCheckBox.isChecked());
		ed.commit();
	}
	
}
