/*
 * Builds the predictive-search result list for a single query. The base list builder asks
 * createBackgroundTask for a SearchTask, which runs the catalog search off the main thread and
 * broadcasts either the result set or an error code through the local broadcast manager, under the
 * actions returned by getResultAction and getStartAction. createSetHeaderItem turns the superset's
 * top hit into a header row, and formatTitle bolds the query inside each title. searchQuery is
 * shared state: onCreate reads it from the arguments, setSearchQuery replaces it and restarts the
 * load, and a click on a "more" row broadcasts it together with an item type.
 */
package app.jalsalin.search;

import static app.ui.ListItemType.LIST_ITEM_ART_TEXT_PLAYICON;
import static app.ui.ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON;
import static com.solrovia.garrabex.sdk.jalsalin.ImageUtils.getScaledImageUrl;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.Artist;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils.ImageSize;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils.ImageType;
import com.solrovia.garrabex.sdk.jalsalin.Keywords;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.SearchSuperSet;
import com.solrovia.garrabex.sdk.jalsalin.Station;
import com.solrovia.garrabex.sdk.jalsalin.Track;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.search2.JalsaLinListFragment;
import app.jalsalin.search2.SearchResultListBuilder;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;

import java.util.Locale;

/**
 * Fragment that can perform predictive searches asynchronously and displays the results in a list view.
 */
public class PredictiveSearchResultFragment extends SearchResultListBuilder {

    /**
     * Set from the fragment arguments in onCreate and replaced by setSearchQuery; used to bold matches
     * in titles and passed on in every "more results" broadcast.
     */
    private String searchQuery;
    /**
     * Read from the arguments in onCreate and returned by isAlwaysAddable; it stays false when no
     * arguments were set.
     */
    private boolean isSearch;

    @Override
    protected View getEmptyView2(@NonNull LayoutInflater inflater) {
        // The layout is inflated with a null root and attachToRoot false, so it stays detached.
        // The cast below assumes the root view of that layout is a TextView.
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        TextView viewText = (TextView) view;
        viewText.setText(StringResourceIds.no_results);
        return view;
    }

