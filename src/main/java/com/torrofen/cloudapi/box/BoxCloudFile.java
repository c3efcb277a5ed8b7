/*
 * Represents a Box file or folder as a CloudFile that also carries the Box item id, the value used
 * to address it in API URLs. It is Parcelable: it writes the id after the base CloudFile fields
 * and reads it back in that order.
 */
package com.torrofen.cloudapi.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;

public class BoxCloudFile extends CloudFile {

    /**
     * Box item id; the root folder uses "0".
     */
    private String fileId;

    public BoxCloudFile(String name, String path, Type type, String fileId) {
        super(name, path, type);
        this.fileId = fileId;
    }

    //getters

    public String getFileId() {
        return fileId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoxCloudFile)) {
            return false;
        }
        BoxCloudFile f = (BoxCloudFile) o;
        // Items with the same CloudFile fields but different Box ids are unequal.
        return super.equals(o) && f.fileId.equals(fileId);
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(fileId);
    }

    public static final Parcelable.Creator<BoxCloudFile> CREATOR = new Parcelable.Creator<BoxCloudFile>() {
        public BoxCloudFile createFromParcel(Parcel in) {
            return new BoxCloudFile(in);
        }

        public BoxCloudFile[] newArray(int size) {
            return new BoxCloudFile[size];
        }
    };

    protected BoxCloudFile(Parcel in) {
        super(in);
        // Read after the base fields, matching the order in writeToParcel.
        fileId = in.readString();
    }

}
