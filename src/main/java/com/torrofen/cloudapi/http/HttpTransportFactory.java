/*
 * Parcelable source of HttpTransport objects, so a transport choice can travel between components.
 */
package com.torrofen.cloudapi.http;

import android.os.Parcelable;

public interface HttpTransportFactory extends Parcelable {

	public HttpTransport createTransport();
	
}
