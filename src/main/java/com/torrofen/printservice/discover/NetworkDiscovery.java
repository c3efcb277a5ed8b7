package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrinterSelectionListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Base of the discoveries that ask the local network over UDP. Scan workers send the requests
 * (IPv4 broadcast, or IPv6 link-local multicast on one interface) and queue every reply in
 * packets, where the discovery's run loop picks them up. listener hears onSpotSelected with the
 * discovery's class name when it starts, onPrinterSelected for each printer and onSpotChanged
 * with the class name when it ends.
 */
public abstract class NetworkDiscovery extends DiscoverTask {

	/**
	 * The stop flag and its lock.
	 */
	protected final boolean[] stopped = new boolean[1];
	protected PrinterSelectionListener listener;
	protected final Vector<ScanWorker> workers = new Vector<ScanWorker>();
	/**
	 * Replies not yet handled; workers add to it and notify, run waits on it.
	 */
	protected final LinkedList<DatagramPacket> packets = new LinkedList<DatagramPacket>();
	/**
	 * The printers found so far.
	 */
	protected final List<Printer> printers = new ArrayList<Printer>();
	protected WifiManager.WifiLock wifiLock;

	private boolean ipv4 = true;
	private boolean ipv6 = true;

	public NetworkDiscovery(Context context, int timeout, PrinterSelectionListener listener, String name, Set<String> filter) {
		super(context, timeout, name, filter);
		this.listener = listener;
	}

	/**
	 * Chooses which address families are scanned: IPv4 by broadcast, IPv6 by link-local multicast.
	 */
	public void setAddressFamilies(boolean ipv4, boolean ipv6) {
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
	}

