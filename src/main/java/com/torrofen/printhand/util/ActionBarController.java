/*
 * Builds and refreshes a custom action bar inside the view with id actionbar_compat, and answers
 * the activity's options-menu items by opening other screens or dialogs. setupActionBar adds the
 * logo, the title or a spacer, the printer chooser, the setup button and the overflow button. It
 * keeps printerView, setupView and moreView so that refreshPrinterView can rewrite the printer
 * button in place. refreshActionBar clears the bar and rebuilds it from the stored title. Picking
 * a printer hands a HandlerResultListener wrapping handler to the printers manager, and the
 * handler's messages then drive progress, errors and the printer-button refresh on the activity.
 */
package com.torrofen.printhand.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrinterEntry;
import com.torrofen.printhand.ui.ActivityAbout;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivitySettings;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printhand.ui.dialog.ActionBarChoiceDialogFragment;
import com.torrofen.printhand.ui.dialog.ActionBarDialogFragment;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.TellOthersDialog;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.util.List;

/**
 * Controls initialization, visual look and click listeners of compatible action bars
 * 
 */
public class ActionBarController {

    /**
     * The single activity that every view, resource, intent and fragment-manager call goes
     * through; the constructor sets it.
     */
    protected BaseActivity activity;

    /**
     * Buttons kept from the last setupActionBar so later refreshes can reach them. They stay null
     * when their branch did not run, for example printerView and setupView when showHomeButton is
     * false, or all three when the bar view could not be found.
     */
    private ViewGroup setupView;
    private ViewGroup printerView;
    private ViewGroup moreView;

    /**
     * Set only at the end of setupActionBar, so it reads 0 before that call or when setup returned
     * early because the bar view was missing.
     */
    private int actionBarHeight;
    
    /**
     * Created on the first printer pick from the dropdown chooser and reused for later picks; the
     * AlertDialog path builds a fresh listener for each pick instead.
     */
    private HandlerResultListener printCallback;
    
    /**
     * Title from the last setupActionBar run that took the titled branch, which refreshActionBar
     * passes back in. It stays null until then.
     */
    private String title;

    /**
     * Created with no Looper, so it binds to the looper of the thread that builds the controller;
     * the HandlerResultListener made in showPrinterChooser delivers printer-selection outcomes
     * here.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Results can arrive after the screen is closing, and dropping them keeps the code
            // from touching a finishing activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Each recognised code maps to one activity action; codes not listed fall through and
            // are ignored.
            switch (msg.what) {
            case 0:
                activity.onResume();
                break;
            case 10:
                activity.dismissProgress();
                break;
            case 12:
                // Reads the "percent" key from the message Bundle; a Bundle without that key
                // yields 0.
                activity.setProgressPercent(msg.getData().getInt("percent"));
                break;
            case 13:
                activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                break;
            case 14:
                
                // Only an ActivityOptionsV2 reloads its options; the hook, printer-button refresh,
                // progress dismissal and onResume that follow run for any activity.
                if (activity instanceof ActivityOptionsV2) {
                    ((ActivityOptionsV2) activity).refreshOptions();
                }
                onPostResume();
                refreshPrinterView();
                activity.dismissProgress();
                activity.onResume();
                break;
            case 15:
                activity.dismissProgress();
                
                // A Result object goes to the activity's own result handling. Any other payload
                // shows the driver-setup error with the Bundle's "message" string, so a sender
                // without a Result must put its text under that key.
                if (msg.obj instanceof Result) {
                    Result result = (Result) msg.obj;
                    activity.handleResult(result);
                } else {
                    activity.showErrorWithText(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
                }
                
                break;
            case 11:
                activity.dismissProgress();
                activity.showErrorRes(R.string.error_library_not_found);
                break;

            }
        }
    };
    
    /**
     * Icon for each printer type, used by refreshPrinterView. Every key from 0 to 13 is present,
     * and SparseIntArray.get returns 0 for any other type, which clears the icon. The first build
     * in setupActionBar uses its own switch, which gives icons only to types 0, 1, 6, 7, 11, 12
     * and 13.
     */
    private static SparseIntArray iconByType = new SparseIntArray();
    static {
        iconByType.put(0, R.drawable.ic_ab_wifi);
        iconByType.put(9, R.drawable.ic_ab_scan);
        iconByType.put(10, R.drawable.ic_ab_mfp);
        iconByType.put(6, R.drawable.ic_ab_wifi);
        iconByType.put(7, R.drawable.ic_ab_wifi);
        iconByType.put(1, R.drawable.ic_ab_bluetooth);
        iconByType.put(12, R.drawable.ic_ab_wifi_direct);
        iconByType.put(2, R.drawable.ic_ab_cloud);
        iconByType.put(3, R.drawable.ic_ab_smb);
        iconByType.put(4, R.drawable.ic_ab_usb);
        iconByType.put(5, R.drawable.ic_ab_ph);
        iconByType.put(8, R.drawable.ic_ab_business);
        iconByType.put(11, R.drawable.ic_ab_pdf);
        iconByType.put(13, R.drawable.ic_ab_ph);
    }
    
