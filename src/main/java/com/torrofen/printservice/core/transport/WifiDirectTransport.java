/*
 * Carries print data to a Wi-Fi Direct peer whose device address is held in uri. connect finds the
 * peer by discovery, joins or forms a peer-to-peer group with push-button WPS, then opens a TCP
 * socket to the group owner on port 9100. Broadcast receivers and action listeners run on the main
 * looper and only set volatile flags (peerFound, errorMessage, discovering, groupOwnerAddress),
 * while the calling thread polls those flags in Thread.yield loops bounded by timeouts. openStream
 * with hasPJLstatus only checks that the peer can be discovered; otherwise it connects and wraps
 * the socket. fillPrinterInfo runs connect, a network printer discovery and then disconnect, which
 * closes the stream and socket and removes the group.
 */
package com.torrofen.printservice.core.transport;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;

import com.torrofen.printservice.PrinterSelectionListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.discover.PrinterDiscovery;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiDirectTransport extends TransportBase {

	/**
	 * The manager, channel and config are rebuilt on each connect or discoverDevice call and are
	 * then read by the receiver callbacks, connectPeer, stopPeerDiscovery and disconnect.
	 */
	private WifiP2pManager p2pManager;
	private Channel p2pChannel;
	private WifiP2pConfig p2pConfig;
	
	/**
	 * The lock is static, so connect and disconnect are serialized across every instance of this
	 * class; discoverDevice, checkError and fillPrinterInfo's own steps do not take it.
	 */
	private final static Object LOCK = new Object();
	/**
	 * Set once connect has seen a group owner address; disconnect removes the group only while
	 * this is true and clears it only after a confirmed removal.
	 */
	private boolean groupCreated = false;
	private Socket socket = null;
	/**
	 * Written by callbacks on the main looper and polled by the calling thread; discovery
	 * callbacks write it only when it is still null, so the first failure is kept.
	 */
	private volatile String errorMessage;
	/**
	 * Discovery wait limit in milliseconds; the connection-info wait in connect and the
	 * group-removal wait in disconnect use half of it.
	 */
	private int timeout;
	/**
	 * Filled from a connection broadcast once a group has formed; a non-null value ends the
	 * connection wait and gives the socket's host.
	 */
	private volatile InetAddress groupOwnerAddress;
	/**
	 * Becomes true when a peer list contains a device whose address equals uri.
	 */
	private volatile boolean peerFound;
	/**
	 * Mirrors the discovery-changed broadcast so failure paths stop discovery only while it is
	 * running.
	 */
	private volatile boolean discovering;

	public WifiDirectTransport(String printerModel, String address) {
		super(printerModel, address);
		// Read once here, so later config changes do not affect this instance.
		timeout = PrintersManager.getConfig().getInt("timeout_init_wifidirect_discover");
	}

	@Override
	public OutputStream openStream(boolean hasPJLstatus) throws Exception {
		if (hasPJLstatus) {
			discoverDevice();
			return null;
		} else {
			connect();
			os = new BufferedOutputStream(socket.getOutputStream());
			return os;
		}
	}

	@Override
	public void connect() throws Exception {
		synchronized (LOCK) {
			// Flags are reset so results from an earlier attempt cannot end the waits below early.
			errorMessage = null;
			peerFound = false;
			groupOwnerAddress = null;
			discovering = false;

			Context context = PrintersManager.context.getApplicationContext();

			p2pConfig = new WifiP2pConfig();
			p2pConfig.deviceAddress = uri;
			p2pConfig.wps.setup = WpsInfo.PBC;

			p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// Callbacks are delivered on the main looper, so connect must run off the main thread;
			// otherwise the polling loops block their delivery until the waits time out.
			p2pChannel = p2pManager.initialize(context, context.getMainLooper(), null);
			
			// Turns P2P broadcasts into the flags the waits poll; connection and peer changes each
			// need a further asynchronous request to get the group info or the device list.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
						int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
						if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
							errorMessage = "wifi p2p disabled";
						}
					} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
						p2pManager.requestConnectionInfo(p2pChannel, new ConnectionInfoListener() {
							@Override
							public void onConnectionInfoAvailable(WifiP2pInfo info) {
								if (info.groupFormed) {
									groupOwnerAddress = info.groupOwnerAddress;
								}
							}
						});
					} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
						int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
						if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
							discovering = true;
						} else {
							discovering = false;
						}
					} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
						p2pManager.requestPeers(p2pChannel, new PeerListListener() {
							@Override
							public void onPeersAvailable(WifiP2pDeviceList peers) {
								for (WifiP2pDevice device : peers.getDeviceList()) {
									if (uri.equals(device.deviceAddress)) {
										// device found
										peerFound = true;
									}
								}
							}
						});
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			// Registered before discovery starts so the discovery-started and peers-changed
			// broadcasts are not missed; each failure branch below unregisters it before throwing.
			context.registerReceiver(receiver, intentFilter);

			// device discover
			p2pManager.discoverPeers(p2pChannel, new ActionListener() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onFailure(int reason) {
					if (errorMessage == null) {
						errorMessage = "discover peers failure " + reason;
					}
				}
			});

			// wait for device
			boolean timeoutExpired = false;
			// Polls until the peer is seen, a callback reports an error, or timeout ms pass; a
			// found peer is checked first, so it wins over an error set in the same pass.
			long discoverTime = System.currentTimeMillis();
			do {
				Thread.yield();
				if (peerFound) {
					break;
				} else if (errorMessage != null) {
					break;
				} else if (System.currentTimeMillis() - discoverTime > timeout) {
					timeoutExpired = true;
				}
			} while (!timeoutExpired);

			// The error is checked before the timeout flag; both branches stop a running discovery
			// and unregister before throwing.
			if (errorMessage != null) {
				// discover fail
				if (discovering) {
					stopPeerDiscovery();
				}
				context.unregisterReceiver(receiver);
				throw new Exception(errorMessage);
			}
			if (timeoutExpired) {
				// timeout exception
				if (discovering) {
					stopPeerDiscovery();
				}
				context.unregisterReceiver(receiver);
				throw new Exception("discover timeout, device not found");
			}

			// get connection info
			final WifiP2pInfo[] _info = new WifiP2pInfo[] { null };
			long requestConnectionInfoTime = System.currentTimeMillis();
			p2pManager.requestConnectionInfo(p2pChannel, new ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					_info[0] = info;
				}
			});

			// wait for request connection info
			do {
				Thread.yield();
			} while (_info[0] == null && System.currentTimeMillis() - requestConnectionInfoTime < (timeout / 2));
			if (_info[0] == null) {
				if (discovering) {
					stopPeerDiscovery();
				}
				context.unregisterReceiver(receiver);
				throw new Exception("requestConnectionInfo timeout");
			}

			// an existing group is removed before connecting, and the owner address that its sticky
			// connection broadcast gave is dropped, so the wait below ends on the new group's owner
			if (_info[0].groupFormed) {
				p2pManager.removeGroup(p2pChannel, new ActionListener() {
					@Override
					public void onSuccess() {
						// Both outcomes pause 300 ms on the callback thread and then connect, so a
						// failed removal does not stop the attempt.
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						groupOwnerAddress = null;
						connectPeer();
					}
					@Override
					public void onFailure(int reason) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						groupOwnerAddress = null;
						connectPeer();
					}
				});
			} else {
				connectPeer();
			}

			// The group-formation wait is fixed at 60000 ms, independent of the configured
			// timeout, and ends on a connectPeer failure or on the owner address from the
			// connection broadcast.
			timeoutExpired = false;
			long connectionTime = System.currentTimeMillis();
			do {
				Thread.yield();
				if (errorMessage != null) {
					break;
				} else if (groupOwnerAddress != null) {
					break;
				} else if (System.currentTimeMillis() - connectionTime > 60000) {
					timeoutExpired = true;
				}
			} while (!timeoutExpired);

			if (errorMessage != null) {
				// connection fail
				if (discovering) {
					stopPeerDiscovery();
				}
				context.unregisterReceiver(receiver);
				throw new Exception(errorMessage);
			}
			if (timeoutExpired) {
				// timeout exception
				if (discovering) {
					stopPeerDiscovery();
				}
				context.unregisterReceiver(receiver);
				throw new Exception("connection timeout");
			}
			// Marked before the socket opens, so disconnect still removes the group if the socket
			// connect fails.
			groupCreated = true;

			// connection
			if (groupOwnerAddress != null) {
				socket = new Socket();
				try {
					// The same timeout_raw value bounds both the connect and every later read on
					// the socket.
					socket.connect(new InetSocketAddress(groupOwnerAddress.getHostName(), 9100), PrintersManager.getConfig().getInt("timeout_raw"));
					socket.setSoTimeout(PrintersManager.getConfig().getInt("timeout_raw"));
				} catch (IOException e) {
					context.unregisterReceiver(receiver);
					throw e;
				}
			} else {
				context.unregisterReceiver(receiver);
				throw new Exception("address is null");
			}
			
			context.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Requests a P2P connection with p2pConfig and records only a failure, in errorMessage, which
	 * ends connect's wait; success shows up later through groupOwnerAddress.
	 */
	private void connectPeer() {
		p2pManager.connect(p2pChannel, p2pConfig, new ActionListener() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onFailure(int reason) {
				errorMessage = "connection error " + reason;
			}
		});
	}
	
	/**
	 * Asks the framework to stop discovery and waits up to 2000 ms for the discovery-stopped
	 * broadcast or a failure callback, then clears discovering whatever the outcome so later
	 * checks do not repeat the stop.
	 */
	private void stopPeerDiscovery() {
		final boolean[] stopPeerDiscoveryFail = new boolean[] { false };
		if (p2pManager != null) {
			p2pManager.stopPeerDiscovery(p2pChannel, new ActionListener() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onFailure(int reason) {
					stopPeerDiscoveryFail[0] = true;
				}
			});
			long t = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (discovering && !stopPeerDiscoveryFail[0] && System.currentTimeMillis() - t < 2000);
		}
		discovering = false;
	}

	/**
	 * Closes the buffered stream before the socket, then removes the group only if connect created
	 * one, waiting up to half the timeout. A failure or timeout throws and leaves groupCreated
	 * true, so a later call retries the removal.
	 */
	@Override
	public void disconnect() throws Exception {
		synchronized (LOCK) {
			// close requests
			if (os != null) {
				os.close();
			}

			// close socket
			if (socket != null) {
				socket.close();
			}
			
			if (groupCreated && p2pManager != null && p2pChannel != null) {
				// errorMessage is reused as the removal's failure signal, so the reset keeps an
				// older connect error from ending the wait at once.
				errorMessage = null;
				final boolean[] removeGroupSuccess = new boolean[] { false };
				boolean timeoutExpired = false;
				long removeGroupTime = System.currentTimeMillis();
				p2pManager.removeGroup(p2pChannel, new ActionListener() {
					@Override
					public void onSuccess() {
						removeGroupSuccess[0] = true;
					}
					@Override
					public void onFailure(int reason) {
						errorMessage = "removeGroup in close fail";
					}
				});

				do {
					Thread.yield();
					if (errorMessage != null) {
						break;
					} else if (removeGroupSuccess[0]) {
						break;
					} else if (System.currentTimeMillis() - removeGroupTime > timeout / 2) {
						timeoutExpired = true;
					}
				} while (!timeoutExpired);

				if (errorMessage != null) {
					// close fail
					throw new Exception(errorMessage);
				}
				if (timeoutExpired) {
					// timeout exception
					throw new Exception("close timeout");
				}
				groupCreated = false;
			}
		}
	}
	
	/**
	 * Half-closes the socket so the printer sees the end of data, then reads any reply until end
	 * of stream or a one-second read timeout. No socket, an empty reply, or a reply whose first
	 * byte is zero gives null.
	 */
	@Override
	public String checkError() throws Exception {
		String errorMessage = null;

		// check socket state
		if (socket != null) {			
			socket.setSoTimeout(1000);
			InputStream input = socket.getInputStream();
			socket.shutdownOutput();
			
			String answer = "";
			byte[] buffer = new byte[4096];
			int readed;

			try {
				while (true) {
					if ((readed = input.read(buffer)) == -1) {
						break;
					} else {
						// Each chunk is decoded separately with the platform default charset.
						answer += new String(buffer, 0, readed);
					}
				}
			} catch (SocketTimeoutException e) {
				// no more data from the printer
			}

			// A one-byte reply of value 2 gives "Error: Result code 2"; a longer reply such as
			// "paper out" gives "Error: paper out".
			if (answer.length() > 0 && answer.getBytes()[0] != 0) {
				errorMessage = "Error: ";
				if (answer.length() == 1) {	
					int answerCode = answer.getBytes()[0];
					errorMessage += "Result code " + answerCode;
				} else {
					errorMessage += answer;
				}
			}
		}
		return errorMessage;
	}
	
	/**
	 * Runs discovery alone, without connecting, to confirm the peer is visible. Unlike connect it
	 * always stops discovery and unregisters the receiver before deciding to throw, and a timeout
	 * becomes a message rather than an immediate throw.
	 */
	private void discoverDevice() throws Exception {

		Context context = PrintersManager.context.getApplicationContext();

		p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		p2pChannel = p2pManager.initialize(context, context.getMainLooper(), null);
		
		errorMessage = null;
		peerFound = false;
		discovering = false;

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
						errorMessage = "wifi p2p disabled";
					}
				} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
					int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
					if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
						discovering = true;
					} else {
						discovering = false;
					}
				} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
					p2pManager.requestPeers(p2pChannel, new PeerListListener() {
						@Override
						public void onPeersAvailable(WifiP2pDeviceList peers) {
							for (WifiP2pDevice device : peers.getDeviceList()) {
								if (uri.equals(device.deviceAddress)) {
									// device found
									peerFound = true;
								}
							}
						}
					});
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		context.registerReceiver(receiver, intentFilter);

		// device discover
		p2pManager.discoverPeers(p2pChannel, new ActionListener() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onFailure(int reason) {
				if (errorMessage == null) {
					errorMessage = "discover peers failure " + reason;
				}
			}
		});

		// wait for device
		boolean timeoutExpired = false;
		long discoverTime = System.currentTimeMillis();
		do {
			Thread.yield();
			if (peerFound) {
				break;
			} else if (errorMessage != null) {
				break;
			} else if (System.currentTimeMillis() - discoverTime > timeout) {
				timeoutExpired = true;
			}
		} while (!timeoutExpired);

		// A found peer or a callback error ends the wait without setting the flag, so only a real
		// expiry adds this message.
		if (timeoutExpired) {
			// timeout exception
			errorMessage = "discover timeout, device not found";
		}

		// Stops discovery with no listener, then waits up to 2000 ms for the stopped broadcast to
		// clear discovering; if discovery never reported starting, the flag is already false and
		// the wait ends at once.
		p2pManager.stopPeerDiscovery(p2pChannel, null);
		timeoutExpired = false;
		long discoverStopTime = System.currentTimeMillis();
		do {
			Thread.yield();
			if (!discovering) {
				break;
			} else if (System.currentTimeMillis() - discoverStopTime > 2000) {
				timeoutExpired = true;
			}
		} while (!timeoutExpired);
		// A stop timeout is reported only when no earlier error exists, so the first cause is
		// kept.
		if (timeoutExpired && errorMessage == null) {
			// timeout exception
			errorMessage = "discover stop timeout";
		}
		
		context.unregisterReceiver(receiver);
		
		if (errorMessage != null) {
			// discover fail
			throw new Exception(errorMessage);
		}
	}

	/**
	 * Connects so a group owner address exists, runs a network printer discovery for up to 5000
	 * ms, and copies model and title into p from a reported printer whose IP equals the owner's
	 * address. A spot change also ends the wait without copying anything. An exception from
	 * connect skips the final disconnect.
	 */
	public void fillPrinterInfo(final Printer p) throws Exception {
		connect();
		
		final boolean[] found = new boolean[] { false };
		
		PrinterDiscovery printerDiscovery = new PrinterDiscovery(
				PrintersManager.context, 5000,
				"p2p_discover",
				new PrinterSelectionListener() {

			@Override
			public void onPrinterSelected(Printer2 printer) {
				String address = ((Printer)printer).getIpAddress();
				// Matching compares the owner's textual IP with the discovered printer's address
				// string.
				if (address != null && address.equals(groupOwnerAddress.getHostAddress())) {
					p.model = ((Printer)printer).model;
					p.title = ((Printer)printer).title;
					found[0] = true;
				}
			}
			
			@Override
			public void onSpotSelected(String spotId) { }
			
			@Override
			public void onSpotChanged(String spot) {
				found[0] = true;				
			}
		
		}, null, true, false);
		printerDiscovery.start();
		
		long discoverTime = System.currentTimeMillis();
		do {
			Thread.yield();				
		} while (!found[0] && System.currentTimeMillis() - discoverTime < 5000);

		// The discovery is ended here only if it is still running after the wait.
		if (printerDiscovery.isAlive()) {
			printerDiscovery.destroy();
		}
		
		disconnect();
	}

}
