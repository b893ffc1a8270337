/*
 * Deezer artist list screen built on the shared artists fragment. It supplies the broadcast action
 * strings, a localized subtitle and the action bar flags, and its fetch step asks the inherited
 * deezerManager for the ArtistDataSet of the requested channel type.
 */
package app.deezer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;

import app.deezer.browse.AbstractDeezerArtistsFragment;
import app.deezer.menu.AlbumListener;

public class DeezerArtistListFragment extends AbstractDeezerArtistsFragment implements AlbumListener {
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.ui.myalbums.artist_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.ui.myalbums.artist_success";
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        // The subtitle is read from a string resource, so the fragment must be attached to a
        // context when the base class asks for it.
        return getString(StringResourceIds.artistsTitle);
    }

    @Override
    protected ArtistDataSet fetchArtists(int deezerChannelType) throws DeezerException {
        return deezerManager.loadArtistDataSet(deezerChannelType);
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        return super.createContentView(context, parent, savedInstanceState);
    }

    @Override
    public void onAlbumsChanged() {
    }

}
