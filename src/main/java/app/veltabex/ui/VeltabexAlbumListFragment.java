/*
 * Turns paged album results into list rows and loads further pages in the background.
 * createBackgroundTask builds an AlbumLoadTask that calls the subclass's fetchAlbums off the main
 * thread, then broadcasts either the page with a NoMoreData flag or the error through the local
 * broadcast manager. getResultCount takes a delivered page from that intent, appends it to the
 * albums held in the VeltabexSessionState view model and returns the page size. toItemList maps a
 * data set to rows whose payload is the Album. Loaded albums live only in the view model, so the
 * Bundle save and restore hooks do nothing.
 */
package app.veltabex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.veltabex.session2.VeltabexSessionState;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link VeltabexListFragment} implementation responsible for rendering a list of {@link Album}
 * objects.
 */
public abstract class VeltabexAlbumListFragment extends VeltabexListFragment {

	/**
	 * Set in onAttach from VeltabexManager.getInstance, so it is null before the fragment is
	 * attached.
	 */
	protected VeltabexManager veltabexService;

	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		// Inflated with no parent and not attached; the cast below needs the layout's root view to
		// be a TextView, or it throws ClassCastException.
		View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
		TextView emptyTextView = (TextView) emptyView;
		emptyTextView.setText(getHeaderText());
		return emptyTextView;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	protected List toItemList(Object listDataSet) {
		// A null argument also fails this check and throws.
		if (!(listDataSet instanceof AlbumDataSet)) {
			throw new IllegalStateException("getListDataSet invoked with a type other than AlbumDataSet");
		}
		ArrayList<ListItemConfig> itemList = new ArrayList<>();
		AlbumDataSet data = (AlbumDataSet) listDataSet;
		// A data set with a null item array gives an empty list rather than an exception.
		if (data.getItems() != null) {
			for (Album albumResult : data.getItems()) {
				String title = albumResult.getAlbumName();
				String key = albumResult.getArtistName();
                String icon = albumResult.getAlbumArtURI(Image.ImageSizeEnum.SMALL);
				// Each row has the album name as title, the artist name as key and the small art
				// URI as subtitle; the Album is kept as payload so the click and popup menu
				// handlers can get it back.
				ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
				item.setTitle(title);
				item.setKey(key);
				item.setSubtitle(icon);
				item.setTitleRes(getListItemType());
				item.setPayload(albumResult);
				itemList.add(item);
			}
		}
		return itemList;
	}

	@Override
	protected int getSecondaryLayoutId() {
		return -1;
	}

