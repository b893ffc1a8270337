/*
 * Shows IxsaVex track metadata with thumbs-down, thumbs-up, play/pause and next controls.
 * updateNowPlayingViews refreshes the cached playbackMetaData from IxsaVex on each redraw, and the
 * button-enabled and thumbs-selected checks read that cache. A thumbs click starts a ToggleTask
 * that calls toggleBlock or toggleLike. On success it broadcasts the result, and the receiver
 * registered in bindViews stores the status in the cached metadata and redraws. toggleInProgress
 * rejects further thumbs clicks until the running task finishes. The receiver is registered in
 * bindViews and unregistered in onFragmentStop.
 */
package app.nowplaying;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaybackMetaData;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.ToggleStatus;
import com.solrovia.garrabex.widget.BasePlaybackFragment;
import com.solrovia.garrabex.widget.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Now-playing screen for IxsaVex playback with like and block toggles. A toggle result is not
 * applied directly. It is sent as a broadcast through getBroadcastManager(), and this fragment's
 * own receiver updates the cached metadata and redraws the controls.
 */
public class NowPlayingToggleFragment extends BasePlaybackFragment {
    /**
     * Sent as a Serializable intent extra so the receiver knows which status field to update.
     */
    enum ToggleType {
        TOGGLE_LIKE, TOGGLE_BLOCK
    }

    /**
     * These action and extra keys are shared by ToggleTask, which sends, and toggleReceiver, which
     * receives. Changing one side without the other silently drops updates.
     */
    private static final String NOW_PLAYING_UPDATE_TOGGLE_CONTROLS_INTENT_ACTION = "com.solrovia.garrabex.ixsavex.update_toggle_controls_intent_action";
    private static final String NOW_PLAYING_HIDE_PROGRESS_ACTION = "com.solrovia.garrabex.ixsavex.now_playing_hide_progress";
    private static final String NOW_PLAYING_TOGGLE_STATUS_EXTRA_NAME = "com.solrovia.garrabex.ixsavex.extra.toggle_status";
    private static final String NOW_PLAYING_TOGGLE_TASK_TYPE_EXTRA_NAME = "com.solrovia.garrabex.ixsavex.extra.toggle_task_type";

    private IxsaVex ixsaVex;
    private PlaybackMetaData playbackMetaData;
    /**
     * Set in the ToggleTask constructor, before any background work, so a second click is ignored
     * at once. It is cleared in onToggleComplete whatever the result.
     */
    private boolean toggleInProgress;
    /**
     * Recreated on every bindViews and unregistered in onFragmentStop, so broadcasts that arrive
     * while the fragment is stopped are not applied.
     */
    private BroadcastReceiver toggleReceiver;

    private PlaybackMetaData getPlaybackMetaData() {
        return playbackMetaData;
    }

