/*
 * Drives the local-media now-playing screen: it picks song metadata and album art for the current
 * zone, sets up the control buttons and options menu, and runs the add-to-playlist dialog flow.
 * Metadata comes from playbackController's current song, or, when the zone is neither playing nor
 * paused, from the source metadata via getZoneKey; album art is loaded from a URI through
 * MediaStore, with setDefaultAlbumArt as the fallback on every failure path. The dialog and its
 * dialogType, invalidName and playlistName fields form one piece of state: each show method sets
 * them, onSaveState stores them, and onRestoreState reopens the same dialog through those same
 * methods. Queue, preset and play-error requests go out as local broadcasts. playerController and
 * trackInfo are only set in onViewCreated.
 */
package mediabrowser2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.dialog2.MediaBrowser;
import app.dialog2.PlaylistDialogs;
import app.localmedia.LocalMediaRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Now Playing Screen.
 */
public class NowPlayingFragment extends BasePlaybackFragment implements PlaylistDialogs.PlaylistCallback {

    /**
     * Null until onViewCreated; isPlaying, repeat, shuffle and the queue action all go through it.
     */
    private LocalMediaRepository playerController;
    /**
     * Set in onViewCreated; read by the preset menu check and showSavedPresetDialog.
     */
    private MediaBrowser trackInfo;           //Used for the preset name and preset art

    //The Current Meta Data
    private SongInfo currentMetadata;
    /**
     * Art URI for currentMetadata. It is replaced only when the metadata object changes, and it is
     * saved and restored along with it.
     */
    private String albumArtUri;
    /**
     * The one playlist dialog in use. Each show method overwrites it, and onSaveState stores
     * dialog state only while it is non-null.
     */
    private AlertDialog dialog;
    /**
     * Kept from onCreateOptionsMenu so that enableMenuItems and disableMenuItems can reach the
     * items later.
     */
    private Menu optionsMenu;

    //For dialog resume
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    /**
     * Bundle keys used by onSaveState and onRestoreState; the four dialog keys are always written
     * together.
     */
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";
    private final String currentMetadataKey = "com.solrovia.garrabex.mediabrowser.current_metadata";
    private final String currentAlbumArtUriKey = "com.solrovia.garrabex.mediabrowser.current_album_art_uri";

    /**
     * Records which dialog kind is open so that onRestoreState can rebuild the same one.
     */
    private PlaylistDialogs.DialogType dialogType;
    private boolean invalidName;
    /**
     * Text typed so far in the new-playlist dialog, kept up to date by onPlaylistNameChanged so a
     * restore can refill it.
     */
    private String playlistName;

    /**
     * Session callback taken from the repository when the fragment is constructed, and used for
     * diagnostic messages.
     */
    private GarraBexErrorCallback logger = LocalMediaRepository.getInstance().getSession();

    @Override
    protected int getLayoutResId() {
        return ResourceIdsSetSeven.nowPlaying;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.LOCAL_MEDIA;
    }

    @Override
    protected boolean shouldShowTrackInfo() {
        return true;
    }

    @Override
    protected boolean isPlaying() {
        // Reports the repository's hasCategory flag, the same flag that onShuffleClicked toggles.
        return playerController.hasCategory();
    }

    @Override
    protected int getDefaultArtResId() {
        return ResourceIds.defaultLocalMediaAlbumArt;
    }

    @Override
    protected boolean shouldShowSecondaryControls() {
        return true;
    }

