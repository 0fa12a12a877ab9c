package org.sytabex.android.datalogger.settings;

import com.zaltador.core.net.RemoteXmlResourceManager;
import com.zaltador.core.net.UserAgentRequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.sytabex.android.datalogger.ApiConfig;
import org.sytabex.android.util.logging.Logger;
import org.simpleframework.xml.core.Persister;

/**
 * Manages pulling down remote settings from the server.
 */
public class RemoteSettingsManager extends RemoteXmlResourceManager
{
	private static final Logger logger = Logger.getLogger(RemoteSettingsManager.class);
	
	public RemoteSettingsManager()
	{
		super();
	}
	
	/**
	 * Fetches and parses the remote settings XML. Throws IOException when the status is not HTTP
	 * 200, and returns null when the body cannot be parsed, so callers must handle both.
	 */
	public RemoteSettings getRemoteSettings()
			throws IllegalAccessException, IOException
	{
		// Set the user agent from the system's http.agent property if none is set yet.
		UserAgentRequestHandler userAgentHandler = getUserAgentHandler();
		// An existing handler is kept, so a user agent set earlier is not overwritten.
		if (userAgentHandler == null) {
			userAgentHandler = new UserAgentRequestHandler();
			// Falls back to the handler's own default when http.agent is not set.
			String userAgent = System.getProperty("http.agent", userAgentHandler.getUserAgent());
			userAgentHandler.setUserAgent(userAgent);
			setUserAgentHandler(userAgentHandler);
		}
		
		// Disable GZIP encoding for this request 
		setGzipEncoding(false);
		
		byte[] responseBody = getResponseBody(ApiConfig.getRemoteSettingsUrl());
		
		if (logger.isDebug())
			logResponseBody(responseBody);
		
		// check response code.
		if (responseCode != HttpURLConnection.HTTP_OK)
			throw new IOException("responseCode != HTTP_RESPONSE_OK");

		// Parse and return the XML response
		return parseRemoteSettings(responseBody);
	}	

	/**
	 * Parse the response body bytes as XML.
	 * @return the parsed remoteSettings object, or null on failure.
	 */
	private RemoteSettings parseRemoteSettings(byte[] bytes)
	{		
		// Every failure, including malformed XML, is caught here and turns into a null return.
		try {
			Persister serializer = new Persister();
			RemoteSettings remoteSettings = serializer.read(RemoteSettings.class, new String(bytes, "UTF-8"));
			
			if (logger.isDebug())
			{
				logger.d("remoteSettings.getSequence()=" + remoteSettings.getSequence());
				logger.d("remoteSettings.getUpdatePeriod()=" + remoteSettings.getUpdatePeriod());
				logger.d("remoteSettings.getCurrentVersion()=" + remoteSettings.getCurrentVersion());
				logger.d("remoteSettings.getRequiredVersion()=" + remoteSettings.getRequiredVersion());
				logger.d("remoteSettings.getMessage()=" + remoteSettings.getMessage());
				
				// If getServers() returns null, the debug loop throws, and the whole parse returns
				// null.
				for (ServerConfig server : remoteSettings.getServers())
				{
					logger.d("server.getRole()=" + server.getRole());
					logger.d("server.getUrl()=" + server.getUrl());
					logger.d("server.getStations()=" + server.getStations());
					logger.d("server.getSensors()=" + server.getSensors());
				}
			}
			
			return remoteSettings;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return null;
	}
	
	/**
	 * (Debug) Prints the response body.
	 */
	private void logResponseBody(byte[] responseBody)
	{
		try {
			// Decoded as UTF-8, the same charset used for parsing.
			String body = new String(responseBody, "UTF-8");
			logger.d("responseBody=" + body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
