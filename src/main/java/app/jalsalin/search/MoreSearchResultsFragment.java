/*
 * Shows one category of search results (tracks, albums, artists, stations, podcasts, playlists or
 * featured stations) page by page; the category is chosen by the arguments read in onCreate.
 * createBackgroundTask gives the superclass a MoreResultsTask for a start index and page size.
 * That task runs the search with only that category enabled and copies the category into a fresh
 * SearchSuperSet. It then broadcasts either the page with a NoMoreData flag under the success
 * action, or an error code under the failure action. getResultCount reads such an intent, appends
 * the page to the searchResults cache on the JalsaLinCatalog view model and returns the page size.
 * resultType drives every one of these steps, so it must be set before a page is requested.
 */
package app.jalsalin.search;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.Album;
import com.solrovia.garrabex.sdk.jalsalin.Artist;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.Playlists;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.SearchSuperSet;
import com.solrovia.garrabex.sdk.jalsalin.Station;
import com.solrovia.garrabex.sdk.jalsalin.Track;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.search2.IHeartSearchFragment;
import app.jalsalin.search2.SearchResultListBuilder.ItemViewType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

public class MoreSearchResultsFragment extends IHeartSearchFragment {
    /**
     * Query passed to the search call; when it is null or empty, runSearch reports SUCCESS without
     * searching.
     */
    private String searchQuery;
    /**
     * Picks the empty-view prompt only; it stays false when the fragment has no arguments.
     */
    private boolean isSearch;
    /**
     * Category shown by this fragment; it selects the search flag, the array copied, the array
     * counted, the cache array extended and the subtitle label.
     */
    private ItemViewType resultType;

