/*
 * Loads one level of a music-service browse tree on a background task, turns the returned set into
 * list rows, and reports every outcome through local broadcasts. createBackgroundTask hands back a
 * BrowseLoadTask, whose background step calls loadBrowseResult with the path strings a subclass
 * supplies; on the main thread handleLoadResult then either broadcasts the set on
 * getResultAction() with a NoMoreData flag, or sends an action chosen by the error code.
 * getResultCount reads the ResultSet extra of such an intent and merges each page into the
 * BrowseResultHolder view model, and toItemList builds the ListItemConfig rows from it. The
 * firstCall flag marks the root browse and changes the navigation icon, the row layouts and the
 * trailing settings row. The now-playing queue type skips the network request and lists the play
 * queue from the track status instead, while row taps broadcast navigation intents or start
 * playback through AmazonSingleton.
 */
package amazon.browse;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources.Theme;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.browse2.BrowseResultHolder;
import app.ui.ActionMenuFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import amazon.settings.AmazonSettingsFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonPathUtils;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.ItemDescription;
import com.solrovia.garrabex.sdk.amazon.ItemDescriptions;
import com.solrovia.garrabex.sdk.amazon.NavigationNodeDescription;
import com.solrovia.garrabex.sdk.amazon.NavigationNodeSummary;
import com.solrovia.garrabex.sdk.amazon.Playable;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.amazon.TrackDefinition;
import com.solrovia.garrabex.sdk.amazon.TrackInstance;
import com.solrovia.garrabex.sdk.amazon.TrackInstances;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import util.ArrayUtils;
import util.StringUtils;

/**
 * Subclasses supply the browse path, sub path, browse type and next-page loading; everything else
 * (loading, merging, row building, click routing and playing-row marking) is shared here and
 * driven by getBrowseType().
 */
public abstract class AmazonBrowseFragment extends ActionMenuFragment {

    /**
     * Page size reported by getDefaultLimit; it is also written as the total of the DataRecord
     * passed when playback starts from this list.
     */
    private static final int DEFAULT_LIMIT = 150;
    /**
     * Registered in createContentView and unregistered in onDestroyView, so each view creation
     * registers exactly one receiver that the matching view destruction removes.
     */
    private BroadcastReceiver trackUrlExpiredReceiver;
    /**
     * Written by the background task and read on the main thread in handleLoadResult; a null
     * return from loadBrowseResult leaves the previous set in place, so the handler can see the
     * set from an earlier load.
     */
    private BrowseSuperSet browseResult;
    /**
     * Set from a string resource on a fresh create, restored from saved state, and replaced by the
     * label of an inline item that has no node summary; getEmptyView2 renders it as HTML.
     */
    private String noContentMessage;
    /**
     * True only between onResume and onPause; the track-expiry receiver ignores broadcasts while
     * it is false, so a paused screen does not refresh itself.
     */
    private boolean resumed;
    /**
     * Taken from the self summary of the loaded node; it is the header title for non-queue types
     * and the container name in every ContainerInfo built here.
     */
    private String title;
    /**
     * Comes from the fragment arguments or saved state; canSelectItem compares it with the current
     * track id, so a track is marked only on the container it was started from.
     */
    private String containerId;
    /**
     * Header image URL; a radio item tap overwrites it with that item's image before building the
     * ContainerInfo, so the header changes too.
     */
    protected String containerArtUri;
    /**
     * True for the root browse, where both path strings are empty; it is only recomputed for the
     * first page (offset 0) and survives recreation through saveResultSet and restoreResultSet.
     */
    private boolean firstCall;
    /**
     * The three singletons below are fetched in onAttach, so loading, clicks and selection checks
     * must run only after the fragment is attached.
     */
    private AmazonManager amazonHelper;
    private PlayerFacade player;
    private ApplicationSingleton deviceSettings;

    /**
     * Background loader for one page: doInBackground delegates to loadInBackground, and
     * onPostExecute feeds its return value to handleLoadResult on the main thread.
     */
    private class BrowseLoadTask extends MediumPriorityAsyncTask {

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground only ever returns the AmazonResult produced by
            // loadInBackground.
            handleLoadResult((AmazonResult) result);
        }

        /**
         * Returns SUCCESS unless the request throws or the returned set carries a server error
         * with text. For the now-playing queue no request is made at all and SUCCESS comes back at
         * once, because that list is read from the play queue in getSavedResultSet.
         */
        protected AmazonResult loadInBackground(Void... args) {
            AmazonResult e = AmazonResult.SUCCESS;
            try {
                if (getBrowseType() != AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
                    BrowseSuperSet result = loadBrowseResult();
                    if (result != null) {
                        // Stored in the outer field so handleLoadResult, and its error branches in
                        // particular, can inspect the set after the background step ends.
                        browseResult = result;
                        // An error object whose brief and error string are both empty still counts
                        // as success; with either text present, for example a brief alone, the
                        // load reports AMAZON_REQ_ERROR_FAILED and the set is left in browseResult
                        // for the error broadcast.
                        if (browseResult.getServerError() != null && (browseResult.getServerError().getBrief().length() > 0 || browseResult.getServerError().getErrorString().length() > 0)) {
                            return AmazonResult.AMAZON_REQ_ERROR_FAILED;
                        }
                    }
                }
            } catch (AmazonException ae) {
                // The exception's own code replaces SUCCESS, so handleLoadResult can route
                // network, authentication and request failures differently.
                e = ae.getErrorEnum();
            }
            return e;
        }

