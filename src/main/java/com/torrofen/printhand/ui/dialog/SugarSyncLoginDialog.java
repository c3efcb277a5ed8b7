package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhandutils.ServiceHosts;
import com.happy2print.premium.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs in to SugarSync with a login and password. The refresh token SugarSync returns, and the
 * first access token made from it, are stored in the "CLOUD" preferences. The result goes to the
 * handler: what 1 on success, what 2 on failure (arg1 an error string id, or 0 with the text in
 * obj), what 0 when the user cancels.
 */
public class SugarSyncLoginDialog extends DialogFragment {

	private static final String APP_AUTHORIZATION_URL = "https://api.sugarsync.com/app-authorization";
	private static final String AUTHORIZATION_URL = "https://api.sugarsync.com/authorization";
	private static final String APPLICATION_ID = "YOUR_SUGARSYNC_APPLICATION_ID";
	private static final String ACCESS_KEY_ID = "YOUR_SUGARSYNC_ACCESS_KEY_ID";
	private static final String PRIVATE_ACCESS_KEY = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";

	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_authorization, null);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_sign_in)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String login = ((EditText) view.findViewById(R.id.login_edit)).getText().toString();
					final String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
					final Activity activity = getActivity();
					final Handler resultHandler = handler;
					((BaseActivity) activity).showProgressMessage(activity.getString(R.string.label_processing));
					new Thread() {
						@Override
						public void run() {
							signIn(activity.getApplicationContext(), login, password, resultHandler);
						}
					}.start();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			})
			.create();
	}

	private static void signIn(Context context, String login, String password, Handler resultHandler) {
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<appAuthorization>"
				+ "<username>" + TextUtils.htmlEncode(login) + "</username>"
				+ "<password>" + TextUtils.htmlEncode(password) + "</password>"
				+ "<application>" + APPLICATION_ID + "</application>"
				+ "<accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId>"
				+ "<privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey>"
				+ "</appAuthorization>";
		TokenManager tokenManager = new TokenManager(context);
		String refreshToken = tokenManager.post(APP_AUTHORIZATION_URL, request, null);
		if (refreshToken != null) {
			SharedPreferences.Editor editor = tokenManager.prefs.edit();
			editor.putString("SugarSyncRefreshToken", refreshToken);
			editor.remove("SugarSyncAccessToken");
			editor.remove("SugarSyncExpiration");
			editor.commit();
			// The first access token is made now, so a bad key shows at sign-in.
			tokenManager.getAccessToken();
		}
		if (resultHandler == null) {
			return;
		}
		if (tokenManager.hasError) {
			resultHandler.obtainMessage(2, tokenManager.errorRes, 0, tokenManager.errorMessage).sendToTarget();
		} else {
			resultHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Hands out the SugarSync access token, making a new one from the stored refresh token when
	 * the stored one has expired. A failure leaves hasError set, with errorRes a string id (or 0)
	 * and errorMessage the server's text, if any.
	 */
	public static class TokenManager {

		public boolean hasError;
		public int errorRes;
		public String errorMessage;

		private final SharedPreferences prefs;

		public TokenManager(Context context) {
			prefs = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		}

		/**
		 * Null when no one is signed in or a new token could not be made.
		 */
		public String getAccessToken() {
			String accessToken = prefs.getString("SugarSyncAccessToken", null);
			long expiration = prefs.getLong("SugarSyncExpiration", 0L);
			// A token that runs out within the next minute is replaced now.
			if (accessToken != null && expiration > System.currentTimeMillis() + 60 * 1000) {
				return accessToken;
			}
			String refreshToken = prefs.getString("SugarSyncRefreshToken", null);
			if (refreshToken == null) {
				return null;
			}
			String request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<tokenAuthRequest>"
					+ "<accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId>"
					+ "<privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey>"
					+ "<refreshToken>" + TextUtils.htmlEncode(refreshToken) + "</refreshToken>"
					+ "</tokenAuthRequest>";
			StringBuilder body = new StringBuilder();
			accessToken = post(AUTHORIZATION_URL, request, body);
			if (accessToken == null) {
				return null;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("SugarSyncAccessToken", accessToken);
			editor.putLong("SugarSyncExpiration", parseExpiration(body.toString()));
			editor.commit();
			return accessToken;
		}

		/**
		 * The reply's <expiration>, e.g. 2014-08-18T15:44:40.616-07:00; an hour from now when it
		 * is missing or unreadable.
		 */
		private static long parseExpiration(String body) {
			Matcher matcher = Pattern.compile("<expiration>([^<]+)</expiration>").matcher(body);
			if (matcher.find()) {
				try {
					return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(matcher.group(1).trim()).getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return System.currentTimeMillis() + 60 * 60 * 1000;
		}

		/**
		 * Posts the XML and returns the Location header of a 2xx reply, which is where SugarSync
		 * puts the token it makes. The reply body goes into body when one is passed.
		 */
		String post(String url, String request, StringBuilder body) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(ServiceHosts.url(url)).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(request.getBytes("UTF-8"));
				out.close();
				int status = connection.getResponseCode();
				if (status >= 200 && status <= 299) {
					if (body != null) {
						InputStream in = connection.getInputStream();
						Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
						if (scanner.hasNext()) {
							body.append(scanner.next());
						}
						in.close();
					}
					String location = connection.getHeaderField("Location");
					if (location == null) {
						hasError = true;
						errorRes = R.string.error_sugarsync;
						errorMessage = null;
					}
					return location;
				}
				hasError = true;
				if (status == 401 || status == 403) {
					errorRes = R.string.error_unauthorized;
				} else if (status >= 500) {
					errorRes = R.string.error_sugarsync;
				} else {
					errorRes = R.string.error_http;
				}
				errorMessage = connection.getResponseMessage();
			} catch (IOException ex) {
				ex.printStackTrace();
				hasError = true;
				errorRes = R.string.error_authorization_network;
				errorMessage = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				CrashReporter.report(ex);
				hasError = true;
				errorRes = 0;
				errorMessage = ex.getMessage();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}
	}
}
