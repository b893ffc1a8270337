/*
 * Shows the now-playing screen for DLNA playback on the active zone. It fills the base playback
 * fragment's hooks with fixed DLNA settings and reads track, shuffle and repeat state from the
 * DlnaManager singleton. onViewCreated starts a PollingThread that posts to
 * MediaServerLostHandler. The handler checks whether the selected server is still among the
 * discovered servers; if it is not, the handler marks it lost, stops DLNA playback where needed
 * and finishes the activity. onResume registers this fragment as the playback callback and
 * restarts polling after onPause stopped it, and onDestroy also stops polling. Queue and preset
 * actions are passed on as broadcasts through getBroadcastManager.
 */
package app.dlna.nowplaying;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.DlnaPlaybackCallback;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.StringUtils;

public class DlnaNowPlayingFragment extends BasePlaybackFragment implements DlnaPlaybackCallback {

    private final String logTag = "DlnaNowPlayingActivityFragment - ";

    /**
     * Null whenever polling is stopped: onPause and onDestroy null it after stopPolling, and
     * onResume uses null to decide whether to start a new thread.
     */
    private PollingThread serverCheckTimer;
    /**
     * Assigned in onViewCreated, so every getter and callback below that reads it relies on the
     * view having been created first.
     */
    private DlnaManager mediaController;
    private final ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
    /**
     * Kept from onCreateOptionsMenu so enableMenuItems and disableMenuItems can toggle its items;
     * both do nothing until the menu has been created.
     */
    private Menu optionsMenu;

    /**
     * Handler that finishes the activity when the connected media server is no longer available.
     */
    private MediaServerLostHandler lostHandler;

    /**
     * Static and holding the activity only weakly, so queued polling messages do not keep a
     * finished activity reachable; each message runs one availability check.
     */
    private static class MediaServerLostHandler extends Handler {

        private final WeakReference<DlnaMainActivity> activityRef;

