/*
 * Shows the podcasts of one category, named by the fragment arguments, and opens a podcast's
 * episode list when a row is tapped. The base list fragment asks createBackgroundTask for a
 * loader. PodcastLoadTask fetches the whole category in one request and reports through a local
 * broadcast, sending either the result set or the error code and errors. getResultCount stores the
 * set in the shared JalsaLinCatalog view model, appending it to any podcasts already there, and
 * toItemList turns a set into rows whose payload is the Podcast itself.
 */
package app.iheart.podcasts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.playlists.TalkStationCreateTask;
import app.jalsalin.search2.JalsaLinListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.PodcastDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class JalsaLinPodcastFragment extends JalsaLinListFragment implements Refreshable {

    private int categoryId;

    private String categoryName;

    private TalkStationCreateTask talkTask;

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // Ignores limit and offset, so every task requests the full category; this is why the
        // success broadcast always marks that no more data follows.
        return new PodcastLoadTask(categoryId);
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinPodcastContentsFragment";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.podcasts_contents_success";
    }

    @Override
    protected String getStartAction() {
        // deliverResult uses this as the action of the failure broadcast.
        return "com.solrovia.garrabex.jalsalin.podcasts_contents_failure";
    }

    /**
     * Returns an empty list for null data or a null podcast array, and skips null entries. Each
     * row keeps the description as its key and the small image URL as its subtitle. It holds the
     * Podcast as payload, which onListItemClick and canSelectItem cast back.
     */
    @Override
    protected List toItemList(Object arg0) {
        List<ListItemConfig> list = new ArrayList<>();
        if (arg0 != null) {
            PodcastDataSet podcastDataSet = (PodcastDataSet) arg0;
            Podcast[] podcasts = podcastDataSet.getPodcasts();
            if (podcasts != null) {
                for (Podcast podcast : podcasts) {
                    if (podcast != null) {
                        String title = podcast.getTitle();
                        String description = podcast.getDescription();
                        String imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(podcast.getPodcastId()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL);
                        ListItemConfig itemResource = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        itemResource.setTitle(title);
                        itemResource.setKey(description);
                        itemResource.setSubtitle(imageUrl);
                        itemResource.setPayload(podcast);
                        list.add(itemResource);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig selectedItem) {
        if (selectedItem.getPayload() instanceof Podcast) {
            Podcast podcast = (Podcast) selectedItem.getPayload();
            // Builds the image URL the same way toItemList does, from the podcast id as a string
            // at small size.
            String podcastImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(podcast.getPodcastId()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL);
            // The extra keys must match those read in JalsaLinTalkFragment.onCreate2, or the
            // details screen gets no podcast.
            Intent intent = new Intent("com.solrovia.garrabex.jalsalin.podcasts_details_fragment");
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_id", podcast.getPodcastId());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_name", podcast.getTitle());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_image_url", podcastImageUrl);
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_description", podcast.getDescription());
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void clearListener() {
        if (talkTask != null) {
            talkTask = null;
        }
    }

    /**
     * Captures the category id at creation. The fetched set and the errors are stored in fields
     * during doInBackground and read back in onPostExecute, so each instance serves one load.
     */
    private class PodcastLoadTask extends MediumPriorityAsyncTask {

        private final int categoryId;

        private PodcastDataSet podcasts;

        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;

        public PodcastLoadTask(int categoryId) {
            this.categoryId = categoryId;
        }

        /**
         * Returns SUCCESS when getPodcasts completes. On a JalsaLinException it records the
         * exception's errors, returns its error code and leaves podcasts unset.
         */
        protected JalsaLinErrorCode fetchPodcasts(Void... params) {
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
            try {
                podcasts = jalsaLinManager.getPodcasts(categoryId);
            } catch (JalsaLinException e) {
                errors = e.getErrors();
                errorCode = e.getJalsaLinErrorEnum();
            }
            return errorCode;
        }

        /**
         * On success, sends the set with NoMoreData true under the result action. Any other code
         * sends the error code and error objects under the failure action.
         */
        protected void deliverResult(JalsaLinErrorCode errorCode) {
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                Intent msgIntent = new Intent();
                msgIntent.setAction(getResultAction());
                msgIntent.putExtra("ResultSet", podcasts);
                msgIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(msgIntent);
            } else {
                Intent msgIntent = new Intent();
                msgIntent.setAction(getStartAction());
                msgIntent.putExtra("com.solrovia.garrabex.jalsalin.error_code", errorCode);
                msgIntent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
                getLocalBroadcastManager().sendBroadcast(msgIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPodcasts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((JalsaLinErrorCode) result);
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return categoryName != null ? categoryName : "";
    }

    @Override
    protected void restoreResultSet(Bundle resultBundle, String key) {

    }

    @Override
    protected void saveResultSet(Bundle resultBundle, String key) {

    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the merged set held by the view model, which getResultCount keeps up to date.
        return ((JalsaLinCatalog) viewModel).podcasts;
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected int getResultCount(Intent arguments) {
        // A result that is not a PodcastDataSet counts as 0 and leaves the view model untouched.
        // Otherwise the new podcasts are appended after the stored ones in a new set, whose count
        // is the merged length and whose category is this fragment's. With 3 stored and 2
        // received, the model holds 5.
        PodcastDataSet results = (arguments.getSerializableExtra("ResultSet") instanceof PodcastDataSet) ? (PodcastDataSet) arguments.getSerializableExtra("ResultSet") : null;
        if (results != null) {
            if (((JalsaLinCatalog) viewModel).podcasts != null) {
                PodcastDataSet combined = new PodcastDataSet();
                Podcast[] mergedPodcast = ArrayUtils.concat(((JalsaLinCatalog) viewModel).podcasts.getPodcasts(), results.getPodcasts());
                combined.setPodcast(mergedPodcast);
                combined.setPodcastsCount(mergedPodcast.length);
                combined.setCategoryId(categoryId);
                combined.setCategoryName(categoryName);
                ((JalsaLinCatalog) viewModel).podcasts = combined;
            } else {
                ((JalsaLinCatalog) viewModel).podcasts = results;
            }
            // The count returned covers only the new batch (2 in that example), not the merged
            // total.
            return results.getPodcasts() != null ? results.getPodcasts().length : 0;
        }
        return 0;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int index) {
        // True only when the active zone is busy or has a pending request, its source is
        // JALSALIN_CUSTOM_TALK, an episode is current, and that episode's podcast id equals this
        // row's. The cast relies on toItemList setting a Podcast payload.
        return (playerManager.isBusy(mainController.getActiveZone()) ||
                playerManager.hasPending(mainController.getActiveZone())) &&
                playerManager.getSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK &&
                jalsaLinManager.getEpisode() != null &&
                ((Podcast) item.getPayload()).getPodcastId() == jalsaLinManager.getEpisode().getPodcastId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, the id stays 0 and the name stays null, which getSubtitle shows
            // as an empty string.
            categoryId = getArguments().getInt("com.solrovia.garrabex.jalsalin.extra.category_id");
            categoryName = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.category_name");
        }
    }
}
