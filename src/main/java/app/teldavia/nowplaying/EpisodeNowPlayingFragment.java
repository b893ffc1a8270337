package app.teldavia.nowplaying;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.teldavia.TeldaViaManager;
import com.solrovia.garrabex.sdk.teldavia.models.Episode;
import com.solrovia.garrabex.widget.BasePlaybackFragment;
import com.solrovia.garrabex.widget.ImageLoader;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Now-playing screen for TeldaVia episodes. It shows the seek bar, timeline and skip buttons but
 * no repeat button or volume control, and its only control button is play/pause.
 */
public class EpisodeNowPlayingFragment extends BasePlaybackFragment
{
    private TeldaViaManager teldaViaManager;

    /**
     * Returns an empty string instead of null when the manager has no image URL, so the album-art
     * extra is never null.
     */
    private String getAlbumArtUrl()
    {
        return teldaViaManager.getImageUrl() != null ? teldaViaManager.getImageUrl() : "";
    }

    /**
     * Prefers the non-empty device name and falls back to the show title. In that fallback the
     * manager's attachment must be an Episode.
     */
    private String getDisplayTitle()
    {
        Episode currentEpisode = (Episode) teldaViaManager.getAttachment();
        String displayText = !StringUtils.isEmpty(teldaViaManager.getDeviceName()) ? teldaViaManager.getDeviceName() : currentEpisode.getShowTitle();

        return displayText;
    }

    /**
     * The playback request this screen waits for (its arguments), or null once playback started or
     * ended. While one is pending the busy indicator is shown.
     */
    private Object pendingPlaybackRequest;

    private void setPendingPlaybackRequest(Object request)
    {
        pendingPlaybackRequest = request;
        if (request == null)
        {
            hideProgressDialog(null);
        }
    }

    /**
     * Waits for the playback the arguments ask for: the busy indicator shows until the player
     * reports that it started (or ended).
     */
    private void handleNewPlaybackRequest()
    {
        setPendingPlaybackRequest(getArguments());
        showProgressDialog();
    }

    /**
     * The timeline: elapsed and remaining time (m:ss) on the seek bar.
     */
    private void updateTimeLabels(long elapsedMs, long remainingMs)
    {
        View seekBar = getControlView(ControlButton.SEEK_BAR);
        if (seekBar != null)
        {
            seekBar.setContentDescription(DateUtils.formatElapsedTime(elapsedMs / 1000) + " / -"
                    + DateUtils.formatElapsedTime(Math.max(0, remainingMs) / 1000));
        }
    }

    /**
     * Resets the argument flag so that a recreated view does not run handleNewPlaybackRequest
     * again. onViewCreated reads this same flag.
     */
    private void clearNewPlaybackFlag()
    {
        // Mark the new playback request as handled
        if (getArguments() != null)
        {
            getArguments().putBoolean("com.solrovia.garrabex.teldavia.extra.is_new_playback_request", false);
        }
        setPendingPlaybackRequest(null);
    }

    /**
     * Whether or not the repeat button should be shown.
     *
     * @return true if the repeat button should be shown; false otherwise
     */
    @Override
    protected boolean showsRepeatButton() { return false; }

    /**
     * Whether or not the skip buttons should be shown.
     *
     * @return true if the skip buttons should be shown; false otherwise
     */
    @Override
    protected boolean showsSkipButtons() { return true; }

    /**
     * Whether or not the seek bar should be shown.
     *
     * @return true if the seek bar should be shown; false otherwise
     */
    @Override
    protected boolean showsProgressBar() { return true; }

    /**
     * Whether or not the timeline should be shown.
     *
     * @return true if the timeline should be shown; false otherwise
     */
    protected boolean showsTimeline() { return true; }

    /**
     * Whether or not the volume control should be shown.
     *
     * @return true if the volume control should be shown; false otherwise
     */
    @Override
    protected boolean showsVolumeControl() { return false; }

    @Override
    protected void showSavedPresetDialog()
    {
        String subtext = "";
        // Subtext is the first connected device's name plus a count of the others. For example,
        // three devices give "Kitchen (+2)". A null or empty list leaves the subtext empty.
        List<DeviceGroup> selectedZones = GarraBexController.getInstance().getDevices(getZone(), SortOrder.CONNECTED_TO_ZONE);
        if (selectedZones != null && selectedZones.size() > 0)
        {
            StringBuilder zoneBuilder = new StringBuilder();
            zoneBuilder.append(selectedZones.get(0).getSelectedName());
            if (selectedZones.size() > 1)
            {
                zoneBuilder.append(" (+").append(selectedZones.size() - 1).append(")");
            }
            subtext = zoneBuilder.toString();
        }

        // The dialog receives the artwork URL, service icon, title and zone subtext through
        // string-keyed extras.
        Intent showDialog = new Intent();
        showDialog.setAction("com.solrovia.garrabex.teldavia.show_saved_preset_dialog");
        showDialog.putExtra("audio_content_source_enum", getMediaSource());
        showDialog.putExtra("album_art_url_string", getAlbumArtUrl());
        showDialog.putExtra("service_icon_drawable_res", ResourceIds.teldaViaServiceIcon);
        showDialog.putExtra("title_text_string", getDisplayTitle());
        showDialog.putExtra("sub_text_string", subtext);
        getBroadcastManager().sendBroadcast(showDialog);
    }

    @Override
    protected int getTitleResId()
    {
        return StringIds.titleColor;
    }

    @Override
    protected int getServiceIconRes()
    {
        return ResourceIds.nowPlayingIcon;
    }

