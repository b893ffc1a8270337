/*
 * Builds and drives one themed speaker card inside a parent container, and connects it to a weakly
 * held presenter. The now-playing binder and the volume panel talk to the module through two
 * listener objects. These route their callbacks to abstract or overridable hooks that subclasses
 * supply. Focus changes fade the inner layout's alpha with paired ValueAnimators, and an
 * interrupted fade hands its progress to the opposite one. getLayout or recreateView must run
 * before getView or any method that touches the binder, the volume panel or the cached child
 * views.
 */
package com.solrovia.garrabex.speaker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.views.TouchableCardView;
import com.solrovia.garrabex.widget.ImageLoader;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.extra.Scale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneMenuEntry;

/**
 * Abstract class that is extended by separate speaker modules. This manages CardView creation
 * and provides basic structure for the speaker cards.
 */
public abstract class AbstractSpeakerModule {

    /**
     * Bundle key read by restoreState for the focus flag, which defaults to false when the key is
     * absent.
     */
    private static final String KEY_MODULE_IS_IN_FOCUS = "abs_module_in_focus";
    /**
     * Full fade length in milliseconds; focus and unfocus scale it down when they interrupt the
     * opposite fade.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Consulted by updatePresenterState to decide whether a touch also marks this module active.
     */
    protected final ApplicationSingleton appSettings = ApplicationSingleton.getInstance();
    /**
     * Told about focus changes under the getModuleName() key when a fade starts.
     */
    protected final ZoneModuleStore playerState = ZoneModuleStore.getInstance();
    /**
     * Container the card is inflated against without attaching, and in which recreateView swaps
     * the card at its index.
     */
    private final ViewGroup parentView;
    /**
     * Weak, so the module does not keep the presenter alive; presenter calls in this class all go
     * through WeakReferenceHelper.invokeIfAlive.
     */
    protected final WeakReference presenterRef;
    /**
     * Rebuilt on every createCardView and null before the first one, so any method that uses it
     * needs getLayout or recreateView to have run.
     */
    private SpeakerCardNowPlayingView viewBinder;
    /**
     * Inflated once; createCardView reuses it whenever it is already set.
     */
    protected ConstraintLayout cardView;
    /**
     * Like the binder, replaced with a new instance on every createCardView.
     */
    private MasterVolumeControls controlsPanel;
    /**
     * Theme-wrapped context that recreateView replaces.
     */
    protected Context context;
    /**
     * Becomes true only when a fade-in finishes, and false when a fade-out finishes or destroy
     * runs.
     */
    private boolean inFocus;
    private int themeResId;
    /**
     * Set on every frame of a running fade-in; while it is set, fade-out frames skip applying
     * alpha.
     */
    private boolean fadingIn;
    /**
     * Set on every frame of a running fade-out; while it is set, fade-in frames skip applying
     * alpha.
     */
    private boolean fadingOut;
    /**
     * Non-null only between the start of a fade-in and its last frame or cancellation; focus uses
     * it to decide whether to start again.
     */
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeOutAnimator;
    /**
     * While true, several listener callbacks are dropped and showCustomView disables the volume
     * controls.
     */
    protected boolean paused;
    /**
     * The view whose alpha the fades change through applyAlpha.
     */
    private ConstraintLayout innerLayout;
    private ImageView artworkView;
    private ImageView logoView;
    /**
     * Holds the view passed to showCustomView, replacing any earlier one.
     */
    private FrameLayout moduleContainer;

