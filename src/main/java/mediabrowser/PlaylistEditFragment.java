/*
 * Edits one playlist's songs: rows can be dragged to reorder them or removed after a confirmation
 * dialog. onAttach takes the playlist and category from the arguments, and loadMediaItems has
 * settings load the playlist's songs, which become the media list that every row build reads. The
 * drop listener is made in the constructor and attached to the DragSortListView in
 * createContentView, so the layout must supply that list type. The remove dialog's position and
 * showing state go into the saved bundle, and the dialog reopens when they are restored. isToggled
 * broadcasts a pop back to the music tabs once the list is empty.
 */
package mediabrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;

import app.dialog2.MediaBrowser;
import app.localmedia.MediaCategory;
import app.localmedia.Playlist;
import app.mediabrowser.AbsMediaLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.Toggleable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user reorder and remove the songs of a given playlist. Songs
 * are displayed in one column.
 */
public class PlaylistEditFragment extends AbsMediaLoaderFragment implements Toggleable {

    /**
     * Prefix for the diagnostic strings built in this class.
     */
    private final String logPrefix = "PlaylistEditFragment - ";

    private Playlist playlist;

    private MediaCategory category;

    /**
     * Position the remove dialog applies to; it is saved with the instance state so a restored
     * dialog targets the same song.
     */
    private int trackPosition;

    private AlertDialog removeDialog;

    /**
     * Bundle keys for the pending remove position and for whether the dialog was showing.
     */
    private final String trackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";

    private final String dialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";

    private DragSortListView.DropListener dropListener;

