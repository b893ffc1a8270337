package com.solrovia.garrabex.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

/**
 * {@link BaseListFragment} is intended to ease the implementation of adapter-based {@link android.widget.ListView} based fragments.
 * Derived classes should implement {@link #getLayoutId4()}, {@link #updateListView(ListView, Object, boolean)},
 * and {@link #getEmptyView3(LayoutInflater)}.
 * <p>
 * The layout returned by {@link #getLayoutId4()} must contain a Button (R.id.button1), a ListView
 * (android.R.id.list), a R.id.list_view_container and a R.id.loading_progress_bar.
 */
public abstract class BaseListFragment extends BasePaginatedFragment {
    /**
     * Assigned only in createContentView. onDestroyView, onResultSetReceived and
     * onViewStateRestored all dereference it, so they assume a content view has been created.
     */
    private ListView listView;
    private View footerView;

    private AbsListView.OnScrollListener scrollListener;
    /**
     * First visible position from the last scroll callback, or -1 when none has been seen. This is
     * the value saved to and restored from instance state.
     */
    private int listViewPosition = -1;

    /**
     * This method is called when the scroll <b>status</b> on the {@link ListView} ({@link #getListView()}) changes.
     * @param view The view whose scroll state is being reported
     * @param scrollState  The current scroll state. One of:
     *                     <ul>
     *                       <li>{@link AbsListView.OnScrollListener#SCROLL_STATE_TOUCH_SCROLL} if the user
     *                       is currently touching the screen.  After this {@link AbsListView.OnScrollListener#SCROLL_STATE_FLING} or
     *                       {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} will be sent.
     *                     <li>{@link AbsListView.OnScrollListener#SCROLL_STATE_FLING}  if the user has lifted their finger
     *                       from the screen and the list is still moving.  After this
     *                       {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} will be sent.
     *                     <li>{@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} if the user has not touched the screen
     *                       in any way and the list is not moving.
     *                     </ul>
     */
    protected void onListScrollStateChanged (AbsListView view, int scrollState) {}

