/*
 * Abstract list fragment that turns a loaded TidalSearchResults into sectioned rows of artists,
 * albums, tracks and playlists, with section order and row styling chosen by the ContentType a
 * subclass returns. Loading runs through the nested AsyncLoaderTask: getTaskData hands it a
 * TrackParameter whose widget factory is this fragment, its background step calls createWidget,
 * and it broadcasts either the result set or an error through a local broadcast manager.
 * getResultCount then stores the set in the ListState view model, which the playback and paging
 * methods read back. The three home content types instead query TidalApi once per genre while rows
 * are built. Row clicks and header buttons either broadcast navigation intents, some built by
 * abstract subclass methods, or start a PlayTrackTask over the loaded tracks, while
 * accumulateResult stamps and queues tracks that later pages return; onAttach must have run first,
 * since it sets the fields the row builders use.
 */
package com.solrovia.garrabex.tidal.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TrackLoadCallbacks;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.TaskType;

import app.tidal.TidalQualityMapper;
import playback.PlayTrackTask;
import state.ListState;
import app.tidal2.TidalManager;
import lm.LoadListener;
import util.StringUtils;
import app.ui.ListItemConfig;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import tidal.browse.TrackParameter;
import tidal.browse.WidgetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fragment class that handles Tidal sections that display multiple section types of Tidal media (tracks/albums/artists/playlists). Used by several different
 * Fragments, so specific logic is handled by callback methods.
 */
