/*
 * Lists the messages kept by LogMessageManager, one row per message, with LogMessage.toString
 * giving each row's time-stamped text.
 */
package org.sytabex.android.datalogger.logging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.logging.model.LogMessage;

/**
 * Activity listing the log messages kept by LogMessageManager.
 */
public final class LogMessageActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_logmessages);

		ListView listView = (ListView)findViewById(R.id.logmessages_listview);
		// getMessages returns a copy, so messages added after onCreate only show up when the
		// activity is created again.
		listView.setAdapter(new ArrayAdapter<LogMessage>(this,
				android.R.layout.simple_list_item_1, LogMessageManager.getMessages()));
	}
}
