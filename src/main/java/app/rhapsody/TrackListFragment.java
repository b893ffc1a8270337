/*
 * Abstract base for screens that list Rhapsody tracks. It loads pages through a background task
 * built from the singleton's loader class and appends each page to the RhapsodyCatalog view model.
 * toItemList turns a track result set into list rows, and a tapped row either starts playback or
 * opens now playing. Subclasses change behavior through hooks such as isNowPlayingQueue,
 * isPlaylistContext, hasHeaderView, getCachedAlbums, getTrackSource and the context id and name
 * getters. Service handles are fetched in onAttach, so methods that use them need an attached
 * fragment. Popup menu actions go to the library controller, and the favorite and library titles
 * are filled in from a worker thread.
 */
package app.rhapsody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.rhapsody.favorites.ContainerParameter;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.favorites.RhapsodyLibraryController;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.ResultListener;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base fragment presenting a list of Rhapsody tracks.
 */
public abstract class TrackListFragment extends MediaListFragment implements PlayerEventListener {
    /**
     * The player facade, application singleton and Rhapsody service are all assigned in onAttach
     * and are null before then.
     */
    protected PlayerFacade playerManager;
    protected ApplicationSingleton playerController;
    protected RhapsodyService rhapsodyManager;
    private RhapsodySingleton singleton;
    /**
     * One reused container descriptor. getListenerHandle overwrites its fields on every call
     * instead of creating a new one.
     */
    private ContainerParameter queueHelper;
    private RhapsodyLibraryController trackActions;
    /**
     * Cached in onAttach. The playlist and navigation menu actions return without consuming when
     * it is null.
     */
    private LocalBroadcastManager navigator;
    /**
     * Keeps toItemList to at most one "tracks" header row across successive calls. prepareAdapter
     * resets it.
     */
    private boolean headerAdded;
    /**
     * When false, onResume and onPause skip adding and removing this fragment as a player metadata
     * listener. It is protected, so subclasses can change it.
     */
    protected boolean listening = true;

    /**
     * getCachedAlbums returns one of these to pick the row layout in toItemList. TYPE_ALBUM gets a
     * numbered row without art. The other three get art and a subtitle.
     */
    public enum ListType {
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_PLAYLIST,
        TYPE_QUEUE
    }

    protected ContentType getSourceType() {
        return ContentType.USER_LIBRARY_TRACKS;
    }

    /**
     * Empty: this class reads nothing from the bundle. Tracks are kept in the view model instead
     * (see getSavedResultSet).
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {

    }

    /**
     * Empty: no result set is written to the bundle here.
     */
    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {

    }

