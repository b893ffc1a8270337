/*
 * Shows music and entertainment genres by filling in the hooks of JalsaLinGenreFragment: two
 * broadcast action names, the subtitle resource and the genre fetch.
 */
package app.jalsalin.ui;

import app.jalsalin.search2.JalsaLinGenreFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.GenreDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;

/**
 * This fragment presents the user with a list of all the music and entertainment genres.
 */
public class MusicAndEntertainmentFragment extends JalsaLinGenreFragment {

    //region JalsaLinGenreFragment Methods
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.music_and_entertainment_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.music_and_entertainment_success";
    }

    @Override
    protected GenreDataSet fetchGenres() throws JalsaLinException {
        // The false flag is the only difference from TalkRadioFragment, which passes true to the
        // same getGenres call; the themed context is passed along with it.
        return jalsaLinManager.getGenres(getThemedContext(), false);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringResourceIds.musicAndEntertainment);
    }

    //endregion
}
