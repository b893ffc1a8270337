/*
 * Drives a now-playing screen whose details come from the BralavioFacade singleton, filtered by
 * the content type that a subclass chooses. The base class calls updateNowPlayingViews, which
 * fills the title lines and artwork and then reapplies the current mode: either maximized album
 * art, or minimized art beside an info panel. A tap on the art computes target sizes and flips
 * that mode, animating the image view's layout params. Favorite changes travel as local broadcasts
 * to a receiver that lives from onViewCreated to onViewDestroyed. Preset playback runs through a
 * loader whose pending preset and running flag are saved and restored, so a load in progress
 * restarts after the fragment is recreated.
 */
package nowplaying2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.IntegerIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.GarraBexPresetManager;
import com.solrovia.garrabex.preset.data.GarraBexPreset;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.preset.PresetPlayLoader;

import java.io.Serializable;
import java.util.List;

import app.bralavio.AlertDialogFragment;
import app.bralavio.BralavioController;

import bralavio.favorite.BralaVioFavoriteManager;

import util.StringUtils;

import app.ui.TapTargetCallback;
import app.ui.TapTargetHelper;

import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioEpisode;
import telretia.BralavioFacade;

/**
 * Now-playing screen shared by the bralaVio podcast and radio screens. Subclasses pick the content
 * type, source id, title and art URL. Tapping the album art switches between maximized art and a
 * text panel with episode or station details.
 */
public abstract class AbstractNowPlayingFragment extends BasePlaybackFragment {
    /**
     * Holds the simple name of the runtime subclass, not of this abstract class.
     */
    private final String logTag = getClass().getSimpleName();
    private ImageView albumArtImageView;
    private TextView infoTextView;
    private TextView titleView, subtitleView, artistView;
    private RelativeLayout albumArtLayout;
    private View albumArtContainer;
    private String addFavoriteMessage, removeFavoriteMessage;
    /**
     * Set in onAttach from BralavioController, so it is ready before any view callback or favorite
     * broadcast uses it.
     */
    protected BralaVioFavoriteManager favoriteHelper;
    protected BralavioFacade nowPlaying;
    /**
     * Registered in onViewCreated and unregistered in onViewDestroyed, so favorite broadcasts
     * reach only a fragment whose view exists.
     */
    private BroadcastReceiver favoriteReceiver;
    /**
     * Stays null unless onCreateOptionsMenu inflated a menu resource; the enable and disable
     * methods then do nothing.
     */
    private Menu optionsMenu;

    // whether the info text is shown instead of the maximized album art
    private boolean infoShowing;
    // duration of the album art animations
    private int animationDuration;
    /**
     * Both stay 0 until the first tap on the album art, because only onAlbumArtClick assigns them.
     */
    private int albumArtTargetHeight, albumArtTargetWidth;
    private MenuItem favoriteMenuItem;
    /**
     * Starts as MAXIMIZED, so the first showAlbumArt call runs no animation and only the first
     * switch to the info panel animates.
     */
    private AlbumArtState albumArtState = AlbumArtState.MAXIMIZED;
    /**
     * Created in onViewCreated; onPause and onResume reach it through setLoadingIndicator and
     * showPermissionPrompt, so those must not run before the view exists.
     */
    private TapTargetHelper albumArtHelper;
    /**
     * The preset being played by the loader. It is saved with the state so the load can restart
     * after the fragment is recreated.
     */
    private GarraBexPreset pendingPreset;
    /**
     * True from startSavePresetLoader until onLoadFinished. Together with pendingPreset it decides
     * whether onRestoreState restarts the loader.
     */
    private boolean loaderInitialized;

    /**
     * Records which animation ran last, so a repeated maximize or minimize call is ignored rather
     * than animated again.
     */
    enum AlbumArtState {MAXIMIZED, MINIMIZED}

    /**
     * Chosen by subclasses through getContentType; it decides whether podcast or station data is
     * read from the facade.
     */
    protected enum ContentType {PODCAST, RADIO}

