/*
 * Base class for cloud storage back-ends. create maps a service key to a concrete subclass, and
 * isSupported says whether that service can run on this OS version. startAuth launches
 * AuthActivity with the service name, credentials and transport factory as extras, under a
 * per-service request code so the result can be matched when it reaches the fragment. Subclasses
 * implement browsing, download, account info, logout and result handling, and share the
 * main-thread Handler and the "CLOUD" preferences set up here.
 */
package com.torrofen.cloudapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.torrofen.cloudapi.adobe.AdobeCloud2;
import com.torrofen.cloudapi.box.BoxCloud;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.dropbox.DropboxProvider;
import com.torrofen.cloudapi.http.DefaultTransportProvider;
import com.torrofen.cloudapi.http.HttpTransportFactory;
import com.torrofen.cloudapi.onedrive.OneDriveService;

import java.io.File;

public abstract class CloudProvider {
	protected String serviceName;
	protected AppConfig credentials;
	protected Context context;
	protected HttpTransportFactory transport;
	protected Handler handler;
	protected SharedPreferences preferences;

	protected CloudProvider(AppConfig credentials, Context context, String serviceName) {
		// Without an explicit factory, a DefaultTransportProvider is used.
		this(credentials, context, new DefaultTransportProvider(), serviceName);
	}

	protected CloudProvider(AppConfig credentials, Context context, HttpTransportFactory transport, String serviceName) {
		this.context = context;
		this.transport = transport;
		// The Handler is bound to the main looper, so work posted through it runs on the UI
		// thread.
		this.handler = new Handler(context.getMainLooper());

		preferences = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		this.credentials = credentials;
		this.serviceName = serviceName;
	}

	public static CloudProvider create(String service, AppConfig credentials, Context context) {
		if (service.equals("dropbox")) {
			return new DropboxProvider(credentials, context);					
		}
		else if (service.equals("onedrive")) {
			return new OneDriveService(credentials, context);
		}
		else if (service.equals("adobe")) {
			return new AdobeCloud2(credentials, context);
		}
		else if (service.equals("box")) {
			return new BoxCloud(credentials, context);
		}
		else {
			// An unknown key gives null, so callers must check the result. A null key throws
			// NullPointerException at the first equals call.
			return null;
		}
	}

	public static boolean isSupported(String service) {
		if (service.equals("dropbox")) {
			return true;
		}
		else if (service.equals("onedrive")) {
			return true;
		}
		else if (service.equals("adobe")) {
			// Requires API level 16 (JELLY_BEAN) or higher. The same limit applies to "box" below.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		}
		else if (service.equals("box")) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		}
		else {
			return false;
		}
	}

	public void startAuth(Fragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), AuthActivity.class);
		intent.putExtra("service", serviceName);
		intent.putExtra("credentials", credentials);
		// The factory is sent as an extra, and AuthActivity reads it back with getParcelableExtra.
		intent.putExtra("transport_provider", transport);
		fragment.startActivityForResult(intent, getRequestCode());
	}

	/**
	 * Gives request codes 11 to 14 for the four known services and 0 for any other name.
	 */
	private int getRequestCode() {
		if (serviceName.equals("dropbox")) { return 11; }
		else if (serviceName.equals("adobe")) { return 12; }
		else if (serviceName.equals("onedrive")) { return 13; }
		else if (serviceName.equals("box")) { return 14; }
		return 0;
	}

	public abstract CloudFile getRoot();

	public abstract void cancelPending();

	public abstract void listFiles(CloudFile folder, FileCallback callback);

	public abstract void download(CloudFile cloudFile, File file, ProgressCallback progressCallback);

	public abstract String getAccountName();

	public abstract boolean isAuthorized();

	public abstract void logout();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
