/*
 * Step with two radio choices: Next with check_gcloud returns to the previous step, with
 * another_printing rewinds the wizard to a fresh connection step, and with neither checked shows a
 * toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.happy2print.premium.R;

public class GcloudNoPrinterFragment extends WizardStepFragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
    
    stepText.setText("#3.5");
    
    final RadioButton checkGcloud = (RadioButton) rootView.findViewById(R.id.check_gcloud);
    final RadioButton anotherPrinting = (RadioButton) rootView.findViewById(R.id.another_printing);
    
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (checkGcloud.isChecked()) {
          goBack();
        } else if (anotherPrinting.isChecked()) {
          // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named connection is
          // removed along with every step above it, and the connection step is then shown again
          // from scratch.
          getFragmentManager().popBackStack("connection", 1);
          wizard.showStep("connection");
        } else {
          Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    return rootView;
  }

}
