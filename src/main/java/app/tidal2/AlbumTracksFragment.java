/*
 * Supplies the album-specific values that a TracksSearchFragment needs. The album id, name, image
 * URL and artist name, read from the arguments in onCreate, feed the header, the container id, the
 * task parameter and the subtitle, and fetchTracks pages through the album's tracks. Once the view
 * exists, the header's favorite button and progress bar are looked up, and commonMenuHelper fills
 * in their state. onCreate must run before getTaskData or the getters; otherwise they see a zero
 * id and null strings.
 */
package app.tidal2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import app.tidal.menu.TidalFavoritesManager;
import app.ui.ListItemConfig;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

import search2.TracksSearchFragment;

import tidal.browse.TrackParameter;

/**
 * Track list for a single album, with a blurred album header and a favorite toggle. The album
 * fields come from the arguments read in onCreate.
 */
public class AlbumTracksFragment extends TracksSearchFragment {

    private long albumId;
    private String albumName;
    private String albumImageUrl;
    private String artistName;

    private ImageButton favoriteButton;
    private ProgressBar progressBar;

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.albumHeaderLayout;
    }

    @Override
    protected String getContainerId() {
        // Decimal text of the album id, e.g. 12345 gives "12345". The same text keys the favorite
        // lookup and the favorite update.
        return String.valueOf(albumId);
    }

    @Override
    protected String getHeaderImageUrl() {
        // The header, container and secondary header images all use the one album image URL.
        return albumImageUrl;
    }

    @Override
    protected String getContainerImageUrl() {
        return albumImageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return albumImageUrl;
    }

    @Override
    protected String getContainerName() {
        return albumName;
    }

    @Override
    protected String getHeaderTitle() {
        // The header title shows the artist, while the album name goes to getContainerName and
        // getSubtitle.
        return artistName;
    }

    @Override
    protected String getHeaderSubtitle() {
        return "";
    }

    protected int getItemMenuResourceId() {
        return ResourceIdsSetTwo.albumMenu;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        favoriteButton = (ImageButton) view.findViewById(ViewIds.favoriteButton);
        progressBar = (ProgressBar) view.findViewById(ViewIds.favoriteProgress);

        // The favorite lookup runs only when the header layout holds both views; otherwise the
        // fields stay null.
        if (favoriteButton != null && progressBar != null) {
            commonMenuHelper.lookupFavorite(String.valueOf(albumId), favoriteButton, progressBar, TidalFavoritesManager.MediaType.ALBUM);
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected AbsTracksFragment.ItemType getItemType() {
        return AbsTracksFragment.ItemType.TYPE_ALBUM;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.album_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.album_tracks_success";
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi client, int offset, int count, Object parameter) throws TidalException {
        // Tracks come from tidalQueue by album id, offset and count. parameter must be a boxed
        // Long, or the cast throws ClassCastException.
        return tidalQueue.getAlbumTracks((Long) parameter, offset, count);
    }

    @Override
    protected String getDataKey() {
        return "TidalAlbumContentsFragment";
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.ALBUM;
    }

    @Override
    protected int getListMenuResourceId() {
        return ResourceIdsSetTwo.defaultMenu;
    }

    @Override
    protected void onSecondActionClick(View view) {
        // Acts only with an id other than -1 and a non-null name. It also needs favoriteButton
        // from onViewCreated, since the button is read without a null check; its selected state
        // goes to updateFavorite with the album name.
        if (albumId != -1 && albumName != null) {
            boolean favoriteState = favoriteButton.isSelected();
            commonMenuHelper.updateFavorite(String.valueOf(albumId), favoriteButton, progressBar, TidalFavoritesManager.MediaType.ALBUM, albumName, favoriteState);
        }
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Walks the rows in order and plays only the first row whose payload is a Track, skipping
        // null rows and rows with other payloads. Nothing plays when no result set or track list
        // is loaded.
        if (getCurrentResultSet() != null && getCurrentResultSet().getTracks() != null) {
            for (int i = 0; i < getItemCount(); i++) {
                ListItemConfig item = getItemAt(i);
                if (item != null && item.getPayload() instanceof Track) {
                    playTrackAt(0, item);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // Missing keys leave defaults: getLong gives 0 and getString gives null, the same
            // values the fields hold when there are no arguments at all.
            albumId = extras.getLong("com.solrovia.garrabex.tidal.extra.album_id");
            albumName = extras.getString("com.solrovia.garrabex.tidal.extra.album_name");
            albumImageUrl = extras.getString("com.solrovia.garrabex.tidal.extra.album_image_url");
            artistName = extras.getString("com.solrovia.garrabex.tidal.extra.artist_name");
        }
    }

    @Override
    protected Object getTaskData() {
        // Reuses the superclass's TrackParameter, which must be that type, and stores the album id
        // in it; albumId is set only after onCreate has read the arguments.
        TrackParameter parameter = (TrackParameter) super.getTaskData();
        parameter.setParameter(albumId);
        return parameter;
    }

    @Override
    protected CharSequence getSubtitle() {
        return albumName;
    }
}
