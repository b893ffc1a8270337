/*
 * Loads one page of genres through the shared TidalApi session on a background task and reports
 * the outcome as a local broadcast. On success the intent carries the result set under the result
 * action; on failure it carries the error and its enum under the start action. getResultCount
 * merges each received page into the ListState view model. toItemList turns a GenreResultSet into
 * art-and-text rows whose payload is the Genre itself. Subclasses supply the category filter, the
 * image type and the action broadcast when a genre is tapped.
 */
package tidal.browse;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Error;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import state.ListState;
import util.ArrayUtils;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import search2.DividerlessSearchFragment;

/**
 * The generic genre list fragment. Shows a list of genre items,
 * derived classes are responsible for defining the list contents.
 */
public abstract class GenreListFragment extends DividerlessSearchFragment {

	/**
	 * Set in onAttach and null before then, so a load task must not run before the fragment is
	 * attached.
	 */
	private TidalApi session;
    
    /**
     * Fetches one genre page. loadInBackground writes result or error on the worker thread, and
     * onPostExecute then reads them through deliverResult.
     */
    private class GenreLoadTask extends MediumPriorityAsyncTask {

    	/**
    	 * Stays null when the fetch throws.
    	 */
    	private GenreResultSet result;
    	/**
    	 * Stays null when the fetch succeeds.
    	 */
    	private Error error;
    	private final int offset;
    	private final int limit;

    	GenreLoadTask(int offset, int limit) {
    		this.offset = offset;
    		this.limit = limit;
    	}
    	
		@Override
		protected void onPostExecute(Object o) {
			// The object received here is the TidalResult that doInBackground returned from
			// loadInBackground, so this cast holds.
			deliverResult((TidalResult) o);
		}
		
		protected TidalResult loadInBackground(Void... arg0) {
			// Stays SUCCESS unless fetchGenres throws, so the returned value tells deliverResult
			// whether result or error was filled.
			TidalResult resultEnum = TidalResult.SUCCESS;
			try {
				// getGenreFilter is the subclass's category; offset and limit are passed through
				// unchanged.
				result = session.fetchGenres(getGenreFilter(), offset, limit);
			} catch (TidalException ex) {
				resultEnum = ex.getErrorEnum();
				error = ex.getError();
			}

			return resultEnum;
		}

		@SuppressWarnings("boxing")
		protected void deliverResult(TidalResult data) {
			
				
			if(data == TidalResult.SUCCESS) {
				final Intent resultsIntent = new Intent();
				resultsIntent.setAction(getResultAction());
				resultsIntent.putExtra("ResultSet", result);
				// Set to true on every success, so a single genre page is reported as the end of
				// the data whatever its size.
				resultsIntent.putExtra("NoMoreData", true);
				
				getLocalBroadcastManager().sendBroadcast(resultsIntent);
			} else {
				// The failure intent carries both the Error object from the exception and its
				// enum.
				final Intent failureIntent = new Intent();
				failureIntent.setAction(getStartAction());
				failureIntent.putExtra("com.solrovia.garrabex.tidal.error_code", error);
				failureIntent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", data);
				
				getLocalBroadcastManager().sendBroadcast(failureIntent);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The parameters are forwarded as the Void varargs that loadInBackground ignores.
			return loadInBackground((Void[]) params);
		}
    	
    }

	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		// Inflated with no parent. The root is cast to TextView on the next line, so the layout's
		// root must be a TextView or a ClassCastException follows.
		final View emptyView = inflater.inflate(ResourceIdsSetOne.emptyStateLayout, null, false);
		((TextView) emptyView).setText(StringResourceIds.noGenresText);
		return emptyView;
	}
	/**
	 * Anything other than a GenreResultSet, including null, throws IllegalStateException. A null
	 * genre array gives an empty list. For example, a set holding 3 genres yields 3
	 * LIST_ITEM_ART_TEXT rows.
	 */
	@Override
	protected List toItemList(Object dataSet) {
		if (!(dataSet instanceof GenreResultSet)) {
			throw new IllegalStateException("getListDataSet invoked with a type other than GenreResultSet");
		}

		final List<ListItemConfig> configs = new ArrayList<ListItemConfig>();
		final GenreResultSet resultSet = (GenreResultSet) dataSet;

		if (resultSet.getGenres() != null) {
			for (final Genre genre : resultSet.getGenres()) {
				final String genreName = genre.getName();
				// Built from the genre's image with the subclass's image type at medium size, then
				// stored in the row's subtitle field.
				String imageUrl = TidalImages.buildImageUrl(genre.getImage(), getGenreImageType(),
						TidalImages.ImageSize.SIZE_MEDIUM);

				ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
				listItemConfig.setTitle(genreName);
				listItemConfig.setSubtitle(imageUrl);
				// onListItemClick reads this Genre back, which is why its cast there holds.
				listItemConfig.setPayload(genre);
				configs.add(listItemConfig);
			}
		} 

		return configs;
	}
	@Override
	protected Drawable getNavigationIcon() {
		final TypedValue typedValue = new TypedValue();

		// With resolveRefs set to true, resourceId holds the resource the attribute points to; it
		// is passed with the tint resource to combineResources.
		getActivity().getTheme().resolveAttribute(AttrIds2.navigationIconAttr, typedValue, true);
		int themeRes = typedValue.resourceId;
		return ApplicationSingleton.combineResources(getResources(),
				ApplicationSingleton.resolveThemeResourceId(getActivity(), AttrIds2.iconTintAttr), themeRes);

	}
	@Override
	protected int getSecondaryLayoutId() {
		return -1;
	}
	@Override
	protected void onListItemClick(final AdapterView l, final View v, final int position, final long id,
			final ListItemConfig listItemConfig) {

		// Every row comes from toItemList, whose payloads are Genre objects.
		final Genre selection = (Genre) listItemConfig.getPayload();

		final Intent intent = new Intent();
		intent.putExtra("com.solrovia.garrabex.tidal.extra.genre_object", selection);
		intent.setAction(getActionName2());
		getLocalBroadcastManager().sendBroadcast(intent);

	}
	
