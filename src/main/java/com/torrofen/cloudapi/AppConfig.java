package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The keys a cloud service gave this app. Dropbox signs in with the app key, the OAuth services
 * with client id, client secret and redirect URI. Parcelable, so it travels to AuthActivity.
 */
public class AppConfig implements Parcelable {

	private String appKey;
	private String clientId;
	private String clientSecret;
	private String redirectUri;

	public AppConfig(String appKey, String clientId, String clientSecret, String redirectUri) {
		this.appKey = appKey;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	// Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appKey);
		dest.writeString(clientId);
		dest.writeString(clientSecret);
		dest.writeString(redirectUri);
	}

	public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {

		@Override
		public AppConfig createFromParcel(Parcel source) {
			return new AppConfig(source.readString(), source.readString(), source.readString(), source.readString());
		}

		@Override
		public AppConfig[] newArray(int size) {
			return new AppConfig[size];
		}

	};

}
