// Stand-in for an OAuth 2 sign-in service (Google, Box, Microsoft, Dropbox, ...), which can't be reached here: its authorization page agrees at once, and its token step answers a code or a refresh token with tokens. The storage stand-ins ask it whether a token is good.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * A GET is the authorization page: it redirects to the redirect_uri it is given, with a new code
 * (and the state it was given), or with error=access_denied while refusing. A POST is the token
 * step (form fields grant_type, code or refresh_token): it answers with a new access token and a
 * refresh token, or with 400 invalid_grant for a code or refresh token it did not give. A sign-in
 * with user name and password (grant_type password) is answered like a code, or refused while
 * refusing.
 */
public class SignInStandIn extends StandInServer {

	private final Set<String> codes = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	private int issued;
	private volatile boolean refusing;

	public SignInStandIn(SSLContext tls) throws IOException {
		super(tls, null, null, "");
	}

	/**
	 * While refusing, the authorization page answers with error=access_denied and passwords are
	 * refused.
	 */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	/**
	 * Every access token given so far expires; refresh tokens stay good.
	 */
	public synchronized void expireTokens() {
		accessTokens.clear();
	}

	public synchronized boolean isValid(String accessToken) {
		return accessTokens.contains(accessToken);
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = decode(new String(body(exchange), "UTF-8"));
			form.putAll(query(exchange));
			JSONObject tokens = token(form);
			sendJson(exchange, tokens.has("error") ? 400 : 200, tokens);
		} else {
			Map<String, String> query = query(exchange);
			String redirect = query.get("redirect_uri");
			String answer = refusing ? "error=access_denied" : "code=" + newCode();
			if (query.get("state") != null) {
				answer += "&state=" + query.get("state");
			}
			exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
			send(exchange, 302, "text/html", new byte[0]);
		}
	}

	/**
	 * The answer of the token step to its form fields.
	 */
	public synchronized JSONObject token(Map<String, String> form) throws Exception {
		String grant = form.get("grant_type");
		String refreshToken;
		if ("authorization_code".equals(grant) && codes.remove(form.get("code"))) {
			refreshToken = "refresh-" + (++issued);
			refreshTokens.add(refreshToken);
		} else if ("password".equals(grant) && !refusing) {
			refreshToken = "refresh-" + (++issued);
			refreshTokens.add(refreshToken);
		} else if ("refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"))) {
			refreshToken = form.get("refresh_token");
		} else {
			return new JSONObject().put("error", "invalid_grant");
		}
		String accessToken = "access-" + (++issued);
		accessTokens.add(accessToken);
		return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
				.put("token_type", "bearer").put("expires_in", 3600);
	}

	private synchronized String newCode() {
		String code = "code-" + (++issued);
		codes.add(code);
		return code;
	}

}
