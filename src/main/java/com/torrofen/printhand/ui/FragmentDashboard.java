/*
 * Builds the dashboard of print-source buttons and routes a tap on one to a details pane or to a
 * separate activity. onCreateView inflates the layout into the static dashboardView, which the
 * static updatePurchaseHolder also uses, then loadMenu keeps only the sources SourceAvailability
 * allows and reads each one's order and enabled flag from the printhand_menu table.
 * onActivityCreated sets the purchase or banner area, restores the selected type and, in a
 * two-pane layout, opens it or the splash page. onResume and onConfigurationChanged rebuild the
 * menu, and openType carries every selection.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.SourceAvailability;
import com.torrofen.printhand.ui.dialog.PaymentUpgradeDialog;
import com.torrofen.printhand.ui.dialog.TryAgainDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DatabaseHelper;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentDashboard extends Fragment {

	BaseActivity activity;
	boolean isTablet;
	Button purchaseButton;
	/**
	 * Key of the selected source; "splash" means the placeholder page in the details pane, and the
	 * value is saved under "curType".
	 */
	String currentType;
	ArrayList<DashboardButton> menuItems;
	/**
	 * Static so updatePurchaseHolder can reach it without an instance; it is null between
	 * onDestroyView and the next onCreateView.
	 */
	static ViewGroup dashboardView;
	/**
	 * True only when a visible R.id.details view exists, i.e. a two-pane layout; openType then
	 * swaps fragments instead of starting ActivityDetails.
	 */
	boolean hasDetails;
	/**
	 * Counts every available source in loadMenu order, whether enabled or not, so it gives the
	 * slot where a new source is inserted.
	 */
	int menuPosition;
	/**
	 * Open only for the length of loadMenu; addMenuItem must not run outside it.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		dashboardView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, null);
		activity = (BaseActivity) getActivity();
		isTablet = DeviceUtils.isLargeScreen(activity);
		
		dbHelper = new DatabaseHelper(activity);
		// Must follow the inflate and the helper creation, because loadMenu queries the database
		// and fills btn_holder in dashboardView.
		loadMenu();
		
		purchaseButton = (Button)dashboardView.findViewById(R.id.button_purchase);
		purchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// equals is called on the vendor value, so it must be non-null; two vendor values
				// open a store link, partner builds get TryAgainDialog, and the rest get
				// PaymentUpgradeDialog.
				if (PrintHand.getVendor().equals("blackberry")) {
					final String APP_WORLD_STORE_ID = "appworld://content/YOUR_APP_ID";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(APP_WORLD_STORE_ID));
					startActivity(intent);
				} else if (PrintHand.getVendor().equals("samsungapps")) {
					final String APP_SAMSUNG_STORE_ID = "samsungapps://ProductDetail/YOUR_APP_ID";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(APP_SAMSUNG_STORE_ID));
					startActivity(intent);
				} else if (VendorChecks.isPartnerBuild()) {
					new TryAgainDialog().show(getFragmentManager(), TryAgainDialog.fragmentTag);
				} else {
					new PaymentUpgradeDialog(activity).show(getFragmentManager(), "DialogFragmentPayment");
				}
			}

		});
		
		return dashboardView;
	}

	@Override
	public void onDestroyView() {
		View root = getView();
		// The static view is cleared only while it still belongs to this fragment's own view tree,
		// so one set by another instance is kept.
		if (dashboardView != null && (dashboardView == root || dashboardView.getParent() == root)) {
			dashboardView = null;
		}
		super.onDestroyView();
	}

	/**
	 * Static entry point. It needs a dashboard view that has not been destroyed. Any exception,
	 * including a null dashboardView, is reported instead of thrown.
	 */
	public static void updatePurchaseHolder() {
		// With the banner on and a premium user nothing changes; every other case shows the holder
		// exactly when the user is not premium.
		try {
			if (PrintHand.showBanner) {
				if (PrintHand.isPremium()) {
				} else {
					dashboardView.findViewById(R.id.purchase_holder).setVisibility(PrintHand.isPremium() ? View.GONE : View.VISIBLE);
				}
			} else {
				dashboardView.findViewById(R.id.purchase_holder).setVisibility(PrintHand.isPremium() ? View.GONE : View.VISIBLE);
			}
		} catch (Exception ex) {
			CrashReporter.report(ex);
		}
	}
	
	/**
	 * Returns true only when the banner is shown, and the caller then skips its own
	 * purchase-holder logic. The banner views are looked up by name at run time, and their
	 * visibility is the only change made to the holder. The text has each registered sign wrapped
	 * in superscript and each newline turned into a line break before Html.fromHtml, so "A®\nB"
	 * becomes "A<sup><small>®</small></sup><br>B".
	 */
	private boolean setupBanner() {
		if (PrintHand.showBanner) {
			final int resId = getResources().getIdentifier("banner_holder", "id", activity.getPackageName());
			RelativeLayout bh = (RelativeLayout)dashboardView.findViewById(resId);
			bh.setVisibility(View.VISIBLE);
			TextView t = (TextView)bh.findViewById(getResources().getIdentifier("item_banner_text", "id", activity.getPackageName()));
			t.setText(Html.fromHtml(t.getText().toString().replace("\u00AE", "<sup><small>\u00AE</small></sup>").replace("\n", "<br>")));
			dashboardView.invalidate();
			dashboardView.findViewById(R.id.purchase_holder).setVisibility(PrintHand.showBanner ? View.GONE : View.VISIBLE);
			bh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ActivityDoMore.class);
					activity.startActivity(intent);
				}
			});
			return true;
		} else if (PrintHand.checkActivation){
			dashboardView.findViewById(R.id.purchase_holder).setVisibility(PrintHand.isPremium() ? View.GONE : View.VISIBLE);
		}
		return false;
	}
	
	/**
	 * Starts the counter at -1, so the first available source gets slot 0, and runs all
	 * addMenuItem calls against one writable database. It then sorts the buttons by
	 * DashboardButton's own ordering and refills btn_holder.
	 */
	private void loadMenu() {
		menuItems = ListFactory.newArrayList();
		
		menuPosition = -1;
		database = dbHelper.getWritableDatabase();
		
		if (SourceAvailability.canUseScan()) {
			addMenuItem("scan", R.drawable.icon_scan, R.string.btn_scan);
		}
		if (SourceAvailability.canUseFiles()) {
			addMenuItem("files", R.drawable.icon_files, R.string.btn_files);
		}
		if (SourceAvailability.canUseImages()) {
			addMenuItem("gallery", R.drawable.icon_gallery, PrintUtils.sourceTitleIds.get("gallery"));
		}
		if (SourceAvailability.canUseWeb()) {
			addMenuItem("web_pages", R.drawable.icon_web_pages, R.string.btn_web_pages);
		}
		if (SourceAvailability.canUseDrive(activity)) {
			addMenuItem("google_docs", R.drawable.icon_google_drive, R.string.btn_google_drive);
		}
		if (SourceAvailability.canUseMessages()) {
			addMenuItem("messages", R.drawable.icon_messages, R.string.btn_messages);
		}
		if (SourceAvailability.canUseGmail(activity)) {
			addMenuItem("gmail", R.drawable.icon_emails, R.string.btn_gmail);
		}
		if (SourceAvailability.canUseMail()) {
			addMenuItem("emails", R.drawable.icon_all_emails, R.string.btn_emails);
		}
		if (SourceAvailability.canUseContacts()) {
			addMenuItem("contacts", R.drawable.icon_contacts, R.string.btn_contacts);
		}
		if (SourceAvailability.canUseCalendar(activity)) {
			addMenuItem("calendar", R.drawable.icon_calendar, R.string.btn_calendar);
		}
		if (SourceAvailability.canUseCallLog()) {
			addMenuItem("call_log", R.drawable.icon_call_log, R.string.btn_call_log);
		}
		if (SourceAvailability.hasLastPrinted()) {
			addMenuItem("last_printed", R.drawable.icon_last_printed, R.string.btn_last_printed);
		}
		if (SourceAvailability.canUseFacebook()) {
			addMenuItem("facebook", R.drawable.icon_facebook, R.string.btn_facebook);
		}
		if (SourceAvailability.canUseBox()) {
			addMenuItem("box", R.drawable.icon_box, R.string.btn_box);
		}
		if (SourceAvailability.canUseDropbox()) {
			addMenuItem("dropbox", R.drawable.icon_dropbox, R.string.btn_dropbox);
		}
		if (SourceAvailability.canUseOneDrive()) {
			addMenuItem("skydrive", R.drawable.icon_skydrive, R.string.btn_skydrive);
		}
		if (SourceAvailability.canUseEvernote()) {
			addMenuItem("evernote", R.drawable.icon_evernote, R.string.btn_evernote);
		}
		if (SourceAvailability.canUseAdobe()) {
			addMenuItem("adobe", R.drawable.icon_creative, R.string.btn_adobe);
		}
		if (SourceAvailability.canUseSugarSync()) {
			addMenuItem("sugarsync", R.drawable.icon_sugarsync, R.string.btn_sugarsync);
		}

		// All addMenuItem calls have finished here; the handle is closed until the next loadMenu.
		if (database != null) {
			database.close();
		}
		
		Collections.sort(menuItems);
		ViewGroup buttonsFrame = (ViewGroup) dashboardView.findViewById(R.id.btn_holder);
		// Clearing first keeps repeated reloads from adding the same buttons twice.
		buttonsFrame.removeAllViews();
		for (View v : menuItems) {
			v.setOnClickListener(itemClickListener);
			buttonsFrame.addView(v);
		}
	}
	
	/**
	 * A source with no row is inserted as enabled at the current slot. Example: counter 3 with
	 * stored positions 0..4 moves the rows at 3 and 4 to 4 and 5 and puts the new row at 3. A
	 * stored row keeps its own position if enabled and gets no button if disabled. Columns 1 and 2
	 * are read by index, so they depend on the table's column order.
	 */
	private void addMenuItem(String type, int icn, int lblId) {
		menuPosition++;
		int pos = menuPosition;

		boolean enabled = false;
		Cursor c = database.query("printhand_menu", null, "id=?", new String[] { type }, null, null, null, null);
		if (!c.moveToFirst()) {
			// New source: insert it at this position and shift the following entries down
			database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= " + pos + ";");
			ContentValues cv = new ContentValues();
			cv.put("id", type);
			cv.put("position", pos);
			cv.put("enabled", true);
			database.insert("printhand_menu", null, cv);
			enabled = true;
		} else {
			// Only a stored value of exactly 1 counts as enabled.
			enabled = (c.getInt(2) == 1 ? true : false);
			if (enabled) {
				pos = c.getInt(1);
			}
		}

		if (enabled) {
			DashboardButton button = new DashboardButton(getActivity(), icn, getResources().getString(lblId), null, pos);
			button.setTag(type);
			// On phones each button gets weight 1 and fills its cell, so the buttons share the
			// space equally.
			if (!isTablet) {
				button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
			}
			menuItems.add(button);
		}
		// Closed on both branches, after the row values have been read.
		c.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadMenu();
		if (isTablet) {
			if (currentType != null && !"splash".equals(currentType)) {
				DashboardButton button = (DashboardButton)dashboardView.findViewWithTag(currentType);
				if (button != null) {
					button.setChecked(true);
					for (DashboardButton b : menuItems) {
						if (button != b) {
							b.setChecked(false);
						}
					}
				} else {
					currentType = "splash";
				}
			}
			if ("splash".equals(currentType)) {
				SourceFragment fr = (SourceFragment) getFragmentManager().findFragmentById(R.id.details);
				fr = SourceFragment.newInstance("splash", isTablet);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, fr);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Each button's tag is its source type, set in addMenuItem.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openType((String) v.getTag());
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		boolean isPremium = PrintHand.isPremium();
		
		if (VendorChecks.isOemBuild() || VendorChecks.isPartnerBuild()) {
			dashboardView.findViewById(R.id.purchase_holder).setVisibility(View.GONE);
		} else if (!setupBanner()) {
			if (PrintHand.getVendor().equals("blackberry") || PrintHand.getVendor().equals("samsungapps")) {
				purchaseButton.setText(R.string.button_upgrade);
			}
			dashboardView.findViewById(R.id.purchase_holder).setVisibility(isPremium ? View.GONE : View.VISIBLE);
		}
		if(isPremium){
			activity.getMenuHelper().refreshActionBar();	
		}
		final View f = getActivity().findViewById(R.id.details);
	    hasDetails = f != null && f.getVisibility() == View.VISIBLE;
		
	    if (savedInstanceState != null) {
	    	currentType = savedInstanceState.getString("curType");
		}
	    
	    if ("scan".equals(currentType) || "facebook".equals(currentType)) {
	    	currentType = null;
		}
	    
	    if (hasDetails) {
	        if (currentType == null) {
	        	currentType = "splash";
	        }
	        openType(currentType);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// "facebook" is never saved, so a restore returns to the default selection.
		if (!"facebook".equals(currentType)) {
			outState.putString("curType", currentType);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reloads when the flag is set or a menu-settings update is pending; only the flag is
		// reset here.
		if (PrintHand.menuChanged || (PrintHand.menuSettings != null && PrintHand.menuSettings.getUpdate() != null)) {
			loadMenu();
			PrintHand.menuChanged = false;
		}
	}

	/**
	 * type must be non-null, because equals is called on it first. "facebook" and "scan" remove
	 * any details fragment after refreshing it and start their own activity with the type and
	 * isTablet. In two-pane mode the type is recorded on the activity, its button alone is
	 * checked, and a type with no button falls back to splash. Single-pane mode starts
	 * ActivityDetails.
	 */
	void openType(String type) {
		currentType = type;
		
		if (!type.equals("splash")) {
			com.flurry.android.FlurryAgent.logEvent("Source open " + PrintUtils.sourceLabels.get(type));
		}
		
		if (currentType != null && currentType.equals("facebook")) {
			Fragment fr = getFragmentManager().findFragmentById(R.id.details);
			if (fr != null) {
				((SourceFragment)fr).refresh();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(fr);
				ft.commit();
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityFacebook.class);
			intent.putExtra("type", currentType);
			intent.putExtra("isTablet", isTablet);
			startActivity(intent);
		} else if (currentType != null && currentType.equals("scan")) {
			Fragment fr = getFragmentManager().findFragmentById(R.id.details);
			if (fr != null) {
				((SourceFragment)fr).refresh();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(fr);
				ft.commit();
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityScan.class);
			intent.putExtra("type", currentType);
			intent.putExtra("isTablet", isTablet);
			startActivity(intent);
		} else if (hasDetails) {
			activity.selectedType = currentType;
			
			if (currentType != null && !"splash".equals(currentType)) {
				DashboardButton button = (DashboardButton)dashboardView.findViewWithTag(currentType);
				if (button != null) {
					button.setChecked(true);
					for (DashboardButton b : menuItems) {
						if (button != b) {
							b.setChecked(false);
						}
					}
				} else {
					currentType = "splash";
				}
			}
			
	        Fragment fr = getFragmentManager().findFragmentById(R.id.details);
	        // The details fragment is replaced only when its type differs, so tapping the open
	        // source again keeps the current fragment.
	        if (fr == null || !currentType.equals(((SourceFragment)fr).getType())) {
	        	if (fr != null) {
	        		((SourceFragment)fr).refresh();
				}
	            fr = SourceFragment.newInstance(currentType, isTablet);
	            FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.replace(R.id.details, fr);
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            // A failed commit is reported and logged, not thrown.
	            try {
		            ft.commit();
				} catch (Exception ex) {
					CrashReporter.report(ex);
					ex.printStackTrace();
				}
	        }
	    } else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityDetails.class);
			intent.putExtra("type", currentType);
			startActivity(intent);
	    }
	}

}
