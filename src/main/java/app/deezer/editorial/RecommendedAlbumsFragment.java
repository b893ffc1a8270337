/*
 * Shows the albums of one editorial, identified by the id and name that the explore pager puts in
 * its arguments. onCreate copies those arguments into fields, and the inherited album-list logic
 * then calls fetchAlbums and the action getters. Each of these uses mEditorialId, so the arguments
 * must be set before the fragment is created.
 */
package app.deezer.editorial;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;

import app.deezer.browse.AbstractDeezerAlbumsFragment;

public class RecommendedAlbumsFragment extends AbstractDeezerAlbumsFragment {

    /*********************************************************************************************
     * Private Members
     ********************************************************************************************/
    private String  mEditorialName;
    /**
     * Stays 0 when no arguments were supplied.
     */
    private long    mEditorialId;


    @Override
    protected AlbumDataSet fetchAlbums(int sizeLimit) {
        // Loads up to sizeLimit albums for this editorial's id through the service facade.
        return DeezerServiceFacade.getInstance().loadAlbumDataSetById(mEditorialId, sizeLimit);
    }

    @Override
    protected int getTrailingIconRes() {
        return ResourceIdsSetTwo.trailingIcon;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.emptyText;
    }

    @Override
    protected String getStartAction() {
        // Embedding the editorial id makes the action differ for each editorial page; for example
        // id 42 gives com.solrovia.garrabex.deezer.recommended_albums_42_load_fail.
        return "com.solrovia.garrabex.deezer.recommended_albums_" + mEditorialId + "_load_fail";
    }

    @Override
    protected String getResultAction() {
        // Built the same way as the start action, so an id of 42 ends in
        // recommended_albums_42_load_success.
        return "com.solrovia.garrabex.deezer.recommended_albums_" + mEditorialId + "_load_success";
    }

    @Override
    protected String getDataKey() {
        // Unlike the two actions, this key is the same for every editorial page.
        return "RecommendedAlbumFragment";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields keep their defaults, null and 0.
        if (getArguments() != null) {
            mEditorialName = getArguments().getString("com.solrovia.garrabex.editorial_name");
            mEditorialId = getArguments().getLong("com.solrovia.garrabex.editorial_id");
        }
    }

}
