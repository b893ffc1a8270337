/*
 * Shows the tracks of one playlist under a header built from the playlist's art, owner name and
 * total length, with menu actions that depend on whether the session user owns it. onCreate takes
 * the playlist from saved state or the arguments and fills in the id, name, art URL, owner line
 * and duration text. Each load replaces the playlist with the server copy in provideTracks, and
 * getResultCount rebuilds the header on the first page and then drops the copy's tracks. A local
 * broadcast receiver, registered with the content view and removed in onDestroyView, follows
 * renames, deletions and track edits of this same playlist, while menu actions are handed to
 * playlistActions.
 */
package app.veltabex.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;
import app.ui.ListItemConfig;
import org.apache.commons.lang3.StringUtils;
import veltabex.listeners.Refreshable;

public class PlaylistContentsFragment extends AbsTracksFragment implements Refreshable {

    private String playlistId;
    private String playlistName;
    private String albumArtUrl;
    private String durationText;
    private String ownerText;
    /**
     * Stays false unless the session id is non-empty and equals the playlist owner's id; it
     * decides which menu items show.
     */
    private boolean isOwner;
    /**
     * Holds the playlist metadata used by the header and menu actions; after each result its track
     * set is emptied.
     */
    private Playlist playlist;
    private BroadcastReceiver playlistReceiver;

    @Override
    protected ItemType getItemType() {
        return AbsTracksFragment.ItemType.TYPE_PLAYLIST;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.playlistHeaderLayout;
    }

    @Override
    protected String getHeaderImageUrl() {
        return albumArtUrl;
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.playlistTrackMenu;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return albumArtUrl;
    }

    @Override
    protected String getContainerType() {
        return albumArtUrl;
    }

    @Override
    protected String getContainerName() {
        return playlistName;
    }

    @Override
    protected String getContainerId() {
        return playlistId;
    }

    @Override
    protected String getHeaderSubtitle() {
        return ownerText;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Owners get rename, delete and edit, and everyone else gets only the subscription item.
        // Items absent from the inflated menu are skipped.
        MenuItem rateItem = menu.findItem(ViewIds.menuRate);
        MenuItem updateName = menu.findItem(ViewIds.menuRename);
        MenuItem deleteMenuItem = menu.findItem(ViewIds.menuDelete);
        MenuItem editPlaylistMenu = menu.findItem(ViewIds.menuEditPlaylist);

        if (rateItem != null) {
            rateItem.setVisible(!isOwner);
        }

        if (updateName != null) {
            updateName.setVisible(isOwner);
        }

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(isOwner);
        }

        if (editPlaylistMenu != null) {
            editPlaylistMenu.setVisible(isOwner);
        }

