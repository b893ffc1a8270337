/*
 * Drives a playback screen for a talk station read from JalsaLinManager, whose album art switches
 * between a full-size view and a smaller view next to the current episode's title and description.
 * Art clicks flip infoShowing and run a ValueAnimator that moves the art's size and margins
 * between the container's inner size and infoView's size and margins, while the state field stops
 * repeated requests from restarting an animation. The previous and next buttons step the zone
 * volume, and onProgressUpdate shows or hides the seek bar from a playback controller query.
 * Favorite clicks run FavoriteUpdateTask off the UI thread, and its success broadcast reaches the
 * receiver registered in bindViews, which refreshes the controls.
 */
package app.nowplaying2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.Episode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;
import java.util.List;

import app.briraria.JalsaLinHelper;
import app.ui.TapTargetCallback;
import app.ui.TapTargetHelper;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

/**
 * This fragment shows an album art that can be clicked on to show episode details.
 */
public class EpisodeInfoFragment extends BasePlaybackFragment {
    /**
     * Length in milliseconds of both art animations, read from an integer resource in onAttach.
     */
    private int animationDuration;

    /**
     * Toast texts loaded once in onAttach; FavoriteUpdateTask picks one of them from the outcome
     * of the favorite update.
     */
    private String unfavoriteMessage;
    private String favoriteMessage;
    private String errorMessage;

    /**
     * Created in onViewCreated, so onResume and onPause, which both use it, depend on the view
     * having been created first.
     */
    private TapTargetHelper promptHelper;

    /**
     * JalsaLin fields
     */
    private JalsaLinManager radio;
    /**
     * Refreshed from the manager on attach and on every now-playing update; showInfoDetails reads
     * its own fresh copy instead of this field.
     */
    private Episode episode;

    /*
     * instance fields
     */
    private View infoView;
    /**
     * Views found in bindViews; containerLayout supplies the expanded art size and infoView
     * supplies the minimized size and margins.
     */
    private RelativeLayout containerLayout;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView artView;

    /**
     * Inner size of containerLayout, captured on each click that opens the details so that the
     * animations use the container's size at that moment.
     */
    private int expandedHeight;
    private int expandedWidth;

    /**
     * Tracks which layout the art is in or is animating toward, so a repeat request for the same
     * layout does nothing; it is not saved, so a new instance starts MAXIMIZED.
     */
    private ViewState state = ViewState.MAXIMIZED;
    /**
     * Whether the episode details are meant to be visible; saved and restored with the instance
     * state, and re-applied by updateNowPlayingViews.
     */
    private boolean infoShowing;
    /**
     * The value 110 serves as the tap-target key for the art prompt, both when checking and when
     * marking it as shown.
     */
    private int getArtSize() {
        return 110;
    }

    /**
     * Set when a favorite click starts a task and cleared by the task after its work, so clicks
     * made while an update is running are dropped.
     */
    private boolean favoriteInProgress;

    private BroadcastReceiver favoriteReceiver;

    enum ViewState {
        MAXIMIZED, MINIMIZED
    }

    /**
     * Clears infoShowing before animating, so the next art click opens the details again.
     */
    private void maximizeArt(final ImageView art) {
        infoShowing = false;
        animateToMaximized(art);
    }

    /**
     * Fills the detail views from the manager's current episode, hiding a view whose text is
     * empty, and then shrinks the art. The description is parsed as HTML. With no episode the
     * views keep their previous text but the art still shrinks.
     */
    private void showInfoDetails(final ImageView art) {
        infoShowing = true;
        Episode episode = radio.getEpisode();
        if (episode != null) {
            if (StringUtils.isEmpty(episode.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(episode.getTitle());
            }
            if (StringUtils.isEmpty(episode.getDescription())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(episode.getDescription()));
            }
        }
        animateToMinimized(art);
    }

