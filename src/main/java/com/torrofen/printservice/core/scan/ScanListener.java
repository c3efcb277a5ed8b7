package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

/**
 * Receives the results of a scan or preview started on a driver, on the main thread.
 */
public interface ScanListener {

	void onPreview(Bitmap preview);

	/**
	 * percent is the share of the image received so far, 0 to 100.
	 */
	void onProgress(int percent);

	/**
	 * error is 0 when the scan was written to fileName.
	 */
	void onFinish(String fileName, int error);
}
