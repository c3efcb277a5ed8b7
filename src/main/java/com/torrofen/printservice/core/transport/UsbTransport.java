/*
 * Sends print data to a USB printer over Android bulk transfers. openSocket wraps the device in an
 * anonymous Socket. Its initializer parses the uri, finds the device (asking the user for
 * permission if needed), claims the interface, builds bulk output and input streams and may send a
 * firmware file. openStream and openInputStream reuse that socket or build a new one; disconnect
 * closes the streams and socket and clears them. After its six-character prefix, the uri is a
 * bar-separated list of device name, interface index, output endpoint index and an optional input
 * endpoint index.
 */
package com.torrofen.printservice.core.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.AppResources;
import com.torrofen.printservice.PrintersManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class UsbTransport extends TransportBase {
	
	private Socket socket = null;
	/**
	 * Cached by openInputStream; separate from the anonymous socket's own inputStream field.
	 */
	protected InputStream inputStream;
	private Context context;

	public UsbTransport(String name, String uri, Context context) {
		super(name, uri);
		this.context = context;
		try {
			openSocket();
		} catch (Exception e) {
			PrintersManager.reportException(e);
			e.printStackTrace();
		}
	}
	
	private void openSocket() throws Exception {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrintersManager.reportException(e);
				e.printStackTrace();
			}
		}
		socket = new Socket() {
			
			private UsbInterface usbInterface;
			private UsbEndpoint inEndpoint;
			private UsbDeviceConnection usbConnection;
			private OutputStream outputStream;
			private UsbDevice usbDevice;
			private InputStream inputStream;
			private UsbEndpoint outEndpoint;
			
			{
				String[] tmp = uri.substring(6).split("\\|");
				UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				usbDevice = usbManager.getDeviceList().get(tmp[0]);
				// If the stored device name is absent or lacks permission, the first listed device
				// whose vendor_product pair appears in the transport name is used instead.
				if (usbDevice == null || usbManager.hasPermission(usbDevice) == false) {
					for (UsbDevice d : usbManager.getDeviceList().values()) {
						String name = d.getVendorId() + "_" + d.getProductId();
						if (!UsbTransport.this.name.contains(name)) {
							continue;
						}
						if (!usbManager.hasPermission(d)) {
							// block until the user answers the permission request
							BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
								
								@Override
								public void onReceive(Context context, Intent intent) {
									if ("PRINTSERVICE_USB_PERMISSION".equals(intent.getAction())) {
										synchronized (this) {
											this.notifyAll();
										}
									}
								}
							};
							// requestPermission is called while the receiver's lock is held, so
							// onReceive cannot notify before wait has released that lock.
							context.registerReceiver(broadcastReceiver, new IntentFilter("PRINTSERVICE_USB_PERMISSION"));
							synchronized (broadcastReceiver) {
								usbManager.requestPermission(d, PendingIntent.getBroadcast(context, 0, new Intent("PRINTSERVICE_USB_PERMISSION"), 0));
								broadcastReceiver.wait();
							}
							context.unregisterReceiver(broadcastReceiver);
						}
						// Rewrites the uri with the found device name so later sockets look that
						// device up directly.
						uri = "usb://" + d.getDeviceName() + "|" + tmp[1] + "|" + tmp[2] + (tmp.length > 3 ? "|" + tmp[3] : "");
						usbDevice = d;
						break;
					}
					if (usbDevice == null) {
						throw new IOException(context.getString(AppResources.StringIds.error_device_not_found));
					}
				}
				Integer i_mb = Integer.valueOf(Integer.parseInt(tmp[1]));
				if (i_mb == null) {
					throw new IOException(context.getString(AppResources.StringIds.error_device_not_found));
				}
				usbInterface = usbDevice.getInterface(Integer.parseInt(tmp[1]));
				outEndpoint = usbInterface.getEndpoint(Integer.parseInt(tmp[2]));
				if (tmp.length > 3 && !"-1".equals(tmp[3])) {
					inEndpoint = usbInterface.getEndpoint(Integer.parseInt(tmp[3]));
				}
				usbConnection = usbManager.openDevice(usbDevice);
				if (usbConnection == null) {
					throw new IOException(context.getString(AppResources.StringIds.error_device_not_found));
				}
				// Claims the interface with force, which detaches any kernel driver, except on the
				// partnerbuild brand.
				if (!PrintersManager.getBrand().equals("partnerbuild")) {
					usbConnection.claimInterface(usbInterface, true);
				}
				// delay_usb sets the milliseconds the bulk output stream sleeps after each flush.
				int delay = PrintersManager.getConfig().getInt("delay_usb");
				inputStream = new UsbBulkInputStream(usbConnection, inEndpoint);
				outputStream = new UsbBulkOutputStream(usbConnection, outEndpoint, delay);
				
				// Runs last because the firmware is written through outputStream.
				loadFirmware();
				
			}
			
			// For one vendor id, picks a firmware file name by product id; firmwareName stays null
			// for other products, which skips the upload. If the string descriptor read returns
			// fewer than 2 bytes, the file in the drv_hplip storage folder is sent in packet-sized
			// chunks and the method then waits 5 seconds. Any failure is reported and swallowed,
			// so the socket still opens.
			private void loadFirmware() {
				if (usbDevice.getVendorId() == 1008) {
					String firmwareName = null;
					try {
						int productId = usbDevice.getProductId();
						if (productId == 15639) {
							firmwareName = "";
						}
						if (productId == 15895) {
							firmwareName = "";
						}
						if (productId == 18455) {
							firmwareName = "";
						}
						if (productId == 18711) {
							firmwareName = "";
						}
						if (productId == 16151) {
							firmwareName = "";
						}
						if (productId == 1303) {
							firmwareName = "";
						}
						if (productId == 4887) {
							firmwareName = "";
						}
						if (productId == 16663) {
							firmwareName = "";
						}
						if (productId == 11031) {
							firmwareName = "";
						}
						if (firmwareName != null) {
							byte[] buffer = new byte[1024];
							// GET_DESCRIPTOR request for string descriptor 4, language 0x0409
							int reg = usbConnection.controlTransfer(0x80, 6, (3 << 8) | 4, 0x0409, buffer, buffer.length, 3000);
							// A result below 2 means the descriptor read failed or returned no
							// string data; only then is firmware sent.
							if (reg < 2) {
								File file = new File(StorageUtils.getSdcardDir(context, "drv_hplip"), firmwareName);
								if (file.exists()) {
									FileInputStream fileInputStream = new FileInputStream(file);
									// Chunks match the endpoint's maximum packet size, and each is
									// flushed so it goes out as its own bulk request.
									byte[] buf = new byte[outEndpoint.getMaxPacketSize()];
									while (true) {
										int r = fileInputStream.read(buf);
										if (r == -1) {
											break;
										}
										outputStream.write(buf, 0, r);
										outputStream.flush();
									}
									fileInputStream.close();
									Thread.sleep(5000);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportException(e);
					}
				}
			}
			
			@Override
			public OutputStream getOutputStream() {
				return outputStream;
			}
			
			@Override
			public InputStream getInputStream() {
				return inputStream;
			}
			
			// The device connection was opened as this socket was made.
			@Override
			public boolean isConnected() {
				return usbConnection != null;
			}
			
			// Releases the interface and closes the device connection; the stream objects are left
			// in place.
			@Override
			public void close() throws IOException {
				if (usbInterface != null && usbConnection != null) {
					usbConnection.releaseInterface(usbInterface);
					usbConnection.close();
				}
			}
		};
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public OutputStream openStream(boolean keepConnection) throws Exception {
		if (socket == null) {
			openSocket();
		}
		// A socket whose device connection never opened is closed and rebuilt before its stream is
		// handed out.
		if (!socket.isConnected()) {
			socket.close();
			socket = null;
			openSocket();
		}
		os = socket.getOutputStream();
		return os;
	}
	
	/**
	 * Repeated calls return the same stream object until disconnect clears the field.
	 */
	public InputStream openInputStream() throws Exception {
		if (socket == null) {
			openSocket();
		}
		if (inputStream == null) {
			inputStream = socket.getInputStream();
		}
		return inputStream;
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

	/**
	 * Clearing every field lets the next openStream or openInputStream build a new socket.
	 */
	@Override
	public void disconnect() throws Exception {
		if (os != null) {
			os.close();
			os = null;
		}
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * Collects writes in a 16384-byte buffer and sends them as queued bulk requests on flush; a
	 * full buffer flushes on its own.
	 */
	class UsbBulkOutputStream extends OutputStream {
		
		private byte[] buffer = new byte[1024 * 16];
		private int count;
		private UsbEndpoint endpoint;
		private UsbDeviceConnection connection;
		private long delay;

		UsbBulkOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, long delay) {
			this.connection = connection;
			this.endpoint = endpoint;
			this.delay = delay;
		}

		@Override
		public void write(int oneByte) throws IOException {
			buffer[count++] = (byte) oneByte;
			if (count >= buffer.length) {
				flush();
			}
		}
		
		@Override
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			while (count > 0) {
				// A 20000-byte write into an empty buffer fills and flushes 16384 bytes and leaves
				// 3616 buffered.
				int write = this.buffer.length - this.count;
				if (write > count) {
					write = count;
				}
				System.arraycopy(buffer, offset, this.buffer, this.count, write);
				count -= write;
				offset += write;
				this.count += write;
				if (this.count >= this.buffer.length) {
					flush();
				}
			}
		}
		
		@Override
		public void flush() throws IOException {
			while (count > 0) {
				// The buffer is wrapped from index 0 each round, so leftover bytes must first be
				// moved to the front.
				ByteBuffer outBuffer = ByteBuffer.wrap(buffer);
				UsbRequest request = new UsbRequest();
				try {
					request.initialize(connection, endpoint);
					if (!request.queue(outBuffer, count) || connection.requestWait() == null) {
						throw new IOException("Data transfer error.");
					}
				} finally {
					request.close();
				}
				// keep any bytes that were not transferred for the next round
				int position = outBuffer.position();
				// A position of 0 after the request counts as the whole count sent, which ends the
				// loop.
				if (position == 0) {
					position = count;
				}
				// With count 5000 and position 4096, the last 904 bytes move to the front and
				// count becomes 904.
				if (position < count) {
					System.arraycopy(buffer, position, buffer, 0, count - position);
				}
				count -= position;
			}
			// The delay is slept after every flush, including one with nothing to send, such as
			// close on an empty buffer.
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void close() throws IOException {
			flush();
		}

	}
	
	/**
	 * Reads through bulk transfers that each wait up to 3000 ms on the endpoint given at
	 * construction.
	 */
	private static class UsbBulkInputStream extends InputStream {
		
		private UsbEndpoint endpoint;
		private UsbDeviceConnection connection;
		
		private UsbBulkInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			this.connection = connection;
			this.endpoint = endpoint;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			if (buffer.length == 0) {
				return 0;
			}
			int i = connection.bulkTransfer(endpoint, buffer, buffer.length, 3000);
			// For a 512-byte buffer, transfers of 100, 50 and then 0 bytes return 150. A first
			// transfer of 0 or below is returned as it is.
			if (i > 0 && i != buffer.length) {
				// keep reading until the buffer is full or no more data arrives
				int r;
				for (int left = buffer.length - i; left > 0; left -= r) {
					byte[] buffer_ex = new byte[left];
					r = connection.bulkTransfer(endpoint, buffer_ex, buffer_ex.length, 3000);
					if (r <= 0) {
						return i;
					}
					System.arraycopy(buffer_ex, 0, buffer, i, r);
					i += r;
				}
				return i;
			} else {
				return i;
			}
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			if (length == 0) {
				return 0;
			}
			// Reads into a temporary array and copies only the bytes received, so a result of 0 or
			// below leaves buffer untouched.
			byte[] tmp = new byte[length];
			int r = read(tmp);
			if (r > 0) {
				System.arraycopy(tmp, 0, buffer, offset, r);
			}
			return r;
		}
		
		@Override
		public int read() throws IOException {
			byte[] oneByte = new byte[1];
			int r = read(oneByte);
			// Returns the byte as 0 to 255, or the transfer's own result of 0 or below when no
			// byte arrived.
			if (r > 0) {
				return oneByte[0] & 0xFF;
			}
			return r;
		}
		
	}

}
