package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * Printers reached through a print server over HTTP: every page goes up as a JPEG image in a
 * request of its own, labelled with a job id made here and its place in the job, through the
 * page request of the driver's transport.
 */
abstract class HttpPageDriver extends RasterDriver {

	private static final int JPEG_QUALITY = 90;

	HttpPageDriver(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 200);
		addOfficePapers(0);
	}

	/**
	 * Announces the job before its pages; nothing by default.
	 */
	protected void beginJob(String job, int pageCount) throws Exception {
	}

	/**
	 * Opens the request for page pos (from 0) of count.
	 */
	protected abstract HttpTransportBase openPage(String job, int pos, int count, int length) throws Exception;

	@Override
	protected void printPages(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		Result result = Result.OK;
		int sent = 0;
		int count = pages.size() * copies;
		String job = UUID.randomUUID().toString();
		progressListener.start();
		try {
			progressListener.onSending();
			beginJob(job, count);
			for (int copy = 0; copy < copies && !progressListener.isCancelled(); copy++) {
				for (int index = 0; index < pages.size(); index++) {
					if (progressListener.isCancelled()) {
						break;
					}
					progressListener.setProgress(index);
					progressListener.setPageProgress(index, 0);
					Bitmap page = renderPage(pages.elementAt(index));
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					try {
						page.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
					} finally {
						page.recycle();
					}
					send(openPage(job, sent, count, jpeg.size()), jpeg.toByteArray());
					progressListener.setPageProgress(index, 100);
					sent++;
				}
			}
			progressListener.onPreparing();
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_TRANSPORT;
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportException(e);
		} catch (OutOfMemoryError e) {
			result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
		} finally {
			try {
				transport.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressListener.finish(progressListener.isCancelled() ? Result.CANCEL : result, pages.size(), sent);
	}

	/**
	 * Writes the body of an opened request and fails unless the server accepts it.
	 */
	static void send(HttpTransportBase http, byte[] body) throws IOException {
		OutputStream output = http.getOutputStream();
		output.write(body);
		output.close();
		http.logResponse();
		if (!http.isSuccess()) {
			throw new IOException("HTTP error " + http.getStatusCode() + " " + http.getResponseMessage());
		}
	}

}