        // A visible subscription item starts out disabled with a loading title, and is handed to
        // playlistActions with the playlist id.
        if (rateItem != null && rateItem.isVisible()) {
            rateItem.setEnabled(false);
            rateItem.setTitle(getString(StringResourceIds.loading));
            playlistActions.checkSubscriptionMenuItem(String.valueOf(playlistId), rateItem);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onMenuShowing(PopupMenu popup, ListItemConfig selectedItem, int which) {
        // Only when the feature flag is set, and only for an owner, does the track popup's delete
        // item get the remove-from-playlist title.
        if (ApplicationSingleton.getInstance().isDisabledFeature()) {
            MenuItem deleteMenu = popup.getMenu().findItem(ViewIds.menuDeleteTrack);
            if (deleteMenu != null && isOwner) {
                deleteMenu.setTitle(getString(StringResourceIds.removeFromPlaylist));
            }
        }
        super.onMenuShowing(popup, selectedItem, which);
    }

    @Override
    protected int getMenuId() {
        // Returns -1 while no data set is loaded; the playlist menu id is returned only once
        // tracks have arrived.
        return getDataSet() != null ? ResourceIdsSetTwo.playlistContentsMenu : -1;
    }

    @Override
    protected String getDataKey() {
        return "PlaylistContentsFragment";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.playlists.playlist_contents_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.playlists.playlist_contents_success";
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored until data is loaded, yet the event is always reported as
        // handled.
        if (getDataSet() != null) {
            handleMenuItem(item);
        }
        return true;
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu popup, MenuItem item, ListItemConfig selectedItem, int which) {
        return super.onMenuItemSelected(popup, item, selectedItem, which);
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        // The base class gets the item first. The ids below are then matched one by one, and an id
        // that is not listed does nothing here.
        super.handleMenuItem(item);
        int id = item.getItemId();
        if (id == ViewIds.menuAddToQueue) {
            playlistActions.addPlaylistTracks(playlistId, playlistName, albumArtUrl, PlaybackDirection.LAST);
        } else if (id == ViewIds.menuPlayNext) {
            playlistActions.addPlaylistTracks(playlistId, playlistName, albumArtUrl, PlaybackDirection.NEXT);
        } else if (id == ViewIds.menuRate) {
            playlistActions.toggleSubscription(playlistId, playlistName, String.valueOf(item.getTitle()));
        } else if (id == ViewIds.menuRename) {
            playlistActions.openPlaylistEditor(playlistId, playlistName);
        } else if (id == ViewIds.menuDelete) {
            // Delete is given the whole playlist object and the broadcast manager, while the edit
            // action gets only the id.
            playlistActions.openPlaylist(playlist, getLocalBroadcastManager());
        } else if (id == ViewIds.menuEditPlaylist) {
            playlistActions.openPlaylistById(playlistId, getLocalBroadcastManager());
        }
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return playlistName;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    @Override
    public void restoreResultSet(Bundle savedInstanceState, String dataSetKey) {
        // Name and playlist are read before the base class restores its data set.
        playlistName = savedInstanceState.getString("com.solrovia.garrabex.veltabex.extra.playlist_name");
        playlist = (Playlist) savedInstanceState.getSerializable("com.solrovia.garrabex.veltabex.extra.playlist");
        super.restoreResultSet(savedInstanceState, dataSetKey);
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataSetKey) {
        outState.putString("com.solrovia.garrabex.veltabex.extra.playlist_name", playlistName);
        outState.putSerializable("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        super.saveResultSet(outState, dataSetKey);
    }

    @Override
    public void refresh() {
        // Reloads only when removing this screen's key from the session history returns true,
        // meaning something marked it stale; otherwise the loaded list stays.
        if (VeltabexSessionManager.getInstance().getHistory().remove("PlaylistContentsFragment")) {
            setDataSet(null);
            reloadListView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // With saved state, the playlist comes from it and the name from restoreResultSet; on
        // first creation both come from the arguments.
        if (savedInstanceState != null) {
            playlist = (Playlist) savedInstanceState.getSerializable("com.solrovia.garrabex.veltabex.extra.playlist");
        } else if (getArguments() != null) {
            playlist = (Playlist) getArguments().getSerializable("com.solrovia.garrabex.veltabex.extra.playlist");
            if (playlist != null) {
                playlistName = playlist.getName();
            }
        }

        // The derived fields are filled only when a playlist is present; without one, playlistId
        // stays null.
        if (playlist != null) {
            // isOwner is set only when StringUtils.isNotEmpty accepts the session ID; otherwise it keeps its false
            // default.
            if (StringUtils.isNotEmpty(veltabexSession.getSessionId())) {
                isOwner = (playlist.getOwner() != null)
                        && playlist.getOwner().getID().equals(veltabexSession.getSessionId());
            }

            playlistId = String.valueOf(playlist.getID());
            albumArtUrl = playlist.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);
            ownerText = (playlist.getOwner() != null) ? playlist.getOwner().getName() : "";
            // The owner text is empty unless StringUtils.isNotEmpty accepts the owner's name.
            ownerText = (StringUtils.isNotEmpty(ownerText))
                    ? getString(StringResourceIds.ownedBy, ownerText)
                    : "";
            updateDurationText();
        }
    }

    @Override
    protected String getHeaderDetail() {
        return durationText;
    }

    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexManager, int offset, int limit, Object extras) throws VeltabexException {
        // Each load replaces the cached playlist with the server copy, so header fields built from
        // it later show the latest metadata.
        playlist = veltabexSession.getPlaylistWithExtras(playlistId, VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, offset, limit);

        // The returned set is what the base class shows; getResultCount later empties the copy
        // kept in the playlist here.
        return playlist.getTrackDataSet();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        // The receiver below handles these three actions and is registered each time a content
        // view is created.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.veltabex.rename_playlist_success");
        filter.addAction("com.solrovia.garrabex.veltabex.delete_playlist_success");
        filter.addAction("com.solrovia.garrabex.veltabex.update_playlist_tracks_success_intent_action");
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each branch first checks that the broadcast is about this playlist, comparing
                // the ids without regard to case.
                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.veltabex.rename_playlist_success":
                        Playlist updatedPlaylist = (Playlist) intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.playlist");
                        if (updatedPlaylist != null
                                && playlistId.equalsIgnoreCase(String.valueOf(updatedPlaylist.getID()))) {
                            playlistName = updatedPlaylist.getName();
                            updateActionBar();
                        }
                        break;
                    case "com.solrovia.garrabex.veltabex.delete_playlist_success":
                        if (playlistId
                                .equalsIgnoreCase(intent.getStringExtra("com.solrovia.garrabex.veltabex.extra.playlist_id"))) {
                            // The same intent, extras included, is sent again under the pop
                            // action, so the host removes this screen after a deletion.
                            intent.setAction("com.solrovia.garrabex.veltabex.pop_playlist_contents");
                            getLocalBroadcastManager().sendBroadcast(intent);
                        }
                        break;
                    case "com.solrovia.garrabex.veltabex.update_playlist_tracks_success_intent_action":
                        if (playlistId
                                .equalsIgnoreCase(intent.getStringExtra("com.solrovia.garrabex.veltabex.extra.playlist_id"))) {
                            // Reloads only if the history key was still present, the same test
                            // that refresh uses.
                            if (VeltabexSessionManager.getInstance().getHistory().remove("PlaylistContentsFragment")) {
                                setDataSet(null);
                                reloadListView();
                            }
                        }
                        break;
                }
            }
        };
        // Registered for each created content view and unregistered in onDestroyView.
        getLocalBroadcastManager().registerReceiver(playlistReceiver, filter);
        return view;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The base class computes the count from the result intent; this override only adds the
        // header rebuild and the track trimming.
        int trackCount = super.getResultCount(intent);

