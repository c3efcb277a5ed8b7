/*
 * Drives a SANE scanner reached through the transport URI. loadOptions opens the device, reads
 * option 0 as the option count, keeps only eight named options whose values read back, then closes
 * the device; setParameter, getPrinterParameter and the scan thread all share the resulting map.
 * startScan and startPreview each start a ScanThread, guarded by a static scanning flag. That
 * thread opens the device again, applies preview and resolution settings, commits every kept
 * option, scans into the given files and, for flatbed scans, decodes a downsampled bitmap. Results
 * reach the ScanListener through messageHandler on the main looper: what 1 carries the bitmap, 2
 * progress and 3 the final file name and error.
 */
package com.torrofen.printservice.core.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.scan.ScanListener2;
import com.torrofen.printservice.util.PrinterStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SaneDriver extends PrinterDriver {

	/**
	 * Static, so only one scan or preview runs at a time across all SaneDriver instances; it is
	 * set by startScan and startPreview and cleared by the scan thread's finally block and by
	 * messages 1 and 3.
	 */
	private static volatile boolean scanning = false;
	String name;
	String model;
	/**
	 * Maps option id to option, holding only the listed ids whose value read back with status 0;
	 * null until loadOptions succeeds. loadOptions replaces it as a whole rather than editing it.
	 */
	volatile Map<String,SaneOption> options;
	int resolutionIndex, previewIndex, tlxIndex, tlyIndex, loadStatus, brxIndex, bryIndex, modeIndex;
	/**
	 * LoadOptionsThread posts loadOptions' status here as msg.what, so this must be set before
	 * that thread runs.
	 */
	Handler callbackHandler;
	/**
	 * Minimum allowed resolution from minConstraintValue. It is taken before the option's value is
	 * read, so it is kept even when that read fails.
	 */
	String resolutionValue;

	/**
	 * Smallest allowed value as a string. For a word-list constraint it is the minimum over
	 * all entries, read as int when the option type is SANE_TYPE_INT and as float otherwise:
	 * ["300","75","150"] gives "75", or "75.0" as float. A range constraint returns entry 1, and
	 * any other constraint type returns null.
	 */
	private static String minConstraintValue(SaneOption option) {
		switch(option.getConstraint_type())
		{

			case SaneNative.SANE_CONSTRAINT_WORD_LIST:
			// non-integer option values are parsed as floats
			if(option.getType() != SaneNative.SANE_TYPE_INT)
			{
				float min = Float.parseFloat(option.getConstraint(0).getStringValue());

                // Starts at 1 because entry 0 seeds min; a single-entry list returns that entry.
                for (int i = 1; i < option.getConstraintCount(); i++) {
                    float value = Float.parseFloat(option.getConstraint(i).getStringValue());


                    if (min > value) {
                        min = value;
                    }
                }
                return String.valueOf(min);

			}
			else
			{
                int min = Integer.parseInt(option.getConstraint(0).getStringValue());

                for (int i = 1; i < option.getConstraintCount(); i++) {
                    int value = Integer.parseInt(option.getConstraint(i).getStringValue());


                    if (min > value) {
                        min = value;
                    }
                }
                return String.valueOf(min);
			}

			case SaneNative.SANE_CONSTRAINT_RANGE:
			return option.getConstraint(1).getStringValue();
		}
		return  null;
	}


	private void resetIndices() {
		resolutionIndex = -1;
		previewIndex = -1;
		tlxIndex = -1;
		tlyIndex = -1;
		loadStatus = -1;
		brxIndex = -1;
		bryIndex = -1;
		modeIndex = -1;
	}
	
	/**
	 * With options null, getScanOptions and getScanOption return null until loadOptions succeeds.
	 */
	private void reset() {
		options = null;
		
		resetIndices();
	}
	
	@SuppressWarnings("unused")
	private SaneDriver() {
		reset();
	}
	
	public SaneDriver(String name, String model) {
		reset();
		
		this.name = name;
		this.model = model;
	}
	
	
	@Override
	public boolean isReady() {
		// Each call opens the device and reloads every option, replacing options as a side effect;
		// loadOptions returns 0 only on success.
		return (loadOptions() == 0);
	}

	/**
	 * Returns 0 when the option loop completes and 1 when open fails or anything throws. The
	 * handle from open is passed to close in finally, even when open returned a negative value.
	 */
	final int loadOptions() {

		// Only these eight ids are kept; every other option is initialised and then skipped before
		// its value is read.
		final String targetOptionsId[] = new String[] { "resolution",
				"preview", "tl-x", "tl-y",
				"br-x", "br-y", "mode",
				"depth" };
		Set<String> targetOptionsIdSet = new HashSet<String>(Arrays.asList(targetOptionsId));

		int status = 1;
		int saneHandle = -1;
		try {
			String connectionString = getTransport().getUri().substring(7);  // strip the connection scheme prefix
			PrinterStore.debugLog("TAG", "!!! getOptionsThread open device, connString=" + connectionString + ", transport="+getTransport().getName() + ", connectionString="+getTransport().getUri());
        	
			saneHandle = SaneNative.open(connectionString);
			PrinterStore.debugLog("TAG", " getOptionsThread post open device");
			if (saneHandle < 0) {
				PrinterStore.debugLog("TAG", " open error " + saneHandle);
				return status;
			}
			PrinterStore.debugLog("TAG", " read options " + saneHandle);
			
			SaneOption option = new SaneOption();
			// Option 0's value is the option count, parsed as an int; a non-numeric value throws
			// and leaves status at 1.
			SaneOption.initOption(saneHandle, 0, option);
			if (option != null) {
				option.readValue(saneHandle);
				
				int count = Integer.parseInt(option.getValue().getStringValue());
				Map<String,SaneOption> newOptions = new HashMap<String,SaneOption>();
				resetIndices();

				// Reads indices 1 to count-1.
				for (int i = 1; i < count; i++) {
					option = new SaneOption();
					SaneOption.initOption(saneHandle, i, option);
					
					if (!targetOptionsIdSet.contains(option.getId())) {
						continue;
					}

					if (option.getId().equals("resolution"))
						resolutionValue = minConstraintValue(option);
					
					// An option enters the map only when its value reads with status 0; any other
					// option is dropped without logging.
					if (option.readValue(saneHandle) == 0) {
						// For connection strings containing "pixma", resolutions of 1200 and above
						// become constraint exceptions. The list is walked from the end and the
						// walk stops at the first entry below 1200, so [75,150,300,600,1200,2400]
						// marks 2400 and 1200 and stops at 600. A non-numeric entry throws and
						// fails the whole load.
						if (getConnectionString().contains("pixma") && option.getId().equals("resolution")) {
							if (option.getConstraint_type() == SaneNative.SANE_CONSTRAINT_WORD_LIST ||
									option.getConstraint_type() == SaneNative.SANE_CONSTRAINT_STRING_LIST) {
								for (int c = option.getConstraintCount()-1; c >= 0; c--) {
									if (Integer.valueOf(option.getConstraint(c).getStringValue()) >= 1200) {
										option.addConstraintException(option.getConstraint(c).getStringValue());
									} else {
										break;
									}
								}
							} else {
								PrinterStore.debugLog("TAG", "!!! resolution option constraints is not list");
							}
						}
						newOptions.put(option.getId(), option);
					}

				}
				// The new map is published in one assignment to the volatile field, so readers see
				// either the old map or the complete new one.
				options = newOptions;

				PrinterStore.debugLog("TAG", " get options ok " + saneHandle);
				status = 0;
			}
		}
		catch (Exception ex) {
			PrinterStore.debugLog("TAG", " get options error " + saneHandle);
			ex.printStackTrace();
		}
		finally {
			SaneNative.close(saneHandle);
		}
		return status;
	}
	@Override
	public List<ScanListener2> getScanOptions() {
		List<ScanListener2> res = new ArrayList<ScanListener2>();
		// Returns null rather than an empty list before options are loaded; a loaded map yields
		// its options in HashMap order.
		if(options == null) {
			return null;
		}
		for (Entry<String, SaneOption> entry : options.entrySet()) {
			res.add(entry.getValue());
		}
		return res;
	}

	@Override
	public boolean setParameter(String optionKey, OptionValue value) throws Exception {
		boolean ok = false;
		// Updates only the in-memory option, and only the first match; the device gets the value
		// when ScanThread commits all options. Returns false when no option matches.
		for (Entry<String, SaneOption> entry : options.entrySet()) {
			if(entry.getValue().getID().equals(optionKey)) {
				entry.getValue().SetValue( value.getStringValue());
				ok = true;
				break;
			}
		}

		return ok;
	}

	@Override
	public boolean startScan(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed) {
		// Refuses while any instance is scanning or when no listener is given; messageHandler
		// later calls this listener on the main thread.
		if (scanListener == null || scanning)
			return false;
		this.scanListener = scanListener;
    	// false selects full resolution with the preview option off.
    	scanThread = new ScanThread(messageHandler, fileNames, false, previewWidthDef, previewHeightDef, flatbed);
		scanThread.start();
		scanning = true;
		return true;
	}

	@Override
	public boolean startPreview(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed) {
		if (scanListener == null || scanning)
			return false;
		this.scanListener = scanListener;
    	// true makes the thread commit the minimum resolution with the preview option on, and
    	// delete the output file once it is decoded.
    	scanThread = new ScanThread(messageHandler, fileNames, true, previewWidthDef, previewHeightDef, flatbed);
		scanThread.start();
		scanning = true;
		return true;
	}

	@Override
	public com.torrofen.printservice.core.printerparameters.OptionValue getPrinterParameter(String optionKey) {
		// Returns null when no loaded option has this id.
		for (Entry<String, SaneOption> entry : options.entrySet()) {
			if (entry.getValue().getId().equals(optionKey))
			{
				return entry.getValue().getScannerOptionValue();
				
			}
		}
		return null;
	}
	/**
	 * Keys are option ids as stored by loadOptions, so this finds the same option as
	 * getPrinterParameter.
	 */
	public ScanListener2 getScanOption(String optionKey) {
		if(options != null) {
			return options.get(optionKey);
		}
		return null;
	} 

	@Override
	public void stopScan() {
		// Only lowers a flag: the native scan sees it through the progress callback's return
		// value, and the flatbed decoding step is skipped.
		scanThread.continueScan = false;
		PrinterStore.debugLog("TAG", "set continuescan = false");
	}

	private ScanThread scanThread = null;
	private ScanListener scanListener = null;
    /**
     * Bound to the main looper, so every ScanListener callback runs on the main thread whichever
     * thread posted the message.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
    			Bitmap previewBitmap = (Bitmap) msg.obj;
    			PrinterStore.debugLog("TAG", " MSG_BITMAP");
    			// Message 1 is posted only after a flatbed scan that ended with no SANE error;
    			// message 3 from the finally block follows it.
    			scanListener.onPreview(previewBitmap);
				scanning = false;
				
    			break;
    		case 2:
    			Bundle data = msg.getData();
    			int needed = data.getInt("needed");
    			int recvd = data.getInt("recvd");
    			int error = data.getInt("error");

    			if (error == 0) {
        			// Percentage from byte counts: recvd 512 of needed 2048 gives 25. With needed
        			// 0 the float result is infinite or NaN, which the int cast turns into
        			// Integer.MAX_VALUE or 0.
        			scanListener.onProgress((int) ((float) recvd / needed * 100.0));
    			} else
    			     PrinterStore.debugLog("TAG", " Driver handler error " + error);
    			break;
    		case 3:
    	    	Bundle data1 = msg.getData();
    	      	// Last message of every scan thread, posted from its finally block. fname is null
    	      	// when none of the listed files exist, and error is 9 when the device did not
    	      	// open.
    	      	scanning = false;
    	    	int error1 = data1.getInt("error");
    	      	String fileName = data1.getString("fname");
    	      	scanListener.onFinish(fileName, error1);
    			break;
    		}
            super.handleMessage(msg);
        }
    };

	@Override
	public String getName() {
		return new String(name);
	}
	 
	@Override
	public String getModel() {
		return new String(model);
	}

	@Override
	public String getConnectionString() {
		// The full URI, including the seven leading characters that loadOptions and ScanThread
		// drop.
		return new String(getTransport().getUri());
	}

    private class ScanThread extends Thread {
    	private volatile Handler handler;
    	private String[] fileNames;
        /**
         * The progress callback and the flatbed step read this flag while stopScan clears it from
         * another thread, hence volatile.
         */
        public volatile boolean continueScan = true;
        boolean lowResolution;
        int previewWidthDef, previewHeightDef;
        boolean flatbed;

    	public ScanThread(Handler handler, String[] fileNames, boolean lowResolution, int previewWidthDef, int previewHeightDef, boolean flatbed) {
    		this.handler = handler;
     		this.fileNames = fileNames;
     		this.lowResolution = lowResolution;
     		this.previewWidthDef  = previewWidthDef;
     		this.previewHeightDef = previewHeightDef;
     		this.flatbed = flatbed;
    	}

		@Override
		public void run()
		{
			Looper.prepare();
			PrinterStore.debugLog("TAG", "  THREAD SCAN RUN");


			SaneOption optionResolution = null;

			SaneOption optionPreview = null;

			String prevResolution = null;
			String fileName = null;
			// Registered before the scan starts; its return value carries continueScan back to
			// SaneNative on each progress report.
			SaneNative.setScanHandle(new ScanMessageHandler());
			String connectionString = getTransport().getUri().substring(7);  // strip the connection scheme prefix

			PrinterStore.debugLog("TAG", "try open deviceID " + connectionString);
    		// Opened outside the try, but the finally block closes it however the scan ends.
    		int saneDev = SaneNative.open(connectionString);
			try
			{
				if (saneDev >= 0) {
					PrinterStore.debugLog("TAG", "try starts");
					optionResolution = (SaneOption)getScanOption("resolution");
					optionPreview = (SaneOption)getScanOption("preview");
					
					// Kept so the resolution can be restored after committing: a preview commits
					// the minimum, and the option then goes back to this value.
					prevResolution = optionResolution != null ? new String (optionResolution.getScannerOptionValue().getStringValue()) : null;
					
					if (lowResolution) {
						
						if (optionResolution != null) {
							optionResolution.SetValue(optionResolution.getMinConstraintValue().getStringValue());
							optionResolution.SetValue(optionResolution.getValue().getStringValue());
							setParameter(optionResolution.getId(), optionResolution.getScannerOptionValue());
						}
						if (optionPreview != null) {
							optionPreview.SetValue("true");
							setParameter(optionPreview.getId(), optionPreview.getScannerOptionValue());
						}
					}
					else {
						if (optionPreview != null) {
							optionPreview.SetValue("false");
							setParameter(optionPreview.getId(), optionPreview.getScannerOptionValue());
						}
					}
					
					// The lookups above return null for an unloaded map, so this check runs after
					// them; returning here still runs finally and sends message 3.
					if (options == null)
						return;
					for (Entry<String, SaneOption> entry : options.entrySet()) {
						PrinterStore.debugLog("TAG", " commit value = " + entry.getValue().getValue(0));
						// Writes every kept option to the open device, including resolution and
						// preview as set above.
						entry.getValue().commitValue(saneDev);
					}
					
					if (optionResolution != null) {
						// Restores the in-memory resolution after the device already holds the
						// committed value, so later commits and getPrinterParameter see the
						// earlier setting.
						optionResolution.SetValue(prevResolution);
						setParameter(optionResolution.getId(), optionResolution.getScannerOptionValue());
					}
					
					SaneNative.scan(saneDev, fileNames);


					// only the first existing output file is used
					for (String fileName1 : fileNames)
						if(new File(fileName1).exists())
						{
							fileName = fileName1;
							break;
						}

					PrinterStore.debugLog("TAG", " continueScan = " + continueScan);
					// Decoding runs only when SANE reports no error, no stop was requested and the
					// scan is flatbed.
					if (SaneNative.getSaneError() == 0 && continueScan && flatbed) {
								int pageWidth = SaneNative.getScanImageWidth();
								int pageHeight = SaneNative.getScanImageHeight();
								// Sample size is the larger of the width and height ratios, raised
								// to a power of two. A 2480x3508 image with a 400x600 target gives
								// ratios 6 and 5, so inSampleSize goes 1, 2, 4, 8 and stops at 8.
								int sampleSize = pageWidth / previewWidthDef;
								int sampleSizeH = pageHeight / previewHeightDef;
								if (sampleSize < sampleSizeH)
									sampleSize = sampleSizeH;
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 1;
								while (opts.inSampleSize < sampleSize)
									opts.inSampleSize = opts.inSampleSize * 2;
								Bitmap b = null;
								boolean decoded = false;
								// Up to five attempts, but an attempt counts as decoded when
								// decodeFile returns without throwing, even if it returns null.
								for (int i = 0; i < 5 && !decoded; i++) {
									try {

										b = BitmapFactory.decodeFile(fileName, opts);
										decoded = true;
                                        if (lowResolution)
										new File(fileName).delete();
									}
									catch (Exception e) {
									}
								}
									// The bitmap is posted even when it is null.
									Message message = handler.obtainMessage();
                            		message.what = 1;
                            		message.obj = b;
									PrinterStore.debugLog("TAG", " send preview message");
									handler.sendMessage(message);
							}
				}
			}
			catch (final SaneNative.SaneException e) {
				
				PrinterStore.debugLog("TAG", " SaneException");
				e.printStackTrace();
			}
			catch (final UnsupportedEncodingException e) {
				PrinterStore.debugLog("TAG", " UnsupportedEncodingException");
				e.printStackTrace();
			}
			catch (final Exception e) {
				PrinterStore.debugLog("TAG", " Exception");
				e.printStackTrace();
			}
			finally {
				PrinterStore.debugLog("TAG", " thread scan run finally");
	    		SaneNative.close(saneDev);
	    		// Cleared here so that later progress callbacks return false and the next
	    		// startScan or startPreview is accepted.
	    		continueScan = false;
				scanning = false;
				
				Message message = handler.obtainMessage();
				message.what = 3;
				Bundle data = new Bundle(2);
				data.putInt("error", saneDev >= 0 ? SaneNative.getSaneError() : 9);
				data.putString("fname", fileName);
				message.setData(data);
				handler.sendMessage(message);
			}
		}

         private class ScanMessageHandler implements SaneNative.ScanMessageListener {
             @Override
             public boolean onScanMessage(int needed, int recvd, int error) {
                 // A report whose error equals 0xffffffff, which is -1 as an int, is not posted,
                 // but continueScan is still returned so a stop request reaches the native scan.
                 if (error != 0xffffffff) {
                     Message message = handler.obtainMessage();
                     message.what = 2;
 					
    				PrinterStore.debugLog("TAG", " ScanDriverSane.SaneHandle.scanMessage, needed=" + needed + " , received=" + recvd + " , error=" + error + ", continueScan=" + continueScan);

                     Bundle bundle = new Bundle(3);
                     bundle.putInt("needed", needed); 
                     bundle.putInt("recvd", recvd);
                     bundle.putInt("error", error);
					    message.setData(bundle);
					    handler.sendMessage(message);
                 }
                 return continueScan;
             }
         };

    }       
}
