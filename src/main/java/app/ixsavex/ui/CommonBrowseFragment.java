/*
 * Shows one IxsaVex catalog section as a list, chosen by the SectionType in the fragment's
 * arguments: genres, stations, a genre's playlists, mixes or schedules. createBackgroundTask
 * starts a LoadDataSetTask that fetches the section into a CommonDataSet and broadcasts either the
 * set or an error code, under action names built from requestType. getResultCount takes the set
 * from the success intent and keeps it in the IxsaVexApp view model, and toItemList turns it into
 * one play-icon row per Genre, Playlist or Mix. onCreate must set requestType, and onAttach the
 * singletons, before actions are named, tasks run or taps are handled.
 */
package app.ixsavex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.CommonDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.Genre;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.ixsavex.ui.IxsaVexManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import org.apache.commons.lang3.StringUtils;
import viewmodel.IxsaVexApp;

import java.util.ArrayList;
import java.util.List;

import app.brametec.SectionType;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

public class CommonBrowseFragment extends MediaListFragment {

    /** reference to the IxsaVex MR */
    private IxsaVex ixsaVex;

    /** reference to the account services facade */
    private PlayerFacade accountService;

    /** reference to the application controller */
    private ApplicationSingleton appController;

    /** identifies which data to load from server */
    private SectionType requestType;

    /** genre whose playlists are to be shown */
    private String genreId;

    /** title for action bar */
    private String actionBarTitle;

    /**
     * Loads the whole section in one call. It keeps its own copies of the genre id, title and
     * request type given at construction, fills resultSet in doInBackground and reports the
     * outcome through local broadcasts.
     */
    private class LoadDataSetTask extends MediumPriorityAsyncTask<Void, Void, IxsaVexErrorCode> {

        /** result set for the request */
        private CommonDataSet resultSet;

        /** genre title */
        private String titleArg;

        /** id of genre */
        private String genreIdArg;

        /** request type */
        private SectionType requestTypeArg;

        public LoadDataSetTask(String genreId, String title, SectionType requestType) {
            genreIdArg = genreId;
            titleArg = title;
            requestTypeArg = requestType;
        }

        @Override
        protected void onPostExecute(IxsaVexErrorCode param) {
            // Forwards to broadcastResult, which is also where super.onPostExecute is called.
            broadcastResult(param);
        }

