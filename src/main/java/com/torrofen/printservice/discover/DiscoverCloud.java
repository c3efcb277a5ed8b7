/*
 * Finds cloud printers for one user: it gets an access token, calls the cloud print search
 * endpoint, converts each returned printer into a Printer with a cloud transport and reports
 * through the callback. run chooses the token source, a Google account through fetchAuthToken or a
 * token the callback derives from the auth code, and both paths end in requestPrinters, which
 * sends the printer list and a Result. The tokens array, authState and retried are shared across
 * these calls, so a rejected token is refreshed and the search repeated only once.
 */
package com.torrofen.printservice.discover;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torrofen.printservice.IntentCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeCloud;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.JsonParser;
import com.torrofen.printservice.util.User;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

public class DiscoverCloud extends DiscoverTask {

	/**
	 * Holders filled by JsonParser from the search response, rooted at GPrinterList; every leaf is
	 * a String, so values like is_default and width_microns stay text.
	 */
	public static class CloudDeviceDescription {
		public PrinterDescriptionSection printer;
	}

	public static class Color {
		public ArrayList<ColorOption> option;
	}

	public static class ColorOption {
		public String custom_display_name;
		public String is_default;
		public String type;
		public String vendor_id;
	}

	public static class Duplex {
		public ArrayList<DuplexOption> option;
	}

	public static class DuplexOption {
		public String is_default;
		public String type;
	}

	public static class GPrinter {
		public CloudDeviceDescription capabilities;
		public String capsFormat;
		public String description;
		public String displayName;
		public String id;
		public String name;
		public String proxy;
		public String status;
		public String type;
	}

	public static class GPrinterList {
		public ArrayList<GPrinter> printers;
		public String success;
	}

	public static class MediaSize {
		public ArrayList<MediaSizeOption> option;
	}

	public static class MediaSizeOption {
		public String custom_display_name;
		public String height_microns;
		public String is_default;
		public String name;
		public String vendor_id;
		public String width_microns;
	}

	public static class PrinterDescriptionSection {
		public Color color;
		public Duplex duplex;
		public MediaSize media_size;
	}

	/**
	 * 1 while a sign-in intent handed to the callback is pending, else 0; a second intent then
	 * ends the wait instead of being sent again.
	 */
	private int authState;

	/**
	 * Index 0 holds the account name, index 1 the token for the Authorization header.
	 */
	private String[] tokens;

	IntentCallback callback;

	private String userAgent;

	private String accountName;

	private String authCode;

	private boolean retried;

	private SharedPreferences preferences;

	/**
	 * Accumulates converted printers and is passed whole to onPrintersFound.
	 */
	private Vector<Printer2> printers;

	public DiscoverCloud(Context context, int updateCurrent,
			SharedPreferences sharedPreferences, String userAgent,
			String accountName, String authCode, IntentCallback callback) {
		super(context, updateCurrent, "cloud", null);
		this.preferences = sharedPreferences;
		this.userAgent = userAgent;
		this.callback = callback;
		this.printers = new Vector<>();
		this.retried = false;
		this.accountName = accountName;
		this.authCode = authCode;
	}

