package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the <code>Accept-Encoding: gzip</code> header to the current request
 * that will be executed against the target host.
 * 
 * @see HttpRequestInterceptor
 * @see GzipContentEncodingResponseHandler
 */
public final class GzipAcceptEncodingRequestHandler implements HttpRequestInterceptor {

	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	
	public static final String GZIP = "gzip";

	public void process(final HttpRequest request, final HttpContext context)
			throws HttpException, IOException {
		// An Accept-Encoding value set by the caller is left unchanged.
		// GzipContentEncodingResponseHandler unzips only when the server answers with gzip.
		if (!request.containsHeader(ACCEPT_ENCODING)) {
			request.addHeader(ACCEPT_ENCODING, GZIP);
		}
	}
}
