/*
 * Shows the signed-in user's playlists as a paged list and keeps that list in step with playlist
 * changes made elsewhere. The base list fragment gets a LoadPlaylistsTask for each page from
 * createBackgroundTask. That task fetches the page off the main thread and broadcasts either the
 * data set on the result action or an error code on the start action. getResultCount then appends
 * each received page to the PlaylistDataSet held in the RhapsodyCatalog view model, and toItemList
 * turns that set into rows whose payload is a PlaylistKey, read by the click and popup-menu
 * handlers. A local receiver, registered between onViewCreated and onDestroyView, patches the held
 * set on delete and rename broadcasts and reloads from offset zero on the others.
 */
package app.playlists.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SortEnum;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemType;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;

import app.rhapsody.favorites.PlaylistTaskLauncher;
import app.rhapsody.favorites.Refreshable;
import app.rhapsody.catalog.RhapsodyCatalog;
import rhapsody.search.RhapsodySearchListFragment;
import util.ArrayUtils;

public class RhapsodyUserPlaylistsFragment extends RhapsodySearchListFragment implements Refreshable {

	// The receiver used to dynamically refresh the list when user's playlist data change. (such as deleting a user's
	// playlist)
	private BroadcastReceiver playlistReceiver;
	/**
	 * Built in onCreate with the four playlist-change actions the receiver tests for;
	 * onViewCreated registers with it, so onCreate must run before the view is created.
	 */
	private IntentFilter playlistFilter;
	/**
	 * Set in onAttach and read by LoadPlaylistsTask through getRhapsodyService, so a page load
	 * needs the fragment attached first or the service call sees null.
	 */
	private RhapsodyService rhapsodyService;
	/**
	 * Set in onAttach from the singleton's library helper; the rename and delete popup items hand
	 * off to it.
	 */
	private PlaylistTaskLauncher playlistActions;

