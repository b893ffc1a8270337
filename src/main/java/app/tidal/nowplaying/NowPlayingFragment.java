/*
 * Drives the Tidal now-playing screen on top of BasePlaybackFragment, which calls the overridden
 * hooks here for the media source, theme, control buttons, quality badge and the text and art of
 * the current track. Repeat, shuffle, content type and the current track come from the TidalApi
 * singleton, while zone, song info and artwork come from the base's playbackController and
 * zoneUtils. currentTrack is refreshed by updateNowPlayingViews and getQualityBadgeRes and then
 * read by the menu handlers, onPrepareOptionsMenu, isCurrentTrackPlaying and onFragmentStop.
 * onViewCreated sets tidalManager and trackMenuHelper, which the repeat, shuffle and menu methods
 * dereference, so it has to run before they are used.
 */
package app.tidal.nowplaying;

import android.content.Intent;
import android.content.res.Resources;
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

import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.GarraBexConstants;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.tidal2.TidalManager;
import app.tidal.menu.TidalMenuController;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tidal fragment showing the currently playing media and its controls.
 */
public class NowPlayingFragment extends BasePlaybackFragment {
    /***
     * Package name of the app.
     */
    private final String packageName = "com.solrovia.garrabex";

    /***
     * {@link String} used for logging purposes.
     */
    private final String logTag = "NowPlayingFragment - ";

    /***
     * Local reference to the {@link TidalApi}.
     */
    private TidalApi tidalManager;

    /***
     * Current track shown by this fragment.
     */
    private Track currentTrack;

    /***
     * Local reference to the {@link Menu} instance of this fragment.
     */
    private Menu optionsMenu;

    /***
     * Helper that carries out the menu actions for the current track.
     */
    private TidalMenuController trackMenuHelper;

    /***
     * Constructor for {@link NowPlayingFragment}.
     */
    public NowPlayingFragment() {

    }