	/**
	 * With a filter set, a transport is left out unless some filter id of its service type names
	 * the printer, since only ids in the filter are reported. protocol is "lpd", "raw" or "ipp";
	 * names are the printer's title, model and host name, any of which may be null.
	 */
	protected boolean isExcluded(String protocol, String[] names) {
		if (filter == null) {
			return false;
		}
		String suffix;
		if ("lpd".equals(protocol)) {
			suffix = "._printer._tcp.local.";
		} else if ("raw".equals(protocol)) {
			suffix = "._pdl-datastream._tcp.local.";
		} else if ("ipp".equals(protocol)) {
			suffix = "._ipp._tcp.local.";
		} else {
			return true;
		}
		for (String id : filter) {
			if (!id.endsWith(suffix)) {
				continue;
			}
			for (String name : names) {
				if (name != null && name.length() > 0 && id.contains(name)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The model name from the IEEE 1284 device id fields: the model, prefixed with the maker
	 * unless the model already starts with it; "" without a model.
	 */
	protected String buildModel(String mfg, String mdl) {
		if (mdl == null) {
			return "";
		}
		mdl = mdl.trim();
		if (mfg == null) {
			return mdl;
		}
		mfg = mfg.trim();
		if (mfg.length() == 0 || mdl.toLowerCase().startsWith(mfg.toLowerCase())) {
			return mdl;
		}
		return mfg + " " + mdl;
	}

	/**
	 * An IPP transport for the printer at path ("ipp://host:port") whose print service lives at
	 * resource ("/ipp", "/printers/x", ...). serviceName names the discovery run that found it.
	 */
	protected TransportType createIppTransport(String id, String path, String resource, String serviceName) {
		return new TransportTypeIPP(id, path, resource);
	}

	/**
	 * The IPv4 broadcast address of every interface that is up. An interface without one, such as
	 * loopback, is reached at its own address. The engine's discover_address setting, when set,
	 * is the only address.
	 */
	protected Vector<InetAddress> getBroadcastAddresses() throws IOException {
		Vector<InetAddress> result = new Vector<InetAddress>();
		if (!ipv4) {
			return result;
		}
		if (PrintersManager.getDiscoverAddress().length() > 0) {
			result.add(InetAddress.getByName(PrintersManager.getDiscoverAddress()));
			return result;
		}
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		if (interfaces == null) {
			return result;
		}
		for (NetworkInterface iface : Collections.list(interfaces)) {
			if (!iface.isUp()) {
				continue;
			}
			for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
				if (!(interfaceAddress.getAddress() instanceof Inet4Address)) {
					continue;
				}
				InetAddress broadcast = interfaceAddress.getBroadcast();
				if (broadcast == null && iface.isLoopback()) {
					broadcast = interfaceAddress.getAddress();
				}
				if (broadcast != null && !result.contains(broadcast)) {
					result.add(broadcast);
				}
			}
		}
		return result;
	}

	/**
	 * Every network interface, with its IPv6 address for multicast (link-local preferred) when it
	 * is up and can multicast; null when the interfaces cannot be listed.
	 */
	protected Vector<NetworkInterfaceInfo> getInterfaces() {
		Vector<NetworkInterfaceInfo> result = new Vector<NetworkInterfaceInfo>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return result;
			}
			for (NetworkInterface iface : Collections.list(interfaces)) {
				NetworkInterfaceInfo info = new NetworkInterfaceInfo();
				info.name = iface.getName();
				info.active = iface.isUp();
				if (ipv6 && info.active && iface.supportsMulticast() && !iface.isLoopback()) {
					for (InetAddress address : Collections.list(iface.getInetAddresses())) {
						if (address instanceof Inet6Address && (info.address == null || address.isLinkLocalAddress())) {
							info.address = address;
						}
					}
				}
				result.add(info);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	public static class NetworkInterfaceInfo {
		public String name;
		public boolean active;
		/**
		 * The IPv6 address multicast requests go out from, or null.
		 */
		public InetAddress address;
	}

	/**
	 * Sends the requests handed to submit and queues every datagram that comes back, for as long
	 * as the discovery's timeout. Without an address it sends IPv4 broadcasts; with one, IPv6
	 * multicast out of that address's interface.
	 */
	public class ScanWorker extends Thread {

		public final InetAddress address;
		private final DatagramSocket socket;
		private NetworkInterface iface;

		public ScanWorker(InetAddress address) throws IOException {
			super(NetworkDiscovery.this.getName() + " worker");
			this.address = address;
			if (address == null) {
				socket = new DatagramSocket(new InetSocketAddress((InetAddress) null, 0));
				socket.setBroadcast(true);
			} else {
				MulticastSocket multicastSocket = new MulticastSocket(new InetSocketAddress(address, 0));
				iface = NetworkInterface.getByInetAddress(address);
				if (iface != null) {
					multicastSocket.setNetworkInterface(iface);
				}
				socket = multicastSocket;
			}
			socket.setSoTimeout(500);
		}

		/**
		 * Sends one request. A link-local multicast target gets this worker's interface as its
		 * scope.
		 */
		public void submit(DatagramPacket packet) throws IOException {
			InetAddress target = packet.getAddress();
			if (iface != null && target instanceof Inet6Address
					&& target.isMulticastAddress() && ((Inet6Address) target).getScopedInterface() == null) {
				packet.setAddress(Inet6Address.getByAddress(null, target.getAddress(), iface));
			}
			if (!socket.isClosed()) {
				socket.send(packet);
			}
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			try {
				while (System.currentTimeMillis() - start < timeout && !isInterrupted()) {
					synchronized (stopped) {
						if (stopped[0]) {
							break;
						}
					}
					byte[] buffer = new byte[2048];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					}
					synchronized (packets) {
						packets.add(packet);
						packets.notifyAll();
					}
				}
			} catch (IOException e) {
				// the socket was closed by interrupt
			} finally {
				socket.close();
				// run waits while every worker is alive; it is woken once this one has ended
				final Thread worker = this;
				new Thread(getName() + " end") {
					@Override
					public void run() {
						try {
							worker.join();
						} catch (InterruptedException e) {
						}
						synchronized (packets) {
							packets.notifyAll();
						}
					}
				}.start();
			}
		}

		/**
		 * Closing the socket also ends a pending receive.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			socket.close();
		}
	}

}
