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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.io.Serializable;

import app.ui.ListViewModel;

/**
 * Fragment for paginated requests run through the AsyncTaskExecutorService. {@link PaginatedFragment#createBackgroundTask(int, int)}
 * supplies the task that loads the next page; once that task is executed, {@link PaginatedFragment#onBackgroundTaskStarted} is called.
 * Whenever a broadcast from the AsyncTaskExecutorService is received, {@link PaginatedFragment#resetBackgroundTaskState} is called.
 * For a result broadcast, {@link PaginatedFragment#getResultCount(Intent)} identifies the number of items handled by this
 * iteration of pagination so the offset can be incremented, and the result set is passed to
 * {@link PaginatedFragment#onResultSetReceived(Object)}. The offset is kept in the {@link ListViewModel}, if one is used, else in this fragment.
 *
 */
public abstract class PaginatedFragment extends Fragment {
	// Action that is broadcast when the AsyncTaskExecutorServices starts a background task
	public String startAction;
	// Action that is broadcast when the AsyncTaskExecutorService's task completes
	public String resultAction;
	protected final String dataKey;

	/**
	 * Page size. It comes from getDefaultLimit at construction, then from the saved "Limit" on
	 * restore.
	 */
	private int limit;

	private PriorityAsyncTask backgroundTask;
	private boolean tasksCanceled;
	private TaskType lastTaskReason = TaskType.TASK_TYPE_UNKNOWN;
	protected boolean noMoreData;

	// LocalBroadcastManager that receives data from the AsyncTaskExecutorService
	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

	private BroadcastReceiver receiver;

	// Themed Context used for theming distinct sections
	private Context themedContext;

	protected ViewModel viewModel;

	// Offset into the feed when no ListViewModel holds it
	private int offset;

	/**
	 * Constructor. Retrieves and stores the data key and the default limit.
	 */
	public PaginatedFragment() {
		// Runs before subclass field initializers, so these overrides must not rely on subclass
		// instance fields. The start and result actions are read later, in onCreateView.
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
			// When this view model is a ListViewModel it holds the offset, which is kept there
			// instead of in the saved Bundle.
			viewModel = ViewModelProviders.of(this).get(viewModelClass);
		}

		if(savedInstanceState != null) {
			// No offset is restored here. It comes from the view model, or from this fragment
			// without a ListViewModel.
			limit = savedInstanceState.getInt("Limit");
			tasksCanceled = savedInstanceState.getBoolean("CanceledBackgroundTasks");
			lastTaskReason = (TaskType) savedInstanceState.getSerializable("LastTaskLaunchReason");
			noMoreData = savedInstanceState.getBoolean("NoMoreData");

			restoreResultSet(savedInstanceState, "ResultSet");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		new StringBuilder().append("onCreateView [").append(this).append("]");
		// Wrap the passed in inflater's context with this Fragment's theme.
		themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());

		// The actions are read on every onCreateView call and stay null before the first one.
		startAction = getStartAction();
		resultAction = getResultAction();

		// Create action filter and dynamic Broadcast receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(startAction);
		filter.addAction(resultAction);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reset the state of the backgroundTask
				backgroundTask = null;
				// Any broadcast clears the task reference, so startBackgroundTask can run again
				// after a start broadcast too.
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
					setOffset(getOffset() + getResultCount(intent));

					// Every result broadcast must carry NoMoreData. The offset above is already
					// updated, for example 40 plus a count of 20 stores 60.
					if(!intent.hasExtra("NoMoreData")) {
						throw new IllegalStateException(" Fragment [" + this + "] should have a boolean extra NO_MORE_DATA set in the intent");
					}

					noMoreData = intent.getBooleanExtra("NoMoreData", false);

					// Process the Background Tasks Result.
					Serializable resultSet = intent.getSerializableExtra("ResultSet");
					// Called after the offset and noMoreData are updated.
					onResultSetReceived(resultSet);
				}
			}
		};
		
		// Register our receiver, which will listen for when the AsyncTaskExecutorService executes our task
		broadcastManager.registerReceiver(receiver, filter);
		
		return createContentView(themedContext, container, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		new StringBuilder().append("onViewStateRestored [").append(this).append("]");
		super.onViewStateRestored(savedInstanceState);

		// Don't restart the background task if we have existing data to display
		Object resultSet = getSavedResultSet();
		// Saved data is shown again without fetching. Only a null set starts the initial fetch,
		// and only when no task is in flight.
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

		// True only if an unfinished task was cancelled; onResume restarts it from the same offset.
		tasksCanceled = cancelBackgroundTask();
	}

	@Override
	public void onResume() {
		new StringBuilder().append("onResume [").append(this).append("]");
		super.onResume();

		if(tasksCanceled) {
			if(backgroundTask == null) {
				new StringBuilder().append("Restarting Background Tasks onResume, Offset [").append(getOffset()).append("], Limit[").append(limit).append("] Reason [").append(lastTaskReason).append("]");
				startBackgroundTask(lastTaskReason);
			}
			tasksCanceled = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Cancel background tasks if they were not canceled previously and save it in our bundle
		if(!tasksCanceled) {
			// Not repeated when already cancelled, because a second call finds no task, returns
			// false and would clear the flag.
			tasksCanceled = cancelBackgroundTask();
		}
		new StringBuilder().append("onSaveInstanceState [").append(this).append("] + Canceled Tasks [").append(tasksCanceled).append("]");
		outState.putBoolean("CanceledBackgroundTasks", tasksCanceled);
		outState.putSerializable("LastTaskLaunchReason", lastTaskReason);
		outState.putBoolean("NoMoreData", noMoreData);

		// The offset is not saved in the Bundle; it lives in the view model or this fragment.
		outState.putInt("Limit", limit);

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
			// The offset comes from the view model, or from this fragment without a
			// ListViewModel.
			backgroundTask = createBackgroundTask(getOffset(), limit);
			// A null task marks the end of data and leaves lastTaskReason unchanged.
			if(backgroundTask != null) {
				backgroundTask.execute(new Void[0]);
				onBackgroundTaskStarted();
				lastTaskReason = reason;
				return true;
			} else {
				noMoreData = true;
			}
		}

		// Also returned when a task is already in flight.
		return false;
	}

	final protected boolean cancelBackgroundTask() {
		// A finished task keeps its reference and yields false, so onResume will not restart it until a
		// broadcast clears the reference.
		if(backgroundTask != null && backgroundTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
			backgroundTask.cancel2(true);
			backgroundTask = null;
			return true;
		}
		return false;
	}

	/**
	 * Returns the view model's scroll offset, or this fragment's own offset when there is no view
	 * model or it is not a ListViewModel.
	 */
	protected int getOffset() {
		if(viewModel != null && viewModel instanceof ListViewModel) {
			return ((ListViewModel) viewModel).scrollOffset;
		}
		return offset;
	}

	protected void setOffset(int offset) {
		// Without a ListViewModel the value is kept in this fragment.
		if(viewModel != null && viewModel instanceof ListViewModel) {
			((ListViewModel) viewModel).scrollOffset = offset;
		} else {
			this.offset = offset;
		}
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
