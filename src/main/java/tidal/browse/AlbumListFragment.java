/*
 * Turns pages of albums from the Tidal SDK into list rows and loads more pages in the background.
 * AlbumLoadTask calls the subclass's fetchAlbums with an offset and limit. It then broadcasts
 * either the page under the result action or the error under the start action. getResultCount
 * takes an intent carrying that page under the same "ResultSet" key and appends it to the album
 * set held in the ListState view model. toItemList maps stored albums to ListItemConfig rows whose
 * AlbumItem payload drives taps and the row menu.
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
import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import app.tidal.TidalQualityMapper;
import state.ListState;
import util.ArrayUtils;

public abstract class AlbumListFragment extends MediaListFragment {

    /**
     * Set from TidalApi.getInstance() in onAttach, so it is null until the fragment is attached;
     * it is protected, so subclasses' fetchAlbums can reach it.
     */
    protected TidalApi tidalManager;

    @Override
    protected View getEmptyView2(final LayoutInflater layoutInflater) {
        // Inflated without a parent; the cast below requires the layout's root view to be a
        // TextView.
        final View view = layoutInflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        final TextView emptyTextView = (TextView) view;
        emptyTextView.setText(StringResourceIds.albums_empty);
        return view;
    }

    @Override
    protected List toItemList(final Object resultSet) {
        // A null argument fails this instanceof check too, so null also ends in the
        // IllegalStateException below.
        if(resultSet instanceof AlbumResultSet) {
            final AlbumResultSet albumResultSet = (AlbumResultSet)resultSet;
            final List<ListItemConfig> albumList = new ArrayList<ListItemConfig>();
            final Album[] albums = albumResultSet.getAlbums();
            // A null album array yields an empty list instead of an exception.
            final int albumCount = albums != null ? albums.length : 0;

            for (int i = 0; i < albumCount; i++) {
                final Album album = albums[i];
                // Each album's artist must be non-null here; every id is converted to a string so
                // the payload holds only strings.
                final String artistId = String.valueOf(album.getArtist().getId());
                final String name = album.getName();
                final String id = String.valueOf(album.getId());
                // Row art uses the small size of the album cover image.
                final String imageUrl = TidalImages.buildImageUrl(album.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);
                final String artistsName = album.getArtistsName();
                final String artistName = album.getArtistName();

                new StringBuilder()
                        .append(" Album id = ").append(id)
                        .append(" \t AlbumImageURl = ").append(imageUrl);

                // Row type with art, title, subtitle and a context menu whose entries come from
                // the album_item menu resource.
                final ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                config.setTitle(name);
                config.setContextMenuRes(ResourceIdsSetTwo.album_item);
                // The combined artists string is the row key, while the payload keeps both the
                // combined and the single artist name.
                config.setKey(artistsName);
                config.setSubtitle(imageUrl);
                // AlbumItem's constructor takes id before name, the reverse of MediaItem's, so the
                // argument order matters here.
                config.setPayload(new AlbumItem(id, name, artistId, artistName, artistsName, imageUrl));

                // The track sound quality is mapped to an integer code through TidalQualityMapper
                // and stored with setPosition on the row config.
                int soundQualityCode = getSoundQualityCode(album.getTrackSoundQuality());
                config.setPosition(soundQualityCode);
                albumList.add(config);
            }
            return albumList;
        }
        throw new IllegalStateException("getListDataSet invoked with a type other than AlbumResultSet");
    }

    @Override
    protected Drawable getNavigationIcon() {

        final TypedValue typedValue = new TypedValue();
        // The badge is resolved against the themed context's theme, then merged with the theme's
        // navigation icon into one drawable.
        getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationBadge, typedValue, true);
        final int badgeResId = typedValue.resourceId;
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIcon), badgeResId);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(final AdapterView l, final View v, final int position, final long id, final ListItemConfig listItemConfig) {
        // Rows with no config, no payload or a payload other than AlbumItem are ignored.
        if (listItemConfig != null && listItemConfig.getPayload() != null) {
            Object payload = listItemConfig.getPayload();
            if (payload instanceof AlbumItem) {
                final AlbumItem album = (AlbumItem) payload;
                final Intent albumClickIntent = new Intent();
                // The id string is parsed into a Long, so it must hold a number or Long.valueOf
                // throws NumberFormatException; artistId is sent as a string.
                albumClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.album_id", Long.valueOf(album.id));
                albumClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.album_image_url", album.imageUrl);
                albumClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.album_name", album.name);
                albumClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", album.artistId);
                // The artist_name extra carries the combined artistsName, not the single
                // artistName that the go-to-artist menu uses.
                albumClickIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", album.artistsName);
                albumClickIntent.setAction("com.solrovia.garrabex.tidal.album_contents_fragment");
                // Opening the album is requested only through this local broadcast and its action.
                getLocalBroadcastManager().sendBroadcast(albumClickIntent);
            }
        }
    }


    @Override
    protected PriorityAsyncTask createBackgroundTask(final int offset, final int limit) {
        // A new task per page, fixed to this offset and limit.
        return new AlbumLoadTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        // Reads the same ListState field as getResultSet, so it returns whatever getResultCount
        // last stored.
        return ((ListState) viewModel).albumResultSet;
    }


    @Override
    protected int getDefaultLimit() {
        // Album pages hold 20 items, while ArtistListFragment takes its page size from
        // TidalConstants.defaultLimit.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.album_list_theme;
    }

    @Override
    protected Class getViewModelClass() {
        return ListState.class;
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup root, final Bundle savedInstanceState) {
        final View view = super.createContentView(context, root, savedInstanceState);
        // Runs after the base content view is built, so the divider change applies to that view's
        // list.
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
        // Reads the page that AlbumLoadTask.deliverResult put under the "ResultSet" key.
        final AlbumResultSet albumAlbumResultSet = (AlbumResultSet) resultIntent.getSerializableExtra("ResultSet");
        final AlbumResultSet oldResultSet = getResultSet();


        // Merge example: 20 stored albums plus a page of 20 at offset 20 with total 55 store a set
        // of 40 albums, offset 20, total 55; old albums are passed to concat first, and the method
        // still returns 20, the new page's size alone.
        if (oldResultSet != null) {
            final AlbumResultSet resultSet = new AlbumResultSet();
            resultSet.setTotalNumberOfItems(albumAlbumResultSet.getTotalNumberOfItems());
            resultSet.setOffset(albumAlbumResultSet.getOffset());
            resultSet.setAlbums(ArrayUtils.concat(oldResultSet.getAlbums(), albumAlbumResultSet.getAlbums()));
            setResultSet(resultSet);
        } else {
            // First page: the received set is stored as it is.
            setResultSet(albumAlbumResultSet);
        }

        Album[] albums = albumAlbumResultSet.getAlbums();
        return (albums != null) ? albums.length : 0;
    }

    /**
     * Called from AlbumLoadTask's background step; a TidalException thrown here becomes a status
     * and an error object instead of propagating.
     */
    protected abstract AlbumResultSet fetchAlbums(int offset, int limit)
            throws TidalException;

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, final String key) {
        // Nothing to restore; results are kept in the view model.
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // The SDK instance is fetched only after super.onAttach has run.
        tidalManager = TidalApi.getInstance();
    }

    @Override
    protected void saveResultSet(final Bundle bundle, final String key) {
        // Nothing to save; results are kept in the view model.
    }

    /**
     * AsyncTask to load a list of albums
     */
    private class AlbumLoadTask extends MediumPriorityAsyncTask {

        /**
         * Offset and limit are fixed per task; resultSet and error below are written by loadAlbums
         * and read by deliverResult.
         */
        private final int offset;
        private final int limit;
        private AlbumResultSet resultSet;
        /**
         * Set only when fetchAlbums throws; sent as an extra on the failure broadcast.
         */
        private com.solrovia.garrabex.sdk.tidal.Error error;

        AlbumLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(final Object statusCode) {
            // The value cast here is the TidalResult that loadAlbums returns through
            // doInBackground.
            deliverResult((TidalResult) statusCode);
        }

        protected TidalResult loadAlbums(final Void... params) {
            TidalResult trackStatus = TidalResult.SUCCESS;
            try {
                // If this throws, resultSet stays null and the status becomes the exception's
                // error enum.
                resultSet = fetchAlbums(offset, limit);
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
                Album[] albums = resultSet.getAlbums();
                // NoMoreData is true only when this page reaches the total exactly: offset 40, 20
                // albums and total 60 give 60 == 60, true; with total 61 it is false. A null album
                // array counts as zero.
                resultIntent.putExtra("NoMoreData",
                        (albums != null ? albums.length : 0) + resultSet.getOffset() == resultSet.getTotalNumberOfItems());
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                final Intent resultIntent = new Intent();
                // Failure is broadcast under the start action with both the SDK error object and
                // its enum.
                resultIntent.setAction(getStartAction());
                resultIntent.putExtra("com.solrovia.garrabex.tidal.error_code", error);
                resultIntent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", trackStatus);
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // Params are cast to Void[] only to fit loadAlbums' signature; loadAlbums does not
            // read them.
            return loadAlbums((Void[]) params);
        }

    }

    protected AlbumResultSet getResultSet() {
        // The view model must be a ListState, the class getViewModelClass names.
        return ((ListState)viewModel).albumResultSet;
    }

    protected void setResultSet(final AlbumResultSet resultSet) {
        ((ListState)viewModel).albumResultSet = resultSet;
    }

    protected int getSoundQualityCode(Object soundQuality) {
        // The argument is cast to TidalSoundQuality, so callers must pass that type.
        return TidalQualityMapper.toQualityCode((TidalSoundQuality) soundQuality);
    }
}