    /**
     * Initialization and creation of the controller
     */
    public static ActionBarController create(BaseActivity a) {
        return new ActionBarController(a);
    }

    /**
     * Instance constructor is private, use {@link #create}
     */
    private ActionBarController(BaseActivity a) {
        activity = a;
    }

    /**
     * Initializes the activity menu
     */
    public boolean createMenu(Menu menu) {

        // Inflation is skipped when hideMenu is set; the return value is false in both branches.
        if (activity.hideMenu) {
            return false;
        } else {
            activity.getMenuInflater().inflate(R.menu.menu, menu);
            return false;
        }
    }

    /**
     * Callback from action bar menu item click
     */
    public boolean handleMenuItem(MenuItem item) {
        // Ids are resolved by name at run time rather than through R.id, so the menu resource that
        // is loaded decides which items can match. getIdentifier returns 0 for a name that has no
        // resource.
        int about = activity.getResources().getIdentifier("menu_about", "id", activity.getPackageName());
        int help = activity.getResources().getIdentifier("menu_help", "id", activity.getPackageName());
        int sendfeedback = activity.getResources().getIdentifier("menu_send_feedback", "id", activity.getPackageName());
        int tellothers = activity.getResources().getIdentifier("menu_tell_others", "id", activity.getPackageName());
        int survey = activity.getResources().getIdentifier("menu_survey", "id", activity.getPackageName());
        int exit = activity.getResources().getIdentifier("menu_exit", "id", activity.getPackageName());

        // The first matching id wins. An item that matches none returns false so the caller can
        // handle it elsewhere.
        if (item.getItemId() == about) {
            showAbout();
            return true;
        } else if (item.getItemId() == help) {
            showHelp();
            return true;
        } else if (item.getItemId() == sendfeedback) {
            sendFeedback();
            return true;
        } else if (item.getItemId() == tellothers) {
            showTellOthers();
            return true;
        } else if (item.getItemId() == survey) {
            showPrintSuccess();
            return true;
        } else if (item.getItemId() == exit) {
            goHome();
            return true;
        }
        return false;
    }

