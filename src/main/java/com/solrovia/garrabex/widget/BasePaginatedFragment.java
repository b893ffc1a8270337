package com.solrovia.garrabex.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.io.Serializable;

/**
 * Base Fragment for paginated requests run through the AsyncTaskExecutorService. {@link BasePaginatedFragment#createBackgroundTask(int, int)}
 * supplies the task that loads the next page; once that task is executed, {@link BasePaginatedFragment#onBackgroundTaskStarted} is called.
 * Whenever a broadcast from the AsyncTaskExecutorService is received, {@link BasePaginatedFragment#resetBackgroundTaskState} is called.
 * For a result broadcast, {@link BasePaginatedFragment#getResultCount(Intent)} identifies the number of items handled by this
 * iteration of pagination so the offset can be incremented, and the result set is passed to
 * {@link BasePaginatedFragment#onResultSetReceived(Object)}.
 *
 */
public abstract class BasePaginatedFragment extends DialogFragment {
	// Action that is broadcast when the AsyncTaskExecutorServices starts a background task
	public final String startAction;
	// Action that is broadcast when the AsyncTaskExecutorService's task completes
	public final String resultAction;
	protected final String dataKey;

	/**
	 * Index of the next item to request. It advances only on a result broadcast, by
	 * getResultCount, and is saved under "Offset".
	 */
	protected int offset = 0;
	/**
	 * Page size passed to createBackgroundTask. It starts from getDefaultLimit and is replaced by
	 * the saved "Limit" on restore.
	 */
	private int limit;

	/**
	 * Non-null from a successful startBackgroundTask until a start broadcast, a result broadcast
	 * or a cancel clears it; isBackgroundTaskRunning reports this.
	 */
	private PriorityAsyncTask backgroundTask;
	/**
	 * True when an unfinished task was cancelled by onPause or onSaveInstanceState; onResume then starts the task again and
	 * clears the flag.
	 */
	private boolean tasksCanceled;
	/**
	 * Reason of the last task actually started, reused when restarting after a cancel.
	 */
	private TaskType lastTaskReason = TaskType.TASK_TYPE_UNKNOWN;
	protected boolean noMoreData;

	// LocalBroadcastManager that receives data from the AsyncTaskExecutorService
	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

	private BroadcastReceiver receiver;

	// Themed Context used for theming distinct sections
	private Context themedContext;

	protected ViewModel viewModel;

	/**
	 * Constructor. Retrieves and stores the Broadcast Actions used to identify when this Fragment's AsyncTask
	 * gets executed and when its results are returned, as well as the data key and the default limit.
	 */
	public BasePaginatedFragment() {
		// These run from the constructor, before any subclass field initializers, so
		// implementations must not depend on subclass instance fields.
		startAction = this.getStartAction();
		resultAction = this.getResultAction();
		dataKey = this.getDataKey();
		limit = this.getDefaultLimit();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
	}

