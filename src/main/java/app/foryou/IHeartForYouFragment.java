/*
 * Shows a paged For You list of stations and playlists and starts or opens playback when a row is
 * tapped. ForYouLoadTask fetches each page in the background, splices up to three recently played
 * stations into the first page, and reports success or failure by local broadcast. getResultCount
 * then appends the page to the view model's forYou set, and toItemList maps that set to
 * ListItemConfig rows. A receiver registered in createContentView reloads on update broadcasts and
 * fills in similar-artist subtitles as SimilarArtistTask results arrive.
 */
package app.foryou;

import app.briraria.JalsaLinHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.search2.JalsaLinListFragment;
import app.jalsalin.playlists.CustomRadioCreateTask;
import app.jalsalin.playlists.LiveStationCreateTask;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.playlists.SimilarArtistTask;
import app.jalsalin.playlists.TalkStationCreateTask;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import app.briraria.StationKind;
import app.briraria.SyncListener;
import app.playback2.PlaybackListener;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.CampaignId;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadio;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.CustomStationBasedOn;
import com.solrovia.garrabex.sdk.jalsalin.ForYou;
import com.solrovia.garrabex.sdk.jalsalin.ForYouDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFrom;
import com.solrovia.garrabex.sdk.jalsalin.Playlists;
import com.solrovia.garrabex.sdk.jalsalin.RecentPlayListInfo;
import com.solrovia.garrabex.sdk.jalsalin.StartReason;
import com.solrovia.garrabex.sdk.jalsalin.StationSortType;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import util.ArrayUtils;
import util.StringUtils;

/**
 * Playback start and stop callbacks do nothing here. A playback error triggers a reload broadcast,
 * and refresh() reloads only when a marker was left in the podcast cache while the view was gone.
 */
public class IHeartForYouFragment extends JalsaLinListFragment implements Refreshable, PlaybackListener, SyncListener {
    /**
     * Action broadcast to reload the For You list.
     */
    public final String forYouUpdateAction = "com.solrovia.garrabex.iheart.for_you_update";

    /**
     * Each task field is set when a click starts that kind of task and is set back to null only in
     * clearListener. While a field is non-null, further clicks of that kind start nothing.
     */
    private CustomRadioCreateTask customStationTask; // The background task used to
    // create a custom station

    private LiveStationCreateTask liveStationTask; // The background task to create
    // a live station
    private TalkStationCreateTask talkStationTask; // The background task to create
    // a talk station
    private String latitude;

    /**
     * Both coordinates come from the fragment arguments in onCreate or from restoreResultSet, and
     * may stay null. They are copied into every ForYouLoadTask.
     */
    private String longitude;
    /**
     * Queue of content ids, boxed as Long, that still need a similar-artist lookup. It is saved
     * and restored with the instance state, and restoring assigns whatever the bundle holds, which
     * is null if the key is missing; the null checks elsewhere allow for that.
     */
    private ArrayList pendingArtistIds = new ArrayList<>();

    /**
     * True from onCreate until the end of onDestroyView. onPlaybackError reads it to decide
     * whether to leave a refresh marker in the podcast cache.
     */
    private boolean isActive;
    /**
     * Created in createContentView and unregistered in onDestroyView, so updates are only received
     * while the view exists.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * {@inheritDoc}
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // The base class's limit becomes the task's page size and its offset becomes the page
        // offset; the constructor takes them in that order.
        return new ForYouLoadTask(limit, offset, latitude, longitude);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getSavedResultSet() {
        // Returns the pages merged so far by getResultCount. It is null after refresh() or an
        // update broadcast clears it, which makes the next load start again from the first page.
        return ((JalsaLinCatalog) viewModel).forYou;
    }

    /**
     * Background task to load the For You list.
     */
    private class ForYouLoadTask extends MediumPriorityAsyncTask {
        private int pageSize;
        private int offset;
        /**
         * Written by loadForYous on the worker thread and read by deliverResult on the main thread
         * once the task has finished.
         */
        private ForYouDataSet dataSet;
        /**
         * Counts the recently played entries spliced into the first page, so deliverResult can
         * tell how many rows the server itself returned. It stays zero for every later page.
         */
        private int insertedHits;
        private String latitude;
        private String longitude;

