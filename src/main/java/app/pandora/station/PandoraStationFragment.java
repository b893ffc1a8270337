/*
 * Drives the playback screen for a Pandora station, reading the current station and track from the
 * PandoraApi singleton and filling the now-playing views that the base playback fragment provides.
 * Which controls are enabled depends on the current track: with no track every control is off, and
 * ads or tracks that do not allow feedback switch off skipping or rating. Thumb ratings run one at
 * a time in a background RatingTask, and play/pause starts a PlayerControlTask that reconnects or
 * clears the cache. Unfinished tasks are registered in pendingTasks so that onPause can cancel
 * them. Menu items sign out, save the station as a preset, or play it through a loader; the
 * loader's state is written in onSaveState and restarted in onRestoreState. A local broadcast
 * receiver lives from onViewCreated to onDestroyView.
 */
package app.pandora.station;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.Source;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.pandora.ui.PandoraDialogFragment;
import com.solrovia.garrabex.preset.GarraBexPresetManager;
import com.solrovia.garrabex.preset.data.GarraBexPreset;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.PandoraMediaInfo;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.widget.BasePlaybackFragment;
import com.solrovia.garrabex.widget.BasePlaybackFragment.ControlButton;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.pandora.PandoraStatus;
import app.pandora.ThumbRating;
import app.preset.PresetPlayLoader;
import app.preset.ui2.AlbumArtDialogFragment;
import util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies the hooks the base fragment calls: layout ids, the control list, enablement rules,
 * click handlers and state saving.
 */
public class PandoraStationFragment extends BasePlaybackFragment {

    /**
     * Set in onFragmentCreated; every later hook dereferences it and relies on that having run
     * first.
     */
    private PandoraApi pandoraManager;


    /**
     * Refreshed by updateNowPlayingViews and lazily by isRatingEnabled; while null,
     * isButtonEnabled disables every control and thumb clicks do nothing.
     */
    private PandoraMediaInfo currentTrack;
    private BroadcastReceiver actionReceiver;
    /**
     * The current station, re-read from the singleton on each now-playing update;
     * showNowPlayingDialog and the rename broadcast read it directly and rely on it having been
     * set.
     */
    private PandoraCollection collection;
    /**
     * True from startPresetLoader until the load finishes; together with savedPreset it lets
     * onRestoreState restart an in-flight preset load after recreation.
     */
    private boolean loaderInitialized;
    private GarraBexPreset savedPreset;
    /**
     * Kept from onCreateOptionsMenu so the enable/disable hooks can toggle items; until the menu
     * exists those hooks do nothing.
     */
    private Menu menu;
    /**
     * Keyed by buildRatingTaskLookupId, so each rating button has at most one entry; onPause cancels
     * whatever is still running here and empties the map.
     */
    private final Map<String, PriorityAsyncTask> pendingTasks = new LinkedHashMap<>();
    /**
     * The only rating task allowed to run; startRatingTask starts nothing while it is non-null,
     * and it is reset by handleRatingResult or onPause.
     */
    private RatingTask ratingTask;

    /**
     * Joins a fixed prefix with the button's string form, so each button maps to exactly one key
     * in pendingTasks and a new task for it replaces the old entry.
     */
    private String buildRatingTaskLookupId(ControlButton rating) {
        return "getRatingTaskLookupID-" + rating;
    }

    /**
     * Accepts null and then returns false, which is why onSkipTrack can pass getLastError straight
     * in.
     */
    private boolean isSkipLimitReached(PandoraException error) {
        return error != null && error.getPandoraErrorEnum() == PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED;
    }

    /**
     * Requires a non-null error, which onSkipTrack guarantees by checking getLastError first. Only
     * the first entry's message is examined, as a case-insensitive substring match; an empty array
     * or a null message gives false.
     */
    private boolean isStationNotFound(PandoraException error) {
        return error.getError() != null && error.getError().length > 0 &&
                error.getError()[0].getMessage() != null && error.getError()[0].getMessage().toLowerCase().contains("station not found");
    }

