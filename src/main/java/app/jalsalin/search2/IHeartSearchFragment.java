/*
 * Turns a search result set into list rows and handles taps on those rows. toItemList walks a
 * SearchSuperSet section by section and builds one ListItemConfig per non-null entry. Each row
 * gets a ResultType ordinal as its view type and a typed payload that later drives onListItemClick
 * and canSelectItem. A tap either broadcasts a request for a now-playing screen (when the item
 * matches what the active zone is already playing), starts a background create task, or broadcasts
 * a request for a details screen. The task fields work as one-at-a-time guards, and only
 * clearListener resets them.
 */
package app.jalsalin.search2;

import app.briraria.JalsaLinHelper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.CustomRadioCreateTask;
import app.jalsalin.playlists.LiveStationCreateTask;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.playlists.TalkStationCreateTask;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.Artist;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.CustomStationBasedOn;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFrom;
import com.solrovia.garrabex.sdk.jalsalin.Playlists;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.SearchSuperSet;
import com.solrovia.garrabex.sdk.jalsalin.StartReason;
import com.solrovia.garrabex.sdk.jalsalin.Station;
import com.solrovia.garrabex.sdk.jalsalin.Track;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

public abstract class IHeartSearchFragment extends JalsaLinListFragment implements Refreshable {
    // Background Task handles
    private CustomRadioCreateTask customStationTask;
    private TalkStationCreateTask pendingTask;
    /**
     * A non-null value means a live-station add was started; addLiveStation ignores further
     * requests until clearListener sets this back to null.
     */
    private LiveStationCreateTask liveStationTask;


    /**
     * Each ordinal is used as a row's view type. getViewTypeCount2 reports TYPE_INVALID's ordinal
     * (8) as the number of types, so a new type must be inserted before TYPE_INVALID to be
     * counted.
     */
    protected enum ResultType {
        TYPE_HEADER,
        TYPE_STATION,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_ALBUM,
        TYPE_FEATURED_STATION,
        TYPE_PODCAST,
        TYPE_PLAYLIST,
        TYPE_INVALID       // this should always be last;
    }

    /**
     * Adds a station to playback.
     *
     * @param liveStation The station to add to playback
     */
    private void addLiveStation(LiveStation liveStation) {
        // A second tap while a task is held does nothing and shows no message to the user.
        if (liveStationTask == null) {
            liveStationTask = new LiveStationCreateTask(liveStation, getLocalBroadcastManager(), this, LiveStationCreateTask.Action.ADD, getActivity().getApplicationContext());
            liveStationTask.execute();
        }
    }