	/**
	 * Subclass hooks: the image type used in toItemList, the category passed to fetchGenres and
	 * the action broadcast on a click.
	 */
	protected abstract TidalImages.ImageType getGenreImageType();
	protected abstract BrowseCategory getGenreFilter();
	protected abstract String getActionName2();
	
	@Override
	protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
		// Each task fetches only the offset and limit it is given.
		return new GenreLoadTask(offset, limit);
	}
	
	@Override
	protected Object getSavedResultSet() {
		return getSavedGenres();
	}

	@Override
	protected int getDefaultLimit() {
		// Number of items requested per page.
		return 20;
	}
    
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.listTheme;
	}
	
	@Override
	protected Class getViewModelClass() {
		// Must stay ListState, because getSavedGenres and setSavedGenres cast the view model to
		// it.
		return ListState.class;
	}
	
	@Override
	protected void handleTaskStarted(Intent intentToBroadcast) {
		// Only the action of the passed intent is replaced; its extras go out unchanged.
		intentToBroadcast.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
		getLocalBroadcastManager().sendBroadcast(intentToBroadcast);
	}
	/**
	 * Appends the received genres to any saved ones and returns the size of the newest page only.
	 * For example, 20 saved and 5 received leaves 25 saved and returns 5. A page with a null genre
	 * array returns 0.
	 */
	@Override
	protected int getResultCount(final Intent intent) {

		final GenreResultSet receivedResultSet = (GenreResultSet) intent.getSerializableExtra("ResultSet");
		final GenreResultSet savedResultSet = getSavedGenres();

		if (savedResultSet != null) {
			// Builds a new set instead of changing the saved one; only its genre array is set.
			final GenreResultSet newResultSet = new GenreResultSet();
			newResultSet.setGenres(ArrayUtils.concat(savedResultSet.getGenres(), receivedResultSet.getGenres()));
			setSavedGenres(newResultSet);
		} else {
			setSavedGenres(receivedResultSet);
		}

		final Genre[] genres = receivedResultSet.getGenres();
		return (genres != null ? genres.length : 0);
	}
	
	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String resultSetKey) {
		
	}
	@Override
	protected void saveResultSet(Bundle outState, String resultSetKey) {
        
	}

	@Override
	public void onAttach(Context activity) {
		new StringBuilder().append("onAttach this [").append(this).append("]");

		super.onAttach(activity);

		// Obtained after super.onAttach. Every later fetch in this fragment uses this instance.
		this.session = TidalApi.getInstance();
	}
    
	/**
	 * viewModel must be a ListState, matching the class returned by getViewModelClass.
	 */
	protected GenreResultSet getSavedGenres() {
		return ((ListState) viewModel).savedGenres;
	}
	
	/**
	 * getResultCount calls this with either the first page or a merged copy; the same ListState
	 * cast applies.
	 */
	protected void setSavedGenres(GenreResultSet genreResultSet) {
		((ListState) viewModel).savedGenres = genreResultSet;
	}

}
