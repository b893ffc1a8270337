/*
 * Drives the now-playing screen for a live radio station. It feeds station and track data from the
 * shared JalsaLinManager into the base fragment's views, and runs scan, thumbs up/down and
 * favorite actions as background tasks. A click handler starts a StationActionTask only when the
 * matching busy flag is clear. The task sets that flag, calls the manager or playback controller,
 * and hands a JalsaLinErrorCode to handleResult. handleResult then shows a toast, broadcasts an
 * update, or stops playback and asks for this screen to be popped. onAttach must run before the
 * view and control callbacks, because it sets radioManager and the favorite text formats they
 * read.
 */
package app.nowplaying2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.jalsalin.playlists.LiveStationCreateTask;
import app.jalsalin.playlists.Refreshable;
import app.briraria.JalsaLinHelper;
import app.ui.MediumPriorityAsyncTask;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinAlertDialogFragment;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.VoteType;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinSingleton;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.FavoriteStationType;
import com.solrovia.garrabex.sdk.jalsalin.Track;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.BasePlaybackFragment.ControlButton;

import java.util.ArrayList;

import util.StringUtils;

public class NowPlayingLiveRadioFragment extends NowPlayingBaseFragment implements Refreshable {
    private final String logTag;
    /**
     * Set in bindViews and passed to unregisterReceiver in onFragmentStop, so each stop expects an
     * earlier bindViews.
     */
    private BroadcastReceiver stationReceiver;
    /**
     * Bound to the main looper in onViewCreated; handleResult posts the refresh that follows a
     * scan through it.
     */
    private Handler mainHandler;
    /**
     * Shared manager fetched in onAttach; most overrides dereference it, so they may only run
     * after attach.
     */
    private JalsaLinManager radioManager;
    /**
     * Loaded from resources in onAttach; handleResult fills this and removeFavoriteFormat with the
     * current station name through String.format.
     */
    private String addFavoriteFormat;
    private String removeFavoriteFormat;
    /**
     * Each flag is set inside the background task and cleared when that step returns or an
     * JalsaLinException is caught. The click handlers read them before starting a new task.
     */
    private boolean updatingFavorite, scanning, voting, actionSucceeded;
    private LiveStationCreateTask listener;

    public NowPlayingLiveRadioFragment() {
        logTag = "NowPlayingLiveRadioFragment - ";
    }

    /**
     * The four background actions StationActionTask can run; both switches in the task pick their
     * work and their feedback by this value.
     */
    private enum ActionType {
        SCAN, VOTE_UP, VOTE_DOWN, UPDATE_FAVORITE
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs one ActionType off the UI thread. The object reaching onPostExecute is cast to
     * JalsaLinErrorCode, so runInBackground must keep returning that type.
     */
    private class StationActionTask extends MediumPriorityAsyncTask {
        /**
         * Fixed at construction, so one task instance performs exactly one action and reports on
         * that same action.
         */
        private final ActionType action;

        StationActionTask(ActionType action) {
            this.action = action;
        }

        @Override
        protected void onPostExecute(Object ob) {
            handleResult((JalsaLinErrorCode) ob);
        }

        @Override
        protected void onPreExecute2() {
            // Only a scan shows the progress dialog; votes and favorite changes run without one.
            if (action == ActionType.SCAN) {
                showProgressDialog();
            }
        }

