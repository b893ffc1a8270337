/*
 * Lists the tracks of one playlist passed in the fragment arguments. The header shows its art, an
 * optional updated-at line, and play/pause and shuffle buttons. onCreate reads the playlist and
 * its PlaylistType. That type then decides the list type, the header title and, through
 * getLoadParameter, how the base BrivaLorTrackListFragment loads tracks. When data arrives,
 * onDataBound fills in header art from the loaded album images if the playlist had none, then
 * rebuilds the header.
 */
package app.brivalor.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.brivalor.lists.BrivaLorTrackListFragment;
import app.brivalor.lists.TrackLoadParameter;
import app.brivalor.lists.TracksProviderType;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.Playlist;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;

import brivalor.ImageSize;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistTracksFragment extends BrivaLorTrackListFragment {

    @Override
    public int getHeaderText() {
        return StringResourceIds.id;
    }

    @Override
    protected List getHeaderActionArtResIdList2() {
        ArrayList<Integer> artIds = new ArrayList<>();
        // The first button shows pause only when a track from this list is playing in the active
        // zone; otherwise it shows play.
        int playArt = isPlayingTrackInList() ? (playerController.isPlaying(appController.getActiveZone()) ? ResourceIds.pauseIcon : ResourceIds.playIcon) : ResourceIds.playIcon;
        artIds.add(playArt);
        artIds.add(ResourceIds.shuffleIcon);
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
        // Only collected and searched playlists get a title. It formats the first ten characters
        // of the playlist's updated-at text into a string resource, so that text must be at least
        // ten characters. Other types return null.
        if (playlistType == BrivaLorConstants.PlaylistType.COLLECTED_PLAYLISTS
                || playlistType == BrivaLorConstants.PlaylistType.SEARCHED_PLAYLISTS) {
            String timeStamp = playlist.getUpdatedAt().substring(0, 10);
            return String.format(getString(StringResourceIds.updatedAtFormat), timeStamp);
        }
        return null;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected TracksProviderType getTracksProvider() {
        return TracksProviderType.PLAYLIST;
    }

    @Override
    protected boolean shouldShowHeaderActions() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.playlist_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.playlist_tracks_success";
    }

    @Override
    protected void onDataBound(Object data) {
        super.onDataBound(data);
        // Loaded album art is used only when onCreate found no playlist image, so a playlist's own
        // image is never replaced.
        if (StringUtils.isEmpty(imageUrl) && data instanceof TrackDataSet) {
            imageUrl = ImageUtility.getImageUrl(((TrackDataSet) data).getAlbumArtImages(), ImageSize.MEDIUM);
        }
        // The header is rebuilt after every bind so that its art and buttons match the new data.
        reinitializeHeader();
    }

    @Override
    protected String getDataKey() {
        return "PlaylistTracksFragment";
    }

    @Override
    protected void onHeaderActionClick(View anchor, int artResId) {
        // With no button view there is nothing to update, so the click is ignored.
        if (anchor == null) {
            return;
        }
        if (artResId == ResourceIds.playIcon || artResId == ResourceIds.pauseIcon) {
            ImageView imageView = (ImageView) anchor;
            // Within this list, play/pause toggles the active zone and swaps the icon at once; a
            // zone that is neither playing nor paused is left alone. Otherwise the whole loaded
            // list plays in order from index 0.
            if (isPlayingTrackInList()) {
                if (playerController.isPlaying(appController.getActiveZone())) {
                    imageView.setImageResource(ResourceIds.playIcon);
                    playerController.pause(appController.getActiveZone());
                } else if (playerController.isPaused(appController.getActiveZone())) {
                    imageView.setImageResource(ResourceIds.pauseIcon);
                    playerController.resume(appController.getActiveZone());
                }
            } else {
                playTracks(new ArrayList<>(Arrays.asList(getTrackDataSet().getTracks())), 0, false);
            }
        } else if (artResId == ResourceIds.shuffleIcon) {
            // Shuffle always starts the whole loaded list from index 0 with shuffle on, even when
            // a track from this list is already playing.
            playTracks(new ArrayList<>(Arrays.asList(getTrackDataSet().getTracks())), 0, true);
        }
    }

    @Override
    protected Object getLoadParameter() {
        // The base parameter is cast to TrackLoadParameter, so the base class must build one. The
        // playlist id, title, image URL and type are then added to it.
        TrackLoadParameter loadParameter = (TrackLoadParameter) super.getLoadParameter();
        loadParameter.setParameter(playlistId);
        loadParameter.setKeyword(playlistTitle);
        loadParameter.setTitle(imageUrl);
        loadParameter.setPlaylistTracksType(playlistType);
        return loadParameter;
    }

    @Override
    protected ListType getListType() {
        // MY_PLAYLIST, and collected or searched playlists, get their own list types; every other
        // type falls back to TYPE_PLAYLIST.
        if (playlistType == BrivaLorConstants.PlaylistType.MY_PLAYLIST) {
            return ListType.TYPE_MY_PLAYLIST;
        } else if (playlistType == BrivaLorConstants.PlaylistType.COLLECTED_PLAYLISTS
                || playlistType == BrivaLorConstants.PlaylistType.SEARCHED_PLAYLISTS) {
            return ListType.TYPE_PLAYLIST_ARTISTS;
        }
        return ListType.TYPE_PLAYLIST;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            playlist = (Playlist) bundle.getSerializable("com.solrovia.garrabex.brivalor.extra.playlist");
            // The type arrives as an ordinal. A missing key reads as 0 and picks the first
            // PlaylistType constant, and an index past the end throws.
            playlistType = BrivaLorConstants.PlaylistType.values()[bundle.getInt("com.solrovia.garrabex.brivalor.extras.playlist_tracks_type")];
            // Without a playlist, the title, id and image stay null.
            if (playlist != null) {
                playlistTitle = playlist.getTitle();
                playlistId = playlist.getId();
                imageUrl = ImageUtility.getImageUrl(playlist.getImages(), ImageSize.MEDIUM);
            }
        }
    }


    private Playlist playlist;

    /**
     * Set from the arguments in onCreate; it decides the list type, the header title and part of
     * the load parameter.
     */
    private BrivaLorConstants.PlaylistType playlistType;

    private String playlistTitle;
    /**
     * Starts as the playlist's medium image; onDataBound may fill it from loaded album art when it
     * is empty.
     */
    private String imageUrl;
    private String playlistId;

    @Override
    protected CharSequence getSubtitle() {
        // The playlist title serves as the subtitle, and it is null when no playlist was passed.
        return playlistTitle;
    }
}
