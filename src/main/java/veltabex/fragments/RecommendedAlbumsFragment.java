/*
 * Lists featured albums of one recommendation type taken from the arguments, with the
 * recommendation title as the subtitle. Each page is fetched from veltabexService by that type,
 * offset and limit.
 */
package veltabex.fragments;

import android.os.Bundle;

import app.veltabex.ui.VeltabexAlbumListFragment;

import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

public class RecommendedAlbumsFragment extends VeltabexAlbumListFragment {
    /**
     * Recommendation type used to get the correct list of recommended Albums.
     */
    private VeltabexTypes.FeaturedAlbumType recommendationType;
    /**
     * Recommendation title to set form the subtitle.
     */
    private String recommendationTitle;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.recommended.albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.recommended.albums_success";
    }

    @Override
    protected String getDataKey() {
        return "RecommendedAlbumsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // With arguments, both values come from them, and either is null if its extra is absent.
        // Without arguments, the type falls back to new releases and the title stays null.
        if (arguments != null) {
            recommendationType = (VeltabexTypes.FeaturedAlbumType)arguments.getSerializable("com.solrovia.garrabex.veltabex.extra.recommendation_type");
            recommendationTitle = arguments.getString("com.solrovia.garrabex.veltabex.extra.recommendation_title");
        } else {
            recommendationType = VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES;
        }
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset, int limit) throws VeltabexException {
        // Uses the type set in onCreate, so it depends on onCreate having run first.
        return veltabexService.getFeaturedAlbumsByType(recommendationType, offset, limit);
    }

	@Override
	protected CharSequence getSubtitle() {
		// Null when no title extra was given.
		return recommendationTitle;
	}
}
