/*
 * Lays text out into fixed-size Picture pages that hold columnCount columns, and measures text
 * ahead of drawing. The canvas is never reset inside a column; each line is drawn at a fixed
 * baseline, and the canvas is then translated down while yOffset tracks how far the current column
 * has moved. When content would overflow printArea, pageFull is set and startColumn moves to the
 * next column. Wrapping back to column 0 ends the current Picture and begins a new one. Callers
 * must call reset before drawing and finishPicture after it, because only finishPicture adds the
 * last page to the list that getPictures returns.
 */
package com.torrofen.printhand.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.BasePreviewActivity;

import java.util.Vector;

public abstract class PicturePaginator {
	
	protected int pageWidth;
	protected int pageHeight;
	protected int columnCount;
	protected Rect printArea;
	protected float scale;
	private Rect margins;
	boolean drawMargins;
	
	protected Picture currentPicture;
	protected Canvas canvas;
	/**
	 * After reset this is true, so the first startColumn opens a page instead of doing nothing.
	 */
	protected boolean pageFull;
	protected float yOffset;
	/**
	 * Starts at -1 so that the first increment in startColumn gives column 0, which opens a new
	 * page.
	 */
	protected int columnIndex = -1;
	protected float columnWidth = 0;
	
	private Vector<Picture> pages;

	public PicturePaginator(int pageHeight, int pageWidth, int columnCount, Rect printArea, float scale, Rect margins, boolean drawMargins) {
		this.pageWidth = pageWidth; 
		this.pageHeight = pageHeight;
		this.columnCount = columnCount;
		this.printArea = printArea;
		this.scale = scale;
		this.margins = margins;
		this.drawMargins = drawMargins;
	}
	
	/**
	 * Clears the page list and drawing state; the first call to startColumn then opens page one.
	 */
	protected void reset() {
		currentPicture = null;
		canvas = null;
		pageFull = true;
		yOffset = 0;
		pages = new Vector<Picture>();
	}
	
	/**
	 * restore undoes the column translations first, so margins are painted in page coordinates.
	 */
	protected void finishPicture() {
		if (currentPicture != null) {
			canvas.restore();
			if (drawMargins) {
				drawMargins();
			}
			currentPicture.endRecording();
			pages.add(currentPicture);
		}
	}
	
	protected void fillRect(int color, int left, int top, int right, int bottom) {
		Paint paint = BasePreviewActivity.createPaint();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		canvas.drawRect(new Rect(left, top, right, bottom), paint);
	}
	
