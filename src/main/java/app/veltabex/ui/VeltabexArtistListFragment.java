/*
 * Turns paged artist results into list rows and loads further pages in the background.
 * createBackgroundTask builds an ArtistLoadTask that calls the subclass's fetchArtists off the
 * main thread and broadcasts either the page with a NoMoreData flag or the error. getResultCount
 * reads a delivered page from the intent, appends it to the artists held in the
 * VeltabexSessionState view model and returns the page size. toItemList maps a data set to rows
 * whose payload is the Artist. Loaded artists live only in the view model, so the Bundle hooks do
 * nothing.
 */
package app.veltabex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.veltabex.session2.VeltabexSessionState;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link VeltabexListFragment} implementation responsible for rendering a list of {@link Artist}
 * objects.
 */
public abstract class VeltabexArtistListFragment extends VeltabexListFragment {

	/**
	 * Set in onAttach; null before the fragment is attached.
	 */
	protected VeltabexManager veltabexService;

	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		// The cast below needs the inflated layout's root to be a TextView.
		View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
		TextView emptyTextView = (TextView) emptyView;
		emptyTextView.setText(getHeaderText());
		return emptyTextView;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	protected List toItemList(Object listDataSet) {
		// A null argument fails this check too and throws.
		if (!(listDataSet instanceof ArtistDataSet)) {
			throw new IllegalStateException("getListDataSet invoked with a type other than ArtistDataSet");
		}
		ArrayList<ListItemConfig> list = new ArrayList<>();
		ArtistDataSet data = (ArtistDataSet) listDataSet;
		Artist[] results = data.getItems();
		int size = results != null ? results.length : 0;
		// A null or empty item array returns the empty list before the loop.
		if (size <= 0) {
			return list;
		}
		for (Artist artistResult : results) {
			String text = artistResult.getArtistName();
            String icon = artistResult.getAlbumArtURI();
			ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
			item.setTitle(text);
			// Unlike album rows, artist rows also carry a summary resource.
			item.setSummaryRes(ResourceIds.artistSummary);
			// The key is a plural string picked by album count, with the count also as the format
			// argument, so a count of 3 selects the plural form and fills in 3.
			item.setKey(getResources().getQuantityString(ResourceIdsSetThree.albumCountPlural,
					artistResult.getAlbumsCount(), artistResult.getAlbumsCount()));
			item.setSubtitle(icon);
			item.setTitleRes(getListItemType());
			item.setPayload(artistResult);
			list.add(item);

		}
		return list;
	}

	@Override
	protected int getSecondaryLayoutId() {
		return -1;
	}

	@Override
	protected void onListItemClick(final AdapterView parent, View v, final int position, final long id,
			ListItemConfig item) {
		Object payload = item.getPayload();
		// Rows whose payload is not an Artist are ignored; the broadcast carries the artist and
		// isFavoriteArtist, false by default.
		if (payload instanceof Artist) {
			Artist selectedArtist = (Artist) payload;
			Intent intent = new Intent();
			intent.putExtra("com.solrovia.garrabex.veltabex.extra.artist", selectedArtist);
			intent.putExtra("com.solrovia.garrabex.veltabex.extra.is_favorite_artist", isFavoriteArtist());
            intent.setAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
	}

	@Override
	protected PriorityAsyncTask createBackgroundTask(int priority, int requiredItems) {
		// The first argument becomes the task's offset and the second its limit.
		return new ArtistLoadTask(priority, requiredItems);
	}

	/**
	 * Nothing is read from the Bundle. Loaded artists are held in VeltabexSessionState.artists.
	 */
	@Override
	protected void restoreResultSet(final Bundle inState, final String key) {

	}

	@Override
	protected Object getSavedResultSet() {
		// Relies on viewModel being the VeltabexSessionState named by getViewModelClass.
		return ((VeltabexSessionState)viewModel).artists;
	}

	@Override
	protected int getDefaultLimit() {
		// Page size of 20 artists.
		return 20;
	}

    /**
     * Null until the first page is stored.
     */
    protected ArtistDataSet getResultSet() {
        return ((VeltabexSessionState)viewModel).artists;
    }



    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listTheme;
    }