    /**
     * Forwards each binder callback to a module hook through a fixed pairing that subclasses
     * override by hook name; for example, togglePlayback reaches onSourceChanged and
     * onPreviousClick reaches onAlbumArtClicked.
     */
    private SpeakerCardNowPlayingView.ControlListener viewListener =
            new SpeakerCardNowPlayingView.ControlListener() {
                @Override
                public boolean isPlaying() {
                    return canProceed();
                }

                @Override
                public void playSource(ZoneMenuEntry entry, boolean selected) {
                    onItemClicked(entry, selected);
                }

                @Override
                public void onCollapse() {
                    // Collapsing runs onDisplayed only when the module is not paused.
                    if (!paused) {
                        onDisplayed();
                    }
                }

                @Override
                public void togglePlayback() {
                    onSourceChanged();
                }

                @Override
                public void onGroupClick(View view) {
                    // Group, status-button and stop callbacks are ignored while paused, but the
                    // other clicks pass through whatever the paused state.
                    if (!paused) showOverflowMenu(view);
                }

                @Override
                public void onStatusButtonClick(View view) {
                    if (!paused) onPlayClick(view);
                }

                @Override
                public void onPreviousClick(View view) {
                    onAlbumArtClicked(view);
                }

                @Override
                public boolean isControllable() {
                    return isMusicServiceReady();
                }

                @Override
                public boolean isNextAvailable() {
                    return isSourceSelectable();
                }

                @Override
                public void onNextClick(View view) {
                    // Qualified because this anonymous class has its own onStopClick(View), which
                    // an unqualified call would resolve to and recurse into.
                    AbstractSpeakerModule.this.onStopClick(view);
                }

                @Override
                public void onPlayPauseClick(View view) {
                    onItemLongClicked(view);
                }

                @Override
                public void onStopClick(View view) {
                    if (!paused) onAlbumArtLongClicked(view);
                }

                @Override
                public boolean isPreviousAvailable() {
                    return isModuleActive();
                }
            };

    /**
     * Controls the binder may show. buildActions produces only SELECT_SOURCE and
     * NEXT_TRACK_PROGRESS.
     */
    protected enum ModuleAction {
        SELECT_SOURCE,
        PLAY_STOP,
        FORWARD_TRACK,
        PREVIOUS_TRACK,
        NEXT_TRACK_PROGRESS
    }

    /**
     * Answers the volume panel's queries with module hooks; for example, getSavedVolume returns
     * getSourceType, getVolume returns getSourceIndex and setVolume reaches onProgressChanged.
     */
    private MasterVolumeControls.VolumeControlHost controlListener =
            new MasterVolumeControls.VolumeControlHost() {
                @Override
                public boolean isVolumeAdjustable() {
                    return isAvailable();
                }

                @Override
                public int getSavedVolume() {
                    return getSourceType();
                }

                @Override
                public void unmute() {
                    onCardRecycled();
                }

                @Override
                public int getVolume() {
                    return getSourceIndex();
                }

                @Override
                public boolean isVolumeControlAvailable() {
                    return isLoading();
                }

                @Override
                public boolean isUserTracking() {
                    return isControlsVisible();
                }

                @Override
                public void setVolume(int volume) {
                    onProgressChanged(volume);
                }

                @Override
                public void syncVolume() {
                    onRefreshRequested();
                }
            };

    /**
     * Runs getThemeResId during super-construction, so a subclass implementation sees its own
     * instance fields still uninitialised. No view is inflated here.
     */
    public AbstractSpeakerModule(
            Context context, ViewGroup parent, SpeakerBrowserView presenter) {
        this.context = new ContextThemeWrapper(context, getThemeResId());
        this.parentView = parent;
        this.presenterRef = new WeakReference(presenter);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a reference chain is followed, so resourceId holds the final
        // resource id.
        this.context.getTheme().resolveAttribute(AttrIds2.cardThemeAttr, typedValue, true);
        this.themeResId = typedValue.resourceId;
        paused = false;
    }

    abstract protected int getThemeResId();

    abstract protected int getSourceType();

    /**
     * For example, CONNECTED_SELECT_MUSIC_WITH_STARTING yields [SELECT_SOURCE,
     * NEXT_TRACK_PROGRESS], and every other state yields [SELECT_SOURCE] alone.
     */
    private ArrayList buildActions(ConnectionState state) {
        ArrayList<ModuleAction> actions = new ArrayList<>();
        actions.add(ModuleAction.SELECT_SOURCE);

        if (state == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_STARTING) {
            actions.add(ModuleAction.NEXT_TRACK_PROGRESS);
        }

        return actions;
    }

