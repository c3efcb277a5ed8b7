/*
 * Wraps an Adobe SDK asset as a CloudFile and makes it Parcelable, so it can cross Android
 * component boundaries. The base CloudFile writes its own fields first. This class then appends
 * the asset as a length-prefixed byte array built with Java serialization, and the Parcel
 * constructor reads both back in the same order. A folder is stored as its serialized href URI and
 * rebuilt through AdobeAssetFolder.fromUri; a file is stored as the serialized AdobeAssetFile
 * itself.
 */
package com.torrofen.cloudapi.adobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.adobe.creativesdk.foundation.storage.AdobeAssetEntity;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.torrofen.cloudapi.CloudFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;

public class AdobeCloudFile extends CloudFile {

	private AdobeAssetEntity asset;

	public AdobeCloudFile(AdobeAssetEntity asset) {
		// The path is the asset's href with percent-escapes decoded, and the type follows the
		// asset's class, with anything that is neither file nor folder marked UNKNOWN.
		super(asset.getName(), URLDecoder.decode(asset.getHref().toString()), asset instanceof AdobeAssetFile ? Type.FILE :
			asset instanceof AdobeAssetFolder ? Type.FOLDER : Type.UNKNOWN);
		this.asset = asset;
	}

	// folders are stored by their address, files as the serialized asset
	private byte[] toBytes(AdobeAssetEntity asset) {
		if (asset instanceof AdobeAssetFolder) {
			return serialize(((AdobeAssetFolder) asset).getHref());
		} else if (asset instanceof AdobeAssetFile) {
			return serialize((AdobeAssetFile) asset);
		}
		return null;
	}

	/**
	 * Any read or class-lookup failure leaves obj null and so returns null. An empty array fails
	 * in the ObjectInputStream header read, so an asset written as zero bytes comes back null.
	 */
	private AdobeAssetEntity fromBytes(byte[] array) {
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(array);
			ObjectInput in;

			in = new ObjectInputStream(bis);
			obj = in.readObject();
			bis.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (obj instanceof AdobeAssetFile) {
			return (AdobeAssetFile) obj;
		} else if (obj instanceof URI) {
			return AdobeAssetFolder.fromUri((URI) obj);
		}
		return null;
	}

	/**
	 * Returns null if writing throws, which writeToParcel turns into a zero-length array.
	 */
	private byte[] serialize(Serializable object) {
		byte[] array = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out;

			out = new ObjectOutputStream(bos);
			out.writeObject(object);
			array = bos.toByteArray();
			out.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return array;
	}

	public AdobeAssetEntity getAsset() {
		return asset;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdobeCloudFile)) {
			return false;
		}
		AdobeCloudFile f = (AdobeCloudFile) o;
		// Both the CloudFile fields and the wrapped assets must match; asset equality is whatever
		// the SDK class defines.
		return super.equals(o) && asset.equals(f.asset);
	}

	// Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		byte[] bytes = toBytes(asset);
		// Unknown asset types and failed serialization are written as zero bytes.
		if (bytes == null) bytes = new byte[0];
		// The length goes first so the Parcel constructor can allocate an array of exactly that
		// size, which readByteArray requires.
		out.writeInt(bytes.length);
		out.writeByteArray(bytes);		
	}

	public static final Parcelable.Creator<AdobeCloudFile> CREATOR = new Parcelable.Creator<AdobeCloudFile>() {
		public AdobeCloudFile createFromParcel(Parcel in) {
			return new AdobeCloudFile(in);
		}

		public AdobeCloudFile[] newArray(int size) {
			return new AdobeCloudFile[size];
		}
	};

	/**
	 * Must read in the order writeToParcel wrote: base fields, then length, then bytes.
	 */
	protected AdobeCloudFile(Parcel in) {
		super(in);
		int l = in.readInt();
		byte[] bytes = new byte[l];
		in.readByteArray(bytes);
		asset = fromBytes(bytes);
	}

}
