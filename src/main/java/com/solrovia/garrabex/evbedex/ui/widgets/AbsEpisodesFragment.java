/*
 * Shows podcast episodes as a paged list with play icons and context menus, loads pages in a
 * nested background task, and starts or brings up playback when a row is tapped. In onAttach the
 * fragment puts itself into a Parameter with setType and passes that Parameter as task data. The
 * task then calls back into the fragment's EpisodeLoader loadEpisodes with the service, offset and
 * limit, so the concrete subclass decides which episodes are fetched. Each page that comes back in
 * a broadcast Intent is appended to the EpisodeDataSet in the EvbeDexDataSets view model, and
 * toItemList turns that set into rows. Header taps, row menus and now-playing requests go out as
 * local broadcasts. The playback checks in onListItemClick and canSelectItem both read the active
 * zone and the current episode ID.
 */
package com.solrovia.garrabex.evbedex.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import app.list.ItemListAdapter;

import app.evbedex.EvbeDexDataSets;

import java.util.ArrayList;
import java.util.List;

import app.evbedex.fetch.EpisodeLoader;

import parameter.Parameter;

import playback.evbedex.EvbeDexPlaybackTask;

import evbedex.EvbeDexManager;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;

import util.ArrayUtils;

/**
 * A list for displaying episodes.
 */
public abstract class AbsEpisodesFragment extends ServiceBoundTaskFragment implements AsyncTaskExecutorService.TaskListener, EpisodeLoader {
    /**
     * Page counter used as the offset. It starts at 1, getOffset returns it and getResultCount
     * advances it.
     */
    private int page = 1;
    private Parameter loaderState;
    /**
     * Assigned in onAttach; onHeaderTextClick and onItemMenuClick send through it, so they need
     * the fragment to have been attached.
     */
    private LocalBroadcastManager resultSender;

    protected ApplicationSingleton settings;
    protected EvbeDexService evbeDexManager;
    protected PlayerFacade playbackManager;
    /**
     * Holds the same singleton as settings and is read for the active zone in the playback checks.
     */
    private ApplicationSingleton playerSettings;

    /**
     * Appends a page to the stored set. With stored [E1, E2] and incoming [E3], a new
     * EpisodeDataSet holding [E1, E2, E3] replaces the stored one. With nothing stored, the
     * incoming set is kept as is, and a null page changes nothing.
     */
    private void mergeEpisodes(EpisodeDataSet episodes) {
        if (episodes != null) {
            if (getEpisodeSet() != null) {
                EpisodeDataSet episode = new EpisodeDataSet();
                Episode[] stations = ArrayUtils.concat(getEpisodeSet().getEpisodes(), episodes.getEpisodes());
                episode.setEpisodes(stations);
                setEpisodeSet(episode);
            } else {
                setEpisodeSet(episodes);
            }
        }
    }

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listFragmentTheme;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflates without a parent; the cast below needs the layout's root view to be a TextView.
        View view = inflater.inflate(ResourceIdsSetOne.listEmptyView, null, false);
        ((TextView) view).setText(getEmptyTextResId());

        return view;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected int getOffset() {
        return page;
    }

    /**
     * The cast relies on getViewModelClass returning EvbeDexDataSets.
     */
    protected EpisodeDataSet getEpisodeSet() {
        return ((EvbeDexDataSets) viewModel).episode;
    }

    protected void setEpisodeSet(EpisodeDataSet episode) {
        ((EvbeDexDataSets) viewModel).episode = episode;
    }

    protected int getEmptyTextResId() {
        return StringResourceIds.listEmptyText;
    }

