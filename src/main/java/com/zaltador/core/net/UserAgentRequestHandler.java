package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the <code>User-Agent</code> header to the current request
 * that will be executed against the target host.
 * 
 * @see HttpRequestInterceptor
 */
public final class UserAgentRequestHandler implements HttpRequestInterceptor {

	public static final String USER_AGENT = "User-Agent";
	
	public static final String DEFAULT_USER_AGENT = "zaltador-core-net/1.0";
	
	/**
	 * Read each time a request is processed, so a change applies to every later request.
	 */
	private String userAgent = DEFAULT_USER_AGENT;

	public String getUserAgent() {
		return this.userAgent;
	}
	
	/**
	 * The default stays in use until this is called.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public void process(final HttpRequest request, final HttpContext context)
			throws HttpException, IOException {
		// Replaces the header HttpClient adds by default.
		request.setHeader(USER_AGENT, userAgent);
	}
}
