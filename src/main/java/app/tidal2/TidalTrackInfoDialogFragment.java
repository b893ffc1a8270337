/*
 * Shows a dialog listing a track's contributors, one row per role with that role's names joined by
 * commas. onCreate() reads the track id from the fragment arguments, and createBackgroundTask()
 * builds a TrackInfoLoader that fetches contributors for that id. The loader broadcasts either a
 * success intent carrying the result set or a failure intent carrying the error code. The received
 * set is kept in contributorResults, saved and restored with the instance state, and turned into
 * list rows by toItemList().
 */
package app.tidal2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.Contributor;
import com.solrovia.garrabex.sdk.tidal.ContributorResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TidalTrackInfoDialogFragment extends ItemListFragment {
	/**
	 * Latest contributor result, set from a success intent or restored state; null until one
	 * arrives.
	 */
	private ContributorResultSet contributorResults;
	private String trackId;

	@Override
	protected void handleTaskStarted(Intent intent) {
		// Shows a short toast with fixed load-failure text.
		Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected int getResultCount(Intent intent) {
		// Takes the set from the "ResultSet" extra, the same key the loader writes, and reports a
		// count of zero.
		contributorResults = (ContributorResultSet) intent.getSerializableExtra("ResultSet");
		return 0;
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String key) {
		contributorResults = (ContributorResultSet) savedInstanceState.getSerializable(key);
	}

	@Override
	protected void saveResultSet(Bundle outState, String key) {
		outState.putSerializable(key, contributorResults);
	}

	@Override
	protected CharSequence getTitle3() {
		return getResources().getString(StringResourceIds.trackInfoTitle);
	}

	@Override
	protected View getEmptyView3(LayoutInflater layoutInflater) {
		View emptyView = layoutInflater.inflate(LayoutIds.emptyTextView, null, false);
		((TextView) emptyView).setText(StringResourceIds.emptyListText);
		return emptyView;
	}

	@Override
	protected int getListLayoutId() {
		return -1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Relabels the dialog button when the layout has one; a missing button is skipped.
		if(getView() != null)
		{
			Button okButton = (Button) getView().findViewById(ViewIds.dialogButton);
			if(okButton != null)
				okButton.setText(getResources().getString(StringResourceIds.dialogButtonText));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog uses the theme that getThemeResId() returns.
		return new AppCompatDialog(getActivity(), getThemeResId());
	}

	@Override
	protected List toItemList(Object resultSet) {
		final List itemList = new ArrayList<>();
		if (resultSet != null) {
			final Contributor[] contributors = ((ContributorResultSet) resultSet).getContributors();
			// A null contributor array is treated as empty, giving no rows.
			final int length = contributors != null ? contributors.length : 0;

			// Names are grouped under their role in contributor order, but HashMap gives no fixed
			// order between roles; e.g. (Producer, A), (Composer, B), (Producer, C) yields
			// Producer "A, C" and Composer "B".
			Map<String, List<String>> contributorMap = new HashMap<>();

			for (int i = 0; i < length; i++) {
				if (!contributorMap.containsKey(contributors[i].getRole())) {
					contributorMap.put(contributors[i].getRole(), new ArrayList<String>());
				}
				contributorMap.get(contributors[i].getRole()).add(contributors[i].getName());
			}

			Set set = contributorMap.entrySet();
			for (Object o1 : set) {
				final Map.Entry mEntry = (Map.Entry) o1;
				String role = (String) mEntry.getKey();
				final ListItemConfig itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
				itemConfig.setTitle(role);
				final ArrayList artistList = (ArrayList) mEntry.getValue();
				String contributor = "";
				// Appends ", " after every name but the last, so a single name gets no separator.
				for (int j = 0; artistList.size() > j; j++) {
					if (artistList.size() - 1 == j) {
						contributor += (String) artistList.get(j);
					} else {
						contributor += ((String) artistList.get(j)) + ", ";
					}
				}
				// The role is the row title and the joined names go into the key; rows cannot be
				// checked.
				itemConfig.setKey(contributor);
				itemConfig.setCheckable(false);
				itemList.add(itemConfig);
			}
		}
		return itemList;
	}

	@Override
	protected void onListItemClickAction(AdapterView parent, View view, int position, long id, ListItemConfig info) {
	}

	@Override
	protected PriorityAsyncTask createBackgroundTask(int startIndex,
													 int loadAmount) {
		// The result action becomes the loader's success action and the start action its failure
		// action, so a failed load is broadcast under getStartAction().
		return new TrackInfoLoader(
				trackId,
				startIndex,
				loadAmount,
				getResultAction(),
				getStartAction(),
				getLocalBroadcastManager());
	}

	@Override
	protected Object getSavedResultSet() {
		return contributorResults;
	}

	@Override
	protected int getDefaultLimit() {
		// Page size passed to the loader as its limit.
		return 50;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null)
		{
			trackId = args.getString("com.solrovia.garrabex.tidal.extra.track_id");
			new StringBuilder().append("TRACK_ID : ").append(trackId);
		}
	}

	@Override
	protected int getThemeResId() {
		return StyleIds.dialogTheme;
	}

	@Override
	protected String getStartAction() {
		return "com.solrovia.garrabex.tidal.track_info_fail";
	}

	@Override
	protected String getResultAction() {
		return "com.solrovia.garrabex.tidal.track_info_success";
	}

	@Override
	protected String getDataKey() {
		return TidalTrackInfoDialogFragment.class.getSimpleName();
	}

	/**
	 * Runs the contributor request in the background and reports the outcome as a local broadcast;
	 * resultSet is written by the background step and read when posting.
	 */
	private static class TrackInfoLoader extends PriorityAsyncTask {
		private final String trackId;
		private final int offset;
		private final int limit;
		private final String successAction;
		private final String failureAction;
		private final LocalBroadcastManager localBroadcastManager;
		private ContributorResultSet resultSet;


		TrackInfoLoader(final String trackId, final int offset, final int limit, final String successAction,
						final String failureAction, final LocalBroadcastManager localBroadcastManager) {
			this.trackId = trackId;
			this.offset = offset;
			this.limit = limit;
			this.successAction = successAction;
			this.failureAction = failureAction;
			this.localBroadcastManager = localBroadcastManager;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background step always returns a TidalResult, so this cast holds.
			sendResult((TidalResult) result);
		}

		@Override
		protected int getPriority() {
			return 4;
		}

		protected TidalResult fetchContributors(final Void... params) {
			TidalResult result = TidalResult.SUCCESS;

			TidalApi api = TidalApi.getInstance();
			try {
				// The track id is parsed with Integer.valueOf, so it must be a decimal int string;
				// a TidalException becomes its error enum and leaves resultSet null.
				resultSet = api.getTrackContributors(Integer.valueOf(trackId), offset, limit);
			} catch (TidalException e) {
				result = e.getErrorEnum();
			}

			return result;
		}

		protected void sendResult(final TidalResult tidalResult) {
			final Intent intent = new Intent();

			if (tidalResult == TidalResult.SUCCESS) {
				intent.setAction(successAction);
				intent.putExtra("ResultSet", resultSet);
				// The whole set arrives in one response, so the intent marks that no more data
				// follows.
				intent.putExtra("NoMoreData", true);
			} else {
				intent.setAction(failureAction);
				// Failure intents carry only the TidalResult, under the error-code key.
				intent.putExtra("com.solrovia.garrabex.tidal.error_code", tidalResult);
			}

			localBroadcastManager.sendBroadcast(intent);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchContributors((Void[]) params);
		}
	}


}