public abstract class AbsMultiSectionFragment extends AbsTidalMenuFragment implements
        LoadListener, WidgetFactory, AsyncTaskExecutorService.TaskListener, TrackLoadCallbacks {

    /**
     * Application-wide singleton set in onAttach; its getActiveZone supplies the zone whose player
     * state startTrackPlayback and startHomeTrackPlayback check before deciding to play or just
     * open now playing.
     */
    private ApplicationSingleton androidManager;
    /**
     * Shared TidalApi set in onAttach. The genre row builders query it directly while toItemList
     * runs, the playback methods read its current track, and onLoadMore registers this fragment
     * with it as TrackLoadCallbacks.
     */
    protected TidalApi tidalManager;
    /**
     * Set in onAttach; the playback methods fetch PlayerFacade into a local variable of the same
     * name instead of reading this field.
     */
    private PlayerFacade playerManager;
    /**
     * Single playback task. startPlayTrackTask creates and runs one only while this is null, and
     * since the field is private, onLoadMore is the only place that clears it, so once a task
     * exists later taps start no new task until a load-more happens.
     */
    private PlayTrackTask playTrackTask;
    /**
     * Localized see-all text read in onAttach and set as the label of every section header row,
     * including the genre headers of the home types.
     */
    private String seeAllLabel;
    /**
     * Set to true by onLoadMore and back to false by onTaskCanceled; it is protected, so
     * subclasses can read or reset it as well.
     */
    protected boolean isLoadingMore;

    // List item types
    enum ListItemType {
        /**
         * The ordinals of these constants are the view types passed to ListItemConfig, and
         * getViewTypeCount2 reports TYPE_INVALID's ordinal as the count, so any new row type must
         * be inserted before TYPE_INVALID to keep every used view type below that count.
         */
        TYPE_ARTIST,                    // List item holding artist
        TYPE_HEADER,                    // List item holding list header
        TYPE_TRACK,                     // List item holding track
        TYPE_PLAYLIST,                  // List item holding playlist
        TYPE_ALBUM,                     // List item holding album
        TYPE_SEE_ALL_FOOTER,
        TYPE_SEE_ALL_ARTIST_FOOTER,
        TYPE_PREDICTIVE,                // List item holding a predictive search result
    	TYPE_INVALID
    }

    // Album section names
    enum AlbumSectionType {
        /**
         * Chooses the header title string and the marker payload class that buildAlbumItems gives
         * one album section; the artist page uses all three, the other types use only TYPE_ALBUM.
         */
        TYPE_ALBUM,
        TYPE_EP_AND_SINGLES,
        TYPE_APPEARS_ON
    }

    // Content types
    public enum ContentType {
        /**
         * Returned by each subclass through getContentType. It decides which sections toItemList
         * builds and in which order, header and row styles, how clicks and header buttons route,
         * and whether tracks are forced streamable.
         */
        TYPE_WHATS_NEW,
        TYPE_GENRE,
        TYPE_SEARCH,
        TYPE_PREDICTIVE,
        TYPE_ARTIST,
        /**
         * The three home types do not take their rows from the loaded result set: toItemList
         * queries one page per genre from the genre list captured in onAttach, and each genre
         * becomes its own section.
         */
        TYPE_HOME_PLAYLIST,
        TYPE_HOME_ALBUMS,
        TYPE_HOME_TRACKS;
    }

    /**
     * Empty marker payloads placed on section header rows. onListItemClick and onItemPreview test
     * them with instanceof to pick which abstract intent builder opens the full listing for that
     * section.
     */
    private class ArtistSectionHeader {}

    private class TrackSectionHeader {}

    private class AlbumSectionHeader {}

    private class EpSinglesSectionHeader {}

    private class PlaylistSectionHeader {}

    private class AppearsOnSectionHeader {}

    /**
     * Genre list taken from TidalApi in onAttach. Only the home branches of toItemList read it,
     * and a null list or null genre array there yields an empty item list.
     */
    private GenreResultSet genreResults;
    /**
     * After startHomeTrackPlayback at most one of these three is true, because it clears all three
     * and sets the one matching the tapped row. accumulateResult and onLoadMore then use it to
     * choose among the songs, popular and recent track sets.
     */
    private boolean isFirstTrackSetActive = false;
    private boolean isSecondTrackSetActive = false;
    private boolean isThirdTrackSetActive = false;

    /**
     * Converts the loaded result set into the list items of all sections.
     *
     * @param data Data of the original type
     * @return Associated data in the desired data type
     */
    @Override
    protected List toItemList(Object data) {
        // A null result set gives an empty list instead of an error.
        ArrayList<ListItemConfig> items = new ArrayList<>();
        if (data != null) {
            // The cast requires the loader to have delivered a TidalSearchResults; any other type
            // throws ClassCastException here.
            TidalSearchResults resultSet = (TidalSearchResults) data;
            AlbumResultSet albumSet = resultSet.albums;
            AlbumResultSet epSingleSet = resultSet.singles;
            AlbumResultSet appearsOnSet = resultSet.compilations;
            TrackResultSet trackSet = resultSet.tracks;
            PlaylistResultSet playlistSet = resultSet.playlists;
            ArtistResultSet artistSet = resultSet.artists;

            // Section order per content type: genre and what's new give playlists, albums, tracks;
            // artist gives tracks, albums, EPs and singles, appears on; search and predictive give
            // artists, albums, tracks, playlists. Each builder returns an empty list for a missing
            // set, so an absent section disappears together with its header.
            switch (getContentType()) {
                case TYPE_GENRE:
                case TYPE_WHATS_NEW:
                    // Playlists Section
                    items.addAll(buildPlaylistItems(playlistSet));
                    // Album Section
                    items.addAll(buildAlbumItems(albumSet, AlbumSectionType.TYPE_ALBUM));
                    // Track Section
                    items.addAll(buildTrackItems(trackSet));
                    break;
                case TYPE_ARTIST:
                    // Track Section
                    items.addAll(buildTrackItems(trackSet));
                    // Album Section
                    items.addAll(buildAlbumItems(albumSet, AlbumSectionType.TYPE_ALBUM));
                    // EP's & Singles Section
                    items.addAll(buildAlbumItems(epSingleSet, AlbumSectionType.TYPE_EP_AND_SINGLES));
                    // Appears On Section
                    items.addAll(buildAlbumItems(appearsOnSet, AlbumSectionType.TYPE_APPEARS_ON));
                    break;
                case TYPE_SEARCH:
                case TYPE_PREDICTIVE:
                    // Artist Section
                    items.addAll(buildArtistItems(artistSet));
                    // Album Section
                    items.addAll(buildAlbumItems(albumSet, AlbumSectionType.TYPE_ALBUM));
                    // Track Section
                    items.addAll(buildTrackItems(trackSet));
                    // Playlist Section
                    items.addAll(buildPlaylistItems(playlistSet));
                    break;
                case TYPE_HOME_PLAYLIST:
                    // Each genre flagged as having playlists triggers its own query inside
                    // buildGenrePlaylistItems. A TidalException from one genre is printed and
                    // skipped, so the remaining genres still get their sections.
                    if (genreResults != null && genreResults.getGenres() != null) {
                        for (Genre genre : genreResults.getGenres()) {
                            if (genre.isHasPlaylists()) {
                                try {
                                    items.addAll(buildGenrePlaylistItems(genre));
                                } catch (TidalException te) {
                                    te.getMessage();
                                    te.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                // Same per-genre loop for albums, limited to genres flagged as having albums; a
                // failing genre is skipped.
                case TYPE_HOME_ALBUMS:
                    if (genreResults != null && genreResults.getGenres() != null) {
                        for (Genre genre : genreResults.getGenres()) {
                            if (genre.isHasAlbums()) {
                                try {
                                    items.addAll(buildGenreAlbumItems(genre));
                                } catch (TidalException te) {
                                    te.getMessage();
                                    te.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                // Same per-genre loop for tracks, limited to genres flagged as having tracks; the
                // resulting row positions are what startHomeTrackPlayback later maps back to a
                // track set.
                case TYPE_HOME_TRACKS:
                    if (genreResults != null && genreResults.getGenres() != null) {
                        for (Genre genre : genreResults.getGenres()) {
                            if (genre.isHasTracks()) {
                                try {
                                    items.addAll(buildGenreTrackItems(genre));
                                } catch (TidalException te) {
                                    te.getMessage();
                                    te.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
        return items;
    }

    /**
     * Called when a task fails.
     *
     * @param task   The task name
     * @param bundle The failure intent
     * @return Always true
     */
    @Override
    public boolean shouldRetry(String task, Intent bundle) {
        // Clears the background task state and asks for a retry every time, whatever the task name
        // or failure intent.
        resetBackgroundTaskState();
        return true;
    }

    /**
     * Method to accumulate the results when a {@link com.solrovia.garrabex.widget.AsyncTaskExecutorService} task returns results.
     *
     * @param task              The task name
     * @param data              The result
     * @param bundle            Has extra info for this action
     * @param keepSourcePointer If true, keep the last existing source pointer. Otherwise, use the source pointer provided in the result.
     * @return The number of accumulated tracks, 0 if there were none.
     */
    @Override
    public int accumulateResult(String task, Object data, Intent bundle, boolean keepSourcePointer) {
        // The running-task state is cleared before the data is read, so any result ends the task
        // even when it holds no tracks.
        resetBackgroundTaskState();
        // Only TidalSearchResults is handled; any other data skips both paths and returns 0.
        boolean isResultSet = data instanceof TidalSearchResults;
        Track[] tracks = null;

        if (isResultSet) {
            TidalSearchResults resultSet = (TidalSearchResults) data;

            // First path: when the result's main track page and its array are present they are
            // used, and the home track-set flags are ignored.
            if (resultSet.getTracks() != null && resultSet.getTracks().getTracks() != null) {
                tracks = resultSet.getTracks().getTracks();

                // If we don't have an image URI, use the first track's image URI
                String imageUrl = getContainerImageUrl();
                // With an empty container image and at least one track, every track in the page
                // gets the large album image built from the first track's cover; an empty page
                // keeps the empty URL.
                if (StringUtils.isEmptyString(imageUrl) && tracks.length > 0) {
                    imageUrl = TidalImages.buildImageUrl(String.valueOf(tracks[0].getCover()),
                            TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
                }

                for (Track item : tracks) {
                    // Search and predictive tracks are only made streamable and keep whatever
                    // container fields they already carry; every other type stamps container id,
                    // name, image URL and content source string on each track.
                    if (getContentType() == ContentType.TYPE_PREDICTIVE || getContentType() == ContentType.TYPE_SEARCH) {
                        item.setAllowStreaming(true);
                    }
                    else {
                        item.setContainerId(getContainerId());
                        item.setContainerName(getContainerName());
                        item.setContainerImageUrl(imageUrl);
                        item.setContentTypeString(getContentSource().getValue());
                    }
                }
                // The tracks are appended to the shared TidalApi queue and their count returned,
                // e.g. 20 for a page of 20 tracks.
                TidalApi.getInstance().queueTracks(Arrays.asList(tracks));
                return tracks.length;
            }
        }

        // Second path, reached only when the main track page or its array is null: the flag set by
        // startHomeTrackPlayback picks the songs, popular or recent set, and with no flag set
        // nothing is queued and 0 is returned.
        if (isResultSet) {
            if (isFirstTrackSetActive) {
                tracks = ((TidalSearchResults) data).getSongs().getTracks();
            }
            else if (isSecondTrackSetActive) {
                tracks = ((TidalSearchResults) data).getPopularTracks().getTracks();
            }
            else if (isThirdTrackSetActive) {
                tracks = ((TidalSearchResults) data).getRecentTracks().getTracks();
            }
            else {
                tracks = null;
            }
            if (tracks != null) {
                // If we don't have an image URI, use the first track's image URI
                String imageUrl = getContainerImageUrl();
                if (StringUtils.isEmptyString(imageUrl) && tracks.length > 0) {
                    imageUrl = TidalImages.buildImageUrl(String.valueOf(tracks[0].getCover()),
                            TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
                }

                // Unlike the first path, every track here gets the container fields stamped,
                // whatever the content type.
                for (Track item : tracks) {
                    item.setContainerId(getContainerId());
                    item.setContainerName(getContainerName());
                    item.setContainerImageUrl(imageUrl);
                    item.setContentTypeString(getContentSource().getValue());
                }
                TidalApi.getInstance().queueTracks(Arrays.asList(tracks));
                return tracks.length;
            }

        }
        return 0;
    }

    /**
     * Returns the content ID of the page that this fragment will host.
     *
     * @return String representing the content ID of the page.
     */
    protected String getContainerId() {
        // Empty by default; subclasses override it. The value is stamped on tracks and passed to
        // PlayTrackTask as the container id.
        return "";
    }

    /**
     * Returns this fragment's ViewModel class type.
     *
     * @return This fragment's ViewModel type.
     */
    @Override
    protected Class getViewModelClass() {
        // ListState is the view model type whose results field getCurrentResultSet,
        // setCurrentResultSet and getSavedResultSet cast to, so these must agree.
        return ListState.class;
    }

    /**
     * Creates the content view for the screen and removes the list dividers.
     *
     * @param c         the context
     * @param container the parent view
     * @param bundle    the saved instance state
     * @return the inflated view.
     */
    @Override
    protected View createContentView(Context c, ViewGroup container, Bundle bundle) {
        // The base class builds the view first; the divider of its list is then removed.
        View view = super.createContentView(c, container, bundle);
        getListView().setDivider(null);
        return view;
    }

    /**
     * Returns the content image URL of the page that this fragment will host.
     *
     * @return String representing the content image URL of the page.
     */
    protected String getContainerImageUrl() {
        // Empty by default; an empty value makes accumulateResult fall back to the first track's
        // cover image, and buildTrackItems stamps whatever this returns on each track.
        return "";
    }

    /**
     * Returns the content name of the page that this fragment will host.
     *
     * @return String representing the content name of the page.
     */
    protected String getContainerName() {
        return "";
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * Broadcasts the load failure.
     */
    @Override
    protected void handleTaskStarted(Intent bundle) {
        // The caller's intent object itself is reused: its action is overwritten with the
        // load-failure action before the local broadcast, so the caller sees the changed action
        // and a null intent throws NullPointerException.
        Intent launchFailureIntent = bundle;
        launchFailureIntent.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(launchFailureIntent);
    }

    /**
     * Callback when this list item has been selected.
     *
     * @param parent   the adapter
     * @param view     the view
     * @param position the selected position
     * @param id       the id of the selected object
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        Intent intent;

        // Check payload type
        Object result = item.getPayload();

        // Album, playlist and artist payloads open their content screens through a local broadcast
        // whose extras are read from the payload.
        if (result instanceof AbsTidalMenuFragment.AlbumItem) {
            AbsTidalMenuFragment.AlbumItem album = (AbsTidalMenuFragment.AlbumItem) result;

            // Send intent to show album content
            intent = new Intent();
            // Long.valueOf parses the payload string, so a value that is not a decimal long throws
            // NumberFormatException here.
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_id", Long.valueOf(album.getName2()));
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_image_url", album.getImageUrl());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_name", album.getId2());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", album.getName3());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", album.getImageUrl2());
            intent.setAction("com.solrovia.garrabex.tidal.album_contents_fragment");
        }
        else if (result instanceof AbsTidalMenuFragment.PlaylistItem) {
            AbsTidalMenuFragment.PlaylistItem playlist = (AbsTidalMenuFragment.PlaylistItem) result;

            // Send intent to show playlist content
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlist.getUuid());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", playlist.getId2());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url", playlist.getImageUrl());
            intent.setAction("com.solrovia.garrabex.tidal.playlist_contents_fragment");
        }
        else if (result instanceof AbsTidalMenuFragment.ArtistItem) {
            // The payload is held as the MediaItem supertype, so only MediaItem accessors supply
            // the artist extras; the id is again parsed with Long.valueOf.
            AbsTidalMenuFragment.MediaItem artist = (AbsTidalMenuFragment.ArtistItem) result;

            // Send intent to show artist content
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", Long.valueOf(artist.getName2()));
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artist.getId2());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artist.getImageUrl());
            intent.setAction("com.solrovia.garrabex.tidal.artist_contents_fragment");
        }
        else if (result instanceof Track) {
            // Track rows never navigate: a streamable track starts playback from the position the
            // track builders stored on it, and a non-streamable one does nothing. Home track lists
            // use startHomeTrackPlayback because the tapped row index tells which genre section
            // the track came from.
            if (((Track) result).isAllowStreaming()) {
                if (getContentType() == ContentType.TYPE_HOME_TRACKS) {
                    startHomeTrackPlayback(((Track) result).getPosition(), item, position);
                }
                else {
                    startTrackPlayback(((Track) result).getPosition(), item);
                }
            }
            intent = null;
        }
        // Section headers open the full listing of their section
        else if (result instanceof TrackSectionHeader) {
            // Header rows carry marker payloads and the subclass decides where each full listing
            // goes; a null return from it sends nothing.
            intent = buildTrackSectionIntent();
        }
        else if (result instanceof ArtistSectionHeader) {
            intent = buildArtistSectionIntent();
        }
        else if (result instanceof AlbumSectionHeader) {
            intent = buildAlbumIntent();
        }
        else if (result instanceof AppearsOnSectionHeader) {
            intent = buildAppearsOnIntent();
        }
        else if (result instanceof EpSinglesSectionHeader) {
            intent = buildEpSinglesIntent();
        }
        else if (result instanceof PlaylistSectionHeader) {
            intent = buildPlaylistSectionIntent();
        }
        else {
            intent = null;
        }

        // Only a non-null intent is broadcast, so track rows and unknown payloads end here with
        // nothing sent.
        if (intent != null) {
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Subclasses build the intent that opens the full listing of each section. onListItemClick
     * broadcasts the returned intent as is, while onItemPreview adds the header title extra and
     * broadcasts a copy.
     */
    protected abstract Intent buildAlbumIntent();

    protected abstract Intent buildAppearsOnIntent();

    protected abstract Intent buildArtistSectionIntent();

    protected abstract Intent buildEpSinglesIntent();

    protected abstract Intent buildPlaylistSectionIntent();

    protected abstract Intent buildTrackSectionIntent();

    /**
     * Called when the button of a section header is clicked; opens the full listing of that section.
     *
     * @param item     the clicked list item
     * @param position the clicked position
     *
     * @return always true
     */
    @Override
    protected boolean onItemPreview(ListItemConfig item, int position) {
        Intent intent;

        // Genre, artist, search and predictive route by payload the same way onListItemClick does;
        // the home types ignore the payload and open their own section listing, and what's new
        // reaches the default branch and sends nothing.
        switch (getContentType()) {
            case TYPE_GENRE:
            case TYPE_ARTIST:
            case TYPE_SEARCH:
            case TYPE_PREDICTIVE:
                // Check payload type
                Object result = item.getPayload();

                if (result instanceof AbsTidalMenuFragment.AlbumItem) {
                    AbsTidalMenuFragment.AlbumItem album = (AbsTidalMenuFragment.AlbumItem) result;

                    // Send intent to show album content
                    intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.album_id", Long.valueOf(album.getName2()));
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.album_image_url", album.getImageUrl());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.album_name", album.getId2());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", album.getName3());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", album.getImageUrl2());
                    intent.setAction("com.solrovia.garrabex.tidal.album_contents_fragment");
                }
                else if (result instanceof AbsTidalMenuFragment.PlaylistItem) {
                    AbsTidalMenuFragment.PlaylistItem playlist = (AbsTidalMenuFragment.PlaylistItem) result;

                    // Send intent to show playlist content
                    intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlist.getUuid());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", playlist.getId2());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url", playlist.getImageUrl());
                    intent.setAction("com.solrovia.garrabex.tidal.playlist_contents_fragment");
                }
                else if (result instanceof AbsTidalMenuFragment.ArtistItem) {
                    AbsTidalMenuFragment.MediaItem artist = (AbsTidalMenuFragment.ArtistItem) result;

                    // Send intent to show artist content
                    intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", Long.valueOf(artist.getName2()));
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artist.getId2());
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artist.getImageUrl());
                    intent.setAction("com.solrovia.garrabex.tidal.artist_contents_fragment");
                }
                else if (result instanceof Track) {
                    if (((Track) result).isAllowStreaming()) {
                        if (getContentType() == ContentType.TYPE_HOME_TRACKS) {
                            startHomeTrackPlayback(((Track) result).getPosition(), item, position);
                        }
                        else {
                            startTrackPlayback(((Track) result).getPosition(), item);
                        }
                    }
                    intent = null;
                }
                else if (result instanceof TrackSectionHeader) {
                    intent = buildTrackSectionIntent();
                }
                else if (result instanceof ArtistSectionHeader) {
                    intent = buildArtistSectionIntent();
                }
                else if (result instanceof AlbumSectionHeader) {
                    intent = buildAlbumIntent();
                }
                else if (result instanceof AppearsOnSectionHeader) {
                    intent = buildAppearsOnIntent();
                }
                else if (result instanceof EpSinglesSectionHeader) {
                    intent = buildEpSinglesIntent();
                }
                else if (result instanceof PlaylistSectionHeader) {
                    intent = buildPlaylistSectionIntent();
                }
                else {
                    intent = null;
                }
                break;

            // Genre headers built for the home types carry no payload, so the content type alone
            // picks the listing intent.
            case TYPE_HOME_PLAYLIST:
                intent = buildPlaylistSectionIntent();
                break;

            case TYPE_HOME_ALBUMS:
                intent = buildAlbumIntent();
                break;

            case TYPE_HOME_TRACKS:
                intent = buildTrackSectionIntent();
                break;

            default:
                intent = null;
                break;
        }

        // Set section header and send intent
        if (intent != null) {
            // The clicked row's title is added under HOME_SECTION_HEADER, so getTitle must not
            // return null; the broadcast carries a copy made by the Intent copy constructor.
            intent.putExtra("HOME_SECTION_HEADER", item.getTitle().toString());
            getLocalBroadcastManager().sendBroadcast(new Intent(intent));
        }
        return true;
    }

    /**
     * Callback to provide savable ResultSet to save state.
     *
     * @return The savable ResultSet.
     */
    @Override
    protected Object getSavedResultSet() {
        // Returns the same ListState.results object that getCurrentResultSet returns.
        return ((ListState) this.viewModel).results;
    }

    /**
     * Returns the content source type given to the tracks of this fragment.
     *
     * @return The content source type.
     */
    protected PlayerContentType getContentSource() {
        // Default source for tracks. Its getValue string is stamped on tracks as their content
        // type string, and the value itself goes to PlayTrackTask.
        return PlayerContentType.NO_CONTENT;
    }

    /**
     * Implemented by each subclass and read again at most decision points in this class, including
     * inside the loader callbacks and click handlers.
     */
    protected abstract ContentType getContentType();

    /**
     * Returns the result set.
     *
     * @return The result set.
     */
    protected TidalSearchResults getCurrentResultSet() {
        return ((ListState) this.viewModel).results;
    }

    protected void setCurrentResultSet(TidalSearchResults resultSet) {
        ((ListState) this.viewModel).results = resultSet;
    }

    @Override
    protected int getDefaultLimit() {
        // Returns 5 for every content type; the genre queries pass their own limit of 5 directly
        // instead of reading this.
        if (getContentType() == ContentType.TYPE_HOME_PLAYLIST || getContentType() == ContentType.TYPE_HOME_TRACKS || getContentType() == ContentType.TYPE_WHATS_NEW) {
            return 5;
        }
        return 5;
    }

    /**
     * Stores the result set of the intent and returns its item count.
     *
     * @return The count of items.
     */
    @Override
    protected int getResultCount(Intent bundle) {
        // The loader task puts its set under the ResultSet extra; a missing extra stores null in
        // the view model and the count is 0.
        TidalSearchResults resultSet = (TidalSearchResults) bundle.getSerializableExtra("ResultSet");
        setCurrentResultSet(resultSet);
        return getCurrentResultSet() != null ? getCurrentResultSet().countItems() : 0;
    }

    protected int getSoundQualityIndex(Object mSoundQuality) {
        // Casts to TidalSoundQuality, so any other type throws ClassCastException; the builders
        // store the returned code in each row's position slot.
        return TidalQualityMapper.toQualityCode((TidalSoundQuality) mSoundQuality);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeRes;
    }

    @Override
    protected int getViewTypeCount2() {
        // TYPE_INVALID has ordinal 8, one past TYPE_PREDICTIVE, so the adapter is told there are 8
        // view types, numbered 0 to 7.
        return ListItemType.TYPE_INVALID.ordinal();
    }

    /**
     * Builds one album section. The header row is added only before the first album, so a null or
     * empty set yields no rows at all.
     */
    private ArrayList buildAlbumItems(AlbumResultSet albumSet, AlbumSectionType albumSection) {
        boolean addSectionHeader = false;
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (albumSet != null && albumSet.getAlbums() != null) {
            ContentType contentType = getContentType();

            for (Album item : albumSet.getAlbums()) {
                if (!addSectionHeader) {
                    // Add album section header
                    ListItemConfig configHeader = contentType == ContentType.TYPE_PREDICTIVE ? new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.TYPE_HEADER.ordinal()) : new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);

                    // Add album section item
                    int headerRes;
                    // The section type picks both the title and the marker payload; e.g.
                    // TYPE_EP_AND_SINGLES gives the EPs and singles title and an
                    // EpSinglesSectionHeader that routes clicks to buildEpSinglesIntent.
                    switch (albumSection) {
                        case TYPE_ALBUM:
                            headerRes = StringResourceIds.headerAlbums;
                            configHeader.setPayload(new AlbumSectionHeader());
                            break;
                        case TYPE_APPEARS_ON:
                            headerRes = StringResourceIds.appearsOnHeader;
                            configHeader.setPayload(new AppearsOnSectionHeader());
                            break;
                        case TYPE_EP_AND_SINGLES:
                            headerRes = StringResourceIds.epsSinglesHeader;
                            configHeader.setPayload(new EpSinglesSectionHeader());
                            break;
                        default:
                            headerRes = -1;
                            break;
                    }
                    configHeader.setTitle(getResources().getString(headerRes).toUpperCase(Locale.getDefault()));
                    items.add(configHeader);

                    addSectionHeader = true;
                }
                // The artist id comes from the single artist when present, otherwise from the
                // first entry of the artists array, or is empty when that array has no entries.
                String artistId;
                if (item.getArtist() != null) {
                    artistId = String.valueOf(item.getArtist().getId());
                }
                else {
                    Artist[] artists = item.getArtists();
                    artistId = artists.length > 0 ? String.valueOf(artists[0].getId()) : "";
                }
                String albumId = String.valueOf(item.getId());
                String albumTitle = item.getName();
                String imageUrl = TidalImages.buildImageUrl(item.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);
                StringBuilder builder = new StringBuilder();
                builder.append(" Album id = ").append(albumId).append(" \t AlbumImageURl = ").append(imageUrl);

                // Create list item config and link returned info
                ListItemConfig config;

                // Check for predictive item
                if (contentType == ContentType.TYPE_PREDICTIVE) {
                    // Predictive rows are text only; other rows get artwork, a context menu, the
                    // artists' names as key and the image URL as subtitle.
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_TEXT, ListItemType.TYPE_PREDICTIVE.ordinal());
                }
                else {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ListItemType.TYPE_ALBUM.ordinal());
                    config.setContextMenuRes(ResourceIdsSetTwo.albumTitleRes);
                    config.setKey(item.getArtistsName());
                    config.setSubtitle(imageUrl);
                }

                config.setIndex(ResourceIdsSetSeven.themeRes);
                config.setTitle(albumTitle);
                // The AlbumItem payload is what onListItemClick and onItemPreview read back to
                // fill the album intent extras.
                config.setPayload(new AbsTidalMenuFragment.AlbumItem(albumId, albumTitle, artistId, item.getArtistName(), imageUrl));
                // setPosition receives the sound quality code, not a list index.
                config.setPosition(getSoundQualityIndex(item.getTrackSoundQuality()));
                items.add(config);

            }
        }
        return items;
    }

    /**
     * Queries one featured page of up to 5 albums for the genre, starting at getOffset(), and
     * builds a section titled by the upper-cased genre name. The header has no marker payload, so
     * only onItemPreview's home branch can act on it; a query failure propagates to toItemList,
     * which skips the genre.
     */
    private ArrayList buildGenreAlbumItems(Genre genre) throws TidalException {
        // Send query
        AlbumResultSet resultSet = tidalManager.getGenreAlbums(genre.getPath(), BrowseCategory.FEATURED, getOffset(), 5);
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (resultSet != null && resultSet.getAlbums() != null) {
            boolean addSectionHeader = false;

            for (Album item : resultSet.getAlbums()) {
                if (!addSectionHeader) {
                    // Add genre section header
                    ListItemConfig configHeader = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);
                    configHeader.setTitle(genre.getName().toUpperCase(Locale.getDefault()));
                    items.add(configHeader);

                    addSectionHeader = true;
                }
                String artistId;
                if (item.getArtist() != null) {
                    artistId = String.valueOf(item.getArtist().getId());
                }
                else {
                    Artist[] artists = item.getArtists();
                    artistId = artists.length > 0 ? String.valueOf(artists[0].getId()) : "";
                }
                String albumId = String.valueOf(item.getId());
                String albumTitle = item.getName();
                String imageUrl = TidalImages.buildImageUrl(item.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);
                StringBuilder builder = new StringBuilder();
                builder.append(" Album id = ").append(albumId).append(" \t AlbumImageURl = ").append(imageUrl);

                // Create list item config and link returned info
                ListItemConfig config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ListItemType.TYPE_ALBUM.ordinal());
                config.setContextMenuRes(ResourceIdsSetTwo.albumTitleRes);
                config.setKey(item.getArtistsName());
                config.setSubtitle(imageUrl);
                // Unlike buildAlbumItems, rows here always use the full album layout and the album
                // index resource, with no predictive variant.
                config.setIndex(ResourceIdsSetSeven.albumRes);
                config.setTitle(albumTitle);
                config.setPayload(new AbsTidalMenuFragment.AlbumItem(albumId, albumTitle, artistId, item.getArtistName(), imageUrl));
                config.setPosition(getSoundQualityIndex(item.getTrackSoundQuality()));
                items.add(config);
            }
        }
        return items;
    }

    /**
     * Same pattern for playlists: one featured page of up to 5 at getOffset(), a genre-name header
     * without payload, then one row per playlist.
     */
    private ArrayList buildGenrePlaylistItems(Genre genre) throws TidalException {
        // Send query
        PlaylistResultSet resultSet = tidalManager.getGenrePlaylists(genre.getPath(), BrowseCategory.FEATURED, getOffset(), 5);
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (resultSet != null && resultSet.getPlaylists() != null) {
            boolean addSectionHeader = false;

            for (Playlist item : resultSet.getPlaylists()) {
                if (!addSectionHeader) {
                    // Add genre section header
                    ListItemConfig configHeader = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);
                    configHeader.setTitle(genre.getName().toUpperCase(Locale.getDefault()));
                    items.add(configHeader);

                    addSectionHeader = true;
                }
                String title = item.getTitle();
                long playlistDuration = item.getDuration();
                int trackCount = item.getNumberOfTracks();
                int playlistId = item.getId();
                String playlistUUID = item.getUuid();
                String playlistETag = item.getETag();

                // Use the playlist's image, if any
                String imageUrl;
                if (item.getImage() != null) {
                    // Playlists without an image get an empty URL instead of a built one.
                    imageUrl = TidalImages.buildImageUrl(item.getImage(), TidalImages.ImageType.TYPE_PLAYLIST, TidalImages.ImageSize.SIZE_LARGE);
                }
                else {
                    imageUrl = "";
                }

                // Create list item config and link returned info
                ListItemConfig config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ListItemType.TYPE_PLAYLIST.ordinal());
                config.setIndex(ResourceIdsSetSeven.playlistRes);
                // The key is the plural track-count text; the count is passed both to pick the
                // plural form and as the first format argument, followed by the formatted
                // duration. For 12 tracks, the form for 12 is filled with 12 and the duration.
                config.setKey(getResources().getQuantityString(ResourceIdsSetThree.tracksPlural, trackCount, trackCount, TidalManager.formatDuration(playlistDuration)));
                config.setContextMenuRes(ResourceIdsSetTwo.playlistTitleRes);
                config.setSummaryRes(ResourceIds.playlistPlaceholderRes);
                config.setSubtitle(imageUrl);
                config.setTitle(title);
                // The numeric id becomes a string by concatenation with an empty string; UUID and
                // ETag travel in the payload too, and onListItemClick sends the UUID.
                config.setPayload(new AbsTidalMenuFragment.PlaylistItem(title, "" + playlistId, imageUrl,
                        playlistUUID, playlistETag));
                items.add(config);
            }
        }
        return items;
    }

    /**
     * Queries one featured page of up to 5 tracks for the genre and builds playable rows. Each
     * track becomes its own row payload and is stamped with the genre as its container.
     */
    private ArrayList buildGenreTrackItems(Genre genre) throws TidalException {
        // Send query
        TrackResultSet resultSet = tidalManager.getGenreTracks(genre.getPath(), BrowseCategory.FEATURED, getOffset(), 5);
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (resultSet != null && resultSet.getTracks() != null) {
            boolean addSectionHeader = false;
            ContentType contentType = getContentType();
            // Positions restart at 0 in every genre section, so each track's position is its index
            // within its own genre page, which startHomeTrackPlayback passes as the start index.
            int position = 0;

            for (Track item : resultSet.getTracks()) {
                if (!addSectionHeader) {
                    // Add genre section header
                    ListItemConfig configHeader = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);
                    configHeader.setTitle(genre.getName().toUpperCase(Locale.getDefault()));
                    items.add(configHeader);

                    addSectionHeader = true;
                }
                String title = item.getTitle();

                // Tracks are playable in search results or when streaming is allowed
                boolean enableItem = true;
                // For the home types this keeps each track's own streaming flag; only search and
                // predictive force it to true.
                if (contentType != ContentType.TYPE_PREDICTIVE && contentType != ContentType.TYPE_SEARCH) {
                    if (!item.isAllowStreaming()) {
                        enableItem = false;
                    }
                }
                item.setAllowStreaming(enableItem);

                String imageUrl = TidalImages.buildImageUrl(item.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);

                // Create list item config and link returned info
                ListItemConfig config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU, ListItemType.TYPE_TRACK.ordinal());
                config.setIndex(ResourceIdsSetSeven.albumRes);
                config.setKey(item.getArtistsName());
                // Both flags are set to the inverse of playability, so a non-streamable track is
                // the one marked selected and clickable.
                config.setSelected(!enableItem);
                config.setClickable(!enableItem);
                config.setContextMenuRes(ResourceIdsSetTwo.trackTitleRes);
                config.setSubtitle(imageUrl);
                config.setTitle(title);

                // Fill in track info
                item.setContainerName(genre.getName());
                item.setContainerId(genre.getPath());
                item.setContainerImageUrl(getContainerImageUrl());
                item.setContentTypeString(getContentSource().getValue());
                item.setPosition(position);
                config.setPayload(item);
                config.setPosition(getSoundQualityIndex(item.getTrackSoundQuality()));
                items.add(config);
                ++position;
            }
        }
        return items;
    }

    /**
     * Builds the artist section; as with albums, the header appears only before the first artist,
     * and a null or empty set yields nothing.
     */
    private ArrayList buildArtistItems(ArtistResultSet artistSet) {
        boolean addSectionHeader = false;
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (artistSet != null && artistSet.getArtists() != null) {
            ContentType contentType = getContentType();

            for (Artist item : artistSet.getArtists()) {
                if (!addSectionHeader) {
                    // Add artist section header
                    ListItemConfig configHeader = contentType == ContentType.TYPE_PREDICTIVE ? new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.TYPE_HEADER.ordinal()) : new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);

                    // Add artist section item
                    String artistText = getResources().getString(StringResourceIds.artistsHeader).toUpperCase(Locale.getDefault());
                    configHeader.setTitle(artistText);
                    items.add(configHeader);
                    // The payload is set after the header is added; the list holds a reference to
                    // the same config object, so the header still gets it.
                    configHeader.setPayload(new ArtistSectionHeader());
                    addSectionHeader = true;
                }
                String artistName = item.getName();
                String artistId = "" + item.getId();
                String imageUrl = TidalImages.buildImageUrl(item.getPicture(), TidalImages.ImageType.TYPE_ARTIST, TidalImages.ImageSize.SIZE_SMALL);

                // Create list item config and link returned info
                ListItemConfig config;

                // Check for predictive search item type
                if (contentType == ContentType.TYPE_PREDICTIVE) {
                    // Predictive rows are text only and show no picture; full rows get the image
                    // URL, a context menu and an artist placeholder summary.
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_TEXT, ListItemType.TYPE_PREDICTIVE.ordinal());
                    config.setIndex(ResourceIdsSetSeven.themeRes);
                }
                else {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU, ListItemType.TYPE_ARTIST.ordinal());
                    config.setIndex(ResourceIdsSetSeven.artistRes);
                    config.setContextMenuRes(ResourceIdsSetTwo.artistTitleRes);
                    config.setSummaryRes(ResourceIds.artistPlaceholderRes);
                    config.setImageUrl(imageUrl);
                }

                config.setTitle(artistName);
                // ArtistItem gets name, id and image URL in that order; click handling parses the
                // id back with Long.valueOf.
                config.setPayload(new AbsTidalMenuFragment.ArtistItem(artistName, artistId, imageUrl));
                items.add(config);
            }
        }
        return items;
    }

    /**
     * Builds the playlist section with three row styles: text only for predictive, artwork with
     * image URL for search, and artwork with a track count and duration key for every other type.
     */
    private ArrayList buildPlaylistItems(PlaylistResultSet playlistSet) {
        boolean addSectionHeader = false;
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (playlistSet != null && playlistSet.getPlaylists() != null) {
            ContentType contentType = getContentType();

            for (Playlist item : playlistSet.getPlaylists()) {
                if (!addSectionHeader) {
                    // Add playlist section header
                    ListItemConfig configHeader = contentType == ContentType.TYPE_PREDICTIVE ? new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.TYPE_HEADER.ordinal()) : new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);
                    configHeader.setTitle(getResources().getString(StringResourceIds.playlistsHeader).toUpperCase(Locale.getDefault()));

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);
                    configHeader.setPayload(new PlaylistSectionHeader());
                    items.add(configHeader);
                    addSectionHeader = true;
                }
                String title = item.getTitle();
                long playlistDuration = item.getDuration();
                int trackCount = item.getNumberOfTracks();
                int playlistId = item.getId();
                String playlistUUID = item.getUuid();
                String playlistETag = item.getETag();

                // Use the playlist's image, if any
                String imageUrl;
                if (item.getImage() != null) {
                    imageUrl = TidalImages.buildImageUrl(item.getImage(), TidalImages.ImageType.TYPE_PLAYLIST, TidalImages.ImageSize.SIZE_LARGE);
                }
                else {
                    imageUrl = "";
                }

                // Create list item config and link returned info
                ListItemConfig config;
                if (contentType == ContentType.TYPE_PREDICTIVE) {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_TEXT, ListItemType.TYPE_PREDICTIVE.ordinal());
                }
                else if (contentType == ContentType.TYPE_SEARCH) {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU, ListItemType.TYPE_PLAYLIST.ordinal());
                    config.setIndex(ResourceIdsSetSeven.sectionPlaylistRes);
                    config.setContextMenuRes(ResourceIdsSetTwo.playlistTitleRes);
                    config.setSummaryRes(ResourceIds.playlistPlaceholderRes);
                    config.setImageUrl(imageUrl);
                }
                else {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ListItemType.TYPE_PLAYLIST.ordinal());
                    config.setIndex(ResourceIdsSetSeven.sectionPlaylistRes);
                    config.setKey(getResources().getQuantityString(ResourceIdsSetThree.tracksPlural, trackCount, trackCount, TidalManager.formatDuration(playlistDuration)));
                    config.setContextMenuRes(ResourceIdsSetTwo.playlistTitleRes);
                    config.setSummaryRes(ResourceIds.playlistPlaceholderRes);
                    config.setSubtitle(imageUrl);
                }
                config.setTitle(title);
                config.setPayload(new AbsTidalMenuFragment.PlaylistItem(title, "" + playlistId, imageUrl,
                        playlistUUID, playlistETag));
                items.add(config);
            }
        }
        return items;
    }

    /**
     * Builds the track section and stamps each track with this fragment's container fields and its
     * 0-based index, which startTrackPlayback later uses as the start position within the whole
     * track page.
     */
    private ArrayList buildTrackItems(TrackResultSet trackSet) {
        boolean addSectionHeader = false;
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        if (trackSet != null && trackSet.getTracks() != null) {
            ContentType contentType = getContentType();
            int position = 0;

            for (Track item : trackSet.getTracks()) {
                if (!addSectionHeader) {
                    // Add track section header
                    ListItemConfig configHeader = contentType == ContentType.TYPE_PREDICTIVE ? new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.TYPE_HEADER.ordinal()) : new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_WITH_BUTTON, ListItemType.TYPE_HEADER.ordinal());
                    configHeader.setCheckable(false);

                    // Set 'See All' header
                    configHeader.setLabel(seeAllLabel);
                    configHeader.setPayload(new TrackSectionHeader());
                    configHeader.setTitle(getResources().getString(StringResourceIds.tracksHeader).toUpperCase(Locale.getDefault()));
                    items.add(configHeader);
                    addSectionHeader = true;
                }
                String title = item.getTitle();

                // Tracks are playable in search results or when streaming is allowed
                boolean enableItem = true;
                // Search and predictive tracks are always enabled; elsewhere a track the service
                // marks as not streamable is shown disabled and is not played when tapped.
                if (contentType != ContentType.TYPE_PREDICTIVE && contentType != ContentType.TYPE_SEARCH) {
                    if (!item.isAllowStreaming()) {
                        enableItem = false;
                    }
                }
                // The flag is written back to the track itself, which is the row payload, so the
                // click handlers see the same value.
                item.setAllowStreaming(enableItem);

                String imageUrl = TidalImages.buildImageUrl(item.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);

                // Create list item config and link returned info
                ListItemConfig config;
                if (contentType == ContentType.TYPE_PREDICTIVE) {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_TEXT, ListItemType.TYPE_PREDICTIVE.ordinal());
                    config.setIndex(ResourceIdsSetSeven.themeRes);
                }
                else {
                    config = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU, ListItemType.TYPE_TRACK.ordinal());
                    config.setIndex(ResourceIdsSetSeven.themeRes);
                    config.setKey(item.getArtistsName());
                    config.setSelected(!enableItem);
                    config.setClickable(!enableItem);
                    config.setContextMenuRes(ResourceIdsSetTwo.trackTitleRes);
                    config.setSubtitle(imageUrl);
                }
                config.setTitle(title);

                // Fill in track info
                item.setContainerName(getContainerName());
                item.setContainerId(getContainerId());
                item.setContainerImageUrl(getContainerImageUrl());
                item.setContentTypeString(getContentSource().getValue());
                item.setPosition(position);
                config.setPayload(item);
                config.setPosition(getSoundQualityIndex(item.getTrackSoundQuality()));
                items.add(config);
                ++position;
            }
        }
        return items;
    }

    /**
     * Runs a PlayTrackTask over the given track list with this fragment's container image and
     * content source. It does nothing while an earlier task object is still held, which only
     * onLoadMore releases.
     */
    private void startPlayTrackTask(List track, int position, String id, String name) {
        if (playTrackTask == null) {
            playTrackTask = new PlayTrackTask(track, name, id, getContainerImageUrl(), getContentSource(), false, getLocalBroadcastManager(), this);
            // The start index is the task's only execute argument.
            playTrackTask.execute(new Integer[]{position});
        }
    }

    private void openNowPlaying() {
        // Broadcasts the now-playing screen action with no extras.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.now_playing_fragment");

        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(String task) {
        // Cancelling clears both the background task state and the load-more flag.
        resetBackgroundTaskState();
        isLoadingMore = false;
    }

    @Override
    public void onAttach(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        // The row builders and playback methods read these fields and the see-all label, so they
        // depend on this having run, after super.onAttach.
        playerManager = PlayerFacade.getInstance();
        androidManager = ApplicationSingleton.getInstance();
        tidalManager = TidalApi.getInstance();
        seeAllLabel = getResources().getString(StringResourceIds.seeAll);

        // The genre list is captured once per attach; toItemList's home branches read this
        // snapshot, not a fresh one.
        genreResults = tidalManager.getGenreResultSet();
    }

    @Override
    public void onPause() {
        StringBuilder builder = new StringBuilder();
        builder.append("onPause this [").append(this).append("]");
        super.onPause();
    }

    @Override
    public void onResume() {
        StringBuilder builder = new StringBuilder();
        builder.append("onResume this [").append(this).append("]");
        super.onResume();
    }

    @Override
    public void onLoadMore() {
        // Clearing the play task lets the next track tap start a new PlayTrackTask.
        playTrackTask = null;
        isLoadingMore = true;
        // The next page starts right after what is already loaded, in pages of 50. With 20 tracks
        // loaded, the request is offset 20, limit 50. After each request this fragment registers
        // itself as TrackLoadCallbacks.
        if (getCurrentResultSet() != null && getCurrentResultSet().getTracks() != null && getCurrentResultSet().getTracks().getTracks() != null) {
            startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
            tidalManager.addListener(this);
        }
        else if (getContentType() == ContentType.TYPE_HOME_TRACKS) {
            // Home tracks have no main track page, so paging needs a set chosen by an earlier tap;
            // with no set active no task starts, though the listener is still registered.
            if (isFirstTrackSetActive) {
                startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
            }
            else if (isSecondTrackSetActive) {
                startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
            }
            else if (isThirdTrackSetActive) {
                startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
            }
            tidalManager.addListener(this);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh reloads the whole list view rather than fetching only new items.
        reloadListView();
    }

    /**
     * Builds the navigation icon from the theme.
     *
     * @return The navigation icon.
     */
    @Override
    protected Drawable getNavigationIcon() {
        // Resolves the navigation icon attribute through the themed context, following references,
        // and combines that drawable resource with the tint resolved from the tint attribute.
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationIconAttr, typedValue, true);
        int iconResId2 = typedValue.resourceId;
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconTintAttr), iconResId2);
    }

    /**
     * Restores the result set.
     *
     * @param bundle The bundle.
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String viewModelKey) {

    }

    /**
     * Saves the current result set.
     *
     * @param bundle The bundle.
     */
    @Override
    protected void saveResultSet(Bundle bundle, String viewModelKey) {

    }

    /**
     * Called to determine whether the item is the track that is currently playing.
     *
     * @param item     The list item
     * @param position The clicked position
     *
     * @return true if the item holds the Tidal track currently playing, false otherwise
     */
    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // True only when the row holds a Track, the active zone is busy or has a pending action,
        // its source is Tidal media, and the track's id equals TidalApi's current track id; the &&
        // order means the cast and getId run only after the instanceof and null checks pass.
        return item.getPayload() != null && item.getPayload() instanceof Track
                && (PlayerFacade.getInstance().isBusy(ApplicationSingleton.getInstance().getActiveZone())
                        || PlayerFacade.getInstance().hasPending(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.TIDAL_MEDIA
                && TidalApi.getInstance().getCurrentTrack() != null
                && ((Track) item.getPayload()).getId() == TidalApi.getInstance().getCurrentTrack().getId();
    }

    /**
     * Plays from the track section. A tap on the track already playing or pending in the active
     * zone only opens now playing; otherwise the whole current track page goes to PlayTrackTask,
     * starting at the tapped track's index.
     */
    protected void startTrackPlayback(int position, ListItemConfig item) {
        boolean selectingAlreadyPlayingTrack = false;

        PlayerFacade playerManager = PlayerFacade.getInstance();
        Track selectedTrack = (Track) item.getPayload();

        // Get this zone's pending state
        boolean hasPending = playerManager.hasPending(androidManager.getActiveZone());

        // Check whether the selected track is the Tidal track already playing or pending
        if ((hasPending ||
                playerManager.isBusy(androidManager.getActiveZone())) && (playerManager.getSource(androidManager.getActiveZone()) == MediaSource.TIDAL_MEDIA)) {
            // Same test as canSelectItem: busy or pending zone, Tidal source and matching track
            // id.
            Track currentTrack = tidalManager.getCurrentTrack();
            if (currentTrack != null) {
                if (currentTrack.getId() == selectedTrack.getId()) {
                    selectingAlreadyPlayingTrack = true;
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack)
                .append(", mPlayTrackTask: ").append(playTrackTask);
        if (selectingAlreadyPlayingTrack) {
            // Current track is already loaded/playing, just open now playing
            openNowPlaying();
        } else {
            TidalSearchResults resultSet = getCurrentResultSet();
            // Without a loaded track page nothing is played and nothing is broadcast.
            if (resultSet != null && resultSet.tracks != null && resultSet.tracks.getTracks() != null) {
                if (getContentType() == ContentType.TYPE_PREDICTIVE || getContentType() == ContentType.TYPE_SEARCH) {
                    // Make every track streamable and allow playback of them
                    for (Track track : getCurrentResultSet().tracks.getTracks()) {
                        // For search and predictive lists every track in the page is forced
                        // streamable before the list is handed to the task.
                        track.setAllowStreaming(true);
                    }
                }
                // The array is wrapped in a new ArrayList, so the task gets a resizable list
                // rather than the fixed-size Arrays.asList view.
                startPlayTrackTask(new ArrayList<Track>(Arrays.asList(getCurrentResultSet().tracks.getTracks())),
                        position, getContainerId(), getContainerName());
            }
        }
    }

    /**
     * Home variant: same already-playing check and same path when a main track page exists;
     * otherwise, for home tracks, the tapped row index decides which of three track sets plays.
     */
    protected void startHomeTrackPlayback(int position, ListItemConfig item, int itemPosition) {
        boolean selectingAlreadyPlayingTrack = false;

        PlayerFacade playerManager = PlayerFacade.getInstance();
        Track selectedTrack = (Track) item.getPayload();

        // Get this zone's pending state
        boolean hasPending = playerManager.hasPending(androidManager.getActiveZone());

        // Check whether the selected track is the Tidal track already playing or pending
        if ((hasPending ||
                playerManager.isBusy(androidManager.getActiveZone())) && (playerManager.getSource(androidManager.getActiveZone()) == MediaSource.TIDAL_MEDIA)) {
            Track currentTrack = tidalManager.getCurrentTrack();
            if (currentTrack != null) {
                if (currentTrack.getId() == selectedTrack.getId()) {
                    selectingAlreadyPlayingTrack = true;
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack)
                .append(", mPlayTrackTask: ").append(playTrackTask);
        if (selectingAlreadyPlayingTrack) {
            // Current track is already loaded/playing, just open now playing
            openNowPlaying();
        }
        else {
            TidalSearchResults resultSet = getCurrentResultSet();
            if (resultSet != null && resultSet.tracks != null && resultSet.tracks.getTracks() != null) {
                if (getContentType() == ContentType.TYPE_PREDICTIVE || getContentType() == ContentType.TYPE_SEARCH) {
                    // Make every track streamable and allow playback of them
                    for (Track track : getCurrentResultSet().tracks.getTracks()) {
                        track.setAllowStreaming(true);
                    }
                }
                startPlayTrackTask(new ArrayList<Track>(Arrays.asList(getCurrentResultSet().tracks.getTracks())),
                        position, getContainerId(), getContainerName());
            }
            else if (getContentType() == ContentType.TYPE_HOME_TRACKS) {
                // The list position tells which genre section the track belongs to
                isFirstTrackSetActive = false;
                isSecondTrackSetActive = false;
                isThirdTrackSetActive = false;
                // The limits fit sections of one header plus five tracks: rows 0 to 5 are the
                // first section, 6 to 11 the second, 12 onward the third. Row 8, for example, sets
                // the second flag and plays popularTracks from the tapped track's index; a shorter
                // section shifts later rows.
                if (itemPosition <= 5) {
                    isFirstTrackSetActive = true;
                    // Container id and name come from the tapped track, which buildGenreTrackItems
                    // stamped with its genre path and name.
                    startPlayTrackTask(new ArrayList<Track>(Arrays.asList(getCurrentResultSet().songs.getTracks())),
                            position, selectedTrack.getContainerId(), selectedTrack.getContainerName());
                }
                else if (itemPosition <= 11) {
                    isSecondTrackSetActive = true;
                    startPlayTrackTask(new ArrayList<Track>(Arrays.asList(getCurrentResultSet().popularTracks.getTracks())),
                            position, selectedTrack.getContainerId(), selectedTrack.getContainerName());
                }
                else {
                    isThirdTrackSetActive = true;
                    startPlayTrackTask(new ArrayList<Track>(Arrays.asList(getCurrentResultSet().recentTracks.getTracks())),
                            position, selectedTrack.getContainerId(), selectedTrack.getContainerName());
                }

            }
        }
    }

    /**
     * Task loading the sections of this fragment.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * Filled by the background step and sent back under the ResultSet extra.
         */
        private TidalSearchResults resultSet;
        /**
         * Page offset and limit, set through setProgress and setPageLimit before the task runs and
         * passed to createWidget.
         */
        private int offset;
        private int limit;
        private TidalApi tidalManager;
        /**
         * Set through setLoader; both success and failure are reported only through this local
         * broadcast manager.
         */
        private LocalBroadcastManager resultCallback;
        /**
         * Success action is set through showError, failure action through setFailureAction.
         */
        private String successAction;
        private String failureAction;
        /**
         * Set through showData; its widget factory, the fragment given in getTaskData, builds the
         * result set.
         */
        private TrackParameter parameter;
        /**
         * Error detail kept when the fetch throws, sent with the failure broadcast.
         */
        private com.solrovia.garrabex.sdk.tidal.Error error;

        @Override
        protected void onPostExecute(Object data) {
            // Runs after the background step and turns the TidalResult into a broadcast.
            deliverResult((TidalResult) data);
        }

        /**
         * Loads the result set.
         *
         * @param voids The voids.
         *
         * @return The result.
         */
        protected TidalResult fetchInBackground(Void... voids) {
            TidalResult result = TidalResult.SUCCESS;
            try {
                // The factory call gets the TidalApi, offset, limit and the parameter's own value.
                // A TidalException becomes its result enum and error object instead of
                // propagating.
                resultSet = this.parameter.getWidgetFactory().createWidget(tidalManager, this.offset, this.limit, parameter.getParameter());
            }
            catch (TidalException e) {
                result = e.getErrorEnum();
                error = e.getError();
            }
            return result;
        }

        /**
         * Delivers the result.
         *
         * @param result The result.
         */
        protected void deliverResult(TidalResult result) {
            // If resultset was good, send it to the fragment
            if (result == TidalResult.SUCCESS) {
                Intent responseIntent = new Intent();
                responseIntent.setAction(successAction);
                responseIntent.putExtra("ResultSet", resultSet);

                boolean noMoreData = true;
                // The paging check runs only for a Bundle parameter flagged
                // is_incremental_execution and then needs a non-null track page. NoMoreData turns
                // false only when offset plus count differs from the total and the count is
                // non-zero: offset 0, 20 tracks, total 45 means more; offset 40, 5 tracks, total
                // 45 means none; an empty page always means none.
                if (parameter.getParameter() instanceof Bundle
                        && ((Bundle) parameter.getParameter()).getBoolean("is_incremental_execution", false)) {
                    Track[] tracks = resultSet.getTracks().getTracks();
                    int itemCount;
                    if (tracks != null) {
                        itemCount = tracks.length;
                    } else {
                        itemCount = 0;
                    }
                    if (resultSet.getTracks().getOffset() + itemCount != resultSet.getTracks().getTotalNumberOfItems() && itemCount != 0) {
                        noMoreData = false;
                    }
                }
                responseIntent.putExtra("NoMoreData", noMoreData);
                resultCallback.sendBroadcast(responseIntent);
            } else {
                // Send intent explaining last error
                Intent errorIntent = new Intent();
                // Failure broadcasts the result enum and the error object captured in
                // fetchInBackground.
                errorIntent.setAction(failureAction);
                errorIntent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", result);
                errorIntent.putExtra("com.solrovia.garrabex.tidal.error_code", error);
                resultCallback.sendBroadcast(errorIntent);
            }
        }

        /**
         * Sets the failure action.
         *
         * @param failed The failure action
         */
        @Override
        public void setFailureAction(String failed) {
            failureAction = failed;
        }

        /**
         * Sets the page limit.
         *
         * @param limit The page limit.
         */
        @Override
        public void setPageLimit(int limit) {
            this.limit = limit;
        }

        /**
         * Sets the broadcast manager receiving the results.
         *
         * @param loader The broadcast manager.
         */
        @Override
        public void setLoader(LocalBroadcastManager loader) {
            resultCallback = loader;
        }

        /**
         * Sets the page offset.
         *
         * @param offset The offset.
         */
        @Override
        public void setProgress(int offset) {
            this.offset = offset;
        }

        @Override
        public void showData(Object data) {
            // Casts to TrackParameter, the type getTaskData returns.
            parameter = (TrackParameter) data;
        }

        /**
         * Sets the success action.
         *
         * @param success The success action
         */
        @Override
        public void showError(String success) {
            // Stores the action used for the success broadcast in deliverResult.
            successAction = success;
        }

        /**
         * Receives the Tidal API.
         *
         * @param data The Tidal API.
         */
        @Override
        public void onDataReceived(Object data) {
            // Casts to TidalApi, the type getTaskParam returns.
            tidalManager = (TidalApi) data;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params array must really be a Void[] or this cast throws ClassCastException.
            return fetchInBackground((Void[]) params);
        }
    }

    /**
     * Returns the fragment's empty view.
     *
     * @param inflater
     *
     * @return
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated with no parent; the root view must be a TextView because it is cast to one to
        // show the no-results text.
        View result = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        ((TextView) result).setText(StringResourceIds.noResults);
        return result;
    }

    /**
     * Returns the tidal manager used by this fragment.
     *
     * @return
     */
    @Override
    protected Object getTaskParam() {
        // Each call returns the TidalApi singleton, the type AsyncLoaderTask.onDataReceived casts
        // to.
        return TidalApi.getInstance();
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        // This fragment itself handles the task callbacks overridden above, such as shouldRetry,
        // accumulateResult and onTaskCanceled.
        return this;
    }

    /** * Returns the loader class for this fragment. * * @return The loader class. */
    @Override
    protected Class getTaskClass() {return AsyncLoaderTask.class;}

    /**
     * Creates the parameter needed to find the data for this fragment.
     *
     * @return
     */
    @Override
    protected Object getTaskData() {
        // The parameter's widget factory is this fragment, so the loader's createWidget call
        // reaches the subclass's implementation.
        TrackParameter parameter = new TrackParameter();
        parameter.setWidgetFactory(this);
        return parameter;
    }

    /** * Returns the filter key. * * @return The filter key, null here. */
    @Override
    protected String getTaskKey() {return null;}

}
