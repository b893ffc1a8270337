/*
 * Sets up the shared track list screen for collected songs. It names its broadcast actions and
 * data key, picks the SONG tracks provider, and rewrites the base load parameter before it is
 * used.
 */
package app.brivalor.collection;

import com.solrovia.garrabex.StringResourceIds;

import app.brivalor.lists.BrivaLorTrackListFragment;
import app.brivalor.lists.TrackLoadParameter;
import app.brivalor.lists.TracksProviderType;

public class CollectedSongsFragment extends BrivaLorTrackListFragment {

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.collected_songs_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.collected_songs_pass";
    }

    @Override
    protected String getDataKey() {
        return "CollectedSongsFragment";
    }

    @Override
    protected Object getLoadParameter() {
        // The base parameter object is reused and cast to TrackLoadParameter. Parameter and title
        // are cleared to empty strings and the keyword is fixed, so every load of this screen
        // carries the same values.
        TrackLoadParameter trackLoadParameter = (TrackLoadParameter) super.getLoadParameter();
        trackLoadParameter.setParameter("");
        trackLoadParameter.setKeyword("Collected Songs"); // no translation
        trackLoadParameter.setTitle("");
        return trackLoadParameter;
    }

    @Override
    public int getHeaderText() {
        return StringResourceIds.collectedItemsText;
    }

    @Override
    protected TracksProviderType getTracksProvider() {
        return TracksProviderType.SONG;
    }
    @Override
    protected CharSequence getSubtitle() {
        return "Collected Songs";
    }
}
