/*
 * Lets the user confirm an email, saves it in the account data, then runs RegistrationTask, which
 * calls AccountManager.registerDevice off the main thread behind a managed progress dialog. On a
 * success code it starts MainActivity in a cleared task and finishes. Otherwise it shows an alert
 * with the server's description, if there is one, and the user can press Register again. Back and
 * the Exit button both just finish the activity.
 */
package org.sytabex.android.datalogger.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.model.AccountInfo;
import org.sytabex.android.datalogger.model.dto.RegistrationResponse;
import org.sytabex.android.datalogger.model.dto.ResponseStatusCode;
import org.sytabex.android.util.logging.Logger;

/**
 * Registers the device with the account server and, if it succeeds, opens the main activity.
 */
public final class RegistrationActivity extends AppCompatActivity {
	private static final Logger logger = Logger
			.getLogger(RegistrationActivity.class);

	/**
	 * Lets the inner task reach the activity as a Context for the alert builder and the
	 * MainActivity intent.
	 */
	private Context activityContext = this;

	private EditText emailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.d("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration);

		initialize();
	}

	private void initialize() {
		logger.d("initialize(): *** STARTING");

		emailView = (EditText) findViewById(R.id.email_edittext);
		// Pre-fills the first device email, if there is one; an empty array leaves the field blank
		// for the user to type.
		String[] emails = AppManager.getDeviceEmails();
		if (emails.length > 0) {
			emailView.setText(emails[0]);
		}

		logger.d("initialize(): *** ENDING");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a Back event with no repeat count is consumed here and sent to onBackPressed;
		// held-key repeats and other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	};

	@SuppressWarnings("unused")
	public void onButtonRegister(View view) {
		// The trimmed email is saved before the task starts, and every press repeats both the save
		// and the registration.
		AccountInfo acctInfo = AccountManager.getAccountInfo();
		acctInfo.setEmail(emailView.getText().toString().trim());
		AccountManager.saveNewData(acctInfo);

		new RegistrationTask().execute();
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

	/**
	 * Id of the managed progress dialog. showDialog creates it once through onCreateDialog, and
	 * onPrepareDialog sets its text and flags before every show.
	 */
	protected static final int INDETERMINATE_DIALOG_KEY = 0;
	private ProgressDialog progressDialog;

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;

		switch (id) {

		case INDETERMINATE_DIALOG_KEY:

			dialog = progressDialog = new ProgressDialog(this);

			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		// Sets the please-wait text and an indeterminate spinner, and lets Back dismiss the
		// dialog; dismissing it does not stop the running task.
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
		dismissDialog(INDETERMINATE_DIALOG_KEY);
	}

	/**
	 * Registers the device in the background and tells the user the outcome.
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, RegistrationResponse> {
		private final Logger logger = Logger.getLogger(RegistrationTask.class);

		@Override
		protected void onPreExecute() {
			showIndeterminateProgress();
		}

		@Override
		protected RegistrationResponse doInBackground(Void... params) {

			logger.d("**** doInBackground() STARTING");

			// Any Throwable from registerDevice is logged and becomes a null result, which
			// onPostExecute treats as a failure with no description.
			RegistrationResponse response = null;
			try {
				response = AccountManager.registerDevice();
			} catch (Throwable t) {
				logger.e(t);
			}

			logger.d("**** doInBackground() ENDING");

			return response;
		}

		@Override
		protected void onPostExecute(RegistrationResponse response) {
			// The user left the screen while the registration ran: its managed dialog is gone with it.
			if (isFinishing()) return;

			// Dismissed before either branch, so neither the alert nor the switch to MainActivity
			// leaves the spinner up.
			cancelDialog();

			// Success needs a non-null response whose code equals SUCCESS_CODE (0). A code of 1 or
			// any other value, or a null response, goes to the alert.
			if (response != null && response.getCode() == ResponseStatusCode.SUCCESS_CODE) {

				gotoMainActivityAndFinish();

			} else {

				// Tell the user that the registration failed; the user may try again.
				String message = getString(R.string.content_registration_failed);
				// For example, a description of "invalid email" is appended to the resource text
				// after a blank line; a null response or null description leaves the resource text
				// alone.
				if (response != null && response.getDescription() != null) {
					message += "\n\n" + response.getDescription();
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

				builder.setTitle(R.string.title_registration_failed);
				builder.setMessage(message);
				// With a null listener the button just closes the alert, leaving the user on this
				// screen to try again.
				builder.setPositiveButton(R.string.label_ok, null);

				final AlertDialog prompt = builder.create();
				prompt.show();
			}
		}

		private void gotoMainActivityAndFinish() {
			final Intent intent = new Intent(activityContext,
					MainActivity.class);
			// CLEAR_TASK together with NEW_TASK drops the activities of the current task, so Back
			// from MainActivity does not lead back to registration.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activityContext.startActivity(intent);

			finish();
		}
	}
}
