package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the <code>X-Auth-Token</code> header to the current request
 * that will be executed against the target host.
 * 
 * @see HttpRequestInterceptor
 */
public final class AuthTokenRequestHandler implements HttpRequestInterceptor {

	public static final String X_AUTH_TOKEN = "X-Auth-Token";
	
	private final String authToken;

	public AuthTokenRequestHandler(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return this.authToken;
	}
	
	public void process(final HttpRequest request, final HttpContext context)
			throws HttpException, IOException {
		// An existing X-Auth-Token header is kept, so a token set directly on the request wins
		// over the one given here.
		if (!request.containsHeader(X_AUTH_TOKEN)) {
			request.addHeader(X_AUTH_TOKEN, authToken);
		}		
	}
}