        /*
         * Method used to build the background task
         */
        public ForYouLoadTask(int pageSize, int pageOffset, String latitude, String longitude) {
            // The page size is the requested row count and the offset is the index of the first
            // row; together they pick which slice getForYouData returns.
            this.pageSize = pageSize;
            offset = pageOffset;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /*
         * Delivers the result of the background load.
         */
        @Override
        protected void onPostExecute(Object errorCode) {
            // doInBackground only ever returns a JalsaLinErrorCode from loadForYous, so this cast
            // always holds.
            deliverResult((JalsaLinErrorCode) errorCode);
        }

        /*
         * Loads the For You list in the background.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadForYous((Void[]) params);
        }

        /**
         * Returns SUCCESS unless the manager throws JalsaLinException, in which case the
         * exception's code is returned. dataSet keeps whatever was assigned before the throw, so
         * it is still null if getForYouData itself failed.
         */
        protected JalsaLinErrorCode loadForYous(Void... params) {
            JalsaLinErrorCode responseCode = JalsaLinErrorCode.SUCCESS;

            try {
                // One page is requested for the current profile with the collections campaign, and
                // the coordinates are passed through even when null.
                dataSet = jalsaLinManager.getForYouData(offset, pageSize,
                        CampaignId.FORYOU_COLLECTIONS.ordinal(), latitude, longitude, jalsaLinManager.getProfileId());

                //update dataSet with recently played data if first page.
                if (offset == 0) {
                    // Only the first page is merged with recent stations, and at most three are
                    // requested, starting from index 0.
                    RecentPlayListInfo hitsWrapper = jalsaLinManager.getRecentPlaylists(0, 3,
                            StationSortType.RECENTLY_PLAYED_STATIONS_LAST_PLAYED.ordinal(),
                            CampaignId.PLAYLIST_COLLECTIONS.ordinal());
                    // Splicing needs both the recent hits and the server rows. If either is
                    // missing, the page is delivered exactly as the server returned it and
                    // insertedHits stays zero.
                    if (hitsWrapper != null && hitsWrapper.getHits() != null && dataSet != null && dataSet.getForYous() != null) {
                        CustomRadioInfo[] hits = hitsWrapper.getHits();

                        ForYou[] forYous = dataSet.getForYous();
                        // Each hit is wrapped in a new ForYou that carries only its name, the
                        // recently played flag and the original CustomRadioInfo. toItemList later
                        // reads all of its row data from that CustomRadioInfo.
                        int forYouHitInsertLocation = 0;
                        for (int i = 0; i < hits.length; i++) {
                            CustomRadioInfo hit = hits[i];
                            ForYou forYouHit = new ForYou();
                            forYouHit.setName(hit.getName());
                            forYouHit.setIsRecentlyPlayed(true);
                            forYouHit.setCustomRadioInfo(hit);

                            // The positions apply to the array as it grows. So the first hit
                            // becomes row 1, the second becomes row 5 counting the first hit, and
                            // the third becomes row 8.
                            switch (i) {
                                case 0:
                                    forYouHitInsertLocation = 0;
                                    break;
                                case 1:
                                    forYouHitInsertLocation = 4;
                                    break;
                                case 2:
                                    forYouHitInsertLocation = 7;
                                    break;
                            }
                            // A position equal to the current length is allowed and appends the
                            // hit. Example: with 3 server rows, hit 0 goes to index 0 (length 4)
                            // and hit 1 goes to index 4 (length 5). Hit 2's position 7 is not
                            // below 6, so the loop stops.
                            if (forYouHitInsertLocation < forYous.length + 1) {
                                forYous = insertForYouAt(forYous, forYouHit, forYouHitInsertLocation);
                                insertedHits++;
                            } else {
                                // Later hits never get a smaller position, so once one position is
                                // past the end, no further hit can fit.
                                break;
                            }
                        }
                        // The spliced array replaces the server array inside the same data set
                        // that is broadcast.
                        dataSet.setForYou(forYous);
                    }
                }
            } catch (JalsaLinException exception) {
                // Save off the error code from the exception.
                responseCode = exception.getJalsaLinErrorEnum();
            }

            return responseCode;
        }

        /**
         * Builds a new array one element longer; the input array is left unchanged. Example: old
         * length 5 and index 4 copy elements 0 to 3, then the loop moves old[4] to new[5], and the
         * new item fills new[4]. With index equal to the old length, the loop body never runs and
         * the item is appended.
         */
        private ForYou[] insertForYouAt(ForYou[] oldForYous, ForYou newForYou, int index) {
            ForYou[] forYous = new ForYou[oldForYous.length + 1];

            System.arraycopy(oldForYous, 0, forYous, 0, index);

            // The loop walks downward from the last element and shifts every element at or after
            // index up by one place.
            for (int i = oldForYous.length - 1; i > index - 1; i--) {
                forYous[i + 1] = oldForYous[i];
            }

            forYous[index] = newForYou;
            return forYous;
        }

        /*
         * After this background task has completed, broadcast the result or the error code.
         */
        protected void deliverResult(JalsaLinErrorCode responseCode) {
            // Stays 0 when the data set has no rows, which also makes NoMoreData true.
            int count = 0;
            // Check the response code to see if the task succeeded or failed.
            if (responseCode == JalsaLinErrorCode.SUCCESS) {
                // Return success by sending the data set.
                Intent successIntent = new Intent();
                // The base list fragment is expected to listen for this result action and read the
                // ResultSet and NoMoreData extras.
                successIntent.setAction(getResultAction());
                successIntent.putExtra("ResultSet", dataSet);

                //adjust for the additional recently played items that are added into the results
                if (dataSet.getForYous() != null) {
                    // Takes off the recently played entries that were inserted on the first
                    // page. A full page of 20 plus 3 hits gives 23, so count is 20.
                    count = dataSet.getForYous().length - insertedHits;
                }
                // 20 matches getDefaultLimit, so a page is treated as full only when the server
                // returned exactly 20 rows. Example: 12 server rows plus 3 hits gives a count of
                // 12, so NoMoreData is true.
                boolean reachedEndOfList = (20 != count);
                successIntent.putExtra("NoMoreData", reachedEndOfList);


                getLocalBroadcastManager().sendBroadcast(successIntent);
            } else {
                // Return an error.
                Intent failIntent = new Intent();
                // Failures go out under getStartAction, which returns the for_you_failure action,
                // with the error code as an extra.
                failIntent.setAction(getStartAction());
                failIntent.putExtra("com.solrovia.garrabex.jalsalin.error_code", responseCode);
                getLocalBroadcastManager().sendBroadcast(failIntent);
            }
        }
    }

    /**
     * Maps each non-null ForYou to at most one row, in the order of the array. Recently played
     * entries are built from their CustomRadioInfo by station type. Server entries are built from
     * type and subType codes through the bind helpers. For every row built here, the subtitle
     * field holds an image URL and the key holds the text line. Anything that is not a
     * ForYouDataSet gives an empty list.
     */
    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();

