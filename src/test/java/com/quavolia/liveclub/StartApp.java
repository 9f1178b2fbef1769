package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Android starts the launcher activity in Robolectric against the stand-ins, then each
 * screen the app opens in turn. Prints the screen it reached and writes target/screen.png. With -Dstart.id and
 * -Dstart.pw the device holds a stored login, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Hosted {
    /**
     * Prints each screen the app moves to, then saves a PNG of the last one.
     */
    @Test
    public void start() throws Exception {
        Activity w_screen = launch(System.getProperty("start.id"), System.getProperty("start.pw"));
        System.out.println("screen: " + w_screen.getClass().getSimpleName());
        // Ends once no new activity starts within the 250 polls of waitForNextScreen.
        for (Intent w_next; (w_next = waitForNextScreen()) != null; ) {
            // setup() runs create, start and resume, so any screen this one starts is caught in
            // the next round.
            w_screen = Robolectric.buildActivity(Class.forName(w_next.getComponent().getClassName()).asSubclass(Activity.class), w_next).setup().get();
            System.out.println("screen: " + w_screen.getClass().getSimpleName());
        }
        View w_root = w_screen.getWindow().getDecorView();
        // A decor view that was never laid out has zero size, which createBitmap rejects.
        Bitmap w_bitmap = Bitmap.createBitmap(w_root.getWidth(), w_root.getHeight(), Bitmap.Config.ARGB_8888);
        w_root.draw(new Canvas(w_bitmap));
        // The path is relative to the working directory, and a missing target folder makes this
        // throw.
        try (FileOutputStream w_out = new FileOutputStream("target/screen.png")) {
            w_bitmap.compress(Bitmap.CompressFormat.PNG, 100, w_out);
        }
        System.out.println("reached " + w_screen.getClass().getSimpleName() + ", picture in target/screen.png");
    }

    /**
     * Each round moves the main looper 100 ms ahead and sleeps 20 ms so background threads can
     * post. That gives 25 s of looper time over about 5 s of wall time, then null.
     */
    private static Intent waitForNextScreen() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Intent w_next = shadowOf(app()).getNextStartedActivity();
            if (w_next != null)
                return w_next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }
}
