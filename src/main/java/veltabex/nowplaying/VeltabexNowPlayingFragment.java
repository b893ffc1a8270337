/*
 * Drives the Veltabex playback screen on top of BasePlaybackFragment. Shuffle, repeat, track and
 * quality state come from the VeltabexManager singleton, while position, duration, play state and
 * artwork come from playbackController for the zone that zoneUtils reports as selected. onAttach
 * must run first, since it fills the manager and helper fields the other methods use. The
 * currentTrack field is the shared state: view updates and badge lookups refresh it, and the
 * options menu handlers and the saved preset dialog read it. Other screens are reached by local
 * broadcasts, sent from menu items and the preset dialog, and received through a receiver that
 * hides the progress dialog.
 */
package veltabex.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.veltabex.actions.FavoriteActions;
import app.veltabex.actions.VeltabexFavoriteMenuHelper;
import app.pririlor.VeltabexSessionManager;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the controls and info for the currently playing Veltabex track.
 */
public class VeltabexNowPlayingFragment extends BasePlaybackFragment {

    /**
     * Set only when onCreateOptionsMenu inflates a menu, and null before that, which is why the
     * enable and disable loops check it first.
     */
    private Menu optionsMenu;
    /**
     * Created and registered in onFragmentCreated and unregistered in onFragmentStop; on the
     * hide-progress action it hides the progress dialog.
     */
    private BroadcastReceiver hideProgressReceiver;
    private final String packageName = "com.solrovia.garrabex";
    private FavoriteActions trackActions;
    private VeltabexFavoriteMenuHelper favoritesManager;
    /**
     * Last track read from the manager. getQualityBadgeRes, updateNowPlayingViews and
     * isHighResTrack write it, and the menu handlers and preset dialog read it; it stays null
     * until the manager reports a track.
     */
    private Track currentTrack;
    private VeltabexManager veltabexManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        veltabexManager = VeltabexManager.getInstance();
        favoritesManager = VeltabexSessionManager.getInstance().getArtistsManager(context);
        trackActions = VeltabexSessionManager.getInstance().getPlaylistsManager(context);
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getSelectedZone();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return veltabexManager.getRepeatMode();
    }

    @Override
    protected void onFragmentCreated(Bundle arguments) {
        setControlEnabled(getControlView(ControlButton.SEEK_BAR), true, true);

        // Create broadcast receivers to receive events.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.veltabex.now_playing_hide_progress");

        hideProgressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.veltabex.now_playing_hide_progress")) {
                    hideProgressDialog(null);
                }
            }
        };

        // Add the receivers.
        getBroadcastManager().registerReceiver(hideProgressReceiver, intentFilter);
    }

    @Override
    protected boolean canHandleControl(ControlButton control) {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return StringIds.veltabex_layout;
    }

    @Override
    protected int getContentLayoutId() {
        return StringIds.veltabex_content_layout;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onControlsCreated(View v) {
        veltabexManager.stopPlayback();
        super.onControlsCreated(v);
    }

    @Override
    protected ArrayList getControlButtons() {
        // The base class receives exactly these five buttons in this order, returned as a raw
        // ArrayList to match the overridden signature.
        ArrayList<BasePlaybackFragment.ControlButton> controlButtons = new ArrayList<BasePlaybackFragment.ControlButton>();
        controlButtons.add(BasePlaybackFragment.ControlButton.SHUFFLE);
        controlButtons.add(BasePlaybackFragment.ControlButton.PREVIOUS_TRACK);
        controlButtons.add(BasePlaybackFragment.ControlButton.PLAY_PAUSE);
        controlButtons.add(BasePlaybackFragment.ControlButton.NEXT_TRACK);
        controlButtons.add(BasePlaybackFragment.ControlButton.REPEAT);
        return controlButtons;
    }

    @Override
    protected CharSequence getSubtitle() {
        return super.getSubtitle();
    }

    @Override
    protected int getTitleResId() {
        return AppResIds.veltabex_title;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.VELTABEX_TRACK;
    }

    @Override
    protected int getEmptyTextResId() {
        return ResourceIdsSetSeven.veltabex_error;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return veltabexManager.isShuffle();
    }

    @Override
    protected void onShuffleClicked(View shuffleButton) {
        // The manager's flag is flipped before super runs, so isShuffleEnabled already reports the
        // new state during the base handling.
        veltabexManager.setShuffle(!veltabexManager.isShuffle());
        super.onShuffleClicked(shuffleButton);
    }

    @Override
    protected boolean onStartSeek(SeekBar seekbar) {
        veltabexManager.setMaxBitrate(playbackController.getPosition(getZone()));
        return super.onStartSeek(seekbar);
    }

    @Override
    protected boolean allowsPlaybackControls() {
        return true;
    }


    @Override
    protected boolean canSkipNext() {
        return false;
    }

    @Override
    protected void disableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setEnabled(true);
            }
        }
    }

    @Override
    protected boolean onStopSeek(SeekBar seekbar) {
        super.onStopSeek(seekbar);
        // Treats the seek bar progress as a percentage of the zone's track duration and truncates
        // toward zero, e.g. progress 50 with duration 240000 gives 0.01 * 50 * 240000 = 120000.
        int updatePosition = (int) (.01 * seekbar.getProgress()
                * playbackController.getDuration(getZone()));
        // The computed value goes to setCurrentTrackIndex, and false is returned whatever
        // super.onStopSeek reported.
        veltabexManager.setCurrentTrackIndex(updatePosition);
        return false;
    }

    @Override
    protected void onFragmentStop() {
        // Undoes the registration made in onFragmentCreated.
        getBroadcastManager().unregisterReceiver(hideProgressReceiver);
    }

    @Override
    protected boolean hasQueue() {
        // Reports a queue whenever the manager's auth token string differs from the NO_CONTENT
        // value.
        return !veltabexManager.getAuthToken().equals(PlayerContentType.NO_CONTENT.getValue());
    }

    @Override
    protected int getQualityBadgeRes() {
        // Re-reads the current track from the singleton on every call, refreshing the shared
        // cache.
        currentTrack = VeltabexManager.getInstance().getCurrentTrack();
        if (currentTrack != null && currentTrack.getStreamingSoundQuality() != null) {
            switch (currentTrack.getStreamingSoundQuality()) {
                // Both high-res qualities share one badge; any other quality, a null quality or no
                // track at all yields -1.
                case HIGH_RES_192:
                case HIGH_RES_96:
                    return AppResIds.hi_res_badge;
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleTextView,
                                   TextView contentTextView, TextView subtitleTextView,
                                   boolean isShuffleOn) {
        // When the manager has no current track nothing is updated, so the views keep their
        // previous text and art.
        currentTrack = veltabexManager.getCurrentTrack();
        if (currentTrack != null) {
            titleTextView.setText(currentTrack.getTitle());

            // Without a separate subtitle view, artist and album share one line: artist only,
            // album only, or "Artist - Album" when both are set, and an empty string when neither
            // is.
            if (subtitleTextView == null) {
                String text = "";
                if (StringUtils.isNotEmpty(currentTrack.getArtistName())) {
                    text = currentTrack.getArtistName();
                }
                if (StringUtils.isNotEmpty(currentTrack.getAlbumName())) {
                    if (StringUtils.isNotEmpty(text)) {
                        text += " - ";
                    }
                    text += currentTrack.getAlbumName();
                }
                contentTextView.setText(text);
                // Selection is what lets a TextView with marquee ellipsizing scroll text that is
                // too long for one line.
                contentTextView.setSelected(true);
            } else {
                contentTextView.setText(currentTrack.getArtistName());
                subtitleTextView.setText(currentTrack.getAlbumName());
            }
            // Try to get album art for current track, if there is no album art for the track, just display the default Album Artwork
            Bitmap albumArt = playbackController.getArtwork(false, zoneUtils.getSelectedZone());
            if (albumArt != null) {
                setAlbumArt(albumArt);
            } else {
                // Falls back to the default art resource; if that decode also returns null, the
                // previously shown art is left in place.
                Bitmap logo = BitmapFactory.decodeResource(requireContext().getResources(), getDefaultArtResId());
                if (logo != null) {
                    setAlbumArt(logo);
                }
            }
        }
    }

    @Override
    protected boolean isHighResTrack() {
        // Unlike getQualityBadgeRes, this refreshes the cache only when it is empty, so the answer
        // follows whichever track was last read.
        if (currentTrack == null) {
            currentTrack = VeltabexManager.getInstance().getCurrentTrack();
        }
        return currentTrack != null
                && (currentTrack.getStreamingSoundQuality() == StreamingQualityEnum.HIGH_RES_96 || currentTrack
                .getStreamingSoundQuality() == StreamingQualityEnum.HIGH_RES_192);
    }

    protected int getMenuResource() {
        return ResourceIdsSetTwo.veltabex_now_playing_menu;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("AbsVeltabexNowPlayingFragment -  onCreateOptionsMenu [").append(this).append("]");
        super.onCreateOptionsMenu(menu, inflater);
        int menuResource = getMenuResource();
        // A negative resource means no menu; optionsMenu then stays unset and the enable and
        // disable loops do nothing.
        if (menuResource >= 0) {
            inflater.inflate(menuResource, menu);
            optionsMenu = menu;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu actions run only while the zone is playing or paused. Otherwise a toast is shown if
        // the fragment still has an activity, and the item is consumed by returning true.
        if (playbackController.isPlaying(getZone()) || playbackController.isPaused(getZone())) {
            int itemId = menuItem.getItemId();
            if (itemId == ViewIds.action_now_playing_queue) {
                Intent showNowPlayingQueueIntent = new Intent();
                showNowPlayingQueueIntent.setAction("com.solrovia.garrabex.veltabex.now_playing_queue_fragment");
                getBroadcastManager().sendBroadcast(showNowPlayingQueueIntent);
                return true;
            } else if (itemId == ViewIds.action_favorite) {
                // These branches use currentTrack as last cached rather than a fresh read from the
                // manager, so it must be non-null by the time playback is active.
                trackActions.toggleFavorite(String.valueOf(currentTrack.getTrackId()), currentTrack.getTitle(), String.valueOf(menuItem.getTitle()));

                return true;
            } else if (itemId == ViewIds.action_add_to_playlist) {
                trackActions.showAddToPlaylistDialog(String.valueOf(currentTrack.getTrackId()), currentTrack.getTitle(), getBroadcastManager());

                return true;
            } else if (itemId == ViewIds.action_go_to_album) {
                trackActions.openAlbum(currentTrack, getBroadcastManager());

                return true;
            } else if (itemId == ViewIds.action_go_to_artist) {
                trackActions.openArtist(currentTrack.getArtist(), getBroadcastManager());
                return true;
            }
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        StringResourceIds.no_active_playback, Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        }
        // Reached only while playback is active, for item ids not matched above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu can be prepared before the player has a track.
        if (currentTrack != null) {
            favoritesManager.cancelFavoriteUpdate(String.valueOf(currentTrack.getID()), VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS.toString());
        }
    }

    @Override
    public void updateFavoriteMenuItem(Menu menu) {
        MenuItem menuItem = menu.findItem(ViewIds.action_favorite);
        if (menuItem != null) {
            if (currentTrack != null) {
                // The item is disabled and given the default favorite title before the favorites
                // helper receives it with the track id; with no track the item is hidden instead.
                menuItem.setEnabled(false);
                menuItem.setTitle(getString(StringResourceIds.favorite_menu_title));
                favoritesManager.toggleFavorite(String.valueOf(currentTrack.getID()), menuItem, VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS);
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    protected void showSavedPresetDialog() {
        // Asks whichever receiver handles this action to show the preset dialog, passing the
        // source, container art URL, service icon, container name and group summary; currentTrack
        // must be set, since it is dereferenced here.
        Intent showSaveDialogIntent = new Intent();
        showSaveDialogIntent.setAction("com.solrovia.garrabex.veltabex.show_saved_preset_dialog");
        showSaveDialogIntent.putExtra("audio_content_source_enum", getMediaSource());
        showSaveDialogIntent.putExtra("album_art_url_string", currentTrack.getContainerImageUrl());
        showSaveDialogIntent.putExtra("service_icon_drawable_res", AppResIds.veltabex_service_icon);
        showSaveDialogIntent.putExtra("title_text_string", currentTrack.getContainerName());
        List<DeviceGroup> disconnectableGroups = zoneUtils
                .getDeviceGroups(getZone(),
                        SortOrder.CONNECTED_TO_ZONE);
        // The sub text names the first group connected to the zone and counts the rest: groups
        // Kitchen, Den and Patio give "Kitchen (+2)", one group gives just its name, and a null or
        // empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (disconnectableGroups != null
                && disconnectableGroups.size() > 0) {
            builder.append(disconnectableGroups.get(0)
                    .getSelectedName());
            if (disconnectableGroups.size() > 1) {
                builder.append(" (+")
                        .append(disconnectableGroups.size() - 1)
                        .append(")");
            }
        }

        showSaveDialogIntent.putExtra("sub_text_string", builder.toString());
        getBroadcastManager().sendBroadcast(showSaveDialogIntent);
    }
}