    @Override
    protected MediaSource getMediaSource()
    {
        return MediaSource.TELDAVIA_EPISODE;
    }

    @Override
    protected boolean isSeekEnabled() { return true; }

    @Override
    protected void onProgressUpdate(SeekBar seekBar, ZoneId zoneId, MediaSource playbackSource, long timeElapsed, long totalTime)
    {
        super.onProgressUpdate(seekBar, zoneId, playbackSource, timeElapsed, totalTime);
        // Progress is computed from the manager's retry count, not from the timeElapsed argument.
        int retryCount = teldaViaManager.getRetryCount();
        long elapsed = retryCount;
        updateTimeLabels(elapsed, totalTime - elapsed);
        // Progress is a 0-100 percentage. For example, 30 of 120 gives 25. With totalTime 0 the
        // float division does not throw: 0/0 becomes NaN and casts to 0, and any other value
        // becomes Integer.MAX_VALUE.
        seekBar.setProgress((int) ((float) retryCount / totalTime * 100.0));
    }

    @Override
    protected int getNowPlayingThemeRes()
    {
        return ResourceIdsSetSeven.episodeNowPlaying;
    }

    @Override
    protected ArrayList getControlButtons()
    {
        ArrayList<ControlButton> controlButtons = new ArrayList<>();
        controlButtons.add(ControlButton.PLAY_PAUSE);

        return controlButtons;
    }

    /**
     * Nothing is saved or restored here; the displayed data is read from the TeldaVia manager each
     * time.
     */
    @Override
    protected void onRestoreState(Bundle inState)
    {
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    protected int getEmptyTextResId()
    {
        return StringIds.defaultTitleColor;
    }

    @Override
    protected CharSequence getSubtitle()
    {
        // Uses the show title only when the attachment is an Episode; otherwise it defers to the
        // base class.
        if (teldaViaManager.getAttachment() instanceof Episode) {
            return  ((Episode) teldaViaManager.getAttachment()).getShowTitle();
        }

        return super.getSubtitle();
    }

    @Override
    protected void onPlayerEvent(ZoneId zoneId, MediaSource playbackSource, PlayerEvent eventType)
    {
        super.onPlayerEvent(zoneId, playbackSource, eventType);

        // Both a start and an end of playback mark the pending request as handled; end of track
        // also shows a short toast.
        switch (eventType) {
            case PLAY_STARTED:
                clearNewPlaybackFlag();
                break;
            case END_OF_TRACK:
                clearNewPlaybackFlag();
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.episodeEnded, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The manager is only set here, so every method that reads teldaViaManager requires the
        // fragment to be attached first.
        teldaViaManager = TeldaViaManager.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // A new playback is started only when the arguments carry the flag set to true.
        // clearNewPlaybackFlag later sets it back to false.
        if (getArguments() != null && getArguments().getBoolean("com.solrovia.garrabex.teldavia.extra.is_new_playback_request"))
        {
            handleNewPlaybackRequest();
        }
    }

    @Override
    protected ZoneId getZone()
    {
        return GarraBexController.getInstance().getSelectedZone();
    }

    @Override
    protected void updateNowPlayingViews(ImageView imageView, TextView title, TextView subtitle,
                                         TextView tertiary, boolean isPlaying)
    {
        // Nothing is updated unless the attachment is an Episode, so the views keep their previous
        // content.
        if (teldaViaManager.getAttachment() instanceof Episode)
        {
            Episode episode = (Episode) teldaViaManager.getAttachment();
            String titleSubtext = StringUtils.isNotEmpty(teldaViaManager.getDeviceName()) ? teldaViaManager.getDeviceName() : episode.getShowTitle();
            // The subtitle is the partner id (or the long title when that is empty), followed by "
            // - " and the stream URL when one is set. For example, "P1" and "u" give "P1 - u".
            String episodeName = StringUtils.isNotEmpty(teldaViaManager.getStreamUrl()) ? teldaViaManager.getStreamUrl() : "";
            String episodeDuration = StringUtils.isNotEmpty(teldaViaManager.getPartnerId()) ? teldaViaManager.getPartnerId() : episode.getLongTitle();
            if (StringUtils.isNotEmpty(teldaViaManager.getPartnerId())) {
                episodeDuration = teldaViaManager.getPartnerId();
            }
            // Append the episode name when there is one
            if (StringUtils.isNotEmpty(episodeName))
            {
                episodeDuration = episodeDuration + " - " + episodeName;
            }
            title.setText(titleSubtext);
            subtitle.setText(episodeDuration);

            // The same rounded bitmap is shown locally and handed to the player for the selected
            // zone. If neither album art nor the default resource decodes, both keep their earlier
            // artwork.
            Bitmap albumArt = playbackController.getArtwork(false, GarraBexController.getInstance().getSelectedZone());
            // Fall back to the default artwork when no album art is available
            if(albumArt != null)
            {
                Bitmap waveMask = ImageLoader.getInstance().roundBitmap(requireContext(), albumArt,
                        StringIds.albumArtBackground);
                setAlbumArt(waveMask);
                PlayerFacade.getInstance().setAlbumArt(waveMask, null, getZone());
            }
            else
            {
                Bitmap defaultArt = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if(defaultArt != null)
                {
                    Bitmap waveMask = ImageLoader.getInstance().roundBitmap(requireContext(), defaultArt,
                            StringIds.albumArtBackground);
                    setAlbumArt(waveMask);
                    PlayerFacade.getInstance().setAlbumArt(waveMask, null, getZone());
                }
            }


        }
    }
}
