/*
 * Shows the user's favorite tracks sorted by name, marked as favorites player content. It empties
 * and reloads them when they may have changed, which can happen in two ways. onPlaylistChanged
 * reloads when the session held an entry keyed "MyMusicTracksFragment". onFavoriteRemoved sends a
 * local broadcast that a receiver catches; the receiver is registered in createContentView and
 * unregistered in onDestroyView. The container name is a title read from resources in onAttach,
 * and getContainerName returns it.
 */
package tidal.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.SortDirectionEnum;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;
import menu.MenuListener;

public class MyMusicTracksFragment extends AbsTracksFragment implements PlaylistChangeListener, MenuListener {

    /**
     * Null until onAttach runs, so getContainerName returns null before then.
     */
    private String title;
    private BroadcastReceiver trackRemovedReceiver;

    @Override
    protected String getContainerName() {
        return title;
    }

    @Override
    protected int getPlaceholderTextResId() {
        return StringResourceIds.noFavoriteTracks;
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.FAVORITE;
    }

    @Override
    public MenuListener getAlbumMenuContext() {
        return this;
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi tidalApi, int offset, int limit, Object extra) throws TidalException {
        // The extra argument is ignored; offset and limit page through favorites sorted ascending
        // by name.
        return tidalApi.getFavoriteTracks(SortOrder.ASC,
                TidalSortField.NAME, SortDirectionEnum.ALL,
                offset, limit);
    }

    @Override
    public void onPlayRequestFinished() { }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.my_music_tracks_fail";
    }

    @Override
    public void onPlaylistChanged() {
        // Reloads only when removeIfPresent reports true, which also clears the entry; nulling the
        // current result set first makes the reload fetch afresh.
        if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicTracksFragment", null)) {
            setCurrentResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.my_music_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalMyMusicTracksFragment";
    }

    private final String removedAction = "com.solrovia.garrabex.tidal.my_music_track_removed";

    @Override
    public void onFavoriteRemoved() {
        Intent removedTrackIntent = new Intent();
        removedTrackIntent.setAction(removedAction);
        // Broadcast rather than reloading in place, so the receiver registered for the current
        // view handles it.
        getLocalBroadcastManager().sendBroadcast(removedTrackIntent);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(removedAction);
        trackRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(removedAction)) {
                    setCurrentResultSet(null);
                    reloadListView();
                }
            }
        };
        // One receiver per created view; onDestroyView unregisters this same instance.
        getLocalBroadcastManager().registerReceiver(trackRemovedReceiver, filter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here because getString needs the fragment attached to a context.
        title = getString(StringResourceIds.favoriteTracks);
    }

    @Override
    public void onDestroyView() {
        getLocalBroadcastManager().unregisterReceiver(trackRemovedReceiver);
        super.onDestroyView();
    }
}