    @Override
    protected void onMenuDismissed(PopupMenu menu, ListItemConfig listItem, int position) {
        // When a track's menu closes, the controller cancels the tasks it holds for that track id.
        // Other payloads are ignored.
        if(listItem.getPayload() instanceof TrackData) {
            trackActions.cancelTasks(((TrackData) listItem.getPayload()).getId());
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        TextView emptyTextView = ((TextView) emptyView);
        emptyTextView.setText(StringResourceIds.noTracks);
        return emptyView;
    }

    @Override
    protected void prepareAdapter() {
        // Called when the adapter is rebuilt. Clearing the flag lets the next toItemList call add
        // the header again.
        headerAdded = false;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyTracksFragment";
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    protected boolean shouldShowHeader2() {
        return false;
    }

    protected boolean isNowPlayingQueue() {
        return false;
    }

    protected Object getRhapsodyApi() {
        return rhapsodyManager;
    }

    /**
     * Returns true only when the payload is TrackData and the item is one of the track actions
     * below. Anything else returns false, so the caller can handle it elsewhere.
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig listItem, int position) {
        boolean consumed = false;
        Object object = listItem.getPayload();
        if (object instanceof TrackData) {
            TrackData trackData = (TrackData) object;
            String trackId = trackData.getId();
            String artistId = trackData.getArtistId();
            String artistName = trackData.getArtistName();
            String trackName = trackData.getName();
            String albumName = trackData.getAlbumName();
            String albumId = trackData.getAlbumId();
            MenuItem favoritesItem = menu.getMenu().findItem(ViewIds.toggleFavorite);
            MenuItem toggleLibraryMenuItem = menu.getMenu().findItem(ViewIds.toggleLibrary);

            int itemId = menuItem.getItemId();
            if (itemId == ViewIds.startArtistRadio) {
                // The station uses the artist id and name, and radio starts only when both have
                // text. The menu item is consumed either way.
                if (StringUtils.hasText(artistId) && StringUtils.hasText(artistName)) {
                    StationData station = new StationData();
                    station.setId(artistId);
                    station.setName(artistName);

                    singleton.playStation(getLocalBroadcastManager(),
                            station, singleton.getLoaderClass(), RhapsodyConstants.MediaType.RADIO);
                }
                consumed = true;
            } else if (itemId == ViewIds.toggleFavorite) {
                trackActions.toggleFavorite(trackId, trackName, favoritesItem, navigator);
                consumed = true;
            } else if (itemId == ViewIds.enqueueTrack) {
                // Gets the TrackData found by id in the current result set, with its source set,
                // or null if no track matches.
                trackActions.enqueueTrack(findTrackById(trackId), trackName);
                consumed = true;
            } else if (itemId == ViewIds.addQueueTrack) {
                trackActions.addQueueTrack(trackId, trackName, position, navigator);
                consumed = true;
            } else if (itemId == ViewIds.toggleLibrary) {
                trackActions.toggleLibraryTrack(trackId, trackName, toggleLibraryMenuItem,
                        albumId, trackData.getArtistId(), navigator);
                consumed = true;
            } else if (itemId == ViewIds.addToPlaylist) {
                if (navigator == null) {
                    return consumed;
                }
                trackActions.addTrackToPlaylist(trackId, trackName, navigator);
                consumed = true;
            } else if (itemId == ViewIds.removeFromPlaylist) {
                if (navigator == null) {
                    return consumed;
                }
                boolean returnToAlbum;
                TrackData[] tracks;
                String[] filterTracks;
                // returnToAlbum is true when the row being removed is the only row in the list.
                returnToAlbum = getItemCount() == 1;
                tracks = ((RhapsodyCatalog)viewModel).trackResults.getTracks();
                // Builds the playlist's remaining track ids, using position directly as the index
                // into tracks. For tracks [a, b, c] and position 1 the result is [a, c]. The array
                // is one shorter than tracks.
                filterTracks = new String[tracks.length - 1];
                for (int tracksIndex = 0, index = 0; tracksIndex < tracks.length; tracksIndex++) {
                    if (tracksIndex != position) {
                        filterTracks[index] = tracks[tracksIndex].getId();
                        index++;
                    }
                }
                // The remaining ids go to the controller's dialog along with the context id and
                // name from the subclass hooks.
                trackActions.openPlaylistTaskDialog(getContextId(), getContextName(), filterTracks, trackName, position, navigator, returnToAlbum);
                consumed = true;
            } else if (itemId == ViewIds.goToAlbum) {
                if (navigator == null) {
                    return consumed;
                }
                trackActions.openAlbumContents(albumId, albumName, artistName, navigator, isNowPlayingQueue());
                consumed = true;
            } else if (itemId == ViewIds.goToArtist) {
                if (navigator == null) {
                    return consumed;
                }
                trackActions.openArtistContents(artistId, artistName, navigator, isNowPlayingQueue());
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * In the now-playing queue every row plays without the header flag. Otherwise, position 0 with
     * a header view marks the service as playing from the header and plays in header mode. Any
     * other row plays only if it carries TrackData.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItem) {
        if (isNowPlayingQueue()) {
            playTrack(position, false, listItem);
        } else if (position == 0 && hasHeaderView()) {
            rhapsodyManager.setPlayingFromHeader(true);
            playTrack(position, true, listItem);
        } else {
            if (listItem.getPayload() instanceof TrackData) {
                playTrack(position, false, listItem);
            }
        }
    }

    /**
     * Sets each track's source and converts the list position into an index into the track array.
     * It then either launches playback at that index or, if the tapped track is already the one
     * playing, only opens now playing. Nothing happens when there is no result set.
     */
    private void playTrack(int trackListPosition, boolean isHeader, ListItemConfig listItem) {
        boolean sameTrack = false;
        if (getResultSet() != null) {
            TrackData[] tracks = getResultSet().getTracks();

            // set the source for each track
            for (TrackData track : tracks) {
                track.setSource(getTrackSource());
            }

            // When a header view exists and the position is 0, the index stays 0 and the
            // same-track check is skipped, so playback always launches.
            int adjustedPos = trackListPosition;

            if (!hasHeaderView() || adjustedPos != 0) {
                // if a header is shown, then we need to adjust the original position.
                if (hasHeaderView()) {
                    adjustedPos--;
                }

                // for each header,subtract 1 from the original position
                for (int i = 0; i < getItemCount(); i++) {
                    ListItemConfig listItemAt = getItemAt(i);
                    if (listItemAt != null && listItemAt.getType() == ListItemType.LIST_ITEM_HEADER) {
                        adjustedPos--;
                    }

                }

                TrackData trackData = (TrackData) listItem.getPayload();

                // Same track requires all of these in the active zone: playback pending or busy, a
                // Rhapsody track source, a current track, and matching ids. In queue or playlist
                // context, the service's current index must also equal adjustedPos, so the same
                // track at another index starts playback instead.
                if ((playerManager.hasPending(playerController.getActiveZone()) ||
                        playerManager.isBusy(playerController.getActiveZone())) &&
                        playerManager.getSource(playerController.getActiveZone()) == MediaSource.RHAPSODY_TRACK &&
                        rhapsodyManager.getCurrentTrack() != null &&
                        trackData.getId() != null &&
                        trackData.getId().equals(rhapsodyManager.getCurrentTrack().getId()) &&
                        !((isNowPlayingQueue() || isPlaylistContext()) && rhapsodyManager.getCurrentIndex() != adjustedPos)) {
                    sameTrack = true;
                }
            }

            if (!sameTrack) {
                // Copies the result set's tracks into a fresh ArrayList, which launchTrackPlayback
                // casts back to ArrayList.
                ArrayList<TrackData> tracksArrayList = new ArrayList<TrackData>(Arrays.asList(getResultSet().getTracks()));
                launchTrackPlayback(tracksArrayList, adjustedPos, isHeader);
            } else {
                showNowPlaying();
            }
        }
    }

    protected boolean isPlaylistContext() {
        return false;
    }

    private void launchTrackPlayback(List<TrackData> tracks, int position, boolean isHeader) {
        // Passes along the list offset, the descriptor from getListenerHandle (refreshed on this
        // call), the queue flag and the service's shuffle state.
        singleton.playTrackList(getLocalBroadcastManager(), (ArrayList<TrackData>) tracks, isHeader,
                position, getOffset(), singleton.getLoaderClass(),
                (ContainerParameter) getListenerHandle(), RhapsodyConstants.MediaType.TRACK, isNowPlayingQueue(), rhapsodyManager.isShuffle());
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_fragment");
        // The extras tell the receiver whether to pop the queue screen and that the tapped track
        // was already playing.
        intent.putExtra("pop_now_playing_queue_now_playing_fragment", isNowPlayingQueue());
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.same_track", true);
        navigator.sendBroadcast(intent);
    }

    private TrackData findTrackById(String trackId) {
        if (trackId != null && getResultSet() != null && getResultSet().getTracks() != null) {
            TrackData[] tracks = getResultSet().getTracks();
            for (TrackData track : tracks) {
                // The id match ignores case. The matching track gets its source set before it is
                // returned.
                if (track.getId().equalsIgnoreCase(trackId)) {
                    track.setSource(getTrackSource());
                    return track;
                }
            }
        }
        return null;
    }

    protected String getTrackSource() {
        return null;
    }

    /**
     * Provides the context menu resource that toItemList puts on every track row. Subclasses can
     * override it.
     */
    protected int isHeaderEnabled() {
        return ResourceIdsSetTwo.trackContextMenu;
    }

    protected String getContextId() {
        return null;
    }

    protected String getContextName() {
        return null;
    }

    /**
     * The cast requires the view model to be a RhapsodyCatalog, which matches getViewModelClass.
     */
    protected RhapsodyTrackResultSet getResultSet() {
        return ((RhapsodyCatalog) viewModel).trackResults;
    }

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        // Only a play start of a Rhapsody track in the active zone refreshes the list. Other
        // zones, sources and events are ignored.
        if (zone == playerController.getActiveZone()) {
            if (source == MediaSource.RHAPSODY_TRACK) {
                if (event == PlayerEvent.PLAY_STARTED) {
                    refreshList(false);
                }
            }
        }
    }

    /**
     * Returns an empty list for null input. Null entries in the track array are skipped.
     */
    @Override
    protected List toItemList(Object object) {
        List<ListItemConfig> items = new ArrayList<ListItemConfig>();

        if (object != null) {
            RhapsodyTrackResultSet rhapsodyTrackResultSet = ((RhapsodyTrackResultSet) object);
            TrackData[] tracks = rhapsodyTrackResultSet.getTracks();
            int trackLength = tracks != null ? tracks.length : 0;


            // Adds the header only when there are tracks, the subclass enables it, and none was
            // added since prepareAdapter. The title is upper-cased in the default locale.
            if (!headerAdded && trackLength > 0 && shouldShowHeader2()) {
                ListItemConfig listHeaderItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                String title = getResources().getString(StringResourceIds.tracksHeader);
                listHeaderItem.setTitle(title.toUpperCase(Locale.getDefault()));
                listHeaderItem.setCheckable(false);
                items.add(listHeaderItem);
                headerAdded = true;
            }

            if (trackLength > 0) {
                for (TrackData track : tracks) {
                    if (track != null) {
                        String trackName = track.getName();
                        String artistName = track.getArtistName();
                        String albumName = track.getAlbumName();
                        ListItemConfig listItem;

                        // Of the ListType values, only TYPE_ALBUM reaches this branch.
                        if (getCachedAlbums() != ListType.TYPE_NORMAL && getCachedAlbums() != ListType.TYPE_PLAYLIST &&
                                getCachedAlbums() != ListType.TYPE_QUEUE) {
                            listItem = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                        } else {
                            listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                            // For playlist and queue rows the text joins artist and album. Artist
                            // "A" and album "B" give "A / B", only album "B" gives "B", and
                            // neither gives "".
                            if (getCachedAlbums() == ListType.TYPE_PLAYLIST || getCachedAlbums() == ListType.TYPE_QUEUE) {
                                if (StringUtils.hasText(artistName)) {
                                    if (StringUtils.hasText(albumName)) {
                                        artistName += " / ";
                                        artistName += albumName;
                                    }
                                } else if (StringUtils.hasText(albumName)) {
                                    artistName = albumName;
                                } else {
                                    artistName = "";
                                }
                            }
                            // The artist or combined text goes into the key, and the album-art URL
                            // goes into the subtitle field.
                            listItem.setKey(artistName);
                            listItem.setSubtitle(RhapsodyImageUrls.getImageUrl(track.getAlbumId(),
                                    RhapsodyImageUrls.ImageType.TYPE_TRACK,
                                    RhapsodyImageUrls.ImageSize.SIZE_MEDIUM));
                        }
                        listItem.setTitle(trackName);
                        listItem.setContextMenuResId(isHeaderEnabled());
                        listItem.setSelected(false);
                        listItem.setPayload(track);
                        items.add(listItem);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Fills the shared ContainerParameter from the subclass hooks and returns that same object
     * each time, so the latest call's values win.
     */
    protected Object getListenerHandle() {
        queueHelper.setTracksProvider(getSourceType());
        queueHelper.setContainerId(getFilterAction());
        queueHelper.setContainerName(getContextMenuResId());
        queueHelper.setContainerImageUrl(getContentsAction());
        return queueHelper;
    }

    protected String getContentsAction() {
        return "";
    }

    protected String getFilterAction() {
        return "";
    }

    protected String getContextMenuResId() {
        return "";
    }

    /**
     * getResultCount replaces this with the combined set for each page.
     */
    protected void setResultSet(RhapsodyTrackResultSet resultSet) {
        ((RhapsodyCatalog) viewModel).trackResults = resultSet;
    }

    /**
     * Sets placeholder titles first, then reads favorite and library status on a worker thread.
     * The titles are updated on the UI thread only if the activity is still attached. Playlist
     * item visibility is set right away, without waiting for that thread.
     */
    @Override
    protected void onMenuShowing(PopupMenu menu, final ListItemConfig listItem, int position) {
        if (listItem.getPayload() instanceof TrackData) {
            final TrackData trackData = (TrackData) listItem.getPayload();

            //set initial state, handling async loads at end
            MenuItem removeFromPlaylist = menu.getMenu().findItem(ViewIds.removeFromPlaylist);
            final MenuItem addToPlaylist = menu.getMenu().findItem(ViewIds.addToPlaylist);
            final MenuItem favoritesMenuItem = menu.getMenu().findItem(ViewIds.toggleFavorite);
            if (favoritesMenuItem != null) {
                favoritesMenuItem.setTitle(getString(StringResourceIds.menuTitlePlaceholder));
            }
            final MenuItem toggleLibraryMenuItem = menu.getMenu().findItem(ViewIds.toggleLibrary);
            if (toggleLibraryMenuItem != null) {
                toggleLibraryMenuItem.setTitle(getString(StringResourceIds.menuTitlePlaceholder));
            }

            // Look up favorite and library state off the UI thread
            Thread favoritesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both lookups run off the UI thread. If either throws RhapsodyException,
                        // neither title changes.
                        final boolean isFavorite = rhapsodyManager.isTrackFavorite(trackData.getId());

                        final boolean isInLibrary = rhapsodyManager.isTrackInLibrary(trackData.getId());

                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> updateMenuTitles(favoritesMenuItem, isFavorite, activity, toggleLibraryMenuItem, isInLibrary));
                        }
                    } catch (RhapsodyException e) {
                        // The placeholder titles stay when the status cannot be read.
                    }
                }
            });

            favoritesThread.start();


            if (removeFromPlaylist != null) {
                removeFromPlaylist.setVisible(isPlaylistContext());
            }
            if (addToPlaylist != null) {
                addToPlaylist.setVisible(!isPlaylistContext());
            }
        }
    }

