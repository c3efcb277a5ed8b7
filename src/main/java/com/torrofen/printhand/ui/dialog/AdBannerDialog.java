/*
 * A non-cancelable alert dialog with a status label, a progress bar and a banner area whose images
 * and promotional text are looked up from resources by name. setupBanners hides or shows those
 * parts, and updateBannerForPrinter picks the banner image and text from the current printer's
 * model. PrintHand.paperPromoEnabled and VendorChecks.isPartnerBuild() steer both methods, and in
 * each the partner-build step runs last, so it overrides what came before. showWelcomeLayout swaps
 * the whole body for a different layout.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

public class AdBannerDialog extends AlertDialog {
    /**
     * Inflated view used as the dialog body; showWelcomeLayout replaces it.
     */
    private View contentView;

    /**
     * Selects which of two image and text sets updateBannerForPrinter uses.
     */
    private boolean showAds = true;

    /**
     * Bound once in the constructor to views of the first inflated layout.
     */
    private TextView adLabel, adText;

    public AdBannerDialog(Context context) {
        super(context);

        contentView = getLayoutInflater().inflate(R.layout.dialog_with_ad, null);
        adLabel = (TextView) contentView.findViewById(R.id.ad_label);
        adText = (TextView) contentView.findViewById(R.id.ad_text);

        setIcon(R.drawable.ic_launcher2);
        setTitle(R.string.app_name);
        setView(contentView);
        // The back key does not cancel this dialog.
        setCancelable(false);
    }

    /**
     * Each false flag hides its part; a true flag leaves the layout's default visibility as it is,
     * so it does not re-show a part hidden earlier.
     */
    public void setupBanners(boolean showProgress, boolean showLabel, boolean showBanners) {
        if (!showProgress) {
            contentView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        if (!showLabel) {
            contentView.findViewById(R.id.ad_label).setVisibility(View.GONE);
        }
        if (!showBanners) {
            adText.setVisibility(View.GONE);
            contentView.findViewById(R.id.banner_layout).setVisibility(View.GONE);            
        }
        if (PrintHand.paperPromoEnabled) {
            // getIdentifier returns 0 when no drawable has that name, since the lookup happens at
            // run time, not at build time.
            int resId = getContext().getResources().getIdentifier("hammermill_made_in_usa", "drawable", getContext().getPackageName());
            Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
            ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
        }
        // Runs after the showBanners check, so a partner build shows adText and the banner layout
        // even when showBanners was false.
        if (VendorChecks.isPartnerBuild()) {
            adText.setVisibility(View.VISIBLE);
            int resId = contentView.getResources().getIdentifier("label_happy2print_dialog", "string", contentView.getContext().getPackageName());
            adText.setText(resId);
            adText.setPadding(10, 10, 10, 10);
            adText.setTypeface(adText.getTypeface(), Typeface.BOLD);
            contentView.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
        }
        
        // The label text is always set, but it stays hidden if showLabel was false.
        adLabel.setText(R.string.label_printer_added);
        adLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
    }

    /**
     * Reads the printer that printersManager holds at call time. The lower-cased model is tested
     * for "laser" before "ink", so a model containing both counts as laser, and a null printer or
     * a model with neither takes the last branch; e.g. "Model Ink 100" becomes "model ink 100" and
     * gets the inkjet image. getModel() must not return null.
     */
    public void updateBannerForPrinter() {
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        int resId;
        // With showAds and the promotion both on, the laser and fallback cases share one image and
        // ink gets another; otherwise laser, ink and the rest each get their own.
        if (showAds && PrintHand.paperPromoEnabled) {
            if (printer != null && printer.getModel().toLowerCase().contains("laser")) {
                resId = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
                Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
                ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
            } else if (printer != null && printer.getModel().toLowerCase().contains("ink")) {
                resId = getContext().getResources().getIdentifier("hammermill_premium_ream2", "drawable", getContext().getPackageName());             
                Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
                ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
            } else {
                resId = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
                Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
                ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
            }
        } else if (printer != null && printer.getModel().toLowerCase().contains("laser")) {
            resId = getContext().getResources().getIdentifier("hammermill_laser_print_ream", "drawable", getContext().getPackageName());
            Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
            ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
        } else if (printer != null && printer.getModel().toLowerCase().contains("ink")) {
            resId = getContext().getResources().getIdentifier("hammermill_inkjet_ream", "drawable", getContext().getPackageName());
            Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
            ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
        } else {
            resId = getContext().getResources().getIdentifier("hammermill_color_copy_ream", "drawable", getContext().getPackageName());
            Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
            ((ImageView) contentView.findViewById(R.id.banner_image)).setImageBitmap(bitmap);
        }
        // Ink models get one text and other models another, both at 22sp; without showAds a third
        // text is used at 24sp. Each "®" is wrapped in <sup> and parsed by Html.fromHtml, so the
        // mark renders raised.
        if (PrintHand.paperPromoEnabled) {
            int resId2;
            if (showAds) {     
                if (printer != null && printer.getModel().toLowerCase().contains("ink")) {
                    resId2 = contentView.getResources().getIdentifier("label_hammermill_progress_3", "string", getContext().getPackageName());
                    adText.setText(Html.fromHtml(contentView.getResources().getString(resId2).replace("®", "<sup>®</sup>")));                    
                } else {
                    resId2 = contentView.getResources().getIdentifier("label_hammermill_progress_2", "string", getContext().getPackageName());
                    adText.setText(Html.fromHtml(contentView.getResources().getString(resId2).replace("®", "<sup>®</sup>")));                    
                }                
                adText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            } else {
                resId2 = contentView.getResources().getIdentifier("label_hammermill_progress", "string", getContext().getPackageName());
                adText.setText(Html.fromHtml(contentView.getResources().getString(resId2).replace("®", "<sup>®</sup>")));
                adText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }
            int textColor = contentView.getContext().getResources().getColor(R.color.hammermill_blue);
            adText.setTextColor(textColor);
            adText.setPadding(10, 10, 10, 10);
            adText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        }
        // Partner builds hide the text set above and show the second banner image instead.
        if (VendorChecks.isPartnerBuild()) {
            adText.setVisibility(View.GONE);
            resId = getContext().getResources().getIdentifier("p2h_hp_logo", "drawable", getContext().getPackageName());
            Bitmap bitmap = ServiceLocator.getDispatcher().decodeResource(resId, getContext().getResources());
            ((ImageView) contentView.findViewById(R.id.banner_image_2)).setImageBitmap(bitmap);
            contentView.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
        }
    }

    public void showWelcomeLayout() {
        int layoutResId = getContext().getResources().getIdentifier(
                "dialog_hammermill_welcome", "layout", getContext().getPackageName());
        contentView = getLayoutInflater().inflate(layoutResId, null);
        
        setTitle(R.string.app_name_premium);
        
        int textResId = getContext().getResources().getIdentifier("text_up", "id", getContext().getPackageName());
        TextView text = (TextView) contentView.findViewById(textResId);
        // The welcome text is read from the new layout, its "®" marks are raised the same way as
        // in the banner text, and the result is written back.
        text.setText(Html.fromHtml(((String)text.getText()).replace("®", "<sup>®</sup>")));
        
        setView(contentView);     
    }

    /**
     * Sends the standard message into adLabel, so the text appears in the custom layout and not in
     * AlertDialog's own message area.
     */
    @Override
    public void setMessage(CharSequence message) {
        adLabel.setText(message);
    }
}
