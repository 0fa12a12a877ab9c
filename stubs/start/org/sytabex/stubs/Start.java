package org.sytabex.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (the README's start command): with the station
 * network's stand-in server up, it creates the manifest's Application, launches the manifest's
 * launcher activity, prints what the first screen shows and saves a screenshot to
 * target/start-screen.png. It does the host's part only and taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

    @Test
    public void start() throws Exception {
        StationNetServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");

        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("Dialog title: " + shadow.getTitle());
            System.out.println("Dialog text: " + shadow.getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                final Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("Dialog button: " + button.getText());
                }
            }
            final View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        } else {
            printTexts(screen);
        }
        final File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(final View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
