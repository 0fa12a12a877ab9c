package org.sytabex.android.datalogger.settings;

import android.content.SharedPreferences;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.util.logging.Logger;
import org.simpleframework.xml.core.Persister;

/**
 * Runnable that pulls remote settings and stores them in the shared preferences when their
 * sequence number is newer.
 */
public class SettingsUpdateWorker implements Runnable {
	private static final Logger logger = Logger.getLogger(SettingsUpdateWorker.class);

	private final SettingsManager.OnUpdateListener listener;

	SettingsUpdateWorker(SettingsManager.OnUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		logger.d("***** STARTING");

		final SharedPreferences settings = SettingsManager.getSharedPreferences();
		final SharedPreferences.Editor editor = settings.edit();

		// Taken once so the try body and the finally block both record the same start time.
		final long updateTime = System.currentTimeMillis();
		logger.d("updateTime=" + new Date(updateTime));
		try {

			// Any state other than CONNECTED, including CONNECTING, skips the sync; finally still
			// stamps the time and notifies the listener.
			if (AppManager.getNetworkState() != NetworkInfo.State.CONNECTED) {
				// There is no connection, don't bother trying to sync anything.
				logger.i("No network connection.");
				return;
			}

			final RemoteSettings remoteSettings = new RemoteSettingsManager()
					.getRemoteSettings();

			if (remoteSettings == null) {
				logger.e("remoteSettings == null");
				return;
			}

			// Verify the sequence count.
			final int currentSequence = settings.getInt("remote-sequence", 0);
			final int remoteSequence = remoteSettings.getSequence();
			// Only a strictly higher remote sequence is applied, so equal or older settings are
			// skipped; 0 is the default before any sync.
			if (currentSequence >= remoteSequence) {
				logger.d("currentSequence >= remoteSequence");
				return;
			}

			final long remoteUpdatePeriod = remoteSettings.getUpdatePeriod();

			editor.putInt("remote-sequence", remoteSequence);
			editor.putLong("remote-update-period", remoteUpdatePeriod);
			editor.putInt("remote-current-version",
					remoteSettings.getCurrentVersion());
			editor.putInt("remote-required-version",
					remoteSettings.getRequiredVersion());
			editor.putString("remote-message", remoteSettings.getMessage());

			// The whole settings object is stored as UTF-8 XML under "remote-servers" so it can be
			// read back in one piece.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new Persister().write(remoteSettings, bos, "UTF-8");
			String serialized = new String(bos.toByteArray(), "UTF-8");
			logger.i("serialized=" + serialized);

			editor.putString("remote-servers", serialized);

			// If the new setting is slower, take it, otherwise we'll just use
			// the one
			// the user set.
			if (settings.getLong("update-period", SettingsManager.DEFAULT_REMOTE_UPDATE_PERIOD) < remoteUpdatePeriod
					&& remoteUpdatePeriod >= SettingsManager.REMOTE_UPDATE_PERIOD_MIN) {
				editor.putLong("update-period", remoteUpdatePeriod);
			}

			editor.putLong("last-update-time", updateTime);

			if (!editor.commit()) {
				logger.e("FAILED: editor.commit()");
			}

		} catch (IllegalAccessException e) {
			logger.e(e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.e(e);
			e.printStackTrace();
		} catch (Throwable t) {
			logger.e(t);
			t.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns, so last-update-time is written even
			// when nothing was fetched. A fresh editor, so edits a failure left in the try's editor
			// are not committed.
			if (!settings.edit().putLong("last-update-time", updateTime).commit()) {
				logger.e("FAILED: editor.commit()");
			}

			// The listener is told on every path, success or failure; it may be null.
			if (listener != null) {
				listener.onUpdateComplete();
			}

			logger.d("***** ENDING");
		}
	}
}
