/*
 * Describes one entry of a file list: a folder, a file or a special row, with a display title, a
 * url or id to open it, a flag and iconType, which is an index into iconResIds. The JSON and
 * CloudFile constructors set the flag to 0 for folders and 1 for files. Each constructor fills the
 * fields from a different source: plain values, a file name whose extension picks the icon, JSON
 * file metadata with a mimeType, or a CloudFile. Entries move between components as Parcelables.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FileEntry implements Parcelable {
	
	public String title;
	public String url;
	public int fileFlag;
	public int iconType;
	public String sizeInfo;
	public String extra;
	public int position;
	public CloudFile cloudFile;
	
	/**
	 * The order of this array defines iconType: 0 folder, 1 unknown, 2 image, 3 pdf, 4 word, 5
	 * excel, 6 txt, 7 ppt, 8 hwp, 9 up, 10 notes, 11 notepads, and 12 and 13 the same notepad
	 * icon.
	 */
	public static final int[] iconResIds = new int[] {
		R.drawable.icon_folder,
		R.drawable.icon_file_unknown,
		R.drawable.icon_file_image,
		R.drawable.icon_file_pdf,
		R.drawable.icon_file_word,
		R.drawable.icon_file_excel,
		R.drawable.icon_file_txt,
		R.drawable.icon_file_ppt,
		R.drawable.icon_file_hwp,
		R.drawable.icon_up,
		R.drawable.icon_notes,
		R.drawable.icon_notepads,
		R.drawable.icon_notepad,
		R.drawable.icon_notepad,
	};
	
	protected FileEntry() {}
	
	public FileEntry(String url, String title, int fileFlag) {
		this.fileFlag = fileFlag;
		this.title = title;
		this.url = url;
		// The flag value doubles as the icon index here, so the caller's fileFlag must be a valid
		// index into iconResIds.
		this.iconType = fileFlag;
	}
	
	public FileEntry(String url, String title, int fileFlag, int position) {
		this.fileFlag = fileFlag;
		this.title = title;
		this.url = url;
		this.iconType = fileFlag;
		this.position = position;
	}
	
	public FileEntry(String url, String title, String extra) {
		this.fileFlag = 1;
		this.title = title;
		this.url = url;
		this.iconType = iconTypeForName(title);
		this.extra = extra;
	}
	
	public FileEntry(String url, String title, int fileFlag, long size, String ext) {
		this.fileFlag = fileFlag;
		this.title = title;
		this.url = url;
		this.iconType = iconTypeForName(title);
		// sizeInfo is the formatted size, a bullet character and ext, joined by spaces.
		sizeInfo = PrintUtils.formatSize(size) + " " + ((char) 0x2022) + " " +ext;
	}
	
	/**
	 * Any exception, such as a missing title, is printed and swallowed, which leaves a partly
	 * filled entry.
	 */
	public FileEntry(JSONObject json) {
		String type;
		try {
			title = json.getString("title");
			type = json.getString("mimeType");
			if ((type != null) && (type.length() > 0)) {
				if ("application/vnd.google-apps.folder".equals(type)) {
					iconType = 0;
					fileFlag = 0;
					url = json.getString("id");
				} else {
					fileFlag = 1;
					if ("application/pdf".equals(type)) {
						iconType = 3;
					} else if ("application/msword".equals(type) || type.indexOf(".document") >= 0) {
						iconType = 4;
					} else if ("application/vnd.ms-excel".equals(type) || "application/vnd.google-apps.form".equals(type) || type.indexOf("sheet") >= 0) {
						iconType = 5;
					} else if ("text/plain".equals(type)) {
						iconType = 6;
					} else if ("application/vnd.ms-powerpoint".equals(type) || type.indexOf("presentation") >= 0) {
						iconType = 7;
					} else if ("application/vnd.google-apps.drawing".equals(type) || "application/vnd.google-apps.photo".equals(type) || type.indexOf("image") >= 0) {
						iconType = 2;
					} else {
						iconType = 1;
					}
				}
			} else {
				fileFlag = 1;
				iconType = 1;
			}
			// Only typed files (2 and up) get a url here: downloadUrl first, then the exportLinks
			// entry for image/jpeg (images) or application/pdf (others), and null when both are
			// missing; unknown files keep a null url and folders keep their id.
			if (iconType > 1) {
				try {
					url = json.getString("downloadUrl");
				} catch (JSONException e) {
					try {
						String mimeType;
						if (iconType == 2) {
							mimeType = "image/jpeg";
						} else {
							mimeType = "application/pdf";
						}
						JSONObject links = json.getJSONObject("exportLinks");
						url = links.getString(mimeType);
					} catch (JSONException je) {
						url = null;
					}
				}
			}
			// Before Froyo only folders and images stay openable; every other entry becomes an
			// unknown file with no url.
			if (!DeviceUtils.isFroyoOrLater()) {
				if ((iconType == 0) || (iconType == 2)) {
					// folders and images stay usable
				} else {
					fileFlag = 1;
					iconType = 1;
					url = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public FileEntry(CloudFile cloudFile) {
		fileFlag = cloudFile.isFile() ? 1 : 0;
		title = cloudFile.getName();
		url = cloudFile.getPath();
		if (cloudFile.isFolder()) {
			iconType = 0;
		} else {
			iconType = iconTypeForName(title);
		}
		this.cloudFile = cloudFile;
	}
	
	/**
	 * Takes the text after the last dot, lowercased. "Report.PDF" gives "pdf" and 3 on Froyo or
	 * later, but 1 before it. "a.tar.gz" gives "gz" and 1, and a null name or a name with no dot
	 * gives 1. Image extensions give 2 on every version.
	 */
	public static int iconTypeForName(String name) {
		if (name != null) {
			int pos = name.lastIndexOf('.');
			if (pos >= 0) {
				String ext = name.substring(pos + 1).toLowerCase();
					if (DeviceUtils.isFroyoOrLater()) {
						if ("pdf".equals(ext)) {
							return 3;
						} else if ("doc".equals(ext) || "docx".equals(ext)) {
							return 4;
						} else if ("xls".equals(ext) || "xlsx".equals(ext)) {
							return 5;
						} else if ("txt".equals(ext)) {
							return 6;
						} else if ("ppt".equals(ext) || "pptx".equals(ext)) {
							return 7;
						} else if ("hwp".equals(ext)) {
							return 8;
						}
					}
					if ("jpg".equals(ext)||"png".equals(ext)||"gif".equals(ext)||"bmp".equals(ext)||"jpe".equals(ext)||"jpeg".equals(ext)) {
						return 2;
					} 
			}
		}
		return 1;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileEntry)) {
			return false;
		}
		FileEntry entry = (FileEntry) o;
		// fileFlag, sizeInfo, extra, position and cloudFile are not compared, so entries that
		// differ only in those fields are equal.
		return (iconType == entry.iconType)
				&& (title == null ? entry.title == null : title.equals(entry.title))
				&& (url == null ? entry.url == null : url.equals(entry.url));
	}
	
	/**
	 * Described in Parcelable Interface
	 * @return 0, no special contents
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Uses to save file entry to Parcel
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The Parcel constructor reads these values in exactly this order; changing one side
		// without the other shifts every later value.
		out.writeInt(fileFlag);
		out.writeInt(iconType);
		out.writeString(title);
		out.writeString(url);
		out.writeString(sizeInfo);
		out.writeString(extra);
		out.writeInt(position);
		out.writeParcelable(cloudFile, flags);
	}
	
	public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
		public FileEntry createFromParcel(Parcel in) {
			return new FileEntry(in);
		}

		public FileEntry[] newArray(int size) {
			return new FileEntry[size];
		}
	};

	public FileEntry(Parcel in) {
		fileFlag = in.readInt();
		iconType = in.readInt();
		title = in.readString();
		url = in.readString();
		sizeInfo = in.readString();
		extra = in.readString();
		position = in.readInt();
		// CloudFile's class loader lets the nested Parcelable be found when it is read back.
		cloudFile = in.readParcelable(CloudFile.class.getClassLoader());
	}
	
}
