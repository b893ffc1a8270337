/*
 * Paged list of playlists whose loaded data lives in the VeltabexSessionState view model rather
 * than in the saved bundle. createBackgroundTask builds a PageLoadTask, which calls the subclass's
 * loadPage off the main thread. The task then broadcasts either the page with a NoMoreData flag or
 * an error code. getResultCount reads a result intent, appends its page to the stored playlists
 * and returns that page's size. toItemList turns a PlaylistDataSet into context-menu rows carrying
 * each Playlist as payload, and tapping a row broadcasts that playlist.
 */
package app.veltabex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.veltabex.session2.VeltabexSessionState;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of Veltabex playlists. Each page comes from loadPage in a background task, is announced
 * by local broadcast and is accumulated in the VeltabexSessionState view model.
 */
public abstract class VeltabexPlaylistListFragment extends VeltabexListFragment
{
    protected VeltabexManager veltabexManager;

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        // The view is inflated with no parent. Its text is getTitleResId, which defaults to the
        // empty-playlists string.
        TextView textEmpty = (TextView) inflater.inflate(ResourceIdsSetOne.empty_text_view, null, false);
        textEmpty.setText(getTitleResId());

        return textEmpty;
    }

    @Override
    protected List toItemList(Object dataSet)
    {
        // Only a PlaylistDataSet is accepted. Any other object, including null, throws because
        // instanceof is false for null.
        if (!(dataSet instanceof PlaylistDataSet))
            throw new IllegalStateException("getListDataSet invoked with a type other than PlaylistDataSet");

        List<ListItemConfig> listItemConfigs = new ArrayList<>();

        int count = 0;

        PlaylistDataSet playlistDataSet = (PlaylistDataSet) dataSet;
        Playlist[] playlists = playlistDataSet.getItems();

        // A null items array leaves count at 0, so an empty list is returned.
        if (playlists != null)
            count = playlists.length;

        if (count > 0)
        {
            for (Playlist playlist : playlists)
            {
                String title = playlist.getName();
                String username = playlist.getOwner().getName();

                ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItemConfig.setTitle(title);
                // The owner's name is inserted into the playlist_owner_format string and stored as
                // the row key.
                listItemConfig.setKey(String.format(getString(StringResourceIds.playlist_owner_format), username));

                // The first image, when the playlist has at least one, is passed to setSubtitle.
                if (playlist.getImages() != null && playlist.getImages().length > 0)
                    listItemConfig.setSubtitle(playlist.getImages()[0]);

                // getContextMenuId returns -1 here. Subclasses override it to supply their menu.
                listItemConfig.setContextMenuResId(getContextMenuId());
                listItemConfig.setPayload(playlist);

                listItemConfigs.add(listItemConfig);
            }
        }

        return listItemConfigs;
    }

    @Override
    protected int getSecondaryLayoutId()
    {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item)
    {
        // The cast relies on toItemList having set a Playlist as every row's payload.
        Playlist playlist = (Playlist) item.getPayload();

        Intent intent = new Intent();
        // The receiver must use these exact action and extra strings to pick up the playlist.
        intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_fragment");
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit)
    {
        return new PageLoadTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet()
    {
        // Reads the same view-model field as getDataSet, so the saved result is whatever pages
        // have been merged so far.
        return ((VeltabexSessionState) viewModel).playlists;
    }

    /**
     * Nothing is put in the bundle. Loaded pages are kept in VeltabexSessionState, which is where
     * getSavedResultSet reads them from.
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String key) { }

    @Override
    protected void saveResultSet(Bundle bundle, String key) { }

    protected abstract PlaylistDataSet loadPage(int offset, int limit) throws VeltabexException;

    protected PlaylistDataSet getDataSet()
    {
        return ((VeltabexSessionState) viewModel).playlists;
    }

    protected void setDataSet(PlaylistDataSet result)
    {
        ((VeltabexSessionState) viewModel).playlists = result;
    }

    @Override
    protected int getDefaultLimit()
    {
        // Twenty playlists are requested per page unless a subclass overrides this.
        return 20;
    }

    protected int getContextMenuId()
    {
        return -1;
    }

    protected int getTitleResId()
    {
        return StringResourceIds.empty_playlists;
    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.list_theme;
    }

    @Override
    protected Class getViewModelClass()
    {
        return VeltabexSessionState.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent)
    {
        Toast.makeText(getThemedContext(), getString(StringResourceIds.playlist_toast), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent)
    {
        // The "ResultSet" key must match the extra written in deliverResult.
        PlaylistDataSet result = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");

        // A missing result returns 0 and leaves the stored data unchanged.
        if (result == null)
            return 0;

        if (getDataSet() != null)
        {
            PlaylistDataSet existingResult = getDataSet();

            // Append the new page to the already loaded playlists
            PlaylistDataSet combined = new PlaylistDataSet();
            // Each call appends. For example, 20 stored items plus a new page of 15 are stored as
            // 35 items, so this must be called once per result intent or a page is stored twice.
            combined.setItems(ArrayUtils.concat(existingResult.getItems(), result.getItems()));
            // Offset and total come from the newest page, not from the earlier one.
            combined.setOffset(result.getOffset());
            combined.setTotal(result.getTotal());

            setDataSet(combined);
        }
        else
        {
            setDataSet(result);
        }

        // The count returned is the new page's size, 15 in the example above, not the combined 35.
        Playlist[] items = result.getItems();
        return items != null ? items.length : 0;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        veltabexManager = VeltabexManager.getInstance();
    }

    private class PageLoadTask extends MediumPriorityAsyncTask
    {
        /**
         * offset and limit are fixed at construction and passed unchanged to loadPage.
         */
        private int offset;
        private final int limit;
        /**
         * Written on the background thread by fetchPage and read in deliverResult after
         * onPostExecute. It is meaningful only when the error code is success.
         */
        private PlaylistDataSet result;

        public PageLoadTask(int offset, int limit)
        {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The cast holds because doInBackground returns the VeltabexErrorCode from fetchPage.
            deliverResult((VeltabexErrorCode) o);
        }

        /**
         * A VeltabexException becomes its error enum. Only when the result is success has result been
         * set by loadPage.
         */
        protected VeltabexErrorCode fetchPage(Void... params)
        {
            VeltabexErrorCode prisError = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;

            try
            {
                result = loadPage(offset, limit);
            }
            catch (VeltabexException e)
            {
                e.printStackTrace();
                // The exception's error enum replaces the default success code, so result keeps
                // whatever value it had before.
                prisError = e.getErrorEnum();
            }

            return prisError;
        }

        protected void deliverResult(VeltabexErrorCode errorCode)
        {
            if (errorCode == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS)
            {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", result);

                int itemCount = 0;

                Playlist[] items = result.getItems();

                if (items != null)
                    itemCount = items.length;

                // No more pages when nothing came back or the last page has been reached
                boolean fin = itemCount == 0 || result.getTotal() == 0 || (itemCount + result.getOffset() == result.getTotal());
                // Paging stops when the page is empty, the total is 0, or offset plus page size
                // reaches the total. For example, offset 20 with 15 items and total 35 ends
                // paging, while offset 0 with 20 items and total 35 does not.
                intent.putExtra("NoMoreData", fin);

                getLocalBroadcastManager().sendBroadcast(intent);
            }
            else
            {
                Intent intent = new Intent();
                // Failures are broadcast on the start action, not the result action, with only the
                // error code. No result or NoMoreData flag is sent.
                intent.setAction(getStartAction());

                intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The params array is cast to Void[] to match fetchPage's signature, which does not
            // read them.
            return fetchPage((Void[]) params);
        }
    }
}
