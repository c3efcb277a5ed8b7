/*
 * Shows a test page preview for the current printer. onCreate creates a TestPreview, applies the
 * margin preset from the settings and installs it. The fillInfo override builds an ordered table
 * of the printer, its paper and each of its options, gives it to the preview, and then calls the
 * base fillInfo.
 */
package com.torrofen.printhand.ui;

import com.happy2print.premium.R;

import preview.TestPreview;

import common.PreviewActivity;

import utils.PrinterUtils;

import android.content.Context;
import android.os.Bundle;

import com.torrofen.printhand.PrintHand;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.Printer2;

public class ActivityPreviewTest extends PreviewActivity {

    /**
     * This is null until onCreate, and fillInfo skips building the table while it is null.
     */
    private TestPreview previewHandler = null;

    public ActivityPreviewTest() {
        super("test", "DEFAULT");
    }

    public static void launch(Context context, String historyItemId) {
        context.startActivity(createIntent(context, ActivityPreviewTest.class, historyItemId));
    }

    @Override
    public void fillInfo() {
        Printer2 printerItem = PrintHand.printersManager.getCurrentPrinter();
        if(printerItem!=null && previewHandler!=null) {
            // LinkedHashMap keeps the rows in insertion order. A repeated label replaces the
            // earlier value but keeps its first position, so an option titled like the paper label
            // overwrites that row's value.
            Map<String, Object> info = new LinkedHashMap<>();
            
            String printerLabelText = PrinterUtils.getPrinterLabel(this, printerItem);
            String printerValueText = PrinterUtils.getPrinterValue(this, printerItem);
            info.put(printerLabelText, printerValueText);
            
            Option paper = PrinterUtils.getPaperOption(printerItem);
            // Every row after the printer row depends on a paper option. A printer without one
            // shows only its label and value.
            if(paper!=null) {
                // The current printer is the default one; its paper is shown once its options are loaded.
                info.put(getString(R.string.label_default_printer), paper.getValue().getLabel());
                // The paper row is added only when more than one paper value exists. It shows the
                // same label as the default-printer row.
                if(paper.getValuesList().size() > 1) {
                    info.put(getString(R.string.parameter_paper), paper.getValue().getLabel());
                }

                List<Option> capabilities = printerItem.getOptions();
                if(capabilities!=null) {
                    for(Option capability: capabilities) {

                        String labelText = PrinterUtils.getOptionTitle(this, capability);
                        String valueText = PrinterUtils.getValueTitle(this, capability.getValue());

                        info.put(labelText, valueText);
                    }
                }
            }
            previewHandler.setInfo(info);
        }
        // The base fillInfo runs whether or not the table was set.
        super.fillInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon = R.drawable.icon_files;
        title = getString(R.string.label_preview);
        previewHandler = new TestPreview(getApplication(), getPrintContext());

        // apply the margin preset from the settings
        String marginPreset = ((PrintHand)(getApplication())).getSettings().getMarginPreset();
        // default falls through to "0", so any unknown value gives margin_zero. For example "1_3"
        // gives margin_third and "2" gives margin_zero. A null preset makes the String switch
        // throw NullPointerException.
        switch (marginPreset) {
            default:
            case "0":
                previewHandler.getOptions().setMarginPreset("margin_zero");
                break;
            case "1_4":
                previewHandler.getOptions().setMarginPreset("margin_quarter");
                break;
            case "1_3":
                previewHandler.getOptions().setMarginPreset("margin_third");
                break;
            case "1_2":
                previewHandler.getOptions().setMarginPreset("margin_half");
                break;
        }

        setPreview(previewHandler);
    }

}