	private void fetchAuthToken(String accountName) {
		try {
			sleep(250);
		} catch (InterruptedException ex) {
		}

		this.tokens = new String[2];
		this.tokens[0] = accountName;
		AccountManager accountManager = (AccountManager) this.context
				.getSystemService(Context.ACCOUNT_SERVICE);
		try {
			Account[] accountsByType = accountManager
					.getAccountsByType("com.google");
			Account account = null;
			// Only com.google accounts are searched and the last name match wins; with none, no
			// token is set and requestPrinters reports an authorization failure.
			for (int i = 0; i < accountsByType.length; i++) {
				if (accountsByType[i].name.equals(accountName)) {
					account = accountsByType[i];
				}
			}
			if (account != null) {
				// getResult blocks until the account service answers; with notifyAuthFailure
				// false, needed user consent comes back as an intent in the bundle.
				Bundle bundle = accountManager.getAuthToken(account,
						"cloudprint", false, null, null).getResult();
				Intent intent = bundle.getParcelable("intent");
				if (intent != null) {
					// The first intent goes to the callback and discovery stops here; if a later
					// fetch gets an intent again, it falls through, authState resets and the
					// search runs without a token.
					if (this.authState == 0) {
						this.authState = 1;
						this.callback.onIntent(intent);
						return;
					}
				} else {
					this.tokens[1] = bundle.getString("authtoken");
					if (this.authState == 1) {
						this.authState = 0;
					}
				}
			}
		} catch (Exception ex) {
			// Failures are logged and reported, yet requestPrinters still runs and reports the
			// missing token.
			ex.printStackTrace();
			PrintersManager.reportException(ex);
		}

		this.authState = 0;
		requestPrinters();
	}

	private void requestPrinters() {
		Result result = Result.OK;
		String error = null;
		if (this.tokens[1] != null) {
			StringBuilder authorizationBuilder;
			String authorization;
			HttpTransportBase transport = null;
			try {
				// Account tokens use the GoogleLogin scheme; auth-code tokens are sent as Bearer
				// tokens.
				if (this.accountName != null) {
					authorizationBuilder = new StringBuilder();
					authorizationBuilder.append("GoogleLogin auth=");
					authorizationBuilder.append(this.tokens[1]);
				} else {
					authorizationBuilder = new StringBuilder();
					authorizationBuilder.append("Bearer ");
					authorizationBuilder.append(this.tokens[1]);
				}
				authorization = authorizationBuilder.toString();
				transport = HttpTransportBase.createTransport(this.context);
				int statusCode;
				GPrinterList gPrinterList;
				SharedPreferences.Editor editor;
				transport.setTimeout(30000 / 2);
				transport.setUserAgent(this.userAgent);
				transport
						.addHeader("Authorization", authorization);
				transport.addHeader("X-CloudPrint-Proxy",
						"PrintService");
				transport
						.get("https://www.google.com/cloudprint/search?output=json");
				transport.logResponse();
				statusCode = transport.getStatusCode();
				if (statusCode == 200) {
					Object parsed = JsonParser
							.parse(new BufferedInputStream(
									transport.getResponseStream()),
									DiscoverCloud.GPrinterList.class);
					if (parsed != null) {
						gPrinterList = (GPrinterList) parsed;
						if (gPrinterList.printers != null) {
							int i = 0;
							while (i < gPrinterList.printers.size()) {
								this.printers.add(toPrinter(gPrinterList.printers.get(i)));
								i += 1;
							}
						}
					}
					// The token is saved under cloud_token on every 200 answer, even when the body
					// parsed to nothing.
					editor = this.preferences.edit();
					editor.putString("cloud_token", this.tokens[1]);
					editor.commit();
				} else if ((statusCode == 403 || statusCode == 401 || "Token expired"
						.equalsIgnoreCase(transport.getResponseMessage()))
						&& !this.retried) {
					// Authorization was rejected: refresh the token once and try again
					this.retried = true;
					// Without an account, the callback derives a fresh token; the nested call
					// sends its own result, so this frame returns without another.
					if (this.accountName == null) {
						this.tokens[1] = this.callback
								.getLocalizedText(this.authCode);
						if (this.tokens[1] != null) {
							requestPrinters();
						} else {
							result = Result.DISCOVER_ERROR;
							result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
							this.callback.onResult(result);
						}
						return;
					}

					// With an account, the token is invalidated and fetched again; fetchAuthToken
					// then calls requestPrinters, and since retried stays true a second rejection
					// ends in an error text.
					AccountManager accountManager = (AccountManager) this.context
							.getSystemService(Context.ACCOUNT_SERVICE);
					// Without an account service, the stored per-account token entry is dropped
					// instead of invalidating the token.
					if (accountManager == null) {
						editor = this.preferences.edit();
						editor.remove("cloud_token_" + this.tokens[0]);
						editor.commit();
						fetchAuthToken(this.tokens[0]);
						return;
					}
					try {
						accountManager.invalidateAuthToken("com.google",
								this.tokens[1]);
						fetchAuthToken(this.tokens[0]);
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportException(ex);
						result = Result.DISCOVER_ERROR;
						result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
						this.callback.onResult(result);
						return;
					}
				} else {
					// Other statuses, and any rejection after the one retry, become text like
					// "Error: 401 Unauthorized", with whatever message the transport gives.
					error = "Error: " + transport.getStatusCode() + " "
							+ transport.getResponseMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// toString covers exceptions without a message, so error is non-null after any
				// failure here.
				error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				PrintersManager.reportException(ex);
			} finally {
				if (transport != null) {
					transport.closeConnection();
				}
			}
		} else {
			// No token means no request; error stays null, so the empty list is still sent before
			// this failure.
			result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
		}

		// A null error means no error text was recorded. The printers found so far, possibly none,
		// are sent before the result.
		if (error == null) {
			this.callback.onPrintersFound(this.printers);
		} else {
			result = Result.DISCOVER_ERROR;
			ResultType type = ResultType.ERROR_CLOUD;
			type.setMessage(error);
			result.setType(type);
		}

		this.callback.onResult(result);
	}

	@Override
	public void run() {
		super.run();

		// Without a network nothing is attempted; an account name takes precedence over an auth
		// code, and if both are null no callback is made.
		if (!PrintersManager.isNetworkAvailable()) {
			Result result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_ETHERNET);
			this.callback.onResult(result);
		} else if (this.accountName != null) {
			fetchAuthToken(this.accountName);
		} else if (this.authCode != null) {
			this.tokens = new String[2];
			this.tokens[1] = this.callback.getLocalizedText(this.authCode);

			if (this.tokens[1] != null) {
				requestPrinters();
			} else {
				Result result = Result.DISCOVER_ERROR;
				result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
				this.callback.onResult(result);
			}
		}
	}

