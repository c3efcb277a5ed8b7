/*
 * Wizard step for when no business printer is listed. Next reads two radio buttons: one goes back
 * to the business step, the other restarts the wizard at the connection step. With neither
 * checked, Next only asks the user to choose.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.happy2print.premium.R;

public class BusinessNoPrinterFragment extends WizardStepFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);

        stepText.setText("#3.7");

        final RadioButton checkBusiness = (RadioButton) rootView.findViewById(R.id.check_business);
        final RadioButton anotherPrinting = (RadioButton) rootView.findViewById(R.id.another_printing);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are tested in order, and with neither checked only a toast appears.
                // For the second option, popBackStack flag 1 is
                // FragmentManager.POP_BACK_STACK_INCLUSIVE, so the connection entry and all
                // entries above it are dropped before showStep requests that step again.
                if (checkBusiness.isChecked()) {
                    goBack();
                } else if (anotherPrinting.isChecked()) {
                    // return to the connection step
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
