/*
 * Loads pages of playlists through the subclass's fetchPlaylists on a background task and merges
 * each page into the ListState view model. The merged set is rendered as rows with art, title, a
 * track-count-and-duration line and a context menu. Success is broadcast with the page and a
 * NoMoreData flag derived from the page's offset, size and total; failure is broadcast with the
 * error and its enum. Tapping a row broadcasts the selected PlaylistItem's fields and the
 * isUserPlaylist flag. Subclasses can override isUserPlaylist, getRowLayoutId and
 * getEmptyTextResId.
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
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.Error;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import state.ListState;
import app.tidal2.TidalManager;
import util.ArrayUtils;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

/**
 * The generic playlist list fragment. Shows a list of playlists,
 * derived classes are responsible for defining the list contents.
 */
public abstract class PlaylistListFragment extends MediaListFragment {

	/**
	 * Protected for use by subclasses' fetchPlaylists; null until onAttach.
	 */
	protected TidalApi session;
    
    /**
     * Fetches one playlist page for its offset and limit. result or error is filled on the worker
     * thread and read in deliverResult.
     */
    private class PlaylistLoadTask extends MediumPriorityAsyncTask {

    	private PlaylistResultSet result;
    	private final int offset;
    	private final int limit;
    	private Error error;

    	PlaylistLoadTask(int offset, int limit) {
    		this.offset = offset;
    		this.limit = limit;
    	}
    	
		@Override
		protected void onPostExecute(Object o) {
			deliverResult((TidalResult) o);
		}
		
		protected TidalResult loadInBackground(Void... arg0) {
			TidalResult resultEnum = TidalResult.SUCCESS;
			try {
				// Subclass-defined fetch. A thrown TidalException is recorded in resultEnum and
				// error.
				result = fetchPlaylists(offset, limit);
			} catch (TidalException ex) {
				resultEnum = ex.getErrorEnum();
				error = ex.getError();
			}

			return resultEnum;
		}

		@SuppressWarnings("boxing")
		protected void deliverResult(TidalResult data) {
			
				
			if (data == TidalResult.SUCCESS) {
				final Intent resultsIntent = new Intent();
				resultsIntent.setAction(getResultAction());
				resultsIntent.putExtra("ResultSet", result);
				
				// A null playlist array counts as zero playlists.
				Playlist[] playlistResults = result.getPlaylists();
				int playlistCount = 0;
				if (playlistResults != null)
					playlistCount = playlistResults.length;
				
				// True only when the offset plus this page's count equals the server total. For
				// example, offset 40 with 20 playlists and a total of 60 gives true, while a total
				// of 75 gives false.
				resultsIntent.putExtra("NoMoreData", ((playlistCount + result.getOffset()) == result
						.getTotalNumberOfItems()));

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

	/**
	 * Defaults to false and is sent with every click broadcast so that receivers can tell user
	 * playlists apart.
	 */
	protected boolean isUserPlaylist() { return false; }
	
	
	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		final View emptyView = inflater.inflate(ResourceIdsSetOne.emptyStateLayout, null, false);
		((TextView) emptyView).setText(getEmptyTextResId());
		return emptyView;
	}
	/**
	 * Stores into the ListState view model; getResultCount passes either the first page or a
	 * merged copy.
	 */
	protected void setSavedPlaylists(PlaylistResultSet playlistResultSet) {
		((ListState) viewModel).savedPlaylists = playlistResultSet;
	}

	/**
	 * A null input gives an empty list, and null entries are skipped. The object is cast without
	 * an instanceof check, so any other type throws ClassCastException.
	 */
	@Override
	protected List toItemList(Object obj) {

		final List<ListItemConfig> configs = new ArrayList<ListItemConfig>();

		if (obj != null) {
			final PlaylistResultSet resultSet = (PlaylistResultSet) obj;
			final Playlist[] playlists = resultSet.getPlaylists();
			final int playlistCount = (playlists != null ? playlists.length : 0);

			for (int i = 0; i < playlistCount; i++) {
				final Playlist playlist = playlists[i];

				if (playlist == null)
					continue;

				final String title = playlist.getTitle();

				long duration = playlist.getDuration();
				final int trackCount = playlist.getNumberOfTracks();
				final int playlistId = playlist.getId();
				String playlistUUID = playlist.getUuid();
				String playlistETag = playlist.getETag();

				// When the playlist has no image, buildImageUrl is skipped and the URL keeps its
				// initial value.
				String imageUrl = "";
				if (playlist.getImage() != null) 
					imageUrl = TidalImages.buildImageUrl(playlist.getImage(), TidalImages.ImageType.TYPE_PLAYLIST, TidalImages.ImageSize.SIZE_LARGE);
				ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
				listItemConfig.setTitle(title);

				// getQuantityString chooses the plural form from trackCount and fills it with
				// trackCount and the formatted duration. For example, 12 tracks selects the form
				// for 12.
				listItemConfig.setKey(getResources().getQuantityString(ResourceIdsSetThree.playlistTrackCount, trackCount, trackCount, TidalManager.formatDuration(duration)));
				// The row menu comes from getRowLayoutId, which subclasses may override.
				listItemConfig.setContextMenuRes(getRowLayoutId());
				listItemConfig.setSubtitle(imageUrl);
				// The numeric id is turned into a string by concatenation before the PlaylistItem
				// is built from title, id, image URL, UUID and ETag.
				listItemConfig.setPayload(new PlaylistItem(title, ("" + playlistId), imageUrl, playlistUUID, playlistETag));
				configs.add(listItemConfig);
			}
		}

		return configs;
	}
	@Override
	protected Drawable getNavigationIcon() {
		final TypedValue typedValue = new TypedValue();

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

		// Rows whose payload is not a PlaylistItem are ignored and broadcast nothing.
		if (listItemConfig.getPayload() instanceof PlaylistItem) {

			final PlaylistItem selection = (PlaylistItem) listItemConfig.getPayload();

			final Intent intent = new Intent();
			intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", selection.getOwnerName());
			intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", selection.getName());
			intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url", selection.getImageUrl());
			intent.putExtra("com.solrovia.garrabex.tidal.extra.IS_USER_PLAYLIST", isUserPlaylist());
			intent.setAction("com.solrovia.garrabex.tidal.playlist_contents_fragment");
			getLocalBroadcastManager().sendBroadcast(intent);
		}

	}
	
	/**
	 * Called on the worker thread with the task's offset and limit; may throw TidalException.
	 */
	protected abstract PlaylistResultSet fetchPlaylists(int offset, int limit) throws TidalException;
	
	@Override
	protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
		return new PlaylistLoadTask(offset, limit);
	}
	