    /**
     * Feedback form
     */
    public void sendFeedback() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        // The recipient is the R.string.email value and the subject is label_email_feedback_header
        // formatted with the app name; the body is empty, and a chooser lets the user pick the
        // sending app.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getResources().getString(R.string.email) });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(activity.getResources().getString(R.string.label_email_feedback_header), activity.getResources().getString(R.string.app_name)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.send_feedback)));
    }

    /**
     * Open About activity
     */
    public void showAbout() {
        Intent intent = new Intent(activity, ActivityAbout.class);
        activity.startActivity(intent);
    }

    /**
     * Open Help activity
     */
    public void showHelp() {
        Intent intent = new Intent(activity, ActivityHelp.class);
        intent.putExtra("help_page", activity.startPage);
        activity.startActivity(intent);
    }

    /**
     * Open Settings activity
     */
    public void showSettings() {
        Intent intent = new Intent(activity, ActivitySettings.class);
        intent.putExtra("context_type", activity.getContextType());
        activity.startActivity(intent);
    }

    /**
     * Opens dialog that provides user ways to distribute application to other users
     */
    public void showTellOthers() {
        TellOthersDialog dialog = new TellOthersDialog();
        dialog.show(activity.getSupportFragmentManager(), "DialogFragmentTellOthers");
    }

    /**
     * Opens dialog inviting user to participate in the survey
     */
    public void showPrintSuccess() {
        PrintSuccessDialog.newSurveyInstance().show(activity.getSupportFragmentManager(), "DialogFragmentPrintSuccess");
    }

    /**
     * Goes to home screen
     */
    public void goHome() {
        // Starts the launcher in a new task instead of finishing activities, so the app's own back
        // stack is left as it is.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Finds action bar view
     */
    public ViewGroup getActionBarView() {
        
        // Returning null while the activity finishes lets each builder method stop before it adds
        // views to a closing screen.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }

    /**
     * Makes default view for action bar
     */
    public void setupActionBar(CharSequence barTitleText) {
        // Views are appended from left to right in call order: the logo with a title or spacer,
        // then the printer and setup buttons when showHomeButton is set, then the overflow button.
        // Calling this again without clearing the bar adds a second set, which is why
        // refreshActionBar removes all views first.
        LinearLayout.LayoutParams param;
        ViewGroup actionBarView = getActionBarView();
        if (actionBarView == null) {
            return;
        }
        
        // Zero width with weight 1 makes the title or spacer take all the leftover width, which
        // pushes the buttons added after it to the right edge.
        param = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT );
        param.weight = 1;
        
        
        View.OnClickListener onLogoClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onLogoClick();
            }
        };
        
        
        View.OnClickListener onChooserClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passing the clicked view anchors the dropdown under it, and true asks the list
                // to show print buttons.
                showPrinterChooser((ViewGroup) v,true);
            }
        };
        
        View.OnClickListener onSetupListClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSettings();
            }
        };
        
        View.OnClickListener onMoreClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showPrinterPopup((ViewGroup) v);
                
            }
        };

        
        // The titled layout runs when a title is given, or always when isUsst() is true. In that
        // case the TextView is still added to take the spare width, but its text stays blank.
        if ( barTitleText != null || VendorChecks.isUsst()) {


            // Example: passing the label_add_printers text stores and shows label_setup_printer
            // instead, and refreshActionBar later reuses that stored text.
            if (activity.getResources().getString(R.string.label_add_printers).equals(barTitleText)) {
                title = activity.getResources().getString(R.string.label_setup_printer);
            } else {
                // The cast requires a String. Another CharSequence, such as a Spannable, would
                // throw ClassCastException, while null passes through when isUsst() is true.
                title = (String) barTitleText;
            }

            int iconId = 0;
            
            if (PrintHand.isPremium()){
                iconId = R.drawable.ic_logo_back_premium;
            }else{
                iconId = R.drawable.ic_logo_back;
            }
            
            // A title equal to app_name_spot gets a plain spot logo with no click listener in
            // place of the back-logo button.
            if(!activity.getString(
                    R.string.app_name_spot).equals(barTitleText)){
                // With wide set, addImageButton puts the separator after the logo rather than
                // before it.
                addImageButton(iconId , R.string.app_name, onLogoClickListener, true);
            }else {
                ImageButton logo = new ImageButton(activity, null, R.attr.actionbarCompatLogoStyle);
                logo.setImageResource(R.drawable.ic_logo_spot);
                actionBarView.addView(logo);
            }

            TextView text = new TextView(activity, null, R.attr.actionbarCompatTextStyle);
            text.setLayoutParams(param);

            if(!VendorChecks.isUsst()){
                text.setText(title);
            }

            actionBarView.addView(text);


        } else {

            // Untitled layout: a tappable logo, then a menu label only under the branding flags,
            // then a weight-1 spacer.
            ImageButton logo = new ImageButton(activity, null, R.attr.actionbarCompatLogoStyle);
            logo.setOnClickListener(onLogoClickListener);
            actionBarView.addView(logo);

            
            if (PrintHand.hammermill || PrintHand.isHammermillVendor()) {
                TextView text = new TextView(activity, null, R.attr.actionbarCompatTextStyle);
                text.setLayoutParams(param);
                text.setText(activity.getResources().getString(R.string.label_menu));
                actionBarView.addView(text);
            }

            if (PrintHand.isPremium()) {
                logo.setImageResource(R.drawable.ic_logo_premium);
            }

            View space = new View(activity);
            space.setLayoutParams(param);
            actionBarView.addView(space);
            
        }

        if (activity.showHomeButton) {

            // printer choose button
            int iconId = 0;
            Printer2 printer = null;
            if (PrintHand.printersManager != null) {
                printer = PrintHand.printersManager.getCurrentPrinter();
            }
            // With no current printer, or one without a model, the button shows a setup prompt.
            // Because addTextButton only tests weight > 0, the 2.6 here and the 0.5 below both end
            // up as weight 0.1.
            if (printer == null || printer.getModel() == null) {
                printerView = addTextButton(iconId, activity.getResources().getString((PrintHand.hammermill || PrintHand.isHammermillVendor() ? R.string.label_add_printers : R.string.label_setup_printer)),
                        onChooserClickListener, 2.6f);
            } else {
                // Example: model M with a non-empty address A reads "M", then the
                // label_at_printer_owner text, then "A", separated by spaces. A null or empty
                // address leaves just M.
                String printerText = printer.getModel();
                String owner = printer.getAddress();
                if (owner != null && owner.length() > 0) {
                    printerText += " " + activity.getResources().getString(R.string.label_at_printer_owner) + " " + owner;
                }
                // Types not listed here leave iconId at 0, so the button keeps the icon it was
                // inflated with.
                switch (printer.getType()) {
                case 0:
                case 6:
                case 7:
                    iconId = R.drawable.ic_ab_wifi;
                    break;
                case 1:
                    iconId = R.drawable.ic_ab_bluetooth;
                    break;
                case 11:
                    iconId = R.drawable.ic_ab_pdf;
                    break;
                case 12:
                    iconId = R.drawable.ic_ab_wifi_direct;
                    break;
                case 13:
                    iconId = R.drawable.ic_ab_ph;
                    break;
                default:
                    break;
                }
                printerView = addTextButton(iconId, printerText, onChooserClickListener, 0.5f);
            }
            
            // printer setup button
            iconId = R.drawable.ic_ab_setup;
            // Null text hides the label, and weight 0 gives the fixed
            // actionbar_compat_button_width.
            setupView = addTextButton(iconId, null, onSetupListClickListener, 0);
            // Hidden for the vendor string checked here. refreshPrinterView makes it visible again
            // only for other vendors, so it stays hidden for that vendor.
            if (PrintHand.getVendor().equals("denovix")) {
                setupView.setVisibility(View.GONE);
            }
        }
        
        // The overflow button is added only on Honeycomb or later, when the menu is not hidden and
        // isUsst() is false.
        if (!activity.hideMenu &&  DeviceUtils.isHoneycombOrLater() && !VendorChecks.isUsst()) {
            moreView = addTextButton(R.drawable.ic_ab_more, null, onMoreClickListener, 0);
        } 

        
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int ab_height = (int)activity.getResources().getDimension(R.dimen.actionbar_compat_height);
        actionBarHeight = ab_height;
    }
    
    public int getActionBarHeight() {
        return actionBarHeight;
    }
    

    /**
     * Adds a 1-pixel-wide separator before the button, or after it when wide is set. The button is
     * exactly one bar height tall, takes its content description from resId, and the method
     * returns null when the bar cannot be found.
     */
    private View addImageButton(int iconId, int resId, View.OnClickListener onClickListener, boolean wide) {
        ViewGroup actionBarView = getActionBarView();
        if (actionBarView == null) {
            return null;
        }

        View separator = new View(activity, null, R.attr.actionbarCompatSeparatorStyle);
        separator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton imageButton = new ImageButton(activity, null, R.attr.actionbarCompatButtonStyle);
        int ab_height = (int)activity.getResources().getDimension(R.dimen.actionbar_compat_height);
        imageButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ab_height));
        imageButton.setImageResource(iconId);
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        imageButton.setContentDescription(activity.getResources().getString(resId));
        imageButton.setOnClickListener(onClickListener);

        if (!wide) {
            actionBarView.addView(separator);
        }
        actionBarView.addView(imageButton);
        if (wide) {
            actionBarView.addView(separator);
        }

        return imageButton;
    }

    /**
     * Adds "text" button dynamically to actionbar view
     * 
     * @param iconId Drawable
     * @param text Button text. If null hide text view. Don't show it.
     */
    private ViewGroup addTextButton(int iconId, String text, View.OnClickListener onClickListener, float weight) {
        ViewGroup actionBarView = getActionBarView();
        if (actionBarView == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the root's XML layout params, so params are always
        // set again below.
        ViewGroup button = (ViewGroup) inflater.inflate(R.layout.actionbar_compat_button, null);
        
        if (text!=null) {
            TextView textView = (TextView)button.findViewById(R.id.item_text);
            textView.setText(text);
            // The label is capped at 40% of the screen width, for example 288 px on a 720 px wide
            // screen.
            textView.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
           
            // The add-printers label gets the bordered style. Any other label gets the branded
            // background and white text, but only under the branding flags.
            if(text.equals(activity.getResources().getString(R.string.label_add_printers))){
                button.setBackgroundResource(R.drawable.border_actionbar_hammermill);
                textView.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
            }else if(PrintHand.hammermill||PrintHand.isHammermillVendor()) {
                button.setBackgroundResource(R.color.hammermill_actionbar);
                textView.setTextColor(activity.getResources().getColor(R.color.solid_white));
           }
        } else {
            TextView textView = (TextView)button.findViewById(R.id.item_text);
            textView.setVisibility(View.GONE);
        }
        
        // An icon id of 0 leaves the icon view as it was inflated.
        if (iconId != 0) {
            ImageView imageView = (ImageView)button.findViewById(R.id.item_icon);
            imageView.setImageResource(iconId);
        } 
        
        LinearLayout.LayoutParams param;
        
        // Only a positive weight together with non-null text gives wrap-content width and weight
        // 0.1; every other case gets the fixed button width with weight 0. Example: addMenuItem
        // passes 0, so its button has a fixed width.
        if (weight > 0 && text !=null) {
            
            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.weight = 0.1f;
            
        } else {
            int w = (int)activity.getResources().getDimension(R.dimen.actionbar_compat_button_width);
            param = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
            param.weight = 0;
        }
        button.setLayoutParams(param);
        actionBarView.addView(button);
                
        button.setOnClickListener(onClickListener);
                
        return button;
    }
    
    public void onLogoClick() {

        // the main screen stays open unless the vendor build has no title
        if(activity instanceof ActivityMain&&!VendorChecks.isUsst()) {
            return;
        }
        activity.finish();

    }

    /**
     * Refreshes printer button view
     */
    public void refreshPrinterView() {
        // This reuses the printerView that setupActionBar stored, so it needs setupActionBar to
        // have run with showHomeButton set, since printerView is read without a null check.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!activity.showHomeButton) {
            return;
        }
        Printer2 printer = PrintHand.printersManager == null ? null : PrintHand.printersManager.getCurrentPrinter();
        int stringId = R.string.label_add_printers;
        if (printer == null || printer.getModel() == null) {
            TextView text = (TextView) printerView.findViewById(R.id.item_text);
            text.setText(activity.getResources().getString((PrintHand.hammermill || PrintHand.isHammermillVendor() ? stringId : R.string.label_setup_printer)));
            text.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
            ImageView icon = (ImageView) printerView.findViewById(R.id.item_icon);
            // Resource 0 clears the icon.
            icon.setImageResource(0);
        } else {
            TextView text = (TextView) printerView.findViewById(R.id.item_text);
            text.setText(printer.getModel());
            text.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
            ImageView icon = (ImageView) printerView.findViewById(R.id.item_icon);
            int state = printer.getType();
            // A type missing from iconByType yields 0, which clears the icon.
            int iconId = iconByType.get(state);
            icon.setImageResource(iconId);

            // The bordered style applies only when the displayed model text equals the
            // add-printers label; otherwise the branding flags decide.
            if(text.getText().equals(activity.getResources().getString(R.string.label_add_printers))){
                printerView.setBackgroundResource(R.drawable.border_actionbar_hammermill);
                text.setTextColor(activity.getResources().getColor(R.color.hammermill_blue)); 
            }else if(PrintHand.hammermill || PrintHand.isHammermillVendor()){
                printerView.setBackgroundResource(R.color.hammermill_actionbar);
                text.setTextColor(activity.getResources().getColor(R.color.solid_white));

            }

            // Shows the setup button again once a printer is set, except for the vendor that
            // setupActionBar hides it for.
            if (!PrintHand.getVendor().equals("denovix")) {
                setupView.setVisibility(View.VISIBLE);
            }
        }

    }
    

    /**
     * Any exception is reported and printed instead of thrown. That includes the null bar view
     * returned once the activity is finishing, which makes getWidth fail.
     */
    public void showPrinterPopup(ViewGroup view){
        try {
            
            // Anchors the fragment at the clicked view's left and bottom edges and passes the bar
            // width. The 1 used in showPrinterChooser returns an ActionBarChoiceDialogFragment, as
            // the cast there relies on.
            ActionBarDialogFragment.newInstance(0, view.getLeft(),view.getBottom(),getActionBarView().getWidth())
                    .show(activity.getSupportFragmentManager(), "dialog");
            
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows list of available printers
     * @param view 
     */
    public void showPrinterChooser(ViewGroup view, boolean showPrintButton) {
        
        // Sets static flags shared by every preview activity before the chooser opens, so they are
        // already set when a preview screen next resumes.
        if(activity instanceof BasePreviewActivity) {
            BasePreviewActivity.refreshPending = true;
            BasePreviewActivity.layoutPending = true;
            BasePreviewActivity.firstResume = true;
        }

        if(activity instanceof ActivityPreviewImages) {
            BasePreviewActivity.dialogShown = true;
        }


        final Intent intent = new Intent(activity, ActivityPrinter.class);
        
        // Requires PrintHand.printersManager to be set, because it is used here without a null
        // check.
        final List<Printer2> printers = PrintHand.printersManager.getPrinters();
        // no printers available, open printer setup
        if (printers.size() == 0 && PrintHand.printersManager.getCurrentPrinter() == null) {
            activity.startActivity(intent);
        } else {

            // 'set up printer' entry at the end of the list
            printers.add(new PrinterEntry(activity.getResources().getString((PrintHand.hammermill||PrintHand.isHammermillVendor() ? R.string.label_add_printers : R.string.label_setup_printer)), 99));
            // The list already ends with the extra entry, so row i in either listener below is
            // printers.get(i).
            PrinterListAdapter adapter = new PrinterListAdapter(activity, printers, true, showPrintButton, false);
         
            if(view != null){
                // A non-null view gets a dropdown anchored under it; a null view gets a titled
                // AlertDialog instead.
                ActionBarChoiceDialogFragment choiceFragment = (ActionBarChoiceDialogFragment) ActionBarDialogFragment.newInstance(1, view.getLeft(),view.getBottom(),getActionBarView().getWidth());
                
                choiceFragment.setAdapter(adapter);
                choiceFragment.show(activity.getSupportFragmentManager(), "dialog");
               
                choiceFragment.setItemListener(new ActionBarChoiceDialogFragment.ItemSelectionListener() {
                    
                    @Override
                    public void onItemSelected(int i) {
                        Printer2 printer = printers.get(i);
                     // if it is 'set up printer' button
                        if (activity.getResources().getString((PrintHand.hammermill||PrintHand.isHammermillVendor() ? R.string.label_add_printers : R.string.label_setup_printer)).
                                equals(printer.getModel())) {
                            activity.startActivity(intent);
                        // otherwise select printer
                        } else {
                            activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                            if (printCallback==null) 
                                printCallback = new HandlerResultListener(handler);
                            // Shows progress first. The outcome comes back to handler through the
                            // listener, and the handler's cases then dismiss that progress.
                            PrintHand.printersManager.selectPrinter(printer, true, printCallback);
                        }
                    }
                    
                   
                });
                
            }else{
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).
                        setTitle(activity.getResources().getString(R.string.label_choose_printer));
                // -1 means that no row starts checked.
                alertBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // The dialog closes before either action starts.
                        dialog.dismiss();
                        Printer2 printer = printers.get(i);
                     // if it is 'set up printer' button
                        if (activity.getResources().getString((PrintHand.hammermill||PrintHand.isHammermillVendor() ? R.string.label_add_printers : R.string.label_setup_printer)).
                                equals(printer.getModel())) {
                            activity.startActivity(intent);
                        // otherwise select printer
                        } else {
                            activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                            HandlerResultListener printCallback = new HandlerResultListener(handler);
                            PrintHand.printersManager.selectPrinter(printer, true, printCallback);
                        }
                    }
                });
                alertBuilder.show();
            }
        }
        
        
    }
    
    /**
     * Empty hook.
     */
    public void onPause() {
        
    }

    /**
     * Empty hook.
     */
    public void onStop() {
        
    }

    /**
     * Called from the handler's printer-refresh case just before refreshPrinterView; empty here.
     */
    protected void onPostResume() {

    }

    /**
     * Rebuilds the action bar with the current title
     */
    /**
     * Adds a text button to the action bar, after the ones setupActionBar adds.
     */
    public void addMenuItem(int titleRes, View.OnClickListener onClickListener) {
        // Icon 0 and weight 0 give a fixed-width button with text only. refreshActionBar clears
        // the whole bar and does not add it back, so callers must add it again after each rebuild.
        addTextButton(0, activity.getString(titleRes), onClickListener, 0);
    }

    public void refreshActionBar(){
        // If this runs before any titled setup, title is null, so the rebuild takes the
        // logo-and-spacer layout unless isUsst() is true.
        ViewGroup actionBarView = getActionBarView();
        if (actionBarView == null) {
            return;
        }
        
        actionBarView.removeAllViews();
        setupActionBar(title);
    }

}
