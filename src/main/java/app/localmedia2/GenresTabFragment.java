/*
 * Lists genres as one tab of a sectioned, loader-backed list, with text-only rows, and broadcasts
 * a request to open a genre's songs on a tap. setMenuVisibility records whether this tab is shown,
 * and that flag gates permission prompts, loading, taps and the receiver. Stale data makes loading
 * stamp the category timestamp first, and makes visibility changes and resume reload.
 * canSelectItem marks the genre of the song playing from local media in the active zone, and
 * unlike the other tabs it compares case-sensitively.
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

public class GenresTabFragment extends AbsSectionedLoaderFragment {
    // determines whether menu is visible and fragment data can be loaded
    private boolean menuVisible;

    @Override
    protected View getEmptyView2(LayoutInflater layoutInflater) {
        // The layout is inflated with no parent and cast to TextView, so its root must be a
        // TextView.
        TextView textView = (TextView) layoutInflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        //Set the text to be displayed when there are no results for this tab.
        textView.setText(StringResourceIds.emptyListMessage);
        return textView;
    }

    @Override
    protected String getCategoryId() {
        // Passed as the key to recordTimestamp when stale data is loaded.
        return "com.solrovia.garrabex.mediabrowser.GenresFragment";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<SongInfo> loadMediaItems() {
        // Without permission, a hidden tab or a failed checkPermissions gives null. The
        // short-circuit keeps hidden tabs from prompting.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return null;
        }

        // Kept in a local because the timestamp is recorded before getGenres receives the flag.
        boolean isDataStale = isDataStale();
        if (isDataStale) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        return settings.getGenres(isDataStale);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Once an adapter exists, stale data reloads fully and fresh data only calls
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
     * Rows are built from getMediaList(), with null entries skipped. The genre name serves as both
     * title and item id, so canSelectItem compares names rather than ids.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object object) {

        List<ListItemConfig> itemList = new ArrayList<>();
        final ArrayList<SongInfo> mediaList = (ArrayList<SongInfo>) getMediaList();

        for (SongInfo songInfo : mediaList) {
            if (songInfo != null) {
                ListItemConfig genreListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                genreListItem.setTitle(songInfo.getGenreName());
                genreListItem.setItemId(songInfo.getGenreName());
                // add new list item configured with above data
                itemList.add(genreListItem);
            }
        }
        return itemList;
    }

    protected MediaCategory getCategory() {
        return MediaCategory.GENRES;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume reloads only a visible, stale tab that has an adapter.
        if (menuVisible && (isDataStale() && hasAdapter())) {
            reloadListView();
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig clickedListItem) {
        // The same permission rule as loading decides whether a tap is handled.
        if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.permissionRationale))) {
            return;
        }

        final ArrayList<SongInfo> mediaList = getMediaList();
        // Positions outside the media list are ignored.
        if (position < 0 || position >= mediaList.size()) {
            new StringBuilder().append(" Invalid item position ").append(position);
            return;
        }

        // Songs are counted by genre id. A count below 1, including 0, ends with a toast and no
        // broadcast.
        final String genreId = mediaList.get(position).getGenreId();
        final int numberOfItems = settings.getNumberOfSongsOfGenre(genreId);
        new StringBuilder().append("numberOfItems - ").append(numberOfItems);
        if (numberOfItems < 1) {
            Toast.makeText(getActivity().getApplicationContext(), "There are no songs for this genre. Select a different genre.", Toast.LENGTH_LONG).show();
            return;
        }

        // The request carries the genre's name, its id and the GENRES category.
        Intent songOfAGenreIntent = new Intent();
        songOfAGenreIntent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_a_genre_fragment");
        songOfAGenreIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.name", mediaList.get(position).getGenreName());
        songOfAGenreIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.id", mediaList.get(position).getGenreId());
        songOfAGenreIntent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.GENRES);
        this.getLocalBroadcastManager().sendBroadcast(songOfAGenreIntent);
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.genres_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.genres_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaGenresFragment";
    }

    @Override
    protected boolean canSelectItem(ListItemConfig selectedItem, int position) {
        // True only while the active zone is playing or paused from local media and the current
        // song's genre name equals the row's item id. This tab's category must also match the
        // settings' current category. contentEquals is case-sensitive, so "Rock" against "rock"
        // gives false here, while the other tabs ignore case.
        MediaCategory activeZoneMediaCategory = settings.getCurrentCategory();
        ZoneId activeZoneId = deviceManager.getActiveZone();

        if (player.isPlaying(activeZoneId) || player.isPaused(activeZoneId)) {
            MediaSource mediaSource = player.getMediaSource(activeZoneId);
            if (mediaSource == MediaSource.LOCAL_MEDIA) {
                SongInfo currentlyPlayingSong = player.getCurrentSong(activeZoneId);
                if (currentlyPlayingSong != null) {
                    String currentlyPlayingGenre = currentlyPlayingSong.getGenreName();
                    String selectedGenre = selectedItem.getItemId();
                    if (currentlyPlayingGenre != null && selectedGenre != null && currentlyPlayingGenre.contentEquals(selectedGenre) && getCategory() == activeZoneMediaCategory) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isReceiverEnabled() {
        // The receiver is enabled only while the tab is visible.
        return menuVisible;
    }
}
