package com.solrovia.garrabex.speaker;

import app.listitems.Zone;

import imageloading.ImageRequestBuilder;

import listeners.SimpleClickListener;

import playback.PlaybackUtils;
import playback.ZoneLongClickListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.ImageLoader;

/**
 * Drives a now-playing header inside an existing layout rather than being a View itself. bindViews
 * must run before any other method, since every view field stays null until then.
 */
public class NowPlayingView {

    // region: Members ----------------------------------------------------------------------------

    private Context context;

    private LinearLayout containerLayout;

    private LinearLayout headerLayout;

    private View rootView;

    private View backgroundView;

    private View overlayView;

    private ImageView coverView;

    private RelativeLayout controlsLayout;

    private TextView sourceLabel;

    private TextView secondaryLabel;

    private ImageButton thumbnailButton;

    private LinearLayout sourceLayout;

    private ImageView logoView;

    public ConstraintLayout rootLayout;

    private ImageView artworkView;

    private TextView titleText;

    private TextView artistText;

    private ImageButton playButton;

    private TransportListener transportListener;

    private FrameLayout playbackControls;

    private ImageButton nextButton;

    private ProgressBar progressBar;

    private Drawable backgroundDrawable;

    /**
     * Overlay visibility last passed to setBackgroundDrawable, kept so resetAppearance(false) can
     * pass it again.
     */
    private boolean backgroundFlag;

    /**
     * When true, resetAppearance(false) reapplies backgroundDrawable after the theme colors.
     */
    private boolean customBackgroundFlag;

    /**
     * The Bitmap last passed to updateNowPlaying, held by reference, not copied. It is used to
     * skip rebuilding artwork drawables when the pixels are unchanged.
     */
    private Bitmap cachedArtwork;

    private NowPlayingCallbacks callbacks;

    /**
     * Read only by resetAppearance(false) while zoneColorEnabled is true. It must not be null
     * then, because equals is called on it.
     */
    private Zone zone;

    private boolean zoneColorEnabled;

    // endregion Members --------------------------------------------------------------------------

    // region: Constructor ------------------------------------------------------------------------

    /**
     * Initializes the NowPlayingView object.
     *
     * @param context          Context to use
     * @param rootView         Root view for querying views
     * @param callbacks        Callback interface for parent/client
     * @param transportListener Optional listener for transport interactions
     */
    public NowPlayingView(Context context, View rootView, NowPlayingCallbacks callbacks, TransportListener transportListener) {
        // Only stores references; no views are looked up until bindViews.
        this.context = context;
        this.callbacks = callbacks;
        this.rootView = rootView;
        this.transportListener = transportListener;
        this.customBackgroundFlag = false;
        // Starts at DEFAULT_ZONE, so zone colouring picks defaultZoneColor until setZone says
        // otherwise.
        this.zone = Zone.DEFAULT_ZONE;
        this.zoneColorEnabled = false;
    }

    /**
     * With no TransportListener, bindViews attaches no click handlers to artwork, play or next.
     */
    public NowPlayingView(Context context, View rootView, NowPlayingCallbacks callbacks) {
        this(context, rootView, callbacks, null);
    }

    // endregion Constructor ----------------------------------------------------------------------

    // region: Protected methods ------------------------------------------------------------------

    protected void applyBackground() {
        // A null current artwork leaves the cover as it was. A placeholder id of -1 means no image
        // level is applied.
        Drawable artwork = callbacks.getCurrentArtwork();
        if (artwork != null) {
            int placeholderId = callbacks.getArtworkPlaceholderId();
            if (placeholderId != -1) {
                setCoverImageWithLevel(artwork, placeholderId);
            } else {
                setCoverImage(artwork);
            }
        }
    }


    // endregion Protected methods ----------------------------------------------------------------

    /**
     * Clears all references to potentially leak-prone objects and cleans up resources.
     */
    public void release() {
        // Clears references but keeps the bound views. Afterwards, methods that read context or
        // callbacks without a check can no longer run; only the artwork parts of updateArtwork and
        // updateFullInfo test for a null context.
        context = null;
        callbacks = null;
        transportListener = null;
        rootView = null;
    }

    /**
     * Sets the control's state to skip the next track.
     *
     * @param enabled true if the control should allow skipping the next track, false if it should not
     */
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        // Alpha 0.5 marks the button as disabled. setEnabled alone does not change how it looks
        // here.
        nextButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Sets whether the source button can be tapped.
     */
    public void setSourceEnabled(boolean enabled) {
        controlsLayout.setEnabled(enabled);
        thumbnailButton.setEnabled(enabled);
    }

