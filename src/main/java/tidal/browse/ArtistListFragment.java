/*
 * Lists artists from the Tidal SDK page by page, in the same pattern as AlbumListFragment.
 * ArtistLoadTask calls the subclass's fetchArtists, then broadcasts the page or the error.
 * getResultCount appends an incoming page to the artist set held in the ListState view model, and
 * toItemList turns the stored artists into rows with an ArtistItem payload. Unlike the album
 * version, a null result set gives an empty list, a count of zero and NoMoreData true instead of
 * failing. Subclasses can also replace the empty-list text through getEmptyText.
 */
package tidal.browse;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalConstants;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import state.ListState;
import util.ArrayUtils;

public abstract class ArtistListFragment extends MediaListFragment {

    /**
     * Set from TidalApi.getInstance() in onAttach and null before it; protected, so subclasses'
     * fetchArtists can reach it.
     */
    protected TidalApi tidalManager;


    @Override
    protected View getEmptyView2(final LayoutInflater layoutInflater) {
        final View view = layoutInflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        final TextView emptyTextView = (TextView) view;
        // The message comes from getEmptyText, so a subclass changes it by overriding that one
        // method.
        emptyTextView.setText(getEmptyText());
        return view;
    }

    @Override
    protected List toItemList(final Object resultSet) {
        final List<ListItemConfig> items = new ArrayList<ListItemConfig>();
        // A null set gives an empty list; any other type that is not an ArtistResultSet fails the
        // cast with ClassCastException.
        if (resultSet != null) {
            final ArtistResultSet artistResultSet = (ArtistResultSet) resultSet;
            final Artist[] artists = artistResultSet.getArtists();
            final int artistCount = (artists != null) ? artists.length : 0;

            for (int i = 0; i < artistCount; i++) {
                final Artist artist = artists[i];
                final String name = artist.getName();
                // Concatenating with "" gives the id's string form, as String.valueOf does in the
                // album list.
                final String id = "" + artist.getId();
                // Row art uses the small size of the artist picture.
                final String imageUrl = TidalImages.buildImageUrl(artist.getPicture(), TidalImages.ImageType.TYPE_ARTIST, TidalImages.ImageSize.SIZE_SMALL);

                // Row type with art, title and a context menu whose entries come from the
                // artist_item menu resource.
                final ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
                config.setTitle(name);
                config.setContextMenuRes(ResourceIdsSetTwo.artist_item);
                // The small picture URL is the row's art; this layout has no subtitle line.
                config.setImageUrl(imageUrl);
                // ArtistItem takes name before id, the same order as MediaItem.
                ArtistItem payload = new ArtistItem(name, id, imageUrl);
                config.setPayload(payload);
                items.add(config);
            }
        }
        return items;
    }