    /**
     * Also sent as the audio_content_source_enum extra in showSavedPresetDialog.
     */
    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.TIDAL_MEDIA;
    }

    @Override
    protected int getTitleResId() {
        return StringIds.primary_text;
    }

    @Override
    protected CharSequence getTitleText() {
        return super.getTitleText();
    }

    @Override
    protected int getNowPlayingThemeRes() {
        return ResourceIdsSetSeven.now_playing_theme;
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.tidal_icon;
    }

    /**
     * Both getters delegate to the TidalApi reference stored in onViewCreated, and both are read
     * only by showSavedPresetDialog.
     */
    private String getAlbumArtUrl() {
        return tidalManager.getAlbumArtUrl();
    }

    private String getNowPlayingTitle() {
        return tidalManager.getNowPlayingTitle();
    }

    /**
     * Doesn't open a dialog itself: it packs the source, art URL, service icon, title and a device
     * summary into a local broadcast that another component handles.
     */
    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", ResourceIds.tidal_icon);
        intent.putExtra("title_text_string", getNowPlayingTitle());

        // The sub text names the first device group connected to the zone and counts the rest, so
        // three groups give "Den (+2)" and one gives just "Den". A null or empty list leaves the
        // sub text as an empty string.
        ZoneId currentlySelectedZone = getZone();
        List<DeviceGroup> deviceGroups = zoneUtils.getDeviceGroups(currentlySelectedZone, SortOrder.CONNECTED_TO_ZONE);
        StringBuilder stringBuilder = new StringBuilder();
        if (deviceGroups != null && deviceGroups.size() > 0) {
            stringBuilder.append(deviceGroups.get(0).getSelectedName());

            if (deviceGroups.size() > 1) {
                stringBuilder.append(" (+");
                stringBuilder.append(deviceGroups.size() - 1);
                stringBuilder.append(")");
            }

        }
        intent.putExtra("sub_text_string", stringBuilder.toString());

        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Returns a drawable resource, or -1 for no badge. The lossless starting value never survives:
     * every path through the if and the switch either returns -1 or assigns a new value.
     */
    @Override
    protected int getQualityBadgeRes() {
        int audioQualityRes = ResourceIds.badge_lossless;

        SongInfo info = playbackController.getCurrentSong(getZone());
        if (info != null) {
            // Also refreshes currentTrack, which the menu handlers, onPrepareOptionsMenu and cleanUp read later.
            currentTrack = TidalApi.getInstance().getCurrentTrack();
            // A song reported for the zone but no Tidal track means no badge.
            if (currentTrack == null) {
                return -1;
            }
            TidalSoundQuality quality = currentTrack.getTrackSoundQuality();
            String audioFormat = info.getFileFormat();
            // HI_RES always gets the lossless badge. The other tiers get a badge only when the
            // reported file format exactly matches the AudioCodec name for that tier.
            switch (quality) {
                case HI_RES:
                    audioQualityRes = ResourceIds.badge_lossless;
                    break;
                // For example, a LOSSLESS track whose format string equals FLAC's name gets the
                // lossless badge, while the same track reported as AAC gets -1.
                case LOSSLESS:
                    if (audioFormat.equals(GarraBexConstants.AudioCodec.FLAC.toString())) {
                        audioQualityRes = ResourceIds.badge_lossless;
                    } else {
                        audioQualityRes = -1;
                    }
                    break;
                // AAC and M4A both count as the high tier. Any tier not listed falls to the
                // default and gets no badge.
                case HIGH:
                    if (audioFormat.equals(GarraBexConstants.AudioCodec.AAC.toString())
                            || audioFormat.equals(GarraBexConstants.AudioCodec.M4A.toString())) {
                        audioQualityRes = ResourceIds.badge_high;
                    } else {
                        audioQualityRes = -1;
                    }
                    break;
                default:
                    audioQualityRes = -1;
            }
        } else {
            audioQualityRes = -1;
        }
        return audioQualityRes;
    }

    /**
     * When there is no current track nothing is changed, so the views keep whatever they last
     * showed.
     */
    @Override
    protected void updateNowPlayingViews(ImageView imageView, TextView titleTextView, TextView subTitleTextView, TextView detailTextView, boolean fallbackOnly) {
        currentTrack = TidalApi.getInstance().getCurrentTrack();

        if (currentTrack != null) {
            titleTextView.setText(currentTrack.getTitle());
            // Without a detail view, artist and album share the subtitle: artist "A" with album
            // "B" gives "A - B". An empty artist gives "B", and a missing album or album name
            // gives "A".
            if (detailTextView == null) {
                String textToDisplay = "";
                if (!StringUtils.isEmpty(currentTrack.getArtistsName())) {
                    textToDisplay = currentTrack.getArtistsName();
                }

                if (currentTrack.getAlbum() != null && !StringUtils.isEmpty(currentTrack.getAlbum().getName())) {
                    if (!StringUtils.isEmpty(textToDisplay)) {
                        textToDisplay = textToDisplay + " - ";
                    }
                    textToDisplay = textToDisplay + currentTrack.getAlbum().getName();
                }
                subTitleTextView.setText(textToDisplay);
                // Selecting the TextView lets it scroll as a marquee, if its ellipsize mode is set
                // to marquee.
                subTitleTextView.setSelected(true);
            } else {
                // With a detail view the artist and album go on separate lines, and a missing
                // album leaves the detail text empty.
                subTitleTextView.setText(currentTrack.getArtistsName());
                detailTextView.setText(currentTrack.getAlbum() != null ? currentTrack.getAlbum().getName() : "");
            }
            // If the zone has no artwork, the default art resource is decoded. If that decode also
            // returns null, the previously set art stays.
            Bitmap albumArt = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (albumArt != null) {
                setAlbumArt(albumArt);
            } else {
                Resources resources = getContext().getResources();
                Bitmap defaultAlbumArtBitmap = BitmapFactory.decodeResource(resources, getDefaultArtResId());
                if (defaultAlbumArtBitmap != null) {
                    setAlbumArt(defaultAlbumArtBitmap);
                }
            }
        }
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return tidalManager.getRepeatMode();
    }

    @Override
    protected int getSubtitleResId() {
        return StringIds.secondary_text;
    }

    /**
     * When the zone is neither playing nor paused, every item, including the base's own, is
     * consumed with a toast and nothing else runs. Each branch below sets returnVal only when its
     * preconditions hold, so an item with no current track falls through to the base.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ZoneId topZone = getZone();
        boolean needsElevatedAccess = playbackController.isZonePlaying(topZone) || playbackController.isZonePaused(topZone);
        if (!needsElevatedAccess) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.playback_unavailable, Toast.LENGTH_SHORT).show();
            return true;
        }

        boolean returnVal = false;

        int id = item.getItemId();
        if (id == ViewIds.menu_queue) {
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.tidal.extra.search_disabled", true);
            intent.setAction("com.solrovia.garrabex.tidal.now_playing_queue_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);

            returnVal = true;
        } else if (id == ViewIds.menu_track_radio) {
            if (currentTrack != null) {
                // Track ids are passed to the helper as decimal strings, here and in the branches
                // below.
                trackMenuHelper.startLibraryLookup(String.valueOf(currentTrack.getId()), getLocalBroadcastManager());
                returnVal = true;
            }
        } else if (id == ViewIds.menu_add_to_playlist) {
            if (getLocalBroadcastManager() != null && currentTrack != null) {
                trackMenuHelper.showAddToPlaylistDialog(String.valueOf(currentTrack.getId()), currentTrack.getTitle(), getLocalBroadcastManager());
                returnVal = true;
            }
        } else if (id == ViewIds.menu_favorite) {
            if (currentTrack != null) {
                trackMenuHelper.toggleFavorite(String.valueOf(currentTrack.getId()),
                        currentTrack.getTitle(), item, null, false);
                returnVal = true;
            }
        } else if (id == ViewIds.menu_go_to_album) {
            if (getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getAlbum() != null) {
                Album album = currentTrack.getAlbum();
                // The album's cover id is turned into a large album image URL before the album
                // contents are requested.
                String imageUrl = TidalImages.buildImageUrl(album.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
                trackMenuHelper.showAlbumContents(String.valueOf(album.getId()),
                        imageUrl,
                        album.getName(), currentTrack.getArtistsName(), getLocalBroadcastManager());
                returnVal = true;
            }
        } else if (id == ViewIds.menu_go_to_artist) {
            if (getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getArtists() != null) {
                // Only the first artist of a multi-artist track is opened.
                Artist[] artists = currentTrack.getArtists();
                String imageUrl = TidalImages.buildImageUrl(artists[0].getPicture(), TidalImages.ImageType.TYPE_ARTIST, TidalImages.ImageSize.SIZE_LARGE);
                trackMenuHelper.showArtistContents(String.valueOf(artists[0].getId()),
                        imageUrl, artists[0].getName(), getLocalBroadcastManager());
                returnVal = true;
            }
        } else if (id == ViewIds.menu_track_details) {
            if (getLocalBroadcastManager() != null && currentTrack != null) {
                trackMenuHelper.showTrackInfoDialog(String.valueOf(currentTrack.getId()), currentTrack.getTitle(), getLocalBroadcastManager());
                returnVal = true;
            }
        } else if (id == ViewIds.menu_not_supported) {
            Toast.makeText(getActivity().getApplicationContext(), "Not Currently Supported", Toast.LENGTH_SHORT).show();
            returnVal = true;
        }

        // Items this screen doesn't handle (the shared save-preset item) go to the base.
        return returnVal || super.onOptionsItemSelected(item);
    }

    /**
     * The loop covers every item in the stored menu, which also holds the items the base added in
     * onCreateOptionsMenu.
     */
    @Override
    protected void disableMenuItems() {
        // Does nothing until onCreateOptionsMenu has stored the inflated menu.
        if (optionsMenu != null) {
            int numOfOptions = optionsMenu.size();
            for (int index = 0; index < numOfOptions; index++) {
                MenuItem item = optionsMenu.getItem(index);
                item.setEnabled(false);
            }
        }
    }

    @Override
    protected void enableMenuItems() {
        // Does nothing until onCreateOptionsMenu has stored the inflated menu.
        if (optionsMenu != null) {
            int numOfOptions = optionsMenu.size();
            for (int index = 0; index < numOfOptions; index++) {
                MenuItem item = optionsMenu.getItem(index);
                item.setEnabled(true);
            }
        }
    }

    /**
     * The Tidal repeat mode is toggled before the base handler runs, and shuffle below follows the
     * same order.
     */
    @Override
    protected void onRepeatClicked(View view) {
        tidalManager.toggleRepeatMode();
        super.onRepeatClicked(view);
    }

    /**
     * No state is saved or restored; currentTrack is read again from TidalApi on the next view
     * update.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onShuffleClicked(View view) {
        // Shuffle is flipped by reading the current flag from TidalApi and writing back its
        // negation.
        tidalManager.setShuffleEnabled(!tidalManager.isShuffleEnabled());
        super.onShuffleClicked(view);
    }

    /**
     * Exactly five buttons are returned, in this order.
     */
    @Override
    protected ArrayList getControlButtons() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(ControlButton.SHUFFLE);
        arrayList.add(ControlButton.PREVIOUS_TRACK);
        arrayList.add(ControlButton.PLAY_PAUSE);
        arrayList.add(ControlButton.NEXT_TRACK);
        arrayList.add(ControlButton.REPEAT);

        return arrayList;
    }

    /**
     * The base inflates its items first and this screen's menu is added to the same Menu. Keeping
     * that Menu is what lets disableMenuItems and enableMenuItems work.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append(logTag).append(" onCreateOptionsMenu [").append(this).append("]");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.now_playing_menu, menu);
        optionsMenu = menu;
    }

    /**
     * The favorite item stays disabled until the helper's lookup for this track id updates it.
     * With no track or no favorite item, the menu is left unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem target = menu.findItem(ViewIds.menu_favorite);

        if (target != null && currentTrack != null) {
            target.setEnabled(false);
            String trackId = String.valueOf(currentTrack.getId());
            trackMenuHelper.startFavoriteLookup(trackId, target);
        }
    }

    /**
     * setHasOptionsMenu is what causes onCreateOptionsMenu to be called. The helper comes from
     * TidalManager's search cache, built with the application context.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        tidalManager = TidalApi.getInstance();
        trackMenuHelper = TidalManager.getInstance().getSearchCache(getActivity().getApplicationContext());
    }

    @Override
    protected boolean hasQueue() {
        return true;
    }

    @Override
    protected boolean isButtonDisabled(ControlButton button) {
        return false;
    }

    /**
     * Returns false until currentTrack has been loaded, and also when TidalApi has moved on to a
     * track that Track.equals does not consider the same.
     */
    @Override
    protected boolean isCurrentTrackPlaying() {
        return currentTrack != null && currentTrack.equals(tidalManager.getCurrentTrack());
    }

    @Override
    protected boolean hasContent() {
        // A null content type counts as having content; only NO_CONTENT returns false.
        return ((TidalApi.getInstance().getContentType() == null) || (TidalApi.getInstance().getContentType() != PlayerContentType.NO_CONTENT));
    }

    @Override
    protected boolean isLiveStream() {
        return false;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return tidalManager.isShuffleEnabled();
    }

    /**
     * Cancels the helper tasks keyed by the current track's id, the same id the menu handlers and
     * the favorite lookup use.
     */
    @Override
    protected void onFragmentStop() {
        super.onFragmentStop();
        if (trackMenuHelper != null && currentTrack != null) {
            long id = currentTrack.getId();
            trackMenuHelper.cancelPendingTasks(String.valueOf(id));
        }
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    /**
     * Used for the preset sub text, the quality badge song lookup and the playing-or-paused check
     * on menu items.
     */
    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }
}
