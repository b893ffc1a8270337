/*
 * Top-tracks tab that only configures the shared TrackListFragment with content type TOP, the
 * theme, the success and failure broadcast actions, the saved-state key and the filter name. Its
 * context-menu value is the top-tracks tab label, returned as a string and not as a resource id.
 */
package rhapsody.browse;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import app.rhapsody.TrackListFragment;

import app.rhapsody.favorites.ContentType;

public class RhapsodyTopTracksFragment extends TrackListFragment {
    @Override
    protected ContentType getSourceType() {
        return ContentType.TOP;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.top_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.top_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyTopTracksFragment";
    }

    @Override
    protected String getFilterAction() {
        return "popularTracks";
    }

    @Override
    protected String getContextMenuResId() {
        return getString(StringResourceIds.topTracksTab);
    }
}