    /**
     * Creates the scroll listener which records the first visible position, loads more data when the end of
     * the list is reached and forwards scroll state changes to {@link #onListScrollStateChanged(AbsListView, int)}.
     */
    private AbsListView.OnScrollListener getOnScrollListener () {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listViewPosition = firstVisibleItem;

                // Load more when the last row is on screen and no task is running. With first 40,
                // visible 10 and total 50 (the footer row counts), 40 + 10 == 50 starts a load.
                // The total is not remembered, so while noMoreData is false every scroll callback
                // at the bottom after a load finishes can start another one.
                if (!noMoreData
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && !isBackgroundTaskRunning())
                {
                    startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
                }
            }

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {
                BaseListFragment.this.onListScrollStateChanged(view, scrollState);
            }
        };
    }

    /**
     * Reloads the list from its start. A reload already running is left alone; any other
     * running load is cancelled first.
     */
    protected void reloadListView () {
        boolean isTaskRunning = isBackgroundTaskRunning();
        if (isTaskRunning && getLastTaskReason() == TaskType.TASK_TYPE_RELOAD) {
            return;
        }
        if (isTaskRunning) {
            cancelBackgroundTask();
        }
        offset = 0;
        noMoreData = false;
        startBackgroundTask(TaskType.TASK_TYPE_RELOAD);
    }

    /**
     * The host's action bar; the host must be an AppCompatActivity.
     */
    private ActionBar getTypedSupportActionBar () {
        return ((AppCompatActivity) requireActivity()).getSupportActionBar();
    }

    /**
     * {@inheritDoc}
     * <p>
     * BaseListFragment's implementation inflates the layout returned by {@link #getLayoutId4()}, adds the loading
     * footer to the list and attaches the empty view returned by {@link #getEmptyView3(LayoutInflater)}.
     * </p>
     */
    @Override
    protected View createContentView (Context context, ViewGroup container, Bundle savedInstanceState) {
        getTypedSupportActionBar().setTitle(getTitle3());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(getLayoutId4(), container, false);

        // Created now but attached only in onResultSetReceived, so no paging starts before the
        // first result set is shown.
        scrollListener = getOnScrollListener();

        Button button = (Button) content.findViewById(ViewIds.button1);
        if (button == null) {
            throw new UnsupportedOperationException(
                    "Layout returned by getLayoutId() should have a Button ( R.id.button1 ) ");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadListView();
            }
        });

        listView = (ListView) content.findViewById(android.R.id.list);

        if (listView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");
        }

        ViewStub extraControlsViewStub = (ViewStub) content.findViewById(ViewIds.extra_controls_view_stub);
        if (extraControlsViewStub != null) {
            extraControlsViewStub.setLayoutResource(getStubLayoutId());
            extraControlsViewStub.inflate();
        }

        // The footer is added as a non-selectable row, so taps on it are not reported as item
        // clicks. footer_progress must be inside list_footer, because it is looked up through the
        // ListView, which also searches its footer views.
        View footer = inflater.inflate(ResourceIdsSetOne.list_footer, null);
        footer.setClickable(false);
        listView.addFooterView(footer, null, false);
        footerView = listView.findViewById(ViewIds.footer_progress);
        // Stays hidden until onBackgroundTaskStarted shows it.
        footerView.setVisibility(View.GONE);


        // Must be a LinearLayout. A null result fails at addView below.
        LinearLayout listContainer = (LinearLayout) content.findViewById(ViewIds.list_view_container);

        // Checked up front because addView rejects a view that already has a parent. The message
        // names the inflate call that avoids this.
        View emptyView = getEmptyView3(inflater);
        if (emptyView == null) {
            throw new UnsupportedOperationException("View returned by getEmptyView() was null.");
        }
        else if (emptyView.getParent() != null) {
            throw new IllegalStateException(
                    "View returned by getEmptyView() should not have a parent. " +
                            "LayoutInflater.inflate(layoutId, null, false) should be used.");
        }

        listContainer.addView(emptyView);
        // From here on the ListView switches between itself and emptyView, depending on whether
        // its adapter has items.
        listView.setEmptyView(emptyView);

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listView field outlives the destroyed view, so clearing the adapter drops the
        // adapter reference held through it.
        listView.setAdapter(null);
    }

    /**
     * Returns the layout id needed for inflating this fragment.
     */
    protected abstract int getLayoutId4 ();

    /**
     * Returns the layout id needed for the ViewStub for extra controls in this fragment.
     */
    protected int getStubLayoutId () {
        return ResourceIdsSetOne.extra_controls_stub;
    }

    @Override
    protected final void resetBackgroundTaskState () {
        // footerView is not null-checked, so these two callbacks must only run while a content
        // view exists.
        footerView.setVisibility(View.GONE);
    }

    @Override
    protected final void onBackgroundTaskStarted () {
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the title for this fragment which is put into the ActionBar.
     */
    protected CharSequence getTitle3 () {
        return null;
    }

    /**
     * Updates the {@link BaseListFragment#getListView()} with the data bundle returned by the data service.
     * This is called from {@link BasePaginatedFragment#onResultSetReceived(Object)}. Derived classes should place their logic for
     * populating the ListView by supplying and loading an adapter within this method.
     *
     * @param listView The list view whose data must be bound.
     * @param dataBundle The data bundle returned by the data service.
     * @param noMoreData Set if the server has notified that no more data remains.
     */
    protected abstract void updateListView (ListView listView, Object dataBundle, boolean noMoreData);

    /**
     * Called after the list is bound with the data bundle in the UI thread.
     * @param dataBundle
     */
    protected void onDataBound (Object dataBundle) {}

    /**
     * Returns the empty view for the list. This view is displayed if the Adapter has no data to be presented.
     */
    protected abstract View getEmptyView3 (LayoutInflater inflater);

    /**
     * Returns the list view with id android.R.id.list.
     */
    protected ListView getListView() {
        return listView;
    }

    protected abstract int getListLayoutId ();

    /**
     * {@inheritDoc}
     * BaseListFragment's implementation show the list view with id R.id.list. If meanwhile the loading indicator
     * is visible (id R.id.loading_progress_bar), it is hidden.
     * * It also calls {@link #updateListView(ListView, Object, boolean)} to bind the data bundle.
     * @param dataBundle The data bundle returned by the data service.
     */
    @Override
    protected final void onResultSetReceived (Object dataBundle) {
        View content = getView();

        // A result that arrives with no view is dropped, and updateListView and onDataBound are
        // skipped.
        if (content == null) {
            return;
        }

        View progressBarView = content.findViewById(ViewIds.loading_progress_bar);

        if (progressBarView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a " +
                            "R.id.loading_progress_bar");
        }

        boolean bindListener = false;
        // The progress bar is visible only until the first result after the view is created. That
        // first result reveals the list and binds the scroll listener.
        if (progressBarView.getVisibility() == View.VISIBLE) {
            progressBarView.setVisibility(View.GONE);

            View listViewContainerView = content.findViewById(ViewIds.list_view_container);

            if (listViewContainerView == null)
            {
                throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a " +
                        "R.id.list_view_container");
            }

            listViewContainerView.setVisibility(View.VISIBLE);

            bindListener = true;
        }

        updateListView(listView, dataBundle, noMoreData);

        onDataBound(dataBundle);

        // setOnScrollListener reports the current scroll position at once. Binding after
        // updateListView lets that first callback see the newly bound item count.
        if (bindListener) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * BaseListFragment's implementation saves the last first visible list position into
     * {@link #KEY_LISTVIEW_POSITION}
     */
    @Override
    public final void onSaveInstanceState (Bundle outState) {
        outState.putInt(KEY_LISTVIEW_POSITION, listViewPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     * <p>
     * BaseListFragment's implementation restores the last list view position from the previously saved instance
     * state using {@link #KEY_LISTVIEW_POSITION}
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            listViewPosition = savedInstanceState.getInt(KEY_LISTVIEW_POSITION);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * BaseListFragment's implementation restores the previously saved list position.
     */
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        // Captured before super, so the position applied is the one read in onCreate or from the
        // last scroll. Any negative value means there is nothing to restore.
        int previousListViewPosition = listViewPosition < 0 ? -1 : listViewPosition;

        super.onViewStateRestored(savedInstanceState);

        if (previousListViewPosition >= 0) {
            listView.setSelection(previousListViewPosition);
            listViewPosition = previousListViewPosition;
        }
    }

    private static final String KEY_LISTVIEW_POSITION = "ListViewPosition";
}
