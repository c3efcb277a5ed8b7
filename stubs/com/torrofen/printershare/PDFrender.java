// Stand-in for the native PDF renderer library (lib_pdfrender, pre-Lollipop build), which no registry serves: that build draws into a native canvas handle, and the platform offers no PDF renderer before Lollipop, so this one reports itself unavailable.
package com.torrofen.printershare;

/**
 * The library's answer 100 from create means the renderer cannot be used; nothing is ever open.
 */
public class PDFrender {

	public static int create(String path, String password, String dataDir, String tempDir) {
		return 100;
	}

	public static void destroy() {
	}

	public static int getPageCount() {
		return 0;
	}

	/**
	 * Width, height, crop width, crop height and rotation of a page (1-based), all 0 without a
	 * document.
	 */
	public static double[] getPageSize(int pageNumber) {
		return new double[5];
	}

	public static void drawPage(int pageNumber, int nativeCanvas) {
	}
}