        private MediaServerLostHandler(DlnaMainActivity a) {
            activityRef = new WeakReference<DlnaMainActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the activity is gone, and the message is dropped without
            // any check.
            DlnaMainActivity activity = activityRef.get();

            if (activity != null) {
                // The server counts as lost unless it is still among the discovered servers.
                boolean serverLost = true;

                // An exception from the lookup or the UDN comparison leaves serverLost true, so a
                // failed check takes the same path as a lost server.
                try {
                    List<MediaServer> servers = DlnaManager.getInstance().getMediaServerList(true);
                    // Stays true unless some discovered server's UDN equals the selected server's
                    // UDN, ignoring case; the result is then copied into serverLost.
                    boolean currentServer = true;

                    // A null or empty list, or no selected server, skips the loop and keeps
                    // serverLost true. With servers A and B discovered and B selected, the match
                    // on B clears the flag and nothing else happens.
                    if (servers != null && servers.size() > 0
                            && DlnaManager.getInstance().getSelectedServer() != null) {
                        MediaServer serv;
                        Iterator<MediaServer> it = servers.iterator();

                        while (it.hasNext()) {
                            serv = it.next();
                            if (serv.getDeviceUdn().equalsIgnoreCase(DlnaManager.getInstance()
                                    .getSelectedServer().getDeviceUdn())) {
                                currentServer = false;
                            }

                        }

                        serverLost = currentServer;
                    }
                } catch (Exception ex) {
                }

                if (serverLost) {
                    // The media server is lost.
                    if (!activity.isFinishing()) {
                        // The lost state is recorded on the shared manager before any of the
                        // branches below finishes the activity.
                        DlnaManager.getInstance().setMediaServerState(DlnaEvent.MEDIA_SERVER_LOST);

                        // If an activity started this one, report the lost server to it.
                        ComponentName callerActivity = (activity.getCallingActivity());

                        // Callers are matched by full class name. The main and sub-content
                        // activities get result 869 set before finish. Any other caller, and the
                        // case with no caller, instead stop the active zone's player if its source
                        // is DLNA media.
                        if (callerActivity != null) {
                            String activityName = callerActivity.getClassName();

                            if (activityName != null
                                    && activityName.equalsIgnoreCase(
                                    "com.solrovia.garrabex.dlna.ui.DlnaMainActivity")) {

                                activity.setResult(869);
                                activity.finish();
                            } else if (activityName != null
                                    && activityName.equalsIgnoreCase("com.solrovia"
                                    + ".garrabex.dlna.SubContentActivity")) {
                                // if this activity is called from 'SubContentActivity'
                                // finish this activity with the server lost result code.

                                activity.setResult(869);
                                activity.finish();

                            } else {
                                // if the server is lost, then stop playing music
                                // immediately.
                                if (PlayerFacade.getInstance()
                                        .getSource(ApplicationSingleton
                                                .getInstance().getActiveZone())
                                        == MediaSource.DLNA_MEDIA) {
                                    // Playback is stopped only when the active zone's source is
                                    // DLNA, so a zone playing another source keeps running.
                                    PlayerFacade.getInstance()
                                            .stop(ApplicationSingleton
                                                    .getInstance().getActiveZone());
                                }

                                activity.finish();
                            }
                        } else {
                            if (PlayerFacade.getInstance()
                                    .getSource(ApplicationSingleton
                                            .getInstance().getActiveZone())
                                    == MediaSource.DLNA_MEDIA) {
                                PlayerFacade.getInstance()
                                        .stop(ApplicationSingleton
                                                .getInstance().getActiveZone());
                            }
                            activity.finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current item's container art URL, or an empty string when there is no current
     * item or the URL is empty; used as the preset dialog's art extra.
     */
    private String getArtUrl() {
        if (mediaController.getCurrentItem() != null && StringUtils.isNotEmpty(mediaController.getCurrentItem()
                .getContainerArtUrl())) {
            return mediaController.getCurrentItem().getContainerArtUrl();
        } else {
            return "";
        }
    }

    /**
     * Uses the same fallback as getArtUrl, but for the container name that becomes the preset
     * dialog's title.
     */
    private String getContainerTitle() {
        if (mediaController.getCurrentItem() != null && StringUtils.isNotEmpty(mediaController.getCurrentItem()
                .getContainerName())) {
            return mediaController.getCurrentItem().getContainerName();
        } else {
            return "";
        }
    }

    /**
     * Leaves all three views unchanged when there is no current item.
     */
    private void setTrackInfoText(TextView title, TextView artist, TextView album) {
        ItemId nowPlaying = mediaController.getCurrentItem();
        String temp;

        if (nowPlaying != null) {
            title.setText(nowPlaying.getTitleName());

            // Without a separate album view, the album is shown on the artist row,
            // separated by a dash('-') from the artist name.

            if (album == null) {
                temp = "";

                if (nowPlaying.getArtist() != null
                        && !StringUtils.isEmpty(nowPlaying.getArtist())) {
                    temp = nowPlaying.getArtist();
                }

                if (nowPlaying.getAlbum() != null
                        && !StringUtils.isEmpty(nowPlaying.getAlbum())) {

                    // The dash is added only after an artist was written. For example, artist "X"
                    // and album "Y" give "X - Y", while no artist gives just "Y".
                    if (!StringUtils.isEmpty(temp)) {
                        temp += " - ";
                    }

                    temp += nowPlaying.getAlbum();
                }

                artist.setText(temp);
                // Selecting the view lets it scroll the combined line if its layout uses marquee
                // ellipsizing.
                artist.setSelected(true);

            } else {
                // With a separate album view, artist and album are written as they are, with no
                // joining.
                album.setText(nowPlaying.getAlbum());
                artist.setText(nowPlaying.getArtist());
            }
        }
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.DLNA_MEDIA;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected ZoneId getZone() {
        return applicationSingleton.getActiveZone();
    }

    @Override
    protected int getMenuResId() {
        return ResourceIds.dlna_menu_icon;
    }

    @Override
    protected boolean showsVolumeControl() {
        return false;
    }

    @Override
    protected boolean isSeekEnabled() {
        return true;
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected int getBottomBarResId() {
        return StringIds.dlna_bottom_bar;
    }

    /**
     * @return  background color attribute of the current theme
     */
    protected int getThemeColorResId() {
        // With resolveRefs true, the attribute is followed to the resource it points at; that
        // resource id is what applyMasterVolumeBackground passes to ContextCompat.getColor.
        TypedValue backgroundColor = new TypedValue();
        getActivity().getTheme()
                .resolveAttribute(AttrIds2.theme_background_color, backgroundColor, true);
        return backgroundColor.resourceId;
    }

    /**
     * @return  primary color of current theme
     */
    @Override
    protected int getPrimaryColorResId() {
        // Resolves the platform colorPrimary attribute in the same way as getThemeColorResId.
        TypedValue backgroundColor = new TypedValue();
        getActivity().getTheme()
                .resolveAttribute(android.R.attr.colorPrimary, backgroundColor, true);
        return backgroundColor.resourceId;
    }

    @Override
    protected int getLayoutResId() {
        return ResourceIdsSetSeven.dlna_now_playing;
    }

    @Override
    protected CharSequence getTitleText() {
        return super.getTitleText();
    }

    @Override
    public void onMediaChanged(final ZoneId changedZone, final MediaSource newSource,
                               final MediaError error) {

        // Any media change shows the unavailable toast and stops the DLNA playback callbacks,
        // whatever newSource or error is.
        Toast.makeText(getActivity().getApplicationContext(),
                StringResourceIds.dlna_playback_unavailable, Toast.LENGTH_SHORT).show();

        // Clearing the callback stops further DLNA events from reaching this fragment until
        // onResume registers it again; refreshNowPlaying then redraws the views.
        mediaController.clearPlaybackCallback();
        refreshNowPlaying();
    }

    @Override
    protected boolean isShuffleEnabled() {
        return mediaController.isShuffleEnabled();
    }

    @Override
    protected boolean isMenuEnabled() {
        return true;
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return mediaController.getRepeatMode();
    }

    /**
     * Prefers the controller's artwork for the active zone, then the decoded default art. With no
     * current item or no image view, nothing is changed.
     */
    void updateAlbumArt(ImageView imageView) {

        // if we have a valid ItemId object, that means we are in a playback state.
        if (DlnaManager.getInstance().getCurrentItem() != null) {
            if (imageView != null) {
                Bitmap artwork = playbackController.getArtwork(false, applicationSingleton.getActiveZone());

                if (artwork != null) {
                    setAlbumArt(artwork);
                } else {
                    // decodeResource can return null; in that case the art already shown stays in
                    // place.
                    Bitmap defaultArtwork = BitmapFactory.decodeResource(getContext().getResources(),
                            getDefaultArtResId());

                    if (defaultArtwork != null) {
                        setAlbumArt(defaultArtwork);
                    }
                }
            }
        }
    }

    @Override
    protected ArrayList getControlButtons() {
        // Lists the five transport controls in the order the base fragment receives them.
        ArrayList<ControlButton> buttonsList = new ArrayList<ControlButton>();
        buttonsList.add(ControlButton.SHUFFLE);
        buttonsList.add(ControlButton.PREVIOUS_TRACK);
        buttonsList.add(ControlButton.PLAY_PAUSE);
        buttonsList.add(ControlButton.NEXT_TRACK);
        buttonsList.add(ControlButton.REPEAT);
        return buttonsList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        // Must be set before onResume, which registers this fragment as the playback callback on
        // it.
        mediaController = DlnaManager.getInstance();

        /**
         * The server check timer checks every 5 seconds whether the media server we are
         * connected to is still available.
         */
        lostHandler = new MediaServerLostHandler((DlnaMainActivity) getActivity());
        // The timer field is non-null after this, so the first onResume does not start a second
        // thread.
        serverCheckTimer =
                new PollingThread(lostHandler, 5000L,
                        "DlnaCheckForMediaServerAvailability");
        serverCheckTimer.start();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.dlna_playqueue_fragment_actionbar, menu);
        // Saved so the enable and disable methods can reach the inflated items later.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If we are attempting to access the queue menu item and no Dlna local playback is
        // active on the current Zone, then simply show the user a message saying no queue found.
        if (!playbackController.isPlaying(getZone())
                && !playbackController.isPaused(getZone())) {
            if (item.getItemId() == ViewIds.dlna_play_queue) {
                Toast.makeText(getActivity().getApplicationContext(),
                        StringResourceIds.dlna_playback_unavailable, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // The queue item reaches this point only while the zone is playing or paused. The queue
        // screen is requested by broadcast rather than opened here.
        if (item.getItemId() == ViewIds.dlna_play_queue) {
            Intent queueIntent = new Intent();
            queueIntent.setAction("com.solrovia.garrabex.dlna.now_playing_queue_fragment");
            getBroadcastManager().sendBroadcast(queueIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registered on each resume and cleared in onPause, so DLNA callbacks arrive only while
        // the fragment is resumed.
        mediaController.setPlaybackCallback(this);

        // Polling is not restarted for a finishing activity. The null check avoids a second thread
        // when onViewCreated already started one.
        if (!getActivity().isFinishing()) {
            if (serverCheckTimer == null) {
                serverCheckTimer =
                        new PollingThread(lostHandler, 5000L,
                                "DlnaCheckForMediaServerAvailability");
                serverCheckTimer.start();
            }
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void showSavedPresetDialog() {
        // Send a broadcast intent saying that the Preset Dialog fragment needs to be shown,
        // passing the content source, art url, icon, title and zone name.

        Intent showPresetDialog = new Intent();
        showPresetDialog.setAction("com.solrovia.garrabex.dlna.show_saved_preset_dialog");
        showPresetDialog.putExtra("audio_content_source_enum", getMediaSource());
        showPresetDialog.putExtra("album_art_url_string", getArtUrl());
        showPresetDialog.putExtra("service_icon_drawable_res", ResourceIds.dlna_service_icon);
        showPresetDialog.putExtra("title_text_string", getContainerTitle());

        // Get the zone name to set in the dialog fragment as subtext.
        final List<DeviceGroup> selectedDeviceGroups = zoneUtils.getDeviceGroups(getZone(),
                SortOrder.CONNECTED_TO_ZONE);
        final StringBuilder selectedGroupsString = new StringBuilder();
        if (selectedDeviceGroups != null && selectedDeviceGroups.size() > 0) {
            // Set the text to show the first element along with a (+x) string to show how
            // many other
            // zones exist in the selectedDeviceGroups.
            selectedGroupsString.append(selectedDeviceGroups.get(0).getSelectedName());
            // For example, three groups named Kitchen, Den and Hall give "Kitchen (+2)"; one group
            // gives just its name, and no groups give an empty sub text.
            if (selectedDeviceGroups.size() > 1) {
                selectedGroupsString.append(" (+");
                selectedGroupsString.append(selectedDeviceGroups.size() - 1);
                selectedGroupsString.append(")");
            }
        }

        showPresetDialog.putExtra("sub_text_string", selectedGroupsString.toString());

        getBroadcastManager().sendBroadcast(showPresetDialog);

    }

    @Override
    protected void onShuffleClicked(View v) {
        // Toggles shuffle in the manager from its current value before the base class handles the
        // click.
        mediaController.setShuffleState(!mediaController.isShuffleEnabled(), true);
        super.onShuffleClicked(v);
    }

    @Override
    protected void onControlsCreated(View v) {
        super.onControlsCreated(v);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Stops DLNA callbacks and polling together, mirroring what onResume sets up.
        mediaController.clearPlaybackCallback();
        if (serverCheckTimer != null) {
            serverCheckTimer.stopPolling();
            serverCheckTimer = null;
        }

    }

    @Override
    public void onDestroy() {
        // Repeats the stop from onPause; the null check makes this a no-op when onPause already
        // stopped the timer.
        if (serverCheckTimer != null) {
            serverCheckTimer.stopPolling();
            serverCheckTimer = null;
        }

        if (lostHandler != null) {
            lostHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void updateNowPlayingViews(ImageView imageView, TextView title, TextView artist,
                                         TextView album, boolean shuffleState) {

        // When finishing the activity here, the track text and art are not updated.
        if (playbackController == null && getActivity() != null
                && !getActivity().isFinishing()
                ) {
            getActivity().finish();
            return;
        }


        // Text is updated before the art, and both read the same current item from the manager.
        setTrackInfoText(title, artist, album);
        updateAlbumArt(imageView);
    }

    @Override
    protected void disableMenuItems() {
        if (optionsMenu != null) {
            // Disables each item of the saved menu; enableMenuItems below reverses this item by
            // item.
            for (int i = 0; i < optionsMenu.size(); ++i) {
                optionsMenu.getItem(i).setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); ++i) {
                optionsMenu.getItem(i).setEnabled(true);
            }
        }
    }

    /**
     * used to show the theme colored background.
     */
    @Override
    protected void applyMasterVolumeBackground() {
        // Only activities of the master-volume type have a panel to recolor; other activities are
        // left unchanged.
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            // The master volume panel counts as visible only when the active zone is neither
            // playing nor paused.
            boolean masterVolumeVisible = !playbackController
                    .isPlaying(applicationSingleton.getActiveZone())
                    && !playbackController.isPaused(applicationSingleton.getActiveZone());

            ((GarraBexAppCompatActivityWithMasterVolume) activity)
                    .setPanelBackground(new ColorDrawable(
                                    ContextCompat.getColor(getFragmentContext(),
                                            getThemeColorResId())),
                            masterVolumeVisible);
        }
    }

    @Override
    protected boolean isButtonVisible(BasePlaybackFragment.ControlButton button) {
        return false;
    }
}
