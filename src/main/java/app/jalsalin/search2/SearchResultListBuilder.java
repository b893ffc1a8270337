/*
 * Builds the sectioned result list for a search from a SearchSuperSet, which getResultCount stores
 * in the JalsaLinCatalog view model. toItemList emits the top hit first, then sections in a fixed
 * order: stations, artists, tracks, featured stations, playlists and podcasts. Each section is a
 * header row, up to getItemLimit() item rows and, when the entries read fall short of the
 * section's total, a More row with a section-specific payload. In every section but playlists,
 * entries whose id matches the top hit are skipped, and each skip raises that section's limit by
 * one. Subclasses supply the top hit row, the limit and the title formatting, and decide whether
 * the station, featured station, playlist and podcast sections appear.
 */
package app.jalsalin.search2;

import android.content.Intent;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.Artist;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.Playlists;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.SearchSuperSet;
import com.solrovia.garrabex.sdk.jalsalin.Station;
import com.solrovia.garrabex.sdk.jalsalin.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.jalsalin.JalsaLinCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

public abstract class SearchResultListBuilder extends IHeartSearchFragment {

    /**
     * Each row's view type is the ordinal of one of these constants; TYPE_INVALID comes last, so
     * its ordinal counts the others.
     */
    public enum ItemViewType {
        TYPE_HEADER,
        TYPE_TOP_HIT,
        TYPE_STATION,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_ALBUM,
        TYPE_FEATURED_STATION,
        TYPE_PODCAST,
        TYPE_MORE_RESULT,
        TYPE_PLAYLIST,
        TYPE_INVALID;
    }

    /**
     * A null return, or a set with no format, leaves out both the top hit header and the top hit
     * row.
     */
    protected abstract ListItemConfig createSetHeaderItem(SearchSuperSet set);

    protected abstract int getItemLimit();

    @Override
    protected int getViewTypeCount2() {
        // TYPE_INVALID has ordinal 10, so ten view types are reported, ordinals 0 through 9.
        return ItemViewType.TYPE_INVALID.ordinal();
    }

    /**
     * Gates the stations, featured stations, playlists and podcasts sections.
     */
    @Override
    protected abstract boolean isAlwaysAddable();

    /**
     * Applied to each item row's title only; payloads keep the raw name.
     */
    protected abstract CharSequence formatTitle(String title);

    @Override
    protected int getResultCount(Intent intent) {
        // Stores the ResultSet extra, replacing the previous results rather than merging them, and
        // always returns 0.
        SearchSuperSet srcSet = (SearchSuperSet)intent.getSerializableExtra("ResultSet");
        ((JalsaLinCatalog)viewModel).searchResults = srcSet;
        return 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List toItemList(Object savedResultSet) {
        List itemList = new ArrayList();

        // Anything other than a SearchSuperSet, null included, yields an empty list.
        if (savedResultSet instanceof SearchSuperSet) {
            SearchSuperSet set = (SearchSuperSet) savedResultSet;
            ListItemConfig setItemConfig = createSetHeaderItem(set);
            // The content id is a second top hit id. Stations, artists and tracks compare against
            // both it and getTopHitId(); featured stations and podcasts compare only against
            // getTopHitId().
            long topHitID = set.getContentId();

            if (set.getFormat() != null && setItemConfig != null) {
                ListItemConfig listItemConfig;
                // Add top hit header
                listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                listItemConfig.setCheckable(false);
                listItemConfig.setTitle(getString(StringResourceIds.topHitHeader).toUpperCase(Locale.getDefault()));
                itemList.add(listItemConfig);

                // A top hit row without a payload is shown selected and clickable but not
                // checkable.
                if(setItemConfig.getPayload() == null) {
                    setItemConfig.setSelected(true);
                    setItemConfig.setClickable(true);
                    setItemConfig.setCheckable(false);
                }
                itemList.add(setItemConfig);
            }

            // The section is dropped when its single station is the top hit, because it would then
            // hold only a header.
            if (set.getStations() != null && set.getStations().length > 0 && isAlwaysAddable() &&
                    !(set.getStations().length == 1 && (set.getStations()[0].getStationId() == set.getTopHitId() || set.getStations()[0].getStationId() == topHitID))) {

                    // Add stations header
                    ListItemConfig stationHeaderListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                    stationHeaderListItemConfig.setCheckable(false);
                    stationHeaderListItemConfig.setTitle(getString(StringResourceIds.stationsHeader).toUpperCase(Locale.getDefault()));
                    itemList.add(stationHeaderListItemConfig);

                    // i counts array entries read, skipped ones included, so that it can be
                    // compared with the section total afterwards.
                    int i = 0;
                    int limit = getItemLimit();
                    // The body runs before the bound check, so at least one entry is read even if
                    // getItemLimit() returns 0; the length > 0 test above keeps that read in
                    // range.
                    while (true) {

                        Station station = set.getStations()[i++];
                        if (station.getStationId() == set.getTopHitId() || station.getStationId() == topHitID) {
                            // Raising the limit keeps getItemLimit() visible rows despite the
                            // skipped top hit.
                            limit++;
                        } else {
                            // Add to existing list
                            ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_STATION.ordinal());
                            newListItemConfig.setTitle(formatTitle(station.getName()));
                            newListItemConfig.setKey(station.getDescription());
                            String tileURL = ImageUtils.getScaledImageUrl(String.valueOf(station.getStationId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_SMALL);
                            newListItemConfig.setSubtitle(tileURL);
                            // The payload holds the raw name and the same tile URL shown in the
                            // row.
                            newListItemConfig.setPayload(new JalsaLinListFragment.LiveStationItem(station.getStationId(), station.getName(), tileURL));
                            itemList.add(newListItemConfig);
                        }

                        // Example: limit 3 over [top hit, B, C, D, E] skips the top hit, raising
                        // the limit to 4, shows B, C and D, and stops with i at 4.
                        if (i >= limit || i >= set.getStations().length)
                            break;
                    }

                    // With i at 4 and a total of 5, the More row is added. When every entry was
                    // read and the total equals the array length, it is not.
                    if (i != set.getTotalStations()) {
                        // Add More... result
                        ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                        newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                        newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.stationsHeader)));
                        newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                        newListItemConfig.setPayload(new JalsaLinListFragment.MoreStationsItem());
                        itemList.add(newListItemConfig);
                    }
                }

