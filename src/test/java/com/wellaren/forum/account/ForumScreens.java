/*
 * Base for the Robolectric screen tests in this package. Before each test it starts a ForumServer
 * on a free loopback port and takes the ForumModule held by the application's forumStore. It then
 * points that module's url at the server, so the app's forum calls go there; after each test the
 * server is stopped. Subclasses open screens only after this setup, then drive them with the
 * helpers below.
 */
package com.wellaren.forum.account;

import static com.wellaren.Start.loaded;
import static com.wellaren.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.figure.skating.news.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.InetAddress;

/** The app under Robolectric, with its module pointed at a forum server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ForumScreens {

    protected ForumServer forum;
    protected ApplicationContext appContext;
    protected ForumModule module;

    @Before
    public void startForum() throws IOException {
        // Port 0 lets the system pick a free port, so runs never clash over one; the port actually
        // bound is read back through forum.port() below.
        forum = new ForumServer(0);
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the object the store itself holds, so setting its url redirects the app; a test
        // that swaps forumStore must build the new store on this same module to keep that.
        module = appContext.forumStore.module;
        module.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + forum.port() + "/";
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    protected static void tap(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        // Starts at 1 because CardViewNative adds the header as child 0 and the rows after it.
        // Every row needs a TextView with id row_label, and the label must match exactly, without
        // the value ("Posts", not "Posts 3"). All matching rows are clicked, and no match does
        // nothing.
        for (int n = 1; n < card.getChildCount(); n++) {
            if (((TextView) card.getChildAt(n).findViewById(R.id.row_label)).getText().toString().equals(label)) {
                card.getChildAt(n).performClick();
            }
        }
    }

    /** The next screen started from the application: that class, for this module. */
    protected Intent assertStarted(Class<?> screen) {
        // Takes the next entry from the application's queue of started activities, so each call
        // consumes one; with none queued the intent is null and the next line throws.
        Intent intent = shadowOf(appContext).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A missing extra reads as 0.
        assertEquals(module.id, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    /** Refresh starts a load; a second refresh while it runs starts none. */
    protected static void refreshTwice(Activity activity) {
        View progress = activity.findViewById(R.id.progress);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A visible bar shows the first click started a load.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Hiding the bar by hand lets the second click prove itself: only a new load would show it
        // again. This holds only while the first load is still running, and that load is left
        // running for the caller to wait on.
        progress.setVisibility(View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.GONE, progress.getVisibility());
    }

    protected static void refresh(Activity activity, int cardId) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // cardId names the view the caller expects the load to end on, such as R.id.empty for an
        // empty result.
        waitFor(() -> loaded(activity, cardId));
    }
}
