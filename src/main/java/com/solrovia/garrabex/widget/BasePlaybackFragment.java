package com.solrovia.garrabex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.GarraBexPlayer;
import com.solrovia.garrabex.sdk.player.MediaChangeListener;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.ProgressCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.preset2.Preset;
import app.preset2.PresetRepository;

/**
 * Base of the now-playing screens: the transport and rating controls a screen offers, the zone it
 * controls and the broadcasts it exchanges with its service.
 * <p>
 * The base owns the frame (art, three track lines, progress bar, controls row); a screen puts its
 * own layouts into it ({@link #getLayoutResId()}, {@link #getContentLayoutId()}) and answers the
 * hooks below. The base listens to the player of {@link #getZone()} while started and calls
 * {@link #updateNowPlayingViews}, {@link #onProgressUpdate} and {@link #onPlayerEvent} as the
 * player reports; a tap on a control calls that control's hook, whose base version sends the
 * command to the zone.
 */
public abstract class BasePlaybackFragment extends Fragment {

    /** The controls a now-playing screen can show. */
    public enum ControlButton {
        PLAY_PAUSE, PLAY_STOP, NEXT_TRACK, PREVIOUS_TRACK, SEEK_BAR, SHUFFLE, REPEAT, THUMBS_UP, THUMBS_DOWN,
        FAVORITE, METADATA_INFO, SCAN
    }

    /** The phone-side player facade the controls act on. */
    protected final PlayerFacade playbackController = PlayerFacade.getInstance();

    /** The speaker controller: zones, their speakers and their transport. */
    protected final GarraBexController zoneUtils = GarraBexController.getInstance();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ControlButton, View> controlViews = new EnumMap<>(ControlButton.class);

    private ImageView albumArtView;
    private ImageView artOverlayView;
    private ImageView serviceIconView;
    private ImageView qualityBadgeView;
    private TextView headerTitleView;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;
    private TextView emptyView;
    private SeekBar seekBar;
    private SeekBar volumeBar;
    private LinearLayout controlsRow;
    private View headerView;

    private Menu optionsMenu;
    private ZoneId listeningZone;
    private boolean seeking;
    private boolean popping;
    private boolean refreshOnResume;
    private boolean trackShown;
    private View progressView;

    private static final long SEEK_SETTLE_MILLIS = 1000;