            // Artists, like tracks, are added whether or not isAlwaysAddable() holds. The
            // single-entry exclusion compares both ids, as the loop below does.
            if (set.getArtists() != null && set.getArtists().length > 0 &&
                    !(set.getArtists().length == 1 && (set.getArtists()[0].getArtistId() == set.getTopHitId() || set.getArtists()[0].getArtistId() == topHitID))) {

                // Add artists header
                ListItemConfig artistHeaderListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                artistHeaderListItemConfig.setCheckable(false);
                artistHeaderListItemConfig.setTitle(getString(StringResourceIds.artistsHeader).toUpperCase(Locale.getDefault()));
                itemList.add(artistHeaderListItemConfig);

                // Same bounded walk as for stations: skipped top hit entries raise the limit, and
                // i ends as the count of artist entries read.
                int i = 0;
                int limit = getItemLimit();
                while (true) {
                    Artist artist = set.getArtists()[i++];
                    if (artist.getArtistId() == set.getTopHitId() || artist.getArtistId() == topHitID) {
                        limit++;
                    } else {
                        ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON, ItemViewType.TYPE_ARTIST.ordinal());
                        newListItemConfig.setTitle(formatTitle(artist.getArtistName()));
                        // The artist tile is derived from the artist id alone.
                        String tileURL = ImageUtils.getScaledImageUrl(String.valueOf(artist.getArtistId()), ImageUtils.ImageType.TYPE_ARTIST, ImageUtils.ImageSize.SIZE_SMALL);
                        newListItemConfig.setSubtitle(tileURL);
                        newListItemConfig.setPayload(new JalsaLinListFragment.ArtistItem(artist.getArtistId(), artist.getArtistName(), tileURL));
                        itemList.add(newListItemConfig);
                    }

                    if (i >= limit || i >= set.getArtists().length)
                        break;
                }

