/*
 * Starts the launcher activity past its first run, lets queued main-thread work finish and checks
 * the activity did not finish itself. It then walks the window's view tree printing every visible
 * non-empty text and renders the same tree into a PNG. The PNG goes to the directory named by the
 * screenshot.dir system property, or to target/screenshots when that property is unset.
 */
package f.industries.fakemessages;

import android.content.Context;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: opens the launcher activity, prints the texts it shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void launcherOpensHome() throws Exception {
        // not the first run: the intro is covered by its own test
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putBoolean("1start2", false).commit();
        // setup() takes the activity through create, start and resume and makes it visible.
        // Closing the controller at the end of the try block tears the activity down again.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Runs the tasks posted to the main looper during startup, so the texts and the
            // drawing reflect the settled screen rather than the first frame.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(c.get().isFinishing());
            View root = c.get().getWindow().getDecorView();
            printTexts(root);
            // The size comes from the laid-out decor view. The qualifiers give a 360x640 dp screen
            // at xhdpi, which is 2 px per dp, so that is 720x1280 px; a zero width or height would
            // make createBitmap throw.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void printTexts(View v) {
        // The check covers only the view itself, and the return skips its whole subtree, so a
        // hidden container also hides the text of all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("[screen] " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