    /**
     * Reuses the card and any cached child views, but always builds a new volume panel and binder
     * bound to the current context and card.
     */
    private ViewGroup createCardView(LayoutInflater inflater) {
        getModuleName();

        if (cardView == null) {
            cardView =
                    (ConstraintLayout)
                            inflater.inflate(ResourceIdsSetOne.speakerModuleCardLayout, parentView, false);
            innerLayout = cardView.findViewById(ViewIds.cardInnerLayout);
            // The local shadows the field, and the touch interceptor is registered only on the
            // first inflation.
            TouchableCardView cardView = this.cardView.findViewById(ViewIds.touchableCard);
            cardView.setOnTouchInterceptListener(this::onCardTouch);
        }

        if (artworkView == null) {
            artworkView = cardView.findViewById(ViewIds.artworkImage);
        }

        if (moduleContainer == null) {
            moduleContainer = cardView.findViewById(ViewIds.moduleContainer);
        }

        // Must come before initControls, which dereferences controlsPanel.
        controlsPanel = new MasterVolumeControls(context, cardView, controlListener);
        initControls();

        viewBinder = new SpeakerCardNowPlayingView(context, cardView, viewListener);

        if (logoView == null) {
            logoView = cardView.findViewById(ViewIds.logoImage);
        }

        getModuleName();
        return cardView;
    }

    /**
     * Alpha equals ratio times 255 times the animated fraction; with ratio 0.4 at fraction 0.5
     * this gives 51. The animator's own values are never read.
     */
    private void onFadeInUpdate(float ratio, ValueAnimator valueAnimator) {
        float animatedValue = valueAnimator.getAnimatedFraction();
        float savedMax = ratio * 255 * animatedValue;
        fadingIn = true;
        if (!fadingOut) {
            applyAlpha((int) savedMax);
        }

        // Reached on the final frame of an uncancelled run, which is where focus becomes true. A
        // cancelled animator never gets here, so its canceller clears the field itself.
        if (animatedValue == 1) {
            fadingIn = false;
            fadeInAnimator = null;
            inFocus = true;
            viewBinder.setTitleSelected(true);
        }
    }

    /**
     * Alpha equals ratio times 255 times one minus the fraction; with ratio 1 at fraction 0.25,
     * 191.25 truncates to 191.
     */
    private void onFadeOutUpdate(float ratio, ValueAnimator valueAnimator) {
        float animatedValue = valueAnimator.getAnimatedFraction();
        float savedMax = ratio * 255 * (1f - animatedValue);
        fadingOut = true;
        if (!fadingIn) {
            applyAlpha((int) savedMax);
        }

        if (animatedValue == 1) {
            fadingOut = false;
            fadeOutAnimator = null;
            inFocus = false;
            viewBinder.setTitleSelected(false);
        }
    }

    /**
     * Reached only from destroy, after both fades are cancelled.
     */
    private static void notifyPresenterReady(SpeakerBrowserView presenter) {
        presenter.onReady();
    }

    /**
     * A touch marks the module active in the presenter only when remote-session notifications are
     * enabled and a source is selected; the refresh happens either way.
     */
    private void updatePresenterState(SpeakerBrowserView presenter) {
        if (appSettings.isRemoteSessionsNotificationEnabled() && isSourceSelected()) {
            presenter.setModuleActive(getModuleName());
        }

        presenter.refreshModule(getModuleName());
    }

    /**
     * Ignores the view and the event, so any intercepted touch on the card refreshes the
     * presenter.
     */
    private void onCardTouch(View view, MotionEvent motionEvent) {
        WeakReferenceHelper.invokeIfAlive(
                presenterRef, presenter -> updatePresenterState((SpeakerBrowserView) presenter));
    }

