/*
 * Configures the playlist list base class for the new-hits screen. It supplies the broadcast
 * action names, a data key, an empty-list text, a subtitle and the new-hits playlist tracks type.
 * loadPlaylists fills the list through the BrivaLor manager.
 */
package brivalor.ui;

import app.brivalor.lists.BrivalorPlaylistFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;

/**
 * Fragment that presents the new hits playlist(s)
 */
public class NewHitsFragment extends BrivalorPlaylistFragment {

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.new_hits_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.new_hits_pass";
    }

    /**
     * Key under which the base class identifies this list's data.
     */
    @Override
    protected String getDataKey() { return "NewHitsFragment"; }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.id;
    }

    @Override
    protected BrivaLorConstants.PlaylistType getPlaylistTracksType() { return BrivaLorConstants.PlaylistType.NEW_HITS_PLAYLIST; }

    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.brivalor_new_hits); }

    @Override
    protected PlaylistDataSet loadPlaylists(int limit, int offset) throws BrivaLorException {
        return brivalorManager.getFavoritePlaylists();
    }
}
