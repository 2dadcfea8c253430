/*
 * Runs one JUnit test under Robolectric from a plain main method. main stores the output path in a
 * system property, and the test reads it back, because JUnitCore builds the test instance itself
 * and the property is the only channel between them. The test opens the package's launch activity
 * fully set up, draws its decor view into a bitmap and writes it as a PNG to that path. The
 * process exit code tells a calling script whether the test passed.
 */
package com.prilavex.batterymeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under its host, Robolectric (not a test; `mvn -B test-compile exec:exec@start`
 * runs it): opens the manifest's launcher activity under the manifest's Application, as a phone's
 * launcher would, and saves a picture of the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // args[0] must be given, or an ArrayIndexOutOfBoundsException ends the run before any test
        // starts; a relative path is resolved against the launching process's working directory.
        System.setProperty("launcher.picture", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed and 1 otherwise; failure traces have already
        // gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names its activity only as a class name string, so it is loaded by
        // reflection; the unchecked cast holds only if that class extends Activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the decor view has been
        // laid out and has a real width and height for the bitmap.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("launcher.picture"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + app.getClass().getSimpleName() + " / " + launcher.getSimpleName() + ", screen saved to " + file);
    }
}
