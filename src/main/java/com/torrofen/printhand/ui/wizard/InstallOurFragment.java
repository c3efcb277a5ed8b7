/*
 * Step that fills its text with the website_download string. On Next it rewinds the wizard to a
 * fresh connection step set to WIFI and then opens the wifi step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.happy2print.premium.R;

public class InstallOurFragment extends WizardStepFragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);
    
    TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
    wizardText.setText(getString(R.string.wizard_text_install_our, getString(R.string.website_download)));
    
    stepText.setText("#4.6");
    
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The inclusive pop (flag 1) drops the connection entry and all later steps, so the
        // connection step is re-created rather than stacked twice.
        getFragmentManager().popBackStack("connection", 1);
        wizard.showStepWithValue("connection", "WIFI");
        wizard.showStep("wifi");
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
      }
    });
    
    return rootView;
  }

}
