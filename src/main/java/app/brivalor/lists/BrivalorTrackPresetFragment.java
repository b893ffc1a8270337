/*
 * Shows the current track or station on a playback screen and sends a local broadcast that opens
 * the saved-preset dialog. updateNowPlayingViews re-reads the current track from the manager on
 * each call, stores it in track, and fills the text views and artwork. canPlay, the preset title
 * and the art URL all read that stored track, so they reflect the most recent bind. Preset values
 * come from the track's container when the source is a track, and from the manager's current
 * station otherwise.
 */
package app.brivalor.lists;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.List;

import brivalor.ImageSize;
import util.StringUtils;

/**
 * Preset screen for the current BRIVALOR track or station. The track is re-read from the manager on
 * every bind, so preset extras reflect whatever is playing at that moment.
 */
public abstract class BrivalorTrackPresetFragment extends BasePlaybackFragment {

    // Instance member variables
    private Track track;

    /**
     * Assigned in onFragmentCreated, before any view binding reads the current track.
     */
    protected BrivalorManager brivalorManager;

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        super.onFragmentCreated(savedInstanceState);

        setHasOptionsMenu(true);

        brivalorManager = BrivalorManager.getInstance();
    }

    protected int getPlaceholderTitleResId() {
        return StringIds.brivalor_track_preset_placeholder_title;
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.service_icon;
    }

    @Override
    protected int getDefaultArtResId() {
        return StringIds.empty_album_art;
    }

    @Override
    protected int getEmptyTextResId() {
        return ResourceIdsSetSeven.brivalor_now_playing_album_art_default_text;
    }

    @Override
    protected ZoneId getZone() {
        return GarraBexController.getInstance().getSelectedZone();
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Nothing to save
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        // Nothing to restore
    }

    @Override
    protected boolean canPlay() {
        // A known track without a tracks provider, or one coming from a search, can't be played
        return !(getMediaSource() == MediaSource.BRIVALOR_TRACK &&
                track != null &&
                (track.getTracksProvider() == null ||
                        TracksProviderType.fromValue(track.getTracksProvider()) == TracksProviderType.SEARCH));
    }

    @Override
    protected boolean isButtonVisible(ControlButton controlButton) {
        // No control button is shown
        return false;
    }

    @Override
    protected boolean isCurrentTrackPlaying() {
        // The stored track is compared against the manager's current track with equals, so it is
        // true only if nothing changed since the last bind.
        return track != null && track.equals(brivalorManager.getCurrentTrack());
    }

    @Override
    protected void updateNowPlayingViews(ImageView artwork, TextView title, TextView artist, TextView album, boolean showMediaIcon) {
        // Remember the current track for saved presets
        track = brivalorManager.getCurrentTrack();
        if (track != null) {
            title.setText(track.getName());

            if (album == null) {
                // Without an album view, show "artist - album" in the artist view
                String artistAlbumText = StringUtils.isNotEmpty(track.getArtistName()) ? track.getArtistName() : "";

                if (StringUtils.isNotEmpty(track.getAlbumName())) {
                    if (StringUtils.isNotEmpty(artistAlbumText)) {
                        artistAlbumText += " - ";
                    }
                    artistAlbumText += track.getAlbumName();
                }

                artist.setText(artistAlbumText);
                artist.setSelected(true);
            } else {
                album.setText(track.getAlbumName());
                artist.setText(track.getArtistName());
            }

            // Set album art
            Bitmap bitmap = playbackController.getArtwork(false, GarraBexController.getInstance().getSelectedZone());

            if (bitmap != null) {
                setAlbumArt(bitmap); // Custom artwork
            } else {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());

                if (bitmap != null) {
                    setAlbumArt(bitmap); // Fallback artwork
                }
            }
        }
    }

    protected String getPresetTitleText() {
        // For a track source this is the track's container name, otherwise the current station
        // name; an empty string when neither is available.
        return getMediaSource() == MediaSource.BRIVALOR_TRACK ? ((track != null) ? track.getContainerName() : "") : ((brivalorManager.getStation() != null) ? brivalorManager.getStation().getName() : "");
    }

    private String getAlbumArtUrl() {
        // Container art for a track source, the medium station image otherwise, and an empty
        // string when neither exists.
        return getMediaSource() == MediaSource.BRIVALOR_TRACK ? ((track != null) ? track.getContainerArtUrl() : "") : ((brivalorManager.getStation() != null) ? ImageUtility.getImageUrl(brivalorManager.getStation().getImages(), ImageSize.MEDIUM) : "");
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.brivalor.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", ResourceIds.service_icon);
        intent.putExtra("title_text_string", getPresetTitleText());
        List<DeviceGroup> zoneDeviceGroups = GarraBexController.getInstance().getDevices(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder subTextBuilder = new StringBuilder();
        // The sub text is the first device group's selected name plus a count of the others.
        // Example: three groups give "name (+2)"; a null or empty list gives an empty string.
        if (zoneDeviceGroups != null && zoneDeviceGroups.size() > 0) {
            subTextBuilder.append(zoneDeviceGroups.get(0).getSelectedName());
            if (zoneDeviceGroups.size() > 1) {
                subTextBuilder.append(" (+").append(zoneDeviceGroups.size() - 1).append(")");
            }
        }
        intent.putExtra("sub_text_string", subTextBuilder.toString());
        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
