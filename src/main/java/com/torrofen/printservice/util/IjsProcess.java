package com.torrofen.printservice.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs an IJS raster driver as a child process and talks to it as an IJS client (IJS protocol
 * version 0.35): commands go to the driver's stdin and its answers come back on its stdout. The
 * driver is told OutputFD=2, so the printer data it makes arrives on its fd 2, handed out here as
 * stdout for the caller to pump to the printer.
 *
 * Every command method returns false when the driver refuses the command (NAK) or the pipe
 * fails.
 */
public class IjsProcess {

	private static final byte[] HANDSHAKE = { 'I', 'J', 'S', '\n', (byte) 0xAA, 'v', '1', '\n' };
	/**
	 * The driver's answer to HANDSHAKE: the same string with 0xAB in place of 0xAA.
	 */
	private static final byte[] RESPONSE = { 'I', 'J', 'S', '\n', (byte) 0xAB, 'v', '1', '\n' };
	private static final int VERSION = 35;

	private static final int CMD_ACK = 0;
	private static final int CMD_PING = 2;
	private static final int CMD_PONG = 3;
	private static final int CMD_OPEN = 4;
	private static final int CMD_CLOSE = 5;
	private static final int CMD_BEGIN_JOB = 6;
	private static final int CMD_END_JOB = 7;
	private static final int CMD_SET_PARAM = 12;
	private static final int CMD_BEGIN_PAGE = 14;
	private static final int CMD_SEND_DATA_BLOCK = 15;
	private static final int CMD_END_PAGE = 16;
	private static final int CMD_EXIT = 17;

	/**
	 * The printer data the driver writes (its fd 2); valid after start.
	 */
	public InputStream stdout;

	private final File executable;
	private final String[] envp;
	private Process process;
	private DataOutputStream commands;
	private DataInputStream answers;
	/**
	 * The job the current page belongs to; IJS pages carry the job id.
	 */
	private int job;

	/**
	 * @param envp extra "NAME=value" environment entries for the driver, or null.
	 */
	public IjsProcess(File executable, String[] envp) {
		this.executable = executable;
		this.envp = envp;
	}

	/**
	 * Starts the driver and exchanges the handshake and the protocol version with it.
	 */
	public boolean start() {
		try {
			ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath());
			builder.directory(executable.getParentFile());
			if (envp != null) {
				for (String entry : envp) {
					int equals = entry.indexOf('=');
					builder.environment().put(entry.substring(0, equals), entry.substring(equals + 1));
				}
			}
			process = builder.start();
			commands = new DataOutputStream(process.getOutputStream());
			answers = new DataInputStream(process.getInputStream());
			stdout = process.getErrorStream();

			commands.write(HANDSHAKE);
			commands.flush();
			byte[] reply = new byte[HANDSHAKE.length];
			answers.readFully(reply);
			for (int i = 0; i < HANDSHAKE.length; i++) {
				if (reply[i] != RESPONSE[i]) {
					return false;
				}
			}

			commands.writeInt(CMD_PING);
			commands.writeInt(12);
			commands.writeInt(VERSION);
			commands.flush();
			return readAnswer() == CMD_PONG;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean open() {
		return command(CMD_OPEN, null);
	}

	public boolean beginJob(int job) {
		this.job = job;
		return command(CMD_BEGIN_JOB, intBytes(job));
	}

	/**
	 * Sets a driver parameter for a job; the value goes as text without a terminator.
	 */
	public boolean setParam(int job, String key, String value) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
		int size = keyBytes.length + 1 + valueBytes.length;
		byte[] payload = new byte[8 + size];
		System.arraycopy(intBytes(job), 0, payload, 0, 4);
		System.arraycopy(intBytes(size), 0, payload, 4, 4);
		System.arraycopy(keyBytes, 0, payload, 8, keyBytes.length);
		System.arraycopy(valueBytes, 0, payload, 8 + keyBytes.length + 1, valueBytes.length);
		return command(CMD_SET_PARAM, payload);
	}

	public boolean beginPage() {
		return command(CMD_BEGIN_PAGE, intBytes(job));
	}

	/**
	 * Sends raster data of the current page: the block follows the command header directly.
	 */
	public boolean sendData(int job, byte[] buffer, int offset, int length) {
		try {
			commands.writeInt(CMD_SEND_DATA_BLOCK);
			commands.writeInt(16);
			commands.writeInt(job);
			commands.writeInt(length);
			commands.write(buffer, offset, length);
			commands.flush();
			return readAnswer() == CMD_ACK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean endPage() {
		return command(CMD_END_PAGE, intBytes(job));
	}

	public boolean endJob(int job) {
		return command(CMD_END_JOB, intBytes(job));
	}

	/**
	 * Closes the driver's device and tells the driver to exit.
	 */
	public boolean close() {
		return command(CMD_CLOSE, null) && command(CMD_EXIT, null);
	}

	/**
	 * Waits for the driver to exit and returns its exit status.
	 */
	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public void destroy() {
		if (process != null) {
			process.destroy();
		}
	}

	private boolean command(int command, byte[] payload) {
		try {
			int length = payload == null ? 0 : payload.length;
			commands.writeInt(command);
			commands.writeInt(8 + length);
			if (payload != null) {
				commands.write(payload);
			}
			commands.flush();
			return readAnswer() == CMD_ACK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads one answer and returns its command code (ACK, NAK or PONG); its payload, such as a
	 * NAK's error code, is read past.
	 */
	private int readAnswer() throws IOException {
		int command = answers.readInt();
		int size = answers.readInt();
		answers.readFully(new byte[size - 8]);
		return command;
	}

	private static byte[] intBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

}