        /**
         * Called on the background thread by doInBackground. The code starts at SUCCESS and keeps
         * it unless a JalsaLinException is caught, in which case that exception's code is
         * returned. Non-scan actions first need stored credentials; without them
         * JALSALIN_INVALID_USER is returned before any flag is touched.
         */
        protected JalsaLinErrorCode performAction(Void... voids) {
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;

            if (action != ActionType.SCAN && !JalsaLinHelper.hasCredentials(requireContext())) {
                return JalsaLinErrorCode.JALSALIN_INVALID_USER;
            }

            try {
                Track track;
                switch (action) {
                    case UPDATE_FAVORITE:
                        updatingFavorite = true;
                        // actionSucceeded takes what toggleFavoriteStation returns, read before
                        // the manager call below; handleResult shows the removed-format toast when
                        // it is true and the added-format toast when false.
                        actionSucceeded = toggleFavoriteStation();
                        // Passes the current station's id as a string plus its name, so a current
                        // live station must be set here.
                        radioManager.startPlayback(String.valueOf(radioManager.getCurrentLiveStation().getId()), radioManager.getCurrentLiveStation().getName(), FavoriteStationType.LR);
                        updatingFavorite = false;
                        break;
                    case VOTE_UP:
                        voting = true;
                        track = radioManager.getTrack();
                        // A null track or a zero track id skips both manager calls, and the step
                        // still ends with SUCCESS.
                        if (track != null && track.getTrackId() != 0) {
                            // The state read before voting is kept in actionSucceeded;
                            // handleResult shows the thumbs-up toast only when it is false.
                            actionSucceeded = radioManager.isSettingEnabled(track.getTrackId());
                            radioManager.playStationById(track.getTrackId(), String.valueOf(radioManager.getCurrentLiveStation().getId()), VoteType.THUMBS_UP);
                        }
                        voting = false;
                        break;
                    case VOTE_DOWN:
                        voting = true;
                        track = radioManager.getTrack();
                        if (track != null && track.getTrackId() != 0) {
                            // As with VOTE_UP, the state read before voting goes to
                            // actionSucceeded, and the thumbs-down toast appears only when it is
                            // false.
                            actionSucceeded = radioManager.isFeatureEnabled(track.getTrackId());
                            radioManager.playStationById(track.getTrackId(), String.valueOf(radioManager.getCurrentLiveStation().getId()), VoteType.THUMBS_DOWN);
                        }
                        voting = false;
                        break;
                    case SCAN:
                        scanning = true;
                        // Scans the zone from getZone, which is the current zone from zoneUtils;
                        // this is the one action that needs no credentials.
                        playbackController.startScan(getZone());
                        scanning = false;
                        break;
                    default:
                        break;
                }
            } catch (JalsaLinException e) {
                e.printStackTrace();
                errorCode = e.getJalsaLinErrorEnum();
                updatingFavorite = false;
                voting = false;
                scanning = false;
                actionSucceeded = false;
            }

            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Bridges the untyped task signature to performAction; the returned object is the
            // JalsaLinErrorCode that onPostExecute casts back.
            return performAction((Void[]) objects);
        }

