/*
 * Launches the splash with its default intent, takes the first activity it starts, and brings that
 * activity up with the same intent. It then draws the window's decor view into a bitmap and saves
 * it as a PNG. The fixed screen qualifiers and native graphics mode control the size and rendering
 * of the picture.
 */
package jp.co.renvelor.papylessapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): MainSplashActivity launched through Robolectric, brought to its first
 * screen; prints which screen opened and writes its picture to target/first-screen.png.
 * Not part of the test suite (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        // This is the intent that startFirstScreen issued, since the default launcher intent
        // matches none of the early branches.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is resolved from the intent's component name, so the same code works whichever
        // first screen the settings choose.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        // Work the screen posted to the main looper runs before drawing, so the picture shows the
        // loaded state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + type.getSimpleName() + " (picture: target/first-screen.png)");
    }
}
