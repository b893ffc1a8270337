/*
 * Sets up the shared track-list screen for the MP3 library. Each override hands TrackListFragment
 * one fixed value: a menu resource, the LIBRARY player source, the MP3 provider, two broadcast
 * action strings, a data key, a container id, titles and subtitles. Auto-play, home-up and
 * action-bar are all switched on.
 */
package app.deezer2;

import app.deezer.browse.TrackListFragment;
import app.deezer.menu.LibraryItemType;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;

public class DeezerPersonalTracksFragment extends TrackListFragment {

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.deezer_my_mp3_menu;
    }

    @Override
    protected PlayerContentType getSource() {
        return PlayerContentType.LIBRARY;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.MP3;
    }

    @Override
    protected boolean isAutoPlay() {
        return true;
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
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.ui.mymp3.tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.ui.mymp3.tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "MyMp3Fragment";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected String getContainerId() {
        return "PersonalTracks_Deezer";
    }

    @Override
    protected CharSequence getSubtitle() {
        // getString needs the fragment to be attached to a context, so this is only valid while
        // attached.
        return getString(StringResourceIds.deezer_personal_tracks);
    }

    @Override
    protected String getContainerSubtitle() {
        // The container subtitle stays empty, while getSubtitle above supplies the localized text.
        return "";
    }

    @Override
    protected String getContainerTitle() {
        // The container title is a fixed literal and is not looked up from string resources,
        // unlike getSubtitle.
        return "Personal Tracks";
    }
}
