/*
 * Specialises the retrying request flow for XML exchanges. The GET, string POST and string PUT
 * attempts add AcceptXmlRequestHandler to the client built by httpClientSetup. They also add
 * GzipAcceptEncodingRequestHandler when gzipEncoding is true. String bodies are labelled
 * application/xml, and the byte-array and stream POST attempts are inherited unchanged.
 */
package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteXmlResourceManager extends RemoteResourceManager {
	
	private static final String LOGTAG = RemoteXmlResourceManager.class.getSimpleName();
	
	/**
	 * Defaults to true and is read on each attempt, so a change applies from the next request.
	 */
	private boolean gzipEncoding = true;
	
	public void setGzipEncoding(boolean gzipEncoding) {
		this.gzipEncoding = gzipEncoding;
	}
	
	public boolean isGzipEncoding() {
		return this.gzipEncoding;
	}

	@Override
	protected byte[] getResponseBody(String url) throws IOException {
		Log.d(LOGTAG, "getResponseBody(String url)");
		commonSetup();
		DefaultHttpClient httpClient = httpClientSetup();
		// Added after the interceptors from httpClientSetup, so these run after the auth,
		// user-agent and registered handlers.
		if (this.gzipEncoding) {
			httpClient.addRequestInterceptor(new GzipAcceptEncodingRequestHandler());
		}
		httpClient.addRequestInterceptor(new AcceptXmlRequestHandler());
		HttpGet httpGet = httpGetSetup(url);				
		return getResponseBody(httpClient, httpGet);
	}
	
	@Override
	protected byte[] getResponseBodyByPost(String url, String xmlQuery) throws IOException {
		Log.d(LOGTAG, "getResponseBodyByPost(String url, String xmlQuery)");
		commonSetup();
		DefaultHttpClient httpClient = httpClientSetup();
		if (this.gzipEncoding) {
			httpClient.addRequestInterceptor(new GzipAcceptEncodingRequestHandler());
		}
		httpClient.addRequestInterceptor(new AcceptXmlRequestHandler());
		HttpPost httpPost = httpPostSetup(url);
		StringEntity entity = newStringEntity(xmlQuery);			
		if (entity != null) {
			// Replaces the content type that newStringEntity set; the bytes stay UTF-8 encoded.
			entity.setContentType("application/xml");
			httpPost.setEntity(entity);
		}
		return getResponseBody(httpClient, httpPost);
	}
	
	@Override
	protected byte[] getResponseBodyByPut(String url, String xmlQuery) throws IOException {
		Log.d(LOGTAG, "getResponseBodyByPut(String url, String xmlQuery)");
		commonSetup();
		DefaultHttpClient httpClient = httpClientSetup();
		if (this.gzipEncoding) {
			httpClient.addRequestInterceptor(new GzipAcceptEncodingRequestHandler());
		}
		// The XML handler is added on every attempt, whatever the gzip setting.
		httpClient.addRequestInterceptor(new AcceptXmlRequestHandler());
		HttpPut httpPut = httpPutSetup(url);
		StringEntity entity = newStringEntity(xmlQuery);
		if (entity != null) {
			entity.setContentType("application/xml");
			httpPut.setEntity(entity);
		}
		return getResponseBody(httpClient, httpPut);
	}
}
