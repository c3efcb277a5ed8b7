/*
 * Lets the user pick a Google account for cloud printing, or add one. onCreateView finds the
 * views, and onActivityCreated binds the wizard, the preferences and the Play services state and
 * wires the buttons. onResume rebuilds the account rows each time the step becomes visible. A
 * tapped row saves its account name and a completed authorization saves a refresh token; both then
 * open the google_cloud step. What the add button does depends on cloudEnabled, which onResume
 * re-checks.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

import java.util.List;

public class GoogleCloudAccountFragment extends WizardStepFragment {
  
  private SharedPreferences prefs;

  private View addAccountButton;
  private ViewGroup accountsPanel;
  /**
   * Result of the Play services check; it also decides whether the account list is visible and
   * which add-account path runs.
   */
  private boolean cloudEnabled;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);
    
    stepText.setText("#2.5.1");
    
    accountsPanel = (ViewGroup) rootView.findViewById(R.id.accounts_panel);
    addAccountButton = rootView.findViewById(R.id.add_account_button);
    
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    wizard = (ActivityWizard) getActivity();
    prefs = PreferenceManager.getDefaultSharedPreferences(wizard);
    cloudEnabled = DeviceUtils.checkPlayServices(wizard, "cloud", true);
    
    // Without Play services the panel stays hidden, so authorization through the add button is the
    // only way forward.
    accountsPanel.setVisibility(cloudEnabled ? View.VISIBLE : View.GONE);
    addAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          if (cloudEnabled) {
            // With Play services, the system add-account screen opens through a chooser; the list
            // is rebuilt by onResume when the user returns.
            Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
            wizard.startActivity(Intent.createChooser(intent, getResources().getString(R.string.error_open_add_account)));
          } else {
            // Otherwise authorization is requested for the cloud print scope, and its result comes
            // back through onActivityResult.
            CloudAuthUtils.requestAuthorization(GoogleCloudAccountFragment.this, "https://www.googleapis.com/auth/cloudprint");
          }
          
        } catch (Exception e) {
          // Failures are logged and reported, but nothing is shown to the user and the step stays
          // as it was.
          e.printStackTrace();
          CrashReporter.report(e);
        }
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
      }
    });
  }

  @Override
public void onResume() {
	super.onResume();
	//fire onActivityCreated() again in case google play services status changed
	if (this.cloudEnabled != DeviceUtils.checkPlayServices(wizard, "cloud", false))
	{
		this.onActivityCreated(null);
	}
	loadAccounts();
}
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Progress is shown only when handleAuthResult returns true and hidden on every result. The
    // callback acts only on non-null authData and stores the second element of the pair.
    if (CloudAuthUtils.handleAuthResult(requestCode, data, wizard, new CloudAuthUtils.AuthCallback() {
			@Override
			public void onAuthResult(Pair<String, String> authData) {
				wizard.dismissProgress();
				if (authData != null) {
					String token = authData.second;

		        	SharedPreferences.Editor edit = prefs.edit();
					edit.putString("cloudprint_refresh_token", token);
					edit.apply();
					wizard.showStep("google_cloud");
				}
			}
        })) {
    	    wizard.showProcessing();
        }
  }
  
  /**
   * Clears the panel before inflating, so repeated onResume calls never stack duplicate rows; an
   * empty account list leaves the panel empty. Each row shows one account name and shares one
   * click listener.
   */
  private void loadAccounts() {
    List<String> accounts = PrintHand.getGoogleAccounts();
    accountsPanel.removeAllViews();

    LayoutInflater inflater = wizard.getLayoutInflater();
    for (String account : accounts) {
      LinearLayout view = (LinearLayout) inflater.inflate(R.layout.row_account, accountsPanel, false);
      view.setBackgroundResource(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg);
      
      TextView text = (TextView) view.findViewById(R.id.item_text);
      text.setText(account);
      
      view.setOnClickListener(accountClickListener);
      
      accountsPanel.addView(view);
    }
  }
  
  /**
   * Shared by every account row. The account is read back from the row's item_text, so the
   * displayed string is exactly what gets stored. It relies on prefs, which onActivityCreated
   * assigns before onResume creates any row.
   */
  View.OnClickListener accountClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ViewGroup row = (ViewGroup) v;
      TextView text = (TextView) row.findViewById(R.id.item_text);
      String account = text.getText().toString();
      
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString("GoogleCloudAccount", account);
      // commit writes synchronously, so the account is saved before the next step is shown.
      edit.commit();

      wizard.showStep("google_cloud");
    }
  };

}