    @Override
    protected int getLayoutResId() {
        return LayoutIds.fragment_nowplaying;
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.main_layout;
    }

    @Override
    protected int getServiceIconRes() {
        return DrawableIds.bralavio;
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected void bindViews(Context context, View view, Bundle savedInstanceState) {
        // The facade is the single source of the current podcast, episode, station and track info
        // that the rendering methods read.
        nowPlaying = BralavioFacade.getInstance();
        infoTextView = (TextView) view.findViewById(ViewIds.info_layout);
        artistView = (TextView) view.findViewById(ViewIds.artist_text_view);
        titleView = (TextView) view.findViewById(ViewIds.title_text_view);
        subtitleView = (TextView) view.findViewById(ViewIds.song_text_view);
        albumArtContainer = view.findViewById(ViewIds.album_art_container);
        albumArtLayout = (RelativeLayout) view.findViewById(ViewIds.album_art_layout);
        albumArtImageView = (ImageView) view.findViewById(ViewIds.album_art_image_view);
    }

    @Override
    protected boolean isNowPlayingAvailable() {
        return true;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView titleTextView, TextView line1TextView, TextView line2TextView,
                                 boolean checkFavoriteStatus) {
        String title = null, description = null;

        // Podcast data is used only when the subclass is a podcast screen and a podcast is
        // current; radio works the same way with a station. If neither holds, title and
        // description stay null and both views are cleared.
        boolean podcastMode = getContentType() == ContentType.PODCAST
                && nowPlaying.getCurrentPodcast() != null;
        boolean radioMode = getContentType() == ContentType.RADIO
                && nowPlaying.getCurrentStation() != null;

        if (podcastMode) {
            title = nowPlaying.getCurrentEpisode() != null ? nowPlaying.getCurrentEpisode().getTitle() : null;
            // The description is the podcast name, but it is filled only when an episode is
            // current. A podcast with no episode therefore gets null in both lines.
            description = nowPlaying.getCurrentEpisode() != null ? nowPlaying.getCurrentPodcast().getName() : null;

        } else if (radioMode) {
            // if the current info is available, show it, otherwise just show the station level data
            if (nowPlaying.getCurrentInfo() != null) {
                title = nowPlaying.getCurrentInfo().getTitle();
                description = nowPlaying.getCurrentStation() != null ? nowPlaying.getCurrentStation().getName() : null;
                // The second line shows only when per-track info exists. Without it the station
                // name moves up to the title line and line1 is hidden.
                line1TextView.setVisibility(View.VISIBLE);

            } else {
                title = nowPlaying.getCurrentStation() != null ? nowPlaying.getCurrentStation().getName() : null;
                line1TextView.setVisibility(View.GONE);
            }
        }

        titleTextView.setText(title);

        if (description != null || line2TextView != null) {
            line1TextView.setText(description);
        }

        // Artwork cached for the current zone comes first. If there is none, the subclass's
        // default art resource is decoded, and if decoding also gives null the existing art is
        // left as it is.
        Bitmap artwork = playbackController.getArtwork(false, ApplicationSingleton.getInstance().getCurrentZone());
        if (artwork != null) {
            setAlbumArt(artwork);
        } else {
            Bitmap defaultArt = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
            if (defaultArt != null) {
                setAlbumArt(defaultArt);
            }
        }

        // The info-or-art mode survives a refresh. Because both show methods check albumArtState,
        // calling the one that is already active re-fills text but starts no new animation.
        if (infoShowing) {
            showInfoDisplay(albumArt);
        } else {
            showAlbumArt(albumArt);
        }
    }

    /**
     * Clears infoShowing after the maximize call so that the next art tap switches back to the
     * info panel.
     */
    private void showAlbumArt(ImageView nowPlayingAlbumArtImageView) {
        maximizeAlbumArt(nowPlayingAlbumArtImageView);
        infoShowing = false;
    }

    /**
     * Gathers up to four texts (title, body, station name, technical details) from the podcast
     * episode or the radio station, shows or hides one view per text, and then minimizes the art
     * to make room.
     */
    private void showInfoDisplay(ImageView nowPlayingAlbumArtImageView) {
        // show info
        String bralavioInfoTitle = null, bralavioInfo = null, stationName = null, stationCodecs = null;

        // Set before the fields are filled, so a refresh in updateNowPlayingViews keeps showing
        // the info panel even when every text ends up empty.
        infoShowing = true;

        if (getContentType() == ContentType.PODCAST && nowPlaying.getCurrentPodcast() != null) {
            StationItem podcast = nowPlaying.getCurrentPodcast();
            BralavioEpisode episode = nowPlaying.getCurrentEpisode();
            if (podcast != null && episode != null) {
                bralavioInfoTitle = episode.getTitle() != null ? episode.getTitle().trim() : null;
                bralavioInfo = episode.getDescription() != null ? episode.getDescription().trim() : null;
                stationName = podcast.getName();
                stationCodecs = episode.getDetails();
            }

        } else if (getContentType() == ContentType.RADIO && nowPlaying.getCurrentStation() != null) {
            // The radio body needs title, artist and track all non-null. For artist "A" and track
            // "T" the body is "A - T", a newline, and the details.
            if (nowPlaying.getCurrentInfo() != null &&
                    nowPlaying.getCurrentInfo().getTitle() != null &&
                    nowPlaying.getCurrentInfo().getArtist() != null &&
                    nowPlaying.getCurrentInfo().getTrack() != null) {
                bralavioInfoTitle = nowPlaying.getCurrentInfo().getTitle().trim();
                bralavioInfo = nowPlaying.getCurrentInfo().getArtist().trim() + " - " + nowPlaying.getCurrentInfo().getTrack().trim() + "\n" + nowPlaying.getCurrentInfo().getDetails();
            }

            // The technical text is format, an optional newline plus MIME type, a newline, and
            // codecs. For example, format "F", empty MIME and codecs "C" give "F\nC".
            stationName = nowPlaying.getCurrentStation().getName();
            String stationMime = nowPlaying.getCurrentStation().getMimeType() != null &&
                    !nowPlaying.getCurrentStation().getMimeType().isEmpty() ? "\n" + nowPlaying.getCurrentStation().getMimeType() : "";
            stationCodecs = nowPlaying.getCurrentStation().getFormat() + stationMime + "\n" +
                    nowPlaying.getCurrentStation().getCodecs();
        }
        if (!TextUtils.isEmpty(bralavioInfoTitle)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(bralavioInfoTitle);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // When a title exists but the body is empty, the top padding is set to zero. Nothing in
        // this method gives the padding back.
        if (bralavioInfoTitle != null && TextUtils.isEmpty(bralavioInfo)) {
            infoTextView.setPadding(infoTextView.getPaddingLeft(), 0, infoTextView.getPaddingRight(), infoTextView.getPaddingBottom());
        }

        // A body becomes body plus "\n\n...\n". A title alone becomes "\n...\n". With neither, the
        // string stays empty and the info view is hidden.
        String infoLog = "";
        if (!TextUtils.isEmpty(bralavioInfo)) {
            infoLog += bralavioInfo.trim() + "\n\n...\n";

        } else if (!TextUtils.isEmpty(bralavioInfoTitle)) {
            infoLog += "\n...\n";
        }

        if (!TextUtils.isEmpty(infoLog)) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(infoLog);
        } else {
            infoTextView.setVisibility(View.GONE);
        }

        // The bottom padding is zeroed on every call, whatever the texts are.
        infoTextView.setPadding(infoTextView.getPaddingLeft(), infoTextView.getPaddingTop(), infoTextView.getPaddingRight(), 0);

        if (!TextUtils.isEmpty(stationName)) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(stationName);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(stationCodecs)) {
            artistView.setVisibility(View.VISIBLE);
            artistView.setText(stationCodecs.trim());
        } else {
            artistView.setVisibility(View.GONE);
        }

        // This runs last so that the panel text is in place before the posted minimize animation
        // measures the container.
        minimizeAlbumArt(nowPlayingAlbumArtImageView);
    }

