package com.solrovia.garrabex.veltabex.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.DiscoverDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.SearchDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import veltabex.listeners.VeltabexSearchCallback;
import veltabex.listeners.ResultListener;

import veltabex.nowplaying2.NowPlayingLoadTask;

import app.veltabex.ui.VeltabexContextMenuFragment;
import app.veltabex.ui.RequestParameters;

import veltabex.listeners.Refreshable;

import app.veltabex.session2.VeltabexSessionState;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Base fragment that lists search or discover results in sections.
 * </p>
 */
public abstract class AbsMultiSectionFragment extends VeltabexContextMenuFragment implements ResultListener, VeltabexSearchCallback, AsyncTaskExecutorService.TaskListener, Refreshable {


    /**
     * All of the section types for this fragment
     */
    enum SectionType {
        TYPE_HEADER,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_PLAYLIST,
        TYPE_ALBUM,
        TYPE_INVALID
    }

    /**
     * Session state
     */
    private VeltabexManager veltabexManager;
    private ApplicationSingleton appManager;
    private PlayerFacade playerManager;

    private abstract class SearchSection {
    }

    private class AlbumSearchSection extends SearchSection {
    }

    private class PlaylistSearchSection extends SearchSection {
    }

    private class ArtistSearchSection extends SearchSection {
    }

    private class TrackSearchSection extends SearchSection {
    }

    /**
     * Background task that plays the selected track.
     */
    private NowPlayingLoadTask playTrackTask;

    @Override
    public boolean shouldRetry(String dataKey, Intent retryIntent) {
        // Each task callback defers to handleTaskCallback. A retry is always allowed, and
        // accumulateResult always reports 0.
        resetBackgroundTaskState();
        return true;
    }

    @Override
    public void onTaskCanceled(String taskTag) {
        resetBackgroundTaskState();
    }

    @Override
    public int accumulateResult(final String taskTag, final Object arrayToAccumulate, Intent taskIntent, boolean append) {
        resetBackgroundTaskState();
        return 0;
    }

    /**
     * Returns whether or not we should use an action bar
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Returns the search query of the current fragment to be passed to the next search level
     */
    public String getSearchQuery() {
        // The base returns an empty query; subclasses supply the query that section clicks pass
        // on.
        return "";
    }

    /**
     * No secondary header or layout
     */
    @Override
    protected int getSecondaryLayoutId() {
        // The value -1 means no secondary header layout.
        return -1;
    }

    /**
     * Number of view types
     */
    @Override
    protected int getViewTypeCount2() {
        // TYPE_INVALID must stay last in SectionType, because its ordinal is the count of real
        // view types; with five real types before it, this returns 5.
        return SectionType.TYPE_INVALID.ordinal();
    }

    /**
     * Default limit used for search. Search returns 3 results in each category.
     */
    @Override
    protected int getDefaultLimit() {
        // This limit matches the "> 3" test in addSectionHeader. A section whose total exceeds the
        // three items shown gets a header with a more button; for example, a total of 10 gets the
        // button and a total of 3 gets a plain underlined header.
        return 3;
    }

    /**
     * Notification that an item preview event occurred.
     */
    @Override
    protected boolean onItemPreview(ListItemConfig config, int i) {
        Object object = config.getPayload();
        // Each payload type maps to one broadcast action. Tracks start playback directly and leave
        // the action empty, so nothing is broadcast for them.
        Intent resultIntent = new Intent();
        if (object instanceof Album) {
            // Album
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.album", (Album) object);
            resultIntent.setAction("com.solrovia.garrabex.veltabex.album_contents_fragment");
        } else if (object instanceof Playlist) {
            // Playlist
            Playlist playlist = (Playlist) object;
            resultIntent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_fragment");
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        } else if (object instanceof Artist) {
            // Artist
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.artist", (Artist) object);
            resultIntent.setAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
        } else if (object instanceof Track) {
            // Track
            Track track = (Track) object;
            startTrack((int) track.getPosition(), track);
        } else if (object instanceof SearchSection) {
            // Section
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.search_query", getSearchQuery());
            if (object instanceof AlbumSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_albums_fragment");
            } else if (object instanceof TrackSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_track_fragment");
            } else if (object instanceof ArtistSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_artist_fragment");
            } else if (object instanceof PlaylistSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_playlist_fragment");
            }
        } else if (object instanceof VeltabexTypes.FeaturedAlbumType) {
            // Recommended album
            resultIntent.setAction("com.solrovia.garrabex.veltabex.recommended_albums_fragment");
            VeltabexTypes.FeaturedAlbumType albumType = (VeltabexTypes.FeaturedAlbumType) object;
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.recommendation_type", albumType);
            // The title extra is not uppercased, unlike the same title when shown in a section
            // header.
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.recommendation_title", getFeaturedTitle(albumType, false));
        } else if (object instanceof VeltabexTypes.FeaturedPlaylistType) {
            // This replaces the intent, so the featured playlist broadcast carries no extras.
            resultIntent = new Intent("com.solrovia.garrabex.veltabex.featured_playlist_fragment");
        }

        // Only an intent that received an action is broadcast; unmatched payloads, tracks and
        // section headers without an action send nothing.
        if (StringUtils.isNotEmpty(resultIntent.getAction())) {
            getLocalBroadcastManager().sendBroadcast(resultIntent);
        }
        // Returning true reports the preview as handled for every payload, including ones that
        // send nothing.
        return true;
    }

