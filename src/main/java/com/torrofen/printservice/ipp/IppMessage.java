package com.torrofen.printservice.ipp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An IPP/1.1 request or response (RFC 8010). A request carries its attributes in the operation
 * group. A response's attributes of all groups are read into the same list.
 */
public class IppMessage {
	public static final int OPERATION_PRINT_JOB = 0x0002;
	/**
	 * Get-Printer-Attributes, which asks the printer for its state.
	 */
	public static final int OPERATION_STATUS = 0x000B;

	private static int nextRequestId = 1;

	public int operation;
	public int requestId;
	/**
	 * The status code of a response. 0x0000 is successful-ok.
	 */
	public short statusCode;
	public List<IppAttribute> attributes = new ArrayList<IppAttribute>();

	public IppMessage(int operation) {
		this.operation = operation;
		synchronized (IppMessage.class) {
			this.requestId = nextRequestId++;
		}
	}

	/**
	 * Writes version 1.1, the operation, the request id, the operation group and the
	 * end-of-attributes tag. Document data may follow on the same stream.
	 */
	void write(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeShort(0x0101);
		out.writeShort(operation);
		out.writeInt(requestId);
		out.writeByte(0x01);
		for (IppAttribute attribute : attributes) {
			attribute.write(out);
		}
		out.writeByte(0x03);
		out.flush();
	}

	/**
	 * Reads a response up to its end-of-attributes tag.
	 */
	static IppMessage read(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		in.readUnsignedShort();
		short status = in.readShort();
		IppMessage message = new IppMessage(0);
		message.statusCode = status;
		message.requestId = in.readInt();
		IppAttribute previous = null;
		while (true) {
			int tag = in.readUnsignedByte();
			if (tag == 0x03) {
				break;
			}
			if (tag < 0x10) {
				// a group delimiter, the attributes of the next group follow
				previous = null;
				continue;
			}
			previous = IppAttribute.read((byte) tag, in, previous);
			message.attributes.add(previous);
		}
		return message;
	}

}
