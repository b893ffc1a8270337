/*
 * Shows the tracks of one album in a list fragment whose header shows the album's image, artist
 * and name. onCreate reads a serialized Album from the arguments into four fields. The header
 * getters and getLoadParameter then hand those fields to the base list class. The header has a
 * play/pause button and a shuffle button. Their icons depend on whether a track from this list is
 * playing in the active zone, and clicks pause, resume or start playback of the whole list. Once
 * data is bound, the header is rebuilt so its buttons match the loaded tracks.
 */
package app.brivalor.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.brivalor.lists.BrivaLorTrackListFragment;
import app.brivalor.lists.TrackLoadParameter;
import app.brivalor.lists.TracksProviderType;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.Album;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import brivalor.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment listing the tracks of an album.
 */

public class AlbumTracksFragment extends BrivaLorTrackListFragment {

    /**
     * These four fields stay null when the arguments carry no Album, and the header and load
     * parameter then receive nulls.
     */
    private String albumName;
    private String albumId;
    private String artistName;
    private String imageUrl;

    @Override
    protected List getHeaderActionArtResIdList2() {
        // The list order matters: index 0 is the play/pause button and index 1 is shuffle.
        List<Integer> artIds = new ArrayList<>();

        // Determine whether a track from the list is currently playing so that the resource for
        // the play/pause button is properly set.
        int resId;
        // The pause icon is shown only when a track from this list is the current one and the
        // active zone is playing. For example, a list track that is paused shows the play icon.
        if (isPlayingTrackInList() && playerController.isPlaying(appController.getActiveZone())) {
            resId = AppResIds.pauseIcon;
        } else {
            resId = AppResIds.playIcon;
        }

        artIds.add(resId);
        artIds.add(AppResIds.shuffleIcon);
        return artIds;
    }

    @Override
    protected String getHeaderImageUrl() {
        return imageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return imageUrl;
    }

    @Override
    protected String getHeaderTitle() {
        return artistName;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldShowHeaderActions() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.album_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.album_tracks_success";
    }

    @Override
    protected void onDataBound(Object result) {
        super.onDataBound(result);
        // The header is rebuilt after the base class binds the data, so the play/pause state
        // reflects the newly loaded track list.
        reinitializeHeader();
    }

    @Override
    protected String getDataKey() {
        return "AlbumTracksFragment";
    }

    @Override
    protected void onHeaderActionClick(View v, int id) {

        if(v != null) {
            // Both ids are accepted because the same button carries either icon, depending on the
            // state chosen in getHeaderActionArtResIdList2.
            if (id  == AppResIds.playIcon || id == AppResIds.pauseIcon) { //play/pause
                ImageView button = (ImageView) v;
                // When a list track is current, the click toggles it. If the zone is neither
                // playing nor paused, nothing happens. The icon is swapped before the player call
                // so it shows the state being entered.
                if (isPlayingTrackInList()) {
                    if (playerController.isPlaying(appController.getActiveZone())) {
                        button.setImageResource(AppResIds.playIcon);
                        // Pause track
                        playerController.pause(appController.getActiveZone());
                    } else if (playerController.isPaused(appController.getActiveZone())) {
                        button.setImageResource(AppResIds.pauseIcon);
                        playerController.resume(appController.getActiveZone());
                    }
                } else {
                    // Nothing from this list is current, so the whole list is copied into a new
                    // ArrayList and played from index 0 without shuffle.
                    playTracks(new ArrayList(Arrays.asList(getTrackDataSet().getTracks())), 0, false);
                }
            } else if (id == AppResIds.shuffleIcon) { //shuffle
                // Shuffle always restarts the whole list from index 0 with the shuffle flag set,
                // even if a list track is already playing.
                playTracks(new ArrayList(Arrays.asList(getTrackDataSet().getTracks())), 0, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The album must carry an artist, since getArtist() is dereferenced without a check.
            Album album = (Album)args.getSerializable("com.solrovia.garrabex.brivalor.extra.album");
            if (album != null) {
                this.albumName = album.getName();
                this.albumId = album.getId();
                this.artistName = album.getArtist().getName();
                // The medium-size image URL serves as both header images and as the load
                // parameter's title.
                this.imageUrl = ImageUtility.getImageUrl(album.getImages(), ImageSize.MEDIUM);
            }
        }
    }

    @Override
    public int getHeaderText() {
        return StringResourceIds.id;
    }

    @Override
    protected Object getLoadParameter() {
        // Builds on the base class's parameter and fills it with the album id as the parameter,
        // the name as the keyword and the image URL as the title.
        TrackLoadParameter parameter = (TrackLoadParameter)super.getLoadParameter();
        parameter.setParameter(albumId);
        parameter.setKeyword(albumName);
        parameter.setTitle(imageUrl);
        return parameter;
    }

    @Override
    protected TracksProviderType getTracksProvider() {
        return TracksProviderType.ALBUM;
    }

    @Override
    protected BrivaLorTrackListFragment.ListType getListType() {
        return BrivaLorTrackListFragment.ListType.TYPE_ALBUM;
    }

    @Override
    protected Object getSavedResultSet() {
        return super.getSavedResultSet();
    }

    @Override
    protected CharSequence getSubtitle() {
        return albumName;
    }
}
