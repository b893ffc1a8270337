/*
 * Configures the playlist list base class to show charts. It supplies the charts playlist type, a
 * data key, the two broadcast action names, an empty-list text and a charts subtitle.
 * loadPlaylists provides the data through the BrivaLor manager.
 */
package brivalor.ui;

import app.brivalor.lists.BrivalorPlaylistFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;

/**
 * Fragment that presents all of the BrivaLor Charts to the user so that they can choose which one to view.
 *
 */
public class ChartsFragment extends BrivalorPlaylistFragment {

    @Override
    protected boolean shouldUseActionBar() { return true; }

    @Override
    protected PlaylistType getPlaylistType() { return PlaylistType.TYPE_CHARTS; }

    /**
     * Key under which the base class identifies this list's data.
     */
    @Override
    protected String getDataKey() { return "ChartsFragment"; }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.charts_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.charts_pass";
    }

    @Override
    protected int getEmptyTextResId() {
        // String resource shown when the list has no entries.
        return StringResourceIds.id;
    }

    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.brivalor_charts); }

    @Override
    protected PlaylistDataSet loadPlaylists(int limit, int offset) throws BrivaLorException {
        return brivalorManager.getPlaylists();
    }
}
