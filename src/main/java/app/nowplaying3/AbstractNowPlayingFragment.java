/*
 * Base Now Playing screen for EvbeDex sources. It fills the title and description from the current
 * episode, station or live event data, loads default album art, and switches the album art between
 * full size and a shrunken state that reveals the episode's date, title and description. onAttach
 * must run before anything reads evbeDex or animationDuration, and bindViews must run before the
 * views are touched. While an episode is present, each onAlbumArtUpdated call flips isInfoShown:
 * it either measures the container and calls showEpisodeInfo, which shrinks the art, or calls
 * maximizeAlbumArt, which grows it back. displayState guards both animations, so a repeated
 * request for the current state does nothing.
 */
package app.nowplaying3;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.CurrentEventData;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.zone.control.SpeakerZoneUtils;
import util.StringUtils;
import evbedex.EvbeDexManager;

import java.util.List;

/**
 * Base class representing the Now Playing screen.
 */

public abstract class AbstractNowPlayingFragment extends BasePlaybackFragment {

    private final String tag = getClass().getSimpleName();

    enum DisplayState {
        MAXIMIZED,
        MINIMIZED
    }

    /**
     * Starts as MAXIMIZED, so the first maximize request does nothing and the first minimize
     * request animates.
     */
    private DisplayState displayState = DisplayState.MAXIMIZED;
    private View albumArtView;
    private TextView dateView, descriptionView, subtitleView, titleView;
    protected EvbeDexService evbeDex;
    /**
     * Set to true by showEpisodeInfo and to false by maximizeAlbumArt; onAlbumArtUpdated reads it
     * to choose the next transition.
     */
    private boolean isInfoShown;
    private int animationDuration;
    private RelativeLayout albumArtContainer;
    /**
     * Holds the inner size of albumArtContainer, captured in onAlbumArtUpdated before
     * showEpisodeInfo runs. Both animations use it as the full-size album art dimensions, so it
     * holds 0 until that first measurement.
     */
    int containerWidth, containerHeight;
    /**
     * Set in onCreateOptionsMenu; until then enableMenuItems and disableMenuItems do nothing.
     */
    private Menu optionsMenu;

    /**
     * Converts markdown to HTML with AndDown, then parses the HTML and keeps only its plain text,
     * dropping formatting spans. Null or empty input gives an empty string.
     */
    private String renderMarkdown(String descriptionText) {
        if (StringUtils.isNotEmpty(descriptionText)) {
            AndDown andDown = new AndDown();
            final String html = andDown.markdownToHtml(descriptionText);
            return String.valueOf(Html.fromHtml(html));
        } else {
            return "";
        }
    }

    /**
     * onAlbumArtUpdated passes this value to zoneUtils.setAlbumArtSize; each subclass returns its
     * own value.
     */
    protected abstract int getAlbumArtSize();

    private void maximizeAlbumArt(ImageView albumArtImageView) {

        maximizeAlbumArtDisplay(albumArtImageView);
        // Cleared here so the next onAlbumArtUpdated call goes back to showEpisodeInfo.
        isInfoShown = false;
    }

