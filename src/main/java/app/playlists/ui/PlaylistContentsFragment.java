/*
 * Shows a playlist's tracks, with menu entries to edit the tracks, create a playlist or edit the
 * playlist. It stays in step with changes made elsewhere through local broadcasts. The id, name
 * and editorial flag come from the arguments. The name is also saved with instance state and
 * replaced on a rename broadcast, after which the action bar is redrawn. A receiver registered for
 * each view handles add, track-delete and playlist-delete broadcasts only when the shared
 * manager's consume for this playlist returns true; it then either drops one row locally or clears
 * and reloads. onRefresh reloads under the same condition.
 */
package app.playlists.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.TrackListFragment;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.favorites.PlaylistTaskLauncher;
import app.rhapsody.favorites.Refreshable;
import app.rhapsody.favorites.UrlDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistContentsFragment extends SearchMenuFragment implements Refreshable {
    private String playlistId;
    private String playlistName;
    private BroadcastReceiver receiver;
    private IntentFilter playlistIntentFilter;
    private PlaylistTaskLauncher playlistManager;
    private boolean editorialPlaylist;

    /**
     * Redraws the title from the decoded name, the home-up arrow and the background. Does nothing
     * when detached or when the activity is not an AppCompatActivity.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            if (shouldUseActionBar()) {
                final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(getSubtitle());
                    actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeUp());
                    actionBar.setBackgroundDrawable(getBackgroundDrawable());
                }
            }
        }
    }

    @Override
    protected ContentType getSourceType() {
        return ContentType.PLAYLIST;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == ViewIds.menu_edit_tracks) {
            // Asks by broadcast for the track edit page, passing the id and the raw, undecoded
            // name.
            final Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
            intent.setAction("com.solrovia.garrabex.rhapsody.playlist_contents_edit_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        }
        if (id == ViewIds.menu_create_playlist) {
            playlistManager.createPlaylist(getThemedContext(), playlistId, playlistName);
            return true;
        }
        if (id == ViewIds.menu_edit_playlist) {
            playlistManager.editPlaylist(getThemedContext(), playlistId, playlistName);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Editorial playlists are the only ones not editable. The same flag also hides the edit menu
     * in onCreateOptionsMenu.
     */
    protected boolean isEditable() {
        return !editorialPlaylist;
    }

    @Override
    protected int getMenuResId() {
        return MenuIds.playlist_contents;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playlistManager = RhapsodySingleton.getInstance().getLibraryHelper();
        // Registered with each view and unregistered in onDestroyView, so the page shown again
        // after the edit page still hears the changes.
        getLocalBroadcastManager().registerReceiver(receiver, playlistIntentFilter);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.rhapsody_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.playlists_tracks_fail";
    }

    @Override
    public void onRefresh() {
        // Clears the held results and reloads only when consume returns true for this playlist id.
        if(RhapsodySingleton.getInstance().getRhapsodyManager().consume("PlaylistContentsFragment", playlistId)){
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.playlists_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyPlaylistContentsFragment";
    }

    @Override
    public void restoreResultSet(Bundle savedInstanceState, String key) {
        // The name is saved with the state because a rename can differ from the argument. onCreate keeps
        // this restored name.
        playlistName = savedInstanceState.getString("com.solrovia.garrabex.rhapsody.extra.playlist_name");
        super.restoreResultSet(savedInstanceState, key);
    }

    @Override
    public void saveResultSet(Bundle savedInstanceState, String key) {
        // Stores the name next to the result set so that restoreResultSet can read it back.
        savedInstanceState.putString("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        super.saveResultSet(savedInstanceState, key);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            this.playlistId = args.getString("com.solrovia.garrabex.rhapsody.extra.playlist_id");
            // Keep a playlist name that was already set
            if (playlistName == null) {
                this.playlistName = args.getString("com.solrovia.garrabex.rhapsody.extra.playlist_name");
            }
            this.editorialPlaylist = args.getBoolean("com.solrovia.garrabex.rhapsody.extra.editorial_playlist");
        }

        // savedInstanceState is null only on first creation, so a restored fragment does not add
        // the key again.
        if (savedInstanceState == null) {
            RhapsodySingleton.getInstance().getRhapsodyManager().add("PlaylistContentsFragment", playlistId);
        }
        // Refresh the UI whenever the contents or the name of this playlist change.
        playlistIntentFilter = new IntentFilter();
        playlistIntentFilter.addAction("com.solrovia.garrabex.rhapsody.add_to_playlist_success");
        playlistIntentFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_track_success");
        playlistIntentFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_success");
        playlistIntentFilter.addAction("com.solrovia.garrabex.rhapsody.rename_playlist_success");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Each of these three actions also requires a successful consume. A rename is
                // handled in the last branch without one.
                if ((action.equals("com.solrovia.garrabex.rhapsody.add_to_playlist_success") ||
                        action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_track_success") ||
                        action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_success"))
                        && RhapsodySingleton.getInstance().getRhapsodyManager().consume("PlaylistContentsFragment", playlistId)) {

                    if (action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_track_success")) {
                        // When the set is missing, has no track array or holds more than one
                        // track, the row is removed locally. When exactly one track is held, a
                        // request to pop this page is broadcast instead.
                        if (getResultSet() == null || getResultSet().getTracks() == null || getResultSet().getTracks().length != 1) {
                            if (getResultSet() != null) {
                                // A missing position extra gives -1, which matches no index, so
                                // every track is kept. For example, 3 tracks with index 1 leaves
                                // the tracks at 0 and 2.
                                int index = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", -1);
                                RhapsodyTrack[] playlistSongs = Arrays.copyOf(getResultSet().getTracks(), getResultSet().getTracks().length);
                                List<RhapsodyTrack> newTrackList = new ArrayList<>();
                                for (int i = 0; i < playlistSongs.length; i++) {
                                    if (index != i) {
                                        newTrackList.add(playlistSongs[i]);
                                    }
                                }
                                getResultSet().setTracks(newTrackList.toArray(new TrackData[newTrackList.size()]));
                                ArrayList listItemConfigs = new ArrayList<>(toItemList(getResultSet()));
                                setItems2(listItemConfigs);
                            }
                        } else {
                            Intent popPlaylistEditFragmentIntent = new Intent();
                            popPlaylistEditFragmentIntent.setAction("com.solrovia.garrabex.rhapsody.pop_playlist_contents_fragment");
                            getLocalBroadcastManager().sendBroadcast(popPlaylistEditFragmentIntent);
                        }
                    } else {
                        // Adding tracks or deleting the playlist clears the held set and reloads
                        // everything.
                        setResultSet(null);
                        reloadListView();
                    }
                } else if (action.equals("com.solrovia.garrabex.rhapsody.rename_playlist_success") && intent.hasExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name")) {
                    // The name is only replaced when the broadcast carries one. Without it, the
                    // rename is ignored.
                    playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                    updateActionBar();
                }
            }
        };
    }

    @Override
    protected String getFilterAction() {
        // Returns the playlist id.
        return playlistId;
    }

    @Override
    protected String getContentsAction() {
        return RhapsodyImageUrls.getImageUrl(playlistId, RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected String getContextMenuResId() {
        // Returns the raw, undecoded name, unlike getContextName and getSubtitle.
        return playlistName;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        // The edit entries are inflated only for non-editorial playlists.
        if (!editorialPlaylist) {
            inflater.inflate(MenuIds.playlist_contents_edit, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected TrackListFragment.ListType getCachedAlbums() {
        return TrackListFragment.ListType.TYPE_PLAYLIST;
    }

    @Override
    protected String getContextId() {
        return playlistId;
    }

    @Override
    protected String getContextName() {
        return UrlDecoder.decode(playlistName);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so each view registers the receiver once.
        getLocalBroadcastManager().unregisterReceiver(receiver);

        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        // Decoded for display. updateActionBar also uses this for the title.
        return UrlDecoder.decode(playlistName);
    }

    @Override
    protected String getTrackSource() {
        return playlistId;
    }
}