    private final PlayerEventListener playerEventListener = new PlayerEventListener() {
        @Override
        public void onPlayerEvent(final ZoneId zone, final MediaSource mediaSource, final PlayerEvent playerEvent) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !popping) {
                        BasePlaybackFragment.this.onPlayerEvent(zone, mediaSource, playerEvent);
                    }
                }
            });
        }
    };

    private final ProgressCallback progressCallback = new ProgressCallback() {
        @Override
        public void onProgressChanged(final ZoneId zone, final MediaSource playSource, final long progress, final long duration) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !popping && seekBar != null && !seeking) {
                        onProgressUpdate(seekBar, zone, playSource, progress, duration);
                    }
                }
            });
        }
    };

    private final MediaChangeListener mediaChangeListener = new MediaChangeListener() {
        @Override
        public void onMediaChanged(final ZoneId zone, MediaSource oldSource, MediaSource currentSource) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !popping && zone == getZone()) {
                        refreshNowPlaying(true);
                    }
                }
            });
        }
    };

    // ---- lifecycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(getMenuResId() != 0 || isMenuEnabled());
        onFragmentCreated(savedInstanceState);
        onPostCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getNowPlayingThemeRes() != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), getNowPlayingThemeRes()));
        }
        View root = inflater.inflate(R.layout.shared_now_playing, container, false);
        ViewGroup content = (ViewGroup) root.findViewById(R.id.shared_np_content);
        inflateInto(inflater, getLayoutResId(), content);
        inflateInto(inflater, getContentLayoutId(), content);
        inflateInto(inflater, getBottomBarResId(), (ViewGroup) root.findViewById(R.id.shared_np_bottom_bar));
        return root;
    }

    private static void inflateInto(LayoutInflater inflater, int layoutResId, ViewGroup parent) {
        if (layoutResId == 0 || parent == null) {
            return;
        }
        try {
            inflater.inflate(layoutResId, parent, true);
        } catch (RuntimeException notALayout) {
            // A screen naming a resource that is no layout keeps the base frame alone.
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView = view.findViewById(R.id.shared_np_header);
        serviceIconView = (ImageView) view.findViewById(R.id.shared_np_service_icon);
        headerTitleView = (TextView) view.findViewById(R.id.shared_np_header_title);
        qualityBadgeView = (ImageView) view.findViewById(R.id.shared_np_quality_badge);
        albumArtView = (ImageView) view.findViewById(R.id.shared_np_album_art);
        artOverlayView = (ImageView) view.findViewById(R.id.shared_np_art_overlay);
        line1View = (TextView) view.findViewById(R.id.shared_np_line1);
        line2View = (TextView) view.findViewById(R.id.shared_np_line2);
        line3View = (TextView) view.findViewById(R.id.shared_np_line3);
        seekBar = (SeekBar) view.findViewById(R.id.shared_np_seek_bar);
        volumeBar = (SeekBar) view.findViewById(R.id.shared_np_volume);
        emptyView = (TextView) view.findViewById(R.id.shared_np_empty);
        controlsRow = (LinearLayout) view.findViewById(R.id.shared_np_controls);

        applyActionBarPadding(getFragmentContext(), view, savedInstanceState);
        bindViews(getFragmentContext(), view, savedInstanceState);
        buildControls();
        onControlsCreated(controlsRow);
        bindSeekBar();
        bindVolumeBar(view);

        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isArtClickable()) {
                    onAlbumArtClick(v);
                }
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClicked(v);
            }
        });
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        onViewReady(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        listeningZone = getZone();
        PlayerFacade player = PlayerFacade.getInstance();
        if (listeningZone != null) {
            player.addMetadataListenerForZone(playerEventListener, listeningZone);
            player.setObserver(progressCallback, listeningZone);
        }
        player.registerListener(mediaChangeListener);
        // Screens set the fields their hooks read after the base's onViewCreated: the first
        // redraw waits for the start.
        refreshNowPlaying(true);
        requestPlayerUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyMasterVolumeBackground();
        if (refreshOnResume) {
            refreshOnResume = false;
            refreshNowPlaying(true);
        }
    }

    @Override
    public void onStop() {
        PlayerFacade player = PlayerFacade.getInstance();
        if (listeningZone != null) {
            // addZoneMetadataListener and setSessionListener take the listeners off again.
            player.addZoneMetadataListener(playerEventListener, listeningZone);
            player.setSessionListener(progressCallback, listeningZone);
            listeningZone = null;
        }
        player.unregisterListener(mediaChangeListener);
        onFragmentStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        onViewDestroyed();
        controlViews.clear();
        progressView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getMenuResId() != 0 && !inflatesOwnMenu()) {
            try {
                inflater.inflate(getMenuResId(), menu);
            } catch (RuntimeException notAMenu) {
                // A resource that is no menu adds nothing.
            }
        }
        if (menu.findItem(R.id.shared_np_save_preset) == null) {
            menu.add(Menu.NONE, R.id.shared_np_save_preset, Menu.NONE, R.string.shared_np_save_preset);
        }
        optionsMenu = menu;
        applyMenuState();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;
        applyMenuState();
        updateFavoriteMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.shared_np_save_preset) {
            savePresetOfZone();
            showSavedPresetDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores what the zone plays as a preset of the preset list: the source's preset provider
     * describes it, the zone's speakers and their volumes go with it.
     */
    private void savePresetOfZone() {
        ZoneId zone = getZone();
        MediaSource source = getMediaSource();
        PresetProvider provider = source == null ? null : PresetFactory.getPresetProvider(source);
        PresetInfo info = provider == null || !provider.isEnabled() ? null : provider.getPresetInfo();
        List<DeviceGroup> groups = zone == null ? null : zoneUtils.getZoneDevices(zone, SortOrder.CONNECTED_TO_ZONE);
        if (info == null || groups == null || groups.isEmpty() || getActivity() == null) {
            return;
        }
        List<String> deviceIds = new ArrayList<>();
        List<Integer> volumes = new ArrayList<>();
        List<Boolean> overrides = new ArrayList<>();
        for (DeviceGroup group : groups) {
            for (String name : group.getAllNames()) {
                deviceIds.add(name);
                volumes.add(zoneUtils.getVolumeFor(group));
                overrides.add(false);
            }
        }
        new PresetRepository(getActivity().getApplication()).savePreset(new Preset(System.currentTimeMillis(), info.getName(),
                info.getDescription(), info.getImageUrl(), info.getArtUrl(), info.getSubtitle(), info.getId(), info.getTitle(),
                info.getToken(), deviceIds, volumes, overrides, ApplicationSingleton.isZonePlayingNonStandard(zone), info.isActive(),
                info.isShuffleEnabled(), info.isRepeatEnabled(), info.getRepeatMode(), 0, Preset.PRESET_TYPE_PRIMARY, info.isCritical()));
    }

    private void applyMenuState() {
        if (isMenuEnabled() && isNotSearchContent() && hasContent()) {
            enableMenuItems();
        } else {
            disableMenuItems();
        }
    }

    // ---- what the base offers its screens ----

    /** The zone the screen controls: the app's active zone unless a screen says otherwise. */
    protected ZoneId getZone() {
        return ApplicationSingleton.getInstance().getActiveZone();
    }

    /** The source the screen shows: what the zone's player plays now unless a screen says otherwise. */
    protected MediaSource getMediaSource() {
        ZoneId zone = getZone();
        return zone == null ? null : PlayerFacade.getInstance().getSource(zone);
    }

    /** The app-wide broadcast manager, reached through the attached context. */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getFragmentContext());
    }

    protected LocalBroadcastManager getBroadcastManager() {
        return getLocalBroadcastManager();
    }

    /** The attached context, or the application's while detached. */
    protected Context getFragmentContext() {
        Context context = getContext();
        return context != null ? context : ApplicationSingleton.getInstance().getAppContext();
    }

    /** The view of a control the screen shows, or null. */
    protected View getControlView(ControlButton button) {
        return button == ControlButton.SEEK_BAR ? seekBar : controlViews.get(button);
    }

    /** Shows the given art, or the screen's default art for null. */
    protected void setAlbumArt(Bitmap bitmap) {
        if (albumArtView == null) {
            return;
        }
        if (bitmap != null) {
            albumArtView.setImageBitmap(bitmap);
        } else if (getDefaultArtResId() != 0) {
            albumArtView.setImageResource(getDefaultArtResId());
        } else {
            albumArtView.setImageDrawable(null);
        }
    }

    /** Redraws the whole screen for a possibly new track. */
    protected void refreshNowPlaying() {
        refreshNowPlaying(true);
    }

    /** Shows the busy indicator over the screen while a command runs. */
    protected void showProgressDialog() {
        if (progressView == null && getView() instanceof ViewGroup) {
            progressView = new android.widget.ProgressBar(getFragmentContext());
            ((ViewGroup) getView()).addView(progressView, 0);
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the busy indicator, then runs afterHidden if given. */
    protected void hideProgressDialog(Runnable afterHidden) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (afterHidden != null) {
            afterHidden.run();
        }
    }

    /** The screen has made its art large again. */
    protected void onAlbumArtMaximized() {
        onAlbumArtUpdated(albumArtView);
    }

    /** The screen has made its art small. */
    protected void onAlbumArtMinimized() {
        onAlbumArtUpdated(albumArtView);
    }

    /** Enables or disables a control; a disabled control stays in place when keepVisible. */
    protected void setControlEnabled(View control, boolean enabled, boolean keepVisible) {
        if (control == null) {
            return;
        }
        control.setEnabled(enabled);
        control.setVisibility(enabled || keepVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /** The screen starts a seek of its own: progress reports stop moving the bar until the next report after it. */
    protected void onSeekStarted() {
        seeking = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seeking = false;
            }
        }, SEEK_SETTLE_MILLIS);
    }

    /** The screen has shown, hidden, enabled or disabled the progress bar: the controls row is laid out again. */
    protected void onSeekBarStateChanged() {
        if (controlsRow != null) {
            controlsRow.requestLayout();
        }
    }

    /** Puts the zone's duration on a progress bar (the base's for null) and keeps its place. */
    protected void updateProgress(SeekBar bar) {
        SeekBar target = bar != null ? bar : seekBar;
        ZoneId zone = getZone();
        if (target == null || zone == null) {
            return;
        }
        onProgressUpdate(target, zone, getMediaSource(), target.getProgress(), PlayerFacade.getInstance().getDuration(zone));
    }

    /** A volume change is coming: the volume bar shows so that the user sees it. */
    protected void prepareVolumeChange() {
        if (volumeBar != null) {
            volumeBar.setVisibility(View.VISIBLE);
        }
    }

    /** Marks the screen as being popped: player reports no longer reach it. */
    public void setPopping(boolean popping) {
        this.popping = popping;
    }

    /** Has the screen refresh everything when it next resumes. */
    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    /** Brings the controls up to date with the player and the screen's answers. */
    protected void updatePlayControls() {
        for (Map.Entry<ControlButton, View> entry : controlViews.entrySet()) {
            applyControlState(entry.getKey(), entry.getValue());
        }
        if (seekBar != null) {
            seekBar.setVisibility(showsProgressBar() && !isLiveStream() ? View.VISIBLE : View.GONE);
            seekBar.setEnabled(isSeekEnabled() && allowsPlaybackControls());
        }
    }

    /** Redraws the whole screen; trackChanged says whether the shown track may have changed. */
    protected void refreshNowPlaying(boolean trackChanged) {
        if (getView() == null) {
            return;
        }
        boolean available = isNowPlayingAvailable() && hasContent();
        emptyView.setVisibility(available ? View.GONE : View.VISIBLE);
        if (!available && getEmptyTextResId() != 0) {
            emptyView.setText(getEmptyTextResId());
        }
        headerView.setVisibility(isHeaderVisible() ? View.VISIBLE : View.GONE);
        if (getServiceIconRes() != 0) {
            serviceIconView.setImageResource(getServiceIconRes());
            artOverlayView.setImageResource(getServiceIconRes());
        }
        artOverlayView.setVisibility(hasAlbumArtOverlay() ? View.VISIBLE : View.GONE);
        headerTitleView.setText(getTitleText());
        boolean highRes = isHighResTrack() && getQualityBadgeRes() != 0;
        qualityBadgeView.setVisibility(highRes ? View.VISIBLE : View.GONE);
        if (highRes) {
            qualityBadgeView.setImageResource(getQualityBadgeRes());
        }
        albumArtView.setVisibility(showsArtwork() ? View.VISIBLE : View.GONE);
        int trackInfoVisibility = shouldShowTrackInfo() ? View.VISIBLE : View.GONE;
        line1View.setVisibility(trackInfoVisibility);
        line2View.setVisibility(trackInfoVisibility);
        line3View.setVisibility(isCollapsible() && isAlbumArtMinimized() ? View.GONE : trackInfoVisibility);
        applyActionBar();
        if (available) {
            updateNowPlayingViews(albumArtView, line1View, line2View, line3View, trackChanged || !trackShown);
            trackShown = true;
        }
        updatePlayControls();
        if (optionsMenu != null) {
            applyMenuState();
        }
        onRefreshUi();
    }

    private void applyActionBar() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (getTitleText() != null) {
            actionBar.setTitle(getTitleText());
        }
        actionBar.setSubtitle(getSubtitle());
        actionBar.setDisplayHomeAsUpEnabled(shouldShowBackButton());
        if (getPrimaryColorResId() != 0) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    ContextCompat.getColor(getFragmentContext(), getPrimaryColorResId())));
        }
    }

    private void buildControls() {
        controlViews.clear();
        controlsRow.removeAllViews();
        ArrayList<ControlButton> buttons = getControlButtons();
        if (buttons == null) {
            return;
        }
        for (final ControlButton button : buttons) {
            if (button == ControlButton.SEEK_BAR) {
                continue;
            }
            Button view = new Button(getFragmentContext());
            view.setText(describe(button));
            view.setAllCaps(false);
            view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
            view.setContentDescription(getString(describe(button)));
            if (getAccentColorResId() != 0) {
                view.setTextColor(ContextCompat.getColor(getFragmentContext(), getAccentColorResId()));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClicked(button, v);
                }
            });
            controlsRow.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            controlViews.put(button, view);
        }
    }

    private static int describe(ControlButton button) {
        switch (button) {
            case PLAY_PAUSE: return R.string.shared_np_play_pause;
            case PLAY_STOP: return R.string.shared_np_play_stop;
            case NEXT_TRACK: return R.string.shared_np_next;
            case PREVIOUS_TRACK: return R.string.shared_np_previous;
            case SHUFFLE: return R.string.shared_np_shuffle;
            case REPEAT: return R.string.shared_np_repeat;
            case THUMBS_UP: return R.string.shared_np_thumbs_up;
            case THUMBS_DOWN: return R.string.shared_np_thumbs_down;
            case FAVORITE: return R.string.shared_np_favorite;
            case METADATA_INFO: return R.string.shared_np_info;
            default: return R.string.shared_np_scan;
        }
    }

    private void applyControlState(ControlButton button, View view) {
        boolean visible = isButtonVisible(button) && !isButtonHidden(button);
        boolean enabled = allowsPlaybackControls() && isButtonEnabled(button) && !isButtonDisabled(button);
        switch (button) {
            case PLAY_PAUSE:
            case PLAY_STOP:
                enabled &= canPlay();
                view.setSelected(isPlaying());
                break;
            case NEXT_TRACK:
                visible &= allowsSkipping() && showsSkipButtons();
                enabled &= canSkipNext();
                break;
            case PREVIOUS_TRACK:
                visible &= allowsSkipping() && showsSkipButtons();
                enabled &= canSkipPrevious();
                break;
            case SHUFFLE:
                visible &= shouldShowSecondaryControls();
                view.setSelected(isShuffleEnabled());
                break;
            case REPEAT:
                visible &= shouldShowSecondaryControls() && showsRepeatButton();
                RepeatMode mode = getRepeatMode();
                view.setSelected(isRepeatEnabled() || (mode != null && mode != RepeatMode.REPEAT_OFF));
                view.setActivated(mode == RepeatMode.REPEAT_ONE);
                break;
            case THUMBS_UP:
                view.setSelected(isThumbsUpSelected());
                break;
            case THUMBS_DOWN:
                view.setSelected(isThumbsDownSelected());
                break;
            case FAVORITE:
                visible &= supportsFavorites();
                checkFavoriteStatus(view);
                break;
            default:
                break;
        }
        if (isThumbRatingControl(button)) {
            enabled &= isRatingEnabled();
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setEnabled(enabled);
    }

    private void onControlClicked(ControlButton button, View v) {
        if (isThumbRatingControl(button) && supportsToggles()) {
            v.setSelected(!v.isSelected());
        }
        switch (button) {
            case PLAY_PAUSE:
            case PLAY_STOP:
                onPlayPauseClicked(v);
                break;
            case NEXT_TRACK:
                onNextTrackClicked(v);
                break;
            case PREVIOUS_TRACK:
                onPreviousTrackClicked(v);
                break;
            case SHUFFLE:
                onShuffleClicked(v);
                break;
            case REPEAT:
                onRepeatClicked(v);
                break;
            case THUMBS_UP:
                onThumbsUpClicked(v);
                break;
            case THUMBS_DOWN:
                onThumbsDownClicked(v);
                break;
            case FAVORITE:
                onFavoriteClicked(v);
                break;
            case METADATA_INFO:
                showNowPlayingDialog();
                break;
            default:
                onActionButtonClicked(v);
                break;
        }
    }

    /**
     * The bar seeks through {@link ThrottledSeekBarListener} (at most one seek per 300 ms while
     * dragging, and the final position on release); the screen hears the drag start and end.
     */
    private void bindSeekBar() {
        final ThrottledSeekBarListener throttledListener = new ThrottledSeekBarListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                throttledListener.onProgressChanged(bar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                onStartSeek(bar);
                throttledListener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (isSeekEnabled()) {
                    throttledListener.onStopTrackingTouch(bar);
                }
                onStopSeek(bar);
            }
        });
    }

    private void bindVolumeBar(View root) {
        SeekBar volume = volumeBar;
        if (getVolumeControlId() != 0 && root.findViewById(getVolumeControlId()) instanceof SeekBar) {
            volume = (SeekBar) root.findViewById(getVolumeControlId());
        }
        volume.setVisibility(showsVolumeControl() ? View.VISIBLE : View.GONE);
        if (getVolumeResId() != 0) {
            volume.setContentDescription(getText(getVolumeResId()));
        }
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && getZone() != null) {
                    PlayerFacade.getInstance().setZoneVolume(progress, getZone());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    // ---- hooks: what the screen shows ----

    /** The screen's own layout, put into the base frame; 0 for none. */
    protected int getLayoutResId() {
        return 0;
    }

    /** A second layout of the screen (its content), put under the first; 0 for none. */
    protected int getContentLayoutId() {
        return 0;
    }

    /** A layout for the bar under the controls; 0 for none. */
    protected int getBottomBarResId() {
        return 0;
    }

    /** The id of a view in the screen's layout that shows while loading; 0 for none. */
    protected int getLoadingViewId() {
        return 0;
    }

    protected int getMenuResId() {
        return 0;
    }

    /** True for a screen whose onCreateOptionsMenu inflates {@link #getMenuResId()} itself. */
    protected boolean inflatesOwnMenu() {
        return false;
    }

    /** A theme the screen's views are inflated with; 0 keeps the host's. */
    protected int getNowPlayingThemeRes() {
        return 0;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected int getSubtitleResId() {
        return 0;
    }

    /** The title shown for the screen: the text of {@link #getTitleResId()} when that is a string (a screen may give its logo). */
    protected CharSequence getTitleText() {
        return getTitleResId() != 0 && isAdded() && "string".equals(getResources().getResourceTypeName(getTitleResId())) ? getText(getTitleResId()) : null;
    }

    /** The subtitle shown for the screen: the text of {@link #getSubtitleResId()}. */
    protected CharSequence getSubtitle() {
        return getSubtitleResId() != 0 && isAdded() ? getText(getSubtitleResId()) : null;
    }

    protected int getServiceIconRes() {
        return 0;
    }

    /** The art shown while the track has none. */
    protected int getDefaultArtResId() {
        return R.drawable.shared_default_album_art;
    }

    /** The text shown while there is nothing to play. */
    protected int getEmptyTextResId() {
        return 0;
    }

    protected int getQualityBadgeRes() {
        return 0;
    }

    protected int getPrimaryColorResId() {
        return 0;
    }

    protected int getAccentColorResId() {
        return 0;
    }

    protected int getVolumeResId() {
        return 0;
    }

    /** The id of a seek bar in the screen's layout that sets the zone volume; 0 uses the base's. */
    protected int getVolumeControlId() {
        return 0;
    }

    /** The controls, in the order shown. */
    protected ArrayList<ControlButton> getControlButtons() {
        ArrayList<ControlButton> buttons = new ArrayList<>();
        buttons.add(ControlButton.PREVIOUS_TRACK);
        buttons.add(ControlButton.PLAY_PAUSE);
        buttons.add(ControlButton.NEXT_TRACK);
        return buttons;
    }

    protected boolean isButtonVisible(ControlButton button) {
        return true;
    }

    protected boolean isButtonHidden(ControlButton button) {
        return false;
    }

    protected boolean isButtonEnabled(ControlButton button) {
        return true;
    }

    protected boolean isButtonDisabled(ControlButton button) {
        return false;
    }

    /** Whether the screen handles this control itself, so that the base sends no command for it. */
    protected boolean canHandleControl(ControlButton control) {
        return false;
    }

    protected boolean isThumbRatingControl(ControlButton control) {
        return control == ControlButton.THUMBS_UP || control == ControlButton.THUMBS_DOWN;
    }

    protected boolean allowsPlaybackControls() {
        return true;
    }

    protected boolean allowsSkipping() {
        return true;
    }

    protected boolean showsSkipButtons() {
        return true;
    }

    protected boolean showsRepeatButton() {
        return true;
    }

    protected boolean shouldShowSecondaryControls() {
        return true;
    }

    protected boolean canPlay() {
        return true;
    }

    protected boolean canSkipNext() {
        return true;
    }

    protected boolean canSkipPrevious() {
        return true;
    }

    protected boolean isRatingEnabled() {
        return true;
    }

    protected boolean isThumbsUpSelected() {
        return false;
    }

    protected boolean isThumbsDownSelected() {
        return false;
    }

    /** Thumbs that toggle: a tap flips the shown state at once. */
    protected boolean supportsToggles() {
        return false;
    }

    protected boolean supportsFavorites() {
        return false;
    }

    protected boolean showsProgressBar() {
        return true;
    }

    protected boolean isSeekEnabled() {
        return false;
    }

    protected boolean isLiveStream() {
        return false;
    }

    protected boolean showsVolumeControl() {
        return false;
    }

    protected boolean showsArtwork() {
        return true;
    }

    protected boolean shouldShowTrackInfo() {
        return true;
    }

    protected boolean shouldShowBackButton() {
        return true;
    }

    protected boolean isHeaderVisible() {
        return true;
    }

    protected boolean isCollapsible() {
        return true;
    }

    protected boolean hasAlbumArtOverlay() {
        return false;
    }

    protected boolean isAlbumArtMinimized() {
        return false;
    }

    protected boolean isArtClickable() {
        return false;
    }

    protected boolean isHighResTrack() {
        return false;
    }

    protected boolean isMenuEnabled() {
        return true;
    }

    /** False while the track comes from a search: such a track can't be saved as a preset. */
    protected boolean isNotSearchContent() {
        return true;
    }

    protected boolean isNowPlayingAvailable() {
        return true;
    }

    protected boolean hasContent() {
        return true;
    }

    protected boolean hasQueue() {
        return false;
    }

    // ---- hooks: the player's state ----

    protected boolean isPlaying() {
        ZoneId zone = getZone();
        return zone != null && PlayerFacade.getInstance().isPlaying(zone);
    }

    /** Whether the track the screen holds is the one the player plays: the base holds none; screens that keep one compare it. */
    protected boolean isCurrentTrackPlaying() {
        return false;
    }

    protected boolean isShuffleEnabled() {
        return false;
    }

    protected boolean isRepeatEnabled() {
        return false;
    }

    protected RepeatMode getRepeatMode() {
        return RepeatMode.REPEAT_OFF;
    }

    // ---- hooks: steps of the screen's life ----

    protected void onFragmentCreated(Bundle savedInstanceState) {
    }

    protected void onPostCreate(Bundle savedInstanceState) {
    }

    protected void applyActionBarPadding(Context context, View parentView, Bundle savedInstanceState) {
    }

    protected void bindViews(Context context, View view, Bundle savedInstanceState) {
    }

    protected void onControlsCreated(View v) {
    }

    protected void onViewReady(Bundle bundle) {
    }

    protected void onSaveState(Bundle savedState) {
    }

    protected void onRestoreState(Bundle savedState) {
    }

    protected void applyMasterVolumeBackground() {
    }

    protected void onFragmentStop() {
    }

    protected void onViewDestroyed() {
    }

    protected void onRefreshUi() {
    }

    /** Asks for the screen's state afresh: redraws it. */
    protected void requestPlayerUpdate() {
        refreshNowPlaying(!isCurrentTrackPlaying());
    }

    // ---- hooks: player reports ----

    /** Fills the art and the three lines from the zone's player; the flag says the track changed. */
    protected void updateNowPlayingViews(ImageView albumArt, TextView songName, TextView songInfo, TextView albumName, boolean trackStarted) {
        ZoneId zone = getZone();
        PlayerFacade player = PlayerFacade.getInstance();
        songName.setText(zone == null ? null : player.getTitle(zone));
        songInfo.setText(zone == null ? null : player.getArtist(zone));
        albumName.setText(null);
        if (trackStarted) {
            setAlbumArt(zone == null ? null : player.getArtwork(false, zone));
        }
    }

    protected void onProgressUpdate(SeekBar seekBar, ZoneId zone, MediaSource mediaSource, long progress, long duration) {
        seekBar.setMax((int) Math.max(0, duration));
        seekBar.setProgress((int) Math.max(0, Math.min(progress, duration)));
    }

    /** A player report for the zone: track starts and skips redraw the screen. */
    protected void onPlayerEvent(ZoneId zoneId, MediaSource playbackSource, PlayerEvent eventType) {
        switch (eventType) {
            case PLAY_STARTED:
                refreshNowPlaying(true);
                onPlaybackStarted();
                break;
            case EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK:
                onSkipClicked();
                updatePlayControls();
                break;
            case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS:
            case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL:
                onSkipTrack();
                refreshNowPlaying(true);
                break;
            case END_OF_TRACK:
            case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS:
                refreshNowPlaying(true);
                break;
            default:
                refreshNowPlaying(false);
                break;
        }
    }

    protected void onPlaybackStarted() {
    }

    /** The player refused to skip the current track. */
    protected void onSkipClicked() {
    }

    /** A skip to the next track has finished. */
    protected void onSkipTrack() {
    }

    // ---- hooks: taps ----

    protected void onPlayPauseClicked(View view) {
        ZoneId zone = getZone();
        if (zone == null || canHandleControl(ControlButton.PLAY_PAUSE)) {
            return;
        }
        if (isPlaying()) {
            GarraBexController.getInstance().pausePlayback(zone);
        } else {
            GarraBexController.getInstance().resumePlayback(zone);
        }
    }

    /** The phone's player asks the zone's service for its next track; a zone without one leaves the move to its speaker. */
    protected void onNextTrackClicked(View view) {
        ZoneId zone = getZone();
        if (zone != null && !canHandleControl(ControlButton.NEXT_TRACK)) {
            new Thread(() -> GarraBexPlayer.getInstance().skip(zone)).start();
        }
    }

    protected void onPreviousTrackClicked(View view) {
        if (getZone() != null && !canHandleControl(ControlButton.PREVIOUS_TRACK)) {
            GarraBexController.getInstance().skipToPrevious(getZone());
        }
    }

    protected void onShuffleClicked(View v) {
        if (getZone() != null && !canHandleControl(ControlButton.SHUFFLE)) {
            GarraBexController.getInstance().sendShuffleMode(getZone(), !isShuffleEnabled());
        }
    }

    /** Repeat steps off, all, one, off. */
    protected void onRepeatClicked(View view) {
        if (getZone() == null || canHandleControl(ControlButton.REPEAT)) {
            return;
        }
        RepeatMode mode = getRepeatMode();
        RepeatMode next = mode == RepeatMode.REPEAT_ALL ? RepeatMode.REPEAT_ONE
                : mode == RepeatMode.REPEAT_ONE ? RepeatMode.REPEAT_OFF : RepeatMode.REPEAT_ALL;
        GarraBexController.getInstance().sendRepeatMode(getZone(), next);
    }

    protected void onThumbsUpClicked(View view) {
    }

    protected void onThumbsDownClicked(View view) {
    }

    /** Flips the favourite state; the button shows the state the screen reports back. */
    protected void onFavoriteClicked(View view) {
        view.setSelected(toggleFavoriteStation());
    }

    protected boolean toggleFavoriteStation() {
        return false;
    }

    /** Whether what plays is among the user's favourites. */
    protected boolean isCurrentFavorite() {
        return false;
    }

    /** Shows the favourite state on the favourite button. */
    protected void checkFavoriteStatus(View view) {
        view.setSelected(isCurrentFavorite());
    }

    protected void updateFavoriteMenuItem(Menu menu) {
    }

    /** Enables every item of the options menu. */
    protected void enableMenuItems() {
        setMenuItemsEnabled(true);
    }

    /** Disables every item of the options menu, while there is nothing a menu item could act on. */
    protected void disableMenuItems() {
        setMenuItemsEnabled(false);
    }

    private void setMenuItemsEnabled(boolean enabled) {
        if (optionsMenu == null) {
            return;
        }
        for (int i = 0; i < optionsMenu.size(); i++) {
            optionsMenu.getItem(i).setEnabled(enabled);
        }
    }

    protected void onActionButtonClicked(View v) {
    }

    protected void showNowPlayingDialog() {
    }

    /** Offers to save what plays as a preset; screens send their service's preset dialog. */
    protected void showSavedPresetDialog() {
    }

    /** A tap on the art: the base redraws it in its new size. */
    protected void onAlbumArtClick(View view) {
        onAlbumArtUpdated(view);
    }

    /** Sizes the art for {@link #isAlbumArtMinimized()}. */
    protected void onAlbumArtUpdated(View view) {
        if (albumArtView == null) {
            return;
        }
        ViewGroup.LayoutParams params = albumArtView.getLayoutParams();
        int full = getResources().getDimensionPixelSize(R.dimen.shared_np_art_size);
        params.height = isAlbumArtMinimized() ? full / 2 : full;
        albumArtView.setLayoutParams(params);
        line3View.setVisibility(isCollapsible() && isAlbumArtMinimized() ? View.GONE : View.VISIBLE);
    }

    /** The user starts dragging the progress bar: progress reports stop moving it. */
    protected boolean onStartSeek(SeekBar seekbar) {
        seeking = true;
        return true;
    }

    /** The user lets go of the progress bar (the player has been sent the position): progress reports move it again. */
    protected boolean onStopSeek(SeekBar seekBar) {
        seeking = false;
        return true;
    }

    /** A tap on the empty text: the screen is drawn afresh. */
    protected void onResetClicked(View view) {
        refreshNowPlaying(true);
    }

}