    /**
     * Selected and connected calls onSourceSelected, and not selected calls onSourceDeselected. A
     * selection while not connected reaches the presenter not at all.
     */
    private void notifyPresenterClick(
            boolean selected, ZoneMenuEntry entry, SpeakerBrowserView presenter) {
        if (selected) {
            if (isConnected()) {
                presenter.onSourceSelected(entry, getModuleName());
            }
        } else {
            presenter.onSourceDeselected(getModuleName());
        }
    }

    /**
     * Passes the item id to onMenuAction and always returns true, so every click counts as
     * consumed.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        onMenuAction(item.getItemId());
        return true;
    }

    /**
     * Sets the alpha through the image loader's placeholder on the inner layout, then zeroes its
     * padding.
     */
    private void applyAlpha(int alpha) {
        ImageLoader.getInstance().setPlaceholder(context, innerLayout, alpha);
        innerLayout.setPadding(0, 0, 0, 0);

    }

    /**
     * Calls updateMenu first so the subclass state is current before the visibility queries. Items
     * absent from the inflated menu resource are skipped by the null checks.
     */
    private void populateMenu(PopupMenu popupMenu) {
        updateMenu();

        MenuItem play = popupMenu.getMenu().findItem(ViewIds.playItem);
        MenuItem stop = popupMenu.getMenu().findItem(ViewIds.stopItem);
        MenuItem forward = popupMenu.getMenu().findItem(ViewIds.forwardItem);

        if (play != null) {
            play.setVisible(isPlayVisible());
        }

        if (forward != null) {
            // The forward item follows isStopVisible, while the stop item is always shown.
            forward.setVisible(isStopVisible());
        }

        if (stop != null) {
            stop.setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(menuItem));
    }

    protected void setSourceSelected(boolean selected) {
        viewBinder.setControlsEnabled(selected);
    }

    public ViewGroup getView() {
        // Throws until getLayout or recreateView has inflated the card.
        if (cardView == null) {
            throw new IllegalStateException("mCardView was null. Create() not called");
        }
        return cardView;
    }

    /**
     * Scales whatever changes are made under the anchor before the next frame; the listener is
     * optional.
     */
    protected final void animateTransition(
            ViewGroup anchor, Transition.TransitionListener listener) {
        Scale transition = new Scale();
        if (listener != null) {
            transition.addListener(listener);
        }

        TransitionManager.beginDelayedTransition(anchor, transition);
    }

    protected View getAlbumArtHolder() {
        return viewBinder.getArtView(SpeakerCardNowPlayingView.ArtView.NOW_PLAYING_ALBUM_ART_HOLDER);
    }

    protected void refreshControls() {
        controlsPanel.enable();
    }

    protected final void resetControls() {
        controlsPanel.updateMasterVolumeView();
    }

    /**
     * Passes -1 as the binder's fourth argument and re-enables the volume controls only when not
     * paused.
     */
    protected final void showAlbumArt(
            SongInfo songInfo,
            Bitmap bitmap,
            int artworkIcon,
            boolean animate) {
        viewBinder.showNowPlaying(songInfo, bitmap, artworkIcon, -1, animate);
        if (!paused) {
            refreshControls();
        }
    }

    abstract public void updateMenu();

    abstract SessionType getPlayerController();

    protected final void clearDisplay() {
        viewBinder.hideInfo();
    }

    /**
     * Hands the song, text and timing in milliseconds to the binder's scheduleArtRetry.
     */
    protected final void showTrackInfo(
            SongInfo songInfo,
            String infoString,
            int durationMs,
            int positionMs,
            boolean animate) {
        viewBinder.scheduleArtRetry(songInfo, infoString, durationMs, positionMs, animate);
    }

    protected final void initControls() {
        controlsPanel.initializeMasterVolumeControls2();
    }

