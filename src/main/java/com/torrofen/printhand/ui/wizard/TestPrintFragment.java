/*
 * Offers a test print for the current printer, then hands the outcome to the print_result step.
 * onCreateView swaps in a fresh printer-options panel, and onResume pre-connects type 12 printers
 * on a background thread. Next either finishes or checks Wi-Fi or Bluetooth before sending a
 * one-page job. The page is drawn by an anonymous PageRenderer from the dispatcher's test bitmap,
 * placed inside a white margin. Print events travel through printCallback as message codes to
 * uiHandler, which updates the wizard's progress display and, on finish, opens print_result with
 * this step's value.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printhand.ui.PrinterOptionsFragment;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.happy2print.premium.R;

import java.util.Vector;

public class TestPrintFragment extends WizardStepFragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);
    
    stepText.setText("#4.3");
    
    final RadioButton skipButton = (RadioButton) rootView.findViewById(R.id.skip);
    final RadioButton printTestButton = (RadioButton) rootView.findViewById(R.id.print_test);
    
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (skipButton.isChecked()) {
          wizard.showStep("finish");
        } else if (printTestButton.isChecked()) {
          startTestPrint();
        } else {
          Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
      }
    });
    
    final PrinterOptionsFragment otherOptionsFragment = (PrinterOptionsFragment) getFragmentManager().findFragmentById(R.id.options);
    // A new options fragment, for the wizard context with image content, replaces whatever
    // occupies R.id.options each time the view is created.
    final PrinterOptionsFragment newOptionsFragment = PrinterOptionsFragment.newInstance("wizard", null, ContextType.IMAGES);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.options, newOptionsFragment);
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    // commitAllowingStateLoss lets the swap run even after the activity state is saved, at the
    // cost that it can be lost on restore.
    fragmentTransaction.commitAllowingStateLoss();
    
    return rootView ;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    final Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
    if (printer != null) {
      int state = printer.getType();
      // Only printer type 12 is connected ahead of printing; other types and a missing printer do
      // nothing here.
      if (state == 12) {
    	  wizard.showProcessing();
        // connect runs on its own thread so onResume returns without waiting; progress is shown
        // until the thread ends.
        new Thread(new Runnable() {
          @Override
          public void run() {
            boolean p2pDisabled = false;
            try {
              ((Printer) printer).getDriver().getTransport().connect();
            } catch (Exception e) {
              // Only this exact message routes to the wifidirect_enable step; any other failure is
              // printed and the step stays.
              if ("wifi p2p disabled".equals(e.getMessage())) {
                p2pDisabled = true;
              } else {
                e.printStackTrace();
              }
            }
            wizard.dismissProgress();
            if (p2pDisabled) {
              wizard.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  wizard.showStep("wifidirect_enable");
                }
              });
            }
          }
        }).start();
      }
    }
  }
  
  /**
   * Turns print events into message codes for uiHandler: 1 sending, 2 complete, 3 page progress, 4
   * start, 5 finish, 6 current page. Code 0 is never sent from here.
   */
  private PrintProgressListener printCallback = new PrintProgressListener() {
    // Always false, so the job is never reported as cancelled from the wizard.
    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public void onSending() {
      uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void start() {
      uiHandler.sendEmptyMessage(4);
    }

    @Override
    public void setProgress(int pageNum) {
      Message message = uiHandler.obtainMessage();
      Bundle b = new Bundle();
      // The page index is shifted by one, so a callback for page 0 is displayed as page 1.
      b.putInt("pageNum", pageNum + 1);
      message.setData(b);
      message.what = 6;
      uiHandler.sendMessage(message);
    }

    @Override
    public void setPageProgress(int pageNum, int percent) {
      try {
        Message message = uiHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("pageNum", pageNum + 1);
        b.putInt("percent", percent);
        message.setData(b);
        message.what = 3;
        uiHandler.sendMessage(message);
      } catch (Exception e) {
        // A failure to post progress is reported and not rethrown to the caller.
        CrashReporter.report(e);
        e.printStackTrace();
      }
    }

    @Override
    public void onPreparing() {
      uiHandler.sendEmptyMessage(5);
    }

    @Override
    public void finish(Result result, int jobsProcessed, int jobsFailed) {
      // The result and job counts are ignored; any finish, failed or not, leads to the
      // print_result step.
      uiHandler.sendEmptyMessage(2);
    }
  };
  
  /**
   * Handler() binds to the Looper of the thread that constructs the fragment, so messages posted
   * from whatever thread runs the print listener are handled there.
   */
  private Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:
        wizard.dismissProgress();
        break;
      case 1:
        wizard.showProgressMessage(getResources().getString(R.string.label_processing));
        break;
      case 2:
        wizard.dismissProgress();
        // Passes this step's value on to print_result, which checks it for NO_DRIVER_SELECTION.
        wizard.showStepWithValue("print_result", getValue());
        break;
      case 3:
        int pageNum = msg.getData().getInt("pageNum");
        int progress = msg.getData().getInt("percent");

        wizard.setProgressPercent(progress);
        break;
      case 4:
        wizard.setJobMessage(true);
        break;
      case 5:
        wizard.setJobMessage(false);
        break;
      case 6:
        pageNum = msg.getData().getInt("pageNum");
        wizard.setPageMessage(pageNum);
        break;
      }
    }
  };
  
  /**
   * Does nothing without a current printer or when the connection check fails. Otherwise it sends
   * a single-page job built by createTestPage, with printCallback reporting back.
   */
  private void startTestPrint() {
    final Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
    if (printer != null) {
      int state = printer.getType();
      if (checkConnectionRequirements(state)) {
        Vector<PageRenderer> pages = new Vector<PageRenderer>(1);
        pages.add(createTestPage());
        printer.print("PH test page", pages, 1, printCallback);
      }
    }
  }
  
  /**
   * Returns a renderer whose two paths share one layout: the test bitmap is centred when it is
   * larger than the area inside the margin, and otherwise starts at the margin corner. capture
   * records a Picture at a 300/72 scale, and renderRegion rasterises one band at the printer's own
   * resolution.
   */
  protected PageRenderer createTestPage() {
    return new PageRenderer() {
      
      // Source row in the test bitmap reached by the bands drawn so far. renderRegion resets it at
      // clip.top 0 and advances it after each band that overlaps the image.
      private float offset = 0f;
      
      @Override
      public Picture capture() {
        int width = BasePreviewActivity.pageHeight;
        int height = BasePreviewActivity.pageWidth;
        Bitmap bitmap =  ServiceLocator.getDispatcher().loadTestPage();

        int margin = 75;

        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
          try {
            // Paper dimensions are scaled by 300/72, so a paper width of 612 gives 2550 pixels; on
            // any exception the fallback size stays.
            width = printer.getPrintableArea().getPaperWidth() * 300 / 72;
            height = printer.getPrintableArea().getPaperHeight() * 300 / 72;
          } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
          }
        }
        
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        
        int bmWidth = 0;
        int bmHeight = 0;
        
        if (bitmap != null) {
          bmWidth = bitmap.getWidth();
          bmHeight = bitmap.getHeight();
        }
        // For a non-empty bitmap the subtracted term reduces to 0, because
        // bmWidth*bmHeight/bmHeight equals bmWidth, so the source rectangle covers the whole
        // bitmap in both branches. An empty bitmap leaves both values at 0.
        if (bmWidth > bmHeight) {
          bitmapWidth = bmWidth - (bmWidth*bmHeight/bmHeight - bmWidth)*bmHeight/bmHeight/2*2;
          bitmapHeight = bmHeight;
        } else {
          double aspect = (double)bmWidth / (double)bmHeight;
          // the aspect is NaN only for an empty bitmap
          if (!Double.isNaN(aspect)) {
            bitmapWidth = bmWidth - (bmWidth*bmHeight/bmHeight - bmWidth)*bmHeight/bmHeight/2*2;
            bitmapHeight = bmHeight;
          } else {
            bitmapWidth = bmWidth;
            bitmapHeight = bmWidth == 0 ? bmHeight : bmHeight - (bmHeight*bmWidth/bmWidth - bmHeight)*bmWidth/bmWidth/2*2;
          }
        }

        // Centring: when the bitmap is at least as wide as the inner area, it shifts left by half
        // the excess. Example: width 2550 and margin 75 leave 2400; a 2600-wide bitmap gets l =
        // -100 and spans -25 to 2575 before the margins are painted over.
        int l = 0;
        if (bmWidth - (width - margin*2) >= 0) {
          l = -(bmWidth - (width - margin*2))/2;
        }
        int top = 0;
        if (bmHeight - (height - margin*2) >= 0) {
          top = -(bmHeight - (height - margin*2))/2;
        }
        Picture picture = new Picture();
        Paint paint = BasePreviewActivity.createPaint();
        Canvas canvas = picture.beginRecording(width, height);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        if (bitmap != null) {
          // The destination is the bitmap's own size at the offset, so no scaling happens here;
          // any part past the page or into the margins is clipped or covered next.
          canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), new Rect(l + margin, top + margin, l + bmWidth + margin, top + bmHeight + margin), paint);
        }
        canvas.restore();
        
        // clear margins
        paint = BasePreviewActivity.createPaint();
        // The margin bands are painted after the image so that they cover any part of it that
        // spilled past the inner area.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // top
        canvas.drawRect(new Rect(0, 0, width, margin), paint);
        // bottom
        canvas.drawRect(new Rect(0, height - margin, width, height), paint);
        // left
        canvas.drawRect(new Rect(0, 0, margin, height), paint);
        // right
        canvas.drawRect(new Rect(width - margin, 0, width, height), paint);
        
        picture.endRecording();
        return picture;
      }
      
      @Override
      public Bitmap renderRegion(Rect clip) {
        // The clip is copied so the caller's Rect is not changed. The returned bitmap is new, the
        // size of the clip, and white wherever the image does not reach.
        clip = new Rect(clip);
        Bitmap pageBm = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
        
        int width = BasePreviewActivity.pageHeight;
        int height = BasePreviewActivity.pageWidth;
        Bitmap bitmap =  ServiceLocator.getDispatcher().loadTestPage();

        int margin = 75;
        
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
          try {
            int horizontalDpi = printer.getPrintableArea().getResolutionX();
            int verticalDpi = printer.getPrintableArea().getResolutionY();
            width = printer.getPrintableArea().getPaperWidth() * horizontalDpi / 72;
            height = printer.getPrintableArea().getPaperHeight() * verticalDpi / 72;
            margin = horizontalDpi / 4;                           // get quarter of inch in pixels
          } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
          }
        }
        
        int bmWidth = 0;
        int bmHeight = 0;
        
        if (bitmap != null) {
          bmWidth = bitmap.getWidth();
          bmHeight = bitmap.getHeight();
        }

        int l = 0;
        if (bmWidth - (width - margin*2) >= 0) {
          l = -(bmWidth - (width - margin*2))/2;
        }
        int top = 0;
        if (bmHeight - (height - margin*2) >= 0) {
          top = -(bmHeight - (height - margin*2))/2;
        }
        Paint paint = BasePreviewActivity.createPaint();
        Canvas canvas = new Canvas(pageBm);
        canvas.drawColor(Color.WHITE);
        RectF paintArea = new RectF(l + margin, top + margin, l + bmWidth + margin, top + bmHeight + margin);
        // Taken before intersect shrinks paintArea. Since the height here equals bmHeight, this is
        // 1 for a non-empty bitmap, so one source row maps to one output row.
        float scaleFactor = (float) bmHeight / (float) paintArea.height();
        // A band that misses the image comes back blank and leaves offset unchanged.
        if (!paintArea.intersect(new RectF(clip))) {
          return pageBm;
        }
        // rendering from top to bottom of pageBm
        if (clip.top == 0) {
          // Bands must arrive top to bottom, starting at clip.top 0, because each band continues
          // from the source row where the previous one stopped.
          offset = 0f;
        }

        // Example: image top at row 75 and a 1000-row band from 0 intersect in rows 75 to 1000, so
        // src covers bitmap rows 0 to 925 and offset becomes 925.
        RectF src = new RectF(0, offset, bmWidth, offset + scaleFactor * paintArea.height());
        offset += scaleFactor * paintArea.height();

        paintArea.offsetTo(paintArea.left - clip.left, paintArea.top - clip.top);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(src, paintArea, Matrix.ScaleToFit.FILL);

        if (bitmap != null) canvas.drawBitmap(bitmap, matrix, paint);
        
        return pageBm;
      }
      
    };
  }
  
  /**
   * Types 9, 0 and 10 need Wi-Fi on, and type 1 needs Bluetooth enabled; every other type passes.
   * A false result comes after a dialog is shown, and the user must press Next again after
   * changing settings.
   */
  private boolean checkConnectionRequirements(int state) {
    if (state == 9 || state == 0 || state == 10) {
      if (!PrintUtils.isWifiOn(wizard)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(wizard);
        // OK opens the Wi-Fi settings; the dialog cannot be dismissed without choosing a button.
        builder.setMessage(getResources().getString(R.string.label_wifi_required)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            WifiSettings.openWifiSettings(wizard, 0);
          }
        }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        builder.create().show();
        return false;
      }
    } else if (state == 1) {
      if (!PrintUtils.isBluetoothEnabled(wizard)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(wizard);
        // For one vendor value the only button is labelled OK but just closes the dialog. Other
        // vendors get Cancel plus an OK that opens the Bluetooth settings.
        builder.setMessage(getResources().getString(R.string.label_bluetooth_required)).setCancelable(false).setNegativeButton(getResources().getString(PrintHand.getVendor().equals("enginasion") ? R.string.button_ok : R.string.button_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        if(!PrintHand.getVendor().equals("enginasion"))
          {builder.setPositiveButton(getResources().getString(R.string.button_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
              });
          }
        builder.create().show();
        return false;
      }
    }
    return true;
  }
}