    public PlaylistEditFragment() {
        // Built in the constructor so it exists before createContentView hands it to the list.
        dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int origPosition, int destPosition) {

                // Each drop checks the local media permission again; without it the order is left
                // as it was.
                if (!getPermissionHelper().checkPermissions(StringResourceIds.stringLocalMediaPermission)) {
                    return;
                }

                ArrayList<SongInfo> resultSet = getMediaList();

                // Both drop positions index the media list directly, so each must lie inside it.
                String songName = resultSet.get(origPosition).getSongName();
                new StringBuilder().append(logPrefix).append("drop - ").append(songName).append(" - from: ").append(origPosition).append(" - play_order: ").append(resultSet.get(origPosition).getPlayOrder()).append(", to: ").append(destPosition).append(" - play_order: ").append(resultSet.get(destPosition).getPlayOrder());
                // The move goes through settings with the original and destination indices.
                // reloadPlaylist runs whatever the result, so the rows always show the playlist's
                // current song order.
                boolean result = settings.moveSongInPlaylist(playlist, origPosition, destPosition);
                new StringBuilder().append("Did reorder succeed? ").append(result);
                reloadPlaylist();
            }
        };
    }

    /**
     * Rows show the song name with the album name as key; the row type carries the delete and drag
     * controls, and no payload is set.
     */
    private List buildPlaylistItems() {
        List<ListItemConfig> list = new ArrayList<>();
        ArrayList<SongInfo> songs = (ArrayList<SongInfo>)getMediaList();
        for (SongInfo song : songs) {
            if (song != null) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_DELETE_DRAG);
                config.setTitle(song.getSongName());
                config.setKey(song.getAlbumName());
                list.add(config);
            }
        }
        return list;
    }

    private void reloadPlaylist() {
        // Reads the songs straight from the playlist object without asking settings to load them
        // again. A null list keeps the old media list, but the rows are still rebuilt from it.
        final ArrayList<SongInfo> resultSet = playlist.getSongs();

        // Replace our current result set...
        if (resultSet != null) {
            setMediaList(resultSet);
            new StringBuilder().append("reloadResultSet Size [").append(resultSet.size()).append("]");
        }
        List<ListItemConfig> list = buildPlaylistItems();
        setItems2(list);
    }

    /**
     * The position indexes the media list. After settings removes the song, reloadListView reloads
     * from scratch, which goes back through loadMediaItems.
     */
    private void removeFromPlaylist2(int position) {
        if (!getPermissionHelper().checkPermissions(StringResourceIds.stringLocalMediaPermission)) {
            return;
        }

        SongInfo song = (SongInfo)getMediaList().get(position);
        new StringBuilder().append(logPrefix).append("removeFromPlaylist( ").append(position).append(" ): ").append(song.getSongName());
        settings.removeFromPlaylist(playlist, song);
        reloadListView();
    }

    private void showRemoveDialog(final int position) {
        // Stored before the dialog is built so saveResultSet can record which song the dialog
        // targets.
        trackPosition = position;
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        alertDialogBuilder.setCancelable(true);

        // Swallow the first press of the search button
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys other than search pass through unhandled.
                if (keyCode != KeyEvent.KEYCODE_SEARCH) return false;

                boolean result = true;
                // Only the first press, repeat count 0, is consumed; held-key repeats with a count
                // of 1 or more are passed on.
                switch (event.getRepeatCount()) {
                    case 0:
                        return result;
                    default: {
                        result = false;
                    }
                }
                return result;
            }
        });

        alertDialogBuilder.setTitle(getResources().getText(StringResourceIds.stringRemoveConfirm) + "?");

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the position captured when this dialog was built, not the trackPosition
                // field.
                removeFromPlaylist2(position);
            }
        });
        // Cancel just closes the dialog with no change.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        // Kept in a field so saveResultSet can record whether it is showing and onDestroy can dismiss it.
        removeDialog = alertDialogBuilder.create();
        removeDialog.show();
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflator) {
        View emptyView = inflator.inflate(ResourceIdsSetOne.layoutEmptyList, null, false);
        ((TextView) emptyView).setText(StringResourceIds.stringEmptyPlaylist);
        return emptyView;
    }

    @Override
    protected String getCategoryId() {
        return "com.solrovia.garrabex.mediabrowser.PlaylistEditFragment";
    }

    @Override
    protected ArrayList loadMediaItems() {
        if (isDataStale()) {
            // Stale data gets a fresh timestamp under this fragment's category id before the
            // reload.
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }

        // Load the songs for the defined playlist
        settings.loadPlaylistSongs(playlist);
        // The songs are read only after settings has loaded them into the playlist object.
        return playlist.getSongs();
    }

    @Override
    protected List toItemList(Object object) {
        // The object argument is ignored; rows always come from the media list.
        return buildPlaylistItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload needs an existing adapter, so the first resume leaves loading to the normal
        // path.
        if (isDataStale() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutPlaylistEdit;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public boolean onItemCheckChanging(ListItemConfig item, int position) {
        // Every check change on a row opens the remove dialog instead of toggling the row
        // directly.
        showRemoveDialog(position);
        return true;
    }

    @Override
    protected boolean onItemLongClick(ListItemConfig item, int position) {
        // Each row's remove icon is live; its tap asks onItemCheckChanging.
        return true;
    }

    /**
     * Plain taps do nothing; only dragging and the remove control change the playlist.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {

    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.playlist_edit_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.playlist_edit_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaPlaylistEditFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View root = super.createContentView(context, parent, savedInstanceState);
        // The cast requires the list in layoutPlaylistEdit to be a DragSortListView.
        DragSortListView listView = (DragSortListView)getListView();
        listView.setDropListener(dropListener);
        return root;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        // A missing key reads as position 0.
        trackPosition = savedInstanceState.getInt(trackPositionKey);
        boolean isDialogShowing = savedInstanceState.getBoolean(dialogShowingKey, false);

        ArrayList<SongInfo> resultSet = getMediaList();

        // The dialog reopens only if it was showing and the saved position still fits the list: a
        // saved position of 4 with 3 songs shows nothing.
        if (isDialogShowing && resultSet.size() > trackPosition) {
            showRemoveDialog(trackPosition);
        }
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            playlist = (Playlist)arguments.getSerializable("com.solrovia.garrabex.mediabrowser.extra.playlist");
            category = (MediaCategory)arguments.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
        }

        new StringBuilder().append(logPrefix).append("mPlaylist: ").append(playlist).append(", mCategory: ").append(category);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);

        // The keys are written only after a dialog has been built at least once; otherwise a
        // restore reads 0 and false.
        if (removeDialog != null) {
            outState.putInt(trackPositionKey, trackPosition);
            boolean isDialogShowing = removeDialog.isShowing();
            outState.putBoolean(dialogShowingKey, isDialogShowing);
        }
    }

    @Override
    protected boolean shouldShowLoadingIndicator() {
        return false;
    }

    @Override
    protected boolean shouldAddFooter() {
        return false;
    }

    @Override
    public boolean isToggled() {
        // An empty or missing song list returns false and sends a broadcast that pops back to the
        // tag "MusicTabsFragment".
        boolean result = true;
        ArrayList<SongInfo> songList = getMediaList();

        // If the edited playlist is empty, remove it from the display...
        if (songList == null || songList.size() == 0) {

            result = false;

            // Go back to the music tabs
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.mediabrowser.pop_to_specified_tag");
            intent.putExtra("com.solrovia.garrabex.mediabrowser.pop_tag_arg", "MusicTabsFragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and dropped when the fragment is destroyed, so it never stays
        // open past the fragment.
        if (removeDialog != null) {
            removeDialog.dismiss();
            removeDialog = null;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // Requires the playlist from the arguments; without them this call fails on null.
        return playlist.getName();
    }

}