    /**
     * Decodes the drawable from getDefaultArtResId and passes it to setAlbumArt. Nothing changes
     * if there is no context, the id is 0 or decoding returns null. Any exception is printed and
     * passed to the logger.
     */
    private void setDefaultAlbumArt(ImageView albumArt) {
        int nowPlayingArtDrawableId = 0;

        if (logger != null) {
            logger.onMessage("NowPlayingFragment - setDefaultAlbumArt - Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext());
        }

        try {
            Context context = this.getContext();
            nowPlayingArtDrawableId = getDefaultArtResId();

            if (logger != null) {
                logger.onMessage("NowPlayingFragment - setDefaultAlbumArt - Value of nowPlayingArtDrawableId " + nowPlayingArtDrawableId);
            }

            // getContext is null once the fragment is detached, and an id of 0 is not a valid
            // resource.
            if (context != null && nowPlayingArtDrawableId != 0) {
                Bitmap defaultArtBitMap = BitmapFactory.decodeResource(context.getResources(),
                        nowPlayingArtDrawableId);
                if (defaultArtBitMap != null) {
                    setAlbumArt(defaultArtBitMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.onException(e);
        }
    }

    @Override
    protected CharSequence getTitleText() {
        CharSequence headerText = super.getTitleText();

        return headerText;
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return playerController.getRepeatMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == ViewIds.actionNowPlayingQueue) {
            // With no listeners, a toast reports the queue as unavailable; otherwise a local
            // broadcast asks for the queue screen. Either way the item is consumed.
            if (playerController.getListeners().size() <= 0) {
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.nowPlayingQueueUnavailable, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.mediabrowser." + "now_playing_queue_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
            return true;
        } else if (id == ViewIds.actionAddToPlaylist) {
            // Uses the current song, falling back to the source metadata only when the zone is
            // neither playing nor paused. If both are null, the item is consumed without a dialog.
            SongInfo metaData = playbackController.getCurrentSong(getZone());
            if (metaData == null) {
                if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
                    metaData = playbackController.getZoneKey(getZone());
                }
            }

            if (metaData != null) {
                showAddToPlaylistDialog(getActivity(), metaData);
            }
            return true;
        } else if (id == ViewIds.actionPreset && trackInfo.getPresetName().equals("[empty_preset]")) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.emptyPresetMessage, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows generic Add to Playlist dialog
     *
     * @param context      The current Activity or Fragment context object
     * @param trackToCopy  The {@link SongInfo} object that you want to add to a playlist.
     */
    public void showAddToPlaylistDialog(Context context, final SongInfo trackToCopy) {
        // dialogType is set before showing so that onSaveState can record which dialog to rebuild.
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, trackToCopy, this);
        dialog.show();
    }

    @Override
    public void onCreateNewPlaylist(Context context, SongInfo sourceTrack, String currentPlaylistName) {
        new StringBuilder().append("onCreateNewPlaylistClicked - currentPlaylistName: ").append(currentPlaylistName);
        playlistName = currentPlaylistName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, sourceTrack, this, currentPlaylistName);
        dialog.show();
    }

    @Override
    public void onPlaylistNameChanged(String currentPlaylistName) {
        new StringBuilder().append("onCreateNewPlaylistTextChanged - ").append(currentPlaylistName);
        playlistName = currentPlaylistName;
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean invalidName, SongInfo metaData) {
        // The previous dialog is dismissed and cleared before the confirm dialog replaces it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        // Kept so that a restore can recreate the same confirm message.
        this.invalidName = invalidName;
        dialog = PlaylistDialogs.createConfirmDialog(context, invalidName, metaData, this);
        dialog.show();
    }

    @Override
    protected synchronized void onActionButtonClicked(View v) {
        // The play-error callback is registered only when starting from stopped, and this happens
        // before the superclass handles the click.
        if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
            registerPlayErrorCallback();
        }
        super.onActionButtonClicked(v);
    }

    protected void registerPlayErrorCallback() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.mediabrowser." + "register_play_error_callback");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean shouldShowBackButton() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (logger != null) {
            logger.onMessage("NowPlayingFragment - onActivityCreated");
        }
        // Enables this fragment's options menu, so onCreateOptionsMenu runs.
        setHasOptionsMenu(true);
        playerController = LocalMediaRepository.getInstance();
        trackInfo = MediaBrowser.getInstance();
    }

    @Override
    protected int getPrimaryColorResId() {
        Context context = getActivity();

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimary with references followed and returns its resource id;
        // this is 0 if the attribute holds a literal color instead of a reference.
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    protected int getAccentColorResId() {
        // Resolves colorPrimary as well, but against getFragmentContext() instead of the activity.
        Context context = getFragmentContext();

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected ArrayList<ControlButton> getControlButtons() {
        // Five controls, listed left to right: shuffle, previous, play/pause, next, repeat.
        ArrayList<ControlButton> controls = new ArrayList<>();

        controls.add(ControlButton.SHUFFLE);
        controls.add(ControlButton.PREVIOUS_TRACK);
        controls.add(ControlButton.PLAY_PAUSE);
        controls.add(ControlButton.NEXT_TRACK);
        controls.add(ControlButton.REPEAT);

        return controls;
    }

    @Override
    protected void onRepeatClicked(View view) {
        // The repository steps its repeat mode before the superclass reacts to the click.
        playerController.cycleRepeatMode();
        super.onRepeatClicked(view);
    }

    @Override
    protected void onRestoreState(Bundle savedState) {
        currentMetadata = (SongInfo) savedState.getSerializable(currentMetadataKey);
        albumArtUri = savedState.getString(currentAlbumArtUriKey);

        // Uses the same fallback rule as the menu action: source metadata only when neither
        // playing nor paused.
        SongInfo mCurrentPlayingMetaData = playbackController.getCurrentSong(getZone());

        if (mCurrentPlayingMetaData == null) {
            if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
                mCurrentPlayingMetaData = playbackController.getZoneKey(getZone());
            }
        }

        //Restore dialogs
        boolean restoreDialog = savedState.getBoolean(alertDialogShowingKey, false);
        // restoreDialog can be true only if onSaveState saw a non-null dialog, and that branch
        // also stored dialogType, so the switch below gets a value.
        dialogType = (PlaylistDialogs.DialogType) savedState.getSerializable(currentDialogKey);
        invalidName = savedState.getBoolean(invalidNameKey, false);
        playlistName = savedState.getString(currentPlaylistNameKey);

        // A saved dialog is dropped when there is no song metadata to attach it to.
        if (restoreDialog && mCurrentPlayingMetaData != null) {
            switch (dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    showAddToPlaylistDialog(getActivity(), mCurrentPlayingMetaData);
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A missing name becomes empty, so the create dialog opens blank instead of
                    // receiving null.
                    if (playlistName == null) {
                        playlistName = "";
                    }
                    onCreateNewPlaylist(getActivity(), mCurrentPlayingMetaData, playlistName);
                    break;
                case INVALID_NAME_DIALOG:
                    onPlaylistCreationFailed(getActivity(), invalidName, mCurrentPlayingMetaData);
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        // zoneUtils decides between the alternate and normal menu; both branches keep the menu for
        // later enabling and disabling.
        if (zoneUtils.isAlternateMenuEnabled()) {
            menuInflater.inflate(ResourceIdsSetTwo.nowPlayingAlternateMenu, menu);
            optionsMenu = menu;
        } else {
            menuInflater.inflate(ResourceIdsSetTwo.nowPlayingMenu, menu);
            optionsMenu = menu;
        }
    }

    @Override
    protected void disableMenuItems() {
        // Does nothing before the menu has been created.
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                item.setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                item.setEnabled(true);
            }
        }
    }

    @Override
    protected void onSaveState(Bundle savedState) {
        // Metadata and the art URI are always saved; dialog fields are saved only when a dialog
        // object exists, together with its current isShowing value.
        savedState.putSerializable(currentMetadataKey, currentMetadata);
        savedState.putString(currentAlbumArtUriKey, albumArtUri);

        if (dialog != null) {
            savedState.putBoolean(alertDialogShowingKey, dialog.isShowing());
            savedState.putSerializable(currentDialogKey, dialogType);
            savedState.putBoolean(invalidNameKey, invalidName);
            savedState.putString(currentPlaylistNameKey, playlistName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed on destroy so it does not outlive the fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onShuffleClicked(View v) {
        // Passes the inverse of the current hasCategory flag, so each click flips it; the second
        // argument is always true.
        playerController.setPlaybackFlags(!playerController.hasCategory(), true);
        super.onShuffleClicked(v);
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.mediabrowser." + "show_saved_preset_dialog");

        /*
        Prepend "file://" to preset art URL on API 28 and below in case it doesn't have a scheme.
         */
        String presetArtUrl = trackInfo.getPresetArtUrl();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !trackInfo.getPresetArtUrl().startsWith("file://")) {
            presetArtUrl = "file://" + trackInfo.getPresetArtUrl();
        }
        intent.putExtra("audio_content_source_enum", this.getMediaSource());
        intent.putExtra("album_art_url_string", presetArtUrl);
        intent.putExtra("service_icon_drawable_res", ResourceIds.defaultLocalMediaAlbumArt);
        intent.putExtra("title_text_string", trackInfo.getPresetName());

        // The subtext names the first group connected to the zone and counts the rest. With three
        // groups it reads as the first name followed by " (+2)"; one group gives just the name;
        // none gives an empty string.
        List<DeviceGroup> activeChildNonParentGroups = zoneUtils.getDeviceGroups(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder subTextStringBuilder = new StringBuilder();
        if (activeChildNonParentGroups != null && activeChildNonParentGroups.size() > 0) {
            subTextStringBuilder.append(activeChildNonParentGroups.get(0).getSelectedName());
            if (activeChildNonParentGroups.size() > 1) {
                subTextStringBuilder.append(" (+");
                subTextStringBuilder.append(activeChildNonParentGroups.size() - 1);
                subTextStringBuilder.append(")");
            }
        }
        intent.putExtra("sub_text_string", subTextStringBuilder.toString());
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView songName, TextView songInfo, TextView albumName, boolean trackStarted) {
        new StringBuilder().append(this).append(" trackStarted - ").append(trackStarted);
        boolean isFallbackMetadata = false;

        // When the zone is neither playing nor paused, this value is replaced by the source
        // metadata and marked as fallback.
        SongInfo metaData = playbackController.getCurrentSong(getZone());

        // Neither playing nor paused: take the metadata from the source instead
        if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
            metaData = playbackController.getZoneKey(getZone());
            isFallbackMetadata = true;
        }

        boolean newMetadata = false;
        // Compared by reference, so only a different SongInfo object counts as new. A null result
        // keeps showing the previous currentMetadata.
        if (metaData != null && metaData != currentMetadata) {
            currentMetadata = metaData;
            newMetadata = true;
        }

        if (currentMetadata != null) {
            songName.setText(currentMetadata.getSongName());

            // Layouts without an album view get "artist - album" on one line, marked selected so a
            // marquee TextView can scroll. Otherwise artist and album go into separate views.
            if (albumName == null) {
                songInfo.setText(currentMetadata.getArtistName() + " - " + currentMetadata.getAlbumName());
                songInfo.setSelected(true);
            } else {
                songInfo.setText(currentMetadata.getArtistName());
                albumName.setText(currentMetadata.getAlbumName());
            }

            String albumArtURI = playbackController.getAlbumArtUri(getZone());

            //Try fallback
            if (isFallbackMetadata && albumArtURI == null) {
                if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
                    albumArtURI = playbackController.getAlbumArtUriFromSource(getZone());
                }
            }

            // The URI is replaced only together with new metadata. A repeated update for the same
            // song keeps the saved URI even if this lookup now returns null.
            if (newMetadata) {
                albumArtUri = albumArtURI;
            }
            // Tells playbackController whether the screen is showing source metadata instead of
            // the playing song.
            playbackController.setUsingSourceMetadata(isFallbackMetadata);

            if (logger != null) {
                logger.onMessage("NowPlayingFragment - onUpdateMetadata - albumArtURI: " + albumArtUri);
            }
            if (albumArtUri != null) {
                try {
                    /*
                    Prepend "file://" to album art URL on API 28 and below.
                     */
                    String resourceUrl = albumArtUri;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        resourceUrl = "file://" + albumArtUri;
                    }
                    // Reads the bitmap through the activity's content resolver. An IOException
                    // from the read, or a NullPointerException such as one caused by a missing
                    // activity, falls back to the default art.
                    Bitmap newAlbumArt = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), Uri.parse(resourceUrl));
                    if (newAlbumArt != null) {
                        setAlbumArt(newAlbumArt);
                    } else {
                        if (logger != null) {
                            logger.onMessage("NowPlayingFragment - onUpdateMetadata - Calling setDefaultAlbumArt() if bitmap == null \n Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext());
                        }
                        setDefaultAlbumArt(albumArt);
                    }

                } catch (NullPointerException npe) {
                    if (logger != null) {
                        logger.onMessage("NowPlayingFragment - onUpdateMetadata - Calling setDefaultAlbumArt() if NullPointerException \n Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext() + "\n Exception Details: ");
                    }
                    setDefaultAlbumArt(albumArt);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    if (logger != null) {
                        logger.onMessage("NowPlayingFragment - onUpdateMetadata - Calling setDefaultAlbumArt() if IOException \n Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext() + "\n Exception Details: ");
                    }
                    setDefaultAlbumArt(albumArt);
                }
            } else {
                if (logger != null) {
                    logger.onMessage("NowPlayingFragment - onUpdateMetadata - Calling setDefaultAlbumArt() if mCurrentPlayingAlbumArtURI == null \n Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext());
                }
                setDefaultAlbumArt(albumArt);
            }
        } else {
            if (logger != null) {
                logger.onMessage("NowPlayingFragment - onUpdateMetadata - Calling setDefaultAlbumArt() if mCurrentPlayingMetaData == null \n Value of getActivity() " + getActivity() + " \n Value of getContext() " + getContext());
            }
            setDefaultAlbumArt(albumArt);
        }
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        // dialogType is recorded like the other dialogs, so this one is also rebuilt on restore.
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }
}