    /**
     * Sets the control's state to play tracks.
     *
     * @param enabled true if the control should allow playing, false if it should not
     */
    public void setPlayEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        playButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Sets the text color for the source label and the title and artist texts
     *
     * @param color to set as the text color
     */
    public void setTextColorAll(int color) {
        // Also colours title and artist through setSecondaryTextColor; secondaryLabel is not
        // touched.
        sourceLabel.setTextColor(color);
        setSecondaryTextColor(color);
    }

    /**
     * Configures the headerView according to the specified boolean.
     *
     * @param defaults If true, the view provides default UI, else default color scheme is removed
     */
    public void resetAppearance(boolean defaults) {
        // Each later step here overwrites the container background set by an earlier one, so the
        // order decides what stays visible.
        if (defaults) {
            setTextColorAll(Color.WHITE);
            setTintColor(Color.WHITE);
            applyBackground();
            // Defaults mode ignores the stored custom background but keeps it, so a later
            // resetAppearance(false) restores it.
            applyDefaultBackground();
            setBackgroundTint(StringIds.headerColor);
            containerLayout.setBackground(new ColorDrawable(ContextCompat.getColor(context, StringIds.headerColor)));
            // Passes a resolved color int; setBackgroundTint takes a resource id instead.
            setOverlayColor(ContextCompat.getColor(context, StringIds.overlayColor));
        } else {
            // The value resolveThemeAttribute returns is used as a color resource id, since
            // setBackgroundTint passes it to ContextCompat.getColor.
            setBackgroundTint(ApplicationSingleton.resolveThemeAttribute(context, AttrIds2.headerBackgroundAttr));
            setTextColorAll(ContextCompat.getColor(context, ApplicationSingleton.resolveThemeAttribute(context, AttrIds2.textColorAttr)));
            setTintColor(ContextCompat.getColor(context, ApplicationSingleton.resolveThemeAttribute(context, AttrIds2.tintColorAttr)));
            applyBackground();
            applyDefaultBackground();

            // Reapplied after the theme tint so the custom drawable wins. Passing the stored
            // values back leaves them unchanged, and setBackgroundDrawable never calls back here.
            if (customBackgroundFlag)
                setBackgroundDrawable(backgroundDrawable, backgroundFlag, customBackgroundFlag);

            // Runs last, so the zone color overrides even a custom background. With both flags
            // set, the container ends up a plain color.
            if (zoneColorEnabled) {
                // Equality, not identity, decides the color: DEFAULT_ZONE gets defaultZoneColor,
                // every other zone gets headerColor.
                setBackgroundTint(zone.equals(Zone.DEFAULT_ZONE) ? StringIds.defaultZoneColor : StringIds.headerColor);
            }
        }
        setLogo(callbacks.getArtwork());
        // Shows the title icon only in defaults mode.
        updateTitleIcon(defaults);
    }