    /**
     * Broadcasts the header's title and description for display only when the description has
     * text. A null or empty description sends nothing.
     */
    @Override
    protected void onHeaderTextClick(String headerItemId, String headerItemText, String headerItemDescription) {
        if (!(headerItemDescription != null && !TextUtils.isEmpty(headerItemDescription))) {
            return;
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.solrovia.garrabex.evbedex.podcast_description_intent_action");

        resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.description", headerItemDescription);
        resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.title", headerItemText);

        resultSender.sendBroadcast(resultIntent);
    }

    @Override
    protected Object getSavedResultSet() {
        return ((EvbeDexDataSets) viewModel).episode;
    }

    @Override
    public boolean shouldRetry(String tag, Intent resultSet) {
        resetBackgroundTaskState();

        // Always try the request again
        return true;
    }

    @Override
    public void onTaskCanceled(String tag) {
        resetBackgroundTaskState();
    }

    /**
     * Builds one row per non-null episode, with its title, its published date formatted by
     * EvbeDexManager as the key, and the Episode as payload. A null result or a null array gives
     * an empty list.
     */
    @Override
    protected List toItemList(Object result) {
        ArrayList list = new ArrayList();

        if (result != null) {
            Episode[] stations = ((EpisodeDataSet) result).getEpisodes();

            int size = stations != null ? stations.length : 0;
            for (int i = 0; i < size; i++) {
                Episode station = stations[i];
                if (station != null) {
                    ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                    config.setTitle(station.getTitle());
                    config.setKey(EvbeDexManager.formatDate(station.getPublishedDate()));
                    config.setPayload(station);

                    list.add(config);
                }
            }
        }

        return list;
    }

    @Override
    protected Class getTaskClass() {
        return AsyncEpisodesLoaderTask.class;
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    @Override
    protected Object getTaskData() {
        // This Parameter carries the fragment as its type, and the task's loadEpisodes calls back
        // through it.
        return loaderState;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    @Override
    protected Object getTaskParam() {
        // The task's onDataReceived casts this object to EvbeDexService.
        return EvbeDexService.getInstance();
    }

    /**
     * Chooses between reopening playback and starting a new one. When the active zone is pending
     * or busy with an EVBEDEX_PODCAST source and the service's current episode has the tapped
     * episode's ID, it broadcasts the now-playing action. In every other case, including a
     * different episode in play, it asks EvbeDexManager to start an EPISODE playback task.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {

        if (config.getPayload() instanceof Episode) {
            Episode station = (Episode) config.getPayload();

            if ((playbackManager.hasPending(playerSettings.getActiveZone()) || playbackManager.isBusy(playerSettings.getActiveZone())) && playbackManager.getSource(playerSettings.getActiveZone()) == MediaSource.EVBEDEX_PODCAST) {
                // An episode is already playing.

                // Check if same episode
                if (EvbeDexService.getInstance().getCurrentEpisode() != null && EvbeDexService.getInstance().getCurrentEpisode().getID() == station.getID()) {
                    // Already playing the same episode, launch now playing
                    launchNowPlaying();
                } else {
                    // Different episode, play the selected one
                    EvbeDexManager.getInstance().startTaskIfFree(station, EvbeDexPlaybackTask.PlayMode.EPISODE, getLocalBroadcastManager());
                }
            } else {
                // Currently we are not playing an episode
                EvbeDexManager.getInstance().startTaskIfFree(station, EvbeDexPlaybackTask.PlayMode.EPISODE, getLocalBroadcastManager());
            }
        }
    }

    /**
     * Broadcasts the episode-details action with the tapped Episode as an extra; rows whose
     * payload is not an Episode send nothing.
     */
    @Override
    public void onItemMenuClick(View ancher, ListItemConfig model, int position) {
        if (model.getPayload() instanceof Episode) {
            Episode episode = (Episode) model.getPayload();

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.evbedex.episode_details_intent_action");
            if (episode != null) {
                intent.putExtra("com.solrovia.garrabex.evbedex.extra.episode_model", episode);
            }
            resultSender.sendBroadcast(intent);
        }
    }

    @Override
    protected void handleTaskStarted(Intent resultIntent) {
        resultIntent.setAction("com.solrovia.garrabex.evbedex_load_failure");
        getLocalBroadcastManager().sendBroadcast(resultIntent);
    }

    @Override
    protected void saveResultSet(Bundle outState, String tag) {

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {

    }

    /**
     * Merges the page from the intent's "ResultSet" extra, then returns the page number before
     * advancing it. On the first call it returns 1 and page becomes 2.
     */
    @Override
    protected int getResultCount(Intent resultSet) {
        // Merge current list
        mergeEpisodes((EpisodeDataSet) resultSet.getSerializableExtra("ResultSet"));

        return page++;
    }

    /**
     * Merges a page with a non-null array and sets the offset to the page plus one. noMoreData is
     * set when the page holds fewer than 20 items, so 20 leaves it false and 5 sets it true. It
     * returns the item count, or 0 for a non-EpisodeDataSet result or a null array.
     */
    @Override
    public int accumulateResult(String tag, Object result, Intent resultSet, boolean processLeftovers) {
        resetBackgroundTaskState();

        if (result instanceof EpisodeDataSet) {
            EpisodeDataSet episodes = (EpisodeDataSet) result;
            if (episodes.getEpisodes() != null) {
                mergeEpisodes(episodes);

                setOffset(getOffset() + 1);

                int size = episodes.getEpisodes().length;

                noMoreData = size < 20 ? true : false;

                return episodes.getEpisodes().length;
            }
        }

        return 0;
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        playbackManager = PlayerFacade.getInstance();

        settings = ApplicationSingleton.getInstance();

        evbeDexManager = EvbeDexService.getInstance();

        loaderState = new Parameter();
        // Must run before any loader task reads the task data, since the task's loadEpisodes calls
        // parameter.getType().
        loaderState.setType(this);

        setOffset(page);

        playerSettings = ApplicationSingleton.getInstance();
        // For sending intent results
        resultSender = getLocalBroadcastManager();
    }

    /**
     * A row is selected only when it is the episode now in play. The active zone must be pending
     * or busy, its source must be EVBEDEX_PODCAST, and the service's current episode must be
     * non-null with the same ID. Any other case, including a payload that is not an Episode,
     * returns false.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig mode, int position) {
        if (mode.getPayload() instanceof Episode) {
            Episode radio = (Episode) mode.getPayload();
            if (!playbackManager.hasPending(playerSettings.getActiveZone()) && !playbackManager.isBusy(playerSettings.getActiveZone())) {
                return false;
            } else if (playbackManager.getSource(playerSettings.getActiveZone()) != MediaSource.EVBEDEX_PODCAST
                    || EvbeDexService.getInstance().getCurrentEpisode() == null || EvbeDexService.getInstance().getCurrentEpisode().getID() != radio.getID()) {

                return false;
            } else {
                // It is the same podcast
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onMenuDismissed(PopupMenu menu, ListItemConfig model, int position) {

    }

    @Override
    public void onMenuShowing(PopupMenu menu, ListItemConfig model, int position) {

    }

    @Override
    public boolean onMenuItemSelected(PopupMenu popupMenu, MenuItem item, ListItemConfig model, int position) {
        // Returns true for every item without acting on it.
        return true;
    }

    /**
     * Called from onListItemClick when the tapped episode is the one already playing.
     */
    private void launchNowPlaying() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.solrovia.garrabex.evbedex.ui.launch_episode_now_playing_intent_action");
        getLocalBroadcastManager().sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Background loader for one page of episodes. Its setters only store values: setFailureAction holds
     * the action for error results, showError the action for success results, setPageLimit the
     * limit, setProgress the offset, showData the Parameter, and onDataReceived the service.
     */
    public static class AsyncEpisodesLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * Replaced by onDataReceived with the service the fragment supplies as its task parameter.
         */
        private EvbeDexService evbeDexManager = EvbeDexService.getInstance();
        private Parameter parameter;
        private int offset;
        private int limit;

        // Error object for sending back to clients
        private com.solrovia.garrabex.sdk.evbedex.models.Error firstError;

        private EpisodeDataSet result;

        private LocalBroadcastManager resultCallback;

        private String successAction;
        private String errorAction;

        @Override
        public void setFailureAction(String action) {
            errorAction = action;
        }

        @Override
        public void setPageLimit(int limit) {
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object res) {
            deliverResult((EvbeDexSession) res);
        }

        /**
         * Delegates the fetch to the EpisodeLoader stored in the Parameter, passing the service,
         * offset, limit and null. An EvbeDexException becomes its error enum, and its first error
         * is kept for deliverResult.
         */
        protected EvbeDexSession loadEpisodes(Void... params) {
            EvbeDexSession errorCode = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;

            // Attempt to get episodes
            try {
                result = parameter.getType().loadEpisodes(evbeDexManager, offset, limit, null);
            } catch (EvbeDexException rte) {
                errorCode = rte.getErrorEnum();
                firstError = rte.getFirstError();
            }

            return errorCode;
        }

        @Override
        public void setLoader(LocalBroadcastManager sender) {
            resultCallback = sender;
        }

        @Override
        public void setProgress(int offset) {
            this.offset = offset;
        }

        @Override
        public void showData(Object object) {
            parameter = (Parameter) object;
        }

        @Override
        public void showError(String action) {
            successAction = action;
        }

        @Override
        public void onDataReceived(Object object) {
            evbeDexManager = (EvbeDexService)object;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The returned EvbeDexSession reaches deliverResult through onPostExecute.
            return loadEpisodes((Void[])objects);
        }

        /**
         * On success it broadcasts the page under successAction with the Parameter's count and
         * enabled flag. NoMoreData is true when fewer than 20 episodes arrived or none, so 3 gives
         * true and 20 gives false. Any other code broadcasts under errorAction with the first
         * error and the code enum.
         */
        protected void deliverResult(EvbeDexSession errorCode) {
            Intent resultIntent = new Intent();

            if (errorCode == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) { // SUCCESS
                resultIntent.setAction(successAction);
                resultIntent.putExtra("ResultSet", result);
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.position", parameter.getCount());
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.is_shuffle", parameter.getEnabled());

                int size = result.getEpisodes() != null ? result.getEpisodes().length : 0;
                boolean noMoreData = result != null && result.getEpisodes() != null
                        && result.getEpisodes().length < 20
                        || size == 0;

                resultIntent.putExtra("NoMoreData", noMoreData);
            } else { // ERROR
                resultIntent.setAction(errorAction);

                resultIntent.putExtra("com.solrovia.garrabex.evbedex.error_code", firstError);
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.error_code_enum", errorCode);
            }

            // setLoader must have supplied the broadcast manager before this point, since
            // resultCallback is used directly.
            resultCallback.sendBroadcast(resultIntent);
        }
    }
}
