/*
 * Talk radio counterpart of MusicAndEntertainmentFragment, supplying its own broadcast action
 * names and subtitle to JalsaLinGenreFragment.
 */
package app.jalsalin.ui;

import app.jalsalin.search2.JalsaLinGenreFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.GenreDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;

/**
 * This fragment presents the user with a list of all the talk radio genres.
 */
public class TalkRadioFragment extends JalsaLinGenreFragment {

    //region JalsaLinGenreFragment Methods

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.talk_radio_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.talk_radio_success";
    }

    @Override
    protected GenreDataSet fetchGenres() throws JalsaLinException {
        // Passes true to getGenres where the music and entertainment screen passes false; a
        // JalsaLinException propagates to the base class.
        return jalsaLinManager.getGenres(getThemedContext(), true);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringResourceIds.talkRadio);
    }
    //endregion
}
