/*
 * Builds the list screen for one artist: up to five tracks, up to five albums with a "see all" row
 * when there are more, and a row that opens similar artists. A reflectively created background
 * task loads the data. getResultCount stores the result in the view model, and toItemList turns
 * that result into list rows. Row clicks are matched on the payload type and sent as local
 * broadcasts, or start playback of the shown tracks. The artist id and name come from the fragment
 * arguments in onCreate. The player facades are fetched in onAttach and must be set before
 * selection or playback code runs.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.deezer.data.DeezerContent;
import app.deezer.menu.LibraryItemType;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.LayoutResourceIds;
import com.solrovia.garrabex.ListItemViewIds;
import com.solrovia.garrabex.PluralResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleResourceIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Album;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import deezer.fragments2.DeezerArtistData;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment displaying the first tracks and albums of an {@link Artist} and a link to
 * similar artists.
 **/
public abstract class DeezerArtistFragment extends DeezerContextMenuFragment {

    /**
     * Marker payload for the "see all albums" row; onListItemClick matches it by type.
     */
    private class SeeAllAlbumsItem {}

    /**
     * Marker payload for the similar-artists row; onListItemClick matches it by type.
     */
    private class SimilarArtistsItem {}

    /**
     * Artist id read from the arguments in onCreate; stays 0 when the key is missing. It is used
     * for loading, playback and the see-all and similar-artists launches.
     */
    protected long artistId;
    protected String artistName;
    protected String artistImageUrl;
    /**
     * Album count: 0 means unknown, and getResultCount then fills it from the loaded album total.
     */
    protected int albumCount;
    /**
     * Artist taken from the last loaded result and kept across recreation through saveResultSet
     * and onCreate.
     */
    protected Artist artistRadio;
    /**
     * Player state facade, set in onAttach and read for the current track and queue size.
     */
    protected DeezerServiceFacade playerState;
    /**
     * Supplies the active zone that the PlayerFacade busy, pending and source checks are asked
     * about.
     */
    private ApplicationSingleton playerHolder;

    /**
     * Skips null entries and stops after five tracks. The pre-incremented counter gives each row
     * its 1-based number, e.g. the third non-null track gets "3". The same five-track rule is used
     * in startTrack, so row indexes match playback positions.
     */
    private ArrayList buildTrackItems(TrackDataSet trackSet) {
        final ArrayList items = new ArrayList();
        int counter = 0;
        for(final Track track : trackSet.getTracks()) {
            if(track == null) {
                continue;
            }

            if(counter >= 5) {
                break;
            }

            final ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            item.setTitle(track.getTitle());
            item.setKey(artistName);
            item.setTitleRes(ListItemViewIds.list_item_track_num);
            item.setPayload(track);
            item.setSecondaryText(String.valueOf(++counter));

            items.add(item);
        }
        return items;
    }

    /**
     * Adds at most five non-null albums. A "see all" row is added when the raw album list has more
     * than five entries, nulls included. Its label comes from the plural resource with the set's
     * total, e.g. 8 albums in the list and a total of 12 give five album rows plus a row built
     * with quantity 12.
     */
    private ArrayList buildAlbumItems(AlbumDataSet albumSet) {
        final ArrayList albums = new ArrayList();
        int count = 0;
        for(final Album album : albumSet.getAlbums()) {
            if(album == null) {
                continue;
            }

            if(count >= 5) {
                break;
            }

            final ListItemConfig albumItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            albumItem.setTitle(album.getAlbumTitle());
            albumItem.setKey(artistName);
            albumItem.setSubtitle(album.getThumbnailUrl());
            albumItem.setTitleRes(ListItemViewIds.list_item_art_text_subtext_context_menu_art);
            albumItem.setPayload(album);

            count++;
            albums.add(albumItem);
        }
        if(albumSet.getAlbums().size() > 5) {
            final int total = albumSet.getTotal();
            final ListItemConfig seeAllItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            seeAllItem.setPayload(new SeeAllAlbumsItem());
            seeAllItem.setTitle(getResources().getQuantityString(PluralResourceIds.hub_albums_all, total, total));
            albums.add(seeAllItem);
        }
        return albums;
    }

    /**
     * Passed to the loader task through onDataReceived in createBackgroundTask.
     */
    protected Object getPlaybackState() {
        return DeezerServiceFacade.getInstance();
    }

    /**
     * The empty view is inflated with no parent and takes its text from getHeaderTextRes, which
     * subclasses can override.
     */
    @Override
    protected View getEmptyView2(LayoutInflater layoutInflater) {
        final TextView emptyView = (TextView)layoutInflater.inflate(LayoutResourceIds.element_empty_view_text, null, false);
        emptyView.setText(getHeaderTextRes());
        return emptyView;
    }