    @Override
    protected Drawable getNavigationIcon() {
        final TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationBadge, typedValue, true);
        final int largeBadgeResId = typedValue.resourceId;

        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIcon), largeBadgeResId);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(final AdapterView l, final View v, final int position, final long id, final ListItemConfig listItemConfig) {
        // listItemConfig must be non-null here; only an ArtistItem payload leads to a broadcast.
        final Object payload = listItemConfig.getPayload();
        if (payload instanceof ArtistItem) {
            final ArtistItem artist = (ArtistItem) payload;
            final Intent artistClickIntent = new Intent();
            // The id string is parsed into a Long, so it must hold a number or
            // NumberFormatException is thrown.
            artistClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", Long.valueOf(artist.id));
            artistClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artist.getName());
            artistClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artist.getImageUrl());
            // The artist screen is told that search is not disabled.
            artistClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.search_disabled", false);
            artistClickIntent.setAction("com.solrovia.garrabex.tidal.artist_contents_fragment");
            getLocalBroadcastManager().sendBroadcast(artistClickIntent);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(final int offset, final int limit) {
        // A new task per page, fixed to this offset and limit.
        return new ArtistLoadTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        // Same ListState field that getResultSet reads and getResultCount writes.
        return ((ListState) viewModel).artistResultSet;
    }


    @Override
    protected int getDefaultLimit() {
        // Page size comes from the SDK constant rather than the fixed 20 of the album list.
        return TidalConstants.defaultLimit;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.artist_list_theme;
    }

    @Override
    protected Class getViewModelClass() {
        return ListState.class;
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup root, final Bundle savedInstanceState) {
        final View view = super.createContentView(context, root, savedInstanceState);
        // Runs after the base content view is built, so the divider change applies to its list.
        getListView().setDivider(null);
        return view;
    }

    @Override
    protected void handleTaskStarted(final Intent resultIntent) {
        // The caller's intent is re-sent with this action and its extras left as they are.
        resultIntent.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(resultIntent);
    }

    @Override
    protected int getResultCount(final Intent resultIntent) {
        // The page that ArtistLoadTask.deliverResult put under "ResultSet"; it can be null when
        // fetchArtists returned null.
        final ArtistResultSet artistResultSet = (ArtistResultSet) resultIntent.getSerializableExtra("ResultSet");
        int artistCount = 0;
        // A null page leaves the stored set untouched and is counted as zero.
        if (artistResultSet != null) {
            final ArtistResultSet oldResultSet = getResultSet();
            // Merge example: 50 stored artists plus a page of 25 at offset 50 with total 80 store
            // a set of 75 artists, offset 50, total 80; old artists are passed to concat first and
            // 25 is returned.
            if (oldResultSet != null) {
                final ArtistResultSet resultSet = new ArtistResultSet();
                resultSet.setOffset(artistResultSet.getOffset());
                resultSet.setTotalNumberOfItems(artistResultSet.getTotalNumberOfItems());
                resultSet.setArtists(ArrayUtils.concat(oldResultSet.getArtists(), artistResultSet.getArtists()));
                setResultSet(resultSet);
            } else {
                setResultSet(artistResultSet);
            }

            Artist[] artists = artistResultSet.getArtists();
            artistCount = (artists != null) ? artists.length : 0;
        }
        return artistCount;
    }

    /**
     * Called from ArtistLoadTask's background step; a null return is accepted downstream, and only
     * a thrown TidalException is reported as a failure.
     */
    protected abstract ArtistResultSet fetchArtists(int offset, int limit)
            throws TidalException;

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, final String key) {
        // Nothing to restore; results are kept in the view model.
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Fetched after super.onAttach, so it is null before attach.
        tidalManager = TidalApi.getInstance();
    }

    @Override
    protected void saveResultSet(final Bundle bundle, final String key) {
        // Nothing to save; results are kept in the view model.
    }

    /**
     * AsyncTask to load a list of artists
     */
    private class ArtistLoadTask extends MediumPriorityAsyncTask {

        /**
         * Fixed per task; resultSet and error below are written by loadArtists and read by
         * deliverResult.
         */
        private final int offset;
        private final int limit;
        private ArtistResultSet resultSet;
        /**
         * Set only when fetchArtists throws; sent on the failure broadcast.
         */
        private com.solrovia.garrabex.sdk.tidal.Error error;

        ArtistLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(final Object statusCode) {
            deliverResult((TidalResult) statusCode);
        }

        protected TidalResult loadArtists(final Void... params) {
            TidalResult trackStatus = TidalResult.SUCCESS;
            try {
                // On an exception resultSet keeps its previous value, null for a new task.
                resultSet = fetchArtists(offset, limit);
            } catch (TidalException e) {
                trackStatus = e.getErrorEnum();
                error = e.getError();
            }
            return trackStatus;
        }

        protected void deliverResult(final TidalResult trackStatus) {
            if (trackStatus == TidalResult.SUCCESS) {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());

                resultIntent.putExtra("ResultSet", resultSet);
                // Example: offset 75, 5 artists and total 80 sum to 80, so NoMoreData is true;
                // with total 90 it is false.
                Artist[] artists = resultSet != null ? resultSet.getArtists() : null;
                // A missing result set also counts as having no more data
                resultIntent.putExtra("NoMoreData",
                        (resultSet == null) || (artists != null ? artists.length : 0) + resultSet.getOffset() == resultSet.getTotalNumberOfItems());
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                final Intent resultIntent = new Intent();
                // Failure is broadcast under the start action with the SDK error object and its
                // enum.
                resultIntent.setAction(getStartAction());
                resultIntent.putExtra("com.solrovia.garrabex.tidal.error_code", error);
                resultIntent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", trackStatus);
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            }

        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // Params are cast only to fit loadArtists' signature; loadArtists does not read them.
            return loadArtists((Void[]) params);
        }

    }

    /**
     * Default empty-list message for the view built in getEmptyView2.
     */
    protected int getEmptyText() {
        return StringResourceIds.artists_empty;
    }

    protected ArtistResultSet getResultSet() {
        // The view model must be a ListState, as getViewModelClass names.
        return ((ListState) viewModel).artistResultSet;
    }

    protected void setResultSet(final ArtistResultSet resultSet) {
        ((ListState) viewModel).artistResultSet = resultSet;
    }
}
