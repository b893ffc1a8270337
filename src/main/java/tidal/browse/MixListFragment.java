/*
 * Loads mixes through the subclass's fetchMixes on a background task and reports the outcome as a
 * local broadcast. On success the broadcast carries the result set and a NoMoreData flag; on
 * failure it carries the error and its enum. toItemList renders each MixData as a row with art,
 * title, a comma-joined artist line and a context menu, with the mix itself as payload. Tapping a
 * row broadcasts the mix id, title and medium image URL to the mix contents action. onAttach sets
 * the session and controller, and received data is kept in the ListState view model.
 */
package tidal.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.Error;
import com.solrovia.garrabex.sdk.tidal.MixData;
import com.solrovia.garrabex.sdk.tidal.MixResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import state.ListState;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

/**
 * Base fragment that displays a list of mixes,
 * derived classes are responsible to define the list contents.
 */
public abstract class MixListFragment extends MediaListFragment {

	/**
	 * Protected so that subclasses' fetchMixes can use it. Both fields are null until onAttach
	 * runs.
	 */
	protected TidalApi session;
	protected ApplicationSingleton controller;
	
    /**
     * Runs one fetchMixes call per task, keyed by a string argument rather than by offset and
     * limit.
     */
    private class MixLoadTask extends MediumPriorityAsyncTask {

    	/**
    	 * Null if fetchMixes threw; error holds the exception's Error instead.
    	 */
    	private MixResultSet result;
    	private Error error;
    	private final String argument;
    	
    	MixLoadTask(String argument) {
    		this.argument = argument;
    	}
    	
		@Override
		protected void onPostExecute(Object o) {
			deliverResult((TidalResult) o);
		}
		
		/**
		 * Runs on the worker thread. A TidalException becomes a non-SUCCESS result that
		 * deliverResult turns into a failure broadcast.
		 */
		protected TidalResult loadInBackground(Void... arg0) {
			TidalResult resultEnum = TidalResult.SUCCESS;
			try {
				result = fetchMixes(argument);
			} catch (TidalException ex) {
				resultEnum = ex.getErrorEnum();
				error = ex.getError();
			}

			return resultEnum;
		}

		protected void deliverResult(TidalResult data) {
				
			if(data == TidalResult.SUCCESS) {
				final Intent resultsIntent = new Intent();
				resultsIntent.setAction(getResultAction());
				resultsIntent.putExtra("ResultSet", result);
				resultsIntent.putExtra("NoMoreData", (result.getMixData() != null));
				
				getLocalBroadcastManager().sendBroadcast(resultsIntent);
			} else {
				final Intent failureIntent = new Intent();
				failureIntent.setAction(getStartAction());
				failureIntent.putExtra("com.solrovia.garrabex.tidal.error_code", error);
				failureIntent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", data);
				
				getLocalBroadcastManager().sendBroadcast(failureIntent);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}
    	
    }

	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		// The layout root must be a TextView. Here the text is resolved with getString before it
		// is set.
		final View emptyView = inflater.inflate(ResourceIdsSetOne.emptyStateLayout, null, false);
		((TextView) emptyView).setText(getString(StringResourceIds.noMixesText));
		return emptyView;
	}
	/**
	 * Anything other than a MixResultSet, including null, throws IllegalStateException, and a null
	 * mix array gives an empty list. Each mix must supply a non-null artist array and image info
	 * with a small image, because these are read without checks.
	 */
	@Override
	protected List toItemList(Object dataSet) {
		if (!(dataSet instanceof MixResultSet)) {
			throw new IllegalStateException("getListDataSet invoked with a type other than MixResultSet");
		}

		final List<ListItemConfig> configs = new ArrayList<ListItemConfig>();
		final MixResultSet resultSet = (MixResultSet) dataSet;
		final MixData[] mixData = resultSet.getMixData();
		final int mixLength = (mixData != null ? mixData.length : 0);

		for (int i = 0; i < mixLength; ++i) {
			final MixData mix = mixData[i];
			final String mixTitle = mix.getTitle();
			
			ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
			listItemConfig.setTitle(mixTitle);
			listItemConfig.setContextMenuRes(ResourceIdsSetTwo.mixTitleRes);
			// Joins the artist names with a comma and no space; artists named Ana and Bo give
			// "Ana,Bo".
			StringBuilder artists = new StringBuilder();
			
			Artist[] mixArtists = mix.getArtists();
			for(Artist artist : mixArtists) {
				if(artists.length() == 0) {
					artists.append(artist.getName());
				} else {
					artists.append(",").append(artist.getName());
				}
			}
			
			// The joined artist names go into the row's key field.
			listItemConfig.setKey(artists.toString());
			
			// The list row uses the small image URL, while a click sends the medium one.
			String imageUrl = mix.getMixImageInfo().getSmallImage().getUrl();
			listItemConfig.setSubtitle(imageUrl);
			listItemConfig.setPayload(mix);
			configs.add(listItemConfig);
		}

		return configs;
	}

