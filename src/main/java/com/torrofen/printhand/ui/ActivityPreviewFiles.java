/*
 * Previews a document and prepares it for printing through the native K2Render library. onCreate
 * works out a local path from the intent, copying shared content or downloading a cloud file into
 * the cache directory, then a chain of worker threads runs. LibraryInstallThread checks that the
 * render library and fonts are present and may prompt for an install through NetworkCheckThread
 * and installLibraries. RenderInitThread then loads the JNI library, sizes the render's memory
 * budget and opens the file. Status codes from the render reach handler, which sizes the page,
 * lays out the preview and may start printing. The page jobs wrap the shared render, guarded by
 * synchronizing on it, in PageImagePicture objects or region bitmaps.
 */
package com.torrofen.printhand.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.services.PictureRenderer.RenderCallback;
import com.torrofen.printhand.services.PictureRenderer.RenderResult;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.dialog.InstallLibsDialog;
import com.torrofen.printhand.ui.widget.ZoomImageView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printhandutils.fonts.FontLibrary;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;
import com.onecloud.service.CloudFile2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class ActivityPreviewFiles extends BasePreviewActivity {

	/**
	 * Receives render status codes on the thread that created the activity. What 0 means the file
	 * opened and drives page sizing, layout and the optional single-page render. What 3 is the
	 * code this class posts when the library or file cannot be loaded. Any other code goes to
	 * onRenderError.
	 */
	private Handler handler = new Handler() {
		
		// Only the first status 3 offers the alternative render install. A second one reports the
		// failure and resets this flag, so a later failure offers the install again.
		boolean firstAttempt = true;
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					// The page count is read only after a successful open; the dashboard and the
					// startPage check both depend on it.
					pageCount = render.getPageCount();

					Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
					if (printer != null) {
						try {
							// Page 1 is measured at 100 display dpi, and that size drives the
							// paper choice, the printer size and the static
							// pageWidth2/pageHeight2.
							render.setDisplayDpi(100);
							render.getPageImageSize(1, 100);
							pageWidth2 = render.width;
							pageHeight2 = render.height;
							applyPaperSize(printer, render.width, render.height, 100, pageCount);
							printer.setSize(pageWidth2, pageHeight2);
							if (!singlePageMode) {
								applyOrientation(getResources().getConfiguration().orientation);
							}
						} catch (Exception e) {
							CrashReporter.report(e);
							e.printStackTrace();
						}
					}
					
					computeLayout();
					
					// don't update dashboard in the case of single page preview
					if (!singlePageMode) {
						updateDashboard();
					}
					activeActivity.dismissProgress();
					
					// Single-page mode renders one page into a zoomable view. A startPage that is
					// not below pageCount falls back to index 0, so startPage 5 in a 3-page file
					// shows the first page.
					if (singlePageMode) {
						showProgressMessage(getResources().getString(R.string.label_processing));
						// A picture already held in pagePicture ends handling here, which also
						// skips the force-print check below.
						if (pagePicture != null) {
							return;
						}
						int pageIndex = 0;
						if (startPage < pageCount) {
							pageIndex = startPage;
						}
						
						ServiceLocator.getPrintService().renderFromSource(false, ActivityPreviewFiles.this, getPageJob(pageIndex, true), new RenderCallback() {
							
							@Override
							public void onRendered(final RenderResult result) {
								
								// The render callback may arrive on another thread, so the view
								// work is posted to the UI thread.
								ActivityPreviewFiles.this.runOnUiThread(new Runnable() {
				                    public void run() {
										
										pagePicture = result.picture;
										activeActivity.dismissProgress();
										FrameLayout holder = (FrameLayout)findViewById(R.id.image_holder);
										pictureView = ZoomImageView.create(ActivityPreviewFiles.this);
										pictureView.setPicture(pagePicture);
										// The picture is handed to the view and the field is
										// cleared, so onConfigurationChanged later takes it back
										// from the view's drawable.
										pagePicture = null;
										pictureView.setMaxZoom(4f);
										pictureView.setupZoomPanel(holder.findViewById(R.id.zoom_panel));
										holder.addView(pictureView, 0);
					                }
			                    });
							}
						}, pageIndex);
					}
					
					// forcePrintTriggered limits a force-print intent to one tryPrint call, even
					// if the file is opened again after a password prompt.
					if (BasePreviewActivity.isForcePrint(getIntent()) && !forcePrintTriggered) {
						forcePrintTriggered = true;
						tryPrint();
					}
				} else {
					activeActivity.dismissProgress();
					if (msg.what != 3) {
						activeActivity.onRenderError(msg.what);
					} else if (firstAttempt) {
						firstAttempt = false;
					    // The boolean pair asks LibraryInstallThread only to show the dialog
					    // offering the alternative render; the install itself starts from that
					    // dialog's OK button.
					    LibraryInstallThread worker = new LibraryInstallThread(false, true);
					    worker.start();
					} else {
						CrashReporter.report(new UnsatisfiedLinkError("Alternative k2render install failed"), "Alternative k2render install failed");
						firstAttempt = true;
						activeActivity.showErrorRes(R.string.error_internal);
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Bridges K2Render callbacks into this activity. Progress updates go straight to the UI, and
	 * completion or error statuses go through handler.
	 */
	private K2Render.RenderCallback renderListener = new K2Render.RenderCallback() {
		
		@Override
		public void progress2(final int progress, boolean finished, int status) {
			// Only an unfinished callback with status 0 is a progress update. A finished callback
			// or an error status goes to handler, which treats 0 as open complete.
			if (!finished && status == 0) {
				activeActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Progress is set on activeActivity, the shared static preview activity,
						// rather than on this instance's fields.
						activeActivity.setProgressPercent(progress);
					}
				});
			} else {
				handler.sendEmptyMessage(status);
			}
		}
		
		@Override
		public void passwordRequired2() {
			// The dialog is built on the UI thread because the render may call this from its own
			// thread.
			showPasswordDialog();
		}
		
		private void showPasswordDialog() {
			activeActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The authorization layout is reused with its login row hidden, so only the
					// password field remains.
					final View view = LayoutInflater.from(ActivityPreviewFiles.this).inflate(R.layout.dialog_authorization, null);
					view.findViewById(R.id.login_label).setVisibility(View.GONE);
					view.findViewById(R.id.login_edit).setVisibility(View.GONE);
					new AlertDialog.Builder(ActivityPreviewFiles.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.label_password_required)
							.setView(view)
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
									// A nonzero result from setPassword reopens the file with that
									// password, and the outcome arrives through progress2. A zero
									// result leaves the file unopened with the progress still
									// shown.
									if (render.setPassword(password) != 0) {
										render.openFile(filePath);
									}
								}
							})
							.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancelling only dismisses the progress, so the preview stays
									// without a document.
									dismissProgress();
								}
							})
							.create()
							.show();
				}
			});
		}
	};
	
	/**
	 * Background step that makes the file local if needed, loads and initializes the render, and
	 * opens the file. A nonzero openFile status is posted to handler here, while status 0 leaves
	 * the completion report to renderListener.
	 */
	private class RenderInitThread extends Thread {
		
		@Override
		public void run() {
			
			// Box files without a local path are downloaded first. A missing cloud extra is posted
			// as status 3, the code handler treats as a library failure.
			if ((printType != null) && printType.equals("box") && (filePath == null)) {
				CloudFile2 cloudFile = (CloudFile2) getIntent().getParcelableExtra("one_cloud_data");
				if (cloudFile != null) {
					// downloadCloudFile sets filePath only when the download finishes; the
					// openFile call below uses whatever value filePath then holds.
					downloadCloudFile(cloudFile);
				} else {
					handler.sendEmptyMessage(3);		
					return;
				}
			}
			
			// Kilobytes of memory the render may use. It starts from the system's available memory
			// and may be raised below.
			int freeMem = 0;
			
			try {
				File k2render = StorageUtils.getPhoneDir(ActivityPreviewFiles.this, "lib_k2render");
				File k2renderJNI = new File(k2render, "libk2renderJNI.so");
				
				if (!libraryLoaded) {
					// libraryLoaded is static, so the JNI library is loaded at most once per
					// process even when the activity is recreated.
					System.load(k2renderJNI.getAbsolutePath());
					libraryLoaded = true;
				}
				
				freeMem = 0;
				ServiceLocator.clearMemory();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				if (activityManager != null) {
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);
					freeMem = (int) (memoryInfo.availMem / 1024);
				}

			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			} catch (Throwable e) {
				PrintHand.resetLibrary("lib_k2render");
				handler.sendEmptyMessage(3);		
				return;
			}
			
			int totalMem = 0;			
			try {
				// Reads the MemTotal line of /proc/meminfo. For example, "MemTotal:  2048000 kB"
				// yields 2048000, the text between the colon and "kB".
				DataInputStream reader = new DataInputStream(new FileInputStream("/proc/meminfo"));
				String str = "";
				while (str != null) {
					str = reader.readLine();
					if (str != null && str.startsWith("MemTotal:")) {
						break;
					}
				}
				reader.close();

				if (str != null) {
					int pos_start = str.indexOf(":");
					int pos_end = str.indexOf("kB");
					if (pos_start > 0 && pos_end > pos_start) {
						totalMem = Integer.parseInt(str.substring(pos_start + 1, pos_end).trim());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}

			if (totalMem != -1) {
				// Total memory less 64 MB replaces the available figure when larger. For example,
				// a total of 2048000 kB and 500000 kB available gives 2048000 - 65536 = 1982464
				// kB.
				int avlMem = totalMem - 64 * 1024;
				if (avlMem > freeMem) {
					freeMem = avlMem;
				}
			}
			
			// keep at least 16 MB
			if (freeMem < 16 * 1024) {
				freeMem = 16 * 1024;
			}

			int status;
			try {

				if (render == null) {
					render = new K2Render(renderListener);
				}
				if (!render.initialized) {
					if (PrintHand.getVendor().equals("knox")) {
						// The budget goes from kilobytes to bytes in long arithmetic and is capped
						// at Integer.MAX_VALUE. For example, 1982464 kB gives 2030043136 bytes,
						// while 3000000 kB is capped. The knox vendor uses the app's internal
						// cache directory; the others use StorageUtils' cache directory.
						render.init((int) Math.min((long) freeMem * 1024, Integer.MAX_VALUE), getCacheDir().getAbsolutePath(), FontLibrary.listFontPaths(ActivityPreviewFiles.this));
					} else {
						render.init((int) Math.min((long) freeMem * 1024, Integer.MAX_VALUE), StorageUtils.getCacheDir(ActivityPreviewFiles.this, false, false).getAbsolutePath(), FontLibrary.listFontPaths(ActivityPreviewFiles.this));
					}
				}
				// Marking the render initialized means a reused render object skips init on later
				// runs and page jobs accept it.
				render.initialized = true;

				status = render.openFile(filePath);
				
			} catch (Exception e) {
				
				CrashReporter.report(e);
				e.printStackTrace();
				status = 3;
				
			}
			
			String limitation = PrintHand.isPremium() ? "premium" : "free";
			// This block runs once per edition, because the preference key "print_files_premium"
			// or "print_files_free" is written with the vendor string at its end. The event
			// carries the issuer name of the first signing certificate and a result chosen from
			// the open status.
			if (PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this).getString("print_files_" + limitation, null) == null) {
				String my = PrintHand.getVendor();
				String certName = "";
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
					if (pi != null) {
						if (pi.signatures != null && pi.signatures.length > 0) {
							Signature sig = pi.signatures[0];
							byte[] newRaw = sig.toByteArray();
							InputStream is = new ByteArrayInputStream(newRaw);
							CertificateFactory cf = CertificateFactory.getInstance("X509");
							X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
							certName = cert.getIssuerDN().getName();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.report(e);
				}
								
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("result", (status == 16777216) ? "hacked" : "premium");
				params.put("certname", certName);

				if (!PrintHand.devMode && !PrintHand.testMode) {
					// The vendor string becomes a suffix on the event name only when it is not
					// empty. The preference is still written in dev or test mode, so no event is
					// sent for that edition afterwards.
					FlurryAgent.logEvent("print_files_" + limitation + ((my.length() > 0) ? ("_" + my) : ""), params);
				}
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this).edit();
				editor.putString("print_files_" + limitation, my);
				editor.commit();
			}
			
			// Status 0 is not posted here, because the render reports completion through
			// renderListener.
			if (status != 0) {
				handler.sendEmptyMessage(status);
			}			

		}
	};
	
	/**
	 * Checks connectivity before a library download. Without internet access it shows dialogs that
	 * lead to network settings; with access it calls installLibraries on this same thread.
	 */
	class NetworkCheckThread extends Thread {
		
		private boolean installRender;
		private boolean installFonts;
		/**
		 * Passed through to installPackWithAbi; the alternative-render dialog sets it to true.
		 */
		private boolean modify;
		
		public NetworkCheckThread(boolean installRender, boolean installFonts, boolean modify) {
			this.installRender = installRender;
			this.installFonts = installFonts;
			this.modify = modify;
		}
		
		public NetworkCheckThread(boolean installRender, boolean installFonts) {
			this.installRender = installRender;
			this.installFonts = installFonts;
			this.modify = false;
		}

		@Override
		public void run() {

			if (!PrintUtils.hasInternetAccess(BasePreviewActivity.activeActivity)) {
                BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The enginasion vendor gets an extra alert, which appears together with
                        // the confirm dialog below.
                        if (PrintHand.getVendor().equals("enginasion")) {
                            new AlertDialog.Builder(activeActivity)
                            .setTitle(R.string.error_setup)
                            .setMessage(R.string.wizard_text_no_internet)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                        }

                    	// Wi-Fi-only devices are offered only Wi-Fi settings. Other devices can
                    	// also open data roaming settings, started with request code 15, which
                    	// onActivityResult treats as a cue to restart the library check.
                    	if (DeviceUtils.isWifiOnly()) {
                            activeActivity.showConfirmDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WifiSettings.openWifiSettings(activeActivity, 0);
                                }
                            }, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
                        } else {
                            activeActivity.showConfirmDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WifiSettings.openWifiSettings(ActivityPreviewFiles.this, 15);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                                    ActivityPreviewFiles.this.startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.error_open_data_roaming_settings)), 15);
                                }
                            }, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
                        }
                    }

                });

		    } else {
		        ActivityPreviewFiles.this.installLibraries(installRender, installFonts, modify);
		    }
			
			worker = null;
			
		}
	};
	
	/**
	 * Runs on the calling background thread and blocks while the packs install, with a progress
	 * message shown around the work. The pack strings use the same name, version and file that
	 * isRenderInstalled and RenderInitThread check, so changing one requires changing the others.
	 */
	private void installLibraries(final boolean installRender, final boolean installFonts, final boolean modify) {
		BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                BasePreviewActivity.activeActivity.showProgressMessage(getResources().getString(R.string.label_processing));
            }

        });
		try {
            if (installRender)
                BasePreviewActivity.activeActivity.installPackWithAbi("lib_k2render|1.24|libk2renderJNI.so", true, modify);
            if (installFonts)
                BasePreviewActivity.activeActivity.installLibraryPack("lib_extra_fonts|1.0.1", false);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed install still ends in the re-check below, which decides whether to show an
            // error, prompt again or open the file.
            BasePreviewActivity.activeActivity.dismissProgress();
            CrashReporter.report(e);
        }
        BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {
            public void run() {
                BasePreviewActivity.activeActivity.dismissProgress();
            }
        });
		// The re-check passes false, so a render still missing afterwards shows an error instead
		// of starting another install, and an installed render skips the fonts prompt and goes
		// straight to RenderInitThread.
		worker = new LibraryInstallThread(false);
		worker.start();
	}

	/**
	 * Decides what happens before the file opens: show the alternative-render offer, prompt for
	 * fonts, install bundled packs, prompt for a download, or start RenderInitThread.
	 * installRender true allows installing the bundled render or prompting for fonts; false turns
	 * a missing bundled render into an error.
	 */
	class LibraryInstallThread extends Thread {
		
		private Boolean installRender;
        private Boolean showDialogAlternative;

        public LibraryInstallThread(Boolean install) {
			installRender = install;
            showDialogAlternative = false;
		}

        public LibraryInstallThread(Boolean install, Boolean showAlternative) {
            installRender = install;
            showDialogAlternative = showAlternative;
        }
		
		@Override
		public void run() {

            // This branch only asks the user. OK starts a NetworkCheckThread that installs just
            // the render with modify set.
            if (showDialogAlternative) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View vw = ((LayoutInflater) BasePreviewActivity.activeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.install_libs_dialog, null);
                        vw.findViewById(R.id.choose_libs).setVisibility(View.GONE);
                        ((TextView)vw.findViewById(R.id.install_message)).setText(R.string.dialog_install_alternative_render);

                        AlertDialog.Builder builder = new AlertDialog.Builder(BasePreviewActivity.activeActivity);
                        builder.setView(vw);
                        builder.setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_user_action_title).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                worker = new NetworkCheckThread(true, false, true);
                                worker.start();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }

                });
            } else {

                BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BasePreviewActivity.activeActivity.showProgressMessage(getResources().getString(R.string.label_processing));
                    }

                });

                // These defaults stay in place when installRender is null: the render counts as
                // installed, the fonts as present and nothing is scanned.
                boolean installedRender = true;
                boolean containsRender = false;
                boolean containsExt = false;
                boolean installedExt = true;

                // a null flag skips the installation check
                if (installRender != null) {
                    installedRender = false;
                    try {
                        installedRender = isRenderInstalled();
                        // Both checks share one try. An exception marks the fonts missing and
                        // leaves installedRender at whatever value it had reached, false if
                        // isRenderInstalled threw.
                        installedExt = FontLibrary.isInstalled(ActivityPreviewFiles.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.report(e);
                        installedExt = false;
                    }
                }

                // Render library is installed
                if (installedRender) {
                    // Extra fonts library is not installed
                    if (!installedExt && installRender && !PrintHand.getVendor().equals("blackberry") && !PrintHand.getVendor().equals("altarix")) {
                        ActivityPreviewFiles.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInstallFontsDialog();
                            }
                        });
                    } else {
                        worker = new RenderInitThread();
                        worker.start();
                    }
                }
                // Render library is not installed
                else {
                    try {
                        // Scans the app's assets/data folder for bundled packs by substring and
                        // stops once both are found. An IOException leaves both flags false, which
                        // leads to the download prompt.
                        String[] files = getAssets().list("data");
                        for (String file : files) {
                            if (file.contains("lib_k2render")) {
                                containsRender = true;
                            } else if (file.contains("lib_extra_fonts")) {
                                containsExt = true;
                            }

                            if (containsRender && containsExt)
                                break;

                        }
                    } catch (IOException e) {
                        ;
                    }
                    if (containsRender) {
                        if (installRender) {
                            // Here showDialogAlternative is always false, so a bundled install
                            // never sets modify.
                            installLibraries(true, containsExt, showDialogAlternative);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    showErrorRes(R.string.error_cant_install_render_library);
                                }
                            });
                        }
                    } else {
                        // With no bundled render the user is asked to download it, and the bundled
                        // fonts flag decides which variant of the dialog appears.
                        showInstallPrompt(containsExt);
                    }
                    worker = null;
                }
            }
		}

        /**
         * Shows the download dialog on the UI thread. OK records the choice in the
         * AskInstallRender preferences and starts a NetworkCheckThread that installs the render
         * and, when chosen, the fonts.
         */
        private void showInstallPrompt(final boolean containsExt) {
            final Runnable r = new Runnable() {
                // Assigned before the dialog is shown, so the OK listener can read its render-only
                // checkbox.
                InstallLibsDialog dialog;

                @Override
                public void run() {
                    dismissProgress();
                    InstallLibsDialog.Builder dialogBuilder = new InstallLibsDialog.Builder();
                    dialogBuilder.setActivity(ActivityPreviewFiles.this)
                            .setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences.Editor editor = getSharedPreferences("AskInstallRender", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("askRender", false);
                                    editor.putInt("idName", 12);
                                    editor.commit();
                                    startRenderThread();
                                }

                                protected void startRenderThread() {
                                    // Bundled fonts are always installed. Otherwise fonts are
                                    // installed unless the user ticked render-only.
                                    boolean installFonts = containsExt ? containsExt : !dialog.isOnlyRenderChecked();
                                    worker = new NetworkCheckThread(true, installFonts);
                                    worker.start();
                                }

                            })
                            .setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();

                                }
                            });
                    dialog = dialogBuilder.build();
                    if (containsExt)
                        dialog.showRenderOnlyDialog();
                    else
                        dialog.showInstallDialog();
                }
            };
            runOnUiThread(r);

        }

    }
    /**
     * Offers the extra fonts. Yes downloads only the fonts. No, or a remembered don't-ask choice,
     * starts LibraryInstallThread(false), which opens the file without them.
     */
    private void showInstallFontsDialog() {
        new DontAskAgainDialogBuilder(this, getString(R.string.dialog_install_fonts_text),
                R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                worker = new NetworkCheckThread(false, true);
                worker.start();
            }
        }, 0)
                .setDontAskOption(getString(R.string.label_check_dontshow), "install_fonts_dont_show",
                        new DontAskAgainDialogBuilder.SkipListener() {
                            @Override
                            public void onSkipped() {
                                worker = new LibraryInstallThread(false);
                                worker.start();
                            }
                        })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        worker = new LibraryInstallThread(false);
                        worker.start();
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_user_action_title).show();
    }

    /**
     * Checks both the stored version, which must be exactly "1.24", and the JNI file on disk. An
     * older or missing version counts as not installed even if the file exists.
     */
    private boolean isRenderInstalled() throws Exception {
        if (!"1.24".equals(prefs.getString("lib_k2render", ""))) {
            return false;
        }
        File k2render = StorageUtils.getPhoneDir(this, "lib_k2render");
        File k2renderJNI = new File(k2render, "libk2renderJNI.so");
        return k2renderJNI.exists();
    }

    /**
     * A Picture whose draw asks the render for the page at draw time instead of recording
     * commands. It fits the page into a view box that is swapped for landscape pages, optionally
     * inside a clip rectangle, and can cover everything outside that rectangle with white.
     */
    public class PageImagePicture extends Picture {
		
		private int pageNumber;
		private int pageWidth;
		private int pageHeight;
		private int dpi;
		private boolean landscape;
		private int viewWidth;
		private int viewHeight;
		private RectF clipRect;
		private boolean clipEnabled;
		private boolean drawBorders;
		
		public PageImagePicture(int pageNumber, int pageWidth, int pageHeight, int dpi, int viewWidth, int viewHeight, RectF clipRect, boolean clipEnabled, boolean drawBorders) {
			this.pageNumber = pageNumber;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
			this.dpi = dpi;
			// Landscape swaps the reported size. For example, a 600 x 800 view box with a 1100 x
			// 850 page reports 800 x 600.
			this.landscape = (pageWidth > pageHeight);
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			this.clipRect = clipRect;
			this.clipEnabled = clipEnabled;
			this.drawBorders = drawBorders;
		}

		@Override
		public int getWidth() {
			if (landscape) {
				return viewHeight;
			} else {
				return viewWidth;
			}
		}
		
		@Override
		public int getHeight() {
			if (landscape) {
				return viewWidth;
			} else {
				return viewHeight;
			}
		}
		
		@Override
		public void draw(Canvas can) {
			drawPage(can, true);
		}
		
		public int[] getSize() {
			return new int[] { getWidth(), getHeight() };
		}
		
		public void drawPage(Canvas can, boolean scale) {
			
			can.save();
			
			try {
			
				float w = getWidth();
				float h = getHeight();					
				
				// bscale is 100 times the view pixels per page inch on the tighter axis. For
				// example, a view of 800 x 1000 and a page of 850 x 1100 at 100 dpi, that is 8.5 x
				// 11 inches, give min(9411.8, 9090.9) = 9090.9 and a display dpi of 91.
				float bscale = Math.min(w * 100 / ((float)pageWidth / dpi), h * 100 / ((float)pageHeight / dpi));
				
				int desiredDPI = Math.round(bscale / 100);
				// With scaling, the factor doubles until the display dpi is no higher than the
				// capture dpi. For example, bscale 27272.7 at dpi 100 gives 273, then 136, then
				// 68, which stops the loop.
				if (scale) {
					int factor = 100; 
					while (true) {
						desiredDPI = Math.round(bscale / factor);
						if (desiredDPI <= dpi) {
							break;
						}
						factor = factor * 2;
					}
				}
				
				int[] size = new int[1];
				int[] size2 = new int[1];
				// The render is shared with other page jobs, so the dpi change, the size query and
				// the reads of width and height must happen under one lock.
				synchronized (render) {
					
					if ((render != null) && render.initialized) {
						
						render.setDisplayDpi(desiredDPI);
						render.getPageImageSize(pageNumber, 100);
						size[0] = render.width;
						size2[0] = render.height;	
					
					}
					// If the render is not initialized the sizes stay 0, and createBitmap then
					// throws IllegalArgumentException, which the outer catch swallows; only the
					// border pass runs.
					int imageWidth = size[0];
					int imageHeight = size2[0];
				
					if (clipEnabled) {
						can.translate(clipRect.left, clipRect.top);
					}
					
					float scalex = 1f;
					float scaley = 1f;
					// Scaling by the smaller ratio fits the view box inside the clip rectangle.
					// For example, a 500 x 700 clip in a 600 x 800 box gives min(0.833, 0.875) =
					// 0.833.
					if (clipEnabled) {
						scalex = clipRect.width() / w;
						scaley = clipRect.height() / h;
					}
					can.scale(Math.min(scalex, scaley), Math.min(scalex, scaley));
					
					// Maps render pixels to view units, so the page keeps its aspect ratio inside
					// the box.
					float scale2 = Math.min(w / imageWidth, h / imageHeight);
					can.scale(scale2, scale2);
					
					can.drawColor(Color.WHITE);
					Paint paint = createPaint();
					
					int h2 = imageHeight;
					int w2 = imageWidth;
					
					// The first try allocates one bitmap for the whole image. An OutOfMemoryError
					// halves the strip height and restarts the page, so a 1000 x 1400 image after
					// one failure is drawn as strips at y 0 and 700.
					while (true) {
						try {
							Bitmap bm = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
							for (int i = 0; i < imageHeight; i += h2) {
								int x = 0;
								while (x < imageWidth) {
									int _w2;
									int _h2;
									if ((x + w2) > imageWidth) {
										_w2 = imageWidth - x;
									} else {
										_w2 = w2;
									}
									if ((i + h2) > imageHeight) {
										_h2 = imageHeight - i;
									} else {
										_h2 = h2;
									}
									// A smaller bitmap is allocated only when both remaining
									// dimensions are short. A short last strip alone keeps the
									// full-size bitmap.
									if ((_w2 < w2) && (_h2 < h2)) {
										bm = Bitmap.createBitmap(_w2, _h2, Bitmap.Config.ARGB_8888);
									}
									if ((render != null) && render.initialized) {
										render.createPageImage(pageNumber, 100, x, i, bm);
										can.drawBitmap(bm, x, i, paint);
									}
									x = x + w2;
								}
							}
							break;
						} catch (OutOfMemoryError e) {
							h2 = h2 / 2;
						}
					}
				}
			} catch (Exception e) {
				;
			}
			
			// The transforms are undone first, so the borders below are drawn in plain view
			// coordinates.
			can.restore();
			
			// Four white bars cover every area outside clipRect, so clipRect must not be null when
			// borders are on.
			if (drawBorders) {
				can.save();
				Paint paint = createPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				can.drawRect(0, 0, getWidth(), clipRect.top, paint);
				can.drawRect(0, 0, clipRect.left, getHeight(), paint);
				can.drawRect(0, clipRect.bottom, getWidth(), getHeight(), paint);
				can.drawRect(clipRect.right, 0, getWidth(), getHeight(), paint);
				can.restore();
			}
			
		}
		
	}

	/**
	 * Page 1 size at 100 dpi, written by handler after each successful open.
	 */
	public static int pageWidth2;
	public static int pageHeight2;
	
	@Override
	protected void refreshPages() {
		
		// updating print options
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					if (!options.contains(scaleOption)) {
						options.add(scaleOption);
						options.add(showMarginsOption);
					}
				} else {
					if (options.contains(scaleOption)) {
						options.remove(scaleOption);
						options.remove(showMarginsOption);
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		} else {
			if (options.contains(scaleOption)) {
				options.remove(scaleOption);
				options.remove(showMarginsOption);
			}
		}
		
		loadSavedOptions();
		if (DeviceUtils.isFroyoOrLater()) {
			worker = new LibraryInstallThread(true);
			worker.start();
		} else {
			Toast.makeText(ActivityPreviewFiles.this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shared by the UI thread, the worker threads and the page jobs. It is replaced in
	 * onActivityResult and cleared in onDestroy, and page code checks initialized under its lock
	 * before use.
	 */
	private volatile K2Render render;
	/**
	 * Holds the last background thread started. hasValidLicense starts a new check only while this
	 * is null.
	 */
	private Thread worker;
	private String filePath;
	private File file;
	private SharedPreferences prefs;
	private boolean paused;
	private static boolean libraryLoaded = false;
	private ZoomImageView pictureView;
	private String description;
	private String[] dashboardTexts;
	/**
	 * Zero-based page index from the "pageNumber" extra of the preview action; handler uses it
	 * only in single-page mode.
	 */
	private int startPage = 0;

	@Override
	public void onCreate(Bundle b) {
		
		super.onCreate(b);

		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("files"));
		
		// The printer receives the FILES context before any paper or option handling below.
		contextType = ContextType.FILES;
		
		// tell printer that we about to open Files provider
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}
		
		description = null;
		paused = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// checking activity for source type
		final Intent intent = this.getIntent();
		printType = intent.getStringExtra("type");
		if (printType == null) {
			printType = "files";
		}
		
		filePath = intent.getStringExtra("path");
		if ("com.torrofen.printhand.action.preview.files".equals(intent.getAction())) {
			startPage = intent.getIntExtra("pageNumber", 0);
			Uri uri = intent.getData();
			// The preview action takes the path from the data URI and writes it back into the
			// intent, so later readers of "path" see the same file.
			file = new File(uri.getPath());
			filePath = file.getAbsolutePath();
			getIntent().putExtra("path", filePath);
		}
		
		boolean error = false;
		int errorMessage = 0;
		if ("com.torrofen.printhand.action.printobject".equals(intent.getAction())) {
			Uri uri = intent.getData();

			try {
				String uriString = uri.toString();
				if (uriString.indexOf("file:/") >= 0) {
					filePath = Uri.decode(uriString.substring(5));
				}
				intent.putExtra("path", filePath);

				description = intent.getStringExtra("description");
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
				errorMessage = R.string.error_file_open;
				error = true;
			}
			
		}
		
		if (printer != null) {
			try {

				// Resets the printer size until handler sets it from the first page of the opened
				// file.
				printer.setSize(0, 0);
				
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					options.add(scaleOption);
					options.add(showMarginsOption);
				}

				// apply paper size
				if (intent.getBooleanExtra("from_service", false)) {
					for (Option o : printer.getOptions()) {
						if (o.getId().contains("paper")) {
							String mediaName = intent.getStringExtra("media_size");
							for (OptionValue value : printer.getOptionValues(o)) {
								if (value.getKey().equals(mediaName)) {
									printer.setOption(o, value);
									break;
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		loadSavedOptions();
		
		// Box files are left for RenderInitThread to download, so only other sources without a
		// path are resolved here.
		if ((filePath == null) && ((printType == null) || !printType.equals("box"))) {
			try {
				Uri uri;
				if (Intent.ACTION_SEND.equals(intent.getAction())) {
					Bundle extras = intent.getExtras();
					uri = (Uri)extras.get(Intent.EXTRA_STREAM);
				} else {
					uri = intent.getData();
				}
				file = new File(uri.getPath());
				// A URI path that is not a readable regular file, such as a content URI, falls
				// through to copying its stream into the cache.
				if (!file.isFile() || !file.exists() || !file.canRead()) {
					file = null;
				}
				if (file == null) {
					file = new File(StorageUtils.getCacheDir(ActivityPreviewFiles.this, false, true), resolveFileName(uri));
					try (InputStream in = getContentResolver().openInputStream(uri);
						 OutputStream out = new FileOutputStream(file)) {
						byte[] buf = new byte[4096];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
					} catch (SecurityException e) {
						e.printStackTrace();
						error = true;
						errorMessage = R.string.error_file_open;
					}
				}
				filePath = file.getAbsolutePath();
				getIntent().putExtra("path", filePath);
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
				error = true;
				errorMessage = R.string.error_file_open;
			}
			
		}
		
		if (error) {

			showErrorRes(errorMessage);
			
		} else {
			
			// When the splash has been shown, the render and the library check are left to the
			// splash flow.
			if (!splashShown) {
				if (render == null) {
					render = new K2Render(renderListener);
				}
				hasValidLicense();
			}
			
		}
		
	}

	/**
	 * Name order: the URI's last segment if FileEntry.iconTypeForName gives a value above 1, then
	 * the provider display name, then "printhand_temp." plus the MIME extension or "tmp".
	 */
	private String resolveFileName(Uri uri) {
		// A decoded last segment can still contain slashes. For example, a document id of
		// "primary:Docs/a.pdf" yields "a.pdf".
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment != null) {
			String[] split = lastSegment.split("/");
			String result = fileNameOnly(Uri.decode(split[split.length - 1]));
			if (result != null && FileEntry.iconTypeForName(result) > 1) {
				return result;
			}
		}
		ContentResolver cr = getContentResolver();
		try {

			Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				// The projection asks only for the display name, so the first column is that name.
				int index = cursor.getColumnIndex(cursor.getColumnNames()[0]);
				String name = index >= 0 && cursor.moveToFirst() ? fileNameOnly(cursor.getString(index)) : null;
				cursor.close();
				if(name != null) {
					return name;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			CrashReporter.report(e);
		}
		String type = cr.getType(uri);
		// The cache file takes the MIME type's extension. For example, application/pdf gives
		// "printhand_temp.pdf", and an unknown type gives "printhand_temp.tmp".
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		if (extension == null) {
			extension = "tmp";
		}
		return "printhand_temp." + extension;
	}

	/**
	 * Keeps only the last path element, so names such as "../../x.pdf" become "x.pdf" and the
	 * cache file lands directly in the cache directory. An empty name, "." or ".." give null so
	 * that callers fall back to their default name.
	 */
	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 15 is the network settings request from NetworkCheckThread. Both codes discard the
		// render for a fresh one and rerun the library check, and 89 also sets refreshPending.
		if (requestCode == 89 || requestCode == 15) {
			splashShown = false;
			render = new K2Render(renderListener);
			if (DeviceUtils.isFroyoOrLater()) {
				worker = new LibraryInstallThread(true);
				worker.start();
			} else {
				Toast.makeText(this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
			}
		}
	    if (requestCode == 89) {
	    	refreshPending = true;
	    }
	}

	/**
	 * Refreshes the dashboard and starts the library check only if no worker is recorded and no
	 * refresh is pending.
	 */
	protected void hasValidLicense() {

		if (!singlePageMode) {
			updateDashboard();
		}
		if ((worker == null) && !refreshPending) {
			if (DeviceUtils.isFroyoOrLater()) {
				worker = new LibraryInstallThread(true);
				worker.start();
			} else {
				Toast.makeText(this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// The dashboard is rebuilt only after a pause, and never in single-page mode.
		if (paused && !singlePageMode) {
			updateDashboard();
		}
		paused = false;
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onDestroy() {
		
		if (singlePageMode && (pictureView != null)) {
			pictureView.setPicture(null);
		}
		
		if (render != null) {
			// The native file is closed and the render destroyed under its lock, so a page job
			// holding the lock finishes first. Later jobs see a null render.
			synchronized (render) {
				if (render.initialized) {
					render.closeFile();
					render.destroy();
				}
			}
		}		
		render = null;
		paused = false;
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting the same picture again makes the zoom view fit it to the new configuration.
		if (singlePageMode && (pictureView != null) && (pictureView.pictureDrawable != null)) {
			pictureView.setPicture(pictureView.pictureDrawable.getPicture());
		}
	}
	
	/**
	 * Streams the cloud file into the cache directory under its sanitized name, or
	 * "printhand_temp.tmp", while showing percent progress. Any failure is reported and filePath
	 * stays unchanged.
	 */
	private void downloadCloudFile(CloudFile2 cloudFile) {
		try {
			long size = cloudFile.getSize();
			InputStream in = cloudFile.openStream();
			
			String cloudName = fileNameOnly(cloudFile.getFileName());
			if (cloudName == null) {
				cloudName = "printhand_temp.tmp";
			}
			file = new File(StorageUtils.getCacheDir(this, false, true), cloudName);
			
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				int len;
				long readBytes = 0;
				long lastPercent = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					readBytes = readBytes + len;
					if (size > 0) {
						// The percentage is pushed only when it rises. For example, a size of
						// 1000000 bytes reaches 10% after 102400 bytes, and the UI is updated
						// about a hundred times at most.
						final int percent = (int)(100 * readBytes / size);
						if (percent > lastPercent) {
							BasePreviewActivity.activeActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									BasePreviewActivity.activeActivity.setProgressPercent(percent);
								}
							});
							lastPercent = percent;
						}
					}
				}
			} finally {
				// The nested finally closes the input stream even if closing the output throws.
				try {
					if (out != null) out.close();
				} finally {
					in.close();
				}
			}

			filePath = file.getAbsolutePath();
			getIntent().putExtra("path", filePath);
			
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the header icon and the two header texts once and caches them, then rebinds both
	 * dashboards with the current page count on every call.
	 */
	private void updateDashboard() {
		
		if (dashboardTexts == null) {
			int iconId = 0;
			if ("google_docs".equals(printType)) {
				iconId = R.drawable.icon_gdrive;
			} else if ("box".equals(printType)) {
				iconId = R.drawable.icon_box;
			} else if ("dropbox".equals(printType)) {
				iconId = R.drawable.icon_dropbox;
			} else if ("sugarsync".equals(printType)) {
				iconId = R.drawable.icon_sugarsync;
			} else if ("skydrive".equals(printType)) {
				iconId = R.drawable.icon_skydrive;
			} else if ("evernote".equals(printType)) {
				iconId = R.drawable.icon_evernote;
			} else if ("adobe".equals(printType)) {
				iconId = R.drawable.icon_creative;
			} else {
				// Local files get the icon that FileEntry maps from the path's name.
				iconId = FileEntry.iconResIds[FileEntry.iconTypeForName(filePath)];
			}
			
			((ImageView)(findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon))).setImageResource(iconId);
			((ImageView)(findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon))).setImageResource(iconId);

			if ("google_docs".equals(printType) || "box".equals(printType) || "dropbox".equals(printType) || "sugarsync".equals(printType) ||
					"skydrive".equals(printType) || "evernote".equals(printType) || "adobe".equals(printType)) {
				// Cloud sources take their type and title from the intent extras. Local files use
				// the description when one was given, otherwise PrintUtils.splitPath's two parts
				// of the path.
				dashboardTexts = new String[] {getIntent().getStringExtra("doc_type"), getIntent().getStringExtra("doc_title")};
			} else {
				if (description != null) {
					dashboardTexts = new String[] {getIntent().getStringExtra("doc_type"), description};
				} else {
					dashboardTexts = PrintUtils.splitPath(filePath);
				}
			}
			
		}
		
		// The second header text doubles as the print job name.
		jobName = dashboardTexts[1];
		bindHeader((ViewGroup)findViewById(R.id.preview_dashboard_h), dashboardTexts[0], dashboardTexts[1], String.format(getResources().getString(R.string.label_pages), pageCount));
		bindHeader((ViewGroup)findViewById(R.id.preview_dashboard_v), dashboardTexts[0], dashboardTexts[1], String.format(getResources().getString(R.string.label_pages), pageCount));
		
	}
	
	@Override
	protected PageRenderer createScaledPageJob(final int page, final int pageWidth_, final int pageHeight_, final int dpi, final int pnum) {
		return new PageRenderer() {
			
			@Override
			public Picture capture() {
				
				int pageWidth = 0;
				int pageHeight = 0;
				
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				
				Rect margins = new Rect();
				if (printer != null) {
					try {
						margins = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				
				RectF rect = new RectF();
				
				try {
					render.getPageImageSize(page + 1, 100);
					pageWidth = render.width;
					pageHeight = render.height;
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
					return null;
				}
				
				// The picture box is the paper size, swapped when the page is landscape.
				if (pageWidth < pageHeight) {
					rect.set(0, 0, pageWidth_, pageHeight_);
				} else {
					rect.set(0, 0, pageHeight_, pageWidth_);
				}
				
				if (!margins.isEmpty()) {
					if (pageWidth < pageHeight) {
						// With portrait content the printable rectangle is used directly.
						rect.set(margins.left, margins.top, margins.right, margins.bottom);
					} else {
						// Landscape content rotates the printable area. For example, bottom margin
						// 770 on a 612 x 792 page starts the rect at 792 - 770.
						rect.set(pageHeight_ - margins.bottom, margins.left, pageHeight_ - margins.top, margins.right);
					}
				}
				
				// The "scale" option with key 1 makes the picture fit inside the printable
				// rectangle instead of the full box.
				boolean clip = false;
				for (PrintOption o : options) {
					if (o.getKey().equals("scale")) {
						if (o.getSelectedKey() == 1) {
							clip = true;
						}
						break;
					}
				}
				
				// The capture dpi steps down 600, 300, 150, 100 after each OutOfMemoryError. Any
				// other exception, or a failure at 100, returns null.
				int dpiLocal = 600;
				while (true) {
					try {
						
						ServiceLocator.clearMemory();
						
						Picture pic;
						synchronized (render) {
							render.setDisplayDpi(dpiLocal);
							render.getPageImageSize(page + 1, 100);
							pic = new PageImagePicture(page + 1, render.width, render.height, dpiLocal, pageWidth_, pageHeight_, rect, clip, false);
						}
						return pic;
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
						break;
					} catch (OutOfMemoryError e) {
						if (dpiLocal > 300) {
							dpiLocal = 300;
						} else if (dpiLocal > 150) {
							dpiLocal = 150;
						} else if (dpiLocal > 100) {
							dpiLocal = 100;
						} else {
							break;
						}
					}
				}
				return null;
			}
			
			@Override
			public Bitmap renderRegion(Rect region) {
				// The bitmap has the region's own size, and the render fills it in step 2.
				Rect regionDst = new Rect(region);
				Bitmap bitmap = Bitmap.createBitmap(regionDst.width(), regionDst.height(), Bitmap.Config.ARGB_8888);

				// checking options
				int inputPageWidth_ = dpi;
				int inputPageHeight_ = pnum;
				int option = 0;
				for (PrintOption o : options) {
					if (o.getKey().equals("scale")) {
						option = o.getSelectedKey();
					}
				}
				
				
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				
				Rect margins = new Rect();
				if (printer != null) {
					try {
						margins = printer.getPrintableArea().getRect();
						// Printable-area units are taken as 1/72 inch. For example, a 2400-pixel
						// region over a 576-unit width gives 300 dpi; when that differs from dpi
						// by more than 1, the vertical resolution follows it. The margins then
						// become pixels, so 18 units at 300 dpi become 75.
						inputPageWidth_ = region.width() * 72 / margins.width();
						if (Math.abs(dpi - inputPageWidth_) > 1) {
							inputPageHeight_ = inputPageWidth_;
						}
						margins.set(
								margins.left * inputPageWidth_ / 72, 
								margins.top * inputPageHeight_ / 72, 
								margins.right * inputPageWidth_ / 72, 
								margins.bottom * inputPageHeight_ / 72);
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}

				// Page size in output pixels, for example 612 units at 300 dpi giving 2550.
				int w = pageWidth_ * inputPageWidth_ / 72;
				int h = pageHeight_ * inputPageHeight_ / 72;
				
				
				int pageWidth = 0;
				int pageHeight = 0;
				
				synchronized (render) {
					if ((render != null) && render.initialized) {
						
						// step #1 - find optimal DPI
						int dpi = 0;
						int scale = 0;
						int resultTX = 0;
						int resultTY = 0;
						boolean rotate;
						// Raises the display dpi in steps of 100 until the zoom percentage needed
						// to fill the target is under 1000. For example, a page 210 pixels wide at
						// dpi 100 needs 1214 for 2550 pixels, and at dpi 200 it is 420 pixels wide
						// and needs 607, which stops the loop.
						while (true) {
							dpi = dpi + 100;
							render.setDisplayDpi(dpi);
							render.getPageImageSize(page + 1, 100);
							pageWidth = render.width;
							pageHeight = render.height;						
							
							// Rotation is needed when the page and paper orientations differ.
							rotate = (pageWidth > pageHeight) ^ (pageWidth_ > pageHeight_);
							if (rotate) {
								switch (option) {
								case 0:
									// In the rotated frame the band's left edge becomes the page's
									// y offset, and the x offset is counted back from the bottom
									// of the page.
									resultTX = h - regionDst.bottom;
									resultTY = regionDst.left;
									scale = Math.round(Math.min(w * 100.0f / pageHeight, h * 100.0f / 
										pageWidth));
									break;
								case 1:
									resultTX = h - regionDst.bottom;
									resultTY = regionDst.left;
									// With the "scale" option on key 1, offsets are taken relative
									// to the printable rectangle and the zoom fits the page into
									// it.
									resultTX = resultTX - (h - margins.bottom);
									resultTY = resultTY - margins.left;
									scale = Math.round(Math.min(margins.width() * 100.0f / pageHeight, margins.height() * 100.0f / 
										pageWidth));
									break;
								}
							} else {
								switch (option) {
								case 0:
									resultTX = regionDst.left;
									resultTY = regionDst.top;
									scale = Math.round(Math.min(w * 100.0f / pageWidth, h * 100.0f / 
										pageHeight));
									break;
								case 1:
									resultTX = regionDst.left;
									resultTY = regionDst.top;
									resultTX = resultTX - margins.left;
									resultTY = resultTY - margins.top;
									scale = Math.round(Math.min(margins.width() * 100.0f / pageWidth, margins.height() * 100.0f / 
										pageHeight));
									break;
								}
							}
							if (scale < 1000) break;
						} 
						Canvas can = new Canvas(bitmap);
						can.drawColor(Color.WHITE);
						
						// step #2 - render page part by part
						if (rotate) {
							// A strip as tall as the band is wide is tried first, halving on
							// OutOfMemoryError. If even 4 pixels fails, strip stays null and the
							// band remains white.
							int h2 = regionDst.width();
							Bitmap strip = null;
							while (h2 > 4) {
								try {
									strip = Bitmap.createBitmap(regionDst.height(), h2, Bitmap.Config.ARGB_8888);
									break;
								} catch (OutOfMemoryError e) {
									h2 = h2 / 2;
								}
							}
							Paint paint = createPaint();
							// The rotation by 270 degrees and the shift by the band height place
							// each strip turned onto the band. The canvas then moves down by one
							// strip while resultTY advances by the same amount.
							can.rotate(270);
							can.translate(-regionDst.height(), 0);
							int endTY = resultTY + regionDst.width();
							while (strip != null && resultTY < endTY) {
								render.createPageImage(page + 1, scale, resultTX, resultTY, strip);

								resultTY = resultTY + h2;
								can.drawBitmap(strip, 0, 0, paint);
								can.translate(0, h2);
							}
						} else {
							// Without rotation the page band is rendered straight into the output
							// bitmap.
							render.createPageImage(page + 1, scale, resultTX, resultTY, bitmap);
						}
					}
				}

				// If the render is not initialized, the bitmap is returned all white.
				return bitmap;
			}

		};
	}
	
	@Override
	protected PageRenderer createPageJob(final int page, final int pageWidth_1, final int pageHeight_1, final int dpi) {
		return new PageRenderer() {
			
			@Override
			public Picture capture() {
				
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();

				// Without a printer, the paper size comes from BasePreviewActivity's static
				// fields, with its height used as width and its width as height.
				int pageWidth_ = BasePreviewActivity.pageHeight;
				int pageHeight_ = BasePreviewActivity.pageWidth;
				Rect margins = new Rect();
				if (printer != null) {
					try {
						pageWidth_ = printer.getPrintableArea().getPaperWidth();
						pageHeight_ = printer.getPrintableArea().getPaperHeight();
						margins = printer.getPrintableArea().getRect();
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				
				int width = 0;
				int height = 0;
				
				synchronized (render) {
					try {
						render.getPageImageSize(page + 1, 100);
						width = render.width;
						height = render.height;
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
						return null;
					}
				}
				
				int pageWidth = pageWidth_1;
				int pageHeight = pageHeight_1;
				// Landscape content swaps the view box.
				if (width >= height) {
					pageWidth = pageHeight_1;
					pageHeight = pageWidth_1;
				}
				
				int pageSize = pageWidth_;
				// pageSize is the paper edge lying along the view's width, used to turn
				// printable-area units into view units. When content and paper orientations
				// differ, the margins rotate. For example, paper 612 x 792 with margins 18, 18,
				// 594, 774 and a 776-wide view gives scale 0.98 and rect 17.6, 17.6, 758.4, 582.0.
				if ((width < height) ^ (pageWidth_ < pageHeight_)) {
					pageSize = pageHeight_;
				}

				RectF rect = new RectF(0, 0, pageWidth, pageHeight);
				if (!margins.isEmpty()) {
					float scale = (float) pageWidth / pageSize;
					if ((width < height) ^ (pageWidth_ < pageHeight_)) {
						rect.set(pageWidth - scale * margins.bottom, scale * margins.left, pageWidth - scale * margins.top, scale * margins.right);
					} else {
						rect.set(scale * margins.left, scale * margins.top, scale * margins.right, scale * margins.bottom);
					}
				}
								
				boolean clip = false;
				for (PrintOption o : options) {
					if (o.getKey().equals("scale")) {
						if (o.getSelectedKey() == 1) {
							clip = true;
						}
						break;
					}
				}
				
				// The "show_pr_margins" option with key 1 makes the picture paint white outside
				// the printable rectangle.
				boolean drawBorders = false;
				for (PrintOption o : options) {
					if (o.getKey().equals("show_pr_margins")) {
						if (o.getSelectedKey() == 1) {
							drawBorders = true;
						}
						break;
					}
				}

				// Each attempt clears cached memory and uses the job's dpi. An OutOfMemoryError
				// leads to another attempt unless that dpi is 50 or less, and any other exception
				// returns null.
				while (true) {
					int dpiLocal = dpi;
					try {
						
						ServiceLocator.clearMemory();
						
						synchronized (render) {
							render.setDisplayDpi(dpiLocal);
							render.getPageImageSize(page + 1, 100);
							return new PageImagePicture(page + 1, width, height, dpiLocal, pageWidth_1, pageHeight_1, rect, clip, drawBorders);
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
						break;
					} catch (OutOfMemoryError e) {
						if (dpiLocal <= 50) {
							break;
						}
					}
				}
				return null;
			}
			
			@Override
			public Bitmap renderRegion(Rect region) {
				return null;
			}

		};
	}
	
	@Override
	protected void updatePrintOptions() {
		String action = PrintUtils.sourceLabels.get("files");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", action);
		FlurryAgent.logEvent("Print data " + action);
		FlurryAgent.logEvent("Print data", params);
	}
	
}
