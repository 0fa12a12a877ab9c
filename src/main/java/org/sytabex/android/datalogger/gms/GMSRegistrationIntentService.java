/*
 * Runs on IntentService's worker thread. It fetches an InstanceID token for the sender id
 * resource, then subscribes that token to each topic in ConfigManager.GSM_TOPICS. Two flags in
 * SettingsManager record how far it got, and a local broadcast of GSM_REGISTRATION_COMPLETE
 * follows on both the success and the failure path.
 */
package org.sytabex.android.datalogger.gms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.util.logging.Logger;

/**
 * Gets this app's push token and subscribes it to the topics of ConfigManager.GSM_TOPICS. The
 * outcome is kept in SettingsManager, and GSM_REGISTRATION_COMPLETE is sent in every case.
 */
public class GMSRegistrationIntentService extends IntentService {
	private static final Logger logger = Logger.getLogger(GMSRegistrationIntentService.class);

	public GMSRegistrationIntentService() {
		super("GMSRegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Declared outside the try so the catch can tell a failure to get a token apart from a
		// failure while subscribing.
		String token = null;
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			// The registration flag is set as soon as a token exists and before any subscription,
			// so a later subscribe failure leaves it set.
			SettingsManager.setGMSRegistrationStatus(SettingsManager.GMS_REGISTRATION_STATUS_SENT);

			GcmPubSub pubSub = GcmPubSub.getInstance(this);
			for (String topic : ConfigManager.GSM_TOPICS) {
				pubSub.subscribe(token, "/topics/" + topic, null);
			}
			// Reached only when every topic subscribed without throwing.
			SettingsManager.setGMSSentTokenToServer(SettingsManager.GMS_TOKEN_STATUS_SENT);
		} catch (Exception e) {
			logger.e("Push registration failed", e);
			// Only a failure to get a token clears the registration flag; any failure clears the
			// token-sent flag.
			if (token == null)
				SettingsManager.setGMSRegistrationStatus(!SettingsManager.GMS_REGISTRATION_STATUS_SENT);
			SettingsManager.setGMSSentTokenToServer(!SettingsManager.GMS_TOKEN_STATUS_SENT);
		}

		// Listeners get no outcome in the intent and have to read the two SettingsManager flags to
		// learn it.
		Intent registrationComplete = new Intent(ConfigManager.GSM_REGISTRATION_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
