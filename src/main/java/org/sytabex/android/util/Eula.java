/*
 * Shows a license dialog until it is accepted, and a disclaimer dialog on demand. showEula checks
 * a private preference flag and builds an alert. Its accept button sets that flag, while its
 * refuse button or a cancel finishes the calling activity, and then the choice is reported to an
 * optional listener. The license text comes from a plain string resource, or from the named asset
 * file when that string starts with the asset URL prefix; the disclaimer always reads a raw
 * resource. Both readers return the text line by line with newline endings, or empty text on a
 * read failure.
 */
package org.sytabex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zaltador.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.sytabex.common.util.StreamUtil;

/**
 * Class for displaying eula or terms of service dialogs.
 */
public class Eula {
	protected final static String LOGTAG = Eula.class.getSimpleName();

	protected final static boolean DEBUG = true;
	
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String PREFERENCES_EULA = "eula";

    private static final String ANDROID_ASSET_PREFIX = "file:///android_asset/";
    
    /**
     * A missing preference defaults to false, so a fresh install or cleared app data shows the
     * dialog again.
     */
    public static boolean isEulaAccepted(Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,
                Activity.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
    }

    /**
     * The eula has to have the following properties in the strings.xml file:
     * - title - the title for eula dialog
     * - message - the message to display in the body of the dialog
     * - accept - text for 'accept' button
     * - refuse - text for 'refuse' button
     */
    public static void showEula (final Activity activity,
            int eula_title_resid,
            int eula_text_resid,
            int eula_accept_resid,
            int eula_refuse_resid,
            final EulaDispositionListener listener) {

        // Once the license is accepted this does nothing and the listener is never called, so
        // callers cannot rely on onAccepted to continue startup.
        if (!isEulaAccepted(activity)) {
            final SharedPreferences preferences = activity.getSharedPreferences(
                    PREFERENCES_EULA,
                    Activity.MODE_PRIVATE);
            // A back press or other cancellation goes through the cancel listener to the same
            // refusal path as the refuse button.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
            .setTitle(eula_title_resid)
            .setCancelable(true)
            .setPositiveButton(eula_accept_resid,
                
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the listener runs, so isEulaAccepted already
                        // returns true inside onAccepted.
                        accept(preferences);
                        if (listener != null) listener.onAccepted();
                    }
                })
            .setNegativeButton(
                eula_refuse_resid,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refuse(activity);
                        if (listener != null) listener.onDeclined();
                    }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        refuse(activity);
                        if (listener != null) listener.onDeclined();                        
                    }
                });
            
            String eulaMessage = activity.getString(eula_text_resid);
            if (eulaMessage.startsWith(ANDROID_ASSET_PREFIX)) {
            	alertDialogBuilder.setMessage(readFile(activity, eulaMessage.substring(ANDROID_ASSET_PREFIX.length())));    	
            }    	
            else {
            	alertDialogBuilder.setMessage(eula_text_resid);
            }
        	
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Callback interface notifying to the user of their choice for EULA disposition.
     *
     */
    public interface EulaDispositionListener {
    	void onAccepted();
    	void onDeclined();
    }
    
    private static void accept(SharedPreferences preferences) {
        // commit writes synchronously, and its boolean result is ignored.
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }

    private static void refuse(Activity activity) {
        // Refusing ends only the given activity; the flag stays false, so the dialog appears again
        // next time.
        activity.finish();
    }

    public static void showDisclaimer (final Activity activity,
            int disclaimer_title_resid,
            int disclaimer_text_resid,
            int disclaimer_accept_resid)     {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setMessage(readFile(activity, disclaimer_text_resid))
            .setCancelable(true)
            .setTitle(disclaimer_title_resid)
            .setPositiveButton(disclaimer_accept_resid, null);
        builder.create().show();
    }

    /**
     * Reads a raw resource by id; the reader is closed in finally whether reading succeeds or
     * fails.
     */
    private static CharSequence readFile(Activity activity, int id) {

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(id)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            // Each line gets a trailing newline, so the text always ends with one even when the
            // file does not.
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
        	StreamUtil.close(in);
        }
    }
    
    /**
     * Works the same way as the raw-resource reader but opens a path relative to the assets
     * folder.
     */
    private static CharSequence readFile(Activity activity, String asset) {

        if (DEBUG) Log.d(LOGTAG, "path=" + asset);
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                activity.getResources().getAssets().open(asset)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
        	StreamUtil.close(in);
        }
    }
}
