/*
 * Runs the whole app once under Robolectric. It serves the forum at the port of the settings' url
 * and launches the activity the manifest marks as launcher. Once the account screen has loaded and
 * its avatar has an image, it prints the title and both cards and draws the window into a PNG. The
 * static helpers are shared with the fragment tests.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.figure.skating.news.R;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as Android: it starts the forum server stand-in at the settings'
 * address, launches the manifest's launcher, prints what the account screen shows and saves a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // getPort() reads the port of the settings' forum url, so the server listens where the app
        // will post.
        ForumServer forum = new ForumServer(new URL(app.forumStore.module.url).getPort());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start, resume and visible, so its views
            // are attached before the waiting starts.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            waitFor(() -> loaded(activity, R.id.card_forum));
            SimpleDraweeView avatar = activity.findViewById(R.id.card_header_ico);
            waitFor(() -> avatar.getHierarchy().hasImage());
            System.out.println(activity.getTitle());
            System.out.println(card(activity, R.id.card_account));
            System.out.println(card(activity, R.id.card_forum));
            View screen = activity.getWindow().getDecorView();
            // The qualifiers give 360 by 640 dp at xhdpi, a density of 2, so the window, and with
            // it the bitmap, is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopping in finally frees the port even when a wait times out.
            forum.stop();
        }
    }

    /** Runs the main thread as time passes until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten seconds are wall-clock time, while the main looper's own clock moves on 50 ms
        // each round regardless.
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep lets the executor's worker thread make progress; idleFor then runs
            // whatever the worker posted to the main looper, such as onPostExecute.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (!condition.getAsBoolean());
    }

    /** True once the card is shown and the progress bar has faded out. */
    public static boolean loaded(Activity activity, int cardId) {
        return activity.findViewById(cardId).getVisibility() == View.VISIBLE && activity.findViewById(R.id.progress).getVisibility() == View.GONE;
    }

    /** The card's title, then each row's label and value. */
    public static List<String> card(Activity activity, int cardId) {
        ViewGroup card = activity.findViewById(cardId);
        List<String> texts = new ArrayList<>();
        // Child 0 is taken as the header and every later child as a row with a label and a value.
        texts.add(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
        for (int n = 1; n < card.getChildCount(); n++) {
            View row = card.getChildAt(n);
            // trim drops the space left by an empty value: the label "Sign in" with the value ""
            // gives "Sign in".
            texts.add((((TextView) row.findViewById(R.id.row_label)).getText() + " " + ((TextView) row.findViewById(R.id.row_value)).getText()).trim());
        }
        return texts;
    }
}
