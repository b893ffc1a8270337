/*
 * Shows what the streaming service is playing now, as the shared base for the track and radio
 * screens. The resource ids, menu and broadcasts it supplies are used by BasePlaybackFragment.
 * onFragmentCreated must run first, because it sets deezerManager, which most other methods read.
 * updateNowPlayingViews reads the facade's current track into currentTrack, which
 * isNotSearchContent and isCurrentTrackPlaying then check. Menu, preset and skip actions are not
 * handled here; each is sent as a local broadcast for another component to pick up.
 */
package app.deezer.nowplaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.List;

import util.StringUtils;

/**
 * Displays now playing info for DEEZER Content
 *
 */
public abstract class BaseDeezerNowPlayingFragment extends BasePlaybackFragment {

    private final String appPackageName = "com.solrovia.garrabex";
    private final String logTag = "AbsDeezerNowPlayingFragment - ";

    //Track model that represents this fragment's track.
    private Track currentTrack;

    //Object responsible for communicating with the DEEZER api.
    DeezerServiceFacade deezerManager;

    //String used for title of the now playing screen.
    private String titleText;

    @Override
    protected int getDefaultArtResId() {
        return StringIds.deezerFallbackArt;
    }

    @Override
    protected int getLoadingViewId() {
        return ResourceIdsSetSeven.deezer;
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.deezerSourceIcon;
    }

    @Override
    protected int getTitleResId() {
        return StringIds.deezerTitle;
    }

    /**
     * currentTrack is tested first, so this returns true before updateNowPlayingViews has stored a
     * track, and the facade is not asked in that case.
     */
    @Override
    protected boolean isNotSearchContent() {
        // False only while the current track comes from a search.
        return currentTrack == null ||
                PlayerContentType.fromValue(deezerManager.getUserName()) != PlayerContentType.SEARCH;
    }

    @Override
    protected void onFragmentCreated(Bundle bundle) {

        // Without this flag Android does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        deezerManager = DeezerServiceFacade.getInstance();

        // The title is resolved once here and shown by the base header through getTitleText.
        this.titleText = getString(StringResourceIds.nowPlayingTitle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append(logTag).append(" onCreateOptionsMenu [").append(this).append("]");
        super.onCreateOptionsMenu(menu, inflater);
        // A negative id means no menu items are added beyond the base class's own; the radio
        // subclass returns -1 for this reason.
        int menuResId = getMenuResId();
        if(menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    /**
     * @return The resource id of the menu resource file used by this fragment.
     */
    protected int getMenuResId() {
        return ResourceIdsSetTwo.deezerNowPlayingMenu;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While nothing is active or pending on the current zone, every item is swallowed with a
        // toast and reported as handled. When getActivity() returns null the toast is skipped and the
        // switch runs instead.
        if (!playbackController.isZoneActive(getZone())
                && !playbackController.hasPending(getZone())
                && getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noActivePlayback, Toast.LENGTH_SHORT)
                    .show();
            return true;
        } else {

            // Only showQueue is handled here, by a queue broadcast rather than by opening a screen
            // directly; every other item falls through to the base class.
            switch (item.getItemId()) {
                case ViewIds.showQueue:
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.deezer.now_playing_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.deezer.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", ResourceIds.deezerServiceIcon);
        intent.putExtra("title_text_string", deezerManager.getLanguage());

        // The groups come back sorted by connection to the current zone, so the first one names
        // the sub text.
        List<DeviceGroup> zones = zoneUtils.getDeviceGroups(getZone(), SortOrder.CONNECTED_TO_ZONE);

        StringBuilder subText = new StringBuilder();
        // A null or empty list leaves the sub text empty. With three groups the text is the first
        // group's name followed by " (+2)"; with one group it is just that name.
        if (zones != null && zones.size() > 0) {
            subText.append(zones.get(0).getSelectedName());
            if (zones.size() > 1) {
                subText.append(" (+");
                subText.append(zones.size() - 1);
                subText.append(")");
            }
        }
        intent.putExtra("sub_text_string", subText.toString());

        getLocalBroadcastManager().sendBroadcast(intent);
    }

    protected String getAlbumArtUrl() {
        return deezerManager.getUserCountry();
    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected CharSequence getTitleText() {
        return titleText;
    }

    @Override
    protected boolean isCurrentTrackPlaying() {
        // Compares the track stored by the last updateNowPlayingViews call against the facade's
        // live track, so this is false until the views have been updated once.
        return currentTrack != null && currentTrack.equals(deezerManager.getCurrentTrack());
    }

    @Override
    protected void onNextTrackClicked(View view) {
        // Only when the service allows a skip now does the base skip handling run. Otherwise
        // skip_limit_reached is broadcast and the base handler is not called.
        if (playbackController.isReadyToSkipTracks(zoneUtils.getCurrentZone())) {
            super.onNextTrackClicked(view);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.deezer.skip_limit_reached");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtImageView, TextView titleTextView,
                                         TextView artistTextView, TextView albumTextView, boolean mCurrentTrackChanged) {
        // first get the current track
        currentTrack = DeezerServiceFacade.getInstance().getCurrentTrack();

        if(currentTrack != null) {

            titleTextView.setText(currentTrack.getTitle());

            // Layouts without an album view merge both values into the artist line. For example,
            // artist A and album B give "A - B", an album alone gives "B" with no separator, and
            // neither gives an empty line.
            if (albumTextView == null) {
                String subtitle = "";

                if (StringUtils.isNotEmpty(currentTrack.getArtist().getArtistName()))
                    subtitle += currentTrack.getArtist().getArtistName();

                if (StringUtils.isNotEmpty(currentTrack.getAlbum().getAlbumTitle())) {
                    if (StringUtils.isNotEmpty(subtitle))
                        subtitle += " - ";

                    subtitle += currentTrack.getAlbum().getAlbumTitle();
                }

                artistTextView.setText(subtitle);

                // In Android a TextView must be selected before marquee scrolling will run on a
                // long line.
                artistTextView.setSelected(true);
            } else {
                artistTextView.setText(currentTrack.getArtistName());
                albumTextView.setText(currentTrack.getAlbumName());
            }

            // Artwork from the current zone comes first. If there is none, the default art
            // resource is decoded, and if that decode returns null the art already shown is kept.
            Bitmap coverImage = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (coverImage != null) {
                setAlbumArt(coverImage);
            } else {
                Bitmap bm =
                        BitmapFactory.decodeResource(getContext().getResources(),
                                getDefaultArtResId());
                if (bm != null) {
                    setAlbumArt(bm);
                }
            }
        }
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onViewReady(Bundle bundle) {

    }
}
