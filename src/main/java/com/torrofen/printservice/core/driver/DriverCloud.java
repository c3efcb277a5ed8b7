package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Cloud print printers: the pages are gathered into one PDF document, which goes to the cloud
 * print transport as the "content" part of a multipart/form-data submit request for the printer
 * the transport is named after (discovery names it the printer's id and "@cloudprint.google.").
 */
public class DriverCloud extends RasterDriver {

	/**
	 * The boundary the cloud print transport announces in its Content-Type header.
	 */
	private static final String BOUNDARY = "__PRINTSERVICE__";

	private PDDocument document;

	public DriverCloud(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 200);
		addOfficePapers(0);
	}

	@Override
	protected void beginJob(OutputStream output) throws Exception {
		document = new PDDocument();
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		PDPage pdfPage = new PDPage(new PDRectangle(getSettings().getPaperWidth(), getSettings().getPaperHeight()));
		document.addPage(pdfPage);
		// PDF places from the bottom left, the page's printable area is given from the top left.
		Rect area = getSettings().getRect();
		PDPageContentStream content = new PDPageContentStream(document, pdfPage);
		content.drawImage(LosslessFactory.createFromImage(document, page), area.left, getSettings().getPaperHeight() - area.bottom, area.width(), area.height());
		content.close();
	}

	@Override
	protected void endJob(OutputStream output) throws Exception {
		try {
			writeField(output, "printerid", transport.getName().replaceFirst("@cloudprint\\.google\\.$", ""));
			writeField(output, "title", printerName);
			writeField(output, "contentType", "application/pdf");
			writeAscii(output, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\"document.pdf\"\r\nContent-Type: application/pdf\r\n\r\n");
			// Saving closes the stream it is given, and the request goes on after the document.
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			document.save(pdf);
			pdf.writeTo(output);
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