    /**
     * Builds the view shown when there are no results. It uses a black prompt with a drawable
     * above it, and the text depends on isSearch.
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        if (isSearch) {
            emptyView.setText(StringResourceIds.emptySearchPrompt);
        } else {
            emptyView.setText(StringResourceIds.emptyMorePrompt);
        }
        emptyView.setCompoundDrawablePadding(5);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, getThemedContext().getResources().getDrawable(AppResIds.resourceId2131231352), null, null);
        emptyView.setTextColor(Color.BLACK);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        // getDimension returns pixels and dividing by density gives the dp count, which is then
        // used as a pixel margin; for example 48 px at density 2.0 gives 24.
        int marginTop = (int) (getResources().getDimension(DrawableIds.drawableIdN) / getResources().getDisplayMetrics().density);
        int marginBottom = (int) (getResources().getDimension(DrawableIds.drawableIdO) / getResources().getDisplayMetrics().density);
        // The drawableIdO-derived value is used for both the left and right margins, drawableIdN
        // for the top, and the bottom margin is 0.
        layoutParams.setMargins(marginBottom, marginTop, marginBottom, 0);
        emptyView.setLayoutParams(layoutParams);
        return emptyView;
    }

    /**
     * Each call builds a new task, so the start index and page size are fixed per page request.
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int startIndex, int pageSize) {
        return new MoreResultsTask(startIndex, pageSize);
    }

    /**
     * Despite the method name, postResult uses this action only for failed searches, together with
     * the error code extra.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.more_results_fail";
    }

    /**
     * postResult uses this action for successful pages; receivers must match the string exactly,
     * double underscore included.
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.more_results__success";
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinMoreSearchResultsFragment";
    }

    // Appends the received page to the cached results and returns the size of that page
    @Override
    protected int getResultCount(Intent intent) {
        // Stays 0 when the extra is missing or is not a SearchSuperSet, and also when resultType
        // is null; in those cases the cache is left untouched.
        int resultCount = 0;
        if (intent.getSerializableExtra("ResultSet") instanceof SearchSuperSet) {
            // Uses the same "ResultSet" key that postResult writes.
            SearchSuperSet resultSet = (SearchSuperSet) intent.getSerializableExtra("ResultSet");
            if (this.resultType != null) {
                switch (this.resultType) {
                    case TYPE_TRACK:
                        // When the view model holds no cache yet, the whole received set becomes
                        // the cache by reference; otherwise only the array of the current category
                        // is extended.
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setTracks(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getTracks(), resultSet.getTracks()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getTracks() != null) {
                            // The returned count is this page alone, not the cache total; for
                            // example, a cache of 20 tracks plus a page of 20 gives a cache of 40
                            // and a return value of 20.
                            resultCount = resultSet.getTracks().length;
                            break;
                        }
                        break;
                    // Each remaining case repeats the track logic for its own array of
                    // SearchSuperSet.
                    case TYPE_ALBUM:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setAlbums(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getAlbums(), resultSet.getAlbums()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getAlbums() != null) {
                            resultCount = resultSet.getAlbums().length;
                            break;
                        }
                        break;
                    case TYPE_ARTIST:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setArtists(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getArtists(), resultSet.getArtists()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getArtists() != null) {
                            resultCount = resultSet.getArtists().length;
                            break;
                        }
                        break;
                    case TYPE_STATION:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setStations(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getStations(), resultSet.getStations()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getStations() != null) {
                            resultCount = resultSet.getStations().length;
                            break;
                        }
                        break;
                    case TYPE_PODCAST:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setPodcasts(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getPodcasts(), resultSet.getPodcasts()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getPodcasts() != null) {
                            resultCount = resultSet.getPodcasts().length;
                            break;
                        }
                        break;
                    case TYPE_PLAYLIST:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setPlaylists(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getPlaylists(), resultSet.getPlaylists()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getPlaylists() != null) {
                            resultCount = resultSet.getPlaylists().length;
                            break;
                        }
                        break;
                    case TYPE_FEATURED_STATION:
                        if (((JalsaLinCatalog) this.viewModel).searchResults != null) {
                            ((JalsaLinCatalog) this.viewModel).searchResults.setFeaturedStations(ArrayUtils.concat(((JalsaLinCatalog) this.viewModel).searchResults.getFeaturedStations(), resultSet.getFeaturedStations()));
                        } else {
                            ((JalsaLinCatalog) this.viewModel).searchResults = resultSet;
                        }
                        if (resultSet.getFeaturedStations() != null) {
                            resultCount = resultSet.getFeaturedStations().length;
                            break;
                        }
                        break;
                }
            }
        }
        return resultCount;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The superclass runs first, and then the three arguments are read; with no arguments the
        // fields keep null, null and false.
        super.onCreate(savedInstance);
        if (getArguments() != null) {
            // Stored as a Serializable, so the caller must put an ItemViewType under this key.
            this.resultType = (ItemViewType) getArguments().getSerializable("com.solrovia.garrabex.jalsalin.extra.more_result_item");
            this.searchQuery = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.search_query");
            this.isSearch = getArguments().getBoolean("com.solrovia.garrabex.jalsalin.extra.is_search", false);
        }
    }

    /**
     * Deleting is turned off because these rows come from search results.
     */
    @Override
    protected boolean isDeleteAllowed() {
        return false;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Returns an empty subtitle before a themed context exists, so that resources are never
        // read from a null context.
        if (getThemedContext() == null) {
            return "";
        }
        Resources resources = getThemedContext().getResources();
        // The format string gets one argument, the localized category name; for a track list it is
        // filled with the tracks string.
        String rawSubtitle = resources.getString(StringResourceIds.resultsCountFormat);
        if (this.resultType != null) {
            switch (this.resultType) {
                case TYPE_TRACK:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.tracks)});
                case TYPE_ALBUM:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.albums)});
                case TYPE_ARTIST:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.artists)});
                case TYPE_STATION:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.stations)});
                case TYPE_PODCAST:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.podcasts)});
                case TYPE_FEATURED_STATION:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.featuredStations)});
                case TYPE_PLAYLIST:
                    return String.format(rawSubtitle, new Object[]{resources.getString(StringResourceIds.playlists)});
            }
        }
        // Reached when resultType is null or is an enum value that none of the cases handle.
        return "";
    }

    /**
     * Holds one page request; runSearch fills resultSet and postResult reads it, so postResult
     * must run after runSearch.
     */
    private class MoreResultsTask extends MediumPriorityAsyncTask {
        private final int pageSize;
        private SearchSuperSet resultSet;
        /**
         * Kept as text because the search call takes its offset as a String; for example 40
         * becomes "40".
         */
        private final String startIndex;

        public MoreResultsTask(int startIndex, int pageSize) {
            this.startIndex = String.valueOf(startIndex);
            this.pageSize = pageSize;
        }

        @Override
        protected void onPostExecute(Object data) {
            // The task result is cast to an error code, so it must be an
            // JalsaLinErrorCode or null.
            postResult((JalsaLinErrorCode) data);
        }

        protected JalsaLinErrorCode runSearch(Void... unused) {
            // Starts as SUCCESS, so an empty or null query reports success while resultSet stays
            // null. In that case postResult sends a null set with NoMoreData false, and
            // getResultCount returns 0.
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
            if (MoreSearchResultsFragment.this.searchQuery != null && !MoreSearchResultsFragment.this.searchQuery.contentEquals("")) {
                try {
                    // At most one of these flags is set below, so the search asks for only the
                    // shown category.
                    boolean isEpisodesAllowed = false;
                    boolean isTrackAllowed = false;
                    boolean isAlbumAllowed = false;
                    boolean isArtistAllowed = false;
                    boolean isStationAllowed = false;
                    boolean isArtWorkAllowed = false;
                    boolean isPodcastAllowed = false;
                    // resultType must be non-null here. A switch on a null enum throws
                    // NullPointerException, and the catch below only handles JalsaLinException.
                    switch (MoreSearchResultsFragment.this.resultType) {
                        case TYPE_TRACK:
                            isTrackAllowed = true;
                            break;
                        case TYPE_ALBUM:
                            isAlbumAllowed = true;
                            break;
                        case TYPE_ARTIST:
                            isArtistAllowed = true;
                            break;
                        case TYPE_STATION:
                            isStationAllowed = true;
                            break;
                        // Playlists turn on the flag named isPodcastAllowed, featured stations
                        // turn on isArtWorkAllowed, and podcasts turn on isEpisodesAllowed; each
                        // flag must sit at the matching position of the search call.
                        case TYPE_PLAYLIST:
                            isPodcastAllowed = true;
                            break;
                        case TYPE_FEATURED_STATION:
                            isArtWorkAllowed = true;
                            break;
                        case TYPE_PODCAST:
                            isEpisodesAllowed = true;
                            break;
                    }
                    // The flags fill fixed argument positions, with false placed in the slots this
                    // fragment never uses; the offset is startIndex and the limit is pageSize.
                    SearchSuperSet searchSuperSet = MoreSearchResultsFragment.this.jalsaLinManager.search(MoreSearchResultsFragment.this.searchQuery, "0", "0", this.startIndex, this.pageSize, false, isTrackAllowed, isAlbumAllowed, isArtistAllowed, isStationAllowed, isArtWorkAllowed, false, false, false, isPodcastAllowed, isEpisodesAllowed);
                    // A fresh set is made even when the search returns null, so a null response
                    // still counts as an empty page.
                    this.resultSet = new SearchSuperSet();
                    if (searchSuperSet != null) {
                        // Only the shown category's array is copied, so the broadcast set carries
                        // no other categories.
                        switch (MoreSearchResultsFragment.this.resultType) {
                            case TYPE_TRACK:
                                Track[] tracks = searchSuperSet.getTracks();
                                if (tracks != null) {
                                    this.resultSet.setTracks(tracks);
                                    break;
                                }
                                break;
                            case TYPE_ALBUM:
                                Album[] albums = searchSuperSet.getAlbums();
                                if (albums != null) {
                                    this.resultSet.setAlbums(albums);
                                    break;
                                }
                                break;
                            case TYPE_ARTIST:
                                Artist[] artists = searchSuperSet.getArtists();
                                if (artists != null) {
                                    this.resultSet.setArtists(artists);
                                    break;
                                }
                                break;
                            case TYPE_STATION:
                                Station[] stations = searchSuperSet.getStations();
                                if (stations != null) {
                                    this.resultSet.setStations(stations);
                                    break;
                                }
                                break;
                            case TYPE_PODCAST:
                                Podcast[] episodes = searchSuperSet.getPodcasts();
                                if (episodes != null) {
                                    this.resultSet.setPodcasts(episodes);
                                    break;
                                }
                                break;
                            case TYPE_FEATURED_STATION:
                                Station[] artworks = searchSuperSet.getFeaturedStations();
                                if (artworks != null) {
                                    this.resultSet.setFeaturedStations(artworks);
                                    break;
                                }
                                break;
                            case TYPE_PLAYLIST:
                                Playlists[] playlists = searchSuperSet.getPlaylists();
                                if (playlists != null) {
                                    this.resultSet.setPlaylists(playlists);
                                    break;
                                }
                                break;
                        }
                    }
                } catch (JalsaLinException e) {
                    errorCode = e.getJalsaLinErrorEnum();
                    e.printStackTrace();
                }
            }
            return errorCode;
        }

        /**
         * Turns the task outcome into one broadcast, so the fragment learns of successes and
         * failures in the same way.
         */
        protected void postResult(JalsaLinErrorCode errorCode) {
            boolean noMoreData = false;
            Intent resultIntent = new Intent();
            // Only SUCCESS counts as success; a null code takes the failure branch.
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                resultIntent.setAction(MoreSearchResultsFragment.this.getResultAction());
                // The set goes in even when it is null, and getResultCount then treats that as no
                // data.
                resultIntent.putExtra("ResultSet", this.resultSet);
                // With a null set the count is skipped and NoMoreData stays false.
                if (this.resultSet != null) {
                    int count = 0;
                    // Counts the same category that runSearch copied; a category whose array is
                    // null counts as 0.
                    switch (MoreSearchResultsFragment.this.resultType) {
                        case TYPE_TRACK:
                            if (this.resultSet.getTracks() != null) {
                                count = this.resultSet.getTracks().length;
                                break;
                            }
                            break;
                        case TYPE_ALBUM:
                            if (this.resultSet.getAlbums() != null) {
                                count = this.resultSet.getAlbums().length;
                                break;
                            }
                            break;
                        case TYPE_ARTIST:
                            if (this.resultSet.getArtists() != null) {
                                count = this.resultSet.getArtists().length;
                                break;
                            }
                            break;
                        case TYPE_STATION:
                            if (this.resultSet.getStations() != null) {
                                count = this.resultSet.getStations().length;
                                break;
                            }
                            break;
                        case TYPE_PODCAST:
                            if (this.resultSet.getPodcasts() != null) {
                                count = this.resultSet.getPodcasts().length;
                                break;
                            }
                            break;
                        case TYPE_FEATURED_STATION:
                            if (this.resultSet.getFeaturedStations() != null) {
                                count = this.resultSet.getFeaturedStations().length;
                                break;
                            }
                            break;
                        case TYPE_PLAYLIST:
                            if (this.resultSet.getPlaylists() != null) {
                                count = this.resultSet.getPlaylists().length;
                                break;
                            }
                            break;
                    }
                    // anything other than a full page of 20 means the end was reached
                    if (count != 20) {
                        // For example, a page of 7 tracks sets the flag and a page of exactly 20
                        // leaves it clear, whatever pageSize was requested.
                        noMoreData = true;
                    }
                }
                resultIntent.putExtra("NoMoreData", noMoreData);
            } else {
                resultIntent.setAction(MoreSearchResultsFragment.this.getStartAction());
                // Failed requests carry no result set or NoMoreData flag, only this error code.
                resultIntent.putExtra("com.solrovia.garrabex.jalsalin.error_code", errorCode);
            }
            // Sent through the fragment's local broadcast manager to whatever receivers are
            // registered for these actions.
            MoreSearchResultsFragment.this.getLocalBroadcastManager().sendBroadcast(resultIntent);
        }

        /**
         * The background step only delegates to runSearch with the task's arguments.
         */
        @Override
        protected Object doInBackground(Object[] objArr) {
            return runSearch((Void[]) objArr);
        }
    }
}
