/*
 * Adapts the app's AppConfig into the client credentials the Adobe Creative SDK asks for. It also
 * presents itself as an Application whose context calls are forwarded to the real application
 * context it wraps. AdobeCloud2 builds one and passes it to the SDK's foundation initializer. The
 * SDK then reads the client ID, secret, redirect URI and scopes from here, and uses the overridden
 * Context methods for preferences, receivers, caches, databases and package info.
 */
package com.torrofen.cloudapi.adobe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.torrofen.cloudapi.AppConfig;

import java.io.File;

public class AdobeAuthConfig extends Application implements IAdobeAuthClientCredentials {

	private Context context;
	
	private AppConfig config;
	
	public AdobeAuthConfig(Context context, AppConfig config) {
		// Keeps the application context rather than the given one, so an Activity passed in is not
		// held for as long as this object lives.
		this.context = context.getApplicationContext();
		this.config = config;
	}
	
	@Override
	public String getClientID() {
		return config.getClientId();
	}

	@Override
	public String getClientSecret() {
		return config.getClientSecret();
	}

	@Override
	public String[] getAdditionalScopesList() {
		// Fixed extra OAuth scopes, the same for every AppConfig.
		return new String[] { "email", "profile", "address" };
	}

	@Override
	public String getRedirectURI() {
		return config.getRedirectUri();
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}
	
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return context.registerReceiver(receiver, filter);
	}
	
	@Override
	public Object getSystemService(String name) {
		return context.getSystemService(name);
	}
	
	@Override
	public File getCacheDir() {
		return context.getCacheDir();
	}
	
	@Override
	public PackageManager getPackageManager() {
		return context.getPackageManager();
	}
	
	@Override
	public ApplicationInfo getApplicationInfo() {
		return context.getApplicationInfo();
	}
	
	@Override
	public String getPackageName() {
		return context.getPackageName();
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		return context.openOrCreateDatabase(name, mode, factory, errorHandler);
	}
	
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	@Override
	public Context getApplicationContext() {
		// Returns this wrapper instead of the real application context, so code that asks for the
		// application context and then calls the overridden methods still reaches the forwarding
		// versions above.
		return this;
	}	

}