        /**
         * Routes the load outcome: success, or any outcome of the root browse, is broadcast as a
         * result set; every other code is mapped to a navigation or error broadcast, and some
         * failure shapes send nothing.
         */
        protected void handleLoadResult(AmazonResult result) {
            boolean nomoreData = true;
            // The root browse is broadcast even on failure, so the root list still gets a result
            // and can end its paging instead of showing an error.
            if (result == AmazonResult.SUCCESS || firstCall) {
                Intent i = new Intent();
                i.setAction(getResultAction());
                boolean createUserMessage = false;
                if (browseResult == null && firstCall){
                    browseResult = new BrowseSuperSet();
                    createUserMessage = true;
                }
                // The set goes into the intent before the paging checks below; the receiver reads
                // it back as the ResultSet extra in getResultCount.
                i.putExtra("ResultSet", browseResult);
                if (browseResult != null && browseResult.getNodeDescription() != null && browseResult.getNodeDescription().getItems() != null) {
                    title = browseResult.getNodeDescription().getSelfSummary().getTitle();
                    // A next-page token means more data: the subclass is asked for that page right
                    // away, before this page's broadcast is sent, so pages load back to back.
                    if (browseResult.getNodeDescription().getNextPage() != null) {
                        nomoreData = false;
                        loadNextPage(browseResult.getNodeDescription().getNextPage());

                    }
                } else {
                    nomoreData = createUserMessage;
                }
                i.putExtra("NoMoreData", nomoreData);
                getLocalBroadcastManager().sendBroadcast(i);
            } else {

                // A changed base URL produces only a notification broadcast; no result set is
                // sent, so the list is not updated by this load.
                if(result == AmazonResult.GARRABEX_AMAZON_BASEURL_CHANGED){
                    String myTag = dataKey;
                    Intent i = new Intent();
                    i.setAction("com.solrovia.garrabex.amazon.baseurl_changed_intent_action");
                    getLocalBroadcastManager().sendBroadcast(i);
                }
                else if(result == AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED){
                    // Authentication errors route to the login screen through openLogin rather
                    // than showing an error.
                    String myTag = dataKey;
                    openLogin();
                }
                else if (result == AmazonResult.AMAZON_REQ_ERROR_FAILED) {
                    // A server error found by loadInBackground is sent whole under the playback
                    // error dialog key on the browse-failure action.
                    if (browseResult.getServerError() != null) {
                        Intent i = new Intent();
                        i.putExtra("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", browseResult.getServerError());
                        i.setAction("com.solrovia.garrabex.amazon.on_browse_failure");
                        getLocalBroadcastManager().sendBroadcast(i);
                    } else {
                        // Without a server error, only the first item is checked for a
                        // track-definition error; other items are not inspected, and if neither
                        // check matches, nothing is broadcast.
                        if (browseResult.getNodeDescription() != null && browseResult.getNodeDescription().getItems() != null && browseResult.getNodeDescription().getItems().getItemsList() != null && browseResult.getNodeDescription().getItems().getItemsList()[0].getPlayable() != null
                                && browseResult.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition() != null
                                && browseResult.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition().getError() != null) {
                            com.solrovia.garrabex.sdk.amazon.Error error;
                            error = browseResult.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition().getError();
                            Intent i = new Intent();
                            i.putExtra("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", error);
                            i.setAction("com.solrovia.garrabex.amazon.on_browse_failure");
                            getLocalBroadcastManager().sendBroadcast(i);

                        } else if (browseResult.getTrackChunkDesc() != null && browseResult.getTrackChunkDesc().getTrackInstances() != null && browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList() != null
                                && browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition() != null && browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition().getError() != null) {
                            // Second fallback: the first track instance of the track chunk is
                            // checked the same way and its error is reported on the same failure
                            // action.
                            com.solrovia.garrabex.sdk.amazon.Error error;
                            error = browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition().getError();
                            Intent i = new Intent();
                            i.putExtra("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", error);
                            i.setAction("com.solrovia.garrabex.amazon.on_browse_failure");
                            getLocalBroadcastManager().sendBroadcast(i);

                        }
                    }
                } else if (result == AmazonResult.AMAZON_REQ_ERROR_BAD_REQ || result == AmazonResult.AMAZON_REQ_METHOD_NOT_ALLOWED || result == AmazonResult.AMAZON_REQ_ERROR_FORBIDDEN || result == AmazonResult.AMAZON_REQ_ERROR_UN_AUTH ||
                        result == AmazonResult.GARRABEX_AMAZON_INVALID_REQUEST || result == AmazonResult.AMAZON_REQ_ERROR_SERVER_ERR) {
                    // A non-null superSet means getResultCount has already merged earlier pages,
                    // so a request error on a later page ends paging quietly; with nothing loaded
                    // yet the error code is sent to the browse fragment action instead.
                    if(((BrowseResultHolder) viewModel).superSet != null) {
                        // Ends paging with an empty result set
                        Intent dummyIntent = new Intent(getResultAction());
                        dummyIntent.putExtra("ResultSet", new BrowseSuperSet());
                        dummyIntent.putExtra("NoMoreData", true);
                        getLocalBroadcastManager().sendBroadcast(dummyIntent);
                    }else {
                        Intent i = new Intent();
                        i.setAction("com.solrovia.garrabex.amazon.browse_fragment");
                        i.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", result);
                        getLocalBroadcastManager().sendBroadcast(i);
                    }
                } else if (result == AmazonResult.OPERATION_TIMED_OUT ||result == AmazonResult.SSL_ERROR ||
                    result == AmazonResult.CONNECTION_FAILED||result == AmazonResult.COULD_NOT_RESOLVE_HOST || result == AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED) {

                    // Connection-level failures (timeout, TLS, connect, DNS, failed browse
                    // request) are handed to the error dialog action together with their code.
                    Intent i = new Intent();
                    i.setAction("com.solrovia.garrabex.amazon.error_dialog_fragment_intent_action");
                    i.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", result);
                    getLocalBroadcastManager().sendBroadcast(i);

                } else {

                    // Every other code goes out on the subclass's start action with the code
                    // attached, leaving its handling to that receiver.
                    Intent i = new Intent();
                    i.setAction(getStartAction());
                    i.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", result);
                    getLocalBroadcastManager().sendBroadcast(i);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast to Void[]; loadInBackground does not read them.
            return loadInBackground((Void[]) params);
        }

    }

    @Override
    protected Drawable getNavigationIcon() {
        // The navigation icon colour is resolved from the current theme, so themed subclasses get
        // matching icons.
        TypedValue tv = new TypedValue();
        Theme theme = getThemedContext().getTheme();
        theme.resolveAttribute(AttrIds2.navigationIconColor, tv, true);
        int iconColorResId = tv.resourceId;
        // The root browse gets a themed icon tinted with the resolved colour; deeper screens keep
        // the superclass icon, and until the first load or a restore sets firstCall, the
        // superclass icon is used.
        if (firstCall) {
            return ApplicationSingleton.combineResources(
                    getResources(),
                    ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIcon),
                    iconColorResId);
        } else {
            return super.getNavigationIcon();
        }
    }


    @Override
    public void onAttach(Context activity) {
        new StringBuilder()
                .append("onAttach this [")
                .append(this)
                .append("]");
        super.onAttach(activity);
        // Loading, click handling and canSelectItem all dereference these three fields, which is
        // why they are filled here rather than lazily.
        player = PlayerFacade.getInstance();
        deviceSettings = ApplicationSingleton.getInstance();
        amazonHelper = AmazonManager.getInstance();
    }

    @Override
    protected boolean shouldShowHeader() {
        // Only playlists show a header; header layout, header image, the header quality badge and
        // header-text clicks all follow this result.
        return getBrowseType() == AmazonSingleton.BrowseType.PLAYLIST;
    }

