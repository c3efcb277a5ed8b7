package com.torrofen.printhandutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Contains methods for storing files on the device.
 */
public class StorageUtils {
	
	/**
	 * Returns cache directory associated with the given context.
	 * 
	 * @param context android context.
	 * @param useService true to use the PrintService cache folder instead of the PrintHand one on older devices.
	 * @param clear true if the cache should be cleared.
	 * 
	 * @return cache directory associated with the given context.
	 */
	public static File getCacheDir(Context context, boolean useService, boolean clear) {
		File cache;
		// On devices with the external-files API the context's own external cache is used and
		// useService has no effect. Otherwise a fixed folder under the storage root is used.
		if (AndroidVersion.hasExternalFilesApi()) {
			cache = context.getExternalCacheDir();
		} else if (useService) {
			cache = new File(getStoragePath() + "/PrintService/cache");
		} else {
			cache = new File(getStoragePath() + "/PrintHand/cache");
		}
		// getExternalCacheDir returns null when external storage is unavailable, so mkdirs is only
		// attempted on a real candidate.
		if (cache != null) {
			cache.mkdirs();
		}
		// A candidate that is null, missing, or not both readable and writable is replaced by the
		// internal cache directory.
		if (cache != null && cache.exists() && cache.canRead() && cache.canWrite()) {
			//no need to do anything here
		} else {
			cache = context.getCacheDir();
		}
		if (clear) {
			// listFiles returns null when the directory cannot be listed, and then nothing is
			// cleared.
			final File[] cachedFiles = cache.listFiles();
			if (cachedFiles != null) {
				for (File file : cachedFiles) {
					// Files are deleted directly, directories recursively.
					if (file.isFile()) {
						file.delete();
					} else {
						deleteRecursive(file);
					}
				}
			}
		}
		return cache;
	}
	
	/**
	 * Returns application's files directory associated with the given context.
	 * 
	 * @param context android context.
	 * @param subdir name of the sub-directory within files directory.
	 * 
	 * @return application's files directory associated with the given context.
	 */
	public static File getFilesDir(Context context, String subdir) {
        File ret = context.getFilesDir();
        if (subdir != null) {
        	ret = new File(ret, subdir);
        	ret.mkdirs();
        }
        return ret;
	}
	
	/**
	 * Returns application's external files directory associated with the given context.
	 *
	 * @param context android context.
	 * @param subdir name of the sub-directory within external files directory.
	 *
	 * @return application's external files directory associated with the given context.
	 */
	public static File getExternalFilesDir(Context context, String subdir) {
        File ret;
		if (AndroidVersion.hasExternalFilesApi()) {
			ret = context.getExternalFilesDir(null);
        } else {
        	ret = new File(getStoragePath() + "/PrintService/files");
        }
		if (ret != null) {
			ret.mkdirs();
		}
		if (ret == null || !ret.exists() || !ret.canRead() || !ret.canWrite()) {
			ret = context.getFilesDir();
		}
        if (subdir != null) {
        	ret = new File(ret, subdir);
        	ret.mkdirs();
        }
        return ret;
	}
	
	/**
	 * Returns the folder of a library's files that must stay on the phone (executables).
	 *
	 * @param context android context.
	 * @param libName library name, e.g. "lib_k2render".
	 *
	 * @return the library's folder within the files directory.
	 */
	public static File getPhoneDir(Context context, String libName) {
		return getFilesDir(context, libName);
	}

	/**
	 * Returns the folder of a library's data files, where copyDrivers also moves them.
	 *
	 * @param context android context.
	 * @param libName library name, e.g. "lib_extra_fonts".
	 *
	 * @return the library's folder within the external files directory.
	 */
	public static File getSdcardDir(Context context, String libName) {
		return getExternalFilesDir(context, libName);
	}