	@Override
	protected Object getSavedResultSet() {
		return getSavedPlaylists();
	}

	@Override
	protected int getDefaultLimit() {
		return 20;
	}
    
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.listTheme;
	}
	
	@Override
	protected Class getViewModelClass() {
		return ListState.class;
	}
	
	@Override
	protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.createContentView(context, container, savedInstanceState);

		ListView listView = getListView();

		listView.setDivider(null);

		return contentView;
	}
	
	@Override
	protected void handleTaskStarted(Intent intentToBroadcast) {
		intentToBroadcast.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
		getLocalBroadcastManager().sendBroadcast(intentToBroadcast);
	}
	/**
	 * Merges the received page into the saved set and returns the size of the received page only.
	 * With 20 saved at offset 0 and 20 received at offset 20 out of 45, the combined set holds 40
	 * playlists, takes offset 20 and total 45 from the new page, and the method returns 20.
	 */
	@Override
	protected int getResultCount(final Intent intent) {

		final PlaylistResultSet currentResultSet = (PlaylistResultSet) intent
				.getSerializableExtra("ResultSet");

		final PlaylistResultSet savedResultSet = getSavedPlaylists();
		if (savedResultSet != null) {
			// A new set is built rather than changing the saved one; its offset and total come
			// from the newest page.
			final PlaylistResultSet combinedResultSet = new PlaylistResultSet();
			combinedResultSet.setTotalNumberOfItems(currentResultSet.getTotalNumberOfItems());
			combinedResultSet.setOffset(currentResultSet.getOffset());

			combinedResultSet.setPlaylists(ArrayUtils.concat(savedResultSet.getPlaylists(),
					currentResultSet.getPlaylists()));
			setSavedPlaylists(combinedResultSet);
		} else {
			setSavedPlaylists(currentResultSet);
			
		}
		Playlist[] playlistResults = currentResultSet.getPlaylists();
		int playlistCount = 0;
		if (playlistResults != null)
			playlistCount = playlistResults.length;
		return playlistCount;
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

		// Obtained after super.onAttach; each fetch in this fragment reads this instance.
		this.session = TidalApi.getInstance();
	}
	
    
	/**
	 * Menu resource for each row, set in toItemList; subclasses may override it.
	 */
	protected int getRowLayoutId() {
		return ResourceIdsSetTwo.playlistRowLayout;
	}
	
	/**
	 * Empty-state text used by getEmptyView2; subclasses may override it.
	 */
	protected int getEmptyTextResId() {
		return StringResourceIds.noPlaylistsText;
	}
    
	/**
	 * viewModel must be a ListState, matching the class returned by getViewModelClass.
	 */
	protected PlaylistResultSet getSavedPlaylists() {
		return ((ListState) viewModel).savedPlaylists;
	}

}
