/*
 * Shows an about screen with two parts: a version line, made from a label resource plus the app
 * version name, and an HTML body. The body comes from a string resource or, when that string is an
 * asset URL, from the named asset file.
 */
package org.sytabex.android.datalogger.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.sytabex.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.R;

/**
 * Activity for displaying the app's version and about content.
 */
public final class AboutActivity extends Activity
{	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		// Views are looked up only after setContentView, because findViewById searches the layout
		// that call installed.
		TextView versionView = (TextView)findViewById(R.id.version_textview);
		versionView.setText(formatVersion());
		
		TextView contentView = (TextView)findViewById(R.id.content_textview);
		contentView.setText(Html.fromHtml(readContent()));
	}

	private String formatVersion()
	{
		StringBuilder sb = new StringBuilder(getString(R.string.label_version));
		sb.append(" ");
		sb.append(AppManager.getAppVersionName());
		return sb.toString();
	}
	
	private String readContent()
	{
		String content = getString(R.string.content_about);
		
		if (content.startsWith("file:///android_asset/")) {
			try {
				String path = content.substring("file:///android_asset/".length());
				InputStream is = getAssets().open(path);
				byte[] bytes = StreamUtil.readFully(is);
				content = new String(bytes);
			} catch (IOException e) {
				content = "http://www.datalogger.example";
				e.printStackTrace();
			}
		}
		
		return content;
	}

}