    /**
     * Static, so it reads strings through the activity passed in rather than the fragment. A null
     * menu item is skipped.
     */
    private static void updateMenuTitles(final MenuItem favoritesMenuItem, final boolean isFavorite, final Activity activity, final MenuItem toggleLibraryMenuItem, final boolean isInLibrary) {
        if (favoritesMenuItem != null) {
            if (isFavorite) {
                favoritesMenuItem.setTitle(activity.getResources().getString(StringResourceIds.removeFromFavorites));
            } else {
                favoritesMenuItem.setTitle(activity.getResources().getString(StringResourceIds.addToFavorites));
            }
        }

        if (toggleLibraryMenuItem != null) {
            if (isInLibrary) {
                toggleLibraryMenuItem.setTitle(activity.getResources().getString(StringResourceIds.removeFromLibrary));
            } else {
                toggleLibraryMenuItem.setTitle(activity.getResources().getString(StringResourceIds.addToLibrary));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        rhapsodyManager = RhapsodyService.getInstance();
        playerManager = PlayerFacade.getInstance();
        playerController = ApplicationSingleton.getInstance();
        singleton = RhapsodySingleton.getInstance();
        // The library controller needs the context, so it is obtained here along with the other
        // singletons.
        trackActions = singleton.getPlayerHelper(context);
        navigator = getLocalBroadcastManager();
        queueHelper = new ContainerParameter();
    }


    protected ListType getCachedAlbums() {
        return ListType.TYPE_NORMAL;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removal uses the zone that is active at pause time, so it matches the registration in
        // onResume only if the active zone has not changed in between.
        if (listening) {
            playerManager.removeMetadataListenerForZone(this, playerController.getActiveZone());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listening) {
            playerManager.addMetadataListenerForZone(this, playerController.getActiveZone());
        }
    }

    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle bundle) {
        View contentView = super.createContentView(context, viewGroup, bundle);
        // The header view is added only when hasHeaderView is true. It shifts row positions by
        // one, which onListItemClick and playTrack take into account.
        if (hasHeaderView()) {
            View headerView = View.inflate(context, ResourceIdsSetOne.trackListHeader, null);
            ApplicationSingleton.padAll(headerView);

            getListView().addHeaderView(headerView);
        }
        return contentView;
    }

    @Override
    protected void handleTaskStarted(Intent data) {
        // Overwrites the intent's action with the load-failure action and rebroadcasts the same
        // intent, extras included.
        data.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(data);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Appends the received page to the stored set and returns the size of the new page only.
        // For example, 20 stored tracks plus a page of 15 leave 35 stored and return 15. An extra
        // of any other type returns 0 and stores nothing.
        boolean isInstanceOf = intent.getSerializableExtra("ResultSet") instanceof RhapsodyTrackResultSet;
        int itemCount = 0;

        if (isInstanceOf) {

            RhapsodyTrackResultSet resultSet = (RhapsodyTrackResultSet) intent.getSerializableExtra("ResultSet");

            if (resultSet == null) {
                if (!isNowPlayingQueue()) {
                    return 0;
                } else {
                    Intent popNowPlayingQueueFragmentIntent = new Intent();
                    popNowPlayingQueueFragmentIntent.setAction("com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(popNowPlayingQueueFragmentIntent);
                    return 0;
                }
            }

            if (getResultSet() != null) {
                // Metadata comes from the newest page. Tracks are joined in old-then-new order.
                RhapsodyTrackResultSet combinedTracks = new RhapsodyTrackResultSet();
                combinedTracks.setMetaDataSet(resultSet.getMetaDataSet());
                combinedTracks.setTracks(ArrayUtils.concat(getResultSet().getTracks(),
                        resultSet.getTracks()));
                setResultSet(combinedTracks);
            } else {
                setResultSet(resultSet);
            }

            if (resultSet.getTracks() != null) {
                itemCount = resultSet.getTracks().length;
            }
        }
        return itemCount;
    }

    /**
     * A row counts as selected under the same conditions as playTrack's same-track check, plus a
     * non-null playback context. In playlist context the current index is compared with the raw
     * position, with no header adjustment.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig listItem, int position) {
        return (playerManager.isBusy(playerController.getActiveZone()) ||
                playerManager.hasPending(playerController.getActiveZone())) &&
                playerManager.getSource(playerController.getActiveZone()) == MediaSource.RHAPSODY_TRACK &&
                rhapsodyManager.getCurrentTrack() != null &&
                rhapsodyManager.getPlaybackContext() != null &&
                ((TrackData) listItem.getPayload()).getId().equals(rhapsodyManager.getCurrentTrack().getId()) &&
                (!isPlaylistContext() || rhapsodyManager.getCurrentIndex() == position);
    }

    @Override
    protected Class getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    /**
     * Instantiates the singleton's loader class through its no-argument constructor. The class
     * must implement ResultListener and extend PriorityAsyncTask, or the casts fail. Reflection
     * errors are wrapped in a RuntimeException that names the class.
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        Class pojoClass = singleton.getLoaderClass();
        ResultListener rtask;

        try {
            rtask = (ResultListener) pojoClass.newInstance();
            // The limit and offset are handed to setPageLimit and setProgress respectively.
            rtask.setPageLimit(limit);
            rtask.setProgress(offset);
            // Hands over the API object (the service unless overridden), the broadcaster, the
            // result and failure actions, and the container descriptor.
            rtask.onDataReceived(getRhapsodyApi());
            rtask.setLoader(getLocalBroadcastManager());
            rtask.showError(getResultAction());
            rtask.setFailureAction(getStartAction());
            rtask.showData(getListenerHandle());
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("InstantiationException while creating instance of [" + pojoClass + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + pojoClass + "]", e);
        }

        return (PriorityAsyncTask) rtask;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((RhapsodyCatalog) viewModel).trackResults;
    }
}