    @Override
    protected Class getViewModelClass() { return VeltabexSessionState.class; }


	@Override
	protected void handleTaskStarted(Intent intent) {
		// Reuses the intent it is given, changing only its action.
		intent.setAction("com.solrovia.garrabex.veltabex.load_failure_intent_action");
		getLocalBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Called from the load task's background method with its offset and limit unchanged; a thrown
	 * VeltabexException becomes an error broadcast.
	 */
	protected abstract ArtistDataSet fetchArtists(int offset, int limit) throws VeltabexException;

	@Override
	protected int getResultCount(Intent intent) {
		int count = 0;
		if (intent.getSerializableExtra("ResultSet") instanceof ArtistDataSet) {
			ArtistDataSet artistDataSet =
					(ArtistDataSet) intent.getSerializableExtra("ResultSet");
			// A page with a null item array returns 0 without touching stored state.
			if (artistDataSet.getItems() == null) {
				return count;
			}
			// Append the newly loaded page to the artists loaded so far
			if (getResultSet() != null && artistDataSet.getItems() != null) {
				ArtistDataSet concatenated = new ArtistDataSet();
				concatenated.setItems(ArrayUtils.concat(getResultSet().getItems(), artistDataSet.getItems()));
				concatenated.setOffset(artistDataSet.getOffset());
				concatenated.setLimit(artistDataSet.getLimit());
				concatenated.setTotal(artistDataSet.getTotal());
				setResultSet(concatenated);
			}
			else {
				setResultSet(artistDataSet);
			}
			// Counts only the new page.
			count = artistDataSet.getItems().length;
		}
		return count;
	}

	@Override
	protected void saveResultSet(final Bundle outState, final String key) {

	}

	protected int getListItemType() {
		return ResourceIdsSetTwo.artistsTitle;
	}

	protected int getHeaderText() {
		return StringResourceIds.headerText;
	}


    /**
     * Writes the field getResultSet and getSavedResultSet read; the cast relies on
     * getViewModelClass.
     */
    protected void setResultSet(ArtistDataSet playlistSubscriptions) {
        ((VeltabexSessionState) viewModel).artists = playlistSubscriptions;
    }

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.veltabexService = VeltabexManager.getInstance();
	}

	/**
	 * {@link PriorityAsyncTask} used for loading artists asynchronously from Veltabex.
	 */
	private class ArtistLoadTask extends MediumPriorityAsyncTask {

		private  int offset;

		private final int limit;

		/**
		 * Written in the background and read in deliverResult after the fetch returns.
		 */
		private ArtistDataSet artistResult;

        /**
         * Set only when the fetch throws.
         */
        private com.solrovia.garrabex.sdk.veltabex.models.Error error;

		public ArtistLoadTask(int offset, int limit) {
			this.offset = offset;
			this.limit = limit;
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((VeltabexErrorCode) result);
		}

		protected VeltabexErrorCode fetchInBackground(Void ... params) {
			VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
			// Only VeltabexException is caught; its enum and error model feed the failure
			// broadcast.
			try {
				artistResult = fetchArtists(offset, limit);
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
				intent.putExtra("ResultSet", artistResult);
                // NoMoreData is true only when offset plus page size equals total: offset 20, 15
                // items, total 35 gives 35 == 35.
                int artistsCount = (artistResult.getItems() != null ? artistResult.getItems().length : 0);
				intent.putExtra("NoMoreData", artistsCount + artistResult.getOffset() ==
						artistResult.getTotal());
				getLocalBroadcastManager().sendBroadcast(intent);
			}
			else {
                // The failure broadcast uses getStartAction and carries both the error model and
                // the enum code.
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
