package com.torrofen.printservice;

import com.torrofen.printservice.snmp.BerDecoder;
import com.torrofen.printservice.snmp.SnmpMessage;
import com.torrofen.printservice.snmp.SnmpNull;
import com.torrofen.printservice.snmp.SnmpObject;
import com.torrofen.printservice.snmp.SnmpOctetString;
import com.torrofen.printservice.snmp.SnmpOid;
import com.torrofen.printservice.snmp.SnmpPdu;
import com.torrofen.printservice.snmp.SnmpSequence;
import com.torrofen.printservice.snmp.SnmpVarBind;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * An SNMP v1 agent on 127.0.0.1:161 that answers every GetRequest at once: the OIDs in values
 * with their string, any other with NULL (no such value).
 */
public final class LoopbackSnmpAgent implements Closeable {

	private final DatagramSocket socket;
	private final Thread thread;

	public LoopbackSnmpAgent(final Map<String, String> values) throws IOException {
		socket = bind();
		thread = new Thread("snmp agent") {
			@Override
			public void run() {
				// One buffer is reused for every request; a new packet is made each time so its
				// length is reset to the full buffer.
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket request = new DatagramPacket(buffer, buffer.length);
						socket.receive(request);
						// Decodes from offset 0 of the shared buffer, so a request longer than
						// 2048 bytes would arrive truncated.
						SnmpPdu pdu = new SnmpMessage(BerDecoder.decode(request.getData(), 0).value).getPdu();
						SnmpSequence answers = new SnmpSequence();
						for (int i = 0; i < pdu.getVarBindList().size(); i++) {
							// The first element of each varbind is its OID, and its string form is
							// looked up in the map.
							String oid = ((SnmpSequence) pdu.getVarBindList().getElementAt(i)).getElementAt(0).toString();
							SnmpObject value = values.containsKey(oid) ? new SnmpOctetString(values.get(oid)) : new SnmpNull();
							answers.addElement(new SnmpVarBind(new SnmpOid(oid), value));
						}
						// Version 0 is SNMP v1, and 0xA2 is the GetResponse PDU type; echoing the
						// request id lets the client match the reply to its request.
						byte[] reply = new SnmpMessage(0, "public", new SnmpPdu((byte) 0xA2, pdu.getRequestId(), 0, 0, answers)).encode();
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					} catch (IOException e) {
						// closed, or a request that is not SNMP
					}
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive if close is never called.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Port 161 may be held for a while by another test run on this machine.
	 */
	private static DatagramSocket bind() throws IOException {
		// Retries every 200 ms for up to 60 seconds; only BindException is retried, other I/O
		// errors propagate at once.
		for (long end = System.currentTimeMillis() + 60000; ; ) {
			try {
				return new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 161));
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					// Turns an interrupt during the wait into an I/O exception, so the
					// constructor's throws clause stays IOException.
					throw new InterruptedIOException();
				}
			}
		}
	}

	@Override
	public void close() {
		// Closing makes the blocked receive throw, and the loop then sees isClosed and the thread
		// ends.
		socket.close();
	}
}
