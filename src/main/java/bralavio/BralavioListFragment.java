package bralavio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import app.bralavio.BralavioController;
import bralavio.favorite.BralaVioFavoriteManager;

import telretia.VtunerState;
import telretia.VtunerCommonResultSet;
import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import telretia.PlayableType;
import telretia.BralavioFacade;
import telretia.BralavioEpisode;
import telretia.BralavioException;
import telretia.ErrorCode;
import telretia.StationItem;
import telretia.BralavioCategory;
import telretia.TrackItem;
import telretia.BralavioListRequest;

/**
 * Base class for the bralaVio common list fragment. This fragment is used to display lists of bralavio stations,
 * podcasts, episodes and list requests. Subclasses supply the results through loadResults().
 */
public abstract class BralavioListFragment extends BralavioBaseFragment {
    /**
     * All of these except mHeaderText are assigned in onAttach, so code that uses them must run
     * after the fragment is attached.
     */
    protected BralavioFacade mSessionManager;
    private PlayerFacade mSourceManager;
    private ApplicationSingleton mDeviceSelector;
    protected BralaVioFavoriteManager thumbnailCache;
    private LocalBroadcastManager mBroadcaster;
    /**
     * Text for the empty view: set to a default in onCreate, and replaced by the first String item found
     * in the results in toItemList.
     */
    private String mHeaderText;