	@Override
	public void onAttach(Context context) {
		new StringBuilder().append("onAttach this [").append(this).append("]");
		super.onAttach(context);
		rhapsodyService = RhapsodyService.getInstance();
		playlistActions = RhapsodySingleton.getInstance().getLibraryHelper();
	}

	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		TextView emptyView = (TextView) inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
		emptyView.setText(StringResourceIds.noPlaylistsMessage);
		return emptyView;
	}

	@Override
	protected boolean shouldUseActionBar() {
		return true;
	}

    /**
     * Loads one page of the user's playlists; the result is not applied directly but broadcast
     * locally, so the page reaches the list only through the result and start actions.
     */
    private class LoadPlaylistsTask extends MediumPriorityAsyncTask {

		private final int startIndex;
		private final int maxResults;
		/**
		 * Written by fetchPlaylists on the background thread and read by deliverResult afterwards;
		 * it stays null when the fetch throws, which is why deliverResult reads it only on
		 * success.
		 */
		private PlaylistDataSet playlistDataSet;

		LoadPlaylistsTask(int offset, int limit) {
			startIndex = offset;
			maxResults = limit;
		}

		protected RhapsodyErrorEnum fetchPlaylists(Void... params) {
			// Starts as success so that only a RhapsodyException changes the returned code; its
			// error enum becomes the result.
			RhapsodyErrorEnum rhapsodyErrorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
			try {
				String currentUserId = RhapsodyService.getInstance().getUserId();
                // The service takes the limit before the offset; the first page at the default
                // size is maxResults 20 and startIndex 0, sorted by modified date.
                playlistDataSet = getRhapsodyService(RhapsodyUserPlaylistsFragment.this).getUserPlaylists(currentUserId, SortEnum.MODIFIED_DATE, maxResults, startIndex);
			} catch (RhapsodyException exception) {
				rhapsodyErrorEnum = exception.getErrorEnum();
			}
			return rhapsodyErrorEnum;
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((RhapsodyErrorEnum) result);
		}

		protected void deliverResult(RhapsodyErrorEnum result) {
			if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
				Intent n = new Intent();
				n.setAction(getResultAction());
				n.putExtra("ResultSet", playlistDataSet);
				PlaylistData[] playlistData = playlistDataSet.getPlaylistData();
				// A null playlist array counts as a zero-length page. With the page size of 20, a
				// page of 7 gives NoMoreData true and a full page of 20 gives false, so a last
				// page of exactly 20 still leads to one more, empty, request.
				int listSize = playlistData != null ? playlistData.length : 0;
				// A page shorter than the page size means there is nothing more to load
				n.putExtra("NoMoreData", (20 != listSize));
				getLocalBroadcastManager().sendBroadcast(n);
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(getStartAction());
				// Only the error enum goes out, under this extra on the start action; no data set
				// is attached.
				errorIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", result);
				getLocalBroadcastManager().sendBroadcast(errorIntent);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Casts the generic params to Void[] for fetchPlaylists, which does not read them.
			return fetchPlaylists((Void[]) params);
		}
	}

	// Returns true if search is disabled, false otherwise
	private boolean isSearchDisabled() {
		// Fixed at false, so every playlist-contents broadcast below carries search_disabled
		// false.
		return false;
	}

    /**
     * Class represents a key to a particular rhapsody playlist
     */
    private static class PlaylistKey {
        private final String playlistId;
        private final String playlistName;

        PlaylistKey(final String playlistId, final String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;

        }

        static String getPlaylistId(PlaylistKey key) {
            return key.playlistId;
        }

        static String getPlaylistName(PlaylistKey key) {
            return key.playlistName;
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig listItem, int position) {
        // Rows whose payload is not a PlaylistKey fall through to false, reporting the menu item
        // as not handled.
        Object payload = listItem.getPayload();
        if (payload instanceof PlaylistKey) {
            PlaylistKey playlistKey = (PlaylistKey) payload;
            String playlistId = PlaylistKey.getPlaylistId(playlistKey);
            String playlistName = PlaylistKey.getPlaylistName(playlistKey);

            // Edit is handled here by broadcasting the playlist id, name and search flag to open
            // the contents editor; the other two items pass the id and name to the playlist
            // launcher.
            if (menuItem.getItemId() == ViewIds.editPlaylist) {
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled());
                intent.setAction("com.solrovia.garrabex.rhapsody.playlist_contents_edit_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            } else if (menuItem.getItemId() == ViewIds.renamePlaylist) {
                playlistActions.createPlaylist(getActivity(), playlistId, playlistName);
            } else if (menuItem.getItemId() == ViewIds.deletePlaylist) {
                playlistActions.editPlaylist(getActivity(), playlistId, playlistName);
            } else {
                // Unknown items on a playlist row also return false, so only the three recognised
                // ids report the selection as handled.
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItem) {
        // Clicks on rows without a PlaylistKey do nothing; otherwise the same id, name and search
        // flag as the edit path go out under the plain contents action.
        if (listItem.getPayload() instanceof PlaylistKey) {
            PlaylistKey playlistKey = (PlaylistKey)listItem.getPayload();
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", PlaylistKey.getPlaylistId(playlistKey));
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", PlaylistKey.getPlaylistName(playlistKey));
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled());
            intent.setAction("com.solrovia.garrabex.rhapsody.playlist_contents_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.userPlaylistsSubtitle);
    }

	@Override
	protected List toItemList(Object listDataSet) {
		// A null playlist array or null entries just yield fewer rows, possibly an empty list,
		// while any other data-set type throws.
		if (listDataSet instanceof PlaylistDataSet) {
			List<ListItemConfig> items = new ArrayList<>();
			PlaylistData[] playlistData = ((PlaylistDataSet) listDataSet).getPlaylistData();
			if (playlistData != null) {
				for (PlaylistData data : playlistData) {
					if (data != null) {
						String playlistName = data.getName();
						String playlistId = data.getId();

						ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
						// Only the displayed title is unescaped; the PlaylistKey keeps the name as
						// the service returned it, and that is what the click and menu broadcasts
						// carry.
						listItem.setTitle(RhapsodySingleton.getInstance().unescapeText(playlistName));
						listItem.setTitleRes(ResourceIdsSetTwo.listItemTitleStyle);
						// The row image URL is built from the playlist id at medium size, so no
						// image field from the service is needed.
						String albumImageUrl = RhapsodyImageUrls.getImageUrl(playlistId, RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                        listItem.setImageUrl(albumImageUrl);
						listItem.setPayload(new PlaylistKey(playlistId, playlistName));
						items.add(listItem);
					}
				}
			}
			return items;
		}
		throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyPlaylistResultSet");
	}

	@Override
	protected int getDefaultLimit() {
		// Page size for each request; deliverResult compares page length against the same 20, so
		// the two must change together.
		return 20;
	}

	/**
	 * Save and restore are left empty because the loaded playlists live in the RhapsodyCatalog
	 * view model, not in the bundle.
	 */
	@Override
	@MainThread
	protected void saveResultSet(final Bundle outState, String tag) { }

	@Override
	@MainThread
	protected void restoreResultSet(final Bundle data, String tag) { }

	@MainThread
	protected PlaylistDataSet getPlaylistDataSet() {
		// The cast relies on getViewModelClass returning RhapsodyCatalog; this playlists field is
		// the state shared by getResultCount, the receiver and onRefresh.
		return ((RhapsodyCatalog)viewModel).playlists;
	}

	@MainThread
	protected void setPlaylistDataSet(@Nullable PlaylistDataSet playlistDataSet) {
		((RhapsodyCatalog)viewModel).playlists = playlistDataSet;
	}

	@Override
	protected Object getSavedResultSet() {
		return getPlaylistDataSet();
	}

	@Override
	@MainThread
	protected int getResultCount(Intent intent) {
		int resultCount = 0;
		// Intents without a ResultSet extra change nothing and count as 0.
		if (intent.getSerializableExtra("ResultSet") != null) {

			PlaylistDataSet newSet = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");
			if (getPlaylistDataSet() != null) {
				// Append the newly loaded page to the playlists loaded so far
				PlaylistDataSet mergedSet = new PlaylistDataSet();
				// The merged set takes the newest page's metadata, and the arrays are concatenated
				// in load order: 20 held plus a page of 5 gives 25 entries.
				mergedSet.setMetaDataSet(newSet.getMetaDataSet());
				PlaylistData[] replacementArray = ArrayUtils.concat(getPlaylistDataSet().getPlaylistData(), newSet.getPlaylistData());
				mergedSet.setPlaylistData(replacementArray);
				setPlaylistDataSet(mergedSet);
			} else {
				setPlaylistDataSet(newSet);
			}

			// Returns the new page's size only, not the merged total, so the example above returns
			// 5.
			resultCount = newSet.getPlaylistData() != null ? newSet.getPlaylistData().length : 0;
		}
		return resultCount;
	}

	@Override
	protected PriorityAsyncTask createBackgroundTask(int startIndex, int limitCount) {
		return new LoadPlaylistsTask(startIndex, limitCount);
	}

	@Override
	protected String getDataKey() {
		return "RhapsodyUserPlaylistsFragment";
	}

	@Override
	protected Class getViewModelClass() {
		return RhapsodyCatalog.class;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// The manager key is added only on a fresh create, not after a restore; onRefresh and
			// the receiver act only when consume on this key returns true.
			RhapsodySingleton.getInstance().getRhapsodyManager().add("MyMusicPlaylistsFragment", null);
		}

		// Create a new intent filter to be used to dynamically update the list when changes to the playlists occur
		playlistFilter = new IntentFilter();

		// Add an action to the intent filter for adding to a playlist
		playlistFilter.addAction("com.solrovia.garrabex.rhapsody.add_to_playlist_success");

		// Add an action to the intent filter for renaming a playlist
		playlistFilter.addAction("com.solrovia.garrabex.rhapsody.rename_playlist_success");

		// Add an action to the intent filter for deleting a playlist
		playlistFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_success");

		// Add an action to the intent filter for deleting track(s) from a playlist
		playlistFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_track_success");

		playlistReceiver = new BroadcastReceiver() {
			// This receiver listens for the broadcast messages that it is registered to and gets called on each one
			@Override
			public void onReceive(Context context, Intent intent) {
				// Get the action from the intent
				final String action = intent.getAction();

				// Check whether the action is one of the playlist actions listened on
				boolean shouldRefreshList = false;
				// Any of the four filtered actions sets the flag, matching the actions added to
				// playlistFilter above.
				shouldRefreshList |= action.equals("com.solrovia.garrabex.rhapsody.add_to_playlist_success");
				shouldRefreshList |= action.equals("com.solrovia.garrabex.rhapsody.rename_playlist_success");
				shouldRefreshList |= action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_success");
				shouldRefreshList |= action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_track_success");

				if (shouldRefreshList) {
					// Changes are applied only when consume on the key added in onCreate returns
					// true; otherwise the broadcast is ignored.
					if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicPlaylistsFragment", null)) {
						// A whole-playlist delete, or a track delete whose is_playlist_size_one
						// extra is present and true, is handled locally by dropping that playlist
						// rather than reloading.
						if (action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_success") ||
								(action.equals("com.solrovia.garrabex.rhapsody.delete_playlist_track_success")
									&& intent.hasExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one")
								    && intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", false))) {
							if (getPlaylistDataSet() != null) {
								PlaylistData[] playlistDataArray = getPlaylistDataSet().getPlaylistData();
								// Entries carrying the broadcast playlist_id, matched ignoring
								// case, are left out of the new array.
								List<PlaylistData> refreshedDataList = new ArrayList<>();
								for (PlaylistData data: playlistDataArray) {
									if (!data.getId().equalsIgnoreCase(intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id"))) {
										refreshedDataList.add(data);
									}
								}
								// The held set is updated in place and the rows are rebuilt from
								// it without a network request; the offset is left unchanged.
								PlaylistData[] refreshedDataArray = refreshedDataList.toArray(new PlaylistData[0]);
								getPlaylistDataSet().setPlaylistData(refreshedDataArray);
								ArrayList list = new ArrayList<>(toItemList(getPlaylistDataSet()));
								setItems2(list);
							}
						} else if (action.equals("com.solrovia.garrabex.rhapsody.rename_playlist_success")) {
							if (getPlaylistDataSet() != null) {
								PlaylistData[] playlistData = getPlaylistDataSet().getPlaylistData();
								// Every entry whose id matches ignoring case gets the broadcast
								// name in place; the array is set back and the rows rebuilt, again
								// without a request.
								for (PlaylistData data: playlistData) {
									if (data.getId().equalsIgnoreCase(intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id"))) {
										data.setName(intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name"));
									}
								}
								getPlaylistDataSet().setPlaylistData(playlistData);
								ArrayList list = new ArrayList<>(toItemList(getPlaylistDataSet()));
								setItems2(list);
							}
						} else {
							// Add-to-playlist, and track deletes without the flag, land here: the
							// held data is dropped and loading restarts from offset 0.
							setPlaylistDataSet(null);
							setOffset(0);
							reloadListView();
						}
					}
				}
			}
		};
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Register the receiver to catch the broadcast messages and update the list accordingly
		getLocalBroadcastManager().registerReceiver(playlistReceiver, playlistFilter);
	}

	@Override
	public void onDestroyView() {
		// Unregisters the receiver that was registered in onViewCreated.
		getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
		super.onDestroyView();
	}

    /**
	 * This method causes the list of playlists to completely reload.
	 */
	@Override
	public void onRefresh() {
		// Reloads only when consume returns true for the key, the same gate the receiver uses;
		// clearing the data set first makes getResultCount start a new set instead of appending.
		if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicPlaylistsFragment", null)) {
			setPlaylistDataSet(null);
			setOffset(0);
			reloadListView();
		}
	}

	@Override
	protected int getSecondaryLayoutId() {
		return -1;
	}

	@Override
	protected String getResultAction() {
		return "com.solrovia.garrabex.rhapsody.user_playlist_success";
	}

	@Override
	protected String getStartAction() {
		return "com.solrovia.garrabex.rhapsody.user_playlist_fail";
	}

	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.userPlaylistsTheme;
	}

	@Override
	protected void handleTaskStarted(Intent result) {
		// Reuses the incoming intent with its extras and only changes its action before
		// rebroadcasting it.
		result.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
		getLocalBroadcastManager().sendBroadcast(result);
	}

	static RhapsodyService getRhapsodyService(RhapsodyUserPlaylistsFragment rhapsodyUserPlaylistsFragment) {
		// Lets the inner task read the service fetched in onAttach; it is null before attach.
		return rhapsodyUserPlaylistsFragment.rhapsodyService;
	}

}