	/**
	 * Uses the same word-wrap rules as drawText without drawing, and returns the height in units
	 * of splashHeight per line. Widths accumulate in x. At each space, newline or final character,
	 * the words so far are kept on the line if they fit. Otherwise the text backs up to the start
	 * of the word (i = j - 1) and begins a new line. A word that does not fit on an empty line is
	 * split at the last character that fits. Example: "a b" that fits counts one line, returning
	 * splashHeight.
	 */
	protected int countLines(String bigString, int splashHeight, boolean newSplash, float startPos, int intend) {
		String text = bigString.replace("\r\n", "\n").replace("\t", " ");
		int numLines = 0, j = 0;
		float x = startPos, letterWidth = startPos;
		float widths[] = new float[text.length()];
		Paint paint = BasePreviewActivity.createPaint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		if (newSplash) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			paint.setTypeface(Typeface.DEFAULT);
		}
		paint.setTextSize((splashHeight) * scale);
		paint.getTextWidths(text, 0, text.length(), widths);
		for (int i = 0; i < widths.length; i++) {
			x += widths[i];
			char charAt = text.charAt(i);
			if (charAt == ' ' || charAt == '\n' || i == widths.length - 1) {
				// Only the first segment (j == 0) loses startPos, because later lines begin at the
				// column edge.
				float printWidth = columnWidth - (intend * scale) - (j == 0 ? startPos : 0);
				if (x < printWidth) {
					j = i + 1;
					if (charAt == '\n' || i == widths.length - 1) {
						numLines += splashHeight;
						x = 0;
						letterWidth = 0;
					} else {
						letterWidth = x;
					}
				} else {
					// letterWidth 0 means nothing is on this line yet, so backing up would loop
					// forever; the word is cut instead.
					if (letterWidth == 0) {
						float letterWidth2 = 0;
						do {
							letterWidth2 += widths[j];
							j++;
						} while (j < widths.length && letterWidth2 < printWidth);
						if (letterWidth2 > printWidth) {
							j--;
							letterWidth2 -= widths[j];
						}
						i = j - 1;
						j = i + 1;
						x = letterWidth2;
						numLines += splashHeight;
					} else {
						i = j - 1;
						numLines += splashHeight;
						x = 0;
						letterWidth = 0;
					}
				}
			}
		}
		return numLines;
	}
	
	/**
	 * Draws with the wrapping rules of countLines, rendering each fitting run as a glyph path at x
	 * offset letterWidth + indent and baseline topPos. Each new line translates the canvas through
	 * advanceLines, which may move to a new column or page partway through the text.
	 */
	protected void drawText(String bigString, int splashHeight, boolean newSplash, float startPos, int intend, int topPos, int numLines, Paint paint) {
		String text = bigString.replace("\r\n", "\n").replace("\t", " ");
		int linesCount, j = 0;
		float x = startPos, letterWidth = startPos;
		float widths[] = new float[text.length()];

		if (newSplash) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			paint.setTypeface(Typeface.DEFAULT);
		}
		paint.setTextSize(splashHeight * scale);
		paint.getTextWidths(text, 0, text.length(), widths);
		// new column started
		if (hasRoomFor(0, splashHeight)) {
			startColumn();
		}
		float printWidth = 0;
		linesCount = 0;
		for (int i = 0; i < widths.length; i++) {
			x += widths[i];
			char charAt = text.charAt(i);
			if (charAt == ' ' || charAt == '\n' || i == widths.length - 1) {
				printWidth = columnWidth - (intend * scale) - (j == 0 ? startPos : 0);
				if (x < printWidth) {
					if (hasRoomFor(0, splashHeight)) {
						startColumn();
					}
					Path path = new Path();
					try {
					paint.getTextPath(text, j, charAt != '\n' && i != widths.length ? (i + 1) : (i + 0), letterWidth + (intend * scale), topPos * scale, path);
					} catch (StringIndexOutOfBoundsException e) {
						CrashReporter.report(e, text + " startIndex: " + j + " i: " + i + " printWidth: " + printWidth);
					}
					canvas.drawPath(path, paint);
					j = i + 1;
					if (charAt == '\n' || i == widths.length - 1) {
						linesCount += splashHeight;
						advanceLines(splashHeight);
						letterWidth = 0;
						x = 0;
					} else {
						letterWidth = x;
					}
				} else {
					x = 0;
					if (letterWidth == 0) {
						// here we process "word is tooo long"
						if (hasRoomFor(0, splashHeight)) {
							startColumn();
						}
						float letterWidth2 = 0;
						int k = j;
						do {
							letterWidth2 += widths[k];
							k++;
						} while (k < widths.length && letterWidth2 < printWidth);
						if (letterWidth2 > printWidth) {
							k--;
							letterWidth2 -= widths[k];
						}
						Path path = new Path();
						paint.getTextPath(text, j, k, intend * scale, topPos * scale, path);
						canvas.drawPath(path, paint);
						linesCount += splashHeight;
						advanceLines(splashHeight);
						i = k - 1;
						j = i + 1;
						x = letterWidth2;
					} else {
						linesCount += splashHeight;
						i = j - 1;
						advanceLines(splashHeight);
						letterWidth = 0;
					}
				}
			}
		}
		// numLines is a reserved height; unused reserved space is skipped, otherwise a fixed
		// 10-unit gap follows the text.
		if (linesCount < numLines) {
			canvas.translate(0, (numLines - linesCount) * scale);
			yOffset += (numLines - linesCount) * scale;
		} else {
			canvas.translate(0, 10 * scale);
			yOffset += 10 * scale;
		}
	}
	
	/**
	 * Paints white over everything outside the margins rectangle, hiding any content drawn past
	 * it.
	 */
	private void drawMargins() {
		Paint paint = BasePreviewActivity.createPaint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);
		canvas.drawRect(new RectF(0, 0, pageWidth, margins.top), paint);
		canvas.drawRect(new RectF(0, margins.bottom, pageWidth, pageHeight), paint);
		canvas.drawRect(new RectF(0, 0, margins.left, pageHeight), paint);
		canvas.drawRect(new RectF(margins.right, 0, pageWidth, pageHeight), paint);
	}
	
	/**
	 * Returns true when the content does not fit, which is the opposite of what the name suggests;
	 * it also sets pageFull so that the next startColumn acts. Spacing from linesBefore is applied
	 * only when the column already has content. Example: height 1000, scale 1, yOffset 995,
	 * linesContent 10 gives 1005 > 1000, so the result is true.
	 */
	protected boolean hasRoomFor(int linesBefore, int linesContent) {
		if (yOffset > 0) {
			canvas.translate(0, linesBefore * scale);
			yOffset += linesBefore * scale;
		}
		if (yOffset + linesContent * scale > printArea.height()) {
			pageFull = true;
			return true;
		}
		return false;
	}
	
	/**
	 * When the advance would cross the bottom, the column changes instead of the canvas being
	 * translated.
	 */
	private void advanceLines(int numLines) {
		if (yOffset + numLines * scale > printArea.height()) {
			pageFull = true;
			startColumn();
		} else {
			canvas.translate(0, numLines * scale);
			yOffset += numLines * scale;
		}
	}

	/**
	 * Does nothing unless pageFull is set. For a later column, the translation shifts right by one
	 * column width and up by yOffset, back to the column top. Column 0 instead starts a fresh
	 * Picture, translated absolutely to the printArea corner.
	 */
	protected void startColumn() {
		if (pageFull) {
			pageFull = false;
			float x = printArea.width() / columnCount;
			float y = -yOffset;
			columnIndex = ++columnIndex % columnCount;
			// it's a new page start
			if (columnIndex == 0) {
				x = printArea.left;
				y = printArea.top;
				if (currentPicture != null) {
					canvas.restore();
					if (drawMargins) {
						drawMargins();
					}
					currentPicture.endRecording();
					pages.add(currentPicture);
				}
				currentPicture = new Picture();
				canvas = currentPicture.beginRecording(pageWidth, pageHeight);
				canvas.save();
				canvas.drawColor(Color.WHITE);
			}
			// Every column except the last loses a 55*scale gutter; the division is integer.
			// Example: width 1001, 2 columns, scale 1 gives 445 and 500.
			columnWidth = (printArea.width() / columnCount) - (columnIndex == columnCount - 1 ? 0 : 55 * scale);
			canvas.translate(x, y);
			yOffset = 0;
		}
	}
	
	public Vector<Picture> getPictures() {
		return pages;
	}
}
