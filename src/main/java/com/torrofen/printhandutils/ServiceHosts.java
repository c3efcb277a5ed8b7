package com.torrofen.printhandutils;

/**
 * Where the online services the app uses are reached. Each host the code names is a setting of
 * its own, the system property "host." followed by the name (for example host.api.box.com set to
 * 127.0.0.1:8443); unset, it is the named host itself.
 */
public class ServiceHosts {

	/**
	 * The host[:port] to reach for the named host.
	 */
	public static String get(String name) {
		return System.getProperty("host." + name, name);
	}

	/**
	 * url with its host (and port, if any) replaced by the setting of that host. For example
	 * "https://api.box.com/2.0/folders" gives "https://127.0.0.1:8443/2.0/folders" when
	 * host.api.box.com is 127.0.0.1:8443; a url without "://" is returned as it is.
	 */
	public static String url(String url) {
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		start += 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return url.substring(0, start) + get(url.substring(start, end)) + url.substring(end);
	}

}
