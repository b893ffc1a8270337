/*
 * Shows the episodes of one podcast and starts or reopens a talk station when an episode is
 * tapped. The podcast id, name, image URL and description arrive as fragment arguments and feed
 * the header, subtitle and station. EpisodeLoadTask loads pages by following the stored next link.
 * getResultCount appends each page to the episodes in the shared JalsaLinCatalog view model and
 * keeps the newest link there for the following task. A tap on the episode already playing
 * broadcasts a request for the now playing screen; otherwise it creates a talk station seeded with
 * all loaded episodes.
 */
package app.iheart.podcasts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.playlists.TalkStationCreateTask;
import app.briraria.JalsaLinHelper;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.jalsalin.Episode;
import com.solrovia.garrabex.sdk.jalsalin.EpisodeDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.Link;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class JalsaLinTalkFragment extends MediaListFragment implements Refreshable {

    private int podcastId;

    private String podcastName;

    private String imageUrl;

    private String description;

    private TalkStationCreateTask talkTask;

    /**
     * These three references are set in onViewCreated, so onListItemClick and canSelectItem depend
     * on the view having been created first.
     */
    protected JalsaLinManager jalsaLin;

    protected PlayerFacade playerManager;

    private ApplicationSingleton garraBexApp;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        jalsaLin = JalsaLinManager.getInstance();
        playerManager = PlayerFacade.getInstance();
        garraBexApp = ApplicationSingleton.getInstance();
        RelativeLayout headerContainer;
        // The shared instances are fetched before this early return, so they are set even when the
        // layout has no header container.
        if (getView() == null || (headerContainer = getView().findViewById(ViewIds.header_container)) == null) return;
        ImageView artWorkImageView = headerContainer.findViewById(ViewIds.header_artwork);
        if (artWorkImageView != null) artWorkImageView.setVisibility(View.GONE);
        ImageView secondaryArtworkImageView = headerContainer.findViewById(ViewIds.header_secondary_artwork);
        if (secondaryArtworkImageView != null) secondaryArtworkImageView.setVisibility(View.GONE);
        headerContainer.setBackgroundColor(getResources().getColor(StringIds.header_background));
        TextView headerTitleTextView = headerContainer.findViewById(ViewIds.header_title);
        // The header title shows the podcast description, so it may wrap to four lines instead of
        // one.
        headerTitleTextView.setTextColor(Color.BLACK);
        headerTitleTextView.setSingleLine(false);
        headerTitleTextView.setMaxLines(4);
    }

    @Override
    protected int getResultCount(Intent arguments) {
        // A result that is not an EpisodeDataSet counts as 0. Otherwise the page is appended to
        // the stored episodes, and the merged set takes its meta and link from the newest page, so
        // createBackgroundTask follows the newest next link. With 20 stored and 20 received, the
        // model holds 40 and 20 is returned.
        EpisodeDataSet results = (arguments.getSerializableExtra("ResultSet") instanceof EpisodeDataSet) ? (EpisodeDataSet) arguments.getSerializableExtra("ResultSet") : null;
        if (results != null) {
            if (((JalsaLinCatalog) viewModel).episodes != null) {
                EpisodeDataSet combined = new EpisodeDataSet();
                Episode[] mergedEpisodes = ArrayUtils.concat(((JalsaLinCatalog) viewModel).episodes.getEpisodes(), results.getEpisodes());
                combined.setEpisode(mergedEpisodes);
                combined.setMeta(results.getMeta());
                combined.setLink(results.getLink());
                ((JalsaLinCatalog) viewModel).episodes = combined;
            } else {
                ((JalsaLinCatalog) viewModel).episodes = results;
            }
            return results.getEpisodes() != null ? results.getEpisodes().length : 0;
        } else {
            return 0;
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        JalsaLinCatalog catalog = (JalsaLinCatalog) viewModel;
        // On the first load, or when the stored set has no link, the next URL is empty and only
        // the podcast id and offset guide the request. The limit argument is not passed on.
        String nextUrl = (catalog.episodes != null && catalog.episodes.getLink() != null) ? catalog.episodes.getLink().getNext() : "";
        return new EpisodeLoadTask(podcastId, nextUrl, offset);
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinPodcastDetailsFragment";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.podcasts_details_success";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.podcasts_details_failure";
    }

    @Override
    protected List toItemList(Object arg0) {
        // Only an EpisodeDataSet yields rows, and null entries are skipped. Each row's key joins
        // the start date and the duration with a bar, and its payload is the Episode itself.
        List<ListItemConfig> list = new ArrayList<>();
        if (arg0 instanceof EpisodeDataSet) {
            EpisodeDataSet episodeDataSet = (EpisodeDataSet) arg0;
            Episode[] episodes = episodeDataSet.getEpisodes();
            if (episodes != null) {
                for (Episode episode : episodes) {
                    if (episode != null) {
                        String title = episode.getTitle();
                        ListItemConfig itemResource = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                        itemResource.setTitle(title);
                        // The formatter uses the default locale and is created anew for every row.
                        String dateString = new SimpleDateFormat("MMM d, yyyy").format(episode.getStartDate());
                        // Divides the duration by 60, adds 0.5 and rounds. A value of 125 gives 3
                        // min, and 120 reaches exactly 2.5 before rounding, which Math.round takes
                        // up to 3.
                        String durationString = ((int) Math.round(episode.getDuration() / 60 + 0.5)) + " min";
                        itemResource.setKey(dateString + " | " + durationString);
                        itemResource.setPayload(episode);
                        list.add(itemResource);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig selectedItem) {
        if (selectedItem.getPayload() instanceof Episode) {
            // A tap is ignored when the fragment is detached or when JalsaLinHelper reports no
            // credentials.
            if (getActivity() != null && JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
                Episode episode = (Episode) selectedItem.getPayload();
                // Treats the tap as a replay only when the active zone is busy or pending on
                // JALSALIN_CUSTOM_TALK, and both the station's seed show and the current episode
                // id match the tapped episode.
                if ((playerManager.hasPending(garraBexApp.getActiveZone()) || playerManager.isBusy(garraBexApp.getActiveZone())) &&
                        playerManager.getSource(garraBexApp.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK &&
                        jalsaLin.getEpisode() != null &&
                        jalsaLin.getTalkStation().getSeedShow() == episode.getPodcastId() &&
                        jalsaLin.getEpisode().getEpisodeId() == episode.getEpisodeId()) {
                    // Episode is already playing, show now playing TalkFragment.
                    openNowPlayingTalk();
                } else {
                    startTalkStation(episode, position);
                }
            }
        }
    }

    @Override
    public void clearListener() {
        // Dropping the task reference lets a later tap in startTalkStation create a new task.
        if (talkTask != null) {
            talkTask = null;
        }
    }

    /**
     * Builds a station named after this podcast, seeded with its id, starting at the tapped
     * episode and carrying every episode loaded so far. While talkTask is set, further taps build
     * a station but start no task, until clearListener clears the reference.
     */
    private void startTalkStation(Episode selectedEpisode, int position) {
        TalkStation talkStation = new TalkStation();
        talkStation.setName(podcastName);
        talkStation.setSeedShow(podcastId);
        talkStation.setStartEpisodeId(selectedEpisode.getEpisodeId());
        talkStation.setEpisodeDataSet(((JalsaLinCatalog) viewModel).episodes);
        if (talkTask == null) {
            talkTask = new TalkStationCreateTask(talkStation, position, getLocalBroadcastManager(), this, TalkStationCreateTask.Action.ADD);
            talkTask.execute();
        }
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return true;
    }

    @Override
    protected int getDefaultLimit() {
        // createBackgroundTask does not pass this limit on; paging goes by the offset and the next
        // link.
        return 20;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.list_theme;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int index) {
        // Matches the current episode against this fragment's podcastId and the row's episode id.
        // onListItemClick instead compares against the talk station's seed show. The cast relies
        // on toItemList setting an Episode payload.
        boolean canSelect = false;
        if ((playerManager.isBusy(garraBexApp.getActiveZone()) ||
                playerManager.hasPending(garraBexApp.getActiveZone())) &&
                playerManager.getSource(garraBexApp.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK &&
                jalsaLin.getEpisode() != null) {
            Episode episode = (Episode) item.getPayload();
            if (podcastId == jalsaLin.getEpisode().getPodcastId()
                    && episode.getEpisodeId() == jalsaLin.getEpisode().getEpisodeId()) {
                canSelect = true;
            }
        }
        return canSelect;
    }

    @Override
    protected String getHeaderTitle() {
        // The description, not the podcast name, is the header title; the name is shown as the
        // subtitle.
        return description != null ? description : "";
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return imageUrl != null ? imageUrl : "";
    }

    @Override
    protected CharSequence getSubtitle() {
        return podcastName != null ? podcastName : "";
    }

    @Override
    protected String getHeaderImageUrl() {
        return "";
    }

    @Override
    protected void restoreResultSet(Bundle resultBundle, String key) {

    }

    @Override
    protected void saveResultSet(Bundle resultBundle, String key) {

    }

    @Override
    protected Object getSavedResultSet() {
        return ((JalsaLinCatalog) viewModel).episodes;
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle saveArguments = getArguments();
        if (saveArguments != null) {
            // Missing keys leave the id at 0 and the strings null, which the header and subtitle
            // getters turn into empty strings.
            podcastId = saveArguments.getInt("com.solrovia.garrabex.jalsalin.extra.podcast_id");
            podcastName = saveArguments.getString("com.solrovia.garrabex.jalsalin.extra.podcast_name");
            imageUrl = saveArguments.getString("com.solrovia.garrabex.jalsalin.extra.podcast_image_url");
            description = saveArguments.getString("com.solrovia.garrabex.jalsalin.extra.podcast_description");
        }
    }

    /**
     * Sends only the action, with no extras.
     */
    private void openNowPlayingTalk() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_talk_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Casts the inflated layout's root to TextView, so the layout must have a TextView as its
        // root.
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) view).setText(StringResourceIds.empty_list_message);
        return view;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.getTintedDrawable(getResources(), ApplicationSingleton.resolveAttribute(getContext(), AttrIds2.navigationIconTint), ResourceIds.ic_navigation);
    }

    /**
     * Replaces the action on the given intent with the load failure action and rebroadcasts it.
     */
    @Override
    protected void handleTaskStarted(Intent startIntent) {
        startIntent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(startIntent);
    }

    /**
     * Captures the podcast id, next URL and offset at creation. The fetched page and the errors
     * live in fields written in doInBackground and read in onPostExecute.
     */
    private class EpisodeLoadTask extends MediumPriorityAsyncTask {

        private final int podcastId;

        private final String nextUrl;

        private EpisodeDataSet episodes;

        private int offset;

        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;

        public EpisodeLoadTask(int podcastId, String nextUrl, int offset) {
            this.podcastId = podcastId;
            this.nextUrl = nextUrl;
            this.offset = offset;
        }

        /**
         * Returns SUCCESS unless getEpisodes throws a JalsaLinException, in which case its errors
         * and error code are kept for deliverResult.
         */
        protected JalsaLinErrorCode fetchEpisodes(Void... params) {
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
            try {
                episodes = jalsaLin.getEpisodes(podcastId, offset, nextUrl);
            } catch (JalsaLinException e) {
                errors = e.getErrors();
                errorCode = e.getJalsaLinErrorEnum();
            }
            return errorCode;
        }

        protected void deliverResult(JalsaLinErrorCode errorCode) {
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                Intent msgIntent = new Intent();
                // NoMoreData becomes true only when a page arrived and its next link is missing or
                // empty; a null page on success leaves it false. A page whose next link is empty
                // therefore ends paging.
                boolean noMoreData = false;
                if (episodes != null) {
                    Link pageLink = episodes.getLink();
                    if ((pageLink == null) || (TextUtils.isEmpty(pageLink.getNext())))
                        noMoreData = true;
                }
                msgIntent.setAction(getResultAction());
                msgIntent.putExtra("ResultSet", episodes);
                msgIntent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(msgIntent);
            } else {
                Intent msgIntent = new Intent();
                // Sends failures under the failure action with the error code and the error
                // objects.
                msgIntent.setAction(getStartAction());
                msgIntent.putExtra("com.solrovia.garrabex.jalsalin.error_code", errorCode);
                msgIntent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
                getLocalBroadcastManager().sendBroadcast(msgIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchEpisodes((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((JalsaLinErrorCode) result);
        }
    }
}