    /**
     * Animates the image view from the container's size and margins to the target size with zero
     * margins, and records MAXIMIZED first so repeated calls do nothing. The image view's params
     * must be FrameLayout params and the container's must be RelativeLayout params, or the casts
     * throw.
     */
    private void maximizeAlbumArt(final ImageView albumArtImageView) {
        new StringBuilder().append(" maximizeAlbumArtDisplay() called with: albumArtImageView = [").append(albumArtImageView).append("]");
        if (albumArtState != AlbumArtState.MAXIMIZED) {
            albumArtState = AlbumArtState.MAXIMIZED;
            AnimatorSet set = new AnimatorSet();
            albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumArtContainer.getLayoutParams();
            final int bottomMargin = params.bottomMargin;
            final int topMargin = params.topMargin;
            final int leftMargin = params.leftMargin;
            final int rightMargin = params.rightMargin;
            // The target sizes come from the last art tap. Before any tap they are 0, so the image
            // would shrink toward zero size.
            final int startHeight = albumArtContainer.getHeight(), startWidth = albumArtContainer.getWidth(),
                    targetHeight = albumArtTargetHeight, endWidth = albumArtTargetWidth;
            // The float values are never read. Only getAnimatedFraction, which advances with time,
            // drives the sizes, so the 0 to 0 range does not matter.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Size grows from start to target by the fraction. For a start width of 300, a
                    // target of 600 and fraction 0.5: change 150, width 450.
                    int widthChange = (int) (animation.getAnimatedFraction() * (endWidth - startWidth));
                    int newWidth = startWidth + widthChange;
                    int heightChange = (int) (animation.getAnimatedFraction() * (targetHeight - startHeight));
                    int newHeight = startHeight + heightChange;
                    // Each margin shrinks from the container's value to 0. A bottom margin of 40
                    // at fraction 0.25 gives 40 - 10 = 30.
                    int bottomMarginChange = (int) (animation.getAnimatedFraction() * bottomMargin);
                    int newMarginBottom = bottomMargin - bottomMarginChange;

                    int topMarginChange = (int) (animation.getAnimatedFraction() * topMargin);
                    int newMarginTop = topMargin - topMarginChange;

                    int leftMarginChange = (int) (animation.getAnimatedFraction() * leftMargin);
                    int newMarginLeft = leftMargin - leftMarginChange;

                    int rightMarginChange = (int) (animation.getAnimatedFraction() * rightMargin);
                    int newMarginRight = rightMargin - rightMarginChange;
                    final FrameLayout.LayoutParams albumArtLayoutParams = (FrameLayout.LayoutParams) (albumArtImageView.getLayoutParams());
                    albumArtLayoutParams.width = newWidth;
                    albumArtLayoutParams.height = newHeight;
                    albumArtLayoutParams.bottomMargin = newMarginBottom;
                    albumArtLayoutParams.leftMargin = newMarginLeft;
                    albumArtLayoutParams.topMargin = newMarginTop;
                    albumArtLayoutParams.rightMargin = newMarginRight;

                    albumArtImageView.setLayoutParams(albumArtLayoutParams);
                }
            });
            set.play(animator);
            set.start();
            // Called as soon as the animation starts, not when it ends, so listeners see the final
            // state while frames are still running.
            onAlbumArtMaximized();
        }
    }

    /**
     * Records MINIMIZED right away but posts the animation to the view's message queue, so sizes
     * and margins are read after the pending layout pass.
     */
    private void minimizeAlbumArt(final ImageView albumArtImageView) {
        new StringBuilder().append(" minimizeAlbumArtDisplay() called with: albumArtImageView = [").append(albumArtImageView).append("]");
        if (albumArtState != AlbumArtState.MINIMIZED) {
            albumArtState = AlbumArtState.MINIMIZED;

            albumArtImageView.post(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet set = new AnimatorSet();
                    albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumArtContainer.getLayoutParams();
                    final int bottomMargin = params.bottomMargin;
                    final int topMargin = params.topMargin;
                    final int leftMargin = params.leftMargin;
                    final int rightMargin = params.rightMargin;
                    final int startHeight = albumArtContainer.getHeight(), startWidth = albumArtContainer.getWidth(),
                            targetHeight = albumArtTargetHeight, endWidth = albumArtTargetWidth;
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
                    animator.setDuration(animationDuration);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // This runs in reverse compared with maximize. Width starts at the
                            // target and ends at the container width, so with target 600,
                            // container 300 and fraction 0.25 the change is 75 and the width is
                            // 525.
                            int widthChange = (int) (animation.getAnimatedFraction() * (endWidth - startWidth));
                            int newWidth = endWidth - widthChange;
                            int heightChange = (int) (animation.getAnimatedFraction() * (targetHeight - startHeight));
                            int newHeight = targetHeight - heightChange;
                            // Margins grow from 0 to the container's values. A top margin of 20 at
                            // fraction 0.5 gives 10.
                            int bottomMarginChange = (int) (animation.getAnimatedFraction() * bottomMargin);
                            int newMarginBottom = bottomMarginChange;

                            int topMarginChange = (int) (animation.getAnimatedFraction() * topMargin);
                            int newMarginTop = topMarginChange;

                            int leftMarginChange = (int) (animation.getAnimatedFraction() * leftMargin);
                            int newMarginLeft = leftMarginChange;

                            int rightMarginChange = (int) (animation.getAnimatedFraction() * rightMargin);
                            int newMarginRight = rightMarginChange;
                            final FrameLayout.LayoutParams albumArtLayoutParams = (FrameLayout.LayoutParams) (albumArtImageView.getLayoutParams());
                            albumArtLayoutParams.width = newWidth;
                            albumArtLayoutParams.height = newHeight;
                            albumArtLayoutParams.bottomMargin = newMarginBottom;
                            albumArtLayoutParams.leftMargin = newMarginLeft;
                            albumArtLayoutParams.topMargin = newMarginTop;
                            albumArtLayoutParams.rightMargin = newMarginRight;

                            albumArtImageView.setLayoutParams(albumArtLayoutParams);
                        }
                    });
                    set.play(animator);
                    set.start();

                    // Like the maximize hook, this is called right after the animation starts,
                    // inside the posted runnable, so it comes later than the state change above.
                    onAlbumArtMinimized();
                }
            });
        }
    }

    @Override
    protected boolean isAlbumArtMinimized() {
        return albumArtState == AlbumArtState.MINIMIZED;
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return RepeatMode.REPEAT_OFF;
    }

    @Override
    protected void disableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setEnabled(true);
            }
        }
    }

    /**
     * Returning -1 means no menu. onCreateOptionsMenu inflates only values of zero or more, so
     * subclasses override this to supply one.
     */
    protected int getMenuResource() {
        return -1;
    }

    /**
     * Marking this source's tap target as shown means showPermissionPrompt will not offer it once
     * the user has tapped the art.
     */
    @Override
    protected void onAlbumArtClick(View view) {
        super.onAlbumArtClick(view);
        ApplicationSingleton.getInstance().markTapTargetShown(getSourceId());
        // The targets are set on every art tap, so both maximize and minimize reuse the sizes
        // from the most recent tap. Height subtracts only the top padding.
        albumArtTargetHeight = albumArtLayout.getHeight() - albumArtLayout.getPaddingTop();
        // Width subtracts both side paddings, while height subtracts only the top one.
        albumArtTargetWidth = albumArtLayout.getWidth() - albumArtLayout.getPaddingLeft() - albumArtLayout.getPaddingRight();
        // The mode is chosen from infoShowing, not from albumArtState, so both flags must stay in
        // step through the two show methods.
        if (infoShowing) {
            showAlbumArt((ImageView) view);
        } else {
            showInfoDisplay((ImageView) view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int menuResource = getMenuResource();
        if (menuResource >= 0) {
            inflater.inflate(menuResource, menu);
            // The menu is kept only when this fragment inflated items into it, so enableMenuItems
            // and disableMenuItems touch only those menus.
            optionsMenu = menu;
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Restores the mode that updateNowPlayingViews will reapply. Missing keys read as false
        // and null.
        infoShowing = savedInstanceState.getBoolean("info_is_showing");
        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        pendingPreset = (GarraBexPreset) savedInstanceState.getSerializable("play_preset");
        // Calling initLoader again with the same id reconnects to a loader that is still alive, or
        // starts a new one for the saved preset.
        if (loaderInitialized && pendingPreset != null)
            startSavePresetLoader(pendingPreset);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putBoolean("info_is_showing", infoShowing);
        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putSerializable("play_preset", pendingPreset);
    }

    @Override
    public void onPause() {
        super.onPause();
        // setLoadingIndicator(false) dismisses any tap target shown for the art before the
        // fragment pauses.
        setLoadingIndicator(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on each resume, so the prompt can appear once its conditions are met.
        showPermissionPrompt();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both actions arrive through the local broadcast manager, so only broadcasts sent inside
        // this app reach the receiver.
        IntentFilter favoriteFilter = new IntentFilter();
        favoriteFilter.addAction("com.solrovia.garrabex.bralavio.launch_remove_favorite_task");
        favoriteFilter.addAction("com.solrovia.garrabex.bralavio.favorite_task_success");
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.bralavio.launch_remove_favorite_task":
                        // Toggles the current podcast or station according to content type. A null
                        // current item is passed to toggleFavorite as it is.
                        if (getContentType() == ContentType.PODCAST) {
                            favoriteHelper.toggleFavorite(favoriteMenuItem, nowPlaying.getCurrentPodcast(), getFragmentContext());

                        } else if (getContentType() == ContentType.RADIO) {
                            favoriteHelper.toggleFavorite(favoriteMenuItem, nowPlaying.getCurrentStation(), getFragmentContext());
                        }
                        break;

                    case "com.solrovia.garrabex.bralavio.favorite_task_success":
                        // After detachment there is no context for the toast and no activity whose
                        // menu can be rebuilt.
                        if (getActivity() == null)
                            return; // fragment is not in the activity anymore

                        boolean removed = intent.getBooleanExtra("com.solrovia.garrabex.bralavio.extras.is_removed_from_favorite", false);
                        String objectName = intent.getStringExtra("com.solrovia.garrabex.bralavio.extras.name");
                        // The add and remove messages loaded in onAttach are format patterns that
                        // receive the object's name from the extra.
                        String message = String.format(removed ? removeFavoriteMessage : addFavoriteMessage, objectName);

                        Toast.makeText(getFragmentContext(), message, Toast.LENGTH_SHORT).show();
                        // Rebuilds the options menu and the play controls so they reflect the new
                        // favorite state.
                        getActivity().invalidateOptionsMenu();

                        updatePlayControls();
                        break;
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(favoriteReceiver, favoriteFilter);

        albumArtHelper = new TapTargetHelper();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both preset items need the song's container id. Without song info or that id nothing
        // happens, yet the item still counts as handled.
        if (itemId == ViewIds.save_to_presets_menu_item) {
            SongInfo songInfo = playbackController.getSongInfo(getZone());
            String contentItemId = null;
            String songName = null;
            String albumArtUrl = null;

            if (songInfo != null) {
                contentItemId = songInfo.getContainerId();
                songName = songInfo.getSongName();
                albumArtUrl = songInfo.getAlbumArtURI();
            }

            if (contentItemId != null) {
                Context context = getActivity();
                if (context != null) {
                    // The song name goes in both the name and title positions, with two nulls in
                    // between. The application context outlives the fragment.
                    GarraBexPresetManager.getInstance().savePreset(getZone(), getMediaSource().getDisplayName(),
                            contentItemId, songName, albumArtUrl,
                            null, null, songName, context.getApplicationContext());

                    Toast.makeText(context.getApplicationContext(), StringIds.preset_saved, Toast.LENGTH_SHORT).show();
                }
            }

            return true;

        } else if (itemId == ViewIds.play_preset_menu_item) {
            SongInfo songInfo = playbackController.getSongInfo(getZone());
            String contentItemId = null;
            String songName = null;
            String albumArtUrl = null;

            if (songInfo != null) {
                contentItemId = songInfo.getContainerId();
                songName = songInfo.getSongName();
                albumArtUrl = songInfo.getAlbumArtURI();
            }

            if (contentItemId != null) {
                String sourceId = getMediaSource().getDisplayName();
                GarraBexPreset preset = GarraBexPresetManager.getInstance()
                        .buildPreset(getZone(), sourceId,
                                contentItemId,
                                songName,
                                albumArtUrl,
                                null, null,
                                songName);
                // A null preset from buildPreset is ignored silently, so no loader or progress
                // dialog starts.
                if (preset != null)
                    startSavePresetLoader(preset);
            }

            return true;

        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the running flag and pending preset before starting, so a save during the load keeps
     * enough state to restart it. Loader id 6000 is shared with destroyLoader and onRestoreState.
     */
    private void startSavePresetLoader(final GarraBexPreset preset) {
        loaderInitialized = true;
        pendingPreset = preset;
        getLoaderManager().initLoader(6000, null, new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - preset: ").append(preset.toString());
                // The progress dialog opens only when a new loader is created, not when initLoader
                // reconnects to an existing one.
                showProgressDialog();
                return new PresetPlayLoader(getActivity(), preset);
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer result) {
                new StringBuilder().append("onLoadFinished called - ").append(result);
                hideProgressDialog(null);
                loaderInitialized = false;
                // Destroying the finished loader lets the next initLoader with id 6000 build a
                // fresh loader for a new preset instead of handing back the old result.
                getLoaderManager().destroyLoader(6000);
                // Zero is success and shows a one-character message built from a code point. Any
                // nonzero result shows the play error.
                if (result == 0) {
                    Context context = getActivity();
                    if (context != null)
                        Toast.makeText(context.getApplicationContext(), new String(Character.toChars(128076)), Toast.LENGTH_SHORT).show();
                } else if (result >= 1 || result <= -1) {
                    Context context = getActivity();
                    if (context != null)
                        Toast.makeText(context.getApplicationContext(), StringIds.presets_play_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
            }
        });
    }

    /**
     * Decides which facade data every rendering and favorite method reads.
     */
    protected abstract ContentType getContentType();

    /**
     * Passes the flag to albumArtHelper.dismiss. The helper must already exist, which means
     * onViewCreated has run.
     */
    public void setLoadingIndicator(final boolean loading) {
        albumArtHelper.dismiss(loading);
    }

    public void showPermissionPrompt() {
        final int sourceId = getSourceId();
        final FragmentActivity activity = getActivity();
        // The prompt appears only when tap target 101 has already been shown and this source's
        // target has not.
        if (activity != null && ApplicationSingleton.getInstance().isTapTargetShown(101) &&
                !ApplicationSingleton.getInstance().isTapTargetShown(sourceId)) {
            // The message pattern receives either the podcasts or the streams label, depending on
            // content type.
            String message = String.format(getString(StringIds.bralavio_no_permission_message),
                    getContentType() == ContentType.PODCAST ? getString(StringIds.podcasts) : getString(StringIds.streams));
            albumArtHelper.show(activity, albumArtImageView, sourceId, message, new TapTargetCallback() {
                @Override
                public void onTargetDismissed(View view) {
                    super.onTargetDismissed(view);

                    // by writing away a value, the target won't show again
                    ApplicationSingleton.getInstance().markTapTargetShown(sourceId);
                    setLoadingIndicator(true);
                }
            });
        }
    }

    /**
     * Used as the key for marking and checking this screen's tap target.
     */
    protected abstract int getSourceId();

    @Override
    protected void checkFavoriteStatus(View view) {
        super.checkFavoriteStatus(view);
        // An item already marked as checked goes through the confirm dialog before removal. Any
        // other item is toggled straight away, with no menu item passed.
        if (getContentType() == ContentType.PODCAST && nowPlaying.getCurrentPodcast() != null) {
            if (nowPlaying.hasChecked(nowPlaying.getCurrentPodcast())) {
                showRemoveFavoriteDialog(nowPlaying.getCurrentPodcast());

            } else {
                favoriteHelper.toggleFavorite(null, nowPlaying.getCurrentPodcast(), getFragmentContext());
            }

        } else if (getContentType() == ContentType.RADIO && nowPlaying.getCurrentStation() != null) {
            if (nowPlaying.hasChecked(nowPlaying.getCurrentStation())) {
                showRemoveFavoriteDialog(nowPlaying.getCurrentStation());

            } else {
                favoriteHelper.toggleFavorite(null, nowPlaying.getCurrentStation(), getFragmentContext());
            }
        }
    }

    /**
     * The name comes from a StationItem or a TrackItem. Any other object leaves it null in the
     * message, and the object must be Serializable or the extra's cast throws.
     */
    private void showRemoveFavoriteDialog(Object favoritable) {
        String name =
                favoritable instanceof StationItem ? ((StationItem) favoritable).getName() :
                        favoritable instanceof TrackItem ? ((TrackItem) favoritable).getName() :
                                null;

        Intent intent = new Intent("com.solrovia.garrabex.bralavio.launch_alert_dialog");
        intent.putExtra("alert_dialog_title",
                getString(StringIds.confirm_remove_favorite));
        intent.putExtra("alert_dialog_message",
                String.format(getString(StringIds.bralavio_remove_favorite_message), name));
        intent.putExtra("alert_dialog_positive_button_text",
                getResources().getString(StringIds.confirm_remove_favorite_positive).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text",
                getResources().getString(StringIds.deny_remove_favorite));
        intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertTask.REMOVE_FAVORITE);
        intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", (Serializable) favoritable);
        intent.setAction("com.solrovia.garrabex.bralavio.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void showSavedPresetDialog() {
        Intent savedPresetDialogIntent = new Intent();
        savedPresetDialogIntent.setAction("com.solrovia.garrabex.bralavio.show_saved_preset_dialog");

        savedPresetDialogIntent.putExtra("audio_content_source_enum", getMediaSource());
        savedPresetDialogIntent.putExtra("album_art_url_string", getAlbumArtUrl());
        savedPresetDialogIntent.putExtra("service_icon_drawable_res", DrawableIds.bralavio);
        savedPresetDialogIntent.putExtra("title_text_string", getTitleText());

        // The sub text names the first device group connected to the zone and counts the rest. For
        // three groups whose first is "Kitchen", it reads "Kitchen (+2)". For a null or empty list
        // it is empty.
        List<DeviceGroup> zones =
                zoneUtils.getDeviceGroups(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder builder = new StringBuilder();
        if (zones != null && zones.size() > 0) {
            builder.append(zones.get(0).getDisplayName());
            if (zones.size() > 1) {
                builder.append(" (+").append(zones.size() - 1).append(")");
            }
        }

        savedPresetDialogIntent.putExtra("sub_text_string", builder.toString());
        getLocalBroadcastManager().sendBroadcast(savedPresetDialogIntent);
    }

    protected abstract String getTitleText();

    protected abstract String getAlbumArtUrl();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before the view callbacks, so the favorite helper, the message patterns and the
        // animation duration are ready when views and broadcasts use them.
        favoriteHelper = BralavioController.getInstance().getHistoryCache(context);

        Resources resources = context.getResources();
        addFavoriteMessage = resources.getString(StringIds.bralavio_favorite_add);
        removeFavoriteMessage = resources.getString(StringIds.bralavio_favorite_remove);
        animationDuration = resources.getInteger(IntegerIds.default_animation_duration);
    }

    @Override
    protected void onViewDestroyed() {
        // Unregisters before the base teardown, which pairs with the registration in
        // onViewCreated.
        getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
        super.onViewDestroyed();
    }

    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected ZoneId getZone() {
        // Read fresh on every call, so menu actions and dialogs follow the zone that is current at
        // that moment.
        return ApplicationSingleton.getInstance().getCurrentZone();
    }
}
