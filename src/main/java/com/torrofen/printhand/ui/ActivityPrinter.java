/*
 * Hosts the printer setup screen and keeps process-wide callback singletons that printing services
 * report into; each callback turns its events into Handler messages for whatever screen owns the
 * handler. Creation sets the action bar title and, on first creation, may open the setup wizard,
 * finishing when it returns result 1. WorkgroupCallback also relays loaded spots and lets a
 * service thread block in getToken until the UI supplies credentials through setCredentials.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.ProfileCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultCallback;
import com.torrofen.printservice.Selectable;
import com.torrofen.printservice.Spot;
import com.happy2print.premium.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ActivityPrinter extends BaseActivity {
    
    /**
     * Static so each instance outlives activity recreation; the getters below create each one on
     * first use.
     */
    public static PrinterCallback printerCallback;
    public static PrinterCallback jobCallback;
    public static PrinterCallback statusCallback;
    public static PrinterCallback resultCallback;
    public static WorkgroupCallback workgroupCallback;

    public static Printer2 printerManager;
    
    public static Selectable deviceService;
    public static Group printerService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        //hide home button
        showHomeButton = false;
        screenName = "printer_manager";

        // setup custom ActionBar
        String printHand = getResources().getString(R.string.label_setup_printer);
        // The hammermill flag switches the title to the add-printers label.
        if (PrintHand.hammermill) {
            printHand = getResources().getString(R.string.label_add_printers);
        }
        getMenuHelper().setupActionBar(printHand);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
        getMenuHelper().refreshActionBar();

        // The wizard opens only on first creation, not again after a recreation.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("start_wizard", false)) {
                Intent intent = new Intent();
                intent.setClass(ActivityPrinter.this, ActivityWizard.class);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from any started screen, including the wizard, closes this one too.
        if (resultCode == 1) {
            finish();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The handler is used only when the callback is first created; later callers must call
     * setHandler to receive its messages.
     */
    public static PrinterCallback getPrinterCallback(Handler handler) {
        if (printerCallback == null) {
            printerCallback = new PrinterCallback(handler);
        }
        return printerCallback;
    }
    
    public static PrinterCallback getJobCallback(Handler handler) {
        if (jobCallback == null) {
            jobCallback = new PrinterCallback(handler);
        }
        return jobCallback;
    }
    
    public static PrinterCallback getStatusCallback(Handler handler) {
        if (statusCallback == null) {
            statusCallback = new PrinterCallback(handler);
        }
        return statusCallback;
    }
    
    public static PrinterCallback getResultCallback(Handler handler) {
        if (resultCallback == null) {
            resultCallback = new PrinterCallback(handler);
        }
        return resultCallback;
    }

    /**
     * Same lazy rule; this instance also serves as a ProfileCallback.
     */
    public static WorkgroupCallback getWorkgroupCallback(Handler handler) {
        if (workgroupCallback == null) {
            workgroupCallback = new WorkgroupCallback(handler);
        }
        return workgroupCallback;
    }
    
    public static class PrinterCallback implements ResultCallback {
       
        protected Handler handler;
        
        /**
         * 1 after onStart, 2 after onResult, 0 after onPrintersFound.
         */
        public int state;
        
        private List<Printer2> printers = ListFactory.newArrayList();
        
        public PrinterCallback(Handler handler) {
            this.handler = handler;
        }
        
        public List<Printer2> getPrinters() {
            return printers;
        }
        
        public void setHandler(Handler handler) {
            this.handler = handler;
        }
        
        /**
         * Message codes: 1 start, 2 finished OK or cancelled, 3 any other result with the Result
         * in obj, 0 printers found with the list in obj.
         */
        @Override
        public void onStart() {
            state = 1;
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onResult(Result result) {
            state = 2;
            // OK and CANCEL both count as a normal finish; any other Result is sent as message 3.
            if (result != Result.OK && result != Result.CANCEL) {
                Message message = new Message();
                message.what = 3;
                message.obj = result;
                handler.sendMessage(message);
                return;
            }
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onPrintersFound(List<Printer2> printers) {
            // The stored list and the message carry the same list reference.
            this.printers = printers;
            state = 0;
            Message message = new Message();
            message.what = 0;
            message.obj = printers;
            handler.sendMessage(message);
        }
    }
    
    public static class WorkgroupCallback extends PrinterCallback implements ProfileCallback {

        private CountDownLatch latch;
        
        private List<Spot> workgroups = ListFactory.newArrayList();

        private String result;

        public WorkgroupCallback(Handler handler) {
            super(handler);
        }

        public List<Spot> getWorkgroups() {
            return workgroups;
        }

        /**
         * Counts entries whose id equals "workgroup", skipping null entries.
         */
        public int countWorkgroups() {

            int count = 0;
            int workgroupsCount = workgroups.size();
            for (int i = 0; i < workgroupsCount; i++) {
                Spot s = workgroups.get(i);
                if (s != null) {
                    if ("workgroup".equals(s.getId())) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Arms a fresh one-count latch, sends message 5 and blocks until setCredentials releases
         * it, returning the stored token or null on interrupt; if called on the thread the handler
         * delivers to, that thread blocks before it can handle message 5.
         */
        @Override
        public String getToken() {
            latch = new CountDownLatch(1);
            handler.sendEmptyMessage(5);
            try {
                latch.await();
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            workgroups = spots;
            Message message = new Message();
            message.what = 4;
            message.obj = workgroups;
            handler.sendMessage(message);
            return;
        }

        /**
         * Must follow getToken, since it releases that call's latch; two nulls give a null token,
         * otherwise the token is login:password, a single null part appearing as "null".
         */
        public void setCredentials(String login, String password) {
            if (login == null && password == null) {
                result = null;
            } else {
                result = login + ":" + password;
            }
            latch.countDown();
        }   

    }

}
