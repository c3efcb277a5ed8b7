/*
 * Step where the user reports how the test page printed and picks what comes next: finish,
 * install_our, a new driver choice, or the cloud account step. Options are hidden according to the
 * step value, the current printer's type and the vendor. Next routes on whichever radio button is
 * checked and shows a toast when none is.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

public class PrintResultFragment extends WizardStepFragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);
    
    stepText.setText("#4.4");
    
    final RadioButton goodPage = (RadioButton) rootView.findViewById(R.id.good_page);
    final RadioButton installOur = (RadioButton) rootView.findViewById(R.id.install_our);
    final RadioButton driverManually = (RadioButton) rootView.findViewById(R.id.driver_manually);
    final RadioButton googleCloud = (RadioButton) rootView.findViewById(R.id.google_cloud);
    
    // A step value of NO_DRIVER_SELECTION removes the manual-driver option.
    if ("NO_DRIVER_SELECTION".equals(getValue())) {
      driverManually.setVisibility(View.GONE);
    }
    // The null check comes first so getType is never called on a missing printer. Type 2
    // relabels the cloud option and hides install_our; any other type bolds install_our's "[b]"
    // text.
    if(PrintHand.printersManager.getCurrentPrinter() != null && PrintHand.printersManager.getCurrentPrinter().getType() == 2) {
      googleCloud.setText(getResources().getString(R.string.radiobutton_check_google_cloud));
      installOur.setVisibility(View.GONE);
    } else {
      emboldenText(installOur);
    }
    
    // This check runs after the printer-type check, so for this vendor both options stay hidden
    // whatever the printer type.
    if (PrintHand.getVendor().equals("denovix")) {
      installOur.setVisibility(View.GONE);
      googleCloud.setVisibility(View.GONE);
    }
    
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (goodPage.isChecked()) {
          wizard.showStep("finish");
        } else if (installOur.isChecked()) {
          wizard.showStep("install_our");
        } else if (driverManually.isChecked()) {
          // The inclusive pop removes test_print too, leaving the step recorded before it on top;
          // no new step is shown here.
          getFragmentManager().popBackStack("test_print", 1);
        } else if (googleCloud.isChecked()) {
          // The connection step is rebuilt with the value GCLOUD, and then the account picker step
          // is shown.
          getFragmentManager().popBackStack("connection", 1);
          wizard.showStepWithValue("connection", "GCLOUD");
          wizard.showStep("google_cloud_acc");
        } else {
          Toast.makeText(wizard, R.string.toast_choose_print_results, Toast.LENGTH_SHORT).show();
        }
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

  /**
   * Bolds the parts that PrintUtils.applySpans marks with [b]; the SPANNABLE buffer type keeps the
   * spans on the button.
   */
  private void emboldenText(RadioButton button) {
    CharSequence text = PrintUtils.applySpans(button.getText(), "[b]", new StyleSpan(android.graphics.Typeface.BOLD));
    button.setText(text, TextView.BufferType.SPANNABLE);
  }
  
}