    /**
     * Sets the visibility of the logo and label according to the specified mode.
     *
     * @param currentScreenType determines the visibility of the logo based on the current screen
     */
    private void applyScreenVisibility(ScreenType currentScreenType) {
        // Switching on a null enum throws, so getScreenType must not return null. Screen types not
        // listed leave visibility unchanged.
        switch (currentScreenType) {
            case MODULE_SCREEN:
            case START_PANEL_SCREEN:
                logoView.setVisibility(View.VISIBLE);
                sourceLabel.setVisibility(View.GONE);
                break;

            case SCENES_MUSIC_SERVICE_LOGIN_SCREEN:
                logoView.setVisibility(View.GONE);
                sourceLabel.setVisibility(View.GONE);
                break;

            case SOURCE_BROWSER_SCREEN:
                logoView.setVisibility(View.GONE);
                sourceLabel.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Callback that handles the onClick event of the headerView.
     *
     * @param v Clicked view
     */
    private void onCoverClick(View v) {
        // Attached to headerLayout in bindViews. Forwarding through coverView makes a header tap
        // end in callbacks.onCoverTapped.
        coverView.callOnClick();
    }

    /**
     * Callback that handles the onClick event of controlsLayout.
     *
     * @param v Clicked view
     */
    private void onThumbnailClick(View v) {
        // Attached to controlsLayout. Forwarding through thumbnailButton makes it end in
        // callbacks.onLayoutTapped.
        thumbnailButton.callOnClick();
    }

    /**
     * Callback that handles the onClick event of coverView.
     *
     * @param v Clicked view
     */
    private void onCallbackTap(View v) {
        // Attached to coverView; headerLayout taps arrive here as well.
        callbacks.onCoverTapped();
    }

    /**
     * Callback that handles the onClick event of sourceLayout.
     *
     * @param v Clicked view
     */
    private void onSourceLayoutClick(View v) {
        // Attached to sourceLayout. Forwarding through sourceLabel makes it end in
        // callbacks.onMenuTapped.
        sourceLabel.callOnClick();
    }

    /**
     * Callback that handles the onClick event of thumbnailButton.
     *
     * @param v Clicked view
     */
    private void onMenuClick(View v) {
        // Attached to thumbnailButton; controlsLayout taps arrive here as well.
        callbacks.onLayoutTapped();
    }

    /**
     * Callback that handles the onClick event of sourceLabel.
     *
     * @param v Clicked view
     */
    private void onSourceClick(View v) {
        // Attached to sourceLabel; sourceLayout taps arrive here as well.
        callbacks.onMenuTapped();
    }

    /**
     * Sets the logo icon of the view.
     *
     * @param drawable custom branding icon to set, if any
     */
    private void setLogo(Drawable drawable) {
        // A null drawable keeps the logo already shown.
        if (drawable != null) {
            logoView.setImageDrawable(drawable);
        }
    }

    /**
     * Update visibility of logo and label based on the current screen type.
     */
    public void refreshScreenState() {
        // Update logo and label visibility
        ScreenType currentScreenType = callbacks.getScreenType();
        applyScreenVisibility(currentScreenType);
    }

    /**
     * Sets the color of the background to the specified color.
     *
     * @param id Color resource integer to set the background view and container layout to.
     */
    public void setBackgroundTint(int id) {
        // findViewById may have returned null for backgroundView, so it is checked. The container
        // is always updated. The argument is a color resource id, not a color int.
        if (backgroundView != null)
            backgroundView.setBackground(new ColorDrawable(ContextCompat.getColor(context, id)));
        containerLayout.setBackground(new ColorDrawable(ContextCompat.getColor(context, id)));
    }

    /**
     * Sets the background color of the overlay view.
     *
     * @param color to set.
     */
    public void setOverlayColor(int color) {
        // Takes a color int, not a resource id.
        overlayView.setBackgroundColor(color);
    }

    /**
     * Sets the overlay visibility.
     *
     * @param isVisible set overlay visibility.
     */
    public void setOverlayVisible(boolean isVisible) {
        overlayView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the cover image.
     *
     * @param artwork drawable to set.
     */
    public void setCoverImage(Drawable artwork) {
        coverView.setImageDrawable(artwork);
        coverView.invalidate();
    }

    /**
     * Sets the cover image and its image level.
     *
     * @param artwork       drawable to set.
     * @param placeholderId image level to set.
     */
    public void setCoverImageWithLevel(Drawable artwork, int placeholderId) {
        setCoverImage(artwork);
        // placeholderId is applied as the drawable level, not loaded as a resource.
        coverView.setImageLevel(placeholderId);
    }

    /**
     * Sets the tint color for the header's icon views.
     *
     * @param color to set.
     */
    public void setTintColor(int color) {
        // A single-color list, so every button state gets the same tint.
        ColorStateList tintList = ColorStateList.valueOf(color);
        playButton.setImageTintList(tintList);
        nextButton.setImageTintList(tintList);
        progressBar.setProgressTintList(tintList);
    }

    /**
     * Sets the text color for the title text and the artist text
     *
     * @param color to set as the text color
     */
    public void setSecondaryTextColor(int color) {
        artistText.setTextColor(color);
        titleText.setTextColor(color);
    }

    /**
     * Sets the drawable to the specified drawable.
     *
     * @param drawable Overflow menu button Drawable.
     */
    protected void setThumbnail(Drawable drawable) {
        thumbnailButton.setImageDrawable(drawable);
    }

    /**
     * Sets the HeaderView background's drawable to the specified Drawable.
     *
     * @param drawable              HeaderView background Drawable.
     * @param backgroundFlag        flag to enable/disable overlay
     * @param customBackgroundFlag  whether resetAppearance reapplies this background
     */
    public void setBackgroundDrawable(Drawable drawable, boolean backgroundFlag, boolean customBackgroundFlag) {
        // Stored so resetAppearance(false) can reapply it when customBackgroundFlag is true.
        this.backgroundDrawable = drawable;
        this.backgroundFlag = backgroundFlag;
        this.customBackgroundFlag = customBackgroundFlag;
        containerLayout.setBackground(drawable);
        backgroundView.setBackground(drawable);
        // backgroundFlag true shows the overlay over the new background.
        setOverlayVisible(backgroundFlag);
        // Refreshes the cover so it matches the new background.
        applyBackground();
    }

    /**
     * Sets the visibility for the overflow menu button.
     *
     * @param visibility If the button is visible or not.
     */
    public void setMenuButtonVisible(boolean visibility) {
        // Uses INVISIBLE, not GONE, so the button keeps its space in the layout.
        thumbnailButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the visibility for the playback controls
     * @param visibility flag to indicate whether controls should be visible
     */
    public void setControlsVisible(boolean visibility) {
        playbackControls.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Has no effect.
     * @param enabled ignored
     */
    public void setPlaybackEnabled(boolean enabled) {
    }

    /**
     * Sets the visibility for the next button
     * @param visibility flag to indicate whether control should be visible
     */
    public void setNextVisible(boolean visibility) {
        nextButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility for the Play/Pause button
     * @param visibility flag to indicate whether control should be visible
     */
    public void setPlayButtonVisible(boolean visibility) {
        playButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility for the background within the header
     * @param visibility flag to indicate whether background should be visible
     */
    public void setBackgroundVisible(boolean visibility) {
        backgroundView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes effect only at the next resetAppearance(false), and only while zone colouring is
     * enabled.
     */
    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public void setZoneColorEnabled(boolean enabled) {
        zoneColorEnabled = enabled;
    }

    /**
     * Changes accumulate across calls. Session types not listed, and views a branch leaves out,
     * keep their earlier state. For example, the cast branch never touches the play button, and
     * artist text hidden here stays hidden until updateNowPlaying shows it again.
     */
    public void updateForSession(SessionType sessionType) {
        switch (sessionType) {
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                playButton.setVisibility(View.GONE);
                setNextVisible(false);
                setPlaybackEnabled(false);
                setControlsVisible(false);
                break;
            case GARRABEX_GOOGLE_CAST_SESSION:
            case GARRABEX_REMOTE_VOLUME_SESSION:
            case GARRABEX_AIRPLAY2_SESSION:
                setControlsVisible(true);
                setNextVisible(true);
                break;
            // Hides the artist line as well as every control.
            case GARRABEX_DIRECT_STREAM_SESSION:
                artistText.setVisibility(View.GONE);
                setControlsVisible(false);
                setNextVisible(false);
                setPlayButtonVisible(false);
                break;
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
            case GARRABEX_DMR_SESSION:
                setControlsVisible(true);
                setNextVisible(true);
                playButton.setVisibility(View.VISIBLE);
                artistText.setVisibility(View.GONE);
                break;
            case GARRABEX_SPOTIFY_SESSION:
                setControlsVisible(false);
                setPlaybackEnabled(false);
                setNextVisible(false);
                break;
            default:
                break;
        }
    }

    public void attachArtworkLoader(ZoneLongClickListener.ZoneLongClickCallback callback, ZoneId zoneId) {
        PlaybackUtils.setZoneLongClick(artworkView, zoneId, callback);
    }

    /**
     * Radio sources hide the controls; other sources show them and enable play and next.
     * updateNowPlaying then overrides the enabled state through updateStatusIcon.
     */
    private void updateControlsForSource(MediaSource source) {
        if (!isRadioSource(source)) {
            setControlsVisible(true);
            setNextEnabled(true);
            setPlayEnabled(true);
        } else {
            setNextVisible(false);
            setPlaybackEnabled(false);
            setControlsVisible(false);
        }
    }

    public void setTitle(String title) {
        sourceLabel.setText(title);
    }

    /**
     * This list is not the one in isRadioSource. DEEZER_RADIO and BRIVALOR_RADIO get the radio icon
     * but keep their controls, while TELDAVIA sources hide controls but get the standard icon.
     */
    private int getSourceIcon(MediaSource source) {
        switch (source) {
            case TUNEIN_STATION:
            case BRALAVIO_RADIO:
            case EVBEDEX_STATION:
            case JALSALIN_LIVE_RADIO:
            case DEEZER_RADIO:
            case BRIVALOR_RADIO:
                return ResourceIds.radioPlayIcon;
            default:
                return ResourceIds.standardPlayIcon;
        }
    }

    /**
     * The icon appears only when dark is true and the title differs from the localized
     * unknown-title string. The relative setter puts it at the start edge, which is the right side
     * in RTL.
     */
    public void updateTitleIcon(boolean dark) {
        String title = sourceLabel.getText().toString();
        Drawable icon = ContextCompat.getDrawable(context, ResourceIds.titleIcon);

        if (!(dark) || title.equals(context.getString(StringResourceIds.unknownTitle))) {
            sourceLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            sourceLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
    }

    /**
     * Switching on a null enum throws, so callers must pass a non-null source.
     */
    private boolean isRadioSource(MediaSource source) {
        switch (source) {
            case TUNEIN_STATION:
            case BRALAVIO_RADIO:
            case EVBEDEX_STATION:
            case JALSALIN_LIVE_RADIO:
            case TELDAVIA_EPISODE:
            case TELDAVIA_RADIO:
                return true;
        }
        return false;
    }

    private void updateStatusIcon(MediaSource source, boolean showNext, boolean enabled) {
        // resolveSourceIcon also sets next visibility and the next and play enabled states as a
        // side effect.
        final int drawableRes = resolveSourceIcon(source, showNext, enabled);

        // A non-positive id leaves the current next icon in place.
        if (drawableRes > 0) {
            nextButton.setImageResource(drawableRes);

            // For these two sources alpha follows enabled alone, replacing the alpha set from
            // enabled && showNext. With enabled true and showNext false, the button is disabled
            // but drawn at full alpha.
            if (source == MediaSource.JALSALIN_LIVE_RADIO || source == MediaSource.PANDORA_MEDIA) {
                if (enabled) {
                    nextButton.setAlpha(1.0f);
                } else {
                    nextButton.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Every branch has the same side effects: next is visible, next is enabled only for enabled &&
     * showNext, and play is enabled for showNext. Only the returned icon differs.
     */
    private int resolveSourceIcon(MediaSource source, boolean showNext, boolean enabled) {
        // Cases are MediaSource ordinals
        switch (source.ordinal()) {
            case 19:
                setNextVisible(true);
                setNextEnabled(enabled && showNext);
                setPlayEnabled(showNext);
                return ResourceIds.specialNextIcon;
            case 30:
            case 5:
            case 20:
            case 43:
                setNextVisible(true);
                setNextEnabled(enabled && showNext);
                setPlayEnabled(showNext);
                return ResourceIds.secondaryNextIcon;
            default:
                setNextVisible(true);
                setNextEnabled(enabled && showNext);
                setPlayEnabled(showNext);
                return ResourceIds.defaultNextIcon;
        }
    }

    /**
     * Updates the media information from the provided song information.
     *
     * @param songInfo SongInfo instance containing new information.
     * @param artwork  Bitmap to display with songInfo.
     */
    public void updateNowPlaying(SongInfo songInfo, Bitmap artwork, boolean isPlaying,
                                 MediaSource source, boolean isPodcastsPlayer, boolean showStatic) {
        // A null songInfo changes nothing. source must be non-null, because the switches below
        // throw on null.
        if (songInfo != null) {
            String title = songInfo.getSongName();
            String secondaryText = songInfo.getArtistName();

            if (source == MediaSource.BRALAVIO_RADIO) {
                // For bralaVio radio, a non-empty album becomes the title and the song becomes the
                // second line. With song "A" and album "B", the header shows "B" over "A".
                if (songInfo.getAlbumName() != null && !(songInfo.getAlbumName().isEmpty())) {
                    title = songInfo.getAlbumName();
                    secondaryText = songInfo.getSongName();
                    artistText.setVisibility(View.VISIBLE);
                } else {
                    artistText.setVisibility(View.GONE);
                    secondaryText = "";
                }
            } else if (source == MediaSource.BRALAVIO_PODCAST) {
                // For bralaVio podcasts, the artist becomes the title and the song the second line;
                // otherwise the second line is hidden.
                if (songInfo.getArtistName() != null && !(songInfo.getArtistName().isEmpty())) {
                    title = songInfo.getArtistName();
                    secondaryText = songInfo.getSongName();
                    artistText.setVisibility(View.VISIBLE);
                } else {
                    artistText.setVisibility(View.GONE);
                    secondaryText = "";
                }
            } else {
                artistText.setVisibility(View.VISIBLE);

                 // The second line of the extension should display both the artist name and album name if both are available
                if (songInfo.getAlbumName() != null && !(songInfo.getAlbumName().isEmpty())) {

                    // For artist "X" and album "Y" the second line reads "X - Y". With an empty or
                    // null artist it reads just "Y".
                    if (secondaryText != null && !(secondaryText.isEmpty())) {
                        secondaryText += " - " + songInfo.getAlbumName();
                    } else {
                        secondaryText = songInfo.getAlbumName();
                    }
                }
            }

                titleText.setText(title);
                artistText.setText(secondaryText);
                playButton.setSelected(isPlaying);

                // Bitmap.sameAs compares dimensions, config and pixels, so identical artwork skips
                // rebuilding both drawables. A null cache forces the first build.
                if (cachedArtwork == null || !cachedArtwork.sameAs(artwork)) {
                    RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
                    artworkView.setImageDrawable(circular);
                    artworkView.setBackground(ImageLoader.getInstance().toDrawable(context, artwork));
                }

                // Stored even when unchanged, and it holds the caller's Bitmap reference. Later
                // changes to that bitmap affect the next comparison.
                cachedArtwork = artwork;

                int icon = getSourceIcon(source);
                playButton.setImageResource(icon);

                // Must run before updateStatusIcon, which sets the final next and play enabled
                // states and makes next visible again even for radio sources. Only
                // playbackControls stays GONE for radio.
                updateControlsForSource(source);
                updateStatusIcon(source, isPodcastsPlayer, showStatic);

        }
    }

    public void updateArtwork(SongInfo songInfo, Bitmap artwork) {
        // Does nothing once release has cleared the context. Otherwise songInfo must be non-null
        // on every path.
        if (this.context != null) {
            boolean svgImage = false;
            // With no bitmap but a URI, the SVG loader handles the view; otherwise the bitmap is
            // shown first and the URI request targets the same view afterwards.
            if (artwork == null && songInfo.getAlbumArtURI() != null) {

                ImageLoader.getInstance().loadSvgInto(
                    songInfo.getAlbumArtURI(), artworkView,
                    ResourceIds.artworkPlaceholder,
                    new ImageLoader.SvgLoadListener() {
                        @Override public void onSvgLoaded(PictureDrawable drawable) {
                            artworkView.setImageDrawable(drawable);
                        }

                        @Override public void onLoadFallback() {}
                    });
                svgImage = true;
            }
            if (!svgImage) {
                RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
                // getDimension returns pixels as a float, and the cast truncates, for example
                // 12.75 to 12.
                float cornerRadius = context.getResources().getDimension(DrawableIds.artworkCornerRadius);
                circular.setCornerRadius((int) cornerRadius);
                artworkView.setImageDrawable(circular);
                ImageRequestBuilder.with(context)
                        .load(songInfo.getAlbumArtURI())
                        .into(artworkView);
            }
        }
    }

    /**
     * Updates the session information and control states for the given session type.
     * <p>
     * This method updates the title, artist, play button image and selected state, and control states for the given session type.
     *
     * @param type The session type for which to update the information and control states.
     * @param songInfo The song information to be displayed.
     * @param isPlaying The playing state of the session.
     * @param mediaSource The media source currently in use.
     * @param enabled Determines whether to enable the playback and next controls.
     */
    public void updateSessionInfo(SessionType type, SongInfo songInfo, boolean isPlaying, MediaSource mediaSource, boolean enabled) {
        // songInfo must be non-null, and this method does not check context or views.
        titleText.setText(songInfo.getSongName());
        artistText.setText(songInfo.getArtistName());
        // Stays only when mediaSource is null; otherwise it is replaced by the source icon below.
        playButton.setImageResource(ResourceIds.sessionPlayIcon);
        playButton.setSelected(isPlaying);
        // Runs before the source checks, so a radio source hides controls even for a session that
        // showed them. AIRPLAY2 with TUNEIN_STATION ends with the controls GONE.
        updateForSession(type);

        if (mediaSource != null) {
            int drawable = getSourceIcon(mediaSource);
            playButton.setImageResource(drawable);

            if (isRadioSource(mediaSource)) {
                setNextVisible(false);
                setPlaybackEnabled(false);
                setControlsVisible(false);
            } else {
                setControlsVisible(true);
                // enabled serves as both showNext and enabled, so play and next are enabled or
                // disabled together.
                updateStatusIcon(mediaSource, enabled, enabled);
            }
        }
    }

    /**
     * Updates the session information and control states for the given session type with a new title and artwork.
     * <p>
     * This method updates the title text and artwork image of the control widget for the given session type. It also updates the
     * control states and appearance based on the given session type.
     *
     * @param sessionType The session type for which to update the information and control states.
     * @param title The new title text to set.
     * @param artwork The new artwork to set.
     */
    public void updateTitleAndArt(SessionType sessionType, String title, Bitmap artwork) {
        // Leaves the artist text unchanged. Unlike updateArtwork, it does not check for a null
        // context.
        titleText.setText(title);
        RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
        float cornerRadius = context.getResources().getDimension(DrawableIds.artworkCornerRadius);
        circular.setCornerRadius((int) cornerRadius);
        artworkView.setImageDrawable(circular);
        updateForSession(sessionType);
    }

    /**
     * Updates the widget's title, artwork, and control states based on the given session's type and song information.
     * <p>
     * This method sets the title text, artwork, and control states of the widget based on the given session type and song information.
     * It also updates the control states and appearance of the widget based on whether the audio is currently playing.
     *
     * @param sessionType The type of the current session.
     * @param songInfo The song information of the current session.
     * @param artwork The artwork of the current session.
     * @param isPlaying True if the audio is currently playing, false otherwise.
     * @param mediaSource The type of media source of the current session.
     * @param enabled True to enable control for playback and next track, false otherwise.
     */
    public void updateFullInfo(SessionType sessionType, SongInfo songInfo, Bitmap artwork, boolean isPlaying,
                               MediaSource mediaSource, boolean enabled) {
        titleText.setText(songInfo.getSongName());
        artistText.setText(songInfo.getArtistName());

        // Only the artwork is skipped without a context; the text and control updates still run.
        if (this.context != null) {
            boolean svgImage = false;
            if (artwork == null && songInfo.getAlbumArtURI() != null) {

                ImageLoader.getInstance().loadSvgInto(
                    songInfo.getAlbumArtURI(), artworkView,
                    ResourceIds.artworkPlaceholder,
                    new ImageLoader.SvgLoadListener() {
                        @Override public void onSvgLoaded(PictureDrawable drawable) {
                            artworkView.setImageDrawable(drawable);
                        }

                        @Override public void onLoadFallback() {}
                    });
                svgImage = true;
            }
            if (!svgImage) {
                RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
                float cornerRadius = context.getResources().getDimension(DrawableIds.artworkCornerRadius);
                circular.setCornerRadius((int) cornerRadius);
                artworkView.setImageDrawable(circular);
                ImageRequestBuilder.with(context).load(songInfo.getAlbumArtURI()).into(artworkView);
            }
        }

        playButton.setImageResource(ResourceIds.sessionPlayIcon);
        playButton.setSelected(isPlaying);
        // Applied after the artwork, then adjusted for mediaSource exactly as in
        // updateSessionInfo.
        updateForSession(sessionType);

        if (mediaSource != null) {
            int drawable = getSourceIcon(mediaSource);
            playButton.setImageResource(drawable);

            if (isRadioSource(mediaSource)) {
                setNextVisible(false);
                setPlaybackEnabled(false);
                setControlsVisible(false);
            } else {
                setControlsVisible(true);
                updateStatusIcon(mediaSource, enabled, enabled);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread; release only clears fields and touches no views.
        release();
        super.finalize();
    }

    /**
     * Updates the session information and control states based the given session type and updates the session with the given song information.
     *
     * @param sessionType The session type for which to update the information and control states.
     * @param songInfo The song information to be displayed.
     * @param isPlaying The playing state of the session.
     */
    public void updateWithSongInfo(SessionType sessionType, String songInfo, Bitmap artwork, boolean isPlaying) {
        // The string is shown as the title; the artist text is left unchanged.
        titleText.setText(songInfo);
        RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
        float cornerRadius = context.getResources().getDimension(DrawableIds.artworkCornerRadius);
        circular.setCornerRadius((int) cornerRadius);
        artworkView.setImageDrawable(circular);
        playButton.setSelected(isPlaying);
        updateForSession(sessionType);
    }

    /**
     * Updates the session information and control states for the given session type with new song information.
     * <p>
     * This method updates the title and artist text views, and the artwork image of the control widget for the given session type.
     * It also updates the control states and appearance based on the given session type.
     *
     * @param sessionType The session type for which to update the information and control states.
     * @param songInfo The new song information to set.
     * @param artist The new artist information to set.
     * @param artwork The new artwork to set.
     */
    public void updateWithSongAndArtist(SessionType sessionType, String songInfo, String artist, Bitmap artwork) {
        // Does not change the play button's selected state.
        titleText.setText(songInfo);
        artistText.setText(artist);
        RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(context.getResources(), artwork);
        float cornerRadius = context.getResources().getDimension(DrawableIds.artworkCornerRadius);
        circular.setCornerRadius((int) cornerRadius);
        artworkView.setImageDrawable(circular);
        updateForSession(sessionType);
    }

    /**
     * Every id must exist in rootView, and rootView must be set, so this cannot run after release.
     */
    public void bindViews() {
        containerLayout = rootView.findViewById(ViewIds.containerLayout);
        overlayView = rootView.findViewById(ViewIds.overlayView);
        coverView = rootView.findViewById(ViewIds.coverView);
        headerLayout = rootView.findViewById(ViewIds.headerLayout);
        thumbnailButton = rootView.findViewById(ViewIds.thumbnailButton);
        controlsLayout = rootView.findViewById(ViewIds.controlsLayout);
        sourceLabel = rootView.findViewById(ViewIds.sourceLabel);
        sourceLayout = rootView.findViewById(ViewIds.sourceLayout);
        logoView = rootView.findViewById(ViewIds.logoView);
        backgroundView = rootView.findViewById(ViewIds.backgroundView);
        secondaryLabel = rootView.findViewById(ViewIds.secondaryLabel);
        rootLayout = rootView.findViewById(ViewIds.rootLayout);
        artworkView = rootView.findViewById(ViewIds.artworkView);
        titleText = rootView.findViewById(ViewIds.titleText);
        artistText = rootView.findViewById(ViewIds.artistText);
        playButton = rootView.findViewById(ViewIds.playButton);
        playbackControls = rootView.findViewById(ViewIds.playbackControls);
        nextButton = rootView.findViewById(ViewIds.nextButton);
        progressBar = rootView.findViewById(ViewIds.progressBar);

        // Appearance setup is skipped when there is no context, but click handlers are still
        // attached.
        if (context != null) {
            applyBackground();
            applyDefaultBackground();
            ScreenType currentScreenType = callbacks.getScreenType();
            applyScreenVisibility(currentScreenType);
            setLogo(callbacks.getArtwork());
        }

        // The taps form chains: header to cover to onCoverTapped, controls to thumbnail to
        // onLayoutTapped, and source layout to label to onMenuTapped.
        headerLayout.setOnClickListener(this::onCoverClick);
        coverView.setOnClickListener(this::onCallbackTap);
        controlsLayout.setOnClickListener(this::onThumbnailClick);
        thumbnailButton.setOnClickListener(this::onMenuClick);
        sourceLabel.setOnClickListener(this::onSourceClick);
        sourceLayout.setOnClickListener(this::onSourceLayoutClick);

        // The handlers read transportListener when a tap happens, not when they are attached, so
        // they follow the field, which release sets to null.
        if (transportListener != null) {
            artworkView.setOnClickListener(new SimpleClickListener() {
                @Override
                public void onClicked(View v) {
                    transportListener.onArtworkTapped();
                }
            });
            playButton.setOnClickListener(new SimpleClickListener() {
                @Override
                public void onClicked(View v) {
                    transportListener.onPlayTapped();
                }
            });
            nextButton.setOnClickListener(new SimpleClickListener() {
                @Override
                public void onClicked(View v) {
                    transportListener.onNextTapped();
                }
            });
        }
    }

    protected void applyDefaultBackground() {
        // A null default keeps the current thumbnail image.
        Drawable defaultArtwork = callbacks.getDefaultArtwork();
        if (defaultArtwork != null) {
            setThumbnail(defaultArtwork);
        }
    }

    // region: Interface definitions --------------------------------------------------------------
    public interface TransportListener {
        void onPlayTapped();

        void onArtworkTapped();

        void onNextTapped();
    }
    // endregion Interface definitions ------------------------------------------------------------

    public interface NowPlayingCallbacks {
        /**
         * Must not return null: the result drives a switch in applyScreenVisibility.
         */
        ScreenType getScreenType();
        Drawable getArtwork();
        Drawable getDefaultArtwork();
        Drawable getCurrentArtwork();
        /**
         * Return -1 to apply no image level to the cover.
         */
        int getArtworkPlaceholderId();

        void onCoverTapped();
        void onMenuTapped();
        void onLayoutTapped();
    }
}
