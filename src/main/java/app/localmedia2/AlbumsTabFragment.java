/*
 * Shows the device's albums as one tab of a sectioned, loader-backed list, and opens an album's
 * songs when a row is tapped. setMenuVisibility stores whether this tab is the visible one in
 * menuVisible. Loading, clicks and the receiver switch all read that flag, so a hidden tab never
 * asks for storage permission. When the data is stale, loadMediaItems records a new timestamp for
 * the category before fetching, and becoming visible or resuming triggers a full reload. Rows are
 * built from the base class's media list, and canSelectItem marks the album that is playing from
 * local media in the active zone.
 */
package app.localmedia2;

import android.content.Intent;
import android.os.Build;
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

public class AlbumsTabFragment extends AbsSectionedLoaderFragment {
    // determines whether menu is visible and fragment data can be loaded
    private boolean menuVisible;

    /**
     * The layout is inflated with a null root and no attach, so the caller decides where the view
     * goes. The result is cast to TextView, so the layout's root must be a TextView or the cast
     * throws.
     */
    @Override
    protected View getEmptyView2(LayoutInflater layoutInflater) {
        TextView textView = (TextView) layoutInflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        //Set the text to be displayed when there are no results for this tab.
        textView.setText(StringResourceIds.emptyListMessage);
        return textView;
    }

    @Override
    protected String getCategoryId() {
        // Passed to recordTimestamp in loadMediaItems as the key under which this tab's load time
        // is stored.
        return "com.solrovia.garrabex.mediabrowser.AlbumsFragment";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<SongInfo> loadMediaItems() {
        // Returns null, so nothing is loaded, when permission is missing and either the tab is
        // hidden or checkPermissions fails. Because || short-circuits, a hidden tab never reaches
        // checkPermissions. Example: permission missing and menuVisible false gives null with no
        // prompt.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return null;
        }

        // Staleness is read once into a local because recordTimestamp runs before the fetch, and
        // the same value must still reach getAlbums as its argument.
        boolean isDataStale = isDataStale();
        if (isDataStale) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        return settings.getAlbums(isDataStale);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        // super runs before the field is updated, and the reload check below reads the new value.
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Nothing happens until an adapter exists. A stale tab gets a full reloadListView, and a
        // fresh one only gets refreshList(true).
        if (this.menuVisible && hasAdapter()) {
            if (isDataStale()) {
                reloadListView();
            } else {
                refreshList(true);
            }
        }
    }

    /**
     * Ignores its argument and builds rows from getMediaList(), skipping null entries. The album
     * id becomes each row's item id, which canSelectItem later compares against the playing song.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object object) {

        List<ListItemConfig> itemList = new ArrayList<>();
        final ArrayList<SongInfo> mediaList = (ArrayList<SongInfo>) getMediaList();

        for (SongInfo songInfo : mediaList) {
            if (songInfo != null) {
                ListItemConfig albumListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                albumListItem.setTitle(songInfo.getAlbumName());
                albumListItem.setSubtitle(songInfo.getArtistName());
                albumListItem.setItemId(songInfo.getAlbumId());
                albumListItem.setImageUrl(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? "file://" + songInfo.getAlbumArtURI() : songInfo.getAlbumArtURI());

                // add new list item configured with above data
                itemList.add(albumListItem);
            }
        }
        return itemList;
    }

    /**
     * canSelectItem compares this value with the settings' current category, so a playing album is
     * only marked while the albums category is the current one.
     */
    protected MediaCategory getCategory() {
        return MediaCategory.ALBUMS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume only a visible tab with an adapter and stale data reloads. Unlike
        // setMenuVisibility, fresh data gets no refresh here.
        if (menuVisible && (isDataStale() && hasAdapter())) {
            reloadListView();
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig clickedListItem) {

        // Same permission rule as loading: a tap on a hidden tab, or one where the permission
        // request fails, is ignored.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return;
        }

        final ArrayList<SongInfo> mediaList = getMediaList();
        // Positions outside the current media list are dropped before any lookup.
        if (position < 0 || position >= mediaList.size()) {
            new StringBuilder().append(" Invalid item position ").append(position);
            return;
        }

        // An album whose song count is below 1, including 0, ends with a toast instead of opening
        // an empty song list.
        int numberOfItems = settings.getNumberOfSongsOfAlbum(mediaList.get(position).getAlbumId());
        new StringBuilder().append("numberOfItems - ").append(numberOfItems);
        if (numberOfItems < 1) {
            Toast.makeText(getActivity().getApplicationContext(), "There are no songs for this album. Select a different album.", Toast.LENGTH_LONG).show();
            return;
        }

        // The album screen is requested by a local broadcast whose extras carry the album's name,
        // its id and the ALBUMS category.
        Intent songOfAnAlbumIntent = new Intent();
        songOfAnAlbumIntent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_an_album_fragment");
        songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", mediaList.get(position).getAlbumName());
        songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", mediaList.get(position).getAlbumId());
        songOfAnAlbumIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.ALBUMS);
        this.getLocalBroadcastManager().sendBroadcast(songOfAnAlbumIntent);
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.albums_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.albums_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaAlbumsFragment";
    }

    @Override
    protected boolean canSelectItem(ListItemConfig selectedItem, int position) {
        // Returns true only if all of these hold: the active zone is playing or paused, its source
        // is local media, and a current song exists. Its album id must also equal the row's id
        // ignoring case, and this tab's category must match the settings' current one. Any null
        // along the way gives false. Example: playing album id AB12, row id ab12 and category
        // ALBUMS gives true.
        MediaCategory activeZoneMediaCategory = settings.getCurrentCategory();
        ZoneId activeZoneId = deviceManager.getActiveZone();

        if (player.isPlaying(activeZoneId) || player.isPaused(activeZoneId)) {
            MediaSource mediaSource = player.getMediaSource(activeZoneId);
            if (mediaSource == MediaSource.LOCAL_MEDIA) {
                SongInfo currentlyPlayingSong = player.getCurrentSong(activeZoneId);
                if (currentlyPlayingSong != null) {
                    String currentlyPlayingAlbumId = currentlyPlayingSong.getAlbumId();
                    String selectedAlbumId = selectedItem.getItemId();
                    if (currentlyPlayingAlbumId != null && selectedAlbumId != null && currentlyPlayingAlbumId.equalsIgnoreCase(selectedAlbumId) && getCategory() == activeZoneMediaCategory) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isReceiverEnabled() {
        // The base class's receiver is on only while this tab is the visible one.
        return menuVisible;
    }
}