                // Example: 2 artists with a total of 2 and limit 3 end with i at 2, so no More row
                // appears.
                if (i != set.getTotalArtists()) {
                    // Add More... result
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                    newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.artistsHeader)));
                    newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                    newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                    newListItemConfig.setPayload(new JalsaLinListFragment.MoreArtistsItem());
                    itemList.add(newListItemConfig);
                }
            }

            // Written as the positive form of the same test: the section is shown unless its only
            // track is the top hit by either id.
            if (set.getTracks() != null && set.getTracks().length > 0 && (set.getTracks().length != 1 ||
                    (set.getTracks()[0].getTrackId() != set.getTopHitId() && set.getTracks()[0].getTrackId() != topHitID))) {

                // Add tracks header
                ListItemConfig trackHeaderItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                trackHeaderItemConfig.setCheckable(false);
                trackHeaderItemConfig.setTitle(getString(StringResourceIds.tracksHeader).toUpperCase(Locale.getDefault()));
                itemList.add(trackHeaderItemConfig);

                int i = 0;
                int limit = getItemLimit();
                while (true) {
                    Track track = set.getTracks()[i++];
                    if (track.getTrackId() == set.getTopHitId() || track.getTrackId() == topHitID) {
                        limit++;
                    } else {
                        ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_TRACK.ordinal());
                        newListItemConfig.setTitle(formatTitle(track.getTitle()));
                        // The key shows getArtist(), while the payload takes getArtistName(). The
                        // payload also takes the track's image path instead of the scaled tile URL
                        // used for the subtitle.
                        newListItemConfig.setKey(track.getArtist());
                        newListItemConfig.setSubtitle(ImageUtils.getScaledImageUrl(String.valueOf(track.getTrackId()), ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_SMALL));
                        newListItemConfig.setPayload(new JalsaLinListFragment.TrackItem(track.getTrackId(), track.getTitle(), track.getImagePath(), track.getArtistName()));
                        itemList.add(newListItemConfig);
                    }

                    // i stops at the array length even when the limit has not been reached.
                    if (i >= limit || i >= set.getTracks().length)
                        break;
                }

                // A total larger than the array length keeps the More row even after every
                // delivered track is shown.
                if (i != set.getTotalTracks()) {
                    // Add More... result
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                    newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.tracksHeader)));
                    newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                    newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                    newListItemConfig.setPayload(new JalsaLinListFragment.MoreTracksItem());
                    itemList.add(newListItemConfig);
                }
            }

            // Only getTopHitId() is compared here, so a lone featured station matching just the
            // content id is still listed.
            if (set.getFeaturedStations() != null && set.getFeaturedStations().length > 0 && isAlwaysAddable() &&
                    !(set.getFeaturedStations().length == 1 && set.getFeaturedStations()[0].getStationId() == set.getTopHitId())) {
                // Add featured stations header
                ListItemConfig fsHeaderItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                fsHeaderItemConfig.setCheckable(false);
                fsHeaderItemConfig.setTitle(getString(StringResourceIds.featuredStationsHeader).toUpperCase(Locale.getDefault()));
                itemList.add(fsHeaderItemConfig);

                int i = 0;
                int limit = getItemLimit();
                while (true) {
                    Station station = set.getFeaturedStations()[i++];
                    // The limit grows only for the getTopHitId() match; an entry equal to the
                    // content id is shown.
                    if (station.getStationId() == set.getTopHitId()) {
                        limit++;
                    } else {
                        ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_FEATURED_STATION.ordinal());
                        newListItemConfig.setTitle(formatTitle(station.getName()));
                        newListItemConfig.setKey(station.getDescription());
                        // Featured station tiles use their own image type, unlike the live station
                        // tiles above.
                        String tileURL = ImageUtils.getScaledImageUrl(String.valueOf(station.getStationId()), ImageUtils.ImageType.TYPE_FEATURED_STATION, ImageUtils.ImageSize.SIZE_SMALL);
                        newListItemConfig.setSubtitle(tileURL);
                        // The id is passed twice, as a number and as a string. The trailing -1 and
                        // false are the same for every row built here.
                        newListItemConfig.setPayload(new JalsaLinListFragment.FeaturedStationItem(station.getStationId(),
                                String.valueOf(station.getStationId()),
                                station.getName(),
                                tileURL,
                                station.getStationType(),
                                -1,
                                false));
                        itemList.add(newListItemConfig);
                    }

                    if(i >= limit || i >= set.getFeaturedStations().length)
                        break;
                }

                // Compared against getTotalFeaturedStations(), not the stations total.
                if (i != set.getTotalFeaturedStations()) {
                    // Add More... result
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                    newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.featuredStationsHeader)));
                    newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                    newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                    newListItemConfig.setPayload(new JalsaLinListFragment.MoreFeaturedStationsItem());
                    itemList.add(newListItemConfig);
                }
            }

            // Playlists have no top hit exclusion or skipping, so the limit never grows and i
            // counts exactly the rows shown.
            if (set.getPlaylists() != null && set.getPlaylists().length > 0 && isAlwaysAddable()) {

                // Add playlists header
                ListItemConfig fsHeaderItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                fsHeaderItemConfig.setCheckable(false);
                fsHeaderItemConfig.setTitle(getString(StringResourceIds.playlistsHeader).toUpperCase(Locale.getDefault()));
                itemList.add(fsHeaderItemConfig);

                int i = 0;
                int limit = getItemLimit();
                while (true) {

                    Playlists playlist = set.getPlaylists()[i++];
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_PLAYLIST.ordinal());
                    newListItemConfig.setTitle(formatTitle(playlist.getName()));
                    newListItemConfig.setKey(playlist.getDescription());
                    // The subtitle takes the playlist's own image URL rather than a scaled tile.
                    newListItemConfig.setSubtitle(playlist.getImageUrl());
                    // A user id that is not a decimal long is stored as -1.
                    newListItemConfig.setPayload(new JalsaLinListFragment.AlbumItem(
                            playlist.getId(),
                            playlist.getName(),
                            playlist.getImageUrl(),
                            "",
                            parseUserId(playlist.getUserId()),
                            -1));
                    // The payload gets an empty string and -1 in fixed positions, next to the
                    // parsed user id.
                    itemList.add(newListItemConfig);

                    // Example: limit 3 and 5 playlists give 3 rows with i at 3, and a More row if
                    // the total is 5.
                    if(i >= limit || i >= set.getPlaylists().length)
                        break;
                }

                // The More row is skipped only when i equals the total.
                if (i != set.getTotalPlaylists()) {
                    // Add More... result
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                    newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.playlistsHeader)));
                    newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                    newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                    newListItemConfig.setPayload(new JalsaLinListFragment.MorePlaylistsItem());
                    itemList.add(newListItemConfig);
                }
            }

            // As with featured stations, only getTopHitId() is compared when dropping a one-entry
            // podcast section.
            if (set.getPodcasts() != null && set.getPodcasts().length > 0 && isAlwaysAddable() && !(set.getPodcasts().length == 1 && set.getPodcasts()[0].getPodcastId() == set.getTopHitId())) {

                // Add podcasts header
                ListItemConfig fsHeaderItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, ItemViewType.TYPE_HEADER.ordinal());
                fsHeaderItemConfig.setCheckable(false);
                fsHeaderItemConfig.setTitle(getString(StringResourceIds.podcastsHeader).toUpperCase(Locale.getDefault()));
                itemList.add(fsHeaderItemConfig);

                int i = 0;
                int limit = getItemLimit();
                while (true) {
                    Podcast podcast = set.getPodcasts()[i++];
                    // Only the getTopHitId() match is skipped, and it adds one to the limit.
                    if(podcast.getPodcastId() == set.getTopHitId()) {
                        limit++;
                    } else {
                        ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemViewType.TYPE_PODCAST.ordinal());
                        newListItemConfig.setTitle(formatTitle(podcast.getTitle()));
                        newListItemConfig.setKey(podcast.getDescription());
                        String tileURL = ImageUtils.getScaledImageUrl(String.valueOf(podcast.getPodcastId()), ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL);
                        newListItemConfig.setSubtitle(tileURL);
                        // The payload takes the podcast's own image and description, not the
                        // scaled tile URL shown in the subtitle.
                        newListItemConfig.setPayload(new JalsaLinListFragment.PodcastItem(podcast.getPodcastId(), podcast.getTitle(), podcast.getImage(), podcast.getDescription()));
                        itemList.add(newListItemConfig);
                    }

                    if(i >= limit || i >= set.getPodcasts().length)
                        break;
                }

                // Uses getTotalPodcasts(), so a total beyond the delivered array keeps the More
                // row.
                if (i != set.getTotalPodcasts()) {
                    // Add More... result
                    ListItemConfig newListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ItemViewType.TYPE_MORE_RESULT.ordinal());
                    newListItemConfig.setTitle(String.format(getString(StringResourceIds.moreResultsFormat), getString(StringResourceIds.podcastsHeader)));
                    newListItemConfig.setIconRes(ResourceIds.moreResultsIcon);
                    newListItemConfig.setIndex(ResourceIdsSetSeven.moreResultsIndex);
                    newListItemConfig.setPayload(new JalsaLinListFragment.MorePodcastsItem());
                    itemList.add(newListItemConfig);
                }
            }
        }

        // Sections keep their fixed order regardless of size; an absent or empty array adds no
        // rows, not even a header.
        return itemList;
    }
}
