/*
 * Shows the track list of one album on top of the shared search/track-list screen. onCreate reads
 * the album and a user-library flag from the fragment arguments, and the header, image and source
 * hooks return values built from that album. Between createContentView and onDestroyView, a local
 * receiver listens for library track removals; each one clears the result set and reloads the
 * list. onRefresh reloads only for user-library albums whose id has a pending entry in the shared
 * key registry. getListenerHandle adds the library flag as a Bundle, and
 * RhapsodySingleton.fetchTracks reads that Bundle for ALBUM loads.
 */
package com.solrovia.garrabex.rhapsody.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.TrackListFragment;
import app.rhapsody.favorites.ContainerParameter;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.favorites.Refreshable;

/**
 * Fragment to display the contents, tracks of an album.
 */
public class AlbumContentsFragment extends SearchMenuFragment implements Refreshable {

    /**
     * Filled from the arguments in onCreate. They stay null when the album extra is missing.
     */
    private String albumId = null;

    private String albumName = null;

    private String artistName = null;

    private AlbumData album = null;

    private boolean isUserLibrary = false;

    private BroadcastReceiver trackRemovedReceiver;

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.albumSubtitle);
    }

    @Override
    protected String getTrackSource() {
        return albumId;
    }

    @Override
    protected TrackListFragment.ListType getCachedAlbums() {
        return TrackListFragment.ListType.TYPE_ALBUM;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_album_track_success";
    }

    @Override
    protected int isHeaderEnabled() {
        return ResourceIdsSetTwo.albumHeader;
    }

    @Override
    protected String getHeaderTitle() {
        return albumName;
    }

    @Override
    protected boolean hasHeaderView() {
        return true;
    }

    @Override
    protected String getHeaderImageUrl() {
        // Large album art for the header. getHeaderSecondaryImageUrl and getContentsAction build
        // the medium size from the same id, so all three use the albumId that onCreate set and
        // pass null when the album extra was missing.
        return com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls.buildImageUrl(albumId, RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_LARGE);
    }

    @Override
    protected String getHeaderSubtitle() {
        return artistName;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls.buildImageUrl(albumId, RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected String getContextMenuResId() {
        return albumName;
    }

    @Override
    protected String getFilterAction() {
        return albumId;
    }

    @Override
    protected String getContentsAction() {
        return com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls.buildImageUrl(albumId, RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.albumMenu;
    }

    @Override
    protected ContentType getSourceType() {
        return ContentType.ALBUM;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyAlbumContentsFragment";
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.albumTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_album_track_fail";
    }

    @Override
    public void onRefresh() {
        // The && stops early, so consume is called only for user-library albums. The key passed is
        // the literal "AlbumContentsFragment" paired with the album id, and the list is reloaded
        // only when consume returns true.
        if (isUserLibrary && RhapsodySingleton.getInstance().getRhapsodyManager().consume("AlbumContentsFragment", albumId)) {
            // The stored results are set to null before reloadListView, so the list is built again
            // rather than shown from the previous set.
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected View createContentView(final Context context, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view first. The receiver is created and registered only after
        // that returns.
        View contentView = super.createContentView(context, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.library_track_removed");

        trackRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.rhapsody.library_track_removed")) {
                    String key = dataKey;
                    // Any removal broadcast clears and reloads this album's list, whichever album
                    // the removed track belonged to.
                    setResultSet(null);
                    reloadListView();
                }
            }
        };

        // Registered on the local broadcast manager. onDestroyView unregisters this same instance, so
        // registration and removal must stay paired.
        getLocalBroadcastManager().registerReceiver(trackRemovedReceiver, intentFilter);

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // The album is read from the serializable extra. When that extra is absent, albumId,
            // albumName and artistName stay null.
            album = (AlbumData) bundle.getSerializable("com.solrovia.garrabex.rhapsody.extra.rhapsody_album");

            if(album != null)
            {
                albumId = album.getId();
                albumName = album.getName();
                artistName = album.getArtistName();
            }

            // Bundle.getBoolean returns false when the key is missing, so the fragment then counts
            // as a non-library album.
            isUserLibrary = bundle.getBoolean("com.solrovia.garrabex.rhapsody.extra.is_user_library");
        }
    }

    @Override
    protected Object getListenerHandle() {
        // The base handle is expected to be a ContainerParameter. The Bundle attached here is what
        // the ALBUM case of RhapsodySingleton.fetchTracks casts getParameter() to, so that case
        // relies on this override having run.
        ContainerParameter containerParameter = (ContainerParameter) super.getListenerHandle();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.rhapsody.extra.user_library_album", isUserLibrary);
        containerParameter.setParameter(bundle);

        return containerParameter;
    }


    @Override
    public void onDestroyView() {
        // Unregisters the same instance that createContentView registered, before the base class
        // tears down the view.
        getLocalBroadcastManager().unregisterReceiver(trackRemovedReceiver);

        super.onDestroyView();
    }

}
