/*
 * Checks the device clock once the user confirms: the OK button starts a background task that asks
 * TimeManager for the remote time while a managed, indeterminate progress dialog is shown. When
 * the task ends on the UI thread, the dialog is dismissed and one of three outcomes follows. If
 * the fetch failed, or the device time is outside limits, a non-cancelable alert opens the system
 * date settings and finishes this screen. Otherwise the passed time check is saved in
 * SettingsManager and MainActivity is started as the root of a fresh task.
 */
package org.sytabex.android.datalogger.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.service.TimeManager;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.util.logging.Logger;

public final class TimeVerificationActivity extends AppCompatActivity {
	private static final Logger logger = Logger
			.getLogger(TimeVerificationActivity.class);

	/**
	 * Holds this activity so the inner task and its click listeners can build alerts and intents
	 * with it.
	 */
	private Context activityContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.d("onCreate");

		super.onCreate(savedInstanceState);

		initialize();

		setContentView(R.layout.activity_timeverification);
	}

	private void initialize() {
		logger.d("initialize(): *** STARTING");

		logger.d("initialize(): *** ENDING");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the screen; repeats from a held key go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	};

	@SuppressWarnings("unused")
	public void onButtonOK(View view) {
		if (!TimeManager.isNetworkAvailable()) {

		}

		// A new task instance is needed on each tap, since an AsyncTask can be executed only once.
		new TimeCheckTask().execute();
	}

	@SuppressWarnings("unused")
	public void onButtonExit(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// finish this activity
		this.finish();
	}

	@Override
	public void onRestart() {
		logger.d("onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume() {
		logger.d("onResume");

		super.onResume();
	}

	@Override
	public void onPause() {
		logger.d("onPause");

		super.onPause();
	}

	@Override
	protected void onStop() {
		logger.d("onStop");

		super.onStop();
	}

	@Override
	public void onDestroy() {
		logger.d("onDestroy");

		super.onDestroy();

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		logger.d("onRestoreInstanceState()");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		logger.d("onSaveInstanceState()");

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Id of the managed progress dialog, shared by showDialog, onCreateDialog and dismissDialog.
	 */
	protected static final int INDETERMINATE_DIALOG_KEY = 0;
	private ProgressDialog progressDialog;

	@Override
	protected Dialog onCreateDialog(final int id) {

		if (logger.isDebug()) {
			logger.d("onCreateDialog.threadId="
					+ Thread.currentThread().getId());
		}

		Dialog dialog = null;

		switch (id) {

		case INDETERMINATE_DIALOG_KEY:

			// The framework calls this once per id and reuses the instance on later shows; any
			// other id yields null.
			dialog = progressDialog = new ProgressDialog(this);

			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		if (logger.isDebug()) {
			logger.d("onPrepareDialog.threadId="
					+ Thread.currentThread().getId());
			logger.d("onPrepareDialog.id=" + id);
			logger.d("onPrepareDialog.dialog=" + dialog);
		}

		// Runs before every show, so each reuse of the managed dialog gets the same message and
		// indeterminate spinner; being cancelable lets back close the dialog, though the task
		// keeps running.
		if (dialog instanceof ProgressDialog) {
			((ProgressDialog) dialog).setMessage(getResources().getText(
					R.string.please_wait));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
		}
	}

	private void showIndeterminateProgress() {
		showDialog(INDETERMINATE_DIALOG_KEY);
	}

	private void cancelDialog() {
		if (logger.isDebug()) {
			logger.d("cancelDialog.threadId="
					+ Thread.currentThread().getId());
		}

		// Hides the managed dialog but keeps its instance for the next showIndeterminateProgress.
		dismissDialog(INDETERMINATE_DIALOG_KEY);
	}

	/**
	 * Fetches the remote time in the background and checks the device time
	 * against it.
	 */
	private class TimeCheckTask extends AsyncTask<Void, Void, Void> {
		private final Logger logger = Logger.getLogger(TimeCheckTask.class);

		/**
		 * Written by doInBackground on the worker thread, then read by onPostExecute on the UI
		 * thread; stays false if the fetch returns false or throws.
		 */
		private boolean success = false;

		@Override
		protected void onPreExecute() {
			showIndeterminateProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {

			logger.d("**** doInBackground() STARTING");

			try {
				// A thrown error is only logged, leaving success false so onPostExecute shows the
				// failure alert.
				success = TimeManager.getRemoteTime();
				if (!success) {
					return null;
				}
			} catch (Throwable t) {
				logger.e(t);
			}

			logger.d("**** doInBackground() ENDING");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The user left the screen while the check ran: its managed dialog is gone with it.
			if (isFinishing()) return;

			// The progress dialog goes before any alert or navigation, so it never stays on top of
			// them.
			cancelDialog();

			if (!success) {

				// Raise a dialog indicating that we could not get a time
				// verification.

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						activityContext);

				builder.setTitle(R.string.title_timeverification_failed);
				builder.setMessage(R.string.content_timeverification_failed);
				// Not cancelable, so the OK button, which opens the date settings and finishes
				// this screen, is the only way out.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.label_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Open the date settings so the user can
								// change the time.
								startActivity(new Intent(
										Settings.ACTION_DATE_SETTINGS));
								
								// Finishing means that returning from the date settings does not
								// land on this screen again.
								finish();
							}
						});

				AlertDialog prompt = builder.create();
				prompt.show();

			} else if (TimeManager.isDeviceTimeWithinLimits()) {

				// Signal that the time check has passed.
				SettingsManager.setTimeCheck(true);

				// Return to main activity.
				gotoMainActivityAndFinish();

			} else {

				// Inform the user that the local time is out of sync.
				final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

				// Reached when the remote time was fetched but the device clock is out of limits;
				// the alert and its button behave as in the fetch-failure case.
				builder.setTitle(R.string.title_timeverification_failed);
				builder.setMessage(R.string.content_timeverification_failed);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.label_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Open the date settings so the user can
						// change the time.
						startActivity(new Intent(
								Settings.ACTION_DATE_SETTINGS));
						
						finish();
					}
				});

				final AlertDialog prompt = builder.create();
				prompt.show();				
			}
		}

		private void gotoMainActivityAndFinish() {
			final Intent intent = new Intent(activityContext,
					MainActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the current task, so MainActivity becomes
			// its root and back cannot reach this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activityContext.startActivity(intent);

			// Finishes this activity as well, after the switch to MainActivity.
			finish();
		}
	}
}
