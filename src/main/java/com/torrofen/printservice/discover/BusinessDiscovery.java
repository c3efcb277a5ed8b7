/*
 * Finds printers through a SOAP web service, either by logging in, by registering a new user, or
 * by asking for printers near a location. A separate constructor only fetches the server
 * configuration. Each constructor turns its address argument into the static serviceUrl and builds
 * a SoapService for it. run() checks the network and starts one worker thread. Each worker first
 * fetches the server configuration, which also swaps any pending access code for a server address,
 * switches to HTTPS when the server allows it, and then sends its own request. Results reach the
 * PrinterCallback through onMessage with the session token, onPrintersFound, and a final onResult.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeBusiness;
import com.torrofen.printservice.util.SoapRequestBuilder;
import com.torrofen.printservice.util.SoapService;
import com.torrofen.printservice.util.User;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusinessDiscovery extends DiscoverTask {
	/**
	 * Static, so every instance reads and overwrites the same address; whichever constructor or
	 * access-code resolution runs last decides it.
	 */
	public static String serviceUrl = "";
	/**
	 * Passed to every SoapService and printer transport built here; it decides whether connections
	 * that are not HTTPS are accepted.
	 */
	private boolean insecure = false;
    /**
     * Together with nearby, this selects which worker thread run() starts.
     */
    private boolean registering = false;
    private boolean nearby = false;
	protected SoapService soap;
	/**
	 * Set only by the registration constructor. It holds the user fields for UserRegister plus
	 * groupId, which the worker removes before copying the rest.
	 */
	private Map registrationData;
	private User user;
	/**
	 * Client name, a space, then the app version; handed to each printer transport.
	 */
	private String clientTag;
	/**
	 * Pending access code; it stays non-null only until resolveAccessCode exchanges it for a
	 * server address.
	 */
	private String accessCode;
	/**
	 * Session token from Login or UserRegister, stored in preferences and given to each printer
	 * transport.
	 */
	private String token;
	private SharedPreferences prefs;
	private Vector<Printer2> printers;
	public String login, password;
    private String latitude, longitude;
	
	PrinterCallback listener;

    /**
     * Config-only constructor. It starts fetching the server configuration at once on a background
     * thread, and the result arrives through listener.onParameters rather than through run().
     */
    public BusinessDiscovery(Context context, int discoveryFlag, String serviceAddress, boolean secure, PrinterCallback listener) {
        super(context, discoveryFlag, "business", null);

        applyServerUrl(serviceAddress, secure);
        this.listener = listener;
        soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);

        new ServerConfigFetcher().start();
    }

    /**
     * Runs fetchConfig off the caller's thread and passes the parsed map to onParameters. On
     * failure it only prints the stack trace, so the listener gets no callback at all.
     */
    class ServerConfigFetcher extends Thread {

        @Override
        public void run() {
            try {
                Map config = fetchConfig();
                listener.onParameters(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Login constructor. LoginThread sends login and password, and on success prefs receives the
     * token and the user's login.
     */
    public BusinessDiscovery(Context context, int discoveryFlag, SharedPreferences prefs, String clientName, String login, String password, String server,
			boolean secure, PrinterCallback listener) {
		super(context, discoveryFlag, "business", null);

		this.prefs = prefs;
		clientTag = clientName + " " + getAppVersion();
		this.listener = listener;
		this.printers = new Vector<Printer2>();
		this.login = login;
		this.password = password;
		applyServerUrl(server, secure);
		soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
	}

    private void applyServerUrl(String url, boolean secure) {
        url = url != null ? url.toLowerCase() : "https://server.printhand.com/paService.asmx";
        if (url.equals("")) {
            serviceUrl = "https://server.printhand.com/paService.asmx";
        } else if (isValidUrl(url)) {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "https://" + url;
            }
            if (!url.endsWith("/paservice.asmx")) {
                url += "/paservice.asmx";
            }
            serviceUrl = url;
        } else {
            // anything that is not a URL is treated as an access code
            accessCode = url;
            serviceUrl = "https://server.printhand.com/paService.asmx";
        }

        // This is the only place insecure is set here: the caller did not require security and the
        // final address is not HTTPS.
        if (!secure && !serviceUrl.startsWith("https://")) {
            insecure = true;
        }
        // Runs after the insecure check, so when security is required insecure stays false and any
        // plain-HTTP address is rewritten to HTTPS.
        if (secure) {
            serviceUrl = serviceUrl.replace("http://", "https://");
        }
    }

    /**
     * Registration constructor; mail doubles as the login. With secure true, the accessCode
     * argument is an access code resolved later against the default server; otherwise it is used
     * directly as the service URL. Here insecure is taken from the caller instead of being
     * derived.
     */
    public BusinessDiscovery(Context context, int discoveryFlag, SharedPreferences prefs, String clientName, String name, String pass, String accessCode, boolean secure,
			String mail, String group, String nick, String phone, String country, String zip, String address, String state, String city, PrinterCallback listener, boolean insecure) {
		super(context, discoveryFlag, "business", null);

		registrationData = new HashMap();
		registrationData.put("name", name);
		registrationData.put("password", pass);
		registrationData.put("nick", nick);
		registrationData.put("mail", mail);
		registrationData.put("phone", phone);
		registrationData.put("country", country);
		registrationData.put("zip", zip);
		registrationData.put("address", address);
		registrationData.put("state", state);
		registrationData.put("city", city);
		registrationData.put("groupId", group);
		registering = true;

		this.prefs = prefs;
		clientTag = clientName + " " + getAppVersion();
		this.listener = listener;
		this.printers = new Vector<Printer2>();

		this.login = mail;
		this.password = pass;

		if (secure) {
			this.accessCode = accessCode;
			serviceUrl = "https://server.printhand.com/paService.asmx";
		} else {
			serviceUrl = accessCode;
		}
		this.insecure = insecure;
		soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
	}
	
	/**
	 * Uses Android's WEB_URL pattern with matches(), so the whole string must match, not just a
	 * part of it.
	 */
	public static boolean isValidUrl(String url) {
		return Patterns.WEB_URL.matcher(url).matches();
	}

	/**
	 * Without network access it reports DISCOVER_ERROR with ERROR_ETHERNET at once and starts no
	 * thread. Otherwise nearby takes precedence over registering, and login is the fallback.
	 */
	@Override
	public void run() {
		super.run();
		if (PrintersManager.isNetworkAvailable()) {
            if (nearby) {
                new NearbyPrinterThread().start();
            } else if (registering) {
                new RegisterThread().start();
            } else {
                new LoginThread().start();
            }
        } else {
            Result result = Result.DISCOVER_ERROR;
            result.setType(ResultType.ERROR_ETHERNET);
            listener.onResult(result);
        }
	}

	/**
	 * Builds an ordered map whose first entries are the Boolean flags allow-registration and
	 * allow-ssl. Each flag is true only when a property of that name has the text true, ignoring
	 * case. One entry per group element follows, mapping its id attribute to its name attribute.
	 * With no matching properties both flags are false, and a repeated group id keeps the last
	 * name.
	 */
	private Map parseConfig(Element data) {
		Map result = new LinkedHashMap();

		NodeList nodeList = data.getElementsByTagName("property");
		boolean isAllowRegistration = false;
		boolean isAllowSsl = false;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currentProperty = nodeList.item(i);
			if (currentProperty.getAttributes().getNamedItem("name").getNodeValue().equals("allow-registration")){
				if (currentProperty.getTextContent().equalsIgnoreCase("true")) {
					isAllowRegistration = true;
				}
			}
			if (currentProperty.getAttributes().getNamedItem("name").getNodeValue().equals("allow-ssl")){
				if (currentProperty.getTextContent().equalsIgnoreCase("true")) {
					isAllowSsl = true;
				}
			}
		}

		NodeList propertyTrees = data.getElementsByTagName("group");

		result.put("allow-registration", isAllowRegistration);
		result.put("allow-ssl", isAllowSsl);
		for (int i = 0, l = propertyTrees.getLength(); i < l; i++) {
			Element groups = (Element) propertyTrees.item(i);

			result.put(groups.getAttribute("id"), groups.getAttribute("name"));
		}

		return result;
	}

	/**
	 * Clears user and printers, then resolves any pending access code so that the request reaches
	 * the right server, then calls GetServerConfig. An unsuccessful response throws with the
	 * server's message, and the workers turn that into an error result.
	 */
	private Map fetchConfig() throws Exception {
		user = null;
		printers = null;
		Map result = new LinkedHashMap();

		resolveAccessCode();

		SoapRequestBuilder request = new SoapRequestBuilder("GetServerConfig", "Param", "data");
		Element param = request.getPayloadElement();
		param.setAttribute("echo", "favorites");
		Element response = soap.call(request).getResultElement();
		if (!"true".equals(response.getAttribute("success"))) {
			throw new Exception("Error: " + XmlHelper.getChildValue(response, "message"));
		}

		return parseConfig(response);
	}

	// exchanges a pending access code for the address of the server it belongs to
	private void resolveAccessCode() throws Exception {
		// The returned value is joined directly to paService.asmx, so it must end in a slash.
		// Clearing accessCode makes later calls do nothing, which is why a worker's second call
		// after fetchConfig sends no request. The SoapService is rebuilt so that later calls use
		// the new address.
		if (accessCode != null) {
			SoapRequestBuilder request = new SoapRequestBuilder("GetAccessCode", "Param", "data");
			Element param = request.getPayloadElement();
			param.setAttribute("echo", "favorites");
			XmlHelper.setChildValue(param, "access-code", accessCode);

			Element response = soap.call(request).getResultElement();

			serviceUrl = XmlHelper.getChildElement(response, "access-code-value").getFirstChild().getNodeValue();
			serviceUrl = serviceUrl + "paService.asmx";

			accessCode = null;
			soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
		}
	}

	/**
	 * Returns the package versionName. If the lookup throws, it reports the exception and returns
	 * an empty string.
	 */
	private String getAppVersion() {
		String res = "";
		try {
			res = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		return res;
	}

	/**
	 * Registers a new user and reports no printers. After the configuration step, a thrown
	 * exception and a success attribute other than true both end as a single DISCOVER_ERROR with
	 * ERROR_BUSINESS_PRINTERS carrying the message.
	 */
	class RegisterThread extends Thread {

		@Override
		public void run() {
			user = null;
			printers = null;

			Result result = Result.OK;

			String message = null;

			try {
                // parseConfig stores allow-ssl as a Boolean. Switching to HTTPS here means the
                // registration itself is sent over HTTPS.
                if ((Boolean) fetchConfig().get("allow-ssl")) {
                    serviceUrl = serviceUrl.replace("http://", "https://");
                    soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(e.getMessage());
                result.setType(resultType);
                listener.onResult(result);

                return;
            }

			try {
				resolveAccessCode();

				SoapRequestBuilder request = new SoapRequestBuilder("UserRegister", "Param", "data");
				Element param = request.getPayloadElement();
				param.setAttribute("echo", "favorites");
				Element userElem = XmlHelper.appendElement(param, "user");
				// The group goes into its own element beside user, so groupId is removed from the
				// map before the loop copies the remaining entries into user. String.valueOf turns
				// a null field into the text null.
				XmlHelper.setChildValue(param, "group", String.valueOf(registrationData.get("groupId")));
				registrationData.remove("groupId");
				// Every registration sends an empty premium-key element.
				XmlHelper.appendElement(param, "premium-key");
				for (Object key : registrationData.keySet()) {
					XmlHelper.setChildValue(userElem, String.valueOf(key), String.valueOf(registrationData.get(key)));
				}

				Element response = soap.call(request).getResultElement();

				if (!"true".equals(response.getAttribute("success"))) {
					message = "Error: " + XmlHelper.getChildValue(response, "message");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}

			if (message != null) {
				result = Result.DISCOVER_ERROR;
				ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
				resultType.setMessage(message);
				result.setType(resultType);
			}

			listener.onResult(result);
		}

	}

    /**
     * Logs in with login and password. On success it stores the token, builds the printer list and
     * reports it through onPrintersFound before onResult.
     */
    class LoginThread extends Thread {
        @Override
        public void run() {
            user = null;
            printers = null;

            Result result = Result.OK;

            String message = null;

            try {
                if ((Boolean) fetchConfig().get("allow-ssl")) {
                    serviceUrl = serviceUrl.replace("http://", "https://");
                    soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(e.getMessage());
                result.setType(resultType);
                listener.onResult(result);

                return;
            }

            try {
                resolveAccessCode();

                SoapRequestBuilder request = new SoapRequestBuilder("Login", "Param", "data");
                Element param = request.getPayloadElement();
                param.setAttribute("echo", "favorites");
                XmlHelper.setChildValue(param, "login", login);
                XmlHelper.setChildValue(param, "password", password);

                Element response = soap.call(request).getResultElement();

                // Only a success attribute exactly equal to true counts; any other value takes the
                // error branch with the server's message.
                if ("true".equals(response.getAttribute("success"))) {
                    token = XmlHelper.getChildValue(response, "token");
                    // The token reaches the listener as soon as it arrives, before the printers
                    // are parsed.
                    listener.onMessage(token);

                    user = new User();
                    user.parse(XmlHelper.getChildElement(response, "user"));
                    printers = new Vector<Printer2>();
                    NodeList printersNodes = response.getElementsByTagName("printer");

                    for (int i = 0, l = printersNodes.getLength(); i < l; i++) {
                        // Each printer is parsed against the logged-in user, and offline printers
                        // are dropped, so the list can be empty even on success.
                        Printer printer = new Printer(8);
                        Element printerElem = (Element) printersNodes.item(i);
                        printer.readFromXml(user, printerElem);
                        if (printer.online) {
                            // Each transport captures the serviceUrl, token and client tag in
                            // effect at this moment.
                            printer.setTransportType(new TransportTypeBusiness(printer.getPrinterId(),
                                    serviceUrl, insecure, clientTag, token, printerElem));
                            printers.add(printer);
                        }
                    }

                    // commit writes synchronously, so the token and login are stored before
                    // onResult fires.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", token);
                    editor.putString("login", user.login);
                    editor.commit();
                } else {
                    message = "Error: " + XmlHelper.getChildValue(response, "message");
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
            }

            if (message != null) {
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(message);
                result.setType(resultType);
            } else {
                listener.onPrintersFound(printers);
            }

            listener.onResult(result);
        }
    }

    /**
     * Fetches printers near latitude and longitude. If there is no token yet, it first gets one
     * through an empty UserRegister request. Errors from either step go into the same message and
     * end as one DISCOVER_ERROR result.
     */
    class NearbyPrinterThread extends Thread {

        @Override
        public void run() {
            user = null;
            printers = null;

            Result result = Result.OK;

            String message = null;

            try {
                if ((Boolean) fetchConfig().get("allow-ssl")) {
                    serviceUrl = serviceUrl.replace("http://", "https://");
                    soap = new SoapService(serviceUrl, "PS4Android 10.6.7", insecure);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(e.getMessage());
                result.setType(resultType);
                listener.onResult(result);

                return;
            }

            try {
                resolveAccessCode();

                // A token from an earlier Login or registration on this instance is reused, and
                // registration is skipped.
                if (token == null) {
                    SoapRequestBuilder request = new SoapRequestBuilder("UserRegister", "Param", "data");
                    Element response = soap.call(request).getResultElement();

                    if ("true".equals(response.getAttribute("success"))) {
                        token = XmlHelper.getChildValue(response, "token");
                        listener.onMessage(token);
                    } else {
                        message = "Error: " + XmlHelper.getChildValue(response, "message");
                    }
                }

                try {
                    SoapRequestBuilder request = new SoapRequestBuilder("GetNearbyPrinters", "Param", "data");
                    Element param = request.getPayloadElement();
                    XmlHelper.setChildValue(param, "token", token);
                    XmlHelper.setChildValue(param, "latitude", latitude);
                    XmlHelper.setChildValue(param, "longitude", longitude);

                    Element response = soap.call(request).getResultElement();

                    if ("true".equals(response.getAttribute("success"))) {
                        // The reply is parsed without a user element, so each printer gets an
                        // empty User.
                        user = new User();
                        printers = new Vector<Printer2>();
                        NodeList printersNodes = response.getElementsByTagName("printer");

                        for (int i = 0, l = printersNodes.getLength(); i < l; i++) {
                            Printer printer = new Printer(8);
                            Element printerElem = (Element) printersNodes.item(i);
                            printer.readFromXml(user, printerElem);
                            if (printer.online) {
                                printer.setTransportType(new TransportTypeBusiness(printer.getPrinterId(),
                                        serviceUrl, insecure, clientTag, token, printerElem));
                                printers.add(printer);
                            }
                        }

                        // Only the token is saved here, because this flow has no login.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("token", token);
                        editor.commit();
                    } else {
                        message = "Error: " + XmlHelper.getChildValue(response, "message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = e.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
            }

            if (message != null) {
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(message);
                result.setType(resultType);
            } else {
                listener.onPrintersFound(printers);
            }

            listener.onResult(result);
        }

    }

}