    @Override
    protected String getHeaderTitle() {
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            // For the now-playing queue the header shows the song name from the current track
            // metadata instead of the loaded container's title.
            return AmazonManager.getInstance().getTrackStatus().getCurrentMetaData().getSongName();
        } else {
            return title;
        }

    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    /**
     * Runs on the background thread. Both path strings default to the empty string, so the root
     * test and the request never see a value that fails StringUtils.isNotNull; the third
     * browseContainer argument is always the empty string.
     */
    protected BrowseSuperSet loadBrowseResult() throws AmazonException {
        String browseString;
        if (StringUtils.isNotNull(getBrowseString())) {
            browseString = getBrowseString();
        } else {
            browseString = "";
        }
        String browseSubString;
        if (StringUtils.isNotNull(getBrowseSubString())) {
            browseSubString = getBrowseSubString();
        } else {
            browseSubString = "";
        }
        // The root browse has neither a path nor a sub path; its next pages (offset past 0) stay the root's
        if (getOffset() == 0) {
            firstCall = browseString.equalsIgnoreCase("") && browseSubString.equalsIgnoreCase("");
        }
        // An AmazonException thrown here is caught in loadInBackground and turned into its error
        // code.
        return amazonHelper.browseContainer(browseString, browseSubString, "");
    }

    /**
     * Called from handleLoadResult with the token of the page just loaded, before that page's
     * broadcast is sent.
     */
    protected abstract void loadNextPage(String nextPageToken);

    /**
     * Used for the browse request, the root test in loadBrowseResult, the play-all DataRecord
     * label and the play-all loader comparison.
     */
    protected abstract String getBrowseString();

    /**
     * Used for the browse request, the root test and the play-all DataRecord summary.
     */
    protected abstract String getBrowseSubString();

