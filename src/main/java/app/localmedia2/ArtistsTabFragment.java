/*
 * Lists artists as one tab of a sectioned, loader-backed list, with each row titled by the artist
 * name and subtitled with the artist's track count. A tap opens a screen chosen by the artist's
 * album count, requested by local broadcast. The menuVisible flag, written in setMenuVisibility,
 * gates permission prompts, loading, clicks and the receiver, so only the visible tab acts. Stale
 * data makes loading record a new category timestamp before fetching, and makes visibility changes
 * and resume reload the list. canSelectItem marks the artist whose song is playing from local
 * media in the active zone.
 */
package app.localmedia2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.localmedia.MediaCategory;
import app.dialog2.MediaBrowser;
import app.mediabrowser.AbsSectionedLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ArtistsTabFragment extends AbsSectionedLoaderFragment {
    // determines whether menu is visible and fragment data can be loaded
    private boolean menuVisible;

    /**
     * Inflated with no parent and no attach, then cast to TextView, so the layout's root must be a
     * TextView.
     */
    @Override
    protected View getEmptyView2(final LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        //Set the text to be displayed when there are no results for this tab.
        textView.setText(StringResourceIds.emptyListMessage);
        return textView;
    }

    @Override
    protected String getCategoryId() {
        // Used as the key for recordTimestamp when this tab loads stale data.
        return "com.solrovia.garrabex.mediabrowser.ArtistsFragment";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<SongInfo> loadMediaItems() {
        // Returns null when permission is missing and either the tab is hidden or checkPermissions
        // fails. The short-circuit means a hidden tab never prompts.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return null;
        }

        // Read once, because recordTimestamp runs next and getArtists must still receive the value
        // that held before it.
        boolean isDataStale = isDataStale();
        if (isDataStale) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        return settings.getArtists(isDataStale);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Only runs once an adapter exists. Stale data forces reloadListView, otherwise
        // refreshList(true) is used.
        if (this.menuVisible && hasAdapter()) {
            if (isDataStale()) {
                reloadListView();
            } else {
                refreshList(true);
            }
        }
    }

    /**
     * Builds rows from getMediaList() rather than the argument, skipping null entries. The artist
     * id is stored as each row's item id for canSelectItem.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object object) {

        List<ListItemConfig> itemList = new ArrayList<>();
        final ArrayList<SongInfo> mediaList = (ArrayList<SongInfo>) getMediaList();
        String strNumTracks;

        for (SongInfo songInfo : mediaList) {
            if (songInfo != null) {
                ListItemConfig artistListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                int numTracks = songInfo.getNumberOfTracks();
                // A count of exactly 1 gives "1 " plus the singular string. Any other count,
                // including 0, gives the number plus the plural string, so 0 tracks reads as "0 "
                // followed by the plural word.
                strNumTracks = numTracks != 1 ? numTracks + " " + getResources().getString(StringResourceIds.songs) : "1 " + getResources().getString(StringResourceIds.song);
                artistListItem.setTitle(songInfo.getArtistName());
                artistListItem.setSubtitle(strNumTracks);
                artistListItem.setItemId(songInfo.getArtistId());
                // add new list item configured with above data
                itemList.add(artistListItem);
            }
        }
        return itemList;
    }

    protected MediaCategory getCategory() {
        return MediaCategory.ARTISTS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume reloads only a visible tab with an adapter and stale data; fresh data is left as
        // is.
        if (menuVisible && (isDataStale() && hasAdapter())) {
            reloadListView();
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig clickedListItem) {
        // Taps are ignored under the same permission rule that blocks loading.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return;
        }

        final ArrayList<SongInfo> mediaList = getMediaList();
        // Positions outside the media list are ignored.
        if (position < 0 || position >= mediaList.size()) {
            new StringBuilder().append(" Invalid item position ").append(position);
            return;
        }

        final String mediaName = mediaList.get(position).getArtistName();
        final String mediaId = mediaList.get(position).getArtistId();
        // The album count picks the destination. Below 1, the code falls back to the song count;
        // exactly 1 goes straight to that album's songs; above 1, it opens the artist's album
        // list.
        final int numberOfAlbums = settings.getNumberOfAlbumsOfArtist(mediaId);
        new StringBuilder().append("numberOfAlbums: ").append(numberOfAlbums);

        if (numberOfAlbums < 1) {
            // An artist with no albums but at least one song still gets a song list. With neither,
            // only the toast is shown and nothing is broadcast.
            final int numberOfSongs = settings.getNumberOfSongsOfArtist(mediaId);
            if (numberOfSongs < 1) {
                //show notification
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noSongsForArtist, Toast.LENGTH_LONG).show();
            } else {
                Intent songOfAnArtistIntent = new Intent();
                songOfAnArtistIntent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_an_artist_fragment");
                songOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", mediaName);
                songOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", mediaId);
                songOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ARTISTS);
                this.getLocalBroadcastManager().sendBroadcast(songOfAnArtistIntent);
            }

        } else if (numberOfAlbums == 1) {
            // With a single album the artist level is skipped. The first entry of
            // getAlbumsOfArtist supplies the album name and id, while the category extra stays
            // ARTISTS rather than ALBUMS.
            final ArrayList<SongInfo> albumList = settings.getAlbumsOfArtist(mediaId);

            // If the list is null or empty despite a count of 1, no broadcast is sent.
            if (albumList != null && albumList.size() > 0) {
                final SongInfo songInfo = albumList.get(0);
                Intent songOfAnAlbumIntent = new Intent();
                songOfAnAlbumIntent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_an_album_fragment");
                songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", songInfo.getAlbumName());
                songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", songInfo.getAlbumId());
                songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ARTISTS);
                this.getLocalBroadcastManager().sendBroadcast(songOfAnAlbumIntent);
            } else {
                new StringBuilder().append("Error with getAlbumsOfAnArtist ").append(albumList);
            }
        } else {
            // For two or more albums, the artist's own name and id are sent so the album list for
            // that artist can be opened.
            Intent AlbumOfAnArtistIntent = new Intent();
            AlbumOfAnArtistIntent.setAction("com.solrovia.garrabex.mediabrowser.albums_of_an_artist_fragment");
            AlbumOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", mediaName);
            AlbumOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", mediaId);
            AlbumOfAnArtistIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ARTISTS);
            this.getLocalBroadcastManager().sendBroadcast(AlbumOfAnArtistIntent);
        }
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.artists_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.artists_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaArtistsFragment";
    }

    @Override
    protected boolean canSelectItem(ListItemConfig selectedItem, int position) {
        // True only while the active zone is playing or paused from local media and its current
        // song's artist id equals the row's id ignoring case. This tab's category must also match
        // the settings' current category. Example: playing artist id X9 and row id x9 in category
        // ARTISTS gives true; a null id on either side gives false.
        MediaCategory activeZoneMediaCategory = settings.getCurrentCategory();
        ZoneId activeZoneId = deviceManager.getActiveZone();

        if (player.isPlaying(activeZoneId) || player.isPaused(activeZoneId)) {
            MediaSource mediaSource = player.getMediaSource(activeZoneId);
            if (mediaSource == MediaSource.LOCAL_MEDIA) {
                SongInfo currentlyPlayingSong = player.getCurrentSong(activeZoneId);
                if (currentlyPlayingSong != null) {
                    String currentlyPlayingArtistId = currentlyPlayingSong.getArtistId();
                    String selectedArtistId = selectedItem.getItemId();
                    if (currentlyPlayingArtistId != null && selectedArtistId != null && currentlyPlayingArtistId.equalsIgnoreCase(selectedArtistId) && getCategory() == activeZoneMediaCategory) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isReceiverEnabled() {
        // Receiver activity follows tab visibility.
        return menuVisible;
    }
}