    /**
     * Subclasses can override this to change which content the loader and playback parameters ask
     * for.
     */
    protected LibraryItemType getArtistContentType() {
        return LibraryItemType.ARTIST;
    }

    /**
     * Row order is: tracks header and rows (only if tracks exist), albums header and rows (only if
     * albums exist), then the recommendations header and similar-artists row, which are always
     * added. Any result that is not a DeezerArtistData gives an empty list.
     */
    @Override
    protected List toItemList(Object resultSet) {
        ArrayList listItems = new ArrayList();
        if(resultSet instanceof DeezerArtistData) {
            DeezerArtistData source = (DeezerArtistData)resultSet;
            final TrackDataSet trackSet = source.getTracks();
            // A header is added only when the set, its list and at least one entry exist, so the
            // tracks header is row 0 whenever track rows are present.
            if(trackSet != null && trackSet.getTracks() != null && trackSet.getTracks().size() > 0) {
                final ListItemConfig tracksHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                tracksHeader.setTitle(getString(StringResourceIds.tracks_header));
                listItems.add(tracksHeader);

                final ArrayList trackItems = buildTrackItems(trackSet);
                listItems.addAll(trackItems);
            }

            final AlbumDataSet albumSet = source.getAlbums();
            if(albumSet != null && albumSet.getAlbums() != null && albumSet.getAlbums().size() > 0) {
                final ListItemConfig albumsHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                albumsHeader.setTitle(getString(StringResourceIds.albums_header));
                listItems.add(albumsHeader);

                final ArrayList albumItems = buildAlbumItems(albumSet);
                listItems.addAll(albumItems);
            }

            final ListItemConfig recommendationsHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            recommendationsHeader.setTitle(getString(StringResourceIds.recommendations_header));
            listItems.add(recommendationsHeader);

            final ListItemConfig recommendationsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            recommendationsItem.setTitle(getString(StringResourceIds.similar_artists));
            recommendationsItem.setPayload(new SimilarArtistsItem());
            listItems.add(recommendationsItem);
        }
        return listItems;
    }

