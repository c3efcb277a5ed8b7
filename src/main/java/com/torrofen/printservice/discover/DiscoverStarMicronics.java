/*
 * Probes one Star printer port in the constructor and keeps the outcome for the getters: port
 * name, port settings, model name, a connected flag and the last exception. The first attempt uses
 * portable settings; only if it throws is the port opened again with portable and ESC/POS
 * settings.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;

import java.util.Map;

public class DiscoverStarMicronics {

	public enum PrinterType {
		TCP,
		BT,
		USB
	}

	private Context context;

	private String portId;

	private String modelName;

	private String portAddress;

	private boolean connected = false;

	private boolean retry = false;

	private Exception error;

	public DiscoverStarMicronics(PrinterType type, String target, Context context) {
		this.context = context;

		String prefix = "";
		// Each type maps to a port-name prefix joined to target, such as TCP: placed before the
		// target string.
		switch (type) {
		case TCP:
			prefix = "TCP:";
			break;
		case BT:
			prefix = "BT:";
			break;
		case USB:
			prefix = "USB:";
			break;
		}

		// First we try with Portable protocol
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(prefix + target, "portable;", 10000, context);
			Map<String, String> deviceInfo = port.getFirmwareInformation();
			this.portId = port.getPortName();
			this.portAddress = port.getPortSettings();
			this.modelName = deviceInfo.get("ModelName");
			StarIOPort.releasePort(port);
			// Clearing port after the explicit release keeps the finally block from releasing it a
			// second time.
			port = null;
			this.connected = true;
		} catch (Exception e) {
			// error keeps the last exception, so after a failed first try it stays set even if the
			// retry connects.
			this.error = e;
			e.printStackTrace();
			this.retry = true;
		} finally {
			releaseQuietly(port);
		}

		// If that fails, we try with ESC/POS
		if (retry) {
			String finalTarget = prefix + target;
			String protocol = "portable;" + "escpos;";
			port = null;
			try {
				port = StarIOPort.getPort(finalTarget, protocol, 10000, context);
				Map<String, String> deviceInfo = port.getFirmwareInformation();
				this.portId = port.getPortName();
				this.portAddress = port.getPortSettings();
				this.modelName = deviceInfo.get("ModelName");
				StarIOPort.releasePort(port);
				port = null;
				this.connected = true;
			} catch (Exception e) {
				this.error = e;
				e.printStackTrace();
			} finally {
				releaseQuietly(port);
			}
		}

	}

	/**
	 * Releases a port left open by a failed attempt, logging rather than throwing any release
	 * error.
	 */
	private static void releaseQuietly(StarIOPort port) {
		if (port == null) {
			return;
		}
		try {
			StarIOPort.releasePort(port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The string getters stay null when neither attempt got far enough to set them.
	 */
	public String getPortId() {
		return portId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getPortAddress() {
		return portAddress;
	}

	public boolean isConnected() {
		return connected;
	}

	public Exception getError() {
		return error;
	}
}