        @Override
        protected IxsaVexErrorCode doInBackground(Void... params) {
            // Starts as success, and only a IxsaVexException replaces it. A request type
            // missing from the switch therefore returns success with an empty CommonDataSet.
            IxsaVexErrorCode errorCode = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;
            // A new set is made for each run. Only the setter that matches the request type is
            // called, and toItemList reads back the same part for that type.
            resultSet = new CommonDataSet();
            try {
                switch (requestTypeArg){
                    case GENRES:
                        resultSet.setGenreDataSet(getIxsaVex(CommonBrowseFragment.this).getGenres());
                        break;
                    case STATIONS:
                        resultSet.setPlaylistDataSet(getIxsaVex(CommonBrowseFragment.this).getStations());
                        break;
                    case GENRE_PLAYLIST:
                        // The title is the fragment's actionBarTitle. For GENRE_PLAYLIST it is the
                        // genre name that was put in the intent when a Genre row was tapped.
                        resultSet.setPlaylistDataSet(getIxsaVex(CommonBrowseFragment.this).getGenrePlaylists(genreIdArg, titleArg));
                        break;
                    case MIXES:
                        resultSet.setMixDataSet(getIxsaVex(CommonBrowseFragment.this).getMixes());
                        break;
                    case SCHEDULES:
                        // Schedules are stored in the mix part of the set, which is why toItemList
                        // reads mixes for both MIXES and SCHEDULES.
                        resultSet.setMixDataSet(getIxsaVex(CommonBrowseFragment.this).getSchedules());
                        break;
                }
            } catch (IxsaVexException e) {
                e.printStackTrace();
                // The exception's error enum replaces success, so broadcastResult takes its
                // failure branch and no result set is sent.
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        /**
         * Broadcasts result of loading data set from server
         */
        protected void broadcastResult(IxsaVexErrorCode errorCode) {
            // Runs the base task's post-execute step here, because the onPostExecute override
            // above calls only this method.
            super.onPostExecute(errorCode);
            if (errorCode == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS) {
                /* broadcast server response received intent */
                Intent intent = new Intent();
                // The action name is built from requestType, so screens for different section
                // types send on different success actions.
                intent.setAction(getResultAction());
                // getResultCount reads this "ResultSet" extra back. NoMoreData is always true
                // because the task loads the whole section at once and ignores offset and limit.
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                // On failure only the error enum is sent, under the per-type action that
                // getStartAction builds.
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Add LIST_ITEM_TEXT_PLAYICON to the given list of List item configs
     * @param title title of list item
     * @param payload object to store inside List item config
     */
    private void addListItem(String title, Object payload, ArrayList listItemConfigs) {
        // The payload is the Genre, Playlist or Mix itself. onListItemClick and canSelectItem read
        // it back to decide what a tap does and which row is marked.
        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
        config.setTitle(title);
        config.setPayload(payload);
        listItemConfigs.add(config);
    }

    /**
     * @return sound machine MR
     */
    static IxsaVex getIxsaVex(CommonBrowseFragment fragment) {
        // Lets the inner task reach the fragment's instance. This stays null until onAttach has assigned
        // it.
        return fragment.ixsaVex;
    }

    /**
     * Maps the section type to the player content type of a tapped item. STATIONS and
     * GENRE_PLAYLIST both give PLAYLIST, while GENRES and any type without a case stay NO_CONTENT.
     */
    private PlayerContentType getContentType(){
        PlayerContentType contentType = PlayerContentType.NO_CONTENT;
        switch (requestType) {
            case STATIONS:
                contentType = PlayerContentType.PLAYLIST;
                break;
            case GENRE_PLAYLIST:
                contentType = PlayerContentType.PLAYLIST;
                break;
            case MIXES:
                contentType = PlayerContentType.MIX;
                break;
            case SCHEDULES:
                contentType = PlayerContentType.SCHEDULE;
                break;
        }
        return contentType;
    }

    private void handleItemSelection(Object item, String Id, int position, PlayerContentType contentType){
        // Opens the now playing screen only when the active zone is pending or busy, its source is
        // IXSAVEX_MEDIA and IxsaVex's current stream id equals the tapped item's id. For example,
        // with stream "s1" playing, tapping the item with id "s1" opens now playing. Any other id,
        // or an idle zone, goes to IxsaVexManager.startIfFree with the row position and content
        // type.
        if ((this.accountService.hasPending(ApplicationSingleton.getInstance().getActiveZone())
                || this.accountService.isBusy(ApplicationSingleton.getInstance().getActiveZone())) &&
                this.accountService.getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.IXSAVEX_MEDIA &&
                getIxsaVex(this).getCurrentStreamId() != null &&
                getIxsaVex(this).getCurrentStreamId().equals(Id)) {
            /* service already playing, so simply launch the now playing screen */
            openNowPlaying();
        } else {
            /* launch sound machine specific now playing Activity */
            IxsaVexManager.getInstance().startIfFree(item, position, contentType, false, getLocalBroadcastManager());
        }
    }
    /**
     * Launch sound machine specific "Now Playing" fragment
     */
    private void openNowPlaying() {
        Intent intent = new Intent();
        // The broadcast carries no extras; only the action is sent.
        intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.sound_machine_theme;
    }

    @Override
    protected String getDataKey() {
        return "CommonBrowseFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return IxsaVexApp.class;
    }

    @Override
    protected String getStartAction() {
        // requestType must be set by this point, since calling toString on a null requestType
        // throws NullPointerException. Each section type gets its own failure action.
        return "com.solrovia.garrabex.ixsavex." + requestType.toString() + "_load_failure_intent_action";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.ixsavex." + requestType.toString() + "_load_success_intent_action";
    }

    @Override
    protected List toItemList(Object resultSet) {
        ArrayList result = new ArrayList();
        // A null result also throws here, since instanceof is false for null.
        if (!(resultSet instanceof CommonDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than CommonDataSet");
        }
        CommonDataSet dataSet = (CommonDataSet) resultSet;

        switch (requestType) {
            case GENRES:
                // A null or empty genre array adds no rows and leaves the returned list empty.
                Genre[] genres = dataSet.getGenreDataSet().getGenres();
                if (genres != null && genres.length > 0) {
                    for (Genre genre : genres) {
                        addListItem(genre.getName(), genre, result);
                    }
                }
                break;
            case STATIONS:
            // LoadDataSetTask put both types into the playlist part of the set, so they share one
            // branch.
            case GENRE_PLAYLIST:
                Playlist[] playlists = dataSet.getPlaylistDataSet().getPlaylists();
                if (playlists != null && playlists.length > 0) {
                    for (Playlist playlist : playlists) {
                        addListItem(playlist.getName(), playlist, result);
                    }
                }
                break;
            case MIXES:
            case SCHEDULES:
                Mix[] mixes = dataSet.getMixDataSet().getMixes();
                if (mixes != null && mixes.length > 0) {
                    for (Mix mix : mixes) {
                        addListItem(mix.getName(), mix, result);
                    }
                }
                break;
        }
        return result;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return this.getResources().getDrawable(AppResIds.navigation_icon);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The view is inflated without a parent, and the layout's root must be a TextView for the
        // cast below to succeed.
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView)view).setText(this.getString(StringResourceIds.empty_list_message));
        return view;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The cast expects the extra that broadcastResult put under "ResultSet". The set is stored
        // in the view model, where getSavedResultSet reads it, and the count returned is always 0.
        CommonDataSet result = (CommonDataSet) intent.getSerializableExtra("ResultSet");
        setResultSet(result);
        return 0;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Each call makes a new task with the fragment's current genre id, title and request type.
        // Offset and limit are not passed on.
        return new LoadDataSetTask(genreId, actionBarTitle, requestType);
    }

    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    /**
     * {@inheritDoc}
     * @return true
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * handle genre/station/mix/schedule item click
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {
        // Rows without a config or payload do nothing when tapped.
        if (config == null || config.getPayload() == null) {
            return;
        }
        Object item = config.getPayload();
        // A Genre row opens another instance of this screen in GENRE_PLAYLIST mode. The genre's id
        // and name are passed as the arguments that onCreate reads.
        if(item instanceof Genre) {
            // Building intent to browse playlists of the selected genre
            Genre genre = (Genre)item;
            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.common_browse_fragment");
            intent.putExtra("com.solrovia.garrabex.ixsavex.extra.genre_id", genre.getId());
            intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", genre.getName());
            intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.GENRE_PLAYLIST);
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (item instanceof Playlist) {
            Playlist playlist = (Playlist)item;
            // The playlist id is what handleItemSelection compares with the current stream id. The
            // content type comes from this screen's request type, not from the item.
            handleItemSelection(item, playlist.getId(), position, getContentType());
        } else if (item instanceof Mix) {
            Mix mix = (Mix)item;
            handleItemSelection(item, mix.getId(), position, getContentType());
        }
    }

    @Override
    public String getSubtitle() {
        return actionBarTitle;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Reuses the given intent, keeping whatever extras it holds, and sends it under a fixed
        // action that, unlike the one getStartAction builds, does not include the request type.
        intent.setAction("com.solrovia.garrabex.ixsavex.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Hold reference to the generated data set
     * @param resultSet resultSet
     */
    protected void setResultSet(CommonDataSet resultSet) {
        ((IxsaVexApp)this.viewModel).resultSet = resultSet;
    }

    /**
     * {@inheritDoc}
     * @return ResultSet
     */
    @Override
    protected Object getSavedResultSet() {
        // Reads the same view model field that setResultSet writes. The cast expects the view
        // model to be an IxsaVexApp, the class that getViewModelClass returns.
        return ((IxsaVexApp)this.viewModel).resultSet;
    }

    /**
     * {@inheritDoc}
     * @return true if the item is the stream currently playing on the active zone
     */
    @Override
    protected boolean canSelectItem(ListItemConfig config, int position) {
        boolean result = false;
        // A row is marked only when the active zone is pending or busy with IXSAVEX_MEDIA as
        // its source. Payloads other than Playlist or Mix are compared using "".
        if ((this.accountService.hasPending(appController.getActiveZone()) ||
                this.accountService.isBusy(appController.getActiveZone())) &&
                this.accountService.getSource(appController.getActiveZone()) == MediaSource.IXSAVEX_MEDIA) {
            String streamID = getIxsaVex(this).getCurrentStreamId();
            Object item = config.getPayload();
            String curObjId = "";
            if (item instanceof Playlist) {
                curObjId = ((Playlist)item).getId();
            } else if (item instanceof Mix) {
                curObjId = ((Mix)item).getId();
            }
            // isNotEmpty rejects a null or empty stream id, so rows whose id stays "" are never
            // marked. For example, stream "m7" marks only the Playlist or Mix whose id is "m7".
            if (StringUtils.isNotEmpty(streamID) && streamID.equals(curObjId)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** read arguments passed into the fragment */
        Bundle args = getArguments();
        if (args != null) {
            // With arguments present, genreId falls back to "" while the title and request type
            // become null if their keys are missing. Without arguments all three stay null.
            genreId = args.getString("com.solrovia.garrabex.ixsavex.extra.genre_id", "");
            actionBarTitle = args.getString("com.solrovia.garrabex.ixsavex.extra.action_bar_title");
            requestType = (SectionType) args.getSerializable("com.solrovia.garrabex.ixsavex.extra.request_type");
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The task, the tap handlers and canSelectItem all read these singletons, so those paths
        // rely on the fragment having been attached first.
        this.ixsaVex = IxsaVex.getInstance();
        this.accountService = PlayerFacade.getInstance();
        this.appController = ApplicationSingleton.getInstance();
    }

    /**
     * Only the request type is restored. The key argument is not used, and no list data is read
     * from the bundle.
     */
    @Override
    protected void restoreResultSet(Bundle saved, String key) {
        /** restore the request type from the saved state */
        requestType = (SectionType)saved.getSerializable("com.solrovia.garrabex.ixsavex.extra.request_type");
    }

    /**
     * The request type is saved under the same key the arguments use, and restoreResultSet reads
     * it back from there.
     */
    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        /** save the request type into the state bundle */
        bundle.putSerializable("com.solrovia.garrabex.ixsavex.extra.request_type", requestType);
    }
}
