/*
 * Configures the shared playlist list screen for collected playlists. It names the broadcast
 * actions and data key used by the base loader, the empty-list text, the list and track types, and
 * a page loader. Pages come from brivalorManager.getFeaturedPlaylists, the same call
 * MyPlaylistsFragment makes; the two screens differ only in their type values, actions, key, empty
 * text and subtitle.
 */
package app.brivalor.collection;

import app.brivalor.lists.BrivalorPlaylistFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;

public class CollectedPlaylistFragment extends BrivalorPlaylistFragment {

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.collected_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.collected_playlists_pass";
    }

    @Override
    protected String getDataKey() {
        return "CollectedPlaylistFragment";
    }

    @Override
    protected PlaylistType getPlaylistType() {
        // getPlaylistType picks the list kind for the base screen, while getPlaylistTracksType
        // below gives the BrivaLorConstants value, here COLLECTED_PLAYLISTS.
        return PlaylistType.TYPE_COLLECTED_PLAYLIST;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.collectedItemsText;
    }

    /**
     * Offset and limit go to brivalorManager unchanged, so paging follows whatever the caller asks
     * for.
     */
    @Override
    protected PlaylistDataSet loadPlaylists(int offset, int limit) throws BrivaLorException {
        return brivalorManager.getFeaturedPlaylists(offset, limit);
    }

    @Override
    protected BrivaLorConstants.PlaylistType getPlaylistTracksType() {
        return BrivaLorConstants.PlaylistType.COLLECTED_PLAYLISTS;
    }

    @Override
    protected CharSequence getSubtitle() {
        return "Collected Playlists";
    }
}
