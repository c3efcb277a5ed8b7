// Stand-in for the native PDF renderer library (lib_pdfrender, Lollipop build), which no registry serves: the same static calls, handed on to the served pdfbox-android (com.tom-roush), which parses the document and draws its pages on an Android Canvas.
package com.torrofen.printershare;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One open document at a time. Status codes: 0 done, 1 the file cannot be opened, 2 no document
 * is open, 3 the file is not a readable PDF, 4 the document needs a (different) password.
 */
public class PDFrender5 {

	private static PDDocument document;
	private static PDFRenderer renderer;

	/**
	 * Opens the document at path, closing the one open before. A null path only checks that the
	 * renderer is there, which it always is.
	 */
	public static synchronized int create(String path, String password) {
		if (path == null) {
			return 0;
		}
		destroy();
		if (!PDFBoxResourceLoader.isReady()) {
			// its fonts and glyph lists are read from the app's assets
			PDFBoxResourceLoader.init(ActivityThread.currentApplication());
		}
		try {
			document = PDDocument.load(new File(path), password == null ? "" : password);
			renderer = new PDFRenderer(document);
			return 0;
		} catch (InvalidPasswordException e) {
			destroy();
			return 4;
		} catch (FileNotFoundException e) {
			destroy();
			return 1;
		} catch (IOException e) {
			destroy();
			return 3;
		}
	}

	public static synchronized void destroy() {
		renderer = null;
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
		}
	}

	public static synchronized int getPageCount() {
		return document == null ? 0 : document.getNumberOfPages();
	}

	/**
	 * Puts the width and height of a page (0-based index), in points as it shows (turned by its
	 * rotation), into size[0] and size[1].
	 */
	public static synchronized void getPageSize(int pageIndex, double[] size) {
		if (document == null) {
			size[0] = size[1] = 0;
			return;
		}
		PDPage page = document.getPage(pageIndex);
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		size[0] = turned ? box.getHeight() : box.getWidth();
		size[1] = turned ? box.getWidth() : box.getHeight();
	}

	/**
	 * Draws a page (0-based index) into an ARGB_8888 bitmap. matrix maps page points to bitmap
	 * pixels, given as {a, b, c, d, e, f}: x' = a*x + c*y + e, y' = b*x + d*y + f. Only the
	 * clip rectangle {left, top, right, bottom} of the bitmap is drawn. flags are the library's
	 * and make no difference here.
	 */
	public static synchronized int drawPage(int pageIndex, int[] clip, float[] matrix, int flags, Bitmap bitmap) {
		if (renderer == null) {
			return 2;
		}
		Rect bounds = new Rect(clip[0], clip[1], clip[2], clip[3]);
		if (!bounds.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return 0;
		}
		Matrix transform = new Matrix();
		transform.setValues(new float[] { matrix[0], matrix[2], matrix[4], matrix[1], matrix[3], matrix[5], 0, 0, 1 });
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(bounds);
		canvas.concat(transform);
		try {
			// pdfbox fills the page with the paint's colour before drawing it: white paper
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			renderer.renderPageToGraphics(pageIndex, paint, canvas);
		} catch (IOException e) {
			e.printStackTrace();
			return 3;
		}
		return 0;
	}
}
