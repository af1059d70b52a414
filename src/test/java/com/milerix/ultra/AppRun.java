/*
 * Runs the whole app in Robolectric against a local panel server on port 443 and reports where it
 * ends up. The loop keeps idling the main looper. When the current activity finishes, it builds
 * the activity named by the next started Intent. Otherwise it watches that activity's visible
 * texts until they stay unchanged for 5 s, with an overall limit of 60 s. The final screen's texts
 * are printed and its window, plus any showing dialog, is drawn into a PNG.
 */
package com.milerix.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.PanelServer;

/**
 * The program's run (build/run.sh, not part of `mvn test`): starts the stand-ins, launches
 * MainActivity, follows the activities it starts until one settles, prints that screen's activity
 * and visible texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectoryFsyncShadow.class, qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A device knows when the app was installed; Robolectric's package says 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // The panel data file comes from the panel.data system property, with a path under
        // target/run as default; the server is stopped in the finally block.
        PanelServer panel = PanelServer.start(new File(System.getProperty("panel.data", "target/run/panel-data.json")),
                new File("target/panel-standin.p12"), 443);
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            String note = "";
            // end caps the run at 60 s; quietSince marks when the screen last changed or was
            // replaced.
            long end = System.currentTimeMillis() + 60000, quietSince = System.currentTimeMillis();
            String last = "";
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // A finishing activity is followed to the next one it started; with no Intent, or
                // a class that cannot be loaded, the loop stops and records why in note.
                if (screen.isFinishing()) {
                    Intent next = shadowOf(screen).getNextStartedActivity();
                    Class<? extends Activity> type = next == null ? null : activityClass(next);
                    if (type == null) {
                        note = next == null ? " (finished)" : " (finished; it started "
                                + next.getComponent().getClassName() + ", which is not in this build yet)";
                        break;
                    }
                    // The new activity restarts the quiet timer so it gets its own 5 s to settle.
                    screen = Robolectric.buildActivity(type, next).setup().get();
                    quietSince = System.currentTimeMillis();
                    continue;
                }
                // The snapshot is the class name joined with the list of texts, so either a new
                // screen or any changed text restarts the timer.
                String now = screen.getClass().getName() + texts(screen);
                if (!now.equals(last)) {
                    last = now;
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > 5000) {
                    break;
                }
                // The short sleep lets background threads post work before the next idle.
                Thread.sleep(50);
            }
            System.out.println("Screen: " + screen.getClass().getName() + note);
            for (String text : texts(screen)) System.out.println("  " + text);
            File png = new File("target/screen.png");
            save(screen, png);
            System.out.println("Saved " + png.getPath());
        } finally {
            panel.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Collects texts from the activity's window, then from the latest dialog if it is still
     * showing.
     */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks the tree depth-first, skipping views that are not shown together with their children,
     * and keeps only non-empty TextView texts.
     */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1x1, since createBitmap rejects a zero size,
        // for example for a window that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: for a 960x540 root and a 600x300 box the canvas
            // shifts by 180, 120 before the box is drawn.
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // Creates the target directory if it is missing, so the FileOutputStream can open the
        // file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
