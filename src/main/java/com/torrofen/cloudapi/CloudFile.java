/*
 * Describes a cloud file or folder by name, path and type, compares instances on all three, and
 * passes them between components as a Parcel. writeToParcel writes name, path and the type's enum
 * name in that order, and the Parcel constructor reads them back in the same order, so the two
 * must change together.
 */
package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file or folder of a cloud service. Paths start at "/" and folder paths end with '/'.
 * Subclasses add the service's own id and write it after these fields.
 */
public class CloudFile implements Parcelable {

	public enum Type {
		FILE, FOLDER, UNKNOWN
	}

	private String name;
	private String path;
	private Type type;

	public CloudFile(String name, String path, Type type) {
		this.name = name;
		this.path = path;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isFile() {
		return type == Type.FILE;
	}

	public boolean isFolder() {
		return type == Type.FOLDER;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CloudFile)) {
			return false;
		}
		CloudFile file = (CloudFile) o;
		// Names and paths are compared null-safely, so two files that both have a null name or a
		// null path can still be equal.
		return type == file.type
				&& (name == null ? file.name == null : name.equals(file.name))
				&& (path == null ? file.path == null : path.equals(file.path));
	}

	@Override
	public int hashCode() {
		// Hashes only the path. This stays consistent with equals, because equal files always have
		// equal paths, and a null path hashes to 0.
		return path == null ? 0 : path.hashCode();
	}

	// Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		// Writing type.name() throws NullPointerException if type is null.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator<CloudFile>() {

		@Override
		public CloudFile createFromParcel(Parcel source) {
			return new CloudFile(source);
		}

		@Override
		public CloudFile[] newArray(int size) {
			return new CloudFile[size];
		}

	};

	protected CloudFile(Parcel in) {
		name = in.readString();
		path = in.readString();
		// valueOf throws IllegalArgumentException for a name that is not in Type.
		type = Type.valueOf(in.readString());
	}

}