	@Override
	protected void onListItemClick(final AdapterView parent, View v, final int position, final long id,
			ListItemConfig item) {

		Object payload = item.getPayload();
		// Rows whose payload is not an Album are ignored. The broadcast carries the album and the
		// isFavoriteAlbum flag, which is false unless a subclass overrides it.
		if (payload instanceof Album) {
			Album selectedAlbum = (Album) payload;
			Intent intent = new Intent();
			intent.putExtra("com.solrovia.garrabex.veltabex.extra.album", selectedAlbum);
			intent.putExtra("com.solrovia.garrabex.veltabex.extra.is_favorite_album", isFavoriteAlbum());
            intent.setAction("com.solrovia.garrabex.veltabex.album_contents_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
	}

	@Override
	protected PriorityAsyncTask createBackgroundTask(int priority, int requiredItems) {
		// The first argument becomes the task's offset and the second its limit.
		return new AlbumLoadTask(priority, requiredItems);
	}

	/**
	 * Nothing is read from the Bundle. Loaded albums are held in VeltabexSessionState.albums.
	 */
	@Override
	protected void restoreResultSet(final Bundle inState, final String key) {

	}


	@Override
	protected Object getSavedResultSet() {
		// Relies on viewModel being a VeltabexSessionState, the class getViewModelClass names. Any
		// other type fails the cast.
		return ((VeltabexSessionState)viewModel).albums;
	}

    @Override
    protected int getDefaultLimit() {
        // Page size of 20 albums.
        return 20;
	}

    /**
     * Same field as getSavedResultSet, but typed; null until the first page is stored.
     */
    protected AlbumDataSet getResultSet() {
        return ((VeltabexSessionState)viewModel).albums;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listTheme;
    }

    @Override
    protected Class getViewModelClass() { return VeltabexSessionState.class; }


	@Override
	protected void handleTaskStarted(Intent intent) {
		// Reuses the intent it is given, setting only its action before broadcasting it.
		intent.setAction("com.solrovia.garrabex.veltabex.load_failure_intent_action");
		getLocalBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Called from the load task's doInBackground with its offset and limit unchanged. A thrown
	 * VeltabexException becomes an error broadcast.
	 */
	protected abstract AlbumDataSet fetchAlbums(int offset, int limit) throws VeltabexException;

	@Override
	protected int getResultCount(Intent intent) {
		// Example: 20 albums are stored and a page of 20 arrives with offset 20 and total 45; the
		// stored set becomes 40 items with offset 20 and total 45 and the method returns 20. If
		// the extra is not an AlbumDataSet or has a null item array, stored state is untouched and
		// 0 is returned.
		Object resultSet = intent.getSerializableExtra("ResultSet");
		int count = 0;
		if (resultSet instanceof AlbumDataSet && ((AlbumDataSet)resultSet).getItems() != null) {
			AlbumDataSet playlistSubscription = (AlbumDataSet)resultSet;
			// Append the newly loaded page to the albums loaded so far
			if (getResultSet() != null && getResultSet().getItems() != null) {
				// Offset, limit and total are taken from the new page only, not from the stored
				// set.
				AlbumDataSet concatenated = new AlbumDataSet();
				concatenated.setItems(ArrayUtils.concat(getResultSet().getItems(), playlistSubscription.getItems()));
				concatenated.setTotal(playlistSubscription.getTotal());
				concatenated.setLimit(playlistSubscription.getLimit());
				concatenated.setOffset(playlistSubscription.getOffset());
				setResultSet(concatenated);
			}
			else {
				// With nothing stored yet, or a stored set with null items, the new page replaces
				// it as is.
				setResultSet(playlistSubscription);
			}
			// Counts only the new page, not the combined list.
			count = playlistSubscription.getItems().length;
		}
		return count;
	}

	@Override
	protected void saveResultSet(final Bundle outState, final String key) {

	}

	protected int getListItemType() {
		return ResourceIdsSetTwo.albumsTitle;
	}

	protected int getHeaderText() {
		return StringResourceIds.headerText;
	}

	/**
	 * -1 makes onCreateOptionsMenu inflate nothing; subclasses return a menu resource id to get
	 * one.
	 */
	protected int getOptionsMenuId() {
		return -1;
	}

    /**
     * Writes the field that getResultSet and getSavedResultSet read; the cast relies on
     * getViewModelClass.
     */
    protected void setResultSet(AlbumDataSet playlistSubscriptions) {
        ((VeltabexSessionState) viewModel).albums = playlistSubscriptions;
    }

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		this.veltabexService  = VeltabexManager.getInstance();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the view menu.
		int menuId = getOptionsMenuId();
		if (menuId >= 0) {
			inflater.inflate(menuId, menu);
		}
	}

	/**
	 * {@link PriorityAsyncTask} used for loading albums asynchronously from Veltabex.
	 */
	private class AlbumLoadTask extends MediumPriorityAsyncTask {

		/**
		 * Passed unchanged to fetchAlbums; nothing in the task changes it.
		 */
		private  int offset;

		private final int limit;

		/**
		 * Written by the background fetch and read by deliverResult after doInBackground has
		 * returned.
		 */
		private AlbumDataSet albumResult;

        /**
         * Set only when the fetch throws; stays null on success.
         */
        private com.solrovia.garrabex.sdk.veltabex.models.Error error;


		AlbumLoadTask(int offset, int limit) {
			this.offset = offset;
			this.limit = limit;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because doInBackground returns what fetchInBackground returns.
			deliverResult((VeltabexErrorCode) result);
		}

		protected VeltabexErrorCode fetchInBackground(Void ... params) {
			VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
			// Only VeltabexException is caught; its error enum replaces the success code and its
			// error model is kept for the failure broadcast.
			try {
				albumResult = fetchAlbums(offset, limit);
			} catch (VeltabexException e) {
				e.printStackTrace();
				result = e.getErrorEnum();
				error = e.getError();
			}
			return result;
		}

		protected void deliverResult(VeltabexErrorCode result) {
			if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
				Intent intent = new Intent();
				intent.setAction(getResultAction());
				intent.putExtra("ResultSet", albumResult);
                boolean noMoreData = false;
                if (albumResult != null) {
                    int albumsCount = (albumResult.getItems() != null ? albumResult.getItems().length : 0);
                    // Example: offset 40, 5 items, total 45 gives 5 + 40 == 45, so no more data.
                    // An empty page or a zero total also ends paging; a null result leaves the
                    // flag false.
                    if (albumsCount == 0 || albumResult.getTotal() == 0 || albumsCount + albumResult.getOffset() == albumResult.getTotal()) {
                        noMoreData = true;
                    }
                }
				intent.putExtra("NoMoreData", noMoreData);
				getLocalBroadcastManager().sendBroadcast(intent);
			}
			else {
                // The failure broadcast goes out under getStartAction and carries both the error
                // model and the enum code.
                Intent intent = new Intent();
                intent.setAction(getStartAction());
				intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code", error);
				intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", result);
				getLocalBroadcastManager().sendBroadcast(intent);
			}
		}

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInBackground((Void[]) params);
        }
    }

}
