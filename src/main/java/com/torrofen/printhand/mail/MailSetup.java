package com.torrofen.printhand.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A downloaded body kept in a file of the mail storage folder, so large attachments stay out of
 * memory and inline images can be shown from their file. The mail screens set the folder once
 * with setStoragePath; before that the system's temporary folder is used.
 */
public class MailSetup implements MessageBody {

	private static File storagePath;

	private final File file;

	public static void setStoragePath(File path) {
		storagePath = path;
	}

	private MailSetup(File file) {
		this.file = file;
	}

	/**
	 * Copies the stream into a new file of the storage folder and closes it.
	 */
	static MailSetup store(InputStream in) throws IOException {
		File folder = storagePath;
		if (folder != null) {
			folder.mkdirs();
		}
		File file = File.createTempFile("body", null, folder);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			out.close();
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		out.close();
		return new MailSetup(file);
	}

	@Override
	public InputStream getInputStream() throws MessagingException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new MessagingException("The downloaded part is gone: " + file, e);
		}
	}

	/**
	 * The file's absolute path.
	 */
	public String getPath() {
		return file.getAbsolutePath();
	}
}