    /**
     * Sends a local broadcast with no extras; used when the tapped radio, featured, artist or
     * track item already matches the playing custom radio.
     */
    private void showNowPlayingCustomRadio() {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Same broadcast pattern as above, used when the tapped live station is the one already
     * playing or paused.
     */
    private void showNowPlayingLiveRadio() {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_live_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Maps any text that Long.parseLong rejects to -1, including null, "abc" and out-of-range
     * values such as "99999999999999999999"; "42" gives 42. A genuine "-1" cannot be told apart
     * from a failure.
     */
    static long parseUserId(String userId) {
        try {
            return Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    @Override
    protected List toItemList(Object results) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        ListItemConfig item;

        // Any input that is not a SearchSuperSet yields an empty list, not null.
        if (results instanceof SearchSuperSet) {
            SearchSuperSet searchSuperSet = (SearchSuperSet) results;
            String imageUrl;

            // Each section is skipped when its array is null or empty, and null elements inside it
            // are skipped. So the list length equals the count of non-null entries across all
            // sections.
            if (searchSuperSet.getStations() != null && searchSuperSet.getStations().length > 0) {
                for (Station station : searchSuperSet.getStations()) {
                    if (station != null) {
                        // The subtitle slot carries the scaled image URL, not display text; the
                        // station description goes into the key instead.
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ResultType.TYPE_STATION.ordinal());
                        item.setTitle(station.getName());
                        item.setKey(station.getDescription());
                        imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getStationId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_SMALL);
                        item.setSubtitle(imageUrl);
                        item.setPayload(new LiveStationItem(station.getStationId(), station.getName(), imageUrl));
                        list.add(item);
                    }
                }
            }

            if (searchSuperSet.getArtists() != null && searchSuperSet.getArtists().length > 0) {
                for (Artist artist : searchSuperSet.getArtists()) {
                    if (artist != null) {
                        // Artist rows use the layout without subtext, so no key is set.
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON, ResultType.TYPE_ARTIST.ordinal());
                        item.setTitle(artist.getArtistName());

                        imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(artist.getArtistId()), ImageUtils.ImageType.TYPE_ARTIST, ImageUtils.ImageSize.SIZE_SMALL);
                        item.setSubtitle(imageUrl);
                        item.setPayload(new ArtistItem(artist.getArtistId(), artist.getArtistName(), imageUrl));
                        list.add(item);
                    }
                }
            }

            if (searchSuperSet.getTracks() != null && searchSuperSet.getTracks().length > 0) {
                for (Track track : searchSuperSet.getTracks()) {
                    if (track != null) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ResultType.TYPE_TRACK.ordinal());
                        item.setTitle(track.getTitle());
                        item.setKey(track.getArtist());
                        // The subtitle image is scaled from the track id, while the payload keeps
                        // the track's own image path and artist name. The key uses getArtist.
                        item.setSubtitle(ImageUtils.getScaledImageUrl(String.valueOf(track.getTrackId()), ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_SMALL));
                        item.setPayload(new TrackItem(track.getTrackId(), track.getTitle(), track.getImagePath(), track.getArtistName()));
                        list.add(item);
                    }
                }
            }
            if (searchSuperSet.getFeaturedStations() != null && searchSuperSet.getFeaturedStations().length > 0) {
                for (Station station : searchSuperSet.getFeaturedStations()) {
                    if (station != null) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ResultType.TYPE_FEATURED_STATION.ordinal());
                        item.setTitle(station.getName());
                        item.setKey(station.getDescription());
                        imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getStationId()), ImageUtils.ImageType.TYPE_FEATURED_STATION, ImageUtils.ImageSize.SIZE_SMALL);
                        item.setSubtitle(imageUrl);
                        // The station id is passed both as a number and as its decimal string; -1
                        // and false are fixed values for every search result.
                        item.setPayload(new FeaturedStationItem(station.getStationId(), String.valueOf(station.getStationId()), station.getName(), imageUrl, station.getStationType(), -1l, false));
                        list.add(item);
                    }
                }
            }

            if (searchSuperSet.getPlaylists() != null && searchSuperSet.getPlaylists().length > 0) {
                for (Playlists playlist : searchSuperSet.getPlaylists()) {
                    if (playlist != null) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ResultType.TYPE_PLAYLIST.ordinal());
                        item.setTitle(playlist.getName());
                        item.setKey(playlist.getDescription());
                        // Playlist rows use the image URL as returned, without ImageUtils scaling.
                        item.setSubtitle(playlist.getImageUrl());
                        // A user id that is not a decimal long is stored as -1.
                        item.setPayload(new AlbumItem(playlist.getId(), playlist.getName(), playlist.getImageUrl(), "", parseUserId(playlist.getUserId()), -1L));
                        list.add(item);
                    }
                }
            }

            if (searchSuperSet.getPodcasts() != null && searchSuperSet.getPodcasts().length > 0) {
                for (Podcast podcast : searchSuperSet.getPodcasts()) {
                    if (podcast != null) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ResultType.TYPE_PODCAST.ordinal());
                        item.setTitle(podcast.getTitle());
                        item.setKey(podcast.getDescription());
                        // As with tracks, the row image is scaled from the id while the payload
                        // keeps the podcast's own image and subtitle.
                        item.setSubtitle(ImageUtils.getScaledImageUrl(String.valueOf(podcast.getPodcastId()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL));
                        item.setPayload(new PodcastItem(podcast.getPodcastId(), podcast.getTitle(), podcast.getImage(), podcast.getSubtitle()));
                        list.add(item);
                    }
                }
            }
        }
        // Rows come out in fixed section order: stations, artists, tracks, featured stations,
        // playlists, podcasts.
        return list;
    }

    @Override
    protected int getViewTypeCount2() {
        // Returns 8, the number of constants declared before TYPE_INVALID.
        return ResultType.TYPE_INVALID.ordinal();
    }

    /**
     * Dispatches on the payload type set by toItemList. For playable items it first checks whether
     * the item is already playing or paused in the active zone, and only otherwise starts a create
     * task.
     */
    @Override
    protected void onListItemClick(final AdapterView adapterView, View view, final int pos, long id, final ListItemConfig item) {

        final Object payload = item.getPayload();

        // Without stored credentials the tap is dropped silently, before any payload is inspected.
        if (!JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
            return;
        }

        if (payload instanceof LiveStationItem) {
            final LiveStationItem station = (LiveStationItem) payload;
            // Live stations are matched against the current one by name, while canSelectItem
            // matches them by id.
            if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                    && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO && (jalsaLinManager.getCurrentLiveStation() != null) && jalsaLinManager.getCurrentLiveStation().getName().contentEquals(station.getTitle())) {
                showNowPlayingLiveRadio();
            } else {
                // The id is looked up as a string. A missing station, or one without a name, shows
                // a short toast instead of playing.
                LiveStation liveStation = jalsaLinManager.getLiveStation(String.valueOf(station.getId()));
                if (liveStation == null || liveStation.getName() == null) {
                    Toast.makeText(getThemedContext(), StringResourceIds.live_station_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    addLiveStation(liveStation);
                }
            }
        } else if (payload instanceof RadioItem) {
            final RadioItem station = (RadioItem) payload;
            if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                    && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && jalsaLinManager.getCurrentCustomRadio().getId().equalsIgnoreCase(station.getId())) {
                showNowPlayingCustomRadio();
            } else {
                // customStationTask is shared by the radio, featured, artist and track branches.
                // While any of them holds a task, taps on all four do nothing.
                if (customStationTask == null) {
                    // The radio id is held as a string, so it must be a decimal integer; otherwise
                    // Integer.valueOf throws NumberFormatException.
                    customStationTask = new CustomRadioCreateTask(getLocalBroadcastManager(),
                            this, CustomRadioCreateTask.Action.ADD, Integer.valueOf(station.getId()),
                            CustomStationBasedOn.CUSTOM_ARTIST, StartReason.PLAYLISTDETAILS,
                            PlayedFrom.PLAYED_FROM_CR_SEARCH_ALL.getValue());

                    customStationTask.execute();
                }
            }
        } else if (payload instanceof FeaturedStationItem) {
            final FeaturedStationItem station = (FeaturedStationItem) payload;
            if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                    && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && jalsaLinManager.getCurrentCustomRadio().getSeedArtistId() == Integer.valueOf(station.getId())) {
                showNowPlayingCustomRadio();
            } else {
                if (customStationTask == null) {
                    // Featured stations use the CUSTOM_LIVE base, while radio and artist items use
                    // CUSTOM_ARTIST.
                    customStationTask = new CustomRadioCreateTask(getLocalBroadcastManager(),
                            this, CustomRadioCreateTask.Action.ADD, Integer.valueOf(station.getId()),
                            CustomStationBasedOn.CUSTOM_LIVE, StartReason.PLAYLISTDETAILS,
                            PlayedFrom.PLAYED_FROM_CR_SEARCH_ALL.getValue());

                    customStationTask.execute();
                }
            }
        } else if (item.getPayload() instanceof PodcastItem) {
            final PodcastItem podcastItem = (PodcastItem) item.getPayload();
            // The image URL is rebuilt from the podcast id rather than read from the payload.
            final String imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(podcastItem.getId()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL);
            final Intent intent = new Intent("com.solrovia.garrabex.jalsalin.podcasts_details_fragment");
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_id", podcastItem.getId());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_name", podcastItem.getName());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_image_url", imageUrl);
            // The description extra is filled from the payload's getUrl value.
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.podcast_description", podcastItem.getUrl());
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (payload instanceof ArtistItem) {
            final ArtistItem artist = (ArtistItem) payload;
            if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                    && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && jalsaLinManager.getCurrentCustomRadio().getSeedArtistId() == artist.getId()) {
                showNowPlayingCustomRadio();
            } else {
                if (customStationTask == null) {
                    customStationTask = new CustomRadioCreateTask(getLocalBroadcastManager(),
                            this, CustomRadioCreateTask.Action.ADD, artist.getId(),
                            CustomStationBasedOn.CUSTOM_ARTIST, StartReason.PLAYLISTDETAILS,
                            PlayedFrom.PLAYED_FROM_CR_SEARCH_ALL.getValue());

                    customStationTask.execute();
                }
            }
        } else if (payload instanceof TrackItem) {
            final TrackItem track = (TrackItem) payload;
            if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                    && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && jalsaLinManager.getCurrentCustomRadio().getSeedArtistId() == track.getId()) {
                showNowPlayingCustomRadio();
            } else {
                if (customStationTask == null) {
                    // Tracks start a CUSTOM_TRACK station with StartReason.SONG2START, unlike the
                    // PLAYLISTDETAILS reason used by the other branches.
                    customStationTask = new CustomRadioCreateTask(getLocalBroadcastManager(),
                            this, CustomRadioCreateTask.Action.ADD, track.getId(),
                            CustomStationBasedOn.CUSTOM_TRACK, StartReason.SONG2START,
                            PlayedFrom.PLAYED_FROM_CR_SEARCH_ALL.getValue());

                    customStationTask.execute();
                }
            }
        } else if (payload instanceof AlbumItem) {
            final AlbumItem album = (AlbumItem) payload;
            // The playlist object travels as an intent extra, so CuratedPlaylists must be
            // Parcelable or Serializable for putExtra to accept it.
            final Playlists p = new CuratedPlaylists();
            p.setId(album.getId());
            p.setName(album.getTitle());
            // The number read through getReleaseTime is sent as the playlist's user id string; for
            // example, 42 becomes "42".
            p.setUserId(String.valueOf(album.getReleaseTime()));

            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.my_playlist_details_fragment");
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_image_url", album.getSubtitle());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object", p);
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected Object getSavedResultSet() {
        // The results live on the shared view model, cast to the class that getViewModelClass
        // returns. Both methods must change together.
        return ((JalsaLinCatalog) viewModel).searchResults;
    }

    /**
     * Results persist through the view model rather than the bundle, so nothing is written here
     * and restoreResultSet reads nothing.
     */
    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Do nothing
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    /**
     * Drops all three handles so that new taps can start new tasks. The tasks themselves are not
     * cancelled here.
     */
    @Override
    public void clearListener() {
        if (customStationTask != null) {
            customStationTask = null;
        }
        if (liveStationTask != null) {
            liveStationTask = null;
        }
        if (pendingTask != null) {
            pendingTask = null;
        }
    }

    @Override
    protected boolean canSelectItem(final ListItemConfig item, int pos) {

        // No row is selectable unless the active zone is playing or paused.
        if (playerManager.isPaused(mainController.getActiveZone()) || playerManager.isPlaying(mainController.getActiveZone())) {
            if (item.getPayload() instanceof RadioItem) {
                if (playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null)) {
                    // Radio ids are compared exactly and case-sensitively here, while
                    // onListItemClick compares them case-insensitively.
                    return ((RadioItem) item.getPayload()).getId().contentEquals(jalsaLinManager.getCurrentCustomRadio().getId());
                }
                return false;
            } else if (item.getPayload() instanceof FeaturedStationItem) {
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && (Integer.valueOf(((FeaturedStationItem) item.getPayload()).getId()) == jalsaLinManager.getCurrentCustomRadio().getSeedArtistId());
            } else if (item.getPayload() instanceof LiveStationItem) {
                // Live stations are matched by numeric id; the string id in the payload must parse
                // as an integer.
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO && (jalsaLinManager.getCurrentLiveStation() != null) && (Integer.valueOf(((LiveStationItem) item.getPayload()).getId()) == jalsaLinManager.getCurrentLiveStation().getId());
            } else if (item.getPayload() instanceof PodcastItem) {
                // A podcast is selectable only while a custom talk station is playing and its seed
                // show equals the podcast id.
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK && (jalsaLinManager.getTalkStation() != null) && (((PodcastItem) item.getPayload()).getId() == jalsaLinManager.getTalkStation().getSeedShow());
            } else if (item.getPayload() instanceof ArtistItem) {
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && (((ArtistItem) item.getPayload()).getId() == jalsaLinManager.getCurrentCustomRadio().getSeedArtistId());
            } else if (item.getPayload() instanceof TrackItem) {
                // Track rows are compared against the custom radio's seed artist id, the same
                // field used for artist rows.
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO && (jalsaLinManager.getCurrentCustomRadio() != null) && (((TrackItem) item.getPayload()).getId() == jalsaLinManager.getCurrentCustomRadio().getSeedArtistId());
            }
        }
        // Payloads of other types, such as AlbumItem, are never marked as selected.
        return false;
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected boolean isAlwaysAddable() {
        return true;
    }
}
