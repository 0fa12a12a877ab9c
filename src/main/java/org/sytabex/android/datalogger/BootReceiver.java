/*
 * On each broadcast it receives, records the intent's action as a log message and then asks the
 * system to start the datalogger service. It logs the started component's short name.
 */
package org.sytabex.android.datalogger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zaltador.logging.Log;

import org.sytabex.android.datalogger.logging.LogMessageManager;
import org.sytabex.android.datalogger.logging.model.LogMessage;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;

public final class BootReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	public static final String LOGTAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d(LOGTAG, "onReceive: action=" + action);
		
		LogMessage message = new LogMessage("BootReceiver: action=" + action);
		LogMessageManager.add(message);
		
		Intent servIntent = DataloggerServiceImpl.getServiceIntent(context, LOGTAG);
		
		// startService returns null when no matching service is found, so the name shown in the
		// log falls back to the text "null".
		ComponentName componentName = context.startService(servIntent);
		
		String compName = "null";
		if (componentName != null)
			compName = componentName.flattenToShortString();
		Log.d(LOGTAG, "onReceive.componentName=" + compName);
	}
}