    protected final void logSelectionUpdate() {
        new StringBuilder().append(getModuleName()).append(" updateMusicServiceSelectionView() - entered");
    }

    /**
     * False during a fade-in, since focus is set only when the fade-in completes.
     */
    boolean isActive() {
        return inFocus;
    }

    abstract public void onResume();

    protected final void resetSourceView() {
        viewBinder.updateControlsState();
    }

    /**
     * Performs getView's inflation check without returning the card.
     */
    protected void ensureCreated() {
        if (cardView == null) {
            throw new IllegalStateException("mCardView was null. Create() not called");
        }
    }

    protected abstract boolean isMusicServiceReady();

    protected abstract boolean isConnected();

    /**
     * Sets the visible controls and playback state first, then picks one of four displays; any
     * other state leaves the current display in place.
     */
    protected final void applyPlayerState(
            ConnectionState state,
            int sourceType,
            ZoneMenuEntry item) {
        viewBinder.setVisibleControls(buildActions(state));
        viewBinder.setPlaybackState(state);

        switch (state) {
            case RECONNECTING_STATE:
                viewBinder.showErrorState(sourceType);
                break;
            case CONNECTING_STATE:
                viewBinder.showIdleState(sourceType);
                break;
            case CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE:
                viewBinder.showLoadingState(sourceType);
                break;
            case CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT:
                viewBinder.showSourceInfo(sourceType, item);
                break;
        }
    }

    protected final void showStatusMessage(NonMetadataSession statusMessage) {
        viewBinder.showSessionCard(statusMessage);
    }

    protected final void clearStatusMessage() {
        viewBinder.showEmptyState();
    }

    abstract protected boolean isModuleActive();

    protected void onSourceChanged() {}

