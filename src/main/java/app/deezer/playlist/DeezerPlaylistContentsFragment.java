/*
 * Shows the tracks of one playlist by filling in the hooks of TrackListFragment: load actions,
 * keys, header texts and images all come from fields that onCreate sets from the Playlist
 * argument. The loaded tracks sit in the DeezerContent view model. A local broadcast receiver
 * registered in createContentView either drops those tracks and reloads, or filters a deleted
 * track out in place. getResultCount keeps trackCount and the header in step with the loaded
 * total, and onDestroyView unregisters the receiver.
 */
package app.deezer.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.player.PlayerContentType;

import app.deezer.browse.TrackListFragment;
import app.deezer.browse.TrackParameter;
import app.deezer.data.DeezerContent;
import app.deezer.menu.AlbumListener;
import app.deezer.menu.LibraryItemType;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list for one playlist. Header, title and favorite state come from the Playlist extra read
 * in onCreate; the loaded track data lives in mData.
 */
public class DeezerPlaylistContentsFragment extends TrackListFragment implements AlbumListener {

    private String creatorName;
    private String title;
    private String thumbnailUrl;
    private String coverUrl;
    private boolean loved;
    private long playlistId;
    private long creatorId;
    private int trackCount;
    private BroadcastReceiver trackChangeReceiver;

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.playlist_contents_load_success";
    }

    @Override
    protected int getEmptyMessageRes() {
        return StringResourceIds.playlist_empty;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.playlist_contents_load_fail";
    }

    @Override
    protected String getDataKey() {
        return "DeezerPlaylistContentsFragment";
    }

    @Override
    protected String getContainerId() {
        // The playlist id as a string. The invalidation checks in the receiver and in
        // onAlbumsChanged use the same string form.
        return String.valueOf(playlistId);
    }

    @Override
    protected CharSequence getSubtitle() {
        return title;
    }

    @Override
    protected PlayerContentType getSource() {
        return PlayerContentType.PLAYLIST;
    }

    @Override
    protected String getContainerSubtitle() {
        return thumbnailUrl;
    }

    @Override
    protected String getContainerTitle() {
        return title;
    }

    @Override
    protected String getSourceTag() {
        return title;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.PLAYLIST;
    }

    @Override
    protected String getHeaderImageUrl() {
        // Prefers the big cover and falls back to the thumbnail when the playlist had no cover
        // URL, so the secondary image may then repeat the primary one.
        return coverUrl == null ? thumbnailUrl : coverUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return thumbnailUrl;
    }

    @Override
    protected String getHeaderTitle() {
        return title;
    }

    @Override
    protected String getHeaderDetail() {
        // The count goes in the detail line only when a creator name exists, because otherwise
        // getHeaderSubtitle already shows it; with a creator and 12 tracks, the subtitle names the
        // creator and the detail shows the 12.
        return StringUtils.isNotEmpty(creatorName) ? getResources().getQuantityString(ResourceIdsSetThree.track_count, trackCount, trackCount) : null;
    }

    @Override
    protected String getHeaderSubtitle() {
        // With an empty or null creator name, such as the empty string onCreate sets when the
        // playlist has no creator, the subtitle falls back to the pluralized track count.
        return StringUtils.isNotEmpty(creatorName) ? String.format(getString(StringResourceIds.created_by_format), creatorName) : getResources().getQuantityString(ResourceIdsSetThree.track_count, trackCount, trackCount);
    }

    @Override
    protected long getDefaultContextId() {
        return playlistId;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean isFavoriteActive() {
        // The loved flag from the argument marks the favorite as active even when the base reports
        // it inactive.
        return loved || super.isFavoriteActive();
    }

    @Override
    protected boolean isFavoriteAvailable() {
        // Favorite is offered only when the creator id equals deezerManager.getPosition();
        // creatorId is 0 when the playlist had no creator.
        return creatorId == deezerManager.getPosition();
    }

    @Override
    protected View createContentView(Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View topView = super.createContentView(inflater, container, savedInstanceState);
        IntentFilter actions = new IntentFilter();
        actions.addAction("com.solrovia.garrabex.deezer.update_playlist_tracks");
        actions.addAction("com.solrovia.garrabex.deezer.delete_playlist_track_success");
        trackChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.garrabex.deezer.update_playlist_tracks")) {
                    // The cached tracks are dropped and the list reloaded only when removeKeyed
                    // reports a removal for this playlist's id.
                    if (DeezerSingleton.getInstance().getManager().removeKeyed("PlaylistContentsFragment", String.valueOf(playlistId))) {
                        ((DeezerContent) viewModel).track = null;
                        reloadListView();
                    }
                }

                if (action.equals("com.solrovia.garrabex.deezer.delete_playlist_track_success")) {
                    if (((DeezerContent) viewModel).track != null) {
                        long removeId = intent.getLongExtra("com.solrovia.garrabex.deezer.extra.track_id", 0);
                        List<Track> newList = new ArrayList<>();
                        for (Track t : ((DeezerContent) viewModel).track.getTracks()) {
                            // Keeps each track whose id differs, so every copy of a repeated track
                            // goes; ids 5, 7, 5 with removeId 5 leave just 7 and a total of 1.
                            if (t.getId() != removeId) {
                                newList.add(t);
                            }
                        }
                        ((DeezerContent) viewModel).track.setTracks(newList);
                        ((DeezerContent) viewModel).track.setTotal(newList.size());
                        ArrayList items = new ArrayList<>(toItemList(((DeezerContent) viewModel).track));
                        setItems2(items);
                    }
                }
            }
        };
        // Registered each time the content view is built and unregistered in onDestroyView.
        getLocalBroadcastManager().registerReceiver(trackChangeReceiver, actions);
        return topView;
    }

    @Override
    protected int getResultCount(Intent intent) {
        int count = super.getResultCount(intent);
        // Expects the view model's track data to be set when a result arrives. If the loaded total
        // differs from the count taken from the argument, say 12 given and 10 loaded, trackCount
        // becomes 10 and the header is rebuilt; equal counts skip the rebuild.
        if (trackCount != ((DeezerContent) viewModel).track.getTotal()) {
            trackCount = ((DeezerContent) viewModel).track.getTotal();
            reinitializeHeader();
        }
        return count;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Saved so onCreate can restore the count from the last load instead of the count in the
        // Playlist argument.
        savedInstanceState.putInt("PlaylistTrackNumber", trackCount);
        super.saveResultSet(savedInstanceState, key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (null != extras) {
            // The instanceof test also rejects a missing extra, which leaves every field at its
            // default, such as playlistId 0 and a null title.
            if (extras.getSerializable("com.solrovia.garrabex.deezer.extra.playlist_object") instanceof Playlist) {
                Playlist playlist = (Playlist) extras.getSerializable("com.solrovia.garrabex.deezer.extra.playlist_object");
                playlistId = playlist.getPlaylistId();
                // A loved-tracks playlist shows a localized title instead of its own.
                if (playlist.isPlaylistLoved()) {
                    title = getString(StringResourceIds.loved_tracks_title);
                } else {
                    title = playlist.getPlaylistTitle();
                }
                creatorName = playlist.getPlaylistCreator() != null ? playlist.getPlaylistCreator().getCreatorName() : "";
                thumbnailUrl = playlist.getThumbnailUrl();
                coverUrl = playlist.getCoverBig();
                loved = playlist.isPlaylistLoved();
                creatorId = playlist.getPlaylistCreator() != null ? playlist.getPlaylistCreator().getCreatorId() : 0;
                // On first creation the count comes from the argument; after a restore it is the
                // saved value, or -1 if the key is absent.
                if (null == savedInstanceState) {
                    trackCount = playlist.getNoOfTracks();
                } else {
                    trackCount = savedInstanceState.getInt("PlaylistTrackNumber", -1);
                }
            }
        }
    }

    @Override
    public void onAlbumsChanged() {
        // Same invalidation as the update broadcast: the cached tracks are cleared and reloaded
        // only when removeKeyed removed an entry for this playlist.
        if (DeezerSingleton.getInstance().getManager().removeKeyed("PlaylistContentsFragment", String.valueOf(playlistId))) {
            ((DeezerContent) viewModel).track = null;
            reloadListView();
        }
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView, which creates a new receiver each time
        // the view is built.
        getLocalBroadcastManager().unregisterReceiver(trackChangeReceiver);
    }

    @Override
    protected Object createParameter() {
        // The base parameter must be a TrackParameter; setting the playlist id makes the load ask
        // for this playlist's tracks.
        TrackParameter parameter = (TrackParameter) super.createParameter();
        parameter.setParameter(playlistId);
        return parameter;
    }
}
