/*
 * Sends GET, POST and PUT requests through Apache HttpClient, retries them a bounded number of
 * times and records each outcome in instance fields that callers read afterwards. Each public verb
 * method loops up to maxAttempts times over a protected getResponseBody* helper. Each helper
 * resets the outcome fields through commonSetup, builds a fresh DefaultHttpClient with the
 * configured interceptors, and hands the request to getResponseBody(HttpClient, HttpRequestBase).
 * That method executes the request, stores the status code and reads the entity into bytes. The
 * status, error flags and exception therefore describe only the most recent attempt.
 */
package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteResourceManager {
	
	private static final String TAG = "RemoteResourceManager";		

	/**
	 * Default attempt count; it is declared as a byte but copied into the int maxAttempts field,
	 * which setMaxAttempts can raise past 127.
	 */
	public static final byte MAX_ATTEMPTS = 3;
	
	protected String authToken;
	
	/**
	 * Upper bound of the retry loops; zero or less skips the loop, so the public methods return
	 * null with both error flags still true.
	 */
	protected int maxAttempts = MAX_ATTEMPTS;
			
	protected boolean addAuthTokenHeader = true;
	
	/**
	 * Set by the public verb methods: error means the request did not succeed, and hardError means
	 * retrying will not help (400 or 404); 403 and unknown statuses leave hardError false.
	 */
	protected boolean error;
	
	protected boolean hardError;
	
	/**
	 * Holds only a ClientProtocolException caught in getResponseBody, and is cleared by
	 * commonSetup before each attempt.
	 */
	protected Exception exception;
	
	/**
	 * Status of the latest response or of an HttpResponseException; it stays 0 when no status line
	 * arrived.
	 */
	protected int responseCode;
		
	protected ErrorResponse response;
		
	protected UserAgentRequestHandler userAgentHandler;
	
	/**
	 * Extra interceptors added to every new client after the auth token and user-agent ones;
	 * getRequestHandlers returns this same list, so changes made through it affect later requests.
	 */
	protected ArrayList<HttpRequestInterceptor> requestHandlers = new ArrayList<HttpRequestInterceptor>();
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}
	
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isHardError() {
		return hardError;
	}

	public void setHardError(boolean hardError) {
		this.hardError = hardError;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public ErrorResponse getResponse() {
		return response;
	}

	public UserAgentRequestHandler getUserAgentHandler() {
		return userAgentHandler;
	}

	public void setUserAgentHandler(UserAgentRequestHandler userAgentHandler) {
		this.userAgentHandler = userAgentHandler;
	}
	
	public void addHandler(HttpRequestInterceptor handler) {
		requestHandlers.add(handler);
	}
	
	public List<HttpRequestInterceptor> getRequestHandlers() {
		return requestHandlers;
	}
	
	/**
	 * Retries a GET until a non-empty body arrives or the status is decisive. A non-empty body
	 * ends the loop whatever its status and leaves the flags that commonSetup cleared; only empty
	 * or missing bodies reach the switch. For example, with maxAttempts 3 and three empty 503
	 * replies, the loop runs three times and returns null with error true and hardError false. An
	 * exception from any attempt ends the loop and propagates.
	 */
	public byte[] get(String url) throws IOException {
		byte[] body = null;
		// These values survive only when the loop never runs.
		error = true;
		hardError = true;
		for (int count = 0; count < maxAttempts; count++) {
			body = this.getResponseBody(url);
			if (body != null) {
				break;
			}
			switch (responseCode) {
			// An empty body with a success status counts as success, and null is returned.
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				error = false;
				hardError = false;
				return body;
			case HttpStatus.SC_FORBIDDEN:
				error = true;
				hardError = false;
				return body;
			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_NOT_FOUND:
				error = true;
				hardError = true;
				return body;
			default: // unknown status code, retry
				error = true;
				hardError = false;
			}
		}
		return body;
	}
	
	/**
	 * Same retry and flag rules as get, sending the string as a UTF-8 body on each attempt.
	 */
	public byte[] post(String url, String body) throws IOException {
		byte[] responseBody = null;
		error = true;
		hardError = true;
		for (int count = 0; count < maxAttempts; count++) {
			responseBody = getResponseBodyByPost(url, body);
			if (responseBody != null) {
				break;
			}
			switch (responseCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				error = false;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_FORBIDDEN:
				error = true;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_NOT_FOUND:
				error = true;
				hardError = true;
				return responseBody;
			default: // unknown status code, retry
				error = true;
				hardError = false;
			}
		}
		return responseBody;
	}
	
	/**
	 * Same retry and flag rules as get, posting the raw bytes on each attempt.
	 */
	public byte[] post(String url, byte[] body) throws IOException {
		byte[] responseBody = null;
		error = true;
		hardError = true;
		for (int count = 0; count < maxAttempts; count++) {
			responseBody = getResponseBodyByPost(url, body);
			if (responseBody != null) {
				break;
			}
			switch (responseCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				error = false;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_FORBIDDEN:
				error = true;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_NOT_FOUND:
				error = true;
				hardError = true;
				return responseBody;
			default: // unknown status code, retry
				error = true;
				hardError = false;
			}
		}
		return responseBody;
	}
	
	/**
	 * Same retry and flag rules as get, sending the string with PUT as a UTF-8 body.
	 */
	public byte[] put(String url, String body) throws IOException {
		byte[] responseBody = null;		
		error = true;
		hardError = true;
		for (int count = 0; count < maxAttempts; count++) {
			responseBody = getResponseBodyByPut(url, body);
			if (responseBody != null) {
				break;
			}
			switch (responseCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				error = false;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_FORBIDDEN:
				error = true;
				hardError = false;
				return responseBody;
			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_NOT_FOUND:
				error = true;
				hardError = true;
				return responseBody;
			default: // unknown status code, retry
				error = true;
				hardError = false;
			}
		}
		return responseBody;
	}
	
	/**
	 * Runs at the start of every attempt, so after a non-empty body the flags read false even
	 * though the verb methods set them to true beforehand.
	 */
	protected void commonSetup() {
		error = false;
		hardError = false;
		exception = null;
		response = null;
		responseCode = 0;	
	}
	
	/**
	 * Builds a new client for each attempt. Interceptors run in the order they are added: the auth
	 * token one, which adds X-Auth-Token only when the request lacks it, then the user agent, then
	 * each registered handler. A gzip response interceptor is added last.
	 */
	protected DefaultHttpClient httpClientSetup() {
		DefaultHttpClient httpClient = new DefaultHttpClient();					
		if (authToken != null)
			httpClient.addRequestInterceptor(new AuthTokenRequestHandler(authToken));
		if (userAgentHandler != null) 
			httpClient.addRequestInterceptor(userAgentHandler);
		for (HttpRequestInterceptor handler : requestHandlers)
			httpClient.addRequestInterceptor(handler);
		httpClient.addResponseInterceptor(new GzipContentEncodingResponseHandler());
		return httpClient;
	}
	
	protected HttpGet httpGetSetup(String url) {
		Log.d(TAG, "httpGetSetup().url=" + url);
		return new HttpGet(url);
	}
	
	protected HttpPost httpPostSetup(String url) {
		Log.d(TAG, "httpPostSetup().url=" + url);
		return new HttpPost(url);
	}
	
	protected HttpPut httpPutSetup(String url) {
		Log.d(TAG, "httpPutSetup().url=" + url);
		return new HttpPut(url);
	}
	
	/**
	 * Performs a single GET attempt with no retry; RemoteXmlResourceManager overrides it to add
	 * request interceptors.
	 */
	protected byte[] getResponseBody(String url) throws IOException {
		Log.d(TAG, "_get(String url)");
		commonSetup();
		DefaultHttpClient httpClient = httpClientSetup();
		HttpGet httpGet = httpGetSetup(url);		
		return getResponseBody(httpClient, httpGet);
	}
	
	protected byte[] getResponseBodyByPost(String url, String xmlQuery) throws IOException {
		Log.d(TAG, "getResponseBodyByPost(String url, String xmlQuery)");
		commonSetup();
		HttpPost httpPost = httpPostSetup(url);
		StringEntity entity;
		entity = newStringEntity(xmlQuery);	
		if (entity != null) {
			httpPost.setEntity(entity);
		}
		return getResponseBody(httpClientSetup(), httpPost);
	}
	
	protected byte[] getResponseBodyByPost(String url, byte[] body) throws IOException {
		Log.d(TAG, "getResponseBodyByPost(String url, byte[] body)");
		commonSetup();
		HttpPost httpPost = httpPostSetup(url);
		ByteArrayEntity entity = newByteArrayEntity(body);		
		if (entity != null) {
			httpPost.setEntity(entity);
		}
		return getResponseBody(httpClientSetup(), httpPost);
	}
	
	/**
	 * Single POST attempt whose body is streamed from the input stream with the declared length
	 * bodyLength.
	 */
	protected byte[] getResponseBodyByPost(String url, InputStream is, int bodyLength) throws IOException {
		Log.d(TAG, "getResponseBodyByPost(String, InputStream, int)");
		commonSetup();
		HttpPost httpPost = httpPostSetup(url);
		InputStreamEntity entity = new InputStreamEntity(is, bodyLength);		
		if (entity != null) {
			httpPost.setEntity(entity);
		}
		return getResponseBody(httpClientSetup(), httpPost);
	}
	
	protected byte[] getResponseBodyByPut(String url, String xmlQuery) throws IOException {
		Log.d(TAG, "getResponseBody(String url, String xmlQuery)");
		commonSetup();
		HttpPut httpPut = httpPutSetup(url);
		StringEntity entity;
		entity = newStringEntity(xmlQuery);	
		if (entity != null) {
			httpPut.setEntity(entity);
		}
		return getResponseBody(httpClientSetup(), httpPut);
	}
	
	/**
	 * Executes one request and returns its body, or null when the entity is missing or empty,
	 * which is what sends the public methods to their status switch.
	 */
	protected byte[] getResponseBody(HttpClient httpClient, HttpRequestBase httpMethod) 
		throws IOException {		
		byte[] responseBody = null;
		// Reset so that a failure before a status line leaves 0.
		responseCode = 0;
		try {			
			HttpResponse response = httpClient.execute(httpMethod);
			responseCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "responseCode=" + responseCode);
			responseBody = getResponseBody(response.getEntity());	
			// a response without an entity is treated like an empty body
			int length = responseBody != null ? responseBody.length : 0;
			Log.d(TAG, "responseBody.length()=" + length);
			// Zero length becomes null; for example, a 201 with no entity returns null here, and
			// get then records success.
			if (length == 0) {				
				return null;
			} else if (length < 5) {			
				// Bodies of one to four bytes are returned as they are, because the prefix check
				// below reads five bytes.
				return responseBody;							
			}
			// only logged; a body without an XML declaration is still returned
			String prefix = new String(responseBody, 0, 5);
			// The prefix is decoded with the platform default charset.
			if (!prefix.startsWith("<?xml")) {
				Log.d(TAG, "responseBody is not XML");
			}
		} catch (HttpResponseException e) {
			responseCode = e.getStatusCode();	// if there was an exception, record the status code since it is relevant			
			Log.d(TAG, "responseCode=" + responseCode);
			throw e;
		} catch (ClientProtocolException e) {
			// Only this exception type is stored in exception; other IOExceptions propagate
			// without being recorded.
			exception = e; 
			Log.e(TAG, e.toString());
			throw e;
		} finally {			
			// Releases the client's connections whether the call returned or threw, so the client
			// cannot serve another request.
			httpClient.getConnectionManager().shutdown();
		}
		return responseBody;
	}
	
	/**
	 * Buffers the whole entity in memory; a null entity yields null.
	 */
	protected byte[] getResponseBody(HttpEntity entity) throws IOException {
		byte[] entityBytes = null;
		if (entity == null) {			
			entityBytes = null;
		} else {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			entity.writeTo(os);
			entityBytes = os.toByteArray();			
		}
		return entityBytes;
	}
	
	/**
	 * Encodes the content as UTF-8; the string POST and PUT paths build their bodies through this
	 * method.
	 */
	protected StringEntity newStringEntity(String content) throws UnsupportedEncodingException {
		return new StringEntity(content, "UTF-8");
	}
	
	protected ByteArrayEntity newByteArrayEntity(byte[] content) throws UnsupportedEncodingException {
		return new ByteArrayEntity(content);		
	}
	
	/**
	 * Parses an error body with ErrorResponseSAX. A parse exception is logged, and either an
	 * exception or a null result is replaced by a generic ErrorResponse whose code, short message
	 * and long message are all "Unknown". The result is therefore never null.
	 */
	public ErrorResponse parseErrorResponse(byte[] body) {
		ErrorResponse error = null;
		try {
			error = new ErrorResponseSAX().parse(body);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		if (error == null) {
			// the HTTP response could not be parsed into an error message,
			// so generate a generic one
			error = new ErrorResponse();
			error.setErrorCode("Unknown");
			error.setShortMessage("Unknown");
			error.setLongMessage(error.getShortMessage());
		}		
		return error;
	}
}
