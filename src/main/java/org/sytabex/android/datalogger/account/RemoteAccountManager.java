package org.sytabex.android.datalogger.account;

import com.zaltador.logging.Log;
import com.zaltador.core.net.RemoteXmlResourceManager;
import com.zaltador.core.net.UserAgentRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.sytabex.android.datalogger.ApiConfig;
import org.sytabex.android.datalogger.model.AccountInfo;
import org.sytabex.android.datalogger.model.dto.RegistrationRequest;
import org.sytabex.android.datalogger.model.dto.RegistrationResponse;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Handles the remote account registration requests.
 */
public final class RemoteAccountManager extends RemoteXmlResourceManager {
	
	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	private static final String LOGTAG = RemoteAccountManager.class.getSimpleName();

	/**
	 * Registers the device described by the given account info on the server.
	 * 
	 * @param acctInfo
	 * @return the parsed server response, or null if it could not be parsed
	 * @throws IOException 
	 * @throws IllegalAccessException 
	 */
	public RegistrationResponse registerDevice(AccountInfo acctInfo) throws IllegalAccessException, IOException {
		
		// Created once per instance. It uses the system "http.agent" property when set, or the
		// handler's own default otherwise.
		UserAgentRequestHandler userAgentHandler = getUserAgentHandler();
		if (userAgentHandler == null) {
			userAgentHandler = new UserAgentRequestHandler();
			String userAgent = System.getProperty("http.agent", userAgentHandler.getUserAgent());
			userAgentHandler.setUserAgent(userAgent);
			setUserAgentHandler(userAgentHandler);
		}

		// authToken and responseCode are inherited, and the post below sets responseCode.
		if (authToken != null)
			setAuthToken(authToken);

		// Prepare the request object
		RegistrationRequest regReq = new RegistrationRequest();
		// The request carries device ID, email and user agent only, not the phone number.
		regReq.setDeviceId(acctInfo.getDeviceId());
		regReq.setEmail(acctInfo.getEmail());
		regReq.setUserAgent(userAgentHandler.getUserAgent());
		
		// Format the query (String)
		String query = formatRegistrationRequest(regReq);
		// The whole query is logged, including the device ID and email.
		Log.d(LOGTAG, "query=" + query);
		
		// Get the server response in bytes
		setGzipEncoding(false);
		// Gzip is off, so parseRegistrationResponse can decode the raw bytes as UTF-8 without
		// decompressing.
		final byte[] responseBody = getResponseBodyByPost(ApiConfig.getAccountRegistrationUrl(), query);
		logResponseBody(responseBody);
		// A non-200 status throws even when a body came back. Only the body length has been logged
		// by then.
		if (responseCode != HttpURLConnection.HTTP_OK) // check the connection status first
			throw new IOException("responseCode != HTTP_RESPONSE_OK");
		
		// Convert the server response (byte array) to Java object.
		return parseRegistrationResponse(responseBody);
	}
	
	
	/**
	 * @param regReq
	 * @return the serialized request
	 * @throws IOException 
	 */
	public String formatRegistrationRequest(RegistrationRequest regReq) throws IOException {
		
		try {
			// Output to ByteArray stream
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// Serialize the POJO to ByteArray stream
			Serializer serializer = new Persister();
			// Any serializer failure is caught below and rethrown as IOException. os.toString()
			// decodes with the platform default charset, while the response is decoded as UTF-8.
			serializer.write(regReq, os);
			
			// Get the Serialized String
			return os.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message survives, because the original exception is not attached as the
			// cause.
			throw new IOException(e.getMessage());
		}

	}


	/**
	 * Parses the registration response
	 * 
	 * @param responseBody, raw bytes of the server response
	 * @return an instance of RegistrationResponse, or null if parsing fails
	 */
	private RegistrationResponse parseRegistrationResponse(byte[] responseBody) {
		RegistrationResponse response;
		try {
			// Convert to POJO
			Serializer serializer = new Persister();
			// Every failure, including an empty or malformed body, yields null instead of an
			// exception. registerDevice then returns that null.
			response = serializer.read(RegistrationResponse.class, new String(responseBody, "UTF-8"));
			Log.d(LOGTAG, "response.getCode()=" + response.getCode());
			Log.d(LOGTAG, "response.getDescription()=" + response.getDescription());
			Log.d(LOGTAG, "response.getUserId()=" + response.getUserId());
			// Only whether each key is present is logged, never its value.
			Log.d(LOGTAG, "response.getApiReadKey() set=" + (response.getApiReadKey() != null));
			Log.d(LOGTAG, "response.getApiWriteKey() set=" + (response.getApiWriteKey() != null));
		}
		catch (UnsupportedEncodingException e) {
			response = null;
			e.printStackTrace();
		}
		catch (Exception e) {
			response = null;
			e.printStackTrace();
		}
		
		return response;
	}
	
	private void logResponseBody(byte[] responseBody) {

		// The body carries the api keys, so only its size is logged
		Log.d(LOGTAG, "responseBody.length=" + responseBody.length);
	}
}