        /**
         * Called from onPostExecute. On SUCCESS it first broadcasts the favorite-update action,
         * which the receiver set up in bindViews answers with updatePlayControls, and then gives
         * feedback for the action. A missing user gets a sign-in-or-sign-up dialog request by
         * broadcast. A full favorites list gets a toast.
         */
        protected void handleResult(JalsaLinErrorCode result) {
            if (result == JalsaLinErrorCode.SUCCESS) {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.iheart.station_favorite_update");
                getBroadcastManager().sendBroadcast(i);

                switch (action) {
                    case UPDATE_FAVORITE:
                        if (actionSucceeded) {
                            Toast.makeText(requireContext(), String.format(removeFavoriteFormat,
                                    radioManager.getCurrentLiveStation().getName()), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), String.format(addFavoriteFormat,
                                    radioManager.getCurrentLiveStation().getName()), Toast.LENGTH_SHORT).show();
                        }
                        JalsaLinHelper.getInstance().getPodcastCache().add("MyStationsFragment", null);
                        break;
                    case VOTE_UP:
                        if (!actionSucceeded) {
                            Toast.makeText(requireContext(), StringResourceIds.thumbs_up_toast, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case VOTE_DOWN:
                        if (!actionSucceeded) {
                            Toast.makeText(requireContext(), StringResourceIds.thumbs_down_toast, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case SCAN:
                        // The refresh after a scan goes through mainHandler, which onViewCreated
                        // bound to the main looper.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } else if (result == JalsaLinErrorCode.JALSALIN_INVALID_USER) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                        JalsaLinAlertDialogFragment.AlertDialogType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                getBroadcastManager().sendBroadcast(intent);
            } else if (result == JalsaLinErrorCode.JALSALIN_FAVORITE_SIZE_EXCEEDED) {
                Toast.makeText(requireContext(), StringResourceIds.favorites_limit_reached, Toast.LENGTH_SHORT).show();
            } else {
                // Fallback for every other error code: playback on the current zone stops before
                // the pop request, carrying the playback-error string id and this fragment's tag,
                // is broadcast.
                playbackController.stopPlayback(zoneUtils.getCurrentZone());
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", StringResourceIds.playback_error);
                intent.putExtra("com.solrovia.garrabex.jalsalin.now_playing_fragment_tag", "NowPlayingLiveRadioFragment");
                intent.setAction("com.solrovia.garrabex.jalsalin.pop_now_playing_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected String getAlbumArtUrl() {
        // Builds a large live-station image URL keyed by the current station's id as a string.
        return ImageUtils.getScaledImageUrl(String.valueOf(radioManager.getCurrentLiveStation()
                .getId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_LARGE);
    }

    @Override
    protected CharSequence getSubtitle() {
        // With no live station set, the base class subtitle is used.
        if (radioManager.getCurrentLiveStation() != null) {
            return radioManager.getCurrentLiveStation().getName();
        }

        return super.getSubtitle();
    }

    @Override
    protected void onFavoriteClicked(View v) {
        // Skipped while a running UPDATE_FAVORITE task has updatingFavorite set.
        if (!updatingFavorite) {
            new StationActionTask(ActionType.UPDATE_FAVORITE).execute(new Void[0]);
        }
    }

    @Override
    protected boolean isLiveStream() {
        return true;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.JALSALIN_LIVE_RADIO;
    }

    @Override
    protected boolean hasContent() {
        // Content counts as present as soon as the manager reports a current track.
        return radioManager.getTrack() != null;
    }

    @Override
    protected boolean isScanAvailable() {
        // Scan is offered only for a current station that has scanning enabled.
        return radioManager.getCurrentLiveStation() != null && radioManager.getCurrentLiveStation().isScanEnabled();
    }

    @Override
    protected boolean isThumbsUpSelected() {
        // Returns false when there are no credentials, no station, a null track or a zero track
        // id; otherwise it returns the manager's answer for that track id, and a JalsaLinException
        // also yields false.
        if (requireContext() != null && JalsaLinHelper.hasCredentials(requireContext())) {
            Track track = radioManager.getTrack();
            if (radioManager.getCurrentLiveStation() != null && track != null && track.getTrackId() != 0) {
                try {
                    return radioManager.isFeatureEnabled(track.getTrackId());
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isThumbsDownSelected() {
        // Same guards and fallbacks as isThumbsUpSelected, but the answer comes from
        // isSettingEnabled for the track id.
        if (requireContext() != null && JalsaLinHelper.hasCredentials(requireContext())) {
            Track track = radioManager.getTrack();
            if (radioManager.getCurrentLiveStation() != null && track != null && track.getTrackId() != 0) {
                try {
                    return radioManager.isSettingEnabled(track.getTrackId());
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isRatingEnabled() {
        Track track = radioManager.getTrack();
        // Rating is allowed only while a track is present and that track has voting enabled.
        return track != null && track.isVotingEnabled();
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    @Override
    protected boolean supportsFavorites() {
        return false;
    }

    @Override
    protected void bindViews(Context context, View v, Bundle savedInstanceState) {
        // Listens on the shared broadcast manager: favorite updates refresh the play controls, and
        // a pop-now-playing request hides the progress dialog.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.iheart.station_favorite_update");
        filter.addAction("com.solrovia.garrabex.jalsalin.pop_now_playing");
        stationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // getAction is used without a null check; the filter admits only these two
                // actions, so it is never null here.
                if (action.equals("com.solrovia.garrabex.iheart.station_favorite_update")) {
                    updatePlayControls();
                } else if (action.equals("com.solrovia.garrabex.jalsalin.pop_now_playing")) {
                    hideProgressDialog(null);
                }
            }
        };
        getBroadcastManager().registerReceiver(stationReceiver, filter);
    }

    @Override
    public void onFragmentStop() {
        // Pairs with the registration in bindViews.
        getBroadcastManager().unregisterReceiver(stationReceiver);
    }

    @Override
    protected boolean toggleFavoriteStation() {
        // Returns whether the current station id, as a decimal string, is saved, using the same
        // credential and station guards as the thumbs checks. A failed guard or a
        // JalsaLinException gives false.
        if (requireContext() != null && JalsaLinHelper.hasCredentials(requireContext()) && radioManager.getCurrentLiveStation() != null) {
            try {
                return radioManager.isStationSaved(Integer.toString(radioManager.getCurrentLiveStation().getId()));
            } catch (JalsaLinException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Created here once the view exists; handleResult depends on it for the refresh that
        // follows a scan.
        mainHandler = new Handler(Looper.getMainLooper());
        // A new playback request in the arguments shows the progress dialog at once; PLAY_STARTED
        // in onPlayerEvent or a pop-now-playing broadcast hides it.
        if (getArguments() != null && getArguments().getBoolean("com.solrovia.garrabex.jalsalin.extra.is_new_playback_request")) {
            showProgressDialog();
        }
    }

    @Override
    protected void onControlsCreated(View v) {
    }

    @Override
    protected boolean isPlaylistScreen() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the shared manager and adds a recommendations callback; runOnUiThread moves the
        // control update it triggers onto the UI thread.
        radioManager = JalsaLinManager.getInstance();
        radioManager.addListener(new JalsaLinSingleton.RecommendationCallback() {
            @Override
            public void onRecommendationsReady() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayControls();
                    }
                });
            }
        });
        // Both formats are read on each attach and later filled with the station name in
        // handleResult.
        Resources resources = getResources();
        addFavoriteFormat = resources.getString(StringResourceIds.favorite_added_format);
        removeFavoriteFormat = resources.getString(StringResourceIds.favorite_removed_format);
    }

    @Override
    protected void onPlayerEvent(ZoneId zoneId, MediaSource source, PlayerEvent event) {
        // Only PLAY_STARTED is handled: it ends the loading dialog and refreshes the controls. All
        // other events are ignored.
        switch (event) {
            case PLAY_STARTED:
                hideProgressDialog(null);
                updatePlayControls();
                break;
            default:
                break;
        }
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList controlButtons = new ArrayList<>();
        controlButtons.add(ControlButton.THUMBS_DOWN);
        controlButtons.add(ControlButton.THUMBS_UP);
        controlButtons.add(ControlButton.PLAY_STOP);
        controlButtons.add(ControlButton.SCAN);
        controlButtons.add(ControlButton.FAVORITE);
        return controlButtons;
    }

    @Override
    public void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    protected void onActionButtonClicked(View v) {
        super.onActionButtonClicked(v);
        // The base handler runs first; a SCAN task then starts only if no scan is in its
        // background step.
        if (!scanning) {
            new StationActionTask(ActionType.SCAN).execute(new Void[0]);
        }
    }

    protected void refreshView() {
        refreshNowPlaying();
    }

    @Override
    protected void onThumbsDownClicked(View v) {
        // Both vote buttons share the voting flag, so a thumbs-down is ignored while a task for
        // either vote is mid-step.
        if (!voting) {
            new StationActionTask(ActionType.VOTE_DOWN).execute(new Void[0]);
        }
    }

    @Override
    protected void onThumbsUpClicked(View v) {
        if (!voting) {
            new StationActionTask(ActionType.VOTE_UP).execute(new Void[0]);
        }
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    protected String getTitleText() {
        // The current station is used without a null check, so a station must be set when the
        // title is requested.
        return radioManager.getCurrentLiveStation().getName();
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView title, TextView subtitle, TextView extraOne, boolean newMetadata) {
        // Refreshes first and then fills the views. With no current station, title and subtitle
        // are left as they are and only the artwork is updated.
        refreshView();
        LiveStation station = JalsaLinManager.getInstance().getCurrentLiveStation();
        if (station != null) {
            Track track = radioManager.getTrack();
            StringBuilder trackNameBuilder = new StringBuilder();
            // Track details are used only when the player facade reports something pending for the
            // zone; otherwise the station's own name and description are shown.
            if (track != null && PlayerFacade.getInstance().hasPending(getZone())) {
                title.setText(track.getTitle());
                if (StringUtils.isNotEmpty(track.getArtistName())) {
                    trackNameBuilder.append(track.getArtistName());
                }
                // The album is added only after a non-empty artist. Artist "A" with album "B"
                // gives "A - B", artist "A" alone gives "A", and an empty artist gives an empty
                // subtitle even when an album is set.
                if (StringUtils.isNotEmpty(track.getAlbum()) && trackNameBuilder.length() > 0) {
                    trackNameBuilder.append(" - ");
                    trackNameBuilder.append(track.getAlbum());
                }
                subtitle.setText(trackNameBuilder.toString());
            } else {
                title.setText(station.getName());
                subtitle.setText(station.getDescription());
            }
        }

        // Artwork is updated whether or not a station is set. The controller's bitmap for the
        // current zone comes first, then the decoded default art. If both are null, the album art
        // is left unchanged.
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
