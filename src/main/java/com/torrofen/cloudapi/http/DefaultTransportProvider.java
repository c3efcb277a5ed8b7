/*
 * Factory that returns a new DefaultHttpTransport on each createTransport call and can be passed
 * through a Parcel; it has no fields, so CREATOR just builds a fresh instance.
 */
package com.torrofen.cloudapi.http;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultTransportProvider implements HttpTransportFactory {

	public static final Parcelable.Creator<DefaultTransportProvider> CREATOR = new Parcelable.Creator<DefaultTransportProvider>() {
		public DefaultTransportProvider createFromParcel(Parcel parcel) {
			return new DefaultTransportProvider(parcel);
		}

		public DefaultTransportProvider[] newArray(int size) {
			return new DefaultTransportProvider[size]; 
		}
	};
	
	public DefaultTransportProvider() {
	
	}
	
	protected DefaultTransportProvider(Parcel parcel) {
		
	}

	@Override
	public HttpTransport createTransport() {
		return new DefaultHttpTransport();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written here, and the parcel constructor reads nothing to match; any state added
	 * must be written here and read there in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
