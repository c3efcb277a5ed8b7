/*
 * A dashboard of printer connection types. onActivityCreated treats the layout as two-pane when a
 * visible details frame exists, builds the buttons with populateButtons from PrinterAvailability
 * and VendorChecks, then restores or picks currentType and calls selectType. selectType checks the
 * matching button; in two-pane mode it swaps a PrinterDetailsFragment into R.id.details, and in
 * single-pane mode it starts ActivityPrinterDetails for a result. A result code of 1 from that
 * activity or from the wizard finishes the host activity. currentType is saved under "curType" so
 * it survives recreation.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.PrinterAvailability;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class FragmentPrinterDashboard extends Fragment {
	
	ViewGroup container;
	String currentType;
	Button wizardButton;
	boolean twoPane;
	ArrayList<DashboardButton> buttons;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
		// The view is inflated without attaching it, and the next line forces MATCH_PARENT in both
		// directions.
		container = (ViewGroup) inflater.inflate(R.layout.fragment_printer_dashboard, parentContainer, false);
		
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		wizardButton = (Button) container.findViewById(R.id.button_wizard);
		wizardButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityWizard.class);
				// The request code is 0, but onActivityResult only looks at the result code.
				startActivityForResult(intent, 0);
			}
		});
		return container;
	}
	
	/**
	 * This needs the container from onCreateView. addButton empties each holder before filling it,
	 * so calling this again after a configuration change replaces buttons instead of duplicating
	 * them.
	 */
	private void populateButtons() {
		buttons = ListFactory.newArrayList();
		
		// The recent button appears when there is a current printer or at least one recent
		// printer. Its caption is the only one here that is shown as well as hidden.
		if ((PrintHand.printersManager.getCurrentPrinter() != null) || (PrintHand.printersManager.getRecentPrinters().size() > 0)) {
			addButton("recent", R.id.print_btn_recent_holder, R.drawable.icon_printer2, R.string.prnt_recent);
			
			container.findViewById(R.id.print_recent_caption).setVisibility(View.VISIBLE);
		} else {
			container.findViewById(R.id.print_recent_caption).setVisibility(View.GONE);
		}
		
		if (PrinterAvailability.canUseWifi()) addButton("wifi", R.id.print_btn_wifi_holder, R.drawable.icon_wifi, R.string.prnt_wifi);
		if (PrinterAvailability.canUseScan()) addButton("scanwifi", R.id.print_btn_scanwifi_holder, R.drawable.icon_printer2_scan, R.string.scan_wifi);
		if (PrinterAvailability.canUseBluetooth()) addButton("bluetooth", R.id.print_btn_bluetooth_holder, R.drawable.icon_bluetooth, R.string.prnt_bluetooth);
		if (PrinterAvailability.canUseWifiDirect()) addButton("wifidirect", R.id.print_btn_wifidirect_holder, R.drawable.icon_wifi_direct, R.string.prnt_wifidirect);
		if (PrinterAvailability.canUseUsb()) addButton("usb", R.id.print_btn_usb_holder, R.drawable.icon_usb, R.string.prnt_usb);
		if (PrinterAvailability.canUseSmb()) addButton("smb", R.id.print_btn_smb_holder, R.drawable.icon_smb, R.string.prnt_smb);
		// The PDF button is not added to buttons, so it gets neither the shared listener nor any
		// checked state. It selects the PDF printer and closes the activity.
		if (PrinterAvailability.isUnavailable()) {
			ViewGroup printPdfContainer = (ViewGroup) container.findViewById(R.id.print_btn_print_pdf_holder);
			printPdfContainer.removeAllViews();
			DashboardButton printPdf = new DashboardButton(getActivity(), R.drawable.icon_pdf, getResources().getString(R.string.prnt_pdf), "printer_dashboard");
			printPdf.setTag("print_pdf");
			printPdfContainer.addView(printPdf);
			printPdf.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					PrintHand.printersManager.selectPdfPrinter();
					getActivity().finish();
				}
			});
		}
		
		// The spot holder is made visible before it is filled, and the same happens in the custom
		// dashboard branch below.
		if (PrinterAvailability.isRestricted()) {
			container.findViewById(R.id.print_btn_spot_holder).setVisibility(View.VISIBLE);
			addButton("spot", R.id.print_btn_spot_holder, R.drawable.icon_printer2_nearby, R.string.prnt_spot);
		}		
		if (PrinterAvailability.canUseCloudPrint(getContext())) addButton("cloud", R.id.print_btn_cloud_holder, R.drawable.icon_cloud, R.string.prnt_cloud);
		if (PrinterAvailability.canUseBusiness()) addButton("business", R.id.print_btn_business_holder, R.drawable.icon_business, R.string.prnt_business);
		
		// The nearby caption is hidden when none of the six local connection types is available.
		// The remote caption is hidden when neither cloud nor business is available.
		if (!PrinterAvailability.canUseWifi() && !PrinterAvailability.canUseScan() && !PrinterAvailability.canUseBluetooth() && !PrinterAvailability.canUseWifiDirect() && !PrinterAvailability.canUseUsb() && !PrinterAvailability.canUseSmb()) {
			container.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
		}
		if (!PrinterAvailability.canUseCloudPrint(getContext()) && !PrinterAvailability.canUseBusiness()) {
			container.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
		}
		
		// These checks can hide captions even when their buttons exist. No code here makes either
		// caption visible again, so once hidden it stays hidden on later rebuilds.
		if (!PrinterAvailability.canUseNonSandbox()) {
			container.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
		}
		
		if (!PrinterAvailability.canUseAnyPrinter()) {
			container.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
		}
		
		if (!PrinterAvailability.canUseBasic()) {
			container.findViewById(R.id.wizard_layout).setVisibility(View.GONE);
		}
		
		// The custom dashboard hides both captions and refills the business holder with the
		// prnt_remote label. It also refills the spot holder, replacing any buttons added above.
		if (VendorChecks.isCustomDashboard()){
			container.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
			container.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
			addButton("business", R.id.print_btn_business_holder, R.drawable.icon_business, R.string.prnt_remote);
			container.findViewById(R.id.print_btn_spot_holder).setVisibility(View.VISIBLE);
			addButton("spot", R.id.print_btn_spot_holder, R.drawable.icon_printer2_nearby, R.string.prnt_spot);
		}
		
		OnClickListener ocl = new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectType((String)view.getTag());
			}
			
		};
			
		// Every listed button shares one listener, which passes the button's tag to selectType as
		// the type.
		for (View v : buttons) {
		    v.setOnClickListener(ocl);			
		}
		
		// The wizard icon goes to the left of the text in landscape and above it otherwise; this
		// is only adjusted in two-pane mode.
		if (twoPane) {
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (landscape) {
				wizardButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wizard, 0, 0, 0);
				wizardButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				wizardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_wizard, 0, 0);
				wizardButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}
		}
	}	

	private void addButton(String type, int layoutId, int iconId, int labelId){
		ViewGroup layout = (ViewGroup) container.findViewById(layoutId);
		layout.removeAllViews();
		DashboardButton button = new DashboardButton(getActivity(), iconId, getResources().getString(labelId), "printer_dashboard");
		button.setTag(type);
		layout.addView(button);
		buttons.add(button);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only two-pane mode rebuilds on a configuration change; single-pane mode keeps its
		// existing buttons.
		if (twoPane) {
			populateButtons();
			
			// The rebuilt buttons are new objects, so the checked state is reapplied from
			// currentType. "splash" has no button.
			if (currentType != null && !"splash".equals(currentType)) {
	        	DashboardButton btn = (DashboardButton) container.findViewWithTag(currentType);
	        	if (btn != null) btn.setChecked(true);
	        	for (DashboardButton b: buttons) {
	        		if (btn != b) {
	        			b.setChecked(false);
	        		}
	        	}
	        }
			
			// The splash details are replaced with no transition animation.
			if ("splash".equals(currentType)) {
				PrinterDetailsFragment prev = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);					
				PrinterDetailsFragment details = PrinterDetailsFragment.newInstance2("splash", false);
		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.replace(R.id.details, details);
		        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);				
		        transaction.commitAllowingStateLoss();			
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View detailsFrame = getActivity().findViewById(R.id.details);
		twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		
		// This preselects "spot", but a saved "curType" read below overwrites it, even when the
		// saved value is null.
		if (VendorChecks.isTeamPrinter()){
			currentType = "spot";
		}
		
		populateButtons();
		
		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}
		
		if (twoPane) {
			// With no current printer and no recent printers, the default is "splash". Otherwise
			// the recent button was added first, so buttons.get(0) yields "recent".
			if (null == currentType) {
				currentType = (PrintHand.printersManager.getCurrentPrinter() == null) && (PrintHand.printersManager.getRecentPrinters().size() <= 0)? "splash" :
					(String) buttons.get(0).getTag();
			}
			selectType(currentType);
		}

		// In single-pane mode this is the only selectType call, so ActivityPrinterDetails starts
		// right away.
		if (VendorChecks.isTeamPrinter()){
			selectType(currentType);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putString("curType", currentType);
	}

	void selectType(String param) {
		currentType = param;
		
		if (twoPane) {
			
	        // "splash" has no button, so the checked states stay as they are.
	        if (currentType != null && !"splash".equals(currentType)) {
	        	DashboardButton btn = (DashboardButton) container.findViewWithTag(currentType);
	        	if (btn != null){
		        	btn.setChecked(true);
		        	for (DashboardButton b: buttons) {
		        		if (btn != b) {
		        			b.setChecked(false);
		        		}
		        	}
	        	}
	        }
			
	        PrinterDetailsFragment prev = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);					
			// A new fragment is committed when the frame is empty or holds a different type; for
			// example, "wifi" showing with "usb" selected. If either type is null, the existing
			// fragment stays.
			if (prev == null || (prev != null && currentType != null && 
					prev.getType() != null &&
					!prev.getType().equals(currentType))) {
		        PrinterDetailsFragment details = PrinterDetailsFragment.newInstance2(currentType, false);
		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.replace(R.id.details, details);
		        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);				
		        // commitAllowingStateLoss avoids the exception that a plain commit throws after
		        // the state has been saved.
		        transaction.commitAllowingStateLoss();
			}
		} else {		
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityPrinterDetails.class);
			intent.putExtra("type", currentType);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 matters; the request code is ignored.
		if (resultCode == 1) {
			getActivity().finish();
		}
	}
}