    /**
     * Check whether a List<?> contains only elements of type station or bralavio category
     */
    private static boolean isStationListOnly(List resultsList) {
        // Returns true for an empty list. StationItem, BralavioEpisode or BralavioListRequest entries
        // make it false.
        for (Object object : resultsList) {
            if (!(object instanceof TrackItem)) {
                if (!(object instanceof BralavioCategory)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Extracts info from the given list to create the list itself and headers for it
     */
    private ArrayList buildDisplayList(ArrayList data) {
        // Never returns null; null or empty input yields an empty list.
        ArrayList toReturn = new ArrayList();

        // Only the element at index 1 (after the list's heading) decides whether the favorite split below applies.
        if (data != null && data.size() > 0) {
            // All this weird logic is to separate favorite stations from podcasts if we're looking at the favorite
            // station root view
            if (isFavoriteList() && data.size() > 1 && (data.get(1) instanceof TrackItem || data.get(1) instanceof StationItem)) {
                // We'll sort favorite stations by band
                ArrayList<TrackItem> stations = new ArrayList<TrackItem>();
                // Entries that are neither TrackItem nor StationItem are dropped in this branch.
                ArrayList<StationItem> podcasts = new ArrayList<StationItem>();
                for (Object obj : data) {
                    if (obj instanceof TrackItem) {
                        // Collect all stations
                        stations.add((TrackItem) obj);
                    } else if (obj instanceof StationItem) {
                        // and podcasts separately
                        podcasts.add((StationItem) obj);
                    }
                }

                // First, if we have any stations...
                if (stations.size() > 0) {
                    // Add them all to the display list
                    toReturn.addAll(sortStationsByBand(stations));
                }

                // Now, if we have any podcasts...
                if (podcasts.size() > 0) {
                    // Create a list header item and add it to the display list
                    ListItemConfig podcast = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                    // Uppercased with the default locale, so the header text follows the device
                    // language rules.
                    podcast.setTitle(getString(StringResourceIds.podcasts).toUpperCase(Locale.getDefault()));
                    toReturn.add(podcast);

                    // Sort the podcast list by name
                    Collections.sort(podcasts, new Comparator() {

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            // Natural String order, which is case-sensitive: "Zoo" sorts before
                            // "abc".
                            return ((StationItem) lhs).getTitle().compareTo(((StationItem) rhs).getTitle());
                        }

                    });

                    // And add them all as well
                    toReturn.addAll(podcasts);
                }
            } else if (isStationListOnly(data)) {
                // Simply sort the stations by band
                toReturn.addAll(sortStationsByBand(data));
            } else if (isLocationList()) {
                // Clone the list so we don't fiddle around in it with the loop iterator
                ArrayList temp = (ArrayList) data.clone();
                // Iterate over a copy because removing from the list being iterated would throw
                // ConcurrentModificationException.
                for (Object item : temp) {
                    if (item instanceof BralavioListRequest) {
                        // Remove any "Public" or "Internet Only" nodes
                        BralavioListRequest request = (BralavioListRequest) item;
                        // Requests with a null type are kept. The type match ignores case, so
                        // "PUBLIC" is removed too.
                        if (request.getType() != null) {
                            if (request.getType().equalsIgnoreCase("Public") ||
                                    request.getType().equalsIgnoreCase("Internet Only")) {
                                // This removes from the list passed in, not from a copy.
                                data.remove(item);
                            }
                        }
                    }
                }

                // The filtered list passed in, not the clone, becomes the result.
                toReturn.addAll(data);
            } else {
                // Just add all the given data and return
                toReturn.addAll(data);
            }

            // Last but not least, strip all categories from the list
            ArrayList<Serializable> temp = (ArrayList<Serializable>) toReturn.clone();
            // Same copy-then-remove pattern as above. Categories are removed after every branch,
            // so they never reach toItemList.
            for (Object item : temp) {
                if (item instanceof BralavioCategory) {
                    toReturn.remove(item);
                }
            }
        }

        return toReturn;
    }

    /**
     * Take the given list of station items and sort them by band
     */
    private List sortStationsByBand(List data) {
        // Output order is FM, then AM, then Internet. Each group gets a header only when it is
        // non-empty. Non-TrackItem entries are silently dropped.
        ArrayList<TrackItem> fmList = new ArrayList<TrackItem>();
        ArrayList<TrackItem> amList = new ArrayList<TrackItem>();
        ArrayList<TrackItem> internetList = new ArrayList<TrackItem>();
        ArrayList<Object> toReturn = new ArrayList<Object>();

        for (Object obj : data) {
            if (obj instanceof TrackItem) {
                TrackItem station = (TrackItem) obj;
                try {
                    // Bands are matched case-insensitively against the localized band strings. AM
                    // is tested before FM, and a station goes to a band list only if its frequency
                    // contains a number. Anything else, including an unknown band, goes to the
                    // Internet list.
                    if (station.getBand() != null && station.getBand().equalsIgnoreCase(getString(StringResourceIds.am_band)) &&
                            station.getFrequency() != null && !station.getFrequency().equals("") &&
                            parseFrequency(station.getFrequency()) != null) {
                        new StringBuilder().append("Adding station in AM list as ").append(station.getFrequency());
                        amList.add(station);
                    } else if (station.getBand() != null && station.getBand().equalsIgnoreCase(getString(StringResourceIds.fm_band)) &&
                            station.getFrequency() != null && !station.getFrequency().equals("") &&
                            parseFrequency(station.getFrequency()) != null) {
                        new StringBuilder().append("Adding station in FM list as ").append(station.getFrequency());
                        fmList.add(station);
                    } else {
                        new StringBuilder().append("Adding station in Internet list as ").append(station.getName());
                        internetList.add(station);
                    }
                } catch (NumberFormatException ex) {
                    // Send station to internet list on failure
                    new StringBuilder().append("Adding station in Internet list as ").append(station.getName());
                    // parseFrequency throws NumberFormatException when no number is found, or when
                    // the match is not a valid float such as ".". Either way the station goes to
                    // the Internet list.
                    internetList.add(station);
                }
            }
        }

        // FM is placed first even though AM is tested first above.
        if (fmList.size() > 0) {
            ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(StringResourceIds.fm_band));
            toReturn.add(header);

            Collections.sort(fmList, new Comparator() {

                @Override
                public int compare(Object holder, Object anotherHolder) {
                    // Numeric comparison: "88.5" sorts before "101.1", where a string comparison
                    // would put "101.1" first. Each comparison parses both frequencies again. This
                    // is only reached for stations whose frequency already parsed above.
                    return frequencyOf(BralavioListFragment.this, ((TrackItem) holder).getFrequency())
                            .compareTo(frequencyOf(BralavioListFragment.this, ((TrackItem) anotherHolder).getFrequency()));
                }
            });

            toReturn.addAll(fmList);
        }

        if (amList.size() > 0) {
            ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(StringResourceIds.am_band));
            toReturn.add(header);

            Collections.sort(amList, new Comparator() {

                @Override
                public int compare(Object holder, Object anotherHolder) {
                    return frequencyOf(BralavioListFragment.this, ((TrackItem) holder).getFrequency())
                            .compareTo(frequencyOf(BralavioListFragment.this, ((TrackItem) anotherHolder).getFrequency()));
                }
            });

            toReturn.addAll(amList);
        }

        if (internetList.size() > 0) {
            ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            // Only the Internet header is uppercased; the FM and AM headers use the resource text
            // as is.
            header.setTitle(getString(StringResourceIds.internet).toUpperCase(Locale.getDefault()));
            toReturn.add(header);

            Collections.sort(internetList, new Comparator() {

                @Override
                public int compare(Object holder, Object anotherHolder) {
                    // Case-sensitive name order, like the podcast sort.
                    return ((TrackItem) holder).getName().compareTo(((TrackItem) anotherHolder).getName());
                }
            });

            toReturn.addAll(internetList);
        }

        return toReturn;
    }

    /**
     * Clicking the item that is already playing, or pending, on the active zone opens now playing.
     * Any other click starts playback of the item.
     */
    private void playOrOpenItem(final Object toPlay) {
        boolean shouldNavigateToNowPlaying = false;
        boolean shouldNavigateToNowPlayingPodcast = false;

        TrackItem station = null;
        BralavioEpisode podcast = null;

        // Separate the object back into it's specific types
        if (toPlay instanceof TrackItem) {
            station = (TrackItem) toPlay;
        } else if (toPlay instanceof BralavioEpisode) {
            podcast = (BralavioEpisode) toPlay;
        }

        // Clicking the item that is already playing opens the now playing screen instead of starting playback
        if (mSourceManager.hasPending(mDeviceSelector.getActiveZone()) ||
                mSourceManager.isBusy(mDeviceSelector.getActiveZone())) {
            // The radio source is compared only against a clicked station, and the podcast source
            // only against a clicked episode. Ids are compared ignoring case.
            if (mSourceManager.getSource(mDeviceSelector.getActiveZone()) == MediaSource.BRALAVIO_RADIO) {
                // If this IS the station that we're already playing, change some flags
                if (mSessionManager.getCurrentStation() != null && mSessionManager.getCurrentStation().getId() != null
                        && mSessionManager.getCurrentStation().getId().equalsIgnoreCase(
                        station == null ? "" : station.getId())) {
                    // No need to launch playback, we need to open now playing. Queue up the appropriate boolean
                    shouldNavigateToNowPlaying = true;
                }
            } else if (mSourceManager.getSource(mDeviceSelector.getActiveZone()) == MediaSource.BRALAVIO_PODCAST) {
                // If this IS the episode that we're already playing, change some flags
                if (mSessionManager.getCurrentEpisode() != null && mSessionManager.getCurrentEpisode().getId() != null
                        && mSessionManager.getCurrentEpisode().getId().equalsIgnoreCase(
                        podcast == null ? "" : podcast.getId())) {
                    // No need to launch playback, we need to open now playing. Queue up the appropriate boolean
                    shouldNavigateToNowPlayingPodcast = true;
                }
            }
        }

        if (shouldNavigateToNowPlaying) {
            // We're NOT starting playBack, time to launch now playing.
            launchNowPlayingStation();
        } else if (shouldNavigateToNowPlayingPodcast) {
            launchNowPlayingPodcast();
        } else {
            final Bundle args = new Bundle();
            // toPlay must be Serializable; the cast throws ClassCastException otherwise.
            final Serializable result = (Serializable) toPlay;

            // Adding the result to the bundle for starting playback
            args.putSerializable("com.solrovia.garrabex.bralavio.extras.general_object", result);
            // null unless a subclass overrides getCurrentPodcast.
            args.putSerializable("com.solrovia.garrabex.bralavio.extras.podcast_object", getCurrentPodcast());

            BralavioController.getInstance().startPlayback(getLocalBroadcastManager(), args,
                    PlayableType.PLAYABLE);
        }
    }

    private void launchNowPlayingPodcast() {
        // Intent for launching the podcast now playing screen
        Intent launchNowPlayingPodcast = new Intent("com.solrovia.garrabex.bralavio.launch_now_playing_podcast");

        getLocalBroadcastManager().sendBroadcast(launchNowPlayingPodcast);
    }

    private void launchNowPlayingStation() {
        // Intent for launching the radio now playing screen
        Intent launchNowPlayingStation = new Intent("com.solrovia.garrabex.bralavio.launch_now_playing_station");

        getLocalBroadcastManager().sendBroadcast(launchNowPlayingStation);

    }

    /**
     * Parse the frequency out of the given string, used for comparators
     */
    static Float frequencyOf(BralavioListFragment bralavioListFragment, String s) {
        return bralavioListFragment.parseFrequency(s);
    }

    /**
     * Parse out the frequency from the given string
     */
    private Float parseFrequency(final String s) {
        Float toReturn = null;

        // An optional minus sign followed by digits and dots; only the first match is used. For
        // example, "FM 98.7 MHz" gives 98.7 and "1010 kHz" gives 1010.0. A run like "1.2.3"
        // matches, but Float.valueOf then throws NumberFormatException.
        final String PATTERN = "-?[\\d\\.]+";

        // s must not be null. Callers in sortStationsByBand check for null and empty strings
        // first.
        Matcher matcher = Pattern.compile(PATTERN).matcher(s);
        if (matcher.find()) {
            toReturn = Float.valueOf(matcher.group());
        } else {
            // Thrown instead of returning null so that sortStationsByBand can catch it and route
            // the station to the Internet list.
            throw new NumberFormatException("For input string [" + s + "]");
        }

        return toReturn;
    }

    /**
     * Returns the current podcast; subclasses may override
     */
    protected StationItem getCurrentPodcast() {
        return null;
    }

    @Override
    protected View getEmptyView2(final LayoutInflater inflater) {
        View toReturn;

        // The root of this layout must be a TextView, or the cast below throws ClassCastException.
        toReturn = inflater.inflate(ResourceIdsSetOne.empty_list_view, null, false);
        ((TextView) toReturn).setText(getHeaderText());

        return toReturn;
    }

    protected boolean isFavoriteList() {
        return false;
    }

    protected boolean isLocationList() {
        return false;
    }

    /**
     * Returns the result set currently in memory
     */
    protected VtunerCommonResultSet getResultSet() {
        // viewModel is a VtunerState because getViewModelClass returns that class.
        return ((VtunerState) viewModel).resultSet;
    }


    /**
     * Sets the result set currently in the view model
     */
    protected void setResultSet(VtunerCommonResultSet resultSet) {
        ((VtunerState) viewModel).resultSet = resultSet;
    }

    /**
     * Builds up a simplified list of header and data objects based on the given object list
     */
    @Override
    protected List toItemList(Object input) {
        // Any other input type fails fast with IllegalStateException.
        if (!(input instanceof VtunerCommonResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");
        }
        List<ListItemConfig> toReturn = new ArrayList<ListItemConfig>();

        ArrayList displayList = buildDisplayList(((VtunerCommonResultSet) input).getItems());

        if (displayList.size() > 0) {
            for (Object item : displayList) {
                // A String item ends the build: it becomes the empty-view text, the items
                // converted so far are returned, and the rest are ignored.
                if (item instanceof String) {
                    // Use the text for the empty view
                    mHeaderText = item.toString();
                    resetEmptyView();
                    return toReturn;
                }
                // Items of any type not handled below leave data null and are skipped.
                ListItemConfig data = null;

                if (item instanceof ListItemConfig) {
                    data = (ListItemConfig) item;
                } else if (item instanceof BralavioListRequest) {
                    // Convert the request to a list item so we can add it to the view
                    final BralavioListRequest request = (BralavioListRequest) item;
                    data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    data.setTitle(request.getTitle());
                    data.setPayload(request);
                } else if (item instanceof TrackItem) {
                    final TrackItem result = (TrackItem) item;
                    if (isFavoriteList()) {
                        data = new ListItemConfig(
                                ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON_ICON);
                        data.setTextRes(ResourceIds.favorite_list_icon);
                    } else {
                        data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);
                    }
                    // The format resource receives the frequency first and then the name.
                    if (result.getFrequency() != null && !StringUtils.isEmpty(result.getFrequency())) {
                        data.setTitle(
                                String.format(getString(StringResourceIds.station_frequency_title_format), result.getFrequency(), result.getName()));
                    } else {
                        data.setTitle(result.getName());
                    }
                    data.setKey(result.getSubtitle());
                    data.setImageUrl(result.getImageUrl());
                    data.setPayload(result);
                } else if (item instanceof StationItem) {
                    final StationItem result = (StationItem) item;
                    if (isFavoriteList()) {
                        data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_ICON);
                        data.setTextRes(ResourceIds.favorite_list_icon);
                    } else {
                        data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    }
                    data.setTitle(result.getTitle());
                    data.setPayload(result);
                } else if (item instanceof BralavioEpisode) {
                    final BralavioEpisode result = (BralavioEpisode) item;
                    if (StringUtils.isNotEmpty(result.getSubtitle())) {
                        data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                        data.setKey(result.getSubtitle());
                    } else {
                        data = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                    }
                    // Episodes that the session cannot play are still shown, but they cannot be
                    // clicked.
                    data.setClickable(mSessionManager.isPlayable(result));
                    data.setTitle(result.getTitle());
                    data.setPayload(result);
                }
                if (data != null) {
                    toReturn.add(data);
                }
            }
        }

        return toReturn;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.empty_list_text;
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
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {
        // Header rows carry no payload, so clicks on them are ignored here.
        if (item == null || item.getPayload() == null) {
            return;
        }
        Object clicked = item.getPayload();
        // Did the user click a list item request?
        if (clicked instanceof BralavioListRequest) {
            // Without fragment arguments the click does nothing, because is_local is read from
            // them.
            if (getArguments() != null) {
                // Open the list for the selected request
                Intent intent = new Intent("com.solrovia.garrabex.bralavio.launch_common_list_fragment");
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", (BralavioListRequest) clicked);
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", isFavoriteList());
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_local",
                        getArguments().getBoolean("com.solrovia.garrabex.bralavio.extras.is_local"));
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_location", isLocationList());

                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else if (clicked instanceof StationItem) {
            if (getArguments() != null) {
                // Open the list for the selected podcast
                StationItem selectedPodcast = (StationItem) clicked;
                Intent intent = new Intent("com.solrovia.garrabex.bralavio.launch_common_list_fragment");
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", selectedPodcast);
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", isFavoriteList());
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_local",
                        getArguments().getBoolean("com.solrovia.garrabex.bralavio.extras.is_local"));
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_location", isLocationList());
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_fragment_header_visible", true);
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.podcast_title", selectedPodcast.getTitle());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else if (clicked instanceof StationSearchMarker || clicked instanceof PodcastSearchMarker) {
            // Launch search result fragment
            Intent intent = new Intent("com.solrovia.garrabex.bralavio.launch_full_search_results");
            // true only for PodcastSearchMarker; false for StationSearchMarker.
            intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_podcast", clicked instanceof PodcastSearchMarker);
            intent.putExtra("com.solrovia.garrabex.bralavio.extras.search_query", getSearchQuery());

            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (clicked instanceof TrackItem || clicked instanceof BralavioEpisode) {
            playOrOpenItem(clicked);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(final int limit, final int offset) {
        // limit and offset are not used; loadResults returns the whole list in one task.
        return new ResultLoadTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return ((VtunerState) viewModel).resultSet;
    }

    protected abstract ArrayList loadResults() throws BralavioException;

    protected String getSearchQuery() {
        return null;
    }

    public class StationSearchMarker {
    }

    public class PodcastSearchMarker {
    }

    /**
     * Loads the result set using the abstract implementation in loadResults and broadcasts it
     */
    private class ResultLoadTask extends MediumPriorityAsyncTask {
        private ArrayList results;

        @Override
        protected void onPostExecute(final Object result) {
            // The result is cast to ErrorCode, the type that runLoad returns.
            dispatchResult((ErrorCode) result);
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runLoad((Void[]) params);
        }

        protected ErrorCode runLoad(final Void... voids) {
            ErrorCode toReturn = ErrorCode.SUCCESS;
            try {
                // Exceptions other than BralavioException are not caught here. On a BralavioException,
                // results keeps its previous value.
                results = loadResults();
            } catch (BralavioException e) {
                e.printStackTrace();
                // The exception's error code replaces SUCCESS, so dispatchResult broadcasts a
                // failure.
                toReturn = e.getErrorCode();
            }
            return toReturn;
        }

        protected void dispatchResult(ErrorCode result) {
            super.onPostExecute(result);
            if (result == ErrorCode.SUCCESS) {
                // Wrap the retrieved data in a result set
                VtunerCommonResultSet data = new VtunerCommonResultSet();
                data.setItems(results);

                // Create a new intent to broadcast the result and its "status"
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", data);
                // Always true, because all results arrive at once and there is no further page to
                // request.
                intent.putExtra("NoMoreData", true);

                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(getStartAction());
                // Failures go out on the start action and carry the error code, not a result set.
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.error_code", result);

                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void handleTaskStarted(Intent payload) {
        // The given intent is rebroadcast under the load-failure action, with its extras
        // unchanged.
        payload.setAction("com.solrovia.garrabex.bralavio.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(payload);
    }

    @Override
    protected void saveResultSet(Bundle instanceState,
                                 String key) {
        // No-op, we're keeping things in the view model for this fragment
    }

    @Override
    protected void restoreResultSet(Bundle instanceState,
                                    String key) {
        // No-op, we're keeping things in the view model for this fragment
    }

    @Override
    protected int getResultCount(Intent intent) {
        ((VtunerState) viewModel).resultSet = (VtunerCommonResultSet) intent.getSerializableExtra("ResultSet");
        return 0;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.bralavio_theme;
    }

    @Override
    protected Class getViewModelClass() {
        return VtunerState.class;
    }

    @Override
    protected void onHeaderTextClick(String textBody,
                                     String textTitle,
                                     String original) {
        // Nothing is broadcast when textTitle is null or empty.
        if (textTitle != null && !TextUtils.isEmpty(textTitle)) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.bralavio.podcast_title_intent_action");
            intent.putExtra("com.solrovia.garrabex.bralavio.extras.title", textBody);
            intent.putExtra("com.solrovia.garrabex.bralavio.extras.description", textTitle);
            // Uses the broadcaster captured in onAttach.
            mBroadcaster.sendBroadcast(intent);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These are looked up on every attach, so a reattached fragment gets the current
        // instances.
        mSessionManager = BralavioFacade.getInstance();
        mSourceManager = PlayerFacade.getInstance();
        thumbnailCache = BralavioController.getInstance().getHistoryCache(context);
        mDeviceSelector = ApplicationSingleton.getInstance();
        mBroadcaster = getLocalBroadcastManager();

    }

    @Override
    protected boolean canSelectItem(ListItemConfig item,
                                    int position) {
        // Only matches the station or episode that is currently playing from bralaVio on the active zone
        if ((mSourceManager.isBusy(mDeviceSelector.getActiveZone()) ||
                mSourceManager.hasPending(mDeviceSelector.getActiveZone()))
                && (mSourceManager.getSource(mDeviceSelector.getActiveZone()) == MediaSource.BRALAVIO_RADIO ||
                mSourceManager.getSource(mDeviceSelector.getActiveZone()) == MediaSource.BRALAVIO_PODCAST)) {
            final Object selectedItem = item.getPayload();
            // Returns true only for the station or episode whose id equals the one currently
            // playing. Every other item returns false.
            if (selectedItem instanceof TrackItem && mSessionManager.getCurrentStation() != null) {
                return ((TrackItem) selectedItem).getId().equals(mSessionManager.getCurrentStation().getId());
            }
            if (selectedItem instanceof BralavioEpisode && mSessionManager.getCurrentEpisode() != null) {
                return ((BralavioEpisode) selectedItem).getId().equals(mSessionManager.getCurrentEpisode().getId());
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null || mHeaderText == null) {
            // The default text is chosen whenever no text is set yet, including when restoring
            // from saved state.
            mHeaderText = isFavoriteList() ? getString(StringResourceIds.empty_favorites_text) : getString(StringResourceIds.empty_list_text);
        }

    }

    protected String getHeaderText() {
        return mHeaderText;
    }
}
