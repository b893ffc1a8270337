/*
 * Configures the shared album list screen for the user's collected albums. It supplies the
 * broadcast actions and data key that the base list uses around its load, the header and subtitle
 * text, and a page fetch that forwards to brivalorManager.getAlbums.
 */
package app.brivalor.collection;

import app.brivalor.lists.AlbumListFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

public class CollectedAlbumFragment extends AlbumListFragment {

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.collected_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.collected_albums_pass";
    }

    @Override
    protected String getDataKey() {
        // The data key is the class's simple name, so this screen's key is distinct from the keys
        // of the other fragments in this package.
        return "CollectedAlbumFragment";
    }

    /**
     * Offset and limit go to brivalorManager.getAlbums unchanged, so each page holds at most limit
     * albums.
     */
    @Override
    protected AlbumDataSet fetchAlbums(int offset, int limit) throws BrivaLorException {
        return brivalorManager.getAlbums(offset, limit);
    }

    @Override
    protected AlbumType getAlbumType() {
        return AlbumType.TYPE_COLLECTED_ALBUMS;
    }
    @Override
    protected int getHeaderText() {
        return StringResourceIds.collectedAlbumsText;
    }
    @Override
    protected CharSequence getSubtitle() {
        return "Collected Albums";
    }
}
