/*
 * Shows the now-playing screen for an Amazon radio station and turns its buttons into calls on the
 * AmazonManager singleton. The base playback fragment calls the overridden hooks to pick controls,
 * text, artwork and volume styling. updateNowPlayingViews refreshes the currentTrack field, and
 * the thumbs handlers start a RatingTask that changes that track's rating locally, sends it in the
 * background and then reports the outcome. Seek-bar drags start SeekTask instances that report
 * playback events. Broadcasts through getBroadcastManager link this fragment to the rest of the
 * app, and the receiver set up in onViewCreated handles play-control refreshes and progress-dialog
 * dismissal.
 */
package nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.Source;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.PlaybackEventType;
import com.solrovia.garrabex.sdk.amazon.PlaybackReason;
import com.solrovia.garrabex.sdk.amazon.ThumbsRating;
import com.solrovia.garrabex.sdk.amazon.TrackDefinition;
import com.solrovia.garrabex.sdk.amazon.TrackInstance;
import com.solrovia.garrabex.sdk.amazon.TrackRatingResponse;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class NowPlayingRadioFragment extends BasePlaybackFragment {

    private final String logTag = "NowPlayingRadioFragment - ";
    /**
     * Every broadcast action and extra key in this class is this prefix plus a suffix, so senders
     * and the receiver in onViewCreated must agree on it.
     */
    private final String packagePrefix = "com.solrovia.garrabex";

    /**
     * Assigned only in onViewCreated, so canSkipNext, canSkipPrevious, isCurrentTrackPlaying,
     * getAlbumArtUrl, getTitleText and both tasks need that method to have run first, or they fail
     * with a NullPointerException.
     */
    private AmazonManager amazonManager;
    /**
     * Replaced on every updateNowPlayingViews call; the rating code reads it and writes the thumb
     * rating on its TrackDefinition.
     */
    private TrackInstance currentTrack = null;
    /**
     * Set true in RatingTask.onPreExecute2 and cleared when the result is handled or when
     * rateTrack throws; while it is true, isRatingEnabled returns false and the thumbs handlers
     * start no new task.
     */
    private boolean ratingInProgress = false;

    /**
     * Receives play control updates and progress dialog dismissals. Registered in
     * {@link #onViewCreated(View, Bundle)} and unregistered in {@link #onDestroy()} and {@link #onFragmentStop()}.
     */
    private BroadcastReceiver playControlsReceiver;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_now_playing_youtube;
    }

    @Override
    protected void bindViews(Context context, View rootView, Bundle savedInstanceState) {
        // The base class binds first, then the hosting activity, if it supports master volume,
        // takes on this fragment's volume color id; onFragmentStop undoes this.
        super.bindViews(context, rootView, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            ((GarraBexAppCompatActivityWithMasterVolume) activity).setVolumeState(getVolumeControlId(), R.color.solrovia_volume_slider, true);
        }
    }

    @Override
    protected boolean allowsSkipping() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected int getServiceIconRes() {
        return R.drawable.amz_logo_1;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Reads the singleton directly instead of the amazonManager field, so a subtitle is
        // available even before onViewCreated assigns that field; without container info the base
        // class subtitle is used.
        ContainerInfo containerInfo = AmazonManager.getInstance().getContainerInfo();
        if (containerInfo != null) {
            return containerInfo.getName();
        }
        return super.getSubtitle();
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.AMAZON_RADIO;
    }

    @Override
    protected int getVolumeControlId() {
        return R.color.single_room;
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected ArrayList getControlButtons() {
        // Raw ArrayList to match the base signature; the two ends of this list are the only
        // buttons isThumbRatingControl reports as rating controls.
        ArrayList list = new ArrayList();
        list.add(ControlButton.THUMBS_DOWN);
        list.add(ControlButton.PREVIOUS_TRACK);
        list.add(ControlButton.PLAY_PAUSE);
        list.add(ControlButton.NEXT_TRACK);
        list.add(ControlButton.THUMBS_UP);
        return list;
    }

    /**
     * Tells the user that the thumbs-down keeps the track off this station.
     */
    private void showDislikeDialog() {
        Toast.makeText(getActivity(), R.string.now_playing_dislike_message, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDestroy() {
        getBroadcastManager().unregisterReceiver(playControlsReceiver);
        super.onDestroy();
    }


    @Override
    protected void onFragmentStop() {
        // The receiver is unregistered here as well as in onDestroy, so whichever path runs first stops
        // play-control broadcasts from reaching this fragment.
        getBroadcastManager().unregisterReceiver(playControlsReceiver);
        super.onFragmentStop();
        // Puts back the blank volume state and the default slider tint that bindViews replaced,
        // but only when the activity supports master volume.
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            GarraBexAppCompatActivityWithMasterVolume solroviaActivity = ((GarraBexAppCompatActivityWithMasterVolume) activity);
            solroviaActivity.setVolumeState(R.color.blank, R.color.solrovia_volume_slider, true);
            solroviaActivity.setTintColor(R.color.solrovia_volume_slider);
        }
    }

    @Override
    protected boolean canSkipNext() {
        return amazonManager.isCasting();
    }

    @Override
    protected boolean canSkipPrevious() {
        return amazonManager.isSeekable();
    }


    @Override
    protected int getDefaultArtResId() {
        return R.drawable.placeholder;
    }

    @Override
    protected boolean onStartSeek(SeekBar seekBar) {
        super.onStartSeek(seekBar);
        // Treats the seek-bar progress as a percentage of the track duration, truncated to whole
        // seconds; for example, progress 50 on a 240-second track gives 120 seconds, or 120000 ms.
        int positionSeconds = (int) (seekBar.getProgress() * 0.01 * playbackController.getDurationSeconds(getZone()));
        long positionMs = positionSeconds * 1000;
        // A START event is reported only when a track instance exists, because the event collector
        // comes from that instance.
        if (AmazonManager.getInstance().getCurrentTrackInstance() != null) {
            new SeekTask(PlaybackEventType.START, PlaybackReason.USER_SEEK, AmazonManager.getInstance().getCurrentTrackInstance().getPlaybackEventCollector(), positionMs).execute(new Void[0]);
        }
        return false;
    }

    @Override
    protected boolean onStopSeek(SeekBar seekBar) {
        super.onStopSeek(seekBar);
        int positionSeconds = (int) (seekBar.getProgress() * 0.01 * playbackController.getDurationSeconds(getZone()));
        long positionMs = positionSeconds * 1000;
        if (AmazonManager.getInstance().getCurrentTrackInstance() != null) {
            // Sends the same position calculation as onStartSeek, but as a STOP event with the
            // stop-seek reason, so the two drag ends are reported as a pair.
            new SeekTask(PlaybackEventType.STOP, PlaybackReason.USER_SEEK_STOP, AmazonManager.getInstance().getCurrentTrackInstance().getPlaybackEventCollector(), positionMs).execute(new Void[0]);
        }
        return false;
    }

    @Override
    protected boolean isThumbRatingControl(ControlButton control) {
        switch (control) {
            case THUMBS_UP:
            case THUMBS_DOWN:
                return true;
            default:
                return false;

        }
    }

    @Override
    protected void onThumbsUpClicked(View view) {
        // Rating needs a current track whose definition has a rating URI; otherwise only a toast
        // appears and nothing is sent.
        if (currentTrack != null && currentTrack.getTrackDefinition() != null && currentTrack.getTrackDefinition().getRatingUri() != null) {
            // A click while a rating is already in progress does nothing, so two tasks never race
            // on the same track's rating; the super call below still runs in every case.
            if (!ratingInProgress) {
                new RatingTask(ThumbsRating.THUMBS_UP).execute(new Void[0]);
            }
        } else {
            Toast.makeText(getFragmentContext(), "Track rating not be performed ", Toast.LENGTH_SHORT).show();
        }
        super.onThumbsUpClicked(view);
    }

    @Override
    protected void onThumbsDownClicked(View view) {
        // Same guard as for thumbs up, so the two rating buttons share one in-progress flag.
        if (currentTrack != null && currentTrack.getTrackDefinition() != null && currentTrack.getTrackDefinition().getRatingUri() != null) {
            if (!ratingInProgress) {
                new RatingTask(ThumbsRating.THUMBS_DOWN).execute(new Void[0]);
            }
        } else {
            Toast.makeText(getFragmentContext(), "Track rating not be performed ", Toast.LENGTH_SHORT).show();
        }
        super.onThumbsDownClicked(view);
    }

    @Override
    protected void updateNowPlayingViews(ImageView artworkView, TextView trackLine1View,
                                             TextView trackLine2View, TextView trackLine3View,
                                             boolean isTrackChange) {
        // Refreshes the shared currentTrack, which isCurrentTrackPlaying and the rating code read
        // later.
        currentTrack = AmazonManager.getInstance().getCurrentTrackInstance();
        if (currentTrack != null && currentTrack.getTrackDefinition() != null) {
            TrackDefinition trackDefinition = currentTrack.getTrackDefinition();
            trackLine1View.setText(trackDefinition.getTitle());
            // With no third text line, artist and album are joined on line two, for example
            // "Artist - Album", or just the one that is non-empty, or an empty string if both are
            // empty.
            if (trackLine3View == null) {
                String trackLine2 = "";
                if (StringUtils.isNotEmpty(trackDefinition.getArtistName())) {
                    trackLine2 = trackDefinition.getArtistName();
                }
                if (StringUtils.isNotEmpty(trackDefinition.getAlbumName())) {
                    if (StringUtils.isNotEmpty(trackLine2)) {
                        trackLine2 += " - ";
                    }
                    trackLine2 += trackDefinition.getAlbumName();
                }
                trackLine2View.setText(trackLine2);
                trackLine2View.setSelected(true);
            } else {
                trackLine2View.setText(trackDefinition.getArtistName());
                trackLine3View.setText(trackDefinition.getAlbumName());
            }
            // Prefers the controller's artwork for the current zone and falls back to the decoded
            // placeholder drawable; if decoding fails too, the existing art stays.
            Bitmap artwork = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (artwork != null) {
                setAlbumArt(artwork);
            } else {
                Bitmap defaultArtwork = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if (defaultArtwork != null) {
                    setAlbumArt(defaultArtwork);
                }
            }
        }
        else {
            // With no track or no definition, the fragment asks to be popped by broadcasting the
            // now-playing error code instead of showing empty fields.
            Intent intent = new Intent();
            intent.putExtra(packagePrefix + ".amazon.extra.error_code", Source.nowPlayingError);
            intent.setAction(packagePrefix + ".amazon.pop_now_playing_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }

    }

    @Override
    protected boolean allowsPlaybackControls() {
        return true;
    }

    @Override
    protected boolean isRatingEnabled() {
        // Turns the rating buttons off while a RatingTask is still waiting for its result.
        if (ratingInProgress) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isCurrentTrackPlaying() {
        // True only while the track last shown equals the manager's current instance, so a track
        // change since the last view update gives false.
        return currentTrack != null && currentTrack.equals(amazonManager.getCurrentTrackInstance());
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction(packagePrefix + ".amazon.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum",
                getMediaSource());
        intent.putExtra("album_art_url_string",
                getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res",
                R.drawable.ic_amazon_c);
        intent.putExtra("title_text_string", getTitleText());

        // The sub text names the first device connected to the zone and counts the rest; for
        // example, three devices give "FirstName (+2)", one gives just its name, none gives an
        // empty string.
        List<DeviceGroup> devicesInZone = zoneUtils.getDevicesInZone(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder subText = new StringBuilder();
        if (devicesInZone != null && devicesInZone.size() > 0) {
            subText.append(devicesInZone.get(0).getSelectedName());
            if(devicesInZone.size() > 1) {
                subText.append(" (+");
                subText.append(devicesInZone.size() - 1);
                subText.append(")");
            }
        }
        intent.putExtra("sub_text_string", subText.toString());
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // Assigned before the receiver is registered below, so broadcasts that reach this fragment
        // find the manager already set.
        amazonManager = AmazonManager.getInstance();

        Animation anim = new AlphaAnimation(1.0f, 1.0f);
        anim.setDuration(0);
        anim.setFillAfter(true);

        Animation dim = new AlphaAnimation(0.5f, 0.5f);
        dim.setDuration(0);
        dim.setFillAfter(true);
        // Sets up the broadcast handler methods for play controls.
        final IntentFilter playControlFilter = new IntentFilter();
        playControlFilter.addAction(packagePrefix + ".amazon.update_play_controls");
        playControlFilter.addAction(packagePrefix + ".amazon.hide_progress_dialog");

        // The receiver only handles the two actions in the filter; updates to the play controls
        // and progress-dialog dismissals run on broadcast delivery.
        playControlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(packagePrefix + ".amazon.update_play_controls")) {
                    updatePlayControls();
                } else if(action.equals(packagePrefix + ".amazon.hide_progress_dialog")) {
                    hideProgressDialog(null);
                }
            }
        };
        // Registered on every onViewCreated, paired with the unregister calls in onFragmentStop
        // and onDestroy.
        getBroadcastManager().registerReceiver(playControlsReceiver, playControlFilter);
    }

    /**
     * Goes through a broadcast instead of calling updatePlayControls directly, so this fragment's
     * own receiver and any other receiver for the action are refreshed alike.
     */
    private void sendPlayControlsUpdate() {
        Intent intent = new Intent();
        intent.setAction(packagePrefix + ".amazon.update_play_controls");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Gives an empty string instead of null when there is no container info, so the preset dialog
     * intent always carries a string.
     */
    private String getAlbumArtUrl() {
        if (amazonManager.getContainerInfo() != null) {
            return amazonManager.getContainerInfo().getImageUrl();
        }
        return "";
    }

    /**
     * Also used for the station name in the rating-failure broadcasts, with the same empty-string
     * fallback.
     */
    protected String getTitleText() {
        if (amazonManager.getContainerInfo() != null) {
            return amazonManager.getContainerInfo().getName();
        }
        return "";
    }


    /**
     * Sends one playback event (seek start or stop) off the UI thread; everything it needs is
     * captured when it is built, so later changes to the current track don't affect it.
     */
    private class SeekTask extends MediumPriorityAsyncTask {

        private final PlaybackEventType eventType;
        private final PlaybackReason reason;
        private final String playbackEventCollector;
        private final long positionMs;


        SeekTask(PlaybackEventType playbackEventType, PlaybackReason reason, String playbackEventCollector, long positionMs) {
            this.eventType = playbackEventType;
            this.reason = reason;
            this.playbackEventCollector = playbackEventCollector;
            this.positionMs = positionMs;
        }


        protected AmazonResult runSeek(Void... params) {
            AmazonResult errorCode = AmazonResult.SUCCESS;
            // Returns SUCCESS after the report, because this method catches no exception.
            amazonManager.reportPlaybackEvent(this.eventType, this.reason, this.playbackEventCollector, this.positionMs);
            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSeek((Void[]) params);
        }

    }

    /**
     * Drives one thumbs rating: onPreExecute2 changes the track's rating locally, runRating sends
     * it in the background and onRatingResult clears the in-progress flag and reports success or
     * failure.
     */
    private class RatingTask extends MediumPriorityAsyncTask {
        private final ThumbsRating rating;
        /**
         * Set in onPreExecute2 and read by runRating to decide whether the request sends NEUTRAL
         * instead of the button's own rating.
         */
        private boolean neutralized;
        /**
         * Stays null when runRating never calls rateTrack or when it throws; onRatingResult tells
         * success from failure by that.
         */
        private TrackRatingResponse response;

        public RatingTask(ThumbsRating rating) {
            this.rating = rating;
        }

        @Override
        protected void onPostExecute(Object result) {
           // Passes the background result to onRatingResult, which calls super.onPostExecute
           // itself.
           onRatingResult((AmazonResult) result);
        }

        @Override
        protected void onPreExecute2() {
            // Dereferences currentTrack without a null check, relying on the click handlers having
            // checked the track and its definition just before starting the task.
            super.onPreExecute2();
            // Apply the new rating locally before the request is sent
            switch (rating) {
                case THUMBS_UP:
                    ratingInProgress = true;
                    // For thumbs up, a true hasSubscriptionFeature result for the track tag sets
                    // NEUTRAL and marks the task neutralized, so runRating sends NEUTRAL;
                    // otherwise THUMBS_UP is set and sent.
                    if(amazonManager.hasSubscriptionFeature(currentTrack.getTrackDefinition().getTrackTag())) {
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                        this.neutralized = true;
                    }
                    else {
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_UP.name());
                        this.neutralized = false;
                    }
                    updatePlayControls();
                    break;
                case THUMBS_DOWN:
                    ratingInProgress = true;
                    // Thumbs down makes the same choice through hasCapability instead of
                    // hasSubscriptionFeature.
                    if(amazonManager.hasCapability(currentTrack.getTrackDefinition().getTrackTag())) {
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                        this.neutralized = true;

                    }
                    else {
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_DOWN.name());
                        this.neutralized = false;
                        // The dislike toast appears only when a real thumbs-down is applied, not
                        // when the rating is set to NEUTRAL.
                        showDislikeDialog();
                    }
                    updatePlayControls();
                    break;
            }
        }

        protected AmazonResult runRating(Void... params) {
            AmazonResult errorCode = AmazonResult.SUCCESS;
            // If the track was cleared in the meantime, SUCCESS comes back with a null response,
            // which onRatingResult handles as a failure.
            if (currentTrack != null) {
                try {
                    switch (this.rating) {
                        case THUMBS_UP:
                            if (!this.neutralized)
                                this.response = amazonManager.rateTrack(ThumbsRating.THUMBS_UP, currentTrack);
                            else
                                this.response = amazonManager.rateTrack(ThumbsRating.NEUTRAL, currentTrack);
                            break;
                        case THUMBS_DOWN:
                            if (!this.neutralized)
                                this.response = amazonManager.rateTrack(ThumbsRating.THUMBS_DOWN, currentTrack);
                            else
                                this.response = amazonManager.rateTrack(ThumbsRating.NEUTRAL, currentTrack);
                            break;
                    }
                    return errorCode;
                } catch (AmazonException e) {
                    e.printStackTrace();
                    errorCode = e.getErrorEnum();
                    ratingInProgress = false;
                    return errorCode;
                }
            } else {
                return errorCode;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRating((Void[]) params);
        }


        /**
         * The task's result handler, reached through onPostExecute. A SUCCESS code with a non-null
         * response shows that response's message. Any other outcome leads to the rating-failed
         * broadcast.
         */
        protected void onRatingResult(AmazonResult errorCode) {
            // Calls the superclass onPostExecute directly, because this class's own onPostExecute
            // calls this method and would otherwise loop forever.
            super.onPostExecute(errorCode);
            if (errorCode == AmazonResult.SUCCESS) {
                // A success with a response but no message gives no toast and no failure
                // broadcast.
                if (this.response != null) {
                    if (this.response.getMessage() != null) {
                        switch (rating) {
                            case THUMBS_UP:
                            case THUMBS_DOWN:
                                Toast.makeText(getFragmentContext(), "" + this.response.getMessage(), Toast.LENGTH_SHORT).show();
                                break;

                        }
                    }
                } else {
                    // Repeats the NEUTRAL-or-rating choice made in onPreExecute2 with the same
                    // tests, so the track keeps the rating that was applied locally.
                    if (currentTrack != null && this.rating == ThumbsRating.THUMBS_UP) {
                        if(amazonManager.hasSubscriptionFeature(currentTrack.getTrackDefinition().getTrackTag()))
                            currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                        else
                            currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_UP.name());
                    } else if (currentTrack != null && this.rating == ThumbsRating.THUMBS_DOWN) {
                        if(amazonManager.hasCapability(currentTrack.getTrackDefinition().getTrackTag()))
                            currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                        else
                            currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_DOWN.name());
                    }

                    // Dismisses any progress dialog before the failure broadcast, which carries
                    // the station name and track title.
                    hideProgressDialog(null);
                    Intent intent = new Intent();
                    intent.setAction(packagePrefix + ".amazon.now_playing_radio_track_rating_failed");
                    // The station name falls back to an empty string when no container info is
                    // available.
                    intent.putExtra(packagePrefix + ".amazon.extra.station_name", getTitleText());
                    intent.putExtra(packagePrefix + ".amazon.extra.track_name", currentTrack != null ? currentTrack.getTrackDefinition().getTitle() : "");
                    getBroadcastManager().sendBroadcast(intent);

                }
                // Runs after both success outcomes, so the buttons are always turned back on and
                // refreshed through the broadcast.
                ratingInProgress = false;
                sendPlayControlsUpdate();
            } else {
                // Failure branch: sets the local rating again with the same tests as onPreExecute2
                // before the buttons are turned back on.
                if (currentTrack != null && this.rating == ThumbsRating.THUMBS_UP) {
                    if(amazonManager.hasSubscriptionFeature(currentTrack.getTrackDefinition().getTrackTag()))
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                    else
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_UP.name());
                } else if (currentTrack != null && this.rating == ThumbsRating.THUMBS_DOWN) {
                    if(amazonManager.hasCapability(currentTrack.getTrackDefinition().getTrackTag()))
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.NEUTRAL.name());
                    else
                        currentTrack.getTrackDefinition().setThumbRating(ThumbsRating.THUMBS_DOWN.name());

                }
                // Cleared before the refresh broadcast, so isRatingEnabled already returns true
                // when the controls are redrawn.
                ratingInProgress = false;
                sendPlayControlsUpdate();

                Intent intent = new Intent();
                intent.setAction(packagePrefix + ".amazon.now_playing_radio_track_rating_failed");
                intent.putExtra(packagePrefix + ".amazon.extra.station_name", getTitleText());
                // The track name falls back to an empty string when no current track remains.
                intent.putExtra(packagePrefix + ".amazon.extra.track_name", currentTrack != null ? currentTrack.getTrackDefinition().getTitle() : "");
                getBroadcastManager().sendBroadcast(intent);
            }

        }

    }


}