    /**
     * The flag and preset are stored before initLoader so that onSaveState can persist a load that
     * is still running. Because initLoader reuses an existing loader with id 6000, a restored
     * fragment reconnects to that load instead of starting a second one.
     */
    private void startPresetLoader(final GarraBexPreset preset) {
        loaderInitialized = true;
        savedPreset = preset;
        getLoaderManager().initLoader(6000, null, new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public void onLoadFinished(Loader<Integer> objectLoader, Integer returnCode) {
                handleLoadFinished(objectLoader, returnCode);
            }

            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - preset: ").append(preset.toString());
                refreshNowPlaying();
                return new PresetPlayLoader(getActivity(), preset);
            }

            // Destroying loader 6000 after the result means a later startPresetLoader creates a
            // fresh loader instead of being handed this finished one.
            public void handleLoadFinished(Loader<Integer> loader, Integer returnCode) {
                new StringBuilder().append("onLoadFinished called - ").append(returnCode);
                updatePlayControls();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(6000);

                // Zero shows a fixed-character toast. The else-if covers every nonzero code, for
                // example 3 or -2, so each finished load toasts while an activity is attached.
                if (returnCode == 0 && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), new String(Character.toChars(0x1F44C)), Toast.LENGTH_SHORT).show();
                } else if ((returnCode >= 1 || returnCode <= -1) && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), Source.genericError, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
            }
        });
    }

    /**
     * A second click while a task runs is dropped. For example, thumbs-up followed quickly by
     * thumbs-down submits only thumbs-up.
     */
    private void startRatingTask(ControlButton rating) {
        if (ratingTask == null) {
            ratingTask = new RatingTask(rating);
            ratingTask.execute();
        }
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return RepeatMode.REPEAT_OFF;
    }

    @Override
    protected int getContentLayoutId() {
        return getLayoutResId();
    }

    /**
     * NEXT_TRACK is disabled during ads, thumbs need a non-ad track that allows feedback, and the
     * remaining button (play/pause) is enabled whenever a track is known.
     */
    @Override
    protected boolean isButtonEnabled(ControlButton button) {
        boolean buttonEnabled = false;
        if (currentTrack != null) {
            switch (button) {
                case NEXT_TRACK:
                    buttonEnabled = !currentTrack.isAd();
                    break;
                case THUMBS_DOWN:
                case THUMBS_UP:
                    buttonEnabled = false;
                    // Thumbs are enabled only for a track that allows feedback and is not an ad.
                    if (currentTrack.isFeedbackAllowed() && !currentTrack.isAd()) {
                        buttonEnabled = true;
                    }
                    break;
                default:
                    buttonEnabled = true;
                    break;
            }
        }
        return buttonEnabled;
    }

    /**
     * Choosing the rating the track already has does nothing; otherwise a task is started, subject
     * to the one-task rule in startRatingTask.
     */
    @Override
    protected void onThumbsDownClicked(View view) {
        if (currentTrack != null && currentTrack.getRating() != ThumbRating.THUMBS_DOWN) {
            startRatingTask(ControlButton.THUMBS_DOWN);
        }
    }

    @Override
    protected void onThumbsUpClicked(View view) {
        if (currentTrack != null && currentTrack.getRating() != ThumbRating.THUMBS_UP) {
            startRatingTask(ControlButton.THUMBS_UP);
        }
    }

    /**
     * Only unfinished tasks are cancelled, then the map is emptied, so no RatingTask survives the
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (PriorityAsyncTask task : pendingTasks.values()) {
            if (task.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
                task.cancel2(true);
            }
        }
        pendingTasks.clear();
        // A cancelled task never reaches handleRatingResult, so the field is cleared here.
        ratingTask = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Looking up the dialog by tag keeps repeated taps from stacking a second sign-out dialog.
        if (i == ViewIds.menuSignOut) {
            // Return if GarraBex has been disabled.
            if (ApplicationSingleton.isGarraBexDisabled()) {
                return true;
            }
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("DialogFragmentLogOut") == null) {
                PandoraDialogFragment pandoraDialogFragment = new PandoraDialogFragment();
                Bundle bundle = new Bundle();
                // The dialog type travels as an enum ordinal, so the dialog must read it back
                // using the same enum order; the index -1 is passed with it.
                bundle.putInt("com.solrovia.garrabex.pandora.extra.alert_dialog_type", PandoraDialogFragment.AlertDialogType.SIGN_OUT.ordinal());
                bundle.putInt("com.solrovia.garrabex.pandora.extra.error_message_index", -1);
                bundle.putString("com.solrovia.garrabex.pandora.extra.error_message",
                        bundle.getString("com.solrovia.garrabex.pandora.extra.error_message"));
                pandoraDialogFragment.setArguments(bundle);
                pandoraDialogFragment.show(fragmentManager,
                        "DialogFragmentLogOut");
            }
            return true;
        } else if (i == ViewIds.menuAddPreset) {
            if (collection != null && getActivity() != null) {
                String id = collection.getId();
                String name = collection.getName();
                String art = collection.getArt().getUrl();
                GarraBexPresetManager.getInstance().savePresetWithExtras(getZone(), getMediaSource().getDisplayName(), id, name, art, null, null, null, pandoraManager.getPartnerId(), "", getActivity().getApplicationContext());
                Toast.makeText(getActivity().getApplicationContext(), Source.presetSaved, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (i == ViewIds.menuPlayPreset) {
            if (collection != null) {
                String id = collection.getId();
                String name = collection.getName();
                String art = collection.getArt().getUrl();
                // Builds the preset without saving it and plays it through the loader; a null
                // result from the builder starts nothing.
                GarraBexPreset pl = GarraBexPresetManager.getInstance().buildPresetWithExtras(getZone(), getMediaSource().getDisplayName(), id, name, art, null, null, null, pandoraManager.getPartnerId(), "");
                if (pl != null) {
                    startPresetLoader(pl);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected boolean isMenuEnabled() {
        return true;
    }

    /**
     * False unless the zone is playing or paused. Otherwise currentTrack is filled in if missing,
     * and the same non-ad, feedback-allowed rule as the thumb buttons applies.
     */
    @Override
    protected boolean isRatingEnabled() {
        if (playbackController.isPlaying(getZone()) || playbackController.isPaused(getZone())) {
            if (currentTrack == null) {
                currentTrack = pandoraManager.getMediaInfo();
            }
            return currentTrack != null && !currentTrack.isAd() && currentTrack.isFeedbackAllowed();
        } else {
            return false;
        }
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.pandora.rename_station_success");
        filter.addAction("com.solrovia.garrabex.sdk.tidal.update_rating");
        // A rename updates the action bar title from collection, which assumes the host is an
        // AppCompatActivity. A rating update marks thumbs-down selected and thumbs-up unselected
        // directly on the views, without refreshing.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.pandora.rename_station_success":
                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(collection.getName());
                        }
                        break;
                    case "com.solrovia.garrabex.sdk.tidal.update_rating":
                        getControlView(ControlButton.THUMBS_DOWN).setSelected(true);
                        getControlView(ControlButton.THUMBS_UP).setSelected(false);
                        break;
                }
            }
        };
        getBroadcastManager().registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        pandoraManager = PandoraApi.getInstance();
        collection = pandoraManager.getCurrentCollection();
        if (savedInstanceState == null && collection != null) {
            refreshNowPlaying();
        }
    }

    @Override
    protected int getLayoutResId() {
        return StringIds.stationLayout;
    }

    @Override
    protected int getEmptyTextResId() {
        return ResourceIdsSetSeven.stationEmptyView;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleView, TextView line2View, TextView line3View, boolean isNowPlaying) {
        collection = pandoraManager.getCurrentCollection();
        currentTrack = pandoraManager.getMediaInfo();
        if (currentTrack != null && isNowPlaying) {
            // An ad shows an empty title.
            titleView.setText(!currentTrack.isAd() ? currentTrack.getSongName() : "");
            // With no third line, artist and album share line two. For example, artist "A" with
            // album "B" gives "A - B", album only gives "B", and artist only gives "A".
            if (line3View == null) {
                String combinedString = StringUtils.isNotEmpty(currentTrack.getArtistName()) ? currentTrack
                        .getArtistName() : "";
                if (StringUtils.isNotEmpty(currentTrack.getAlbumName())) {
                    combinedString = StringUtils.isNotEmpty(combinedString) ? combinedString + " - " : combinedString;
                    combinedString += currentTrack.getAlbumName();
                }
                line2View.setText(combinedString);
                line2View.setSelected(true);
            } else {
                line2View.setText(currentTrack.getArtistName());
                line3View.setText(currentTrack.getAlbumName());
            }
            // Prefers the controller's artwork for the current zone and falls back to decoding the
            // default resource. Art is set only when decoding returns a bitmap.
            Bitmap albumArt = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (albumArt != null) {
                setAlbumArt(albumArt);
            } else {
                // Load default art
                Bitmap defaultArt = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if (defaultArt != null) {
                    setAlbumArt(defaultArt);
                }
            }
        } else {
            // With no track, or when not now playing, every text is cleared and the default art
            // goes straight onto the view.
            titleView.setText(null);
            line2View.setText(null);
            if (line3View != null) {
                line3View.setText(null);
            }
            albumArtView.setImageResource(getDefaultArtResId());
        }

        if (getActivity() != null) {
            // Invalidating the menu makes it rebuild against the track and station just loaded.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected ArrayList<ControlButton> getControlButtons() {
        ArrayList<ControlButton> buttonList = new ArrayList<>();
        buttonList.add(ControlButton.THUMBS_DOWN);
        buttonList.add(ControlButton.PLAY_PAUSE);
        buttonList.add(ControlButton.NEXT_TRACK);
        buttonList.add(ControlButton.THUMBS_UP);
        return buttonList;
    }

    @Override
    protected void applyActionBarPadding(Context context, View parentView, Bundle savedInstanceState) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        parentView.setPadding(parentView.getPaddingLeft(), parentView.getPaddingTop() + actionBarHeight, parentView.getPaddingRight(), parentView.getPaddingBottom());
    }

    @Override
    protected void onRestoreState(Bundle state) {
        loaderInitialized = state.getBoolean("loader_initialized");
        savedPreset = (GarraBexPreset) state.getSerializable("play_preset");
        if (loaderInitialized && savedPreset != null) {
            startPresetLoader(savedPreset);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.stationMenu, menu);
        this.menu = menu;
    }

    @Override
    protected int getServiceIconRes() {
        return AppResIds.pandoraIcon;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.PANDORA_MEDIA;
    }

    @Override
    protected void showNowPlayingDialog() {
        String artUrl;
        if (collection.getArt().getUrl() != null) {
            artUrl = collection.getArt().getUrl();
        } else {
            artUrl = "";
        }
        //Create device name string
        List<DeviceGroup> devices = zoneUtils.getDevicesInZone(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder deviceListString = new StringBuilder();
        if (devices != null && !devices.isEmpty()) {
            deviceListString.append(devices.get(0).getSelectedName());
            if (devices.size() > 1) {
                deviceListString.append(" (+").append(devices.size() - 1).append(")");
            }
        }
        AlbumArtDialogFragment dialogFragment = new AlbumArtDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("audio_content_source_enum", getMediaSource());
        args.putString("album_art_url_string", artUrl);
        args.putInt("service_icon_drawable_res", AppResIds.pandoraIcon);
        args.putString("title_text_string", collection.getName());
        args.putString("sub_text_string", deviceListString.toString());
        dialogFragment.setArguments(args);
        dialogFragment.show(requireActivity().getSupportFragmentManager(), "");
    }

    @Override
    protected boolean canSkipNext() {
        return true;
    }

    @Override
    protected void onSkipClicked() {
        if (currentTrack == null || !currentTrack.isAd()) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.pandora.skip_limit_dialog_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected void onPreviousTrackClicked(View v) {
        // Queries the controller with a fixed command code and key for the current zone. Only when
        // the answer is PlayerComponents.queue does the base previous-track behaviour run; any
        // other answer broadcasts the same skip-limit dialog action as onSkipClicked.
        if ((PlaybackResult) playbackController.queryCommand(391802, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneUtils.getCurrentZone(), Boolean.TRUE) == PlayerComponents.queue) {
            super.onPreviousTrackClicked(v);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.pandora.skip_limit_dialog_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Non-static so it can reach pandoraManager, pendingTasks, ratingTask and the selection checks
     * of the fragment.
     */
    private class RatingTask extends PriorityAsyncTask<Void, Void, PandoraStatus> {

        private final ControlButton rating;

        public RatingTask(ControlButton rating) {
            super();
            this.rating = rating;
            // The task registers itself on construction so onPause can cancel it.
            pendingTasks.put(buildRatingTaskLookupId(rating), this);
        }

        @Override
        protected int getPriority() {
            // The same priority as PlayerControlTask.
            return 5;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected PandoraStatus doInBackground(Void... params) {
            ThumbRating ratingValue = null;
            switch (rating) {
                case THUMBS_UP:
                    if (!isThumbsUpSelected()) {
                        ratingValue = ThumbRating.THUMBS_UP;
                    }
                    break;
                case THUMBS_DOWN:
                    if (!isThumbsDownSelected()) {
                        ratingValue = ThumbRating.THUMBS_DOWN;
                    }
                    break;
                default:
                    break;
            }
            if (ratingValue != null) {
                try {
                    pandoraManager.updateSettings(ratingValue);
                } catch (PandoraException error) {
                    // A skip-limit error raises the skip-limit dialog only for thumbs-down, and
                    // thumbs-up ignores it; any other error is broadcast as a toast carrying its
                    // enum. Either way the error enum becomes the result.
                    if (error.getPandoraErrorEnum() == PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED) {
                        if (ratingValue == ThumbRating.THUMBS_DOWN) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.pandora.skip_limit_dialog_fragment");
                            getBroadcastManager().sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.pandora.error_toast");
                        intent.putExtra("com.solrovia.garrabex.pandora.extra.error_code_enum", error.getPandoraErrorEnum());
                        getBroadcastManager().sendBroadcast(intent);
                    }
                    return error.getPandoraErrorEnum();
                }
            }
            return ratingValue == null ? PandoraStatus.ALREADY_SELECTED : PandoraStatus.GARRABEX_PANDORA_SUCCESS;
        }

        @Override
        protected void onPostExecute(PandoraStatus result) {
            handleRatingResult(result);
        }

        /**
         * Removes its own map entry before clearing ratingTask, which re-enables rating. Thumbs-up
         * refreshes after any result; thumbs-down refreshes only after a skip limit or when it was
         * already selected.
         */
        protected void handleRatingResult(PandoraStatus result) {
            super.onPostExecute(result);
            pendingTasks.remove(buildRatingTaskLookupId(rating));
            if ((rating == ControlButton.THUMBS_DOWN && (result == PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED || result == PandoraStatus.ALREADY_SELECTED)) || rating == ControlButton.THUMBS_UP) {
                refreshNowPlaying();
            }
            ratingTask = null;
        }
    }

    /**
     * Static and given the broadcaster, so it holds no reference to the fragment; the API instance
     * is fetched when the task starts.
     */
    private static class PlayerControlTask extends PriorityAsyncTask<Void, Void, PandoraStatus> {

        private PandoraApi pandoraManager;
        private final boolean play;
        private PandoraStatus result;
        private LocalBroadcastManager broadcaster;

        PlayerControlTask(boolean play, LocalBroadcastManager broadcaster) {
            this.play = play;
            this.broadcaster = broadcaster;
        }

        @Override
        protected int getPriority() {
            return 5;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            pandoraManager = PandoraApi.getInstance();
        }

        @Override
        protected PandoraStatus doInBackground(Void... voids) {
            try {
                // Keeps the catch clause below valid for the compiler
                if (false) {
                    throw (PandoraException) null;
                }
                // A true flag reconnects and false clears the cache. The result is stored in a
                // field and also returned.
                if (play) {
                    pandoraManager.reconnect();
                } else {
                    pandoraManager.clearCache();
                }
                result = PandoraStatus.GARRABEX_PANDORA_SUCCESS;
            } catch (PandoraException e) {
                result = e.getPandoraErrorEnum();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(PandoraStatus result) {
            handleActionResult(result);
        }

        protected void handleActionResult(PandoraStatus result) {
            super.onPostExecute(result);
            // Only the clear-cache path broadcasts a now-playing failure. A failed reconnect is
            // only printed as a stack trace.
            if (result != PandoraStatus.GARRABEX_PANDORA_SUCCESS && !play) {
                Intent noPlayIntent = new Intent("com.solrovia.garrabex.pandora.now_playing_failure");
                broadcaster.sendBroadcast(noPlayIntent);
            }
        }
    }

    @Override
    protected void onSkipTrack() {
        refreshNowPlaying();
        if (pandoraManager.getLastError() != null && !isSkipLimitReached(pandoraManager.getLastError()) && !isStationNotFound(pandoraManager.getLastError())) {
            Toast.makeText(requireContext(), getString(Source.genericError), Toast.LENGTH_SHORT).show();
            pandoraManager.reconnect();
            Intent intent = new Intent("com.solrovia.garrabex.pandora.pop_now_playing_fragment");
            getBroadcastManager().sendBroadcast(intent);
        } else if (isSkipLimitReached(pandoraManager.getLastError())) {
            updatePlayControls();
        }
        pandoraManager.handleError(null);
    }

    @Override
    protected void onPlayPauseClicked(View view) {
        // Playing starts a reconnect task and paused starts a clear-cache task; in any other state
        // no task runs. The base handler runs in every case after the task is queued.
        if (playbackController.isPlaying(getZone())) {
            new PlayerControlTask(true, getBroadcastManager()).execute();
        } else if (playbackController.isPaused(getZone())) {
            new PlayerControlTask(false, getBroadcastManager()).execute();
        }
        super.onPlayPauseClicked(view);
    }

    @Override
    protected boolean isThumbsUpSelected() {
        // Both selection checks compare the rating from getUserInfo, so they can never both be
        // true.
        return pandoraManager.getUserInfo() == ThumbRating.THUMBS_UP;
    }

    @Override
    protected boolean isThumbsDownSelected() {
        return pandoraManager.getUserInfo() == ThumbRating.THUMBS_DOWN;
    }

    @Override
    protected void onFragmentStop() {
        super.onFragmentStop();
    }

    @Override
    public void onDestroyView() {
        // This receiver is registered in onViewCreated, so it is unregistered with the view.
        if (actionReceiver != null) {
            getBroadcastManager().unregisterReceiver(actionReceiver);
        }
        super.onDestroyView();
    }

    @Override
    protected CharSequence getTitleText() {
        if (collection != null) {
            return collection.getName();
        } else if (PandoraApi.getInstance().getCurrentCollection() != null) {
            collection = PandoraApi.getInstance().getCurrentCollection();
            return collection.getName();
        } else {
            return super.getTitleText();
        }
    }

    @Override
    protected void disableMenuItems() {
        // Affects every item of the stored menu, including sign-out and the preset items.
        if (menu != null) {
            for (int n = 0; n < menu.size(); n++) {
                menu.getItem(n).setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        if (menu != null) {
            for (int n = 0; n < menu.size(); n++) {
                menu.getItem(n).setEnabled(true);
            }
        }
    }

    @Override
    protected void onSaveState(Bundle state) {
        state.putBoolean("loader_initialized", loaderInitialized);
        state.putSerializable("play_preset", savedPreset);
    }
}
