/*
 * Radio version of the now-playing screen: station title, thumbs-down, previous, play/pause, next
 * and thumbs-up controls, and background rating tasks. ratingTask marks the one rating in
 * progress, and startRatingTask ignores taps while it is set. onPause cancels unfinished tasks
 * recorded in pendingRatingTasks and resets both. A RatingTask likes or dislikes the current track
 * on the current station off the UI thread, then refreshes the controls and clears ratingTask.
 * Next track sends a command to the controller and, unless the result is a PlayerQueue, opens the
 * skip-limit dialog instead of advancing.
 */
package rhapsody.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerQueue;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@link AbsRhapsodyNowPlayingFragment} shows the radio now playing view.
 */
public class RhapsodyRadioNowPlayingFragment extends AbsRhapsodyNowPlayingFragment {
    /**
     * Non-null while a rating is in progress; cleared by onRatingResult or onPause.
     */
    private RatingTask ratingTask;
    /**
     * Tasks keyed by action through buildRatingTaskKey; each constructor adds its task and each
     * onRatingResult removes it.
     */
    private final Map<String, RatingTask> pendingRatingTasks = new LinkedHashMap<>();

    /**
     * Read once in onFragmentCreated and not refreshed; while null, the base title is used.
     */
    private StationData station;

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.RHAPSODY_RADIO;
    }

    @Override
    protected CharSequence getTitleText() {
        return station != null ? station.getName() : super.getTitleText();
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        super.onFragmentCreated(savedInstanceState);
        // Runs after super, which is where rhapsodyManager is set.
        station = rhapsodyManager.getCurrentStation();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> buttons = new ArrayList<>();
        buttons.add(ControlButton.THUMBS_DOWN);
        buttons.add(ControlButton.PREVIOUS_TRACK);
        buttons.add(ControlButton.PLAY_PAUSE);
        buttons.add(ControlButton.NEXT_TRACK);
        buttons.add(ControlButton.THUMBS_UP);
        return buttons;
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    /**
     * Only the thumbs buttons can be enabled, and only while a station is current and the service
     * reports rating available for it; every other button returns false here.
     */
    @Override
    protected boolean isButtonEnabled(ControlButton button) {
        boolean enabled;

        switch (button) {
            case THUMBS_UP:
            case THUMBS_DOWN:
                enabled = rhapsodyManager.getCurrentStation() != null
                        && rhapsodyManager.isRatingAvailable(rhapsodyManager.getCurrentStation().getId());
                break;
            default:
                enabled = false;
                break;
        }
        return enabled;
    }

    @Override
    protected boolean isThumbsUpSelected() {
        // Liked state comes from the service by the shown track's id; false with no track.
        return currentTrack != null && rhapsodyManager.isTrackLiked(currentTrack.getId());
    }

    @Override
    protected boolean isThumbsDownSelected() {
        return currentTrack != null && rhapsodyManager.isTrackDisliked(currentTrack.getId());
    }

    @Override
    protected final void onSkipClicked() {
        final Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.rhapsody.skip_limit_dialog_fragment");
        getLocalBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected void onNextTrackClicked(View view) {
        // Sends a command with these fixed arguments for the current zone; a PlayerQueue result
        // lets the base advance, and any other result opens the skip-limit dialog.
        if ((PlaybackResult) playbackController.sendCommand(391802, "fe23ht2207d99r74oif169a5fwz035h634g65q64",
                zoneUtils.getCurrentZone(), Boolean.TRUE) instanceof PlayerQueue) {
            super.onNextTrackClicked(view);
        } else {
            onSkipClicked();
        }
    }

    @Override
    protected void onThumbsDownClicked(View view) {
        startRatingTask(ControlButton.THUMBS_DOWN);
    }

    @Override
    protected void onThumbsUpClicked(View view) {
        startRatingTask(ControlButton.THUMBS_UP);
    }

    private void startRatingTask(ControlButton action) {
        // One rating at a time: a tap while a rating is running is dropped, not queued.
        if (ratingTask == null) {
            ratingTask = new RatingTask(action);
            ratingTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unfinished tasks are cancelled, then the map and ratingTask are reset, so the next tap
        // can start a rating even if a cancelled task never reaches onRatingResult.
        for (RatingTask pendingTask : pendingRatingTasks.values()) {
            if (pendingTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
                pendingTask.cancel2(true);
            }
        }
        pendingRatingTasks.clear();
        ratingTask = null;
    }

    private String buildRatingTaskKey(ControlButton action) {
        // One key per action, built from the action's string form, so two tasks for the same
        // action share an entry.
        return "getRatingTaskLookupID-" + action;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.radioNowPlayingMenu;
    }

    /**
     * AsyncTask for Rhapsody rating action.
     */
    private class RatingTask extends PriorityAsyncTask<Void, Void, RhapsodyErrorEnum> {
        private final ControlButton ratingAction;

        public RatingTask(ControlButton action) {
            this.ratingAction = action;
            // Added to the map at construction, before execute, so onPause can cancel it even before it
            // starts.
            pendingRatingTasks.put(buildRatingTaskKey(action), this);
        }

        @Override
        protected void onPostExecute(RhapsodyErrorEnum result) {
            // The finished task runs the shared cleanup in onRatingResult.
            onRatingResult(result);
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            final View menuItemView = getControlView(ratingAction);
            setControlEnabled(menuItemView, true, false);
        }

        @Override
        protected int getPriority() {
            return 5;
        }

        @Override
        protected RhapsodyErrorEnum doInBackground(Void... voids) {
            return performRating(voids);
        }

        protected RhapsodyErrorEnum performRating(Void... voids) {
            try {
                // The station is read once so both the check and the call use the same one.
                final StationData currentStation = rhapsodyManager.getCurrentStation();
                switch (ratingAction) {
                    case THUMBS_UP:
                        // Liking is skipped when the track is already liked, with no track, or
                        // with no station; the task still reports success.
                        if (currentTrack != null && currentStation != null && !isThumbsUpSelected()) {
                            rhapsodyManager.likeTrack(currentTrack.getId(), currentStation
                                    .getId());
                        }
                        break;
                    case THUMBS_DOWN:
                        if (currentTrack != null && currentStation != null && !isThumbsDownSelected()) {
                            rhapsodyManager.dislikeTrack(currentTrack.getId(), currentStation
                                    .getId());
                        }
                        break;
                    default:
                        break;
                }
            } catch (RhapsodyException e) {
                // The generic error also opens the skip-limit dialog; every error enum is returned
                // to onPostExecute either way.
                if (e.getErrorEnum() == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR) {
                    final Intent i = new Intent();
                    i.setAction("com.solrovia.garrabex.rhapsody.skip_limit_dialog_fragment");
                    getLocalBroadcastManager().sendBroadcast(i);
                }
                return e.getErrorEnum();
            }
            // Returned whenever nothing threw, including when no service call was made.
            return RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
        }

        /**
         * Runs the base onPostExecute, removes this task's key, refreshes the controls, then clears
         * ratingTask so a new rating can start.
         */
        protected void onRatingResult(RhapsodyErrorEnum error) {
            super.onPostExecute(error);
            pendingRatingTasks.remove(buildRatingTaskKey(ratingAction));
            updatePlayControls();
            ratingTask = null;
        }
    }
}
