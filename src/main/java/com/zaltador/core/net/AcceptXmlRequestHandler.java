package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the <code>Accept: application/xml</code> header to the current request
 * that will be executed against the target host.
 * 
 * @see HttpRequestInterceptor
 */
public final class AcceptXmlRequestHandler implements HttpRequestInterceptor {

	public static final String ACCEPT = "Accept";
	
	public static final String APPLICATION_XML = "application/xml";

	public void process(final HttpRequest request, final HttpContext context)
			throws HttpException, IOException {
		// Only adds the header when the request has none, so an Accept value the caller set is
		// kept and no second Accept is added.
		if (!request.containsHeader(ACCEPT)) {
			request.addHeader(ACCEPT, APPLICATION_XML);
		}
	}
}
