/*
 * Prints SMS and MMS conversations: message threads passed in the launching intent are read from
 * the telephony providers, laid out onto paginated pictures, and handed out page by page to the
 * preview and print pipeline. A MessageLoaderThread calls buildMessageItems to turn each
 * conversation into a header item followed by its messages and any draft, then hasValidLicense
 * turns the chosen options into a page rectangle and runs MessageRenderer over those items. The
 * static sharedRenderer holds the finished pictures, which the PageRenderer returned by
 * createScaledPageJob reads by index. refreshPages rebuilds the margin and scale options for the
 * current printer before starting the thread again.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ContactResolver;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.widget.MessageInfo;
import com.torrofen.printhand.ui.widget.MessageItem;
import com.torrofen.printhand.util.PicturePaginator;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ActivityPreviewMessages extends BasePreviewActivity {
	
	/**
	 * Single-column projection, so findDraftText reads the draft body from column 0.
	 */
	private static final String[] BODY_PROJECTION = { Sms.BODY };
	/**
	 * Column order matters: findDraftUri reads the id from column 0, the subject from 1 and its
	 * charset from 2.
	 */
	private static final String[] DRAFT_PROJECTION = { Mms.Draft._ID, Mms.Draft.SUBJECT, Mms.Draft.SUBJECT_CHARSET };

	
	/**
	 * Draws items onto a PicturePaginator canvas, moving the canvas and yOffset down as it goes
	 * and using startColumn and hasRoomFor to move to new columns or pages.
	 */
	private class MessageRenderer extends PicturePaginator {
		
		public MessageRenderer(int srcWidth, int srcHeight, int columns, Rect printArea, float scale, Rect bounds, boolean autoRotate) {
			
			super(srcWidth, srcHeight, columns, printArea, scale, bounds, autoRotate);
		}
		
		/**
		 * Items with type 0 are conversation headers drawn as a grey band; all others are
		 * messages, drawn as an image row, then the name and body on one line, then a grey date
		 * line.
		 */
		public void drawMessages(Parcelable[] messages) {
			
			// Clears earlier layout so one renderer can be run again from scratch.
			reset();
			
			for (int i = 0; i < messages.length; i++) {
				startColumn();
						
				MessageItem message = (MessageItem) messages[i];
				
				if (Integer.valueOf(message.type) == 0) {
										
					Paint paint = ActivityPreviewMessages.createPaint();
					paint.setStyle(Paint.Style.FILL);
										
					// The address is only repeated when it differs from the name, so a contact
					// with no resolved name prints once.
					String text = message.name.equals(message.address) ? message.name : message.name + ": " + message.address;
					
					// Band height in unscaled units: wrapped lines of the header text at size 70
					// plus 30 of padding.
					int height = countLines(text, 70, true, 0, 20) + 30;
					
					// When hasRoomFor reports true the index steps back, so the same header is
					// retried after the next loop pass calls startColumn.
					if (hasRoomFor(10, height + 45)) {
						i--;
						continue;
					} else {
						fillRect(0xffd8d8d8, 0, 0, (int) columnWidth, (int) (height * scale));
					}
					
					paint.setColor(Color.BLACK);
					
					paint.setAntiAlias(true);
					paint.setSubpixelText(true);
					
					drawText(text, 70, true, 0, 20, 70, height, paint);
					
					continue;
				}
				
				if (message.attachments != null) {
					
					// The gap above the image row is twice the gap between images; at scale 0.7
					// that is 7 and 3 pixels after truncation.
					int originalIndent = (int)(5 * scale * 2);
					int indent = (int)(5 * scale);
					
					canvas.translate(0, originalIndent);
					yOffset += originalIndent;
					
					Paint paint = ActivityPreviewMessages.createPaint();
					
					int maxRowHeight = 0;
					int maxRowWidth = 0;
					
					for (int j = 0; j < message.attachments.size(); j++) {
						
						// Images are sized to a 600-unit box scaled by the font scale, clamped to
						// the print area height with the width shrunk to match.
						int rendWidth = 600;
						int rendHeight = (int) (rendWidth * scale);
						
						if (rendHeight > printArea.height()) {
							rendHeight = printArea.height();
							rendWidth = (int) (rendHeight / scale);
						}
						
						Bitmap pic = ServiceLocator.getDispatcher().decodeUriImage(message.attachments.get(j), activeActivity, new int[2], 10, rendHeight);
						
						if (pic != null) {
							
							// Decoded bitmaps are kept in the activity list, which onDestroy
							// drops.
							if (renderedBitmaps == null) renderedBitmaps = new ArrayList<Bitmap>();
							renderedBitmaps.add(pic);
							
							// Width follows the bitmap's aspect ratio at the target height; an
							// 800x600 image with rendHeight 420 gives w = 560, h = 420. rendHeight
							// is then reused to hold the unscaled height passed to hasRoomFor.
							int w = pic.getWidth() * rendHeight / pic.getHeight();
							int h = rendHeight;
							rendHeight = rendWidth;
							
							// Too wide for a column: w shrinks to one pixel under the column width
							// and h follows; with columnWidth 500 the same image gives w = 499, h
							// = 374 and an unscaled height of 374 / 0.7 = 534.
							if (w > columnWidth) {
								w = (int) (columnWidth - 1);
								h = pic.getHeight() * w / pic.getWidth();
								rendHeight = (int) (h / scale);
							}
							
							// maxRowHeight is raised before the wrap test, so the step down on a
							// wrap also includes the picture being placed.
							if (maxRowHeight < h) maxRowHeight = h;
							
							if (hasRoomFor(0, rendHeight)) {
								startColumn();
							}
							
							// the picture does not fit into the current row, start a new one
							if (!(maxRowWidth + w < columnWidth)) {
								// Moves back to the left edge of the row and down past it plus the
								// gap; yOffset must follow every vertical translate so the
								// paginator knows how far down the column is.
								canvas.translate(-maxRowWidth, maxRowHeight + indent);
								yOffset += maxRowHeight + indent;
								
								maxRowHeight = h;
								maxRowWidth = 0;
								
								// Adds the gap to the unscaled height before checking room for the
								// new row.
								rendHeight += 5;
								
								if (hasRoomFor(0, rendHeight)) {
									startColumn();
								}
							}
							
							// The whole bitmap is stretched into a w by h box at the current
							// canvas origin.
							canvas.drawBitmap(pic, new Rect(0, 0, pic.getWidth(), pic.getHeight()), new Rect(0, 0, w, h), paint);
							
							// The origin moves right past the picture and the gap, and maxRowWidth
							// records that distance so the row can later be undone.
							canvas.translate(w, 0);
							canvas.translate(indent, 0);
							
							maxRowWidth += w + indent;
							
							// After the last attachment the canvas returns to the left edge and
							// moves below the row so the text starts under the images.
							if (j == message.attachments.size() - 1) {
								canvas.translate(-maxRowWidth, maxRowHeight);
								yOffset += maxRowHeight;
							}
								
						}
					}
				}
				
				
				// Name and body are drawn as two pieces so the name can be measured and the body
				// continued after it.
				String metaText = message.name + ": ";
				String bodyText = message.body + " ";
				
				String subject = message.subject;
				if (subject != null && subject.length() > 0) {
					// A non-empty subject is shown in angle brackets ahead of the body, e.g. "<Hi>
					// see you ".
					bodyText = "<" + subject + "> " + bodyText;
				}
				
				Paint paint = ActivityPreviewMessages.createPaint();
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(45); //set default text size
				
				//first, we need to check if we have room for meta info + fair amount of dateText (minimum)
				int heightReq = countLines(metaText + bodyText, 45, true, 0, 20) + (message.date != null ? countLines(message.date, 30, false, 0, 10) : 0); 
				
				// A new column is started only when hasRoomFor reports true for the full height
				// but false for the text without the date.
				if (hasRoomFor(0, heightReq)) { 
					if (!hasRoomFor(0, countLines(metaText + bodyText, 45, true, 0, 20))) {
						startColumn();
					}
				}

				// Sums per-character widths at size 45 to get the unscaled width of "name: ", used
				// below as the body's indent.
				float[] widths = new float[metaText.length()];
				paint.getTextWidths(metaText, 0, metaText.length(), widths);
				
				float metaTextWidth = 0;
				for (int wIdx = 0; wIdx < widths.length; wIdx++) metaTextWidth += widths[wIdx];
				
				
				// The name is drawn with a 55-unit line height at size 45.
				drawText(metaText, 45, true, 0, 20, 45, 55, paint);
				
				// go back up so the body continues on the line of the name
				canvas.translate(0, scale * -55);
				yOffset += scale * -55;
				
				// The body starts on the name's line, indented by the measured name width scaled
				// to page units.
				drawText(bodyText, 45, false, metaTextWidth * scale, 20, 45, 55, paint);
				
				
				// Grey colour for the date line; the same paint object was used for the text
				// above.
				paint.setColor(0xff808080);
				
				if (message.date != null) {
					drawText(message.date, 30, false, 0, 10, 30, 40, paint);
				}			
			}
			
			// Closes the last page so getPictures includes it.
			finishPicture();
		}
	}
	/**
	 * Static so page jobs created later can read the pictures; replaced on each hasValidLicense
	 * call.
	 */
	private static MessageRenderer sharedRenderer;
	
	private ContactResolver contactResolver;
	/**
	 * Conversation list from the intent's "data" extra; the loader thread locks on it while
	 * building items.
	 */
	private Parcelable[] intentMessages;
	private String[] dashboardLabels;
	/**
	 * Built items: header items of type 0 and message items of type 1.
	 */
	private Parcelable[] messageItems;

	private CharSequence[] fontSizeLabels;
	/**
	 * Font scales matched by index to fontSizeLabels: 0.5, 0.7 and 1.0.
	 */
	private float[] fontSizeScales;
	
	private MessageLoaderThread loaderThread;
	
	private List<Bitmap> renderedBitmaps = null;
	
	@Override
	protected void refreshPages() {
		
		// Falls back to the activity page size with width and height swapped when no printer or
		// its area cannot be read.
		int widthPoints = pageHeight;		//initial default values to be used if can't get data from printer
		int heightPoints = pageWidth; 
		
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				widthPoints = printer.getPrintableArea().getPaperWidth();
				heightPoints = printer.getPrintableArea().getPaperHeight();
				
				// The scale and show-margins options are offered only while the printer's
				// printable rectangle does not cover the whole paper; they are added or removed as
				// a pair.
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
		
		// Keeps the margins choice made before this rebuild, defaulting to key 2.
		int oldMarginsIdx = 2;
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				oldMarginsIdx = option.getSelectedKey();
			}
		}

		SparseArray<String> marginsArray = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			// A margin stays available only if four times its value, at 72 points per unit, fits
			// the page width and height; for 612-point wide paper, 612 / 4 = 153 allows any value
			// whose times-72 product is under 153.
			if (widthPoints / 4 > marginValues[i] * 72 && heightPoints / 4 >= marginValues[i] * 72) {
				marginsArray.put(i, marginLabels[i].toString());
			}
		}
		PrintOption marginsOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), marginsArray);
		// Keys are label indices but the fallback uses the entry count; with four labels and three
		// kept, an old key 3 becomes key 2.
		if (oldMarginsIdx >= marginsArray.size()) {
			marginsOption.selectKey(marginsArray.size() - 1);
		} else {
			marginsOption.selectKey(oldMarginsIdx);
		}
		// Replaces the margins option in place so the option order is kept.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, marginsOption);
				break;
			}
		}

		// Without built items the conversations are read again from the intent; otherwise the
		// thread only lays out the existing items.
		if (messageItems == null) {
			contactResolver = new ContactResolver(this);
			intentMessages = getIntent().getParcelableArrayExtra("data");
			loaderThread = new MessageLoaderThread(true);
			loaderThread.start();
		} else {
			loaderThread = new MessageLoaderThread(false);
			loaderThread.start();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Analytics event naming this preview's data source.
		FlurryAgent.logEvent("Preview " + PrintUtils.sourceLabels.get("messages"));
		
		contextType = ContextType.DEFAULT;
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();

		if (printer != null) {
			printer.setContextType(contextType);
		}
		
		contactResolver = new ContactResolver(this);
		
		intentMessages = getIntent().getParcelableArrayExtra("data");

		// Small, normal and large labels line up with fontSizeScales by index.
		fontSizeLabels = new CharSequence[3];
		fontSizeLabels[0] = getResources().getString(R.string.label_font_size_small);
		fontSizeLabels[1] = getResources().getString(R.string.label_font_size_normal);
		fontSizeLabels[2] = getResources().getString(R.string.label_font_size_large);
		
		fontSizeScales = new float[3];
		fontSizeScales[0] = 0.5f;
		fontSizeScales[1] = 0.7f;
		fontSizeScales[2] = 1.0f;
		
		SparseArray<String> optionValues = new SparseArray<String>(fontSizeLabels.length);
		for (int i = 0; i < fontSizeLabels.length; i++) {
			optionValues.put(i, fontSizeLabels[i].toString());
		}
		PrintOption fontSizeOption = new PrintOption("fontSize", getResources().getString(R.string.label_font_size), optionValues);
		// Normal size is the default.
		fontSizeOption.selectKey(1);
		options.add(fontSizeOption);
		
		// Options are appended in this order: font size, orientation, margins, columns, then scale
		// and show margins when they apply. hasValidLicense walks them in list order, so margins
		// comes before scale.
		options.add(orientationOption);
		
		
		// The page size is already in points, the same units refreshPages uses.
		int widthPoints = pageHeight;	//initial default value
		int heightPoints = pageWidth;	//initial default value
		
		if (printer != null) {
			try {
				widthPoints = printer.getPrintableArea().getPaperWidth();
				heightPoints = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		// The same check as in refreshPages decides which margin labels are offered, reusing the
		// cleared font size array.
		optionValues.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			if (widthPoints / 4 > marginValues[i] * 72 && heightPoints / 4 >= marginValues[i] * 72) {
				optionValues.put(i, marginLabels[i].toString());
			}
		}
		PrintOption marginsOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), optionValues);
		// Key 2 is the default margin choice.
		marginsOption.selectKey(2);
		options.add(marginsOption);
		
		options.add(columnsOption);
		
		
		if (printer != null) {
			try {
				if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
					options.add(scaleOption);
					options.add(showMarginsOption);
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		// Saved choices are restored after every option exists so each can find its entry.
		restoreSavedOptions();
		
		// On a recreated activity the loader is not started here.
		if (savedInstanceState == null) {
			loaderThread = new MessageLoaderThread(true);
			loaderThread.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the list of decoded bitmaps kept by the renderer.
		renderedBitmaps = null;
	}
	
	/**
	 * For each conversation adds a header item, then every SMS and MMS row in the thread, then an
	 * SMS draft or, failing that, an MMS draft. Rows of other transport types are skipped.
	 */
	private MessageItem[] buildMessageItems(Parcelable[] data) {
		
		Vector<MessageItem> result = new Vector<MessageItem>();
		
		for (int i = 0; i < data.length; i++) {
			
			// The mms-sms conversation URI returns SMS and MMS rows together, told apart by
			// transport_type in column 0.
			Uri uri = Uri.parse("content://mms-sms/conversations/" + ((MessageInfo) data[i]).threadId);
			// Type 0 marks a conversation header; only name and address are set.
			result.add(new MessageItem(0, ((MessageInfo) data[i]).name, ((MessageInfo) data[i]).address, null, null, null, null));

			Cursor cursor = getContentResolver().query(uri, new String[] {
					"transport_type",						// 0
					"_id",									// 1
					"thread_id",							// 2
					"address",								// 3
					"body",									// 4
					"date",									// 5
					"read",									// 6
			        "type",									// 7
			        "status",								// 8
			        "sub",									// 9
			        "sub_cs",								// 10
			        "date",									// 11 
			        "read",									// 12
			        "m_type",								// 13
			        "msg_box",								// 14
			        "d_rpt",								// 15
			        "rr",									// 16
			        "err_type",								// 17
	        }, null, null, null);
			
			while (cursor.moveToNext()) {
				
				String name = null;
				String address = null;
				String date = null;
				String subject = null;
				String transport = cursor.getString(0);
				String body = ""; 
				List<Uri> attachments = null;
				
				if ("sms".equals(transport)) {
					long messageId = cursor.getLong(1);
					ContentUris.withAppendedId(Sms.CONTENT_URI, messageId);
					
					int boxId = cursor.getInt(7);
					address = cursor.getString(3);
					// Sent, outbox, queued and failed SMS are labelled with the "me" string;
					// received ones with the resolved contact name.
					name = boxId == Sms.MESSAGE_TYPE_FAILED || boxId == Sms.MESSAGE_TYPE_OUTBOX || boxId == Sms.MESSAGE_TYPE_SENT || boxId == Sms.MESSAGE_TYPE_QUEUED ? PrintHand.getContext().getResources().getString(R.string.label_me) : contactResolver.getContactName(address);
					body = cursor.getString(4);
					date = getString(R.string.sent_on);
					long timestamp = cursor.getLong(5);
					// Fills the sent_on format with the formatted timestamp from column 5.
					date = String.format(date, PrintUtils.formatTimeStamp(PrintHand.getContext(), timestamp));
					
				} else if ("mms".equals(transport)) {
					
					long messageId = cursor.getLong(1);
					Uri mUri = ContentUris.withAppendedId(Mms.CONTENT_URI, messageId);
					
					cursor.getInt(14);
					int msgType = cursor.getInt(13);
					
					String subjectStr = cursor.getString(9);
					if (!TextUtils.isEmpty(subjectStr)) {
						// The subject is decoded with the charset from column 10.
						subject = new EncodedStringValue(cursor.getInt(10), PduPersister.getBytes(subjectStr)).getString();
					}
					
					PduPersister p = PduPersister.getPduPersister(this);
					
					try {
						// An MMS not yet downloaded has no body, so its content location is shown
						// as the body text.
						if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == msgType) {
							NotificationInd msgNotification = (NotificationInd) p.load(mUri);
							
							EncodedStringValue val = msgNotification.getFrom();
							if (val == null) {
								address = PrintHand.getContext().getResources().getString(R.string.label_anonymous);
								name = address;
							} else {
								address = val.getString();
								name = contactResolver.getContactName(address);
							}
							
							body = new String(msgNotification.getContentLocation());
							
							// The expiry is multiplied by 1000 to turn seconds into milliseconds
							// for formatting.
							long timestamp = msgNotification.getExpiry() * 1000;
							date = getString(R.string.sent_on);
							date = String.format(date, PrintUtils.formatTimeStamp(this, timestamp));
							
						} else {
							MultimediaMessagePdu msgInfo = (MultimediaMessagePdu) p.load(mUri);
							com.android.mms.model.SlideshowModel slideshow = com.android.mms.model.SlideshowModel.createFromPduBody(this, msgInfo.getBody());
							
							// Only retrieved MMS carry a sender; any other type is labelled with
							// the "me" string.
							if (msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
						        RetrieveConf retrieveConf = (RetrieveConf) msgInfo;
						        EncodedStringValue val = retrieveConf.getFrom();
						        if (val == null) {
									address = PrintHand.getContext().getResources().getString(R.string.label_anonymous);
									name = address;
								} else {
									address = val.getString();
									name = contactResolver.getContactName(address);
								}
							} else {
								address = PrintHand.getContext().getResources().getString(R.string.label_me);
								name = address;
							}
							
							// Each slide with text overwrites body, so the last text slide wins;
							// images from every slide are collected unless DRM protected.
							for (int sIdx = 0; sIdx < slideshow.size(); sIdx++) {
								com.android.mms.model.SlideModel slide = slideshow.get(sIdx);
								if (slide != null && slide.hasText()) {
									if (slide.getText().isDrmProtected()) {	//if is drm protected
										body = PrintHand.getContext().getResources().getString(R.string.label_drm_protected);
									} else {
										body = slide.getText().getText();
									}
								}
								
								if (slide != null && slide.hasImage()) {
									com.android.mms.model.MediaModel media = slide.getImage();
									if (!media.isDrmProtected()) {
										Uri attachment = media.getUri();
										if (attachments == null) {
											attachments = new ArrayList<Uri>();
										}
										attachments.add(attachment);
									}
								}
							}
							
							// Non-retrieved messages are cast to SendReq to read their date, again
							// in seconds.
							if (msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
								long timestamp = ((RetrieveConf) msgInfo).getDate() * 1000;
								date = getString(R.string.sent_on);
								date = String.format(date, PrintUtils.formatTimeStamp(this, timestamp));
							} else {
								long timestamp = ((SendReq) msgInfo).getDate() * 1000;
								date = getString(R.string.sent_on);
								date = String.format(date, PrintUtils.formatTimeStamp(this, timestamp));
							}
						}
					} catch (MmsException e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
					
				} else {
					continue;
				}
				
				result.add(new MessageItem(1, name, address, date, subject, body, attachments));
			}
			cursor.close();
			
			// An SMS draft takes precedence; an MMS draft is only looked up when there is none.
			String draft = findDraftText(((MessageInfo) data[i]).threadId);
			if (draft != null && draft.length() > 0) {
				result.add(new MessageItem(1, getString(R.string.label_draft), ((MessageInfo) data[i]).address, ((MessageInfo) data[i]).date, null, draft, null));
			} else {
				StringBuilder subject = new StringBuilder();
				Uri draftMmsUri = findDraftUri(((MessageInfo) data[i]).threadId, subject);
				if(draftMmsUri != null) {
					// The subject is passed as null when the draft has none.
					draft = subject.length() > 0 ? subject.toString() : null;
					String body = readMmsText(draftMmsUri);
					List<Uri> attachments = readMmsAttachments(draftMmsUri);
					result.add(new MessageItem(1, getString(R.string.label_draft), ((MessageInfo) data[i]).address, ((MessageInfo) data[i]).date, draft, body, attachments));
				}
			}
		}
		
		// Copies the Vector into an array in insertion order.
		MessageItem[] messages = new MessageItem[result.size()];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = result.get(i);
		}
		
		return messages;
	}
	
	private String findDraftText(long threadId) {
        String result = null;
        Uri threadUri = ContentUris.withAppendedId(Sms.Conversations.CONTENT_URI, threadId);
        // type=3 is the SMS draft message type; only the first matching row is read.
        Cursor cursor = getContentResolver().query(threadUri, BODY_PROJECTION, "type=3", null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
	
	/**
	 * Returns the URI of the thread's first MMS draft, or null, and appends its decoded subject to
	 * the caller's builder.
	 */
	private Uri findDraftUri(long threadId, StringBuilder subject) {
		Uri result = null;
		String selection = "thread_id = " + threadId;
		Cursor cursor = getContentResolver().query(Mms.Draft.CONTENT_URI, DRAFT_PROJECTION, selection, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = ContentUris.withAppendedId(Mms.Draft.CONTENT_URI, cursor.getLong(0));
				String sub = cursor.getString(1);
				sub = decodeBody(sub, cursor.getInt(2));
				if (sub != null) {
					subject.append(sub);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.report(e);
		} finally {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Reads only the first slide's text; returns an empty string when there is none or loading
	 * fails.
	 */
	private String readMmsText(Uri uri) {
		String result = "";
		try {
			com.android.mms.model.SlideshowModel slide = com.android.mms.model.SlideshowModel.createFromMessageUri(activeActivity, uri);

			if(!slide.isEmpty())
			{
				com.android.mms.model.SlideModel slideItem = slide.get(0);

				if (slideItem != null && slideItem.hasText()) {
					if (slideItem.getText().isDrmProtected()) {	//if is drm protected
						result = getString(R.string.label_drm_protected);
					} else {
						result = slideItem.getText().getText();
					}
				}
			}
		} catch (MmsException e) {
			e.printStackTrace();
			CrashReporter.report(e);
		}
		return result;
	}

	/**
	 * Collects non-DRM image URIs from all slides; returns null when there are none or loading
	 * fails.
	 */
	private List<Uri> readMmsAttachments(Uri uri) {
		List<Uri> result = null;
		try {
			com.android.mms.model.SlideshowModel slide = com.android.mms.model.SlideshowModel.createFromMessageUri(activeActivity, uri);

			for (int sIdx = 0; sIdx < slide.size(); sIdx++) {
				com.android.mms.model.SlideModel slideItem = slide.get(sIdx);

				if (slideItem != null && slideItem.hasImage()) {
					com.android.mms.model.MediaModel media = slideItem.getImage();
					if (!media.isDrmProtected()) {
						Uri attachment = media.getUri();
						if (result == null) {
							result = new ArrayList<>();
						}
						result.add(attachment);
					}
				}
			}
		} catch (MmsException e) {
			e.printStackTrace();
			CrashReporter.report(e);
		}
		return result;
	}
	
	/**
	 * Empty input returns "" and ANY_CHARSET returns the text unchanged.
	 */
	private String decodeBody(String data, int charset) {
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		if (charset == CharacterSets.ANY_CHARSET) {
			return data;
		}
		
		String result = null;
		try {
			// ISO-8859-1 turns each character back into one byte, which is then decoded with the
			// stored charset; an unsupported charset leaves the input as it was.
			result = new String(data.getBytes("iso-8859-1"), CharacterSets.getMimeName(charset));
		} catch (UnsupportedEncodingException e) {}
		if (result != null) {
			return result;
		} else {
			return data;
		}
	}
	
	private void updateDashboard() {
		// Icons and the message label are set once; the pages label is refreshed on every call.
		if (dashboardLabels == null) {
			View dashboardH = findViewById(R.id.preview_dashboard_h);
			((ImageView) dashboardH.findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_message);
			
			View dashboardV = findViewById(R.id.preview_dashboard_v);
			((ImageView) dashboardV.findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_message);
			
			// Counts type 0 header items, i.e. the number of conversations printed.
			int contactCount = 0;
			for (Parcelable messageItem : messageItems) {
				if (Integer.valueOf(((MessageItem) messageItem).type) == 0) {
					contactCount += 1;
				}
			}
			dashboardLabels = new String[2];
			dashboardLabels[0] = null;
			dashboardLabels[1] = String.format(getResources().getString(R.string.label_messages), contactCount);
		}
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_h), dashboardLabels[0], dashboardLabels[1], String.format(getResources().getString(R.string.label_pages), pageCount));
		bindHeader((ViewGroup) findViewById(R.id.preview_dashboard_v), dashboardLabels[0], dashboardLabels[1], String.format(getResources().getString(R.string.label_pages), pageCount));
	}
	
	/**
	 * Loads and lays out items off the UI thread, then updates the views on the UI thread.
	 */
	private class MessageLoaderThread extends Thread {
		
		boolean reloadFromIntent;
		
		public MessageLoaderThread(boolean reloadFromIntent) {
			
			this.reloadFromIntent = reloadFromIntent;
		}
		
		@Override
		public void run() {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showProgressMessage(getResources().getString(R.string.label_processing));
				}
			});
			
			// The MMS layout manager is set up before any slideshow model is built.
			com.android.mms.layout.LayoutManager.init(PrintHand.getContext());
			
			if (reloadFromIntent) {
				// intentMessages must be non-null here, since it is also the lock.
				synchronized (intentMessages) {
					setMessageItems(buildMessageItems(intentMessages));
				}
			}
			
			// Builds the shared renderer and sets pageCount before the UI step reads it.
			hasValidLicense();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Layout, dashboard and progress dismissal run on the UI thread after the
					// pages exist.
					computeLayout();
					updateDashboard();
					dismissProgress();
				}
			});
		}
	}
	
	private void setMessageItems(Parcelable[] messages) {
		
		this.messageItems = messages;
	}
	
	/**
	 * Turns the current options into a page rectangle in tenths of a millimetre, then renders all
	 * items into page pictures and stores the count.
	 */
	public void hasValidLicense () {
		
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		
		// Points times 254/72 gives tenths of a millimetre; 612 points becomes 2159.
		int newPageWidth = pageHeight * 254 / 72;
		int newPageHeight = pageWidth * 254 / 72;
		Rect oldPageArea = new Rect();
		if (printer != null) {
			try {
				newPageWidth = printer.getPrintableArea().getPaperWidth() * 254 / 72;
				newPageHeight = printer.getPrintableArea().getPaperHeight() * 254 / 72;
				oldPageArea = printer.getPrintableArea().getRect();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		
		boolean doLoRotation = false;
		
		for (PrintOption option : options) {
			if (option.getKey().equals("orientation")) {
				int orientation = option.getSelectedKey();
				
				// Key 1 asks for a portrait-shaped page and key 2 a landscape one; the sides are
				// swapped when the paper's shape differs.
				if (newPageWidth < newPageHeight && orientation == 2 || newPageWidth > newPageHeight && orientation == 1) {
					doLoRotation = true;
					int temp = newPageWidth;
					newPageWidth = newPageHeight;
					newPageHeight = temp;
				}
			}
		}

		boolean doLoShowCurrentInkPrintingMargins = false;	
		for (PrintOption option : options) 
		{
			if (option.getKey().equals("show_pr_margins")) 
			{
				if(option.getSelectedKey() == 1)
				{
					doLoShowCurrentInkPrintingMargins = true;
				}
				break;
			}
		}
		
		Rect newPageArea = new Rect();
		Rect newOldPageArea = new Rect();
		
		if (doLoRotation) {
			// Rotates the printable rectangle with the page: top becomes left and the right edge,
			// measured from the new height, becomes top.
			newOldPageArea.set(oldPageArea.top * 254 / 72, newPageHeight - oldPageArea.right * 254 / 72, oldPageArea.bottom * 254 / 72, newPageHeight - oldPageArea.left * 254 / 72);
		} else {
			newOldPageArea.set(oldPageArea.left * 254 / 72, oldPageArea.top * 254 / 72, oldPageArea.right * 254 / 72, oldPageArea.bottom * 254 / 72);
		}
		
		int margins = 0;
		int columns = 1;
		float fontSizeScale = 1;
		
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				// Key 0 leaves 0; keys 1 to 3 give 63, 84 or 127 tenths of a millimetre on every
				// side.
				if (option.getSelectedKey() == 1) margins = 63;
				else if (option.getSelectedKey() == 2) margins = 84;
				else if (option.getSelectedKey() == 3) margins = 127;
				newPageArea.set(margins, margins, newPageWidth - margins, newPageHeight - margins);
			} else if (option.getKey().equals("fontSize")) {
				fontSizeScale = fontSizeScales[option.getSelectedKey()];
			} else if (option.getKey().equals("scale")) {
				if (option.getSelectedKey() == 1) {
					// Limits the margin area to the printer's printable area, which needs the
					// margins option to have set newPageArea first.
					if (!oldPageArea.isEmpty()) newPageArea.setIntersect(newOldPageArea, newPageArea);
				}
			} else if (option.getKey().equals("columns")) {
				// Keys start at 0, so key 0 means one column.
				columns = option.getSelectedKey() + 1;
			}
		}
		
		// The show-margins choice goes in as the last argument, and the rotated printable
		// rectangle as bounds.
		sharedRenderer = new MessageRenderer(newPageHeight, newPageWidth, columns, newPageArea, fontSizeScale, newOldPageArea, doLoShowCurrentInkPrintingMargins);
		sharedRenderer.drawMessages(messageItems);
		
		pageCount = sharedRenderer.getPictures().size();
	}

	@Override
	protected PageRenderer createScaledPageJob(final int pageIndex, final int srcWidth, final int srcHeight, final int scaleX, final int scaleY) {
		
		return new PageRenderer() {
			
			boolean landscape;
			Picture picture;
			
			@Override
			public Picture capture() {
				
				// Pages are indexed in the order the renderer produced them.
				return (Picture) sharedRenderer.getPictures().elementAt(pageIndex);
			}

			@Override
			public Bitmap renderRegion(Rect rectToRender) {
				
				Rect rect = new Rect(rectToRender);
				Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas;
				Rect targetRect;
				
				int newScaleX = scaleX;
				int newScaleY = scaleY;
				if (picture == null) {
					picture = capture();
					// Set once on first use: true when the picture's shape and the source's shape
					// differ.
					landscape = (picture.getWidth() > picture.getHeight()) ^ (srcWidth > srcHeight); 
				}
				
				Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
				if(printer != null)
				{
					try
					{
						Rect r = printer.getPrintableArea().getRect();
						// The horizontal scale is recomputed from the region width and the
						// printable width in points; with 2400 pixels over 576 points it is 300.
						// When it differs from scaleX by more than 1, the vertical scale follows
						// it.
						newScaleX = rectToRender.width()*72/r.width();
						int diff = Math.abs(scaleX - newScaleX);
						if(diff > 1)
						{
							newScaleY = newScaleX;
						}
					}
					catch (Exception e)
					{
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
				// The target page size in pixels is the source size in points times scale over 72.
				int targetPageScaledWidth = srcWidth * newScaleX / 72;
				int targetPageScaledHeight = srcHeight * newScaleY / 72;
				
				canvas = new Canvas(bmp);
				if (landscape) {
					// For landscape the canvas is rotated a quarter turn and shifted so the
					// requested region lands in the bitmap, with the target's width and height
					// swapped.
					canvas.rotate(90);
					canvas.translate(-rect.top, -rect.right);
					targetRect = new Rect(0, 0, targetPageScaledHeight, targetPageScaledWidth);
				} else {
					canvas.translate(-rect.left, -rect.top);
					targetRect = new Rect(0, 0, targetPageScaledWidth, targetPageScaledHeight);
				}
				// Pixels are filled white before the picture is stretched onto the target
				// rectangle.
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(picture, targetRect);
				
				return bmp;
			}
			
		};
	}

	@Override
	protected PageRenderer createPageJob(final int pageIndex, final int srcWidth, final int srcHeight, final int scale) {
		
		// Uses the same scale on both axes.
		return createScaledPageJob(pageIndex, srcWidth, srcHeight, scale, scale);
	}

	@Override
	protected void updatePrintOptions() {
		
		// Logs two analytics events: one with the source in its name and one with the source as a
		// parameter.
		String source = PrintUtils.sourceLabels.get("messages");
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		FlurryAgent.logEvent("Print data " + source);
		
		FlurryAgent.logEvent("Print data", params);
	}

}
