/*
 * Shows the help text as HTML in a TextView. The text is the content_help string resource, or,
 * when that string starts with ConfigManager.ANDROID_ASSET_PREFIX, the asset file whose path
 * follows the prefix.
 */
package org.sytabex.android.datalogger;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.sytabex.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity for displaying the help content.
 */
public final class HelpActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		TextView contentView = (TextView)findViewById(R.id.help_textview);
		contentView.setText(Html.fromHtml(readContent()));
	}

	private String readContent()
	{
		String content = getString(R.string.content_help);

		if (content.startsWith(ConfigManager.ANDROID_ASSET_PREFIX)) {
			try {
				// For example, the prefix followed by help.html opens the asset help.html and
				// reads it whole as UTF-8.
				String path = content.substring(ConfigManager.ANDROID_ASSET_PREFIX.length());
				InputStream is = getAssets().open(path);
				content = new String(StreamUtil.readFully(is), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return content;
	}

}