        // Check if the result set is valid.
        if (resultSet instanceof ForYouDataSet) {
            // Cast the result set to a For You data set.
            ForYouDataSet forYouSet = (ForYouDataSet) resultSet;

            // Check if the request returned any hits.
            if (forYouSet != null && forYouSet.getForYous() != null) {
                // Curated collections and collection stations are shown only for registered users.
                boolean isCollectionsEnabled = jalsaLinManager.isRegistered();

                // Iterate over all of the included items.
                for (ForYou forYou : forYouSet.getForYous()) {
                    if (forYou != null) {
                        // A recently played entry is dropped when its name is empty or when its
                        // station type matches none of the branches below.
                        if (forYou.isRecentlyPlayed()) { // recently played hits
                            CustomRadioInfo hit = forYou.getCustomRadioInfo();
                            String title = hit.getName();
                            // Every recently played row shows the same localized key text, which
                            // sets it apart from the server rows.
                            String key = getString(StringResourceIds.recently_played_subtitle);
                            if (StringUtils.isNotEmpty(title)) { //only show if there is a name for the recently played item

                                String id = hit.getId();
                                long lastPlayed = hit.getLastPlayedDate();
                                String type = hit.getStationType();


                                String subtitle = "";
                                ListItemConfig listItem = null;

                                // ARTIST and TRACK stations share one layout. They differ only in
                                // where their image comes from.
                                if (type.contentEquals(StationKind.ARTIST.name())
                                        || hit.getStationType().contentEquals(StationKind.TRACK.name())) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                    String[] titleAS = title.split(" ");
                                    // A multi-word name ending in "Radio" is kept as it is, and
                                    // any other name is wrapped in station_title_format. Example:
                                    // "Jazz Radio" is kept, while "Jazz" and the single word
                                    // "Radio" are both formatted.
                                    if (titleAS.length != 1 && titleAS[titleAS.length - 1].contentEquals("Radio")) {
                                        listItem.setTitle(title);
                                    } else {
                                        listItem.setTitle(getString(StringResourceIds.station_title_format, title));
                                    }


                                    if (hit.getStationType().contentEquals(StationKind.ARTIST.name())) {
                                        // Artist stations take their image from the seed artist
                                        // id. Track stations take it from the id of their first
                                        // content item, and when there is no content the subtitle
                                        // stays empty.
                                        subtitle = ImageUtils.getScaledImageUrl(String.valueOf(hit.getSeedArtistId()),
                                                ImageUtils.ImageType.TYPE_ARTIST, ImageUtils.ImageSize.SIZE_SMALL);
                                    } else if (hit.getContent() != null) {
                                        subtitle = ImageUtils.getScaledImageUrl(String.valueOf(hit.getContent()[0].getId()),
                                                ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_SMALL);
                                    }
                                    listItem.setSubtitle(subtitle);
                                    listItem.setTitleRes(getListLayoutId2());
                                    // The seed artist id is the fourth constructor argument. The
                                    // click handler and canSelectItem compare the payload's
                                    // getTrackCount() against the playing station's seed artist
                                    // id.
                                    listItem.setPayload(new JalsaLinListFragment.RadioItem(id,
                                            title, lastPlayed, hit.getSeedArtistId(), subtitle, hit.isFavorite(), true));
                                } else if (hit.getStationType().contentEquals(StationKind.MOOD.name())) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);

                                    // When there is no content, id 0 is used for the image and the
                                    // payload, so the image URL is built from "0".
                                    long specialID = 0;
                                    if (hit.getContent() != null) { //get the id of the content for the station image
                                        specialID = hit.getContent()[0].getId();
                                    }
                                    subtitle = ImageUtils.getScaledImageUrl(String.valueOf(specialID),
                                            ImageUtils.ImageType.TYPE_FEATURED_STATION, ImageUtils.ImageSize.SIZE_SMALL);

                                    // Check if the title ends in the word 'Radio'. If it doesn't, format it as a station title.
                                    String[] titleAS = title.split(" ");
                                    if (titleAS.length != 1 && titleAS[titleAS.length - 1].contentEquals("Radio")) {
                                        listItem.setTitle(title);
                                    } else {
                                        listItem.setTitle(getString(StringResourceIds.station_title_format, title));
                                    }
                                    listItem.setSubtitle(subtitle);
                                    listItem.setTitleRes(getListLayoutId2());
                                    // The featured station id is the content id cast to int. The
                                    // station key is the MOOD name, and the hit's own id is passed
                                    // alongside it.
                                    listItem.setPayload(new JalsaLinListFragment.FeaturedStationItem((int) specialID, hit.getId(), title, subtitle,
                                            StationKind.MOOD.name(), hit.getLastPlayedDate(), hit.isFavorite(), true));
                                } else if (hit.getStationType().contentEquals(StationKind.LIVE.name())) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                    listItem.setTitle(title);
                                    subtitle = ImageUtils.getScaledImageUrl(id,
                                            ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_SMALL);
                                    listItem.setSubtitle(subtitle);
                                    // The LIVE station's string id is parsed as a long, so a
                                    // non-numeric id throws NumberFormatException.
                                    listItem.setPayload(new JalsaLinListFragment.LiveStationItem(Long.valueOf(id).longValue(), title, subtitle, lastPlayed, true));
                                    listItem.setTitleRes(getListLayoutId2());
                                } else if (hit.getStationType().contentEquals(StationKind.TALKSHOW.name())) {
                                    // The first content item's id, or 0, supplies both the show
                                    // image and the int passed third to CategoryItem. The click
                                    // handler uses that value, read back through getRank(), as the
                                    // talk station's seed show.
                                    long specialID = 0;
                                    if (hit.getContent() != null) { //get the id of the content for the show image
                                        specialID = hit.getContent()[0].getId();
                                    }
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                    listItem.setTitle(title);
                                    subtitle = ImageUtils.getScaledImageUrl(String.valueOf(specialID),
                                            ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_SMALL);
                                    listItem.setSubtitle(subtitle);
                                    listItem.setTitleRes(getListLayoutId2());
                                    listItem.setPayload(new JalsaLinListFragment.CategoryItem(String.valueOf(id), title, (int) specialID, subtitle, lastPlayed, true));
                                } else if (hit.getStationType().contentEquals(StationKind.COLLECTION.name()) && isCollectionsEnabled) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                                    listItem.setTitle(title);
                                    if (hit.getImageUrl() != null) {
                                        listItem.setSubtitle(hit.getImageUrl());
                                    }
                                    // The owner id must be a numeric string, because
                                    // Long.parseLong throws on null or on non-digits.
                                    listItem.setPayload(new JalsaLinListFragment.AlbumItem(hit.getPlaylistId(), hit.getName(), hit.getImageUrl(),
                                            "", Long.parseLong(hit.getOwnerId()), lastPlayed, true));
                                }
                                // listItem is still null when no branch matched, for example a
                                // COLLECTION hit for an unregistered user. Such hits add no row.
                                if (listItem != null) {
                                    listItem.setKey(key);
                                    itemList.add(listItem);
                                }
                            }
                        } else if (forYou.getContentId() != 0) { //skip items without a content id
                            // The label is preferred over the name, and whitespace-only values
                            // count as missing. When both are missing the title is an empty
                            // string.
                            String title = "";
                            if (forYou.getLabel() != null && !forYou.getLabel().trim().contentEquals("")) {
                                title = forYou.getLabel();
                            } else if (forYou.getName() != null && !forYou.getName().trim().contentEquals("")) {
                                title = forYou.getName();
                            }

                            // Check if the result has a subtitle.
                            String subtitle = "";
                            // The sub-label is preferred over the description. The chosen text
                            // becomes the row key, because the subtitle field later holds an image
                            // URL.
                            if (forYou.getSubLabel() != null && !forYou.getSubLabel().trim().contentEquals("")) {
                                subtitle = forYou.getSubLabel();
                            } else if (forYou.getDescription() != null && !forYou.getDescription().trim().contentEquals("")) {
                                subtitle = forYou.getDescription();
                            }

                            // Build the list item object based off of the type of object being added.
                            String subType = forYou.getSubType();
                            // type is compared exactly and subType ignoring case. Both must be
                            // non-null, because they are dereferenced without checks.
                            String type = forYou.getType();

                            // skip curated collections when collections are disabled, and skip the favorites list
                            if ((!type.contentEquals("DL") ||
                                    !subType.equalsIgnoreCase("CURATED") ||
                                    isCollectionsEnabled) &&
                                    (!type.contentEquals("CR") ||
                                            !subType.equalsIgnoreCase("FAVORITES"))
                                    ) {
                                ListItemConfig listItem;

                                // Curated playlists get a layout without a context menu and no
                                // title layout id. Every other row gets the context-menu layout.
                                if (type.contentEquals("DL") &&
                                        subType.equalsIgnoreCase("CURATED")) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                                } else { //radio stations
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                                    listItem.setTitleRes(getListLayoutId2());
                                }
                                // The key is set before binding. bindArtistOrTrackItem may later
                                // replace it with a placeholder or a similar-artist line.
                                listItem.setKey(subtitle);
                                // Bind the item according to its content type.
                                if (type.contentEquals("LRRM") ||
                                        type.contentEquals("LR")) {
                                    // For LRRM and LR, only the LIVE subtype is bound. Other
                                    // subtypes keep a row with no title or payload.
                                    if (subType.equalsIgnoreCase("LIVE")) {
                                        listItem = bindLiveStationItem(listItem, forYou, title, subtitle, type);
                                    }
                                } else if (type.contentEquals("LN") ||
                                        type.contentEquals("LRRL")) {
                                    // LN and LRRL rows are always bound as live stations, whatever
                                    // their subtype.
                                    listItem = bindLiveStationItem(listItem, forYou, title, subtitle, type);
                                } else if (type.contentEquals("CR") ||
                                        type.contentEquals("CRRL")) {
                                    // For CR and CRRL, only ARTIST and TRACK subtypes are bound.
                                    // The FAVORITES subtype was already filtered out above.
                                    if (subType.equalsIgnoreCase("ARTIST") ||
                                            subType.equalsIgnoreCase("TRACK")) {
                                        listItem = bindArtistOrTrackItem(listItem, forYou, title, type, subType);
                                    }

                                } else if (type.contentEquals("DL")) {
                                    if (subType.equalsIgnoreCase("LIVE")) {
                                        listItem = bindLiveStationItem(listItem, forYou, title, subtitle, type);
                                    } else if (subType.equalsIgnoreCase("CURATED")) {
                                        // This branch only runs for registered users, since the
                                        // filter above drops curated rows otherwise.
                                        listItem = bindCuratedPlaylistItem(listItem, forYou, title);
                                    } else if (!subType.equalsIgnoreCase("LINK") &&
                                            (subType.equalsIgnoreCase("ARTIST") ||
                                                    subType.equalsIgnoreCase("TRACK") ||
                                                    subType.equalsIgnoreCase("P4"))) {
                                        // P4 is accepted here but not under CR, so featured
                                        // stations are bound only for the DL type.
                                        listItem = bindArtistOrTrackItem(listItem, forYou, title, type, subType);
                                    }
                                } else {
                                    // Unknown types get an explicit null payload, and
                                    // onListItemClick ignores rows with a null payload.
                                    listItem.setPayload(null);
                                }

                                // Rows that passed the filter are added whether or not a bind
                                // helper ran, so an unbound row can appear without a title.
                                itemList.add(listItem);
                            }
                        }
                    }
                }
            }
        }

        return itemList;
    }


    /**
     * Fills a curated playlist row. The playlist image URL goes into the subtitle, and the
     * reporting key and owner id go into the AlbumItem payload.
     */
    private ListItemConfig bindCuratedPlaylistItem(ListItemConfig listItem, ForYou forYou, String title) {
        String id = forYou.getPlaylistId();
        String imageUrl = forYou.getImagePath();
        String contentObject = forYou.getReportingKey();
        long userId = forYou.getOwnerId();

        listItem.setSubtitle(imageUrl);
        listItem.setTitle(title);
        // -1 is passed as the last AlbumItem argument. The click handler reads the owner id back
        // through getReleaseTime() to set the playlist's user id.
        listItem.setPayload(new AlbumItem(id, title, imageUrl, contentObject, userId, -1L));
        return listItem;
    }

    /**
     * Artist and track rows get a station title, an image URL and a payload whose id is the
     * content id cast to int. Their key shows the similar-artist line once it is known. P4 rows
     * become featured stations. Any other subType returns the row unchanged.
     */
    private ListItemConfig bindArtistOrTrackItem(ListItemConfig listItem, ForYou forYou, String title, String type, String subType) {
        String subtitle = "";

        long contentId = forYou.getContentId();
        if (subType.contentEquals("ARTIST") ||
                subType.contentEquals("TRACK")) {

            if (subType.contentEquals("ARTIST")) {
                subtitle = ImageUtils.getScaledImageUrl(String.valueOf(contentId),
                        ImageUtils.ImageType.TYPE_ARTIST, ImageUtils.ImageSize.SIZE_SMALL);
                listItem.setPayload(new JalsaLinListFragment.ArtistItem((int) contentId, title, subtitle));
            } else if (subType.contentEquals("TRACK")) {
                subtitle = ImageUtils.getScaledImageUrl(String.valueOf(contentId),
                        ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_SMALL);
                listItem.setPayload(new JalsaLinListFragment.TrackItem((int) contentId, title, subtitle, ""));

            }
            listItem.setSubtitle(subtitle);
            // Artist and track titles are always wrapped in station_title_format, without the
            // "Radio" check used for recently played rows.
            listItem.setTitle(getString(StringResourceIds.station_title_format, title));
            // A null name means the lookup has not reported back yet. The receiver in
            // createContentView later sets the name and rebuilds the rows.
            if (forYou.getSimilarArtistsName() == null) {
                //the similar artist name is filled in when the similar artist task reports back, so queue this content id.
                if (!pendingArtistIds.contains(contentId)) {
                    // The contains check only blocks ids that are still waiting in the queue. Ids
                    // whose lookup has already started have been removed, so they can be queued
                    // again.
                    pendingArtistIds.add(contentId);
                    // A single space is used as a placeholder key while the lookup is pending.
                    listItem.setKey(" ");

                    // The id just added is started and removed at once, which leaves the queue
                    // empty again. Example: ids A and B bound in one pass each find a size of 1,
                    // so each starts its own task.
                    if (pendingArtistIds.size() == 1) {
                        SimilarArtistTask task = new SimilarArtistTask(getLocalBroadcastManager(), (Long) pendingArtistIds.remove(0));
                        task.execute(new Void[0]);
                    }
                }
            } else {
                // The stored name is already formatted with similar_artist_format by the update
                // receiver.
                listItem.setKey(forYou.getSimilarArtistsName());
            }
            return listItem;
        } else if (subType.contentEquals("P4")) {
            // P4 rows use the featured station image, and their title is kept unformatted.
            subtitle = ImageUtils.getScaledImageUrl(String.valueOf(contentId),
                    ImageUtils.ImageType.TYPE_FEATURED_STATION, ImageUtils.ImageSize.SIZE_SMALL);

            listItem.setTitle(title);
            listItem.setSubtitle(subtitle);
            // The payload carries the row type code as its station key and -1 in place of a
            // last-played time.
            listItem.setPayload(new JalsaLinListFragment.FeaturedStationItem((int) contentId, String.valueOf(contentId), title, subtitle, type, -1L, false));
            return listItem;
        }
        return listItem;
    }

    /**
     * Builds a LiveStation from the stream fields of the ForYou and stores it in the payload. With
     * it, a click can start the station without asking the manager for it first. The row subtitle
     * is the station image URL, while the text subtitle becomes the station description.
     */
    private ListItemConfig bindLiveStationItem(ListItemConfig listItem, ForYou forYou, String title, String subtitle, String type) {
        long contentId = forYou.getContentId();
        String band = forYou.getBand();
        String callLetters = forYou.getCallLetters();
        String secureRtmpStream = forYou.getSecureRtmpStream();
        String shoutcastStream = forYou.getShoutcastStream();
        String hlsStream = forYou.getHlsStream();
        String plsStream = forYou.getPlsStream();
        String imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(contentId),
                ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_SMALL);

        // The id is the content id cast to int. The payload keeps the full long content id.
        LiveStation deepLinkTargetStation = new LiveStation();
        deepLinkTargetStation.setBand(band);
        deepLinkTargetStation.setId((int) contentId);
        deepLinkTargetStation.setName(title);
        deepLinkTargetStation.setDescription(subtitle);
        deepLinkTargetStation.setCallLetters(callLetters);
        deepLinkTargetStation.setSecureRtmpStream(secureRtmpStream);
        deepLinkTargetStation.setShoutcastStream(shoutcastStream);
        deepLinkTargetStation.setHlsStream(hlsStream);
        deepLinkTargetStation.setPlsStream(plsStream);

        listItem.setSubtitle(imageUrl);
        listItem.setTitle(title);
        listItem.setPayload(new JalsaLinListFragment.LiveStationItem(contentId, title, imageUrl, type, deepLinkTargetStation));
        return listItem;
    }


    /**
     * Each payload kind first checks whether the same station is already playing or paused in the
     * active zone. If it is, the matching now-playing screen is opened; otherwise a create task is
     * started for it. Create tasks are started only while no task of that kind is in flight. Rows
     * with a null payload do nothing.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig listItem) {
        Intent intent;

        if (listItem.getPayload() != null) {
            if (listItem.getPayload() instanceof JalsaLinListFragment.LiveStationItem) {//live station item
                LiveStation pendingStation;

                // The station counts as current only when the zone's source is live radio and the
                // manager's current live station has the payload's id, compared as int.
                LiveStationItem stationPayload = (JalsaLinListFragment.LiveStationItem) listItem.getPayload();
                //check if this is the currently playing station. if so, navigate to now playing page instead of starting it again
                if ((playerManager.isPlaying(mainController.getActiveZone()) ||
                        playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO &&
                        jalsaLinManager.getCurrentLiveStation() != null &&
                        Integer.valueOf(stationPayload.getId()).intValue() == jalsaLinManager.getCurrentLiveStation().getId()) { //check if the currently playing is that of live radio station
                    openLiveRadioScreen();
                } else { //if not, start the task that starts the station
                    if (liveStationTask == null) {
                        // Rows built by bindLiveStationItem carry a station. For other live
                        // payloads, getLiveStation is called here on the calling thread to look
                        // the station up by id.
                        if (stationPayload.getLiveStation() == null) { //the station has to be retrieved first
                            pendingStation = jalsaLinManager.getLiveStation(String.valueOf(stationPayload.getId()));
                        } else { //the payload already has the station to play
                            pendingStation = stationPayload.getLiveStation();
                        }
                        // The fragment is passed as the listener, and the application context is
                        // used so the task does not hold the activity.
                        liveStationTask = new LiveStationCreateTask(
                                pendingStation,
                                getLocalBroadcastManager(),
                                this,
                                LiveStationCreateTask.Action.ADD,
                                getActivity().getApplicationContext());
                        liveStationTask.execute();
                    }
                }

            } else if (listItem.getPayload() instanceof ArtistItem) {//artist item
                // Artist rows match the playing custom radio by seed artist id, and the station is
                // created with CUSTOM_ARTIST from the payload id.
                ArtistItem stationPayload = (ArtistItem) listItem.getPayload();
                //check if this is the currently playing station. if so, navigate to now playing page instead of starting it again
                if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        jalsaLinManager.getCurrentCustomRadio().getSeedArtistId() == stationPayload.getId()) { //check if this a custom radio that was playing and that playing radio artist seed is the one that user just selected

                    openCustomRadioScreen();
                } else {
                    //play the station
                    if (customStationTask == null) {
                        // The played-from value records that the station was started from the For
                        // You list.
                        customStationTask = new CustomRadioCreateTask(
                                getLocalBroadcastManager(),
                                this,
                                CustomRadioCreateTask.Action.ADD,
                                stationPayload.getId(),
                                CustomStationBasedOn.CUSTOM_ARTIST, StartReason.PLAYLISTDETAILS, PlayedFrom.PLAYED_FROM_CR_FOR_YOU.getValue());
                        customStationTask.execute();
                    }
                }
            } else if (listItem.getPayload() instanceof JalsaLinListFragment.TrackItem) {
                // Track rows match the playing custom radio by track seed, and the station is
                // created with CUSTOM_TRACK and the SONG2START reason.
                TrackItem stationPayload = (TrackItem) listItem.getPayload();
                //check if this is the currently playing station. if so, navigate to now playing page instead of starting it again
                if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        jalsaLinManager.getCurrentCustomRadio().getTrackSeed() == stationPayload.getId()) { //check if this a custom radio that was playing and that playing radio track seed is the one that user just selected
                    openCustomRadioScreen();
                } else {
                    // This CustomRadio is filled in but not passed to the task; the task takes
                    // only the payload id.
                    CustomRadio pendingStation = new CustomRadio();
                    pendingStation.setRadioStationName(stationPayload.getName());
                    pendingStation.setTrackSeed(stationPayload.getId());

                    if (customStationTask == null) {
                        customStationTask = new CustomRadioCreateTask(
                                getLocalBroadcastManager(),
                                this,
                                CustomRadioCreateTask.Action.ADD,
                                stationPayload.getId(),
                                CustomStationBasedOn.CUSTOM_TRACK, StartReason.SONG2START, PlayedFrom.PLAYED_FROM_CR_FOR_YOU.getValue());

                        customStationTask.execute();
                    }

                }
            } else if (listItem.getPayload() instanceof FeaturedStationItem) {
                // A featured station matches whenever any custom radio is playing or paused,
                // whatever its id. In that case the custom radio screen opens instead of a new
                // station.
                FeaturedStationItem stationPayload = (FeaturedStationItem) listItem.getPayload();
                //check if any custom radio station is playing. if so, navigate to now playing page instead
                if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null) {
                    openCustomRadioScreen();
                } else {

                    //play the station
                    CustomRadio pendingStation = new CustomRadio();
                    // The featured payload id is a numeric string, because Integer.valueOf throws
                    // otherwise.
                    pendingStation.setFeaturedStationId(Integer.valueOf(stationPayload.getId()));
                    pendingStation.setRadioStationName(stationPayload.getTitle());
                    pendingStation.setStationType(stationPayload.getStationKey());

                    if (customStationTask == null) {
                        customStationTask = new CustomRadioCreateTask(
                                getLocalBroadcastManager(),
                                this,
                                CustomRadioCreateTask.Action.ADD,
                                Integer.valueOf(stationPayload.getId()),
                                CustomStationBasedOn.CUSTOM_LIVE, StartReason.PLAYLISTDETAILS, PlayedFrom.PLAYED_FROM_CR_FOR_YOU.getValue());
                        customStationTask.execute();
                    }

                }
            } else if (listItem.getPayload() instanceof AlbumItem) {
                // Opening a curated playlist is done by broadcasting a navigation intent, not by
                // starting playback.
                AlbumItem curatedPlaylsitPayload = (AlbumItem) listItem.getPayload();

                // Build the playlist to open.
                Playlists pendingPlaylist = new CuratedPlaylists();
                pendingPlaylist.setId(curatedPlaylsitPayload.getId());
                pendingPlaylist.setName(curatedPlaylsitPayload.getTitle());
                // The user id comes from the payload's getReleaseTime() value, which
                // bindCuratedPlaylistItem filled from the owner id.
                pendingPlaylist.setUserId(String.valueOf(curatedPlaylsitPayload.getReleaseTime()));

                // Create the intent to navigate to the playlist screen.
                intent = new Intent("com.solrovia.garrabex.jalsalin.my_playlist_details_fragment");
                // The playlist image URL is the one stored as the row subtitle.
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_image_url", curatedPlaylsitPayload.getSubtitle());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object", pendingPlaylist);
                // Send the intent.
                getLocalBroadcastManager().sendBroadcast(intent);
            } else if (listItem.getPayload() instanceof RadioItem) {
                // Recently played custom stations match the playing radio by comparing
                // getTrackCount() with its seed artist id, and that value is also the seed for the
                // new station.
                RadioItem stationPayload = (RadioItem) listItem.getPayload();
                //check if this is the currently playing station. if so, navigate to now playing page instead of starting it again
                if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        jalsaLinManager.getCurrentCustomRadio().getSeedArtistId() == stationPayload.getTrackCount()) { //check if this a custom radio that was playing and that playing radio artist seed is the one that user just selected
                    openCustomRadioScreen();
                } else {
                    //play the station
                    if (customStationTask == null) {
                        // The played-from value depends on the payload's isActive(): true reports
                        // a favorite station and false a recent one.
                        customStationTask = new CustomRadioCreateTask(
                                getLocalBroadcastManager(),
                                this,
                                CustomRadioCreateTask.Action.ADD,
                                stationPayload.getTrackCount(),
                                CustomStationBasedOn.CUSTOM_ARTIST, StartReason.PLAYLISTDETAILS,
                                stationPayload.isActive() ? PlayedFrom.PLAYED_FROM_CR_MY_STATION_FAV.getValue() :
                                        PlayedFrom.PLAYED_FROM_CR_MY_STATION_RECENT.getValue());
                        customStationTask.execute();
                    }
                }
            } else if (listItem.getPayload() instanceof CategoryItem) {
                // Talk rows match the playing talk station by its id string. canSelectItem
                // compares the rank against the seed show instead.
                final CategoryItem stationPayload = (CategoryItem) listItem.getPayload();
                //check if this is the currently playing station. if so, navigate to now playing page instead of starting it again
                if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone())) &&
                        playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK &&
                        jalsaLinManager.getTalkStation() != null &&
                        jalsaLinManager.getTalkStation().getTalkStationId().contentEquals(stationPayload.getId())) { //check if this a custom talk station that was playing and is the one that user just selected
                    openCustomTalkScreen();
                } else {
                    //play the station
                    if (talkStationTask == null) {
                        // The new talk station is seeded with the payload's getRank() value and
                        // named after the row title.
                        TalkStation pendingStation = new TalkStation();
                        pendingStation.setSeedShow(stationPayload.getRank());
                        pendingStation.setName(stationPayload.getTitle());

                        talkStationTask = new TalkStationCreateTask(
                                pendingStation,
                                0,
                                getLocalBroadcastManager(),
                                this,
                                TalkStationCreateTask.Action.ADD
                        );
                        talkStationTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Navigates to the custom radio page.
     */
    private void openCustomRadioScreen() {
        // The three open methods below differ only in their action string, and each leaves the
        // screen change to whoever receives the broadcast.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Navigates to the custom talk page.
     */
    private void openCustomTalkScreen() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_talk_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Navigates to the live station page.
     */
    private void openLiveRadioScreen() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_live_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected String getDataKey() {
        // Key under which the base class stores this list's state.
        return "JalsaLinForYouFragment";
    }

    @Override
    protected String getStartAction() {
        // Returned as the start action but used by ForYouLoadTask as the failure action for its
        // error broadcast.
        return "com.solrovia.garrabex.jalsalin.for_you_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.for_you_success";
    }

    @Override
    protected int getDefaultLimit() {
        // Page size for every load, and the same value deliverResult compares against to detect
        // the last page.
        return 20;
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    /**
     * Refreshes the For You data if it was marked for refresh after caching the last result set.
     */
    @Override
    public void refresh() {
        // The cache entry is used only as a marker left by onPlaybackError. When it is present, it
        // is removed and all merged pages and queued lookups are discarded before reloading from
        // the first page.
        if (JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent("ForYouFragment", null)) {
            ((JalsaLinCatalog) viewModel).forYou = null;
            clearPendingArtistIds();
            reloadListView();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set before the view exists, so onPlaybackError skips the marker from creation onward
        // until onDestroyView clears the flag.
        isActive = true;
        if (getArguments() != null) {
            // Coordinates come from the getArguments() bundle when one is present. Otherwise they stay as
            // they were, possibly null, and are passed to getForYou as they are.
            latitude = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.latitude");
            // Without arguments, the coordinates keep any values restoreResultSet may have set.
            longitude = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.logitude");
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle state) {
        // The base view is built first, and then the receiver is registered so updates arriving
        // while this view exists are handled.
        View view = super.createContentView(context, root, state);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.iheart.for_you_update");
        filter.addAction("com.solrovia.garrabex.iheart.similar_artist_update");

        // Runs on the main thread for local broadcasts, so it can change the view model and
        // rebuild rows directly.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    // An update discards the merged pages, the lookup queue and any refresh
                    // marker, and then reloads from offset 0.
                    case forYouUpdateAction:
                        ((JalsaLinCatalog) viewModel).forYou = null;
                        if (pendingArtistIds != null) {
                            pendingArtistIds.clear();
                        }
                        JalsaLinHelper.getInstance().getPodcastCache().remove("ForYouFragment", null);
                        reloadListView();
                        break;
                    // Each lookup result names one content id. Every matching artist or track
                    // entry gets the formatted name, and the rows are rebuilt so the key shows it.
                    case "com.solrovia.garrabex.iheart.similar_artist_update":
                        if (intent.getExtras() != null) {
                            String similarArtistName = intent.getStringExtra("com.solrovia.garrabex.jalsalin.list_item_subtitle");
                            long contentId = intent.getLongExtra("com.solrovia.garrabex.jalsalin.content_id", 0);

                            // Results with an empty name or content id 0 change nothing, but they
                            // still let the next queued lookup start.
                            if (((JalsaLinCatalog) viewModel).forYou != null && ((JalsaLinCatalog) viewModel).forYou.getForYous() != null &&
                                    StringUtils.isNotEmpty(similarArtistName) &&
                                    contentId != 0) {
                                ForYou[] forYous = ((JalsaLinCatalog) viewModel).forYou.getForYous();

                                for (ForYou forYou : forYous) {
                                    // Recently played entries are skipped. Server entries must
                                    // have a non-null subType here, because it is compared without
                                    // a check.
                                    if (forYou != null && !forYou.isRecentlyPlayed() &&
                                            (forYou.getSubType().contentEquals("ARTIST")
                                                    || forYou.getSubType().contentEquals("TRACK"))) {
                                        if (forYou.getContentId() == contentId) {
                                            forYou.setSimilarArtistsName(String.format(
                                                    getString(StringResourceIds.similar_artist_format),
                                                    similarArtistName));
                                        }
                                    }
                                }
                                ((JalsaLinCatalog) viewModel).forYou.setForYou(forYous);
                                // The rows are rebuilt only while the view exists. The updated
                                // data stays in the view model either way.
                                if (getView() != null) {
                                    setItems2(toItemList(((JalsaLinCatalog) viewModel).forYou));
                                }
                            }
                        }
                        // Starts at most one more queued lookup per result, so waiting ids are
                        // processed one after another.
                        if (!pendingArtistIds.isEmpty()) {
                            SimilarArtistTask task = new SimilarArtistTask(getLocalBroadcastManager(), (Long) pendingArtistIds.remove(0));
                            task.execute(new Void[0]);
                        }
                        break;
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(updateReceiver, filter);
        return view;
    }

    @Override
    protected int getResultCount(Intent intent) {
        int count = 0;
        // The result set is serialized into the intent by deliverResult and read back here.
        Object resultSet = intent.getSerializableExtra("ResultSet");

        // Check if the result set is valid.
        if (resultSet instanceof ForYouDataSet) {
            ForYouDataSet dataSet = (ForYouDataSet) resultSet;

            // Later pages are concatenated after the pages already held, so the list is built up
            // in load order. The first page, or a page after a reset, replaces the data instead.
            if (((JalsaLinCatalog) viewModel).forYou != null) {
                ForYouDataSet combinedForYous = new ForYouDataSet();
                combinedForYous.setForYou(ArrayUtils.concat(((JalsaLinCatalog) viewModel).forYou.getForYous(), dataSet.getForYous()));
                ((JalsaLinCatalog) viewModel).forYou = combinedForYous;
            } else {
                ((JalsaLinCatalog) viewModel).forYou = dataSet;
            }

            // Save off the current count.
            if (dataSet.getForYous() != null) {
                // The count includes any recently played entries spliced into the first page,
                // unlike the count used for NoMoreData.
                count = dataSet.getForYous().length;
            }
        }

        return count;
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String dataKey) {
        // Replaces the queue with the saved one, or with null when the bundle has no entry under
        // the key.
        pendingArtistIds = (ArrayList) savedState.getSerializable("com.solrovia.garrabex.jalsalin.pending_intent_key");
        // The coordinates are restored only when both were saved. Otherwise the current values are
        // kept.
        if (savedState.containsKey("LATITUDE") && savedState.containsKey("LONGITUDE")) {
            latitude = savedState.getString("LATITUDE");
            longitude = savedState.getString("LONGITUDE");
        }
    }

    @Override
    protected void saveResultSet(Bundle savedState, String dataKey) {
        savedState.putSerializable("com.solrovia.garrabex.jalsalin.pending_intent_key", pendingArtistIds);
        // The coordinates are saved only when both are non-empty, which matches the both-keys
        // check in restoreResultSet.
        if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
            savedState.putString("LATITUDE", latitude);
            savedState.putString("LONGITUDE", longitude);
        }
    }


    /**
     * Empties the lookup queue without starting any task. refresh() calls it before reloading.
     */
    public void clearPendingArtistIds() {
        if (pendingArtistIds != null) {
            pendingArtistIds.clear();
        }
    }


    @Override
    public void clearListener() {
        // Clearing all three fields lets the next click of each kind start a new task.
        if (customStationTask != null) {
            customStationTask = null;
        }

        if (liveStationTask != null) {
            liveStationTask = null;
        }

        if (talkStationTask != null) {
            talkStationTask = null;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringResourceIds.for_you_subtitle);
    }

    @Override
    protected boolean canSelectItem(ListItemConfig listItem, int position) {
        // A row is selected only while something is playing or paused in the active zone and the
        // row's payload matches what is playing. The matching uses the same ids as
        // onListItemClick, except for talk rows.
        if (playerManager.isPaused(mainController.getActiveZone()) ||
                playerManager.isPlaying(mainController.getActiveZone())) {
            if (listItem.getPayload() instanceof LiveStationItem) {
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO &&
                        jalsaLinManager.getCurrentLiveStation() != null &&
                        Integer.valueOf(((LiveStationItem) listItem.getPayload()).getId()).intValue() == jalsaLinManager.getCurrentLiveStation().getId();
            } else if (listItem.getPayload() instanceof ArtistItem) {//artist item
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        ((ArtistItem) listItem.getPayload()).getId() == jalsaLinManager.getCurrentCustomRadio().getSeedArtistId(); //check if this a custom radio that was playing and that playing radio artist seed is the one that user just selected
            } else if (listItem.getPayload() instanceof TrackItem) {//track item
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        ((TrackItem) listItem.getPayload()).getId() == jalsaLinManager.getCurrentCustomRadio().getTrackSeed(); //check if this a custom radio that was playing and that playing radio track seed is the one that user just selected
            } else if (listItem.getPayload() instanceof FeaturedStationItem) {
                // Featured station rows are never shown as selected.
                if (playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO) {
                    jalsaLinManager.getCurrentCustomRadio();
                }
                return false;
            } else if (listItem.getPayload() instanceof RadioItem) {//recently played custom radio item
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_RADIO &&
                        jalsaLinManager.getCurrentCustomRadio() != null &&
                        ((RadioItem) listItem.getPayload()).getTrackCount() == jalsaLinManager.getCurrentCustomRadio().getSeedArtistId(); //check if this a custom radio that was playing and that playing radio artist seed is the one that user just selected
            } else if (listItem.getPayload() instanceof CategoryItem) {//talk item
                // Talk rows match by their rank against the playing talk station's seed show,
                // which the click handler sets from the same rank.
                return playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_CUSTOM_TALK &&
                        jalsaLinManager.getTalkStation() != null &&
                        ((CategoryItem) listItem.getPayload()).getRank() == jalsaLinManager.getTalkStation().getSeedShow(); //check if this a custom talk that was playing and that playing talk show id is the one that user just selected
            }
        }
        return false;
    }

    @Override
    protected boolean isAddAllowed() {
        // Always allows adding for this list.
        return true;
    }


    /**
     * Playback start and stop need no list change, so these two callbacks are empty.
     */
    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackError() {
        // After onDestroyView the receiver is unregistered and isActive is false, so the update intent below
        // reaches no receiver here. The mark makes a later refresh() reload the list.
        if (!isActive) {
            // The marker is left in the podcast cache so that a later refresh() call reloads the
            // list.
            JalsaLinHelper.getInstance().getPodcastCache().add("ForYouFragment", null);
        }
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.iheart.for_you_update");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected PlaybackListener getActionListener() {
        // The fragment itself receives the playback callbacks defined above.
        return this;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered before super.onDestroyView, and isActive is cleared afterwards. From
        // then on onPlaybackError marks the cache for refresh.
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
        isActive = false;
    }
}
