/*
 * Installs a named pack of files by unzipping an archive into per-pack folders on phone storage
 * and on the SD card. The work runs on a background thread and reports start, percent progress and
 * a completion result to a DownloadListener. The archive name is built from qualifier, id, version
 * and the device's CPU architecture. A copy bundled under the app's "data/" assets is used when
 * present; otherwise the archive is fetched from a list of mirrors with retries while a partial
 * wake lock is held. A null DownloadResult means success, and removal deletes both folders and the
 * version preference kept under the pack id.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.FileUtils;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.torrofen.errors.ErrorResources;
import com.torrofen.printhandutils.httptransport.HttpTransportBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibPackDownloader {

	/**
	 * Mirrors are tried in this order, and the index wraps back to the first entry between retry
	 * rounds.
	 */
	private static final String[] mirrorUrls = {
		"https://www.libpacks-primary.example/android/libpacks/", 
		"https://www.libpacks-mirror.example/android/libpacks/"};
	
	private Context context;
	private String userAgent;
	private ErrorHandler errorHandler;

	public LibPackDownloader(Context context, String userAgent, ErrorHandler errorHandler) {
		this.context = context;
		this.userAgent = userAgent;
		this.errorHandler = errorHandler;
	}

	/**
	 * Returns at once; every listener callback, including onComplete, runs on the new thread
	 * rather than the caller's.
	 */
	public void download(final String libQualifier, final String libId, final String libVersion, final String executableFile, final boolean useArch, final boolean is64Bit, final DownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runDownload(libQualifier, libId, libVersion, executableFile, useArch, is64Bit, listener);
			}
		}).start();
	}

	/**
	 * Each return path calls onComplete once, with null for success or a DownloadResult whose code
	 * is 1 (server reported not found), 2 (other HTTP failure), 3 (transfer or I/O error), 4 (an
	 * entry could not be extracted) or 5 (a directory or file could not be created).
	 */
	private void runDownload(String libQualifier, String libId, String libVersion, String executableFile, boolean useArch, boolean is64Bit, DownloadListener listener) {
		listener.onStart();

		// if it is first start, we already have a file in assets
		String assetFileName = buildZipName(context, libQualifier, libId, libVersion, useArch, is64Bit);
		AssetManager assets = context.getAssets();
		try {
			// A missing asset makes openFd throw IOException, which is caught below and is the cue
			// to download instead.
			AssetFileDescriptor descriptor = assets.openFd("data/" + assetFileName);
			descriptor.getFileDescriptor();
			FileInputStream assetStream = descriptor.createInputStream();
			BufferedInputStream bufferedAssetStream = new BufferedInputStream(assetStream, 4096);
			// The length may be -1 when unknown, in which case ProgressInputStream reports no
			// progress.
			int assetLength = (int) descriptor.getLength();
			LibPackDownloader.DownloadResult result = extractArchive(
					libQualifier, libId, executableFile, new ProgressInputStream(
						bufferedAssetStream,
						assetLength,
						listener), 
					true, is64Bit);
			descriptor.close();
			// The fonts version marker is written only when the asset extraction returned null,
			// that is, succeeded.
			if (result == null && libId.equals("extra_fonts")) {
				try {
					writeVersionFile();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					String message = e.getMessage();
					listener.onComplete(new LibPackDownloader.DownloadResult(3, message, true, is64Bit));
					return;
				}
			}
			listener.onComplete(result);
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			// if there no file in assets, download one
		}

		// lock processor
		PowerManager.WakeLock wakeLock = null;
		// A wake lock failure is only reported to errorHandler and does not stop the download;
		// wakeLock stays null, so the release below is skipped.
		try {
			PowerManager pMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
			errorHandler.onError(e);
		}

		// Retry schedule: both mirrors in order, then up to three more rounds starting from the
		// first mirror, with a 500 ms pause before each round, so at most 8 requests.
		int mirrorIndex = 0;
		int attempt = 0;
		try {
			do {
				String url = mirrorUrls[mirrorIndex] + assetFileName;
				// The finally below closes the transport on every pass, including the continue and
				// return exits.
				HttpTransportBase httpTransport = null;
				try {
					httpTransport = HttpTransportBase.create(context);
					httpTransport.setTimeout(15000);
					httpTransport.setDoInput(true);
					httpTransport.setDoOutput(false);
					httpTransport.addHeader("Connection", "close");
					httpTransport.setUserAgent(userAgent);

					httpTransport.get(url);
					httpTransport.logResponse();
					if (httpTransport.isSuccessful()) {
						InputStream response = httpTransport.getInputStream();
						int length = httpTransport.getContentLength();
						LibPackDownloader.DownloadResult result = extractArchive(libQualifier, libId, executableFile, 
								new ProgressInputStream(response, length, listener), 
								false, is64Bit);
						if (result != null) {
							listener.onComplete(result);
							return;
						}
						// A null result is success; break leaves the loop, releases the wake lock
						// and goes on to the post-install steps.
						break;
					} else {
						// try the next mirror, then start over from the first one
						if (mirrorIndex < mirrorUrls.length - 1) {
							mirrorIndex++;
							continue;
						}
						if (attempt < 3) {
							attempt++;
							mirrorIndex = 0;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
							continue;
						}
						// Reached only after the last round fails: a not-found response maps to
						// code 1 with a localized message, anything else to code 2 with the
						// server's response message.
						String message = httpTransport.getResponseMessage();
						if (httpTransport.isNotFound()) {
							String errMsg = context.getString(ErrorResources.ErrorIds.error_server_unavailable);
							listener.onComplete(new DownloadResult(1, errMsg, false, is64Bit));
						} else {
							listener.onComplete(new DownloadResult(2, message, false, is64Bit));
						}
						return;
					}
				} catch (IOException e) {
					// Connection and read errors move through mirrors and rounds the same way an
					// unsuccessful response does.
					if (mirrorIndex < mirrorUrls.length - 1) {
						mirrorIndex++;
						continue;
					}
					if (attempt < 3) {
						attempt++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e2) {
						}
						mirrorIndex = 0;
						continue;
					}
					e.printStackTrace();
					// A localized generic message replaces a null exception message so the result
					// always carries text.
					if (e.getMessage() == null) {
						String errMsg = context.getString(ErrorResources.ErrorIds.error_data_transfer);
						listener.onComplete(new LibPackDownloader.DownloadResult(3, errMsg, false, is64Bit));
					} else {
						String message = e.getMessage();
						listener.onComplete(new LibPackDownloader.DownloadResult(3, message, false, is64Bit));
					}
					return;
				} finally {
					if (httpTransport != null) {
						httpTransport.close();
					}
				}
			} while (true);
		} finally {
			// unlock processor
			try {
				// Runs on every exit from the loop, including the returns inside it, so each exit
				// releases a held lock.
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorHandler.onError(e);
			}
		}

		// Reached only after a successful network extraction.
		if (libId.equals("extra_fonts")) {
			try {
				writeVersionFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				String message = e.getMessage();
				listener.onComplete(new LibPackDownloader.DownloadResult(3, message, false, is64Bit));
				return;
			}
		}
		// apply writes asynchronously, so onComplete(null) may run before the value reaches disk.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(libId, libVersion).apply();
		listener.onComplete(null);
	}

	public void remove(final String libQualifier, final String libId, final DownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runRemove(libQualifier, libId, listener);
			}
		}).start();
	}

	/**
	 * Unlike runDownload, the listener may be null here; both folders and the version key are
	 * removed even if nothing was installed.
	 */
	private void runRemove(String libQualifier, String libId, final DownloadListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		String libName = libQualifier + "_" + libId;
		File folder1 = StorageUtils.getPhoneDir(context, libName);
		File folder2 = StorageUtils.getSdcardDir(context, libName);
		StorageUtils.deleteRecursive(folder1);
		StorageUtils.deleteRecursive(folder2);
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
		sPref.edit().remove(libId).apply();
		if (listener != null) {
			listener.onComplete(null);
		}
	}

	/**
	 * Example: qualifier "lib", id "fonts", version "1.2-3", arch "arm", with useArch and is64Bit
	 * true, gives "lib_fonts_1_2_3_arm_64.zip". is64Bit toggles the "_64" suffix, so an arch
	 * already ending in "_64", such as "x86_64", becomes "x86".
	 */
	public static String buildZipName(Context context, String libQualifier, String libId, String libVersion, boolean useArch, boolean is64Bit) {
		String libArch = getLibArch(context, libQualifier);
		if (is64Bit) {
			if (libArch.endsWith("_64")) {
				libArch = libArch.substring(0, libArch.length() - 3);
			} else {
				libArch += "_64";
			}
		}
		StringBuilder zipName = new StringBuilder();
		zipName.append(libQualifier).append("_").append(libId).append("_").append(libVersion.replaceAll("\\.", "_").replaceAll("\\-", "_"));
		if (useArch) {
			zipName.append("_").append(libArch);
		}
		zipName.append(".zip");
		return zipName.toString();
	}
	
	/**
	 * Writes the fixed text "1.0.1" to a ".ver" file in the SD folder of "lib_extra_fonts",
	 * whatever qualifier the caller used; throws if the file cannot be created.
	 */
	private void writeVersionFile() throws FileNotFoundException {
		String libName = "lib" + "_" + "extra_fonts";
		File libFolder = StorageUtils.getSdcardDir(context, libName);
		File libVersionFile = new File(libFolder, ".ver");
		PrintWriter writer = new PrintWriter(libVersionFile);
		writer.print(1 + "." + 0 + "." + 1);
		writer.flush();
		writer.close();
	}

	/**
	 * Returns null on success or an error result. Entries named from "phone" go under the phone
	 * folder and those from "sdcard" under the SD folder; any other entry is skipped.
	 */
	private LibPackDownloader.DownloadResult extractArchive(String libQualifier, String libId, String executableFile, InputStream archive, boolean fromAssets, boolean is64Bit) {
		String libName = libQualifier + "_" + libId;

		ZipInputStream in = new ZipInputStream(archive);
		ZipEntry entry;
		File destPhone = StorageUtils.getPhoneDir(context, libName);
		File destPhoneFile;
		File destSD = StorageUtils.getSdcardDir(context, libName);
		File destSDFile;

		int count;
		byte data[] = new byte[4096];

		// go through archive and copy files to destination path
		try {
			while ((entry = in.getNextEntry()) != null) {
				// phone
				if (entry.getName().startsWith("phone")) {
					// Strips the prefix and requires a following slash, so "phone/bin/x" maps to
					// "bin/x" while a name like "phonebook/x" is skipped.
					String path = entry.getName().substring(5);
					if (!path.startsWith("/")) {
						continue;
					}
					destPhoneFile = new File(destPhone, path.substring(1));
					// An entry whose resolved path falls outside the destination folder, for
					// example through "..", is skipped rather than failing the install.
					if (!StorageUtils.isInside(destPhone, destPhoneFile)) {
						continue;
					}

					// An existing file whose timestamp equals the entry's is treated as unchanged
					// and not rewritten; the setLastModified after each write is what makes this
					// match on a later install.
					if (destPhoneFile.exists() && destPhoneFile.lastModified() == entry.getTime()) {
						continue;
					}

					if (entry.isDirectory()) {
						if (!destPhoneFile.exists() && !destPhoneFile.mkdirs()) {
							DownloadResult downloadResult = new DownloadResult(5, DeviceInfo.getLocalizedString(ErrorResources.ErrorIds.error_cant_make_directory, context) + " " + destPhoneFile.getAbsolutePath(), fromAssets, is64Bit);
							return downloadResult;
						}
					} else {
						// The 4096-byte data buffer is shared across entries, and a false return
						// becomes code 4.
						if (!StorageUtils.extractEntry(in, entry, destPhoneFile, data)) {
							String message = DeviceInfo.getLocalizedString(ErrorResources.ErrorIds.error_archive_end, context);
							return new DownloadResult(4, message, fromAssets, is64Bit);
						}
					}
					destPhoneFile.setLastModified(entry.getTime());
					// sd
				} else if (entry.getName().startsWith("sdcard")) {
					// Same handling as the phone branch, with the six-character "sdcard" prefix.
					String path = entry.getName().substring(6);
					if (!path.startsWith("/")) {
						continue;
					}
					destSDFile = new File(destSD, path.substring(1));
					if (!StorageUtils.isInside(destSD, destSDFile)) {
						continue;
					}

					if (destSDFile.exists() && destSDFile.lastModified() == entry.getTime()) {
						continue;
					}

					if (entry.isDirectory()) {
						if (!destSDFile.exists() && !destSDFile.mkdirs()) {
							DownloadResult downloadResult = new DownloadResult(5, DeviceInfo.getLocalizedString(ErrorResources.ErrorIds.error_cant_make_directory, context) + " " + destSDFile.getAbsolutePath(), fromAssets, is64Bit);
							return downloadResult;
						}
					} else {
						if (!StorageUtils.extractEntry(in, entry, destSDFile, data)) {
							String message = DeviceInfo.getLocalizedString(ErrorResources.ErrorIds.error_archive_end, context);
							return new DownloadResult(4, message, fromAssets, is64Bit);
						}
					}
					destSDFile.setLastModified(entry.getTime());
				}
			}
		} catch (FileNotFoundException e) {
			String message = e.getMessage();
			return new DownloadResult(5, message, fromAssets, is64Bit);
		} catch (IOException e) {
			String message = e.getMessage();
			return new DownloadResult(3, message, fromAssets, is64Bit);
		}

		// The executable path is resolved against the phone folder only.
		if (executableFile != null) { // set exec permission for executable file
			File file = new File(destPhone, executableFile);
			boolean executableSet = false;

			// try File.setExecutable via reflection first
			try {
				// A NoSuchMethodException is ignored, and a false return from setExecutable also
				// leaves executableSet false, so both lead to the fallback.
				executableSet = (Boolean) file.getClass().getMethod("setExecutable", boolean.class).invoke(file, true);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();
				errorHandler.onError(e);
			}

			// fall back to FileUtils.setPermissions
			if (!executableSet) {
				// 0100777: regular file, rwx for everyone
				FileUtils.setPermissions(file.getAbsolutePath(), 33279, -1, -1);
			}
		}
		return null;
	}

	/**
	 * Only qualifier "drv" can get the "_pie" suffix and only "lib" can get "_64".
	 */
	public static String getLibArch(Context context, String libQualifier) {
		return getDeviceArch(context, "drv".equals(libQualifier), "lib".equals(libQualifier));
	}

	/**
	 * Example: with a first ABI of "arm64-v8a" on Lollipop or later, a "drv" pack gives "arm" and
	 * then "arm_pie", while a "lib" pack gives "arm_64". Order matters: the listed device models
	 * reset to plain "arm" and so drop any "_64", and then "_pie" and the "gtv_" prefix for
	 * devices with the TV feature are added on top.
	 */
	private static String getDeviceArch(Context context, boolean isDriver, boolean isLib) {
		String arch = "arm";
		String model = Build.MODEL;
		String primaryAbi = getPrimaryAbi();
		if (primaryAbi.toLowerCase().contains("arm")) {
			arch = "arm";
		} else if (primaryAbi.toLowerCase().contains("mips")) {
			arch = "mips";
		} else {
			arch = "x86";
		}
		// Uses > 0 rather than >= 0, so a "64" at the very start of the ABI name does not count.
		if (isLib && primaryAbi.indexOf("64") > 0) {
			arch += "_64";
		}
		if ("VAP430".equals(model)) {
			arch = "arm";
		} else if ("NSZ-GS7/GX70".equals(model)) {
			arch = "arm";
		} else if ("NX008HI".equals(model) || "NX008HD8".equals(model) || "NX008HD8G".equals(model)) {
			arch = "arm";
		} else if ("PMP5580C".equals(model)) {
			arch = "arm";
		} else if ("PMP5770D".equals(model)) {
			arch = "arm";
		}
		if (isDriver && AndroidVersion.isLollipopOrLater()) {
			arch += "_pie";
		}
		if ( context.getPackageManager().hasSystemFeature("com.google.android.tv") ) {
			arch = "gtv_" + arch;
		}
		return arch;
	}

	/**
	 * On Lollipop and later the first SUPPORTED_ABIS entry is the preferred ABI; older releases
	 * only offer CPU_ABI.
	 */
	private static String getPrimaryAbi() {
		String abi;
		if (AndroidVersion.isLollipopOrLater()) {
			abi = Build.SUPPORTED_ABIS[0];
		} else {
			abi = Build.CPU_ABI;
		}
		return abi;
	}

	/**
	 * Carries a failed install's code, message, asset origin and 64-bit flag; success is signalled
	 * by null instead of an instance.
	 */
	public class DownloadResult {
		private int code;
		private String message;
		private boolean fromAssets;
		private boolean is64Bit;

		public DownloadResult(int code, String message, boolean fromAssets, boolean is64Bit) {
			this.code = code;
			this.message = message;
			this.fromAssets = fromAssets;
			this.is64Bit = is64Bit;
		}

		public String getMessage() {
			return message;
		}

		public boolean isFromAssets() {
			return fromAssets;
		}

		public boolean is64Bit() {
			return is64Bit;
		}

		/**
		 * The storage was full: the system's message for a failed write names ENOSPC.
		 */
		public boolean isNoSpace() {
			return message != null && message.contains("ENOSPC");
		}

		/**
		 * A file or folder could not be written for want of permission (EACCES).
		 */
		public boolean isPermissionDenied() {
			return message != null && message.contains("EACCES");
		}
	}

	public interface DownloadListener {
		void onStart();
		void onProgress(int percents);
		/**
		 * Receives the full result despite the parameter name, and null on success.
		 */
		void onComplete(DownloadResult errorMsg);
	}

	/**
	 * Counts the bytes actually delivered to the reader and turns them into a whole percent of
	 * total.
	 */
	private class ProgressInputStream extends BufferedInputStream {

		private int total;
		private int bytesRead;
		private int lastPercent;
		private DownloadListener listener;


		public ProgressInputStream(InputStream stream, int total, DownloadListener listener) throws IOException {
			super(stream, 4096);
			this.total = total;
			bytesRead = 0;
			lastPercent = 0;
			this.listener = listener;
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				bytesRead++;
				reportProgress();
			}
			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Routes through the three-argument read so bytes are counted in one place.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int result = super.read(buffer, byteOffset, byteCount);
			if (result != -1) {
				bytesRead += result;
				reportProgress();
			}
			return result;
		}

		private void reportProgress() {
			if (total == -1) {
				return;
			}
			// Long arithmetic keeps bytesRead * 100 from overflowing int beyond about 21 MB; for
			// example, 1,500,000 of 3,000,000 bytes gives 50, and a callback fires only when this
			// whole percent changes.
			int percent = (int) (((long) bytesRead * 100) / total);
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.onProgress(percent);
			}
		}

	}
}
