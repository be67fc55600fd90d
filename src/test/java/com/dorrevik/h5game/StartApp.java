/*
 * Starts the app the way a phone's launcher would and records the result. start asks the package
 * manager for the launch intent instead of naming an activity, builds and resumes that activity,
 * and runs the main looper forward. It can also switch to the Myself tab. printTexts then walks
 * the decor view tree depth-first and prints every visible, non-empty text. savePng lays the same
 * tree out at the display size and draws it into a PNG. The output file name follows the
 * screen.tab system property.
 */
package com.dorrevik.h5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app as a phone's launcher would (README "Start"). Starts the activity that the
 * manifest's MAIN/LAUNCHER intent names, waits past the splash, prints the texts on screen and writes
 * target/screen-main.png. With -Dscreen.tab=myself it also opens the Myself tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails here with a ClassCastException if the manifest's launcher class is not
        // an Activity, before anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are attached before the clock moves.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advances the paused main looper clock by 3.5 seconds, running every message that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        if ("myself".equals(System.getProperty("screen.tab"))) {
            activity.findViewById(R.id.main_index_myself).performClick();
            // idle() runs only the tasks already due, so the tab switch settles without moving the
            // clock any further.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName() + "; on screen:");
        printTexts(root);
        // Without the property the name falls back to "main", giving target/screen-main.png; with
        // "myself" it becomes screen-myself.png. The relative path is resolved against the working
        // directory.
        File png = new File("target/screen-" + System.getProperty("screen.tab", "main") + ".png");
        savePng(root, png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone ends the walk for its whole subtree, so the texts of
        // its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so their labels and contents print as
        // well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the texts appear in the order they sit in
            // the view tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void savePng(View root, File file) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the tree at exactly the screen size, so the picture is full-screen
        // whether or not a layout pass has run yet.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory on the first run; if it already exists, mkdirs returns
        // false and nothing changes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
