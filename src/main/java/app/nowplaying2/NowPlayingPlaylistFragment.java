/*
 * Shows the now-playing screen for a playlist stream, reading title, image and the current item
 * from the shared JalsaLinManager and passing its shuffle and repeat state to the base fragment's
 * controls. onFragmentCreated sets the manager and playlist controller and registers a receiver
 * that refreshes the action bar and views after a playlist rename; onDestroy unregisters it.
 * updateNowPlayingViews caches the stream's current item, which the add-to-playlist menu item then
 * sends to the playlist controller.
 */
package app.nowplaying2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.iheart.favorites.JalsaLinPlaylistManager;
import app.briraria.JalsaLinHelper;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.ItemContent;
import com.solrovia.garrabex.sdk.jalsalin.StreamItems;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment.ControlButton;

import java.util.ArrayList;

import util.StringUtils;

public class NowPlayingPlaylistFragment extends NowPlayingBaseFragment {
    private JalsaLinManager radioManager;
    private BroadcastReceiver renameReceiver;
    /**
     * Last item seen in updateNowPlayingViews; both the menu action and the views fall back to it.
     */
    private ItemContent currentItem;
    protected JalsaLinPlaylistManager playlistController;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends a one-element id array holding the cached item; before any item has been seen, the
        // call falls through to the base handler.
        if (item.getItemId() == ViewIds.add_to_playlist && currentItem != null) {
            int[] tracks = {currentItem.getId()};
            playlistController.addTracksToPlaylist(tracks, getBroadcastManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getAlbumArtUrl() {
        StreamingUrlInfo urlInfo = radioManager.getStreamingUrlInfo();

        if (urlInfo != null) {
            return urlInfo.getImageUrl();
        }

        // Without streaming info an empty string is returned, not null.
        return "";
    }

    @Override
    protected CharSequence getSubtitle() {
        return super.getSubtitle();
    }

    @Override
    protected boolean isButtonDisabled(ControlButton button) {
        // No control is disabled on this screen.
        return false;
    }
    @Override
    protected RepeatMode getRepeatMode(){
        return this.radioManager.getRepeatSetting();
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        super.onFragmentCreated(savedInstanceState);

        radioManager = JalsaLinManager.getInstance();
        // Needs an attached activity, since getActivity() supplies the application context.
        playlistController = JalsaLinHelper.getInstance().getResourceCache(getActivity().getApplicationContext());

        IntentFilter filter = new IntentFilter();
        // Registered on create and removed in onDestroy, so the receiver stays registered while
        // the fragment is stopped.
        filter.addAction("com.solrovia.garrabex.jalsalin.rename_playlist_success");
        renameReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.garrabex.jalsalin.rename_playlist_success")) {
                    FragmentActivity activity = getActivity();
                    // Title and subtitle are re-read and set only when the host is an
                    // AppCompatActivity with a support action bar; the now-playing views are
                    // refreshed in either case.
                    if (activity instanceof AppCompatActivity) {
                        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(getTitleText());
                            actionBar.setSubtitle(getSubtitle());
                        }
                    }
                    refreshNowPlaying();
                }
            }
        };
        getBroadcastManager().registerReceiver(renameReceiver, filter);
    }

    @Override
    protected boolean supportsFavorites() {
        return false;
    }

    @Override
    protected boolean isPlaylistScreen() {
        return true;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return radioManager.isShuffled();
    }

    @Override
    protected void onFragmentStop() {
        super.onFragmentStop();
    }

    @Override
    public void onDestroy() {
        getBroadcastManager().unregisterReceiver(renameReceiver);
        super.onDestroy();
    }

    @Override
    protected int getMenuResId() {
        // Only a registered user gets the playlist menu resource; otherwise -1 is returned.
        return JalsaLinManager.getInstance().isRegistered() ? ResourceIdsSetTwo.now_playing_playlist : -1;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.JALSALIN_PLAYLIST;
    }

    @Override
    protected String getTitleText() {
        // Empty string when there is no streaming info or no playlist name.
        return radioManager.getStreamingUrlInfo() != null && radioManager.getStreamingUrlInfo().getPlaylistName() != null ? radioManager.getStreamingUrlInfo().getPlaylistName() : "";
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected boolean hasContent() {
        // True when the stream has a current item: the base shows the track (updateNowPlayingViews,
        // which sets currentItem) only while this is true.
        if (radioManager.getStreamItems() != null) {
            StreamItems stationItems = radioManager.getStreamItems();
            if (stationItems != null && stationItems.getItemContent() != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList controlButtons = new ArrayList();
        controlButtons.add(ControlButton.SHUFFLE);
        controlButtons.add(ControlButton.PREVIOUS_TRACK);
        controlButtons.add(ControlButton.PLAY_PAUSE);
        controlButtons.add(ControlButton.NEXT_TRACK);
        controlButtons.add(ControlButton.REPEAT);

        return controlButtons;
    }

    @Override
    protected void onPreviousTrackClicked(View v) {
        // The manager's reset runs before the base class handles the click.
        radioManager.resetPlayback();
        super.onPreviousTrackClicked(v);
    }

    @Override
    protected void onShuffleClicked(View v) {
        // Flips the manager's shuffle flag first, so isShuffleEnabled already returns the new
        // value when the base handler runs.
        radioManager.setShuffle(!radioManager.isShuffled());
        super.onShuffleClicked(v);
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView title, TextView subtitle, TextView extra, boolean isAddedToQueue) {

        // currentItem is replaced only when the stream reports an item; a missing item leaves the
        // previous one in place.
        StreamItems stationItems = radioManager.getStreamItems();
        if (stationItems != null && stationItems.getItemContent() != null) {
            currentItem = stationItems.getItemContent();
        }

        // Views are filled only while getView() is non-null and an item is known.
        if ((getView() != null) && (currentItem != null)) {
            title.setText(currentItem.getTitle());
            // Without an extra view, artist and album share the subtitle: "A" and "B" give "A -
            // B", album alone gives "B", artist alone gives "A", and the subtitle is then marked
            // selected. With an extra view, artist and album go to separate views.
            if (extra == null) {
                String artistAndAlbum = "";
                if (StringUtils.isNotEmpty(currentItem.getArtistName())) {
                    artistAndAlbum = currentItem.getArtistName();
                }

                if (StringUtils.isNotEmpty(currentItem.getAlbumName())) {
                    if (StringUtils.isNotEmpty(artistAndAlbum)) {
                        artistAndAlbum += " - ";
                    }
                    artistAndAlbum += currentItem.getAlbumName();
                }

                subtitle.setText(artistAndAlbum);
                subtitle.setSelected(true);
            } else {
                subtitle.setText(currentItem.getArtistName());
                extra.setText(currentItem.getAlbumName());
            }

            // The controller's bitmap for the current zone comes first, then the decoded default
            // art; if both are null the album art is left unchanged.
            Bitmap bitmap = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (bitmap != null) {
                setAlbumArt(bitmap);
            } else {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if (bitmap != null) {
                    setAlbumArt(bitmap);
                }
            }
        }
    }
}
