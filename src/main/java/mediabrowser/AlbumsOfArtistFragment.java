/*
 * Shows the albums of one artist, read from local media settings, as a list whose first row stands
 * for all of the artist's songs. onAttach reads the artist name, id and category from the
 * arguments. loadMediaItems fetches the album entries as SongInfo records once the local media
 * permission is granted, and toItemList turns the loaded list into rows. A tap on row 0 or on an
 * album row broadcasts an action that opens the artist's songs or that album's songs.
 * canSelectItem marks the row matching what the current zone plays from local media.
 */
package mediabrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog2.MediaBrowser;
import app.localmedia.MediaCategory;
import app.mediabrowser.AbsMediaLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the albums of the artist given in the argument bundle, preceded by an entry
 * that opens all songs of that artist. Albums are displayed in one column.
 */
public class AlbumsOfArtistFragment extends AbsMediaLoaderFragment {
    /**
     * Set from the arguments; canSelectItem compares it, through getAlbumCategory, with the
     * category currently chosen in settings.
     */
    private MediaCategory category;
    private String artistName;
    private String artistId;

    @Override
    protected View getEmptyView2(LayoutInflater inflator) {
        View emptyView = inflator.inflate(ResourceIdsSetOne.layoutEmptyList, null, false);
        ((TextView) emptyView).setText(StringResourceIds.stringEmptyAlbums);
        return emptyView;
    }

    @Override
    protected String getCategoryId() {
        return "com.solrovia.garrabex.mediabrowser.AlbumsOfAnArtistFragment";
    }

    /**
     * Load the albums of the artist
     * @return List of albums
     */
    @Override
    protected ArrayList loadMediaItems() {

        // Without the local media permission this returns null instead of a list.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.stringLocalMediaPermission)) {
            return null;
        }

        // Stale data gets a fresh timestamp under this fragment's category id before the albums
        // are read again.
        if (isDataStale()) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        // Each SongInfo returned stands for one album and supplies its name, id and art location.
        return settings.getAlbumsOfArtist(artistId);
    }

    @Override
    protected List toItemList(Object object) {
        List<ListItemConfig> list = new ArrayList<>();
        // This fixed first row carries the all-songs label as payload; canSelectItem matches row 0
        // against that label.
        ListItemConfig all = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
        all.setTitle(getText(StringResourceIds.stringAllAlbums));
        all.setPayload(settings.getAllSongsLabel());
        list.add(all);
        // The rows come from the stored media list, not from the object argument; album rows
        // follow row 0 in media list order.
        ArrayList<SongInfo> songs = (ArrayList<SongInfo>) getMediaList();
        for (SongInfo song : songs) {
            if (song != null) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                config.setTitle(song.getAlbumName());
                config.setPayload(song.getAlbumId());
                String artUrl = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? "file://" + song.getAlbumArtURI() : song.getAlbumArtURI();
                config.setSubtitle(artUrl);
                list.add(config);
            }
        }
        return list;
    }

    protected MediaCategory getAlbumCategory() {
        return category;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the list view if the local media data went stale.
        if (isDataStale() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {

        // Both the permission check and the readiness check stop the click before any broadcast.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.stringLocalMediaPermission)) {
            return;
        }

        if (!controller.isReady()) {
            Toast.makeText(getActivity(), StringResourceIds.stringDeviceNotReady, Toast.LENGTH_SHORT).show();
            return;
        }

        // The first item opens all songs of the artist, the others open the songs of an album.
        if (position == 0) {
            // Row 0 opens the artist's songs only when the artist has at least one song; otherwise
            // the user only sees the long toast.
            int count = settings.getNumberOfSongsOfArtist(artistId);
            if (count < 1) {
                new StringBuilder().append("No songs in artist: ").append(artistName);

                // Display a popup to inform the user that there are no songs by this artist
                Toast.makeText(getActivity(), "There are no songs for this artist. Select a different artist.", Toast.LENGTH_LONG)
                        .show();
            } else {

                //move to the next fragment in the stack
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_an_artist_fragment");
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", artistName);
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", artistId);
                // Both branches send MediaCategory.ARTISTS, not the category read from the
                // arguments.
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ARTISTS);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else {
            // Row 0 is the all-songs row, so album rows sit one past their media list index: row 3
            // reads index 2.
            position--; //subtract 1 to get the correct index for the list
            ArrayList<SongInfo> songs = getMediaList();

            // A position outside the media list sends nothing.
            if (position >= 0 && position < songs.size()) {

                SongInfo song = songs.get(position);

                //move to the next fragment in the stack
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_an_album_fragment");
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", song.getAlbumName());
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", song.getAlbumId());
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ARTISTS);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                new StringBuilder().append(" Invalid item position ").append(position);
                return;
            }
        }
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.albums_of_an_artist_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.albums_of_an_artist_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaAlbumsOfAnArtistFragment";
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // Without arguments the three fields stay null, and getSubtitle then returns null.
        Bundle argumentBundle = getArguments();
        if (argumentBundle != null) {
            // Extract the artist name and artist Id from the argument bundle
            artistName = argumentBundle.getString("com.solrovia.garrabex.mediabrowser.extra.name");
            artistId = argumentBundle.getString("com.solrovia.garrabex.mediabrowser.extra.id");
            category = (MediaCategory) argumentBundle.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
        }

        new StringBuilder().append("mArtistName: ").append(artistName).append(", mArtistId: ").append(artistId).append(", mCategory: ").append(category);
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int index) {
        // The row's payload is an album id, or the all-songs label for row 0, so the cast to
        // String holds for every row toItemList builds.
        MediaCategory selectedCategory = settings.getCurrentCategory();
        String itemId = (String) item.getPayload();
        ZoneId currentZoneId = deviceManager.getCurrentZone();
        // Nothing is selected unless the current zone is playing or paused from local media.
        boolean result = (player.isPlaying(currentZoneId) || player.isPaused(currentZoneId)) && player.getMediaSource(currentZoneId) == MediaSource.LOCAL_MEDIA;
        if (result) {
            SongInfo currentSong = player.getCurrentSong(currentZoneId);
            if (currentSong != null && currentSong.getGenreName() != null) {
                // Row 0 matches when the playing song's genre name equals the all-songs label. Any
                // other row matches when the genre name differs from that label, the album id
                // equals the row's payload ignoring case ("A7" matches "a7"), and this fragment's
                // category is the one selected in settings.
                result = (index == 0 && currentSong.getGenreName().contentEquals(settings.getAllSongsLabel())) ||
                        ((!currentSong.getGenreName().contentEquals(settings.getAllSongsLabel())) &&
                        (currentSong.getAlbumId().equalsIgnoreCase(itemId)) &&
                        (getAlbumCategory() == selectedCategory));
            } else {
                // With no current song, or one without a genre name, no row is selected.
                result = false;
            }
        }
        return result;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