    /**
     * Returns the display title for the passed in featured album type.
     */
    private String getFeaturedTitle(VeltabexTypes.FeaturedAlbumType type, boolean uppercase) {
        String string = null;
        // The value -1 marks a type with no title string, and the method then returns null.
        // Headers call it with uppercase on, and broadcast extras call it with it off.
        int stringId = -1;
        switch (type) {
            case FEATURED_ALBUM_NEW_RELEASES:
                stringId = StringResourceIds.new_releases;
                break;
            case FEATURED_ALBUM_BEST_SELLERS:
                stringId = StringResourceIds.best_sellers;
                break;
            case FEATURED_ALBUM_EDITOR_PICKS:
                stringId = StringResourceIds.editor_picks;
                break;
            case FEATURED_ALBUM_MOST_STREAMED:
                stringId = StringResourceIds.most_streamed;
                break;
            case FEATURED_ALBUM_PRESS_AWARDS:
                stringId = StringResourceIds.press_awards;
                break;
        }

        if (stringId != -1) {
            string = getString(stringId);
            if (uppercase) {
                // Uppercasing uses the default locale, so casing follows the device language.
                string = string.toUpperCase(Locale.getDefault());
            }
        }

        return string;
    }

    /**
     * Notification that an item in the list has been clicked.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {
        Object object = config.getPayload();
        Intent resultIntent = new Intent();
        if (object instanceof Album) {
            // Album
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.album", (Album) object);
            resultIntent.setAction("com.solrovia.garrabex.veltabex.album_contents_fragment");
        } else if (object instanceof Playlist) {
            // Playlist
            Playlist playlist = (Playlist) object;
            resultIntent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_fragment");
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        } else if (object instanceof Artist) {
            // Artist
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.artist", (Artist) object);
            resultIntent.setAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
        } else if (object instanceof Track) {
            // Track
            Track track = (Track) object;
            startTrack((int) track.getPosition(), track);
        } else if (object instanceof SearchSection) {
            // Section
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.search_query", getSearchQuery());
            if (object instanceof AlbumSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_albums_fragment");
            } else if (object instanceof TrackSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_track_fragment");
            } else if (object instanceof ArtistSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_artist_fragment");
            } else if (object instanceof PlaylistSearchSection) {
                resultIntent.setAction("com.solrovia.garrabex.veltabex.search_playlist_fragment");
            }
        } else if (object instanceof VeltabexTypes.FeaturedAlbumType) {
            // Recommended album
            resultIntent.setAction("com.solrovia.garrabex.veltabex.recommended_albums_fragment");
            VeltabexTypes.FeaturedAlbumType albumType = (VeltabexTypes.FeaturedAlbumType) object;
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.recommendation_type", albumType);
            resultIntent.putExtra("com.solrovia.garrabex.veltabex.extra.recommendation_title", getFeaturedTitle(albumType, false));
        } else if (object instanceof VeltabexTypes.FeaturedPlaylistType) {
            resultIntent = new Intent("com.solrovia.garrabex.veltabex.featured_playlist_fragment");
        }

        if (StringUtils.isNotEmpty(resultIntent.getAction())) {
            getLocalBroadcastManager().sendBroadcast(resultIntent);
        }
    }

    /**
     * Adds the section header to the list of items.
     *
     * @param dataSet              The data set associated with this section header, used to compare size
     * @param playlistFeaturedType The featured album type of the section, can be null
     * @param items                The list of items to hold the header
     */
    private void addSectionHeader(Object dataSet, VeltabexTypes.FeaturedAlbumType playlistFeaturedType, ArrayList items) {
        if (dataSet instanceof AlbumDataSet) {
            // Only a section holding more items than the three shown gets a more button, and its
            // payload decides where a click goes: an AlbumSearchSection opens the album search,
            // and a featured type opens the recommended albums list.
            if (((AlbumDataSet) dataSet).getTotal() > 3) {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(playlistFeaturedType != null ? getFeaturedTitle(playlistFeaturedType, true) : getString(StringResourceIds.albums_header).toUpperCase(Locale.getDefault()));
                headerConfig.setLabel(getString(StringResourceIds.more_button).toUpperCase(Locale.getDefault()));
                headerConfig.setPayload(playlistFeaturedType == null ? new AlbumSearchSection() : playlistFeaturedType);
                items.add(headerConfig);
            } else {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(playlistFeaturedType != null ? getFeaturedTitle(playlistFeaturedType, true) : getString(StringResourceIds.albums_header).toUpperCase(Locale.getDefault()));
                items.add(headerConfig);
            }
        } else if (dataSet instanceof PlaylistDataSet) {
            // With the header action on, this is a search playlist section whose more button opens
            // the playlist search. With it off, this is the featured playlists section whose
            // payload opens the featured playlist list.
            if (isSectionHeaderAction()) {
                if (((PlaylistDataSet) dataSet).getTotal() > 3) {
                    ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON,
                            SectionType.TYPE_HEADER.ordinal());
                    headerConfig.setTitle(getString(StringResourceIds.playlists_header).toUpperCase(Locale.getDefault()));
                    headerConfig.setLabel(getString(StringResourceIds.more_button).toUpperCase(Locale.getDefault()));
                    headerConfig.setPayload(new PlaylistSearchSection());
                    headerConfig.setCheckable(false);
                    items.add(headerConfig);
                } else {
                    ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE,
                            SectionType.TYPE_HEADER.ordinal());
                    headerConfig.setTitle(getString(StringResourceIds.playlists_header).toUpperCase(Locale.getDefault()));
                    headerConfig.setCheckable(false);
                    items.add(headerConfig);
                }
            } else {
                if (((PlaylistDataSet) dataSet).getTotal() > 3) {
                    ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON,
                            SectionType.TYPE_HEADER.ordinal());
                    headerConfig.setTitle(getString(StringResourceIds.featured_playlists_header).toUpperCase(Locale.getDefault()));
                    headerConfig.setLabel(getString(StringResourceIds.more_button).toUpperCase(Locale.getDefault()));
                    headerConfig.setPayload(VeltabexTypes.FeaturedPlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS);
                    items.add(headerConfig);
                } else {
                    ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE,
                            SectionType.TYPE_HEADER.ordinal());
                    headerConfig.setTitle(getString(StringResourceIds.featured_playlists_header).toUpperCase(Locale.getDefault()));
                    headerConfig.setCheckable(false);
                    items.add(headerConfig);
                }
            }
        } else if (dataSet instanceof ArtistDataSet) {
            if (((ArtistDataSet) dataSet).getTotal() > 3) {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(getString(StringResourceIds.artists_header).toUpperCase(Locale.getDefault()));
                headerConfig.setLabel(getString(StringResourceIds.more_button).toUpperCase(Locale.getDefault()));
                headerConfig.setPayload(new ArtistSearchSection());
                headerConfig.setCheckable(false);
                items.add(headerConfig);
            } else {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(getString(StringResourceIds.artists_header).toUpperCase(Locale.getDefault()));
                headerConfig.setCheckable(false);
                items.add(headerConfig);
            }
        } else if (dataSet instanceof TrackDataSet) {
            if (((TrackDataSet) dataSet).getTotal() > 3) {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(getString(StringResourceIds.tracks_header).toUpperCase(Locale.getDefault()));
                headerConfig.setLabel(getString(StringResourceIds.more_button).toUpperCase(Locale.getDefault()));
                headerConfig.setPayload(new TrackSearchSection());
                headerConfig.setCheckable(false);
                items.add(headerConfig);
            } else {
                ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE,
                        SectionType.TYPE_HEADER.ordinal());
                headerConfig.setTitle(getString(StringResourceIds.tracks_header).toUpperCase(Locale.getDefault()));
                headerConfig.setCheckable(false);
                items.add(headerConfig);
            }
        }
    }

    /**
     * Adds the section items to the list of items.
     *
     * @param dataSet  The data set associated with this section header, used to iterate over data
     * @param items The list of items to hold the section items
     */
    private void addSectionItems(Object dataSet, ArrayList items) {
        if (dataSet instanceof AlbumDataSet) {
            AlbumDataSet albumDataSet = (AlbumDataSet) dataSet;

            // A null array adds nothing, leaving only the header the caller may already have
            // added.
            if (albumDataSet.getItems() == null) {
                return;
            }

            for (Album album : albumDataSet.getItems()) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                        SectionType.TYPE_ALBUM.ordinal());
                String albumName = album.getAlbumName();
                String albumArtist = album.getArtistName();
                String artUrl = album.getAlbumArtURI(Image.ImageSizeEnum.SMALL);

                config.setTitle(albumName);
                config.setKey(albumArtist);
                config.setSubtitle(artUrl);
                config.setTitleRes(ResourceIdsSetTwo.album_context_menu);
                config.setPayload(album);
                items.add(config);
            }

        } else if (dataSet instanceof ArtistDataSet) {
            ArtistDataSet artistDataSet = (ArtistDataSet) dataSet;

            if (artistDataSet.getItems() == null) {
                return;
            }

            for (Artist artist : artistDataSet.getItems()) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                        SectionType.TYPE_ARTIST.ordinal());
                String albumName = artist.getArtistName();
                String artUrl = artist.getAlbumArtURI();

                config.setTitle(albumName);
                config.setSummaryRes(ResourceIds.artist_placeholder);
                // A quantity string is used so the album count takes the correct plural form for
                // the number shown.
                config.setKey(getResources().getQuantityString(ResourceIdsSetThree.album_count, artist.getAlbumsCount(),
                                artist.getAlbumsCount()));
                config.setSubtitle(artUrl);
                config.setTitleRes(ResourceIdsSetTwo.artist_context_menu);
                config.setPayload(artist);
                items.add(config);
            }

        } else if (dataSet instanceof PlaylistDataSet) {
            PlaylistDataSet playlistDataSet = (PlaylistDataSet) dataSet;

            if (playlistDataSet.getItems() == null) {
                return;
            }

            for (Playlist playlist : playlistDataSet.getItems()) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                        SectionType.TYPE_PLAYLIST.ordinal());

                config.setTitle(playlist.getName());
                // The owner is formatted into the playlist row's secondary text.
                config.setKey(String.format(getString(StringResourceIds.playlist_owner_format), playlist.getOwner()));
                config.setSubtitle(playlist.getAlbumArtURI(Image.ImageSizeEnum.SMALL));
                config.setTitleRes(ResourceIdsSetTwo.playlist_context_menu);
                config.setPayload(playlist);
                items.add(config);
            }

        } else if (dataSet instanceof TrackDataSet) {
            TrackDataSet trackDataSet = (TrackDataSet) dataSet;

            if (trackDataSet.getItems() == null) {
                return;
            }

            // Position of the track within this section
            int position = 0;
            for (Track track : trackDataSet.getItems()) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU,
                        SectionType.TYPE_TRACK.ordinal());
                String trackName = track.getTitle();
                String artUrl = track.getAlbumArtURI(Image.ImageSizeEnum.SMALL);
                String secondaryText = "";

                // A null title is shown as an empty string.
                config.setTitle(trackName != null ? track.getTitle() : "");

                // The secondary text is "Artist / Album", or only the album name when the artist
                // is empty. It stays empty when the track has no album.
                if (track.getAlbum() != null) {
                    secondaryText = StringUtils.isEmpty(track.getArtistName()) ? track.getAlbumName() :
                            track.getArtistName() + " / " + track.getAlbumName();
                }
                config.setKey(secondaryText);
                config.setSubtitle(artUrl);
                // The position is the track's index in this section's array, and startTrack uses
                // it as the index into the search data set's track array, so every track must be
                // added and counted, with none skipped.
                track.setPosition(position);
                config.setPayload(track);
                config.setTitleRes(ResourceIdsSetTwo.track_context_menu);

                // Mark the track as disabled if it is not displayable
                boolean showDisabled = !track.isDisplayable();
                // Both flags take the inverse of the track's displayable state.
                config.setSelected(showDisabled);
                config.setClickable(showDisabled);
                items.add(config);
                position++;
            }

        }
    }

    /**
     * Converts the data set returned by the loader into the list of items to display.
     *
     * @param resultSet the result set returned by the loader of this Fragment.
     */
    @Override
    protected List toItemList(Object resultSet) {
        // The loader only delivers MultiSectionDataSet, so any other type is a programming error
        // and is raised at once.
        if (!(resultSet instanceof MultiSectionDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than MultiSectionDataSet");
        }

        ArrayList items = new ArrayList();
        MultiSectionDataSet multiSectionDataSet = (MultiSectionDataSet) resultSet;

        // A search data set takes precedence over a discover data set; if both are null the list
        // is empty.
        if (multiSectionDataSet.getSearchDataSet() != null) {
            SearchDataSet sds = multiSectionDataSet.getSearchDataSet();

            // Albums
            AlbumDataSet albumDataSet = sds.getAlbumDataSet();
            // Search sections are skipped when their array is empty, so no header appears without
            // items. Sections are listed in the order albums, tracks, artists, then playlists.
            if (albumDataSet != null && albumDataSet.getItems() != null && albumDataSet.getItems().length > 0) {
                addSectionHeader(albumDataSet, null, items);
                addSectionItems(albumDataSet, items);
            }

            // Tracks
            TrackDataSet trackDataSet = sds.getTrackDataSet();
            if (trackDataSet != null && trackDataSet.getItems() != null && trackDataSet.getItems().length > 0) {
                addSectionHeader(trackDataSet, null, items);
                addSectionItems(trackDataSet, items);
            }

            // Artists
            ArtistDataSet artistDataSet = sds.getArtistDataSet();
            if (artistDataSet != null && artistDataSet.getItems() != null && artistDataSet.getItems().length > 0) {
                addSectionHeader(artistDataSet, null, items);
                addSectionItems(artistDataSet, items);
            }

            // Playlists
            PlaylistDataSet playlistDataSet = sds.getPlaylistDataSet();
            if (playlistDataSet != null && playlistDataSet.getItems() != null && playlistDataSet.getItems().length > 0) {
                addSectionHeader(playlistDataSet, null, items);
                addSectionItems(playlistDataSet, items);
            }
        } else if (multiSectionDataSet.getDiscoverDataSet() != null) {
            DiscoverDataSet ds = multiSectionDataSet.getDiscoverDataSet();

            // New releases
            AlbumDataSet albumDataSet = ds.getNewReleaseDataSet();
            // Discover sections only need a non-null array, so an empty array still produces a
            // header with no items under it.
            if (albumDataSet != null && albumDataSet.getItems() != null) {
                addSectionHeader(albumDataSet, VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES, items);
                addSectionItems(albumDataSet, items);
            }

            // Selected by Veltabex
            AlbumDataSet selectedByVeltabexDataSet = ds.getSelectedByVeltabexDataSet();
            if (selectedByVeltabexDataSet != null && selectedByVeltabexDataSet.getItems() != null) {
                addSectionHeader(selectedByVeltabexDataSet, VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_EDITOR_PICKS, items);
                addSectionItems(selectedByVeltabexDataSet, items);
            }

            // Best Sellers
            AlbumDataSet bestSellersDataSet = ds.getBestSellersDataSet();
            if (bestSellersDataSet != null && bestSellersDataSet.getItems() != null) {
                addSectionHeader(bestSellersDataSet, VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_BEST_SELLERS, items);
                addSectionItems(bestSellersDataSet, items);
            }

            // Most Streamed
            AlbumDataSet mostStreamedDataSet = ds.getMostStreamedDataSet();
            if (mostStreamedDataSet != null && mostStreamedDataSet.getItems() != null) {
                addSectionHeader(mostStreamedDataSet, VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_MOST_STREAMED, items);
                addSectionItems(mostStreamedDataSet, items);
            }

            // Press Award
            AlbumDataSet pressAwardDataSet = ds.getPressAwardDataSet();
            if (pressAwardDataSet != null && pressAwardDataSet.getItems() != null) {
                addSectionHeader(pressAwardDataSet, VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_PRESS_AWARDS, items);
                addSectionItems(pressAwardDataSet, items);
            }

            // Most Featured Playlist
            PlaylistDataSet mostFeaturedPlaylistDataSet = ds.getMostFeaturedPlaylistDataSet();
            if (mostFeaturedPlaylistDataSet != null && mostFeaturedPlaylistDataSet.getItems() != null) {
                addSectionHeader(mostFeaturedPlaylistDataSet, null, items);
                addSectionItems(mostFeaturedPlaylistDataSet, items);
            }
        }

        return items;

    }

    protected boolean isSectionHeaderAction() {
        // By default the playlist section is treated as featured playlists rather than search
        // playlists.
        return false;
    }

    /**
     * Returns the result set kept in the view model.
     */
    protected MultiSectionDataSet getResultSet2() {
        // The view model holds the result set; getResultSet and setResultSet read and write the
        // same field.
        return ((VeltabexSessionState) viewModel).multiSections;
    }

    /**
     * Stores the result set in the view model.
     *
     * @param resultSet the result set returned by the loader of this Fragment.
     */
    protected void setResultSet(MultiSectionDataSet resultSet) {
        ((VeltabexSessionState) viewModel).multiSections = resultSet;
    }

    @Override
    protected Object getSavedResultSet() {
        // This returns the same field as getResultSet2.
        return ((VeltabexSessionState) viewModel).multiSections;
    }

    /**
     * Retrieves the result set out of a bundle.
     *
     * @param bundle  The bundle to retrieve the result set from
     * @param dataKey The key to use to retrieve the result set
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String dataKey) {

    }

    /**
     * Saves the result set into a bundle.
     *
     * @param outState The bundle to save the result set into
     * @param dataKey  The key to use to save the result set
     */
    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
    }

    @Override
    protected int getResultCount(Intent resultData) {
        // The "ResultSet" key must match the extra the loader task puts in its success broadcast.
        // A missing set counts as zero results.
        setResultSet((MultiSectionDataSet) resultData.getSerializableExtra("ResultSet"));
        return (getResultSet2() != null ? getResultSet2().size() : 0);
    }

    @Override
    public void onResume() {
        new StringBuilder().append("onResume this [").append(this).append("]");
        super.onResume();
    }

    @Override
    public void onPause() {
        new StringBuilder().append("onPause this [").append(this).append("]");
        super.onPause();
    }

    /**
     * Called when the fragment is attached.
     *
     * @param activity Context the fragment is attached to.
     */
    @Override
    public void onAttach(Context activity) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);

        // Store session information
        this.playerManager = PlayerFacade.getInstance();
        this.appManager = ApplicationSingleton.getInstance();
        this.veltabexManager = VeltabexManager.getInstance();
    }

    /**
     * Only the Veltabex track that is currently playing is shown as selected.
     *
     * @param config Used to determine what item is checked.
     * @param i      Ordered position of the list item config object.
     * @return true if the item will be selected, false otherwise.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig config, int i) {
        // A row shows as selected only when it holds a Track, the active zone is busy or pending
        // on a Veltabex track, and that track's id equals the manager's current track. It relies on
        // onAttach having set veltabexManager.
        return config.getPayload() instanceof Track
                && (PlayerFacade.getInstance().isBusy(ApplicationSingleton.getInstance().getActiveZone())
                || PlayerFacade.getInstance().hasPending(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.VELTABEX_TRACK
                && veltabexManager.getCurrentTrack() != null
                && ((Track) config.getPayload()).getTrackId() == veltabexManager.getCurrentTrack().getTrackId();
    }

    /**
     * Starts a new NowPlayingLoadTask to play the selected track
     *
     * @param tracks       List of tracks in current list
     * @param selectedItem Position of track in passed list
     */
    private void startPlayTrackTask(List tracks, int selectedItem) {
        // Only one play task runs at a time; further clicks are ignored until onResult clears the
        // field.
        if (playTrackTask == null) {
            playTrackTask = new NowPlayingLoadTask(tracks, getLocalBroadcastManager(), this,
                    false, false);
            playTrackTask.execute(new Integer[]{selectedItem});
        }
    }

    /**
     * Sends the broadcast intent which launches now playing screen
     */
    private void broadcastNowPlaying() {
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.garrabex.veltabex.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    /**
     * Starts playing the selected track, or shows now playing if it is already playing.
     *
     * @param position The position of the track in the list
     * @param track    The track selected by the user
     */
    protected void startTrack(int position, Track track) {

        // This is true only when the active zone is busy or pending on a Veltabex track whose id
        // equals the selected track's id. In that case the click opens now playing instead of
        // restarting playback.
        boolean selectingAlreadyPlayingTrack = track != null && (playerManager.hasPending(appManager.getActiveZone()) ||
                playerManager.isBusy(appManager.getActiveZone())) &&
                playerManager.getSource(appManager.getActiveZone()) ==
                        MediaSource.VELTABEX_TRACK &&
                veltabexManager.getCurrentTrack() != null &&
                veltabexManager.getCurrentTrack().getTrackId() == track.getTrackId();

        new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack)
                .append(", mPlayTrackTask: ").append(playTrackTask);

        if (!selectingAlreadyPlayingTrack) {
            // The queue is always built from the search data set's tracks, even from a discover
            // list, and position indexes that array. Arrays.asList is a fixed-size view of the
            // array, so it is copied into an ArrayList the task can own.
            startPlayTrackTask(new ArrayList<>(Arrays.asList(getResultSet2().getSearchDataSet().getTrackDataSet().getItems())), position);
        } else {
            // Track currently playing. Broadcast Now Playing, ignore click
            broadcastNowPlaying();
        }

    }

    /**
     * Returns null for the data key
     */
    @Override
    protected String getTaskKey() {
        return null;
    }

    /**
     * Provide the sdk result provider to the task loader associated with this fragment.
     *
     * @return request parameters.
     */
    @Override
    protected Object getTaskData() {
        // The loader calls back into this fragment, through the multi-section provider, to fetch
        // the results.
        RequestParameters ret = new RequestParameters();
        ret.setMultiSectionResultProvider(this);
        return ret;
    }

    /**
     * Provides the class of the loader task.
     */
    @Override
    protected Class getTaskClass() {
        // This returns the class the loader runs, AsyncLoaderTask.
        return AsyncLoaderTask.class;
    }

    /**
     * Provide the {@link com.solrovia.garrabex.widget.AsyncTaskExecutorService.TaskListener} associated with this fragment.
     */
    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    /**
     * Provide the data source for the loader.
     *
     * @return the source of all data.
     */
    @Override
    protected Object getTaskParam() {
        // The loader task receives this manager through onDataReceived.
        return VeltabexManager.getInstance();
    }

    /**
     * Called when the play track task has finished.
     *
     * @param success true if the task succeeded.
     */
    @Override
    public void onResult(boolean success) {
        // Clearing the task here is what lets the next click start playback again.
        playTrackTask = null;
    }

    /**
     * Provides a view to display when the result set is empty.
     *
     * @param view inflater used to create the view.
     * @return The view that will be displayed when data is empty.
     */
    @Override
    protected View getEmptyView2(LayoutInflater view) {
        // The inflated root is cast to TextView, so the layout's root must be a TextView. The view
        // is inflated without a parent.
        View returnView = view.inflate(ResourceIdsSetOne.empty_text_view, null, false);
        ((TextView) returnView).setText(getHeaderTextRes());
        return returnView;
    }

    /**
     * Resource ID for no result found text
     */
    protected int getHeaderTextRes() {
        return StringResourceIds.empty_list_text;
    }

    /**
     * Default theme used for this fragment
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.veltabex_theme;
    }

    /**
     * Broadcasts the load failure.
     */
    @Override
    protected void handleTaskStarted(Intent startMessage) {
        // This overwrites the action of the given intent and broadcasts it as a load failure.
        startMessage.setAction("com.solrovia.garrabex.veltabex.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(startMessage);
    }

    @Override
    protected Class getViewModelClass() {
        return VeltabexSessionState.class;
    }

    /**
     * Task that loads the multi-section data set and broadcasts the result.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements app.ui.ResultListener {
        /**
         * The data source to pull data from
         */
        private VeltabexManager sdkManager;

        /**
         * The requested data
         */
        private MultiSectionDataSet resultSet;

        /**
         * Request call parameters.
         */
        private RequestParameters requestParams;

        /**
         * The error Object to provide back to the callback
         */
        private com.solrovia.garrabex.sdk.veltabex.models.Error error;

        /**
         * The broadcast manager to send results on
         */
        private LocalBroadcastManager resultListener;

        /**
         * The action to broadcast on success
         */
        private String successAction;

        /**
         * The action to broadcast on failure
         */
        private String failureAction;

        /**
         * Offset param
         */
        private int offset;

        /**
         * Limit param
         */
        private int limit;

        /**
         * Delivers the result of the background load.
         */
        @Override
        protected void onPostExecute(Object errorToReturn) {
            // This broadcasts the given code through deliverResult.
            deliverResult((VeltabexErrorCode) errorToReturn);
        }

        /**
         * Loads the data set in the background.
         */
        protected VeltabexErrorCode loadInBackground(Void... paramets) {
            // Success is assumed unless the fetch throws. On failure the enum and error object
            // come from the exception, and resultSet keeps whatever it held before.
            VeltabexErrorCode errorToSend = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                resultSet = requestParams.getMultiSectionResultProvider().fetchSearchResults(sdkManager, offset, limit, requestParams.getParameter());
            } catch (VeltabexException qExp) {
                errorToSend = qExp.getErrorEnum();
                error = qExp.getError();
            }

            return errorToSend;
        }

        /**
         * Broadcasts the loaded data or the error.
         */
        protected void deliverResult(VeltabexErrorCode errorToDeliver) {
            // On success the result set is sent under "ResultSet", which the fragment reads in
            // getResultCount. On failure both the error object and the enum are sent; the error
            // object is null if no exception was caught.
            if (errorToDeliver == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                Intent success = new Intent();
                success.setAction(successAction);
                success.putExtra("ResultSet", resultSet);
                // The whole multi-section set arrives in one load, so it is always marked as
                // having no more data.
                success.putExtra("NoMoreData", true);
                resultListener.sendBroadcast(success);
            } else {
                Intent error = new Intent();
                error.setAction(failureAction);
                error.putExtra("com.solrovia.garrabex.veltabex.extra.error_code", this.error);
                error.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", errorToDeliver);
                resultListener.sendBroadcast(error);
            }
        }

        /**
         * Returns the error enum as the result.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            // The parameters are cast to Void[], since the load reads only its stored fields.
            return loadInBackground((Void[]) parameters);
        }

        /**
         * Data source to get data from
         *
         * @param dataSource the data source to get data from.
         */
        @Override
        public void onDataReceived(Object dataSource) {
            // The data source must be a VeltabexManager, and the cast fails otherwise.
            this.sdkManager = (VeltabexManager) dataSource;
        }

        /**
         * Request parameters for the load.
         *
         * @param params The parameters to send to the API.
         */
        @Override
        public void showData(Object params) {
            // The parameters must be RequestParameters carrying a multi-section provider, because
            // loadInBackground uses it.
            this.requestParams = (RequestParameters) params;
        }

        /**
         * Action to broadcast success on
         *
         * @param success Success broadcast
         */
        @Override
        public void showError(String success) {
            // This stores the action broadcast on success.
            this.successAction = success;
        }

        /**
         * Action to broadcast failure on
         *
         * @param failure Failure broadcast
         */
        @Override
        public void setFailureAction(String failure) {
            // This stores the action broadcast on failure.
            this.failureAction = failure;
        }

        /**
         * Object to broadcast results on
         *
         * @param loader Object to broadcast results on
         */
        @Override
        public void setLoader(LocalBroadcastManager loader) {
            this.resultListener = loader;
        }

        /**
         * Index to start next request at
         *
         * @param requestOffset Index to start subsequent request at
         */
        @Override
        public void setProgress(int requestOffset) {
            // This sets the offset passed to the fetch.
            this.offset = requestOffset;
        }

        /**
         * Number of items to load
         *
         * @param count Number of items to load
         */
        @Override
        public void setPageLimit(int count) {
            // This sets the limit passed to the fetch.
            this.limit = count;
        }
    }

    @Override
    public void refresh() {
        // A refresh reloads the whole content rather than a single section.
        reloadListView();
    }
}
