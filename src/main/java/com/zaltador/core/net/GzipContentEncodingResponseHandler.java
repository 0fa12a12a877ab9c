/*
 * Replaces a gzip-encoded response entity with HttpClient's GzipDecompressingEntity, so whoever
 * reads the body gets plain bytes. It matches on the same GZIP constant that
 * GzipAcceptEncodingRequestHandler sends in Accept-Encoding.
 */
package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Replaces a response entity with <code>Content-Encoding: gzip</code> by one
 * that unzips it as it is read.
 * 
 * @see HttpResponseInterceptor
 * @see GzipAcceptEncodingRequestHandler
 */
public final class GzipContentEncodingResponseHandler implements HttpResponseInterceptor {

	public void process(final HttpResponse response, final HttpContext context)
			throws HttpException, IOException {
		HttpEntity entity = response.getEntity();
		// A response without a body has nothing to decode, so it passes through untouched.
		if (entity == null) {
			return;
		}
		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding == null) {
			return;
		}
		// Content-Encoding may list several codecs. The first element named gzip, in any letter
		// case, wraps the entity and ends the loop, so the entity is wrapped at most once.
		for (HeaderElement codec : contentEncoding.getElements()) {
			if (codec.getName().equalsIgnoreCase(GzipAcceptEncodingRequestHandler.GZIP)) {
				response.setEntity(new GzipDecompressingEntity(entity));
				return;
			}
		}
	}
}