    // Sets Podcast Episode information and transitions to show the Podcast Episode fields.
    private void showEpisodeInfo(ImageView albumArtImageView) {

        isInfoShown = true;

        Episode episode = evbeDex.getCurrentEpisode();

        String subtitle = null;
        String date = null;
        String title = null;
        String description = null;

        // With no episode every field stays null, so the checks below hide each info view.
        if (episode != null) {
            date = EvbeDexManager.formatDate(episode.getPublishedDate());
            title = episode.getTitle();
            description = episode.getDescription();
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(Color.WHITE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // If we have a date, set the date text and its style.
        if (!TextUtils.isEmpty(date)) {
            // Each view is made VISIBLE again because an earlier call may have set it to GONE.
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(date);
            dateView.setTypeface(Typeface.DEFAULT);
            dateView.setTextColor(Color.WHITE);
            // Horizontal padding is 16dp and vertical padding is 8dp, each converted to pixels for
            // the current display.
            final int dateViewPadding = SpeakerZoneUtils.dpToPx(requireContext(), 16);
            final int dateViewVerticalPadding = SpeakerZoneUtils.dpToPx(requireContext(), 8);
            dateView.setPadding(dateViewPadding, dateViewVerticalPadding, dateViewPadding, dateViewVerticalPadding);
        } else {
            dateView.setVisibility(View.GONE);
        }

        // If we have a title, set the title text.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // This check uses isNotBlank, unlike the date and title checks, so a description made only
        // of whitespace is also hidden.
        if (StringUtils.isNotBlank(description)) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
            descriptionView.setTextColor(Color.WHITE);
            descriptionView.setTypeface(Typeface.DEFAULT);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Shrinking runs after the text is set. minimizeAlbumArtDisplay posts its animation to the
        // view's message queue, so the animation starts after the current call returns.
        minimizeAlbumArtDisplay(albumArtImageView);
    }

    private void maximizeAlbumArtDisplay(final ImageView albumArtImageView) {
        new StringBuilder()
                .append(" maximizeAlbumArtDisplay() called with: albumArtImageView = [")
                .append(albumArtImageView)
                .append("]");

        // Only a change from MINIMIZED animates. The state is set first, so a second call during
        // the animation is ignored.
        if (displayState != DisplayState.MAXIMIZED) {
            displayState = DisplayState.MAXIMIZED;
            AnimatorSet show = new AnimatorSet();
            albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

            // Margins and size come from albumArtView, whose parent must be a RelativeLayout,
            // while the animated image must sit in a FrameLayout. Any other parent throws
            // ClassCastException on these casts.
            RelativeLayout.LayoutParams fragmentParams = (RelativeLayout.LayoutParams) albumArtView.getLayoutParams();

            final int bottomMargin = fragmentParams.bottomMargin;
            final int topMargin = fragmentParams.topMargin;
            final int leftMargin = fragmentParams.leftMargin;
            final int rightMargin = fragmentParams.rightMargin;


            final int startHeight = albumArtView.getHeight();
            final int startWidth = albumArtView.getWidth();

            final int targetHeight = containerHeight;
            final int targetWidth = containerWidth;

            // The animated float value is never read; the listener uses only getAnimatedFraction,
            // which runs from 0 to 1 over animationDuration.
            ValueAnimator animateImage = ValueAnimator.ofFloat(0f, 0f);
            animateImage.setDuration(animationDuration);
            animateImage.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Size grows linearly from the current size to the container size while each
                    // margin shrinks to zero. Example: with width going from 200 to 368 and a left
                    // margin of 20, fraction 0.5 gives width 284 and margin 10.
                    int newWidth = startWidth + (int) (valueAnimator.getAnimatedFraction() * (targetWidth - startWidth));
                    int newHeight = startHeight + (int) (valueAnimator.getAnimatedFraction() * (targetHeight - startHeight));

                    int newBottom = bottomMargin - (int) (valueAnimator.getAnimatedFraction() * (bottomMargin));
                    int newTop = topMargin - (int) (valueAnimator.getAnimatedFraction() * (topMargin));
                    int newLeft = leftMargin - (int) (valueAnimator.getAnimatedFraction() * (leftMargin));
                    int newRight = rightMargin - (int) (valueAnimator.getAnimatedFraction() * (rightMargin));


                    FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) albumArtImageView.getLayoutParams();
                    imageParams.width = newWidth;
                    imageParams.height = newHeight;
                    imageParams.bottomMargin = newBottom;
                    imageParams.leftMargin = newLeft;
                    imageParams.topMargin = newTop;
                    imageParams.rightMargin = newRight;

                    albumArtImageView.setLayoutParams(imageParams);
                }
            });
            show.play(animateImage);
            show.start();
            // Called as soon as the animation starts, not when it ends.
            onAlbumArtMaximized();
        }
    }

    private void minimizeAlbumArtDisplay(final ImageView albumArtImageView) {
        new StringBuilder()
                .append(" minimizeAlbumArtDisplay() called with: albumArtImageView = [")
                .append(albumArtImageView)
                .append("]");

        if (displayState != DisplayState.MINIMIZED) {
            displayState = DisplayState.MINIMIZED;
            // The work is posted to the image view, so sizes and layout params are read after the
            // current call returns rather than immediately.
            albumArtImageView.post(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet show = new AnimatorSet();
                    albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

                    RelativeLayout.LayoutParams fragmentParams = (RelativeLayout.LayoutParams) getAlbumArtView(AbstractNowPlayingFragment.this).getLayoutParams();


                    final int bottomMargin = fragmentParams.bottomMargin;
                    final int topMargin = fragmentParams.topMargin;
                    final int leftMargin = fragmentParams.leftMargin;
                    final int rightMargin = fragmentParams.rightMargin;

                    final int startHeight = getAlbumArtView(AbstractNowPlayingFragment.this).getHeight();
                    final int startWidth = getAlbumArtView(AbstractNowPlayingFragment.this).getWidth();

                    final int targetHeight = containerHeight;
                    final int targetWidth = containerWidth;

                    ValueAnimator animateImage = ValueAnimator.ofFloat(0f, 0f);
                    animateImage.setDuration(getAnimationDuration(AbstractNowPlayingFragment.this));
                    animateImage.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Mirrors the maximize animation: size falls from the container size
                            // toward the measured size, and margins grow from 0 to their full
                            // values. Example: with target 368, start 200 and margin 20, fraction
                            // 0.5 gives width 284 and margin 10; fraction 1 gives width 200 and
                            // margin 20.
                            int newWidth = targetWidth - (int) (valueAnimator.getAnimatedFraction() * (targetWidth - startWidth));
                            int newHeight = targetHeight - (int) (valueAnimator.getAnimatedFraction() * (targetHeight - startHeight));

                            int newBottom = (int) (valueAnimator.getAnimatedFraction() * (bottomMargin));
                            int newTop = (int) (valueAnimator.getAnimatedFraction() * (topMargin));
                            int newLeft = (int) (valueAnimator.getAnimatedFraction() * (leftMargin));
                            int newRight = (int) (valueAnimator.getAnimatedFraction() * (rightMargin));


                            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) albumArtImageView.getLayoutParams();
                            imageParams.width = newWidth;
                            imageParams.height = newHeight;
                            imageParams.bottomMargin = newBottom;
                            imageParams.leftMargin = newLeft;
                            imageParams.topMargin = newTop;
                            imageParams.rightMargin = newRight;

                            albumArtImageView.setLayoutParams(imageParams);
                        }
                    });
                    show.play(animateImage);
                    show.start();
                    // Runs inside the posted runnable right after the animation starts, so it
                    // fires later than the minimize request itself.
                    onAlbumArtMinimized();
                }
            });
        }
    }



    // Loads the default album art.
    private void loadDefaultAlbumArt(ImageView albumArtImageView) {
        // Tries the controller's default art at the zone album art size first, then decodes
        // getDefaultArtResId. If both give null, the art shown is left unchanged.
        Bitmap imageBitmap = playbackController.getDefaultAlbumArt(false, zoneUtils.getAlbumArtSize());
        if (imageBitmap != null) {
            setAlbumArt(imageBitmap);
        } else {
            // If all else fails use a default.
            Bitmap model = BitmapFactory.decodeResource(requireActivity().getResources(), getDefaultArtResId());
            if (model != null) {
                setAlbumArt(model);
            }
        }
    }

    /**
     * Static accessors let the anonymous runnable in minimizeAlbumArtDisplay reach these fields.
     */
    static View getAlbumArtView(AbstractNowPlayingFragment abstractNowPlayingFragment) {
        return abstractNowPlayingFragment.albumArtView;
    }

    static int getAnimationDuration(AbstractNowPlayingFragment abstractNowPlayingFragment) {
        return abstractNowPlayingFragment.animationDuration;
    }





    @Override
    protected boolean isAlbumArtMinimized() {
        return displayState == DisplayState.MINIMIZED;
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return RepeatMode.REPEAT_OFF;
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    @Override
    protected boolean hasAlbumArtOverlay() {
        return false;
    }

    @Override
    protected void disableMenuItems() {
        if (optionsMenu != null) {
            int i = 0;
            while (i < optionsMenu.size()) {
                optionsMenu.getItem(i).setEnabled(false);
                i++;
            }
        }
    }

    @Override
    protected void showSavedPresetDialog() {
        // Builds a local broadcast for the show_saved_preset_dialog action. It carries the art
        // URL, title, media source, service icon and a summary of the zones.
        Intent wvMessage = new Intent();
        wvMessage.setAction("com.solrovia.garrabex.evbedex.show_saved_preset_dialog");

        // The station is used only for the station source; otherwise the current episode is used.
        // If neither applies, no art URL or title extras are added. A null logo or image URL is
        // sent as an empty string.
        if (getMediaSource() == MediaSource.EVBEDEX_STATION && evbeDex.getCurrentStation() != null) {
            Station currentStation = evbeDex.getCurrentStation();
            wvMessage.putExtra("album_art_url_string", currentStation.getSquareLogoSmall() != null ? currentStation.getSquareLogoSmall() : "");
            wvMessage.putExtra("title_text_string", currentStation.getName());
        } else if (evbeDex.getCurrentEpisode() != null) {
            Episode currentEpisode = evbeDex.getCurrentEpisode();
            wvMessage.putExtra("album_art_url_string", currentEpisode.getImageURL() != null ? currentEpisode.getImageURL() : "");
            wvMessage.putExtra("title_text_string", currentEpisode.getTitle());
        }

        wvMessage.putExtra("audio_content_source_enum", getMediaSource());
        wvMessage.putExtra("service_icon_drawable_res", ResourceIds.serviceIcon);

        List<DeviceGroup> targetZones = zoneUtils.getDeviceGroups(getZone(), SortOrder.CONNECTED_TO_ZONE);

        StringBuilder builder = new StringBuilder();
        // The sub text names the first device group and counts the rest. Example: three groups
        // with the first named Kitchen give "Kitchen (+2)", one group gives just its name, and a
        // null or empty list gives an empty string.
        if (targetZones != null && targetZones.size() > 0) {
            DeviceGroup zone = targetZones.get(0);
            builder.append(zone.getSelectedName());
            if (targetZones.size() > 1) {
                builder.append(" (+")
                        .append(targetZones.size() - 1)
                        .append(")");
            }
        }
        wvMessage.putExtra("sub_text_string", builder.toString());
        getLocalBroadcastManager().sendBroadcast(wvMessage);
    }

    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            int i = 0;
            while (i < optionsMenu.size()) {
                optionsMenu.getItem(i).setEnabled(true);
                i++;
            }
        }
    }

    @Override
    protected void onAlbumArtUpdated(View view) {
        super.onAlbumArtUpdated(view);

        // The size is set before any episode check, so it also updates for stations.
        zoneUtils.setAlbumArtSize(getAlbumArtSize());

        if (evbeDex.getCurrentEpisode() != null) {
            zoneUtils.setAlbumArtSize(getAlbumArtSize());
            if (isInfoShown) {
                maximizeAlbumArt((ImageView) view);
            } else {


                // Captures the container's inner size before shrinking: height minus the top
                // padding only, and width minus the left and right padding. Example: a 400 by 300
                // container with 16 padding on every side gives 368 wide and 284 high.
                containerHeight = albumArtContainer.getHeight() - albumArtContainer.getPaddingTop();

                containerWidth = albumArtContainer.getWidth() - albumArtContainer.getPaddingLeft() - albumArtContainer.getPaddingRight();

                showEpisodeInfo((ImageView) view);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResId() {
        return StringIds.nowPlayingLayout;
    }

    @Override
    protected void bindViews(Context context, View layout, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        dateView = (TextView) layout.findViewById(ViewIds.dateView);
        descriptionView = (TextView) layout.findViewById(ViewIds.descriptionView);
        subtitleView = (TextView) layout.findViewById(ViewIds.subtitleView);
        titleView = (TextView) layout.findViewById(ViewIds.titleView);
        albumArtView = layout.findViewById(ViewIds.albumArtView);
        albumArtContainer = (RelativeLayout) layout.findViewById(ViewIds.albumArtContainer);
    }

    @Override
    protected boolean allowsPlaybackControls() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder()
                .append(" onCreateOptionsMenu [")
                .append(this)
                .append("]");
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
    }


    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtImageView, TextView titleTextView, TextView descriptionTextView, TextView extraTextView, boolean isRadioOnly) {
        // Both texts default to empty, so a source other than podcast or station, or missing data,
        // clears the views.
        String title = "";
        String description = "";

        // Use EvbeDex episode for Podcast source.
        if (getMediaSource() == MediaSource.EVBEDEX_PODCAST) {
            Episode episode = evbeDex.getCurrentEpisode();
            if (episode != null) {
                title = episode.getTitle();
                // The description is passed through renderMarkdown, so markdown syntax is reduced
                // to plain text.
                description = renderMarkdown(episode.getDescription());
            }

            // Use the current event data if available, otherwise the EvbeDex station, for Station source.
        } else if (getMediaSource() == MediaSource.EVBEDEX_STATION) {
            // Live event data takes priority over station details whenever it is present, even if
            // its fields are empty. In that case the title stays empty rather than falling back to
            // the station name.
            final CurrentEventData currentEventData = evbeDex.getCurrentEventData();
            if (currentEventData != null) {
                if (StringUtils.isNotEmpty(currentEventData.getTitle())) {
                    title = currentEventData.getTitle();
                }
                if (StringUtils.isNotEmpty(currentEventData.getAlbum())) {
                    description = currentEventData.getAlbum();
                }
                if (StringUtils.isNotEmpty(currentEventData.getArtist())) {
                    // The description joins album and artist. Example: album A and artist B give
                    // "A - B", artist B with no album gives "B", and album A alone gives "A".
                    description += (StringUtils.isNotEmpty(currentEventData.getAlbum()) ? " - " : "") + currentEventData.getArtist();
                }
            } else {
                final Station currentStation = evbeDex.getCurrentStation();
                if (currentStation != null) {
                    title = currentStation.getName();
                    description = currentStation.getSlogan();
                }
            }
        }

        titleTextView.setText(title);
        descriptionTextView.setText(description);
        // Selecting the view lets a TextView set to marquee ellipsizing scroll its text.
        descriptionTextView.setSelected(true);

        // Album art is reset to the default on every update.
        loadDefaultAlbumArt(albumArtImageView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The fields the rest of the class reads are filled here, so evbeDex is null before the
        // fragment is attached.
        evbeDex = EvbeDexService.getInstance();
        this.animationDuration = getResources().getInteger(DimenIds.animationDuration);
    }

    @Override
    protected ZoneId getZone() {
        // Each call reads the active zone anew, so a zone change takes effect on the next call.
        return ApplicationSingleton.getInstance().getActiveZone();
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds.titleLogo;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringIds.nowPlayingErrorMessage;
    }

    @Override
    protected void onRefreshUi() {
        super.onRefreshUi();
    }

    @Override
    protected int getNowPlayingThemeRes() {
        // Returns the same style resource that NowPlayingLoadingFragment uses.
        return ResourceIdsSetSeven.loadingTitleRes;
    }

    @Override
    protected CharSequence getSubtitle() {

        return super.getSubtitle();
    }
}