	/**
	 * Returns sdcard path.
	 * 
	 * @return sdcard path
	 */
	@SuppressLint("SdCardPath")
	public static String getStoragePath() {
        String path = null;
        // Roots are tried in this order, and the first one that exists and is readable and
        // writable wins.
        File[] allRoots = new File[] {Environment.getExternalStorageDirectory(), new File("/mnt/sdcard"), new File("/mnt/media")};
        for (File root : allRoots) {
        	if (root.exists() && root.canRead() && root.canWrite()) {
        		path = root.getAbsolutePath();
        		break;
        	}
        }
        if (path == null) {
            // Fall back to the default sdcard path.
            path = "/sdcard";
        }
        return path;
	}
	
	/**
	 * Moves driver and library folders from the root directory of SD card to
	 * the application's external files directory.
	 * 
	 * @param context current scope
	 */
	public static void copyDrivers(Context context) {
		String[] folderNames = new String[] {
				"drv_escpr",
				"drv_gutenprint",
				"drv_hplip",
				"drv_splix",
				"lib_extra_fonts",
				"lib_k2render",
				"lib_pdfrender",
		};
		// Each name is a folder at the storage root. It is moved into a same-named subfolder of
		// the external files directory. Names that are absent are skipped.
		final String path = getStoragePath() + "/";
		for (String folderName : folderNames) {
			File fileToMove = new File(path + folderName);
			if (fileToMove.exists()) {
				moveFile(fileToMove, getExternalFilesDir(context, folderName));
			}
		}
	}
	
	/**
	 * True when file resolves to dir or to a path inside it, so an archive entry such as
	 * "../x" can't be written outside the folder it is unpacked into.
	 */
	public static boolean isInside(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
	}

	/**
	 * Writes the entry that in stands at to file. The size is read before the data, since
	 * ZipInputStream fills it in only at the entry's end; a streamed entry (size -1) is copied to
	 * its end. Returns false when the data ends before the stated size.
	 */
	public static boolean extractEntry(ZipInputStream in, ZipEntry entry, File file, byte[] buf) throws IOException {
		long size = entry.getSize();
		long total = 0;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 16386);
		try {
			int count;
			while (total != size && (count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				total += count;
			}
		} finally {
			out.close();
		}
		return size == -1 || total == size;
	}

	/**
	 * Both channels are closed in the finally block, which also closes their underlying streams.
	 * An empty source gives an empty destination because the loop never runs.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		FileInputStream inputStream = new FileInputStream(src);
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(dst);
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}
        FileChannel inChannel = inputStream.getChannel();
        FileChannel outChannel = outputStream.getChannel();
        try {
        	long size = inChannel.size();
        	long transferred;
        	// size holds the number of bytes still to be copied
        	for (long position = 0; size > 0; position += transferred, size -= transferred) {
        	    // transferTo may move fewer bytes than asked, so the loop keeps advancing position
        	    // until nothing remains.
        	    transferred = inChannel.transferTo(position, size, outChannel);
        	}
        } finally {
        	try {
        		inChannel.close();
        	} catch (IOException e) {
    			e.printStackTrace();
    		}
        	try {
        		outChannel.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Children are removed depth-first before the directory itself, because a non-empty directory
	 * cannot be deleted. For a plain file listFiles returns null and only the file is deleted.
	 */
	public static void deleteRecursive(File file) {
		if (file.exists()) {
			final File[] toDelete = file.listFiles();
			if (toDelete != null) {
				for (File child : toDelete) {
					if (child.isDirectory()) {
						deleteRecursive(child);
					} else {
						child.delete();
					}
				}
			}
		}
		file.delete();
	}
	
	/**
	 * A rename is tried first. If it fails, for example across file systems, files are copied one
	 * by one and subdirectories are moved recursively. Each source file is deleted once its copy
	 * succeeds, and finally src is deleted.
	 */
	private static void moveFile(File src, File dst) {
		boolean moved = src.renameTo(dst);
		if (!moved) {
			final File[] files = src.listFiles();
			dst.mkdirs();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						moveFile(file, new File(dst.getAbsolutePath() + "/" + file.getName()));
					} else {
						try {
							copyFile(file, new File(dst.getAbsolutePath() + "/" + file.getName()));
							file.delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			src.delete();
		}
	}
	
}