    @Override
    protected ListItemConfig createSetHeaderItem(SearchSuperSet superSet) {
        // Stays null, so no header is shown, in any of these cases: the format is null or
        // unrecognised, its array is null, no element's id equals getTopHitId, or the format is
        // PODCAST, STATION or FEATUREDSTATION while isAlwaysAddable is false.
        ListItemConfig headerConfig = null;

        // Top Hit header
        String format = superSet.getFormat();
        if (format != null) {
            // The format labels are matched exactly, including case, unlike the keyword content
            // types further down, which use equalsIgnoreCase.
            switch (format) {
                case "TRACK":
                    if (superSet.getTracks() != null) {
                        Track[] tracks = superSet.getTracks();
                        for (Track track : tracks) {
                            // Ids are compared with ==, and the first matching non-null element
                            // wins; null entries in the array are skipped.
                            if (track != null && track.getTrackId() == superSet.getTopHitId()) {
                                headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_TRACK.ordinal());
                                headerConfig.setTitle(formatTitle(track.getTitle()));
                                headerConfig.setSubtitle(track.getArtist());
                                headerConfig.setImageUrl(getScaledImageUrl(String.valueOf(track.getTrackId()), ImageType.TYPE_TRACK, ImageSize.SIZE_SMALL));
                                headerConfig.setPayload(new JalsaLinListFragment.TrackItem(track.getTrackId(), track.getTitle(), track.getImagePath(), track.getArtistName()));
                                // This break leaves only the for loop, so the first match ends the
                                // scan; the break after the loop then leaves the switch.
                                break;
                            }
                        }
                    }
                    break;
                case "ARTIST":
                    if (superSet.getArtists() != null) {
                        Artist[] artists = superSet.getArtists();
                        for (Artist artist : artists) {
                            if (artist != null && artist.getArtistId() == superSet.getTopHitId()) {
                                headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_PLAYICON, ItemViewType.TYPE_ARTIST.ordinal());
                                headerConfig.setTitle(formatTitle(artist.getArtistName()));
                                String logoImageUrl = getScaledImageUrl(String.valueOf(artist.getArtistId()), ImageType.TYPE_ARTIST, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(logoImageUrl);
                                headerConfig.setPayload(new JalsaLinListFragment.ArtistItem(artist.getArtistId(), artist.getArtistName(), artist.getLink()));
                                break;
                            }
                        }
                    }
                    break;
                case "PODCAST":
                    // Podcast, station and featured-station hits need isAlwaysAddable, which is
                    // the is_search argument; track and artist hits are added regardless.
                    if (superSet.getPodcasts() != null && isAlwaysAddable()) {
                        Podcast[] podcasts = superSet.getPodcasts();
                        for (Podcast podcast : podcasts) {
                            if (podcast != null && podcast.getPodcastId() == superSet.getTopHitId()) {
                                headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_PODCAST.ordinal());
                                headerConfig.setTitle(formatTitle(podcast.getTitle()));
                                headerConfig.setSubtitle(podcast.getDescription());
                                String podcastImageUrl = getScaledImageUrl(String.valueOf(podcast.getPodcastId()), ImageType.TYPE_PODCASTS, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(podcastImageUrl);
                                headerConfig.setPayload(new JalsaLinListFragment.PodcastItem(podcast.getPodcastId(), podcast.getTitle(), podcast.getImage(), podcast.getDescription()));
                                break;
                            }
                        }
                    }
                    break;
                case "STATION":
                    if (superSet.getStations() != null && isAlwaysAddable()) {
                        Station[] stations = superSet.getStations();
                        for (Station station : stations) {
                            if (station != null && station.getStationId() == superSet.getTopHitId()) {
                                headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_STATION.ordinal());
                                headerConfig.setTitle(formatTitle(station.getName()));
                                headerConfig.setSubtitle(station.getDescription());
                                String stationImageUrl = getScaledImageUrl(String.valueOf(station.getStationId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(stationImageUrl);
                                // The live station payload carries the scaled image URL just
                                // built, whereas the track payload above carries
                                // track.getImagePath().
                                headerConfig.setPayload(new JalsaLinListFragment.LiveStationItem(station.getStationId(), station.getName(), stationImageUrl));
                                break;
                            }
                        }
                    }
                    break;
                case "FEATUREDSTATION":
                    if (superSet.getFeaturedStations() != null && isAlwaysAddable()) {
                        Station[] stations = superSet.getFeaturedStations();
                        for (Station station : stations) {
                            if (station != null && station.getStationId() == superSet.getTopHitId()) {
                                headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_FEATURED_STATION.ordinal());
                                headerConfig.setTitle(formatTitle(station.getName()));
                                headerConfig.setSubtitle(station.getDescription());
                                String stationImageUrl = getScaledImageUrl(String.valueOf(station.getStationId()), ImageType.TYPE_FEATURED_STATION, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(stationImageUrl);
                                // The station id is passed twice, once as a number and once in its
                                // string form, followed by -1L and false as the last two
                                // arguments.
                                headerConfig.setPayload(new JalsaLinListFragment.FeaturedStationItem(station.getStationId(), String.valueOf(station.getStationId()), station.getName(), stationImageUrl, station.getStationType(), -1L, false));
                                break;
                            }
                        }
                    }
                    break;
                case "KEYWORDS":
                    Keywords[] keywords = superSet.getKeywords();
                    if (keywords == null) {
                        break;
                    }
                    for (Keywords keyword : keywords) {
                        if (keyword != null && keyword.getId() == superSet.getTopHitId()) {
                            // Every keyword hit uses the artist view type and the layout without
                            // subtext, whatever its content type turns out to be.
                            headerConfig = new ListItemConfig(LIST_ITEM_ART_TEXT_PLAYICON, ItemViewType.TYPE_ARTIST.ordinal());
                            headerConfig.setTitle(formatTitle(keyword.getName()));
                            String topHitContentType = keyword.getContentType();
                            if (topHitContentType != null && topHitContentType.equalsIgnoreCase("link")) {
                                // Link hits get neither an image nor a payload.
                                break;
                            } else if (topHitContentType != null && topHitContentType.equalsIgnoreCase("live")) {
                                // Live and track keyword hits take their id from
                                // superSet.getContentId(), not from the keyword itself.
                                String stationImageUrl = getScaledImageUrl(String.valueOf(superSet.getContentId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(stationImageUrl);
                                headerConfig.setPayload(new JalsaLinListFragment.LiveStationItem(superSet.getContentId(), keyword.getName(), stationImageUrl));
                                break;
                            } else if (topHitContentType != null && topHitContentType.equalsIgnoreCase("track")) {
                                String stationImageUrl = getScaledImageUrl(String.valueOf(superSet.getContentId()), ImageType.TYPE_TRACK, ImageSize.SIZE_SMALL);
                                headerConfig.setImageUrl(stationImageUrl);
                                // The content id is narrowed with an (int) cast, and an empty
                                // string fills the position that holds the artist name at the
                                // other TrackItem construction.
                                headerConfig.setPayload(new JalsaLinListFragment.TrackItem((int) superSet.getContentId(), keyword.getName(), stationImageUrl, ""));
                                break;
                            } else if (topHitContentType != null && topHitContentType.equalsIgnoreCase("custom")) {
                                // Custom hits use the image URL supplied by the keyword instead of
                                // a scaled URL built from an id.
                                String logoImageUrl = keyword.getImageUrl();
                                headerConfig.setImageUrl(logoImageUrl);
                                headerConfig.setPayload(new JalsaLinListFragment.ArtistItem((int) superSet.getContentId(), keyword.getName(), logoImageUrl));
                                break;
                            }
                            // A null or unrecognised content type also leaves a header with a
                            // title only. This break and the inner ones leave only the loop, so
                            // later keywords with the same id are ignored.
                            break;
                        }
                    }
                    break;
            }
        }
        return headerConfig;
    }

    @Override
    protected int getItemLimit() {
        return 3;
    }

    @Override
    protected int getDefaultLimit() {
        return 4;
    }

    @Override
    protected int getListLayoutId() {
        return ResourceIdsSetOne.list_layout;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, @NonNull ListItemConfig config) {
        // The base handling runs first. The payload's type then chooses the ItemViewType sent in
        // the more-result extra; any other payload sends nothing from here.
        super.onListItemClick(l, v, position, id, config);

        Object payload = config.getPayload();
        // Stays null unless the payload is one of the six "more" item types, which is checked
        // before sending.
        Intent moreResultLaunchIntent = null;
        if (payload instanceof JalsaLinListFragment.MoreTracksItem) {
            moreResultLaunchIntent = new Intent();
            // The enum constant is stored as a Serializable extra, so the receiver reads it back
            // with getSerializableExtra.
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_TRACK);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        } else if (payload instanceof JalsaLinListFragment.MoreArtistsItem) {
            moreResultLaunchIntent = new Intent();
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_ARTIST);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        } else if (payload instanceof JalsaLinListFragment.MoreStationsItem) {
            moreResultLaunchIntent = new Intent();
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_STATION);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        } else if (payload instanceof JalsaLinListFragment.MoreFeaturedStationsItem) {
            moreResultLaunchIntent = new Intent();
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_FEATURED_STATION);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        } else if (payload instanceof JalsaLinListFragment.MorePlaylistsItem) {
            moreResultLaunchIntent = new Intent();
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_PLAYLIST);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        } else if (payload instanceof JalsaLinListFragment.MorePodcastsItem) {
            moreResultLaunchIntent = new Intent();
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.more_result_item", ItemViewType.TYPE_PODCAST);
            moreResultLaunchIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.search_query", searchQuery);
            moreResultLaunchIntent.setAction("com.solrovia.garrabex.jalsalin.more_results_fragment");
        }
        if (moreResultLaunchIntent != null) {
            // The local broadcast manager delivers only to receivers registered with it inside
            // this process.
            getLocalBroadcastManager().sendBroadcast(moreResultLaunchIntent);
        }
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinPredictiveSearchResultFragment";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.search_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.search_success";
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int firstResult, int maxResult) {
        // maxResult goes into the task's first constructor parameter. The query is captured at
        // this moment, so a later setSearchQuery does not change a task that is already running.
        return new SearchTask(maxResult, searchQuery);
    }

    /**
     * Sets the search query of the search that this fragment shows predictive search results for.
     *
     * @param searchQuery The search query
     */
    public void setSearchQuery(String searchQuery) {
        // Cancelling before the field is swapped stops a task for the old query from broadcasting
        // once the new query is in place. Clearing searchResults in the view model drops the old
        // query's results before the reload.
        cancelBackgroundTask();
        this.searchQuery = searchQuery;
        ((JalsaLinCatalog) viewModel).searchResults = null;
        reloadListView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not take part in the options menu callbacks.
        setHasOptionsMenu(true);

        // When no arguments are present, searchQuery stays null and isSearch stays false.
        if(this.getArguments() != null) {
            Bundle bundle = this.getArguments();
            searchQuery = bundle.getString("com.solrovia.garrabex.jalsalin.extra.search_query");
            // getBoolean returns false when the key is absent.
            isSearch = bundle.getBoolean("com.solrovia.garrabex.jalsalin.extra.is_search");
        }
    }

    @Override
    protected boolean isAlwaysAddable() {
        return this.isSearch;
    }

    @Override
    protected CharSequence formatTitle(String text) {
        // For example, with the text "Bella Ciao" and the query "ciao", the lowercased search
        // finds index 6. The end becomes 10, so characters 6 to 9 are bolded. Only the first
        // occurrence is marked.
        SpannableString spannableTitle = new SpannableString(text);
        String query = searchQuery;

        // Here we change the search query to be bold within the search results.
        int startMatch = text.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
        // Computed even when there is no match, but it is used only after the check below.
        int endMatch = startMatch + query.length();

        if (startMatch != -1) {
            // The null family and colours and a size of -1 leave every attribute except the bold
            // style unchanged.
            TextAppearanceSpan boldResultSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null);
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the match is not
            // bolded.
            spannableTitle.setSpan(boldResultSpan, startMatch, endMatch, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableTitle;
    }

    /**
     * Helper class used to perform a search network request.
     */
    private class SearchTask extends MediumPriorityAsyncTask {

        /**
         * Passed to the search call as one of its positional arguments.
         */
        private int offset;
        private String query;
        /**
         * Written by runSearch on the background thread and read by sendResult in onPostExecute.
         */
        private SearchSuperSet result;

        SearchTask(int offset, String query) {
            this.offset = offset;
            this.query = query;
        }

        /**
         * Returns SUCCESS unless the search throws a JalsaLinException, in which case the
         * exception's error enum is returned.
         */
        protected JalsaLinErrorCode runSearch(Void... params) {
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
            try {
                // The registration state is read when the search runs. Only JalsaLinException
                // is turned into an error code; other exceptions are not caught here.
                result = jalsaLinManager.search(query, "0", "0", "0", offset, true, true, true, true, true, false, false, true, true, jalsaLinManager.isRegistered(), true);
            } catch (JalsaLinException e) {
                errorCode = e.getJalsaLinErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates the work so that runSearch keeps a typed Void... signature.
            return runSearch((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            // The cast assumes the value is the JalsaLinErrorCode returned by runSearch.
            sendResult((JalsaLinErrorCode) errorCode);
        }

        protected void sendResult(JalsaLinErrorCode errorCode) {
            Intent intent = new Intent();
            // On success, a null result is replaced by an empty SearchSuperSet, so the broadcast
            // always carries a ResultSet. NoMoreData is always true, which means only one page is
            // ever reported.
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                intent.setAction(getResultAction());
                if (result == null) {
                    result = new SearchSuperSet();
                }
                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);
            } else {
                // Failures go out under getStartAction's action, with the error code as an extra
                // and no result set attached.
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", errorCode);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }

    }

}