	@Override
	protected int getSecondaryLayoutId() {
		return -1;
	}
	@Override
	protected void onListItemClick(final AdapterView l, final View v, final int position, final long id,
			final ListItemConfig listItemConfig) {

		// Returns without broadcasting when the row has no config or its payload is missing or not
		// a MixData.
		if ((listItemConfig == null) || (listItemConfig.getPayload() == null)
				|| !(listItemConfig.getPayload() instanceof MixData))
			return;

		final MixData selection = (MixData) listItemConfig.getPayload();

		final Intent intent = new Intent();
		intent.putExtra("com.solrovia.garrabex.tidal.extra.mixes_id", selection.getId());
		intent.putExtra("com.solrovia.garrabex.tidal.extra.mixes_name", selection.getTitle());
		intent.putExtra("com.solrovia.garrabex.tidal.extra.mixes_image_url", selection.getMixImageInfo().getMediumImage().getUrl());
		// Sends the id, title and medium image URL under a fixed action rather than a
		// subclass-defined one.
		intent.setAction("com.solrovia.garrabex.tidal.mix_contents_fragment");
		getLocalBroadcastManager().sendBroadcast(intent);

	}
	
	/**
	 * Called on the worker thread; a thrown TidalException is reported as a failure broadcast.
	 */
	protected abstract MixResultSet fetchMixes(String argument) throws TidalException;
	
	@Override
	protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
		// The offset and limit are not used, and every task passes the same fixed argument.
		return new MixLoadTask("");
	}
	
	@Override
	protected Object getSavedResultSet() {
		return getSavedMixes();
	}

	@Override
	protected int getDefaultLimit() {
		return 20;
	}
    
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.mixListTheme;
	}
	
	@Override
	protected Class getViewModelClass() {
		return ListState.class;
	}
	
	@Override
	protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.createContentView(context, container, savedInstanceState);

		ListView listView = getListView();

		// Runs after super.createContentView has built the content view, then removes the list's
		// dividers.
		listView.setDivider(null);

		return contentView;
	}
	
	@Override
	protected void handleTaskStarted(Intent intentToBroadcast) {
		intentToBroadcast.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
		getLocalBroadcastManager().sendBroadcast(intentToBroadcast);
	}
	/**
	 * If nothing is saved yet, the received set is stored as is. Otherwise a new set holding only
	 * the received mixes replaces the saved one, so earlier pages are not kept. The method returns
	 * 0 in both cases.
	 */
	@Override
	protected int getResultCount(final Intent intent) {

		final MixResultSet receivedResultSet = (MixResultSet) intent.getSerializableExtra("ResultSet");
		final MixResultSet savedResultSet = getSavedMixes();

		if (savedResultSet != null) {
			final MixResultSet newResultSet = new MixResultSet();
			newResultSet.setMixData(receivedResultSet.getMixData());
			
			setSavedMixes(newResultSet);
		} else {
			setSavedMixes(receivedResultSet);
		}

		return 0;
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

		this.session = TidalApi.getInstance();
		// Shared application instance, exposed to subclasses together with session.
		this.controller = ApplicationSingleton.getInstance();
	}
    
	/**
	 * viewModel must be a ListState, matching the class returned by getViewModelClass.
	 */
	protected MixResultSet getSavedMixes() {
		return ((ListState) viewModel).savedMixes;
	}
	
	protected void setSavedMixes(MixResultSet mixResultSet) {
		((ListState) viewModel).savedMixes = mixResultSet;
	}

}
