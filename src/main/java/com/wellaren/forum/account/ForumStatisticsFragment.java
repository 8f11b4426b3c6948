/*
 * Shows a forum module's statistics as a list card, with a fallback empty text and a progress bar
 * while loading. After the activity is created, the fragment reads the module id from its
 * arguments, hides both result views and starts LoadStatisticsTask. The task calls loadStatistics
 * from doInBackground, which opens a session if the module has none and then asks ForumStore for
 * the numbers. onPostExecute turns each non-null count into a labelled row, shows either the card
 * or the empty text, and fades the progress bar out through FadeOutListener. The refresh menu item
 * and activity result 111 restart the task, and layouts and colours follow whether the theme's
 * primary background is "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.ForumStatistic;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatisticsData;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.store.ForumStore;
import com.wellaren.task.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.figure.skating.news.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * The current load; the refresh item reads its status so that a second load does not start
     * while this one is unfinished.
     */
    private LoadStatisticsTask loadTask;
    protected ApplicationContext appContext;
    private TextView emptyView;
    private CardViewNative statisticsCard;
    protected long moduleId;
    /**
     * Looked up once per activity creation; loadStatistics checks its session before each request.
     */
    private ForumModule forumModule;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host does not invoke onCreateOptionsMenu, so the refresh item
        // would never appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any value other than exactly "DARK" selects the light layout. Inflating with a null
        // parent means no layout params are taken from the container.
        return (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) ? inflater.inflate(R.layout.forum_statistics_dark, null) : inflater.inflate(R.layout.forum_statistics_light, null);

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong gives 0 when the key is absent, so a fragment created without this
        // argument loads module 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = appContext.forumStore.getModule(this.moduleId);

        // Both views are found through the activity's hierarchy and start hidden, so neither the
        // card nor the empty text shows until the first result arrives.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // A white contrast colour means the action bar background is dark, so the white icon
            // is used. A colour string that parseColor rejects throws here; the exception is
            // logged and the item keeps the icon from the menu resource.
            boolean actionBarDark = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE;

            if (actionBarDark) {
                menuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                menuItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A task exists and has not finished, so this tap is ignored rather than starting
                // an overlapping load. Either way control reaches the super call, whose result is
                // returned.
                if ((loadTask != null) && (loadTask.status != BackgroundTask.Status.FINISHED)) {
                    break;
                }
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 111 reloads whatever the result code, and it replaces loadTask even if
            // a load is still running.
            case 111:
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
                break;

        }
    }

    private final class LoadStatisticsTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
            try {
                // getView() can be null here; the resulting exception is caught and logged, and
                // the load still goes ahead.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            return loadStatistics();
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The result is whatever loadStatistics returned, so it may be null after an
            // exception.
            ForumStore.ServiceResult<ForumStatisticsData> r = (ForumStore.ServiceResult<ForumStatisticsData>) result;

            // If the fragment is no longer attached, nothing is updated, which also keeps
            // getString and getActivity from being used without a host.
            if (isAdded()) {
                if (r != null && r.success && r.data != null) {
                    // DecimalFormat() uses the default locale's pattern, so 1234567 shows as
                    // "1,234,567" in a US locale.
                    DecimalFormat formatter = new DecimalFormat();
                    List<ForumStatistic> statistics = new ArrayList<ForumStatistic>();

                    // Rows are added in a fixed order (threads, posts, members, active members,
                    // online, guests), and any count that is null is simply left out.
                    if (r.data.totalThreads != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.total_threads);
                        statistic.value = formatter.format(r.data.totalThreads);
                        statistics.add(statistic);
                    }

                    if (r.data.totalPosts != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.total_posts);
                        statistic.value = formatter.format(r.data.totalPosts);
                        statistics.add(statistic);
                    }
                    if (r.data.totalMembers != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.total_members);
                        statistic.value = formatter.format(r.data.totalMembers);
                        statistics.add(statistic);
                    }
                    if (r.data.activeMembers != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.active_members);
                        statistic.value = formatter.format(r.data.activeMembers);
                        statistics.add(statistic);
                    }
                    if (r.data.totalOnline != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.total_online);
                        statistic.value = formatter.format(r.data.totalOnline);
                        statistics.add(statistic);
                    }
                    if (r.data.guestOnline != null) {
                        ForumStatistic statistic = new ForumStatistic();
                        statistic.label = getString(R.string.guest_online);
                        statistic.value = formatter.format(r.data.guestOnline);
                        statistics.add(statistic);
                    }

                    // A successful response with all six counts null still falls to the empty
                    // text.
                    if (statistics.size() > 0) {
                        StatisticsCard card = new StatisticsCard(appContext);
                        card.statistics = statistics;
                        card.w();

                        // The first result is installed with setCard; later loads hand the new
                        // card to the view's a method instead.
                        if (statisticsCard.getCard() == null) {
                            statisticsCard.setCard(card);
                        } else {
                            statisticsCard.a(card);
                        }

                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null result, a failure flag or missing data all show the empty text; a
                    // toast appears only when the result carries a non-empty message.
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    if (r != null && r.message != null && r.message.length() > 0) {
                        Toast.makeText(getActivity(), r.message, Toast.LENGTH_LONG).show();
                    }
                }

                try {
                    // The bar fades out and FadeOutListener then sets it GONE, so it stays hidden
                    // after the animation stops applying.
                    if (getView() != null) {
                        final ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOutAnimation.setAnimationListener(new FadeOutListener(bar));
                        bar.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

        }

        private ForumStore.ServiceResult<ForumStatisticsData> loadStatistics() {
            ForumStore.ServiceResult<ForumStatisticsData> serviceResult;
            try {
                // The session is opened lazily, only when the module has none, before the
                // statistics request that depends on it.
                if(forumModule.session == null){
                    appContext.forumStore.initSession(moduleId);
                }
                serviceResult = appContext.forumStore.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any exception from either step is logged and turned into a null result, which
                // onPostExecute treats as a failure with no toast.
                ErrorLogger.log(ex);
                serviceResult = null;
            }
            return serviceResult;
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Keeps the bar to hide and acts only when the animation ends; start and repeat events are
     * ignored.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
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
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the statistics list as a card with a header. The statistics field must be set before
     * c() runs, because c() iterates it to build one row per entry.
     */
    public final class StatisticsCard extends a_2 {
        List<ForumStatistic> statistics;
        private List<a_2.c_2> rows;

        public final class StatisticsRow extends a_2.a_3 {
            public String label;
            public String value;
            public int icon;

            public StatisticsRow(b_2 parentCard) {
                super(parentCard);


                // The callback casts the item back to StatisticsRow and toasts its full value,
                // which the row view may show cut short.
                a(new a_2.d_2() {

                    @Override
                    public void a(a_2.c_2 item) {
                        final StatisticsRow row = (StatisticsRow) item;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        public final class StatisticsHeader extends i {
            /**
             * When this is null or empty, the header icon is hidden instead of loaded.
             */
            public String imageUrl;

            public StatisticsHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void a(View view) {

                if (view != null) {
                    SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        if (TextUtils.isEmpty(imageUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try{
                                // Passing the old controller lets Fresco reuse it for the new
                                // request, and animated images do not autoplay. A URL that fails
                                // to parse or load here is logged, and the icon keeps its previous
                                // state.
                                icon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(icon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);

                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // A holds the title that StatisticsCard.a() sets to the "statistics"
                        // string.
                        title.setText(this.A);
                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public final View a(a_2.c_2 cardModel, View convertView) {
            final TextView label = (TextView) convertView.findViewById(R.id.row_label);
            final TextView value = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final StatisticsRow row = (StatisticsRow) cardModel;
            label.setText(row.label);
            // Values longer than 20 characters keep their first 19 and gain "...". For example, a
            // 25-character value becomes 22 characters, while a value of exactly 20 is shown
            // whole.
            if (row.value.length() > 20) {
                value.setText(row.value.substring(0, 19) + "...");
            } else {
                value.setText(row.value);
            }
            icon.setImageResource(row.icon);
            // The same semi-opaque tint is applied to every row icon, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        protected final List<a_2.c_2> c() {
            // The row list is rebuilt from statistics on each call, and every row gets the same
            // list icon.
            rows = new ArrayList<a_2.c_2>();

            for (ForumStatistic statistic : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = statistic.label;
                row.value = statistic.value;

                row.icon = R.drawable.ic_view_list_grey600_18dp;

                rows.add(row);
            }

            return rows;
        }

        @Override
        protected final void b() {
            a(false);
        }

        @Override
        public final int d() {
            // The row layout follows the same "DARK" check as the fragment layout, so rows match
            // the surrounding theme.
            return (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) ? R.layout.forum_statistics_cardwithlist_item_dark : R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        protected final i a() {
            // The header title comes from the fragment's string resources, so creating the header
            // needs the fragment to be attached.
            final StatisticsHeader header = new StatisticsHeader(v);
            header.A = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;
        }
    }
}