	public Printer2 toPrinter(GPrinter gPrinter) {
		Printer printer = new Printer(2);
		printer.id.add(gPrinter.id + "@cloudprint.google.");
		// A missing, empty or "0" status counts as online; any other status marks the printer
		// offline.
		printer.online = gPrinter.status == null
						|| "".equals(gPrinter.status)
						|| "0".equals(gPrinter.status);
		String title = gPrinter.displayName != null ? gPrinter.displayName
				: gPrinter.name;
		printer.title = fixEncoding(title);
		printer.model = fixEncoding(gPrinter.name);
		printer.owner = new User();
		printer.owner.name = "Google Cloud";
		TransportTypeCloud cloud;
		// The last argument is true when discovery used an account name rather than an auth code.
		cloud = new TransportTypeCloud(gPrinter.id
				+ "@cloudprint.google.",
				"https://www.google.com/cloudprint/submit", this.userAgent,
				this.preferences, this.accountName != null);
		printer.addTransportType(cloud);
		return printer;
	}

	/**
	 * Repairs UTF-8 text read one byte per char: each char keeps its low 8 bits and the bytes are
	 * decoded as UTF-8, so "Ã©" (0xC3, 0xA9) becomes "é"; chars above 0xFF lose their high bits.
	 */
	private String fixEncoding(String s) {
		if (s != null) {
			try {
				char[] chars = new char[s.length()];
				s.getChars(0, s.length(), chars, 0);
				byte[] bytes = new byte[chars.length];
				int i = 0;

				while (i < bytes.length) {
					bytes[i] = (byte) (chars[i] & 255);
					i += 1;
				}
				return new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return s;
			}
		} else {
			return s;
		}
	}
}
