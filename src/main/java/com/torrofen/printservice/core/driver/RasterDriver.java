package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.AppResources;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Base of the internal drivers: registers their papers, and prints through Driver.printPages, so
 * a subclass only writes its printer language in beginJob, writePage and endJob.
 */
abstract class RasterDriver extends Driver {

	RasterDriver(String name, String mdl, TransportBase transport, Context context, int dpi) {
		super(name, mdl, transport, context);
		resolutionX = dpi;
		resolutionY = dpi;
	}

	@Override
	public boolean print(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		if (!super.print(pages, copies, progressListener)) {
			return false;
		}
		printPages(pages, copies, progressListener);
		return true;
	}

	/**
	 * Registers the paper option with these papers, the one at defaultIndex chosen.
	 */
	protected void addPapers(int defaultIndex, Paper... papers) {
		PrinterOption option = new PrinterOption(context, "paper", AppResources.StringIds.parameter_paper, true);
		for (Paper paper : papers) {
			option.addValue(paper);
		}
		option.setDefaultValue(papers[defaultIndex]);
		try {
			option.setValue(papers[defaultIndex], false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		addOption(option);
	}

	/**
	 * A paper given in millimetres, with its side and top/bottom margins.
	 */
	protected Paper paper(String id, String label, float widthMm, float heightMm, float sideMm, float topMm) {
		int width = points(widthMm);
		int height = points(heightMm);
		int side = points(sideMm);
		int top = points(topMm);
		return new Paper(context, id, label, width, height, new Rect(side, top, width - side, height - top), "");
	}

	/**
	 * A roll of widthMm of which printMm is printed, centred. A page on it is as long as a
	 * portrait A4 page of that width, so documents keep their proportions.
	 */
	protected Paper roll(int widthMm, float printMm) {
		int width = points(widthMm);
		int height = points(widthMm * 297f / 210f);
		// The margins are rounded up, so the printed width never exceeds the print head.
		int side = (width - (int) (printMm * 72f / 25.4f) + 1) / 2;
		return new Paper(context, "roll" + widthMm, "Roll " + widthMm + " mm", width, height, new Rect(side, 0, width - side, height), "");
	}

	/**
	 * A4 and Letter with the given margins, the locale's usual one chosen.
	 */
	protected void addOfficePapers(float marginMm) {
		Paper a4 = paper("a4", "A4", 210, 297, marginMm, marginMm);
		Paper letter = paper("letter", "Letter", 215.9f, 279.4f, marginMm, marginMm);
		addPapers(compatible(a4, letter) == a4 ? 0 : 1, a4, letter);
	}

	static int points(float mm) {
		return Math.round(mm * 72f / 25.4f);
	}

	/**
	 * True when length packed bytes from offset hold no dark dot.
	 */
	static boolean isBlank(byte[] bits, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			if (bits[i] != 0) {
				return false;
			}
		}
		return true;
	}

	static void writeAscii(OutputStream output, String command) throws IOException {
		output.write(command.getBytes(StandardCharsets.US_ASCII));
	}

	static void writeShortLE(OutputStream output, int value) throws IOException {
		output.write(value & 0xFF);
		output.write((value >> 8) & 0xFF);
	}

}
