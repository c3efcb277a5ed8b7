/*
 * Finds network printers over SNMP and reports each one as a Printer to the selection listener.
 * run() starts one broadcast ScanWorker and one ScanWorker per active interface with an address,
 * and multicastScanner has them send sysName GetRequests. run() then drains the replies that
 * collect in packets and starts one HostProbeThread per distinct responding address. Each probe
 * queries more values over its own UDP socket, builds titles, ids and LPD, RAW or IPP transports,
 * and adds the results to printers. The one-element stopped array is both the shared stop flag and
 * its lock, and every loop checks it, so destroy() can halt all threads.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrinterSelectionListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.snmp.BerDecoder;
import com.torrofen.printservice.snmp.SnmpMessage;
import com.torrofen.printservice.snmp.SnmpNull;
import com.torrofen.printservice.snmp.SnmpOid;
import com.torrofen.printservice.snmp.SnmpPdu;
import com.torrofen.printservice.snmp.SnmpSequence;
import com.torrofen.printservice.snmp.SnmpVarBind;
import com.torrofen.printservice.util.User;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class SnmpNetworkDiscovery extends NetworkDiscovery {

		/**
		 * Probe threads that run() has started, kept so destroy() can interrupt the live ones;
		 * entries are added only while holding the stopped lock.
		 */
		private ArrayList<HostProbeThread> probeThreads = new ArrayList<HostProbeThread>();
		/**
		 * Sends three rounds of sysName requests, one second apart, through every worker, checking
		 * the stop flag before each submit so destroy() halts it quickly. It reads the workers
		 * list, so run() starts it only after all workers are added. Any exception ends the rounds
		 * and is logged.
		 */
		private Thread multicastScanner = new Thread() {
			
			public void run() {
				try {
					Vector<InetAddress> broadcastAddresses = getBroadcastAddresses(); 
					// FF02::1 is the IPv6 link-local all-nodes multicast group, so one request per
					// IPv6 worker reaches every host on that link.
					InetAddress addr = InetAddress.getByName("FF02::1");
					for (int i = 0; i < 3; i++) {
						synchronized (stopped) {
							if (stopped[0]) return;
						}
						for (int j = 0; j < workers.size(); j++) {
							synchronized (stopped) {
								if (stopped[0]) return;
							}
							ScanWorker worker = workers.get(j);
							if (worker.address != null) { // IPV6
								worker.submit(buildSnmpRequest(addr, nextRequestId(), "1.3.6.1.2.1.1.5.0"));
							} else {
								// The worker with no address sends one copy of the request to each
								// broadcast address instead.
								for (int k = 0; k < broadcastAddresses.size(); k++) {
									synchronized (stopped) {
										if (stopped[0]) return;
									}
									worker.submit(buildSnmpRequest(broadcastAddresses.get(k), nextRequestId(), "1.3.6.1.2.1.1.5.0"));
								}
							}
						}
						try {
							// An interrupt during this pause ends the remaining rounds early.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.logException(e);
				}
			}
		};
		
		/**
		 * Passed to createIppTransport for every IPP printer this discovery reports.
		 */
		private String serviceName;
		
		/**
		 * With a non-null filter, only hosts whose derived name prefixes a filter entry are
		 * probed, and only printers whose full id is in the filter are reported.
		 */
		public SnmpNetworkDiscovery(Context context, int timeout, String serviceName, PrinterSelectionListener selectionListener, Set<String> filter) {
			super(context, timeout, selectionListener, "snmp", filter);
			this.serviceName = serviceName;
		}
		
		@Override
		public void destroy() {
			synchronized (stopped) {
				this.stopped[0] = true;
			}
			for (int i = 0; i < probeThreads.size(); i++) {
				HostProbeThread thread = probeThreads.get(i);
				if (thread.isAlive()) thread.interrupt();
			}
			for (int i = 0; i < workers.size(); i++) {
				workers.get(i).interrupt();
			}
			interrupt();
		}
		
		/**
		 * Counter and lock in one array, shared by the scanner and all probes, so each concurrent
		 * request gets a distinct id; ids start at 1.
		 */
		private int requestCounter[] = new int[1]; 
		private int nextRequestId() {
			synchronized (requestCounter) {
				requestCounter[0]++;
				return requestCounter[0];
			}
		}
		
		/**
		 * Builds a GetRequest datagram for a single OID, with a Null placeholder as the varbind
		 * value, addressed to UDP port 161, the standard SNMP agent port.
		 */
		private DatagramPacket buildSnmpRequest(
				InetAddress address, int requestId, String objectId) throws Exception{
			
			SnmpSequence requestsSequence = new SnmpSequence();
			
			SnmpOid oid = new SnmpOid(objectId);
			SnmpVarBind varBind = new SnmpVarBind(oid, new SnmpNull());
			requestsSequence.addElement(varBind);
			
			// -96 is the GetRequest PDU tag (0xA0), 0 is SNMP version 1
			SnmpPdu req = new SnmpPdu((byte) -96, requestId, 0, 0, requestsSequence);
			SnmpMessage msg = new SnmpMessage(0, "public", req);
			
			byte[] request = msg.encode();
			
			return new DatagramPacket(
					request, request.length, address, 161);
		}
		
		/**
		 * With nullAllowed false, an empty value is reported as null just like a missing one.
		 */
		private String[] parseResponse(DatagramPacket datagram, int requestId, String objectId) throws Exception {
			return parseResponse(datagram, requestId, objectId, false);
		}

		/**
		 * Decodes the BER message from the start of the datagram buffer. A requestId of 0 skips
		 * the id match. Otherwise a reply to another request returns null, which querySnmp treats
		 * as a stray and keeps waiting. In all other cases the result is a one-element array
		 * holding the value of the first varbind whose OID text equals objectId, or null when none
		 * matches. For example, an empty sysName with nullAllowed true yields {""}.
		 */
		private String[] parseResponse(DatagramPacket datagram, int requestId, String objectId, boolean nullAllowed) throws Exception {
			SnmpMessage message = new SnmpMessage(BerDecoder.decode(datagram.getData(), 0).value);
			SnmpPdu pdu = message.getPdu();

			if (requestId != 0 && pdu.getRequestId() != requestId) return null;

			SnmpSequence variableBindings = pdu.getVarBindList();

			for (int j = 0; j < variableBindings.size(); j++) {
				SnmpSequence variableBinding = (SnmpSequence) variableBindings.getElementAt(j);

				String _objectId = variableBinding.getElementAt(0).toString();
				String _value = variableBinding.getElementAt(1).toString();
				// The text "null" in any case always becomes null; an empty string becomes null
				// only when nullAllowed is false.
				if ((_value != null) && (_value.equalsIgnoreCase("null") || (!nullAllowed && _value.length() == 0))) {
					_value = null;
				}
				if (objectId.equals(_objectId)) return new String[] {_value};
			}
			return new String[] { null };
		}
		
		/**
		 * Makes up to three attempts, each with a fresh request id. Within an attempt it discards
		 * replies to other ids until one matches or the socket timeout ends the attempt. It
		 * returns null after three timeouts, on stop, or when the socket is closed. Other I/O
		 * errors are rethrown unless the stop flag is set, since interrupt() closes the socket on
		 * purpose.
		 */
		private String querySnmp(DatagramSocket socket, InetAddress address, String oid) throws Exception {
			for (int i = 0; i < 3; i++) {
				synchronized (stopped) {
					if (stopped[0]) return null;
				}
				int requestId = nextRequestId();
				if (socket.isClosed()) return null;
				socket.send(buildSnmpRequest(address, requestId, oid));
				while (true) {
					synchronized (stopped) {
						if (stopped[0]) return null;
					}
					byte[] datagram1 = new byte[2048];
					DatagramPacket packet = new DatagramPacket(datagram1, datagram1.length);
					try {
						socket.receive(packet);
						String[] values = parseResponse(packet, requestId, oid);
						if (values == null) continue; // invalid response
						return (values[0]);
					} catch (SocketTimeoutException e) {
						break;
					} catch (IOException e) {
						synchronized (stopped) {
							if (stopped[0]) return null;
						}
						throw e;
					}
				}
			}
			return null;
		}
		
		/**
		 * Runs the whole discovery. Setup happens while holding the stopped lock, so a concurrent
		 * destroy() waits until every worker is in the list and can be interrupted.
		 */
		public void run() {
			super.run();
			listener.onSpotSelected(getClass().getName());
			String error = null;

			synchronized (stopped) {
				try {
					// A WiFi lock keeps the radio active during the scan; if it cannot be
					// acquired, the failure is logged and the scan goes on without it.
					WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					if (manager != null) {
						try {
							wifiLock = manager.createWifiLock("printservice");
							wifiLock.acquire();
						} catch (Exception e) {
							e.printStackTrace();
							PrintersManager.logException(e);
						}
					}
					Vector<NetworkInterfaceInfo> interfaces = getInterfaces();
					// An empty interface list ends discovery at once; a null list skips this exit
					// and leaves only the broadcast worker.
					if (interfaces != null) {
						if (interfaces.size() == 0) {
							releaseWifiLock();
							listener.onSpotChanged(getClass().getName());
							return;
						}
					}

					// broadcast scan
					ScanWorker worker = new ScanWorker(null);
					worker.start();
					workers.add(worker);
					
					// one worker per active interface with an address
					if (interfaces != null) {
						for (int i = 0; i < interfaces.size(); i++) {
							NetworkInterfaceInfo iface = interfaces.get(i);
							if (iface.active && iface.address != null) {
								try {
									worker = new ScanWorker(iface.address);
									worker.start();
									workers.add(worker);
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.logException(e);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A setup failure records an error, which skips scanning and goes straight to
					// cleanup.
					error = e.getMessage();
					PrintersManager.logException(e);
				}
			}

			if (error == null) {
				
				// Started only now, because it iterates workers, which is complete at this point.
				multicastScanner.start();
 				
				// Each responding address is probed only once per run, even though three rounds
				// and several workers can deliver the same host's reply more than once.
				HashSet<InetAddress> processedAddresses = new HashSet<InetAddress>();
				main:
				while (true) {
					synchronized (stopped) {
						if (stopped[0]) break;
					}
					Object[] allPackets;
					// With an empty queue: if all workers are alive it waits until notified or
					// interrupted; if only some are alive it yields and checks again; if none are
					// alive it falls through with an empty snapshot.
					while (true) {
						synchronized (packets) {
							if (packets.size() == 0) {
								int count = 0;
								for (int i = 0; i < workers.size(); i++) {
									if (workers.get(i).isAlive()) count++;
								}
								if (count == workers.size()) {
									try {
										packets.wait();
									} catch (InterruptedException e) {
									}
								} else if (count > 0) {
									Thread.yield();
									continue;
								}
							}
							// Taking a snapshot and clearing it under the lock lets workers keep
							// queuing replies while this batch is handled outside the lock.
							allPackets = packets.toArray();
							packets.clear();
						}
						break;
					}
					// An empty snapshot, whether all workers ended or a wait returned with nothing
					// queued, ends the main loop.
					if (allPackets.length == 0) break;
					for (int i = 0; i < allPackets.length; i++) {
						synchronized (stopped) {
							if (stopped[0]) break main;
						}
						DatagramPacket packet = (DatagramPacket)allPackets[i];
						InetAddress address = packet.getAddress();
						if (!processedAddresses.contains(address)) {
							processedAddresses.add(address);
						} else {
							continue;
						}
						
						HostProbeThread probeThread = new HostProbeThread(packet);
						// Registering and starting under the lock means destroy() either finds
						// this thread in probeThreads or this loop sees the flag, so no probe
						// escapes interruption.
						synchronized (stopped) {
							if (stopped[0]) break main;
							probeThreads.add(probeThread);
							probeThread.start();
						}
					}
					
				}
			}
			
			synchronized (stopped) {
				// Setting the flag here also makes the scanner and any probes still running stop
				// at their next check.
				stopped[0] = true;
			}
	
			releaseWifiLock();
			
			// Sent on both the normal end and the early empty-interface exit.
			listener.onSpotChanged(getClass().getName());
		}
		
		/**
		 * The field is cleared only after a successful release, so later calls do nothing.
		 */
		private void releaseWifiLock() {
			if (wifiLock != null) {
				try {
					wifiLock.release();
					wifiLock = null;
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.logException(e);
				}
			}
		}
		
		/**
		 * Probes one responding host. packet is that host's sysName reply; socket is a private UDP
		 * socket closed in finally and by interrupt().
		 */
		class HostProbeThread extends Thread {
			
			DatagramPacket packet;
			DatagramSocket socket;
			
			HostProbeThread(DatagramPacket packet) {
				this.packet = packet;
			}
			
			public void run() {
				try {
					InetAddress address = packet.getAddress(); 
					String ipAddress = address.getHostAddress();
					if (address.getAddress().length != 4) {
						ipAddress = "[" + ipAddress + "]"; // IPv6
					}

					// Id 0 skips the id check because this reply answered a scanner request.
					// nullAllowed keeps an empty sysName as "" so a name can be derived below.
					String[] values = parseResponse(packet, 0, "1.3.6.1.2.1.1.5.0", true); // sysName
					if (values != null && values[0] != null) { // valid response
					
							synchronized (stopped) {
								if (stopped[0]) return;
							}

							// Binds to the wildcard address on any free port; the 3000 ms timeout
							// bounds each querySnmp attempt.
							socket = new DatagramSocket(new InetSocketAddress((InetAddress)null, 0));
							socket.setSoTimeout(3000);
						
							String name = values[0];
							// An empty sysName is replaced by "NPI" plus the last three characters
							// of another queried value, each written as two upper-case hex digits.
							// Adding 256 forces three digits and substring(1) keeps the last two,
							// e.g. chars 0x0A, 0xFF, 0x03 give "NPI0AFF03". A value of three
							// characters or fewer leaves the name empty.
							if (name.length() == 0) {
								String tmp = querySnmp(socket, address, "1.3.6.1.2.1.2.2.1.6.2");
								if (tmp != null) {
									char[] mac = tmp.toCharArray();
									if (mac.length > 2) {
										name = "NPI" + 
												Integer.toHexString(
														mac[mac.length - 3] + 256).toUpperCase().substring(1) + 
												Integer.toHexString(
														mac[mac.length - 2] + 256).toUpperCase().substring(1) + 
												Integer.toHexString(
														mac[mac.length - 1] + 256).toUpperCase().substring(1);
									}
								}
							}
							
							// with a filter set, only hosts named in it are probed
							boolean isInFilter = true;
							if (filter != null) {
								isInFilter = false;
								for (String filterItem : filter) {
									if (filterItem.startsWith("snmp_" + name)) {
										isInFilter = true;
										break;
									}
								}
							}
							if (!isInFilter) return;

							// Skips a host whose name already starts an id in printers, e.g. the
							// same host answering on another address.
							boolean found = false;
							for (int i = 0; i < printers.size(); i++) {
								for (String id : printers.get(i).id) {
									if (id.startsWith("snmp_" + name)) {
										found = true;
										break;
									}
								}
							}
							if (found) return;

							String sysDesc = querySnmp(socket, address ,"1.3.6.1.2.1.1.1.0"); // sysDesc
							
							String deviceId = querySnmp(socket, address, "1.3.6.1.4.1.11.2.3.9.1.1.7.0"); // deviceId

							String mfg = null;
							String mdl = null;
							String des = null;
							String cmd = null;
							String urf = null;

							// Splits "KEY:value;KEY:value" pairs. attr[1] is the text between the
							// first and second colon, synonym keys fill the same variable, and a
							// later key overwrites an earlier one, e.g. "MFG:Foo;MDL:X1;" gives
							// mfg "Foo" and mdl "X1".
							if (deviceId != null) {
								String[] tmp = deviceId.split(";");	
								
								for (int i = 0; i < tmp.length; i++) {
									String[] attr = tmp[i].split(":");
									if (attr.length >= 2) {
										if ("MFG".equals(attr[0])) {
											mfg = attr[1];
										} else if ("MFR".equals(attr[0])) {
											mfg = attr[1];
										} else if ("MANUFACTURER".equals(attr[0])) {
											mfg = attr[1];
										} else if ("MDL".equals(attr[0])) {
											mdl = attr[1];
										} else if ("MODEL".equals(attr[0])) {
											mdl = attr[1];
										} else if ("CMD".equals(attr[0])) {
											cmd = attr[1];
										} else if ("COMMAND SET".equals(attr[0])) {
											cmd = attr[1];
										} else if ("DES".equals(attr[0])) {
											des = attr[1];
										} else if ("DESCRIPTION".equals(attr[0])) {
											des = attr[1];
										} else if ("URF".equals(attr[0])) {
											urf = attr[1];
										}
									}
							
								}
							}
							
 							String hrDeviceDescr = querySnmp(socket, address, "1.3.6.1.2.1.25.3.2.1.3.1"); // hrDeviceDescr

 							// Owner name is the text before the first dot, e.g. "p1.lan" becomes
 							// "p1"; a leading dot keeps the whole name.
 							String ownerName = name;
 							int pos =  name.indexOf(".");
 							if (pos > 0) ownerName = name.substring(0, pos);
 	
 							// Keeps the leading words both descriptions share when more than one
 							// matches, otherwise uses hrDeviceDescr. For example, "Foo Laser 200
 							// r3" and "Foo Laser 200 PCL" share 3 words, giving "Foo Laser 200".
 							if (hrDeviceDescr != null) {
								if (sysDesc != null) {
									String[] hrDD = hrDeviceDescr.split(" ");
									String[] sD = sysDesc.split(" ");
									int cnt = 0;
									while (cnt < hrDD.length && cnt < sD.length && hrDD[cnt].equals(sD[cnt])) {
										cnt++;
									}
									if (cnt > 1) {
										String newSysDesc = "";
										for (int j = 0; j < cnt; j++) {
											newSysDesc = newSysDesc + " " + hrDD[j];
										}
										sysDesc = newSysDesc.trim();
									} else {
										sysDesc = hrDeviceDescr;
									}
								} else {
									sysDesc = hrDeviceDescr;
								}
							}
 	
 							// Trims to model-like text: keeps what follows "PID:", then cuts at
 							// ";", ",", " rev.", " version" and " v ". The PID step must come
 							// first, or a ";" before it would cut the PID away. For example, "PID:
 							// Foo 12, fw 3" becomes "Foo 12".
 							if (sysDesc != null) {
 								int i = sysDesc.indexOf("PID:");
 								if (i >= 0) sysDesc = sysDesc.substring(i + 4).trim();
 								i = sysDesc.indexOf(";");
 								if (i >= 0) sysDesc = sysDesc.substring(0, i).trim();
 								i = sysDesc.indexOf(",");
 								if (i >= 0) sysDesc = sysDesc.substring(0, i).trim();
 								i = sysDesc.toLowerCase().indexOf(" rev.");
 								if (i >= 0) sysDesc = sysDesc.substring(0, i).trim();
 								i = sysDesc.toLowerCase().indexOf(" version");
 								if (i >= 0) sysDesc = sysDesc.substring(0, i).trim();
 								i = sysDesc.toLowerCase().indexOf(" v ");
 								if (i >= 0) sysDesc = sysDesc.substring(0, i).trim();
 								// A fixed 21-character prefix is dropped and a short brand word is
 								// prepended unless the remaining text already starts with it.
 								if (sysDesc.startsWith("Eastman Kodak Company")) {
 									sysDesc = sysDesc.substring(21).trim();
 									if (!sysDesc.startsWith("KODAK")) {
 										sysDesc = "KODAK " + sysDesc;
 									}
 								}
 								
 							}
 							
							String numberOfPrinters = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.1.2.0"); // number of printers
							
							// When the agent answers this count, its table decides the printers
							// and the port probing below never runs, even for a count of 0.
							if (numberOfPrinters != null) {
								// the agent reports its printers and their ports itself
								int printerCount = 0;
								try {
									// An unparsable count stays 0, so no printers are reported for
									// this host.
									printerCount = Integer.parseInt(numberOfPrinters);
								} catch (NumberFormatException e) {
								}
								// title lives across printer indexes, so an index without a usable
								// queue name keeps the previous index's title.
								String title = sysDesc;
								for (int printerIndex = 1; printerIndex <= printerCount; printerIndex++) {
									synchronized (stopped) {
										if (stopped[0]) return;
									}
									String queueName = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.2." + printerIndex);
									if (queueName != null) {
										// A queue name becomes the title unless it starts with the
										// owner name or is the placeholder text; an 11-character
										// name with the checked prefix also replaces the owner
										// name.
										if (queueName.startsWith("Canon") && queueName.length() == 11) {
											title = queueName;
											ownerName = title;
										} else if (!queueName.startsWith(ownerName) && !queueName.equalsIgnoreCase("TO BE DETERMINED")) {
											title = queueName;
										}
									}
									String printerDeviceId = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.3." + printerIndex);
									if (printerDeviceId != null) {
										// Parsed like the host deviceId; values overwrite the
										// host-level ones and carry over to later indexes.
										String[] tmp = printerDeviceId.split(";");
										for (int i = 0; i < tmp.length; i++) {
											String[] attr = tmp[i].split(":");
											if (attr.length >= 2) {
												if ("MFG".equals(attr[0])) {
													mfg = attr[1];
												} else if ("MFR".equals(attr[0])) {
													mfg = attr[1];
												} else if ("MANUFACTURER".equals(attr[0])) {
													mfg = attr[1];
												} else if ("MDL".equals(attr[0])) {
													mdl = attr[1];
												} else if ("MODEL".equals(attr[0])) {
													mdl = attr[1];
												} else if ("CMD".equals(attr[0])) {
													cmd = attr[1];
												} else if ("COMMAND SET".equals(attr[0])) {
													cmd = attr[1];
												} else if ("DES".equals(attr[0])) {
													des = attr[1];
												} else if ("DESCRIPTION".equals(attr[0])) {
													des = attr[1];
												} else if ("URF".equals(attr[0])) {
													urf = attr[1];
												}
											}
										}
									}
									if (title == null) {
										title = des;
									}
									if (title != null) {
										int spaceIndex = title.indexOf(" ");
										// Drops a first word that the rest repeats, ignoring case,
										// e.g. "Foo FooJet 5" becomes "FooJet 5".
										if (spaceIndex >= 0 && title.substring(spaceIndex + 1).toLowerCase().startsWith(title.substring(0, spaceIndex).toLowerCase())) {
											title = title.substring(spaceIndex).trim();
										}
									} else {
										title = "Network Printer";
									}
									String model = buildModel(mfg, mdl);
									// Two generic interface titles are replaced by the model from
									// buildModel, or by the default title when the model is empty.
									if (title.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || title.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
										if (model.length() > 0) {
											title = model;
										} else {
											title = "Network Printer";
										}
									}
									String portCountValue = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.4." + printerIndex);
									int portCount;
									// A missing or unparsable port count becomes 0, so this
									// printer index adds nothing.
									if (portCountValue != null) {
										try {
											portCount = Integer.parseInt(portCountValue);
										} catch (NumberFormatException e) {
											portCount = 0;
										}
									} else {
										portCount = 0;
									}
									for (int portIndex = 1; portIndex <= portCount; portIndex++) {
										synchronized (stopped) {
											if (stopped[0]) return;
										}
										// A port whose first queried column answers "0" is
										// skipped.
										if ("0".equals(querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.2." + printerIndex + "." + portIndex))) continue;
										String uri = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.4." + printerIndex + "." + portIndex);
										String portType = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.5." + printerIndex + "." + portIndex);
										String portNumber = querySnmp(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.6." + printerIndex + "." + portIndex);
										String scheme;
										int port;
										if (uri != null) {
											int index = uri.indexOf("://");
											if (index >= 0) {
												scheme = uri.substring(0, index);
												uri = uri.substring(index + 3);
												int colonIndex = uri.indexOf(":");
												if (colonIndex >= 0) {
													String portPart = uri.substring(colonIndex + 1);
													int slashIndex = portPart.indexOf("/");
													if (slashIndex >= 0) {
														uri = portPart.substring(slashIndex + 1);
														portPart = portPart.substring(0, slashIndex);
													} else {
														uri = null;
													}
													try {
														port = Integer.parseInt(portPart);
													} catch (NumberFormatException e) {
														port = 0;
													}
												} else {
													// strip the host part, keep the queue path
													if (uri.equals(name) || uri.startsWith(name + "/")) {
														uri = uri.substring(name.length());
													} else if (uri.equals(ownerName) || uri.startsWith(ownerName + "/")) {
														uri = uri.substring(ownerName.length());
													} else if (uri.equals(ipAddress) || uri.startsWith(ipAddress + "/")) {
														uri = uri.substring(ipAddress.length());
													} else if (uri.indexOf(".") > 0) {
														int slashIndex = uri.indexOf("/");
														String host = slashIndex < 0 ? uri : uri.substring(0, slashIndex);
														try {
															// A dotted prefix is treated as a host only if it
															// resolves, which can block on a name lookup.
															InetAddress.getByName(host);
															uri = slashIndex < 0 ? "" : uri.substring(slashIndex + 1);
														} catch (UnknownHostException e) {
														}
													}
													if (uri.startsWith("/")) uri = uri.substring(1);
													port = 0;
												}
											} else {
												// Text without a scheme is kept only if it has no
												// space and is all one case, e.g. "queue1" is kept
												// and "Main Queue" is dropped.
												if (!(uri.indexOf(" ") < 0 && (uri.equals(uri.toLowerCase()) || uri.equals(uri.toUpperCase())))) {
													uri = null;
												}
												port = 0;
												scheme = null;
											}
										} else {
											port = 0;
											uri = null;
											scheme = null;
										}
										if (port == 0) {
											// Integer.parseInt throws NumberFormatException on
											// null too, so a missing port number leaves port at 0.
											try {
												port = Integer.parseInt(portNumber);
											} catch (NumberFormatException e) {
											}
										}
										// The scheme's standard port is the last fallback when
										// neither the URI nor the port column gave one.
										if (port == 0) {
											if ("socket".equals(scheme)) port = 9100;
											if ("lpr".equals(scheme)) port = 515;
											if ("ipp".equals(scheme)) port = 631;
										}
										// The queue name is appended only when it differs from the
										// host name, e.g. name "p1" and queue "lp" give
										// "snmp_p1_lp".
										String id = "snmp_" + name + (!name.equals(queueName) ? "_" + queueName : "");
										String path;
										TransportType transportType;
										// Checks run in the order LPD, RAW, IPP; a later match
										// replaces path and transport and appends its own suffix
										// to id. An excluded protocol skips the whole port.
										if (!"8".equals(portType) && port != 515) {
											path = null;
											transportType = null;
										} else {
											if (isExcluded("lpd", new String[] {title, model, ownerName})) continue;
											if (port == 0) port = 515;
											path = "lpd://" + ipAddress + ":" + port;
											if (uri != null) {
												if (uri.length() > 0) path = path + "/" + uri;
											} else {
												path = path + "/lp";
											}
											id = id + "._printer._tcp.local.";
											transportType = new TransportTypeLPD(id, path);
										}
										if ("11".equals(portType) || port == 9100) {
											if (isExcluded("raw", new String[] {title, model, ownerName})) continue;
											if (port == 0) port = 9100;
											path = "pdl://" + ipAddress + ":" + port;
											id = id + "._pdl-datastream._tcp.local.";
											transportType = new TransportTypeRAW(id, path);
										}
										if ("44".equals(portType) || port == 631) {
											if (isExcluded("ipp", new String[] {title, model, ownerName})) continue;
											if (port == 0) port = 631;
											path = "ipp://" + ipAddress + ":" + port;
											String resource = uri != null ? "/" + uri : "/ipp";
											id = id + "._ipp._tcp.local.";
											transportType = createIppTransport(id, path, resource, serviceName);
										}
										// A printer is built only if some transport matched; with
										// a filter, the id must match an entry exactly, unlike the
										// prefix check earlier.
										if (path != null && transportType != null) {
											Printer printer = new Printer(0);
											printer.setTransportType(transportType);
											printer.owner = new User();
											printer.owner.name = ownerName;
											printer.id.add(id);
											printer.online = true;
											printer.title = title;
											printer.model = model;
											printer.description = ipAddress;
											printer.capabilities = new Hashtable<String, String>();
											if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
											if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
											if (cmd != null) printer.capabilities.put("usb_CMD", cmd);
											if (urf != null) printer.capabilities.put("URF", urf);
											if (filter == null || filter.contains(id)) {
												synchronized(printers) {
													printers.add(printer);
												}
												listener.onPrinterSelected(printer);
											}
										}
									}
								}
								// Hosts with a printer table never reach the port probing below.
								return;
							}
							
							String title = sysDesc;
							// A DES value with a space after its first character replaces the
							// system description as title.
							if (des != null && (des.indexOf(" ")> 0)) {
								title = des;
							}
							if (title != null) {
								int spaceIndex = title.indexOf(" ");
								if (spaceIndex >= 0 && title.substring(spaceIndex + 1).toLowerCase().startsWith(title.substring(0, spaceIndex).toLowerCase())) {
									title = title.substring(spaceIndex).trim();
								}
							} else {
								title = "Network Printer";
							}
							
							String model = buildModel(mfg, mdl);
							if (title.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || title.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
								if (model.length() > 0) {
									title = model;
								} else {
									title = "Network Printer";
								}
							}

							// Each standard port that accepts a TCP connection within 5 seconds
							// yields its own Printer with that protocol's id suffix and default
							// queue or resource.
							int[] ports = new int[] {515, 631, 9100};
							for (int i = 0; i < ports.length; i++) {

								synchronized (stopped) {
									if (stopped[0]) break;
								}
								
								String path = null;
								TransportType transportType = null;
								
								String id = "snmp_" + name;
								int port = ports[i];
								if (port == 515) {
									if (isExcluded("lpd", new String[] {title, model, ownerName})) continue;
									path = "lpd://" + ipAddress + ":515/lp"; 
									id = id + "._printer._tcp.local.";
									transportType = new TransportTypeLPD(id, path);
								}
								if (ports[i] == 631) {
									if (isExcluded("ipp", new String[] {title, model, ownerName})) continue;
									id = id + "._ipp._tcp.local.";
									path = "ipp://" + ipAddress + ":631";
									transportType = createIppTransport(id, path, "/ipp", serviceName);
								}
								if (ports[i] == 9100) { 
									if (isExcluded("raw", new String[] {title, model, ownerName})) continue;
									path = "pdl://" + ipAddress + ":9100";
									id = id + "._pdl-datastream._tcp.local.";
									transportType = new TransportTypeRAW(id, path);
								}

								try {
									// The connection only tests reachability and is closed at
									// once.
									Socket s = new Socket();
									s.connect(new InetSocketAddress(address, ports[i]), 5000);
									s.close();
								} catch (Exception e) {
									path = null;
								}	
								if (path != null && transportType != null) {
									Printer printer = new Printer(0);
									printer.setTransportType(transportType);
									printer.owner = new User();
									printer.owner.name = ownerName;
									printer.id.add(id);
									printer.online = true;
									printer.title = title;
									printer.model = model;
									printer.description = ipAddress;
									printer.capabilities = new Hashtable<String, String>();
									if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
									if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
									if (cmd != null) printer.capabilities.put("usb_CMD", cmd);
									if (urf != null) printer.capabilities.put("URF", urf);
									if (filter == null || filter.contains(id)) {
										synchronized(printers) {
											printers.add(printer);
										}
										listener.onPrinterSelected(printer);
									}
								}
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.logException(e);
				} finally {
					if (socket != null) socket.close();
				}
			}
			
			/**
			 * Closing the socket ends a blocked receive in querySnmp; after destroy() has set the
			 * flag, querySnmp then returns null instead of rethrowing.
			 */
			public void interrupt() {
				super.interrupt();
				if (socket != null) socket.close();
			}
		}
}
