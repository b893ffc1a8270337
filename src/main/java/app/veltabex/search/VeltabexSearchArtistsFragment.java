/*
 * Artist results for a Veltabex search. The query is read from the fragment arguments in onCreate.
 * Each page is fetched through veltabexService.getArtists with that query, the total and the
 * offset, and the quoted query becomes the subtitle.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

import app.veltabex.ui.VeltabexArtistListFragment;

/**
     * A fragment where the user can search for Veltabex artists.
     *
     */
    public class VeltabexSearchArtistsFragment extends VeltabexArtistListFragment
    {
        /**
         * Null when there are no arguments or the extra is absent; in that case the null reaches
         * getArtists and the subtitle.
         */
        private String searchQuery;

        @Override
        protected String getResultAction()
        {
            return "com.solrovia.garrabex.veltabex.ui.search.artists_success";
        }

        @Override
        protected String getDataKey()
        {
            return "SearchArtistsFragment";
        }

        @Override
        protected String getStartAction()
        {
            return "com.solrovia.garrabex.veltabex.ui.search.artists_failure";
        }

        @Override
        protected boolean shouldShowHomeUp()
        {
            return true;
        }

        @Override
        protected boolean shouldUseActionBar()
        {
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (getArguments() != null)
            {
                Bundle args = getArguments();
                // Uses the search query extra key shared with the other search fragments in this
                // package.
                searchQuery = args.getString("com.solrovia.garrabex.veltabex.extra.search_query");
            }
        }

        @Override
        protected ArtistDataSet fetchArtists(int total, int offset) throws VeltabexException
        {
            // onCreate must run before the base list asks for a page, because searchQuery is set
            // only there.
            return veltabexService.getArtists(searchQuery, total, offset);
        }

        @Override
        protected CharSequence getSubtitle()
        {
            // Wraps the query in double quotes; a null query prints as "null".
            return (new StringBuilder().append("\"").append(searchQuery).append("\"")).toString();
        }
    }