    /**
     * Drives the theme, the header, the row layouts, click routing, selection checks and whether a
     * network request is made at all.
     */
    protected abstract AmazonSingleton.BrowseType getBrowseType();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        // Arguments are read only on a fresh create; on recreation containerId and
        // noContentMessage are expected to come back through restoreResultSet from what
        // saveResultSet stored.
        if (savedInstanceState == null && (args = getArguments()) != null) {
            containerId = args.getString("com.solrovia.garrabex.amazon.extra.container_id");
            noContentMessage = getString(StringResourceIds.noContentMessage);
        }
    }

    /**
     * Returns the header badge drawable for a list whose playable items all share one streaming
     * quality, or -1, and writes the inherited hasHeaderActions flag as a side effect. The first
     * item's quality is the reference and each later one is compared by ordinal, so [HD, HD, HD]
     * gives hdHeaderBadge on a playlist while [HD, ULTRA_HD_96KHz] stops at the second item with
     * -1. Two Ultra HD rates also differ by ordinal, so mixing 48 and 96 kHz gives -1 even though
     * both share a badge. An empty array leaves the flag unchanged and returns -1.
     */
    protected int getAllQualityResId(Object items) {
        int resId = -1;
        StreamingQualityEnum streamingQualityEnum = null;
        StreamingQualityEnum compareQualityEnum = null;
        for (int i = 0; i < ((ItemDescription[])items).length; i++) {
            ItemDescription itemDescription = ((ItemDescription[])items)[i];
            if (itemDescription.getPlayable() != null) {
                // A playable item without a track definition or quality cannot be compared, so
                // header actions are turned off and the scan stops.
                if (itemDescription.getPlayable().getTrackDefinition() == null || itemDescription.getPlayable().getTrackDefinition().getStreamingQualityEnum() == null) {
                    hasHeaderActions = false;
                    break;
                }
                if (i == 0) {
                    streamingQualityEnum = itemDescription.getPlayable().getTrackDefinition().getStreamingQualityEnum();
                    compareQualityEnum = streamingQualityEnum;
                } else {
                    compareQualityEnum = itemDescription.getPlayable().getTrackDefinition().getStreamingQualityEnum();
                }
                if (streamingQualityEnum != null && compareQualityEnum != null) {
                    // The flag is recomputed for every compared item, so it reflects whether the
                    // current item matches the first.
                    hasHeaderActions = (streamingQualityEnum.ordinal() == compareQualityEnum.ordinal());
                }
                if (!hasHeaderActions) {
                    break;
                }
            } else {
                hasHeaderActions = false;
            }
        }
        // The badge is only chosen when a header is shown and all compared items matched;
        // compareQualityEnum then holds the shared quality.
        if (compareQualityEnum != null && shouldShowHeader() && hasHeaderActions) {
            switch (compareQualityEnum) {
                case HD:
                    resId = DrawableIds.hdHeaderBadge;
                    break;
                case ULTRA_HD_48KHz:
                case ULTRA_HD_96KHz:
                case ULTRA_HD_192KHz:
                    resId = DrawableIds.ultraHdHeaderBadge;
                    break;
                default:
                    resId = -1;
            }
        }
        return resId;
    }

    @Override
    protected int getThemeResId() {
        // Playlist and now-playing screens get their own themes; every other browse type uses the
        // default theme.
        if(getBrowseType() == AmazonSingleton.BrowseType.PLAYLIST){
            return StyleIds.themePlaylist;
        }else if(getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE){
            return StyleIds.themeNowPlayingQueue;
        }
        return StyleIds.themeDefault;
    }

    /**
     * Maps a quality to the per-row badge drawable: HD gets the HD badge, all three Ultra HD rates
     * share one badge, and any other value falls through to -1.
     */
    protected int getQualityResId(Object streamingQuality) {
        switch ((StreamingQualityEnum) streamingQuality) {
            case HD:
                return DrawableIds.hdBadge;
            case ULTRA_HD_48KHz:
            case ULTRA_HD_96KHz:
            case ULTRA_HD_192KHz:
                return DrawableIds.ultraHdBadge;
        }
        return -1;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // The expiry receiver is registered before the superclass builds the view and stays
        // registered until onDestroyView.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.amazon.track_url_expired");
        trackUrlExpiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expiry broadcasts are handled only while resumed; paused screens in the back
                // stack do nothing.
                if (resumed && intent.getAction().equals("com.solrovia.garrabex.amazon.track_url_expired")) {
                    String myTag = dataKey;
                    // Search screens ask for their search to be rerun, sending the text from
                    // getSubtitle as the query; other types drop their cached set and reload.
                    if(getBrowseType() == AmazonSingleton.BrowseType.SEARCH){
                        Intent notificationIntent = new Intent("com.solrovia.garrabex.amazon.track_url_expired_refresh_search_list");
                        notificationIntent.putExtra("com.solrovia.garrabex.amazon.extra.search_query",getSubtitle());
                        getLocalBroadcastManager().sendBroadcast(notificationIntent);
                    }else {
                        clearBrowseResult();
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(trackUrlExpiredReceiver, intentFilter);

        // The content view comes from the superclass; the now-playing bar is only hidden when both
        // the header and the now-playing queue type apply.
        View view = super.createContentView(context, container, savedInstanceState);
        if (shouldShowHeader() && getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            getListView().findViewById(ViewIds.nowPlayingBar).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in createContentView, so the receiver does not outlive the
        // view.
        getLocalBroadcastManager().unregisterReceiver(trackUrlExpiredReceiver);
    }



    /**
     * Builds one row for a track item; the caller only calls it when the item has a playable with
     * a track definition. Artwork falls back from the image info URI to the image URL to the empty
     * string.
     */
    private void addTrackItem(ItemDescription item, ArrayList<ListItemConfig> items) {
        TrackDefinition trackDefinition = item.getPlayable().getTrackDefinition();
        String songName = trackDefinition.getTitle();
        String songArt;
        ListItemConfig result;
        if (trackDefinition.getImageInfo() != null) {
            songArt = trackDefinition.getImageInfo().getUri();
        } else if (trackDefinition.getImageUrl() != null) {
            songArt = trackDefinition.getImageUrl();
        } else {
            songArt = "";
        }
        String artistName = trackDefinition.getArtistName();
        String albumName = trackDefinition.getAlbumName();

        boolean hasArtistName = StringUtils.isNotEmpty(artistName);
        // Playlist and now-playing rows are text-only with a play icon; every other list uses
        // artwork rows.
        boolean isSongQueue = getBrowseType() == AmazonSingleton.BrowseType.PLAYLIST || getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE;

        if (isSongQueue) {
            if (hasArtistName) {
                result = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                // In queue rows the key holds the artist line, and the position carries the
                // per-track quality badge drawable id when the track has a quality.
                result.setKey(artistName);
                if (trackDefinition.getStreamingQualityEnum() != null) {
                    result.setPosition(getQualityResId(trackDefinition.getStreamingQualityEnum()));
                }
            } else {
                result = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
            }
        } else {
            // No artist and a blank album gives a single-line artwork row; otherwise the subtext
            // is built below.
            if (!hasArtistName && albumName.trim().length() <= 0) {
                result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
            } else {
                result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                // Both parts present joins them, e.g. artist "A" and album "B" give "A / B";
                // otherwise whichever non-blank part exists is used alone.
                if (artistName != null && artistName.trim().length() > 0 && albumName.trim().length() > 0) {
                    result.setKey(artistName + " / " + albumName);
                } else if (artistName != null && artistName.trim().length() > 0) {
                    result.setKey(artistName);
                } else if (albumName.trim().length() > 0) {
                    result.setKey(albumName);
                }
            }
            // Non-queue track rows carry the playable-node icon, and the subtitle slot carries the
            // artwork URL rather than visible text.
            result.setSummaryRes(DrawableIds.playableNodeIcon);
            result.setSubtitle(songArt);
        }
        result.setTitle(songName);
        result.setPayload(item);
        items.add(result);
    }

    /**
     * Appends one row per non-null item of a node to items. It first picks the header quality
     * badge for the whole node and pushes it to the toolbar; onResume reapplies it and onPause
     * clears it.
     */
    private void addItems(NavigationNodeDescription navigationNodeDescription, ArrayList<ListItemConfig> items) {
        ItemDescription[] listItems = navigationNodeDescription.getItems().getItemsList();
        if (listItems != null) {
            // selectedIndex receives the badge drawable id or -1 from getAllQualityResId, which
            // also sets hasHeaderActions for the header.
            selectedIndex = getAllQualityResId(listItems);
            setToolbarImageResource(selectedIndex);
            // Rows show artwork if any item has an image
            boolean hasArtwork = false;
            for (ItemDescription item : listItems) {
                if (item != null && (item.getImageInfo() != null || item.getImageUrl() != null)) {
                    hasArtwork = true;
                    break;
                }
            }
            for (ItemDescription item : listItems) {
                if (item != null) {
                    // Either a subtitle or an artist name makes the row two-line; the subtitle
                    // wins as the key below when both are present.
                    boolean hasArtistName = (StringUtils.isNotEmpty(item.getSubTitle()) ||
                            StringUtils.isNotEmpty(item.getArtistName()));
                    ListItemConfig result;
                    String text = item.getItemLabel();
                    // Items that can be played as a track go to addTrackItem; everything else
                    // becomes a navigation or container row here.
                    if (item.getPlayable() == null || item.getPlayable().getTrackDefinition() == null) {
                        // Root rows are always single-line artwork rows; they get an image URL
                        // only when some item in the node has art, and a missing image then
                        // becomes the empty string.
                        if (firstCall) {
                            result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                            if (hasArtwork) {
                                result.setSubtitle(item.getImageInfo() != null ? item.getImageInfo().getUri() : (item.getImageUrl() != null ? item.getImageUrl() : ""));
                            }
                        } else {

                            if (hasArtwork) {
                                if (hasArtistName) {
                                    result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                                } else {
                                    result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                                }
                                // The icon shows what a tap does: a playable without node summary
                                // plays directly, a playable with a node summary opens a playable
                                // container, and an item without a playable only navigates.
                                if (item.getNavigationNodeSummary() == null && item.getPlayable() != null) {
                                    result.setSummaryRes(DrawableIds.playableItemIcon);
                                } else if(item.getNavigationNodeSummary() != null && item.getPlayable() != null){
                                    result.setSummaryRes(DrawableIds.playableNodeIcon);
                                }
                                else {
                                    result.setSummaryRes(DrawableIds.nodeItemIcon);
                                }
                                String imageText = "";
                                if (item.getImageInfo() != null) {
                                    imageText = item.getImageInfo().getUri();
                                } else if (item.getImageUrl() != null) {
                                    imageText = item.getImageUrl();
                                }
                                // The subtitle slot carries the image URL, which is the empty
                                // string when this item has no image even though other items do.
                                result.setSubtitle(imageText);
                            } else {
                                if (hasArtistName) {
                                    result = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                                } else {
                                    result = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                                }
                            }
                            if (hasArtistName) {
                                String artistName = item.getSubTitle();
                                if (StringUtils.isEmpty(artistName)) {
                                    artistName = item.getArtistName();
                                }
                                result.setKey(artistName);
                            }
                        }
                        result.setTitle(text);
                        // A de-emphasized item is marked not selected; other rows keep the
                        // config's own default.
                        if (item.isDeEmphasize()) {
                            result.setSelected(false);
                        }
                        // The ItemDescription payload is what onListItemClick and canSelectItem
                        // read back from the row.
                        result.setPayload(item);
                        items.add(result);
                    } else {
                        addTrackItem(item, items);
                    }
                }
            }
        }
    }

    /**
     * Login is opened by broadcast; the receiver of that action performs the navigation.
     */
    private void openLogin() {
        Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.amazon.login_fragment");
        getLocalBroadcastManager().sendBroadcast(i);
    }

    /**
     * The skip flag is sent as false, so the radio now-playing screen is shown rather than
     * skipped.
     */
    private void openRadioNowPlaying() {
        Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.amazon.radio_now_playing_fragment");
        i.putExtra("com.solrovia.garrabex.amazon.extra.skip_this_fragment", false);
        getLocalBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The message is rendered as HTML, so markup in the string resource or in an inline item's
        // label is interpreted.
        TextView emptyView = (TextView) inflater.inflate(LayoutIds.noContentLayout, null, false);
        emptyView.setText(Html.fromHtml(getNoContentMessage()));
        return emptyView;
    }

    @Override
    public void onResume() {
        new StringBuilder()
                .append("onResume this [")
                .append(this)
                .append("]");
        // The header badge chosen by addItems is reapplied before the superclass resumes, because
        // onPause cleared it.
        setToolbarImageResource(selectedIndex);
        super.onResume();
        // From here on expiry broadcasts are handled.
        resumed = true;
    }

    @Override
    public void onPause() {
        new StringBuilder()
                .append("onPause this [")
                .append(this)
                .append("]");
        // Cleared before anything else so an expiry broadcast arriving during pause is ignored.
        resumed = false;
        // -1 clears the toolbar badge so it does not show on the next screen.
        setToolbarImageResource(-1);
        super.onPause();
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // In the now-playing queue the row position is the play queue index: tapping another song
        // starts playback from that index with a METADATA request, and tapping the current song
        // opens the now-playing screen.
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            if (amazonHelper.getTrackStatus().getCurrentIndex() != position) {
                SongInfo songInfo = (SongInfo) amazonHelper.getTrackStatus().getPlayQueue().get(position);
                Bundle songInfoBundle = new Bundle();
                songInfoBundle.putInt("com.solrovia.garrabex.amazon.extra.position", position);
                songInfoBundle.putSerializable("com.solrovia.garrabex.amazon.extra.container_info", new ContainerInfo(songInfo.getContainerName(), songInfo.getContainerId(), songInfo.getAlbumArtURI()));
                AmazonSingleton.getInstance().startPlaybackFromBundle(AmazonConstants.RequestType.METADATA, songInfoBundle, getLocalBroadcastManager());
            } else {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.amazon.now_playing_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
        }
        // The row payload decides the action: an ItemDescription navigates or plays, and the
        // settings payload from the root list opens settings.
        if (item.getPayload() instanceof ItemDescription) {
            ItemDescription selectedItem = (ItemDescription) item.getPayload();
            if (selectedItem.getNavigationNodeSummary() != null) {

                new StringBuilder()
                        .append(" CLICKED PRODUCTION PATH ")
                        .append(" getBrowseString() = ")
                        .append(getBrowseString())
                        .append(" getDescription() = ")
                        .append(selectedItem.getNavigationNodeSummary().getDescription());
            }

            // A node summary means navigation: appendPaths2 joins the browse path and description,
            // fills displayName, and the joined path serves as both browse path and container id
            // of the next screen.
            if (selectedItem.getNavigationNodeSummary() != null) {
                Intent i = new Intent();
                String temp = selectedItem.getNavigationNodeSummary().getDescription();
                String temp2 = selectedItem.getNavigationNodeSummary().getBrowsePath();
                AtomicReference<String> displayName = new AtomicReference<String>();
                String browsePath = AmazonPathUtils.appendPaths2(temp2, temp, displayName);
                i.putExtra("com.solrovia.garrabex.amazon.extra.desc_item_title", displayName.get());
                i.putExtra("com.solrovia.garrabex.amazon.extra.browse_node_path", browsePath);
                i.putExtra("com.solrovia.garrabex.amazon.extra.container_id", browsePath);
                // The subtitle is preferred over the artist name, matching the key chosen for the
                // row in addItems.
                if (StringUtils.isNotEmpty(selectedItem.getSubTitle())) {
                    i.putExtra("com.solrovia.garrabex.amazon.extra.artist_name", selectedItem.getSubTitle());
                } else if(StringUtils.isNotEmpty(selectedItem.getArtistName())){
                    i.putExtra("com.solrovia.garrabex.amazon.extra.artist_name", selectedItem.getArtistName());
                }
                // A node that is also playable opens as a playlist, which gives it the header and
                // play-all action; a plain node opens as a node.
                AmazonSingleton.BrowseType browseType = AmazonSingleton.BrowseType.NODE;
                if (selectedItem.getPlayable() != null) {
                    browseType = AmazonSingleton.BrowseType.PLAYLIST;
                }
                i.putExtra("com.solrovia.garrabex.amazon.extra.browse_type", browseType);
                i.putExtra("com.solrovia.garrabex.amazon.extra.skip_this_fragment", false);
                i.putExtra("com.solrovia.garrabex.amazon.extra.station_name", "");
                i.putExtra("com.solrovia.garrabex.amazon.extra.station_id", "");
                i.putExtra("com.solrovia.garrabex.amazon.extra.album_image_url", selectedItem.getImageInfo() != null ? selectedItem.getImageInfo().getUri() : "");
                i.putExtra("com.solrovia.garrabex.amazon.action_bar_title", item.getTitle());
                i.setAction("com.solrovia.garrabex.amazon.item.browse_node");
                getLocalBroadcastManager().sendBroadcast(i);
            } else if (selectedItem.getNavigationNodeSummary() == null && selectedItem.getPlayable() != null) {
                Playable ptr = selectedItem.getPlayable();
                if (ptr.getTrackDefinition() != null) {
                    AtomicReference<String> displayName = new AtomicReference<String>();
                    // appendPaths2 adds the playable's next page to its browse path; when the
                    // result equals the browse path, no loader class is passed to startPlayback.
                    String browsePath = AmazonPathUtils.appendPaths2(ptr.getBrowsePath(), ptr.getNextPage(), displayName);
                    Bundle songInfo = new Bundle();
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playable", ptr);
                    // getPlayables covers every item merged so far, in list order, so the playback
                    // request sees the whole loaded list.
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playables", getPlayables());
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.container_info", new ContainerInfo(title, containerId, containerArtUri));
                    // The DataRecord carries the current offset, the page size, the joined path
                    // and its display name.
                    DataRecord record = new DataRecord();
                    record.setIndex(getOffset());
                    record.setTotal(getDefaultLimit());
                    record.setLabel(browsePath);
                    record.setSummary(displayName.get());
                    AmazonSingleton.getInstance().startPlayback(AmazonConstants.RequestType.PLAYABLE, songInfo, getLocalBroadcastManager(), browsePath.equals(ptr.getBrowsePath()) ? null : AmazonSingleton.getInstance().getLoaderClass(), record,getResultAction(),getStartAction());
                } else if (selectedItem.getPlayable().getNaturalTrackPointer() != null) {
                    // When this zone is already playing or about to play radio and the active
                    // container id equals this item's joined path (ignoring case), the radio
                    // now-playing screen is opened instead of restarting the same station;
                    // canSelectItem uses the same path test.
                    if ((player.hasPending(deviceSettings.getActiveZone()) || player.isBusy(deviceSettings.getActiveZone())) && player.getSource(deviceSettings.getActiveZone()) == MediaSource.AMAZON_RADIO) {
                        AtomicReference<String> atomicDisplayName = new AtomicReference<String>();
                        String tempPath = selectedItem.getPlayable().getBrowsePath();
                        String containerPath = AmazonPathUtils.appendPaths2(tempPath, selectedItem.getPlayable().getSelf(), atomicDisplayName);
                        if (amazonHelper.getContainerInfo() != null && amazonHelper.getContainerInfo().getId() != null && amazonHelper.getContainerInfo().getId().equalsIgnoreCase(containerPath)) {
                            openRadioNowPlaying();
                            return;
                        }
                    }
                    Bundle songInfo = new Bundle();
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playable", selectedItem.getPlayable());
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playables", getPlayables());
                    // containerArtUri is updated before the ContainerInfo is built, so the radio
                    // container and the header use this item's image from now on.
                    if (selectedItem.getImageInfo() != null) {
                        containerArtUri = selectedItem.getImageInfo().getUri();
                    }
                    songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.container_info", new ContainerInfo(title, containerId, containerArtUri));
                    AmazonSingleton.getInstance().startPlaybackFromBundle(AmazonConstants.RequestType.RADIO, songInfo, getLocalBroadcastManager());
                }
            }
        } else if (item.getPayload() instanceof AmazonSettingsFragment) {
            Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.amazon.settings_fragment");
            getLocalBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected boolean canSelectItem(ListItemConfig result, int position) {
        // Rows are only marked while the active zone is busy or has a pending request; otherwise
        // no row is selectable and false is returned.
        if (player.isBusy(deviceSettings.getActiveZone()) || player.hasPending(deviceSettings.getActiveZone())) {
            // For track playback the current track instance must have a track definition before
            // any comparison is made.
            if (player.getSource(deviceSettings.getActiveZone()) == MediaSource.AMAZON_TRACK && amazonHelper.getCurrentTrackInstance() != null && amazonHelper.getCurrentTrackInstance().getTrackDefinition() != null) {
                if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
                    if (amazonHelper.getTrackStatus().getPlayQueue() != null) {
                        SongInfo currentSong = amazonHelper.getSessionManager();
                        // Queue rows carry no payload, so the match uses the row's title and key,
                        // compared ignoring case with the song and artist from getSessionManager.
                        boolean isThisIt = result.getTitle() != null && result.getKey() != null && currentSong.getSongName().equalsIgnoreCase(result.getTitle().toString()) && currentSong.getArtistName().equalsIgnoreCase(result.getKey());
                        return isThisIt;
                    }
                } else if (result.getPayload() instanceof ItemDescription) {
                    ItemDescription selectedItem = (ItemDescription) result.getPayload();
                    if (selectedItem.getPlayable() != null && selectedItem.getPlayable().getTrackDefinition() != null && selectedItem.getPlayable().getTrackDefinition().getTrackTag() != null) {
                        // Same track tag and matching title (a current track without a title
                        // counts as a match), and then the same container, so the same track
                        // listed in another container is not marked.
                        boolean myReturn = selectedItem.getPlayable().getTrackDefinition().getTrackTag().equals(amazonHelper.getCurrentTrackInstance().getTrackDefinition().getTrackTag())
                                && (amazonHelper.getCurrentTrackInstance().getTrackDefinition().getTitle() == null || amazonHelper.getCurrentTrackInstance().getTrackDefinition().getTitle().equalsIgnoreCase(selectedItem.getPlayable().getTrackDefinition().getTitle()));
                        return myReturn && StringUtils.isNotEmpty(containerId) && containerId.equals(amazonHelper.getCurrentTrackId());
                    }
                }
            } else if (player.getSource(deviceSettings.getActiveZone()) == MediaSource.AMAZON_RADIO) {
                // For radio the row matches when its joined browse path equals the active
                // container id ignoring case, the same test onListItemClick uses to reopen the
                // radio screen.
                if (amazonHelper.getContainerInfo() != null && amazonHelper.getContainerInfo().getId() != null && result.getPayload() instanceof ItemDescription) {
                    ItemDescription item = (ItemDescription) result.getPayload();
                    if (item.getPlayable() != null && item.getPlayable().getBrowsePath() != null) {
                        AtomicReference<String> atomicDisplayName = new AtomicReference<String>();
                        String tempPath = item.getPlayable().getBrowsePath();
                        String containerPath = AmazonPathUtils.appendPaths2(tempPath, item.getPlayable().getSelf(), atomicDisplayName);
                        return amazonHelper.getContainerInfo().getId().equalsIgnoreCase(containerPath);
                    }

                }
            }
        }
        return false;
    }

    /**
     * Builds the rows for a result set. Queue rows come from a List of SongInfo with a badge
     * derived from bit depth, sample rate and content type; browse rows come from a
     * BrowseSuperSet, and any other type, null included, throws.
     */
    @Override
    protected List<ListItemConfig> toItemList(Object resultSet) {
        ArrayList<ListItemConfig> results = new ArrayList<ListItemConfig>();
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            if (resultSet != null) {
                List<SongInfo> items = (List<SongInfo>) resultSet;
                for (SongInfo item : items) {
                    ListItemConfig result = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                    result.setTitle(item.getSongName());
                    result.setKey(item.getArtistName());
                    StreamingQualityEnum qualityEnum = AmazonSingleton.getStreamingQuality(item.getBitDepth(), item.getSampleRate(), item.getContentType());
                    result.setPosition(getQualityResId(qualityEnum));
                    results.add(result);
                }
            }
        } else {
            if (resultSet instanceof BrowseSuperSet) {
                BrowseSuperSet result = (BrowseSuperSet) resultSet;
                NavigationNodeDescription navigationNodeDescription = result.getNodeDescription();
                if (navigationNodeDescription != null && navigationNodeDescription.getItems() != null) {
                    // No display tags means a flat list; with tags, only a first tag equal to
                    // INLINE produces rows, and any other first tag leaves the list empty apart
                    // from the settings row.
                    if (navigationNodeDescription.getDisplayTagArray() == null || navigationNodeDescription.getDisplayTagArray().length <= 0) {
                        addItems(navigationNodeDescription, results);
                    } else {
                        // INLINE: each item becomes a header row followed by the rows of its
                        // nested node, so one response can hold several sections.
                        if (navigationNodeDescription.getDisplayTagArray()[0].equals(AmazonSingleton.ViewMode.INLINE.name())) {
                            ItemDescription[] listItems = navigationNodeDescription.getItems().getItemsList();
                            for (ItemDescription itemDescription : listItems) {
                                NavigationNodeSummary navigationNodeSummary = itemDescription.getNavigationNodeSummary();
                                // An inline item without a node summary is taken as a message: its
                                // label becomes the empty-view text and the rows built so far are
                                // returned, skipping the settings row.
                                if (navigationNodeSummary == null) {
                                    noContentMessage = itemDescription.getItemLabel();
                                    resetEmptyView();
                                    return results;
                                }
                                ListItemConfig inlineNode = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                                inlineNode.setTitle(navigationNodeSummary.getTitle());
                                results.add(inlineNode);
                                addItems(navigationNodeSummary.getNavigationNodeDescription(), results);
                            }
                        }
                    }
                }
                // The root list ends with a settings row, after its last page. Its
                // AmazonSettingsFragment payload is what onListItemClick checks to open settings.
                if (firstCall && noMoreData) {
                    ListItemConfig settingsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                    settingsItem.setTitle(getResources().getString(StringResourceIds.settingsLabel));
                    settingsItem.setIcon(getResources().getDrawable(DrawableIds.settingsIcon));
                    settingsItem.setPayload(new AmazonSettingsFragment());
                    results.add(settingsItem);
                }
            } else {
                throw new IllegalStateException("getListDataSet invoked with a type other than BrowseSuperSet");
            }
        }
        return results;
    }

    @Override
    protected Class getViewModelClass(){
        // The view model is cast to BrowseResultHolder throughout this class, so it must be this
        // class.
        return BrowseResultHolder.class;
    }

    @Override
    protected Object getSavedResultSet() {
        // The now-playing queue list is the play queue held by the track status; every other type
        // returns the set merged in the view model.
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            if (amazonHelper.isActive()) {
                return amazonHelper.getTrackStatus().getPlayQueue();
            } else {
                return amazonHelper.getTrackStatus().getPlayQueue();
            }
        } else {
            return ((BrowseResultHolder) viewModel).superSet;
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String targetTag) {
        // firstCall is saved because the root test in loadBrowseResult only runs at offset 0 and
        // would not be repeated for later pages.
        outState.putBoolean("com.solrovia.garrabex.amazon.ui.widget.extra_is_first_call", firstCall);
        outState.putString("com.solrovia.garrabex.amazon.ui.widget.extra.no_content_message", noContentMessage);
        // An empty or null title is not saved, so restoreResultSet leaves title unchanged in that
        // case.
        if (StringUtils.isNotEmpty(title)) {
            outState.putString("com.solrovia.garrabex.amazon.ui.widget.extra_playlist_name", title);
        }
        outState.putString("com.solrovia.garrabex.amazon.extra.container_id", containerId);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstance, String targetTag) {
        noContentMessage = savedInstance.getString("com.solrovia.garrabex.amazon.ui.widget.extra.no_content_message");
        // The boolean key is always saved, so a missing key only happens for a state not written
        // here and then gives false.
        firstCall = savedInstance.getBoolean("com.solrovia.garrabex.amazon.ui.widget.extra_is_first_call");
        if (savedInstance.containsKey("com.solrovia.garrabex.amazon.ui.widget.extra_playlist_name")) {
            title = savedInstance.getString("com.solrovia.garrabex.amazon.ui.widget.extra_playlist_name");
        }
        if (savedInstance.containsKey("com.solrovia.garrabex.amazon.extra.container_id")) {
            // containsKey is checked first, so a saved null container id comes back as the empty
            // string through the default.
            containerId = savedInstance.getString("com.solrovia.garrabex.amazon.extra.container_id", "");
        }
    }

    /**
     * One entry per merged item, in order, including null for items without a playable, so the
     * list has the same length and order as the item array.
     */
    ArrayList<Playable> getPlayables() {
        ArrayList<Playable> playables = new ArrayList<Playable>();
        ItemDescription[] items = ((BrowseResultHolder) viewModel).superSet.getNodeDescription().getItems().getItemsList();
        for (ItemDescription item : items) {
            playables.add(item.getPlayable());
        }
        return playables;
    }

    @Override
    protected CharSequence getSubtitle() {
        // A fixed search title string; the expiry receiver also sends it as the query when
        // refreshing a search list.
        return getResources().getString(StringResourceIds.searchTitle);
    }

    protected String getNoContentMessage() {
        return noContentMessage;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // The limit and offset arguments are not passed on; the task reads the offset through
        // getOffset in loadBrowseResult.
        return new BrowseLoadTask();
    }

    @Override
    protected Drawable getLogo() {
        // The logo is a flat colour drawable from the action bar background colour of the themed
        // context.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), ColorIds.actionBarBackground));
    }

    @Override
    protected boolean shouldShowLogo() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void handleTaskStarted(Intent i) {
        // Task-start notices go out on the browse fragment action, which is also the action used
        // for request errors when nothing is loaded.
        i.setAction("com.solrovia.garrabex.amazon.browse_fragment");
        getLocalBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected int getHeaderLayoutId() {
        // Playlists use the playlist header layout; other types keep whatever the superclass
        // provides.
        if (shouldShowHeader()) {
            return LayoutIds.playlistHeaderLayout;
        } else {
            return super.getHeaderLayoutId();
        }
    }

    @Override
    protected String getHeaderImageUrl() {
        if (shouldShowHeader()) {
            // The playlist header image is containerArtUri, which a radio item tap can also
            // change.
            return containerArtUri;
        } else {
            return super.getHeaderImageUrl();
        }
    }

    @Override
    protected void onFirstActionClick(View v) {
        // Play-all: the first non-null playable of the merged list starts playback, and the full
        // getPlayables list goes with it.
        BrowseResultHolder holder = (BrowseResultHolder) viewModel;
        ArrayList<Playable> playables;
        if (holder.superSet != null && holder.superSet.getNodeDescription() != null && holder.superSet.getNodeDescription().getItems() != null && holder.superSet.getNodeDescription().getItems().getItemsList() != null) {
            playables = new ArrayList<Playable>();
            ItemDescription[] items = holder.superSet.getNodeDescription().getItems().getItemsList();
            for (ItemDescription item : items) {
                if (item != null && item.getPlayable() != null) {
                    playables.add(item.getPlayable());
                }
            }
            Bundle songInfo = new Bundle();
            songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playable", playables.get(0));
            songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.playables", getPlayables());
            songInfo.putSerializable("com.solrovia.garrabex.amazon.extra.container_info", new ContainerInfo(title, containerId, containerArtUri));
            DataRecord record = new DataRecord();
            record.setIndex(getOffset());
            record.setTotal(getDefaultLimit());
            // Unlike a single-track tap, the DataRecord here carries the screen's own browse
            // string and sub string.
            record.setLabel(getBrowseString());
            record.setSummary(getBrowseSubString());
            // No loader class is passed when the first playable's browse path equals this screen's
            // browse string.
            AmazonSingleton.getInstance().startPlayback(AmazonConstants.RequestType.PLAYALL, songInfo, getLocalBroadcastManager(), playables.get(0).getBrowsePath().equals(getBrowseString()) ? null : AmazonSingleton.getInstance().getLoaderClass(), record,getResultAction(),getStartAction());
        }
    }

    @Override
    protected void onHeaderTextClick(String title, String artist, String imageText) {
        if (shouldShowHeader()) {
            // The dialog opens only when the header text is cut off and there is a title or artist
            // to show; each extra is added only when non-empty.
            if (isEllipsized() && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist))) {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.amazon.playlist_header_dialog");
                if (!TextUtils.isEmpty(title)) {
                    i.putExtra("com.solrovia.garrabex.amazon.extra_title", title);
                }
                if (!TextUtils.isEmpty(artist)) {
                    i.putExtra("com.solrovia.garrabex.amazon.extra_artist_info", artist);
                }
                getLocalBroadcastManager().sendBroadcast(i);
            }
        }
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Merges a newly delivered page into the view model and returns how many entries that page
        // alone holds; getResultAction broadcasts carry the set under the ResultSet key.
        BrowseSuperSet resultSet = (BrowseSuperSet) intent.getSerializableExtra("ResultSet");
        BrowseResultHolder holder = (BrowseResultHolder) viewModel;
        // A queue broadcast without a set counts as zero and leaves the view model untouched.
        if (resultSet == null && getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            return 0;
        } else if (holder.superSet != null) {
            // Append the new page to the results loaded so far
            if (holder.superSet.getNodeDescription() != null) {
                if (resultSet.getNodeDescription() != null) {
                    // The display tags and the self and parent summaries come from the first page.
                    // Only the item array grows.
                    NavigationNodeDescription nodeDescription = new NavigationNodeDescription();
                    // The merged description keeps the first page's summaries but not its
                    // next-page token; paging reads the token from browseResult in
                    // handleLoadResult instead.
                    nodeDescription.setDisplayTagArray(holder.superSet.getNodeDescription().getDisplayTagArray());
                    nodeDescription.setSelfSummary(holder.superSet.getNodeDescription().getSelfSummary());
                    nodeDescription.setParentSummary(holder.superSet.getNodeDescription().getParentSummary());
                    ItemDescriptions itemDescriptions = new ItemDescriptions();
                    ItemDescription[] items;
                    if (resultSet.getNodeDescription().getItems() != null) {
                        // Example: 150 loaded items and a 40-item page give a 190-item list, while
                        // the item count field takes the new page's count.
                        items = ArrayUtils.concat(holder.superSet.getNodeDescription().getItems().getItemsList(), resultSet.getNodeDescription().getItems().getItemsList());
                        itemDescriptions.setItemDescCount(resultSet.getNodeDescription().getItems().getItemDescCount());
                    } else {
                        // A page without items keeps the old list, and the count field of the new
                        // ItemDescriptions stays unset.
                        items = holder.superSet.getNodeDescription().getItems().getItemsList();
                    }
                    itemDescriptions.setItemsList(items);
                    nodeDescription.setItems(itemDescriptions);
                    holder.superSet.setNodeDescripiotn(nodeDescription);
                }
            } else {
                // When nothing had a node description yet, the new page's description is taken as
                // is, next-page token included.
                holder.superSet.setNodeDescripiotn(resultSet.getNodeDescription());
            }
            if (holder.superSet.getTrackChunkDesc() != null) {
                if (resultSet.getTrackChunkDesc() != null) {
                    TrackInstances trackInstances = new TrackInstances();
                    // Track instances are concatenated the same way, with the instance count taken
                    // from the new page.
                    TrackInstance[] items = ArrayUtils.concat(holder.superSet.getTrackChunkDesc().getTrackInstances().getInstanceList(), resultSet.getTrackChunkDesc().getTrackInstances().getInstanceList());
                    trackInstances.setInstanceCount(resultSet.getTrackChunkDesc().getTrackInstances().getInstanceCount());
                    trackInstances.setInstanceList(items);
                    holder.superSet.getTrackChunkDesc().setTrackInstances(trackInstances);
                }
            } else {
                holder.superSet.setTrackChunkDesc(resultSet.getTrackChunkDesc());
            }

        } else {
            // With nothing loaded, the first page becomes the held set as is; clearBrowseResult
            // returns the holder to this state.
            holder.superSet = resultSet;
        }
        if(shouldShowHeader()) {
            // The header is rebuilt after every merge so its title and image follow the latest
            // data; the header bar is only made visible when the header title is non-empty.
            reinitializeHeader();
            if (getHeaderTitle() != null && !getHeaderTitle().isEmpty()) {
                getListView().findViewById(ViewIds.playlistHeaderBar).setVisibility(View.VISIBLE);
            }
        }
        // The count covers only the new page, not the merged total: the 40-item page above returns
        // 40, and a set with neither items nor track instances returns 0.
        int result = 0;
        if (resultSet != null) {
            if (resultSet.getNodeDescription() != null) {
                ItemDescription[] list = null;
                if (resultSet.getNodeDescription().getItems() != null) {
                    list = resultSet.getNodeDescription().getItems().getItemsList();
                }
                if (list != null) {
                    result = list.length;
                }
            } else if (resultSet.getTrackChunkDesc() != null) {
                TrackInstance[] list = null;
                if (resultSet.getTrackChunkDesc().getTrackInstances() != null) {
                    list = resultSet.getTrackChunkDesc().getTrackInstances().getInstanceList();
                }
                if (list != null) {
                    result = list.length;
                }
            }
        }
        return result;
    }

    @Override
    protected int getDefaultLimit() {
        // 150 entries per page.
        return DEFAULT_LIMIT;
    }

    protected boolean isDynamic() {
        return true;
    }

    protected void clearBrowseResult() {
        ((BrowseResultHolder) viewModel).superSet = null;
        // The list is reloaded right after, so the screen is refilled from a fresh first page.
        reloadListView();
    }

    @Override
    protected String getActionName() {
        // The search-launch action this screen's action menu uses.
        return "com.solrovia.garrabex.amazon.launch_search_fragment";
    }
}