    /**
     * -1 is returned for the secondary layout id.
     */
    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * Overridden method to set the behavior of the list item click
     * @param l The AdapterView where the click happened
     * @param v The view that was clicked within the AdapterView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     * @param item The list item that was clicked
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // Dispatch is on the payload type. Each branch broadcasts through the local broadcast
        // manager, except the playable-track case, which starts playback directly.
        if(item.getPayload() instanceof Album) {
            Album album = (Album)item.getPayload();
            Bundle extras = new Bundle();
            extras.putBoolean("com.solrovia.garrabex.extra.is_favorited_album", canDeleteAlbum());
            extras.putLong("com.solrovia.garrabex.deezer.extra.album_id", album.getAlbumId());
            extras.putString("com.solrovia.garrabex.deezer.extra.album_name", album.getAlbumTitle());
            extras.putString("com.solrovia.garrabex.deezer.extra.album_image_url", album.getAlbumCover());
            extras.putString("com.solrovia.garrabex.deezer.extra.album_background_image_url", album.getCoverBig());
            // Falls back to this fragment's artist name when the album carries no artist.
            extras.putString("com.solrovia.garrabex.deezer.extra.artist_name",
                    album.getAlbumsArtist() != null ? album.getAlbumsArtist().getArtistName() : artistName);
            Intent albumTracksIntent = new Intent();
            albumTracksIntent.putExtras(extras);
            albumTracksIntent.setAction("com.solrovia.garrabex.deezer.album_contents_fragment");
            getLocalBroadcastManager().sendBroadcast(albumTracksIntent);
        } else if(item.getPayload() instanceof Track) {
            final Track track = (Track)item.getPayload();

            // A track that is not readable and has no alternative cannot play, so the unavailable
            // alert is broadcast instead.
            if(!track.isReadable() && track.getAlternative() == null) {
                final Intent containerIntent = new Intent();
                containerIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.track_unavailable_title));
                containerIntent.putExtra("alert_dialog_message", getResources().getString(StringResourceIds.track_unavailable_message));
                containerIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.ok_button));
                containerIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_UNAVAILABLE);
                containerIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                getLocalBroadcastManager().sendBroadcast(containerIntent);
            } else {
                // One is subtracted because the tracks header sits at row 0. A click on row 3
                // therefore starts the track at index 2 of the five-track list.
                startTrack(position - 1, track);
            }
        } else if(item.getPayload() instanceof SeeAllAlbumsItem) {
            final Intent launchIntent = new Intent();
            launchIntent.setAction("com.solrovia.garrabex.deezer.launch_artist_albums");
            launchIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", artistName);
            launchIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", artistId);
            getLocalBroadcastManager().sendBroadcast(launchIntent);
        } else if (item.getPayload() instanceof SimilarArtistsItem) {
            final Intent launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", artistId);
            launchIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", artistName);
            launchIntent.setAction("com.solrovia.garrabex.deezer.launch_similar_artists");
            getLocalBroadcastManager().sendBroadcast(launchIntent);
        }
    }

    /**
     * The task class comes from DeezerSingleton. It needs a public no-argument constructor and
     * must be both a ResultListener and a PriorityAsyncTask, or one of the casts fails. Reflection
     * errors are rethrown unchecked with the class in the message. The two int arguments are
     * passed to setProgress and setPageLimit as written.
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int visibility, int progress) {
        final Class<?> taskClass = DeezerSingleton.getAsyncLoaderTaskClass();

        final ResultListener loaderTask;
        try {
            loaderTask = (ResultListener)taskClass.newInstance();
            loaderTask.setPageLimit(progress);
            loaderTask.setProgress(visibility);
            loaderTask.onDataReceived(getPlaybackState());
            loaderTask.setLoader(getLocalBroadcastManager());
            loaderTask.showError(getResultAction());
            loaderTask.setFailureAction(getStartAction());
            loaderTask.showData(createContentArgs());
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("InstantiationException while creating instance of [" + taskClass + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + taskClass + "]", e);
        }

        return (PriorityAsyncTask)loaderTask;
    }

    /**
     * Returns the result that getResultCount last stored in the view model.
     */
    @Override
    protected Object getSavedResultSet() {
        return ((DeezerContent) viewModel).source;
    }

    /**
     * Without arguments, every field keeps its default (0 or null).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get extras from arguments if available
        final BaseBundle extras = getArguments();
        if(extras != null) {
            artistId = extras.getLong("com.solrovia.garrabex.deezer.extra.artist_id", 0);
            artistName = extras.getString("com.solrovia.garrabex.deezer.extra.artist_name");
            artistImageUrl = extras.getString("com.solrovia.garrabex.deezer.extra.artist_image_url");

            // On first creation the album count comes from the arguments. After recreation it and
            // artistRadio come from the saved state written by saveResultSet.
            if(savedInstanceState == null) {
                albumCount = extras.getInt("com.solrovia.garrabex.deezer.extra.artist_number_of_albums");
            } else {
                albumCount = savedInstanceState.getInt("ArtistAlbumNumber");
                artistRadio = (Artist)savedInstanceState.getSerializable("com.solrovia.garrabex.deezer.extra.artist_radio");
            }
        }
    }

    /**
     * The key argument is not used; fixed keys are written instead.
     */
    @Override
    protected void saveResultSet(Bundle outBundle, String key) {
        // These keys must match the ones read in onCreate.
        outBundle.putInt("ArtistAlbumNumber", albumCount);
        outBundle.putSerializable("com.solrovia.garrabex.deezer.extra.artist_radio", artistRadio);
    }

    /**
     * Left empty because onCreate already reads the saved album count and artist.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    /**
     * A negative resource from getMenuResource means no options menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final int menuResource = getMenuResource();
        if(menuResource >= 0) {
            inflater.inflate(menuResource, menu);
        }
    }

    /**
     * The same parameter shape is used for the loader here and as the base for playback in
     * startTrackList.
     */
    protected Object createContentArgs() {
        TrackParameter parameter = new TrackParameter();
        parameter.setTracksProvider(getArtistContentType());
        parameter.setParameter(artistId);
        return parameter;
    }

    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }

    /**
     * Both singletons must be fetched before canSelectItem or startTrack runs, since those
     * dereference the fields without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playerHolder = ApplicationSingleton.getInstance();
        playerState = DeezerServiceFacade.getInstance();
    }

    /**
     * 20 is returned as the default limit.
     */
    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return StyleResourceIds.deezer_artist;
    }

    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    /**
     * The given intent is reused: its action is replaced and it is rebroadcast locally.
     */
    @Override
    protected void handleTaskStarted(Intent extras) {
        extras.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(extras);
    }

    /**
     * An item is selectable only when all of these hold: the active zone is busy or has a pending
     * request, its source is a Deezer track or artist, there is a current track, the row's Track
     * has the same id, and either track artists are hidden or the queue size equals the row
     * position.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig config, int position) {
        return (PlayerFacade.getInstance().isBusy(playerHolder.getActiveZone()) ||
                PlayerFacade.getInstance().hasPending(playerHolder.getActiveZone()))
                        && (PlayerFacade.getInstance().getSource(playerHolder.getActiveZone()) == MediaSource.DEEZER_TRACK
                        || PlayerFacade.getInstance().getSource(playerHolder.getActiveZone()) == MediaSource.DEEZER_ARTIST)
                        && playerState.getCurrentTrack() != null
                        && config.getPayload() instanceof Track
                        && ((Track)config.getPayload()).getId() == playerState.getCurrentTrack().getId()
                        && ((isTrackArtistHidden() || playerState.getQueueSize() == position));
    }

    /**
     * This stores the loaded result in the view model and takes its artist. When no album count
     * was passed in, it adopts the album total and rebuilds the header. The value returned is
     * totalCount, which this method leaves at 0.
     */
    @Override
    protected int getResultCount(Intent resultsIntent) {
        int totalCount = 0;
        if(resultsIntent.getSerializableExtra("ResultSet") instanceof DeezerArtistData) {
            ((DeezerContent) viewModel).source = (DeezerArtistData) resultsIntent.getSerializableExtra("ResultSet");
            artistRadio = ((DeezerContent) viewModel).source.getArtist();
            if(albumCount == 0 && ((DeezerContent) viewModel).source.getAlbums() != null) {
                albumCount = ((DeezerContent) viewModel).source.getAlbums().getTotal();
                reinitializeHeader();
            }
        }
        return totalCount;
    }

    /**
     * Subclasses return a menu resource, or a negative value to show no options menu.
     */
    protected abstract int getMenuResource();

    protected int getHeaderTextRes() {
        return StringResourceIds.artist_empty_text;
    }

    /**
     * If the tapped track is already playing or pending in the active zone from a Deezer track or
     * artist source, the now-playing screen opens instead of restarting playback.
     */
    private void startTrack(int position, Track track) {
        final boolean selectingAlreadyPlayingTrack =
                (PlayerFacade.getInstance().hasPending(playerHolder.getActiveZone()) ||
                                PlayerFacade.getInstance().isBusy(playerHolder.getActiveZone())) &&
                        (PlayerFacade.getInstance().getSource(playerHolder.getActiveZone()) == MediaSource.DEEZER_TRACK
                                || PlayerFacade.getInstance().getSource(playerHolder.getActiveZone()) == MediaSource.DEEZER_ARTIST) &&
                        playerState.getCurrentTrack() != null &&
                        playerState.getCurrentTrack().getId() == track.getId();

        new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);

        if(!selectingAlreadyPlayingTrack) {
            // Create the list of the 5 available tracks
            final List specifiedTrackList = new ArrayList();
            int counter = 0;
            // This assumes the stored result has a track set. That holds because track rows, and
            // so this path, exist only when toItemList found tracks.
            for(final Track listTrack: ((DeezerContent) viewModel).source.getTracks().getTracks()) {
                if(listTrack == null) {
                    continue;
                }

                if(counter >= 5) {
                    break;
                }

                // This uses the same null-skipping, five-item rule as buildTrackItems, so the
                // position passed in indexes the same track the user tapped.
                specifiedTrackList.add(listTrack);

                counter++;
            }

            startTrackList(specifiedTrackList, position, false);
        } else {
            openNowPlayingTracks();
        }
    }

    /**
     * The container labels the queue as this artist's, with its id turned into a string. The
     * parameter starts from createContentArgs and adds the offset as limit, the start position and
     * shuffle. Queue mode, menu and header are turned off.
     */
    private void startTrackList(List tracks, int position, boolean shuffle) {
        final ContainerInfo containerInfo = new ContainerInfo(String.valueOf(artistId), artistName, artistImageUrl,
                PlayerContentType.ARTIST.getValue());
        final TrackParameter parameter = (TrackParameter)createContentArgs();
        parameter.setLimit(getOffset());
        parameter.setPosition(position);
        parameter.setShuffle(shuffle);
        parameter.setQueueMode(false);
        parameter.setWithMenu(false);
        parameter.setShowHeader(false);
        DeezerSingleton.getInstance().playTrack(tracks, containerInfo, getLocalBroadcastManager(),
                               DeezerSingleton.getAsyncLoaderTaskClass(), parameter);
    }

    /**
     * Asks the host, through a local broadcast, to show the now-playing track list.
     */
    private void openNowPlayingTracks() {
        final Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
        getLocalBroadcastManager().sendBroadcast(launchIntent);
    }
}
