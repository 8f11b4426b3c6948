/*
 * Checks the account screen end to end against the running forum server. It covers which rows the
 * account and forum cards show for guests and members and for each forum flag, and that the rows
 * start the right screens with the right extras and request codes. It also covers the sign-in and
 * sign-up forms reporting back to MainActivity, sign out with its prompt, search, and the theme's
 * colours. Each test launches a fresh MainActivity and steers state through appContext, module and
 * the stored credentials.
 */
package com.wellaren.forum.account;

import static com.wellaren.Start.card;
import static com.wellaren.Start.loaded;
import static com.wellaren.Start.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.figure.skating.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ForumAccountFragmentTest extends ForumScreens {

    /**
     * The account card for the stored test credentials with messages and conversations on: the
     * header shows the user name, followed by four rows.
     */
    private static final List<String> ALICE = asList("alice", "Messages", "Conversations", "Profile", "Sign out");

    private MainActivity launch() throws InterruptedException {
        // MainActivity is built directly rather than through the launcher intent, and the wait
        // covers the first load, including a sign in with any stored credentials.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> loaded(main, R.id.card_forum));
        return main;
    }

    private void storeCredentials(String userName, String password) {
        // These go to the persistent credential store, not the forum store, so they count for a
        // launch or refresh that comes after this call.
        appContext.credentialStore.setUserName(module, userName);
        appContext.credentialStore.setPassword(module, password);
    }

    private static ForumAccountFragment fragment(MainActivity main) {
        return (ForumAccountFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the account row, which must start that screen for the main screen's result. */
    private static Activity openForm(MainActivity main, String row, int requestCode, Class<? extends Activity> screen) {
        tap(main, R.id.card_account, row);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Building the form from the very intent that was started lets it read its module id from
        // whatever the account screen sent.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Fills in the form and sends it; waits until the screen finishes or shows a message. */
    private static void send(Activity form, String userName, String password) throws InterruptedException {
        // The form's content is the LinearLayout that ForumSignInActivity sets, with user name,
        // password and button as children 0, 1 and 2.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) fields.getChildAt(0)).setText(userName);
        ((TextView) fields.getChildAt(1)).setText(password);
        // Counting toasts first means the wait below ends only on a toast shown by this send, not
        // on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        fields.getChildAt(2).performClick();
        // finish() on success makes isFinishing true; a refusal shows a toast and leaves the form
        // running.
        waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void loadsTheForumAndSignsInWithTheStoredCredentials() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = launch();
        assertEquals(ALICE, card(main, R.id.card_account));
        assertEquals(asList("Forum", "People", "Statistics"), card(main, R.id.card_forum));
        SimpleDraweeView avatar = main.findViewById(R.id.card_header_ico);
        waitFor(() -> avatar.getHierarchy().hasImage());
    }

    @Test
    public void accountAndForumRowsFollowTheSessionAndTheForumFlags() throws Exception {
        MainActivity main = launch();
        // With no stored credentials the header reads Account, and both Sign in and Sign up are
        // offered.
        assertEquals(asList("Account", "Sign in", "Sign up"), card(main, R.id.card_account));
        TextView title = main.findViewById(R.id.card_header_title);
        // With the theme as the settings give it, not "DARK", the light title colour is expected.
        assertEquals(main.getResources().getColor(R.color.theme_light_title), title.getCurrentTextColor());

        // The flags are edited on the loaded forumInfo itself;
        // refreshReloadsTheCardsButNotWhileLoading shows that a refresh keeps that same object, so
        // these edits are not overwritten.
        module.forumInfo.signUpEnabled = "0";
        module.forumInfo.peopleEnabled = "0";
        refresh(main, R.id.card_forum);
        assertEquals(asList("Account", "Sign in"), card(main, R.id.card_account));
        assertEquals(asList("Forum", "Statistics"), card(main, R.id.card_forum));

        // Signed in, People shows whatever its flag; Messages and Conversations follow theirs.
        appContext.forumStore.setCredentials("alice", "wonderland");
        module.forumInfo.messages = "0";
        module.forumInfo.conversations = "0";
        // Credentials set on the forum store, not the credential store, are enough for this
        // refresh to sign in, as the next assertion shows.
        refresh(main, R.id.card_forum);
        assertEquals(asList("alice", "Profile", "Sign out"), card(main, R.id.card_account));
        assertEquals(asList("Forum", "People", "Statistics"), card(main, R.id.card_forum));

        module.forumInfo.memberListHidden = "1";
        refresh(main, R.id.card_forum);
        assertEquals(asList("Forum", "Statistics"), card(main, R.id.card_forum));
    }

    @Test
    public void signInRowSignsIn() throws Exception {
        MainActivity main = launch();
        // Sign in must be started with request code 3, one of the two codes on which
        // MainActivity.onActivityResult refreshes.
        Activity form = openForm(main, "Sign in", 3, ForumSignInActivity.class);

        send(form, "alice", "skates");
        // The toast carries the server's refusal, passed up from ForumStore.checked through the
        // task's exception message.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(appContext.credentialStore.getUserName(module));

        send(form, "alice", "wonderland");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("wonderland", appContext.credentialStore.getPassword(module));
        // receiveResult hands the result to MainActivity.onActivityResult with the request code
        // matched from the started intent, which triggers refreshNavigation.
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> loaded(main, R.id.card_forum));
        assertEquals(ALICE, card(main, R.id.card_account));
    }

    @Test
    public void signUpRowRegistersAndSignsIn() throws Exception {
        MainActivity main = launch();
        // Sign up uses request code 7, the other code on which MainActivity refreshes.
        Activity form = openForm(main, "Sign up", 7, ForumSignUpActivity.class);
        send(form, "dave", "quad");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> loaded(main, R.id.card_forum));
        assertEquals("dave", card(main, R.id.card_account).get(0));
        assertEquals("4", module.user.userId);
    }

    @Test
    public void signOutAsksThenSignsOut() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = launch();
        tap(main, R.id.card_account, "Sign out");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out of the forum?", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !prompt.isShowing());
        assertTrue(module.isSignedIn());

        tap(main, R.id.card_account, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the wait covers the reload that shows the guest account card.
        waitFor(() -> loaded(main, R.id.card_forum));
        assertNull(appContext.credentialStore.getUserName(module));
        assertEquals(asList("Account", "Sign in", "Sign up"), card(main, R.id.card_account));
        // The server took the member off the session, which goes on as a guest's.
        assertEquals(Long.valueOf(1), appContext.forumStore.getStatistics(module.id).data.guestOnline);
    }

    @Test
    public void accountRowsOpenTheirScreens() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = launch();
        // The Messages and Conversations rows are there because the stored member's forum has both
        // flags on, as ALICE lists.
        tap(main, R.id.card_account, "Messages");
        assertStarted(ForumMessageActivity.class);
        tap(main, R.id.card_account, "Conversations");
        assertStarted(ForumConversationActivity.class);
        tap(main, R.id.card_account, "Profile");
        Intent profile = assertStarted(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // ARG_USER_ID is the server's user id as a string, taken from the sign-in reply.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        Activity screen = Robolectric.buildActivity(ForumProfileActivity.class, profile).setup().get();
        // ForumProfileActivity is a ForumScreenActivity, whose content is one TextView listing the
        // extras as "key: value" lines.
        TextView shown = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().contains("ARG_USER_NAME: alice"));
    }

    @Test
    public void forumRowsOpenPeopleAndStatistics() throws Exception {
        MainActivity main = launch();
        tap(main, R.id.card_forum, "People");
        assertStarted(ForumPeopleActivity.class);
        tap(main, R.id.card_forum, "Statistics");
        assertStarted(ForumStatisticsActivity.class);
    }

    @Test
    public void refreshReloadsTheCardsButNotWhileLoading() throws Exception {
        MainActivity main = launch();
        ForumModule.ForumInfo info = module.forumInfo;
        // The credentials are stored after launch, so ALICE appearing shows that the refresh
        // signed in with them.
        storeCredentials("alice", "wonderland");
        refreshTwice(main);
        waitFor(() -> card(main, R.id.card_account).equals(ALICE));
        // assertSame shows that the refresh signed in without replacing the ForumInfo object
        // loaded at launch.
        assertSame(info, module.forumInfo);
    }

    @Test
    public void searchOpensTheSearchScreen() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = launch();
        MenuItem search = fragment(main).searchItem;
        // A member sees search even though guests, as the next test shows, do not see it by
        // default.
        assertTrue(search.isVisible());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("triple axel", true);
        // Submitting the query (second argument true) starts the search screen with the text in
        // ARG_SEARCH_QUERY.
        Intent intent = assertStarted(ForumSearchActivity.class);
        assertEquals("triple axel", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void guestsGetSearchOnlyWhereAllowedWithIconsForTheBar() throws Exception {
        MainActivity main = launch();
        assertFalse(fragment(main).searchItem.isVisible());
        module.forumInfo.guestSearch = "1";
        // #EEEEEE is light: with ColorUtils.getContrastColor's weights its brightness is (299 +
        // 587 + 114) * 238 / 1000 = 238, which is at least 128, and the black icon is expected.
        appContext.themeManager.theme.ActionBarBgColor = "#EEEEEE";
        refresh(main, R.id.card_forum);
        assertTrue(fragment(main).searchItem.isVisible());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(fragment(main).searchItem.getIcon()).getCreatedFromResId());
    }

    @Test
    public void darkThemePicksTheDarkLayouts() throws Exception {
        // The theme is changed before launch so that the first inflation already uses the dark
        // layouts; Robolectric gives each test a fresh application, so the change does not carry
        // over.
        appContext.themeManager.theme.PrimaryBgColor = "DARK";
        MainActivity main = launch();
        int darkTitle = main.getResources().getColor(R.color.theme_dark_title);
        assertEquals(darkTitle, ((TextView) main.findViewById(R.id.card_header_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());

        // The statistics screen is started with an explicit module id because its fragment takes
        // the intent's extras as arguments.
        Intent intent = new Intent(appContext, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", module.id);
        Activity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        waitFor(() -> loaded(statistics, R.id.card_statistics_stats));
        assertEquals(darkTitle, ((TextView) statistics.findViewById(R.id.card_header_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) statistics.findViewById(R.id.row_label)).getCurrentTextColor());
    }
}