        // only update the layout first time around, when the view starts and the offset is 0
        if (getActivity() != null && getDataSet().getOffset() == 0) {
            getActivity().getSupportFragmentManager();
            // On the first page, the duration text and header are rebuilt from the playlist that
            // provideTracks has just fetched.
            updateDurationText();
            reinitializeHeader();
        }
        // We dont need track hence clearing it.
        playlist.setTrackDataSet(new TrackDataSet());

        return trackCount;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView, so each content view has one live
        // receiver.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
    }

    /**
     * Splits the duration into whole hours and the minutes left over. Example: 5430 gives hours =
     * 1 and minutes = (5430 % 3600) / 60 = 30, and the remaining 30 is dropped.
     */
    private void updateDurationText() {
        int hours = playlist.getDuration() / 3600;
        int minutes = (playlist.getDuration() % 3600) / 60;

        // The track count is passed twice: once to pick the plural form and once as the format
        // argument, followed by the hours and minutes text.
        durationText = getResources().getQuantityString(ResourceIdsSetThree.tracksCount,
                playlist.getTracksCount(), playlist.getTracksCount())
                + " " + getString(StringResourceIds.durationHoursMinutes, hours, minutes);
    }

    /**
     * Reapplies the title, home-up state and stacked background; the rename broadcast calls it so
     * the new name shows at once.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity && shouldUseActionBar()) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getSubtitle());
                actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeUp());
                actionBar.setStackedBackgroundDrawable(getBackgroundDrawable());
            }
        }
    }
}
