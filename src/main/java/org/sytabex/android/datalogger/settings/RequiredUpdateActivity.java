/*
 * Activity whose onCreate only calls the base class and sets no layout.
 */
package org.sytabex.android.datalogger.settings;

import android.app.Activity;
import android.os.Bundle;

public final class RequiredUpdateActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
}
