/*
 * Tests the forum statistics screen against ForumServer: the card lists each figure as a label and
 * value row under a "Statistics" header, a tapped row toasts its full value, and refresh reloads
 * without starting a second load while one runs. A refused call shows the empty view and the
 * server's message. A store that returns fixed figures checks digit grouping, the cutting of long
 * values, the omission of missing figures and the empty view when none are left.
 */
package com.wellaren.forum.account;

import static com.wellaren.Start.card;
import static com.wellaren.Start.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.figure.skating.news.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumStatisticsData;
import com.wellaren.store.ForumStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForumStatisticsFragmentTest extends ForumScreens {

    /** The statistics screen once its first load has ended. */
    private Activity open() throws InterruptedException {
        // The module id extra tells the activity which module to load; it comes from the shared
        // module, so the url set in setup applies.
        Intent intent = new Intent(appContext, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", module.id);
        // setup() takes the activity through create, start and resume, which starts its first
        // load.
        Activity screen = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The progress bar going away marks the end of that load, whether it succeeded or failed.
        waitFor(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void showsTheForumsFiguresAndReloads() throws Exception {
        Activity screen = open();
        assertEquals(asList("Statistics", "Threads 2", "Posts 3", "Members 3", "Active members 2", "Online 1", "Guests online 1"),
                card(screen, R.id.card_statistics_stats));
        // Tapping the Posts row toasts its value alone.
        tap(screen, R.id.card_statistics_stats, "Posts");
        assertEquals("3", ShadowToast.getTextOfLatestToast());

        // A second guest comes online.
        appContext.forumStore.initSession(module.id);
        // refreshTwice returns with the new load still running, so the card is polled until the
        // new guest count shows.
        refreshTwice(screen);
        waitFor(() -> card(screen, R.id.card_statistics_stats).contains("Guests online 2"));
    }

    @Test
    public void failureShowsTheEmptyViewAndTheServersMessage() throws Exception {
        // ForumServer hands out random UUIDs as session ids, so "closed" is never open and the
        // call is refused with "Unknown session".
        module.session = "closed";
        Activity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("Unknown session", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsShowTheFiguresGivenGroupedAndCut() throws Exception {
        ForumStatisticsData figures = new ForumStatisticsData();
        figures.totalThreads = 1234567L;
        // Grouped, Long.MAX_VALUE is "9,223,372,036,854,775,807", 25 characters, so it is cut; the
        // negative value below is exactly 20 characters when grouped and stays whole.
        figures.totalMembers = Long.MAX_VALUE;
        figures.activeMembers = -100000000000000L;
        // This store answers with the figures object itself and never calls the server; it is
        // built on the same module and set before open(), so the new screen uses it.
        appContext.forumStore = new ForumStore(module) {
            @Override
            public ServiceResult<ForumStatisticsData> getStatistics(long moduleId) {
                ServiceResult<ForumStatisticsData> result = new ServiceResult<>();
                result.success = true;
                result.data = figures;
                return result;
            }
        };
        Activity screen = open();
        // Figures left out get no row; over 20 characters a value is cut to 19 and "...", 20 stay.
        assertEquals(asList("Statistics", "Threads 1,234,567", "Members 9,223,372,036,854,7...", "Active members -100,000,000,000,000"),
                card(screen, R.id.card_statistics_stats));
        tap(screen, R.id.card_statistics_stats, "Members");
        // The toast carries the value before cutting.
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());

        // With no figures at all the empty view shows.
        figures.totalThreads = figures.totalMembers = figures.activeMembers = null;
        // Clearing the fields reaches the screen because the overriding store returns this same
        // object on every call; with no figures left, the load ends on the empty view.
        refresh(screen, R.id.empty);
        assertEquals(View.GONE, screen.findViewById(R.id.card_statistics_stats).getVisibility());
    }
}
