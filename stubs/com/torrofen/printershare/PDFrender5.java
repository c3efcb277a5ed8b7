// Stand-in for the native PDF renderer library (lib_pdfrender, Lollipop build), which no registry serves: the same static calls, rendered with the platform's android.graphics.pdf.PdfRenderer.
package com.torrofen.printershare;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One open document at a time. Status codes: 0 done, 1 the file cannot be opened, 2 no document
 * is open, 3 the file is not a readable PDF, 4 the document needs a (different) password.
 */
public class PDFrender5 {

	private static ParcelFileDescriptor descriptor;
	private static PdfRenderer renderer;

	/**
	 * Opens the document at path, closing the one open before. A null path only checks that the
	 * renderer is there, which the platform's always is.
	 */
	public static synchronized int create(String path, String password) {
		if (path == null) {
			return 0;
		}
		destroy();
		try {
			descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			if (password != null && Build.VERSION.SDK_INT >= 35) {
				renderer = new PdfRenderer(descriptor, new LoadParams.Builder().setPassword(password).build());
			} else {
				renderer = new PdfRenderer(descriptor);
			}
			return 0;
		} catch (SecurityException e) {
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
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			descriptor = null;
		}
	}

	public static synchronized int getPageCount() {
		return renderer == null ? 0 : renderer.getPageCount();
	}

	/**
	 * Puts the width and height of a page (0-based index), in points, into size[0] and size[1].
	 */
	public static synchronized void getPageSize(int pageIndex, double[] size) {
		if (renderer == null) {
			size[0] = size[1] = 0;
			return;
		}
		PdfRenderer.Page page = renderer.openPage(pageIndex);
		size[0] = page.getWidth();
		size[1] = page.getHeight();
		page.close();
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
		PdfRenderer.Page page = renderer.openPage(pageIndex);
		page.render(bitmap, bounds, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		page.close();
		return 0;
	}
}
