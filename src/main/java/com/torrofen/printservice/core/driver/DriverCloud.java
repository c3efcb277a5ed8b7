package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;

/**
 * Cloud print printers: the pages are gathered into one PDF document, which goes to the cloud
 * print transport as the "content" part of a multipart/form-data submit request for the printer
 * the transport is named after.
 */
public class DriverCloud extends RasterDriver {

	/**
	 * The boundary the cloud print transport announces in its Content-Type header.
	 */
	private static final String BOUNDARY = "__PRINTSERVICE__";

	private PdfDocument document;

	public DriverCloud(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 200);
		addOfficePapers(0);
	}

	@Override
	protected void beginJob(OutputStream output) throws Exception {
		document = new PdfDocument();
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(getSettings().getPaperWidth(), getSettings().getPaperHeight(), pageIndex + 1).create();
		PdfDocument.Page pdfPage = document.startPage(info);
		pdfPage.getCanvas().drawBitmap(page, null, getSettings().getRect(), new Paint(Paint.FILTER_BITMAP_FLAG));
		document.finishPage(pdfPage);
	}

	@Override
	protected void endJob(OutputStream output) throws Exception {
		try {
			writeField(output, "printerid", transport.getName());
			writeField(output, "title", printerName);
			writeField(output, "contentType", "application/pdf");
			writeAscii(output, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\"document.pdf\"\r\nContent-Type: application/pdf\r\n\r\n");
			document.writeTo(output);
			writeAscii(output, "\r\n--" + BOUNDARY + "--\r\n");
		} finally {
			document.close();
			document = null;
		}
	}

	private static void writeField(OutputStream output, String field, String value) throws Exception {
		writeAscii(output, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n");
		output.write(String.valueOf(value).getBytes("UTF-8"));
		writeAscii(output, "\r\n");
	}

}