    @Override
    protected boolean supportsToggles() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return StringIds.nowPlayingLayout;
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        super.onFragmentCreated(savedInstanceState);
        // Retained across configuration changes. ixsaVex, playbackMetaData and
        // toggleInProgress therefore survive a rotation even though nothing is written to the
        // saved-state bundle.
        this.setRetainInstance(true);
    }

    @Override
    protected void bindViews(Context context, View rootView, Bundle savedInstanceState) {
        super.bindViews(context, rootView, savedInstanceState);

        // set up a receiver to listen for updates to the like and block toggle status
        final IntentFilter filter = new IntentFilter();
        filter.addAction(NOW_PLAYING_UPDATE_TOGGLE_CONTROLS_INTENT_ACTION);
        filter.addAction(NOW_PLAYING_HIDE_PROGRESS_ACTION);
        toggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case NOW_PLAYING_UPDATE_TOGGLE_CONTROLS_INTENT_ACTION:
                            ToggleStatus toggleStatus = (ToggleStatus) intent.getSerializableExtra(NOW_PLAYING_TOGGLE_STATUS_EXTRA_NAME);
                            ToggleType toggleTaskType = (ToggleType) intent.getSerializableExtra(NOW_PLAYING_TOGGLE_TASK_TYPE_EXTRA_NAME);
                            // If no metadata has been drawn yet or the status extra is missing,
                            // the update is dropped and nothing is redrawn.
                            if (getPlaybackMetaData() != null && toggleStatus != null) {
                                switch (toggleTaskType) {
                                    case TOGGLE_LIKE:
                                        getPlaybackMetaData().setToggleLikeStatus(toggleStatus);
                                        break;
                                    case TOGGLE_BLOCK:
                                        getPlaybackMetaData().setToggleBlockStatus(toggleStatus);
                                        break;
                                }
                                // The status is stored before this call so that isThumbsUpSelected
                                // and isThumbsDownSelected read the new value.
                                updatePlayControls();
                            }
                            break;
                        case NOW_PLAYING_HIDE_PROGRESS_ACTION:
                            hideProgressDialog(null);
                            break;
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(toggleReceiver, filter);
    }

    /**
     * For message metadata, play/pause, next and both thumbs are disabled. Every other button, and
     * every button for non-message metadata, stays enabled.
     */
    @Override
    protected boolean isButtonEnabled(ControlButton button) {
        if (playbackMetaData != null && playbackMetaData.isMessage()) {
            switch (button) {
                case PLAY_PAUSE:
                case NEXT_TRACK:
                case THUMBS_UP:
                case THUMBS_DOWN: return false;
                default: return true;
            }
        }

        return true;
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.ixsavex.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        // The album art URL is null when no metadata has been loaded yet.
        intent.putExtra("album_art_url_string", playbackMetaData != null ? playbackMetaData.getAlbumArtURI() : null);
        intent.putExtra("service_icon_drawable_res", ResourceIds.ixsaVexServiceIcon);
        intent.putExtra("title_text_string", ixsaVex.getStationName());
        // name of the first device in the zone, followed by how many more there are
        List devices = zoneUtils.getDevices(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder builder = new StringBuilder();
        if (devices != null && devices.size() > 0) {
            builder.append(((DeviceGroup) devices.get(0)).getName());
            if (devices.size() > 1) {
                builder.append(" (+");
                builder.append(devices.size() - 1);
                builder.append(")");
            }
        }
        intent.putExtra("sub_text_string", builder.toString());
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // no state to save
    }

    @Override
    protected void onRestoreState(Bundle instantState) {
        // no state to restore
    }

    @Override
    protected int getNowPlayingThemeRes() {
        return ResourceIdsSetSeven.ixsaVexLabel;
    }

    @Override
    protected int getSubtitleResId() {
        return StringIds.nowPlayingSubtitle;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Falls back to the base subtitle when IxsaVex has no station name.
        return IxsaVex.getInstance().getStationName() == null ? super.getSubtitle() : IxsaVex.getInstance().getStationName();
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.ixsaVexIcon;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.IXSAVEX_MEDIA;
    }

    @Override
    protected boolean showsArtwork() {
        return false;
    }

    @Override
    protected ArrayList<ControlButton> getControlButtons() {
        ArrayList<ControlButton> controlButtons = new ArrayList<>();
        // The list order sets the buttons passed to the base class: thumbs down, thumbs up,
        // play/pause, next.
        controlButtons.add(ControlButton.THUMBS_DOWN);
        controlButtons.add(ControlButton.THUMBS_UP);
        controlButtons.add(ControlButton.PLAY_PAUSE);
        controlButtons.add(ControlButton.NEXT_TRACK);
        return controlButtons;
    }

    @Override
    protected ZoneId getZone() {
        return ApplicationSingleton.getInstance().getActiveZone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ixsaVex is only set here, so showSavedPresetDialog and updateNowPlayingViews depend on
        // the fragment being attached first.
        ixsaVex = IxsaVex.getInstance();
    }

    @Override
    protected boolean isThumbsDownSelected() {
        // Block counts as selected only when a block status exists with code 0. Unlike like, there
        // is no fallback, so a missing status means not selected.
        return playbackMetaData != null && playbackMetaData.getToggleBlockStatus() != null && playbackMetaData.getToggleBlockStatus().getStatus() == 0;
    }

    @Override
    protected boolean isThumbsUpSelected() {
        // A toggle status, once stored by the receiver, takes precedence, with code 1 meaning
        // liked. Before any toggle, the metadata's own isLike flag decides.
        if (playbackMetaData != null) {
            if (playbackMetaData.getToggleLikeStatus() == null) {
                return playbackMetaData.isLike();
            } else {
                return playbackMetaData.getToggleLikeStatus().getStatus() == 1;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onThumbsDownClicked(View v) {
        // Ignored while a toggle runs or before metadata is loaded, since the task needs the track
        // id.
        if(!toggleInProgress && playbackMetaData != null) {
            new ToggleTask(playbackMetaData.getId(), ToggleType.TOGGLE_BLOCK).execute();
        }
    }

    @Override
    protected void onThumbsUpClicked(View v) {
        if(!toggleInProgress && playbackMetaData != null) {
            new ToggleTask(playbackMetaData.getId(), ToggleType.TOGGLE_LIKE).execute();
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView iv, TextView line1, TextView line2, TextView line3, boolean isRemotePlayer) {
        // set album, artist, song
        playbackMetaData = ixsaVex.getCurrentMetadata();
        if (playbackMetaData != null) {
            line1.setText(playbackMetaData.getSongName());
            // Without a third line, artist and album share line2. For example, artist X with album
            // Y gives "X - Y", album only gives "Y", and neither gives "".
            if (line3 == null) {
                String artistAndAlbumLabel = "";
                if (playbackMetaData.getArtistName() != null && !StringUtils.isEmpty(playbackMetaData.getArtistName())) {
                    artistAndAlbumLabel = playbackMetaData.getArtistName();
                }

                if (playbackMetaData.getAlbumName() != null && !StringUtils.isEmpty(playbackMetaData.getAlbumName())) {
                    if (!StringUtils.isEmpty(artistAndAlbumLabel)) {
                        artistAndAlbumLabel += " - ";
                    }
                    artistAndAlbumLabel += playbackMetaData.getAlbumName();
                }
                line2.setText(artistAndAlbumLabel);
                line2.setSelected(true);
            } else {
                line2.setText(playbackMetaData.getArtistName());
                line3.setText(playbackMetaData.getAlbumName());
            }

            // Display local artwork if available
            Bitmap localArtwork = playbackController.getArtwork(false, ApplicationSingleton.getInstance().getActiveZone());
            if (localArtwork != null) {
                setAlbumArt(localArtwork);
            } else {
                // Fetch artwork
                if (playbackMetaData.getAlbumArtURI() != null) {
                    ImageLoader.getInstance().loadSvgInto(playbackMetaData.getAlbumArtURI(), iv, getDefaultArtResId(), new ImageLoader.SvgLoadListener() {
                        @Override
                        public void onSvgLoaded(PictureDrawable svg) {
                            // The SVG is drawn to a bitmap twice: once for this view and once to
                            // hand to the player for the active zone along with its URI.
                            setAlbumArt(ImageLoader.getInstance().drawToBitmap(svg));
                            // Hand the album art on to the player for this zone
                            PlayerFacade.getInstance().setAlbumArt(ImageLoader.getInstance().drawToBitmap(svg), getPlaybackMetaData().getAlbumArtURI(), getZone());
                        }

                        @Override
                        public void onLoadFallback() {
                            // When the SVG cannot be used, the default artwork resource is shown
                            // instead.
                            setAlbumArt(BitmapFactory.decodeResource(getFragmentContext().getResources(), getDefaultArtResId()));
                        }
                    });
                }

                // Set the placeholder artwork
                Bitmap defaultArt = BitmapFactory.decodeResource(getFragmentContext().getResources(), getDefaultArtResId());
                if (defaultArt != null) {
                    setAlbumArt(defaultArt);
                }
            }
        }
    }

    @Override
    protected void onFragmentStop() {
        super.onFragmentStop();
        // reset the color of the panel
        FragmentActivity activity = getActivity();
        // Resets the panel background to the panelBackground color, but only on activities of the
        // master-volume type.
        if (activity instanceof AppCompatActivity && activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            ((GarraBexAppCompatActivityWithMasterVolume) activity).setPanelBackground(new ColorDrawable(androidx.core.content.ContextCompat.getColor(getFragmentContext(), StringIds.panelBackground)), false);
        }
        // Pairs with the registration in bindViews. A ToggleTask that finishes after this still
        // broadcasts, but the result no longer reaches the cached metadata.
        getBroadcastManager().unregisterReceiver(toggleReceiver);
    }

    /**
     * Runs one toggle: doInBackground forwards to runToggle, and onPostExecute casts the returned
     * error code and forwards it to onToggleComplete.
     */
    @SuppressLint("StaticFieldLeak")
    private class ToggleTask extends MediumPriorityAsyncTask {

        private final String contentId;
        private final ToggleType toggleType;
        /**
         * Written by runToggle and read by onToggleComplete. It stays null when the toggle call
         * throws, but no broadcast is sent then.
         */
        private ToggleStatus toggleStatus;

        ToggleTask(String contentId, ToggleType toggleType) {
            this.contentId = contentId;
            this.toggleType = toggleType;
            toggleInProgress = true;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return runToggle((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object result) {
            onToggleComplete((IxsaVexErrorCode) result);
        }

        /**
         * Success is the default, so any IxsaVexException replaces it with its error code.
         * The in-progress flag is set only for a recognised toggle type.
         */
        protected IxsaVexErrorCode runToggle(Void... params) {
            IxsaVexErrorCode result = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;
            try {
                switch (toggleType) {
                    case TOGGLE_BLOCK:
                        toggleInProgress = true;
                        toggleStatus = IxsaVex.getInstance().toggleBlock(contentId);
                        break;
                    case TOGGLE_LIKE:
                        toggleInProgress = true;
                        toggleStatus = IxsaVex.getInstance().toggleLike(contentId);
                        break;
                }
            } catch (IxsaVexException e) {

                result = e.getErrorEnum();
            }
            return result;
        }

        protected void onToggleComplete(IxsaVexErrorCode result) {
            // The onPostExecute override does not call super itself, so the base class's handling
            // is invoked here.
            super.onPostExecute(result);
            // Cleared before the result check, so a failed toggle also re-enables clicks. A
            // failure sends nothing, leaving the controls in their previous state.
            toggleInProgress = false;
            if (result == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS) {
                Intent intent = new Intent(NOW_PLAYING_UPDATE_TOGGLE_CONTROLS_INTENT_ACTION);
                // Both extras are Serializable, and the receiver casts them back to ToggleType and
                // ToggleStatus.
                intent.putExtra(NOW_PLAYING_TOGGLE_TASK_TYPE_EXTRA_NAME, toggleType);
                intent.putExtra(NOW_PLAYING_TOGGLE_STATUS_EXTRA_NAME, toggleStatus);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
