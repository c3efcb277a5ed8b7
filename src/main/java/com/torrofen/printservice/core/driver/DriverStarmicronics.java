package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.starmicronics.stario.StarIOPort;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Star Micronics portable printers (SM-L200, SM-S220/S230, SM-T300, SM-T400) in their ESC/POS
 * mode. The pages go through the StarIO port named in the driver id
 * ("internal|||starmicronics.portName:BT:1.portSettings:mini"), or in the transport uri when the
 * id names none; the transport itself discards what it is given.
 */
public class DriverStarmicronics extends EscPosDriver {

	private static final int PORT_TIMEOUT = 10000;

	private StarIOPort port;

	public DriverStarmicronics(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		String model = mdl != null ? mdl.toLowerCase() : "";
		addPapers(model.contains("t400") ? 2 : model.contains("t300") ? 1 : 0, roll(58, 48), roll(80, 72), roll(112, 104));
	}

	@Override
	public boolean print(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		try {
			return super.print(pages, copies, progressListener);
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (Exception e) {
					e.printStackTrace();
				}
				port = null;
			}
		}
	}

	@Override
	protected void beginJob(OutputStream output) throws Exception {
		String portName = idField(".portName:");
		if (portName == null) {
			portName = transport.getUri();
		}
		String portSettings = idField(".portSettings:");
		port = StarIOPort.getPort(portName, portSettings != null ? portSettings : "", PORT_TIMEOUT, context);
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		ByteArrayOutputStream commands = new ByteArrayOutputStream();
		super.writePage(commands, page, pageIndex);
		byte[] data = commands.toByteArray();
		port.writePort(data, 0, data.length);
	}

	/**
	 * The value after key in the driver id, up to the next "." key; null when the id has none or
	 * the provider wrote "null" for a missing capability.
	 */
	private String idField(String key) {
		int start = name.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = name.indexOf(".port", start);
		String value = end < 0 ? name.substring(start) : name.substring(start, end);
		return "null".equals(value) ? null : value;
	}

}
