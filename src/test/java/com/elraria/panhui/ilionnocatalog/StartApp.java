/*
 * Runs the app once, outside the test suite, and reports what its first screen shows. main hands
 * the class to JUnitCore, so the Robolectric runner, native graphics and the 600x960 qualifiers
 * apply to the single test. The test optionally copies a catalog database into the app's database
 * path, then builds and idles MainActivity. It lays the window out at the qualifier size, draws it
 * into a bitmap and saves it as a PNG. Finally it prints every visible non-empty text, depth
 * first, and the message of a dialog if one is showing.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (README): MainActivity from the real manifest and resources,
 * on the catalog given by -Dcatalog.db and the sync data given by -Dtelteria.data; then writes a
 * PNG of the screen (-Dscreenshot) and prints the texts on it. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
public class StartApp {

    public static void main(String[] args) {
        // The exit code is 0 only when the run succeeded, so a calling script can test it.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String catalog = System.getProperty("catalog.db", "");
        // Without -Dcatalog.db nothing is copied, and the app starts on whatever database it has.
        if (!catalog.isEmpty()) {
            File db = RuntimeEnvironment.getApplication().getDatabasePath(DbHelper.DB_NAME);
            // The databases directory may not exist yet, and Files.copy fails when the target's
            // parent is missing.
            db.getParentFile().mkdirs();
            Files.copy(new File(catalog).toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The copy has to happen before setup, because setup runs the activity's creation, which
        // may open the database.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives the decor view a size, so draw has something to
        // paint. The numbers match the w600dp-h960dp qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 960);
        Bitmap screen = Bitmap.createBitmap(600, 960, Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels only because the class runs in GraphicsMode.NATIVE.
        root.draw(new Canvas(screen));
        String png = System.getProperty("screenshot", "");
        // The default path is relative to the working directory. FileOutputStream throws if its
        // folder is absent.
        if (png.isEmpty()) png = "target/start.png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + new File(png).getAbsolutePath());
        printTexts(root);
        // This is null when the app never built an AlertDialog, and a dismissed dialog is skipped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
