/*
 * Shows media folders as one tab of a sectioned, loader-backed list, with each row showing art and
 * a title, and sends a request to open the folder's songs on a tap. The visibility flag kept by
 * setMenuVisibility decides whether the tab may prompt for permission, load, handle clicks or keep
 * its receiver on. When data is stale, loadMediaItems stamps the category's timestamp before
 * fetching, and becoming visible or resuming reloads the list. canSelectItem marks the row whose
 * folder URI matches the song playing from local media in the active zone.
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

public class FoldersTabFragment extends AbsSectionedLoaderFragment {
    // determines whether menu is visible and fragment data can be loaded
    private boolean menuVisible;

    @Override
    protected View getEmptyView2(LayoutInflater layoutInflater) {
        // Inflated without a parent and cast to TextView, so the layout root must be a TextView.
        TextView textView = (TextView) layoutInflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        //Set the text to be displayed when there are no results for this tab.
        textView.setText(StringResourceIds.emptyListMessage);
        return textView;
    }

    @Override
    protected String getCategoryId() {
        // The key recordTimestamp receives when this tab loads stale data.
        return "com.solrovia.garrabex.mediabrowser.FoldersFragment";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<SongInfo> loadMediaItems() {
        // Null is returned when permission is missing and the tab is hidden or checkPermissions
        // fails. A hidden tab never reaches the prompt.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return null;
        }

        // Captured before recordTimestamp so getFolders receives the staleness that held before
        // the stamp.
        boolean isDataStale = isDataStale();
        if (isDataStale) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        return settings.getFolders(isDataStale);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // With an adapter present, stale data gets a full reload and fresh data only
        // refreshList(true).
        if (this.menuVisible && hasAdapter()) {
            if (isDataStale()) {
                reloadListView();
            } else {
                refreshList(true);
            }
        }
    }

    /**
     * Rows come from getMediaList(), not the argument, and null entries are skipped. Each row's
     * title comes from getGenreName and its item id from getFolderURI. That URI is what
     * canSelectItem compares.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object object) {

        List<ListItemConfig> itemList = new ArrayList<>();
        final ArrayList<SongInfo> mediaList = (ArrayList<SongInfo>) getMediaList();

        for (SongInfo songInfo : mediaList) {
            if (songInfo != null) {
                ListItemConfig genreListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                genreListItem.setTitle(songInfo.getGenreName());
                genreListItem.setItemId(songInfo.getFolderURI());
                genreListItem.setImageUrl(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? "file://" + songInfo.getAlbumArtURI() : songInfo.getAlbumArtURI());
                // add new list item configured with above data
                itemList.add(genreListItem);
            }
        }
        return itemList;
    }

    protected MediaCategory getCategory() {
        return MediaCategory.FOLDERS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume reloads only when the tab is visible, stale and has an adapter.
        if (menuVisible && (isDataStale() && hasAdapter())) {
            reloadListView();
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig clickedListItem) {

        // Taps follow the same permission rule as loading and are dropped when it fails.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return;
        }

        final ArrayList<SongInfo> mediaList = getMediaList();
        // Positions outside the media list are ignored.
        if (position < 0 || position >= mediaList.size()) {
            new StringBuilder().append(" Invalid item position ").append(position);
            return;
        }

        // The value from getGenreName is the key passed to getNumberOfSongsOfFolder. A count below
        // 1 ends with the no-songs toast.
        final String folderName = mediaList.get(position).getGenreName();
        final int numberOfItems = settings.getNumberOfSongsOfFolder(folderName);
        new StringBuilder().append("numberOfItems - ").append(numberOfItems);
        if (numberOfItems < 1) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noSongsForFolder, Toast.LENGTH_LONG).show();
            return;
        }

        // The broadcast carries getGenreName as the name and getGenreId as the id, together with
        // the FOLDERS category.
        Intent songOfAFolderItemIntent = new Intent();
        songOfAFolderItemIntent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_a_folder_fragment");
        songOfAFolderItemIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", mediaList.get(position).getGenreName());
        songOfAFolderItemIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", mediaList.get(position).getGenreId());
        songOfAFolderItemIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.FOLDERS);
        this.getLocalBroadcastManager().sendBroadcast(songOfAFolderItemIntent);
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.folders_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.folders_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaFoldersFragment";
    }

    @Override
    protected boolean canSelectItem(ListItemConfig selectedItem, int position) {
        // True only while the active zone is playing or paused from local media and its current
        // song's folder URI equals the row's item id ignoring case. This tab's category must also
        // match the settings' current category. Any null id gives false.
        MediaCategory activeZoneMediaCategory = settings.getCurrentCategory();
        ZoneId activeZoneId = deviceManager.getActiveZone();

        if (player.isPlaying(activeZoneId) || player.isPaused(activeZoneId)) {
            MediaSource mediaSource = player.getMediaSource(activeZoneId);
            if (mediaSource == MediaSource.LOCAL_MEDIA) {
                SongInfo currentlyPlayingSong = player.getCurrentSong(activeZoneId);
                if (currentlyPlayingSong != null) {
                    String currentlyPlayingFolder = currentlyPlayingSong.getFolderURI();
                    String selectedFolder = selectedItem.getItemId();
                    if (currentlyPlayingFolder != null && selectedFolder != null && currentlyPlayingFolder.equalsIgnoreCase(selectedFolder) && getCategory() == activeZoneMediaCategory) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isReceiverEnabled() {
        // The receiver follows the tab's visibility.
        return menuVisible;
    }

}