    /**
     * Inflates getLayoutResId into the popup, shows it through MenuPopupHelper with forced icons
     * and end gravity, and only then sets visibilities and the click listener.
     */
    protected void showOverflowMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(getLayoutResId());
        MenuPopupHelper menuPopupHelper =
                new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), view);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.setGravity(GravityCompat.END);
        menuPopupHelper.show();
        populateMenu(popupMenu);
    }

    abstract protected boolean isSourceSelectable();

    abstract protected boolean isSourceSelected();

    protected void onPlayClick(View view) {}

    protected void onStopClick(View view) {}

    protected void onProgressChanged(int progress) {}

    protected void onRefreshRequested() {}

    /**
     * Builds a log string that is never emitted, then lets notifyPresenterClick decide which
     * presenter call to make.
     */
    protected void onItemClicked(ZoneMenuEntry entry, boolean selected) {
        new StringBuilder().append(getModuleName()).append(" clicked on ").append(entry.getTitle())
                .append(", ableToProceedToMusicService(): ").append(isConnected());

        WeakReferenceHelper.invokeIfAlive(
                presenterRef,
                presenter -> notifyPresenterClick(selected, entry, (SpeakerBrowserView) presenter));
    }

    protected void onItemLongClicked(View view) {}

    protected void onAlbumArtClicked(View view) {}

    protected void onAlbumArtLongClicked(View view) {}

    protected void onDisplayed() {}

    abstract public String getModuleName();

    /** The module's id in the module store: its name. */
    public final String getId() {
        return getModuleName();
    }

    public final void resume() {
        onPause();
    }

    public final void pause() {
        onResume();
    }

    public final void updateState() {
        updateMenu();
    }

    protected void onPlayerEvent(PlayerEvent playerEvent) {}

    /**
     * Rethemes with the new context and rebuilds the card. When a card already exists,
     * createCardView returns that same instance, so only the binder and volume panel are new and
     * the same view is re-added at its index.
     */
    public ViewGroup recreateView(Context context) {
        new StringBuilder()
                .append(getModuleName())
                .append(" - recreateModule() called");
        this.context = new ContextThemeWrapper(context, getThemeResId());
        LayoutInflater inflater = LayoutInflater.from(this.context);

        TypedValue typedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(AttrIds2.cardThemeAttr, typedValue, true);
        themeResId = typedValue.resourceId;

        ConstraintLayout oldView = cardView;
        ViewGroup moduleView = createCardView(inflater);
        int position = -1;

        // Finds the first child equal to the previous card; position stays -1 when the card is not
        // in the parent.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            if (parentView.getChildAt(i).equals(oldView)) {
                position = i;
                break;
            }
        }

        new StringBuilder()
                .append(getModuleName())
                .append(" - recreateModule() - position ")
                .append(position)
                .append(", oldView: ")
                .append(oldView)
                .append(", moduleView: ")
                .append(moduleView);

        // When the card was not found, the parent is left untouched and the caller must add the
        // returned view.
        if (position != -1) {
            parentView.removeViewAt(position);
            parentView.addView(moduleView, position);
        }

        return moduleView;
    }

    protected void updateControls() {
        controlsPanel.refresh();
    }

    /**
     * Restores only the focus flag; it starts no animation and applies no alpha.
     */
    public void restoreState(Bundle savedInstanceState) {
        inFocus = savedInstanceState.getBoolean(KEY_MODULE_IS_IN_FOCUS, false);
    }

    /**
     * Starts a fade-in unless one is running, or unless the card is already focused with no
     * fade-out running. A fade-out cut at fraction 0.6 gives 150 ms and ratio 0.6, so alpha then
     * climbs from 0 to 153.
     */
    void focus() {
        if (fadeInAnimator == null && (!inFocus || fadingOut)) {
            int duration = ANIMATION_DURATION;
            float ratio = 1;

            if (fadeOutAnimator != null) {
                float animatedValue = fadeOutAnimator.getAnimatedFraction();
                duration = (int) (ANIMATION_DURATION * animatedValue);
                fadeOutAnimator.cancel();
                fadeOutAnimator = null;
                ratio = animatedValue;
            }

            // Values 0 to 0, because the update listener reads only the fraction.
            fadeInAnimator = ValueAnimator.ofFloat(0, 0);
            fadeInAnimator.setDuration(duration);

            float savedRatio = ratio;
            fadeInAnimator.addUpdateListener(
                    animator -> this.onFadeInUpdate(savedRatio, animator));
            fadeInAnimator.start();
            // The store learns of the change when the fade starts, not when it completes.
            playerState.setActive(true, getModuleName());
        }
    }

    public void saveState(Bundle outState) {
    }

    /**
     * Mirror of focus: a fade-in cut at fraction 0.2 gives 50 ms and ratio 0.2, so alpha falls
     * from 51 to 0.
     */
    void unfocus() {
        if (fadeOutAnimator == null && (inFocus || fadingIn)) {
            int duration = ANIMATION_DURATION;
            float ratio = 1f;

            if (fadeInAnimator != null) {
                float animatedValue = fadeInAnimator.getAnimatedFraction();
                duration = (int) (ANIMATION_DURATION * animatedValue);
                fadeInAnimator.cancel();
                fadeInAnimator = null;
                ratio = animatedValue;
            }

            fadeOutAnimator = ValueAnimator.ofFloat(0f, 0f);
            fadeOutAnimator.setDuration(duration);

            float savedRatio = ratio;
            fadeOutAnimator.addUpdateListener(
                    animator -> this.onFadeOutUpdate(savedRatio, animator));
            fadeOutAnimator.start();
            playerState.setActive(false, getModuleName());
        }
    }

    protected void onCardRecycled() {}

    /**
     * Shows or hides the binder's status icon.
     */
    final void setPlaying(boolean status) {
        viewBinder.setStatusIconVisible(status);
    }

    protected void refreshPlayback() {
        controlsPanel.disable();
    }

    /**
     * Passes the value to the binder as the status text colour.
     */
    void setVolume(int volume) {
        viewBinder.setStatusTextColor(volume);
    }

    protected void releaseResources() {
        viewBinder.hideAll();
    }

    /**
     * Builds a SongInfo holding only the album URL and uri, loads art at the given size, sets the
     * status text, and replaces any previous custom view.
     */
    protected final void showCustomView(
            View customView,
            String albumUrl,
            String statusMessage,
            String uri,
            int width,
            int height) {
        SongInfo songInfo = new SongInfo("", albumUrl, "", "", uri);
        viewBinder.loadAlbumArt(songInfo, uri, width, height);
        viewBinder.setStatusText(statusMessage);
        moduleContainer.removeAllViews();
        moduleContainer.addView(customView);
        moduleContainer.setVisibility(View.GONE);
        if (paused) {
            refreshPlayback();
        }
    }

    protected final void clearCustomView() {
        moduleContainer.removeAllViews();
        moduleContainer.setVisibility(View.GONE);
    }

    final void setTitle(String title) {
        viewBinder.setStatusText(title);
    }

    /**
     * Inflates with the constructor's themed context; the first call creates the card, and later
     * calls reuse it.
     */
    public ViewGroup getLayout() {
        new StringBuilder()
                .append(getModuleName())
                .append(" - createModule() called");
        LayoutInflater inflater = LayoutInflater.from(context);
        return createCardView(inflater);
    }

    /**
     * The status icon shows only for a critical-listening zone, and the status colour is set
     * inactive.
     */
    final void showConnectedSource(String title, ZoneId zoneId) {
        viewBinder.setStatusIconVisible(SpeakerZoneUtils.isCriticalListeningZone(zoneId));
        viewBinder.setStatusColorActive(false);
        viewBinder.setStatusText(title);
    }

    protected final boolean isControlsVisible() {
        return controlsPanel.isTracking();
    }

    protected int getLayoutResId() {
        return ResourceIdsSetTwo.moduleMenu;
    }

    abstract protected boolean isAvailable();

    /**
     * Passes the subclass's session type so the binder can style the session view.
     */
    protected void showSourceInfo(int sourceType, String name, boolean status) {
        viewBinder.showSession(sourceType, name, status, getPlayerController());
    }

    protected abstract boolean canProceed();

    /**
     * Cancels both fades, clears focus, then notifies the presenter if it is still alive; the
     * card's views are left as they are.
     */
    public void destroy(boolean isStarting) {
        ValueAnimator animator;
        if ((animator = fadeInAnimator) != null) {
            animator.cancel();
            fadeInAnimator = null;
        }
        if ((animator = fadeOutAnimator) != null) {
            animator.cancel();
            fadeOutAnimator = null;
        }

        inFocus = false;

        WeakReferenceHelper.invokeIfAlive(
                presenterRef,
                presenter -> notifyPresenterReady((SpeakerBrowserView) presenter));
    }

    abstract protected int getSourceIndex();

    /**
     * Shows the icon and name through the binder, tagged with the subclass's session type.
     */
    protected void showIcon(Drawable icon, String name) {
        viewBinder.showSourceArt(icon, name, getPlayerController());
    }

    protected void showIconWithFlag(Drawable icon, boolean flag, String name) {
        showIcon(icon, name);
    }

    protected final ViewGroup getModuleContainer() {
        return moduleContainer;
    }

    protected abstract boolean isLoading();

    /**
     * Forwards all three flags and the three icon resources to the binder unchanged.
     */
    protected final void setButtonStates(
            boolean enabled,
            boolean selected,
            boolean active,
            int leftResId,
            int centerResId,
            int rightResId) {
        viewBinder.setControlIcons(enabled, selected, active, leftResId, centerResId, rightResId);
    }

    /**
     * Queried by populateMenu each time the menu opens.
     */
    abstract boolean isPlayVisible();

    abstract boolean isStopVisible();

    /**
     * Receives the clicked menu item's id and runs after populateMenu has set the visibilities.
     */
    abstract void onMenuAction(int action);

    public abstract void onPause();
}