	@Override
	public void onAttach(Context context) {
		new StringBuilder().append("onAttach [").append(this).append("]");

		super.onAttach(context);

		this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		new StringBuilder().append("onCreate [").append(this).append("]");
		super.onCreate(savedInstanceState);

		// Constructors are reserved for supplying initial values. All values should be restored through the savedInstanceState.

		Class viewModelClass = getViewModelClass();
		if (viewModelClass != null) {
			viewModel = ViewModelProviders.of(this).get(viewModelClass);
		}

		// The view model is already set when restoreResultSet runs below.
		if(savedInstanceState != null) {
			offset = savedInstanceState.getInt("Offset");
			limit = savedInstanceState.getInt("Limit");
			tasksCanceled = savedInstanceState.getBoolean("CanceledBackgroundTasks");
			lastTaskReason = (TaskType) savedInstanceState.getSerializable("LastTaskLaunchReason");
			noMoreData = savedInstanceState.getBoolean("NoMoreData");

			// Called only when there is saved state, never on a fresh start.
			restoreResultSet(savedInstanceState, "ResultSet");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		new StringBuilder().append("onCreateView [").append(this).append("]");
		// Wrap the passed in inflater's context with this Fragment's theme.
		themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());

		// Create action filter and dynamic Broadcast receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(startAction);
		filter.addAction(resultAction);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reset the state of the backgroundTask
				backgroundTask = null;
				// Every broadcast, start or result, clears the task reference, so a new page can
				// be started after either.
				resetBackgroundTaskState();

				// Retrieve the action the BroadcastReceiver corresponds to
				String action = intent.getAction();

				// Start background task?
				if(action.equals(startAction)) {
					handleTaskStarted(intent);
				}
				// Handle has result?
				else if(action.equals(resultAction)) {
					// Increment the offset to our location in the feed
					offset += getResultCount(intent);

					// Every result broadcast must carry a NoMoreData extra. The offset has already
					// advanced before this check can throw, for example from 40 to 60 for a page
					// of 20.
					if(!intent.hasExtra("NoMoreData")) {
						throw new IllegalStateException(" Fragment [" + this + "] should have a boolean extra NO_MORE_DATA set in the intent");
					}

					noMoreData = intent.getBooleanExtra("NoMoreData", false);

					// Process the Background Tasks Result.
					Serializable resultSet = intent.getSerializableExtra("ResultSet");
					// Called after the offset and noMoreData are updated, so the callback sees the
					// new values.
					onResultSetReceived(resultSet);
				}
			}
		};
		
		// Register our receiver, which will listen for when the AsyncTaskExecutorService executes our task
		broadcastManager.registerReceiver(receiver, filter);
		
		// Inflation uses the themed context rather than the inflater's own, so getThemeResId
		// applies to the content view.
		return createContentView(themedContext, container, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		new StringBuilder().append("onViewStateRestored [").append(this).append("]");
		super.onViewStateRestored(savedInstanceState);

		// Don't restart the background task if we have existing data to display
		Object resultSet = getSavedResultSet();
		// A non-null saved set is shown again without fetching. Only a null set starts the initial
		// fetch, and only when no task is in flight.
		if(resultSet == null) {
			// If there are no background tasks running, start one.
			if(backgroundTask == null) {
				startBackgroundTask(TaskType.TASK_TYPE_INITIAL_FETCH);
			}
		}
		else {
			onResultSetReceived(resultSet);
		}
	}

	@Override
	public void onPause() {
		new StringBuilder().append("onPause [").append(this).append("]");
		super.onPause();

		tasksCanceled = cancelBackgroundTask();
	}

	@Override
	public void onResume() {
		new StringBuilder().append("onResume [").append(this).append("]");
		super.onResume();

		if(tasksCanceled) {
			if(backgroundTask == null) {
				new StringBuilder().append("Restarting Background Tasks onResume, Offset [").append(offset).append(" ], Limit[").append(limit).append("] Reason [").append(lastTaskReason).append("]");
				// The cancelled page never advanced the offset, so the same page is requested
				// again with the last recorded reason.
				startBackgroundTask(lastTaskReason);
			}
			tasksCanceled = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Cancel background tasks if they were not canceled previously and save it in our bundle
		if(!tasksCanceled) {
			// Skipped when already cancelled: a second call finds no task, returns false and would
			// clear the flag that onResume needs for the restart.
			tasksCanceled = cancelBackgroundTask();
		}
		new StringBuilder().append("onSaveInstanceState [").append(this).append("] + Canceled Tasks [").append(tasksCanceled).append("]");
		outState.putBoolean("CanceledBackgroundTasks", tasksCanceled);
		outState.putSerializable("LastTaskLaunchReason", lastTaskReason);
		outState.putBoolean("NoMoreData", noMoreData);

		outState.putInt("Offset", offset);
		outState.putInt("Limit", limit);

		// Uses the same "ResultSet" key that onCreate passes to restoreResultSet.
		saveResultSet(outState, "ResultSet");

		// Save the fragment's state
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		new StringBuilder().append("onDestroyView [").append(this).append("]");
		super.onDestroyView();

		// Unregister the receiver previously registered in onCreateView()
		broadcastManager.unregisterReceiver(receiver);

	}

	@Override
	public void onDetach() {
		new StringBuilder().append("onDetach [").append(this).append("]");
		super.onDetach();
	}

	protected Class getViewModelClass() {
		return null;
	}

	public final boolean isBackgroundTaskRunning() {
		return backgroundTask != null;
	}

	protected final Context getThemedContext() {
		return themedContext;
	}

	protected final TaskType getLastTaskReason() {
		return lastTaskReason;
	}

	protected final androidx.localbroadcastmanager.content.LocalBroadcastManager getLocalBroadcastManager() {
		return broadcastManager;
	}

	final protected boolean startBackgroundTask(TaskType reason) {
		if(backgroundTask == null) {
			backgroundTask = createBackgroundTask(offset, limit);
			// A null task means nothing is left to load: noMoreData is set and lastTaskReason
			// keeps its old value.
			if(backgroundTask != null) {
				backgroundTask.execute(new Void[0]);
				onBackgroundTaskStarted();
				lastTaskReason = reason;
				return true;
			} else {
				noMoreData = true;
			}
		}

		// Also returned when a task is already in flight; no second task is created.
		return false;
	}

	final protected boolean cancelBackgroundTask() {
		// A finished task is neither cancelled nor cleared, so this returns false and onResume will not
		// restart it. The reference stays until a broadcast clears it.
		if(backgroundTask != null && backgroundTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
			backgroundTask.cancel2(true);
			backgroundTask = null;
			return true;
		}
		return false;
	}

	/**
	 * Inflates and returns the View to be used for this PaginatedFragment's content view
	 *
	 * @param themedContext - the themed context should be used to perform the inflation.
	 * @param container - root of our View
	 * @param savedInstanceState - our previously saved state
	 * @return inflated view
	 */
	protected abstract View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState);

	protected abstract void handleTaskStarted(Intent intent);

	/**
	 * Returns the number of items handled by this iteration of pagination, used to increment the offset.
	 *
	 * @param intent - Intent broadcast by the AsyncTaskExecutorService
	 * @return number of items handled
	 */
	protected abstract int getResultCount(Intent intent);

	/**
	 * Restores the state of the data used by this PaginatedFragment. This method is called as part of our onCreate(), so
	 * we know if our previous state is restored or not.
	 *
	 * @param bundle - previous state
	 * @param key - Bundle's key used to identify our data
	 */
	protected abstract void restoreResultSet(Bundle bundle, String key);

	/**
	 * Saves the state of the data used by this PaginatedFragment into the passed Bundle with the associated key
	 *
	 * @param bundle - data storage for restoring our state
	 * @param key - Bundle's key used to identify our data
	 */
	protected abstract void saveResultSet(Bundle bundle, String key);

	/**
	 * This method is called in response to the AsyncTaskExecutorService broadcasting that a task has been completed.
	 * If this Fragment has data available for display, this method is called in onViewStateRestored. The purpose of this
	 * method is to handle the results of the task. e.g. updating an Adapter with new data.
	 *
	 * @param resultSet - results of the task
	 */
	protected abstract void onResultSetReceived(Object resultSet);

	/**
	 * This method is used to construct a {@link PriorityAsyncTask} that loads the next page.
	 *
	 * @return background task to load the next page
	 */
	protected abstract PriorityAsyncTask createBackgroundTask(int offset, int limit);

	/**
	 * Returns the data set to be used when we are restoring the state of this PaginatedFragment. Called when onViewStateRestored;
	 *
	 * @return saved data set
	 */
	protected abstract Object getSavedResultSet();

	protected abstract int getDefaultLimit();

	protected abstract int getThemeResId();

	protected abstract String getStartAction();

	protected abstract String getResultAction();

	protected abstract String getDataKey();

	protected abstract void onBackgroundTaskStarted();

	protected abstract void resetBackgroundTaskState();
}
