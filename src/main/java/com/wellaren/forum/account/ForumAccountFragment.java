/*
 * Shows two cards for one forum module: an account card with sign-in, profile and messaging rows,
 * and a forum card with people and statistics rows. onActivityCreated reads the module id from the
 * arguments, fetches the module's session from the forum store, hides both card views and starts
 * LoadCardsTask. That task loads missing forum info and signs in off the UI thread, then builds
 * fresh AccountCard and ForumCard objects whose rows depend on the session, swaps them in,
 * refreshes the options menu and fades out the progress bar. Row taps open activities keyed by
 * ARG_MODULE_ID, and sign-out clears stored credentials before SignOutTask runs the store's
 * sign-out. The fragment also acts as the listener for the search view it sets up in the options
 * menu.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.figure.skating.news.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is registered as the query-text and close listener of the search view in
 * onCreateOptionsMenu, so the three SearchView callbacks at the end of the class receive its
 * events.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Looked up in onActivityCreated and hidden there until the first load finishes;
     * LoadCardsTask.onPostExecute assumes it is already set.
     */
    private CardViewNative accountCard;
    /**
     * Looked up and hidden alongside accountCard; shown by LoadCardsTask once its card has been
     * built.
     */
    private CardViewNative forumCard;
    /**
     * Read from the ARG_MODULE_ID argument; it picks the session, and every activity launched from
     * here gets it as an extra under the same key.
     */
    protected long moduleId;
    /**
     * Set in onCreate, which runs before onCreateView, so the theme lookups in onCreateView and
     * the card layouts can rely on it.
     */
    protected ApplicationContext appContext;

    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after opening the
     * search screen.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    /**
     * The card builders and the menu read forumInfo and user from this object; loadAccount only
     * calls the store when those fields are null.
     */
    private ForumModule session;

    /**
     * Kept so the refresh menu item can tell whether a load is still in progress before starting
     * another one.
     */
    private LoadCardsTask loadTask;

    /**
     * Runs loadAccount off the UI thread, then rebuilds both cards from the session on the UI
     * thread.
     */
    private final class LoadCardsTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
            // getView() can be null at this point; the resulting exception is logged rather than
            // crashing, and the load still goes ahead.
            try {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The task can finish after the fragment has been detached, and getActivity() and
            // getString() need an attached fragment, so nothing is touched otherwise.
            if (isAdded()) {

                // A new card is built on every load so that its rows are read again from the
                // session's current sign-in state.
                AccountCard newAccountCard = new AccountCard(appContext);
                newAccountCard.w();

                // On the first load the card view has no card yet and takes it through setCard;
                // later loads pass the new card to a(...) on the same view.
                if (accountCard.getCard() == null) {
                    accountCard.setCard(newAccountCard);
                } else {
                    accountCard.a(newAccountCard);
                }
                // The boolean from doInBackground is not inspected, so both cards are shown even
                // after a failed load, with rows built from whatever the session holds.
                accountCard.setVisibility(View.VISIBLE);

                ForumCard newForumCard = new ForumCard(appContext);
                newForumCard.w();

                if (forumCard.getCard() == null) {
                    forumCard.setCard(newForumCard);
                } else {
                    forumCard.a(newForumCard);
                }
                forumCard.setVisibility(View.VISIBLE);
                // The search item follows the loaded forum info and user.
                getActivity().invalidateOptionsMenu();

                // Fade out the progress bar once the cards are shown
                try {
                    // The fade animation only changes how the bar looks; ProgressHideListener sets
                    // it to GONE when the fade ends, so the bar does not come back afterwards.
                    if (getView() != null) {
                        final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOut.setAnimationListener(new ProgressHideListener(progress));
                        progress.startAnimation(fadeOut);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

            }
        }

        @Override
        protected final Object doInBackground() {
            // Returns the Boolean from loadAccount: true when every needed call finished without
            // throwing, false otherwise.
            return loadAccount();
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only fetches what is missing. For example, if forumInfo and user are both set, it makes
         * no store calls and returns true. If user is null, it signs in, taking credentials from
         * credentialStore only when the forum store has none. Any exception from these calls is
         * logged and the result is false.
         */
        private Boolean loadAccount() {
            boolean success;
            try {

                if (session.forumInfo == null) {
                    appContext.forumStore.loadForumInfo(moduleId);
                }

                if (session.user == null) {
                    // Credentials already held by the forum store take priority; the saved
                    // per-session username and password are only copied in when the store has
                    // none.
                    if (!appContext.forumStore.hasCredentials()) {
                        String userName = appContext.credentialStore.getUserName(session);
                        String password = appContext.credentialStore.getPassword(session);
                        appContext.forumStore.setCredentials(userName, password);
                    }
                    // Sign-in is tried whenever the session has no user, even right after the
                    // forum info was loaded in the same pass.
                    appContext.forumStore.signIn(moduleId);
                }

                success = true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                success = false;
            }
            return success;
        }
    }

    /**
     * Animation callback that hides the given progress bar for good once its fade-out finishes;
     * the start and repeat callbacks do nothing.
     */
    final class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the bar no longer takes up layout space once the
            // cards are showing.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Carries out the store-side sign-out off the UI thread. The session user and saved
     * credentials have already been cleared on the UI thread before this task starts.
     */
    private final class SignOutTask extends BackgroundTask {

        private boolean success;

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                isAdded();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The store's userName and password are cleared only after signOut returns, so the
            // sign-out call still runs with them set.
            success = appContext.forumStore.signOut(moduleId);
            appContext.forumStore.userName = null;
            appContext.forumStore.password = null;
            return null;
        }

        @Override
        protected final void onCancelled() {
        }

        private SignOutTask() {
        }
    }

    /**
     * Forum card with at most two rows: People, which depends on the forum settings or sign-in,
     * and Statistics, which is always present.
     */
    public final class ForumCard extends a_2 {

        private List<c_2> items;

        public ForumCard(Context context) {
            super(context);
        }

        /**
         * Every item comes from c() as a ForumRowItem, so the cast holds. Each icon gets the same
         * tint, with alpha 200 out of 255, so it is slightly see-through.
         */
        public final View a(c_2 cardItem, View convertView) {
            TextView title = (TextView) convertView.findViewById(R.id.row_label);
            TextView desc = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ForumRowItem forumRowItem = (ForumRowItem) cardItem;
            title.setText(forumRowItem.label);
            desc.setText(forumRowItem.value);
            icon.setImageResource(forumRowItem.iconResId);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        protected final void b() {
            a(false);
        }

        /**
         * Builds a new list on each call. With forumInfo loaded, the member list not hidden and
         * peopleEnabled "0", a signed-out user sees only Statistics, while a signed-in user sees
         * People and then Statistics. When forumInfo is null, only Statistics is added.
         */
        protected final List<c_2> c() {
            items = new ArrayList<c_2>();

            // peopleEnabled is compared with the string "1", and a null value counts as disabled;
            // signing in is enough on its own, but only if the member list is not hidden.
            if (session.forumInfo != null && !session.isMemberListHidden()
                    && ((session.forumInfo.peopleEnabled != null && session.forumInfo.peopleEnabled.equals("1"))
                    || session.isSignedIn())) {
                ForumRowItem people = new ForumRowItem(this);
                people.label = getString(R.string.people);
                people.key = "PEOPLE";
                people.iconResId = R.drawable.ic_group_grey600_48dp;
                items.add(people);
            }

            ForumRowItem stat = new ForumRowItem(this);
            stat.label = getString(R.string.statistics);
            stat.key = "STATISTICS";
            stat.iconResId = R.drawable.ic_view_list_grey600_18dp;
            items.add(stat);

            return items;
        }

        /**
         * The header title is the forum string. avatarUrl is never set here, so ForumCardHeader.a
         * always takes its empty-URL branch and hides the avatar.
         */
        protected final i a() {
            ForumCardHeader header = new ForumCardHeader(v);
            header.A = getString(R.string.forum);
            return header;
        }

        /**
         * Row layout chosen by theme; only the exact value "DARK" selects the dark layout, and any
         * other value gives the light one.
         */
        public final int d() {
            return appContext.themeManager.theme.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header for the forum card that shows the title A and, when a URL is set, an avatar
         * image.
         */
        public final class ForumCardHeader extends i {

            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Each view lookup is null-checked, so a layout without the avatar or title simply
             * skips that part. With an empty URL the avatar is hidden; otherwise Fresco loads it,
             * reusing the previous controller and keeping animations paused. A parse or load-setup
             * error is logged and the title is still set.
             */
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            avatar.setVisibility(View.GONE);
                        } else {
                            try {
                                Uri uri = Uri.parse(avatarUrl);

                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                .setAutoPlayAnimations(false)
                                .setOldController(avatar.getController())
                                .build();
                                avatar.setController(controller);


                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }

                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(A);
                        // The title colour follows the same "DARK" check as the row layout, so the
                        // header text matches the chosen theme.
                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }



        /**
         * Forum card row; the key field, not the label, decides which screen a tap opens.
         */
        public final class ForumRowItem extends a_3 {
            public String label;
            public String value;
            public int iconResId;
            public String key;

            public ForumRowItem(b_2 cardView) {
                super(cardView);
                // The click handler is attached in the constructor, so every row built in c()
                // responds. It compares keys against the exact strings used in c(), and a key with
                // no matching branch does nothing.
                a(new d_2() {

                    @Override
                    public void a(c_2 item) {
                        ForumRowItem menu = (ForumRowItem) item;
                        if (menu.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menu.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }


                    }

                });
            }
        }
    }

    /**
     * Account card whose rows switch between sign-in options and account actions depending on
     * session.isSignedIn().
     */
    public final class AccountCard extends a_2 {
        private List<c_2> items;

        public AccountCard(Context context) {
            super(context);
        }

        /**
         * Same binding as ForumCard.a: label, value, icon and the shared translucent tint, with a
         * cast that holds because c() only adds AccountRowItem objects.
         */
        public final View a(c_2 cardItem, View convertView) {
            TextView title = (TextView) convertView.findViewById(R.id.row_label);
            TextView desc = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            AccountRowItem accountRowItem = (AccountRowItem) cardItem;
            title.setText(accountRowItem.label);
            desc.setText(accountRowItem.value);
            icon.setImageResource(accountRowItem.iconResId);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        protected final void b() {
            a(false);
        }

        /**
         * Row order follows the order of the checks. For example, signed out with signUpEnabled
         * "1" gives Sign in then Sign up. Signed in with messages supported but not conversations
         * gives Messages, Profile, Sign out.
         */
        protected final List<c_2> c() {
            items = new ArrayList<c_2>();
            if (!session.isSignedIn()) {
                AccountRowItem loginCard = new AccountRowItem(this);
                loginCard.label = getString(R.string.sign_in);
                loginCard.key = "SIGNIN";
                loginCard.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(loginCard);
            }
            // Sign-up needs loaded forum info with signUpEnabled exactly "1"; a null forumInfo or
            // flag hides the row.
            if (!session.isSignedIn() && session.forumInfo != null && session.forumInfo.signUpEnabled != null
                    && session.forumInfo.signUpEnabled.equals("1")) {
                AccountRowItem registerCard = new AccountRowItem(this);
                registerCard.label = getString(R.string.sign_up);
                registerCard.key = "SIGNUP";
                registerCard.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(registerCard);
            }

            // Messages and Conversations are separate capabilities of the session, so a signed-in
            // user can see one, both or neither.
            if (session.isSignedIn() && session.supportsMessages()) {
                AccountRowItem messageCard = new AccountRowItem(this);
                messageCard.label = getString(R.string.messages);
                messageCard.key = "MESSAGE";
                messageCard.iconResId = R.drawable.ic_message_grey600_18dp;
                items.add(messageCard);
            }

            if (session.isSignedIn() && session.supportsConversations()) {
                AccountRowItem conversationCard = new AccountRowItem(this);
                conversationCard.label = getString(R.string.conversations);
                conversationCard.key = "CONVERSATION";
                conversationCard.iconResId = R.drawable.ic_message_grey600_18dp;
                items.add(conversationCard);
            }

            if (session.isSignedIn()) {
                AccountRowItem profileCard = new AccountRowItem(this);
                profileCard.label = getString(R.string.profile);
                profileCard.key = "PROFILE";
                profileCard.iconResId = R.drawable.ic_account_circle_grey600_48dp;
                items.add(profileCard);
            }

            if (session.isSignedIn()) {
                AccountRowItem signoutCard = new AccountRowItem(this);
                signoutCard.label = getString(R.string.sign_out);
                signoutCard.key = "SIGNOUT";
                signoutCard.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(signoutCard);
            }


            return items;
        }

        /**
         * Picks the row layout the same way ForumCard.d does: "DARK" gives the dark layout,
         * anything else the light one.
         */
        public final int d() {
            return appContext.themeManager.theme.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Built on each load: a signed-in user with a non-empty name gets that name and the user's
         * avatar URL; otherwise the title is the generic account string and avatarUrl stays unset.
         */
        protected final i a() {
            AccountCardHeader header = new AccountCardHeader(v);
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
                header.A = session.user.userName;
                header.avatarUrl = session.user.avatarUrl;
            } else {
                header.A = getString(R.string.account);
            }
            return header;
        }

        /**
         * Header for the account card. Unlike ForumCardHeader, it shows a default avatar instead
         * of hiding the image when no URL is set.
         */
        public final class AccountCardHeader extends i {

            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * With no avatar URL, a bundled default avatar that matches the theme is loaded
             * through Fresco; otherwise the URL is loaded. Either path reuses the old controller,
             * and any exception is logged before the title is set.
             */
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {

                                if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(avatar.getController())
                                                    .build();
                                    avatar.setController(controller);
                                } else {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(avatar.getController())
                                                    .build();
                                    avatar.setController(controller);
                                }

                            } else {
                                // Uri.parse is inside the try, so a malformed URL is logged and
                                // leaves the avatar showing whatever it had before.
                                Uri uri = Uri.parse(avatarUrl);

                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                .setAutoPlayAnimations(false)
                                .setOldController(avatar.getController())
                                .build();
                                avatar.setController(controller);


                            }

                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);

                    if (title != null) {
                        title.setText(A);

                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }


        /**
         * Account card row; the key decides the action and must match one of the strings checked
         * in the click handler.
         */
        public final class AccountRowItem extends a_3 {
            public String label;
            public String value;
            public int iconResId;
            public String key;

            public AccountRowItem(b_2 cardView) {
                super(cardView);
                // Registered once per row in the constructor; the handler tests keys in turn, and
                // a key with no match does nothing.
                a(new d_2() {

                    @Override
                    public void a(c_2 item) {
                        AccountRowItem menu = (AccountRowItem) item;

                        if (menu.key.equals("MESSAGE")) {
                            Intent message = new Intent(appContext, ForumMessageActivity.class);
                            message.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(message);
                        } else if (menu.key.equals("CONVERSATION")) {

                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menu.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menu.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);

                        } else if (menu.key.equals("PROFILE")) {
                            // Checked again at tap time because the card may have been built
                            // before a sign-out cleared session.user.
                            if (session.isSignedIn()) {
                                Intent profile = new Intent(appContext, ForumProfileActivity.class);
                                profile.putExtra("ARG_MODULE_ID", moduleId);
                                profile.putExtra("ARG_USER_NAME", session.user.userName);
                                profile.putExtra("ARG_USER_ID", session.user.userId);
                                appContext.startActivity(profile);
                            }
                        } else if (menu.key.equals("SIGNIN")) {
                            // Started through the host activity, so the result goes to the
                            // activity's onActivityResult with request code 3; sign-up below uses
                            // 7.
                            Intent signinIntent = new Intent(appContext, ForumSignInActivity.class);
                            signinIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(signinIntent, 3);
                        } else if (menu.key.equals("SIGNUP")) {
                            Intent signupIntent = new Intent(appContext, ForumSignUpActivity.class);
                            signupIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(signupIntent, 7);

                        }else if (menu.key.equals("SIGNOUT")) {
                            // Asks for confirmation first; "no" has a null listener and only
                            // dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Local state is cleared on the UI thread first, so
                                            // the navigation refresh and any later card load
                                            // already see a signed-out session while SignOutTask
                                            // works in the background.
                                            session.user = null;
                                            appContext.credentialStore.setUserName(session, null);
                                            appContext.credentialStore.setPassword(session, null);

                                            new SignOutTask().execute();

                                            ((MainActivity) getActivity()).refreshNavigation();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }

                });
            }
        }

    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment; appContext is
     * cached here for use by every later callback.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    /**
     * Inflates the dark or light layout by theme. With a null parent, the root's layout params are
     * not taken from the container.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return appContext.themeManager.theme.PrimaryBgColor.equals("DARK") ? inflater.inflate(R.layout.forum_account_dark, null) : inflater.inflate(R.layout.forum_account_light, null);
    }

    /**
     * The module id is read from the arguments; if it is missing, getLong yields 0. The cards are
     * looked up through the activity because the fragment's view is attached by this point. Both
     * stay hidden until the first LoadCardsTask finishes.
     */
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumStore.getModule(moduleId);

        accountCard = (CardViewNative) this.getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) this.getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadCardsTask();
        loadTask.execute();
    }

    /**
     * Runs again each time a load finishes, because LoadCardsTask invalidates the menu, so search
     * visibility follows the current session. Search is shown only when guest search is allowed or
     * the user is signed in, and only inside MainActivity. Setup errors for the search view are
     * caught separately, so the icon colours are still applied.
     */
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            if ((session.isGuestSearchAllowed() || session.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();

                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(this.getString(R.string.search_hint));
                    SearchManager searchManager = (SearchManager)appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                        searchView.setSearchableInfo(searchableInfo);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception exSearch) {
                    ErrorLogger.log(exSearch);
                }

                // Icon colours follow whatever contrast colour ColorUtils returns for the action
                // bar background: white gives white icons, and any other value gives black ones.
                int actionBarTextColor = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor));

                if (actionBarTextColor == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                }else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }

            }else {
                searchItem.setVisible(false);
            }




        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Refresh starts a new load only when there is no task or the last one has finished. For
     * example, two quick taps while a load is running start only one load.
     */
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.menu_refresh:
                if ((loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED)) {
                    loadTask = new LoadCardsTask();
                    loadTask.execute();
                }
                break;

            default:
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only request code 111 reloads the cards; any other code does nothing beyond the superclass
     * call.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==111) {
            loadTask = new LoadCardsTask();
            loadTask.execute();
        }
    }

    /**
     * Returning false leaves closing to SearchView's default behaviour.
     */
    public final boolean onClose() {
        return false;
    }

    /**
     * Opens the search screen with the module id and query, then collapses the search view.
     * Returning true marks the submit as handled, so SearchView does not run its own default
     * action.
     */
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returning false lets SearchView handle text changes itself; nothing happens here while
     * typing.
     */
    public final boolean onQueryTextChange(String newText) {
        return false;
    }
}
