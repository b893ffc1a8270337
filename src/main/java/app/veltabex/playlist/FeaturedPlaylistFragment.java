/*
 * Shows the editor-picks featured playlists, loaded one page at a time through the shared playlist
 * list base class. This class supplies the success and failure broadcast actions, the key for
 * saved state, the context menu, the subtitle and the paging request.
 */
package app.veltabex.playlist;

import app.veltabex.ui.VeltabexPlaylistListFragment;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

public class FeaturedPlaylistFragment extends VeltabexPlaylistListFragment{

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.veltabex.featured_playlist_load_failed";
    }

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.veltabex.featured_playlist_load_success";
    }

    @Override
    protected String getDataKey()
    {
        return "FeaturedPlaylistFragment";
    }

    @Override
    protected int getContextMenuId()
    {
        return ResourceIdsSetTwo.playlist_context_menu;
    }

    @Override
    protected PlaylistDataSet loadPage(int offset, int limit) throws VeltabexException
    {
        VeltabexManager veltabexManager = VeltabexManager.getInstance();
        return veltabexManager.getFeaturedPlaylists(VeltabexTypes.FeaturedPlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS, "", offset, limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.featured_playlists_subtitle);
    }
}
