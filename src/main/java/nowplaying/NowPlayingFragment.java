/*
 * Drives a now-playing screen on top of BasePlaybackFragment, answering its hooks with state read
 * from the shared player returned by AmazonManager.getInstance(). Track metadata, the quality
 * badge and artwork are pulled on demand, and each pull also refreshes currentTrack, which the
 * seek handlers and the queue menu read later. Control refreshes go through a local broadcast:
 * requestPlayerUpdate sends it, and a receiver built in onViewCreated, registered in onStart and
 * unregistered in onFragmentStop, hides the progress dialog and updates the play controls. A seek
 * is reported as a STOP event when the drag begins and a START event when it ends, each on a
 * background task.
 */
package nowplaying;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.PlaybackEventType;
import com.solrovia.garrabex.sdk.amazon.PlaybackReason;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.amazon.TrackDefinition;
import com.solrovia.garrabex.sdk.amazon.TrackInstance;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingFragment extends BasePlaybackFragment {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "NowPlayingFragment - ";

    /**
     * Built in onViewCreated; onStart registers it only when it is non-null, so a start before the
     * view exists registers nothing.
     */
    private BroadcastReceiver progressReceiver;
    /**
     * Set in onViewCreated; the repeat, shuffle and current-track hooks all read it, so they
     * depend on onViewCreated having run first.
     */
    private AmazonManager player;
    /**
     * Last track read from the player, reassigned by getStreamingQuality and
     * updateNowPlayingViews; it may be null, and the seek handlers and the queue menu skip the
     * event or fall back to an empty image URL when it is.
     */
    private TrackInstance currentTrack;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the queue menu item would never show.
        setHasOptionsMenu(true);
        player = AmazonManager.getInstance();
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is the same action string that requestPlayerUpdate sends and that onStart
                // puts in the filter, so all three must be changed together.
                if (intent.getAction().equals("com.solrovia.garrabex.amazon.hide_progress_dialog_and_update_play_controls")) {
                    hideProgressDialog(null);
                    updatePlayControls();
                }
            }

        };
    }

    @Override
    public void onStart() {
        super.onStart();
        if (progressReceiver != null) {
            IntentFilter progressIntentFilter = new IntentFilter();
            progressIntentFilter.addAction("com.solrovia.garrabex.amazon.hide_progress_dialog_and_update_play_controls");
            // Registration is with the local broadcast manager, so only broadcasts sent through
            // that manager inside this process reach the receiver.
            getLocalBroadcastManager().registerReceiver(progressReceiver, progressIntentFilter);
        }
    }

    @Override
    protected void bindViews(Context context, View v, Bundle savedInstanceState) {
        super.bindViews(context, v, savedInstanceState);
        // Volume styling is applied only when the host is a
        // GarraBexAppCompatActivityWithMasterVolume. Any other host is left untouched.
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            GarraBexAppCompatActivityWithMasterVolume activityWithMasterVolume = (GarraBexAppCompatActivityWithMasterVolume) activity;
            // Switches the host's volume control to this screen's volume string and tint;
            // onFragmentStop sets the label back to the default string.
            activityWithMasterVolume.setVolumeState(getVolumeResId(), StringIds.volumeTint, true);
            activityWithMasterVolume.setTintColor(StringIds.volumeTint);
            // The theme attribute is resolved to a resource id first, and that id is turned into
            // the value passed to setSessionVolumeState.
            int color = ApplicationSingleton.resolveAttributeResId(getFragmentContext(), AttrIds2.masterVolumeAttr);
            activityWithMasterVolume.setSessionVolumeState(androidx.core.content.ContextCompat.getColor(getFragmentContext(), color), true);
        }
    }

    @Override
    protected void onFragmentStop() {
        // Undoes the registration from onStart. After this, requestPlayerUpdate broadcasts
        // no longer reach this fragment until it starts again.
        getLocalBroadcastManager().unregisterReceiver(progressReceiver);
        // The receiver is unregistered before the base stop logic runs, so no refresh broadcast is
        // handled while the fragment is stopping.
        super.onFragmentStop();
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            GarraBexAppCompatActivityWithMasterVolume activityWithMasterVolume = (GarraBexAppCompatActivityWithMasterVolume) activity;
            // Reverses the bindViews change, restoring the default volume label while keeping the
            // same tint.
            activityWithMasterVolume.setVolumeState(StringIds.defaultVolume, StringIds.volumeTint, true);
            activityWithMasterVolume.setTintColor(StringIds.volumeTint);
        }
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        return true;
    }

    @Override
    protected boolean isCurrentTrackPlaying() {
        // Compares the cached track with the player's current one; the result is false when
        // currentTrack is null or when the player has moved on since the cache was last refreshed.
        return currentTrack != null && currentTrack.equals(player.getCurrentTrackInstance());
    }

    @Override
    protected boolean isRepeatEnabled() {
        return player.isRepeatEnabled();
    }

    @Override
    protected boolean isShuffleEnabled() {
        return player.isShuffleEnabled();
    }

    @Override
    protected int getLayoutResId() {
        return ResourceIds.nowPlayingLayout;
    }

    @Override
    protected int getVolumeResId() {
        return StringIds.stringIdVolume;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetSeven.menuResId;
    }

    @Override
    protected boolean hasQueue() {
        // The base class is told there is no queue; the queue is reached instead through the menu
        // item handled in onOptionsItemSelected.
        return false;
    }

    @Override
    protected boolean isButtonDisabled(ControlButton button) {
        // No control button is ever disabled on this screen.
        return false;
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return player.getRepeatMode();
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.AMAZON_TRACK;
    }

    @Override
    protected void requestPlayerUpdate() {
        // The update goes through a local broadcast instead of a direct call, and is handled by
        // the receiver created in onViewCreated and registered in onStart.
        Intent updateTrackInfoIntent = new Intent();
        updateTrackInfoIntent.setAction("com.solrovia.garrabex.amazon.hide_progress_dialog_and_update_play_controls");
        getLocalBroadcastManager().sendBroadcast(updateTrackInfoIntent);
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList controlButtons = new ArrayList<>();
        controlButtons.add(ControlButton.SHUFFLE);
        controlButtons.add(ControlButton.PREVIOUS_TRACK);
        controlButtons.add(ControlButton.PLAY_PAUSE);
        controlButtons.add(ControlButton.NEXT_TRACK);
        controlButtons.add(ControlButton.REPEAT);
        return controlButtons;
    }

    @Override
    protected int getTitleResId() {
        return StringIds.nowPlayingTitle;
    }

    @Override
    protected void onControlsCreated(View v) {
        // The player's playback state is refreshed before the base class builds the controls from
        // it.
        AmazonManager.getInstance().refreshPlaybackState();
        super.onControlsCreated(v);
    }

    @Override
    protected void onRepeatClicked(View view) {
        // Repeat is toggled on the player first, so isRepeatEnabled and getRepeatMode already
        // return the new value when the base handler runs.
        player.setRepeatEnabled(!player.isRepeatEnabled());
        super.onRepeatClicked(view);
    }

    @Override
    protected boolean onStartSeek(SeekBar seekBar) {
        super.onStartSeek(seekBar);
        // Progress is a percentage of the track duration in seconds
        int progress = (int) (seekBar.getProgress() * 0.01 * playbackController.getDurationSeconds(getZone()));
        if (currentTrack != null) {
            // The position is sent in milliseconds: progress 25 on a 240-second track gives 0.25 *
            // 240 = 60 seconds, reported as 60000. No event is reported while no track is cached.
            new SeekTask(PlaybackEventType.STOP, PlaybackReason.USER_SEEK_STOP, currentTrack.getPlaybackEventCollector(), progress * 1000).execute();
        }
        return false;
    }

    @Override
    protected boolean onStopSeek(SeekBar seekBar) {
        super.onStopSeek(seekBar);
        // Same percentage-to-seconds conversion as onStartSeek; progress 50 on a 181-second track
        // gives 90.5, truncated to 90 by the int cast.
        int progress = (int) (seekBar.getProgress() * 0.01 * playbackController.getDurationSeconds(getZone()));
        if (currentTrack != null) {
            // Pairs with the STOP event from onStartSeek: the drag ends with a START event at the
            // final position, with USER_SEEK as the reason.
            new SeekTask(PlaybackEventType.START, PlaybackReason.USER_SEEK, currentTrack.getPlaybackEventCollector(), progress * 1000).execute();
        }
        return false;
    }

    /**
     * Reports one playback event off the main thread, carrying the type, reason, collector and
     * position captured when it was constructed.
     */
    private class SeekTask extends MediumPriorityAsyncTask<Void, Void, AmazonResult> {
        private final PlaybackEventType eventType;
        private final PlaybackReason reason;
        private final String collector;
        private final long positionMs;

        SeekTask(PlaybackEventType eventType, PlaybackReason reason, String collector, long positionMs) {
            this.eventType = eventType;
            this.reason = reason;
            this.collector = collector;
            this.positionMs = positionMs;
        }

        @Override
        protected AmazonResult doInBackground(Void... params) {
            player.reportPlaybackEvent(eventType, reason, collector, positionMs);
            // SUCCESS is returned unconditionally; whatever reportPlaybackEvent does is not
            // inspected here.
            return AmazonResult.SUCCESS;
        }
    }

    @Override
    protected void onSaveState(Bundle args) {
        // Have nothing to do here
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Have nothing to do here
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        StringBuilder buf = new StringBuilder();
        buf.append(logTag).append(" onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.menuNowPlaying, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the queue item is handled here; every other item falls through to the base class.
        if (item.getItemId() == ViewIds.menuQueue) {
            Intent browseNodeIntent = new Intent();
            AmazonSingleton.BrowseType browseType = AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE;
            // Requests a browse of the now-playing queue by local broadcast, with station name and
            // id left empty.
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.extra.skip_this_fragment", false);
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.extra.station_name", "");
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.extra.station_id", "");
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.extra.browse_type", browseType);
            // The album image URL falls back to an empty string when no track or track definition
            // is cached.
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.extra.album_image_url", currentTrack != null && currentTrack.getTrackDefinition() != null ? currentTrack.getTrackDefinition().getImageUrl() : "");
            browseNodeIntent.putExtra("com.solrovia.garrabex.amazon.action_bar_title", "Queue");
            browseNodeIntent.setAction("com.solrovia.garrabex.amazon.item.browse_node");
            getLocalBroadcastManager().sendBroadcast(browseNodeIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getQualityBadgeRes() {
        StreamingQualityEnum qualityEnum = getStreamingQuality();
        if (qualityEnum == null) {
            // -1 means no badge; it is returned both when no quality is known and, through the
            // default branch, for any quality other than HD and the three Ultra HD rates.
            return -1;
        }
        switch (qualityEnum) {
            case HD:
                return ResourceIds.hdQualityIcon;
            // All three Ultra HD sample rates share one icon.
            case ULTRA_HD_48KHz:
            case ULTRA_HD_96KHz:
            case ULTRA_HD_192KHz:
                return ResourceIds.ultraHdQualityIcon;
            default:
                return -1;
        }
    }

    private StreamingQualityEnum getStreamingQuality() {
        // Side effect: refreshes currentTrack, so building the quality badge also updates the
        // track used by the seek handlers and the queue menu.
        currentTrack = AmazonManager.getInstance().getCurrentTrackInstance();
        if (currentTrack == null || currentTrack.getTrackDefinition() == null) {
            return null;
        }
        // Quality is derived from the track definition's bit depth and sample rate rather than
        // stored directly.
        return currentTrack.getTrackDefinition().getStreamingQualityEnumFromBitDepthAndSampleRate();
    }

    private String getAlbumArtUrl() {
        String printUrl = "";
        ContainerInfo currentSong = AmazonManager.getInstance().getContainerInfo();
        // Yields an empty string when there is no container or it has no image.
        if (currentSong != null && currentSong.getImageUrl() != null) {
            printUrl = currentSong.getImageUrl();
        }
        return printUrl;
    }

    private String getContainerTitleText() {
        String printUrl = "";
        ContainerInfo currentSong = AmazonManager.getInstance().getContainerInfo();
        // Unlike getAlbumArtUrl, the name itself is not checked, so the result is whatever getName
        // returns for an existing container.
        if (currentSong != null) {
            printUrl = currentSong.getName();
        }
        return printUrl;
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.amazon.show_saved_preset_dialog");
        // The preset dialog is requested by local broadcast, carrying the media source, art URL,
        // service icon, title and a device summary as extras.
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", ResourceIds.serviceIcon);
        intent.putExtra("title_text_string", getContainerTitleText());
        List<DeviceGroup> zoneGroups = zoneUtils.getDevices(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder groupsListString = new StringBuilder();
        // Builds the device summary from the groups connected to the current zone: the first
        // group's selected name, plus " (+N)" for the rest, so three groups give "Name (+2)"; no
        // groups give an empty string.
        if (zoneGroups != null && zoneGroups.size() > 0) {
            groupsListString.append(zoneGroups.get(0).getSelectedName());
            if (zoneGroups.size() > 1) {
                groupsListString.append(" (+").append(zoneGroups.size() - 1).append(")");
            }
        }
        intent.putExtra("sub_text_string", groupsListString.toString());
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onPlaybackStarted() {
        refreshNowPlaying();
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtImage, TextView title, TextView artist, TextView album, boolean showImagePlaceholder) {
        // Refreshes currentTrack; when no track or definition is available it returns without
        // touching the views, leaving the previous text and art on screen.
        currentTrack = AmazonManager.getInstance().getCurrentTrackInstance();
        if (currentTrack == null || currentTrack.getTrackDefinition() == null) {
            return;
        }
        TrackDefinition trackDefinition = currentTrack.getTrackDefinition();
        title.setText(trackDefinition.getTitle());
        // A layout without a separate album view gets artist and album joined in the artist view:
        // "Artist - Album", only one of them, or an empty string; setSelected(true) lets a
        // marquee-configured TextView scroll.
        if (album == null) {
            String artistAlbumDetailsText = "";
            if (trackDefinition.getArtistName() != null && !util.StringUtils.isEmpty(trackDefinition.getArtistName())) {
                artistAlbumDetailsText = trackDefinition.getArtistName();
            }
            if (trackDefinition.getAlbumName() != null && !util.StringUtils.isEmpty(trackDefinition.getAlbumName())) {
                // The " - " separator is added only when an artist name is already present, so an
                // album alone has no leading dash.
                if (!util.StringUtils.isEmpty(artistAlbumDetailsText)) {
                    artistAlbumDetailsText += " - ";
                }
                artistAlbumDetailsText += trackDefinition.getAlbumName();
            }
            artist.setText(artistAlbumDetailsText);
            artist.setSelected(true);
        } else {
            artist.setText(trackDefinition.getArtistName());
            album.setText(trackDefinition.getAlbumName());
        }
        // Artwork comes from the playback controller for the current zone, not from the track
        // definition's image URL.
        Bitmap bitmap = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
        if (bitmap != null) {
            setAlbumArt(bitmap);
        } else {
            // Fall back to the placeholder image
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
            // If even the placeholder fails to decode, the previously shown art stays in place.
            if (bitmap != null) {
                setAlbumArt(bitmap);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        ActionBar actionBar = null;
        // Custom action bar views are switched off only when the host is an AppCompatActivity with
        // a support action bar; other hosts are left unchanged.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            actionBar = appCompatActivity.getSupportActionBar();
        }
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return super.getSubtitle();
    }
}
