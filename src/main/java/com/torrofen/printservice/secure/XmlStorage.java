/*
 * Saves and loads XML DOM documents through XmlHelper and copies files byte for byte. Saving
 * always goes to the app's private files directory. Loading first treats the name as a filesystem
 * path and falls back to private files if that open throws.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import com.torrofen.printhandutils.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

public class XmlStorage {
	
	public static void saveDocument(Context context, Document doc, String fname) throws FileNotFoundException, Exception {
		// MODE_PRIVATE overwrites any existing file of that name.
		FileOutputStream outputStream = context.openFileOutput(fname, Context.MODE_PRIVATE);
		try {
			XmlHelper.write(doc, outputStream);
		} finally {
			outputStream.close();
		}
	}
	
	/**
	 * openFileInput throws if the name is also missing from private files, so a missing file
	 * surfaces as an exception.
	 */
	public static Document loadDocument(Context context, String fname) throws Exception {
		FileInputStream inputStream;
		try{
			inputStream = new FileInputStream(new File(fname));
			if (inputStream == null) {
				return null;
			}
		}catch (Exception e) {
			// not a readable path, fall back to the app's private files
			inputStream = context.openFileInput(fname);
			if (inputStream == null) {
				return null;
			}
		}
		Document document;
		try {
			document = XmlHelper.parse(inputStream);
		} finally {
			inputStream.close();
		}
		return document;
	}
	
	/**
	 * Copies in 1024-byte chunks and overwrites dst. Both streams are closed even if a read or
	 * write throws.
	 */
	public static void copyFile(String src, String dst) throws IOException {
		File srcf = new File(src);
		File dstf = new File(dst);
		int bytesRead;
		byte[] buf = new byte[1024];
		FileInputStream fin = new FileInputStream(srcf);
		try {
			OutputStream fout = new FileOutputStream(dstf);
			try {
				while ((bytesRead = fin.read(buf)) > 0) {
					fout.write(buf, 0, bytesRead);
				}
			} finally {
				fout.close();
			}
		} finally {
			fin.close();
		}
	}
	
}