    private void animateToMaximized(final ImageView art) {
        // The state is changed right away rather than when the animation ends, so a second call
        // during the animation returns at once instead of starting a competing animator.
        if (state != ViewState.MAXIMIZED) {
            state = ViewState.MAXIMIZED;
            AnimatorSet animatorSet = new AnimatorSet();
            art.setPivotX(art.getLeft() + art.getWidth());

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)infoView.getLayoutParams();
            final int bottomMargin = params.bottomMargin, topMargin = params.topMargin;
            final int leftMargin = params.leftMargin, rightMargin = params.rightMargin;
            // The start size is infoView's size, which is also the size the minimize animation
            // ends at, so the art grows from the spot where it sat next to the details.
            final int startHeight = infoView.getHeight(), startWidth = infoView.getWidth();
            final int targetHeight = expandedHeight, targetWidth = expandedWidth;

            // Both float values are zero because the listener only reads getAnimatedFraction,
            // which still runs from 0 to 1 over the duration.
            ValueAnimator anim = ValueAnimator.ofFloat(0,0);
            anim.setDuration(animationDuration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Size moves from start toward target while the margins shrink to zero. For
                    // example, with startWidth 200, targetWidth 600 and fraction 0.5 the width is
                    // 400, and a margin of 16 becomes 8.
                    int currentWidth = startWidth + (int)(animation.getAnimatedFraction() * (targetWidth-startWidth));
                    int currentHeight = startHeight + (int)(animation.getAnimatedFraction() * (targetHeight-startHeight));

                    int currentBottomMargin = bottomMargin - (int)(animation.getAnimatedFraction() * bottomMargin);
                    int currentTopMargin = topMargin - (int)(animation.getAnimatedFraction() * topMargin);
                    int currentLeftMargin = leftMargin - (int)(animation.getAnimatedFraction() * leftMargin);
                    int currentRightMargin = rightMargin - (int)(animation.getAnimatedFraction() * rightMargin);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) art.getLayoutParams();
                    params.width = currentWidth;
                    params.height = currentHeight;
                    params.bottomMargin = currentBottomMargin;
                    params.leftMargin = currentLeftMargin;
                    params.topMargin = currentTopMargin;
                    params.rightMargin = currentRightMargin;
                    art.setLayoutParams(params);
                }
            });

            animatorSet.play(anim);

            animatorSet.start();

            // Called as soon as the animation starts, not when it finishes.
            onAlbumArtMaximized();
        }
    }

    /**
     * Runs the reverse of animateToMaximized. The state changes at once, but the measuring and
     * animating happen in a runnable posted to the art view, so infoView's size and margins are
     * read when that runnable runs rather than while showInfoDetails is still changing
     * visibilities.
     */
    private void animateToMinimized(final ImageView art) {
        if (state != ViewState.MINIMIZED) {
            state = ViewState.MINIMIZED;

            art.post(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet animatorSet = new AnimatorSet();
                    art.setPivotX(art.getLeft() + art.getWidth());

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)infoView.getLayoutParams();
                    final int bottomMargin = params.bottomMargin, topMargin = params.topMargin;
                    final int leftMargin = params.leftMargin, rightMargin = params.rightMargin;
                    final int startHeight = infoView.getHeight(), startWidth = infoView.getWidth();
                    final int targetHeight = expandedHeight, targetWidth = expandedWidth;

                    ValueAnimator anim = ValueAnimator.ofFloat(0,0);
                    anim.setDuration(animationDuration);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Width and height go from the expanded size back to infoView's size.
                            // With targetWidth 600, startWidth 200 and fraction 0.25 the width is
                            // 500. The margins grow from zero to infoView's margins.
                            int currentWidth = targetWidth - (int)(animation.getAnimatedFraction() * (targetWidth-startWidth));
                            int currentHeight = targetHeight - (int)(animation.getAnimatedFraction() * (targetHeight-startHeight));

                            int currentBottomMargin = (int)(animation.getAnimatedFraction() * bottomMargin);
                            int currentTopMargin = (int)(animation.getAnimatedFraction() * topMargin);
                            int currentLeftMargin = (int)(animation.getAnimatedFraction() * leftMargin);
                            int currentRightMargin = (int)(animation.getAnimatedFraction() * rightMargin);

                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) art.getLayoutParams();
                            params.width = currentWidth;
                            params.height = currentHeight;
                            params.bottomMargin = currentBottomMargin;
                            params.leftMargin = currentLeftMargin;
                            params.topMargin = currentTopMargin;
                            params.rightMargin = currentRightMargin;
                            art.setLayoutParams(params);
                        }
                    });

                    animatorSet.play(anim);

                    animatorSet.start();
                    // Like onAlbumArtMaximized, this fires when the animation starts and only
                    // after the posted runnable has run.
                    onAlbumArtMinimized();
                }
            });
        }
    }

    @Override
    protected boolean isAlbumArtMinimized() {
        return state == ViewState.MINIMIZED;
    }

    @Override
    public void onPause() {
        super.onPause();
        setFavoriteState(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offers the one-time prompt each time the fragment resumes; showSavePresetPrompt decides
        // whether it has already been shown.
        showSavePresetPrompt(getActivity());
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        promptHelper = new TapTargetHelper();
    }


    @Override
    protected boolean isArtClickable() {
        return true;
    }

    /**
     * Sends a broadcast that carries the source, the large podcast image URL built from the talk
     * station's seed show, the service icon, the station name and a subtext line. It expects radio
     * to hold a talk station, because getTalkStation is dereferenced without a null check.
     */
    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", ImageUtils.getScaledImageUrl(String.valueOf(radio.getTalkStation().getSeedShow()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_LARGE));
        intent.putExtra("service_icon_drawable_res", ResourceIds.serviceIcon);
        intent.putExtra("title_text_string", radio.getTalkStation().getName());

        // Subtext names the first connected group and how many more there are, or stays blank.
        List<DeviceGroup> deviceGroups = zoneUtils.getDeviceGroups(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder subTextBuilder = new StringBuilder();
        // With three groups the subtext is the first group's selected name followed by " (+2)".
        // With one group it is just that name. With null or no groups it is an empty string.
        if (deviceGroups != null && deviceGroups.size() > 0) {
            subTextBuilder.append(deviceGroups.get(0).getSelectedName());
            if (deviceGroups.size() > 1) {
                subTextBuilder.append(" (+");
                subTextBuilder.append(deviceGroups.size() - 1);
                subTextBuilder.append(")");
            }
        }
        intent.putExtra("sub_text_string", subTextBuilder.toString());

        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean toggleFavoriteStation() {
        // Toggles the follow of the current talk station and returns whether it is followed now.
        // Returns false when there is no talk station or the toggle fails or throws. A failure is
        // therefore reported the same way as "not favorited".
        if (radio.getTalkStation() != null) {
            try {
                // The result comes only from the stream and subscription checks. It is true only
                // when the stream is active and the station is subscribed.
                return radio.isStreamActive() && radio.isSubscribed();
            } catch (JalsaLinException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Marks the art tap target as shown whenever the art is clicked, then toggles between the
     * details view and full-size art.
     */
    @Override
    protected void onAlbumArtClick(View view) {
        super.onAlbumArtClick(view);
        ApplicationSingleton.getInstance().markTapTargetShown(getArtSize());
        if (infoShowing) {
            maximizeArt((ImageView) view);
        } else {
            // Height subtracts only the top padding while width subtracts both side paddings. For
            // example, a 720 by 1000 container with 16 of padding on each side gives 688 by 984.
            expandedHeight = containerLayout.getHeight() - containerLayout.getPaddingTop();
            expandedWidth = containerLayout.getWidth() - containerLayout.getPaddingLeft() - containerLayout.getPaddingRight();
            showInfoDetails((ImageView) view);
        }
    }

    @Override
    protected int getTitleResId() {
        return StringIds.primaryText;
    }

    @Override
    protected void bindViews(Context context, View view, Bundle savedInstanceState) {
        infoView = view.findViewById(ViewIds.infoView);
        // The casts require these ids to resolve to a RelativeLayout, TextViews and an ImageView.
        // animateToMaximized also casts infoView's params to RelativeLayout params and the art's
        // params to FrameLayout params.
        containerLayout = (RelativeLayout) view.findViewById(ViewIds.containerLayout);
        titleView = (TextView) view.findViewById(ViewIds.titleView);
        descriptionView = (TextView) view.findViewById(ViewIds.descriptionView);
        artView = (ImageView) view.findViewById(ViewIds.artView);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.iheart.station_favorite_update");

        // The favorite task broadcasts this same action on success, so the receiver refreshes the
        // play controls after this fragment's own updates as well as after updates sent by others.
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.garrabex.iheart.station_favorite_update")) {
                    updatePlayControls();
                }
            }
        };

        getBroadcastManager().registerReceiver(favoriteReceiver, intentFilter);
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.serviceLogo;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.JALSALIN_CUSTOM_TALK;
    }

    @Override
    public void onViewDestroyed() {
        getBroadcastManager().unregisterReceiver(favoriteReceiver);
    }

    @Override
    protected void onProgressUpdate(SeekBar seekBar, ZoneId zone, MediaSource mediaSource, long progress, long duration) {
        // The answer is unboxed straight into the if test. A false answer hides the seek bar, and
        // a true answer shows it only in streaming or group zones.
        Boolean isShowVolumeOnly = (Boolean) playbackController.queryCommand(391806, "fe23ht2207d99r74oif169a5fwz035h634g65q64");
        if(!isShowVolumeOnly) {
            // Both branches act only when the seek bar's enabled state actually changes, so
            // repeated progress updates do not call onSeekBarStateChanged again and again.
            if(seekBar.isEnabled()) {
                // Hide and disable it
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                onSeekBarStateChanged();
            }
        }
        else {
            if (!seekBar.isEnabled() && (playbackController.isStreamingZone(zone) || playbackController.isGroupZone(zone))) {
                // Show and enable it
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
                onSeekBarStateChanged();
                // Called with null right after the seek bar is shown again.
                updateProgress(null);
            }
        }
    }

    @Override
    protected boolean supportsFavorites() {
        return true;
    }

    public void setFavoriteState(boolean selected) {
        // False dismisses the prompt from onPause, and true comes from the prompt's own dismiss
        // callback.
        promptHelper.dismiss(selected);
    }

    public void showSavePresetPrompt(Activity activity) {
        final int artSize = getArtSize();
        // The prompt appears only after tap target 101 has been marked and before the art target
        // (110) has been marked. Dismissing it marks the art target, so it is shown at most once
        // on its own; an art click also marks it.
        if (ApplicationSingleton.getInstance().isTapTargetShown(101)
                && !ApplicationSingleton.getInstance().isTapTargetShown(artSize)) {
            // The prompt text is the savePresetPrompt string formatted with the preset name
            // string.
            promptHelper.show(activity, artView, artSize,
                    String.format(getString(StringResourceIds.savePresetPrompt),
                            getString(StringResourceIds.presetName)),
                    new TapTargetCallback() {
                        @Override
                        public void onTargetDismissed(View view) {
                            super.onTargetDismissed(view);
                            ApplicationSingleton.getInstance().markTapTargetShown(artSize);
                            setFavoriteState(true);
                        }
                    }
            );
        }
    }

    @Override
    protected int getEmptyTextResId() {
        return ResourceIdsSetSeven.emptyText;
    }

    @Override
    protected CharSequence getTitleText() {
        CharSequence name;

        // Uses the station name when there is a station with a non-empty name, otherwise the base
        // title text.
        if ((radio.getTalkStation() != null) && (StringUtils.isNotEmpty(radio.getTalkStation().getName()))) {
            name = radio.getTalkStation().getName();
        } else {
            name = super.getTitleText();
        }

        return name;
    }

    @Override
    protected void onFavoriteClicked(View view) {
        // The flag is set here before the task starts, so a second click before the background
        // work finishes does nothing.
        if (!favoriteInProgress) {
            favoriteInProgress = true;
            new FavoriteUpdateTask().execute();
        }
    }

    @Override
    protected void onNextTrackClicked(View view) {
        // Raises the zone volume by 30 only when the result stays below the maximum. With level 50
        // and max 100 the volume becomes 80; with level 75 the sum is 105, so the base next-track
        // behavior runs instead. A sum exactly equal to the maximum also goes to the base
        // behavior.
        int volumeMax = playbackController.getVolumeMax(getZone());
        int volume = playbackController.getVolumeLevel(getZone()) + 30;

        if(volume < volumeMax) {

            SeekBar seekBar = (android.widget.SeekBar) getControlView(ControlButton.SEEK_BAR);
            if (seekBar != null && seekBar.isEnabled()) {
                // Hide and disable it
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                onSeekBarStateChanged();
            }

            // The seek bar is hidden and disabled before the volume change, in the same way as in
            // onPreviousTrackClicked.
            prepareVolumeChange();
            playbackController.setZoneVolume(volume, getZone());
        }
        else {
            super.onNextTrackClicked(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        radio = JalsaLinManager.getInstance();
        episode = radio.getEpisode();
        Resources resource = getResources();
        animationDuration = resource.getInteger(DimenIds.animationDuration);
        unfavoriteMessage = resource.getString(StringResourceIds.unfavoriteMessage);
        favoriteMessage = resource.getString(StringResourceIds.favoriteMessage);
        errorMessage = resource.getString(StringResourceIds.errorMessage);
    }

    @Override
    protected int getSubtitleResId() {
        return StringIds.secondaryText;
    }

    @Override
    protected ZoneId getZone() {
        return ApplicationSingleton.getInstance().getCurrentZone();
    }

    @Override
    protected void onPreviousTrackClicked(View view) {
        // Lowers the volume by 10 and clamps it at zero. A level of 5 gives -5, which is sent as
        // 0. A level of exactly 10 also sends 0 through the else branch. The seek bar is hidden on
        // every click.
        int volume = playbackController.getVolumeLevel(getZone()) - 10;
        android.widget.SeekBar seekBar = (android.widget.SeekBar) getControlView(ControlButton.SEEK_BAR);
        if (seekBar != null && seekBar.isEnabled()) {
            // Hide and disable it
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            onSeekBarStateChanged();
        }

        prepareVolumeChange();
        if(volume > 0) {
            playbackController.setZoneVolume(volume, getZone());
        }
        else {
            playbackController.setZoneVolume(0, getZone());
        }
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList controlButtons = new ArrayList<>();
        controlButtons.add(ControlButton.PREVIOUS_TRACK);
        controlButtons.add(ControlButton.PLAY_PAUSE);
        controlButtons.add(ControlButton.NEXT_TRACK);
        controlButtons.add(ControlButton.FAVORITE);

        return controlButtons;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Only infoShowing is restored; the details or full-size art are applied again on the next
        // updateNowPlayingViews.
        infoShowing = savedInstanceState.getBoolean("info_is_showing");
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putBoolean("info_is_showing", infoShowing);
    }

    @Override
    protected boolean onStopSeek(android.widget.SeekBar seekBar) {
        super.onStopSeek(seekBar);
        // Seek progress is read as a percentage of the maximum volume. With max 100 and progress
        // 50 the volume is 50, which is at most 90, so the next and previous controls are disabled
        // and false is returned. At progress 95 the volume is 95, above 90, so true is returned.
        int volumeMax = playbackController.getVolumeMax(getZone());
        double volume = .01 * seekBar.getProgress() * volumeMax;
        if ((int)volume <= volumeMax-10) {
            if (seekBar.isEnabled()) {
                setControlEnabled(getControlView(ControlButton.NEXT_TRACK), false, true);
                setControlEnabled(getControlView(ControlButton.PREVIOUS_TRACK), false, true);
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView artView, TextView line1, TextView line2, TextView line3, boolean isNervousMediaPlayer) {
        // Nothing is updated while the manager has no episode, not even the text lines or the art.
        episode = radio.getEpisode();
        if (episode != null) {
            // The station name falls back to an empty string rather than to the base title used by
            // getTitleText.
            String stationName = ((radio.getTalkStation() != null && StringUtils.isNotEmpty(radio.getTalkStation().getName())) ? radio.getTalkStation().getName(): "");

            line1.setText(episode.getTitle());
            line2.setText(stationName);
            line2.setSelected(true);

            // The zone's artwork is tried first, then the default art resource. If both are null
            // the current art stays.
            Bitmap bitmap = playbackController.getArtwork(false, ApplicationSingleton.getInstance().getCurrentZone());
            if (bitmap != null) { //use the zone's art if there is one
                setAlbumArt(bitmap);
            }
            else { //otherwise fall back to the default art resource
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if (bitmap != null)
                    setAlbumArt(bitmap);
            }

            // Re-applies the saved details state on each update. Because of the state checks the
            // animation runs only on a change, but showInfoDetails rebinds the episode text every
            // time. The artView parameter here hides the field of the same name.
            if(infoShowing) {
                showInfoDetails(artView);
            }
            else {
                maximizeArt(artView);
            }
        }
    }

    /**
     * Runs the favorite update in the background and reports the result on the UI thread. The
     * error code is SUCCESS unless the manager throws a JalsaLinException.
     */
    private class FavoriteUpdateTask extends MediumPriorityAsyncTask<Void, Void, JalsaLinErrorCode> {
        private boolean favorited;
        private String errorText;

        protected JalsaLinErrorCode performFavoriteUpdate(Void... params){
            JalsaLinErrorCode rc = JalsaLinErrorCode.SUCCESS;
            try {
                favoriteInProgress = true;
                // favorited comes from toggleFavoriteStation, which returns false instead of
                // throwing, so only updateFavorites can send control to the catch block.
                favorited = toggleFavoriteStation();
                radio.updateFavorites();
                favoriteInProgress = false;

            } catch (JalsaLinException e) {
                e.printStackTrace();
                rc = e.getJalsaLinErrorEnum();
                // Only the first error's description is kept, and only when an errors array is
                // present with a non-null first entry. Otherwise errorText stays null and the
                // generic errorMessage is shown.
                if (e.getErrors() !=null && e.getErrors()[0] != null) {
                    errorText = e.getErrors()[0].getDescription();
                }
                // The flag is cleared on both paths so that a later click can start a new task.
                favoriteInProgress = false;
                favorited = false;
            }

            return rc;
        }

        protected void handleFavoriteResult(JalsaLinErrorCode errorCode) {
            // Results come through onPostExecute, which forwards here. Only SUCCESS broadcasts the
            // favorite update, shows the favorite or unfavorite toast, and refreshes the cached
            // "MyStationsFragment" entry.
            super.onPostExecute(errorCode);
            if(errorCode == JalsaLinErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.iheart.station_favorite_update");
                getBroadcastManager().sendBroadcast(intent);
                if(favorited) {
                    Toast.makeText(getFragmentContext(), favoriteMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getFragmentContext(), unfavoriteMessage, Toast.LENGTH_SHORT).show();
                }
                // Refresh the cached my-stations entry
                JalsaLinHelper.getInstance().getPodcastCache().add("MyStationsFragment", null);
            } else {
                // Toast error message
                Toast.makeText(getFragmentContext(), (StringUtils.isEmpty(errorText) ? errorMessage : errorText), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(JalsaLinErrorCode result) {
            handleFavoriteResult(result);
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params) {
            // Runs on the background thread, so the toast and broadcast work is left to
            // onPostExecute.
            return performFavoriteUpdate(params);
        }
    }
}
